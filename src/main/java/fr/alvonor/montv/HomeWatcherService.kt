package fr.alvonor.montv

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Détecteur d'écran d'accueil. Les règles de décision vivent dans [RegleHome] ;
 * cette classe ne fait que l'enveloppe Android autour.
 */
class HomeWatcherService : AccessibilityService() {

    /**
     * Kept so onUnbind can unregister it. Non-null also prevents a second registration on
     * reconnect.
     */
    private var recepteurReveil: android.content.BroadcastReceiver? = null
    /**
     * Used only until onServiceConnected replaces it with the discovered set.
     */
    private var homePkgs: Set<String> = RegleHome.KNOWN

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // Les packages « Home » sont découverts plutôt qu'écrits en dur.
        homePkgs = detectHomePackages(this)
        accueilsDetectes = homePkgs
        verrouille = boxVerrouillee(this)
        connecte = true
        Log.i("MonTVDiag", "HomeWatcher : connecté, accueils détectés = ${homePkgs.sorted().joinToString(",")} mode=${HomeMode.mode(this)} tv=${estTv()} boxVerrouillee=$verrouille")
        // Récepteur de réveil enregistré dynamiquement, une seule fois.
        if (recepteurReveil == null) {
            recepteurReveil = DemarrageAuto.nouveauRecepteurReveil()
            DemarrageAuto.enregistrerReveil(this, recepteurReveil!!)
        }
        // Also retried on every home window event, in case it has not run yet.
        DemarrageAuto.tenterRelanceBoot(this)
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        // Unregistering can throw if the receiver is already gone; ignored.
        recepteurReveil?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        recepteurReveil = null
        connecte = false
        // Identity check: a newer connected instance must not be cleared by an older one
        // unbinding.
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    private fun estTv(): Boolean = Device.isTv(this)

    // Indique si un package est une appli système (ou une mise à jour d'appli système) ; résultat mis en cache.
    private val systeme = HashMap<String, Boolean>()
    /**
     * Cached for the service's lifetime, never cleared. A failed lookup, such as an uninstalled
     * package, is cached as false.
     */
    private fun estSysteme(pkg: String): Boolean = systeme.getOrPut(pkg) {
        try {
            val f = packageManager.getApplicationInfo(pkg, 0).flags
            (f and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
        } catch (_: Exception) { false }
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        // Any other key passes through untouched.
        if (event == null || event.keyCode != KeyEvent.KEYCODE_HOME) return false

        // Seul l'appui initial (sans répétition) est soumis à RegleHome.retenirTouche.
        val lance = if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                    // If the rule throws, the press is treated as not retained. The key then goes
                    // to decisionTouche with lance = false.
                    try { RegleHome.retenirTouche(
                        event.keyCode,
                        estTv(),
                        HomeMode.mode(this),
                        IsoMode.actif(this),
                        verrouille,
                    ) } catch (_: Exception) { false }
                    else false

        // Décision déléguée à RegleHome : consommer la touche ou la laisser passer. L'ouverture de
        // LBC TV dépend de l'événement (voir RegleHome.ouvrirSurEvenement).
        val decision = RegleHome.decisionTouche(
            event.action,
            event.repeatCount,
            lance,
            SystemClock.uptimeMillis() - event.eventTime,
            homeRetenu,
        )
        // Stored before the early return so the release event sees the state set by the press.
        homeRetenu = decision.retenu
        if (!decision.consommer) return false

        if (RegleHome.ouvrirSurEvenement(event.action, (event.flags and KeyEvent.FLAG_CANCELED) != 0)) {
            toucheInterceptee++
            Log.i("MonTVDiag", "HomeWatcher : touche Home retenue, LBC TV ouvert (n=$toucheInterceptee)")
            // Shares last with the window-event path, so a home window arriving within 250 ms does
            // not open LBC TV a second time.
            last = System.currentTimeMillis()
            ouvrirLbcTv()
        }
        return true   // on avale la touche, on gère seul
    }

    // Horodatage du dernier lancement de LBC TV (anti-rebond).
    private var last = 0L
    // État de la décision de touche, conservé entre l'appui et le relâché de Home.
    private var homeRetenu = false
    // Anti-bavardage : dernier horodatage de journalisation par package système hors liste.
    private val journalHorsListe = HashMap<String, Long>()

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        // Only window-state changes, and only on a TV device.
        if (e == null || e.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || !estTv()) return
        val pkg = e.packageName?.toString() ?: return
        if (pkg !in homePkgs) {
            // Pas un écran d'accueil : diagnostic des activités d'applis système hors liste (hors ce
            // service), journalisées au rythme permis par RegleHome.journalAutorise.
            val cls = e.className?.toString()
            // This app's own windows are skipped. The class check is a plain substring test on
            // "Activity".
            if (pkg != packageName && cls != null &&
                cls.contains("Activity") && estSysteme(pkg)
            ) {
                val maintenant = System.currentTimeMillis()
                // The timestamp is updated only when a line is actually logged. The first sighting
                // passes null.
                if (RegleHome.journalAutorise(journalHorsListe[pkg], maintenant)) {
                    journalHorsListe[pkg] = maintenant
                    Log.i("MonTVDiag", "HomeWatcher : fenêtre système hors liste $pkg (${e.className})")
                }
            }
            return
        }
        Log.i("MonTVDiag", "HomeWatcher : fenêtre de $pkg (${e.className}) mode=${HomeMode.mode(this)} depuisNav=${System.currentTimeMillis() - ownNavAt} ms")
        // Mode Google : l'accueil d'origine est laissé tel quel.
        if (HomeMode.mode(this) == "google") return

        // Accueil demandé explicitement peu avant : on le laisse s'afficher une fois.
        if (RegleStockDemande.ignorer(SystemClock.elapsedRealtime(), stockDemandeAt)) {
            // Cleared on both paths, so the exemption is single-use.
            stockDemandeAt = 0L
            return   // on n'ouvre pas LBC TV, on laisse voir la Home
        }
        stockDemandeAt = 0L

        // Après un démarrage, le lanceur peut être ignoré : ne pas ouvrir LBC TV.
        if (DemarrageAuto.ignorerLanceurApresBoot(this)) return
        // Rattrape une relance après démarrage qui n'aurait pas encore eu lieu.
        DemarrageAuto.tenterRelanceBoot(this)
        // Une navigation venue de nous-mêmes (moins de 4 s) ne doit pas relancer LBC TV.
        if (System.currentTimeMillis() - ownNavAt < 4000L) return
        // Seules les fenêtres d'accueil reconnues par RegleHome déclenchent l'ouverture.
        if (!RegleHome.fenetreAccueil(pkg, e.className?.toString())) return
        // Dédup : ignore deux événements à moins de 250 ms d'intervalle.
        val nowMs = System.currentTimeMillis()
        if (nowMs - last < 250L) return
        last = nowMs
        ouvrirLbcTv()
    }

