package org.prileno.jettyson

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Properties
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.Logger
import org.eclipse.jetty.plus.jndi.Resource
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.Configuration
import org.eclipse.jetty.webapp.WebAppContext
import org.h2.jdbcx.JdbcDataSource

object Launcher {

    /**
     * Parse command-line arguments.
     *
     * Options take the form `-name` or `--name`, optionally followed by
     * `+` (true), `-` (false), or `=value` / `:value`. A bare option name
     * means `true`. All arguments that are not options are returned as the
     * remaining argument list.
     */
    fun parseArgs(args: Array<out String>): Pair<Config, List<String>> {
        // Example: "--jetty.http.port=8080" gives key "jetty.http.port" with value "8080". An
        // argument not starting with "-" goes to the remaining list.
        val optionPattern = "-{1,2}([^:=]+?)([-+]|[:=].*)?".toRegex()
        val options = Properties()
        val rest = mutableListOf<String>()
        for (arg in args) {
            val res = optionPattern.matchEntire(arg)
            if (res != null) {
                val (name, value) = res.destructured
                // A repeated option overwrites the earlier value.
                options[name] = when(value) {
                    "" -> "true"
                    "+" -> "true"
                    "-" -> "false"
                    else -> value.drop(1)
                }
            } else {
                rest += arg
            }
        }

        val config = ConfigFactory.parseProperties(
                options,
                ConfigParseOptions.defaults().setOriginDescription("command line"))

        return Pair(config, rest)
    }

    /**
     * Configure logging using the supplied `logging` configuration section.
     *
     * Since the `java.util.logging.LogManager` prefers reading from
     * a properties file, the `logging` configuration section is basically
     * converted to `java.util.Properties` and written to a temporary
     * `InputStream` for the `LogManager` to consume.
     *
     * `List` values are concatenated using `, ` and assigned to the logging
     * property key. All other values are assigned to the logging property key
     * using their default `toString()` representation.
     */
    fun configureLogging(config: Config) {
        val props = Properties()
        // The root level goes under ".level" and is excluded from the loop so it is not also
        // written as "level".
        props[".level"] = config.getString("logging.level")
        for ((k, v) in config.withOnlyPath("logging").withoutPath("logging.level").entrySet()) {
            // substring(8) strips the "logging." prefix, e.g. "logging.handlers" becomes
            // "handlers". Null list entries are dropped before joining.
            props[k.substring(8)] = when (v.valueType()) {
                ConfigValueType.LIST -> (v.unwrapped() as List<Any?>).filterNotNull().joinToString(", ")
                else -> v.unwrapped().toString()
            }
        }
        val buf = ByteArrayOutputStream().apply { props.store(this, "java.util.logging configuration") }
        // This replaces the whole existing LogManager configuration.
        LogManager.getLogManager().readConfiguration(ByteArrayInputStream(buf.toByteArray()))
    }

    /**
     * Construct a [Server] that binds to the configured host and port and
     * provides the JNDI resource for the database connection.
     */
    fun createServer(config: Config, warFile: String): Server {
        val host = config.getString("jetty.http.host")
        val port = config.getInt("jetty.http.port")
        // "*" binds to all local addresses.
        val addr = if (host == "*") InetSocketAddress(port) else InetSocketAddress(host, port)
        val server = Server(addr)

        // The Env and Plus configurations make the JNDI Resource registered below visible to the
        // web application.
        val classlist = Configuration.ClassList.setServerDefault(server)
        classlist.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration")

        val context = WebAppContext(warFile, "/").apply {
            // Web application classes load first, except kotlin. and annotation classes, which
            // always come from the launcher's classpath.
            isParentLoaderPriority = false
            systemClasspathPattern.add("kotlin.")
            systemClasspathPattern.add("org.jetbrains.annotations.")
        }

        // setup init params from servlet

        for ((k, v) in config.getConfig("servlet").entrySet()) {
            // Every servlet value becomes a string init parameter.
            context.setInitParameter(k, v.unwrapped()?.toString())
        }

        // setup database connection from jdbc

        val source = JdbcDataSource()
        // The name under which the web application looks up the data source.
        val name = "jdbc/webapp-data"

        source.setURL(config.getString("jdbc.url"))
        source.setUser(config.getString("jdbc.user"))
        source.setPassword(config.getString("jdbc.password"))

        // The constructor registers the resource in the context's JNDI scope, so the object itself
        // is not kept.
        @Suppress("unused")
        Resource(context, name, source)

        server.handler = context

        return server
    }

    @JvmStatic
    fun main(args: Array<out String>) {
        val (configArgs, listArgs) = parseArgs(args)
        // The first non-option argument is the WAR path; with none this throws.
        val warFile = listArgs[0]
        // Command-line values override the loaded configuration; jdbc and jetty are checked
        // against the reference defaults.
        val config = ConfigFactory.load(configArgs).apply { checkValid(ConfigFactory.defaultReference(), "jdbc", "jetty") }

        configureLogging(config)
        val logger = Logger.getLogger(javaClass.name)

        // Creates only the last directory level; a false result is ignored.
        File(config.getString("jdbc.home")).mkdir()

        val server = createServer(config, warFile)
        server.start()
        // The URI is read only after start(), once the servlet mappings are set up.
        logger.info(messages.getString("info.uri").format(server.getAppUri()))

        try {
            Desktop.createTrayIcon(config, server)
        } catch(exn: Exception) {
            logger.log(Level.WARNING, messages.getString("info.no-tray-icon"), exn)
        }

        // Blocks until the server stops, e.g. through the tray Quit action.
        server.join()
    }

}
