/*
 * Defines a secret store where each password sits under a service and account pair, with
 * KeychainBackend as a second name for the same interface.
 */
package com.jetbrains.toolbox.keychain

/** A platform store of secrets, each kept under a service and an account name. */
interface Keychain {
    fun isAvailable(): Boolean

    fun getPassword(service: String, account: String): String?

    fun storePassword(service: String, account: String, password: String)
}

typealias KeychainBackend = Keychain
