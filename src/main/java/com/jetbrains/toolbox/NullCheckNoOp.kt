package com.jetbrains.toolbox

object NullCheckNoOp : (String) -> Unit {

    override fun invoke(p1: String) {
        check(p1)
    }

    // Accepts the value and ignores it.
    fun check(s: String) {
    }
}
