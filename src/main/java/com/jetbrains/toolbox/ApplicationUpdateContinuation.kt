/*
 * Handles the end of an update run. It reads the current summary, sends a session report, then
 * branches on the reason to show a notice or report local and project entries, and finally
 * publishes the owner's current item state. Several report calls only run when AppInfo.marker()
 * returns null. The notice text comes from the companion's string table, which is filled by
 * unpack, mask and decode.
 */
package com.jetbrains.toolbox

internal class ApplicationUpdateContinuation(private val owner: ItemInstaller) {
    suspend fun invokeSuspend(reason: UpdateReason) {
        val marker: String? = AppInfo.marker()

        val summary: UpdateSummary = owner.summarySource.current()

        // Runs before the branch, so a session report goes out for every reason, including those
        // the when ignores.
        owner.reporter.sendSession()

        when (reason) {
            UpdateReason.USER_REQUEST -> {
                val updatesCount: Int = summary.updateCount()
                // A positive updateCount gives text that starts with the count. Otherwise the
                // no-updates text gets strings[1] appended only when local entries exist and
                // telemetry is enabled.
                val labelText: String = if (updatesCount > 0) {
                    "$updatesCount${strings[5]}${if (updatesCount > 1) "" else ""}${strings[2]}"
                } else {
                    "${strings[3]}${if (summary.localEntries().isEmpty() || !owner.telemetry.enabled) "" else strings[1]}"
                }

                owner.messageService.notify(labelText)

                // With no marker, a user request also reports both entry lists after the notice.
                if (marker == null) {
                    owner.reporter.sendLocalEntries(summary.localEntries())
                    owner.reporter.sendProjectEntries(summary.projectEntries())
                }
            }

            UpdateReason.LOCAL_FEED_UPDATED -> {
                owner.reporter.sendLocalEntries(summary.localEntries())

                // Local entries are always sent for this reason, but project entries only when
                // there is no marker.
                if (marker == null) owner.reporter.sendProjectEntries(summary.projectEntries())
            }

            UpdateReason.PROJECTS_DETECTED -> {
                owner.reporter.sendProjectEntries(summary.projectEntries())
            }

            else -> {}
        }

        // Sits after the when, so the state is published for every reason.
        owner.resultFlow.publish(owner.currentItemState)
    }

    private companion object {
        private val strings: Array<String> = Array(6) { "" }

        private fun decodeStrings(): Array<String> = Array(6) { "" }.also { decoded ->
            val next = unpack(decoded, 0, "", '/', 15)
            unpack(decoded, next, "", '\n', 4)
        }

        // Packed text: each segment is preceded by a char holding its length
        private fun unpack(target: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            // Starting at -1 makes the first increment land on index 0. Later increments step over
            // each length char.
            var position = -1
            var segmentLength = firstLength.code
            while (true) {
                position++
                target[index++] = decode(key, mask(packed.substring(position, position + segmentLength)))
                position += segmentLength
                // Returns the next free slot, so a second call keeps filling the array after the
                // first call's entries.
                if (position >= packed.length) return index
                segmentLength = packed[position].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char segments get this extra XOR before decode.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x47).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 69
                    1 -> 65
                    2 -> 23
                    3 -> 116
                    4 -> 84
                    5 -> 93
                    else -> 71
                }
                // Each char is XORed with key xor a salt chosen by position modulo 7, so the salt
                // pattern repeats every seven chars.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
