package fr.alvonor.montv

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer

/**
 * Service de premier plan d'une session d'aide à distance avec écran : capture par
 * MediaProjection, encodage H.264 par MediaCodec, images et textes vers le relais par
 * [PemWebSocket], débit selon le profil de [PemRegles]. Les commandes de l'aidant passent par
 * les règles d'AideWebRegles (masquage, refus) puis par [DiagDistant] ou l'injection locale.
 * Un battement du fil principal détecte les gels ; la session s'arrête à l'échéance, sur
 * demande ou quand le relais reste injoignable.
 */
class EcranDistantService : Service(), PemWebSocket.Ecouteur {

    private val principal = Handler(Looper.getMainLooper())
    private lateinit var app: Context
    private var sid = 0
    private var role = AideWebRegles.ROLE_WEB
    private var dureeMin = 30

    /** Profil d'encodage de l'appareil (normal ou réduit). */
    var profil: PemRegles.Profil = PemRegles.NORMAL
        private set

    private lateinit var file: PemFileEnvoi
    private val charge = PemCharge()
    private val gel = PemGel()

    @Volatile private var ws: PemWebSocket? = null
    @Volatile private var fini = false
    private var debutReconnexion = 0L

    private var projection: MediaProjection? = null
    private var affichage: VirtualDisplay? = null
    @Volatile private var encodeur: MediaCodec? = null
    @Volatile private var nomEncodeur = ""
    private var largeur = 0
    private var hauteur = 0
    /** Dernière trame de configuration (SPS/PPS), jointe à chaque image clé. */
    @Volatile private var config: ByteArray? = null

    /** Horodatage (elapsedRealtime) du dernier battement du fil principal. */
    @Volatile private var battementMs = 0L
    @Volatile private var derniereCleMs = 0L
    @Volatile private var retardMaxMs = 0L
    @Volatile private var opCodecMs = 0L
    private var pertesVues = 0

    // Masquage et pause de l'image, relevés sur le fil principal.
    @Volatile private var masque = false
    @Volatile private var pause = false
    private var horsDepuisMs = 0L
    private var dedansDepuisMs = 0L
    private var pauseSignalee = false

    private val finDuree = Runnable { arreter("duree_ecoulee") }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Une seule session : une seconde demande est refusée au serveur.
        if (intent == null || enCours) {
            intent?.getIntExtra("session", 0)?.takeIf { it > 0 }?.let { AideWeb.refuser(this, it) }
            if (!enCours) stopSelf(startId)
            return START_NOT_STICKY
        }
        app = applicationContext
        sid = intent.getIntExtra("session", 0)
        role = intent.getStringExtra("role") ?: AideWebRegles.ROLE_WEB
        dureeMin = intent.getIntExtra("duree", 30)
        val am = (getSystemService(ACTIVITY_SERVICE) as ActivityManager)
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        profil = PemRegles.profil(mi.totalMem / 1048576, am.isLowRamDevice)
        file = PemFileEnvoi(PemRegles.budgetFile(mi.totalMem / 1048576, Process.is64Bit()))
        premierPlan()
        enCours = true; roleEnCours = role; actuel = this
        PemRegles.quotaCapture.reinitialiser()

