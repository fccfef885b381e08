package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.CounterEvent
import com.jetbrains.toolbox.model.EventGroup
import com.jetbrains.toolbox.model.UsageEvent
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StatsTest {
    @Test
    fun `no usage event can be kept while the event serializer's name is hidden`() {
        // the reporter needs the settings store, which can't start here (AppPaths reads system properties named by
        // hidden strings); an event is kept as UsageReporter.sendEvent builds it and queueEvent writes it, and the
        // serializer of its counter or state part has a hidden descriptor name, which kotlinx.serialization refuses
        val event = UsageEvent(EventGroup(AnalyticsGroups.TOOL_ACTION_GROUP.id, ""), CounterEvent("installed"))
        assertThrows<LinkageError> { JsonSupport.json.encodeToString(UsageEvent.serializer(), event) }
    }
}
