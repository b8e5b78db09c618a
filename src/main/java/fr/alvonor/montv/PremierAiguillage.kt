/*
 * Connects the first-launch engine PremierLancement to the real device. It gathers live facts
 * (network, clock offset, account, profiles, markers, stored preferences) into a Faits value,
 * evaluates them into an Etat, and aiguiller opens the screen for that state. Screen buttons come
 * back through onAction, which installer registers on PremierLancementPont; installer must run
 * first, since ctx is null until then. Sign-in, Drive linking, adoption, principal publication and
 * reception run on worker threads and post their outcome to the main-thread handler ui, each
 * guarded by a JetonAnnulation. avancer cancels the sign-in and link tokens, closes the flow
 * screen and brings MainActivity back, while the two-second probe sondeCourante watches COMPTE,
 * RECEPTION and ATTENTE and calls avancer once the evaluated state changes.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import fr.alvonor.montv.PremierLancement.Decision
import fr.alvonor.montv.PremierLancement.Etat
import fr.alvonor.montv.PremierLancement.Faits
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

/**
 * Le raccordement du premier lancement.
 *
 * Toute la logique vit dans `PremierLancement` ; ce fichier ne fait que lui
 * donner les faits réels, exécuter ses décisions, et tenir les observateurs
 * vivants pour que les cases se cochent toutes seules.
 */
object PremierAiguillage : PremierLancementActions {

    const val ISO_PUBLIQUE = false

    /**
     * Endpoint asked by verifierHeure with a HEAD request that does not follow redirects; only the
     * Date header of its reply is used.
     */
    private const val URL_HEURE = "https://horloge.example/"
    /** Codes de requête des écrans contenu et goûts. */
    const val REQ_CONTENU = 51
    /**
     * surResultat switches on these two values only; any other request code makes it return false,
     * so the caller keeps handling that result itself.
     */
    const val REQ_GOUTS = 52

    // jetons
    @Volatile private var ctx: Context? = null
    /**
     * Device code shown on the COMPTE screen. It is null while none is known, after an error, and
     * from the start of each new request until the worker posts the new one.
     */
    @Volatile private var codeCourant: String? = null
    /**
     * Last account problem sent to the COMPTE screen; demarrerConnexion and connexionVolontaire
     * reset it to AUCUN, and erreurCompte sets it.
     */
    @Volatile private var probleme: PremierEcrans.ProblemeCompte = PremierEcrans.ProblemeCompte.AUCUN
    /**
     * State the probe is watching (COMPTE, RECEPTION or ATTENTE). Setting it to null stops
     * sondeCourante at its next tick. lancerReception's callback also reads it to accept a
     * finished pass.
     */
    @Volatile private var surveille: Etat? = null
    /**
     * Stops a second concurrent lancerLiaison. The run clears it on the main thread only if its
     * token was not cancelled; avancer clears it when it cancels the link.
     */
    @Volatile private var liaisonEnCours = false
    @Volatile private var adoptionEnCours = false
    /**
     * Makes terminerReception act once per reception; lancerReception sets it back to false before
     * each new pass.
     */
    @Volatile private var receptionTerminee = false
    /**
     * Last INTERNET capability reported by the default-network callback. While it is still null,
     * enLigne falls back to a direct query, or to true on the main thread.
     */
    @Volatile var reseauConnu: Boolean? = null   // suivi par callback
    /**
     * Set before the callback registration is attempted and reset if registration throws, so the
     * next enLigne call tries again.
     */
    @Volatile private var reseauSuivi = false
    @Volatile private var reseauPerdu = false   // depuis onLost, jusqu'au retour validé
    /**
     * Set when the content or tastes screen comes back without a validated marker, or when
     * validation throws; faits passes it to the engine as reportMemoire.
     */
    @Volatile private var contenuEchec = false
    /**
     * Lets listeImpossible open its screen at most once for the life of the process.
     */
    @Volatile private var listeImpossibleMontree = false
    /**
     * Set by CONTINUER on any screen other than ISO_SYSTEME, CONNECTE and RETROUVE; faits then
     * counts the reception as done even without a complete pass.
     */
    @Volatile private var receptionIgnoree = false
    /**
     * Choice shown on the CHOIX screen; RECUPERER adopts its recommended profile id, and nothing
     * happens if this is null.
     */
    @Volatile private var choixCourant: Decision.Choix? = null
    /**
     * Discovery that came with the last decision applied by appliquer; it is null when no Drive
     * content was found.
     */
    @Volatile private var decouverte: Sync.Decouverte? = null
    /**
     * True while the no-account warning is open; faits sends it as avertOuvert, and REVENIR and
     * PASSER_SANS_COMPTE set it back to false.
     */
    @Volatile private var avertOuvert = false
    @Volatile private var ytReprise: (() -> Unit)? = null   // lecture à reprendre après la question YouTube
    /**
     * Once set, demandeQui returns false, so the who-is-watching question does not come first
     * again in this process.
     */
    internal var quiMontre = false

    /** Une semaine, en millisecondes : durée de validité d'un refus YouTube. */
    private const val SEMAINE_MS = 7L * 24 * 3600 * 1000
    /**
     * Cancellation token of the device-code sign-in. Each start cancels the previous token before
     * making its own, and avancer replaces it.
     */
    private var annulConnexion = JetonAnnulation()
    /**
     * Same scheme for the Drive link; publierPrincipal reuses the current link token, so
     * cancelling the link also drops its result.
     */
    private var annulLiaison = JetonAnnulation()
    /**
     * Main-thread handler: worker results, the probe, delayed continuations and every screen
     * change go through it, so they run in posting order.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Dernier affichage de la ligne du compte, pour ne parler que s'il a changé. */
    private var ligneAffichee = true

    /** Tentatives de publication du principal (une seule reprise). */
    private var principalReessais = 0
    /** Renouvellements automatiques du code expiré. */
    private var renouvellements = 0

    // ─── brancher ─────────────────────────────────────────────────────────────
    fun installer(c: Context) {
        // Only the application context is kept: this singleton outlives every screen, and
        // remplacer and onAction start activities from it.
        ctx = c.applicationContext
        // From this point, buttons on the flow screens are delivered to onAction.
        PremierLancementPont.actions = this
        PremierTextes.source = textesCourants(c)
    }

    /** Suivi du premier plan : compteur d'activités démarrées. */
    private val activitesDemarrees = AtomicInteger(0)
    fun activiteDemarree() { activitesDemarrees.incrementAndGet() }
    /**
     * More stops than starts cannot leave the counter negative: it is set back to zero.
     */
    fun activiteArretee() { if (activitesDemarrees.decrementAndGet() < 0) activitesDemarrees.set(0) }
    /**
     * avancer only brings the home screen back while this is true; in the background it just
     * closes the flow.
     */
    fun auPremierPlan(): Boolean = activitesDemarrees.get() > 0

    private fun app(c: Context) = c.applicationContext

    /**
     * Les textes dans la langue d'affichage : la configuration système du moment,
     * enveloppée par LangueApp.
     */
    fun textesCourants(c: Context): Textes {
        val a = app(c)
        return Textes { code, args ->
            val base = try { a.createConfigurationContext(Resources.getSystem().configuration) } catch (_: Throwable) { a }
            ResTextes(LangueApp.envelopper(base)).texte(code, args)
        }
    }

