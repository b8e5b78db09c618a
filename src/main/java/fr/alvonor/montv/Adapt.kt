package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Adaptation automatique : sélection de la qualité (4K > FHD > HD > SD),
 * apprentissage depuis ce qui marche réellement, et baisse automatique du
 * palier max sur le réseau courant après un vrai échec de lecture.
 */
object Adapt {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("montv", Context.MODE_PRIVATE)

    // Regex précompilées.
    private val rxQ4 = Rx("\\b(4K|UHD|2160P?|REMUX)\\b")
    private val rxQ3 = Rx("\\b(FHD|1080P?|FULL ?HD)\\b")
    private val rxQ2 = Rx("\\b(HD|720P?|HDTV)\\b")
    private val rxQ1 = Rx("\\b(SD|480P?|576P?|LQ|LOW)\\b")

    /** Classe de qualité depuis un libellé (stream/chaîne), 4 = meilleure 0 = inconnu. */
    fun quality(label: String?): Int {
        // Null reads as an empty label, which gives 0.
        val u = (label ?: "").uppercase()
        // Patterns are checked from best to worst, so a label like "4K HD" ranks 4; "FHD" never
        // matches the HD pattern because \b needs a word boundary before H.
        return when {
            rxQ4.containsMatchIn(u) -> 4
            rxQ3.containsMatchIn(u) -> 3
            rxQ2.containsMatchIn(u) -> 2
            rxQ1.containsMatchIn(u) -> 1
            else -> 0
        }
    }

    /** Classe à trier : la qualité annoncée ; inconnue -> 2 (HD). */
    fun rank(label: String?): Int = quality(label).let { if (it == 0) 2 else it }

    /**
     * Vrai si b appartient à la famille de langue de a. Si l'un des deux est vide
     * ou n'est qu'un libellé de qualité, on ne filtre pas (vrai).
     */
    fun sameLang(a: String?, b: String?): Boolean {
        // A label that names only a quality is treated as carrying no language.
        if (a.isNullOrBlank() || b.isNullOrBlank() || quality(a) > 0 || quality(b) > 0) return true
        return b.uppercase() in Store.family(a)
    }

    /**
     * Mémorise, par chaîne, la classe de qualité observée depuis la hauteur
     * de la vidéo décodée.
     */
    fun learn(c: Context, id: String?, height: Int) {
        val r = rankOfHeight(height)
        if (id.isNullOrEmpty() || r == 0) return
        val k = "vq:$id"
        // Writes only when the learned rank changes.
        if (prefs(c).getInt(k, 0) != r) prefs(c).edit().putInt(k, r).apply()
    }

    /** Classe de qualité réellement observée d'une chaîne (0 si pas encore apprise). */
    fun appris(c: Context, id: String?): Int =
        if (id.isNullOrEmpty()) 0 else try { prefs(c).getInt("vq:$id", 0) } catch (e: Exception) { 0 }

    /** Qualité effective pour trier : réellement observée si on l'a déjà lue, sinon déclarée. */
    fun rankOf(c: Context, id: String?, label: String?): Int {
        val learned = if (id.isNullOrEmpty()) 0 else prefs(c).getInt("vq:$id", 0)
        // A learned rank overrides the label; an unknown label ranks 2.
        return if (learned > 0) learned else rank(label)
    }

    fun network(c: Context): String {
        return try {
            val cm = c.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Any failure reading connectivity yields the key "autre", so all such cases share one
            // cap.
            ReglesReseau.cleReseau(
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
        } catch (e: Exception) { "autre" }
    }

    /** Palier max autorisé sur ce réseau (1..4), 4 par défaut. */
    fun cap(c: Context): Int = prefs(c).getInt("adaptCap2:${network(c)}", 4)

    /**
     * Abaisse le palier max (jamais ne le remonte).
     * La borne haute 4 est le palier max absolu.
     */
    fun lower(c: Context, to: Int) {
        val k = "adaptCap2:${network(c)}"
        val v = to.coerceIn(1, 4)
        // Only a strictly lower value is stored: with cap 3, lower(c, 5) is clamped to 4 and
        // ignored.
        if (v < cap(c)) {
            prefs(c).edit().putInt(k, v).apply()
            Log.w("MonTVDiag", "Adapt : palier max sur ce réseau → $v")
        }
    }

    /** Remonte le palier max de 1 quand la lecture reste stable, jusqu'à 4K max. */
    fun raise(c: Context) {
        val k = "adaptCap2:${network(c)}"
        // Writes even when the cap is already 4.
        val next = (cap(c) + 1).coerceAtMost(4)
        prefs(c).edit().putInt(k, next).apply()
        Log.i("MonTVDiag", "Adapt : palier max sur ce réseau → $next (lecture stable)")
    }

    /**
     * Choisit le meilleur flux autorisé : le plus haut palier ≤ cap, sinon le plus
     * bas disponible.
     */
    fun <T> best(c: Context, versions: List<Triple<String, String, T>>): T? {
        if (versions.isEmpty()) return null
        val cap = cap(c)
        // rankOf : réellement observé si déjà lu, sinon déclaré (une version jamais
        // jouée occupe la place de son libellé, jusqu'à preuve du contraire).
        val rated = versions.map { Pair(rankOf(c, it.first, it.second), it.third) }
        // Example: with cap 2 and ranks 4, 3, 1, the rank-1 stream is picked; with ranks 4 and 3
        // only, it falls back to the lowest, rank 3. Ties keep the first version in the list.
        return rated.filter { it.first <= cap }.maxByOrNull { it.first }?.second
            ?: rated.minByOrNull { it.first }?.second
    }

    /** Classe de qualité d'une hauteur réellement décodée (0 si inconnue). */
    fun rankOfHeight(h: Int): Int = when {
        // Heights map as 2160 → 4, 1080 → 3, 720 → 2, 480 → 1, and 0 or less → 0.
        h >= 1800 -> 4
        h >= 900 -> 3
        h >= 600 -> 2
        h > 0 -> 1
        else -> 0
    }
}
