/*
 * ActionResult record with nullable state, message, cause, status and uri fields and a non-null
 * Long buffer.
 */
package com.jetbrains.toolbox

public data class StatusReport(
    public val state: Boolean?,
    public val message: String?,
    public val cause: String?,
    public val status: String?,
    public val uri: String?,
    public val buffer: Long,
) : ActionResult()
