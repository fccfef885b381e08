/*
 * Serializable BaseRequest subtype with serial name "applySettingsModel", carrying an application
 * id, a settings path and an AppSettings value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("applySettingsModel")
class ApplySettingsModel(

    val applicationId: String,

    val settingsPath: String,

    val settings: AppSettings

) : BaseRequest()
