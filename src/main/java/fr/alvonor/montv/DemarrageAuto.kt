package fr.alvonor.montv

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

/**
 * Démarrage automatique : quand le boîtier démarre ou se réveille, MonTV repasse au premier plan
 * et relance la dernière chaîne regardée.
 */
object DemarrageAuto {

    // Réglages du démarrage automatique.
    private const val PREFS_REGLAGES = "montv"
    const val CLE_BOOT = "autoStartBoot"
    const val CLE_REVEIL = "autoStartWake"
    const val CLE_CHAINE = "autoLastChannel"
    private const val DELAI_BOOT_MS = 90_000L   // au-delà de ce délai depuis le boot, plus de relance

    // État propre à l'appareil : dernière chaîne regardée.
    private const val PREFS_ETAT = "montv-appareil"
    private const val CLE_ID = "lastLiveId"
    private const val CLE_TITRE = "lastLiveTitle"
    private const val CLE_CLE = "lastLiveKey"

    // Horodatages de la dernière tentative de relance et de sa confirmation.
    private const val CLE_TRY = "lastLiveTryAt"
    private const val CLE_OK = "lastLiveOkAt"
    /** Une tentative non confirmée datant de moins de 10 min bloque la relance (elle n'a probablement pas tenu). */
    private const val DELAI_PLANTAGE_MS = 600_000L
    /** Au-delà de ce délai à rechercher la chaîne, l'accueil est déjà utilisé : on ne relance plus. */
    private const val DELAI_RECHERCHE_MAX_MS = 45_000L
    /** Délai d'attente avant la deuxième lecture du Max (anti-rebond, voir [decisionLigne]). */
    private const val DELAI_ANTIREBOND_MS = 3_000L
    /** Délai de confirmation de la relance. */
    private const val DELAI_OK_MS = 8_000L

    private const val TAG = "MonTVDiag"

    /** Instant (elapsedRealtime) de la demande d'ouverture au boot, 0 si aucune n'est en attente. */
    @Volatile
    private var bootDemandeAt: Long = 0L
    @Volatile
    private var dernierLancementAt: Long = 0L
    /** La relance de la dernière chaîne n'est tentée qu'une fois. */
    @Volatile
    private var dejaEssayeChaine: Boolean = false

    /** Nombre d'écrans de MonTV actuellement visibles. */
    @Volatile
    var ecransVisibles: Int = 0

    /** Vrai si la session précédente s'est terminée par un plantage : la dernière chaîne n'est alors pas relancée. */
    @Volatile
    var finParPlantage: Boolean = false

    fun appliVisible(): Boolean = ecransVisibles > 0

    private fun reglages(c: Context) = c.applicationContext.getSharedPreferences(PREFS_REGLAGES, Context.MODE_PRIVATE)
    private fun etat(c: Context) = c.applicationContext.getSharedPreferences(PREFS_ETAT, Context.MODE_PRIVATE)

    /** Réglage « au démarrage du boîtier » (activé par défaut). */
    fun bootActif(c: Context): Boolean = try { reglages(c).getBoolean(CLE_BOOT, true) } catch (_: Exception) { true }

    /** Réglage « au réveil de la veille » (activé par défaut). */
    fun reveilActif(c: Context): Boolean = try { reglages(c).getBoolean(CLE_REVEIL, true) } catch (_: Exception) { true }

    /** Réglage « relancer la dernière chaîne regardée » (activé par défaut). */
    fun derniereChaineActif(c: Context): Boolean = try { reglages(c).getBoolean(CLE_CHAINE, true) } catch (_: Exception) { true }

    fun setBootActif(c: Context, v: Boolean) { reglages(c).edit().putBoolean(CLE_BOOT, v).apply() }
    fun setReveilActif(c: Context, v: Boolean) { reglages(c).edit().putBoolean(CLE_REVEIL, v).apply() }
    fun setDerniereChaineActif(c: Context, v: Boolean) { reglages(c).edit().putBoolean(CLE_CHAINE, v).apply() }

    /** Vrai si l'ouverture depuis l'arrière-plan aboutira vraiment au premier plan (mode accueil actif, overlay accordé OU service d'accessibilité activé). */
    fun peutOuvrirDepuisArrierePlan(c: Context): Boolean = try { HomeKeeper.serviceOn(c) || Settings.canDrawOverlays(c) || HomeMode.isRoleHolder(c) } catch (_: Exception) { false }

