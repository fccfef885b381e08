/*
 * Describes a request reporting whether the privacy policy was accepted and whether it was shown,
 * serialized under the name jbPrivacyPolicyAccepted. The companion's write emits the base request
 * fields first and then both flags.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic
import c.b.d.Ht

@Serializable
@SerialName("jbPrivacyPolicyAccepted")
class PrivacyPolicy(val accepted: Boolean, val shown: Boolean)
    : BaseRequest() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, accepted: Boolean, shown: Boolean, serializationConstructorMarker: Ht?) : this(accepted, shown)

    companion object PrivacyPolicyCompanion {
        @JvmStatic
        fun write(self: PrivacyPolicy, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.writeSelf(self, output, serialDesc)
            // Element indices follow declaration order: accepted is element 0 and shown is element
            // 1, matching the primary constructor's parameters.
            output.encodeBooleanElement(serialDesc, 0, self.accepted)
            output.encodeBooleanElement(serialDesc, 1, self.shown)
        }
    }
}
