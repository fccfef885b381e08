/*
 * Passes a match's first capture group and full matched text to FileCopier.getEnvironmentValue.
 */
package com.jetbrains.toolbox

private object RegexGroupMapper : Function1<MatchResult, CharSequence> {
    override operator fun invoke(match: MatchResult): CharSequence = FileCopier.getEnvironmentValue(match.groupValues.get(1), match.value)
}
