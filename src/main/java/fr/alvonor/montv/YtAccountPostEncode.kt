/*
 * Turns a pair into key=value and URL-encodes only the value, as UTF-8.
 */
package fr.alvonor.montv

import java.net.URLEncoder

internal object YtAccountPostEncode : (Pair<String, String>) -> CharSequence {
    override fun invoke(p: Pair<String, String>): CharSequence = "${p.first}=${URLEncoder.encode(p.second, "UTF-8")}"
}