    /**
     * Device preferences holding the gd* keys read throughout this object (gdPcYt, gdPcYtRefus,
     * gdPcRecep, gdUid…); the writes made here go through PremierInstallation.stockage.
     */
    fun appareil(c: Context) = app(c).getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)

    private fun etape(c: Context) = PremierInstallation.etape(c)

    // ─── les faits réels ──────────────────────────────────────────────────────
    private fun suivreReseau(c: Context) {
        // At most one default-network callback is registered per process, unless registration
        // failed.
        if (reseauSuivi) return
        reseauSuivi = true
        try {
            val cm = app(c).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, cap: NetworkCapabilities) {
                    // Updated from the connectivity callback thread, which is why the fields it
                    // touches are @Volatile.
                    reseauConnu = cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // Le réseau revenu et validé : les mises à jour du système sont vérifiées (MajIsoRegles.Cause.RESEAU).
                    if (reseauPerdu && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        reseauPerdu = false; MajIsoMoteur.declencher(app(c), MajIsoRegles.Cause.RESEAU) }
                }
                // The loss is remembered, so the next validated network starts the system update
                // check once and then clears the flag.
                override fun onLost(n: Network) { reseauConnu = false; reseauPerdu = true }
            })
        } catch (_: Throwable) { reseauSuivi = false }   // retentera au prochain contrôle
    }

    fun enLigne(c: Context): Boolean {
        suivreReseau(c)
        // Once the callback has reported, its value decides, including false after onLost.
        reseauConnu?.let { return it }
        // Sur le thread principal, sans état connu : on suppose en ligne.
        if (Looper.myLooper() == Looper.getMainLooper()) return true
        // Off the main thread with no callback value yet, the active network is queried directly;
        // a missing capability set counts as offline.
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cap = cm.getNetworkCapabilities(cm.activeNetwork)
            cap?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (_: Throwable) { true }   // on laisse passer : mieux qu'un faux blocage
    }

    /** Internet validé par le système (INTERNET + VALIDATED). */
    fun reseauValide(c: Context): Boolean = try {
        // Unlike enLigne, this ignores the callback cache and also requires VALIDATED, so a
        // network the system has not checked returns false.
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cap = cm.getNetworkCapabilities(cm.activeNetwork)
        cap != null &&
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Throwable) { false }

    /**
     * Présence de matériel réseau (distincte de l'internet validé) : fonctions
     * système déclarées et noms des interfaces. En cas d'erreur, on suppose
     * qu'il y en a.
     */
    fun materielReseau(c: Context): Boolean = try {
        val pm = c.packageManager
        val interfaces = ArrayList<String>()
        // Failures while listing interfaces are swallowed: IsoAssistant then gets an empty name
        // list along with the three feature flags.
        try {
            val liste = NetworkInterface.getNetworkInterfaces()
            while (liste != null && liste.hasMoreElements()) interfaces.add(liste.nextElement().name)
        } catch (_: Throwable) {}
        IsoAssistant.materielReseau(
            pm.hasSystemFeature(PackageManager.FEATURE_WIFI),
            pm.hasSystemFeature(PackageManager.FEATURE_ETHERNET),
            pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
            interfaces,
        )
    } catch (_: Throwable) { true }

    /** L'état réseau tel que l'étape le voit. */
    fun etatReseauIso(c: Context): IsoAssistant.EtatReseau {
        val valide = reseauValide(c)
        // Hardware is only probed when the network is not validated, because a validated network
        // already implies hardware.
        return IsoAssistant.etatReseau(valide, if (valide) true else materielReseau(c))
    }

    /** Écart d'horloge mesuré via l'en-tête Date d'un HEAD (null = inconnu). */
    @Volatile private var ecartHeureMs: Long? = null

    /** Dernier écart mesuré (null = inconnu). */
    fun ecartHeure(): Long? = ecartHeureMs

    /** Le verdict de l'écran. */
    fun verdictHeure(): IsoAssistant.VerdictHeure = IsoAssistant.verdictHeure(ecartHeureMs)

    @Volatile private var verifHeureEnCours = false

    /**
     * Mesure l'écart d'horloge contre le serveur, en arrière-plan : seul l'en-tête
     * Date de la réponse est lu.
     */
    fun verifierHeure() {
        // Only one measurement runs at a time; a call made during a run is ignored, not queued.
        if (verifHeureEnCours) return
        verifHeureEnCours = true
        Thread {
            val ecart: Long? =
                try {
                    val conn = URL(URL_HEURE).openConnection() as HttpURLConnection
                    // Six-second connect and read limits keep a stalled server from holding
                    // verifHeureEnCours for long.
                    conn.requestMethod = "HEAD" ; conn.connectTimeout = 6000 ; conn.readTimeout = 6000
                    conn.instanceFollowRedirects = false
                    try {
                        val avant = System.currentTimeMillis()
                        conn.responseCode   // déclenche l'échange
                        // 0L is returned when the header is missing or unreadable, which gives a
                        // null offset. Example: sent at 10 000 ms, answered at 10 400 ms, server
                        // Date 9 000 ms gives a midpoint of 10 200 and an offset of +1 200 ms (our
                        // clock ahead). The header has one-second precision.
                        val serveur = conn.getHeaderFieldDate("Date", 0L)
                        // écart = notre horloge au milieu de l'échange, moins celle du serveur
                        if (serveur > 0) (avant + System.currentTimeMillis()) / 2 - serveur else null
                    } finally { conn.disconnect() }
                } catch (_: Throwable) { null }
            // Any failure (timeout, no network, no header) stores null and so erases the previous
            // measurement.
            ecartHeureMs = ecart; verifHeureEnCours = false
            // L'écran affiché se met à jour avec la nouvelle mesure.
            Handler(Looper.getMainLooper()).post { PremierLancementPont.rafraichir() }
        }.start()
    }

    /** Active l'heure et le fuseau automatiques du système. Vrai si le réglage a accepté. */
    fun activerHeureAuto(c: Context): Boolean = try {
        // Writing Settings.Global needs a system-level permission; without it putInt throws, false
        // is returned, and HEURE_AUTO opens the date settings instead.
        Settings.Global.putInt(c.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(c.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        true
    } catch (_: Throwable) { false }

    /** Le mode de liaison au réseau actif. */
    fun liaison(c: Context): IsoAssistant.Liaison = try {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cap = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            // Ethernet is checked before Wi-Fi, so a network with both transports reports CABLE;
            // errors give AUTRE, not AUCUNE.
            cap == null || !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> IsoAssistant.Liaison.AUCUNE
            cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> IsoAssistant.Liaison.CABLE
            cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> IsoAssistant.Liaison.WIFI
            else -> IsoAssistant.Liaison.AUTRE
        }
    } catch (_: Throwable) { IsoAssistant.Liaison.AUTRE }

    /** La langue du système, nommée dans sa propre langue. */
    fun langueSysteme(): String = try { Locale.getDefault().getDisplayName(Locale.getDefault())
        .replaceFirstChar { it.uppercase() } } catch (_: Throwable) { "" }

    /** L'heure et la date du système, au format local. */
    fun heureLocale(): String = try {
        // Like the neighbouring getters, these return an empty string on failure instead of
        // throwing into the screen.
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
    } catch (_: Throwable) { "" }
    fun dateLocale(): String = try {
        DateFormat.getDateInstance(DateFormat.LONG).format(Date())
    } catch (_: Throwable) { "" }

    /** Le fuseau du système. */
    fun fuseau(): String = try { TimeZone.getDefault().id } catch (_: Throwable) { "" }

    /** "Qui regarde ?" peut-il passer en premier (migration faite, plusieurs profils) ? */
    private fun demandeQui(c: Context): Boolean {
        // The question is asked only once per process, and only after profile migration.
        if (quiMontre) return false
        if (!Profils.migre(c)) return false
        val ap = appareil(c)
        // One-shot flag: it is removed here, skips the question once and marks it as shown.
        if (ap.getBoolean("profilSansDemande", false)) {
            ap.edit().remove("profilSansDemande").apply(); quiMontre = true; return false
        }
        // With a single profile there is no one to choose, so the question is not asked.
        return Profils.liste(c).size > 1
    }

    /**
     * Every fact is read fresh on each call. Only the network callback value, the clock offset and
     * the flags of this object carry over between calls.
     */
    fun faits(c: Context): Faits {
        val a = app(c)
        val e = etape(a); val ap = appareil(a)
        // An error while reading the account counts as not connected; the same fallback is used
        // for YouTube below.
        val sync = runCatching { Sync.connecte(a) }.getOrDefault(false)
        val plateforme = PremierInstallation.plateforme(a)
        val actif = Profils.actifId(a); val enfant = Profils.enfantActif(a)
        val ligne = enLigne(a)
        // Unreadable markers fall back to a default marker set instead of failing the evaluation.
        val marques = try { Store.marqueurs(a) } catch (_: Throwable) { ParcoursMarqueurs.M() }
        // A refusal less than a week old counts as YouTube handled. Example: refused three days
        // ago gives 259 200 000 ms < 604 800 000, so ytDansProfil is true even with no connected
        // account.
        val refusYtSemaine = ap.getString("gdPcYtRefus", null)?.toLongOrNull()
            ?.let { System.currentTimeMillis() - it < SEMAINE_MS } == true

        // Les faits propres à l'appareil d'abord, puis ceux lus ici par-dessus.
        val base = e.faitsAppareil(Faits(connecte = sync))
        val systeme = IsoMode.systemeAFaire(a)
        val modeEssai = Profils.modeEssai(a)
        val testeur = Profils.estTest(actif)
        val qui = demandeQui(a)
        val verrouille = Verrou.requis(a)
        // The confirmation flag is only taken into account while an account is connected.
        val aConfirmer = sync && ap.getBoolean("gdAConfirmer", false)
        // A reception skipped with CONTINUER counts the same as a complete pass.
        val receptionFaite = Sync.passageCompletReussi(a) || receptionIgnoree
        val disponible = Sync.disponible()
        val fraiche = PremierInstallation.fraiche(a)
        val avert = avertOuvert
        val listePresente = Store.sources(a).isNotEmpty()
        val ytConnecte = runCatching { YtAccount.connected(a) }.getOrDefault(false)

        // The fields set here override what faitsAppareil put in base. reseauIso mirrors enLigne.
        return base.copy(
            plateforme = plateforme,
            systemeAFaire = systeme,
            enfant = enfant,
            essai = modeEssai,
            profilTest = testeur,
            demandeQui = qui,
            verrouRequis = verrouille,
            aConfirmer = aConfirmer,
            syncLastProfil = receptionFaite,
            clientGoogle = disponible,
            fraiche = fraiche,
            enLigne = ligne,
            reseauIso = ligne,
            avertOuvert = avert,
            listeLocale = listePresente,
            ytDansProfil = ytConnecte || refusYtSemaine,
            ytPlayerChoisi = PremierLancement.ytPlayerEffectif(ap.getString("gdPcYt", null)) != null,
            homeReady = HomeKeeper.serviceOn(a),
            contenuFait = marques.contenuFait,
            goutsFait = marques.goutsFaits,
            reportMemoire = contenuEchec,
        )
    }

    /**
     * Each call rereads every fact; the probe calls this every two seconds.
     */
    fun etat(c: Context): Etat = PremierLancement.evaluer(faits(c))

    // ─── aiguiller l'écran d'accueil ──────────────────────────────────────────
    /** Vrai = un écran du parcours prend la main (l'accueil ne s'installe pas). */
    fun aiguiller(a: Activity): Boolean {
        val c: Context = a
        val c2 = app(c)
        // Facts and state are computed once here, and every branch below works from this snapshot.
        val f = faits(c2)
        val et = PremierLancement.evaluer(f)
        val epp = etape(c2)
        // The step only follows states that belong to the flow; other states leave it unchanged.
        if (et.duParcours) { epp.entrerEtat(et) }   // l'étape suit le moteur
        Sync.marquerParcours(et.duParcours)
        // Any earlier watch is dropped; only COMPTE, RECEPTION and ATTENTE set a new one below.
        surveille = null

        when (et) {
            Etat.PRET, Etat.PRET_SANS_LISTE -> {
                // Reaching home closes both the step and the system assistant, and false lets the
                // caller install its home screen.
                epp.accueilAtteint()
                IsoMode.terminerAssistant(c2)
                return false
            }

            Etat.SYSTEME -> ouvrir(a, PremierLancementActivity.systeme(c))

            Etat.COMPTE -> {
                val enl = f.enLigne
                ouvrir(a, PremierLancementActivity.compte(c, enl, f.enfant, false, codeCourant, qrDisponible(c2)))
                // ligneAffichee records the connectivity the screen opened with, so the probe only
                // pushes an update when it changes.
                surveille = Etat.COMPTE; ligneAffichee = enl; sonde()
            }

            Etat.COMPTE_AVERT -> ouvrir(a, PremierLancementActivity.avertissement(c))

            Etat.IDENTITE -> {
                ouvrir(a, PremierLancementActivity.connecte(c, identite(c2)))
                // Four seconds later, if the state is still IDENTITE, the flow moves on as if
                // continue had been pressed.
                continuerApres(Etat.IDENTITE, 4000)   // laisse lire, puis continue seul
            }
            Etat.LIAISON -> {
                ouvrir(a, PremierLancementActivity.retrouve(c))
                // If a link is already running, lancerLiaison returns at once and that run's
                // result is what replaces this screen.
                lancerLiaison(c2)
            }
            Etat.ADOPTION -> {
                ouvrir(a, PremierLancementActivity.retrouveCoches(c))
                // finirAdoption resumes an unfinished takeover or completes the adoption.
                finirAdoption(c2)
            }

            Etat.RECEPTION -> {
                ouvrir(a, PremierLancementActivity.retrouveCoches(c))
                surveille = Etat.RECEPTION
                // The pass callback can end the reception on its own; the probe started next is
                // the fallback and also logs progress.
                lancerReception(c2)
                sonde()
            }
            Etat.ATTENTE -> {
                ouvrir(a, PremierLancementActivity.chargementListe(c))
                surveille = Etat.ATTENTE; sonde()
            }

            Etat.LISTE -> {
                // add tells the setup screen whether sources already exist.
                a.startActivity(Intent(c, SetupActivity::class.java)
                    .putExtra("add", Store.sources(c2).isNotEmpty())
                    .putExtra("premier", true))
            }
            Etat.QUI -> {
                quiMontre = true
                // The profile screen may need the catalog; it is loaded here if not ready, with no
                // completion action.
                if (!Catalog.ready) Catalog.load(c2, prefLangue = null) { }
                a.startActivity(Intent(c, ProfilsActivity::class.java).putExtra("mode", "choix"))
            }
            Etat.CODE_PROFIL -> a.startActivity(Intent(c, VerrouActivity::class.java).putExtra("porte", true))
            Etat.YOUTUBE -> {
                ytReprise = null   // passage de l'assistant : aucune lecture à reprendre
                ouvrir(a, PremierLancementActivity.youtube(c, f.plateforme, false,
                    appareil(c2).getString("gdPcYt", null), ytInstallees(a)))
            }

            Etat.ACCUEIL_TV -> {
                // The recommendation is recorded before the dialog; a failing dialog is ignored,
                // and false still lets home install.
                PremierInstallation.stockage(c2).commit(mapOf("gdPcAccueil" to "1"))
                runCatching { HomeSetup.show(a, PremierTextes.t("premier_accueil_recommande")) }
                return false
            }

            // Le résultat revient par onActivityResult (voir surResultat).
            Etat.CONTENU -> {
                // The result comes back through the host activity's onActivityResult, which must
                // pass it to surResultat with the same request code.
                a.startActivityForResult(Intent(c, ContentActivity::class.java)
                    .putExtra("onboarding", true).putExtra("kind", "LIVE"), REQ_CONTENU)
            }
            Etat.GOUTS -> {
                a.startActivityForResult(Intent(c, TasteActivity::class.java)
                    .putExtra("court", true), REQ_GOUTS)
            }

            // rien à ouvrir ici
            Etat.PHRASE, Etat.PRINCIPAL, Etat.CHOIX -> return false

            else -> {}
        }
        return true   // l'accueil ne s'installe pas : un écran du parcours est ouvert
    }

    /** Retour des écrans contenu et goûts. */
    fun surResultat(a: Activity, req: Int, res: Int): Boolean {
        val c = app(a)
        when (req) {
            // A result other than OK, a marker that fails to validate, or an exception sets
            // contenuEchec. The Boolean only tells whether the request code was handled without
            // throwing.
            REQ_CONTENU -> return try {
                if (res == Activity.RESULT_OK) {
                    // The marker kind depends on whether an account is connected when the screen
                    // returns.
                    val quoi = if (Sync.connecte(c)) ParcoursMarqueurs.Quoi.CONTENU
                        else ParcoursMarqueurs.Quoi.CONTENU_LOCAL
                    if (!Store.validerParcours(c, quoi)) contenuEchec = true
                } else { contenuEchec = true }
                true
            } catch (_: Throwable) { contenuEchec = true; false }
            REQ_GOUTS -> return try {
                // For tastes, cancelling is not a failure: it records GOUTS_PASSES.
                val quoi = if (res == Activity.RESULT_OK)
                    ParcoursMarqueurs.Quoi.GOUTS else ParcoursMarqueurs.Quoi.GOUTS_PASSES
                if (!Store.validerParcours(c, quoi)) contenuEchec = true
                true
            } catch (_: Throwable) { contenuEchec = true; false }
        }
        // Unknown request codes are left to the caller.
        return false
    }

    // ─── ce qu'un compte dessine ──────────────────────────────────────────────
    /** Le QR ne s'affiche que sur une télé. */
    private fun qrDisponible(c: Context): Boolean = Device.isTv(c)

    /** Ce que le compte associé affiche : prénom et adresse, puis l'avertissement éventuel. */
    private fun identite(c: Context): String {
        val ap = appareil(c)
        // Un cache illisible ne doit jamais bloquer l'ouverture.
        val mail = try { ap.getString("gdMail", null) } catch (_: Throwable) { null }
        val prenom = try { ap.getString("gdPrenom", null) } catch (_: Throwable) { null }
        // Blank parts are dropped. With both present, the result is the first name, then " · ",
        // then the mail; with neither, it is an empty string.
        val base = listOf(prenom, mail).filter { !it.isNullOrBlank() }.joinToString(" · ")
        // When the link went to another account, a second line explains it.
        return if (Sync.connexionAutreCompte())
            base + "\n" + PremierTextes.t("premier_identite_autre_compte") else base
    }

    /** Lecteurs YouTube installés. */
    private fun ytInstallees(a: Activity): Set<String> {
        val ys = HashSet<String>()
        try {
            val pm = a.packageManager
            // Any of the listed packages marks the official player as present; the set only ever
            // holds "officiel" and "smarttube".
            for (p in Actions.YOUTUBE_PKGS + listOf("com.google.android.youtube")) {
                try { pm.getPackageInfo(p, 0); ys.add("officiel") } catch (_: Exception) {}
            }
            if (Actions.smartTubePackage(a) != null) ys.add("smarttube")
        } catch (_: Throwable) {}
        return ys
    }

    private fun ouvrir(a: Activity, i: Intent) { a.startActivity(i) }

    /** Remplace l'écran du parcours affiché (ou ouvre l'écran dans une nouvelle tâche). */
    private fun remplacer(i: Intent) {
        // Posted so that workers can call it. With a flow screen open, the new screen starts from
        // it and the old one finishes; otherwise it opens from the application context, which
        // needs FLAG_ACTIVITY_NEW_TASK.
        ui.post {
            val activite = PremierLancementPont.activite()
            // Before installer has run there is no context and the request is dropped.
            val c = ctx ?: return@post
            try {
                if (activite != null) {
                    activite.startActivity(i)
                    activite.finish()
                } else {
                    c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (_: Throwable) {}
        }
    }

    // ─── rebâtir ──────────────────────────────────────────────────────────────
    /** Finir, c'est revenir à l'accueil (seulement au premier plan). */
    fun avancer(c: Context) {
        val c2 = app(c)
        // Everything runs on the main thread, so it comes after results that workers have already
        // posted.
        ui.post {
            surveille = null
            // Cancelling and then replacing the tokens makes late results from old workers see
            // annulee() and drop themselves.
            annulConnexion.annuler(); annulConnexion = JetonAnnulation()
            annulLiaison.annuler(); annulLiaison = JetonAnnulation(); liaisonEnCours = false
            PremierLancementPont.fermer()
            if (!auPremierPlan()) {
                // En arrière-plan : l'accueil reviendra au prochain retour au premier plan.
                Log.i("MonTVDiag", "Aiguillage : application en arriere-plan, accueil non relance (reprise au prochain retour)")
                return@post
            }
            try {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead
                // of stacking another one.
                c2.startActivity(Intent(c2, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            } catch (_: Throwable) {}
        }
    }

    /** Relance la sonde des écrans surveillés. */
    private fun sonde() {
        // Resets the no-screen count and the log dedup, then removes any pending tick before
        // posting one, so a single probe chain runs.
        sondeSansEcran = 0
        derniereLigneSonde = null   // la trace repart à chaque reprise de surveillance
        ui.removeCallbacks(sondeCourante)
        ui.postDelayed(sondeCourante, 2_000)
    }
    private fun continuerApres(e: Etat, ms: Long) {
        // Called only for IDENTITE; the check below makes a state change or an evaluation error
        // cancel the automatic step.
        ui.postDelayed({
            // Si l'état n'a pas changé entre-temps, on continue comme sur un clic.
            val c = ctx ?: return@postDelayed
            val ecran = PremierLancementPont.activite() != null
            // An error during evaluation counts as a changed state, so nothing happens.
            val tient = runCatching { etat(c) == e }.getOrDefault(false)
            Log.i("MonTVDiag", "Connecte : continuer-auto ecran=" + ecran + " etat=" + tient)
            if (tient) onAction(PremierEcrans.Id.CONNECTE, PremierEcrans.Action.CONTINUER)
        }, ms)
    }
    private var sondeSansEcran = 0   // nombre de ticks consécutifs sans écran du parcours
    private var derniereLigneSonde: String? = null   // dédoublonne la trace de sonde (une ligne par changement)
    private val sondeCourante = object : Runnable {
        override fun run() {
            // The chain ends without reposting when installer has not run or nothing is watched.
            val c = ctx ?: return; val e = surveille ?: return
            val ecran = PremierLancementPont.activite() != null
            if (ecran) sondeSansEcran = 0 else sondeSansEcran++
            // Sans écran du parcours, la surveillance s'arrête après un nombre de
            // ticks ; la réception reste surveillée plus longtemps, sans écran.
            if (!ecran) {
                // At two seconds per tick, 15 ticks is about 30 s and 150 about 5 min without a
                // flow screen. Outside RECEPTION, a tick with no screen only reposts and skips the
                // checks.
                if (sondeSansEcran >= if (e == Etat.RECEPTION) 150 else 15) { surveille = null; return }
                if (e != Etat.RECEPTION) { ui.postDelayed(this, 2_000); return }
            }
            try {
              // Any change of state, in either direction, returns control through avancer.
              if (etat(c) != e) { avancer(c); return }
              if (e == Etat.RECEPTION) {
                val recep = appareil(c).getString("gdPcRecep", null)
                val reussi = Sync.passageCompletReussi(c)
                // une ligne par changement seulement
                val ligne = "Reception : sonde recep=${recep ?: "aucune"} passageReussi=$reussi attendue=${Sync.receptionAttendue(c)} ecran=$ecran"
                if (ligne != derniereLigneSonde) { derniereLigneSonde = ligne; Log.i("MonTVDiag", ligne) }
                // The engine judges the stored marker and the pass result; when it says done, the
                // reception finishes here and the chain stops.
                val fini = PremierLancement.receptionFinie(recep, reussi)
                if (fini) { Log.i("MonTVDiag", "Reception : terminee par les faits"); terminerReception(c); return }
                // Keeps only the first checkbox ticked while waiting; cocher drops repeats.
                cocher(true, false, false)
              }
              if (e == Etat.COMPTE) {
                val l = enLigne(c)
                // Only COMPTE reports connectivity changes to its screen, with the current code
                // and problem.
                if (l != ligneAffichee) { ligneAffichee = l; PremierLancementPont.majCompte(codeCourant, probleme, l) }
              }
            } catch (_: Throwable) { /* la sonde ne tue jamais le lancement */ }
            // The next tick is posted even when a check threw, so the watch keeps going.
            ui.postDelayed(this, 2_000)
        }
    }

    // ─── l'écran COMPTE ───────────────────────────────────────────────────────
    fun connexionVolontaire(a: Activity) {
        val c: Context = a; val c2 = app(c)
        // Without the sync client, a toast is shown and nothing opens.
        if (!Sync.disponible()) { Actions.toast(a, PremierTextes.t("premier_sync_indispo")); return }
        codeCourant = null; probleme = PremierEcrans.ProblemeCompte.AUCUN ; renouvellements = 0
        // The screen opens with no code; the counters and the problem are reset first, so an old
        // error does not show.
        a.startActivity(PremierLancementActivity.compte(c, enLigne(c2), Profils.enfantActif(c2), false, null, qrDisponible(c2), true))
        surveille = Etat.COMPTE; ligneAffichee = enLigne(c2)
        surveilleConnexion(c2)   // connexion volontaire depuis les réglages
    }

    /**
     * En connexion volontaire, on observe simplement si le compte s'est associé
     * pour avancer.
     */
    private fun surveilleConnexion(c: Context) {
        // Compares against the state on entry: only a change from not connected to connected
        // advances, so an account already connected on entry never advances here.
        val avant = runCatching { Sync.connecte(c) }.getOrDefault(false)
        ui.postDelayed(object : Runnable {
            override fun run() {
                // The watch ends at the first tick where no flow screen is open.
                if (PremierLancementPont.activite() == null) return
                // A failed read keeps the entry value and so never counts as a change.
                val apres = runCatching { Sync.connecte(c) }.getOrDefault(avant)
                if (apres && !avant) { avancer(c); return }
                ui.postDelayed(this, 2_000)
            }
        }, 2_000)
    }

    private fun demarrerConnexion(c: Context) {
        if (!Sync.disponible()) return
        // The previous attempt is cancelled before this one makes its own token; callbacks test
        // this local token, not the field.
        annulConnexion.annuler(); val a = JetonAnnulation(); annulConnexion = a
        codeCourant = null; probleme = PremierEcrans.ProblemeCompte.AUCUN
        // While the new request is pending, the screen shows no code.
        PremierLancementPont.majCompte(null, probleme, enLigne(c))
        Thread {
            try {
                // The code request and the wait are blocking calls, so they run on this worker
                // thread.
                val appareil = Sync.demanderCode(c, a)
                if (a.annulee()) return@Thread
                ui.post { if (!a.annulee()) {
                    codeCourant = appareil.codeUtilisateur
                    PremierLancementPont.majCompte(codeCourant, PremierEcrans.ProblemeCompte.AUCUN, true)
                } }
                // Blocks until the code is approved, refused, expired or cancelled, or the wait
                // fails.
                val attente = Sync.attendre(c, appareil, a)
                ui.post {
                    if (a.annulee()) return@post
                    when (attente) {
                        is ResultatAttente.Autorise -> connexionAboutie(c)
                        is ResultatAttente.Refuse -> erreurCompte(PremierEcrans.ProblemeCompte.REFUS)
                        is ResultatAttente.Expire -> {
                            // The engine decides from the renewal count whether to renew;
                            // CONNECTER_GOOGLE, NOUVEAU_CODE and connexionVolontaire reset the
                            // count to zero.
                            if (PremierLancement.apresExpirationCode(renouvellements)) {
                                renouvellements++; demarrerConnexion(c)   // nouveau code, discrètement
                            } else erreurCompte(PremierEcrans.ProblemeCompte.CODE_PERIME)
                        }
                        is ResultatAttente.Annule -> {}
                        is ResultatAttente.Echec -> erreurCompte(when {
                            // Wrong-clock codes are tested first, then codes ending in -403; every
                            // other failure is shown as an expired code.
                            ReglesReseau.estHeureFausse(attente.code) -> PremierEcrans.ProblemeCompte.HEURE_FAUSSE
                            attente.code.endsWith("-403") -> PremierEcrans.ProblemeCompte.DRIVE_NON_COCHE
                            else -> PremierEcrans.ProblemeCompte.CODE_PERIME
                        })
                    }
                }
            } catch (e: SyncErreur) {
                // Cancellation errors stay silent; the others become HEURE_FAUSSE or CODE_PERIME
                // unless the token was cancelled meanwhile.
                if (e.genre != Genre.ANNULE) ui.post { if (!a.annulee()) erreurCompte(when {
                    ReglesReseau.estHeureFausse(e.code) -> PremierEcrans.ProblemeCompte.HEURE_FAUSSE
                    else -> PremierEcrans.ProblemeCompte.CODE_PERIME
                }) }
            } catch (_: Throwable) { ui.post { if (!a.annulee()) erreurCompte(PremierEcrans.ProblemeCompte.CODE_PERIME) } }
        }.start()
    }

    /**
     * The code is cleared, so REESSAYER on COMPTE asks for a new one when online.
     */
    private fun erreurCompte(p: PremierEcrans.ProblemeCompte) {
        probleme = p; codeCourant = null
        val c = ctx ?: return
        PremierLancementPont.majCompte(null, probleme, enLigne(c))
    }

    /** Le compte est associé : l'étape le note, puis on avance. */
    fun connexionAboutie(c: Context) {
        // The step records the account, with the stored uid or an empty string, before avancer
        // re-evaluates.
        etape(c).connexionReussie(runCatching { appareil(c).getString("gdUid", null) }.getOrNull() ?: "")
        avancer(c)
    }

    /**
     * L'association a été faite depuis le téléphone : l'étape la note, sauf si
     * elle est déjà faite.
     */
    fun connexionDepuisTelephone(c: Context) {
        // Returns early only when the step already says "fait" and a gdPcSub value is stored;
        // otherwise the account is recorded again.
        if (etape(c).compte() == "fait" &&
            runCatching { appareil(c).getString("gdPcSub", null) }.getOrNull() != null) return   // fait
        val epp = etape(c)
        epp.connexionReussie(runCatching { appareil(c).getString("gdUid", null) }.getOrNull() ?: "")
    }

    // ─── choisir le fond quand deux télés ont vécu ────────────────────────────
    private fun decouverteDe(i: Sync.IssueDrive): Sync.Decouverte? = when (i) {
        is Sync.IssueDrive.Contenu -> i.d
        is Sync.IssueDrive.Douteux -> i.d
        else -> null
    }

    /**
     * First flag: the active profile is blank and named "Principal", in any case; second flag: the
     * profile is not blank.
     */
    private fun principalVierge(c: Context): Decision.Principal {
        val vierge = profilVierge()
        return Decision.Principal(
            vierge && Profils.actif(c)?.nom.equals("Principal", ignoreCase = true),
            !vierge,
        )
    }

    private fun lancerLiaison(c: Context) {
        if (liaisonEnCours) return
        liaisonEnCours = true
        // The link token is replaced here, so avancer or a later call can cancel this run.
        annulLiaison.annuler(); val a = JetonAnnulation(); annulLiaison = a
        Thread {
            try {
                // Une relecture n'est tentée qu'une fois.
                var issue = Sync.issueDrive(c, a)
                var relu = false
                var resultat: Pair<Sync.Decouverte?, Decision>? = null
                while (true) {
                    // An unreachable Drive leaves resultat null, which later shows the unreachable
                    // screen.
                    if (issue is Sync.IssueDrive.Injoignable) break
                    val d = decouverteDe(issue)
                    // With no discovery, the principal decision is made from the local profile
                    // alone.
                    if (d == null) { resultat = Pair(null, principalVierge(c)); break }
                    val dec = PremierLancement.decider(Sync.entreeLiaison(c, d, relu))
                    // Trace: the first pass returns Relire with relu false, so the loop reads
                    // again and sets relu; on the second pass any decision, even Relire, ends the
                    // loop.
                    if (dec !is Decision.Relire || relu) { resultat = Pair(d, dec); break }
                    issue = Sync.issueDrive(c, a)
                    relu = true
                }
                val trouve = resultat
                ui.post {
                    // Only a run whose token is still live clears liaisonEnCours; a cancelled run
                    // leaves that to avancer.
                    if (!a.annulee()) {
                        liaisonEnCours = false
                        if (trouve == null) remplacer(PremierLancementActivity.injoignable(c))
                        else appliquer(c, trouve.first, trouve.second)
                    }
                }
            } catch (e: SyncErreur) {
                if (e.genre != Genre.ANNULE) ui.post { if (!a.annulee()) {
                    liaisonEnCours = false; remplacer(PremierLancementActivity.injoignable(c))
                } }
            } catch (_: Throwable) { ui.post { if (!a.annulee()) {
                liaisonEnCours = false; remplacer(PremierLancementActivity.injoignable(c))
            } } }
        }.start()
    }

    private fun appliquer(c: Context, d: Sync.Decouverte?, dec: Decision) {
        decouverte = d
        when (dec) {
            is Decision.Injoignable -> remplacer(PremierLancementActivity.injoignable(c))
            // A Relire that arrives here, after the single reread, shows the unreachable screen.
            Decision.Relire -> {
                remplacer(PremierLancementActivity.injoignable(c))
            }
            // For a reception, the link is confirmed and the flow re-evaluates.
            Decision.Reception -> { Sync.confirmer(c); avancer(c) }
            is Decision.Principal -> publierPrincipal(c)
            is Decision.Adoption -> adopter(c, dec.cible)
            is Decision.Choix -> {
                if (d == null) { remplacer(PremierLancementActivity.injoignable(c)); return }
                choixCourant = dec
                // A missing recommendation or entry counts as 0; nLocal and the richesse value are
                // narrowed to Int for the screen.
                val exist = (d.richesse[dec.recommande ?: ""] ?: 0L).toInt()
                val nom = d.adultes.firstOrNull { it.id == dec.recommande }?.nom
                remplacer(PremierLancementActivity.choix(c, dec, d.nLocal.toInt(), exist, nom))
            }
        }
    }

    /** Publie le principal, puis avance ou reprend la liaison selon le résultat. */
    private fun publierPrincipal(c: Context) {
        // Uses the current link token, so avancer cancels this publication too.
        val a = annulLiaison
        Thread {
            // A blank profile adds gdPcLong=1 to the published entries.
            val persos = if (profilVierge()) mapOf("gdPcLong" to "1") else emptyMap()
            val code = try {
                Sync.publierPrincipal(c, a, persos)
            } catch (e: SyncErreur) {
                // Cancellation drops the result; other sync errors pass their code, and unexpected
                // errors give "sync-inattendu".
                if (e.genre == Genre.ANNULE) return@Thread; e.code
            } catch (_: Throwable) { "sync-inattendu" }
            ui.post {
                // A null code means the publication succeeded.
                if (code == null) {
                    principalReessais = 0; avancer(c)
                } else if (code == "vierge-autre-appareil") {
                    // Une seule reprise : au deuxième échec, on confirme et on avance.
                    if (principalReessais++ == 0) lancerLiaison(c)
                    else { principalReessais = 0; Sync.confirmer(c); avancer(c) }
                } else remplacer(PremierLancementActivity.injoignable(c))
            }
        }.start()
    }

    private fun adopter(c: Context, cible: String) {
        // Runs on the calling thread (the main thread from appliquer and onAction). A failure
        // shows a toast and the unreachable screen; success shows the checkbox screen and starts
        // the takeover.
        val code = try { Sync.demarrerAdoption(c, cible) } catch (_: Throwable) { "sync-inattendu" }
        if (code != null) { toast(c, Sync.message(code)); remplacer(PremierLancementActivity.injoignable(c)); return }
        remplacer(PremierLancementActivity.retrouveCoches(c))
        lancerReprise(c, cible)
    }

    /** Lance l'adoption de la référence en arrière-plan ; un échec est signalé. */
    private fun lancerReprise(c: Context, cible: String) {
        // adoptionEnCours holds while the adoption runs: a call here or in finirAdoption meanwhile
        // returns at once. It is cleared when the adoption ends, failed or not.
        if (adoptionEnCours) return; adoptionEnCours = true
        Thread {
            // Blocking call on the worker; a thrown error becomes "sync-inattendu".
            val code = try { Sync.adopterReference(c, cible) } catch (_: Throwable) { "sync-inattendu" }
            if (code != null) {
                // On failure the flag is cleared on the main thread before the toast; success only
                // clears it and moves nothing forward from here.
                ui.post { adoptionEnCours = false; toast(c, Sync.message(code)); remplacer(PremierLancementActivity.injoignable(c)) }
            } else adoptionEnCours = false
        }.start()
    }

    /** Reprend ou termine une adoption en cours au retour sur l'écran. */
    private fun finirAdoption(c: Context) {
        // While a takeover runs, reopening the screen does not start or finish another one.
        if (adoptionEnCours) return
        PremierLancementPont.majCoches(true, false, false)
        // If an adoption reference is stored and its phase for this profile is not MEMO_FAITE, the
        // takeover is resumed; otherwise the adoption is completed.
        val refIci = ReferenceParcours.decoderAdoption(appareil(c).getString("gdPcAdoption", null))
        if (refIci != null && ReferenceParcours.phase(refIci, Profils.actifId(c),
                appareil(c).getString("gdProfil", null)) != ReferenceParcours.Phase.MEMO_FAITE) {
            lancerReprise(c, refIci.id); return
        }
        if (Sync.terminerAdoption(c)) {
            // A 400 ms pause before returning home.
            ui.postDelayed({ avancer(c) }, 400)
        } else {
            toast(c, Sync.message("identite-non-vue"))
            remplacer(PremierLancementActivity.injoignable(c))
        }
    }

    private fun toast(c: Context, m: String) { try { Toast.makeText(c, m, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {} }

    /** Le profil actif est vierge. */
    private fun profilVierge(): Boolean = try {
        // No context, or any error, counts as not blank.
        ctx?.let { Profils.estVierge(it, Profils.actifId(it)) } == true
    } catch (_: Throwable) { false }

    // ─── cocher au fil des faits ──────────────────────────────────────────────
    private var cochesEnvoyees: Triple<Boolean,Boolean,Boolean>? = null
    /**
     * Sends the three flags only when they differ from the last ones sent and a flow screen is
     * open. With no screen open the stored value is not updated, so the same triple is sent again
     * once one appears.
     */
    private fun cocher(p: Boolean, l: Boolean, g: Boolean) {
        val t = Triple(p, l, g)
        if (t == cochesEnvoyees || PremierLancementPont.activite() == null) return
        cochesEnvoyees = t
        PremierLancementPont.majCoches(p, l, g)
    }

    // ─── la réception est terminée ────────────────────────────────────────────
    /** Coche tout, efface le marqueur de réception, puis revient à l'accueil. */
    fun terminerReception(c: Context) {
        // Runs once per reception, whether the probe or the pass callback calls it first.
        if (receptionTerminee) return; receptionTerminee = true
        cocher(true, true, true)
        // Removing the marker keeps the reception from being replayed.
        PremierInstallation.stockage(c).commit(mapOf("gdPcRecep" to null))   // rendue, on ne la rejoue plus
        // 600 ms lets the three ticked boxes show before home.
        ui.postDelayed({ avancer(c) }, 600)   // les coches se voient, puis l'accueil
    }

    private fun lancerReception(c: Context) {
        // Reset so a new reception can finish and the first checkbox is sent again.
        receptionTerminee = false; cochesEnvoyees = null
        cocher(p = true, l = false, g = false)
        Sync.synchroniserMaintenant(c) { r ->
            // Décision au rendu du passage ; la sonde reste le filet de sécurité.
            ui.post {
                val st = appareil(c).getString("gdPcRecep", null)
                Log.i("MonTVDiag", "Reception : passage rendu ok=" + r.ok + " recep=" + (st ?: "aucune"))
                // A successful pass finishes at once when the marker is "due" or reception is
                // being watched; otherwise the probe decides.
                if (r.ok && (st == "due" || surveille == Etat.RECEPTION)) terminerReception(c)
            }
        }
    }

    // ─── les branches ─────────────────────────────────────────────────────────
    override fun onAction(ecran: PremierEcrans.Id, action: PremierEcrans.Action) {
        // Ignored until installer has set the context.
        val c = ctx ?: return
        val e = etape(c)
        when (action) {

            // Both buttons reset the renewal count, so a new code can be renewed again when it
            // expires.
            PremierEcrans.Action.CONNECTER_GOOGLE -> { renouvellements = 0; demarrerConnexion(c) }
            PremierEcrans.Action.NOUVEAU_CODE -> { renouvellements = 0; demarrerConnexion(c) }
            PremierEcrans.Action.REESSAYER -> when (ecran) {
                PremierEcrans.Id.COMPTE -> {
                    // Hors réseau, l'écran se met à jour ; en ligne sans code, on en redemande un.
                    ligneAffichee = enLigne(c)
                    PremierLancementPont.majCompte(codeCourant, probleme, ligneAffichee)
                    if (ligneAffichee && codeCourant == null) demarrerConnexion(c)
                }
                PremierEcrans.Id.INJOIGNABLE -> {
                    // With an adoption reference stored, retrying re-evaluates the flow instead of
                    // linking again.
                    if (appareil(c).getString("gdPcAdoption", null) != null) avancer(c)
                    else { remplacer(PremierLancementActivity.retrouve(c)); lancerLiaison(c) }
                }
                PremierEcrans.Id.ISO_SYSTEME -> avancerSiReseauPret(c)
                else -> avancer(c)
            }
            PremierEcrans.Action.REGLAGES_WIFI ->
                lancerReglage(Settings.ACTION_WIFI_SETTINGS)
            PremierEcrans.Action.REGLAGES_LANGUE ->
                lancerReglage(Settings.ACTION_LOCALE_SETTINGS)
            PremierEcrans.Action.ISO_LANGUE -> {
                // Last value picked on the screen; if it is missing or cannot be applied, the
                // system locale settings open.
                val valeur = PremierEcranVue.dernierValeur
                if (valeur != null && IsoMode.appliquerLangue(c, valeur)) {
                    // The ISO step moves on; only FAIT leaves the flow, otherwise the screen
                    // refreshes.
                    if (IsoAssistant.avancerIso(PremierInstallation.stockage(c), reseauValide(c), verdictHeure()) == IsoAssistant.EtapeSysteme.FAIT)
                        avancer(c) else PremierLancementPont.rafraichir()
                } else lancerReglage(Settings.ACTION_LOCALE_SETTINGS)
            }

            PremierEcrans.Action.RESEAU_PRET -> {
                if (ecran == PremierEcrans.Id.ISO_SYSTEME) avancerSiReseauPret(c)
            }
            PremierEcrans.Action.HEURE_AUTO -> {
                // Réglage direct ; en cas d'échec, l'écran des réglages de date.
                // La mesure est refaite un peu plus tard.
                if (!activerHeureAuto(c)) lancerReglage(Settings.ACTION_DATE_SETTINGS)
                // The 2.5 s delay gives the automatic time a moment before the offset is measured
                // again.
                ui.postDelayed({ verifierHeure() }, 2_500)
                PremierLancementPont.rafraichir()
            }
            PremierEcrans.Action.CONTINUER_SANS_INTERNET -> {
                // In ISO mode the user stays on the screen; otherwise the system step is closed
                // and the flow moves on.
                if (IsoMode.actif(c))
                    PremierLancementPont.rafraichir()
                else {
                    IsoAssistant.terminerSysteme(PremierInstallation.stockage(c))
                    avancer(c)
                }
            }
            PremierEcrans.Action.REGLER_DATE ->
                lancerReglage(Settings.ACTION_DATE_SETTINGS)

            // Opens the QR screen from the flow screen; nothing happens if none is open.
            PremierEcrans.Action.TOUT_FAIRE_TELEPHONE ->
                PremierLancementPont.activite()?.let {
                    runCatching { it.startActivity(Intent(it, QrActivity::class.java)) }
                }

            PremierEcrans.Action.REPORTER -> {
                // Compte déjà décidé : on annule simplement l'attente.
                if (e.compte() != null) {
                    annulConnexion.annuler(); surveille = null; PremierLancementPont.fermer(); return
                }
                val connecte = runCatching { Sync.connecte(c) }.getOrDefault(false)
                // The step records the postponement with the connection and blank-profile state.
                e.reporter(connecte, profilVierge())
                avancer(c)
            }

            PremierEcrans.Action.PASSER_SANS_COMPTE_GOOGLE -> {
                val connecte = runCatching { Sync.connecte(c) }.getOrDefault(false)
                // The engine decides from connectivity, child profile and connection whether to
                // open the warning, move on, or do nothing.
                when (PremierLancement.ouvrirAvertissement(enLigne(c), Profils.enfantActif(c), connecte)) {
                    PremierLancement.IssueOuvertureAvert.AVERTISSEMENT -> {
                        avertOuvert = true
                        remplacer(PremierLancementActivity.avertissement(c))
                    }
                    PremierLancement.IssueOuvertureAvert.CONNECTE_DEJA -> avancer(c)
                    else -> {}
                }
            }
            PremierEcrans.Action.REVENIR -> {
                avertOuvert = false
                // Goes back to COMPTE with the code and problem kept.
                remplacer(PremierLancementActivity.compte(c, enLigne(c), Profils.enfantActif(c), false, codeCourant, qrDisponible(c)))
            }
            PremierEcrans.Action.PASSER_SANS_COMPTE -> {
                val connecte = runCatching { Sync.connecte(c) }.getOrDefault(false)
                avertOuvert = false
                // The step records going on without an account.
                e.passerSansCompte(connecte, Profils.enfantActif(c), profilVierge())
                avancer(c)
            }

            PremierEcrans.Action.CONTINUER -> when (ecran) {
                PremierEcrans.Id.ISO_SYSTEME ->
                    if (IsoAssistant.avancerIso(PremierInstallation.stockage(c), reseauValide(c), verdictHeure()) == IsoAssistant.EtapeSysteme.FAIT)
                        avancer(c) else PremierLancementPont.rafraichir()
                // Records that the identity was seen (gdPcIdVue) before moving on; continuerApres
                // also arrives here.
                PremierEcrans.Id.CONNECTE -> { PremierInstallation.stockage(c).commit(mapOf("gdPcIdVue" to "1"))
                    avancer(c) }
                PremierEcrans.Id.RETROUVE ->
                    { PremierInstallation.stockage(c).commit(mapOf("gdPcLiaison" to "reportee")); avancer(c) }
                else -> { receptionIgnoree = true
                        PremierInstallation.stockage(c).commit(mapOf("gdPcRecep" to null)); avancer(c) }
            }
            PremierEcrans.Action.CHANGER_DE_COMPTE -> {
                // Disconnect errors are ignored; the step still resets.
                runCatching { Sync.deconnecter(c) }
                e.changerDeCompte(); avancer(c)
            }
            PremierEcrans.Action.CONTINUER_SANS_ATTENDRE -> {
                // Records that the list was postponed.
                PremierInstallation.stockage(c).commit(mapOf("gdPcListe" to "plus-tard")); avancer(c)
            }
            PremierEcrans.Action.PLUS_TARD -> when (ecran) {
                PremierEcrans.Id.INJOIGNABLE -> {
                    PremierInstallation.stockage(c).commit(mapOf("gdPcLiaison" to "reportee")); avancer(c)
                }
                PremierEcrans.Id.CHOIX -> {
                    // Cancelling the link may block, so it runs on a worker, and advancing is
                    // posted back.
                    Thread {
                        runCatching { Sync.annulerLiaison(c) }
                        e.choixPlusTard()
                        ui.post { avancer(c) }
                    }.start()
                }
                PremierEcrans.Id.YOUTUBE_APPLICATION -> {
                    // Le refus est daté : la question ne revient pas avant une semaine.
                    PremierInstallation.stockage(c)
                        .commit(mapOf("gdPcYtRefus" to System.currentTimeMillis().toString()))
                    // Taking the pending playback and clearing it first makes it run at most once.
                    val reprise = ytReprise; ytReprise = null
                    // When playback is pending, the screen closes and playback resumes instead of
                    // advancing.
                    if (reprise != null) { PremierLancementPont.fermer(); ui.post { runCatching { reprise() } } }
                    else avancer(c)
                }
                else -> avancer(c)
            }
            PremierEcrans.Action.RECUPERER -> {
                choixCourant?.recommande?.let { adopter(c, it) }
            }
            PremierEcrans.Action.GARDER_NOUVEAU -> {
                // On success the flow moves on; on failure a toast shows and the screen stays.
                Thread { val code = try { Sync.garderSepare(c) } catch (_: Throwable) { "sync-inattendu" }
                    ui.post { if (code == null) avancer(c) else toast(c, Sync.message(code)) } }.start()
            }
            PremierEcrans.Action.FAIRE_REFERENCE -> {
                Thread { val code = try { Sync.referenceDepuisLiaison(c, false) } catch (_: Throwable) { "sync-inattendu" }
                    ui.post { if (code == null) avancer(c) else toast(c, Sync.message(code)) } }.start()
            }

            PremierEcrans.Action.MODIFIER_LISTE -> {
                PremierLancementPont.activite()?.let {
                    runCatching { it.startActivity(Intent(it, SetupActivity::class.java).putExtra("edit", 0).putExtra("premier", true)) }
                    // Advancing is posted, so the edit screen opens first and the flow
                    // re-evaluates beneath it.
                    avancer(c)   // on avance sous l'écran qui s'ouvre
                }
            }

            PremierEcrans.Action.YOUTUBE_OFFICIEL, PremierEcrans.Action.YOUTUBE_SMARTTUBE -> {
                val v = if (action == PremierEcrans.Action.YOUTUBE_OFFICIEL) "officiel" else "smarttube"
                Store.setYtPlayer(c, v)
                // Choosing a player clears any earlier refusal.
                PremierInstallation.stockage(c).commit(mapOf("gdPcYt" to v, "gdPcYtRefus" to null))
                val reprise = ytReprise; ytReprise = null
                val a = PremierLancementPont.activite()
                // With no flow screen open, the install check is skipped.
                if (a != null && !ytInstallees(a).contains(v)) {
                    // Lecteur absent : on propose son installation et l'écran se ferme.
                    val paquet = ytPaquetAInstaller(a, v)
                    Actions.installerApplication(a, paquet, if (v == "smarttube") "SmartTube" else "YouTube")
                    PremierLancementPont.fermer()
                } else if (reprise != null) {
                    // Lecteur présent : on reprend la lecture demandée.
                    PremierLancementPont.fermer(); ui.post { runCatching { reprise() } }
                } else avancer(c)
            }
            else -> {}
        }
    }

    /** Sur l'étape réseau de l'ISO, passe à la suite si le réseau le permet. */
    private fun avancerSiReseauPret(c: Context) {
        val stockage = PremierInstallation.stockage(c)
        // Moves only from the RESEAU step, and only when the network check allows it, then brings
        // the system screen to the front; the screen refreshes in every case.
        if (IsoAssistant.etape(stockage) == IsoAssistant.EtapeSysteme.RESEAU &&
            IsoAssistant.peutQuitterReseau(reseauValide(c))) {
            // Passes true for the network, which was checked just above.
            IsoAssistant.avancerIso(stockage, true, verdictHeure())
            PremierLancementPont.activite()?.let {
                try {
                    it.startActivity(PremierLancementActivity.systeme(it)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                } catch (_: Throwable) {}
            }
        }
        PremierLancementPont.rafraichir()
    }

    /** Ouvre un écran de réglage système depuis l'écran du parcours. */
    private fun lancerReglage(action: String) {
        // Without a flow screen open, nothing opens.
        val a = PremierLancementPont.activite() ?: return
        try {
            a.startActivity(Intent(action))
        } catch (_: Throwable) {
            Actions.toast(a, PremierTextes.t("premier_reglage_indispo"))
        }
    }

    // ─── la carte de rappel et la liste ───────────────────────────────────────
    /** Le numéro de la carte de rappel à montrer, ou null. */
    fun carteRappelDue(c: Context, retourAccueil: Boolean): Int? = try {
        val a = app(c)
        val epp = etape(a)
        val rappel = epp.rappel()
        // The card number comes back only when the engine says a card is due and a reminder
        // exists; any error hides the card.
        if (PremierLancement.rappelDu(epp.compte(), Sync.connecte(a), rappel,
                System.currentTimeMillis(), retourAccueil, enLigne(a), Profils.enfantActif(a),
                Verrou.requis(a)) && rappel != null) rappel.n else null
    } catch (_: Throwable) { null }

    fun carteMontree(c: Context) {
        try { etape(c).rappelMontre() } catch (_: Throwable) {}
    }

    fun carteNePlusProposer(c: Context) {
        try { etape(c).neplusProposer() } catch (_: Throwable) {}
    }

    fun compte(c: Context): String? = try { etape(c).compte() } catch (_: Throwable) { null }

    /** Montre une fois l'écran "liste impossible" si le contenu n'est pas fait. */
    fun listeImpossible(a: Activity) {
        if (listeImpossibleMontree) return
        // Unreadable markers count as done, so the screen is not shown.
        val fait = try { Store.marqueurs(a).contenuFait } catch (_: Throwable) { true }
        if (fait) return
        // Marked before opening, so a start that fails is not tried again.
        listeImpossibleMontree = true
        a.startActivity(PremierLancementActivity.listeImpossible(a))
    }

    fun listeReportee(c: Context) {
        PremierInstallation.stockage(c).commit(mapOf("gdPcListe" to "plus-tard"))
    }

    /**
     * True only for a local account with no sources and the list explicitly postponed.
     */
    fun localSansListeAcceptee(c: Context): Boolean = try {
        etape(c).compte() == "local" && Store.sources(c).isEmpty() &&
            PremierInstallation.stockage(c).lire("gdPcListe") == "plus-tard"
    } catch (_: Throwable) { false }

    fun piedListe(c: Context): String? = try {
        // A local account with no sync gets the fixed local footer, a connected account gets the
        // account footer, and all other cases get none.
        if (etape(c).compte() == "local" && !Sync.connecte(c)) PremierLancement.PIED_LISTE_LOCAL
        else if (Sync.connecte(c)) PremierTextes.t("premier_compte_pied")
        else null
    } catch (_: Throwable) { null }

    /** Le paquet YouTube à installer selon la boutique présente (aucun pour SmartTube). */
    private fun ytPaquetAInstaller(a: Activity, v: String): String? =
        if (v == "smarttube") null
        else if (Actions.installedPackage(a, Actions.STORE_PKGS) == Actions.STORE_PKGS[1]) Actions.YOUTUBE_PKGS[1] else Actions.YOUTUBE_PKGS[0]

    /**
     * Pose la question du lecteur YouTube avant une lecture, si elle est due.
     * La lecture demandée est reprise après la réponse. Vrai si l'écran est ouvert.
     */
    fun questionYoutubeAvantLecture(a: Activity, reprise: (() -> Unit)? = null): Boolean {
        val c: Context = a; val app = app(c)
        // No question when the flow is not active, on a phone, or for a child profile.
        if (!Parcours.actif(app)) return false
        val plateforme = PremierInstallation.plateforme(app)
        if (plateforme == PremierLancement.Plateforme.TEL || Profils.enfantActif(app)) return false
        val ap = appareil(app)
        val lecteurRetenu = PremierLancement.ytPlayerEffectif(ap.getString("gdPcYt", null))
        val installees = ytInstallees(a)
        // The engine returns null when no question is due.
        if (PremierLancement.questionYoutube(plateforme, false, lecteurRetenu,
                installees) == null) return false
        val refus = ap.getString("gdPcYtRefus", null)?.toLongOrNull()
        // A refusal less than a week old only blocks the question while no player has been chosen.
        if (lecteurRetenu == null && refus != null && System.currentTimeMillis() - refus < SEMAINE_MS) return false
        // Kept so onAction can resume playback after the answer; the flow's YOUTUBE state clears
        // it.
        ytReprise = reprise
        a.startActivity(PremierLancementActivity.youtube(c, plateforme, false, lecteurRetenu, installees))
        return true
    }
}
