package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Réglages et listes de l'app, sur les préférences du profil actif (Profils.prefs :
 * RouteurPrefs entre « montv » et « montv-p<id> », selon Cles.categorie).
 * Sources, historique et reprise, favoris et goûts, code parental, langues et pays,
 * catégories montrées/cachées, chaînes, YouTube, tampon du lecteur, applis masquées,
 * marqueurs du parcours.
 */
object Store {
    /** Nombre d'entrées gardées dans l'historique de lecture. */
    private const val MAX_HIST = 300
    /** Durée d'une session déverrouillée par le code parental. */
    private const val FENETRE_PIN_MS = 5 * 60_000L

    /** Préférences du profil actif. */
    fun p(c: Context): SharedPreferences = Profils.prefs(c)

    /** Vue des préférences du profil actif (foyer + profil), pour les lectures globales. */
    fun prefsVue(c: Context): SharedPreferences = Profils.prefs(c)

    private fun ed(c: Context) = p(c).edit()

    // ----- tables de dates (clé → millis), lues par la synchro -----

    private fun dater(c: Context, cle: String, keys: Collection<String>, ed: SharedPreferences.Editor) {
        val o = try { JSONObject(p(c).getString(cle, null) ?: "{}") } catch (e: Exception) { JSONObject() }
        val t = System.currentTimeMillis()
        for (k in keys) o.put(k, t)
        ed.putString(cle, o.toString())
    }

    // ----- sources -----

    /** Source principale, null si aucune. */
    fun cfg(c: Context): Cfg? {
        val p = p(c)
        val mode = p.getString("mode", null) ?: return null
        if (mode.isEmpty()) return null
        return Cfg(mode, p.getString("server", "") ?: "", p.getString("user", "") ?: "",
            p.getString("pass", "") ?: "", p.getString("m3u", "") ?: "")
    }

    private fun extras(c: Context): List<Cfg> =
        ExtraSourcesParser(p(c).getString("extraSources", null) ?: "[]")

    /** Toutes les sources : la principale puis les supplémentaires. */
    fun sources(c: Context): List<Cfg> {
        val main = cfg(c) ?: return emptyList()
        return listOf(main) + extras(c)
    }

    private fun ecrireSources(c: Context, l: List<Cfg>) {
        val e = ed(c)
        val main = l.firstOrNull()
        if (main == null) for (k in listOf("mode", "server", "user", "pass", "m3u")) e.remove(k)
        else e.putString("mode", main.mode).putString("server", main.server).putString("user", main.user)
            .putString("pass", main.pass).putString("m3u", main.m3u)
        val a = JSONArray()
        for (x in l.drop(1)) a.put(JSONObject().put("mode", x.mode).put("server", x.server)
            .put("user", x.user).put("pass", x.pass).put("m3u", x.m3u))
        e.putString("extraSources", a.toString()).commit()
    }

    /** Remplace la source principale. */
    fun saveCfg(c: Context, cfg: Cfg) {
        val l = sources(c)
        ecrireSources(c, listOf(cfg) + l.drop(1))
    }

    fun addSource(c: Context, cfg: Cfg) = ecrireSources(c, sources(c) + cfg)

    fun replaceSource(c: Context, idx: Int, cfg: Cfg) {
        // Slot 0 is the main source, also on a first setup when no source exists yet.
        if (idx == 0) return saveCfg(c, cfg)
        val l = sources(c).toMutableList()
        if (idx !in l.indices) return
        l[idx] = cfg
        ecrireSources(c, l)
    }

    fun removeSource(c: Context, idx: Int) {
        val l = sources(c).toMutableList()
        if (idx !in l.indices) return
        l.removeAt(idx)
        ecrireSources(c, l)
    }

    /** La même liste (même identité Lid) est-elle déjà enregistrée, hors l'emplacement [sauf] ? */
    fun dejaEnregistree(c: Context, cfg: Cfg, sauf: Int): Boolean {
        val lid = Lid.of(cfg)
        return sources(c).withIndex().any { (i, x) -> i != sauf && Lid.of(x) == lid }
    }

    // ----- historique et reprise -----

    /** Historique de lecture, récents d'abord. */
    fun history(c: Context): List<Hist> = HistoryParser(p(c).getString("hist", null) ?: "[]")

    fun find(c: Context, key: String): Hist? = history(c).firstOrNull { it.key == key }

