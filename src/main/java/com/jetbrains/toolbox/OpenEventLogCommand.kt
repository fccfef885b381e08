/*
 * Singleton request with no fields, serialized under the name openEventLog.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable as FA
import kotlinx.serialization.SerialName as Fz

@FA
@Fz("openEventLog")
object OpenEventLogCommand : BaseRequest()
