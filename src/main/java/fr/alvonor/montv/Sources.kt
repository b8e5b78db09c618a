package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences

/** Sources de flux par fonction, et variante IPTV préférée. */
object Sources {

    /** Clé de groupe d'un contenu, déduite du titre (et, en direct, du pays de la catégorie) ;
     *  "" si elle ne peut pas être calculée. */
    fun cleGroupe(kind: Kind, titre: String, cat: String? = null): String {
        // Any failure yields "", and preferee, retenir and oublier ignore an empty key, so such
        // content never stores or reads a preference.
        return try {
            when (kind) {
                // LIVE : clé préfixée par le pays de la catégorie.
                Kind.LIVE -> Channels.baseKey(titre).takeIf { it.isNotEmpty() }?.let { "LIVE:${paysCategorie(Kind.LIVE, cat)}/$it" }
                Kind.VOD -> Catalog.norm(Catalog.displayTitle(titre)).takeIf { it.isNotEmpty() }?.let { "VOD:$it" }
                else -> null
            } ?: ""
        } catch (e: Exception) { "" }
    }

    /** Pays d'une catégorie ; "?" si non identifiable. */
    fun paysCategorie(kind: Kind, cat: String?): String = try {
        // An unresolved token is kept as is; "?" only when no head is found or an exception
        // occurs.
        Geo.liveCatHead(Catalog.catName(kind, cat))?.token?.let { Geo.resolve(it) ?: it } ?: "?"
    } catch (e: Exception) { "?" }

    /** Clé d'une entrée : explicite si posée, sinon dérivée. */
    fun cleDe(e: Entry): String = e.groupe.ifEmpty { cleGroupe(e.kind, e.title, e.cat) }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("montv-sources", Context.MODE_PRIVATE)

    /** Id de la variante IPTV préférée du groupe, ou null. */
    fun preferee(c: Context, cle: String): String? = try {
        if (cle.isEmpty()) null else prefs(c).getString(cle, null)
    } catch (e: Exception) { null }

    /** Retient `id` comme préférée pour cette clé (écrase l'éventuelle préférée). */
    fun retenir(c: Context, cle: String, id: String) {
        // An empty id is never stored.
        try { if (cle.isNotEmpty() && id.isNotEmpty()) prefs(c).edit().putString(cle, id).apply() } catch (e: Exception) { }
    }

    fun oublier(c: Context, cle: String) {
        try { if (cle.isNotEmpty()) prefs(c).edit().remove(cle).apply() } catch (e: Exception) { }
    }

    private const val PREFS = "montv-sources"

    /** Entrée de lecture live de `s0` : joue la variante préférée du groupe si elle est permise,
     *  sinon `s0` ; les autres variantes deviennent des secours. `carte`, si donnée, fournit le
     *  titre et la catégorie servant à calculer la clé de groupe. */
    fun entreeDirect(c: Context, s0: Item, preference: Boolean = true, carte: Item? = null): Entry {
        val aff = carte ?: s0
        val cle = cleGroupe(Kind.LIVE, aff.title, aff.cat)
        val preferee = if (preference) preferee(c, cle) else null
        // Filtre sécurité/blocages : une variante préférée bloquée ou protégée est ignorée.
        val lue = preferee?.let { id ->
            s0.alts.firstOrNull { it.id == id && !Blocage.item(it.copy(alts = emptyList())) && !Catalog.isProtected(c, it) }
        }
        // A preferred variant other than s0 is played but inherits s0's alternatives, so every
        // other variant of the group still becomes a backup.
        var item = if (lue != null && lue.id != s0.id) lue.copy(alts = s0.alts) else s0
        val alternatives = item.alts.filterNot { it.id == item.id }
        val backups = alternatives.map {
            Backup(Catalog.streamUrl(c, it), it.id, Channels.tagOf(it.title))
        }
        // The key and title stay those of s0 even when another variant plays; alternatives()
        // recovers the launch id from this key, while curId records what actually plays.
        return Entry(Catalog.streamUrl(c, item), s0.title, "LIVE:${s0.id}", s0.poster, s0.cat,
            Kind.LIVE, Epg.cle(item), backups, item.id,
            Channels.tagOf(item.alts.firstOrNull { it.id == item.id }?.title ?: item.title), groupe = cle)
    }

    /** Variante VOD préférée du groupe, si elle est présente et non protégée. */
    fun versionRetenue(c: Context, titre: String, versions: List<Item>): Item? {
        // The VOD key depends only on the title, so every version sharing a display title shares
        // one preference.
        val id = preferee(c, cleGroupe(Kind.VOD, titre)) ?: return null
        return versions.firstOrNull { it.id == id && !Catalog.isProtected(c, it) }
    }

    // === Sélecteur de source ===

    class Resultat(
        /** Candidat de la source en cours (par curId, sinon par URL), ou null. */
        val courant: SourcesRegles.Candidat?,
        val lignes: List<SourcesRegles.Ligne>,
        val items: Map<String, Item>
    )

