package fr.alvonor.montv

import java.net.URLDecoder

/**
 * Sonde d'occupation des connexions du fournisseur Xtream avant d'ouvrir un flux distant.
 * Logique de décision ([etat] / [Suivi]) pure.
 */
object SondeLigne {
    enum class Etat { LIBRE, OCCUPEE, AMBIGUE, INCONNUE, SANS_ETAT, SANS_COMPTEUR }

    val pause = PauseLigne()

    /** Pause croissante tant que la ligne reste occupée ; vrai seulement au premier constat, les suivants sont comptés dans [refusTaisus]. */
    class PauseLigne(private val baseMs: Long = 60_000L, private val maxMs: Long = 600_000L) {
        private var inconnueSignalee = false
        private var jusqua = 0L
        private var niveau = 0
        private var occupeeSignalee = false
        var refusTaisus = 0L
            private set

        @Synchronized fun reste(maintenant: Long): Long = (jusqua - maintenant).coerceAtLeast(0)

        @Synchronized fun constater(etat: Etat, ouvrir: Boolean, maintenant: Long): Boolean {
            // Any opening, free line or unreadable state clears the pause and both reports, so a
            // later occupied line is reported again.
            if (ouvrir || etat == Etat.LIBRE || etat == Etat.INCONNUE) {
                niveau = 0
                jusqua = 0L
                occupeeSignalee = false
                inconnueSignalee = false
                return false
            }
            when (etat) {
                Etat.OCCUPEE -> {
                    // Pause grows 1, 2, 4, 8, then 10 min at the cap; the shift stops at 4.
                    jusqua = maintenant + minOf(maxMs, baseMs shl minOf(niveau, 4))
                    niveau++
                    inconnueSignalee = false
                    // Only the first occupied finding since the last reset returns true; repeats
                    // are counted silently.
                    if (occupeeSignalee) {
                        refusTaisus++
                        return false
                    }
                    occupeeSignalee = true
                    return true
                }
                else -> return false
            }
        }

        @Synchronized fun reinitialiser() {
            jusqua = 0L
            niveau = 0
            occupeeSignalee = false
            inconnueSignalee = false
        }
    }

    class Suivi(val usage: String, val espaceSansEtatMs: Long = 0L) {
        private var dernier: String? = null
        private var dernierFlux = 0L
        private var attentes = 0
        private var inconnues = 0

        /** Décide d'ouvrir le flux ou non, calcule l'attente et produit le message de journal (dédoublonné : une ligne
         *  par CHANGEMENT d'état, `null` si l'état n'a pas changé). Les [places] ne sont transmises que si le flux s'ouvre. */
        @Synchronized fun evaluer(etat: Etat, locaux: Int, places: Int = 0, maintenant: Long = System.currentTimeMillis()): Verdict {
            val sansEtat = etat == Etat.SANS_ETAT || etat == Etat.SANS_COMPTEUR
            // Spacing time still to run since the last stream opened without a line state. With 10
            // min spacing and a stream 4 min ago, this gives 6 min. Stays 0 until a first stream
            // has opened.
            val reservePasEcoulee = if (sansEtat && locaux == 0 && dernierFlux > 0L) espaceSansEtatMs - (maintenant - dernierFlux) else 0L
            val ouvrir = etat == Etat.LIBRE ||
                (etat == Etat.INCONNUE && locaux == 0) ||
                (sansEtat && locaux == 0 && reservePasEcoulee <= 0)
            val attente = if (ouvrir) 0L else when {
                // Unreadable state with a local reading waits 30 s, 60 s, 120 s, 240 s, then 300 s
                // at the cap, growing with consecutive unreadable results.
                etat == Etat.INCONNUE -> minOf(300_000L, 30_000L shl minOf(inconnues, 4))
                sansEtat && locaux > 0 -> 10_000L
                sansEtat -> maxOf(10_000L, reservePasEcoulee)
                else -> minOf(60_000L, 30_000L + attentes * 10_000L)
            }
            if (ouvrir && sansEtat) dernierFlux = maintenant
            inconnues = if (etat == Etat.INCONNUE) inconnues + 1 else 0
            attentes = if (ouvrir) 0 else attentes + 1
            // For these states the key follows local reading, not the opening, so waiting out the
            // spacing does not log a new line each time.
            val cle = if (sansEtat || etat == Etat.INCONNUE) "$etat/${if (locaux > 0) "local" else "libre"}" else "$etat/$ouvrir"
            val prec = dernier; dernier = cle
            // Places are passed on only when the stream opens; a refusal always carries 0.
            return Verdict(ouvrir, etat, attente, if (cle != prec) message(etat, ouvrir, locaux > 0, prec != null) else null, if (ouvrir) places else 0)
        }

        @Synchronized fun reinitialiser() {
            attentes = 0
            inconnues = 0
            dernier = null
            dernierFlux = 0L
        }