        val code = intent.getIntExtra("code", 0)
        @Suppress("DEPRECATION")
        val donnees: Intent? = intent.getParcelableExtra("donnees")
        Thread({ demarrerSession(code, donnees) }, "pem-demarrage").start()
        return START_NOT_STICKY
    }

    private fun premierPlan() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("pem", getString(R.string.aideweb_titre),
            NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, "pem")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(getString(R.string.aideweb_titre))
            .setContentText(getString(R.string.aideweb_bandeau,
                AideWeb.aidant.ifBlank { getString(R.string.aideweb_nom_absent) },
                AideWebRegles.minSec(dureeMin.coerceIn(1, 60) * 60L)))
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(NOTIF, n)
    }

    /** Accord envoyé avec la demande de ticket, puis capture, relais, envoi et battement. */
    private fun demarrerSession(code: Int, donnees: Intent?) {
        val r = AideWeb.contact(app, JSONObject()
            .put("reponse", JSONObject().put("session", sid).put("accord", "accepte"))
            .put("ticket", sid))
        val session = r?.optJSONObject("session")
        if (r == null || session == null || session.optInt("id") != sid || !r.has("ticket")) {
            arreter("pas_de_ticket"); return
        }
        dureeMin = session.optInt("duree_min", dureeMin)
        if (role == AideWebRegles.ROLE_WEB) AideWeb.sessionDemarree(app, sid, dureeMin)
        principal.postDelayed(finDuree, dureeMin.coerceIn(1, 60) * 60_000L)
        principal.post { if (!fini) demarrerCapture(code, donnees) }
        Thread({ envoi() }, "pem-envoi").start()
        Thread({ vigie() }, "pem-battement").start()
        connecter(r.optString("ticket"), r.optString("relais"))
    }

    // ── capture et encodage ──

    private fun demarrerCapture(code: Int, donnees: Intent?) {
        try {
            val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val p = donnees?.let { mpm.getMediaProjection(code, it) }
            if (p == null) { arreter("capture_impossible"); return }
            projection = p
            p.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { arreter("capture_arretee") }
            }, principal)
            val dm = resources.displayMetrics
            val (l, h) = PemRegles.dimensions(dm.widthPixels, dm.heightPixels, profil)
            largeur = l; hauteur = h
            if (!PemRegles.niveau31Respecte(l, h, profil.ips)) Log.i(TAG, "au-delà du niveau H.264 3.1 : ${l}x$h")
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, l, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, profil.debit)
                setInteger(MediaFormat.KEY_FRAME_RATE, profil.ips)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = enc.createInputSurface()
            enc.start()
            encodeur = enc; nomEncodeur = enc.name
            affichage = p.createVirtualDisplay("pem", l, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)
            Thread({ sortieEncodeur(enc) }, "pem-encodeur").start()
            envoyerInfo()
        } catch (e: Exception) {
            Log.w(TAG, "capture : ${e.javaClass.simpleName}")
            arreter("capture_impossible")
        }
    }

    /** En-tête binaire d'une trame vidéo : type (1 config, 2 clé, 3 image) puis pts en µs. */
    private fun entete(type: Int, pts: Long): ByteArray =
        ByteBuffer.allocate(9).put(type.toByte()).putLong(pts).array()

    private fun sortieEncodeur(enc: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (!fini) {
            val i = try { enc.dequeueOutputBuffer(info, 100_000) } catch (_: Exception) { break }
            if (i < 0) continue
            val t0 = SystemClock.elapsedRealtime()
            val d = try {
                val b = enc.getOutputBuffer(i)
                ByteArray(info.size).also { o -> b?.position(info.offset); b?.get(o) }
            } catch (_: Exception) { null } finally {
                try { enc.releaseOutputBuffer(i, false) } catch (_: Exception) {}
            }
            opCodecMs = maxOf(opCodecMs, SystemClock.elapsedRealtime() - t0)
            if (d == null || d.isEmpty()) continue
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) { config = d; continue }
            // Écran protégé ou image en pause : rien ne part, une clé sera demandée à la reprise.
            if (masque || pause) continue
            val cle = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
            val cfg = config
            val ok = file.ajouterImage(cle, entete(if (cle) 2 else 3, info.presentationTimeUs), d,
                cfg?.let { entete(1, info.presentationTimeUs) }, cfg)
            if (!ok) demanderCle()
        }
    }

    /** Demande une image clé à l'encodeur, au plus toutes les 500 ms. */
    private fun demanderCle() {
        val maintenant = SystemClock.elapsedRealtime()
        if (!PemRegles.cleAutorisee(derniereCleMs, maintenant)) return
        derniereCleMs = maintenant
        try {
            encodeur?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (_: Exception) {}
    }

    // ── relais ──

    private fun connecter(ticket: String, relais: String) {
        if (fini) return
        val w = PemWebSocket(relais, this)
        try {
            w.connecter(); w.envoyerTexte(ticket)
            if (fini) { w.fermer(1000); return }
            ws = w; debutReconnexion = 0
            envoyerInfo()
            demanderCle()
        } catch (_: Exception) { reconnecterPlusTard() }
    }

    private fun reconnecterPlusTard() {
        if (fini) return
        if (debutReconnexion == 0L) debutReconnexion = System.currentTimeMillis()
        if (System.currentTimeMillis() - debutReconnexion > 120_000) { arreter("relais_injoignable"); return }
        principal.postDelayed({ Thread({
            val r = AideWeb.contact(app, JSONObject().put("ticket", sid))
            val ticket = r?.optString("ticket") ?: ""
            if (r != null && r.optJSONObject("session") == null) arreter("fermee_serveur")
            else if (ticket.isNotEmpty()) connecter(ticket, r!!.optString("relais"))
            else reconnecterPlusTard()
        }, "pem-reconnexion").start() }, 3000)
    }

    private fun envoyerInfo() = emettre(JSONObject().put("t", "info").put("d", JSONObject()
        .put("texte_seul", false).put("lbctv", BuildConfigCompat.versionName(app))
        .put("l", largeur).put("h", hauteur).put("profil", profil.nom).put("ips", profil.ips)
        .put("encodeur", nomEncodeur).put("logiciel", PemRegles.encodeurLogiciel(nomEncodeur))
        .put("role", role)).toString(), true)

    /** Fil d'envoi : prioritaires, textes, puis images, vers le relais. */
    private fun envoi() {
        while (!fini) {
            val t = try { file.prochaine(500) } catch (_: InterruptedException) { return } ?: continue
            val w = ws ?: continue
            val t0 = SystemClock.elapsedRealtime()
            if (t.texte != null) w.envoyerTexte(t.texte)
            else if (t.entete != null && t.donnees != null) w.envoyerBinaire(t.entete, t.donnees)
            retardMaxMs = maxOf(retardMaxMs, SystemClock.elapsedRealtime() - t0)
        }
    }

    /** Texte vers l'aidant ; les prioritaires passent avant tout. */
    fun emettre(m: String, prioritaire: Boolean) {
        if (!fini) file.ajouterTexte(m, prioritaire)
    }

    /** Texte vers l'aidant, en attendant de la place dans la file (longs retours de diagnostic). */
    fun emettreAttendre(m: String) {
        val limite = SystemClock.elapsedRealtime() + 30_000
        while (!fini && !file.ajouterTexte(m, false) && SystemClock.elapsedRealtime() < limite) {
            try { Thread.sleep(100) } catch (_: InterruptedException) { return }
        }
    }

    /** Réponse à une commande : acceptée ou refusée, avec un message. */
    fun reponse(k: String, refuse: Boolean, m: String): String =
        JSONObject().put("t", "res").put("k", k).put("ok", !refuse).put("m", m).toString()

    override fun onTexte(t: String) {
        val o = try { JSONObject(t) } catch (_: Exception) { return }
        when (o.optString("t")) {
            "relais" -> { if (o.optBoolean("pair")) { envoyerInfo(); demanderCle() } }
            "pair" -> { if (o.optInt("etat") == 1) { envoyerInfo(); demanderCle() } }
            else -> commande(o)
        }
    }

    override fun onFerme(code: Int, raison: String) {
        ws = null
        if (fini) return
        if (code == 4000) arreter("relais_$raison") else reconnecterPlusTard()
    }

    // ── commandes de l'aidant ──

    private fun ageBattement(): Long =
        if (battementMs == 0L) 0L else SystemClock.elapsedRealtime() - battementMs

    private fun commande(o: JSONObject) {
        val t = o.optString("t")
        val k = if (o.has("k")) o.optString("k") else null
        val r = AideWebRegles.roleCommande(role, o.optString("de").ifEmpty { null })
        // Principal occupé : la commande est refusée plutôt que mise en attente.
        if (t != "fin" && t != "ping" && PemRegles.refuserCommande(ageBattement())) {
            emettre(reponse(t, true, "appareil occupé"), true); return
        }
        if (!AideWeb.commandeAutorisee(r, o)) {
            emettre(reponse(t, true, if (r == AideWebRegles.ROLE_WEB) "refusee_web" else "refusee"), true); return
        }
        if (r == AideWebRegles.ROLE_WEB && t != "ping" && t != "image_cle") AideWeb.compterAction()
        when (t) {
            "touche", "clic", "gliss", "molette", "saisie" -> principal.post { entree(r, t, k, o) }
            "action" -> action(r, k ?: "")
            "diag" -> {
                val id = o.optString("id").take(40)
                val a = o.optJSONObject("a") ?: JSONObject()
                Thread({ DiagDistant.executer(app, id, k ?: "", a, r, OnTexteEmettreAttente(this)) },
                    "pem-diag").start()
            }
            "image_cle" -> demanderCle()
            "ping" -> emettre(JSONObject().put("t", "pong").put("n", o.optLong("n")).toString(), true)
            "fin" -> arreter(if (o.has("motif")) "relais_" + o.optString("motif") else "terminee_admin")
        }
    }

    /** Entrée injectée dans l'appli, sur le fil principal, après les refus d'AideWebRegles. */
    private fun entree(r: String, t: String, k: String?, o: JSONObject) {
        fun refus(m: String) = emettre(reponse(t, true, m), true)
        if (t == "touche" && k != null && k in AideWebRegles.TOUCHES_HORS_LBCTV) {
            if (!AideWebRegles.horsLbctvPermis(r, AideWeb.resteAppareil)) { refus("hors_lbctv"); return }
            val action = when (k) {
                "accueil" -> AccessibilityService.GLOBAL_ACTION_HOME
                "recents" -> AccessibilityService.GLOBAL_ACTION_RECENTS
                else -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            }
            if (PiloteDistantService.instance?.performGlobalAction(action) != true) refus("service_absent")
            return
        }
        val a = PriseEnMain.activiteCourante()
        if (a == null || !PriseEnMain.premierPlan()) { refus("hors_lbctv"); return }
        val racine = try { PriseEnMain.racineFocalisee(a) } catch (_: Throwable) { a.window.decorView }
        if (AideWebRegles.entreeRefusee(r, AideWeb.ecranProtege(a, racine), t, k)) { refus("ecran_sensible"); return }
        val focus = racine.findFocus()
        val mdp = focus != null && AideWeb.champMotDePasse(focus)
        when (t) {
            "touche" -> {
                val code = TOUCHES[k] ?: run { refus("touche_inconnue"); return }
                if (AideWebRegles.toucheRefusee(r, k ?: "", mdp)) { refus("mot_de_passe"); return }
                toucher(racine, code)
            }
            "saisie" -> {
                if (AideWebRegles.saisieRefusee(r, mdp)) { refus("mot_de_passe"); return }
                val champ = focus as? EditText ?: run { refus("pas_de_champ"); return }
                val s = o.optString("s")
                val debut = champ.selectionStart.coerceAtLeast(0)
                champ.text.replace(debut, champ.selectionEnd.coerceAtLeast(debut), s)
            }
            "clic" -> {
                val (x, y) = point(racine, o, "x", "y")
                glisser(racine, x, y, x, y)
            }
            "gliss" -> {
                val (x1, y1) = point(racine, o, "x", "y")
                val (x2, y2) = point(racine, o, "x2", "y2")
                glisser(racine, x1, y1, x2, y2)
            }
            "molette" -> {
                val (x, y) = point(racine, o, "x", "y")
                val p = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE }
                val c = MotionEvent.PointerCoords().apply {
                    this.x = x; this.y = y
                    setAxisValue(MotionEvent.AXIS_VSCROLL, o.optDouble("d", -1.0).toFloat())
                }
                val n = SystemClock.uptimeMillis()
                val ev = MotionEvent.obtain(n, n, MotionEvent.ACTION_SCROLL, 1, arrayOf(p), arrayOf(c),
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
                racine.dispatchGenericMotionEvent(ev); ev.recycle()
            }
        }
    }

    /** Point en fractions de l'écran (0..1) ramené aux pixels de la fenêtre. */
    private fun point(v: View, o: JSONObject, kx: String, ky: String): Pair<Float, Float> =
        (o.optDouble(kx, 0.5).coerceIn(0.0, 1.0) * v.width).toFloat() to
            (o.optDouble(ky, 0.5).coerceIn(0.0, 1.0) * v.height).toFloat()

    private fun toucher(v: View, code: Int) {
        val n = SystemClock.uptimeMillis()
        val prise = v.dispatchKeyEvent(KeyEvent(n, n, KeyEvent.ACTION_DOWN, code, 0))
        v.dispatchKeyEvent(KeyEvent(n, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        // Une flèche que l'écran ne prend pas déplace le focus, comme le système pour la télécommande.
        val sens = FLECHES[code]
        if (!prise && sens != null) v.findFocus()?.focusSearch(sens)?.requestFocus(sens)
    }

    private fun glisser(v: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        val n = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x1, y1),
                Triple(MotionEvent.ACTION_MOVE, x2, y2), Triple(MotionEvent.ACTION_UP, x2, y2))) {
            val ev = MotionEvent.obtain(n, SystemClock.uptimeMillis(), action, x, y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            v.dispatchTouchEvent(ev); ev.recycle()
        }
    }

    /** Actions nommées ; la réponse part par [OnTexteEnvoiReponse]. */
    private fun action(r: String, k: String) {
        val rep = OnTexteEnvoiReponse(this, k)
        if (!AideWebRegles.actionAutorisee(r, k)) { rep(true, "action refusée"); return }
        when (k) {
            "recharger_liste" -> Thread({
                try { Catalog.refreshBackground(app); rep(false, "liste rechargée") }
                catch (e: Exception) { rep(true, "${e.javaClass.simpleName} : ${e.message ?: ""}") }
            }, "pem-action").start()
            "guide" -> principal.post {
                val a = PriseEnMain.activiteCourante()
                if (a == null) rep(true, "hors_lbctv")
                else { toucher(a.window.decorView, KeyEvent.KEYCODE_GUIDE); rep(false, "guide ouvert") }
            }
            "relancer_ecran" -> principal.post {
                val a = PriseEnMain.activiteCourante()
                if (a == null) rep(true, "hors_lbctv") else { a.recreate(); rep(false, "écran relancé") }
            }
            else -> rep(true, "action inconnue")
        }
    }

    // ── battement, gel, charge ──

    private fun vigie() {
        var n = 0
        while (!fini) {
            principal.post { battementMs = SystemClock.elapsedRealtime(); majImage() }
            try { Thread.sleep(PemRegles.PERIODE_BATTEMENT_MS) } catch (_: InterruptedException) { return }
            if (fini) return
            n++
            val age = ageBattement()
            for (e in gel.mesurer(age, battementMs)) when (e) {
                PemGel.Evt.TRACE -> tracer(age, false)
                PemGel.Evt.GEL -> {
                    tracer(age, false)
                    emettre(JSONObject().put("t", "gel").put("on", true).put("ms", age).toString(), true)
                }
                PemGel.Evt.FIN_GEL, PemGel.Evt.RECUPERE -> {
                    tracer(age, true)
                    emettre(JSONObject().put("t", "gel").put("on", false).toString(), true)
                }
            }
            if (n % 2 == 0) mesurerCharge()
            if (n % 5 == 0) emettreEtat(age)
        }
    }

    /** Palier de charge : débit abaissé sous charge, rétabli au calme. */
    private fun mesurerCharge() {
        val am = (getSystemService(ACTIVITY_SERVICE) as ActivityManager)
        val ramBasse = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.lowMemory
        val pertes = file.pertes
        val chargee = PemRegles.palier(retardMaxMs, ramBasse, pertes - pertesVues, opCodecMs)
        pertesVues = pertes; retardMaxMs = 0; opCodecMs = 0
        val enc = encodeur ?: return
        try {
            when (charge.mesurer(SystemClock.elapsedRealtime(), chargee)) {
                PemCharge.Transition.ALLEGER -> ReglerDebit(true, this)(enc)
                PemCharge.Transition.RETABLIR -> ReglerDebit(false, this)(enc)
                PemCharge.Transition.AUCUNE -> {}
            }
        } catch (_: Exception) {}
    }

    private fun emettreEtat(age: Long) {
        val d = JSONObject().put("masque", masque).put("pause", pause).put("allege", charge.allege)
            .put("gel", gel.enGel).put("pertes", file.pertes).put("attente_octets", file.octetsEnAttente)
            .put("envoyes", ws?.octetsEnvoyes ?: 0L).put("battement_ms", age)
        val stats = PriseEnMain.statsLecteur
        if (stats != null && PemRegles.lecteurDemandable(age)) try { d.put("lecteur", stats()) } catch (_: Exception) {}
        emettre(JSONObject().put("t", "etat").put("d", d).toString(), false)
        Log.i(TAG, PemTrace.ligneMesure(mapOf("masque" to masque, "pause" to pause,
            "allege" to charge.allege, "pertes" to file.pertes, "battement_ms" to age)))
    }

    /** Trace de gel (pile du fil principal, nettoyée) dans files/pem-gel.txt. */
    private fun tracer(age: Long, fin: Boolean) {
        try {
            val ecran = PriseEnMain.activiteCourante()?.javaClass?.simpleName ?: ""
            val pile = Looper.getMainLooper().thread.stackTrace.map { it.toString() }
            File(filesDir, PemTrace.FICHIER).writeText(PemTrace.formater(sid, age, ecran, pile,
                mapOf("role" to role, "profil" to profil.nom, "allege" to charge.allege,
                    "pertes" to file.pertes), fin))
        } catch (_: Exception) {}
    }

    /** Masquage (écran protégé) et pause (appli quittée ou sans focus), sur le fil principal. */
    private fun majImage() {
        val a = PriseEnMain.activiteCourante()
        val protegee = a != null && try { AideWeb.ecranProtege(a, PriseEnMain.racineFocalisee(a)) } catch (_: Throwable) { true }
        val m = AideWebRegles.ecranProtege(AideWeb.sensibleVisible(), a != null, protegee)
        if (AideWebRegles.focusPerime(AideWeb.focusReleveMs, System.currentTimeMillis())) AideWeb.majFocus()
        val maintenant = System.currentTimeMillis()
        val brute = AideWebRegles.pauseImage(role, AideWeb.resteAppareil, PriseEnMain.premierPlan(), AideWeb.focusLbctv)
        if (brute) { if (horsDepuisMs == 0L) horsDepuisMs = maintenant; dedansDepuisMs = 0L }
        else { if (dedansDepuisMs == 0L) dedansDepuisMs = maintenant; horsDepuisMs = 0L }
        val p = AideWebRegles.pauseEffective(brute, dedansDepuisMs, maintenant)
        if (brute && !pauseSignalee && AideWebRegles.pauseASignaler(horsDepuisMs, maintenant)) {
            pauseSignalee = true
            emettre(JSONObject().put("t", "pause").put("on", true).toString(), true)
        }
        if (!p && pauseSignalee) {
            pauseSignalee = false
            emettre(JSONObject().put("t", "pause").put("on", false).toString(), true)
        }
        if (m != masque) emettre(JSONObject().put("t", "masque").put("on", m).toString(), true)
        val reprise = (masque || pause) && !m && !p
        masque = m; pause = p
        if (reprise) demanderCle()
    }

    // ── fin ──

    private fun arreter(motif: String) {
        if (fini) return
        fini = true
        principal.removeCallbacks(finDuree)
        Log.i(TAG, "prise en main terminée ($motif)")
        val w = ws; ws = null
        Thread({
            try {
                w?.envoyerTexte(JSONObject().put("t", "fin").put("motif", motif).toString())
                w?.fermer(1000)
            } catch (_: Exception) {}
        }, "pem-fin").start()
        try { affichage?.release() } catch (_: Exception) {}
        try { encodeur?.stop() } catch (_: Exception) {}
        try { encodeur?.release() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        affichage = null; encodeur = null; projection = null
        if (gel.terminer() != null) tracer(ageBattement(), true)
        PemRegles.quotaCapture.reinitialiser()
        val s = sid; val r = role
        Thread({
            if (s > 0) AideWeb.contact(app, JSONObject().put("fin", s).put("motif", motif))
            if (r == AideWebRegles.ROLE_WEB) AideWeb.sessionTerminee(app, motif)
        }, "pem-fin-contact").start()
        enCours = false; roleEnCours = null
        if (actuel === this) actuel = null
        principal.post {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
    }

    override fun onDestroy() {
        if (!fini && ::app.isInitialized) arreter("service_detruit")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MonTVPem"
        private const val NOTIF = 5824

        /** Une session avec écran tourne. */
        @Volatile var enCours = false
            private set
        /** Rôle de la session en cours ("web" ou "admin"), null sans session. */
        @Volatile var roleEnCours: String? = null
            private set
        @Volatile private var actuel: EcranDistantService? = null

        private val TOUCHES = mapOf(
            "haut" to KeyEvent.KEYCODE_DPAD_UP, "bas" to KeyEvent.KEYCODE_DPAD_DOWN,
            "gauche" to KeyEvent.KEYCODE_DPAD_LEFT, "droite" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "retour" to KeyEvent.KEYCODE_BACK,
            "menu" to KeyEvent.KEYCODE_MENU, "info" to KeyEvent.KEYCODE_INFO,
            "guide" to KeyEvent.KEYCODE_GUIDE, "lecture" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            "chaine_plus" to KeyEvent.KEYCODE_CHANNEL_UP, "chaine_moins" to KeyEvent.KEYCODE_CHANNEL_DOWN,
            "vol_plus" to KeyEvent.KEYCODE_VOLUME_UP, "vol_moins" to KeyEvent.KEYCODE_VOLUME_DOWN,
            "muet" to KeyEvent.KEYCODE_VOLUME_MUTE, "entree" to KeyEvent.KEYCODE_ENTER,
            "effacer" to KeyEvent.KEYCODE_DEL, "tab" to KeyEvent.KEYCODE_TAB,
            "suppr" to KeyEvent.KEYCODE_FORWARD_DEL,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }

        private val FLECHES = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)

        /** Lance la session avec écran après l'accord de capture du système. */
        fun demarrer(c: Context, code: Int, donnees: Intent, session: Int, role: String, duree: Int) {
            c.startForegroundService(Intent(c, EcranDistantService::class.java)
                .putExtra("code", code).putExtra("donnees", donnees).putExtra("session", session)
                .putExtra("role", role).putExtra("duree", duree))
        }

        /** Arrête la session en cours, s'il y en a une. */
        fun arreter(c: Context, motif: String) {
            Handler(c.mainLooper).post { actuel?.arreter(motif) }
        }

        /** Texte sûr à envoyer : adresses, chemins de flux, identifiants et IP masqués. */
        fun masquer(t: String): String = PemTrace.nettoyer(t)
    }
}
