/*
 * Adapts AppScope to a function that launches each given suspend block there and returns without
 * waiting.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppScope

private class PumpLaunchRef(private val appScope: AppScope) : (suspend () -> Unit) -> Unit {
  override fun invoke(f: suspend () -> Unit) {
    appScope.launch(f)
  }
}