        private fun message(etat: Etat, ouvrir: Boolean, lectureLocale: Boolean, apresUnEtat: Boolean): String? = when {
            lectureLocale && (etat == Etat.SANS_ETAT || etat == Etat.SANS_COMPTEUR) -> "lecture en cours sur cet appareil → $usage en attente"
            etat == Etat.SANS_COMPTEUR && espaceSansEtatMs > 0 ->
                "fournisseur sans compteur de connexions → $usage espacée (un flux toutes les ${espaceSansEtatMs / 60_000L} min)"
            etat == Etat.SANS_COMPTEUR -> "fournisseur sans compteur de connexions → $usage sans contrôle de ligne possible"
            etat == Etat.SANS_ETAT -> null // pas de ligne à suivre : rien à journaliser
            etat == Etat.INCONNUE && lectureLocale -> "état illisible, lecture en cours sur cet appareil → $usage en attente"
            etat == Etat.INCONNUE -> "état illisible (réseau ou fournisseur muet) → ligne considérée libre, $usage continue"
            !ouvrir -> if (etat == Etat.OCCUPEE) "occupée par un autre appareil → $usage en attente"
                else if (etat == Etat.AMBIGUE) "encore comptée après un flux de cet appareil → $usage en pause jusqu'à son retour à zéro"
                else "état illisible (réseau ou fournisseur muet) → $usage en attente"
            apresUnEtat -> "libre → $usage reprise"
            else -> null
        }
    }

    /**
     * max and repondu stay at their defaults until avecLigne copies the line reading into a new
     * verdict.
     */
    class Verdict(
        val ouvrir: Boolean,
        val etat: Etat,
        val attenteMs: Long,
        val journal: String?,
        val places: Int = 0,
        val max: Int? = null,
        val repondu: Boolean = false,
    ) {
        fun avecLigne(max: Int?, repondu: Boolean): Verdict = Verdict(ouvrir, etat, attenteMs, journal, places, max, repondu)
    }

    class Xtream(val server: String, val user: String, val pass: String)

    /** Détermine l'état d'occupation de la ligne à partir du max et des connexions actives lus chez le fournisseur,
     *  en tenant compte des flux locaux de cet appareil. */
    fun etat(xtream: Boolean, max: Int?, active: Int?, locaux: Int, localRecent: Boolean, repondu: Boolean = false): Etat = when {
        !xtream -> Etat.SANS_ETAT
        !repondu -> Etat.INCONNUE
        /**
         * Tested before the counter check, so an unlimited plan is free even when the active count
         * is missing.
         */
        max != null && max <= 0 -> Etat.LIBRE // abonnement illimité : jamais OCCUPEE
        max == null || active == null || active < 0 -> Etat.SANS_COMPTEUR
        /**
         * Takes the larger of the provider count and local streams, since the provider may not
         * count this device's streams yet. With max 2, active 1 and 2 local streams, the line is
         * not free.
         */
        maxOf(active, locaux) < max -> Etat.LIBRE
        /**
         * Occupied only when this device holds no stream, now or recently; otherwise the count may
         * include this device, so the line is ambiguous.
         */
        !localRecent && locaux <= 0 -> Etat.OCCUPEE
        else -> Etat.AMBIGUE
    }

    /** Après une lecture récente sur cet appareil (hors abonnement illimité), la ligne n'est tenue pour libre ou
     *  occupée que s'il reste assez de marge ; sinon elle est ambiguë. */
    fun etatApresLecture(
        e: Etat,
        lectureRecente: Boolean,
        illimite: Boolean,
        max: Int? = null,
        active: Int? = null,
        locaux: Int = 0,
    ): Etat = if (!lectureRecente || illimite) e
    else if (max == null || max < 2 || (e != Etat.LIBRE && e != Etat.OCCUPEE)) Etat.AMBIGUE
    else if (e != Etat.OCCUPEE && max - maxOf(active ?: 0, locaux) < 2) Etat.AMBIGUE
    else e

    /** Places libres sur la ligne du fournisseur ; 99 pour un abonnement illimité, 0 quand rien n'a pu être lu. */
    fun places(xtream: Boolean, max: Int?, active: Int?, locaux: Int, repondu: Boolean): Int = when {
        !xtream || !repondu -> 0
        // Unlimited plans report 99 free places.
        max != null && max <= 0 -> 99 // illimité
        max == null || active == null || active < 0 -> 0
        else -> (max - maxOf(active, locaux)).coerceAtLeast(0)
    }

    /** Flux à ouvrir d'affilée : une place reste à la lecture, au plus 4. */
    fun rafale(places: Int): Int =
        (places - 1).coerceIn(0, 4)

    /** Serveur et identifiants Xtream tirés d'une URL M3U `…/get.php?username=…&password=…`, sinon null. */
    fun xtreamDepuisM3u(m3u: String): Xtream? {
        val i = m3u.indexOf('?')
        if (i < 0) return null
        val base = m3u.substring(0, i).trim()
        // Only playlist URLs ending in /get.php carry Xtream credentials.
        if (!base.endsWith("/get.php")) return null
        var user: String? = null
        var pass: String? = null
        for (param in m3u.substring(i + 1).split('&')) {
            val egal = param.indexOf('=')
            // Skips parameters with no '=' or an empty name.
            if (egal <= 0) continue
            // A value that cannot be decoded is skipped rather than failing the whole URL.
            val valeur = try {
                URLDecoder.decode(param.substring(egal + 1), "UTF-8")
            } catch (e: Exception) {
                continue
            }
            when (param.substring(0, egal)) {
                "username" -> user = valeur
                "password" -> pass = valeur
            }
        }
        val server = base.removeSuffix("/get.php")
        // The username must be non-empty; an empty password is accepted.
        return if (!user.isNullOrEmpty() && pass != null && server.startsWith("http")) Xtream(server, user, pass) else null
    }

    const val CONFIRMER_MS = 3_000L

    /** Espacement entre deux flux pour un fournisseur sans état de ligne. */
    const val ESPACE_SANS_ETAT_MS = 10 * 60_000L

    /** Durée pendant laquelle un flux récent de cet appareil peut encore être compté par le fournisseur. */
    const val GHOST_MS = 8 * 60_000L
}
