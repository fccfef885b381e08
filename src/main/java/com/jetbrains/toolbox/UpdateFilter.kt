/*
 * Decides whether a build is offered as an update for one tool, and holds the settings that
 * decision uses: a target product code, a version rank limit, an optional pinned build and a list
 * of skipped build numbers. evaluate runs its checks in a fixed order and returns DECLINED at the
 * first failure, SKIPPED for a skipped build, and ACCEPTED otherwise. toSpec and applyTo write the
 * settings back as a FilterSpec.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.model.BuildInfo
import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.ChannelSettings
import com.jetbrains.toolbox.model.FilterSpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class UpdateFilter internal constructor(
    private var targetId: String,
    private var minVersion: BuildVersion?,
    private var build: BuildInfo?,
    skippedUpdates: List<String>
) {
    /**
     * Copied into a new mutable list, so addSkippedUpdate never changes the caller's list.
     */
    private val skippedUpdates = skippedUpdates.toMutableList()

    internal constructor(
        other: UpdateFilter,
    ) : this(other.targetId, other.minVersion, other.build, other.skippedUpdates.toMutableList())

    /**
     * A null minVersion is written as BuildVersion.DEFAULT.
     */
    fun toSpec(): FilterSpec =
        FilterSpec(targetId, minVersion ?: BuildVersion.DEFAULT, build, skippedUpdates.toMutableList())

    fun applyTo(data: ChannelSettings): ChannelSettings = data.copy(toSpec())


    fun evaluate(item: Build): FilterResult {
        if (targetId != item.productCode() && !item.alternativeCodes().contains(targetId)) {
            return FilterResult.DECLINED
        }
        val version = item.buildVersion
        val since =
            if (checkDate) item.releaseDate() else null
        // Runs only when checkDate is set. since is converted to a local date in the system zone,
        // and a build released after that day is declined.
        if (since != null && since > LocalDate.from(this.since.atZone(ZoneId.systemDefault()))) {
            return FilterResult.DECLINED
        }
        // Builds ranked above minVersion are declined. With a minVersion rank of 5, an item of
        // rank 7 is declined and one of rank 5 passes.
        if (minVersion != null && minVersion!!.rank < version.rank) {
            return FilterResult.DECLINED
        }
        if (build != null && build!!.id() != item.buildInfo().id()) {
            return FilterResult.DECLINED
        }
        val releaseInstant = item.validUntil()
        if (releaseInstant != null && releaseInstant < Instant.now()) {
            return FilterResult.DECLINED
        }
        // Checked last, so a build that fails an earlier test reports DECLINED even if its number
        // is in the skip list.
        if (skippedUpdates.contains(item.buildNumber())) {
            return FilterResult.SKIPPED
        }
        return FilterResult.ACCEPTED
    }

    private var checkDate = false
    private var since: Instant = Instant.EPOCH

    fun getMinVersion(): BuildVersion? {
        return minVersion
    }

    fun getBuild(): BuildInfo? {
        return build
    }

    fun setMinVersion(version: BuildVersion) {
        minVersion = version
    }

    fun setBuild(version: BuildInfo) {
        build = version
    }

    fun addSkippedUpdate(build: String) {
        skippedUpdates.add(build)
    }

    companion object {
        val Factory: UpdateFilterFactory = UpdateFilterFactory()
    }
}
