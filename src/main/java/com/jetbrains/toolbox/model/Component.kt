package com.jetbrains.toolbox.model

import c.b.Ft

/** A component of the product catalogue: a project entry. */
typealias Component = ProjectEntry

object ComponentSerializer : Ft.Of<ProjectEntry>(ProjectEntry.serializer())
