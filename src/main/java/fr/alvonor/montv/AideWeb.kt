/*
 * Runs the television side of a remote-help request that starts on a web page. A worker thread
 * gets an invitation code from the server, then a polling thread contacts that invitation until a
 * helper asks for a session. That request opens the consent screen. Once the request is accepted,
 * the session is tracked until its relay closes; the relay is either screen capture through
 * EcranDistantService or text only through SessionTexte. All state sits in volatile fields of this
 * singleton, and a generation counter, raised by demanderCode and oublier, makes older worker
 * threads stand down. Screen updates go through publier to one listener on the main thread. During
 * a session, sensitive or password windows get FLAG_SECURE and are all released in
 * sessionTerminee.
 */
package fr.alvonor.montv

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.view.inspector.WindowInspector
import android.widget.EditText
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Aide à distance demandée depuis une page web : un code d'invitation est affiché, l'accord se
 * donne sur le téléviseur, puis la session tourne (capture d'écran ou texte seul).
 */
object AideWeb {
    private const val TAG = "MonTVAideWeb"
    /**
     * Every request is a JSON POST to this one endpoint; the action field in the body selects the
     * operation.
     */
    private const val API = "https://montv.example/montv/api.php?action=pem"
    /**
     * Fixed id, also used as the PendingIntent request code, so a new consent notification
     * replaces the old one and retirerNotification can cancel it.
     */
    private const val NOTIF_DEMANDE = 5823

    /** Page web de l'aidant. */
    const val PAGE = "https://montv.example/montv/remote-control"
    const val PAGE_COURTE = "montv.example/montv/remote-control"

    /**
     * CREATION while the code request is in flight, CODE once it is shown, ACCORD while consent is
     * pending, SESSION after acceptance; EXPIRE, ANNULE, ERREUR and FIN are published when polling
     * or a session ends.
     */
    enum class Etat { CREATION, CODE, ACCORD, SESSION, EXPIRE, ANNULE, ERREUR, FIN }

    /** Une vue de l'état de la demande. */
    class Vue(
        val etat: Etat,
        val erreur: AideWebRegles.ErreurCode? = null,
    )

    /**
     * Main-thread handler: demander, surRetour, sessionDemarree and publier run on worker threads
     * and post their UI work through it.
     */
    private val principal = Handler(Looper.getMainLooper())

    // État du côté site (on a demandé un code).
    @Volatile
    var code: String? = null
        /**
         * Set only by the demanderCode worker after a valid reply; cleared by oublier.
         */
        private set

    /**
     * Epoch seconds, computed as now/1000 plus valide_s clamped to 30..3600; with now at 5000 s
     * and valide_s 600 it becomes 5600.
     */
    @Volatile
    var expireS: Long = 0 // epoch s
        private set

    // État remonté du serveur.
    @Volatile
    var invitation: Int = 0
        /**
         * Server invitation id; above zero means an invitation is live, and both contactRep and
         * the polling loop stop once it is back to 0.
         */
        private set

    /**
     * Refreshed from the session object of each poll through AideWebRegles.nomAidant; put into the
     * consent intent and the session banner.
     */
    @Volatile
    var aidant: String = ""
        private set

    /**
     * First two characters of the session's pays value, passed to the consent screen.
     */
    @Volatile
    var pays: String = ""
        private set

    // État du côté télé : une demande attend l'accord, ou une session tourne.
    @Volatile
    var demandeEnCours: Int = 0 // session demandée, pas encore acceptée
        /**
         * Session id waiting for consent, 0 when none; set by demander, cleared by refuser,
         * sessionDemarree, sessionTerminee or abandonment in tour.
         */
        private set

    /**
     * Id of the accepted session, 0 otherwise; its value at closing decides between FIN and
     * ANNULE.
     */
    @Volatile
    var sessionWeb: Int = 0 // session acceptée
        private set

    /**
     * Epoch seconds of the forced end, shown by BandeauAideWeb.
     */
    @Volatile
    var finS: Long = 0 // epoch s de fermeture forcée
        private set

    /**
     * Writable from outside; this object only resets it to false in sessionTerminee.
     */
    @Volatile
    var resteAppareil: Boolean = false

    /** Délai entre deux sondages, fixé par le serveur. */
    @Volatile
    private var veilleS = 4

    /**
     * Raised by compterAction, reset in sessionDemarree and read for the end-of-session summary.
     */
    private val nbActions = AtomicInteger(0)

    /** Durée demandée par le site, transmise à l'accord. */
    @Volatile
    private var dureeDemande = 30

    /**
     * Non-null while a text-only session exists; replaced only after sessionTerminee clears it.
     */
    @Volatile
    private var texte: SessionTexte? = null
    fun texteEnCours(): Boolean = texte != null

    /** Un relais web tourne (capture ou texte). */
    fun roleWeb(): Boolean =
        (EcranDistantService.enCours && EcranDistantService.roleEnCours == "web") || texte != null

    /** Une session web est acceptée (on peut encore être en train de la fermer). */
    fun sessionWebActive(): Boolean = sessionWeb > 0 || roleWeb()

    /**
     * Any pending consent or running session; demanderCode refuses a new code in that case.
     */
    fun occupee(): Boolean = demandeEnCours > 0 || sessionWebActive()

    /**
     * Needs a live invitation, a code, and remaining seconds above zero according to
     * AideWebRegles.resteS.
     */
    fun codeEnCours(): Boolean = invitation > 0 && code != null &&
            AideWebRegles.resteS(expireS, System.currentTimeMillis()) > 0

    private fun prefs(c: Context) = AccordsAppareil.prefs(c)

    /** Clé de l'appareil auprès du serveur, créée au premier besoin. */
    @Synchronized
    fun cle(c: Context): String {
        val p = prefs(c)
        val existante = p.getString("rcCle", null)
        // A stored key that fails AideWebRegles.cleValide is treated as missing and replaced.
        if (existante != null && AideWebRegles.cleValide(existante)) return existante
        // commit() writes synchronously, so the key is stored before any request uses it;
        // @Synchronized stops two threads from each creating a different key.
        return AideWebRegles.nouvelleCle().also { p.edit().putString("rcCle", it).commit() }
    }

    /**
     * Déclare la clé de l'appareil au serveur au démarrage, quand AideWebRegles le juge utile
     * (pas encore acceptée, pas de refus récent). Silencieux dans tous les cas.
     */
    fun enregistrerCleAuDemarrage(c: Context) {
        val app = c.applicationContext
        val p = prefs(app)
        // Skips the request based on the accepted flag and the last refusal time; the rule itself
        // is in AideWebRegles.enregistrerMaintenant.
        if (!AideWebRegles.enregistrerMaintenant(
                p.getBoolean("rcCleOk", false),
                p.getLong("rcCleRefus", 0L),
                System.currentTimeMillis(),
            )
        ) return
        Thread({
            try {
                // The jeton field holds a fresh random value; the device key travels in the cle
                // field that corps adds. poster returns -1 on network failure, which noterIssue
                // hands to AideWebRegles.issue.
                val code = poster(app, corps(app, "appareil_cle", AideWebRegles.nouvelleCle())).code
                noterIssue(app, code)
            } catch (_: Throwable) { /* échec silencieux */ }
        }, "aideweb-cle").apply { isDaemon = true }.start()
    }

    /** Note l'issue : une acceptation est retenue ; un refus (403) est mémorisé avec sa date. */
    private fun noterIssue(c: Context, code: Int) {
        when (AideWebRegles.issue(code)) {
            // Writes only when the flag changes, so an accepted key costs no preference write on
            // later starts.
            AideWebRegles.Issue.ACCEPTEE -> if (!prefs(c).getBoolean("rcCleOk", false)) {
                prefs(c).edit().putBoolean("rcCleOk", true).remove("rcCleRefus").apply()
            }
            AideWebRegles.Issue.REFUSEE -> {
                // The refusal time is kept so enregistrerCleAuDemarrage can skip further attempts
                // while AideWebRegles judges it recent.
                prefs(c).edit().putBoolean("rcCleOk", false)
                    .putLong("rcCleRefus", System.currentTimeMillis()).apply()
                Log.w(TAG, "clé d'appareil refusée par le serveur (403) : aide web indisponible, pas de nouvel essai automatique avant 24 h")
            }
            else -> Unit
        }
    }

    /** Corps commun des requêtes ; joint le jeton PEM s'il est actif et valide. */
    private fun corps(c: Context, action: String, jeton: String): JSONObject =
        JSONObject().put("action", action)
            .put("installation", CrashReport.installId(c))
            .put("jeton", jeton)
            .put("cle", cle(c))
            .also { o ->
                if (PriseEnMain.actif(c)) prefs(c).getString("pemJeton", null)
                    ?.takeIf { AideWebRegles.cleValide(it) }?.let { o.put("jeton_pem", it) }
            }

    /**
     * code is the HTTP status, -1 when the request threw, and 0 when contactRep sent nothing; json
     * is null when the body is not a JSON object.
     */
    private class Rep(val code: Int, val json: JSONObject?)

    /** Une requête, JSON dans, JSON hors. Bloquant : toujours sur un fil de fond. */
    private fun poster(c: Context, corps: JSONObject): Rep {
        return try {
            // A new connection for each call, with 8-second connect and read timeouts, so a worker
            // thread is never blocked without limit.
            val con = URL(API).openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.doOutput = true
                con.connectTimeout = 8000
                con.readTimeout = 8000
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
                val code = con.responseCode
                // Error bodies come from errorStream, which may be null; a missing body becomes an
                // empty string and then a null json.
                val flux = if (code in 200..299) con.inputStream else con.errorStream
                val texte = flux?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299) Log.w(TAG, "${corps.optString("action")} : HTTP $code")
                // A body that does not parse is not an error here: callers get the status with json
                // null.
                Rep(code, try { JSONObject(texte) } catch (_: Exception) { null })
            } finally {
                con.disconnect()
            }
        } catch (e: Exception) {
            // Only the action name and the exception class are logged, not the request body.
            Log.w(TAG, "${corps.optString("action")} : ${e.javaClass.simpleName}")
            Rep(-1, null)
        }
    }

    /** Contact sur l'invitation en cours (aucun sans invitation). */
    private fun contactRep(c: Context, extra: JSONObject): Rep {
        // Without a token or a live invitation nothing is sent and code 0 comes back, which every
        // caller handles as a non-2xx failure.
        val jeton = jeton ?: return Rep(0, null)
        val inv = invitation
        if (inv <= 0) return Rep(0, null)
        val corps = corps(c, "invitation_contact", jeton).put("invitation", inv)
        val it = extra.keys()
        // Extra keys are copied onto the common body, so a key with the same name replaces the
        // base field, such as invitation.
        while (it.hasNext()) { val k = it.next(); corps.put(k, extra.get(k)) }
        return poster(c, corps)
    }

    fun contact(c: Context, extra: JSONObject): JSONObject? {
        val r = contactRep(c.applicationContext, extra)
        // Callers only see the JSON of a 2xx reply, and null otherwise.
        return if (r.code in 200..299) r.json else null
    }

    /**
     * Random token chosen when the invitation was requested; sent with every contact on it and
     * needed to cancel it.
     */
    @Volatile
    private var jeton: String? = null
    /**
     * Raised under the object lock by demanderCode and oublier; a thread holding an older value
     * treats its invitation as obsolete.
     */
    @Volatile private var generation = 0

    /**
     * Lance une demande de code et remonte l'état jusqu'à l'écran. Le code est tiré par le
     * serveur.
     */
    fun demanderCode(c: Context) {
        val app = c.applicationContext
        // A new code is refused while consent is pending, a session runs, or any capture is
        // active.
        if (occupee() || EcranDistantService.enCours) {
            publier(Vue(Etat.ERREUR, AideWebRegles.ErreurCode.OCCUPE)); return
        }
        // The captured generation ties this worker and its later polling loop to this request
        // only.
        val gen = synchronized(this) { generation += 1; generation }
        // Old invitation state is cleared before the worker starts, so codeEnCours stays false
        // until the new reply arrives.
        invitation = 0; this@AideWeb.code = null; jeton = null
        publier(Vue(Etat.CREATION))
        Thread({
            val nouveauJeton = AideWebRegles.nouvelleCle()
            val r = poster(app, corps(app, "invitation", nouveauJeton))
            val o = r.json
            val inv = o?.optInt("invitation") ?: 0
            // Success needs a 2xx status, a positive invitation id, and a code that
            // AideWebRegles.codeValide accepts.
            if (r.code in 200..299 && o != null && inv > 0 &&
                AideWebRegles.codeValide(o.optString("code"))
            ) {
                noterIssue(app, r.code)
                if (gen != generation) { // annulé pendant la création : on l'efface du serveur
                    poster(app, corps(app, "invitation_annuler", nouveauJeton).put("invitation", inv))
                    return@Thread
                }
                // Fields are stored before CODE is published, so the listener reads the new code
                // and invitation.
                jeton = nouveauJeton
                invitation = inv
                this@AideWeb.code = o.optString("code")
                // Reset so any session id on the new invitation will trigger a consent request.
                demandeVue = 0
                // Clamp example: valide_s 5 becomes 30, 9000 becomes 3600, and a missing value
                // gives 600.
                expireS = System.currentTimeMillis() / 1000 +
                        o.optInt("valide_s", 600).coerceIn(30, 3600)
                // Polling interval in seconds from the server's veille value, default 4, passed
                // through AideWebRegles.veille.
                veilleS = AideWebRegles.veille(o.optInt("veille", 4))
                publier(Vue(Etat.CODE))
                // Polling starts only after the invitation is stored, because the loop exits as
                // soon as invitation is 0.
                sonder(app, gen)
            } else if (gen == generation) {
                // Errors are published only if no newer request replaced this one; a 403 is
                // recorded as a key refusal, as at start-up.
                if (r.code == 403) noterIssue(app, 403)
                // The a_venir flag from the error body goes to AideWebRegles.erreurCode together
                // with the status to pick the error shown.
                val a_venir = o?.optBoolean("a_venir") == true
                publier(Vue(Etat.ERREUR, AideWebRegles.erreurCode(r.code, a_venir)))
            }
        }, "aideweb-code").start()
    }

    /** Interroge tant que l'invitation vit : c'est cette interrogation qui ramène l'accord. */
    private fun sonder(app: Context, gen: Int) {
        Thread({
            // The loop ends when the generation changes, the invitation is dropped, tour returns a
            // negative delay, or the sleep is interrupted.
            while (gen == generation && invitation > 0) {
                // An exception during a round becomes a 5-second retry instead of ending the loop.
                val delaiS = try { tour(app, gen) } catch (_: Throwable) { 5 }
                if (delaiS < 0) break
                // The delay is in seconds: veilleS 4 gives a 4000 ms sleep.
                try { Thread.sleep(delaiS * 1000L) } catch (_: InterruptedException) { break }
            }
        }, "aideweb-sondage").apply { isDaemon = true }.start()
    }

    /** Un tour de sondage ; renvoie le délai avant le suivant, ou -1 pour s'arrêter. */
    private fun tour(app: Context, gen: Int): Int {
        val maintenant = System.currentTimeMillis()
        // AideWebRegles.sondageTermine is told whether a consent or session is still running, not
        // only the expiry time.
        if (AideWebRegles.sondageTermine(expireS, maintenant, demandeEnCours > 0 || sessionWebActive())) {
            oublier(); publier(Vue(Etat.EXPIRE)); return -1
        }
        val r = contactRep(app, JSONObject())
        // Checked after the blocking call: if the invitation was replaced or forgotten meanwhile,
        // this reply is ignored.
        if (gen != generation) return -1
        val maintenantT = System.currentTimeMillis()
        // Whichever branch runs, a 403 stops polling.
        if (r.code == 403) {
            // révoqué : une session déjà acceptée se termine de notre côté
            if (!sessionWebActive() && demandeEnCours <= 0) {
                oublier(); publier(Vue(Etat.ANNULE))
            } else finSession(app, "refus_serveur")
            return -1
        }
        val o = r.json
        // Covers network failure (-1), nothing sent (0), non-2xx statuses and bodies that are not
        // JSON.
        if (r.code !in 200..299 || o == null) {
            // réponse inutilisable : une demande restée en suspens peut être abandonnée
            if (demandeEnCours > 0 && AideWebRegles.demandeAAbandonner(
                    demandeDepuisMs, maintenantT,
                    AccordPriseEnMainActivity.affichee == "web",
                    EcranDistantService.enCours || texte != null,
                    true)
            ) { demandeEnCours = 0; retirerNotification(app) }
            // rien en cours et code expiré : on s'arrête
            return if (sessionWeb == 0 && demandeEnCours == 0 && !roleWeb()
                && AideWebRegles.resteS(expireS, maintenantT) == 0L) {
                    // Stops only when nothing runs and resteS reports zero; every other case
                    // retries after a fixed 5 seconds, ignoring veilleS.
                    oublier(); publier(Vue(Etat.EXPIRE)); -1
                } else 5
        }
        // Only a usable reply updates the interval; the default is 4 when veille is missing.
        veilleS = AideWebRegles.veille(o.optInt("veille", 4))
        val inv = o.optJSONObject("invitation")
        val session = o.optJSONObject("session")
        val sid = session?.optInt("id") ?: 0
        // Helper name and country are updated only when the reply has a session object.
        session?.let { aidant = AideWebRegles.nomAidant(it.optString("aidant")); pays = it.optString("pays").take(2) }

        val demande = demandeEnCours
        if (demande > 0) {
            // The pending request counts as answered elsewhere when the server session has the
            // same id and its accord is attente or accepte; if it is then abandoned, a refusal is
            // sent for it.
            val reponduAilleurs = sid == demande && (session?.optString("accord") == "attente"
                    || session?.optString("accord") == "accepte")
            if (AideWebRegles.demandeAAbandonner(
                    demandeDepuisMs, maintenantT,
                    AccordPriseEnMainActivity.affichee == "web",
                    EcranDistantService.enCours || texte != null,
                    reponduAilleurs)
            ) {
                Log.i(TAG, "demande web abandonnée (accord non affiché ou sans réponse)")
                if (reponduAilleurs) repondre(app, demande, false)
                demandeEnCours = 0; retirerNotification(app)
                // Closes the web consent activity if it is showing, since nothing can answer it
                // any more.
                AccordPriseEnMainActivity.fermerWeb()
                publier(Vue(Etat.ANNULE)); oublier(); return -1
            }
        }

        // AideWebRegles.suite picks the next step from the invitation state, the session id and
        // accord, the last id already shown, and the accepted session.
        when (AideWebRegles.suite(inv?.optString("etat"), sid,
            session?.optString("accord"), demandeVue, sessionWeb)) {
            // demandeVue is set before demander so the next round does not ask again for the same
            // session; duree_min defaults to 30.
            AideWebRegles.Suite.DEMANDER_ACCORD -> { demandeVue = sid; demander(app, sid, session?.optInt("duree_min", 30) ?: 30) }
            AideWebRegles.Suite.FIN_SESSION -> { Log.i(TAG, "session web disparue du serveur : fermeture du relais"); finSession(app, "fermee_serveur") ; return -1 }
            // Expiry and cancellation are ignored while consent is pending or a relay runs, and
            // polling continues.
            AideWebRegles.Suite.CODE_EXPIRE -> if (demandeEnCours == 0 && !roleWeb()) { oublier(); publier(Vue(Etat.EXPIRE)); return -1 }
            AideWebRegles.Suite.CODE_ANNULE -> if (demandeEnCours == 0 && !roleWeb()) { oublier(); publier(Vue(Etat.ANNULE)); return -1 }
            else -> {}
        }
        return veilleS
    }

    /** L'invitation n'existe plus : on ne la rappelle pas au serveur. */
    private fun oublier() {
        // Raising the generation stops the polling thread at its next check and makes a running
        // demanderCode worker cancel its result.
        synchronized(this) { generation += 1 }
        invitation = 0; code = null; jeton = null; demandeVue = 0
    }
    @Volatile private var demandeVue = 0 // dernier session.id dont on a déjà montré l'accord

    /**
     * Time the current consent was requested; AideWebRegles.demandeAAbandonner uses it to judge
     * how long it has waited.
     */
    @Volatile private var demandeDepuisMs = 0L

    private fun demander(app: Context, sid: Int, duree: Int) {
        // If AideWebRegles.captureLibre rejects the request (a capture or text session runs, or
        // another consent is pending or shown), the server is sent a refusal at once.
        if (!AideWebRegles.captureLibre(EcranDistantService.enCours, texte != null,
                demandeEnCours > 0 || AccordPriseEnMainActivity.affichee != null)) {
            Log.i(TAG, "demande web refusée : une autre capture est en cours")
            repondre(app, sid, false); return
        }
        // Fields are set before the main-thread post, because intentAccord reads them when
        // building the intent.
        demandeEnCours = sid
        demandeDepuisMs = System.currentTimeMillis()
        dureeDemande = duree
        publier(Vue(Etat.ACCORD))
        // Hors premier plan, une notification s'ajoute à l'écran d'accord.
        principal.post {
            if (!PriseEnMain.premierPlan()) notifierDemande(app)
            ouvrirAccord(app)
        }
    }

    /**
     * Extras are read from the current fields each time, so the intent carries the latest request,
     * duration, helper and country.
     */
    private fun intentAccord(c: Context): Intent =
        Intent(c, AccordPriseEnMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("session", demandeEnCours)
            .putExtra("duree", dureeDemande)
            .putExtra("origine", "web")
            .putExtra("aidant", aidant)
            .putExtra("pays", pays)

    private fun ouvrirAccord(app: Context) {
        // Nothing to open if the request was refused or abandoned before this post ran.
        if (demandeEnCours <= 0) return
        try {
            app.startActivity(intentAccord(app))
        } catch (e: Exception) {
            Log.i(TAG, "accord : ouverture impossible (${e.javaClass.simpleName})")
        }
    }

    /**
     * Session id whose consent activity reported itself open; surRetour does not reopen it. Reset
     * in sessionTerminee.
     */
    @Volatile private var accordVu = 0

    /** Activité d'accord ouverte pour cette demande : la notification est inutile. */
    fun accordOuvert(c: Context, sid: Int) {
        accordVu = sid
        retirerNotification(c.applicationContext)
    }

    /**
     * Filet anti-blocage : si l'utilisateur revient sur une activité pendant qu'une demande est
     * en attente et alors qu'aucun accord n'est affiché, on rouvre l'accord.
     */
    fun surRetour(a: Activity) {
        val d = demandeEnCours
        // No reopening when nothing is pending, this id's consent was already opened, any consent
        // is showing, or a relay runs.
        if (d <= 0 || accordVu == d || AccordPriseEnMainActivity.affichee != null ||
            EcranDistantService.enCours || texte != null) return
        principal.post {
            // décalé d'un tour de boucle : l'état est revérifié avant d'ouvrir
            if (demandeEnCours == d && accordVu != d && AccordPriseEnMainActivity.affichee == null)
                ouvrirAccord(a.applicationContext)
        }
    }

    private fun notifierDemande(app: Context) {
        try {
            val nm = app.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel that already exists only updates it, so this is done on every
            // notification.
            nm.createNotificationChannel(
                NotificationChannel("aideweb", app.getString(R.string.aideweb_titre), NotificationManager.IMPORTANCE_HIGH))
            // FLAG_UPDATE_CURRENT replaces the earlier extras, so the notification opens the
            // current request.
            val pi = PendingIntent.getActivity(app, NOTIF_DEMANDE, intentAccord(app),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The notification cancels itself when tapped or after 60 s.
            nm.notify(NOTIF_DEMANDE, Notification.Builder(app, "aideweb")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(app.getString(R.string.aideweb_accord_titre))
                .setContentText(app.getString(R.string.aideweb_notif_demande))
                .setContentIntent(pi).setAutoCancel(true).setTimeoutAfter(60_000).build())
        } catch (_: Exception) { /* la notification est un confort */ }
    }

    private fun retirerNotification(app: Context) {
        // Failures are ignored; this is called on many exit paths where no notification may exist.
        try { app.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_DEMANDE) } catch (_: Exception) {}
    }

    private fun repondre(c: Context, sid: Int, accepte: Boolean) {
        val app = c.applicationContext
        Thread({
            // The reply code is not checked, and with no live invitation nothing is sent.
            contactRep(app, JSONObject().put("reponse",
                JSONObject().put("session", sid).put("accord", if (accepte) "accepte" else "refuse")))
        }, "aideweb-reponse").start()
    }

    /** Refus local de la demande, relayé au serveur. */
    fun refuser(c: Context, sid: Int) {
        // Clears the pending request only if it is this id, so refusing an old id leaves a newer
        // request in place.
        if (demandeEnCours == sid) demandeEnCours = 0
        val app = c.applicationContext
        retirerNotification(app)
        repondre(c, sid, false)
    }

    // ── session texte ──

    fun demarrerTexte(c: Context, sid: Int) {
        // Only one text session at a time; a second one is refused to the server instead of
        // replacing the first.
        if (texte != null) { refuser(c, sid); return }
        val app = c.applicationContext
        // demarrer returns at once; its worker contacts the server and calls sessionDemarree on
        // success.
        texte = SessionTexte(app, sid).also { it.demarrer() }
    }

    /** Session acceptée : compteurs remis à zéro, bandeau et verrous posés. */
    fun sessionDemarree(c: Context, sid: Int, dureeMin: Int) {
        sessionWeb = sid
        demandeEnCours = 0
        // The start time feeds the duration shown in the summary.
        debutSessionMs = System.currentTimeMillis()
        // Minutes are clamped to 1..60: 0 gives 1, 90 gives 60, and 20 gives finS = now + 1200 s.
        finS = System.currentTimeMillis() / 1000 + dureeMin.coerceIn(1, 60) * 60L
        nbActions.set(0)
        publier(Vue(Etat.SESSION))
        // On the main thread: menus are closed, then the current activity is locked if sensitive,
        // focus tracking is attached, focus is re-read and the banner is shown.
        principal.post {
            GtvMenu.fermerTout()
            PriseEnMain.activiteCourante()?.let {
                appliquer(it); suivreFocus(it); majFocus()
                BandeauAideWeb.montrer(it, aidant, finS)
            }
        }
    }

    @Volatile private var debutSessionMs = 0L
    /**
     * Counted here for each diag command of a text session; the total appears in the end summary.
     */
    fun compterAction() { nbActions.incrementAndGet() }

    /** L'aidé met fin à la session depuis le téléviseur. */
    fun arreter(c: Context) {
        finSession(c.applicationContext, "arretee_tele")
    }

    private fun finSession(app: Context, motif: String) {
        val t = texte
        // Closing goes through whichever relay is running; sessionTerminee is called directly only
        // when none runs, and SessionTexte.arreter itself ends with it.
        when {
            EcranDistantService.enCours && EcranDistantService.roleEnCours == "web" ->
                EcranDistantService.arreter(app, motif)
            t != null -> t.arreter(motif)
            else -> sessionTerminee(app, motif)
        }
    }

    /** Tout est refermé : état remis à zéro, résumé si une session a été acceptée. */
    fun sessionTerminee(c: Context, motif: String) {
        // Read before the reset below, so the summary and the FIN/ANNULE choice use the values of
        // the session that is ending.
        val aEteAcceptee = sessionWeb > 0
        // 0 when no session had started.
        val dureeMs = if (debutSessionMs > 0) System.currentTimeMillis() - debutSessionMs else 0L
        val nbAct = nbActions.get()
        texte = null; sessionWeb = 0; demandeEnCours = 0; debutSessionMs = 0L
        resteAppareil = false
        finS = 0; accordVu = 0
        val app = c.applicationContext
        retirerNotification(app)
        // Also ends polling for the invitation.
        oublier()
        Log.i(TAG, "aide web terminée ($motif)")
        publier(Vue(if (aEteAcceptee) Etat.FIN else Etat.ANNULE))
        principal.post {
            BandeauAideWeb.retirer()
            // Every window marked FLAG_SECURE during the session is released.
            toutDesecuriser()
            val a = PriseEnMain.activiteCourante()
            // récapitulatif : dans une activité encore visible, et seulement si une session
            // a réellement été acceptée.
            if (aEteAcceptee && a != null && PriseEnMain.premierPlan() && !a.isFinishing) try {
                AlertMolette(a)
                    .setTitle(R.string.aideweb_resume_titre)
                    .setMessage(a.getString(R.string.aideweb_resume_texte,
                        AideWebRegles.minSec(dureeMs / 1000), nbAct, NumeroAssistance.affiche(a)))
                    .setPositiveButton(R.string.aideweb_fermer, null).show()
            } catch (_: Exception) { /* confort */ }
        }
    }

    /** Écran du réglage fermé avant toute session : on lâche l'invitation au passage. */
    fun fermerEcran(c: Context) {
        // Does nothing while a consent or session is active, so leaving the screen never drops a
        // live session's invitation.
        if (demandeEnCours > 0 || sessionWebActive()) return
        val app = c.applicationContext
        // Token and id are copied before oublier clears them, so the cancellation can still be
        // sent.
        val j = jeton; val inv = invitation
        oublier()
        if (j != null && inv > 0) Thread({
            poster(app, corps(app, "invitation_annuler", j).put("invitation", inv))
        }, "aideweb-annuler").start()
    }

    /** Fenêtres que nous avons marquées FLAG_SECURE, pour les relâcher en fin de session. */
    private val securisees = Collections.newSetFromMap(WeakHashMap<Window, Boolean>())

    fun ecranSensible(a: Activity, oui: Boolean) {
        val w = a.window ?: return
        try {
            // Windows are recorded so toutDesecuriser can clear the flag later; the set holds them
            // weakly, so destroyed windows drop out by themselves.
            if (oui) { w.addFlags(WindowManager.LayoutParams.FLAG_SECURE); securisees.add(w) }
            else { w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE); securisees.remove(w) }
        } catch (_: Exception) {}
    }

    /** Les écrans où se joue la confiance. */
    fun estSensible(a: Activity) =
        a is SetupActivity || a is VerrouActivity || a is SyncActivity || a is PremierLancementActivity
            || a is QrActivity

    /** Nombre d'écrans sensibles visibles. */
    private val sensiblesVisibles = AtomicInteger(0)

    /**
     * Started and stopped activities that estSensible accepts move the counter; the decrement
     * never goes below zero.
     */
    fun sensibleDemarre(a: Activity) { if (estSensible(a)) sensiblesVisibles.incrementAndGet() }
    fun sensibleArrete(a: Activity) { if (estSensible(a)) sensiblesVisibles.updateAndGet { kotlin.math.max(0, it - 1) } }

    fun sensibleVisible() = sensiblesVisibles.get() > 0

    /** Le focus est à l'appli. Remis à vrai hors session web. */
    @Volatile var focusLbctv = true; private set
    /**
     * Time of the last majFocus evaluation.
     */
    @Volatile var focusReleveMs = 0L; private set

    /** Vérifie qui a le focus, pas qui a une fenêtre. */
    fun majFocus() {
        // Outside a web relay the app is always treated as focused.
        if (!roleWeb()) { focusLbctv = true; focusReleveMs = System.currentTimeMillis(); return }
        val a = PriseEnMain.activiteCourante()
        val lbctv = try {
            // No current activity, or any failure during the check, counts as not focused;
            // AideWebRegles.fenetreMontrable weighs focus, multi-window mode and keyboard.
            if (a == null) false
            else AideWebRegles.fenetreMontrable(fenetreAFocus(a), a.isInMultiWindowMode, clavierVisible(a))
        } catch (_: Throwable) { false }
        focusLbctv = lbctv; focusReleveMs = System.currentTimeMillis()
    }

    /** Une fenêtre de l'appli a le focus : toutes les fenêtres à partir de SDK 29, sinon la
     *  fenêtre de l'activité et les dialogues suivis. */
    private fun fenetreAFocus(a: Activity): Boolean {
        // On API 29 and above every attached window view of the process is checked, including
        // dialogs.
        if (Build.VERSION.SDK_INT >= 29) return WindowInspector.getGlobalWindowViews()
            .any { it.isAttachedToWindow && it.hasWindowFocus() }
        // Below 29, only the activity window and dialogs reported through focusDialogue count.
        return a.window.decorView.hasWindowFocus() || dialoguesFocus.isNotEmpty()
    }

    /** Le clavier est-il affiché ? Dans le doute, on le présume. */
    private fun clavierVisible(a: Activity): Boolean {
        // The focused root from PriseEnMain is preferred; if that throws, the decor view is used.
        val vue: View = try { PriseEnMain.racineFocalisee(a) } catch (_: Throwable) { a.window.decorView }
        // API 30 and above use IME inset visibility; missing insets count as keyboard shown.
        if (Build.VERSION.SDK_INT >= 30) return (vue.rootWindowInsets
            ?: a.window.decorView.rootWindowInsets)?.isVisible(
            WindowInsets.Type.ime()) ?: true
        return try {
            val racine = a.window.decorView
            val frame = Rect(); racine.getWindowVisibleDisplayFrame(frame)
            val im = a.getSystemService(InputMethodManager::class.java)
            val focus = vue.findFocus()
            // Older APIs: AideWebRegles.clavierPresume gets the root height, the visible frame
            // height, and whether a focused EditText is taking input.
            AideWebRegles.clavierPresume(racine.rootView.height, frame.height(),
                focus is EditText && im != null && im.isActive(focus) && im.isAcceptingText)
        } catch (_: Throwable) { true }
    }

    /** S'abonne une fois par fenêtre aux changements de focus. */
    fun suivreFocus(a: Activity) {
        try {
            val w = a.window ?: return
            val decor = w.decorView ?: return
            // The tag on the decor view, keyed by a string resource id, marks a window already
            // subscribed, so repeated calls add no second listener.
            if (decor.getTag(R.string.aideweb_titre) != null) return
            decor.setTag(R.string.aideweb_titre, true)
            decor.viewTreeObserver.addOnWindowFocusChangeListener { majFocus() }
        } catch (_: Throwable) {}
    }

    /**
     * Dialogs that reported focus, held weakly so dismissed dialogs can be collected.
     */
    private val dialoguesFocus = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())
    fun focusDialogue(d: Dialog, focus: Boolean) {
        if (focus) dialoguesFocus.add(d) else dialoguesFocus.remove(d)
        // Focus is re-evaluated at once, so focusLbctv follows the dialog change.
        majFocus()
    }

    /** Écran sensible, ou saisie d'un mot de passe, ou fenêtre sécurisée : on masque la
     *  capture distante. */
    fun ecranProtege(a: Activity, racineFocalisee: View): Boolean =
        estSensible(a) || sensibleVisible() ||
            contientMotDePasse(racineFocalisee) || securiseeVue(racineFocalisee)

    /** La vue appartient-elle à une fenêtre que nous avons sécurisée ? */
    private fun securiseeVue(v: View): Boolean =
        try { securisees.any { it.decorView === v.rootView } } catch (_: Exception) { false }

    /** Verrouille un écran sensible pendant une session web. */
    fun appliquer(a: Activity) {
        // RecevoirAideActivity is never locked by this method.
        if (a is RecevoirAideActivity) return
        if (sessionWebActive() && estSensible(a)) {
            ecranSensible(a, true)
        }
    }

    fun surDialogue(d: Dialog) {
        // Only during a web session, and only for dialogs that already contain a password field at
        // the time of the call.
        if (!sessionWebActive()) return
        val w = d.window ?: return
        val racine = w.decorView
        if (contientMotDePasse(racine)) try {
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            securisees.add(w)
        } catch (_: Exception) {}
    }

    /**
     * Depth-first search over the view tree; fields deeper than 40 levels are not seen.
     */
    private fun contientMotDePasse(v: View, prof: Int = 0): Boolean {
        // garde-fou : profondeur de parcours limitée
        if (prof > 40) return false
        if (champMotDePasse(v)) return true
        return v is ViewGroup && (0 until v.childCount).any { contientMotDePasse(v.getChildAt(it), prof + 1) }
    }

    /** Un champ de saisie dont le type est un mot de passe. */
    fun champMotDePasse(v: View): Boolean =
        v is EditText && AideWebRegles.motDePasse(v.inputType)

    private fun toutDesecuriser() {
        // A snapshot is iterated, then the set is emptied; a failure on one window does not stop
        // the others.
        for (w in securisees.toList()) try { w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } catch (_: Exception) {}
        securisees.clear()
    }

    /** Les commandes autorisées pour ce rôle, selon AideWebRegles. */
    fun commandeAutorisee(role: String, o: JSONObject): Boolean {
        // Extracts t, the keys of a, the debit value, the length of s and k (null when absent) for
        // AideWebRegles.commandeAutorisee; the last flag says whether the session is text only.
        val t = o.optString("t")
        val a = o.optJSONObject("a")
        val cles = mutableListOf<String>().also { l -> a?.keys()?.let { while (it.hasNext()) l.add(it.next()) } }
        val debit = if (a != null && a.has("debit")) a.opt("debit") else null
        val s = o.optString("s")
        val k = if (o.has("k")) o.optString("k") else null
        // un nombre entier reçu sous forme décimale redevient un Int
        val debitT: Any? = if (debit is Number && debit.toDouble() == debit.toInt().toDouble())
            // For example 2.0 becomes Int 2, 2.5 stays 2.5, and a string passes unchanged.
            debit.toInt() else debit
        return AideWebRegles.commandeAutorisee(role, t, k, cles,
            debitT, s.length, texteSeul || texte != null)
    }

    /**
     * Always false here, so the text-only flag comes from texte alone.
     */
    val texteSeul: Boolean get() = false

    /** Session texte seul : relais WebSocket et commandes de diagnostic, sans écran. */
    private class SessionTexte(private val app: Context, private val sid: Int) : PemWebSocket.Ecouteur {
        /**
         * Main-thread handler for the forced end and the delayed reconnection attempts.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Posted after acceptance for the granted duration; removed in arreter.
         */
        private val finDuree = Runnable { arreter("duree_ecoulee") }
        @Volatile private var ws: PemWebSocket? = null

        /**
         * Once true, connecter, reconnecterPlusTard and arreter do nothing, and onFerme only drops
         * the socket; only arreter sets it.
         */
        @Volatile private var fini = false
        /**
         * Start of the current run of failed reconnections; 0 while connected.
         */
        private var debutReconnexion = 0L

        fun demarrer() {
            Thread({
                // Acceptance is sent together with a ticket request; the reply must carry the same
                // session id and a ticket, or the session ends with pas_de_ticket.
                val r = contact(app, JSONObject()
                    .put("reponse", JSONObject().put("session", sid).put("accord", "accepte"))
                    .put("ticket", sid))
                val session = r?.optJSONObject("session")
                if (r == null || session == null || session.optInt("id") != sid || !r.has("ticket")) {
                    arreter("pas_de_ticket"); return@Thread
                }
                // fin forcée à l'échéance de la durée accordée
                val dureeMin = session.optInt("duree_min", 30)
                AideWeb.sessionDemarree(app, sid, dureeMin)
                // Same 1..60 clamp as sessionDemarree: 30 minutes schedules the end after
                // 1_800_000 ms.
                handler.postDelayed(finDuree, dureeMin.coerceIn(1, 60) * 60_000L)
                val ticket = r.optString("ticket"); val relais = r.optString("relais")
                connecter(ticket, relais)
            }, "aideweb-texte").start()
        }

        private fun connecter(ticket: String, relais: String) {
            if (fini) return
            val w = PemWebSocket(relais, this)
            try {
                // The ticket is the first text frame after connecting; only then is the socket
                // kept and the info message sent.
                w.connecter(); w.envoyerTexte(ticket)
                ws = w; debutReconnexion = 0
                envoyerInfo()
            } catch (_: Exception) { reconnecterPlusTard() }
        }

        private fun reconnecterPlusTard() {
            if (fini) return
            if (debutReconnexion == 0L) debutReconnexion = System.currentTimeMillis()
            // After more than 120 s of failures, counted from the first one, the session stops
            // instead of retrying.
            if (System.currentTimeMillis() - debutReconnexion > 120_000) { arreter("relais_injoignable"); return }
            // Each attempt waits 3 s on the main handler, then asks the server for a fresh ticket
            // on a new thread.
            handler.postDelayed({ Thread({
                // pas de session dans la réponse : le serveur l'a fermée
                val r = contact(app, JSONObject().put("ticket", sid))
                val ticket = r?.optString("ticket") ?: ""
                // A reply without a session ends it, a ticket reconnects, and a null reply or
                // empty ticket retries.
                if (r != null && r.optJSONObject("session") == null) arreter("fermee_serveur")
                else if (ticket.isNotEmpty()) connecter(ticket, r!!.optString("relais"))
                else reconnecterPlusTard()
            }, "aideweb-texte-reconnexion").start() }, 3000)
        }

        /**
         * Send errors and a missing socket are ignored.
         */
        private fun envoyer(m: String) { try { ws?.envoyerTexte(m) } catch (_: Exception) {} }
        /**
         * Announces a text-only session and the app version to the peer.
         */
        private fun envoyerInfo() = envoyer(JSONObject().put("t", "info")
            .put("d", JSONObject().put("texte_seul", true).put("lbctv", BuildConfigCompat.versionName(app)))
            .toString())

        override fun onTexte(t: String) {
            val o = try { JSONObject(t) } catch (_: Exception) { return }
            // relais and pair messages only trigger a resend of info when a peer is present;
            // everything else must pass commandeAutorisee with role web.
            when (val tt = o.optString("t")) {
                "relais" -> { if (o.optBoolean("pair")) envoyerInfo() }
                "pair" -> { if (o.optString("role") == "web" && o.optInt("etat") == 1) envoyerInfo() }
                else -> {
                    if (!AideWeb.commandeAutorisee("web", o)) {
                        // refus : réponse au relais, rien à l'écran
                        envoyer(JSONObject().put("t", "res").put("k", tt).put("ok", false).put("m", "texte_seul").toString())
                        return
                    }
                    when (tt) {
                        "diag" -> {
                            // Each diag is counted, its id cut to 40 characters, and run on its
                            // own thread; DiagDistant's results go back through envoyer.
                            compterAction()
                            val id = o.optString("id").take(40)
                            val k = o.optString("k")
                            val a = o.optJSONObject("a") ?: JSONObject()
                            Thread({ DiagDistant.executer(app, id, k, a, "web") { envoyer(it) } },
                                "aideweb-diag").start()
                        }
                        "ping" -> envoyer(JSONObject().put("t", "pong").put("n", o.optLong("n")).toString())
                        "fin" -> arreter(if (o.has("motif")) "relais_" + o.optString("motif") else "terminee_admin")
                    }
                }
            }
        }
        override fun onFerme(code: Int, raison: String) {
            ws = null
            if (fini) return
            // Close code 4000 ends the session with the relay's reason; any other close starts
            // reconnection.
            if (code == 4000) arreter("relais_$raison") else reconnecterPlusTard()
        }
        fun arreter(motif: String) {
            // The first call wins; later ones return at once.
            if (fini) return
            fini = true
            handler.removeCallbacks(finDuree)
            // The socket is detached first, so envoyer sends nothing more.
            val w = ws; ws = null
            // Closing the socket and telling the server run on separate threads, so a slow relay
            // does not delay sessionTerminee.
            Thread({
                try {
                    if (w != null) w.envoyerTexte(JSONObject().put("t", "fin").put("motif", motif).toString())
                    w?.fermer(1000)
                } catch (_: Exception) {}
            }, "aideweb-texte-fin").start()
            Thread({
                contact(app, JSONObject().put("fin", sid).put("motif", motif))
                // Runs after the server contact returns, whether or not it succeeded.
                AideWeb.sessionTerminee(app, motif)
            }, "aideweb-texte-contact").start()
        }
    }

    /** Écouteur de l'état de la demande (un seul). */
    @Volatile
    var ecouteur: ((Vue) -> Unit)? = null

    private fun publier(v: Vue) {
        // The listener is read when the post runs, so one set after publier still receives the
        // Vue; its exceptions are caught and dropped.
        principal.post {
            try { ecouteur?.invoke(v) } catch (_: Exception) {}
        }
    }
}