    private fun ouvrirLbcTv() {
        try {
            // NEW_TASK is required when starting an activity from a service context. SINGLE_TOP
            // with CLEAR_TOP reuses an existing MainActivity instead of stacking copies. Failure
            // is ignored.
            startActivity(Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } catch (_: Exception) {}
    }

    override fun onInterrupt() {}

    companion object {
        // Réglés à la connexion : écrans d'accueil détectés + présence d'une app d'opérateur.
        @Volatile var accueilsDetectes: Set<String> = emptySet()
        /**
         * Written at connection time only; stays at its last value after unbind.
         */
        @Volatile var verrouille = false
        // instance = service connecté ; toucheInterceptee = compteur de diagnostic.
        @Volatile var instance: HomeWatcherService? = null
        @Volatile var toucheInterceptee = 0
        // Vrai tant que le service est connecté.
        @Volatile var connecte = false

        // Horodatage de notre dernière navigation vers l'accueil : le service n'ouvre pas LBC TV
        // pour la Home qu'on vient de déclencher.
        @Volatile var ownNavAt = 0L
        // Horodatage (horloge monotone) d'un accueil demandé explicitement, exempté une fois
        // (voir RegleStockDemande).
        @Volatile var stockDemandeAt = 0L

        // Packages d'accueil connus — référence unique dans RegleHome.
        val KNOWN: Set<String> get() = RegleHome.KNOWN

        /** Une app d'opérateur est-elle installée sur la box ? La décision revient à RegleHome. */
        fun boxVerrouillee(c: Context): Boolean {
            // Each operator package is probed. An uninstalled one throws and is left out.
            val installes = RegleHome.OPERATEURS.filter { pkg ->
                try { c.packageManager.getApplicationInfo(pkg, 0); true }
                catch (_: Exception) { false }
            }
            return RegleHome.boxVerrouillee(installes)
        }

        // Écrans d'accueil : toute app exposant une activité HOME, filtrée par RegleHome.accueils
        // (qui reçoit aussi notre propre package).
        fun detectHomePackages(c: Context): Set<String> {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // A failed query yields an empty list, but RegleHome.accueils still decides the
            // result.
            val found = try {
                c.packageManager.queryIntentActivities(intent, 0).map {
                    // applicationInfo may be null; flags then count as 0, meaning not system.
                    // Infix and binds tighter than !=, so the test is (flags and mask) != 0.
                    val ai = it.activityInfo.applicationInfo
                    RegleHome.Trouve(
                        it.activityInfo.packageName,
                        it.activityInfo.name,
                        (ai?.flags ?: 0) and
                            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    )
                }
            } catch (_: Exception) { emptyList() }
            return RegleHome.accueils(found, c.packageName)
        }

    }
}
