/*
 * Decides which installed packages may be freed to reclaim memory, and when such a sweep may run.
 * decision checks one app against a Contexte through an ordered chain of protections, and the
 * first match wins. plan keeps only the packages that reach LIBERER and counts the rest as
 * protected. actif and doitBalayer decide whether to sweep at all, and ligne formats the result.
 * Nothing here holds mutable state.
 */
package fr.alvonor.montv

object MemApps {
    /**
     * son and premierPlan default to false, so an app built without them is protected only by its
     * name, the context or its system flag.
     */
    class Appli(
        val paquet: String,
        val systeme: Boolean,
        val son: Boolean = false,
        val premierPlan: Boolean = false,
    )

    enum class Moment { DEMARRAGE, LECTURE }

    /**
     * protegees is the input size minus liberer's size, so duplicate entries in the input are
     * counted twice.
     */
    class Plan(val liberer: List<String>, val protegees: Int)

    /** LIBERER, ou ce qui protège l'appli, dans l'ordre où [decision] le vérifie. */
    enum class Raison {
        LIBERER, NOTRE_PAQUET, YOUTUBE, ACCUEIL, CLAVIER, ACCESSIBILITE,
        UTILISATEUR, CRITIQUE, SYSTEME, TELECOMMANDE, SON, PREMIER_PLAN,
    }

    fun estYoutube(p: String): Boolean {
        // Lowercasing makes every test here ignore case, so "com.Google.Android.YouTube.tv"
        // matches the first prefix. "smarttube" matches anywhere in the name.
        val q = p.lowercase()
        return q.startsWith("com.google.android.youtube") ||
            q.startsWith("com.google.android.apps.youtube") ||
            q == "com.amazon.firetv.youtube" ||
            q.contains("smarttube") || q.startsWith("com.liskovsoft.") ||
            q.startsWith("com.teamsmart.videomanager")
    }

    /** Télécommande : reconnue segment par segment du nom de paquet. */
    fun estTelecommande(p: String): Boolean {
        val q = p.lowercase()
        // Testing each dot-separated segment lets "cast" count only as a whole segment:
        // "com.example.cast" matches, but "com.podcastapp" does not, because "podcastapp" contains
        // none of the listed words.
        return q.split('.').any {
            it.contains("remote") || it.contains("bluetooth") ||
                it.contains("gamepad") || it == "cast" ||
                it.contains("chromecast") || it.contains("googlecast") ||
                it.contains("screencast") || it.contains("miracast") ||
                it.contains("airplay")
        }
    }

    private val CRITIQUES_EXACTS = setOf(
        "android", "com.android.systemui", "com.google.android.gms", "com.google.android.gsf",
        "com.android.vending", "com.google.android.tts", "com.android.settings", "com.android.phone",
        "com.android.shell", "com.android.nfc", "com.google.android.katniss",
        "com.google.android.webview", "com.android.webview",
        "com.google.android.permissioncontroller", "com.android.permissioncontroller",
        "com.google.android.packageinstaller", "com.android.packageinstaller",
        "com.android.externalstorage", "com.android.documentsui",
        "com.android.certinstaller", "com.android.keychain", "com.amazon.venezia",
    )

    /**
     * These are raw prefixes, so "com.android.bluetooth" also matches
     * "com.android.bluetoothmidiservice". Unlike estYoutube, critique compares without
     * lowercasing.
     */
    private val CRITIQUES_PREFIXES: List<String> = listOf(
        "com.android.providers.", "com.android.inputmethod.", "com.google.android.inputmethod.",
        "com.android.networkstack", "com.google.android.networkstack",
        "com.android.cellbroadcast",
        "com.android.bluetooth", "com.google.android.bluetooth",
        "com.android.server.", "com.google.android.ext.",
    )

    private fun critique(p: String): Boolean =
        p in CRITIQUES_EXACTS || CRITIQUES_PREFIXES.any { p.startsWith(it) }

