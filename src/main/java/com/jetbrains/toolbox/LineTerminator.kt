package com.jetbrains.toolbox

private object LineTerminator : Function1<String, CharSequence> {
    override operator fun invoke(str: String): CharSequence = "$str\n"
}
