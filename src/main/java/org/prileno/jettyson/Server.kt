package org.prileno.jettyson

import java.net.URI
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler

/**
 * Resolve the application's URI from the path of the first non-default
 * servlet mapping.
 */
fun Server.getAppUri(): URI {
    // The cast holds for the WebAppContext set by createServer.
    val context = handler as ServletContextHandler
    // Throws NoSuchElementException when only default mappings exist.
    var path = context.servletHandler.servletMappings.first { !it.isDefault }.pathSpecs.first()
    if (path.endsWith("/*")) path = path.dropLast(1)
    if (path.startsWith("/")) path = path.drop(1)

    return uri
            .resolve("/${context.contextPath}/")
            .resolve(path)
}
