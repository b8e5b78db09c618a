package fr.alvonor.montv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compte YouTube relié à chaque profil (jamais à un profil enfant), par la connexion Google
 * « appareil » ([GoogleAuth], portée YouTube en lecture seule). Le jeton de renouvellement vit
 * dans [YtJetons] (un dossier par profil) ; l'ancien jeton unique `ytRefresh` y est migré.
 *
 * Donne à l'accueil ses vidéos YouTube : les nouveautés des abonnements ([subscriptions]) et les
 * vidéos populaires du compte ([populaires]).
 *
 * L'identifiant et le secret du client Google sont ceux de la synchro ([Sync.PROP_ID_CLIENT],
 * [Sync.PROP_SECRET_CLIENT]) : vides par défaut, YouTube n'est alors pas configuré.
 */
object YtAccount {
    private const val PORTEE = "https://www.googleapis.com/auth/youtube.readonly"
    private const val DOSSIER = "yt-comptes"
    private const val CACHE_MS = 30 * 60_000L

    /** Vrai le temps d'un diagnostic : les listes sont relues sans cache. */
    @Volatile
    var forcer = false

    /** Issue d'une attente d'autorisation. */
    enum class Issue { ACTIVE, REFUSE, PORTEE, EXPIRE, PROFIL_CHANGE, ECHEC, ANNULE }

    /** Code à saisir sur un autre appareil, pour le profil [profil]. */
    class Code(val adresse: String, val code: String, internal val appareil: CodeAppareil, internal val profil: String)

    /** Une vidéo candidate : [live] vaut « none » hors direct ; [seconds] 0 si la durée est inconnue. */
    class Video(val item: Item, val live: String, val seconds: Long, val publishedMs: Long, val rank: Int)

    private val activation = AtomicBoolean(false)
    private val auths = HashMap<String, GoogleAuth>()
    private val caches = HashMap<String, Pair<Long, List<Item>>>()
    private val etapes = ArrayDeque<String>()

    private fun idClient(): String = System.getProperty(Sync.PROP_ID_CLIENT, "").orEmpty().trim()
    private fun secretClient(): String = System.getProperty(Sync.PROP_SECRET_CLIENT, "").orEmpty().trim()

    private fun noter(e: String) = synchronized(etapes) {
        etapes.addLast(e)
        while (etapes.size > 12) etapes.removeFirst()
    }

    /** YouTube est configuré (identifiant du client Google fourni). */
    fun configured(): Boolean = idClient().isNotEmpty()

    /** YouTube est permis pour le profil actif (jamais pour un profil enfant). */
    fun permis(c: Context): Boolean = !Profils.enfantActif(c)

    /** Nom du profil actif, vide s'il n'y en a pas. */
    fun nomProfil(c: Context): String = Profils.actif(c)?.nom.orEmpty()

    private fun jetons(c: Context) = YtJetons(File((c.applicationContext ?: c).filesDir, DOSSIER))

    /** Profil actif dont on lit le compte, après migration de l'ancien jeton. */
    private fun profil(c: Context): String? {
        migrer(c)
        return Profils.actifId(c).takeIf { YtJetons.idValide(it) }
    }

    /** L'ancien jeton unique va au profil adulte actif auquel il est attribué. */
    private fun migrer(c: Context) {
        val sp = Secrets.prefs(c)
        val migre = sp.getBoolean(YtJetons.CLE_MIGRE, false)
        if (migre) return
        val actif = Profils.actif(c)?.takeIf { !it.enfant }?.id
        val attribue = sp.getString(YtJetons.CLE_ATTRIBUE, null) ?: actif
        val cible = actif?.takeIf { YtJetons.ancienPourProfil(attribue, it, migre) }
        when (jetons(c).migrer(sp.getString(YtJetons.CLE_ANCIENNE, null), cible, YtAccountRemoveRefresh(sp))) {
            YtJetons.Migration.REPORTEE -> noter("migration-reportee")
            YtJetons.Migration.CONSERVE -> {
                YtAccountRemoveRefresh(sp)()
                sp.edit().putBoolean(YtJetons.CLE_MIGRE, true).remove(YtJetons.CLE_ATTRIBUE).apply()
            }
            else -> sp.edit().putBoolean(YtJetons.CLE_MIGRE, true).remove(YtJetons.CLE_ATTRIBUE).apply()
        }
    }

