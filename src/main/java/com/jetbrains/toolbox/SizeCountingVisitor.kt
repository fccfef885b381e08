/*
 * Adds up the sizes reported for visited files into a caller-owned Ref.LongRef during a file-tree
 * walk. No callback ever stops or skips any part of the walk.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class SizeCountingVisitor internal constructor(private val counter: Ref.LongRef) : FileVisitor<Path> {

    override fun visitFile(path: Path?, attributes: BasicFileAttributes): FileVisitResult {
        counter.element += attributes.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * A file whose attributes cannot be read adds nothing, so the total covers only the entries
     * that were readable.
     */
    override fun visitFileFailed(path: Path?, e: IOException?): FileVisitResult = FileVisitResult.CONTINUE

    override fun postVisitDirectory(path: Path?, e: IOException?): FileVisitResult = FileVisitResult.CONTINUE

    override fun preVisitDirectory(path: Path?, attributes: BasicFileAttributes?): FileVisitResult = FileVisitResult.CONTINUE
}