    private fun histJson(l: List<Hist>): String {
        val a = JSONArray()
        for (h in l) a.put(JSONObject().put("key", h.key).put("title", h.title).put("poster", h.poster ?: "")
            .put("url", h.url).put("pos", h.pos).put("dur", h.dur).put("kind", h.kind.name)
            .put("cat", h.cat ?: "").put("sid", h.seriesId ?: "").put("ts", h.ts))
        return a.toString()
    }

    /** Enregistre la position d'un contenu (remplace son entrée) ; l'historique est plafonné. */
    @Synchronized
    fun saveProgress(c: Context, h: Hist) {
        val avant = history(c)
        val apres = (avant.filter { it.key != h.key } + h).sortedWith(SaveProgressTsDescending())
        val d = PlafondHist.decider(avant.map { it.url to it.ts }, apres.map { it.url to it.ts }, MAX_HIST)
        val gardees = d.retenues.toHashSet()
        val l = apres.filter { it.url in gardees }.take(MAX_HIST)
        if (!d.change && l == avant) return
        ed(c).putString("hist", histJson(l)).apply()
    }

    @Synchronized
    fun removeHistory(c: Context, key: String) {
        val l = history(c)
        val reste = l.filter { it.key != key }
        val e = ed(c)
        dater(c, "histRetT", listOf(key), e)
        if (reste.size != l.size) e.putString("hist", histJson(reste.sortedWith(HistTsDescending())))
        e.apply()
    }

    /** Clés retirées de « Reprendre » (l'historique reste). */
    fun resumeHidden(c: Context): Set<String> = TasteLectureParser(p(c).getString("resumeHidden", null) ?: "[]")

    fun hideResume(c: Context, key: String) {
        val e = ed(c)
        e.putString("resumeHidden", JSONArray(resumeHidden(c) + key).toString())
        dater(c, "masqueT", listOf(key), e)
        e.apply()
    }

    fun unhideResume(c: Context, key: String) {
        val l = resumeHidden(c)
        if (key !in l) return
        val e = ed(c)
        e.putString("resumeHidden", JSONArray(l - key).toString())
        dater(c, "masqueT", listOf(key), e)
        e.apply()
    }

    // ----- favoris -----

    fun favs(c: Context): List<Item> = FavoritesParser(p(c).getString("fav", null) ?: "[]")

    fun isFav(c: Context, item: Item): Boolean = favs(c).any(ToggleFavMatch(item))

    /** Ajoute ou retire un favori ; vrai s'il vient d'être ajouté. */
    @Synchronized
    fun toggleFav(c: Context, item: Item): Boolean {
        val l = favs(c)
        val match = ToggleFavMatch(item)
        val ajout = l.none(match)
        val apres = if (ajout) listOf(item) + l else l.filterNot(match)
        val a = JSONArray()
        for (f in apres) a.put(JSONObject().put("id", f.id).put("title", f.title).put("poster", f.poster ?: "")
            .put("kind", f.kind.name).put("cat", f.cat ?: "").put("ext", f.ext ?: "").put("url", f.url ?: ""))
        val e = ed(c).putString("fav", a.toString())
        dater(c, "favT", listOf(item.kind.name + ":" + item.id), e)
        e.apply()
        return ajout
    }

    // ----- goûts -----

    fun likes(c: Context): Set<String> = TasteLectureParser(p(c).getString("likes", null) ?: "[]")
    fun dislikes(c: Context): Set<String> = TasteLectureParser(p(c).getString("dislikes", null) ?: "[]")

    private fun cle(item: Item) = item.kind.name + ":" + item.id

    fun isLiked(c: Context, item: Item): Boolean = cle(item) in likes(c)
    fun isDisliked(c: Context, item: Item): Boolean = cle(item) in dislikes(c)

    private fun ecrireGouts(c: Context, key: String, likes: Set<String>, dislikes: Set<String>) {
        val e = ed(c).putString("likes", JSONArray(likes).toString()).putString("dislikes", JSONArray(dislikes).toString())
        dater(c, "tasteT", listOf(key), e)
        e.apply()
    }

    /** Aime (true) ou écarte (false) : la clé passe dans une liste et sort de l'autre. */
    @Synchronized
    fun setTaste(c: Context, key: String, like: Boolean) {
        val l = likes(c) - key; val d = dislikes(c) - key
        if (like) ecrireGouts(c, key, l + key, d) else ecrireGouts(c, key, l, d + key)
    }

