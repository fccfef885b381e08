package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz

@FA
@Fz("openEventLog")
object OpenEventLogCommand : BaseRequest()
