/*
 * Decides whether a newer build is available and gathers the release list. checkForUpdate passes
 * the feed from AppConfig and the installation data from SettingsProvider to findLatestRelease and
 * collectReleases. It then packs their results, with channels from CapabilityMap, into an AppState
 * inside a StateHolder. Both helpers filter the feed through UpdateManager.ignoreFilter, and
 * without an AppInfo marker they look only at the first feed entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.ExperimentalSettings
import com.jetbrains.toolbox.ReportPayload
import com.jetbrains.toolbox.model.Version
import org.tinylog.kotlin.Logger

class UpdateChecker(
    private val settings: AppConfig,
    private val environment: SettingsProvider,
    private val channelMapper: CapabilityMap,
    private val currentVersion: String
) {
    /**
     * When no newer build is found, the update fields are null and channels is empty. The enabled
     * flag is passed on to StateHolder whether or not an update exists.
     */
    fun checkForUpdate(): StateHolder {
        val feed = settings.feed()
        val build = environment.payload().experimental

        val latest = findLatestRelease(currentVersion, feed, build)
        val releaseList = collectReleases(environment.payload(), feed)

        val appState = AppState(
            updateAvailable = latest != null,
            updateVersion = latest?.version(),
            helpLinkUrl = latest?.helpLink(),
            transferSettings = false,
            channels = latest?.let {
                channelMapper.evaluateFeedItem(it)
            }
                ?: emptyList(),
            releases = releaseList
        )
        return StateHolder(build.enabled, latest, appState)
    }

    /**
     * Keeps entries whose channel passes the filter and whose build number is above the installed
     * one, which is 0 when nothing is installed. For example, with installed build 120 and feed
     * builds 118, 121 and 125, only 121 and 125 are kept.
     */
    private fun findLatestRelease(
        installedVersion: String,
        feed: List<Build>,
        update: ExperimentalSettings
    ): Build? {
        val marker = AppInfo.marker()
        val updateList = ArrayList<Build>()
        for (release in feed) {
            if (UpdateManager.ignoreFilter.accepts(release.channel()) &&
                release.buildInfo().number() > (update.installation?.build?.number ?: 0)
            ) {
                updateList.add(release)
            }
            // The break runs after the first entry whether or not that entry was accepted.
            if (marker == null) {
                break
            }
        }
        if (updateList.isEmpty()) {
            Logger.info(strings[8])
            return null
        }

        // Which build counts as latest depends entirely on Build.comparator's ordering, since the
        // last element is taken.
        updateList.sortWith(Build.comparator())
        val latest = updateList.last()

        // An equal version returns null, so only a strictly newer version string is reported.
        if (Version(latest.version()) > Version(installedVersion)) {
            Logger.info(strings[0] + latest.version())
        } else {
            Logger.info("${strings[5]}${latest.version()}${strings[7]}")
            return null
        }

        return latest
    }

    /**
     * Maps the accepted builds' BuildInfo by number; a repeated number keeps the later feed entry.
     * The installed build is added if it has a nonzero number, a non-empty name and no entry yet.
     * The map is then sorted by number, for example installed 118 with feed 121 and 125 gives 118,
     * 121, 125.
     */
    private fun collectReleases(payload: ReportPayload, feed: List<Build>): ReleaseList {
        val installedBuild = payload.experimental.installation?.build ?: BuildInfo()
        val marker = AppInfo.marker()
        val channelReleases = ArrayList<Build>()
        for (release in feed) {
            if (!UpdateManager.ignoreFilter.accepts(release.channel())) {
                continue
            }
            channelReleases.add(release)
            if (marker == null) {
                break
            }
        }
        val updatesMap = channelReleases.associate { it.buildInfo().number() to it.buildInfo() }
        val releases = if (installedBuild.number() != 0 && installedBuild.name().isNotEmpty() && !updatesMap.containsKey(installedBuild.number())) {
            updatesMap + (installedBuild.number() to installedBuild)
        } else {
            updatesMap
        }.toSortedMap().values.toList()
        return ReleaseList(releases)
    }

  companion object {
  
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = Array(9) { "" }

    /**
     * Reads length-prefixed chunks from two encoded strings in turn, each pass with its own
     * starting chunk length and key, into nine slots.
     */
    private fun decodeStrings(): Array<String> = run {
        var encoded = ""
        var length = encoded.length
        val result = arrayOfNulls<String>(9)
        var index = 0 // next free slot in result
        var chunkLength = 25
        var start = -1 // position of the current chunk inside the encoded string
        var key = 80
        var secondPart = false
        while (true) {
            start++
            result[index++] = decode(key, toXorChars(encoded.substring(start, start + chunkLength)))
            start += chunkLength
            if (start < length) {
                // every following chunk is prefixed with its length
                chunkLength = encoded[start].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = 13
            start = -1
            key = 32
            secondPart = true
        }

        result as Array<String>
    }

    /**
     * Only a one-character chunk is changed, by an XOR with 120.
     */
    private fun toXorChars(str: String): CharArray {
        val _val = str.toCharArray()
        if (_val.size < 2) {
            _val[0] = (_val[0].code xor 120).toChar()
        }
        return _val
    }

    private fun decode(key: Int, _val: CharArray): String {
        for (_index in _val.indices) {
            val _key = when (_index % 7) {
                0 -> 'w'.code
                1 -> 117
                2 -> 52
                3 -> 119
                4 -> 11
                5 -> 59
                else -> 120
            }

            _val[_index] = (_val[_index].code xor (key xor _key.toInt())).toChar()
        }

        val str = String(_val)
        
        return str.intern()
    }
  }
}
