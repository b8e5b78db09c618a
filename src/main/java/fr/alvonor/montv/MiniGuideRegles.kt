package fr.alvonor.montv

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Règles du mini-guide : état du panneau, réponse aux touches, remplissage des
 * cases et mise en forme des informations de programme.
 */
object MiniGuideRegles {

    /**
     * L'état du panneau : ouvert ou fermé, mode passif, le programme lu et le
     * programme sélectionné.
     */
    class Etat(
        /** Nombre de programmes de la grille (0 : rien). */
        val taille: Int,
        /** Celui qui est lu. */
        val joue: Int,
        /** Le programme sélectionné. */
        val sel: Int,
        /**
         * L'avance ou le retard (en programmes) que le panneau affiche sans
         * changer le programme sélectionné. 0 est la position normale.
         */
        val decalage: Int,
        val ouvert: Boolean,
        /** Mode passif : la sélection suit le programme lu. */
        val passif: Boolean,
        /** Instant à partir duquel le panneau ouvert est expiré. */
        val echeance: Long,
    )

    /** Ce que l'application doit faire après une touche. */
    sealed class Effet {
        /** Rien à faire. */
        object Rien : Effet()

        object Fermer : Effet()

        /** Passer au programme d'index [index]. */
        class Regarder(val index: Int) : Effet()

        /** Ouvrir la fiche du programme lu. */
        object Fiche : Effet()

        /** Reprendre ici et refermer. */
        object ReprendreIci : Effet()
    }

    enum class Touche {
        HAUT,
        BAS,
        GAUCHE,
        DROITE,
        OK,
        RETOUR,
    }

    /** Nombre de cases remplies par [fenetre]. */
    const val CASES = 6

    /**
     * This must match the layout of fenetre, where case 1 holds the selection.
     */
    const val CASE_CHOISIE = 1

    const val BOUCLE = false

    const val MAX_PROGRAMMES = 12

    // Positions renvoyées par [position].
    const val PASSE = -1

    const val EN_COURS = 0

    const val A_VENIR = 1

    /** Numéro pas encore connu : [cachePerime] ne le compare pas. */
    const val VERSION_INCONNUE = Int.MIN_VALUE

    /** Un programme qui commence dans moins d'une minute compte déjà comme en cours. */
    const val TOLERANCE_DEBUT = 60_000L

    /** Durée d'affichage après une touche. */
    const val DELAI_PARCOURS = 6000L

    /** Durée d'affichage en mode passif. */
    const val DELAI_PASSIF = 4000L

    /** Durée d'affichage après un « OK » qui change de programme. */
    const val DELAI_APRES_OK = 3000L

    const val DELAI_CASES_MS = 200L

    const val HAUTEUR_BANDEAU = 0.4f

    /** Transparent au sommet, sombre au pied. */
    val COULEURS_BANDEAU = intArrayOf(0x141C34, 0x9E162340.toInt(), 0xE0182848.toInt())
    /**
     * There must be one stop per colour of COULEURS_BANDEAU.
     */
    val ARRETS_BANDEAU = floatArrayOf(0f, 0.5f, 1f)

    /**
     * This is six hours, or 21_600_000 ms.
     */
    const val MARGE_PASSE_MS = 6 * 60 * 60_000L

    // Drapeaux des pictos : sous-titres, audiodescription et signalétique CSA.
    const val DRAP_ST = 1

    const val DRAP_AD = 2
    const val DRAP_CSA10 = 4
    const val DRAP_CSA12 = 8
    const val DRAP_CSA16 = 16
    const val DRAP_CSA18 = 32
    private const val MASQUE_CSA = DRAP_CSA10 or DRAP_CSA12 or DRAP_CSA16 or DRAP_CSA18

    /**
     * An empty grid gives a closed state with PASSE indices. Otherwise both indices are clamped
     * into the grid.
     */
    fun ouvrir(taille: Int, joue: Int, sel: Int, passif: Boolean, maintenant: Long): Etat =
        if (taille <= 0) Etat(0, PASSE, PASSE, 0, false, passif, 0)
        else Etat(
            taille, joue.coerceIn(0, taille - 1), sel.coerceIn(0, taille - 1),
            0, true, passif, maintenant + if (passif) DELAI_PASSIF else DELAI_PARCOURS,
        )

    /**
     * Closing resets the offset and leaves passive mode, but keeps sel and joue.
     */
    fun ferme(e: Etat): Etat =
        Etat(e.taille, e.joue, e.sel, 0, false, false, 0)

