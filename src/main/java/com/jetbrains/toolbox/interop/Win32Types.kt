/*
 * Declares the JNA shapes for Windows credentials and the binding to the host's native Windows
 * helper library. CREDENTIAL mirrors CREDENTIALW field by field, and a CREDENTIAL built on a
 * pointer copies the native data in at construction. PCREDENTIAL receives the pointer that
 * CredRead returns. The helper's functions take wide strings, return results directly or through a
 * callback, and are loaded only when first used.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** Win32 CREDENTIALW, as CredRead and CredWrite take it. */
@Structure.FieldOrder("Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
    "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName")
/**
 * Field order and types must match the native CREDENTIALW exactly, because JNA derives the memory
 * layout from FieldOrder.
 */
class CREDENTIAL(pointer: Pointer? = null) : Structure(pointer) {
    @JvmField var Flags: Int = 0
    @JvmField var Type: Int = 0
    @JvmField var TargetName: WString? = null
    @JvmField var Comment: WString? = null
    /**
     * Time of the last write as a FILETIME: two 32-bit halves of a count of 100-nanosecond
     * intervals.
     */
    @JvmField var LastWritten: WinBase.FILETIME = WinBase.FILETIME()
    /**
     * Byte length of the blob at CredentialBlob, not a character count.
     */
    @JvmField var CredentialBlobSize: Int = 0
    @JvmField var CredentialBlob: Pointer? = null
    @JvmField var Persist: Int = 0
    @JvmField var AttributeCount: Int = 0
    @JvmField var Attributes: Pointer? = null
    @JvmField var TargetAlias: WString? = null
    @JvmField var UserName: WString? = null

    /**
     * read() copies the native struct at pointer into these fields; without it the fields would
     * keep their defaults. A CREDENTIAL built without a pointer allocates its own memory instead.
     */
    init {
        if (pointer != null) read()
    }
}

/** The out parameter of CredRead: receives a pointer to the credential, freed with CredFree. */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
    /**
     * Filled by the native call. Wrapping this pointer in CREDENTIAL(pointer) reads the
     * credential's fields.
     */
    @JvmField var credential: Pointer? = null
}

/**
 * Binding to the native Windows helper library of the host program (shortcuts, Explorer, windows, network state,
 * Windows IDE instances). The library ships with the host program, not with this code base.
 */
interface NativeInteropWin32 : StdCallLibrary {
    /**
     * Field order matches the native struct. readLnkFile returns this structure and freeLnkInfo
     * takes it back.
     */
    @Structure.FieldOrder("target", "description")
    class LnkInfo : Structure() {
        @JvmField var target: WString? = null
        @JvmField var description: WString? = null
    }

    /**
     * Called from native code once per instance found, with four wide strings. The callback object
     * must stay reachable while enumeration runs, or JNA may release it.
     */
    interface VisualStudio2017InstanceCallback : Callback {
        fun invoke(instanceId: WString, displayName: WString, version: WString, installPath: WString)
    }

    fun createLnkFile(lnkPath: WString, target: WString, description: WString)

    /**
     * Returns the target and description of the shortcut at lnkPath.
     */
    fun readLnkFile(lnkPath: WString): LnkInfo

    fun freeLnkInfo(info: LnkInfo)

    /**
     * pid maps to a 64-bit native integer.
     */
    fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean

    fun isUnrestrictedConnection(): Boolean

    fun openExplorerAndSelect(path: WString): Boolean

    fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback)

    companion object {
        // UNICODE_OPTIONS maps Java strings to UTF-16 wide strings, and StdCallLibrary selects the
        // stdcall convention used on 32-bit Windows. The library loads only when INSTANCE is first
        // read.
        val INSTANCE: NativeInteropWin32 by lazy {
            Native.load("", NativeInteropWin32::class.java, W32APIOptions.UNICODE_OPTIONS)
        }

        // Forwards to INSTANCE, so the first call loads the library.
        fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback) =
            INSTANCE.enumerateVisualStudio2017PlusInstances(callback)
    }
}
