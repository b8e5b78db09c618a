/*
 * Routes a selected catalogue item to the right launcher: the in-app player through the shared
 * Queue, a YouTube app, another installed app or a store page. open() asks the shared
 * AttenteVersions instance for a token, then ouvrir() may park a film on a background thread until
 * catalogue versions arrive. It re-checks blocking and parental control, lets pickVersion choose a
 * variant, and builds per-kind Entry lists that play() writes into Queue before starting
 * PlayerActivity. Menus and version dialogs keep labels and actions in parallel lists, so the
 * tapped index runs the matching closure. Store carries the history, favourites and language
 * choices these paths read and write.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URLEncoder

/** Actions de lancement d'un contenu : lecture, YouTube, applications, versions et menu d'actions. */
object Actions {
    /** Attente maximale des versions du catalogue avant d'ouvrir un film. */
    const val ATTENTE_VERSIONS_MS = 2000L

    fun toast(a: Activity, s: String) =
        Toast.makeText(a, s, Toast.LENGTH_SHORT).show()

    /** Titre affiché : marque de géo-blocage retirée, titre par défaut (localisé) quand il est vide. */
    fun titre(c: Context, it: Item): String =
        AffichageRegles.sansGeoBloque(it.title).ifBlank { s(c, R.string.sync_sans_titre) }

    /** Titre affiché d'après Catalog.displayTitle, titre par défaut (localisé) quand il est vide. */
    fun affiche(c: Context, t: String): String =
        Catalog.displayTitle(t).ifBlank { s(c, R.string.sync_sans_titre) }

    /** Lance la lecture d'une file d'entrées filtrée par Blocage, une fois Tor prêt et le VPN vérifié. */
    fun play(a: Activity, entries0: List<Entry>, index0: Int, startMs: Long = 0) {
        // An empty list returns here because the following coerceIn(0, size - 1) would get a max
        // of -1, below its min, and throw.
        if (entries0.isEmpty()) return
        // A null result from Blocage.filtrerFile means nothing in the queue may play; refuser's
        // result is returned, so play ends after showing the refusal.
        val r = Blocage.filtrerFile(entries0, index0.coerceIn(0, entries0.size - 1))
            ?: return Blocage.refuser(a)
        val (l, i) = r
        // Queue is only touched inside both callbacks, so if Tor never becomes ready or the VPN
        // check does not pass on, no state changes and no player opens.
        Tor.whenReady(a) { VpnGuard.guard(a) {
            // Libération mémoire avant la lecture quand le mode automatique est actif.
            if (Mem.auto(a)) Mem.free(a)
            // The index is clamped again against the filtered list l, and all three Queue fields
            // are set before PlayerActivity is launched.
            Queue.entries = l; Queue.index = i.coerceIn(0, l.size - 1); Queue.startMs = startMs
            a.startActivity(Intent(a, PlayerActivity::class.java))
        } }
    }

    // Paquet de l'application dont le libellé contient « smarttube », s'il y en a une.
    fun smartTubePackage(a: Activity): String? = try {
        // The watch URL only serves as a query to list activities able to handle such links;
        // nothing is started, and any failure makes the whole function return null.
        val probe = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.youtube.com/watch?v=x"))
        // The first activity, in package manager order, whose label contains the text regardless
        // of case wins.
        a.packageManager.queryIntentActivities(probe, 0)
            .firstOrNull { it.loadLabel(a.packageManager).toString().contains("smarttube", ignoreCase = true) }
            ?.activityInfo?.packageName
    } catch (_: Exception) { null }

    /** YouTube : SmartTube si c'est le lecteur choisi, sinon null (repli sur les paquets connus). */
    private fun chosenYoutube(a: Activity): String? =
        if (Store.ytPlayer(a) == "smarttube") smartTubePackage(a) else null

