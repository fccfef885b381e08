/*
 * Makes ReportPayload another name for the settings model, usable wherever that model is.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

typealias ReportPayload = ToolboxSettings
