/*
 * Runs as a suspend task: it takes the account id from an AccountSwitch request and has the
 * controller's client authenticate that account.
 */
package com.jetbrains.toolbox

/**
 * Authenticates the account carried by the request.
 */
internal class AccountSwitchTask(
    private val controller: SelfApi,
    private val request: BaseRequest
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The cast throws ClassCastException if the task was built with any other request type.
        val accountId = (request as AccountSwitch).accountId
        controller.client.authenticateAccount(accountId)
    }
}