    @Synchronized
    fun clearTaste(c: Context, key: String) {
        val l = likes(c); val d = dislikes(c)
        if (key !in l && key !in d) return
        ecrireGouts(c, key, l - key, d - key)
    }

    /** Bascule « J'aime » ; vrai si le contenu est maintenant aimé. */
    fun toggleLike(c: Context, item: Item): Boolean {
        val k = cle(item)
        return if (k in likes(c)) { clearTaste(c, k); false } else { setTaste(c, k, true); true }
    }

    /** Bascule « J'aime pas » ; vrai si le contenu est maintenant écarté. */
    fun toggleDislike(c: Context, item: Item): Boolean {
        val k = cle(item)
        return if (k in dislikes(c)) { clearTaste(c, k); false } else { setTaste(c, k, false); true }
    }

    /** Empreinte des sources du portrait de goûts : change dès qu'une d'elles change. */
    fun tasteStamp(c: Context): String =
        listOf("likes", "dislikes", "hist", "resumeHidden").map(TasteStampHash(c)).joinToString("/")

    /** Place occupée par les goûts et l'historique dans les préférences. */
    fun tasteBytes(c: Context): Long = listOf("likes", "dislikes", "hist", "fav", "resumeHidden", "tasteT")
        .sumOf { (p(c).getString(it, null) ?: "").toByteArray(Charsets.UTF_8).size.toLong() }

    /** Note la date des déclarations (axes du profil) changées, pour la synchro. */
    fun declNote(c: Context, keys: List<String>) {
        if (keys.isEmpty()) return
        val e = ed(c)
        dater(c, "declT", keys, e)
        e.apply()
    }

    /** Les données du profil ont changé : date posée pour la synchro. */
    fun profilChanged(c: Context) {
        ed(c).putLong("profilT", System.currentTimeMillis()).apply()
    }

    // ----- code parental -----

    fun pin(c: Context): String = p(c).getString("pin", null) ?: ""

    fun setPin(c: Context, pin: String) { ed(c).putString("pin", pin).commit() }

    /** Ouvre une session déverrouillée de FENETRE_PIN_MS. */
    fun unlock(c: Context) { ed(c).putLong("pinJusqua", System.currentTimeMillis() + FENETRE_PIN_MS).apply() }

    fun relock(c: Context) { ed(c).remove("pinJusqua").commit() }

