// c.b.d.Hf: kotlinx.serialization.internal.EnumDescriptor (internal there): the He of an enum, one element per constant
@file:OptIn(InternalSerializationApi::class)

package c.b.d

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor

class Hf(serialName: String, elementsCount: Int) : He(serialName, null, elementsCount) {
    override val kind: SerialKind get() = SerialKind.ENUM

    override fun getElementDescriptor(index: Int): SerialDescriptor =
        buildSerialDescriptor("$serialName.${getElementName(index)}", StructureKind.OBJECT)
}
