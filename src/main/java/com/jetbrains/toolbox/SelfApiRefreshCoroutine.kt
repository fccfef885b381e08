/*
 * Suspending extension that only forwards to the API's own refresh and adds nothing more.
 */
package com.jetbrains.toolbox

internal suspend fun SelfApi.refreshAll() {
  refresh()
}
