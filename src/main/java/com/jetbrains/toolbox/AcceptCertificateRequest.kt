package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("acceptUntrustedCertificate")
class AcceptCertificateRequest(
  val certificate: String,
  val trusted: Boolean
) : BaseRequest()
