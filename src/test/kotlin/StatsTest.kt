/*
 * Covers usage statistics: a UsageEvent can't be serialised in this environment. It also checks
 * how RuleMatcher parses the bundled allow-list, keeps only the groups that apply to the app's
 * version, and checks an event's name and data fields against a group's rules.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.CounterEvent
import com.jetbrains.toolbox.model.EventGroup
import com.jetbrains.toolbox.model.UsageEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StatsTest {
    @Test
    fun `no usage event can be kept while the event serializer's name is hidden`() {
        // the reporter needs the settings store, which can't start here (AppPaths reads system properties named by
        // hidden strings); an event is kept as UsageReporter.sendEvent builds it and queueEvent writes it, and the
        // serializer of its counter or state part has a hidden descriptor name, which kotlinx.serialization refuses
        val event = UsageEvent(EventGroup(AnalyticsGroups.TOOL_ACTION_GROUP.id, ""), CounterEvent("installed"))
        // The LinkageError comes from the serializer's failed static initialisation, not from the
        // event's contents.
        assertThrows<LinkageError> { JsonSupport.json.encodeToString(UsageEvent.serializer(), event) }
    }

    @Test
    fun `the allow-list keeps the groups of this version, the events each names, and tells the fields it has no rule for`() {
        // as UsageReporter reads the bundled list and filters each event; a group's versions are compared with the
        // app's own, a hidden string (empty here)
        val list = """{"items":[
            {"label":"TOOL_ACTION_GROUP","details":{"whitelist":["installed"],"eventSpecificAllow":{"tool":["tool-a"]}},
             "items":[{"min":""}]},
            {"label":"PERFORMANCE_GROUP","items":[{"min":"1.0"}]}]}"""
        // Parses the raw bytes and keys the groups by label. PERFORMANCE_GROUP needs at least 1.0,
        // above the empty app version, so it is dropped; TOOL_ACTION_GROUP's empty minimum keeps
        // it.
        val groups = RuleMatcher.getRulesById(RuleMatcher.parseWhitelist(list.toByteArray()))
        assertEquals(setOf("TOOL_ACTION_GROUP"), groups.keys)
        val rules = groups.getValue("TOOL_ACTION_GROUP")
        // Only the names in the group's whitelist are allowed, so "installed" passes and "removed"
        // does not.
        assertTrue(RuleMatcher.isAllowed(rules, "installed"))
        assertFalse(RuleMatcher.isAllowed(rules, "removed"))
        val data = JsonObject(mapOf("tool" to JsonPrimitive("tool-a"), "path" to JsonPrimitive("/home")))
        // "tool" has a rule in eventSpecificAllow and its value tool-a matches it, while "path"
        // has no rule at all, so only "path" is reported; each violation is a pair whose first
        // part is the field name.
        assertEquals(listOf("path"), RuleMatcher.findViolations(rules, data).map { it.first })
    }
}