    /** True si le service HomeKeeper est actuellement activé (et donc déjà autorisé par l'utilisateur). */
    fun serviceAccessibiliteOn(c: Context): Boolean = try { HomeKeeper.serviceOn(c) } catch (_: Exception) { false }

    fun noterDemandeBoot(c: Context) {
        if (bootActif(c)) bootDemandeAt = SystemClock.elapsedRealtime()
    }

    /** Vrai peu après le boot (moins de [DELAI_BOOT_MS]) si le réglage « au démarrage » est désactivé. */
    fun ignorerLanceurApresBoot(c: Context): Boolean {
        if (bootActif(c)) return false
        // With boot opening disabled, the launcher is ignored only during the first 90 s since
        // boot.
        return SystemClock.elapsedRealtime() < DELAI_BOOT_MS
    }

    /**
     * Ouvre MonTV au premier plan via [BootCover].
     * @return vrai si une ouverture a vraiment été tentée.
     */
    fun ouvrirAppli(c: Context, origine: String): Boolean {
        try {
            if (!Device.isTv(c)) return false
            if (IsoMode.actif(c)) return false

            if (appliVisible())return false

            val now = SystemClock.elapsedRealtime()
            // Two openings less than 3 s apart are collapsed into one, because a boot request and
            // a wake event can arrive together.
            if (now - dernierLancementAt < 3000) return false
            // elapsedRealtime counts from boot, so this ignores a screen-on during the first 90 s,
            // which the boot path already handles.
            if (origine == "reveil" && now < DELAI_BOOT_MS) return false
            if (origine == "reveil" && !reveilActif(c)) return false
            if (origine == "boot" && !bootActif(c)) return false
            // The timestamp is set only when an opening is actually attempted, so refused calls do
            // not restart the 3 s window.
            dernierLancementAt = now
            BootCover.amenerAuPremierPlan(c, origine)
            return true
        } catch (_: Exception) {
            Log.w(TAG, "Démarrage auto : ouverture impossible ($origine)")
            return false
        }
    }

    /**
     * Relance l'ouverture demandée au boot tant qu'elle date de moins de [DELAI_BOOT_MS]
     * et que l'appli n'est pas déjà visible.
     */
    fun tenterRelanceBoot(c: Context) {
        if (bootDemandeAt == 0L) return
        // The boot request is abandoned after 90 s. It is also cleared once the app is visible or
        // an opening went through; otherwise a later call retries.
        if (SystemClock.elapsedRealtime() - bootDemandeAt > DELAI_BOOT_MS) { bootDemandeAt = 0L; return }
        if (appliVisible()) { bootDemandeAt = 0L; return }
        if (ouvrirAppli(c, "boot")) bootDemandeAt = 0L
    }

    fun surReveil(c: Context) { ouvrirAppli(c, "reveil") }

    /** Mémorise la chaîne en cours (identifiant, titre et clé normalisée préfixée du groupe) pour la relance. */
    fun memoriser(c: Context, e: Entry) {

        if (e.kind != Kind.LIVE) return
        // The id is curId, or else the part of the key after "LIVE:". Without that prefix it is
        // empty and the full key is used.
        val id = e.curId ?: e.key.substringAfter("LIVE:", "")
        // Nothing is stored when both the id and the key are blank.
        var idFinal = id.ifBlank { e.key };if (idFinal.isBlank()) return
        val titre = e.title
        // The stored key is "group/baseKey", for example "A/b". If regions are not ready, the
        // group is empty, or the lookup throws, only the base key is stored.
        val k = try {val groupe = Regions.liveIfReady()?.byCat?.get(e.cat.orEmpty())?.group.orEmpty();val key = Channels.baseKey(titre);if (groupe.isNotEmpty()) "$groupe/$key" else key}catch (e : Exception){ Channels.baseKey(titre) }
        try {
            etat(c).edit().putString(CLE_ID, idFinal).putString(CLE_TITRE, titre).putString(CLE_CLE, k).apply()
        } catch (_: Exception) {}
    }

    /** Clés exportées et restaurées avec la dernière chaîne regardée. */
    val CLES_SAUVEES = listOf(CLE_ID, CLE_TITRE, CLE_CLE)

    /** Photographie de la dernière chaîne regardée. */
    fun exporter(c: Context): Map<String, String> = try {
        val p = etat(c)
        // Keys that are missing are left out of the map rather than exported as empty.
        CLES_SAUVEES.mapNotNull { k -> p.getString(k, null)?.let { k to it } }.toMap()
    } catch (_: Exception) { emptyMap() }

