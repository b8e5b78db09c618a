package fr.alvonor.montv

/**
 * Retire d'un état de synchronisation fusionné le contenu suspect : URL, identifiants de flux,
 * paramètres d'authentification et extras illisibles. Le nombre de valeurs retirées est compté.
 */
object GardeSync {
    /** ≤40 `[A-Za-z0-9_-]`, sans autre ponctuation. */
    private val ID_APPAREIL = Regex("^[A-Za-z0-9_-]{1,40}$")

    /** Chemin de flux : un mot-clé de type suivi de deux segments (`/live/user/pass/...`). */
    private val CHEMIN_FLUX = Regex(
        "/(live|movie|series|timeshift|streaming|play|hls)/[^/\\s]+/[^/\\s]+/", RegexOption.IGNORE_CASE)

    /** Paramètre d'identification dans une chaîne de requête (`password=`, `token=`…). */
    private val PARAMETRES = Regex("(username|password|passwd|pwd|token|auth)=", RegexOption.IGNORE_CASE)

    /** Nombre JSON strict (RFC 8259) : `+1`, `01`, `.5`, `1.` sont refusés. */
    private val NOMBRE = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?$")

    /**
     * The cheap indexOf tests guard each pattern, so text without "://", '%', '=' or '/' is never
     * suspect. For example, "a%3A%2Fb" matches after lowercasing.
     */
    fun suspect(s: String): Boolean =
        s.indexOf("://") >= 0 ||
            // URL encodée : `%3a%2f` (`:/`) ou `%2f%2f` (`//`)
            (s.indexOf('%') >= 0 && s.lowercase().let { it.contains("%3a%2f") || it.contains("%2f%2f") }) ||
            (s.indexOf('=') >= 0 && PARAMETRES.containsMatchIn(s)) ||
            (s.indexOf('/') >= 0 && CHEMIN_FLUX.containsMatchIn(s))

    /** Valeur optionnelle suspecte → purgée (le reste de l'objet est conservé). */
    private fun String?.dropIfSuspect(c: Counter): String? =
        if (this != null && suspect(this)) { c.bump(); null } else this

    /** Identifiant d'appareil entrant : hors profil → « inconnu ». */
    private fun appareil(x: String, c: Counter): String =
        if (ID_APPAREIL.matches(x)) x else run { c.bump(); "inconnu" }

    /** Vrai si l'arbre dépasse la profondeur 48 ou contient un nombre qui n'est pas du JSON strict. */
    private fun illisible(v: JV, prof: Int): Boolean = when (v) {
        is JArr -> prof > 48 || v.v.any { illisible(it, prof + 1) }
        is JObj -> prof > 48 || v.v.values.any { illisible(it, prof + 1) }
        is JNum -> !NOMBRE.matches(v.texte)
        else -> false
    }

    /** Retire les entrées d'extras dont la clé ou la valeur est suspecte, ou dont la valeur est illisible. */
    private fun extra(m: Map<String, JV>, c: Counter): Map<String, JV> {
        if (m.isEmpty()) return m
        // The depth check runs first, so JsonMini.ecrire only sees bounded trees. The whole
        // serialized value is then scanned, so a URL nested anywhere drops the entire entry. Since
        // depth starts at 3, a container at nesting level 47 or deeper is unreadable.
        val nettoye = m.filter { (k, v) -> !suspect(k) && !illisible(v, 3) && !suspect(JsonMini.ecrire(v)) }
        // Removed entries are counted: 5 in and 2 kept gives 3.
        c.bump(m.size - nettoye.size)
        return nettoye
    }

    /**
     * Only keys are tested here, and values pass through unchanged.
     */
    private fun <V> cles(m: Map<String, V>, c: Counter): Map<String, V> {
        val nettoye = m.filterKeys { !suspect(it) }
        c.bump(m.size - nettoye.size)
        return nettoye
    }

    private fun filterSet(m: Set<String>, c: Counter): Set<String> {
        // The result is a HashSet, so the input's iteration order is lost.
        val nettoye = m.filterTo(HashSet()) { !suspect(it) }
        c.bump(m.size - nettoye.size)
        return nettoye
    }

    /** État fusionné → état sans contenu suspect, avec le nombre de valeurs retirées
     * (l'état reçu tel quel et 0 si tout est sain). */
    fun assainir(e: EtatSync): Pair<EtatSync, Int> {
        // A single counter is shared by every field, so the returned number is the total for the
        // whole state.
        val c = Counter()
        val nettoye = e.copy(
            listes = filterSet(e.listes, c),
            avis = cles(e.avis, c).mapValues { (_, av) ->
                av.copy(d = appareil(av.d, c), extra = extra(av.extra, c))
            },
            fav = cles(e.fav, c).mapValues { (_, f) ->
                f.copy(
                    titre = f.titre.dropIfSuspect(c), affiche = f.affiche.dropIfSuspect(c),
                    genre = f.genre.dropIfSuspect(c), cat = f.cat.dropIfSuspect(c),
                    ext = f.ext.dropIfSuspect(c), extra = extra(f.extra, c),
                )
            },
            hist = cles(e.hist, c).mapValues { (_, h) ->
                h.copy(
                    ep = h.ep.dropIfSuspect(c), titre = h.titre.dropIfSuspect(c),
                    genre = h.genre.dropIfSuspect(c), cat = h.cat.dropIfSuspect(c),
                    extra = extra(h.extra, c),
                )
            },
            seen = filterSet(e.seen, c),
            unseen = cles(e.unseen, c),
            vu = cles(e.vu, c),
            ytOuvert = filterSet(e.ytOuvert, c),
            ytRejete = filterSet(e.ytRejete, c),
            ytChaines = cles(e.ytChaines, c),
            ytExtra = extra(e.ytExtra, c),
            chUse = cles(e.chUse, c),
            decl = cles(e.decl, c).mapValues { (_, d) -> d.copy(extra = extra(d.extra, c)) },
            // Entrée dont la valeur est suspecte → retirée entière
            lc = cles(e.lc, c).filterValues { if (suspect(it.v)) { c.bump(); false } else true }
                .mapValues { (_, lc) -> lc.copy(extra = extra(lc.extra, c)) },
            masque = cles(e.masque, c),
            extra = extra(e.extra, c),
        )
        // When nothing was removed, the received object is returned and the copy is discarded, so
        // a count of 0 always comes with the untouched state.
        return (if (c.n == 0) e to 0 else nettoye to c.n)
    }

    private class Counter { var n = 0; fun bump(k: Int = 1) { n += k } }
}
