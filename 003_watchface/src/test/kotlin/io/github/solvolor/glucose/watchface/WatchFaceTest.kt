/*
 * Checks the built watch face APK. The resource ids in aapt's dump must match the generated R
 * class one for one. Every drawable or string the face XML names must exist. The face's default
 * complication providers must be exactly the watch app's two complication services. It needs aapt
 * on the PATH and the APK already built into target.
 */
package io.github.solvolor.glucose.watchface

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element

class WatchFaceTest {
    private val apk = File("target/glucose-watchface.apk")

    private fun elements(xml: ByteArray): List<Element> {
        val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.inputStream()).getElementsByTagName("*")
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    @Test
    fun `F1 the built face answers at R's ids and names only what it holds and the watch app's two complication services`() {
        val dump = ProcessBuilder("aapt", "dump", "resources", apk.path).start().inputStream.bufferedReader().readText()
        // Each spec line gives a hex id and a type/name, collected as type/name to id.
        val table = Regex("""spec resource 0x([0-9a-f]{8}) com\.example\.glucose\.watchface:(\w+/\w+):""").findAll(dump)
            .associate { it.groupValues[2] to it.groupValues[1].toLong(16).toInt() }
        val ids = R::class.java.declaredClasses.flatMap { type -> type.fields.map { "${type.simpleName}/${it.name}" to it.getInt(null) } }.toMap()
        assertEquals(ids, table)

        val face = elements(ZipFile(apk).use { it.getInputStream(it.getEntry("res/raw/watchface.xml")).readBytes() })
        for (e in face) {
            for ((attribute, type) in listOf("resource" to "drawable", "icon" to "drawable", "displayName" to "string")) {
                val name = e.getAttribute(attribute)
                // Empty attributes and values starting with [ are skipped; any other value must be
                // a known resource.
                if (name.isNotEmpty() && !name.startsWith("[")) assertTrue("$type/$name", "$type/$name" in ids)
            }
        }
        assertEquals(10, face.count { it.tagName == "ListOption" && it.hasAttribute("displayName") })
        assertEquals(8, face.count { it.tagName == "ColorOption" })
        val app = elements(File("../001_glucose/src/main/AndroidManifest.xml").readBytes())
        val complications = app.filter { it.getAttribute("android:permission").endsWith("BIND_COMPLICATION_PROVIDER") }
            .map { "${app[0].getAttribute("package")}/${it.getAttribute("android:name")}" }.toSet()
        assertEquals(2, complications.size)
        // The primary providers must equal this set, so each default points at one of the two
        // services and both are used.
        assertEquals(complications, face.filter { it.tagName == "DefaultProviderPolicy" }.map { it.getAttribute("primaryProvider") }.toSet())
    }
}
