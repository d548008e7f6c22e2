/*
 * Handles each POST against a database reached through JNDI. It creates the item table if it is
 * missing and inserts the request's name. It then reads back every stored name and writes them,
 * comma-separated, after the context's greeting init parameter. Rows persist across requests, so
 * each response lists all names posted so far.
 */
package org.prileno.jettyson

import javax.naming.InitialContext
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.sql.DataSource

/** The test web application's servlet: adds the `name` parameter as an item, then lists all. */
class ItemsServlet : HttpServlet() {

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        val source = InitialContext().lookup("java:comp/env/jdbc/webapp-data") as DataSource
        // use closes the connection once the list is built, including when a statement throws.
        val items = source.connection.use { conn ->
            conn.createStatement().execute("CREATE TABLE IF NOT EXISTS item(name VARCHAR(100))")
            conn.prepareStatement("INSERT INTO item(name) VALUES (?)").use {
                it.setString(1, req.getParameter("name"))
                it.executeUpdate()
            }
            // generateSequence stops at the first null, which rs.next() returning false produces
            // after the last row.
            conn.createStatement().executeQuery("SELECT name FROM item").use { rs ->
                generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
            }
        }
        // With greeting "Hello" and rows first and second, this writes "Hello: first, second".
        resp.writer.print("${servletContext.getInitParameter("greeting")}: ${items.joinToString()}")
    }

}
