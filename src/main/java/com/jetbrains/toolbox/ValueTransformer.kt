/*
 * Runs each string through PathRegistry.quoteArgument and returns whatever that produces.
 */
package com.jetbrains.toolbox

private object ValueTransformer : Function1<String, CharSequence> {
    override operator fun invoke(str: String): CharSequence = PathRegistry.quoteArgument(str)
}
