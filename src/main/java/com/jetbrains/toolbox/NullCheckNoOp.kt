package com.jetbrains.toolbox

object NullCheckNoOp : (String) -> Unit {

    override fun invoke(value: String) {
        check(value)
    }

    // Accepts the value and ignores it.
    fun check(s: String) {
    }
}