    /**
     * Le programme lu a changé. En mode passif la sélection le suit ; sinon elle
     * reste où elle était.
     */
    fun suivre(e: Etat, joue: Int): Etat =
        if (!e.ouvert || e.taille <= 0) e
        else {
            // Passive mode moves the selection and resets the offset, but the deadline is not
            // extended.
            val b = joue.coerceIn(0, e.taille - 1)
            if (e.passif) Etat(e.taille, b, b, 0, true, true, e.echeance)
            else Etat(e.taille, b, e.sel, e.decalage, true, false, e.echeance)
        }

    /** Vrai quand le panneau ouvert a atteint son échéance. */
    fun expire(e: Etat, maintenant: Long): Boolean =
        e.ouvert && maintenant >= e.echeance

    /**
     * [avant] et [apres] bornent le décalage vers le passé et vers l'avenir.
     */
    fun touche(
        e: Etat, t: Touche, lutteArretee: Boolean, maintenant: Long,
        avant: Int = 0, apres: Int = 0, boucle: Boolean = false,
    ): Pair<Etat, Effet> {
        // A closed panel ignores every key.
        if (!e.ouvert) return e to Effet.Rien
        val echeance = maintenant + DELAI_PARCOURS
        return when (t) {
            Touche.RETOUR -> ferme(e) to Effet.Fermer
            // HAUT goes to the next programme and BAS to the previous one.
            Touche.HAUT -> deplacer(e, 1, echeance, boucle) to Effet.Rien
            Touche.BAS -> deplacer(e, -1, echeance, boucle) to Effet.Rien
            Touche.GAUCHE -> decaler(e, -1, echeance, avant, apres) to Effet.Rien
            Touche.DROITE -> decaler(e, +1, echeance, avant, apres) to Effet.Rien
            Touche.OK -> when {
                // When playback is stopped, OK resumes here whatever is selected.
                lutteArretee -> ferme(e) to Effet.ReprendreIci
                // Déjà à l'écran : inutile de relire le flux pour ne rien changer.
                e.sel == e.joue -> ferme(e) to Effet.Fiche
                else -> Etat(e.taille, e.sel, e.sel, 0, true, true, maintenant + DELAI_APRES_OK) to
                    Effet.Regarder(e.sel)
            }
        }
    }

    private fun deplacer(e: Etat, d: Int, ech: Long, boucle: Boolean): Etat {
        var s = e.sel + d
        if (s < 0) s = if (boucle) e.taille - 1 else 0
        else if (s >= e.taille) s = if (boucle) 0 else e.taille - 1
        // The offset survives only when the selection could not move because it is pinned at an
        // edge. Any real move resets it to 0.
        return Etat(e.taille, e.joue, s, if (s == e.sel) e.decalage else 0, true, false, ech)
    }

    /**
     * Décale l'affichage d'un programme ; hors des bornes [avant] / [apres], le
     * décalage reste tel quel.
     */
    private fun decaler(e: Etat, d: Int, ech: Long, avant: Int, apres: Int): Etat {
        val n = e.decalage + d
        // Negative bounds count as 0. With avant = 2 and apres = 1 the offset stays within -2..1.
        val ok = n >= -avant.coerceAtLeast(0) && n <= apres.coerceAtLeast(0)
        return Etat(e.taille, e.joue, e.sel, if (ok) n else e.decalage, true, false, ech)
    }

    /**
     * Remplit les indices des six cases. <0 : case vide.
     */
    fun fenetre(e: Etat, dest: IntArray, boucle: Boolean = false) {
        for (k in 0 until CASES) dest[k] = -1
        if (!e.ouvert || e.taille <= 0) return
        // Wrapping applies only when the grid fills all six cases, so a short grid never shows a
        // programme twice.
        val circulaire = boucle && e.taille >= CASES
        for (i in 0 until CASES) {
            // La première case montre le programme qui précède la sélection.
            val r = e.sel + if (i == 0) PASSE else i - A_VENIR
            // The double modulo keeps the index positive. With sel = 0 and taille = 8, case 0 gets
            // r = -1, which becomes 7.
            val k = if (circulaire) ((r % e.taille) + e.taille) % e.taille
            else if (r in 0 until e.taille) r else -1
            dest[i] = k
        }
    }

    /** Index du premier programme pas encore terminé, ou la taille s'il n'y en a pas. */
    fun baseProgramme(fins: LongArray, maintenant: Long): Int {
        for (i in fins.indices) {
            if (fins[i] > maintenant) return i
        }
        return fins.size
    }

    /** Index du programme en cours décalé de [decalage], ou -1 hors de la grille. */
    fun indexProgramme(debuts: LongArray, fins: LongArray, maintenant: Long, decalage: Int): Int {
        val n = minOf(debuts.size, fins.size)
        if (n == 0) return -1
        var i = 0
        // This assumes fins in ascending order. When everything has ended, i = n and only a
        // negative offset can land in the grid.
        while (i < n && fins[i] <= maintenant) i++
        val k = i + decalage
        return if (k in 0 until n) k else -1
    }