    /**
     * The video id is inserted into the watch URL as given, then routed through the optional
     * pre-playback question.
     */
    fun youtube(a: Activity, id: String) {
        val uri = Uri.parse("https://www.youtube.com/watch?v=$id")
        ouvrirOuDemander(a, uri)
    }
    fun youtubeSearch(a: Activity, query: String) {
        // The query is form-encoded in UTF-8, so for example "a b&c" becomes "a+b%26c" and cannot
        // break the parameter.
        val uri = Uri.parse("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
        ouvrirOuDemander(a, uri)
    }

    /** PremierAiguillage peut poser sa question avant la lecture ; sinon ouverture directe. */
    private fun ouvrirOuDemander(a: Activity, uri: Uri) {
        // A true result means PremierAiguillage took over and holds the opening as a callback;
        // only on false is the URI opened at once.
        if (PremierAiguillage.questionYoutubeAvantLecture(a) { ouvrirYoutube(a, uri) }) return
        ouvrirYoutube(a, uri)
    }

    // Paquets YouTube connus, par ordre de préférence.
    val YOUTUBE_PKGS = listOf("com.google.android.youtube.tv", "com.amazon.firetv.youtube")
    // Magasins d'applications connus, par ordre de préférence.
    val STORE_PKGS = listOf("com.android.vending", "com.amazon.venezia")

    /** Attentes en cours des versions du catalogue, par contenu. */
    private val attenteVersions = AttenteVersions()

    /** Ouvre l'URI dans le lecteur choisi, sinon dans un paquet YouTube connu, sinon dans toute appli qui la gère. */
    internal fun ouvrirYoutube(a: Activity, uri: Uri) {
        // Le lecteur choisi d'abord, ciblé par son paquet.
        val chosen = chosenYoutube(a)
        // Each attempt that throws, for example when no activity matches the package, falls
        // through to the next candidate; the first success returns.
        if (chosen != null) {
            try { a.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(chosen)); return } catch (_: Exception) {}
        }
        for (pkg in YOUTUBE_PKGS) { try { a.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg)); return } catch (_: Exception) {} }
        try { a.startActivity(Intent(Intent.ACTION_VIEW, uri)); return } catch (_: Exception) {}
        // The toast appears only when every attempt above failed.
        toast(a, s(a, R.string.actions_yt_introuvable))
    }

    /** Ouvre la fiche d'installation dans la première boutique qui l'accepte parmi celles présentes. */
    fun installerApplication(a: Activity, pkg: String?, recherche: String): Boolean {
        // A store counts as present when getApplicationInfo does not throw; the set is passed to
        // Boutiques to pick links.
        val presents = STORE_PKGS.filter { p ->
            try { a.packageManager.getApplicationInfo(p, 0); true } catch (_: Exception) { false }
        }.toSet()
        // Each pair holds an optional store package and a link; a null package leaves the intent
        // unrestricted, so the system chooses the handler.
        for ((boutique, lien) in Boutiques.intentions(pkg, recherche, presents)) {
            // Throwable is caught so that any failure on one link simply moves on to the next
            // pair.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(lien))
                if (boutique != null) intent.setPackage(boutique)
                a.startActivity(intent)
                return true
            } catch (_: Throwable) {}
        }
        toast(a, s(a, R.string.actions_aucune_boutique))
        // False tells the caller that no store accepted any link, after the toast has been shown.
        return false
    }

    /** Premier paquet de la liste installé sur l'appareil, ou null. */
    fun installedPackage(a: Activity, pkgs: List<String>): String? = pkgs.firstOrNull { pkg ->
        try { a.packageManager.getApplicationInfo(pkg, 0); true } catch (_: Exception) { false }
    }

    /** Ouvre la première appli YouTube installée (à défaut la première connue). */
    fun openYoutubeApp(a: Activity) = launchApp(a, installedPackage(a, YOUTUBE_PKGS) ?: YOUTUBE_PKGS[0])
    /** Ouvre le premier magasin d'applications installé (à défaut le premier connu). */
    fun launchStore(a: Activity) = launchApp(a, installedPackage(a, STORE_PKGS) ?: STORE_PKGS[0])

    /** Paquet YouTube installé, à défaut le premier connu. */
    fun youtubePackage(a: Activity): String = installedPackage(a, YOUTUBE_PKGS) ?: YOUTUBE_PKGS[0]

    /** Paquet de magasin installé, à défaut le premier connu. */
    fun storePackage(a: Activity): String = installedPackage(a, STORE_PKGS) ?: STORE_PKGS[0]

    /**
     * The leanback launch intent is preferred so TV launchers get their entry point; the regular
     * launch intent is the fallback, and neither existing shows a toast.
     */
    fun launchApp(a: Activity, pkg: String) {
        val intent = a.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: a.packageManager.getLaunchIntentForPackage(pkg)
        if (intent != null) a.startActivity(intent) else toast(a, s(a, R.string.actions_app_absente))
    }

    /** Position de reprise : 0 sans historique ou au-delà de 95 % ; négative quand la durée vaut 1000 ms. */
    private fun resumeMs(h: Hist?): Long =
        if (h != null && h.dur > 0L && !(h.pos >= h.dur * 0.95)) (if (h.dur == 1000L) -h.pos else h.pos) else 0L

    /** Ouvre la fiche détaillée (après contrôle parental si le contenu est protégé). */
    fun details(a: Activity, it: Item) {
        // The parental callback re-enters details, so the protection check runs again before
        // anything is opened.
        if (Catalog.isProtected(a, it)) { Parental.adultAccess(a) { details(a, it) }; return }
        // The navigation time is stamped before the activity starts, as ouvrir also does.
        HomeWatcherService.ownNavAt = System.currentTimeMillis()
        // Pending.item is set before DetailActivity is started.
        Pending.item = it
        a.startActivity(Intent(a, DetailActivity::class.java))
    }

    /** Sélecteur de versions ; en direct, marque la version stable et les versions douteuses. */
    fun chooseVersion(a: Activity, it: Item, then: (Item) -> Unit) {
        val alts = Catalog.langRule(a).keep(it.alts)    // filtre langue
        // If the compatibility filter leaves nothing, the language-filtered list is shown instead,
        // so the dialog is never built from an empty list by this step.
        val opts = alts.filter { !Store.isIncompatible(a, it.id) }.ifEmpty { alts }
        // Version stable : meilleur score parmi ceux ≥ 800, en direct seulement.
        val best = if (it.kind != Kind.LIVE) null else
            opts.map { v -> v to (StabiliteSource.score(a, v.id) ?: -1) }
                .filter { it.second >= 800 }.maxByOrNull { it.second }?.first
        // Labels combine the version label, a stable mark on the one best object (compared by
        // identity), and in live mode a doubtful mark when Channels.verdict returns 1; with scores
        // 850, 900 and none (-1), the 900 version is marked stable.
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(a, R.string.actions_version_titre, opts.size))
            .setItems(opts.map { o -> Catalog.versionLabel(a, o) +
                (if (o === best) "  ·  " + s(a, R.string.actions_version_stable) else "") +
                if (it.kind == Kind.LIVE && Channels.verdict(o) == 1)
                    "  ·  " + s(a, R.string.nuit516_version_douteuse) else ""
            }.toTypedArray()) { _, w ->
                // En direct, pas de mémorisation du choix de langue.
                if (it.kind != Kind.LIVE)
                    // The language is remembered under kind plus normalized title, as an empty
                    // string when the version has none.
                    Store.setLangChoice(a, it.kind.name + ":" + Catalog.norm(it.title), opts[w].lang ?: "")
                // The chosen version keeps the whole language-filtered list as its alts, so later
                // steps still see the other versions.
                then(opts[w].copy(alts = alts))
            }.show()
    }

    /**
     * Only non-live items with more than one version go through selection; the rest continue with
     * an empty alts list.
     */
    fun pickVersion(a: Activity, it: Item, then: (Item) -> Unit) {
        if (it.alts.size > 1 && it.kind != Kind.LIVE) {
            // Same key format as chooseVersion, so a language picked in either dialog presets the
            // other.
            val key = it.kind.name + ":" + Catalog.norm(it.title)
            // VOD : la version retenue par Sources passe sans sélecteur.
            if (it.kind == Kind.VOD) Sources.versionRetenue(a, it.title, it.alts)?.let {
                    // A version kept by Sources goes straight to then with the original alts, and
                    // the return skips every dialog.
                    v -> then(v.copy(alts = it.alts)); return
            }
            // Language filter first, then compatible versions, falling back to the
            // language-filtered list when none is compatible.
            val opts = Catalog.langRule(a).keep(it.alts).let { k ->    // filtre langue, puis versions compatibles
                (k.filter { v -> !Store.isIncompatible(a, v.id) }).ifEmpty { k } }
            // A single remaining option is used directly, carrying only the filtered options as
            // its alts.
            if (opts.size == 1) { then(opts[0].copy(alts = opts)); return }
            // Langue mémorisée pour cette clé d'abord, puis la langue par défaut.
            val preset = findByLang(opts, Store.langChoice(a, key)) ?: findByLang(opts, Store.defLang(a))
            // A version matching the remembered or default language family is used without asking.
            if (preset != null) { then(preset.copy(alts = it.alts)); return }   // préréglée : pas de dialogue
            // The dialog appears only when no preset matched; the pick is stored under key, so the
            // next opening of that title skips the dialog.
            AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(a, R.string.actions_langue_version_titre, opts.size))
                .setItems(opts.map { Catalog.versionLabel(a, it) }.toTypedArray()) { _, w ->
                    Store.setLangChoice(a, key, opts[w].lang ?: "")    // mémoriser pour cette clé
                    then(opts[w].copy(alts = it.alts))
                }.show()
        } else then(it.copy(alts = emptyList()))
    }

    /** Variante dont la langue appartient à la famille de la langue donnée (Store.family), ou null. */
    private fun findByLang(opts: List<Item>, lang: String?): Item? {
        // Without a language there is nothing to match, so no preset applies.
        if (lang == null) return null
        val fam = Store.family(lang)
        // Version languages are uppercased before the family test, and a missing language is
        // compared as an empty string.
        return opts.firstOrNull { (it.lang ?: "").uppercase() in fam }
    }

    /** Menu d'actions (lecture, détails, version, déjà vu, ma liste, reprendre, suivi). */
    fun menu(a: Activity, it: Item, onChanged: () -> Unit = {}) {
        // Other kinds get no menu at all.
        if (it.kind !in listOf(Kind.VOD, Kind.SERIES, Kind.LIVE)) return
        // labels and acts grow in step, so index i in the dialog always runs the action added with
        // label i.
        val labels = ArrayList<String>(); val acts = ArrayList<() -> Unit>()
        val title = titre(a, it)
        // Play opens the item with itself as the only sibling.
        labels.add(s(a, R.string.accueil_btn_lecture)); acts.add { open(a, it, listOf(it)) }
        if (it.kind != Kind.LIVE) { labels.add(s(a, R.string.actions_menu_infos)); acts.add { details(a, it) } }
        if (it.alts.size > 1) {
            labels.add(s(a, R.string.actions_version_titre, it.alts.size)); acts.add {
                // skipVersionPick stops ouvrir from showing a second selector after this choice.
                chooseVersion(a, it) { v -> open(a, v, listOf(v), skipVersionPick = true) }
            }
        }
        // seenCheck returns a predicate; the entry is offered only for content not yet marked as
        // seen.
        if (it.kind != Kind.LIVE && !Catalog.seenCheck(a).invoke(it)) {
            labels.add(s(a, R.string.actions_menu_deja_vu))
            // The item and every one of its versions are recorded under kind:id keys.
            acts.add { (listOf(it) + it.alts).forEach { v -> Seen.add(a, v.kind.name + ":" + v.id, v.kind, v.title) }
                toast(a, s(a, R.string.actions_toast_ne_plus_proposer, affiche(a, it.title))); onChanged() }
        }
        // Both the favourite test and the toggle use a copy without versions, so they work on the
        // same stripped item.
        labels.add(s(a, if (Store.isFav(a, it.copy(alts = emptyList())))
            R.string.accueil_cd_retirer_ma_liste else R.string.accueil_cd_ajouter_ma_liste)); acts.add { toggleFav(a, it.copy(alts = emptyList())); onChanged() }
        // Same kind:id format used by the history lookups below.
        val key = it.kind.name + ":" + it.id
        // Resume actions appear only for non-live content that has a history entry.
        if (it.kind != Kind.LIVE && Store.find(a, key) != null) {
            // Retirer de « Reprendre » : vu à 90 % ou plus, le contenu est aussi noté comme aimé.
            labels.add(s(a, R.string.actions_menu_retirer_reprendre)); acts.add {
                // History is read again when the action runs, not when the menu was built.
                val h = Store.find(a, key)
                // A duration of 1 counts as fully watched; a missing entry or zero duration gives
                // -1, so it is never liked. Example: pos 5,400,000 over dur 6,000,000 gives 0.9,
                // which marks it liked.
                val fr = if (h != null && h.dur > 0) (if (h.dur == 1L) 1f else h.pos.toFloat() / h.dur) else -1f
                Store.hideResume(a, key)
                if (fr >= 0.9f) {
                    Store.setTaste(a, key, true)
                    toast(a, s(a, R.string.actions_toast_retire_aime, title))
                } else toast(a, s(a, R.string.actions_toast_retire_reprendre, title))
                // Positions are sent after the local change and the callback.
                onChanged(); Sync.positionsEnvoyer(a, true) }
            // Effacer le suivi : historique supprimé et « Reprendre » réaffiché.
            labels.add(s(a, R.string.actions_menu_effacer_suivi)); acts.add {
                // History is removed and the resume entry is shown again.
                Store.removeHistory(a, key); Store.unhideResume(a, key)
                toast(a, s(a, R.string.actions_toast_suivi_efface, title)); onChanged(); Sync.positionsEnvoyer(a, true) }
        }
        // The dialog title is the cleaned display title computed once above.
        AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setItems(labels.toTypedArray()) { _, i -> acts[i]() }.show()
    }

    /** Ouvre un contenu non bloqué, avec un jeton d'attente des versions. */
    fun open(a: Activity, it: Item, siblings: List<Item>, skipVersionPick: Boolean = false) {
        // Blocked content is refused before any token is taken.
        if (Blocage.item(it)) { Blocage.refuser(a); return }
        // demande returns a token or null; only a token lets the opening proceed.
        attenteVersions.demande(it.kind.name + ":" + it.id)?.let { jeton -> ouvrir(a, it, siblings, skipVersionPick, false, jeton) }
    }

    /**
     * versionsAttendues marks a retry after the wait, and jeton ties each retry to the request
     * that started it.
     */
    internal fun ouvrir(a: Activity, item: Item, siblings: List<Item>, skipVersionPick: Boolean,
                        versionsAttendues: Boolean, jeton: Int) {
        // Film sans versions connues sur le fil principal : attente des versions du catalogue
        // (2 s au plus), puis nouvel essai si le jeton est toujours valable.
        if (!versionsAttendues && !skipVersionPick && item.kind == Kind.VOD && item.alts.size <= 1
            && LangDecl.surFilPrincipal() && !Catalog.versionsPretes() && !Blocage.item(item)
            && !Catalog.isProtected(a, item)) {
            // All six conditions must hold: a film with at most one version, on the main thread,
            // versions not ready, and neither blocked nor protected.
            val cle = item.kind.name + ":" + item.id
            // The token is registered under the key before the thread starts, so fin can later
            // tell whether this request is still current.
            attenteVersions.attendre(cle, jeton)
            Thread {
                // A failure or timeout while waiting is ignored, and the retry goes ahead with
                // whatever versions exist.
                try { Catalog.attendreVersions(ATTENTE_VERSIONS_MS) } catch (_: Throwable) {}
                a.runOnUiThread {
                    val appliVisible = DemarrageAuto.appliVisible()
                    // Retry happens only when fin accepts the token given visibility and playback
                    // state, and the activity is still alive.
                    if (attenteVersions.fin(cle, jeton, appliVisible, Probe.playing)
                        && !a.isFinishing && !a.isDestroyed) {
                        // versionsAttendues = true keeps the retry from waiting a second time.
                        ouvrir(a, item, siblings, skipVersionPick, versionsAttendues = true, jeton)
                    }
                }
            }.start()
            // The caller returns at once; opening continues on the background thread's callback.
            return
        }
        // Revérifié après l'éventuelle attente des versions.
        if (Blocage.item(item)) { Blocage.refuser(a); return }
        // After parental access, ouvrir is re-entered with the same flags and token, so every
        // check runs again.
        if (Catalog.isProtected(a, item)) { Parental.adultAccess(a) {
            ouvrir(a, item, siblings, skipVersionPick, versionsAttendues, jeton) }; return }
        HomeWatcherService.ownNavAt = System.currentTimeMillis()
        // The picked version re-enters with skipVersionPick = true, so selection happens once.
        if (!skipVersionPick && item.alts.size > 1 && item.kind != Kind.LIVE) {
            pickVersion(a, item) { v -> ouvrir(a, v, siblings, skipVersionPick = true, versionsAttendues, jeton) }; return
        }
        when (item.kind) {
            // An app item without a package does nothing.
            Kind.APP -> item.pkg?.let { launchApp(a, it) }
            // The YouTube open is recorded before the app is launched.
            Kind.YOUTUBE -> { Store.ytOpen(a, item.id, item.sub); youtube(a, item.id) }
            Kind.LIVE -> {
                // Only live siblings take part. Example: siblings [A with versions A,B; C] and
                // item B give direct false and onto 0, so list0 is [B with A's versions, C] and
                // chosenAlt is A.
                val sibs = siblings.filter { it.kind == Kind.LIVE }
                val direct = sibs.any { it.id == item.id }
                // Item absent des voisins mais présent parmi les versions de l'un d'eux : il prend sa place.
                val onto = if (direct) -1 else sibs.indexOfFirst { s -> s.alts.any { it.id == item.id } }
                val chosenAlt = if (onto >= 0) sibs[onto] else null
                // An item found neither directly nor among versions is put in front of the
                // siblings.
                val list0 = if (direct) sibs
                    else if (onto >= 0) sibs.toMutableList().also { it[onto] = item.copy(alts = sibs[onto].alts) }
                    else listOf(item) + sibs
                // File limitée à 100 chaînes de part et d'autre de l'item.
                val idx0 = list0.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                // The window keeps up to 100 entries on each side: item index 250 of 400 gives s0
                // 150 and e0 350.
                val centre = idx0.coerceAtLeast(0); val s0 = (centre - 100).coerceAtLeast(0); val e0 = (centre + 100).coerceAtMost(list0.size)
                // Filtering may drop entries, so the item's index is looked up again in the
                // filtered window.
                val win0 = Blocage.filtrer(list0.subList(s0, e0))
                // If the item was filtered out, its pre-filter offset is clamped into the window,
                // or 0 when the window is empty.
                val idx = win0.indexOfFirst { it.id == item.id }
                    .let { if (it >= 0) it else (centre - s0).coerceIn(0, (win0.size - 1).coerceAtLeast(0)) }
                play(a, win0.map {
                    val chosen = if (it.id == item.id) chosenAlt else null
                    // Version choice is allowed unless skipped, but for the item itself only when
                    // it was a direct sibling; only the item gets chosenAlt.
                    Sources.entreeDirect(a, it, !skipVersionPick && (direct || it.id != item.id), chosen)
                }, idx)
            }
            Kind.VOD -> {
                // History for films is looked up under "VOD:" plus id, the same tag the entry
                // carries.
                val h0 = Store.find(a, "VOD:" + item.id)
                // Versions du groupe quand l'item n'en porte pas lui-même.
                val groupeCatalogue = if (item.alts.size > 1) null else Catalog.groupOf(item.id)
                // Versions on the item win, then the catalogue group's versions, else the bare
                // item.
                val base = when { item.alts.size > 1 -> item; groupeCatalogue != null -> item.copy(alts = groupeCatalogue.alts); else -> item }
                val withAlts = if (base.alts.size > 1) base.copy(alts = Catalog.langRule(a).keep(base.alts)) else base
                // Version reprise : celle du groupe dont l'URL correspond à l'historique.
                val onVersion0 = h0?.url?.let { u -> withAlts.alts.firstOrNull { it.id != item.id && Catalog.streamUrl(a, it) == u } } ?: item
                // With history or an explicit choice, the resumed version stays; otherwise Sources
                // may suggest one.
                val onVersion = if (h0 != null || skipVersionPick) onVersion0
                    else Sources.versionRetenue(a, item.title, withAlts.alts) ?: onVersion0
                // Every other version becomes a backup with its stream URL, id and label.
                val backups = withAlts.alts.filter { it.id != onVersion.id }.map { Backup(Catalog.streamUrl(a, it), it.id, Catalog.versionLabel(it)) }
                // When Sources switched versions, the history URL is skipped; otherwise the item
                // URL, then the history URL, then the catalogue stream URL is used.
                val url0 = if (onVersion !== onVersion0) onVersion.url ?: Catalog.streamUrl(a, onVersion)
                    else onVersion.url ?: h0?.url ?: Catalog.streamUrl(a, onVersion)
                // A single entry at index 0 starts at resumeMs, which is 0 without history or past
                // 95 percent.
                play(a, listOf(Entry(
                    url = url0, title = item.title, key = "VOD:" + item.id,
                    poster = item.poster, cat = item.cat, kind = Kind.VOD,
                    backups = backups, curId = onVersion.id,
                    curTag = Catalog.versionLabel(onVersion),
                    groupe = Sources.cleGroupe(Kind.VOD, item.title))), 0, resumeMs(h0))
            }
            Kind.SERIES -> {
                // The loading toast appears immediately because episode loading can take time.
                toast(a, s(a, R.string.actions_toast_chargement, titre(a, item)))
                val h = Store.find(a, "SERIES:" + item.id)
                // Épisodes chargés hors du fil principal, lecture lancée sur le fil principal.
                Thread {
                    // Any loading failure yields an empty list and the no-episode toast below.
                    val eps = try { Catalog.episodes(a, item.id) } catch (_: Exception) { emptyList() }
                    a.runOnUiThread {
                        if (eps.isEmpty()) { toast(a, s(a, R.string.actions_toast_aucun_episode)); return@runOnUiThread }
                        // Titles read like "Title · S1E3", and every episode shares the series
                        // tag.
                        val entries = eps.map { Entry(it.url,
                            "${item.title} · S${it.season}E${it.num}",
                            "SERIES:${item.id}", item.poster, item.cat, Kind.SERIES,
                            durMs = it.durMs) }
                        // Départ : premier épisode de saison > 0, puis SeriesFinies d'après l'historique.
                        var start = eps.indexOfFirst { it.season > 0 }.let { if (it >= 0) it else 0 }
                        // A finished series drops the resume position and lets SeriesFinies choose
                        // a later start.
                        val finie = h != null && SeriesFinies.finie(h.pos, h.dur)
                        // The starting index is recomputed from the history URL and title, falling
                        // back to the first episode of a season above 0.
                        if (h != null) start = SeriesFinies.indexDepart(eps.map { e -> SeriesFinies.Ep(e.season, e.num, e.url) }, h.url, h.title, finie, start)
                        // Reprise à la position seulement si la série n'est pas finie et que l'URL correspond.
                        play(a, entries, start, if (h != null && !finie && entries[start].url == h.url) resumeMs(h) else 0)
                    }
                }.start()
            }
            else -> {}
        }
    }

    /** Ajoute ou retire un item de « Ma liste ». */
    fun toggleFav(a: Activity, it: Item): Boolean {
        // Store.toggleFav returns true when the item was added and false when it was removed, and
        // that value is returned unchanged.
        val added = Store.toggleFav(a, it)
        toast(a, s(a, if (added) R.string.actions_toast_ajoute_liste else R.string.actions_toast_retire_liste))
        return added
    }

}
