package fr.alvonor.montv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * L'accueil, lanceur de l'application.
 *
 * À chaque démarrage, le premier lancement ([PremierAiguillage.aiguiller]) décide d'abord : s'il
 * ouvre un écran du parcours, l'accueil ne s'installe pas. Sinon : barre des sections ([Nav]),
 * carte de rappel éventuelle, rangées (reprendre, favoris, pour vous, direct, YouTube, applis)
 * et panneau latéral des réglages ([GtvPanel], touche Menu ou bouton ⚙).
 */
class MainActivity : LbcActivity() {

    companion object {
        private const val TAG = "MonTVDiag"
        /** Accueil affiché 30 s : la version installée est validée ([MajIsoRetour.valider]). */
        private const val VALIDATION_MS = 30_000L
        /** Tailles des rangées. */
        private const val N_REPRENDRE = 20
        private const val N_FAVORIS = 40
        private const val N_POUR_VOUS = 40
        private const val N_DIRECT = 40
        private const val N_APPLIS = 30
        /** Appels du démarrage déjà faits dans ce processus. */
        @Volatile private var demarrageFait = false
        /** Propositions d'accueil et d'affichage par-dessus déjà faites dans ce processus. */
        @Volatile private var propositionsFaites = false
        /** Relevé automatique des chaînes déjà demandé dans ce processus. */
        @Volatile private var releveDemande = false
    }

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var carteBoite: FrameLayout
    private lateinit var liste: RecyclerView
    /** Vrai dès que l'aiguillage a laissé l'accueil s'installer. */
    private var accueilPose = false
    /** Vrai quand l'accueil est retrouvé (retour, nouvel intent), faux à sa création. */
    private var retourAccueil = false
    private var carte: View? = null
    /** Génération des rangées : un calcul dépassé n'écrase pas un plus récent. */
    private var generation = 0
    private var affichees: List<Row> = emptyList()
    private val validation = Runnable { MajIsoRetour.valider(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La vue est posée une seule fois : la saisie de numéro (Zap) s'accroche au contenu.
        poserAccueil()
    }

    // Démarrage en single-top / clear-top : l'accueil déjà là est retrouvé.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        retourAccueil = true
    }

    override fun onRestart() {
        super.onRestart()
        retourAccueil = true
    }

    override fun onResume() {
        super.onResume()
        // Recréation demandée par onStart (langue changée) : seule l'instance recréée aiguille.
        if (versionLangue != Langues.version) return
        // Le parcours d'abord : vrai = un de ses écrans a pris la main.
        val parcours = try { PremierAiguillage.aiguiller(this) }
            catch (e: Throwable) { Log.w(TAG, "Accueil : aiguillage en échec", e); false }
        if (parcours) return
        accueilPose = true
        // Le premier vrai écran est là : le voile du démarrage tombe.
        BootCover.hide(this)
        demarrage()
        charger()
        ui.removeCallbacks(validation)
        ui.postDelayed(validation, VALIDATION_MS)
        MajIsoMoteur.accueil(this, true)
    }

    override fun onPause() {
        ui.removeCallbacks(validation)
        MajIsoMoteur.accueil(this, false)
        super.onPause()
    }

    // Chaque touche sur l'accueil remet à zéro son temps sans interaction (MàJ isolée).
    override fun onUserInteraction() {
        super.onUserInteraction()
        if (accueilPose) MajIsoMoteur.accueil(this, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Écrans contenu et goûts du parcours (51, 52) ; l'aiguillage reprend dans onResume.
        if (PremierAiguillage.surResultat(this, requestCode, resultCode)) return
        // Accords VPN : WARP (5151) et bloqueur de pubs (5152).
        Warp.onConsent(this, requestCode, resultCode)
        AdBlock.onConsent(this, requestCode, resultCode)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU && accueilPose) { ouvrirPanneau(); return true }
        return super.onKeyDown(keyCode, event)
    }

