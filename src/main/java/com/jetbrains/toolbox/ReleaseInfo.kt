package com.jetbrains.toolbox

import c.b.b.FL
import c.b.c.Gl
import c.b.d.GR
import c.b.d.Gt
import c.b.d.Ht
import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
  val version: String,
  val displayName: String,
  val checksum: String,
  val size: Long,
  val downloadSize: Long,
  val timestamp: Long,
  val channel: DownloadSource,
  val prerelease: Boolean,
  val mandatory: Boolean,
  val notes: String,
  val dependencies: List<ReleaseInfo>
) : SessionInfo() {
  // Deserialization constructor: seen1 holds one bit per decoded field
  @Suppress("UNCHECKED_CAST")
  constructor(
    seen1: Int, version: String?, displayName: String?, checksum: String?, size: Long, downloadSize: Long,
    timestamp: Long, channel: DownloadSource?, prerelease: Boolean, mandatory: Boolean, notes: String?,
    dependencies: List<*>?, serializationConstructorMarker: Ht?
  ) : this(
    version!!, displayName!!, checksum!!, size, downloadSize, timestamp, channel!!, prerelease, mandatory, notes!!,
    dependencies as List<ReleaseInfo>
  )

  companion object {
    @JvmStatic
    fun `write$Self`(self: ReleaseInfo, output: Gl, serialDesc: FL) {
      output.a(serialDesc, 0, self.version)
      output.a(serialDesc, 1, self.displayName)
      output.a(serialDesc, 2, self.checksum)
      output.encodeLongElement(serialDesc, 3, self.size)
      output.encodeLongElement(serialDesc, 4, self.downloadSize)
      output.encodeLongElement(serialDesc, 5, self.timestamp)
      output.a(serialDesc, 6, GR(serialDesc.getElementDescriptor(6).serialName, DownloadSource.values()), self.channel)
      output.a(serialDesc, 7, self.prerelease)
      output.a(serialDesc, 8, self.mandatory)
      output.a(serialDesc, 9, self.notes)
      output.a(serialDesc, 10, Gt(serializer()), self.dependencies)
    }
  }
}
