/*
 * Starts the launcher on a background thread and drives it through the system tray, the way a user
 * would. The test waits for the tray icon to appear and checks its tooltip and menu labels. It
 * then fires the show item and reads the browser log for the application URL. Last, it fires quit
 * and checks that main returns and the icon is gone. The await helper carries every step that
 * happens asynchronously.
 */
package org.prileno.jettyson

import java.awt.SystemTray
import java.io.File
import java.nio.file.Path
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.junit.jupiter.api.io.TempDir

/** Runs inside stubs/desktop, whose stand-in browser logs each URL it loads to BROWSER_LOG. */
class DesktopTest {

    /**
     * Calls probe up to 300 times, 100 ms apart (about 30 seconds), and returns its first non-null
     * result; fail throws, so the loop needs no value after it.
     */
    private fun <T> await(probe: () -> T?): T {
        repeat(300) {
            probe()?.let { return it }
            Thread.sleep(100)
        }
        fail("timed out")
    }

    @Test
    fun `main puts a tray icon whose menu shows the application and quits`(@TempDir home: Path) {
        val port = freePort()
        val main = thread {
            Launcher.main(arrayOf("--jetty.http.port=$port", "--jdbc.home=$home",
                    "--jetty.launcher.title=Test title", testWar))
        }
        val tray = SystemTray.getSystemTray()
        val icon = await { tray.trayIcons.singleOrNull() }
        assertEquals("Test title", icon.toolTip)
        // Destructuring takes the first two menu items and fails if there are fewer; any further
        // items are ignored.
        val (show, quit) = List(icon.popupMenu.itemCount) { icon.popupMenu.getItem(it) }
        assertEquals(listOf(messages.getString("menu.show"), messages.getString("menu.quit")),
                listOf(show.label, quit.label))

        show.actionListeners.single().actionPerformed(null)
        val log = File(System.getenv("BROWSER_LOG"))
        // The log may not exist yet when show returns, so takeIf yields null and await keeps
        // polling until the file can be read.
        assertEquals(listOf("http://localhost:$port/items/"), await { log.takeIf { it.exists() }?.readLines() })

        quit.actionListeners.single().actionPerformed(null)
        // join gives up after 10 seconds, so the following assertion catches a main that never
        // returned.
        main.join(10_000)
        assertFalse(main.isAlive)
        assertEquals(0, tray.trayIcons.size)
    }

}
