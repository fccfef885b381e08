/*
 * Tests that Version compares by numeric parts, and that EventChannel delivers every sent value to
 * each subscriber in send order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Version
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoreTest {
    @Test
    fun `versions order by their numeric parts as the update check compares builds`() {
        assertTrue(Version("2024.1.10") > Version("2024.1.9"))
        assertTrue(Version("2024.2") > Version("2024.1.5"))
        // The first part decides: 242 beats 241 even though the other version has more parts.
        assertTrue(Version("242.1") > Version("241.14494.240"))
        // A trailing zero adds nothing, so 2024.1.0 is not greater than 2024.1.
        assertFalse(Version("2024.1.0") > Version("2024.1"))
        // Parts split at non-digits, and the word suffix contributes no part.
        assertEquals(listOf(6, 5, 0, 28), Version("6.5.0-28-generic").components())
    }

    @Test
    fun `an event sent on a channel reaches each subscriber in order`() {
        val channel = EventChannel<Int>()
        val seen = List(2) { CopyOnWriteArrayList<Int>() }
        // The latch counts down once per subscriber, when that subscriber's third value arrives.
        val done = CountDownLatch(2)
        seen.forEach { list ->
            channel.asFlow().subscribe { list += it; if (list.size == 3) done.countDown() }
        }
        (1..3).forEach(channel::send)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(List(2) { listOf(1, 2, 3) }, seen)
    }
}
