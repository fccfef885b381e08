package com.jetbrains.toolbox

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
) : SessionInfo()