    /** Un compte est relié au profil actif. */
    fun connected(c: Context): Boolean {
        if (!permis(c)) return false
        val id = profil(c) ?: return false
        return jetons(c).lire(id) != null
    }

    /** Le compte du profil actif a expiré (lien retiré côté Google) : à reconnecter. */
    fun expire(c: Context): Boolean {
        if (!permis(c)) return false
        val id = profil(c) ?: return false
        return jetons(c).expire(id)
    }

    private fun stockage(c: Context, id: String) = object : StockageJeton {
        override fun lire(): String? = jetons(c).lire(id)
        override fun ecrire(v: String) { jetons(c).ecrire(id, v) }
        override fun effacer() = jetons(c).effacer(id)
    }

    private class Memoire(@Volatile var v: String? = null) : StockageJeton {
        override fun lire(): String? = v
        override fun ecrire(v: String) { this.v = v }
        override fun effacer() { v = null }
    }

    private fun auth(c: Context, id: String): GoogleAuth = synchronized(auths) {
        auths.getOrPut(id) { GoogleAuth(idClient(), secretClient(), stockage(c.applicationContext ?: c, id), portee = PORTEE) }
    }

    private fun oublierSession(id: String) {
        synchronized(auths) { auths.remove(id) }
        synchronized(caches) { caches.keys.removeAll { it.startsWith("$id|") } }
    }

    // ---------- activation ----------

    /** Verrou d'une seule activation à la fois (téléviseur ou téléphone). */
    fun prendreActivation(): Boolean = activation.compareAndSet(false, true)

    fun libererActivation() = activation.set(false)

    /** Demande un code pour le profil actif ; null pour un profil enfant. */
    fun demanderCode(c: Context): Code? {
        if (!permis(c)) return null
        val id = profil(c) ?: return null
        val a = GoogleAuth(idClient(), secretClient(), Memoire(), portee = PORTEE).demanderCode()
        noter("code")
        return Code(a.adresse, a.codeUtilisateur, a, id)
    }

    /** Attend l'autorisation du code ; le jeton n'est écrit que pour le profil resté actif. */
    fun attendre(c: Context, code: Code, annule: () -> Boolean): Issue {
        val memoire = Memoire()
        val annul = object : Annulation { override fun annulee(): Boolean = annule() }
        val g = GoogleAuth(idClient(), secretClient(), memoire, annul = annul, portee = PORTEE)
        val issue = try {
            when (val r = g.attendreAutorisation(code.appareil)) {
                is ResultatAttente.Autorise -> verifier(c, g, code, memoire.v)
                is ResultatAttente.Refuse -> Issue.REFUSE
                is ResultatAttente.Expire -> Issue.EXPIRE
                is ResultatAttente.Annule -> Issue.ANNULE
                is ResultatAttente.Echec -> { noter(r.code); Issue.ECHEC }
            }
        } catch (e: SyncErreur) {
            noter(e.code)
            if (e.genre == Genre.ANNULE) Issue.ANNULE else Issue.ECHEC
        }
        noter("attente-$issue")
        return issue
    }

    /** Après autorisation : la portée YouTube doit avoir été accordée, et le profil inchangé. */
    private fun verifier(c: Context, g: GoogleAuth, code: Code, refresh: String?): Issue {
        if (refresh == null) return Issue.ECHEC
        val r = try {
            g.http("GET", "${g.base.api}/youtube/v3/channels?part=id&mine=true",
                mapOf("Authorization" to "Bearer ${g.jetonAcces()}", "Accept" to "application/json"), null)
        } catch (e: IOException) {
            noter("portee-reseau"); return Issue.ECHEC
        }
        if (r.code == 401 || r.code == 403) {
            // Portée refusée : le jeton obtenu ne sert à rien, il est rendu.
            try { g.revoquerJeton() } catch (_: Exception) {}
            return Issue.PORTEE
        }
        if (r.code != 200) { noter("portee-${r.code}"); return Issue.ECHEC }
        if (Profils.actifId(c) != code.profil || !permis(c)) return Issue.PROFIL_CHANGE
        oublierSession(code.profil)
        return if (jetons(c).ecrire(code.profil, refresh)) Issue.ACTIVE else Issue.ECHEC
    }

