/*
 * Declares the closed result hierarchy of network requests and gives it a second name.
 */
package com.jetbrains.toolbox

/** The result of a request to the network: a failure (FileEntry), a response (StatusReport) or another outcome. */
sealed class ActionResult

typealias RequestResult = ActionResult
