/*
 * Describes a product decoded from JSON; all properties are private, and only iconUrl may be
 * missing.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and icon_url use renamed keys; majorVersion is parsed by BuildInfoSerializer.
 */
@Serializable
class ProductInfo(
  @SerialName("id")
  private val productId: String,
  private val productName: String,
  private val code: String,
  @SerialName("icon_url")
  private val iconUrl: String = "",
  private val description: String,
  @SerialName("major_version")
  @Serializable(with = BuildInfoSerializer::class)
  private val majorVersion: BuildInfo,
  private val downloadUrl: String
)
