/*
 * Checks that building the sign-in authorize URL fails with NoSuchAlgorithmException when
 * AuthProvider is constructed with an empty server address.
 */
package com.jetbrains.toolbox

import java.security.NoSuchAlgorithmException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AccountTest {
    @Test
    fun `sign-in can't make its PKCE challenge while the digest's name is hidden`() {
        // the sign-in client as ServiceClient makes it, with the server address it hands in (a hidden string, empty)
        val client = AuthProvider(TaskRunner(), "")
        assertThrows<NoSuchAlgorithmException> { client.buildAuthorizeUrl() }
    }
}
