/*
 * Describes one release: version, display name, checksum, sizes, timestamp, channel, flags, notes
 * and a list of dependent releases of the same type. write$Self encodes the eleven properties as
 * elements 0 to 10 in declaration order, using the primitive encoder that fits each type and a
 * serializer for the enum and the list. The secondary constructor forwards decoded values,
 * throwing NullPointerException on any null string or channel and casting dependencies unchecked.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package com.jetbrains.toolbox

import c.b.d.Ht
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
  val version: String,
  val displayName: String,
  val checksum: String,
  val size: Long,
  val downloadSize: Long,
  val timestamp: Long,
  val channel: ProgressMode,
  val prerelease: Boolean,
  val mandatory: Boolean,
  val notes: String,
  val dependencies: List<ReleaseInfo>
) : SessionInfo() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  @Suppress("UNCHECKED_CAST")
  constructor(
    seen1: Int, version: String?, displayName: String?, checksum: String?, size: Long, downloadSize: Long,
    timestamp: Long, channel: ProgressMode?, prerelease: Boolean, mandatory: Boolean, notes: String?,
    dependencies: List<*>?, serializationConstructorMarker: Ht?
  ) : this(
    version!!, displayName!!, checksum!!, size, downloadSize, timestamp, channel!!, prerelease, mandatory, notes!!,
    dependencies as List<ReleaseInfo>
  )

  companion object {
    @JvmStatic
    fun `write$Self`(self: ReleaseInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.version)
      output.encodeStringElement(serialDesc, 1, self.displayName)
      output.encodeStringElement(serialDesc, 2, self.checksum)
      output.encodeLongElement(serialDesc, 3, self.size)
      output.encodeLongElement(serialDesc, 4, self.downloadSize)
      output.encodeLongElement(serialDesc, 5, self.timestamp)
      // A new EnumSerializer is built on each call from element 6's serial name and
      // ProgressMode.values(), so the enum's entries and that name must stay in step with the
      // descriptor.
      output.encodeSerializableElement(serialDesc, 6, EnumSerializer(serialDesc.getElementDescriptor(6).serialName, ProgressMode.values()), self.channel)
      output.encodeBooleanElement(serialDesc, 7, self.prerelease)
      output.encodeBooleanElement(serialDesc, 8, self.mandatory)
      output.encodeStringElement(serialDesc, 9, self.notes)
      // serializer() is this class's own, so dependencies nest recursively; an empty list ends the
      // nesting.
      output.encodeSerializableElement(serialDesc, 10, ArrayListSerializer(serializer()), self.dependencies)
    }
  }
}
