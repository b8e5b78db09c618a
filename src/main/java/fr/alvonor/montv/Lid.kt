package fr.alvonor.montv

import java.security.MessageDigest

/** Identifiants courts (hash) des sources. */
object Lid {
    private const val SEL = ""

    internal fun norm(url: String): String = url.trim().substringBefore('#').let { s ->
        val finSchema = s.indexOf("://"); if (finSchema > 0) {
            val finHote = (s.indexOf('/', finSchema + 3).let { if (it < 0) s.length else it }); s.substring(0, finHote).lowercase() + s.substring(finHote)
        } else s
    }.trimEnd(*charArrayOf())

    /** Le schéma est-il dans la chaîne ? */
    fun schemaExplicite(adresse: String): Boolean = adresse.trim().indexOf("://") > 0

    /** Forme canonique du serveur : schéma et hôte en minuscules, « http » par
     *  défaut, zéros de tête du port retirés, port par défaut du schéma omis. */
    fun serveurCanonique(adresse: String): String {
        val src = adresse.trim().substringBefore('#')
        if (src.isEmpty()) return ""
        val complet = if (src.indexOf("://") > 0) src else "http://" + src.trimStart(*charArrayOf())
        val fin = complet.indexOf("://")
        val sch = complet.substring(0, fin).lowercase()
        val reste = complet.substring(fin + 3)
        // L'autorité s'arrête à la première « / » ou « ? ». Le « # » n'entre pas
        // ici : il a été coupé plus haut.
        val finAutorite = reste.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) reste.length else it }
        val auth = reste.substring(0, finAutorite)
        val chemin = reste.substring(finAutorite)
        val arobase = auth.lastIndexOf('@')
        val identifiant = if (arobase >= 0) auth.substring(0, arobase + 1) else ""
        val hote = if (arobase >= 0) auth.substring(arobase + 1) else auth
        val deuxPoints = hote.lastIndexOf(':'); val crochet = hote.lastIndexOf(']')
        val (domaine, port) = if (deuxPoints >= 0 && deuxPoints > crochet) {
            val p = hote.substring(deuxPoints + 1)
            if (p.all { it in '0'..'9' }) hote.substring(0, deuxPoints) to p else hote to ""
        } else hote to ""
        val portNorme = if (port.isEmpty()) "" else port.trimStart('0').ifEmpty { "0" }
        // Le port par défaut du schéma n'est pas porté.
        val portPorte = portNorme.isNotEmpty() &&
            !((sch == "http" && portNorme == "80") || (sch == "https" && portNorme == "443"))
        val ap = if (portPorte) ":$portNorme" else ""
        return (sch + "://" + identifiant + domaine.lowercase() + ap + chemin).trimEnd(*charArrayOf())
    }

    private fun base(mode: String, adresseServeur: String, user: String, m3u: String): String =
        if (mode == "xtream") adresseServeur + "|" + user.trim() else norm(m3u)

    private fun hache(base: String): String {
        if (base == SEL || base == "") return ""
        val dc = MessageDigest.getInstance("SHA-256")
        val empreinte = dc.digest("$SEL$base".toByteArray())
        return buildString(8) { for (i in 0 until 4) append(String.format("", empreinte[i].toInt() and 0xff)) }
    }

    fun herite(mode: String, server: String, user: String, m3u: String): String =
        hache(base(mode, norm(server), user, m3u))

    fun herite(c: Cfg): String = herite(c.mode, c.server, c.user, c.m3u)

    /** Les hérités que la config peut avoir selon la façon dont le serveur a été
     *  écrit, celui de la config en tête. */
    fun heritesPossibles(c: Cfg): Set<String> {
        val herites = linkedSetOf(herite(c))
        if (c.mode != "xtream") return herites
        val canon = serveurCanonique(c.server)
        if (canon.isEmpty()) return herites
        // Écritures candidates du même serveur.
        val candidats = mutableSetOf<String>()
        run {
            val fin = canon.indexOf("://")
            val sch = canon.substring(0, fin)
            val reste = canon.substring(fin + 3)
            val finAutorite = reste.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) reste.length else it }
            val auth = reste.substring(0, finAutorite)
            val chemin = reste.substring(finAutorite)
            candidats += canon
            if (':' !in auth && '@' !in auth && '[' !in auth) candidats += sch + "://" + auth +
                (if (sch == "http") ":80" else if (sch == "https") ":443" else "") + chemin
            // Sous http, la forme sans schéma.
            if (sch == "http") for (x in candidats.toList()) candidats += x.removePrefix("http://")
            // Sans chemin, la forme avec une « / » finale.
            if (chemin.isEmpty()) for (x in candidats.toList()) candidats += "$x/"
        }
        for (cand in candidats) if (serveurCanonique(cand) == canon) {
            val h = herite(c.mode, cand, c.user, c.m3u); if (h.isNotEmpty()) herites += h }
        return herites
    }

    fun of(mode: String, server: String, user: String, m3u: String): String =
        hache(base(mode, serveurCanonique(server), user, m3u))

    fun of(c: Cfg): String = of(c.mode, c.server, c.user, c.m3u)

    /** La config avec son serveur sous forme canonique, en mode Xtream seulement. */
    fun canonique(c: Cfg): Cfg =
        if (c.mode == "xtream") c.copy(server = serveurCanonique(c.server)) else c

    /** Les identifiants d'une liste de sources ; un identifiant vide ou déjà vu
     *  devient une chaîne vide. */
    fun lidsDe(sources: List<Cfg>): List<String> {
        val vus = HashSet<String>()
        return sources.map { of(it).takeIf { l -> l.isNotEmpty() && vus.add(l) }.orEmpty() }
    }
}