    /** Temps restant de la session déverrouillée, 0 si verrouillé. */
    fun unlockLeft(c: Context): Long =
        (p(c).getLong("pinJusqua", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    fun unlocked(c: Context): Boolean = unlockLeft(c) > 0L

    // ----- langues -----

    /** Langue du système, en majuscules (ex. « FR »). */
    fun systemLang(): String = LangueApp.localeSysteme().language.uppercase(Locale.ROOT)

    /** Famille d'une langue : elle-même et les libellés de même famille (Geo.vodFamily). */
    fun family(lang: String): Set<String> {
        val l = lang.uppercase(Locale.ROOT)
        return setOf(l, Geo.vodFamily(l)).filter { it.isNotEmpty() }.toSet()
    }

    /** Langue préférée des versions ; celle du système par défaut. */
    fun defLang(c: Context): String = p(c).getString("defLang", null) ?: systemLang()

    fun setDefLang(c: Context, lang: String?) {
        if (lang == null) ed(c).remove("defLang").apply() else ed(c).putString("defLang", lang).apply()
    }

    private fun langChoix(c: Context): JSONObject =
        try { JSONObject(p(c).getString("langChoix", null) ?: "{}") } catch (e: Exception) { JSONObject() }

    /** Langue retenue pour un titre (« KIND:titre normalisé »), null si aucune. */
    fun langChoice(c: Context, key: String): String? = langChoix(c).optString(key, "").ifEmpty { null }

    fun setLangChoice(c: Context, key: String, lang: String) {
        ed(c).putString("langChoix", langChoix(c).put(key, lang).toString()).apply()
    }

    /** Langues de voix retenues pour les films et séries. */
    fun langs(c: Context): Set<String> = p(c).getStringSet("langs", null)?.toSet() ?: emptySet()

    /** Un choix de langues a-t-il été enregistré ? */
    fun langsSet(c: Context): Boolean = p(c).contains("langs")

    fun setLangs(c: Context, s: Set<String>) { ed(c).putStringSet("langs", HashSet(s)).apply() }

    // ----- pays et catégories -----

    /** Pays retenus pour le direct ; null sans choix enregistré (vide = tous). */
    fun liveRegionsOrNull(c: Context): Set<String>? = p(c).getStringSet("liveRegions", null)?.toSet()

    fun setLiveRegions(c: Context, s: Set<String>) { ed(c).putStringSet("liveRegions", HashSet(s)).apply() }

    fun clearLiveRegions(c: Context) { ed(c).remove("liveRegions").apply() }

    fun mainCountry(c: Context): String? = p(c).getString("mainCountry", null)

    fun setMainCountry(c: Context, key: String) { ed(c).putString("mainCountry", key).apply() }

    /** Catégories montrées à la main. */
    fun shown(c: Context): Set<String> = p(c).getStringSet("shown", null)?.toSet() ?: emptySet()
    fun setShown(c: Context, s: Set<String>) { ed(c).putStringSet("shown", HashSet(s)).apply() }

    /** Catégories cachées à la main. */
    fun hidden(c: Context): Set<String> = p(c).getStringSet("hidden", null)?.toSet() ?: emptySet()
    fun setHidden(c: Context, s: Set<String>) { ed(c).putStringSet("hidden", HashSet(s)).apply() }

    /** Version d'un contenu marquée incompatible avec cet appareil. */
    fun isIncompatible(c: Context, id: String): Boolean = p(c).getStringSet("incompat", null)?.contains(id) == true

    // ----- chaînes -----

    fun chShowKind(c: Context, kind: Int): Boolean = p(c).getBoolean("chKind$kind", true)
    fun setChShowKind(c: Context, kind: Int, on: Boolean) { ed(c).putBoolean("chKind$kind", on).apply() }

    fun chKiosk(c: Context): Boolean = p(c).getBoolean("chKiosk", false)
    fun setChKiosk(c: Context, v: Boolean) { ed(c).putBoolean("chKiosk", v).apply() }

    fun chHideDead(c: Context): Boolean = p(c).getBoolean("chHideDead", false)
    fun setChHideDead(c: Context, v: Boolean) { ed(c).putBoolean("chHideDead", v).apply() }

    private fun chHiddenBrut(c: Context): Set<String> = p(c).getStringSet("chHidden", null)?.toSet() ?: emptySet()

    /** Groupes de chaînes cachés : (clé, nom), triés sur le nom. */
    fun chHidden(c: Context): List<Pair<String, String>> =
        chHiddenBrut(c).map { it.substringBefore('\u0001') to it.substringAfter('\u0001') }
            .sortedWith(ChHiddenNameOrder())

    fun addChHidden(c: Context, key: String, name: String) {
        val s = chHiddenBrut(c).filterNot(AddChHiddenPrefix(key)).toHashSet()
        s.add("$key\u0001$name")
        ed(c).putStringSet("chHidden", s).apply()
    }

    fun removeChHidden(c: Context, key: String) {
        ed(c).putStringSet("chHidden", chHiddenBrut(c).filterNot(RemoveChHiddenPrefix(key)).toHashSet()).apply()
    }

    fun clearChHidden(c: Context) { ed(c).remove("chHidden").apply() }

    private fun cleOrdre(tab: String) = "chOrder|$tab|"

    /** Ordre des chaînes choisi à la main pour un onglet (clés), vide sans ordre. */
    fun chOrder(c: Context, tab: String): List<String> =
        TasteLectureParser(p(c).getString(cleOrdre(tab), null) ?: "[]").toList()

    /** Oublie les ordres des onglets ; celui de « ma mosaïque » (numéros) reste. */
    fun clearChOrder(c: Context) {
        val e = ed(c)
        p(c).all.keys.filter { it.startsWith("chOrder|") }.filterNot(ApresNumerosFilter).forEach { e.remove(it) }
        e.apply()
    }

    // ----- YouTube -----

    fun ytPlayer(c: Context): String? = p(c).getString("ytPlayer", null)
    fun setYtPlayer(c: Context, v: String) { ed(c).putString("ytPlayer", v).apply() }

    private fun ytChaines(c: Context): JSONObject =
        try { JSONObject(p(c).getString("ytChaines", null) ?: "{}") } catch (e: Exception) { JSONObject() }

    /** Vidéo ouverte : retenue, et sa chaîne compte une ouverture de plus. */
    @Synchronized
    fun ytOpen(c: Context, id: String, sub: String?) {
        val e = ed(c)
        val ouvertes = TasteLectureParser(p(c).getString("ytOuvertes", null) ?: "[]")
        e.putString("ytOuvertes", JSONArray(ouvertes + id).toString())
        if (!sub.isNullOrEmpty()) {
            val o = ytChaines(c)
            e.putString("ytChaines", o.put(sub, o.optInt(sub, 0) + 1).toString())
        }
        e.apply()
    }

    /** Annule une ouverture (retrait de la vidéo, une ouverture de moins pour la chaîne). */
    @Synchronized
    fun ytForget(c: Context, id: String, sub: String) {
        val e = ed(c)
        val ouvertes = TasteLectureParser(p(c).getString("ytOuvertes", null) ?: "[]")
        e.putString("ytOuvertes", JSONArray(ouvertes - id).toString())
        if (sub.isNotEmpty()) {
            val o = ytChaines(c)
            val n = o.optInt(sub, 0) - 1
            if (n > 0) o.put(sub, n) else o.remove(sub)
            e.putString("ytChaines", o.toString())
        }
        e.apply()
    }

    fun ytChannelOpens(c: Context, sub: String?): Int = if (sub.isNullOrEmpty()) 0 else ytChaines(c).optInt(sub, 0)

    /** Vidéos YouTube écartées. */
    fun ytRejected(c: Context): Set<String> = TasteLectureParser(p(c).getString("ytRejetees", null) ?: "[]")

    fun ytClearRejected(c: Context) { ed(c).remove("ytRejetees").apply() }

    // ----- lecteur -----

    /** Tampon réseau du lecteur (ms), borné par cacheMin..cacheMax. */
    fun networkCaching(c: Context): Int = p(c).getInt("networkCaching", 3000)
    fun setNetworkCaching(c: Context, v: Int) { ed(c).putInt("networkCaching", v).apply() }

    fun cacheMin(c: Context): Int = p(c).getInt("cacheMin", 2000)
    fun setCacheMin(c: Context, v: Int) { ed(c).putInt("cacheMin", v).apply() }

    fun cacheMax(c: Context): Int = p(c).getInt("cacheMax", 30000)
    fun setCacheMax(c: Context, v: Int) { ed(c).putInt("cacheMax", v).apply() }

    /** Protection multi-écran : surveiller les connexions de la ligne. */
    fun lineGuard(c: Context): Boolean = p(c).getBoolean("lineGuard", true)
    fun setLineGuard(c: Context, v: Boolean) { ed(c).putBoolean("lineGuard", v).apply() }

    /** Réserve du direct (ms) ; négative = adaptative. */
    fun reserveDirect(c: Context): Int = p(c).getInt("reserveDirect", -1)

    /** Aperçu des chaînes au survol. */
    fun preview(c: Context): Boolean = p(c).getBoolean("preview", true)

    /** Bouton de saut de générique. */
    fun skipButton(c: Context): Boolean = p(c).getBoolean("skipButton", true)

    /** Décalage du son (ms) pour une sortie (« tv » ou une enceinte Bluetooth). */
    fun setAudioDelayMs(c: Context, key: String, v: Int) { ed(c).putInt("audioDelay:$key", v).apply() }

    // ----- applis -----

    /** Applis masquées de l'accueil ; les défauts tant que rien n'a été choisi. */
    fun hiddenApps(c: Context): Set<String> = AppsMasquees.effectif(p(c).getStringSet("hiddenApps", null))

    fun setHiddenApps(c: Context, s: Set<String>) { ed(c).putStringSet("hiddenApps", HashSet(s)).apply() }

    // ----- parcours -----

    fun marqueurs(c: Context): ParcoursMarqueurs.M = ParcoursMarqueurs.lire(p(c).getString(ParcoursMarqueurs.CLE, null))

    /** Pose un marqueur du parcours, dans le profil actif ou dans [profil] ; vrai si écrit. */
    fun validerParcours(c: Context, quoi: ParcoursMarqueurs.Quoi, profil: String? = null): Boolean {
        val prefs = if (profil != null) Profils.persoPrefs(c, profil) else p(c)
        val m = ParcoursMarqueurs.poser(ParcoursMarqueurs.lire(prefs.getString(ParcoursMarqueurs.CLE, null)), quoi, System.currentTimeMillis())
        return prefs.edit().putString(ParcoursMarqueurs.CLE, ParcoursMarqueurs.ecrire(m)).commit()
    }
}
