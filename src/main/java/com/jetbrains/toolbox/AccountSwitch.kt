package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable
@SerialName("jbAccountSwitch")
class AccountSwitch(val accountId: String) : BaseRequest() {
    companion object AccountSwitchCompanion {

        @JvmStatic
        fun write(self: AccountSwitch, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            BaseRequest.writeSelf(self, output, serialDesc)
            output.encodeStringElement(serialDesc, 0, self.accountId)
        }
    }
}
