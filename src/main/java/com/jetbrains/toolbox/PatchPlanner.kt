/*
 * Computes, for one application type, the cheapest way by total patch size to reach each version
 * from a local installation, and keeps the patch that last reaches each version. The constructor
 * filters installations and patches through PatchValidator and then runs a shortest-path search.
 * findPlan walks those patches back to a local installation and accepts the chain only if it is
 * small enough against the full package.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Application
import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger

/**
 * Builds the cheapest patch chains, by total patch size, from the local installations of one application type.
 */
internal class PatchPlanner(applicationType: String, localItems: List<ToolInstallation>, _patches: List<Application>) {
    /**
     * Keyed by version. Holds only installations of this type that resolve, and a later
     * installation with the same version replaces an earlier one.
     */
    private val localByName: MutableMap<String, ToolInstallation>
    /**
     * Maps each reachable version to the patch that reaches it most cheaply, so a chain is
     * recovered by following fromVersion backwards.
     */
    private val patchByName: MutableMap<String, Application>

    init {
        localByName = mutableMapOf()
        patchByName = mutableMapOf()
        val list = mutableListOf<Application>()
        for (installation in localItems) {
            if (applicationType == installation.name && PatchValidator.instance.tryResolve(installation)) {
                localByName[installation.version] = installation
            }
        }
        // With no usable installation, no patches are loaded and both maps stay empty, so findPlan
        // always returns null.
        if (localByName.isNotEmpty()) {
            for (patch in _patches) {
                if (applicationType == patch.applicationType && PatchValidator.instance.tryVerifyPatch(patch)) {
                    list.add(patch)
                }
            }
            // Total patch size needed to reach each version from a local installation
            val dist = mutableMapOf<String, Long>()
            // Every local version is a starting point with cost 0, so a patch that targets a local
            // version never replaces it.
            for (installation in localByName.values) {
                dist[installation.version] = 0L
            }
            // Each pass removes one patch from list, so the loop ends once no remaining patch
            // starts from a version in dist.
            while (true) {
                val patch = pickCheapestPatch(dist, list) ?: break
                // dist always holds patch.fromVersion here, because pickCheapestPatch skips
                // patches whose source is not in dist.
                val fromCost = dist[patch.fromVersion]!!
                val target = patch.toVersion
                val cost = fromCost + patch.size
                // For example, take local 1.0 and patches 1.0→1.1 (50), 1.0→1.2 (200) and 1.1→1.2
                // (100). The first pass picks 1.0→1.1, giving 1.1 a cost of 50. The second picks
                // 1.1→1.2 at 150 over 200. The third reaches 1.2 at 200, which is not below 150,
                // so it is skipped.
                if (dist.containsKey(target) && dist[target]!! <= cost) continue
                dist[target] = cost
                patchByName[target] = patch
            }

            Logger.debug("${strings[6]}$applicationType${strings[5]}${localByName.size}${strings[2]}${dist.keys}")
        }
    }

    /**
     * Picks the patch with the lowest source cost plus size among those whose source is known, and
     * on a tie keeps the earlier one. Removes it from the caller's list.
     */
    private fun pickCheapestPatch(
        dist: Map<String, Long>,
        patches: MutableList<Application>
    ): Application? {
        var target: Application? = null
        var bestCost = 0L
        for (patch in patches) {
            val cost: Long = dist[patch.fromVersion] ?: continue
            val total = cost + patch.size
            if (target != null && total >= bestCost) continue
            bestCost = total
            target = patch
        }
        if (target == null) {
            return null
        }
        patches.remove(target)
        return target
    }

    fun findPlan(item: FeedItem): GraphNode? {
        // For example, with a full package of 1000, one patch allows below 750 and two allow below
        // 500, where 500 itself fails. A chain of zero patches must be below 1000.
        val chain = buildChain(item) ?: return null
        // Each patch in the chain lowers the allowed size by a quarter of the full package
        return if (chain.totalSize < item.fullPackage.size * (1.0 - 0.25 * chain.patches.size)) chain else null
    }

    /**
     * Walks back from item.version, putting each patch at the front so the chain runs from the
     * installation to the target. Using the example above, 1.2 yields the 1.0 installation with
     * [1.0→1.1, 1.1→1.2]. It returns null if a version is neither local nor reachable.
     */
    private fun buildChain(item: FeedItem): GraphNode? {
        val chain = mutableListOf<Application>()
        var key = item.version
        while (true) {
            val installation = localByName[key]
            if (installation != null) {
                return GraphNode(installation, chain)
            }
            val patch = patchByName[key] ?: return null
            chain.add(0, patch)
            key = patch.fromVersion
        }
    }

    // String table decoded once when the class is loaded
    companion object {
        private val strings: Array<String> = Array(7) { "" }

        /**
         * Works like a two-part reader. The first source is read in length-prefixed segments,
         * starting with length 15 and key 14. Once it is used up, a second source is read the same
         * way, starting with length 14 and key 32. Decoded entries fill the seven slots in order.
         */
        private fun buildStrings(): Array<String> {
            val ss = Array(7, { "" })
            var i = 0
            var s = ""
            var length = "".length
            var c = 15
            var i1 = -1
            loop@ while (true) {
                var key = 14
                i1++
                var s1 = s.substring(i1, i1 + c)
                var secondPart = false
                while (true) {
                    val s2 = decodeString(key, decodeChars(s1))
                    ss[i++] = s2
                    i1 += c
                    if (i1 < length) {
                        c = s[i1].code
                        if (!secondPart) continue@loop
                    } else {
                        if (secondPart) break@loop
                        s = ""
                        length = "".length
                        c = 14
                        i1 = -1
                    }
                    key = 32
                    i1++
                    s1 = s.substring(i1, i1 + c)
                    secondPart = true
                }
            }

            return ss
        }

        /**
         * An array of exactly one char has that char XORed with a fixed constant, and any other
         * size is returned as is.
         */
        private fun decodeChars(s: String): CharArray {
            var cs = (s as java.lang.String).toCharArray()
            if (cs.size < 2) {
                val cs3 = cs
                val cs4 = cs3
                var i3 = 0
                cs3[i3] = cs4[i3].toInt().xor(111).toChar()
            }

            return cs
        }

        /**
         * The char at index i2 is XORed in place with the cycle entry for i2 % 7 combined with j,
         * and the result is interned.
         */
        private fun decodeString(j: Int, cs: CharArray): String {
            var i1: Int
            var i2: Int
            run {
                var cs2 = cs
                i1 = cs2.size
                i2 = 0
            }
            while (true) {
                if (i1 <= i2) {
                    return (String(cs) as java.lang.String).intern()
                }
                var i4 = cs[i2].toInt()
                var i3 = run {
                    var i: Int
                    when (i2 % 7) {
                        0 -> i = 31
                        1 -> i = 109
                        2 -> i = 56
                        3 -> i = 24
                        4 -> i = 120
                        5 -> i = 91
                        else -> i = 111
                    }

                    i
                }

                cs[i2] = i4.xor(i3.xor(j)).toChar()
                i2++
            }

        }
    }
}
