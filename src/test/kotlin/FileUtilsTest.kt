/*
 * Copies a small tree, moves the copy and measures both with FileUtils on a temporary directory.
 */
package com.jetbrains.toolbox

import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class FileUtilsTest {
    @Test
    fun `a tree is copied, moved and measured`() {
        val root = Files.createTempDirectory("tree").toFile()
        val source = root.resolve("a").apply { resolve("sub").mkdirs() }
        source.resolve("x.txt").writeText("abc")
        source.resolve("sub/y.txt").writeText("hello")
        // Sizes sum over files at any depth: 3 bytes of x.txt plus 5 of sub/y.txt is 8.
        assertEquals(8, FileUtils.directorySize(source))

        val copy = root.resolve("b")
        FileUtils.copyTree(source, copy)
        assertEquals("hello", copy.resolve("sub/y.txt").readText())

        val moved = root.resolve("c")
        FileUtils.moveFile(copy, moved)
        // Moving leaves nothing at the old path.
        assertFalse(copy.exists())
        assertEquals("abc", moved.resolve("x.txt").readText())
        assertEquals(8, FileUtils.directorySize(moved))
    }
}
