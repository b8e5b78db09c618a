/*
 * Holds three strings, url, id and tag, compared by value as a data class.
 */
package fr.alvonor.montv

data class Backup(val url: String, val id: String, val tag: String)
