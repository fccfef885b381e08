// c.b.d.He: kotlinx.serialization.internal.PluginGeneratedSerialDescriptor (internal there): a class descriptor whose elements a(name, optional) adds; element descriptors come from the serializer's childSerializers()
@file:OptIn(SealedSerializationApi::class)

package c.b.d

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

open class He(
    override val serialName: String,
    private val generatedSerializer: GT<*>?,
    final override val elementsCount: Int,
) : SerialDescriptor {
    private val names = Array(elementsCount) { "" }
    private val optional = BooleanArray(elementsCount)
    private var added = 0
    private val elementDescriptors by lazy { generatedSerializer?.childSerializers()?.map { it.descriptor }.orEmpty() }

    override val kind: SerialKind get() = StructureKind.CLASS

    // addElement
    fun a(name: String, optional: Boolean) {
        names[added] = name
        this.optional[added++] = optional
    }

    override fun getElementName(index: Int): String = names[index]

    override fun getElementIndex(name: String): Int =
        names.lastIndexOf(name).takeIf { it >= 0 } ?: CompositeDecoder.UNKNOWN_NAME

    override fun isElementOptional(index: Int): Boolean = optional[index]

    override fun getElementAnnotations(index: Int): List<Annotation> = emptyList()

    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]
}
