/*
 * Serializable BaseRequest subtype with serial name "installApplication", holding an application
 * id and an install path string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("installApplication")
class InstallApplication(

    val applicationId: String,

    val installPath: String

) : BaseRequest()
