/*
 * Asks native Win32 interop for the installed Visual Studio 2017+ instances and turns each
 * callback call into a VisualStudio2017Instance. Display names are trimmed, and the other fields
 * are converted from WString unchanged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
    private val loadFailureMessage = ""

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        return try {
            val result = ArrayList<VisualStudio2017Instance>()
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun invoke(instanceId: WString, displayName: WString, version: WString, installPath: WString) {
                    result.add(
                        VisualStudio2017Instance(instanceId.toString(), displayName.toString().trim(), version.toString(), installPath.toString()))
                }
            })
            result
        } catch (t: Throwable) {
            Logger.warn(t, loadFailureMessage)
            listOf()
        }
    }
}
