package com.jetbrains.toolbox

/**
 * Holds a byte array with a name, compared by reference.
 */
class NamedBytes(val data: ByteArray, val name: String)
