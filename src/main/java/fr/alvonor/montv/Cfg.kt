/*
 * Holds the connection settings for one source: mode, server, credentials and the m3u value.
 */
package fr.alvonor.montv

data class Cfg(val mode: String, val server: String, val user: String, val pass: String, val m3u: String)