    /** Toutes les variantes d'un contenu en lecture, en candidats enrichis de l'Item catalogue
     *  (protection, compatibilité appareil, blocage). L'assemblage des lignes est délégué à
     *  [SourcesRegles]. */
    fun alternatives(c: Context, e: Entry): Resultat {
        /**
         * If the source list cannot be read, it is treated as a single list and candidates carry
         * list number 0.
         */
        val plusieursListes = try { Store.sources(c).size > 1 } catch (e0: Exception) { false }
        val items = linkedMapOf<String, Item>()
        when (e.kind) {
            // === LIVE : ids connus de l'entrée (courant, lancement, secours), puis repli sur le
            // groupe canonique si une seule variante est trouvée.
            Kind.LIVE -> {
                val ids = LinkedHashSet<String>()
                e.curId?.let { ids.add(it) }
                // For a key "LIVE:123" this gives "123"; a key without ':' is kept whole.
                ids.add(e.key.substringAfter(':')) // id de lancement
                e.backups.forEach { ids.add(it.id) }
                // Items du catalogue live par id, insérés dans l'ordre des ids.
                val parId = HashMap<String, Item>()
                Catalog.live.forEach { if (it.id in ids) parId[it.id] = it }
                ids.forEach { id -> parId[id]?.let { items[id] = it.copy(alts = emptyList()) } }
                // Repli : groupe canonique de la variante courante (sinon de la première connue).
                if (items.size <= 1) {
                    val grp = (items[e.curId ?: ""] ?: items.values.firstOrNull())?.let { Channels.groupKey(it) } ?: ""
                    if (grp.isNotEmpty()) {
                        Catalog.live.forEach {
                            if (it.id !in items && Channels.groupKey(it) == grp) items[it.id] = it.copy(alts = emptyList())
                        }
                    }
                }
            }
            // === VOD / SERIE : groupe canonique ===
            Kind.VOD -> {
                val grp = Catalog.groupOf(e.key.substringAfter(':'))
                    ?: e.curId?.let { Catalog.groupOf(it) }
                grp?.let { g ->
                    val alts = g.alts.ifEmpty { listOf(g) }
                    alts.forEach { v -> items[v.id] = v.copy(alts = emptyList()) }
                }
                // Secours et variante courante absents du groupe : retrouvés par id dans le catalogue VOD.
                val orphelins = (e.backups.map { it.id } + listOfNotNull(e.curId))
                    .filter { it.isNotEmpty() && !items.containsKey(it) }.toHashSet()
                // Catalog.vod is scanned only when some ids are still missing.
                if (orphelins.isNotEmpty())
                    Catalog.vod.filter { it.id in orphelins }.forEach { items[it.id] = it.copy(alts = emptyList()) }
            }
            else -> {}
        }
        // id ↦ url : secours, et l'URL courante pour curId.
        val urlPar = HashMap<String, String>()
        e.backups.forEach { urlPar[it.id] = it.url }
        /**
         * Written after the backups, so the entry's current URL wins over a backup URL for the
         * same id.
         */
        e.curId?.let { urlPar[it] = e.url }
        val candidats = ArrayList<SourcesRegles.Candidat>()
        /**
         * The URL known from the entry is kept; the catalogue URL is only computed when the entry
         * has none for that id.
         */
        items.values.forEach { v -> candidats.add(candidat(c, v, urlPar[v.id] ?: Catalog.streamUrl(c, v), plusieursListes)) }
        // Secours absents du catalogue : candidats construits depuis l'entrée.
        e.backups.filter { it.id !in items }.forEach { b ->
            candidats.add(SourcesRegles.Candidat(b.id, b.url, e.title + if (e.kind == Kind.LIVE && b.tag.isNotEmpty()) " " + b.tag else "",
                if (e.kind == Kind.LIVE) b.tag else "",
                bloque = Blocage.id(b.id),
                masque = try { Catalog.isProtected(c, Item(b.id, e.title, null, e.kind, e.cat)) } catch (ex: Exception) { false }))
        }
        // Le courant EST la ligne-ancre : match par curId, sinon par url, sinon synthétisé.
        val courant = candidats.firstOrNull { !e.curId.isNullOrEmpty() && it.id == e.curId }
            ?: candidats.firstOrNull { it.url == e.url }
        /**
         * When nothing matches, an anchor is built from curId (or "") and the current URL, so rows
         * always have a reference.
         */
        val lignes = SourcesRegles.lignes(e.curId, e.url, courant ?: SourcesRegles.Candidat(e.curId ?: "", e.url, e.title), candidats, "lbctv-bloquee:")
        return Resultat(courant, lignes, items)
    }

    /** Construit le candidat d'un Item : lectures brutes, AUCUNE logique de sélection ici. */
    private fun candidat(c: Context, v: Item, url: String, plusieursListes: Boolean): SourcesRegles.Candidat {
        val live = v.kind == Kind.LIVE
        val tag = Channels.tagOf(v.title)
        val qualite = tag.ifEmpty { SourcesRegles.etiquetteRang(Adapt.quality(v.title)) }
        val langue = try {
            LangDecl.markerOf(v.title, v.lang) ?: if (live) LangDecl.markerOf(Catalog.catName(v.kind, v.cat)) else null
        } catch (e: Exception) { null }
        val langName = if (live) "" else try { (v.lang ?: Catalog.effLang(v))?.let { Catalog.langName(c, it) } ?: "" } catch (e: Exception) { "" }
        val cat = try { if (live) Catalog.catName(v.kind, v.cat).trim() else Regions.catTitle(v.kind, v.cat) } catch (e: Exception) { "" }
        return SourcesRegles.Candidat(v.id, url, v.title, SourcesRegles.qualite(qualite, Adapt.appris(c, v.id)),
            SourcesRegles.codeLangue(langue), langName,
            liste = if (plusieursListes) Catalog.numeroListe(v.id) else 0, categorie = cat,
            // l'URL "lbctv-bloquee:" marque une source bloquée
            bloque = Blocage.item(v) || url == "lbctv-bloquee:",
            masque = try { Catalog.isProtected(c, v) } catch (e: Exception) { false },
            // incompatibilité appareil, par id
            incompatible = try { Store.isIncompatible(c, v.id) } catch (e: Exception) { false },
            pays = if (live) paysCategorie(v.kind, v.cat) else "", guide = if (live) v.ext ?: "" else "")
    }
}