    /** Restaure la dernière chaîne regardée depuis une sauvegarde.
     *  N'écrit que si un identifiant est présent (sinon on n'écraserait pas l'état local par du vide). */
    fun restaurer(c: Context, v: Map<String, String>) {
        val id = v[CLE_ID] ?: return
        if (id.isBlank()) return
        try {
            val ed = etat(c).edit()
            // Keys absent from the backup are removed, so an old title or key is never paired with
            // the restored id. commit writes synchronously.
            CLES_SAUVEES.forEach { k -> v[k]?.let { ed.putString(k, it) } ?: ed.remove(k) }
            ed.commit()
        } catch (_: Exception) {}
    }

    /** Une tentative de relance vient d'être faite (chaîne en cours d'ouverture). */
    fun marquerTentative(c: Context) {
        try { etat(c).edit().putLong(CLE_TRY, System.currentTimeMillis()).apply() } catch (_: Exception) {}
    }

    /** La tentative de relance a tenu. */
    fun marquerOk(c: Context) {
        try { etat(c).edit().putLong(CLE_OK, System.currentTimeMillis()).apply() } catch (_: Exception) {}
    }

    private fun decisionLigne(c: Context, it: Item): DemarrageRegles.Decision {
        val id = it.id
        // A line without a config gives MAX_INCONNU, the same result as a thrown exception.
        val cfg0 = Line.cfgOf(c, id) ?: return DemarrageRegles.Decision.MAX_INCONNU
        // Ligne hors mode Xtream : on retrouve les identifiants Xtream depuis l'URL M3U.
        val cfg = if (cfg0.mode == "xtream") cfg0 else {val x = SondeLigne.xtreamDepuisM3u(cfg0.m3u);if (x != null) Cfg("xtream", x.server, x.user, x.pass, "")else null   }
        fun une(): Pair<DemarrageRegles.Decision, Int?> {
            val lecture = if (cfg != null) Line.lireBrut(c, cfg, true)
                else Line.Lecture(false, null, null, null)
            // Sonde de ligne en pause : 0 transmis à la règle.
            val pause = if (SondeLigne.pause.reste(System.currentTimeMillis()) > 0L) 0L else null
            return DemarrageRegles.decider(
                cfg != null, lecture.repondu, lecture.max, lecture.active,
                Line.localCount(), Line.localRecent(480_000L), Line.lectureRecente(480_000L), pause
            ) to (if (lecture.repondu) lecture.max else null)
        }
        var (d, max) = une()
        // A decision that needs confirming is re-read after 3 s, and only the second decision
        // counts. This blocks the calling thread, which is why it runs off the UI thread.
        if (DemarrageRegles.confirmer(d, max)) {
            try { Thread.sleep(DELAI_ANTIREBOND_MS) } catch (_: InterruptedException) {
                // An interrupted wait gives up with an unknown max rather than keeping the first
                // reading.
                return DemarrageRegles.Decision.MAX_INCONNU
            }
            d = une().first
        }
        return d
    }

