package fr.alvonor.montv

object PemTrace {
    const val FICHIER = "pem-gel.txt"
    /** Taille maximale d'une trace, en caractères. */
    const val MAX = 6144

    /** Masque adresses, chemins de flux, identifiants et adresses IP. */
    fun nettoyer(s: String): String {
        // Whole URLs are replaced first, so any host, IP or identifier inside them disappears with
        // the URL.
        var r = ADRESSE.replace(s, "<url>")
        // $1 keeps the stream type. Only the two segments after it are masked.
        r = CHEMIN_FLUX.replace(r, "$1***/***/")
        // The parameter name is kept and only its value is hidden.
        r = IDENTIFIANT.replace(r) { "${it.groupValues[1]}=***" }
        return IP.replace(r, "<ip>")
    }

    private fun cle(k: String): String =
        k.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }.take(40)

    private fun valeur(v: Any?): String =
        nettoyer(v?.toString() ?: "").replace('\n', ' ').replace('\r', ' ').take(120)

    /**
     * With no spaces or '=' allowed, a screen name cannot fake " fin=true" on the header line.
     */
    private fun nomEcran(e: String): String =
        e.filter { it.isLetterOrDigit() || it == '_' || it == '.' || it == '$' }.take(80)

    private val ADRESSE = Regex("""(?i)\b(?:https?|rtmp|rtsp|smb|ftp|sftp|nfs|wss?)://[^\s"'<>]+""")
    /** Masque les deux segments qui suivent le type de flux dans un chemin. */
    private val CHEMIN_FLUX = Regex("""(?i)(/(?:live|movie|series|timeshift|play)/)[^/\s]+/[^/\s]+/""")
    private val IDENTIFIANT = Regex("""(?i)\b(username|password|passwd|pass|pwd|token|user|login|key|auth|jeton|ticket)=([^&\s"']+)""")
    private val IP = Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d+)?\b""")
    private val SID = Regex("""\bsid=(\d+)""")

    fun formater(
        sid: Int,
        retardMs: Long,
        ecran: String,
        pile: List<String>,
        etat: Map<String, Any?>,
        fin: Boolean
    ): String {
        val sb = StringBuilder()
        // This header must stay the first line: terminee and session read only that line. Because
        // it comes first, truncation to MAX never cuts it.
        sb.append("pem sid=").append(sid)
            .append(" retard_ms=").append(retardMs)
            .append(" ecran=").append(nomEcran(ecran))
            .append(" fin=").append(fin)
            .append('\n')
        for ((k, v) in etat) {
            // cle keeps only a-z, 0-9 and '_', and values lose their line breaks, so each entry
            // stays on one line.
            sb.append(cle(k)).append('=').append(valeur(v)).append('\n')
        }
        for (l in pile) {
            sb.append("\tat ").append(nettoyer(l).replace('\n', ' ').take(300)).append('\n')
        }
        return sb.toString().take(MAX)
    }

    /** Vrai si la première ligne de la trace porte fin=true. */
    fun terminee(contenu: String): Boolean =
        contenu.lineSequence().firstOrNull()?.contains(" fin=true") == true

    /** Numéro de session lu sur la première ligne, 0 s'il manque. */
    fun session(contenu: String): Int =
        SID.find(contenu.lineSequence().firstOrNull().orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Ligne compacte des mesures : booléens en 1/0, entiers tels quels,
     * flottants finis seulement ; les autres valeurs sont ignorées.
     */
    fun ligneMesure(m: Map<String, Any?>): String = buildString {
        append("PEM mesure")
        for ((k, v) in m) {
            // continue skips the whole entry, so NaN, infinite and unsupported values leave no
            // key.
            val n = when (v) {
                is Boolean -> if (v) "1" else "0"
                is Byte, is Short, is Int, is Long -> v.toString()
                is Double -> if (v.isNaN() || v.isInfinite()) continue else v.toString()
                is Float -> if (v.isNaN() || v.isInfinite()) continue else v.toString()
                else -> continue
            }
            val kk = cle(k)
            // A key that is empty after cleaning is dropped.
            if (kk.isNotEmpty()) append(' ').append(kk).append('=').append(n)
        }
    }

    const val FENETRE_RATTACHEMENT_MS = 90_000L

    /** Une sortie est rattachée à la trace si elle la suit de 90 s au plus. */
    fun rattachee(traceMs: Long, sortieMs: Long): Boolean =
        sortieMs >= traceMs && sortieMs - traceMs <= FENETRE_RATTACHEMENT_MS
}
