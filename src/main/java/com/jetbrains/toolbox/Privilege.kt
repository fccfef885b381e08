/*
 * A two-value choice of process rights, also reachable under the alias RunMode.
 */
package com.jetbrains.toolbox

/** Whether a process is started with the user's rights or elevated (Windows). */
enum class Privilege { RunAsUser, RunAsAdministrator }

typealias RunMode = Privilege
