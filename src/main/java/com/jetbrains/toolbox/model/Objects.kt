/*
 * Provides one function that always returns null; callers choose their branch by testing it.
 */
package com.jetbrains.toolbox.model

/** Control-flow flag left by the obfuscation in the model's serializers: null on the normal path. */
internal object Objects {
    fun SECONDARY_BUILDER_FLAG_0(): Any? = null
}