    /**
     * The result is truncated and capped at Int.MAX_VALUE. For example, 90_500 ms gives 1.
     */
    fun dureeMinutes(debut: Long, fin: Long): Int =
        if (fin <= debut) 0
        else ((fin - debut) / 60_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /** Numéro sur trois chiffres au moins ; vide pour un numéro nul ou négatif. */
    fun numero3(n: Int): String {
        // 7 gives "007", 42 gives "042" and 1234 stays "1234".
        if (n <= 0) return ""
        val s = n.toString()
        return when (s.length) {
            1 -> "00$s"
            2 -> "0$s"
            else -> s
        }
    }

    /** Joint les morceaux non vides par « · », sans répéter un morceau déjà présent (casse ignorée). */
    fun ligneInfos(vararg morceaux: String?): String {
        val sb = StringBuilder()
        for (i in morceaux.indices) {
            val m = morceaux[i]?.trim()
            if (m.isNullOrEmpty()) continue
            var doublon = false
            // Each piece is compared, trimmed, with every earlier one. ["Film", " film ", "2020"]
            // gives "Film · 2020".
            for (j in 0 until i) {
                if (morceaux[j]?.trim()?.equals(m, ignoreCase = true) == true) {
                    doublon = true
                    break
                }
            }
            if (doublon) continue
            if (sb.isNotEmpty()) sb.append(" \u00b7 ")
            sb.append(m)
        }
        return sb.toString()
    }

    fun drapeauCsa(valeur: String?): Int =
        when (valeur?.trim()?.replace('\u2013', '-')?.replace("\u2212", "-")) {
            "-10" -> DRAP_CSA10
            "-12" -> DRAP_CSA12
            "-16" -> DRAP_CSA16
            "-18" -> DRAP_CSA18
            else -> 0
        }

    /**
     * When several ratings are set, the strongest wins.
     */
    fun csaTexte(drap: Int): String? = when {
        drap and DRAP_CSA18 != 0 -> "-18"
        drap and DRAP_CSA16 != 0 -> "-16"
        drap and DRAP_CSA12 != 0 -> "-12"
        drap and DRAP_CSA10 != 0 -> "-10"
        else -> null
    }

    /**
     * The order is subtitles, audio description, then rating. Null means there is nothing to show.
     */
    fun pictos(drap: Int, st: String, ad: String): String? {
        val sb = StringBuilder()
        if (drap and DRAP_ST != 0 && st.isNotBlank()) {
            sb.append(st.trim())
        }
        if (drap and DRAP_AD != 0 && ad.isNotBlank()) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(ad.trim())
        }
        val csa = csaTexte(drap and MASQUE_CSA)
        if (csa != null) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(csa)
        }
        return if (sb.isEmpty()) null else sb.toString()
    }

    /** Le sous-titre, vide s'il manque ou s'il répète le titre. */
    fun sousTitre(titre: String, sous: String?): String {
        val s = sous?.trim()
        return if (!s.isNullOrEmpty() && !s.equals(titre.trim(), ignoreCase = true)) s else ""
    }

    /**
     * Locale.ROOT keeps the capital independent of the device language.
     */
    fun majuscule1(s: String): String =
        if (s.isEmpty()) s
        else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1)

    fun <T> limiter(l: List<T>, max: Int = MAX_PROGRAMMES): List<T> =
        if (l.size > max) l.subList(0, max.coerceAtLeast(0)) else l

    /**
     * Garde au plus [max] éléments en commençant [avantMax] éléments avant le
     * premier qui n'est pas encore fini.
     */
    fun <T> limiterAutour(
        l: List<T>, maintenant: Long, fin: (T) -> Long,
        avantMax: Int = 3, max: Int = MAX_PROGRAMMES,
    ): List<T> {
        // When every programme has ended, the window starts avantMax before the end of the list.
        var premier = l.size
        for (i in l.indices) {
            if (fin(l[i]) > maintenant) {
                premier = i
                break
            }
        }
        val debut = (premier - avantMax).coerceAtLeast(0)
        // With 20 items, the first unfinished at 5 and avantMax = 3, the result keeps indices 2 to
        // 13.
        val finIndex = minOf(l.size, max + debut)
        return if (debut != 0 || finIndex != l.size) l.subList(debut, finIndex) else l
    }

    fun <T> composerOuVide(composer: () -> T, vide: () -> T): T =
        try {
            composer()
        } catch (e: Exception) {
            vide()
        }

    /** Vrai si les deux files ont les mêmes clés dans le même ordre. */
    fun memeFile(a: List<Entry>?, b: List<Entry>): Boolean {
        if (a === b) return true
        // Only keys are compared, not the rest of each entry.
        if (a == null || a.size != b.size) return false
        for (i in a.indices) {
            if (a[i].key != b[i].key) return false
        }
        return true
    }

    fun formatHeure(loc: Locale, systeme24h: Boolean?): DateFormat {
        val base = DateFormat.getTimeInstance(DateFormat.SHORT, loc)
        // Only a SimpleDateFormat exposes a pattern to rewrite. Otherwise the locale format is
        // kept.
        val motif = (base as? SimpleDateFormat)?.toPattern() ?: return base
        val nouveau = motifHeure(motif, systeme24h)
        if (nouveau == motif) return base
        return try {
            SimpleDateFormat(nouveau, loc)
        } catch (e: IllegalArgumentException) {
            base
        }
    }

    /**
     * Adapte un motif d'heure au format 24 h ou 12 h du système ; `null` laisse
     * le motif tel quel. Le texte entre apostrophes n'est pas touché.
     */
    fun motifHeure(motif: String, systeme24h: Boolean?): String {
        if (systeme24h == null) return motif
        var a12 = false
        var a24 = false
        var cite = false
        for (c in motif) {
            if (c == '\'') {
                cite = !cite
            } else if (!cite) {
                if (c == 'h' || c == 'K') a12 = true
                if (c == 'H' || c == 'k') a24 = true
            }
        }
        // A pattern already in the requested convention is returned untouched.
        if (systeme24h && !a12) return motif
        if (!systeme24h && !a24) return motif
        val sb = StringBuilder()
        var dansCitation = false
        var i = 0
        while (i < motif.length) {
            val c = motif[i]
            if (c == '\'') {
                dansCitation = !dansCitation
                sb.append(c)
            } else if (dansCitation) {
                sb.append(c)
            } else if (systeme24h && (c == 'h' || c == 'K')) {
                // A run of any length, such as "h" or "hh", becomes "HH".
                while (i < motif.length && motif[i] == c) i++
                sb.append("HH")
                continue
            } else if (systeme24h && (c == 'a' || c == 'b' || c == 'B')) {
                while (i < motif.length && motif[i] == c) i++
                // L'indicateur de demi-journée part avec les espaces qui le précèdent.
                while (sb.isNotEmpty() && estEspace(sb[sb.length - 1])) sb.setLength(sb.length - 1)
                // When the marker opened the pattern, the spaces after it go too, as in "a h:mm".
                if (sb.isEmpty()) {
                    while (i < motif.length && estEspace(motif[i])) i++
                }
                continue
            } else if (!systeme24h && (c == 'H' || c == 'k')) {
                while (i < motif.length && motif[i] == c) i++
                sb.append('h')
                continue
            } else {
                sb.append(c)
            }
            i++
        }
        // With 12 h, "HH:mm" becomes "h:mm a".
        if (!systeme24h && sb.indexOf("a") < 0) sb.append(" a")
        return sb.toString().trim()
    }

    fun logoHeureVisible(sel: Int, joue: Int, poster: String?): Boolean =
        sel != joue && !poster.isNullOrEmpty()

    /**
     * Some locales put a no-break or narrow no-break space before the AM/PM marker.
     */
    private fun estEspace(c: Char): Boolean =
        c == ' ' || c == '\u00a0' || c == '\u202f'

    /**
     * An epgVu of -1 or an unknown numVu disables that comparison, so only the queue check
     * remains.
     */
    fun cachePerime(memeFile: Boolean, epgVu: Long, epgActuel: Long, numVu: Int, numActuel: Int): Boolean =
        !memeFile ||
            (epgVu != -1L && epgActuel != epgVu) ||
            (numVu != VERSION_INCONNUE && numActuel != numVu)

    /**
     * With MARGE_PASSE_MS, a programme that ended less than six hours ago is still kept.
     */
    fun gardeProgramme(stop: Long, maintenant: Long, marge: Long): Boolean =
        stop > maintenant - marge

    /**
     * The case at index 1 always loads at once; the others wait when differe is true.
     */
    fun imagesImmediates(k: Int, differe: Boolean): Boolean =
        k == 1 || !differe

    /**
     * Tolerance applies only to the start, and the start is tested first.
     */
    fun position(debut: Long, fin: Long, maintenant: Long): Int = when {
        debut > maintenant + TOLERANCE_DEBUT -> A_VENIR
        fin <= maintenant -> PASSE
        else -> EN_COURS
    }

    /** Avancement du programme entre 0 et 1. */
    fun progression(debut: Long, fin: Long, maintenant: Long): Float {
        // A zero or negative length gives 0 before its end and 1 from then on.
        if (fin <= debut) return if (maintenant < fin) 0f else 1f
        if (maintenant <= debut) return 0f
        if (maintenant >= fin) return 1f
        // With debut = 0, fin = 3_600_000 and maintenant = 900_000, the result is 0.25.
        return (maintenant - debut).toFloat() / (fin - debut)
    }
}
