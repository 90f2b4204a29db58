/*
 * Checks Logger2's file output. After init with a directory and a size limit of 1200, lines at the
 * set level or above go to a dated log file that starts with the device info header. Lines below
 * the level are dropped. Once the file passes the size limit, writing moves on to the next
 * numbered file, which starts with the header again. The test polls with settle until the files
 * hold the expected text.
 */
package callaVio

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.app
import testing.settle

@RunWith(RobolectricTestRunner::class)
class Logger2Test {
    @Test
    fun linesAtTheLevelGoToDatedFilesWithAHeaderAndRollPastTheSize() {
        val dir = Files.createTempDirectory("log").toFile()
        Logger2.init(app, false, dir.path, 1200)
        // Files are named by date in yyyyMMdd plus an index, starting at 0.
        val first = File(dir, "log_${Logger2.formatDate("yyyyMMdd")}_0.log")
        // The newline in the message is written as <br>, which keeps each entry on one line.
        Logger2.info("Tag", "first\nline")
        // debug is below the set level, so hidden never reaches the file.
        Logger2.debug("Tag", "hidden")
        Logger2.error("Tag", "oops")
        settle(5000) { first.exists() && first.readText().contains("oops") }
        val text = first.readText()
        assertTrue(text.startsWith(Logger2.getDeviceInfo()))
        val lines = text.removePrefix(Logger2.getDeviceInfo()).lines().filter { it.isNotEmpty() }
        assertEquals(2, lines.size)
        assertTrue(lines[0].endsWith("INFO/Tag: first <br> line"))
        assertTrue(lines[1].endsWith("ERROR/Tag: oops"))
        assertFalse(text.contains("hidden"))

        val second = File(dir, first.name.replace("_0.log", "_1.log"))
        // Twenty more lines push the file past the 1200 limit, so writing moves to index 1, and
        // that file starts with the header again.
        repeat(20) { Logger2.warn("Tag", "filler $it") }
        settle(5000) { second.exists() && second.readText().contains("filler 19") }
        assertTrue(second.readText().startsWith(Logger2.getDeviceInfo()))
    }
}
