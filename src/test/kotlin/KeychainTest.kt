/*
 * Tests the file keychain used when the Secret Service backend isn't available. It reports itself
 * available, but a stored password reads back as null and the file keeps its earlier text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.keychain.EncryptedFileKeychain
import com.jetbrains.toolbox.keychain.SecretServiceBackend
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KeychainTest {
    @Test
    fun `without libsecret the encrypted file takes the secrets, and keeps none while its key's name is hidden`() {
        // SecretStore's choice on Linux: Secret Service when libsecret loads (its name is hidden, so not here), else the file
        assertFalse(SecretServiceBackend().isAvailable())
        // The file starts with known text, so the test can see that storing a password doesn't
        // rewrite it.
        val file = Files.createTempFile("keychain", "").toFile().apply { writeText("stored") }
        val keychain = EncryptedFileKeychain(file)
        assertTrue(keychain.isAvailable())

        // the master key comes from a system property whose name is a hidden string: with it empty, no key
        keychain.storePassword("service", "account", "secret")
        assertNull(keychain.getPassword("service", "account"))
        assertEquals("stored", file.readText())
    }
}