    // ─── l'écran ──────────────────────────────────────────────────────────────
    private fun poserAccueil() {
        fun dp(v: Int) = Ui.dp(this, v)
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF141414.toInt())
        }
        // Barre des sections, puis recherche et réglages.
        val haut = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            clipChildren = false; clipToPadding = false
        }
        haut.addView(Nav.bar(this, "HOME"), LinearLayout.LayoutParams(0, -2, 1f))
        haut.addView(Ui.button(this, "🔍", false).apply {
            contentDescription = s(this@MainActivity, R.string.accueil_reg_rechercher)
            setOnClickListener { rechercher() }
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) })
        haut.addView(Ui.button(this, "⚙", false).apply {
            contentDescription = s(this@MainActivity, R.string.accueil_reglages)
            setOnClickListener { ouvrirPanneau() }
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(24) })
        racine.addView(haut)
        carteBoite = FrameLayout(this).apply {
            setPadding(dp(40), dp(6), dp(40), 0); visibility = View.GONE
        }
        racine.addView(carteBoite, LinearLayout.LayoutParams(-1, -2))
        liste = RecyclerView(this).apply {
            layoutManager = RangeesLayoutManager(this@MainActivity)
            clipToPadding = false
            setPadding(0, dp(6), 0, dp(40))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        racine.addView(liste, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(racine)
    }

    // ─── démarrage ────────────────────────────────────────────────────────────
    /** Les appels qu'un démarrage de l'accueil fait une fois par processus. */
    private fun demarrage() {
        if (!demarrageFait) {
            demarrageFait = true
            try { Mem.surDemarrage(this) } catch (_: Throwable) {}
            try { Warp.resume(this) } catch (_: Throwable) {}
            try { AdBlock.resume(this) } catch (_: Throwable) {}
            // Mise à jour du catalogue en fond (job 4242), numéro d'assistance, diagnostic du jour.
            try { RefreshJob.schedule(applicationContext) } catch (_: Throwable) {}
            NumeroAssistance.assurer(this)
            Thread { DiagServeur.envoyerSiAccorde(applicationContext) }.start()
            // Le choix du profil : l'aiguillage pose déjà « Qui regarde ? » quand plusieurs
            // profils existent ; reste le foyer d'un seul profil sans adulte lié.
            if (Profils.demandeAuDemarrage(this) && Profils.liste(this).size <= 1) {
                // Posée ici, la question compte pour l'aiguillage : pas de seconde fois dans ce processus.
                PremierAiguillage.quiMontre = true
                startActivity(Intent(this, ProfilsActivity::class.java).putExtra("mode", "choix"))
                return
            }
            // La destination laissée par un changement de profil.
            if (Profils.ensuite(this) == "connexion") {
                startActivity(Intent(this, SyncActivity::class.java))
                return
            }
        }
        if (propositionsFaites) return
        propositionsFaites = true
        HomeKeeper.askOnce(this)
        DemarrageAuto.proposerAffichageDessus(this)
    }

    /** Catalogue prêt : liste vide signalée, dernière chaîne relancée, relevé des chaînes s'il est dû. */
    private fun catalogue() {
        // Liste vide (abonnement expiré) : l'écran « liste impossible » aussi.
        if (Catalog.live.isEmpty() && Catalog.vod.isEmpty() && Catalog.series.isEmpty() && Store.sources(this).isNotEmpty())
            PremierAiguillage.listeImpossible(this)
        // Elle se garde seule (une fois par processus, reprise si l'accès était fermé).
        DemarrageAuto.essayerLancerDerniere(this)
        if (releveDemande) return
        releveDemande = true
        Probe.autoIfDue(this) { Catalog.live }
    }

    private fun charger() {
        montrerCarte()
        // Sans liste, acceptée en compte local : pas de catalogue à charger.
        if (!Catalog.ready && !PremierAiguillage.localSansListeAcceptee(this)) {
            rafraichir()
            Catalog.load(this, prefLangue = null, refreshed = { if (!isDestroyed) rafraichir() }) { ok ->
                if (isFinishing || isDestroyed) return@load
                // Liste refusée : l'écran « liste impossible ».
                if (!ok) PremierAiguillage.listeImpossible(this)
                rafraichir()
                catalogue()
            }
        } else {
            rafraichir()
            if (Catalog.ready) catalogue()
        }
    }

    // ─── carte de rappel ──────────────────────────────────────────────────────
    private fun montrerCarte() {
        if (carte != null) return
        val n = PremierAiguillage.carteRappelDue(this, retourAccueil) ?: return
        val modele = PremierEcrans.carteRappel(PremierAiguillage.compte(this), n)
        val v = PremierEcranVue.carte(this, modele, Device.isTv(this)) { action ->
            when (action) {
                PremierEcrans.Action.CARTE_CONNECTER -> { retirerCarte(); PremierAiguillage.connexionVolontaire(this) }
                PremierEcrans.Action.CARTE_NE_PLUS_PROPOSER -> { PremierAiguillage.carteNePlusProposer(this); retirerCarte() }
                else -> retirerCarte()
            }
        }
        carte = v
        carteBoite.addView(v)
        carteBoite.visibility = View.VISIBLE
        PremierAiguillage.carteMontree(this)
    }

    private fun retirerCarte() {
        carte = null
        carteBoite.removeAllViews()
        carteBoite.visibility = View.GONE
        liste.requestFocus()
    }

    // ─── les rangées ──────────────────────────────────────────────────────────
    private fun rafraichir() {
        if (!accueilPose) return
        val gen = ++generation
        val a = this
        Thread {
            val rangees = try { rangees() } catch (e: Throwable) { Log.w(TAG, "Accueil : rangées en échec", e); emptyList() }
            ui.post { if (gen == generation && !isDestroyed) poser(rangees) }
            // YouTube passe par le réseau : sa rangée arrive ensuite, avant les applis.
            val yt = try { Yt.rangee(a).items } catch (e: Throwable) { emptyList() }
            if (yt.isEmpty()) return@Thread
            val avecYt = ArrayList(rangees)
            val applis = avecYt.indexOfFirst { it.items.firstOrNull()?.kind == Kind.APP }
            avecYt.add(if (applis >= 0) applis else avecYt.size, Row(s(a, R.string.accueil_rangee_youtube), yt, true))
            ui.post { if (gen == generation && !isDestroyed) poser(avecYt) }
        }.apply { name = "accueil-rangees" }.start()
    }

    private fun poser(rangees: List<Row>) {
        // Rangées inchangées : l'adaptateur reste, et le focus avec.
        if (rangees == affichees && liste.adapter != null) return
        affichees = rangees
        liste.adapter = RowsAdapter(rangees, { it, voisins -> ouvrir(it, voisins) },
            { Actions.menu(this, it) { rafraichir() } }, { _, _ -> })
    }

    /** Les rangées, hors YouTube ; celle des applis vient en dernier. */
    private fun rangees(): List<Row> {
        val out = ArrayList<Row>()
        val reprendre = reprendre()
        if (reprendre.isNotEmpty()) out.add(Row(s(this, R.string.accueil_rangee_reprendre), reprendre))
        val favoris = Blocage.filtrer(Store.favs(this)).take(N_FAVORIS)
        if (favoris.isNotEmpty()) out.add(Row(s(this, R.string.accueil_rangee_favoris), favoris))
        if (Catalog.ready) {
            // A failing recommendation costs its own row only, not the whole home.
            val pourVous = runCatching { Catalog.recommend(this, N_POUR_VOUS) }.getOrDefault(emptyList())
            if (pourVous.isNotEmpty()) out.add(Row(s(this, R.string.accueil_rangee_pour_vous), pourVous))
            val direct = direct()
            if (direct.isNotEmpty()) out.add(Row(s(this, R.string.accueil_rangee_direct), direct, true))
        }
        val applis = applis()
        if (applis.isNotEmpty()) out.add(Row(s(this, R.string.apps_titre), applis, true))
        return out
    }

    /** Films et séries commencés, non finis et non retirés de « Reprendre ». */
    private fun reprendre(): List<Item> {
        val caches = Store.resumeHidden(this)
        return Store.history(this).asSequence()
            .filter { (it.kind == Kind.VOD || it.kind == Kind.SERIES) && it.key !in caches }
            .filter { it.dur > 0 && it.pos > 0 && it.pos < it.dur * 0.95 }
            .map { h ->
                Item(h.key.substringAfter(':'),
                    if (h.kind == Kind.SERIES) h.title.substringBefore(" · S") else h.title,
                    h.poster, h.kind, cat = h.cat,
                    progress = (h.pos.toFloat() / h.dur).coerceIn(0f, 1f))
            }
            .filter { !Blocage.item(it) }
            .take(N_REPRENDRE).toList()
    }

    /** Les chaînes visibles des régions choisies, rangées comme la recherche les range ([Channels.arrange]). */
    private fun direct(): List<Item> {
        val vues = Catalog.visible(this, Catalog.live)
        val v = Regions.liveView(this)
        return Blocage.filtrer(Channels.arrange(this, vues.filter(v::pass).ifEmpty { vues }, "")).take(N_DIRECT)
    }

    /** Les applis lançables (LEANBACK d'abord), sans celles masquées. */
    private fun applis(): List<Item> {
        val pm = packageManager
        val masquees = Store.hiddenApps(this)
        fun q(cat: String) = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(cat), 0)
        return (q(Intent.CATEGORY_LEANBACK_LAUNCHER) + q(Intent.CATEGORY_LAUNCHER))
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != packageName && it.first !in masquees }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
            .take(N_APPLIS)
            .map { Item("app:${it.first}", it.second, null, Kind.APP, pkg = it.first) }
    }

    private fun ouvrir(it: Item, voisins: List<Item>) {
        when (it.kind) {
            // Commencé : reprise directe ; sinon la fiche.
            Kind.VOD, Kind.SERIES -> if (it.progress > 0f) Actions.open(this, it, voisins) else Actions.details(this, it)
            Kind.CMD -> if (it.id == Yt.CARTE_RECONNECTER)
                startActivity(Intent(this, SyncActivity::class.java).putExtra("youtube", true))
            else -> Actions.open(this, it, voisins)
        }
    }

    // ─── recherche ────────────────────────────────────────────────────────────
    private fun rechercher() {
        val champ = EditText(this).apply {
            hint = s(this@MainActivity, R.string.accueil_recherche_indice); setSingleLine()
        }
        AlertMolette(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(this, R.string.accueil_reg_rechercher))
            .setView(champ)
            .setPositiveButton(s(this, R.string.accueil_reg_rechercher)) { _, _ ->
                val q = champ.text.toString().trim()
                if (q.isNotEmpty()) startActivity(Intent(this, BrowseActivity::class.java)
                    .putExtra("kind", "VOD").putExtra("q", q))
            }
            .show()
    }

    // ─── panneau latéral ──────────────────────────────────────────────────────
    private fun ouvrirPanneau() {
        val retour: () -> Unit = { ouvrirPanneau() }
        val e = ArrayList<GtvEntry>()
        e.add(GtvEntry(s(this, R.string.accueil_reg_rechercher), null, "🔍") { rechercher() })
        e.add(GtvEntry(s(this, R.string.accueil_reg_mes_gouts), null, "❤") {
            startActivity(Intent(this, MyTastesActivity::class.java))
        })
        e.add(GtvEntry(s(this, R.string.profils_gerer_titre), Profils.resume(this), "👤") {
            startActivity(Intent(this, ProfilsActivity::class.java))
        })
        e.add(GtvEntry.section(s(this, R.string.accueil_reglages)))
        // Les sources, le contenu montré, le compte et la synchro.
        e.add(GtvEntry(s(this, R.string.setup_titre), null, "📋") {
            startActivity(Intent(this, SetupActivity::class.java).putExtra("edit", 0))
        })
        e.add(GtvEntry(s(this, R.string.setup_titre_ajout), null, "➕") {
            startActivity(Intent(this, SetupActivity::class.java).putExtra("add", true))
        })
        e.add(GtvEntry(s(this, R.string.content_titre), null, "🗂") {
            startActivity(Intent(this, ContentActivity::class.java).putExtra("kind", "LIVE"))
        })
        e.add(GtvEntry(s(this, R.string.sync_titre_compte), null, "☁") {
            startActivity(Intent(this, SyncActivity::class.java))
        })
        e.add(LangueReglages.entree(this, retour))
        e.add(GtvEntry(s(this, R.string.accueil_reg_chaines), null, "📺") { Channels.menu(this, retour) })
        // Réseau : le VPN (WARP, bloqueur de pubs, obligation) et Tor.
        e.add(GtvEntry("VPN", VpnGuard.summary(this), "🛡") { VpnGuard.menu(this) })
        e.add(GtvEntry(s(this, R.string.tor_entree_titre), Tor.summary(this), "🌐") { Tor.menu(this) })
        e.add(GtvEntry(s(this, R.string.accueil_maj_titre), MajIsoReglages.resume(this), "⬆") {
            MajIsoReglages.menu(this, retour)
        })
        // Touche Accueil : MonTV ou l'Accueil Google, quand le relais est actif.
        if (RegleHomeProxy.actif(Device.isTv(this), IsoMode.actif(this))) {
            e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_accueil),
                s(this, if (HomeMode.mode(this) == HomeMode.MONTV) R.string.accueil_reg_accueil_montv
                    else R.string.accueil_reg_accueil_google), "🏠",
                { HomeMode.mode(this) == HomeMode.MONTV }) { on ->
                if (on) { HomeMode.setMode(this, HomeMode.MONTV); HomeMode.becomeHome(this) }
                else HomeMode.releaseToStock(this)
            })
        }
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_memoire_auto), null, "🧠",
            { Mem.auto(this) }) { Mem.setAuto(this, it) })
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_memoire_applis),
            s(this, R.string.accueil_reg_memoire_applis_resume), null,
            { Mem.appsAuto(this) }) { Mem.setAppsAuto(this, it) })
        e.add(GtvEntry(s(this, R.string.accueil_reg_memoire_liberer), null, "🧹") {
            Mem.free(this) { mo -> runOnUiThread { Actions.toast(this, s(this, R.string.accueil_toast_memoire, mo.toInt())) } }
        })
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_stats), s(this, R.string.accueil_reg_stats_resume), null,
            { StatsUsage.actif(this) }) { StatsUsage.setActif(this, it) })
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_diag), s(this, R.string.accueil_reg_diag_resume), null,
            { StatsUsage.diagDetaille(this) }) {
            StatsUsage.setDiagDetaille(this, it)
            if (it) Thread { DiagServeur.envoyerSiAccorde(applicationContext, forcer = true) }.start()
        })
        // Démarrage automatique, puis extinction et redémarrage quand l'appareil en offre un moyen.
        e.add(GtvEntry.section(s(this, R.string.accueil_overlay_titre)))
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_demarrage_boot), null, null,
            { DemarrageAuto.bootActif(this) }) { DemarrageAuto.setBootActif(this, it) })
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_demarrage_reveil), null, null,
            { DemarrageAuto.reveilActif(this) }) { DemarrageAuto.setReveilActif(this, it) })
        e.add(GtvEntry.toggle(s(this, R.string.accueil_reg_demarrage_chaine), null, null,
            { DemarrageAuto.derniereChaineActif(this) }) { DemarrageAuto.setDerniereChaineActif(this, it) })
        if (Alimentation.visible(this))
            e.add(GtvEntry(s(this, R.string.alim_eteindre_bouton), null, "⏻") { Alimentation.demander(this, false) })
        if (Alimentation.redemarrerVisible(this))
            e.add(GtvEntry(s(this, R.string.alim_redemarrer_bouton), null, "🔄") { Alimentation.demander(this, true) })
        e.add(GtvEntry.section(s(this, R.string.accueil_reg_aide)))
        e.add(GtvEntry(s(this, R.string.diag_titre), null, "🧪") { TesterConnexionActivity.ouvrir(this) })
        e.add(GtvEntry(s(this, R.string.aideweb_titre), null, "📱") { RecevoirAideActivity.ouvrir(this) })
        e.add(GtvEntry(s(this, R.string.pem_complet_titre), null, "🎮") {
            startActivity(Intent(this, ControleCompletActivity::class.java))
        })
        GtvPanel.show(this, s(this, R.string.accueil_reglages), GtvPanel.systemTiles(this), e, retour)
    }
}
