/*
 * Serializable BaseRequest subtype with serial name "downgradeApplication", holding an application
 * id and a target version string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("downgradeApplication")
class DowngradeApplication(

    val applicationId: String,

    val targetVersion: String

) : BaseRequest()
