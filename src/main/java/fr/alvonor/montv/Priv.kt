/*
 * Replaces a URL's host, directory segments and username or password query values with
 * placeholders; null gives the text null.
 */
package fr.alvonor.montv

/** Masquage des identifiants, du chemin et de l'hôte d'une URL. */
object Priv {
    private val host = Regex("""^(https?://)[^/]+""")
    private val creds = Regex("""/(live|movie|series|timeshift)/[^/]+/[^/]+/""")
    private val chemin = Regex("""^(https?://[^/?#]+)/(?:[^/?#]+/)+""")
    private val query = Regex("""(username|password)=[^&]*""", RegexOption.IGNORE_CASE)

    fun url(u: String?): String {
        if (u == null) return "null"
        var s = u.replace(host, "$1<hôte>")
        s = s.replace(creds, "/$1/***/***/")
        s = s.replace(chemin, "$1/***/")
        return s.replace(query, "$1=***")
    }
}