    /**
     * Relance la dernière chaîne regardée : recherche et décision dans un fil d'arrière-plan, puis
     * ouverture depuis l'activité sur le fil d'UI.
     * Ne fait rien si la chaîne n'est plus dans le catalogue, si la ligne ne le permet pas, si la
     * recherche a trop duré ou si la lecture a déjà démarré.
     */
    fun essayerLancerDerniere(a: Activity) {
        // The flag is not set while the catalogue is not ready or the lock is required, so a later
        // call can try again. Once the flag is set, this runs at most once per process, even when
        // the setting is off.
        if (dejaEssayeChaine) return
        if (!Device.isTv(a)) { dejaEssayeChaine = true; return }
        if (!Catalog.ready) return
        if (Verrou.requis(a)) return
        dejaEssayeChaine = true
        if (!derniereChaineActif(a)) return
        // Anti-boucle : pas de relance après un plantage ou une tentative récente non confirmée.
        if(finParPlantage){
            Log.i(TAG, "Démarrage auto : dernière chaîne non relancée (plantage récent)")
            return
        }
        val p = etat(a)
        val essai = p.getLong(CLE_TRY, 0L);val ok = p.getLong(CLE_OK, 0L)
        // Blocks only when the last attempt is newer than its confirmation and under 10 minutes
        // old. For example, an attempt 5 min ago with no later confirmation blocks; at 11 min it
        // no longer does.
        if (essai > 0 && essai > ok && System.currentTimeMillis() - essai < DELAI_PLANTAGE_MS) {
            Log.i(TAG, "Démarrage auto : dernière chaîne non relancée (la tentative précédente n'a pas tenu)")
            return
        }
        // The background thread keeps only the application context. The activity is used only
        // inside runOnUiThread.
        val app = a.applicationContext
        val t0 = SystemClock.elapsedRealtime()
        Thread {
            val it = try { trouver(app) } catch (_: Exception) { null }
            if (it == null) {
                Log.i(TAG, "Démarrage auto : dernière chaîne absente de la liste, non relancée")
                return@Thread
            }
            // Décision selon l'état de la ligne.
            val decision = try { decisionLigne(app, it) } catch (_: Exception) { DemarrageRegles.Decision.MAX_INCONNU }
            if (!decision.ouvrir) {
                Log.i(TAG, DemarrageRegles.journal(decision))
                return@Thread
            }
            val list = try {
                val v = Regions.liveView(app)
                // The visible list is passed to the opened channel. If the regional filter keeps
                // nothing, the whole catalogue is used.
                Catalog.live.filter(v::pass).ifEmpty { Catalog.live }
            } catch (_: Exception) { Catalog.live }
            // The 45 s are counted from t0, so they include the catalogue search, the line reads
            // and the 3 s anti-rebound.
            if (SystemClock.elapsedRealtime() - t0 > DELAI_RECHERCHE_MAX_MS) {
                Log.i(TAG, "Démarrage auto : recherche trop longue, dernière chaîne non relancée (l'accueil est déjà utilisé)")
                return@Thread
            }
            a.runOnUiThread {
                // The state may have changed during the search. The activity, visibility,
                // playback, a pending proposal and the lock are all checked again on the UI
                // thread.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                if (!appliVisible() || Probe.playing || propositionVisible) return@runOnUiThread
                // A failing lock check counts as locked.
                val verrouille =  try {Verrou.requis(a)} catch (_: Exception){ true}
                if(verrouille) return@runOnUiThread
                // The attempt is stamped before opening, so a crash during the opening blocks the
                // next relaunch for 10 minutes unless a later confirmation follows.
                marquerTentative(a)
                Log.i(TAG, "Démarrage auto : ouverture de la dernière chaîne demandée")
                try { Actions.open(a, it, list, true) }
                catch (_: Exception) { Log.w(TAG, "Démarrage auto : ouverture de la dernière chaîne impossible") }
            }
        }.apply { name = "demarrage-auto"; isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** Proposition d'affichage-dessus en cours (alerte OU attente de la permission) : ne pas la relancer. */
    @Volatile
    internal var propositionVisible: Boolean = false

    private const val CLE_OVERLAY_PROPOSE = "overlayPropose"

    /** Une proposition d'affichage-dessus occupe encore l'écran (alerte OU permission en attente). */
    fun propositionEnCours(): Boolean = propositionVisible || HomeSetup.file.occupee()

    /**
     * Propose, à la première occasion au premier plan, d'autoriser l'affichage par-dessus les autres
     * applis ou le service d'accessibilité.
     * [forcer] : appel explicite, ignore [CLE_OVERLAY_PROPOSE].
     */
    fun proposerAffichageDessus(a: Activity, forcer: Boolean = false) {
        if (!Device.isTv(a) || IsoMode.actif(a)) return
        if (a.isFinishing || a.isDestroyed) return
        if (!bootActif(a) && !reveilActif(a)) return
        if (try { Settings.canDrawOverlays(a) } catch (_: Exception) { false }) return
        if (propositionVisible) return
        // The "already proposed" flag is saved before the dialog shows, so without forcer the
        // proposal appears only once, even if it is never answered.
        if (!forcer && etat(a).getBoolean(CLE_OVERLAY_PROPOSE, false)) return
        try { etat(a).edit().putBoolean(CLE_OVERLAY_PROPOSE, true).apply() } catch (_: Exception) {}
        propositionVisible = true
        // File partagée (HomeSetup.file) : `fin` libère la place pour la proposition suivante.
        HomeSetup.file.poser { fin ->
            if (a.isFinishing || a.isDestroyed) { propositionVisible = false; fin(); return@poser }
            val deja = try { Settings.canDrawOverlays(a) } catch (_: Exception) { false }
            if (deja) { propositionVisible = false; fin(); return@poser }
            val apparence = LangueApp.envelopper(a)
            val dlg = AlertMolette(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(s(apparence, R.string.accueil_overlay_titre))
                .setMessage(s(apparence, R.string.accueil_overlay_corps))
                .setPositiveButton(s(apparence, R.string.accueil_overlay_btn_autoriser)) { _, _ ->
                    propositionVisible = false
                    HomeSetup.ouvrirAffichageDessus(a)
                }
                .setNeutralButton(s(apparence, R.string.accueil_overlay_btn_accessibilite)) { _, _ ->
                    propositionVisible = false
                    HomeSetup.ouvrirAccessibilite(a)
                }
                .setNegativeButton(s(apparence, R.string.commun_plus_tard)) { _, _ ->
                    propositionVisible = false
                }
                .setOnDismissListener {
                    // The buttons only reset the flag. Dismissal, which follows each button,
                    // releases the queue.
                    propositionVisible = false
                    fin()      // l'écran suivant de la file
                }
                .show()
            BoutonsEgaux.appliquer(dlg)
        }
    }

    /** Filtre des diffusions [Intent.ACTION_SCREEN_ON] / [Intent.ACTION_SCREEN_OFF]. */
    fun filtreReveil(): IntentFilter = IntentFilter().apply {
        addAction(Intent.ACTION_SCREEN_OFF)
        addAction(Intent.ACTION_SCREEN_ON)
    }

    /** Récepteur du réveil de l'écran (voir [RegleReveil]). */
    fun nouveauRecepteurReveil(): BroadcastReceiver = object : BroadcastReceiver() {
        // This state belongs to the receiver instance. Registering a new receiver starts with no
        // screen-off recorded.
        private var eteintDepuis = 0L
        override fun onReceive(c: Context, i: Intent?) {
            val action = i?.action ?: return
            val maintenant = SystemClock.elapsedRealtime()
            if (action == Intent.ACTION_SCREEN_OFF) eteintDepuis = maintenant
            if (RegleReveil.estReveil(action, eteintDepuis, maintenant)) {
                // The reset means a second screen-on without a screen-off in between is not
                // counted as another wake.
                eteintDepuis = 0L
                surReveil(c)
            }
        }
    }

    /** Délai de confirmation de la relance. */
    fun delaiConfirmationMs(): Long = DELAI_OK_MS

    fun enregistrerReveil(c: Context, r: BroadcastReceiver) {
        try {
            // API 33 adds the flag that keeps this receiver non-exported.
            if (Build.VERSION.SDK_INT >= 33)
                c.registerReceiver(r, filtreReveil(), Context.RECEIVER_NOT_EXPORTED)
            else
                c.registerReceiver(r, filtreReveil())
        } catch (_: Exception) {}
    }

    /** Retrouve la dernière chaîne dans le catalogue, par identifiant exact uniquement : parmi les
     *  chaînes visibles puis leurs variantes. On ne saute jamais sur une chaîne « proche ». */
    fun trouver(c: Context): Item? {
        // Sans vue régionale, ou si elle échoue, la chaîne est considérée visible.
        fun visible(vue: Regions.LiveView?, item: Item): Boolean =
            vue == null || try { vue.pass(item) } catch (_: Exception) { true }

        val id = etat(c).getString(CLE_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val titre = etat(c).getString(CLE_TITRE, "").orEmpty()
        val key = etat(c).getString(CLE_CLE, "").orEmpty()
        val live = Catalog.live
        if (live.isEmpty()) return null

        // The regional view is built only once regions are ready. Otherwise every channel counts
        // as visible.
        val vue = try { if (Regions.liveIfReady() != null) Regions.liveView(c) else null } catch (_: Exception) { null }
        // Matching uses the exact id only, and the returned copy has no variants.
        live.firstOrNull { it -> visible(vue, it) && it.id == id }?.let { return it.copy(alts = emptyList()) }

        // Variants are searched only under visible channels, again by exact id.
        live.forEach { it -> if(visible(vue, it)){val it2 = it.alts.find { alt -> alt.id == id};if(it2 != null )return it2.copy(alts = emptyList())}}
        if (titre.isNotEmpty() || key.isNotEmpty())
            Log.i(TAG, "Démarrage auto : identifiant de la dernière chaîne absent de la liste, aucune chaîne « équivalente » ouverte à la place")
        return null
    }
}
