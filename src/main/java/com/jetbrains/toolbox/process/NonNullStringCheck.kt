package com.jetbrains.toolbox.process

internal object NonNullStringCheck : (String) -> Unit {
    // Accepts the string and ignores it.
    override fun invoke(value: String) {}
}
