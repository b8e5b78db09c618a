/*
 * Shows one first-launch screen, chosen by an enum name in the launching intent, and passes the
 * user's choices to a host through PremierLancementPont. The companion factories build those
 * intents and their extras. onCreate restores state from the saved bundle or the intent, and
 * afficher builds a model with modele() and renders it through PremierEcranVue. The host is
 * attached in onStart and detached in onStop, sends updates back through majCompte, majCoches and
 * rafraichir, and receives actions through envoyer. Timers run on the main-looper handler: waiting
 * screens turn slow 20 s after debut, and the system step is re-read every 2 s and on each network
 * change.
 */
package fr.alvonor.montv

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class PremierLancementActivity : LbcActivity() {

    /**
     * Read on first use, which is the suivreReseauIso call in onCreate. A missing extra gives
     * COMPTE; a name that matches no constant makes valueOf throw.
     */
    private val id by lazy { PremierEcrans.Id.valueOf(intent.getStringExtra(X_ID) ?: "COMPTE") }
    /**
     * True only on a TV device when the intent does not ask for touch mode. It is passed to both
     * the model and the view builder.
     */
    private val tv by lazy {
        Device.isTv(this) && !intent.getBooleanExtra(X_TACTILE, false)
    }
    private val principal = Handler(Looper.getMainLooper())

    // État porté depuis l'extérieur (compte, listes) — survit à la rotation.
    private var code: String? = null
    /**
     * Only ever restored from the saved bundle, never from the intent; a new launch always starts
     * at AUCUN.
     */
    private var probleme = PremierEcrans.ProblemeCompte.AUCUN
    private var enLigne = true
    /**
     * Three flags, passed in this order to retrouveCoches; majCoches replaces the whole array.
     */
    private var coches = booleanArrayOf(false, false, false)
    private var lent = false
    /**
     * Text signature of the last system-step render; afficher compares against it to skip
     * identical rebuilds.
     */
    private var derniereSig: String? = null
    /**
     * Elapsed-realtime base of the 20 s slow timer.
     */
    private var debut = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PremierTextes.source = PremierAiguillage.textesCourants(this)
        // A saved value wins over the intent extra. A saved null also falls back to the extra, so
        // a code cleared before rotation comes back from the intent.
        code = savedInstanceState?.getString("code") ?: intent.getStringExtra(X_CODE)
        // An unknown saved name falls back to AUCUN instead of crashing the restore.
        probleme = runCatching {
            PremierEcrans.ProblemeCompte.valueOf(
                savedInstanceState?.getString("probleme") ?: "AUCUN")
        }.getOrDefault(PremierEcrans.ProblemeCompte.AUCUN)
        enLigne = savedInstanceState?.getBoolean("enLigne") ?: intent.getBooleanExtra(X_EN_LIGNE, true)
        coches = savedInstanceState?.getBooleanArray("coches") ?: booleanArrayOf(false, false, false)
        // Keeping lent across rotation stops onStart from posting the timer again and keeps the
        // slow variant on screen.
        lent = savedInstanceState?.getBoolean("lent") ?: false
        // Le début de l'attente survit à la rotation : sans ça, chaque
        // rotation remettrait son chronomètre à zéro.
        debut = savedInstanceState?.getLong("debut", 0L)?.takeIf { it > 0 }
            ?: SystemClock.elapsedRealtime()
        suivreReseauIso()
        afficher()
    }

    override fun onStart() {
        super.onStart()
        PremierLancementPont.attacher(this)
        // The delay is what remains of 20 s since debut. After 12 s it is 8 000 ms; after 25 s the
        // negative result is clamped to 0, so the slow screen shows at once.
        if (peutEtreLent() && !lent) {
            principal.postDelayed(devenirLent, (20_000L - (SystemClock.elapsedRealtime() - debut))
                .coerceAtLeast(0L))
        }
        // Étape système : relue toutes les 2 s tant que l'écran est visible.
        if (id == PremierEcrans.Id.ISO_SYSTEME) {
            // Removing first keeps onStart from starting a second 2-second chain next to one
            // already queued.
            principal.removeCallbacks(rafraichirIso)
            principal.postDelayed(rafraichirIso, 2_000L)
            // Heure : relève au retour sur l'écran.
            if (IsoAssistant.etape(PremierInstallation.stockage(this)) ==
                IsoAssistant.EtapeSysteme.HEURE
            ) PremierAiguillage.verifierHeure()
        }
    }

    private var rappelReseau: android.net.ConnectivityManager.NetworkCallback? = null

    // Suivi du réseau par défaut : chaque changement réaffiche l'étape système.
    private fun suivreReseauIso() {
        // Only the system step listens to the network, and it registers a single callback.
        if (id != PremierEcrans.Id.ISO_SYSTEME || rappelReseau != null) return
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val rappel = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: android.net.Network,
                        cap: android.net.NetworkCapabilities) {
                    // The callback runs off the main thread, so the render is posted to the main
                    // handler and skipped once the activity is going away.
                    principal.post { if (isFinishing || isDestroyed) {} else afficher() }
                }

                override fun onLost(n: android.net.Network) {
                    principal.post { if (isFinishing || isDestroyed) {} else afficher() }
                }
            }
            // If registration throws, rappelReseau stays null and the 2-second refresh is the only
            // trigger.
            cm.registerDefaultNetworkCallback(rappel)
            rappelReseau = rappel
        }.onFailure { rappelReseau = null }
    }

    override fun onDestroy() {
        // The callback is unregistered inside runCatching, so a failure does not stop onDestroy.
        rappelReseau?.let { runCatching {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
                .unregisterNetworkCallback(it)
        } }
        rappelReseau = null
        super.onDestroy()
    }

    /** Relit l'étape système toutes les 2 s tant que l'écran vit. */
    private val rafraichirIso: Runnable = object : Runnable {
        // Reschedules itself after each render; the chain ends only when onStop removes it or the
        // activity is finishing.
        override fun run() {
            if (isFinishing || isDestroyed) return
            afficher()
            principal.postDelayed(this, 2_000L)
        }
    }

    override fun onStop() {
        // Pending timers are cleared while the screen is hidden; onStart posts them again with the
        // remaining time.
        principal.removeCallbacks(devenirLent)
        principal.removeCallbacks(rafraichirIso)
        // After detaching, envoyer may find no bridge and may finish the activity instead of
        // forwarding.
        PremierLancementPont.detacher(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the reads in onCreate.
        outState.putString("code", code)
        outState.putString("probleme", probleme.name)
        outState.putBoolean("enLigne", enLigne)
        outState.putBooleanArray("coches", coches)
        outState.putBoolean("lent", lent)
        outState.putLong("debut", debut)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A model without a back action makes the back key do nothing.
        val retour = modele().retour
        if (retour == null) return
        // Retour sur l'écran compte : confirmation avant de reporter, sauf
        // si l'écran a été ouvert volontairement.
        if (id == PremierEcrans.Id.COMPTE &&
            retour == PremierEcrans.Action.REPORTER &&
            !intent.getBooleanExtra(X_VOLONTAIRE, false)) {
            // Only the negative button sends the back action. The positive button has no listener,
            // so it just closes the dialog.
            val alerte = AlertMolette(this)
                .setTitle(s(this, R.string.premier_retour_titre))
                .setMessage(s(this, R.string.premier_retour_corps))
                .setPositiveButton(s(this, R.string.premier_retour_rester), null)
                .setNegativeButton(s(this, R.string.premier_compte_continuer_sans)) { _, _ -> envoyer(retour) }
                .create()
            // Focus posé sur « Rester » une fois le dialogue affiché.
            alerte.setOnShowListener {
                val bouton = alerte.getButton(AlertDialog.BUTTON_POSITIVE) ?: return@setOnShowListener
                // Posted so focus is requested after layout, and only if the button is on screen.
                bouton.post { if (bouton.isShown) bouton.requestFocusFromTouch() }
            }
            alerte.show()
            return
        }
        envoyer(retour)
    }

    /** L'écran lent n'existe que sur les écrans d'attente. */
    private fun peutEtreLent() = id == PremierEcrans.Id.RETROUVE ||
        id == PremierEcrans.Id.RETROUVE_COCHES || id == PremierEcrans.Id.CHARGEMENT_LISTE

    /**
     * Sets lent once and re-renders; the models for waiting screens take lent as their slow flag.
     */
    private val devenirLent = Runnable {
        lent = true
        afficher()
    }

    // ─── État ───────────────────────────────────────────────────────────

    private fun modele(): PremierEcrans.EcranModele {
        // Builds the model for the current id from intent extras and the mutable fields, so every
        // call reflects the latest majCompte or majCoches data.
        val i = intent
        return when (id) {
            PremierEcrans.Id.COMPTE -> PremierEcrans.compte(tv, enLigne,
                i.getBooleanExtra(X_ENFANT, false),
                i.getBooleanExtra(X_DEJA, false), code, probleme,
                i.getBooleanExtra(X_QR, true), i.getBooleanExtra(X_VOLONTAIRE, false))
            PremierEcrans.Id.AVERTISSEMENT -> PremierEcrans.avertissement()
            PremierEcrans.Id.CONNECTE -> PremierEcrans.connecte(i.getStringExtra(X_IDENTITE) ?: "")
            PremierEcrans.Id.RETROUVE -> PremierEcrans.retrouve(lent)
            PremierEcrans.Id.RETROUVE_COCHES -> PremierEcrans.retrouveCoches(
                coches[0], coches[1], coches[2], lent)
            PremierEcrans.Id.INJOIGNABLE -> PremierEcrans.injoignable()
            PremierEcrans.Id.CHARGEMENT_LISTE -> PremierEcrans.chargementListe(lent)
            PremierEcrans.Id.LISTE_IMPOSSIBLE -> PremierEcrans.listeImpossible()
            // An unknown or missing reason falls back to DONNEES_LOCALES. The single recommended
            // id fills both recommande and the one-item list, which is empty when no id was given.
            PremierEcrans.Id.CHOIX -> PremierEcrans.choix(
                PremierLancement.Decision.Choix(
                    raison = runCatching {
                        PremierLancement.RaisonChoix.valueOf(i.getStringExtra(X_RAISON) ?: "")
                    }.getOrDefault(PremierLancement.RaisonChoix.DONNEES_LOCALES),
                    recommande = i.getStringExtra(X_RECO_ID),
                    listOfNotNull(i.getStringExtra(X_RECO_ID)),
                    focusGarder = i.getBooleanExtra(X_FOCUS_GARDER, false),
                    faireReferencePermis = i.getBooleanExtra(X_REFERENCE, false),
                    mentionIllisible = i.getBooleanExtra(X_ILLISIBLE, false),
                    commencerNouveau = i.getBooleanExtra(X_NOUVEAU, false),
                ),
                i.getIntExtra(X_N_LOCAL, 0), i.getIntExtra(X_N_COMPTE, 0),
                i.getStringExtra(X_RECO_NOM),
            )
            // Every value is read live on each call. That is what lets the 2-second refresh and
            // the network callback show changes.
            PremierEcrans.Id.ISO_SYSTEME -> {
                PremierEcrans.isoSysteme(
                    IsoAssistant.etape(PremierInstallation.stockage(this)),
                    PremierAiguillage.liaison(this),
                    PremierAiguillage.heureLocale(),
                    PremierAiguillage.dateLocale(),
                    PremierAiguillage.fuseau(),
                    IsoMode.textes(this),
                    PremierAiguillage.etatReseauIso(this),
                    PremierAiguillage.verdictHeure(),
                    PremierAiguillage.ecartHeure()?.let { IsoAssistant.ecartLisible(it) } ?: "",
                )
            }
            PremierEcrans.Id.YOUTUBE_APPLICATION ->
                // Sans modèle YouTube, un écran réduit à son titre.
                PremierEcrans.youtubeApplication(
                    runCatching {
                        // An unknown platform name falls back to TV.
                        PremierLancement.Plateforme.valueOf(i.getStringExtra(X_PLATEFORME) ?: "")
                    }.getOrDefault(PremierLancement.Plateforme.TV),
                    i.getBooleanExtra(X_ISO_PUBLIQUE, false),
                    i.getStringExtra(X_CHOISI),
                    (i.getStringArrayExtra(X_INSTALLEES) ?: emptyArray()).toSet(),
                ) ?: PremierEcrans.EcranModele(id, PremierTextes.t("premier_yt_titre"))
        }
    }

    private fun afficher() {
        // Handler posts can arrive after finish, so every render path starts with this guard.
        if (isFinishing || isDestroyed) return
        // Étape système déjà terminée : on ferme sans rien envoyer.
        if (id == PremierEcrans.Id.ISO_SYSTEME &&
            IsoAssistant.etape(PremierInstallation.stockage(this)) ==
            IsoAssistant.EtapeSysteme.FAIT) {
            // finish() is called without sending any action.
            finish()
            return
        }
        if (id == PremierEcrans.Id.ISO_SYSTEME) {
            val systeme = IsoAssistant.etape(PremierInstallation.stockage(this))
            // Réseau valide : on le signale à l'hôte au lieu d'afficher.
            if (systeme == IsoAssistant.EtapeSysteme.RESEAU &&
                PremierAiguillage.reseauValide(this)
            ) {
                // The host is told instead of the screen being rendered. If no bridge is attached,
                // nothing happens and nothing is drawn.
                PremierLancementPont.actions?.onAction(id, PremierEcrans.Action.RESEAU_PRET)
                return
            }
            // Heure pas encore relevée : on relance la vérification.
            if (systeme == IsoAssistant.EtapeSysteme.HEURE &&
                PremierAiguillage.ecartHeure() == null) PremierAiguillage.verifierHeure()
        }
        val modele = modele()
        if (id == PremierEcrans.Id.ISO_SYSTEME) {
            // Signature inchangée : pas de reconstruction, le focus reste en place.
            val sig = "${modele.titre}|${modele.phrases.joinToString("|")}|${modele.message}|" +
                modele.boutons.joinToString(",") { "${it.libelle}${it.actif}" }
            if (sig == derniereSig) return
            derniereSig = sig
        }
        // A YouTube model with no buttons closes the screen.
        if (id == PremierEcrans.Id.YOUTUBE_APPLICATION && modele.boutons.isEmpty()) {
            // Aucun bouton : rien à proposer, l'écran se ferme.
            finish()
            return
        }
        // Mémoriser l'action focalisée avant la reconstruction pour y revenir ensuite.
        val gardee = (window.decorView.findFocus()?.tag as? PremierEcrans.Action)
        val vue = PremierEcranVue.construire(this, modele, tv) { envoyer(it) }
        // After the new layout is set, focus goes to the view for the kept action if it still
        // exists, otherwise to the view's default. The request is posted so it runs after layout.
        setContentView(vue.racine)
        (gardee?.let { PremierEcranVue.trouver(vue.racine, it) } ?: vue.focus)?.let { cible ->
            cible.post { if (!isFinishing) cible.requestFocus() }
        }
    }

    /**
     * Every button press and back action goes through here.
     */
    private fun envoyer(action: PremierEcrans.Action) {
        // Copier = action locale : l'écran reste, le code va au presse-papiers.
        if (action == PremierEcrans.Action.COPIER_CODE) {
            // Clipboard errors are swallowed. The copy action is still forwarded to the host below
            // when a bridge is attached.
            code?.let { try {
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("Code Google", it))
            } catch (e: Exception) {
            } }
        }
        val pont = PremierLancementPont.actions
        // With no host attached, any action other than copy ends the screen; copy leaves it open.
        if (pont == null) {
            if (action != PremierEcrans.Action.COPIER_CODE) finish()
            return
        }
        pont.onAction(id, action)
    }

    /** Met à jour le code, le problème et l'état en ligne du compte ;
     *  réaffiche sur l'écran compte. */
    internal fun majCompte(c: String?, p: PremierEcrans.ProblemeCompte, ligne: Boolean?) {
        // A null ligne keeps the current online state. Other screens only store the values, which
        // are used if the activity later shows the account screen.
        code = c
        probleme = p
        ligne?.let { enLigne = it }
        if (id == PremierEcrans.Id.COMPTE) afficher()
    }

    /** Relit l'étape système tout de suite. */
    internal fun rafraichir() {
        // Lets the host force an immediate re-read instead of waiting for the 2-second tick.
        if (id == PremierEcrans.Id.ISO_SYSTEME) afficher()
    }

    internal fun majCoches(p: Boolean, l: Boolean, g: Boolean) {
        // A new array is built each time, so the saved state sees the latest flags.
        coches = booleanArrayOf(p, l, g)
        if (id == PremierEcrans.Id.RETROUVE_COCHES) afficher()
    }

    companion object {
        /**
         * Extra keys shared by the factories, onCreate and modele(); a factory and its reader must
         * use the same key.
         */
        private const val X_ID = "pl.id"
        private const val X_CODE = "pl.code"
        private const val X_EN_LIGNE = "pl.enLigne"
        private const val X_ENFANT = "pl.enfant"
        private const val X_DEJA = "pl.deja"
        private const val X_QR = "pl.qr"
        private const val X_VOLONTAIRE = "pl.volontaire"
        private const val X_IDENTITE = "pl.identite"
        private const val X_RAISON = "pl.raison"
        private const val X_RECO_ID = "pl.recoId"
        private const val X_RECO_NOM = "pl.recoNom"
        private const val X_FOCUS_GARDER = "pl.focusGarder"
        private const val X_REFERENCE = "pl.reference"
        private const val X_ILLISIBLE = "pl.illisible"
        private const val X_NOUVEAU = "pl.nouveau"
        private const val X_N_LOCAL = "pl.nLocal"
        private const val X_N_COMPTE = "pl.nCompte"
        private const val X_PLATEFORME = "pl.plateforme"
        private const val X_ISO_PUBLIQUE = "pl.isoPublique"
        private const val X_CHOISI = "pl.choisi"
        private const val X_INSTALLEES = "pl.installees"
        private const val X_TACTILE = "tactile"

        /**
         * Every factory starts from this intent, so X_ID is always set with the enum's name.
         */
        private fun base(c: Context, e: PremierEcrans.Id) =
            Intent(c, PremierLancementActivity::class.java).putExtra(X_ID, e.name)

        /**
         * The defaults match the fallbacks in modele(): QR on, not voluntary, not already
         * connected.
         */
        fun compte(
            c: Context,
            enLigne: Boolean,
            enfant: Boolean,
            dejaConnecte: Boolean = false,
            code: String? = null,
            qrDisponible: Boolean = true,
            volontaire: Boolean = false,
        ) = base(c, PremierEcrans.Id.COMPTE)
            .putExtra(X_EN_LIGNE, enLigne)
            .putExtra(X_ENFANT, enfant)
            .putExtra(X_DEJA, dejaConnecte)
            .putExtra(X_CODE, code)
            .putExtra(X_QR, qrDisponible)
            .putExtra(X_VOLONTAIRE, volontaire)

        /**
         * Screens without data need only the id extra.
         */
        fun systeme(c: Context) = base(c, PremierEcrans.Id.ISO_SYSTEME)
        fun avertissement(c: Context) = base(c, PremierEcrans.Id.AVERTISSEMENT)
        fun connecte(c: Context, identite: String) =
            base(c, PremierEcrans.Id.CONNECTE).putExtra(X_IDENTITE, identite)
        fun retrouve(c: Context) = base(c, PremierEcrans.Id.RETROUVE)
        fun retrouveCoches(c: Context) = base(c, PremierEcrans.Id.RETROUVE_COCHES)
        fun injoignable(c: Context) = base(c, PremierEcrans.Id.INJOIGNABLE)
        fun chargementListe(c: Context) = base(c, PremierEcrans.Id.CHARGEMENT_LISTE)
        fun listeImpossible(c: Context) = base(c, PremierEcrans.Id.LISTE_IMPOSSIBLE)

        /**
         * The decision is flattened into separate extras. modele() rebuilds a Choix from them,
         * with d.recommande used both as recommande and as its single list entry.
         */
        fun choix(
            c: Context,
            d: PremierLancement.Decision.Choix,
            nLocal: Int,
            nCompte: Int,
            // Nom de la liste recommandée, facultatif.
            recommandeNom: String? = null,
        ) = base(c, PremierEcrans.Id.CHOIX)
            .putExtra(X_RAISON, d.raison.name)
            .putExtra(X_RECO_ID, d.recommande)
            .putExtra(X_RECO_NOM, recommandeNom)
            .putExtra(X_FOCUS_GARDER, d.focusGarder)
            .putExtra(X_REFERENCE, d.faireReferencePermis)
            .putExtra(X_ILLISIBLE, d.mentionIllisible)
            .putExtra(X_NOUVEAU, d.commencerNouveau)
            .putExtra(X_N_LOCAL, nLocal)
            .putExtra(X_N_COMPTE, nCompte)

        /** Écran YouTube : [choisi] = l'application désignée ;
         *  [installees] = les applications installées. */
        fun youtube(
            c: Context,
            p: PremierLancement.Plateforme,
            isoPublique: Boolean,
            choisi: String?,
            installees: Set<String>,
        ) = base(c, PremierEcrans.Id.YOUTUBE_APPLICATION)
            .putExtra(X_PLATEFORME, p.name)
            .putExtra(X_ISO_PUBLIQUE, isoPublique)
            .putExtra(X_CHOISI, choisi)
            .putExtra(X_INSTALLEES, installees.toTypedArray())
    }
}
