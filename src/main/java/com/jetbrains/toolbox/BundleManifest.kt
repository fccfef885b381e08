/*
 * Reads an XML manifest inside a bundle directory, looks up key elements in its dictionary
 * elements, and either reads a path from the value that follows a key or rewrites a fixed set of
 * keys. Every public method starts with parseDocument, which finds the manifest file, parses it
 * and rejects an unexpected root tag. collectKeyedElements then maps the wanted key texts to their
 * key elements, and findSiblingByTag steps from each key to its value element. writeManifest
 * removes the old key/value pairs, appends new pairs and writes the same file back. Every tag, key
 * and message comes from the shared strings table.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class BundleManifest private constructor() {

    /**
     * Each read of this property creates a new factory and builder, so each parse gets a fresh
     * builder, with one table-named feature switched off.
     */
    private val documentBuilder: DocumentBuilder
        get() {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            factory.setFeature(strings[5], false)
            return factory.newDocumentBuilder()
        }

    private fun parseDocument(bundlePath: File): Document {
        val file = resolveManifestFile(bundlePath)
        val tag = strings[38] + file
        val doc = try {
            documentBuilder.parse(file)
        } catch (e: Throwable) {
            // Any parse failure is rethrown with the file path and the original message, keeping
            // the original exception as the cause.
            throw Failures.throwWithCause(tag + strings[6] + e.message, e)
        }
        val rootElement = doc.documentElement
        val rootName = rootElement.tagName
        // The root check runs only after a successful parse, so a well-formed file with another
        // root fails with that root name in the message.
        if (rootName != strings[19]) {
            throw Failures.throwWithCause(strings[43] + rootName)
        }
        return doc
    }

    private fun resolveManifestFile(bundlePath: File): File = bundlePath.resolveFile(strings[12])

    /**
     * getElementsByTagName searches all descendants, so keys in nested dictionaries are found too.
     * If a key text occurs more than once, the last match in document order replaces earlier ones
     * in the map. Keys that are not found are simply absent, so the map may be empty.
     */
    private fun collectKeyedElements(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val result = mutableMapOf<String, Element>()
        val rootElement = doc.documentElement

        val dictList = rootElement.getElementsByTagName(strings[48])
        for (i in 0 until dictList.length) {
            val dictNode = dictList.item(i) as? Element ?: continue
            val keyList = dictNode.getElementsByTagName(strings[2])
            for (j in 0 until keyList.length) {
                val keyElement = keyList.item(j) as? Element ?: continue
                val keyText = keyElement.textContent
                if (keyText in keysToFind) {
                    result[keyText] = keyElement
                }
            }
        }
        return result
    }

    fun resolveAppPaths(path: File): StringPair {
        // Default result, kept whenever the manifest gives no usable executable: a file in the
        // Toolbox bin directory.
        var executablePath = ToolboxPaths.instance.getBinDir().resolveFile(strings[0]).absolutePath
        val document = parseDocument(path)
        val keys = collectKeyedElements(document, setOf(
            strings[44]
        ))
        for (keyText in keys.keys) {
            when (keyText) {
                strings[44] -> {
                    // The search starts at the key itself, whose tag differs, so in effect it
                    // returns the first following sibling with the value tag and skips whitespace
                    // text nodes between them.
                    val firstStringElement = keys[keyText]!!.findSiblingByTag(strings[27])
                    val executableName = firstStringElement?.textContent
                    // A missing value, or one without the required prefix, is only logged and the
                    // default stays in place.
                    if (executableName == null || !executableName.startsWith(strings[50])) {
                        Logger.debug(strings[8] + executableName)
                        continue
                    }
                    // The name is joined to a fixed relative prefix inside the bundle, and only an
                    // existing regular file replaces the default.
                    val realExecutable = path.resolveFile(strings[22] + executableName)
                    if (!realExecutable.isFile) {
                        Logger.debug(strings[45] + realExecutable)
                        continue
                    }
                    Logger.debug(strings[28] + realExecutable)
                    executablePath = realExecutable.absolutePath
                }
            }
        }
        // First is the bundle's absolute path, second the resolved or default executable path.
        return StringPair(path.absolutePath, executablePath)
    }

    /**
     * The fields of parsed fill the new values: first, second behind a fixed prefix, third for
     * three different keys, then fifth and fourth.
     */
    fun writeManifest(path: File, parsed: StringQuintuple) {
        val document = parseDocument(path)
        val infoDict = collectKeyedElements(document, setOf(strings[37], strings[21], strings[32],
            strings[13], strings[7], strings[15], strings[35])).values
        for (keyElement in infoDict) {
            val dict = keyElement.parentNode
            // The value is looked up while its key is still in the tree, because the sibling walk
            // starts from the key.
            val iVal = keyElement.findSiblingByTag(strings[33])
            dict.removeChild(iVal)
            dict.removeChild(keyElement)
        }
        val rootElement = document.documentElement
        // New pairs go into the last direct child of the root with this tag; if there is none, one
        // is created and appended to the root.
        val infoDict2X = rootElement.findLastChildByTag(strings[36])
            ?: document.documentElement.appendChild(document.createElement(strings[36])) as Element

        // Each pair appends a key element and then its value element, so the value is the key's
        // next sibling, which is what findSiblingByTag expects when reading.
        val ibVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        ibVal1.appendChild(document.createTextNode(strings[18]))
        val ibtVal = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        ibtVal.appendChild(document.createTextNode(parsed.first))

        val vIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        vIbVal1.appendChild(document.createTextNode(strings[31]))
        val vIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        vIbVal2.appendChild(document.createTextNode(strings[3] + parsed.second))

        val ivIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        ivIbVal1.appendChild(document.createTextNode(strings[34]))
        val ivIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        ivIbVal2.appendChild(document.createTextNode(parsed.third))

        val lsIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        lsIbVal1.appendChild(document.createTextNode(strings[14]))
        val lsIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        lsIbVal2.appendChild(document.createTextNode(parsed.third))

        val rptDrIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        rptDrIbVal1.appendChild(document.createTextNode(strings[23]))
        val rptDrIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        rptDrIbVal2.appendChild(document.createTextNode(parsed.third))

        val siIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        siIbVal1.appendChild(document.createTextNode(strings[44]))
        val siIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        siIbVal2.appendChild(document.createTextNode(parsed.fifth))

        val piIbVal1 = infoDict2X.appendChild(document.createElement(strings[9])) as Element
        piIbVal1.appendChild(document.createTextNode(strings[49]))
        val piIbVal2 = infoDict2X.appendChild(document.createElement(strings[27])) as Element
        piIbVal2.appendChild(document.createTextNode(parsed.fourth))

        // The edited tree is written back to the same manifest file it was parsed from.
        XmlWriter.writeDocument(document, resolveManifestFile(path))
    }

    /**
     * Returns null when the key is absent, its value is missing or empty, the file does not exist
     * or it cannot be executed. Unlike resolveAppPaths, there is no prefix check and no default.
     */
    fun findExecutable(appDirectory: File): File? {
        val document = parseDocument(appDirectory)
        val keys = collectKeyedElements(document, setOf(strings[24]))
        val executablePathTag = keys[strings[24]]
        if (executablePathTag != null) {
            val executableName = executablePathTag.findSiblingByTag(strings[27])?.textContent
            if (executableName.isNullOrEmpty()) {
                return null
            }
            val executable = appDirectory.resolveFile(strings[39] + executableName)
            Logger.debug(strings[26] + executable.absolutePath)
            if (!executable.exists()) {
                return null
            }
            if (!executable.canExecute()) {
                return null
            }
            return executable
        }
        return null
    }

    // Checks this element first, then its following siblings.
    private fun Element.findSiblingByTag(tag: String): Element? {
        var node: Node? = this
        while (node != null) {
            if (node is Element) {
                if (node.tagName == tag) {
                    return node
                }
            }
            node = node.nextSibling
        }
        return null
    }

    /**
     * Walks the direct children from last to first, so the first match found is the last child
     * with the tag.
     */
    private fun Element.findLastChildByTag(tag: String): Element? {
        for (i in (this.childNodes.length - 1) downTo 0) {
            val child = this.childNodes.item(i) as? Element ?: continue
            if (child.tagName == tag) {
                return child
            }
        }
        return null
    }

    companion object {
        /**
         * Holds 51 entries, indexed by every lookup in this class.
         */
        private val strings: Array<String> = Array(51) { "" }

        private fun decodeStrings(): Array<String> {
            // The string table is stored in two length-prefixed blocks, each with its own key.
            val decoded = arrayOfNulls<String>(51)
            // The second block starts at the index where the first one stopped, so all entries
            // fill consecutive slots.
            val next = decodeBlock("", 24, 61, decoded, 0)
            decodeBlock("", 19, 5, decoded, next)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * The constructor is private, so this shared object is the only instance.
         */
        val instance = BundleManifest()

        fun resolveAppPaths(path: File): StringPair = instance.resolveAppPaths(path)

        /**
         * The first entry's length is passed in. After each entry, the character at the next
         * offset holds the next entry's length, and offset++ skips it. Example: firstLength 3 and
         * data "abc" + char(3) + "def" stores "abc", reads length 3 at offset 3, stores "def",
         * reaches offset 7 and returns start + 2.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, toChars(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
            }
        }

        /**
         * A one-character entry has its character XORed with 0x10 before the key is applied;
         * longer entries pass through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by its position modulo 7. For
         * example, with key 61 the character at index 8 uses mask 43, so 61 xor 43 = 22. Because
         * XOR reverses itself, applying the same step twice restores the input. The result is
         * interned, so equal entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 43
                    2 -> 101
                    3 -> 5
                    4 -> 53
                    5 -> 17
                    else -> 16
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