    /** Vrai si l'attente lancée depuis [activity] doit s'arrêter. */
    fun connectLambda14Annule(cancelled: AtomicBoolean, activity: Activity): Boolean =
        cancelled.get() || activity.isFinishing || activity.isDestroyed

    /**
     * Activation depuis le téléviseur : le code s'affiche dans un dialogue, l'attente tourne en
     * arrière-plan. [fini] est appelé sur le fil principal (vrai si le compte est relié).
     */
    fun connect(activity: Activity, fini: (Boolean) -> Unit) {
        if (!prendreActivation()) { fini(false); return }
        val cancelled = AtomicBoolean(false)
        val dlg = AlertMolette(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(activity, R.string.sync_yt_etape_code_titre))
            .setMessage(s(activity, R.string.sync_code_demande))
            .setNegativeButton(s(activity, R.string.commun_annuler)) { _, _ -> cancelled.set(true) }
            .setOnCancelListener { cancelled.set(true) }
            .show()
        Thread {
            var issue = Issue.ECHEC
            try {
                val code = demanderCode(activity)
                if (code != null && !YtAccountConnectCancelled(cancelled, activity)()) {
                    activity.runOnUiThread {
                        if (!activity.isDestroyed) dlg.setMessage(
                            s(activity, R.string.sync_yt_etape_code_corps) + "\n\n" +
                                code.adresse.removePrefix("https://") + "\n" +
                                s(activity, R.string.sync_code_label) + "\n\n" + code.code)
                    }
                    issue = attendre(activity, code, YtAccountConnectCancelled(cancelled, activity))
                }
            } catch (e: Throwable) {
                noter("connect-${e.javaClass.simpleName}")
            } finally {
                libererActivation()
            }
            val ok = issue == Issue.ACTIVE
            activity.runOnUiThread {
                if (!activity.isDestroyed) {
                    try { dlg.dismiss() } catch (_: Exception) {}
                    if (!ok && !cancelled.get()) Actions.toast(activity, s(activity, R.string.sync_code_impossible_titre))
                }
                fini(ok)
            }
        }.start()
    }

    /** Coupe YouTube pour le profil actif ; le jeton est rendu à Google en arrière-plan. */
    fun disconnect(c: Context) {
        val id = profil(c) ?: return
        val j = jetons(c)
        val jeton = j.lire(id)
        j.effacer(id)
        j.effacerExpire(id)
        oublierSession(id)
        if (jeton != null) Thread {
            try { GoogleAuth(idClient(), secretClient(), Memoire(jeton), portee = PORTEE).revoquerJeton() } catch (_: Exception) {}
        }.start()
    }

    /** Profil supprimé pour de bon ou devenu enfant : tout son dossier de compte disparaît. */
    fun oublierProfil(c: Context, id: String) {
        jetons(c).effacerProfil(id)
        oublierSession(id)
    }

    /** Profil mis à la corbeille : son jeton est retiré. */
    fun retirerJeton(c: Context, id: String) {
        jetons(c).effacer(id)
        oublierSession(id)
    }

    // ---------- API YouTube ----------

