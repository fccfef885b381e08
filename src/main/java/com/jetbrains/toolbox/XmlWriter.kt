/*
 * Serializes a DOM Document to a file through an identity Transformer with indentation on. The
 * doctype's public and system ids, when present, are copied into the output properties so the
 * written file keeps its document type. outputStream overwrites the file, and use closes the
 * stream even if transform throws.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

/** Writes an XML document (a bundle's manifest) back to its file, keeping its document type. */
object XmlWriter {
    fun writeDocument(document: Document, file: File) {
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        document.doctype?.let { doctype ->
            doctype.publicId?.let { transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, it) }
            doctype.systemId?.let { transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, it) }
        }
        file.outputStream().use { transformer.transform(DOMSource(document), StreamResult(it)) }
    }
}
