/*
 * Checks the JSON request protocol the UI sends. Every request type decodes through BaseRequest's
 * polymorphic serializer, chosen by the "type" field, into its own class with its fields intact.
 * An object type decodes to its singleton, and malformed input throws SerializationException. A
 * table of JSON bodies is paired with expected field lists, and `fieldsOf` reduces each decoded
 * request to a list that can be compared.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RequestsTest {
    // Decodes a request the way DbusRequestHandler.handleJsonRequest does
    private fun decode(payload: String): BaseRequest = JsonUtils.json().decodeFromString(BaseRequest.serializer(), payload)

    @Test
    fun `each request the UI sends decodes to its class with its fields`() {
        // A shared fragment for the two reorder requests; kotlinx.serialization writes a Pair as
        // an object with "first" and "second".
        val tools = """"tools":[{"first":"tool-a","second":"release"}]"""
        // Lists each class's fields in the order the cases give them. A request of an unlisted
        // class falls to else and returns itself in a list, which never equals an expected field
        // list, so a body decoding to the wrong class fails. Maps and objects are reduced to
        // something comparable: {"k":1} gives the string "1", {"a":1,"b":2} gives the size 2, and
        // {} compares equal to a default AppSettings.
        fun fieldsOf(r: Any): List<Any?> = when (r) {
            is InstallApplication -> listOf(r.applicationId, r.installPath)
            is AcceptLAAndInstallRequest -> listOf(r.productCode, r.installPath, r.locale)
            is UpdateApplicationRequest -> listOf(r.applicationId, r.channelId)
            is UpdateLocalApplicationRequest -> listOf(r.applicationId, r.channelId)
            is RollbackApplicationRequest -> listOf(r.appId, r.version)
            is DowngradeApplication -> listOf(r.applicationId, r.targetVersion)
            is SkipUpdateRequest -> listOf(r.applicationId, r.versionId)
            is UninstallApplicationRequest -> listOf(r.applicationId, r.channelId)
            is StopActionRequest -> listOf(r.actionId)
            is ActivateApplicationRequest -> listOf(r.applicationName, r.version, r.metadata?.get("k").toString())
            is SaveChannelSettingsRequest -> listOf(r.channelId, r.channelName, r.settings.size)
            is RenameApplicationRequest -> listOf(r.name, r.path, r.label)
            is ApplySettingsModel -> listOf(r.applicationId, r.settingsPath, r.settings == AppSettings())
            is ReorderLocalToolsRequest -> r.tools.map { it.first + "/" + it.second }
            is ReorderManuallyInstalledToolsRequest -> r.tools.map { it.first + "/" + it.second }
            is ReorderSubitemsRequest -> listOf(r.toolId, r.parentId, r.subitemIds)
            is OpenVmOptionsAction -> listOf(r.path, r.content)
            is OpenLinkAction -> listOf(r.url)
            is AccountSwitch -> listOf(r.accountId)
            is AcceptCertificateRequest -> listOf(r.certificate, r.trusted)
            is OpenProjectAction -> listOf(r.path, r.projectJson.keys)
            is MarkFavoriteAction -> listOf(r.projectId, r.favorite)
            is MarkHiddenAction -> listOf(r.projectId, r.hidden)
            is FusEvent -> listOf(r.eventName, r.sessionId, r.payload.size)
            is UiFusGroupsRequest -> listOf(r.groups, r.extraGroups)
            is PrivacyPolicy -> listOf(r.accepted, r.shown)
            is InstallFeedjet -> listOf(r.feedjetConfig.keys)
            else -> listOf(r)
        }
        // Each body starts with the value of "type" (the serial name) and leaves out the opening
        // {"type":, which the loop adds.
        val cases = listOf(
            """"installApplication","applicationId":"tool-a","installPath":"/opt"""" to listOf("tool-a", "/opt"),
            """"acceptLAAndInstallApplication","productCode":"TA","installPath":"/opt","locale":"en"""" to listOf("TA", "/opt", "en"),
            """"updateApplication","applicationId":"tool-a","channelId":"c1"""" to listOf("tool-a", "c1"),
            """"updateLocalApplication","applicationId":"tool-a","channelId":"c2"""" to listOf("tool-a", "c2"),
            """"rollbackApplication","appId":"tool-a","version":"1.0"""" to listOf("tool-a", "1.0"),
            """"downgradeApplication","applicationId":"tool-a","targetVersion":"0.9"""" to listOf("tool-a", "0.9"),
            """"skipUpdate","applicationId":"tool-a","versionId":"v2"""" to listOf("tool-a", "v2"),
            """"uninstallApplication","applicationId":"tool-a","channelId":"c3"""" to listOf("tool-a", "c3"),
            """"stopAction","actionId":"a1"""" to listOf("a1"),
            """"activateApplication","applicationName":"tool-a","version":"2","metadata":{"k":1}""" to listOf("tool-a", "2", "1"),
            """"saveChannelSettings","channelId":"c","channelName":"n","settings":{"a":1,"b":2}""" to listOf("c", "n", 2),
            """"renameApplication","name":"n","path":"/p","label":"l"""" to listOf("n", "/p", "l"),
            """"applySettingsModel","applicationId":"tool-a","settingsPath":"/s","settings":{}""" to listOf("tool-a", "/s", true),
            """"reorderLocalTools",$tools""" to listOf("tool-a/release"),
            """"reorderManuallyInstalledTools",$tools""" to listOf("tool-a/release"),
            """"reorderSubitems","toolId":"t","parentId":"p","subitemIds":["a","b"]""" to listOf("t", "p", listOf("a", "b")),
            """"openUserVmOptionsFile","path":"/v","content":"-Xmx1g"""" to listOf("/v", "-Xmx1g"),
            """"openLink","url":"https://example.org"""" to listOf("https://example.org"),
            """"jbAccountSwitch","accountId":"u1"""" to listOf("u1"),
            """"acceptUntrustedCertificate","certificate":"PEM","trusted":true""" to listOf("PEM", true),
            """"projects:open","path":"/proj","projectJson":{"name":"p"}""" to listOf("/proj", setOf("name")),
            """"projects:markFavorite","projectId":"p1","favorite":true""" to listOf("p1", true),
            """"projects:markHidden","projectId":"p2","hidden":false""" to listOf("p2", false),
            """"fusEvent","eventName":"e","sessionId":"s","payload":{"x":1}""" to listOf("e", "s", 1),
            """"registerUiFusGroups","groups":["g1"],"extraGroups":["g2"]""" to listOf(listOf("g1"), listOf("g2")),
            """"jbPrivacyPolicyAccepted","accepted":true,"shown":false""" to listOf(true, false),
            """"installFeedjet","feedjetConfig":{"url":"u"}""" to listOf(setOf("url")),
        )
        for ((body, expected) in cases) {
            // The body is the assertion message, so a failure names the case that broke.
            assertEquals(expected, fieldsOf(decode("""{"type":$body}""")), body)
        }
        // openEventLog has no fields and decodes to the object itself, so identity is checked
        // rather than equality.
        assertSame(OpenEventLogCommand, decode("""{"type":"openEventLog"}"""))
    }

    @Test
    fun `a malformed request is rejected`() {
        // a required field is missing
        assertThrows<SerializationException> { decode("""{"type":"installApplication","applicationId":"tool-a"}""") }
        // a type the UI does not send
        assertThrows<SerializationException> { decode("""{"type":"noSuchRequest"}""") }
    }
}