    /** GET authentifié ; un lien retiré marque le compte expiré. Null en cas d'échec. */
    private fun api(c: Context, id: String, chemin: String): JSONObject? {
        val g = auth(c, id)
        for (essai in 1..2) {
            val jeton = try {
                g.jetonAcces()
            } catch (e: SyncErreur) {
                noter(e.code)
                if (e.genre == Genre.REVOQUE) { jetons(c).marquerExpire(id); oublierSession(id) }
                return null
            }
            val r = try {
                g.http("GET", "${g.base.api}/youtube/v3/$chemin",
                    mapOf("Authorization" to "Bearer $jeton", "Accept" to "application/json"), null)
            } catch (e: Exception) {
                noter("api-reseau"); return null
            }
            if (r.code == 401 && essai == 1) { g.invalider(jeton); continue }
            if (r.code != 200) { noter("api-${r.code}"); return null }
            return try { JSONObject(r.texte()) } catch (e: Exception) { noter("api-json"); null }
        }
        return null
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun dateMs(s: String?): Long =
        try { if (s.isNullOrEmpty()) 0L else OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli() } catch (e: Exception) { 0L }

    /** Durée ISO 8601 (PT1H2M3S) en secondes, 0 si inconnue. */
    private fun secondes(d: String?): Long {
        val m = Regex("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$").find(d.orEmpty()) ?: return 0L
        val v = m.groupValues.drop(1).map { it.toLongOrNull() ?: 0L }
        return v[0] * 86_400 + v[1] * 3_600 + v[2] * 60 + v[3]
    }

    private fun texteXml(s: String): String = s
        .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")

    /** Première ligne parlante d'une description, ou null. */
    private fun resume(desc: String): String? =
        desc.lines().map(YtAccountDescTrim).firstOrNull(YtAccountDescFilter)?.take(200)

    private fun vignette(id: String) = "https://i.ytimg.com/vi/$id/hqdefault.jpg"

    private fun enCache(c: Context, cle: String, lire: (String) -> List<Item>): List<Item> {
        if (!configured() || !connected(c)) return emptyList()
        val id = profil(c) ?: return emptyList()
        val k = "$id|$cle"
        val maintenant = System.currentTimeMillis()
        if (!forcer) synchronized(caches) { caches[k] }?.let { if (maintenant - it.first < CACHE_MS) return it.second }
        val l = try { lire(id) } catch (e: Exception) { noter("$cle-${e.javaClass.simpleName}"); emptyList() }
        noter("$cle=${l.size}")
        synchronized(caches) { caches[k] = maintenant to l }
        return l
    }

    /** Durée et direct des vidéos [ids], par lots de 50. */
    private fun details(c: Context, id: String, ids: List<String>): Map<String, JSONObject> {
        val out = HashMap<String, JSONObject>()
        for (lot in ids.chunked(50)) {
            val o = api(c, id, "videos?part=contentDetails,snippet&id=${enc(lot.joinToString(","))}&maxResults=50") ?: continue
            val a = o.optJSONArray("items") ?: continue
            for (i in 0 until a.length()) a.optJSONObject(i)?.let { v -> out[v.optString("id")] = v }
        }
        return out
    }

    /** Nouveautés des abonnements du profil actif, les chaînes préférées d'abord. */
    fun subscriptions(c: Context): List<Item> = enCache(c, "abonnements") { id ->
        val chaines = ArrayList<Pair<String, String>>()
        var page: String? = null
        do {
            val o = api(c, id, "subscriptions?part=snippet&mine=true&maxResults=50&order=relevance" +
                (page?.let { "&pageToken=${enc(it)}" } ?: "")) ?: break
            val a = o.optJSONArray("items")
            for (i in 0 until (a?.length() ?: 0)) {
                val sn = a!!.optJSONObject(i)?.optJSONObject("snippet") ?: continue
                val ch = sn.optJSONObject("resourceId")?.optString("channelId").orEmpty()
                if (ch.isNotEmpty()) chaines.add(ch to sn.optString("title"))
            }
            page = o.optString("nextPageToken").ifEmpty { null }
        } while (page != null && chaines.size < 100)
        // Les dernières vidéos de chaque chaîne : flux Atom public (aucun quota).
        val bruts = ArrayList<YtAccountSubscriptionRaw>()
        for ((rang, ch) in chaines.take(30).withIndex()) {
            val xml = try {
                Catalog.http(c, "https://www.youtube.com/feeds/videos.xml?channel_id=${enc(ch.first)}", "yt_ch_${ch.first}.xml", 3_600_000L)
            } catch (e: Exception) { continue }
            for (entree in Regex("<entry>([\\s\\S]*?)</entry>").findAll(xml)) {
                val e = entree.groupValues[1]
                val v = Regex("<yt:videoId>([A-Za-z0-9_-]{6,20})</yt:videoId>").find(e)?.groupValues?.get(1) ?: continue
                val titre = texteXml(Regex("<title>([^<]*)</title>").find(e)?.groupValues?.get(1).orEmpty()).trim()
                if (titre.isEmpty()) continue
                val nom = texteXml(Regex("<name>([^<]*)</name>").find(e)?.groupValues?.get(1).orEmpty()).trim().ifEmpty { ch.second }
                val ms = dateMs(Regex("<published>([^<]*)</published>").find(e)?.groupValues?.get(1))
                val desc = texteXml(Regex("<media:description>([\\s\\S]*?)</media:description>").find(e)?.groupValues?.get(1).orEmpty())
                bruts.add(YtAccountSubscriptionRaw(v, titre, nom, ms, rang, desc))
            }
        }
        val recents = bruts.distinctBy { it.id }.sortedWith(YtAccountSortByMsDescending()).take(100)
        val det = details(c, id, recents.map { it.id })
        val maintenant = System.currentTimeMillis()
        val ouvertes = TasteLectureParser(Store.p(c).getString("ytOuvertes", null) ?: "[]")
        recents.map { r ->
            val d = det[r.id]
            Video(Item(r.id, r.title, vignette(r.id), Kind.YOUTUBE, ext = resume(r.desc), sub = r.channel),
                d?.optJSONObject("snippet")?.optString("liveBroadcastContent", "none") ?: "none",
                secondes(d?.optJSONObject("contentDetails")?.optString("duration")), r.ms, r.rank)
        }
            .filter(YtAccountFreshPickRecent(maintenant))
            .filter(YtAccountFreshPickNotShort)
            .filter(YtAccountFreshPickUnseen(ouvertes, Store.ytRejected(c)))
            .filter(YtAccountFreshPickAbove)
            .sortedWith(YtAccountThenByRank(YtAccountThenByPublished(YtAccountFreshPickByScore(c))))
            .take(12).map { it.item }
    }

    /** Vidéos populaires vues par le compte, dans l'ordre du classement. */
    fun populaires(c: Context): List<Item> = enCache(c, "populaires") { id ->
        val o = api(c, id, "videos?part=snippet,contentDetails&chart=mostPopular&regionCode=FR&maxResults=50")
            ?: return@enCache emptyList()
        val a = o.optJSONArray("items")
        val ouvertes = TasteLectureParser(Store.p(c).getString("ytOuvertes", null) ?: "[]")
        val l = ArrayList<Video>()
        for (i in 0 until (a?.length() ?: 0)) {
            val v = a!!.optJSONObject(i) ?: continue
            val sn = v.optJSONObject("snippet") ?: continue
            val vid = v.optString("id")
            val titre = sn.optString("title").trim()
            if (vid.isEmpty() || titre.isEmpty()) continue
            l.add(Video(Item(vid, titre, vignette(vid), Kind.YOUTUBE, ext = resume(sn.optString("description")), sub = sn.optString("channelTitle")),
                sn.optString("liveBroadcastContent", "none"), secondes(v.optJSONObject("contentDetails")?.optString("duration")),
                dateMs(sn.optString("publishedAt")), i))
        }
        l.filter(YtAccountFreshPickNotShort)
            .filter(YtAccountFreshPickUnseen(ouvertes, Store.ytRejected(c)))
            .filter(YtAccountFreshPickAbove)
            .sortedWith(YtAccountThenByRank(YtAccountFreshPickByScore(c)))
            .take(20).map { it.item }
    }

    /** État du compte pour le diagnostic de maintenance. */
    fun diagnostic(c: Context): String =
        "configure=${configured()} permis=${permis(c)} connecte=${connected(c)} expire=${expire(c)} " +
            "profil=${Profils.actifId(c)} etapes=${synchronized(etapes) { etapes.joinToString(",") }}"
}
