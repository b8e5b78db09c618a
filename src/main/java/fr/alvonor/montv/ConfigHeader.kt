/*
 * Builds a pipe-separated key from mode, server, user and the m3u hash code.
 */
package fr.alvonor.montv

internal object ConfigHeader : (Cfg) -> CharSequence {
    override fun invoke(it: Cfg) = "${it.mode}|${it.server}|${it.user}|${it.m3u.hashCode()}"
}
