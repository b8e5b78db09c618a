package fr.alvonor.montv

import android.content.Context
import org.json.JSONArray

/**
 * YouTube : les vidéos du moment, sans clé d'API. Source principale : le flux Atom public
 * de la playlist des tendances France, où chaque vidéo arrive avec son titre et sa chaîne.
 * En repli, le /trending d'instances Piped publiques.
 */
object Yt {
    // Flux Atom PUBLIC de la playlist des tendances France. Pas de clé.
    // S'il ne donne rien, le repli Piped prend le relais.
    private const val TOP_FR =
        "https://www.youtube.com/feeds/videos.xml?playlist_id=PL4fGSI1pDJn7bK3y1Hx-qpHBqfr6cesNs"

    // Instances Piped API indépendantes, essayées à tour de rôle : quand l'une tombe,
    // la suivante répond.
    private val OPEN = listOf(
        "https://api.piped.private.coffee", "https://pipedapi.kavin.rocks",
        "https://pipedapi.adminforge.de", "https://pipedapi.leptons.xyz",
    )

    // Décode les entités XML courantes d'un flux Atom, puis rogne les blancs.
    private fun texteXml(s: String): String = s
        .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
        .trim()

    /** Les tendances via le flux RSS public ; les entrées portent déjà leur nom de chaîne. */
    private fun trendingRss(ctx: Context): List<Item> =
        try {
            // Cached as "yt_top_fr.xml"; 6 × 3_600_000 ms is six hours.
            val xml = Catalog.http(ctx, TOP_FR, "yt_top_fr.xml", 6 * 3_600_000L)
            val out = mutableListOf<Item>()
            // The lazy `*?` stops each match at its own closing tag; `[\s\S]` also spans newlines,
            // which `.` would not.
            for (entree in Regex("<entry>([\\s\\S]*?)</entry>").findAll(xml)) {
                val e = entree.groupValues[1]
                // Entries without a well-formed video id are skipped.
                val id = Regex("<yt:videoId>([A-Za-z0-9_-]{6,20})</yt:videoId>")
                    .find(e)?.groupValues?.get(1) ?: continue
                val title = texteXml(Regex("<title>([^<]*)</title>").find(e)?.groupValues?.get(1).orEmpty())
                // Untitled entries and repeated ids are dropped; the first occurrence keeps its
                // place.
                if (title.isEmpty() || out.any { it.id == id }) continue
                // Le flux nomme parfois « NomVEVO » : on retire le suffixe.
                val chaine = texteXml(Regex("<name>([^<]*)</name>").find(e)?.groupValues?.get(1).orEmpty())
                    .removeSuffix("VEVO")
                out.add(Item(
                    id, title,
                    // Miniature construite depuis l'id (aucun appel réseau).
                    "https://i.ytimg.com/vi/$id/hqdefault.jpg", Kind.YOUTUBE, sub = chaine))
                if (out.size >= 20) break
            }
            out
        } catch (e: Exception) {
            // Any network or parse failure gives an empty list, so the caller falls back to Piped.
            emptyList()
        }

    /** Repli : le /trending des instances Piped ; la première qui donne au moins 3 vidéos l'emporte. */
    private fun trendingOpen(ctx: Context): List<Item> {
        for ((i, host) in OPEN.withIndex()) {
            try {
                // One cache file per host index, so hosts never share a cached response; one hour
                // each.
                val arr = JSONArray(Catalog.http(ctx, "$host/trending?region=FR", "yt_open$i.json", 3_600_000L))
                val out = mutableListOf<Item>()
                for (k in 0 until arr.length()) {
                    val o = arr.optJSONObject(k) ?: continue
                    // Takes the text after "v=" up to the next '&'. A url without "v=" gives ""
                    // and is skipped.
                    val id = o.optString("url").substringAfter("v=", "").substringBefore('&')
                    if (id.isEmpty() || o.optBoolean("isShort")) continue // jamais un #shorts
                    if (out.any { it.id == id }) continue
                    val dur = o.optLong("duration", -1)
                    if (dur in -1L..180L) continue // ignore les vidéos de 3 min ou moins et celles sans durée (-1)
                    val title = o.optString("title").trim()
                    if (title.isEmpty()) continue
                    out.add(Item(id, title, "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                        Kind.YOUTUBE, sub = o.optString("uploaderName")))
                    if (out.size >= 20) break
                }
                // A host with fewer than 3 usable videos counts as failed, and the next host is
                // tried.
                if (out.size >= 3) return out
            } catch (e: Exception) {
            }
        }
        // Every host failed or gave too little.
        return emptyList()
    }

    /**
     * La rangée d'accueil YouTube. [abonnements] : la rangée commence par des vidéos des
     * abonnements. [aReconnecter] : la session Google a expiré, une carte-commande de
     * reconnexion est en tête.
     */
    class Rangee(val items: List<Item>, val abonnements: Boolean, val aReconnecter: Boolean = false)

    /** Carte-commande : son titre est le message. */
    const val CARTE_RECONNECTER = "cmd:yt-reconnecter"

    fun rangee(ctx: Context): Rangee {
        val co = YtAccount.connected(ctx)
        val subs = if (co) YtAccount.subscriptions(ctx) else emptyList()
        // Connecté : les populaires du compte d'abord ; s'ils sont vides ou hors connexion,
        // le flux public, puis les API ouvertes.
        val populaires = if (co) YtAccount.populaires(ctx) else emptyList()
        // Each ifEmpty block runs only when the previous list is empty, so fallbacks cost nothing
        // otherwise.
        val tendances = populaires.ifEmpty { trendingRss(ctx) }.ifEmpty { trendingOpen(ctx) }
        // Session expirée : on propose la reconnexion.
        val reconnecter = !YtAccount.connected(ctx) && YtAccount.expire(ctx)
        // Dédoublonnage : jamais deux cases pour un même id, les abonnements gardant la priorité.
        val vus = HashSet<String>()
        // add() returns false for an id already seen. Subscriptions are filtered first, so they
        // win over trending.
        val abo = subs.filter { vus.add(it.id) }
        val tend = tendances.filter { vus.add(it.id) }
        val cmd = if (reconnecter)
            listOf(Item(CARTE_RECONNECTER, ctx.getString(R.string.yt_carte_reconnecter), null, Kind.CMD))
        else emptyList()
        // The command card always comes first. With subscriptions, only 8 trending videos follow;
        // without them, up to 20.
        val items = cmd + if (abo.isNotEmpty()) abo + tend.take(8) else tend.take(20)
        return Rangee(items, abonnements = abo.isNotEmpty(), aReconnecter = reconnecter)
    }

    /**
     * Same row, command card included.
     */
    fun trending(ctx: Context): List<Item> = rangee(ctx).items
}
