/*
 * Holds one install step immutably. Its fields are reached only through accessor methods, and any
 * change produces a copy.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** One step of an install pipeline: its name, install options and environment. */
@Serializable
data class InstallStep(
    private val name: String,
    private val options: InstallOptions? = null,
    private val env: Map<String, String> = emptyMap()
) {
    fun name(): String = name

    fun options(): InstallOptions? = options

    fun env(): Map<String, String> = env

    /**
     * Returns a copy with the pair added. An existing key gets the new value, and this step is
     * left unchanged.
     */
    fun withEnv(entry: Pair<String, String>): InstallStep = copy(env = env + entry)
}

object InstallStepSerializer : KSerializer<InstallStep> by InstallStep.serializer()
