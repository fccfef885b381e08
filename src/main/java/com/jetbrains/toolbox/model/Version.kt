/*
 * Parses a version string once into integers, and makes equals and hashCode agree with compareTo.
 * Versions that differ only by trailing zeros are equal and hash alike. toString returns the
 * original text, so two equal versions can print differently, for example "1.2" and "1.2.0".
 * VersionRange stores its bounds as plain strings, leaving any comparison to callers.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

/**
 * A version string ("2024.1.2", "241.14494.240", "6.5.0-28-generic") ordered by its numeric parts, left to right;
 * a missing part counts as 0 and a part's non-digit tail is ignored.
 */
class Version(private val text: String) : Comparable<Version> {
    /**
     * A part with no leading digits, or with more digits than fit in an Int, yields null and is
     * dropped. So "6.5.0-28-generic" gives [6, 5, 0, 28], and "1.rc1.2" gives [1, 2].
     */
    private val parts: List<Int> = text.split('.', '-', '_', '+', ' ').mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }

    val parsed: Version get() = this

    fun components(): List<Int> = parts

    override fun compareTo(other: Version): Int {
        // Runs to the longer list's length, reading a missing position as 0. So "1.2" and "1.2.0"
        // compare as 0.
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    /**
     * Trailing zeros are dropped so that versions equal under compareTo, such as "1" and "1.0",
     * produce the same hash.
     */
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = text

    companion object {
        /**
         * Has no parts, so it equals Version("0") and is below any version with a positive part.
         */
        fun empty(): Version = Version("")
    }
}

/** The versions from [min] up to [max], both included; no [max] means no upper bound. */
@Serializable
data class VersionRange(val min: String, val max: String? = null)
