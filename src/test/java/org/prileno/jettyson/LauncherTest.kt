/*
 * Tests the launcher's pieces one at a time: argument parsing, logging setup, server creation and
 * the validation in main. It also defines testWar and freePort, which DesktopTest uses as well.
 * The server test starts Jetty on a free port with a temporary jdbc.home and posts twice to the
 * test servlet. Stopping happens in finally, so a failed assertion does not leave the port bound.
 */
package org.prileno.jettyson

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.logging.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The test web application under src/test/resources, served by [ItemsServlet]. */
val testWar: String = File(ItemsServlet::class.java.getResource("/webapp")!!.toURI()).path

/**
 * Binding port 0 lets the OS pick an unused port; the socket is closed before returning, so the
 * server can bind it.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

class LauncherTest {

    @Test
    fun `serves the WAR with the data source and the servlet init parameters`(@TempDir home: Path) {
        val port = freePort()
        // parseArgs splits the array into options, loaded as configuration, and the remaining
        // arguments; rest[0] is the WAR path.
        val (options, rest) = Launcher.parseArgs(arrayOf(
                "--jetty.http.port=$port", "--jdbc.home=$home", "--servlet.greeting=Hello", testWar))
        val server = Launcher.createServer(ConfigFactory.load(options), rest[0])
        server.start()
        try {
            val uri = server.getAppUri()
            assertEquals(URI("http://localhost:$port/items/"), uri)
            val client = HttpClient.newHttpClient()
            // The two requests run in order, and the database keeps rows between them, so only the
            // last body holds both names.
            val bodies = listOf("first", "second").map {
                val request = HttpRequest.newBuilder(uri.resolve("?name=$it"))
                        .POST(HttpRequest.BodyPublishers.noBody()).build()
                client.send(request, HttpResponse.BodyHandlers.ofString()).body()
            }
            assertEquals("Hello: first, second", bodies.last())
            // The database file is created under jdbc.home and named after the data source the
            // servlet looks up.
            assertTrue(File("$home/webapp-data.mv.db").exists())
        } finally {
            server.stop()
        }
    }

    @Test
    fun `parses every option form and keeps the rest`() {
        // The trace: -bare and --on+ become true, --off- and --two-part- become false, and
        // --colon:2 gives "2". For --eq, the later "3" overrides "1". Options after app.war are
        // still parsed, and only app.war stays in rest.
        val (config, rest) = Launcher.parseArgs(arrayOf(
                "-bare", "--on+", "--off-", "--eq=1", "--colon:2", "app.war",
                "--jetty.launcher.tray-icon=/x.png", "--two-part-", "--eq=3"))
        assertTrue(config.getBoolean("bare"))
        assertTrue(config.getBoolean("on"))
        assertFalse(config.getBoolean("off"))
        assertEquals("3", config.getString("eq"))
        assertEquals("2", config.getString("colon"))
        assertEquals("/x.png", config.getString("jetty.launcher.tray-icon"))
        assertFalse(config.getBoolean("two-part"))
        assertEquals(listOf("app.war"), rest)
    }

    @Test
    fun `configures logging from the logging section`() {
        // The null handler entry is dropped and the rest are joined with ", ". level is stored
        // under the root key ".level", not under "level".
        Launcher.configureLogging(ConfigFactory.parseString("""logging {
            level = WARNING
            handlers = ["java.util.logging.ConsoleHandler", null, "java.util.logging.StreamHandler"]
        }"""))
        val manager = LogManager.getLogManager()
        assertEquals("WARNING", manager.getProperty(".level"))
        assertNull(manager.getProperty("level"))
        assertEquals("java.util.logging.ConsoleHandler, java.util.logging.StreamHandler",
                manager.getProperty("handlers"))
    }

    @Test
    fun `main refuses a wrong-typed option before starting a server`(@TempDir home: Path) {
        // Setting jetty.http to a plain string clashes with jetty.http.port used elsewhere, so
        // configuration validation fails and no server starts.
        assertThrows<ConfigException.ValidationFailed> {
            Launcher.main(arrayOf("--jetty.http=abc", "--jdbc.home=$home", testWar))
        }
    }

}