    /** Applis système qu'on peut libérer comme les autres. */
    private val SYSTEME_INOFFENSIF = setOf(
        "com.google.android.apps.tv.launcherx", "com.google.android.apps.tv.dreamx",
        "com.google.android.videos", "com.google.android.play.games",
        "com.google.android.apps.photos", "com.google.android.apps.maps",
        "com.google.android.gm", "com.google.android.apps.docs",
        "com.google.android.calendar", "com.google.android.apps.magazines",
        "com.google.android.apps.podcasts", "com.android.chrome",
        "com.google.android.music",
    )

    class Contexte(
        val notrePaquet: String,
        val accueils: Set<String> = emptySet(),
        val claviers: Set<String> = emptySet(),
        val accessibilite: Set<String> = emptySet(),
        val utilisateur: Set<String> = emptySet(),
        /** Vrai si le son n'a pas pu être attribué : toute appli restante est alors protégée au titre du son. */
        val sonNonAttribue: Boolean = false,
    )

    /**
     * Branches are tried top to bottom. An app listed in utilisateur that is also critical reports
     * UTILISATEUR. When sonNonAttribue is true, every app not caught earlier stops at SON, so
     * decision never returns LIBERER.
     */
    fun decision(a: Appli, c: Contexte): Raison = when {
        a.paquet == c.notrePaquet -> Raison.NOTRE_PAQUET
        estYoutube(a.paquet) -> Raison.YOUTUBE
        c.utilisateur.contains(a.paquet) -> Raison.UTILISATEUR
        a.paquet in c.accueils -> Raison.ACCUEIL
        a.paquet in c.claviers -> Raison.CLAVIER
        a.paquet in c.accessibilite -> Raison.ACCESSIBILITE
        critique(a.paquet) -> Raison.CRITIQUE
        estTelecommande(a.paquet) -> Raison.TELECOMMANDE
        c.sonNonAttribue || a.son -> Raison.SON
        a.premierPlan -> Raison.PREMIER_PLAN
        // A system app listed in SYSTEME_INOFFENSIF, and any non-system app, falls through to
        // LIBERER.
        a.systeme && a.paquet !in SYSTEME_INOFFENSIF -> Raison.SYSTEME
        else -> Raison.LIBERER
    }

    fun plan(actif: Boolean, apps: List<Appli>, c: Contexte): Plan {
        // When inactive, nothing is freed and every app counts as protected.
        if (!actif) return Plan(emptyList(), apps.size)
        // Example: with 10 apps of which 3 reach LIBERER, the result is Plan with those 3 names
        // and protegees = 7.
        val liberer = apps.filter { decision(it, c) == Raison.LIBERER }.map { it.paquet }
        return Plan(liberer, apps.size - liberer.size)
    }

    /** Seul le réglage décide ; appareilFaible et chromecast sont ignorés. */
    fun actif(reglage: Boolean?, appareilFaible: Boolean, chromecast: Boolean = false): Boolean =
        reglage ?: false

    /**
     * Au démarrage : une seule fois, et pas pendant une lecture.
     * Pendant la lecture : seulement sur appareil faible en mémoire basse,
     * au plus une fois par [INTERVALLE_MIN_MS].
     */
    fun doitBalayer(
        actif: Boolean,
        moment: Moment,
        appareilFaible: Boolean,
        lectureEnCours: Boolean,
        dernierMs: Long,
        maintenantMs: Long,
        demarrageDejaFait: Boolean,
        memoireBasse: Boolean = false,
    ): Boolean {
        if (!actif) return false
        return when (moment) {
            // The start-up sweep ignores appareilFaible and memoireBasse.
            Moment.DEMARRAGE -> !demarrageDejaFait && !lectureEnCours
            Moment.LECTURE ->
                appareilFaible && memoireBasse &&
                    (dernierMs <= 0L || maintenantMs - dernierMs >= INTERVALLE_MIN_MS)
        }
    }

    /**
     * 600_000 ms is ten minutes.
     */
    const val INTERVALLE_MIN_MS = 600_000L

    /**
     * The values are inserted exactly as passed. Nothing is computed or checked here.
     */
    fun ligne(apps: Int, protegees: Int, recuperesMo: Long, avantMo: Long, apresMo: Long): String =
        "Mémoire : libération apps=$apps protégées=$protegees Mo récupérés=$recuperesMo avant=$avantMo après=$apresMo"
}
