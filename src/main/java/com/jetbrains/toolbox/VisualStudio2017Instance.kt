/*
 * Plain data record for one found Visual Studio instance with a hand-written toString.
 */
package com.jetbrains.toolbox

data class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String
) {
    /**
     * Appends the four fields in declaration order, each after a fixed literal, and ends with one
     * more literal.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("").append(instanceId)
        sb.append("").append(displayName)
        sb.append("").append(version)
        sb.append("").append(installPath)
        sb.append("")
        return sb.toString()
    }
}
