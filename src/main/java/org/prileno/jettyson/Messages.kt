/*
 * Loads the message bundle that supplies launcher log text and tray menu labels.
 */
package org.prileno.jettyson

import java.util.ResourceBundle

val messages = ResourceBundle.getBundle("org/prileno/jettyson/messages")
