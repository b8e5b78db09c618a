/*
 * Keeps each country's channel numbers, stored together as one serialized string in preferences,
 * and maps live channels to those numbers for the numbered mosaic, number entry and the
 * per-channel menu. sections() parses the stored text lazily and caches it in etat; every parse
 * and every write bumps version, and the index and rendu caches behind cartes() are checked
 * against that counter. Every caller of ecrire holds verrou, so a read-modify-write of the country
 * map is not interleaved with another. The dialog methods let the user give, change or remove a
 * channel's number, and reopen the picker after a refused choice.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

object Numerotation {
    /**
     * Preference key holding the serialized tables of all countries at once.
     */
    private const val CLE = "chNumeros"
    /**
     * Preference key where an unreadable stored text is copied before it can be overwritten.
     */
    private const val CLE_ILLISIBLE = "chNumeros_illisible"
    /**
     * Guards parsing in sections() and every read-modify-write of the tables.
     */
    private val verrou = Any()
    /**
     * Set after the cap message is logged, so it is logged at most once per process.
     */
    @Volatile private var plafondDit = false

    /**
     * Last parsed text and its tables; a stored text that differs by string equality means the
     * tables must be parsed again.
     */
    @Volatile private var etat: Etat? = null

    /**
     * Set while a warm-up thread runs, so prechauffer does not start a second one.
     */
    @Volatile private var chauffe = false

    /**
     * Incremented on every parse and every write; cached results compare against it to detect
     * stale data.
     */
    @Volatile private var version = 0

    /**
     * Cache of visible live channels that have a table entry; cartes() rebuilds it.
     */
    @Volatile private var index: Index? = null

    /**
     * Cache of the sorted numbered cards; cartes() fills it and apercu() reads it.
     */
    @Volatile private var rendu: Rendu? = null

    private fun prefs(c: Context): SharedPreferences = Store.prefsVue(c)

    private fun pays(c: Context): String = Regions.mainCountry(c)

    // Tables de tous les pays, relues seulement quand le texte enregistré a changé.
    private fun sections(c: Context): Map<String, NumerotationRegles.Table> {
        // A failing preferences read is treated like an absent text.
        val brut = try { prefs(c).getString(CLE, null) } catch (_: Exception) { null }
        // Fast path without the lock when the stored text has not changed since the last parse.
        etat?.let { if (it.brut == brut) return it.sections }
        synchronized(verrou) {
            // Checked again under the lock, because another thread may have parsed the same text
            // while this one waited.
            etat?.let { if (it.brut == brut) return it.sections }
            val map = NumerotationRegles.lire(brut)
            // An empty result from an unreadable text is kept aside, because the next ecrire would
            // save the empty map over CLE.
            if (map.isEmpty() && NumerotationRegles.illisible(brut)) conserverIllisible(c, brut)
            etat = Etat(brut, map)
            // Bumping here invalidates the index and rendu built from the previous tables.
            version++
            return map
        }
    }

    private fun conserverIllisible(c: Context, brut: String?) {
        try {
            Log.i("MonTVDiag", "Numérotation : texte enregistré illisible ou de version inconnue (${brut?.length ?: 0} caractères) : copie gardée dans $CLE_ILLISIBLE, numéros repartis de zéro")
            val p = prefs(c)
            // Written only when the copy differs, so repeated loads of the same bad text do not
            // rewrite it.
            if (p.getString(CLE_ILLISIBLE, null) != brut) p.edit().putString(CLE_ILLISIBLE, brut).apply()
        } catch (_: Exception) {}
    }

    /**
     * True when the cached parse matches the current stored text, so table() would not need to
     * parse.
     */
    private fun chaude(c: Context): Boolean {
        val brut = try { prefs(c).getString(CLE, null) } catch (_: Exception) { null }
        val e = etat
        return e != null && e.brut == brut
    }

    fun prechauffer(c: Context) {
        // Nothing to do if a warm-up is running or the tables are already parsed.
        if (chauffe || chaude(c)) return
        chauffe = true
        // Uses the application context so the background thread does not hold on to an activity.
        val a = c.applicationContext ?: c
        Thread {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                // Parses off the calling thread, so a later table() on the UI thread hits the
                // cache.
                sections(a)
            } catch (_: Exception) {} finally { chauffe = false }
        }.start()
    }

    @Volatile private var chauffeCartes = false

    /** Prépare en arrière-plan la table et la grille des cartes numérotées. */
    fun prechaufferCartes(c: Context) {
        // Same guard as prechauffer: at most one card warm-up thread started at a time through
        // this flag.
        if (chauffeCartes) return
        chauffeCartes = true
        val a = c.applicationContext ?: c
        Thread {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                // Builds the cards only when the catalog has live channels and the current country
                // has numbers.
                if (Catalog.live.isNotEmpty() && aDesNumeros(a)) cartes(a, Catalog.visible(a, Catalog.live))
            } catch (_: Exception) {} finally { chauffeCartes = false }
        }.start()
    }

    /** Version de la table si elle est déjà en mémoire, sinon -1. */
    fun versionSiChaude(c: Context): Int = if (chaude(c)) version else -1

    /**
     * Table for the country from Regions.mainCountry; a country without a section gets the empty
     * table.
     */
    fun table(c: Context): NumerotationRegles.Table = sections(c)[pays(c)] ?: NumerotationRegles.Table.VIDE

    fun aDesNumeros(c: Context): Boolean = !table(c).vide

    /** Version courante du tableau des numéros. */
    fun version(c: Context): Int { sections(c); return version }

    /**
     * Copies the map, replaces one country, serializes and stores it with apply(); etat takes the
     * new string, so the next sections() sees matching text and does not parse again.
     */
    private fun ecrire(c: Context, p: String, t: NumerotationRegles.Table) {
        val map = LinkedHashMap(sections(c))
        map[p] = t
        val s = NumerotationRegles.ecrire(map)
        prefs(c).edit().putString(CLE, s).apply()
        etat = Etat(s, map)
        version++
    }

    /**
     * Merges candidates into the current country's table, with automatic numbering from debutAuto;
     * does nothing when there are no candidates.
     */
    fun completer(c: Context, candidats: List<NumerotationRegles.Candidat>, debutAuto: Int, toutes: Set<String>? = null) {
        if (candidats.isEmpty()) return
        synchronized(verrou) {
            val p = pays(c)
            val t = table(c)
            val nouvelle = NumerotationRegles.completer(t, candidats, debutAuto, toutes)
            // Identity check: a returned table that is the same instance means nothing changed, so
            // nothing is written or logged.
            if (nouvelle === t) return
            ecrire(c, p, nouvelle)
            Log.i("MonTVDiag", "Numérotation : ${nouvelle.entrees.size} chaînes numérotées pour $p (suite automatique jusqu'au ${nouvelle.dernierAuto})")
            // Un candidat resté sans numéro ni désaffectation : le plafond est atteint (signalé une seule fois).
            if (!plafondDit && candidats.any { NumerotationRegles.numeroDe(nouvelle, it.cle) == 0 && !NumerotationRegles.estDesaffectee(nouvelle, it.cle) }) {
                plafondDit = true
                Log.i("MonTVDiag", "Numérotation : plafond atteint (2000 chaînes ou le n° 9999), plus d'attribution automatique")
            }
        }
    }

    /** Vide la table des numéros du pays courant. */
    fun reinitialiser(c: Context) { synchronized(verrou) { ecrire(c, pays(c), NumerotationRegles.Table.VIDE) } }

    // Clé de numérotation de la source de même id parmi [alts], sinon de l'élément lui-même.
    private fun cleBrute(c: Context, i: Item): String = Channels.cleNumerotation(c, i.alts.firstOrNull { it.id == i.id } ?: i)

    /** Numéro affecté (0 sans). */
    fun numeroDe(c: Context, i: Item): Int {
        // Returns 0 for an empty table or an empty key, meaning no number.
        val t = table(c)
        if (t.vide) return 0
        val cle = cleBrute(c, i)
        return if (cle.isNotEmpty()) NumerotationRegles.numeroDe(t, cle) else 0
    }

    /** Numéro à afficher pour une entrée : celui de la table s'il y en a une, sinon celui tiré du titre. */
    fun numeroAffiche(c: Context, e: Entry): Int? {
        // Without a table for this country, the number is taken from the title.
        if (!aDesNumeros(c)) return Channels.channelNumber(e.title)
        // The id comes from curId or the key without its "LIVE:" prefix; a temporary LIVE item
        // gets its number looked up, and 0 or any exception gives null.
        return try { val id = e.curId ?: e.key.removePrefix("LIVE:"); numeroDe(c, Item(id, e.title, kind = Kind.LIVE, cat = e.cat)).takeIf { it > 0 } } catch (_: Exception) { null }
    }

    // Un numéro commençant par ces chiffres existe-t-il ? null sans table.
    fun prolongeable(c: Context, chiffres: String): Boolean? { val t = table(c); return if (t.vide) null else NumerotationRegles.prefixePossible(t.numeros, chiffres) }

    /** Nom de la chaîne au numéro [n], sans forcer le chargement de la table. */
    fun apercu(c: Context, n: Int): String? {
        // Returns null unless the tables are already parsed, so this never triggers a parse.
        if (n <= 0 || !chaude(c)) return null
        val t = table(c)
        if (t.vide) return null
        val r = rendu
        // Uses the rendered cards when built from the current version within the last 5 minutes
        // (300,000 ms), so the name shown matches the card at that number.
        if (r != null && r.ix.version == version && System.currentTimeMillis() - r.at <= 300_000L) {
            val ch = r.l.firstOrNull { it.first == n }?.second ?: return null
            if (Blocage.item(ch)) return null
            return ch.title.takeIf { it.isNotBlank() }
        }
        // Otherwise falls back to the name stored in the table entry.
        val e = t.duNumero(n) ?: return null
        if (Blocage.titre(e.nom)) return null
        return e.nom.takeIf { it.isNotBlank() }
    }

    /**
     * True only when an entry exists at n and its stored name is blocked.
     */
    fun numeroReserveBloque(c: Context, n: Int): Boolean {
        val e = table(c).duNumero(n) ?: return false
        return Blocage.titre(e.nom)
    }

    // Cartes numérotées triées par numéro ; l'index et le rendu sont gardés en cache tant que leurs origines ne changent pas.
    private fun cartes(c: Context, vis: List<Item>): List<Pair<Int, Item>> {
        // An empty table gives no cards.
        val t = table(c)
        if (t.vide) return emptyList()
        val v = version
        val live = Catalog.live
        val vocab = Channels.empreinteVocabulaire()
        val maintenant = System.currentTimeMillis()
        var ix = index
        // The index is rebuilt when the live list instance, the version, the vocabulary
        // fingerprint or the visible count changes, or when it is over 30 minutes old (1,800,000
        // ms).
        if (ix == null || ix.live !== live || ix.version != v || ix.vocab != vocab || ix.taille != vis.size || maintenant - ix.at > 1_800_000L) {
            val items = ArrayList<Item>()
            for (item in vis) {
                if (item.kind == Kind.LIVE) {
                    val cle = Channels.cleNumerotation(c, item)
                    // Only live items whose numbering key has an entry in the table are kept.
                    if (cle.isNotEmpty() && NumerotationRegles.entreeDeCle(t, cle) != null) items.add(item)
                }
            }
            ix = Index(live, v, vocab, vis.size, maintenant, items)
            index = ix
        }
        // Empreinte des réglages qui changent la liste ou son ordre.
        val sceau = (Store.chHidden(c).hashCode() * 31 + Store.chOrder(c, "__ma").hashCode()) * 31 + (if (Store.chHideDead(c)) 1 else 0)
        val r = rendu
        // Reuses the cards when built from this same index instance and fingerprint within the
        // last 5 minutes.
        if (r != null && r.ix === ix && r.sceau == sceau && maintenant - r.at <= 300_000L) return r.l
        val l = ArrayList<Pair<Int, Item>>()
        val vus = HashSet<Int>()
        // Walks the items in the user's arranged order for "__ma", each with its numbering key.
        for ((cle, item) in Channels.arrangeCles(c, ix.items, "__ma")) {
            val numero = NumerotationRegles.numeroDe(t, cle)
            // Keeps the first item per number: if two keys both map to 5, only the earlier one in
            // arranged order is shown.
            if (numero > 0 && vus.add(numero)) l.add(numero to item)
        }
        l.sortBy { it.first }
        rendu = Rendu(ix, sceau, maintenant, l)
        return l
    }

    /**
     * Numbered visible channels, in number order.
     */
    fun maMosaique(c: Context): List<Item> = cartes(c, Catalog.visible(c, Catalog.live)).map { it.second }

    /**
     * Channel shown at number n among the given visible items, or null.
     */
    fun chaineDuNumero(c: Context, n: Int, vis: List<Item>): Item? = cartes(c, vis).firstOrNull { it.first == n }?.second

    /**
     * Returns the whole card list when the channel or one of its alternates is among the cards,
     * else null; null too without a table.
     */
    fun fileMosaique(c: Context, ch: Item): List<Item>? {
        if (!aDesNumeros(c)) return null
        val l = cartes(c, Catalog.visible(c, Catalog.live))
        return if (l.any { (_, item) -> item.id == ch.id || item.alts.any { alt -> alt.id == ch.id } }) l.map { it.second } else null
    }

    private fun longToast(a: Activity, t: String) {
        Toast.makeText(a, t, Toast.LENGTH_LONG).show()
    }

    /**
     * Blank titles are shown with a placeholder string.
     */
    private fun nomDe(a: Activity, i: Item): String = if (i.title.isBlank()) s(a, R.string.sync_sans_titre) else i.title

    /**
     * Assigns under the lock and writes only for an Ok result whose table is a new instance.
     */
    private fun appliquer(c: Context, cle: String, nom: String, n: Int): NumerotationRegles.Resultat = synchronized(verrou) {
        val p = pays(c)
        val t = table(c)
        val r = NumerotationRegles.affecter(t, cle, nom, n)
        if (r is NumerotationRegles.Resultat.Ok && r.table !== t) ecrire(c, p, r.table)
        r
    }

    /**
     * No key gives no entries; a channel without a number gets an add entry, one with a number
     * gets change and remove entries; avant wraps the opening of the dialog.
     */
    fun entreesMenu(a: Activity, it: Item, avant: (() -> Unit) -> Unit, apres: () -> Unit): List<GtvEntry> {
        val cle = cleBrute(a, it)
        if (cle.isEmpty()) return emptyList()
        val numero = NumerotationRegles.numeroDe(table(a), cle)
        return if (numero == 0) listOf(GtvEntry(s(a, R.string.mosaique_ajouter), s(a, R.string.mosaique_ajouter_desc)) { avant { boite(a, it, apres) } })
        else listOf(
            GtvEntry(s(a, R.string.mosaique_modifier, numero), s(a, R.string.mosaique_modifier_desc)) { avant { boite(a, it, apres) } },
            GtvEntry(s(a, R.string.mosaique_desaffecter, numero), s(a, R.string.mosaique_desaffecter_desc)) { desaffecter(a, it, apres) })
    }

    /**
     * The old number is read under the same lock as the removal, so the toast shows the number
     * actually removed, or a no-number message when it was 0.
     */
    fun desaffecter(a: Activity, it: Item, apres: () -> Unit) {
        val cle = cleBrute(a, it)
        if (cle.isEmpty()) return
        val nom = nomDe(a, it)
        val numero = synchronized(verrou) {
            val p = pays(a)
            val t = table(a)
            val ancien = NumerotationRegles.numeroDe(t, cle)
            val nouvelle = NumerotationRegles.desaffecter(t, cle)
            if (nouvelle !== t) ecrire(a, p, nouvelle)
            ancien
        }
        Actions.toast(a, if (numero > 0) s(a, R.string.mosaique_toast_desaffecte, nom, numero) else s(a, R.string.mosaique_toast_sans_numero, nom))
        apres()
    }

    /**
     * Ok confirms and calls apres; Occupe names the holder, or hides a blocked name, and reopens
     * the picker; Plein reports the 2000 cap without reopening; any other result reports the 1 to
     * 9999 range and reopens.
     */
    private fun choisir(a: Activity, it: Item, cle: String, nom: String, n: Int, apres: () -> Unit) {
        when (val r = appliquer(a, cle, nom, n)) {
            is NumerotationRegles.Resultat.Ok -> {
                Actions.toast(a, s(a, R.string.mosaique_toast_ok, nom, n))
                apres()
            }
            is NumerotationRegles.Resultat.Occupe -> {
                longToast(a, if (Blocage.titre(r.par.nom)) s(a, R.string.mosaique_refus_reserve, n) else s(a, R.string.mosaique_refus, n, r.par.nom))
                boite(a, it, apres)
            }
            is NumerotationRegles.Resultat.Plein -> longToast(a, s(a, R.string.mosaique_plein, 2000))
            else -> {
                longToast(a, s(a, R.string.mosaique_hors_bornes, 9999))
                boite(a, it, apres)
            }
        }
    }

    /**
     * Builds the picker: shortcuts, manual entry, free numbers and occupied numbers; a channel
     * without a key only gets a toast.
     */
    fun boite(a: Activity, it: Item, apres: () -> Unit) {
        val cle = cleBrute(a, it)
        if (cle.isEmpty()) { longToast(a, s(a, R.string.mosaique_impossible)); return }
        val nom = nomDe(a, it)
        val t = table(a)
        // MosaiqueRegles.boite supplies the proposed number, the number after the last one, free
        // numbers and a limited list of occupied ones.
        val b = MosaiqueRegles.boite(t, Channels.debutAutoNumeros())
        val actuelle = NumerotationRegles.entreeDeCle(t, cle)
        val numero = actuelle?.numero ?: 0
        val l = ArrayList<GtvEntry>()
        if (b.propose > 0) l.add(GtvEntry(s(a, R.string.mosaique_prochain, b.propose), s(a, R.string.mosaique_prochain_resume)) { choisir(a, it, cle, nom, b.propose, apres) })
        if (b.apresDernier > 0) l.add(GtvEntry(s(a, R.string.mosaique_apres_dernier, b.apresDernier), s(a, R.string.mosaique_apres_dernier_resume)) { choisir(a, it, cle, nom, b.apresDernier, apres) })
        l.add(GtvEntry(s(a, R.string.mosaique_saisir), s(a, R.string.mosaique_saisir_resume, 9999)) { saisir(a, it, apres) })
        // Free numbers already offered as shortcuts are dropped: with propose 12 and free numbers
        // 12 and 15, only 15 is listed.
        val libres = b.libres.filter { libre -> libre != b.propose && libre != b.apresDernier }
        if (libres.isNotEmpty()) {
            l.add(GtvEntry.section(s(a, R.string.mosaique_sec_libres)))
            for (libre in libres) l.add(GtvEntry(libre.toString(), s(a, R.string.mosaique_libre)) { choisir(a, it, cle, nom, libre, apres) })
        }
        if (b.occupes.isNotEmpty()) {
            l.add(GtvEntry.section(s(a, R.string.mosaique_sec_occupes)))
            // Occupied numbers with a blocked name are not listed.
            for (o in b.occupes) if (!Blocage.titre(o.nom)) l.add(ligneOccupe(a, o, actuelle) { choisir(a, it, cle, nom, o.numero, apres) })
            // Offers the full paged list when more numbers are occupied than are shown here.
            if (b.totalOccupes > b.occupes.size) l.add(GtvEntry(s(a, R.string.mosaique_voir_tous, b.totalOccupes)) { pages(a, it, cle, nom, apres) })
        }
        val sous = if (numero > 0) s(a, R.string.mosaique_boite_avec, nom, numero) else s(a, R.string.mosaique_boite_sans, nom)
        GtvMenu.show(a, s(a, R.string.mosaique_boite_titre), sous, l)
    }

    private fun ligneOccupe(a: Activity, o: NumerotationRegles.Entree, actuelle: NumerotationRegles.Entree?, action: () -> Unit): GtvEntry {
        val titre = "${o.numero} · ${o.nom}"
        // Identity comparison marks the row holding this channel's own entry.
        val sous = if (o === actuelle) s(a, R.string.mosaique_cette_chaine) else s(a, R.string.mosaique_occupe)
        return GtvEntry(titre, sous, null, action)
    }

    /**
     * One row per hundred range with its channel count; going back returns to the picker.
     */
    private fun pages(a: Activity, it: Item, cle: String, nom: String, apres: () -> Unit) {
        val t = table(a)
        val l = ArrayList<GtvEntry>()
        for (p in NumerotationRegles.pagesCentaines(t)) {
            l.add(GtvEntry("${p.debut} – ${p.fin}", n(a, R.plurals.ecran_n_chaines, p.nombre, p.nombre)) { page(a, it, cle, nom, p, apres) })
        }
        GtvMenu.show(a, s(a, R.string.mosaique_sec_occupes), null, l, { boite(a, it, apres) })
    }

    private fun page(a: Activity, it: Item, cle: String, nom: String, p: NumerotationRegles.Page, apres: () -> Unit) {
        val t = table(a)
        val l = ArrayList<GtvEntry>()
        val actuelle = NumerotationRegles.entreeDeCle(t, cle)
        // Rows with blocked names are skipped here as in the picker; going back returns to the
        // range list.
        for (o in NumerotationRegles.occupesEntre(t, p.debut, p.fin)) {
            if (!Blocage.titre(o.nom)) l.add(ligneOccupe(a, o, actuelle) { choisir(a, it, cle, nom, o.numero, apres) })
        }
        GtvMenu.show(a, "${p.debut} – ${p.fin}", null, l, { pages(a, it, cle, nom, apres) })
    }

    private fun saisir(a: Activity, it: Item, apres: () -> Unit) {
        val cle = cleBrute(a, it)
        val nom = nomDe(a, it)
        var dlg: AlertDialog? = null
        val et = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = s(a, R.string.mosaique_saisir_hint)
            setSingleLine()
            // At most 4 digits, the same as the 9999 upper bound.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, _, _ ->
                if (!text.isNullOrEmpty()) {
                    // The keyboard's done action validates only when something was typed.
                    dlg?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                    true
                } else false
            }
            // Validation par OK / Entrée de la télécommande, au relâchement de la touche.
            setOnKeyListener { _, code, ev ->
                if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && !text.isNullOrEmpty()) {
                    // Both key events are consumed but the click happens on release only, so one
                    // press validates once.
                    if (ev.action == KeyEvent.ACTION_UP) dlg?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                    true
                } else false
            }
        }
        // dlg is assigned after the listeners are built; they read it only when a key arrives, by
        // then it is set.
        dlg = AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(a, R.string.mosaique_saisir))
            .setView(et)
            .setPositiveButton(s(a, R.string.commun_ok)) { _, _ ->
                val saisi = MosaiqueRegles.saisie(et.text.toString())
                // Unparsable or out-of-range input reports the range and reopens the picker.
                if (saisi == null) {
                    longToast(a, s(a, R.string.mosaique_hors_bornes, 9999))
                    boite(a, it, apres)
                } else choisir(a, it, cle, nom, saisi, apres)
            }
            .setNegativeButton(s(a, R.string.commun_annuler)) { _, _ -> boite(a, it, apres) }
            .show()
    }

    // Texte enregistré et tables qui en ont été lues.
    private class Etat(val brut: String?, val sections: Map<String, NumerotationRegles.Table>)

    // Chaînes visibles qui ont une entrée dans la table, avec ce dont elles dépendent.
    private class Index(val live: Any, val version: Int, val vocab: Int, val taille: Int, val at: Long, val items: List<Item>)

    // Cartes numérotées calculées depuis un index et une empreinte des réglages.
    private class Rendu(val ix: Index, val sceau: Int, val at: Long, val l: List<Pair<Int, Item>>)
}
