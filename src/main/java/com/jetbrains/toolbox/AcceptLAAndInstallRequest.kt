/*
 * Builds the request serialized as acceptLAAndInstallApplication, which carries a product code, an
 * install path and a locale, all required.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptLAAndInstallApplication")
class AcceptLAAndInstallRequest(
  val productCode: String,
  val installPath: String,
  val locale: String
) : BaseRequest()
