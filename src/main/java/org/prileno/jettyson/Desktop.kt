package org.prileno.jettyson

import com.typesafe.config.Config
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import org.eclipse.jetty.server.Server

object Desktop {

    /**
     * Use the [Server]'s URI as the URL and name the icon as denoted by the
     * `jetty.launcher.title` configuration value.
     *
     * When the user activates the icon, the URL will be opened in the
     * desktop's default web-browser.
     *
     * The popup menu provides the following actions:
     *
     * * Show - Open the URL in the desktop's default web-browser
     * * Quit - Shutdown the `Server` and remove the icon
     */
    fun createTrayIcon(config: Config, server: Server): TrayIcon? {
        // Tray icon creation is optional: main catches and logs any exception thrown here, so the
        // server keeps running without an icon.
        val path = config.getString("jetty.launcher.tray-icon")
        if (path == null) {
            return null
        } else {
            val desktop = java.awt.Desktop.getDesktop()
            // Throws when the platform has no system tray; the caller turns that into a warning.
            val systemTray = SystemTray.getSystemTray()
            val trayIconSize = systemTray.trayIconSize

            // The image is scaled to the tray's reported size so it is not clipped or left small.
            val icon = TrayIcon(
                    Toolkit.getDefaultToolkit()
                            .createImage(javaClass.getResource(path))
                            .getScaledInstance(trayIconSize.width, trayIconSize.height, java.awt.Image.SCALE_SMOOTH),
                    config.getString("jetty.launcher.title")
            )
            // One listener serves both the Show menu item and activation of the icon itself.
            val showAction = object : ActionListener {
                override fun actionPerformed(it: ActionEvent?) {
                    desktop.browse(server.getAppUri())
                }
            }
            val stopAction = object : ActionListener {
                override fun actionPerformed(it: ActionEvent?) {
                    // Stopping the server lets the server.join() call in main return; the icon is
                    // removed only after stop() completes.
                    server.stop()
                    systemTray.remove(icon)
                }
            }

            icon.popupMenu = PopupMenu().apply {
                add(MenuItem(messages.getString("menu.show")).apply {
                    addActionListener(showAction)
                })
                add(MenuItem(messages.getString("menu.quit")).apply {
                    addActionListener(stopAction)
                })
            }
            icon.addActionListener(showAction)

            systemTray.add(icon)
            return icon
        }
    }

}
