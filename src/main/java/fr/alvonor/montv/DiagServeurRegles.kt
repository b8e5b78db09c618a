/*
 * Pure helpers for the server diagnostic: they reduce an address to scheme, host and port, build
 * the JSON body by hand and sign it with HMAC-SHA256.
 */
package fr.alvonor.montv

import java.net.URL
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DiagServeurRegles {
    const val CONSENTEMENT = "2026-11-15"
    private val LANGUES = setOf("fr", "en", "es", "pt", "de")

    fun serveur(adresse: String?): Triple<String, String, Int>? = try {
        val brut = adresse.orEmpty().trim()
        if (brut.isEmpty()) null else {
            val complete = if (brut.contains(Regex("^[A-Za-z][A-Za-z0-9+.-]*://"))) brut
            else "http://$brut"
            val url = URL(complete)
            val schema = url.protocol.lowercase(Locale.ROOT)
            val hote = (url.host ?: "").lowercase(Locale.ROOT)
                .trimEnd('.').removePrefix("[").removeSuffix("]")
            if ((schema != "http" && schema != "https") || hote.isEmpty() || hote == "localhost" ||
                hote.any { it.code <= 32 || it in "@/?#%\\" }
            ) null
            else Triple(schema, hote, if (url.port > 0) url.port else if (schema == "https") 443 else 80)
        }
    } catch (e: Exception) { null }

    private fun js(valeur: String): String = buildString {
        append('"')
        valeur.forEach { caractere ->
            when (caractere) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                in ' '..'~' -> append(caractere)
                else -> append("\\u%04x".format(Locale.ROOT, caractere.code))
            }
        }
        append('"')
    }

    fun corps(
        installation: String,
        rapport: String,
        versionCode: Long,
        versionName: String,
        langue: String,
        mode: String,
        sv: Triple<String, String, Int>,
        ts: Long,
    ): String {
        // Keeps only ASCII letters, digits and .+- and cuts to 20 characters, so "1.4 (beta)"
        // becomes "1.4beta".
        val version = versionName.filter { it.isLetterOrDigit() && it.code < 128 || it in ".+-" }.take(20)
        // lang and m come from fixed sets, which is why they are inserted without js.
        val lang = if (langue in LANGUES) langue else "fr"
        val m = if (mode == "xtream" || mode == "m3u") mode else "inconnu"
        return "{\"type\":\"diagnostic_liste\",\"schema\":1,\"version_code\":$versionCode,\"version_name\":${js(version)},\"installation\":${js(installation)},\"rapport\":${js(rapport)},\"ts\":$ts,\"consentement\":{\"version\":\"$CONSENTEMENT\",\"portee\":\"toujours\",\"langue\":\"$lang\"},\"declencheur\":\"manuel\",\"complet\":false,\"serveur\":{\"schema\":${js(sv.first)},\"hote\":${js(sv.second)},\"port\":${sv.third}},\"liste\":{\"mode\":\"$m\"}}"
    }

    fun signer(corps: String, ts: Long, cle: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(cle, "HmacSHA256"))
        // The signed text is the timestamp, a dot, then the exact body; any change to the body
        // after signing breaks the match.
        val brut = mac.doFinal("$ts.$corps".toByteArray(Charsets.UTF_8))
        return "v1=" + brut.joinToString("") { "%02x".format(Locale.ROOT, it) }
    }
}
