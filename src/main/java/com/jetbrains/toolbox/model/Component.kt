/*
 * Gives ProjectEntry the catalogue name Component and exposes ProjectEntry's generated serializer,
 * by delegation, as a named object.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

/** A component of the product catalogue: a project entry. */
typealias Component = ProjectEntry

object ComponentSerializer : KSerializer<ProjectEntry> by ProjectEntry.serializer()
