package com.jetbrains.toolbox

/** Visual Studio's registry version keys (before 2017, found in the registry) and the release year they are known by. */
object KeyMapping {
    private val mappings = mapOf("10.0" to "2010", "11.0" to "2012", "12.0" to "2013", "14.0" to "2015")

    fun getMappings(): Map<String, String> = mappings
}
