/*
 * Builds the request that is serialized under the name acceptUntrustedCertificate and carries a
 * certificate string and a trusted flag. The companion's write$Self first writes the base
 * request's fields and then writes this class's two fields.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import c.b.d.Ht

@Serializable
@SerialName("acceptUntrustedCertificate")
class AcceptCertificateRequest(
  val certificate: String,
  val trusted: Boolean
) : BaseRequest() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  constructor(seen1: Int, certificate: String?, trusted: Boolean, serializationConstructorMarker: Ht?) : this(certificate!!, trusted)

  companion object {
    @JvmStatic
    fun `write$Self`(self: AcceptCertificateRequest, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      BaseRequest.writeSelf(self, output, serialDesc)
      // Element indices 0 and 1 follow the order of the constructor properties: certificate first,
      // then trusted.
      output.encodeStringElement(serialDesc, 0, self.certificate)
      output.encodeBooleanElement(serialDesc, 1, self.trusted)
    }
  }
}
