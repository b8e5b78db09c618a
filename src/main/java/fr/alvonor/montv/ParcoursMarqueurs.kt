/*
 * Reads, writes and merges the completion markers of each profile, each marker being a time in
 * millis where 0 means not done. lire accepts only numeric values in range and falls back to all
 * zeros on bad JSON, while ecrire emits only the markers that are set. joindre and poser combine
 * by maximum, so a marker never moves back. recus builds markers from received values, and deduire
 * builds them from requests, using 1 to mean done.
 */
package fr.alvonor.montv

/**
 * Les marqueurs d'accomplissement du parcours, stockés en JSON dans chaque profil.
 * Valeurs = millis de pose (0 = absent).
 */
object ParcoursMarqueurs {
    /** Clé de l'espace JSON des marqueurs dans le profil. */
    const val CLE = "parcours"

    /** Date la plus tardive acceptée, en millis. */
    private const val T_MAX = 4_102_444_800_000L

    /**
     * Each value selects the single field that poser raises.
     */
    enum class Quoi { CONTENU, CONTENU_LOCAL, GOUTS, GOUTS_PASSES }

    /**
     * Les marqueurs d'un profil : contenu [c], goûts [g], goûts passés [p] et
     * contenu local [cl]. 0 = jamais fait.
     */
    data class M(
        val c: Long = 0L,
        val g: Long = 0L,
        val p: Long = 0L,
        val cl: Long = 0L,
    ) {
        /** Du contenu a été marqué, local ou non. */
        val contenuFait: Boolean get() = c > 0L || cl > 0L

        /** Des goûts ont été marqués, passés ou non. */
        val goutsFaits: Boolean get() = g > 0L || p > 0L

        /** Aucun marqueur posé. */
        val vide: Boolean get() = c == 0L && g == 0L &&
            p == 0L && cl == 0L
    }

    /** Date d'un marqueur ; hors 1..[T_MAX] ou non numérique = 0. */
    private fun date(x: JV?): Long {
        val l = (x as? JNum)?.enLong() ?: return 0L
        // Zero, negative values and values past T_MAX all collapse to 0, which reads as not done.
        return if (l in 1L..T_MAX) l else 0L
    }

    /** Lit les marqueurs ; JSON absent, vide ou invalide = aucun marqueur. */
    fun lire(json: String?): M {
        if (json.isNullOrBlank()) return M()
        val jv = JsonMini.lireOuNull(json)
        // JSON that is not an object, such as an array, also yields empty markers.
        val obj = (jv as? JObj)?.v ?: return M()
        return M(c = date(obj["c"]), g = date(obj["g"]), p = date(obj["p"]), cl = date(obj["cl"]))
    }

    /** Sérialise en JSON, sans les marqueurs absents. */
    fun ecrire(m: M): String = JsonMini.ecrire(
        JObj(
            buildMap {
                // Zero and negative values are left out, so calling lire on the result restores
                // them as 0.
                if (m.c > 0) put("c", JNum.de(m.c))
                if (m.cl > 0) put("cl", JNum.de(m.cl))
                if (m.g > 0) put("g", JNum.de(m.g))
                if (m.p > 0) put("p", JNum.de(m.p))
            },
        ),
    )

    /** MAX composante à composante. */
    fun joindre(a: M, b: M): M =
        M(maxOf(a.c, b.c), maxOf(a.g, b.g), maxOf(a.p, b.p),
            maxOf(a.cl, b.cl))

    /** Pose UN marqueur (MAX, jamais de recul ; date au moins 1). */
    fun poser(m: M, quoi: Quoi, t: Long): M {
        // A time below 1 is stored as 1 so that the marker still counts as set. For example, t = 0
        // on an empty M gives c = 1.
        val v = if (t < 1L) 1L else t
        return when (quoi) {
            Quoi.CONTENU -> m.copy(c = maxOf(m.c, v))
            Quoi.GOUTS -> m.copy(g = maxOf(m.g, v))
            Quoi.GOUTS_PASSES -> m.copy(p = maxOf(m.p, v))
            Quoi.CONTENU_LOCAL -> m.copy(cl = maxOf(m.cl, v))
        }
    }

    /** Marqueurs reçus, valeurs négatives ramenées à 0 ; pas de contenu local. */
    fun recus(pcc: Long, pcg: Long, pcp: Long): M =
        M(pcc.coerceAtLeast(0L), pcg.coerceAtLeast(0L), pcp.coerceAtLeast(0L))

    /** Marqueurs déduits des demandes : goûts passés et contenu local. */
    fun deduire(contentAsked: Boolean, tasteAsked: Boolean): M =
        M(p = if (tasteAsked) 1L else 0L, cl = if (contentAsked) 1L else 0L)
}
