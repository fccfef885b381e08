/*
 * Declares the libsecret functions used to build a schema and to look up or store a password
 * synchronously, plus the by-reference holder that receives a GError.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** The libsecret calls SecretServiceBackend makes, loaded with JNA; attribute lists are name, value, ..., null. */
interface SecretLibrary : Library {
    /**
     * flags are libsecret's SecretSchemaFlags. Each attribute name is followed by its
     * SecretSchemaAttributeType, and the list ends with null.
     */
    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer

    /**
     * Returns the stored password, or null when nothing matches or the call fails; a failure also
     * sets error. Blocks the calling thread until the service answers.
     */
    fun secret_password_lookup_sync(schema: Pointer, cancellable: Pointer?, error: GErrorByRef, vararg attributes: Pointer?): String?

    fun secret_password_store_sync(
        schema: Pointer,
        collection: String?,
        label: Pointer,
        password: Pointer,
        cancellable: Pointer?,
        error: GErrorByRef,
        vararg attributes: Pointer?,
    ): Boolean
}

/** GLib's GError**: receives the error a libsecret call reports. */
class GErrorByRef : PointerByReference()
