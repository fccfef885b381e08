package com.jetbrains.toolbox.model

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GV
import c.b.d.He
import c.b.d.Hv

object FeedItemSerializer : GT<FeedItem> {
    override val descriptor: FL

    private val strings: Array<String>

    init {
        // Unpacks the length-prefixed string table, first part with key 90, second part with key 80
        val decoded = arrayOfNulls<String>(23)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 6
        var offset = -1
        var key = 90
        var lastPart = false

        while (true) {
            offset++
            if (data.isEmpty()) { decoded.fill(""); break }
            decoded[count++] = decrypt(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            if (lastPart) {
                break
            }
            lastPart = true
            data = ""
            length = data.length
            chunkLength = 7
            offset = -1
            key = 80
        }

        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        descriptor = He(strings[13], this@FeedItemSerializer, 19).apply {
            a(strings[1], false)
            a(strings[16], false)
            a(strings[0], true)
            a(strings[19], true)
            a(strings[10], true)
            a(strings[11], true)
            a(strings[22], true)
            a(strings[14], true)
            a(strings[15], true)
            a(strings[3], false)
            a(strings[20], false)
            a(strings[18], false)
            a(strings[4], false)
            a(strings[2], true)
            a(strings[8], true)
            a(strings[9], true)
            a(strings[21], false)
            a(strings[6], true)
            a(strings[12], true)
        }
    }

    override fun serialize(encoder: Gp, value: FeedItem) {
        val desc = descriptor
        val output = encoder.b(desc)
        FeedItem.write(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: Gn): FeedItem {
        val desc = descriptor
        var seen = 0
        var id: String? = null
        var name: String? = null
        var status: ItemStatus? = null
        var description: String? = null
        var order = 0
        var vendor: String? = null
        var type: String? = null
        var icon: String? = null
        var version: String? = null
        var build: String? = null
        var buildInfo: BuildInfo? = null
        var url: String? = null
        var buildVersion: BuildVersion? = null
        var htmlPayload: HtmlPayload? = null
        var platform: ItemPlatform? = null
        var license: ItemLicense? = null
        var fileSetting: ItemFileSetting? = null
        var config: ItemConfig? = null
        var installArguments: InstallArguments? = null
        val input = decoder.e(desc)

        if (input.b()) {
            id = input.i(desc, 0)
            name = input.i(desc, 1)
            status = input.b(desc, 2, ItemStatusSerializer) as ItemStatus?
            description = input.i(desc, 3)
            order = input.e(desc, 4)
            vendor = input.i(desc, 5)
            type = input.i(desc, 6)
            icon = input.i(desc, 7)
            version = input.i(desc, 8)
            build = input.i(desc, 9)
            buildInfo = input.a(desc, 10, ItemLinksSerializer) as BuildInfo?
            url = input.i(desc, 11)
            buildVersion = input.a(desc, 12, ItemSettingsSerializer) as BuildVersion?
            htmlPayload = input.b(desc, 13, HtmlPayloadSerializer) as HtmlPayload?
            platform = input.b(desc, 14, ItemPlatformSerializer) as ItemPlatform?
            license = input.b(desc, 15, ItemLicenseSerializer) as ItemLicense?
            fileSetting = input.a(desc, 16, PayloadSerializer) as ItemFileSetting?
            config = input.b(desc, 17, ItemDatesSerializer) as ItemConfig?
            installArguments = input.b(desc, 18, InstallArgumentsSerializer) as InstallArguments?
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = input.b(desc)) {
                    -1 -> break@loop

                    0 -> {
                        id = input.i(desc, 0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        name = input.i(desc, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        status = input.b(desc, 2, ItemStatusSerializer, status) as ItemStatus?
                        seen = seen or 0x4
                    }

                    3 -> {
                        description = input.i(desc, 3)
                        seen = seen or 0x8
                    }

                    4 -> {
                        order = input.e(desc, 4)
                        seen = seen or 0x10
                    }

                    5 -> {
                        vendor = input.i(desc, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        type = input.i(desc, 6)
                        seen = seen or 0x40
                    }

                    7 -> {
                        icon = input.i(desc, 7)
                        seen = seen or 0x80
                    }

                    8 -> {
                        version = input.i(desc, 8)
                        seen = seen or 0x100
                    }

                    9 -> {
                        build = input.i(desc, 9)
                        seen = seen or 0x200
                    }

                    10 -> {
                        buildInfo = input.a(desc, 10, ItemLinksSerializer, buildInfo) as BuildInfo?
                        seen = seen or 0x400
                    }

                    11 -> {
                        url = input.i(desc, 11)
                        seen = seen or 0x800
                    }

                    12 -> {
                        buildVersion = input.a(desc, 12, ItemSettingsSerializer, buildVersion) as BuildVersion?
                        seen = seen or 0x1000
                    }

                    13 -> {
                        htmlPayload = input.b(desc, 13, HtmlPayloadSerializer, htmlPayload) as HtmlPayload?
                        seen = seen or 0x2000
                    }

                    14 -> {
                        platform = input.b(desc, 14, ItemPlatformSerializer, platform) as ItemPlatform?
                        seen = seen or 0x4000
                    }

                    15 -> {
                        license = input.b(desc, 15, ItemLicenseSerializer, license) as ItemLicense?
                        seen = seen or 0x8000
                    }

                    16 -> {
                        fileSetting = input.a(desc, 16, PayloadSerializer, fileSetting) as ItemFileSetting?
                        seen = seen or 0x10000
                    }

                    17 -> {
                        config = input.b(desc, 17, ItemDatesSerializer, config) as ItemConfig?
                        seen = seen or 0x20000
                    }

                    18 -> {
                        installArguments = input.b(desc, 18, InstallArgumentsSerializer, installArguments) as InstallArguments?
                        seen = seen or 0x40000
                    }

                    else -> {
                        throw bn(index)
                    }
                }
            }
        }

        input.a(desc)
        return FeedItem(
            seen, id, name, status, description, order, vendor, type, icon, version, build,
            buildInfo, url, buildVersion, htmlPayload, platform, license, fileSetting, config, installArguments, null
        )
    }

    override fun a(): Array<Ft<*>> {
        return arrayOf(
            Hv.b,
            Hv.b,
            FH.a(ItemStatusSerializer),
            Hv.b,
            GV.b,
            Hv.b,
            Hv.b,
            Hv.b,
            Hv.b,
            Hv.b,
            ItemLinksSerializer,
            Hv.b,
            ItemSettingsSerializer,
            FH.a(HtmlPayloadSerializer),
            FH.a(ItemPlatformSerializer),
            FH.a(ItemLicenseSerializer),
            PayloadSerializer,
            FH.a(ItemDatesSerializer),
            FH.a(InstallArgumentsSerializer)
        )
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 6).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 6
                1 -> 76
                2 -> 55
                3 -> 45
                4 -> 93
                5 -> 111
                else -> 6
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
