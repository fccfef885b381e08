/*
 * Describes a request to switch to the account given by accountId, serialized by
 * kotlinx.serialization. The companion's write puts this class's field after whatever
 * BaseRequest.writeSelf emits.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic
import c.b.d.Ht

/**
 * The SerialName is the name kotlinx.serialization records for this class, which polymorphic
 * encoding uses as its type tag.
 */
@Serializable
@SerialName("jbAccountSwitch")
class AccountSwitch(val accountId: String) : BaseRequest() {
    // Deserialization constructor: seen1 holds one bit per decoded field
    constructor(seen1: Int, accountId: String?, serializationConstructorMarker: Ht?) : this(accountId!!)

    companion object AccountSwitchCompanion {

        @JvmStatic
        fun write(self: AccountSwitch, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.writeSelf(self, output, serialDesc)
            // The account id is element 0 of serialDesc and is written after the base request's
            // fields.
            output.encodeStringElement(serialDesc, 0, self.accountId)
        }
    }
}
