/*
 * Records acceptance through AgreementCheck, backed by a LicenseStore on a temporary state.json.
 * It then reads the file to get the accepted version and compares it with the install id, and with
 * the device id that a second check reads from the same file.
 */
package com.jetbrains.toolbox

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgreementTest {
    @Test
    fun `accepting the agreement records the version, and the install id persists`() {
        val dir = Files.createTempDirectory("agreement").toFile()
        // Points Java's user preferences root into the temporary directory before the check runs,
        // so any preferences it stores stay out of the real home.
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").path)
        val stateFile = dir.resolve("state.json")
        val check = AgreementCheck(LicenseStore(stateFile, false))

        runBlocking { check.recordAcceptance(true) }
        assertTrue(check.isUpToDate())
        val state = Json.parseToJsonElement(stateFile.readText()).jsonObject
        val accepted = state.getValue("version").jsonPrimitive.content

        // install id, device id and accepted version share one key while their names are hidden (empty)
        val installId = check.getInstallId()
        assertEquals(accepted, installId)
        assertEquals(installId, AgreementCheck(LicenseStore(stateFile, false)).getDeviceId())
    }
}
