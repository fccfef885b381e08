/*
 * Wraps a read-only string map for key lookup, merging with plus, and equality and hashing taken
 * from the map.
 */
package com.jetbrains.toolbox

class PropertyMap(private val properties: Map<String, String> = mapOf()) {

    fun getProperty(key: String): String? {
        return properties[key]
    }

    operator fun plus(other: PropertyMap): PropertyMap {
        // On a duplicate key the right side wins: {a=1} + {a=2} gives a=2.
        return PropertyMap(properties + other.properties)
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PropertyMap) {
            return false
        }
        return properties == other.properties
    }
}
