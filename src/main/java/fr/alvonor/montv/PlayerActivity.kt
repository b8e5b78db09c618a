package fr.alvonor.montv

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Lecteur : lit la file [Queue] remplie par Actions.play (direct, film avec reprise, épisodes).
 * Une [Lutte] par lecture décide des reprises ; le direct passe par la réserve [RelaisDirect],
 * la VOD par le [Relais]. HUD, menu (pistes, décalage du son, format d'image, versions, Cast),
 * mini-guide des chaînes par-dessus l'image.
 */
class PlayerActivity : LbcActivity() {

    private val h = Handler(Looper.getMainLooper())
    private var vlc: LibVLC? = null
    lateinit var mp: MediaPlayer

    /** Préférences du profil actif (profil de lecture, format d'image). */
    val profilPrefs: SharedPreferences by lazy { Store.p(this) }
    private val profil by lazy { ProfilLecture(ProfilPrefsStockage(this)) }

    /** Index de l'entrée lue dans la file. */
    var idx = 0
    /** Réouvertures du direct sans image vue. */
    var cyclesSansImage = 0

    private var entries: MutableList<Entry> = ArrayList()

    // === vues ===
    private lateinit var root: FrameLayout
    private lateinit var video: VLCVideoLayout
    private lateinit var hud: LinearLayout
    private lateinit var titre: TextView
    private lateinit var temps: TextView
    private lateinit var barre: HudBar
    private lateinit var icone: TransportIcon
    private lateinit var badge: TextView
    /** Voile noir du mode de compatibilité d'image, levé à la première image du direct. */
    private lateinit var voile: View
    private var guide: MiniGuideVue? = null
    private var dialogue: Dialog? = null

    // === lecture en cours ===
    private var lutte: Lutte? = null
    /** Contenu (clé et adresse) de la lutte en cours. */
    private var lectureCle: String? = null
    private var relais: Relais? = null
    private var relaisDirect: RelaisDirect? = null
    private var fermerRelais: (() -> Unit)? = null
    private val telemetrie = TelemetrieLecture()
    private var generation = 0
    private var ouvertAt = 0L
    private var joueAt = 0L
    private var aJoue = false
    private var chaineAJoue = false
    private var imageVue = false
    private var seekAfterStart = 0L
    private var derniere = 0L
    private var netRetries = 0
    private var refus = 0
    private var causeCoupure = ""
    private var uneConnexion = false
    private var arrete = false
    private var arretFond = false
    private val ouverturesDirect = ArrayList<Long>()
    private val coupuresTampon = ArrayList<Long>()
    private var octetsVus = -1L
    private var octetsAt = 0L

    // === décodage ===
    private var cleVideo = ProfilLecture.cleVideo(null, 0)
    private var modeVideo = 0
    private var forceLogiciel = false
    private var retriedSoft = false
    private var largeur = 0
    private var hauteur = 0

    // === Cast ===
    private var diffusionVlc = false
    /** Une diffusion en cours vers un téléviseur (session Cast ou VLC). */
    private val diffuse get() = Cast.session(this) != null || diffusionVlc
    private var vlcCast: Pair<LibVLC, MediaPlayer>? = null
    private val pistesVersions = HashMap<String, List<IMedia.AudioTrack>>()
    private var apresSonde: ((Map<String, List<IMedia.AudioTrack>>) -> Unit)? = null

    private val masquerHud = Runnable { hud.visibility = View.GONE; titre.visibility = View.GONE }
    private val tic = object : Runnable {
        override fun run() { surveiller(); h.postDelayed(this, 1000L) }
    }
    private val arreterAuFond = Runnable {
        arretFond = true; sauverPosition(); Probe.playing = false
        VlcArret.arreter(mp, "player", "lecteur (arrière-plan)")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        entries = ArrayList(Queue.entries)
        if (RegleLecteur.fileVideFermer(entries.size)) { finish(); return }
        idx = Queue.index.coerceIn(0, entries.size - 1)
        construireVues()
        val cache = Store.networkCaching(this).coerceAtMost(Store.cacheMax(this)).coerceAtLeast(Store.cacheMin(this))
        telemetrie.tamponReseauMs = cache
        vlc = LibVLC(this, listOf("--network-caching=$cache", "--http-reconnect"))
        mp = MediaPlayer(vlc)
        mp.attachViews(video, null, true, false)
        mp.setEventListener { surEvenement(it) }
        PriseEnMain.statsLecteur = { statsLecteur() }
        if (entries.any { it.kind == Kind.LIVE }) try { Epg.ensure(this) {} } catch (_: Exception) {}
        h.postDelayed(tic, 1000L)
        start(idx, Queue.startMs)
    }

    // ==================== vues ====================

    private fun construireVues() {
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        video = VLCVideoLayout(this)
        root.addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        voile = View(this).apply { setBackgroundColor(Color.BLACK); visibility = View.GONE }
        root.addView(voile, FrameLayout.LayoutParams(-1, -1))
        titre = TextView(this).apply {
            textSize = 22f; setTextColor(Color.WHITE); setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(Ui.dp(context, 32), Ui.dp(context, 24), Ui.dp(context, 32), 0)
        }
        root.addView(titre, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        badge = TextView(this).apply {
            text = "Reconnexion…"; textSize = 16f; setTextColor(Color.WHITE)
            background = Ui.rounded(context, 0xAA000000.toInt(), 8)
            setPadding(Ui.dp(context, 12), Ui.dp(context, 6), Ui.dp(context, 12), Ui.dp(context, 6))
            visibility = View.GONE
        }
        root.addView(badge, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
            topMargin = Ui.dp(this@PlayerActivity, 24); rightMargin = Ui.dp(this@PlayerActivity, 32)
        })
        icone = TransportIcon(this).apply { setOnClickListener { basculerPause() }; isFocusable = false }
        barre = HudBar(this).apply { onSeek = { f -> sauterA(f) } }
        temps = TextView(this).apply { textSize = 16f; setTextColor(Color.WHITE) }
        hud = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x99000000.toInt())
            setPadding(Ui.dp(context, 24), Ui.dp(context, 12), Ui.dp(context, 24), Ui.dp(context, 12))
            addView(icone, LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)))
            addView(barre, LinearLayout.LayoutParams(0, Ui.dp(context, 28), 1f).apply {
                leftMargin = Ui.dp(context, 16); rightMargin = Ui.dp(context, 16)
            })
            addView(temps, LinearLayout.LayoutParams(-2, -2))
            visibility = View.GONE
        }
        root.addView(hud, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        root.setOnClickListener { montrerHud() }
        // Clics tactiles ; les touches de la télécommande vont à onKeyDown : ni la racine ni l'icône du HUD ne prennent le focus.
        root.isFocusable = false
        setContentView(root)
        guide = MiniGuideVue(this, root, NumerosMiniGuide.officiel, { lutte?.arretee == true }, { masquerHud.run() }) { effetGuide(it) }
        if (entries.any { it.kind == Kind.LIVE }) guide?.prechauffer()
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> appliquerFormat() }
    }

    private fun montrerHud() {
        titre.visibility = View.VISIBLE; hud.visibility = View.VISIBLE
        majHud()
        h.removeCallbacks(masquerHud); h.postDelayed(masquerHud, 4000L)
    }

    private fun majHud() {
        val e = entry()
        titre.text = Actions.affiche(this, e.title)
        icone.playing = mp.isPlaying
        if (e.kind == Kind.LIVE) {
            val p = try { Epg.nowOn(Epg.cleEntree(e)) } catch (_: Exception) { null }
            barre.frac = if (p != null && p.stop > p.start)
                ((System.currentTimeMillis() - p.start).toFloat() / (p.stop - p.start)).coerceIn(0f, 1f) else 0f
            temps.text = p?.title ?: ""
        } else {
            val len = duree()
            val pos = safePos()
            barre.frac = if (len > 0) (pos.toFloat() / len).coerceIn(0f, 1f) else 0f
            temps.text = if (len > 0) "${hms(pos)} / ${hms(len)}" else hms(pos)
        }
    }

    private fun hms(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /** Format d'image retenu (« auto », « fill », « orig » ou un rapport « X:Y »). */
    private fun format(): String = profilPrefs.getString("playerFormat", null) ?: "auto"

    private fun appliquerFormat() {
        val t = TailleImage.surface(root.width, root.height, largeur, hauteur, 1, 1, format()) ?: return
        val lp = video.layoutParams as FrameLayout.LayoutParams
        if (lp.width == t[0] && lp.height == t[1]) return
        lp.width = t[0]; lp.height = t[1]; lp.gravity = Gravity.CENTER
        video.layoutParams = lp
    }

    // ==================== file et entrée ====================

    /** Entrée en lecture. */
    fun entry(): Entry = entries[idx.coerceIn(0, entries.size - 1)]

    private fun direct(): Boolean = entry().kind == Kind.LIVE

    /** Dernière position sûre : celle que le lecteur a confirmée, 0 en direct. */
    fun safePos(): Long {
        if (direct()) return 0L
        val t = try { if (aJoue && !mp.isReleased) mp.time else 0L } catch (_: Exception) { 0L }
        return maxOf(derniere, t)
    }

    private fun duree(): Long = try { mp.length } catch (_: Exception) { 0L }.let { if (it > 0) it else entry().durMs }

    /**
     * Ouvre l'entrée [index] à [posMs] : la lecture en cours s'arrête par l'ordre d'arrêt,
     * une nouvelle [Lutte] et ses relais prennent la suite.
     */
    fun start(index: Int, posMs: Long) {
        if (RegleLecteur.fileVideFermer(entries.size)) { finish(); return }
        val nouveau = index.coerceIn(0, entries.size - 1)
        if (nouveau != idx) { sauverPosition(); chaineAJoue = false; cyclesSansImage = 0; ouverturesDirect.clear(); retriedSoft = false; forceLogiciel = false }
        val memeTitre = nouveau == idx && aJoue
        idx = nouveau; Queue.index = idx
        val e = entry()
        val g = ++generation
        dialogue?.dismiss(); dialogue = null
        arrete = false; arretFond = false
        aJoue = false; imageVue = false; joueAt = 0L; octetsVus = -1L
        seekAfterStart = if (e.kind == Kind.LIVE) 0L else posMs.coerceAtLeast(0L)
        derniere = seekAfterStart
        if (!memeTitre) netRetries = 0
        telemetrie.nouvelleLecture(memeTitre)
        // Une lutte par lecture : les réouvertures du même contenu gardent la sienne et ses relais.
        val cle = e.key + "|" + e.url
        var l = lutte
        if (l == null || l.arretee || cle != lectureCle) {
            fermerLecture()
            val cfg = Line.cfgOf(this, e.curId ?: e.key.substringAfter(':'))
            l = Lutte(this, cfg, { d -> remonter(e, d) })
            lutte = l; lectureCle = cle
            if (cfg != null) Thread({
                val i = runCatching { Line.lire(this, cfg) }.getOrNull()
                uneConnexion = i != null && i.max == 1
            }, "ligne-lecteur").apply { isDaemon = true }.start()
        }
        titre.text = Actions.affiche(this, e.title)
        guide?.suivre(idx)
        DemarrageAuto.memoriser(this, e)
        val lu = l
        val ouvrir = Runnable { if (g == generation && !isFinishing) ouvrir(e, lu, g) }
        if (mp.media != null) VlcArret.arreter(mp, "player", "lecteur", ouvrir) else VlcArret.apres(ouvrir)
    }

    private fun ouvrir(e: Entry, l: Lutte, g: Int) {
        // Un relais qui ne peut pas servir cette adresse laisse lire l'adresse réelle.
        val url = try { urlLecture(e, l) } catch (ex: Exception) {
            Log.w("MonTVDiag", "Relais écarté : $ex"); e.url
        }
        modeVideo = if (forceLogiciel) 2 else profil.modeVideo(cleVideo)
        telemetrie.decodeur = if (modeVideo == 2) "logiciel" else "materiel"
        telemetrie.familleIp = TelemetrieLecture.familleIp(Uri.parse(e.url).host ?: "")
        voile.visibility = if (DirectRegles.compatVoile(CompatImage.mode(this), e.kind == Kind.LIVE)) View.VISIBLE else View.GONE
        val m = Media(vlc, Uri.parse(url))
        m.setHWDecoderEnabled(modeVideo != 2, false)
        mp.media = m
        m.release()
        if (e.kind == Kind.LIVE) ouverturesDirect.add(System.currentTimeMillis())
        ouvertAt = System.currentTimeMillis()
        Line.noteOpen("player")
        Probe.playing = true
        Mem.surLecture(this)
        mp.play()
        Log.i("MonTVDiag", "Lecture : « ${e.title} » (${e.kind}) depuis ${seekAfterStart / 1000} s")
        if (e.kind == Kind.LIVE) h.postDelayed({
            if (g == generation && mp.isPlaying) DemarrageAuto.marquerOk(this)
        }, DemarrageAuto.delaiConfirmationMs())
    }

    /** Adresse lue : la réserve du direct ou le relais VOD si possible, sinon l'adresse réelle. */
    private fun urlLecture(e: Entry, l: Lutte): String {
        if (e.kind == Kind.LIVE) {
            if (ReserveDirect.ms(this) <= 0 || !RelaisDirect.convient(e.url)) {
                UrlDirectLogger("Direct : adresse réelle (réserve désactivée ou adresse écartée)")
                return e.url
            }
            val rd = relaisDirect ?: RelaisDirect.ouvrir(journal = UrlDirectLogger, lutte = l)
                ?.also { relaisDirect = it; fermerRelais = CloseDirectRelayAction(it, fermerRelais) } ?: return e.url
            if (rd.lectureDirecteForcee(e.url)) {
                UrlDirectLogger("Direct : flux non transport, adresse réelle")
                return e.url
            }
            rd.departBordMs = ReserveDirect.pour(this, Channels.baseKey(e.title))
            UrlDirectLogger("Direct : réserve de ${rd.departBordMs} ms")
            return rd.adresse(e.url)
        }
        if (!Relais.convient(e.url)) {
            UrlLectureChoixLogger("Lecture : adresse réelle (extension écartée)")
            return e.url
        }
        val r = relais ?: Relais.ouvrir(journal = UrlLectureChoixLogger, lutte = l)
            ?.also { relais = it; fermerRelais = CloseRelayAction(it) } ?: return e.url
        UrlLectureChoixLogger("Lecture : par le relais local")
        return r.adresse(e.url)
    }

    /** Ferme les relais de la lecture précédente (hors du fil principal). */
    private fun fermerLecture() {
        lutte?.fermeturePropre()
        lutte = null; lectureCle = null
        val f = fermerRelais
        fermerRelais = null; relais = null; relaisDirect = null
        if (f != null) Thread({ runCatching(f) }, "relais-fermeture").apply { isDaemon = true }.start()
    }

    // ==================== événements du lecteur ====================

    private fun surEvenement(ev: MediaPlayer.Event) {
        when (ev.type) {
            MediaPlayer.Event.Playing -> surLecture()
            MediaPlayer.Event.Paused -> icone.playing = false
            MediaPlayer.Event.TimeChanged -> if (aJoue && ev.timeChanged > 0 && !direct()) derniere = ev.timeChanged
            MediaPlayer.Event.EndReached -> { causeCoupure = "fin"; fin() }
            MediaPlayer.Event.EncounteredError -> { causeCoupure = "erreur"; erreur() }
        }
    }

    private fun surLecture() {
        icone.playing = true
        badge.visibility = View.GONE
        if (aJoue) return
        aJoue = true; chaineAJoue = true
        joueAt = System.currentTimeMillis()
        lutte?.repriseReussie()
        Remontee.repriseReussie(this, entry().key)
        refus = 0
        // Réouverture après une coupure : rejoindre la position n'est pas un saut, la coupure suivante compte.
        if (seekAfterStart > 0) { if (netRetries == 0) lutte?.saut(); mp.time = seekAfterStart }
        // Compatibilité d'image « éveil » : la surface est rattachée une fois la lecture partie.
        if (DirectRegles.compatEveil(CompatImage.mode(this))) { mp.detachViews(); mp.attachViews(video, null, true, false) }
        applyStoredDelay()
        pistesConnues()
        montrerHud()
    }

    /** Pistes du média connues : profil vidéo, décodeur et télémétrie. */
    private fun pistesConnues() {
        val m = mp.media ?: return
        val pistes = (0 until m.trackCount).mapNotNull { m.getTrack(it) }
        val v = pistes.firstOrNull { it is IMedia.VideoTrack } as? IMedia.VideoTrack
        val a = pisteAudio()
        if (v != null) {
            largeur = v.width; hauteur = v.height
            cleVideo = ProfilLecture.cleVideo(v.codec, v.height)
            if (modeVideo != 2 && !DeviceCodecs.hwSupports(v.codec, v.width, v.height)) {
                profil.echecVideo(cleVideo, modeVideo, "matériel insuffisant", entry().key)
                telemetrie.decodeur = "logiciel"
            }
            Adapt.learn(this, entry().curId ?: entry().key.substringAfter(':'), v.height)
            appliquerFormat()
        }
        telemetrie.pistes(TelemetrieLecture.Pistes(
            v?.codec ?: "", v?.width ?: 0, v?.height ?: 0,
            if (v != null && v.frameRateDen > 0) v.frameRateNum.toDouble() / v.frameRateDen else 0.0,
            a?.codec ?: "", a?.channels ?: 0, a?.rate ?: 0))
    }

    private fun pisteAudio(): IMedia.AudioTrack? {
        val m = mp.media ?: return null
        val l = (0 until m.trackCount).mapNotNull { m.getTrack(it) as? IMedia.AudioTrack }
        return l.firstOrNull { it.id == mp.audioTrack } ?: l.firstOrNull()
    }

    /** La lutte juge la coupure hors du fil principal (elle lit l'état de la ligne), puis [suite]. */
    private fun coupure(source: String, suite: (Lutte.Verdict) -> Unit) {
        val l = lutte ?: return suite(Lutte.Verdict.TRANSPARENTE)
        val g = generation
        Thread({
            val v = l.coupure(source)
            h.post { if (g == generation && !isFinishing) suite(v) }
        }, "lutte").apply { isDaemon = true }.start()
    }

    /** Fin du flux : réouverture du direct, reprise d'une coupure VOD, ou épisode suivant. */
    private fun fin() {
        val e = entry()
        if (e.kind == Kind.LIVE) {
            if (DirectRegles.finAvantImageRouvrir(true, imageVue, lutte?.arretee == true) || aJoue) {
                coupure("lecteur") { v ->
                    if (v == Lutte.Verdict.ARRET) arretLecture("fin du direct")
                    else { lutte?.tentative(); ReopenEndAction(this).invoke() }
                }
            } else arretLecture("fin du direct")
            return
        }
        val len = try { mp.length } catch (_: Exception) { 0L }
        val joueDepuisStart = aJoue && safePos() > seekAfterStart
        if (RegleLecteur.erreurApresFinSansDuree(len, e.durMs, causeCoupure, netRetries)) { erreur(); return }
        if (RegleLecteur.finEstCoupure(false, len, e.durMs, safePos(), netRetries, aJoue, joueDepuisStart)) {
            coupure("lecteur") { v ->
                if (v == Lutte.Verdict.ARRET) arretLecture("coupure")
                else { netRetries++; lutte?.tentative(); start(idx, safePos()) }
            }
            return
        }
        if (!RegleLecteur.finEstEchec(false, aJoue)) {
            lutte?.fermeturePropre()
            sauverPosition(fini = true)
            if (e.kind == Kind.SERIES && idx + 1 < entries.size && entries[idx + 1].key == e.key) { start(idx + 1, 0L); return }
            finish()
        } else erreur()
    }

    /** Erreur du lecteur : reprise dans le budget, ou proposition de relancer. */
    private fun erreur() {
        val e = entry()
        if (e.kind == Kind.LIVE) {
            val code = relaisDirect?.dernierCodeFournisseur?.get() ?: 0
            refus = DirectRegles.refusSuivant(refus, code)
            if (DirectRegles.refusArreter(true, imageVue, relaisDirect != null, refus)) {
                lutte?.arreterDoute("refus du fournisseur")
                arretLecture("refus du fournisseur ($code)")
                return
            }
            coupure("lecteur") { v ->
                if (v == Lutte.Verdict.ARRET) arretLecture("erreur")
                else { lutte?.tentative(); ReopenErrorAction(this).invoke() }
            }
            return
        }
        if (aJoue && netRetries < 2) {
            coupure("lecteur") { v ->
                if (v == Lutte.Verdict.ARRET) arretLecture("erreur de lecture")
                else { netRetries++; lutte?.tentative(); start(idx, safePos()) }
            }
            return
        }
        arretLecture("erreur de lecture")
    }

    /** Le direct s'est coupé : réouverture dans le budget de 10 min, sinon arrêt. */
    fun reouvrirDirect(raison: String) {
        // Le téléviseur lit la diffusion : pas de réouverture locale, arreterCast relance le direct.
        if (diffuse) { Log.i("MonTVDiag", "Direct : pas de réouverture ($raison), diffusion en cours"); return }
        val now = System.currentTimeMillis()
        ouverturesDirect.removeAll(BudgetDirectLambda(now))
        if (!imageVue) cyclesSansImage = DirectRegles.cycleSansImage(true, chaineAJoue, cyclesSansImage)
        if (lutte?.arretee == true || DirectRegles.budgetEpuise(ouverturesDirect, now) ||
            DirectRegles.cyclesEpuises(true, chaineAJoue, cyclesSansImage)) {
            lutte?.arreterDoute(raison)
            arretLecture("direct : $raison, reprises épuisées")
            return
        }
        val delai = DirectRegles.delaiOuverture(DirectRegles.ouverturesDansFenetre(ouverturesDirect, now), uneConnexion)
        Log.i("MonTVDiag", "Direct : réouverture ($raison) dans $delai ms")
        badge.visibility = View.VISIBLE
        val g = generation
        h.postDelayed({ if (g == generation && !isFinishing && !diffuse) start(idx, 0L) }, delai)
    }

    /** Un geste de l'utilisateur rend le budget du direct. */
    fun budgetGeste() {
        ouverturesDirect.clear(); coupuresTampon.clear(); refus = 0; netRetries = 0
    }

    /** Arrêt de la lecture après un échec : relancer, tester la connexion ou fermer. */
    private fun arretLecture(raison: String) {
        if (arrete) return
        arrete = true
        badge.visibility = View.GONE
        Log.i("MonTVDiag", "Lecture arrêtée : $raison")
        sauverPosition()
        Probe.playing = false
        VlcArret.arreter(mp, "player", "lecteur (arrêt)")
        val acts = arrayListOf<() -> Unit>(
            RestartAfterErrorAction(this),
            { TesterConnexionActivity.ouvrir(this, lecture = true, incident = when {
                raison.startsWith("refus") -> "refus"
                raison == "coupure" || raison.startsWith("fin") || raison.startsWith("direct : fin") -> "fin_flux"
                else -> null
            }) },
            { finish() },
        )
        dialogue = AlertDialog.Builder(this)
            .setTitle(Actions.affiche(this, entry().title))
            .setItems(arrayOf("Relancer la lecture", "Tester la connexion", "Fermer")) { _, w -> MenuActionDispatcher(acts).invoke(w) }
            .setOnCancelListener { if (!direct()) finish() }
            .show()
    }

    /** Chaque seconde : HUD, relevé de télémétrie, image et tampon du direct. */
    private fun surveiller() {
        if (hud.visibility == View.VISIBLE) majHud()
        val m = mp.media ?: return
        if (!aJoue || arrete) return
        val now = System.currentTimeMillis()
        val st = m.stats ?: return
        telemetrie.releve(TelemetrieLecture.depuis(now, st, safePos()))
        if (!imageVue && DirectRegles.imagePresente(largeur, hauteur, st.displayedPictures)) {
            imageVue = true; cyclesSansImage = 0
            voile.visibility = View.GONE
            profil.reussiteVideo(cleVideo, modeVideo)
        }
        if (direct() && !imageVue) {
            val a = DirectRegles.imageAbsente(largeur, hauteur, st.displayedPictures, now - joueAt, modeVideo,
                DeviceInfo.estChromecast(), retriedSoft, false)
            if (a == DirectRegles.ImageAbsente.BASCULE_LOGICIEL) {
                retriedSoft = true; forceLogiciel = true
                profil.echecVideo(cleVideo, modeVideo, "image absente", entry().key)
                start(idx, 0L); return
            }
            if (a == DirectRegles.ImageAbsente.ECHEC) { reouvrirDirect("image absente"); return }
        }
        // Tampon bloqué : plus aucun octet lu depuis 8 s pendant la lecture.
        if (st.readBytes != octetsVus) { octetsVus = st.readBytes; octetsAt = now; badge.visibility = View.GONE; return }
        if (!direct() || !mp.isPlaying || now - octetsAt < 8_000L) return
        coupuresTampon.removeAll(RebufferWindowLambda(now))
        coupuresTampon.add(now)
        val rd = relaisDirect
        if (RegleLecteur.tamponCompteAdapt(now - joueAt >= DirectRegles.LECTURE_ETABLIE_MS, rd?.enReconnexion == true, false))
            ReserveDirect.noterCoupure(this, Channels.baseKey(entry().title), now - octetsAt)
        octetsAt = now
        coupure("tampon") { v ->
            if (v == Lutte.Verdict.ARRET) arretLecture("blocage du tampon")
            else { lutte?.tentative(); StallReopenAction(this).invoke() }
        }
    }

    // ==================== position et remontée ====================

    private fun sauverPosition(fini: Boolean = false) {
        // Le contenu a joué au moins une fois : une réouverture en cours garde sa position sûre.
        if (!chaineAJoue || entries.isEmpty()) return
        val e = entry()
        val pos = if (e.kind == Kind.LIVE) 0L else if (fini) duree() else safePos()
        if (e.kind != Kind.LIVE && !RegleLecteur.positionAEnregistrer(seekAfterStart, pos)) return
        try {
            Store.saveProgress(this, Hist(e.key, e.title, e.poster, e.url, pos, duree(), e.kind, e.cat,
                if (e.kind == Kind.SERIES) e.key.substringAfter("SERIES:") else null, System.currentTimeMillis()))
        } catch (ex: Exception) { Log.w("MonTVDiag", "Position non enregistrée : $ex") }
    }

    private fun remonter(e: Entry, d: Lutte.Decision) {
        Remontee.depuisLutte(this, e.key, d, when (e.kind) { Kind.LIVE -> "direct"; Kind.VOD -> "film"; Kind.SERIES -> "serie"; else -> "autre" },
            causeCoupure, derniere,
            ouvertAt, relais != null || relaisDirect != null, telemetrie.decodeur,
            if (e.kind == Kind.LIVE) e.title else "",
            telemetrie.resume(TelemetrieLecture.reseau(this, false), TelemetrieLecture.memoire(this)))
    }

    private fun statsLecteur(): JSONObject {
        val o = JSONObject()
        for ((k, v) in telemetrie.resume(TelemetrieLecture.reseau(this, false), TelemetrieLecture.memoire(this))) o.put(k, v)
        val e = entries.getOrNull(idx)
        o.put("titre", e?.title ?: "").put("type", e?.kind?.name ?: "").put("position_ms", derniere)
        o.put("relais", PlayerDiag.relais(relais, relais != null)).put("reserve", relaisDirect?.resume() ?: "inactive")
        return o
    }

    // ==================== touches ====================

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (guide?.onKey(keyCode, event.repeatCount) == true) return true
        val live = direct()
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> { menu(); return true }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                if (live) { guide?.parcourir(idx, keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP); return true }
                else { montrerHud(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (live) { if (event.repeatCount == 0) guide?.ouvrir(idx); return true }
                else { if (hud.visibility == View.VISIBLE) basculerPause() else montrerHud(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> { basculerPause(); return true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> if (!live) { sauter(-10_000L); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (!live) { sauter(30_000L); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Numéro tapé : une chaîne de la file se lit sur place, sinon l'ouverture habituelle. */
    override fun ouvrirChaineNumero(ch: Item) {
        val i = entries.indexOfFirst { e -> e.kind == Kind.LIVE &&
            (e.curId == ch.id || e.key.substringAfter(':') == ch.id || e.backups.any { it.id == ch.id }) }
        if (i < 0) { super.ouvrirChaineNumero(ch); return }
        budgetGeste(); start(i, 0L)
    }

    private fun basculerPause() {
        if (arrete) { RestartAfterErrorAction(this).invoke(); return }
        if (mp.isPlaying) { mp.pause(); sauverPosition() } else mp.play()
        montrerHud()
    }

    private fun sauter(deltaMs: Long) {
        val cible = RegleLecteur.cibleSaut(safePos(), deltaMs, duree())
        lutte?.saut()
        mp.time = cible; derniere = cible
        montrerHud()
    }

    private fun sauterA(f: Float) {
        val len = duree()
        if (direct() || len <= 0) return
        sauter((f * len).toLong() - safePos())
    }

    /** Effet d'une touche du mini-guide. */
    private fun effetGuide(ef: MiniGuideRegles.Effet) {
        when (ef) {
            is MiniGuideRegles.Effet.Regarder -> { budgetGeste(); start(ef.index, 0L) }
            MiniGuideRegles.Effet.ReprendreIci -> RestartAfterErrorAction(this).invoke()
            MiniGuideRegles.Effet.Fiche -> {
                val p = try { Epg.nowOn(Epg.cleEntree(entry())) } catch (_: Exception) { null }
                dialogue = AlertDialog.Builder(this).setTitle(p?.title ?: Actions.affiche(this, entry().title))
                    .setMessage(p?.desc ?: "").setPositiveButton(android.R.string.ok, null).show()
            }
            else -> {}
        }
    }

    // ==================== menu ====================

    /** Menu du lecteur. */
    fun menu() {
        // Mode kiosque : les chaînes s'ouvrent sans menus ni réglages.
        if (direct() && Store.chKiosk(this)) return
        val e = entry()
        val labels = ArrayList<String>(); val acts = ArrayList<() -> Unit>()
        fun ajouter(l: String, a: () -> Unit) { labels.add(l); acts.add(a) }
        ajouter("Pistes audio") { pistes(IMedia.Track.Type.Audio) }
        ajouter("Sous-titres") { pistes(IMedia.Track.Type.Text) }
        ajouter("Décalage du son") { audioDelay() }
        ajouter("Format d'image") { formatImage() }
        if (e.backups.isNotEmpty()) ajouter("Versions") { versions() }
        ajouter(if (diffuse) "Arrêter la diffusion" else "Diffuser sur un téléviseur") { castMenu() }
        if (e.kind == Kind.LIVE) ajouter("Guide des chaînes") { guide?.ouvrir(idx) }
        ajouter("Tester la connexion") { TesterConnexionActivity.ouvrir(this, lecture = true) }
        ajouter("Diagnostic de lecture") { diagnostic() }
        dialogue = AlertDialog.Builder(this).setTitle(Actions.affiche(this, e.title))
            .setItems(labels.toTypedArray()) { _, w -> MenuActionDispatcher(acts).invoke(w) }.show()
    }

    private fun pistes(type: Int) {
        val l = (if (type == IMedia.Track.Type.Audio) mp.audioTracks else mp.spuTracks) ?: run {
            Actions.toast(this, if (type == IMedia.Track.Type.Audio) "Aucune piste audio" else "Aucun sous-titre"); return
        }
        val cur = if (type == IMedia.Track.Type.Audio) mp.audioTrack else mp.spuTrack
        dialogue = AlertDialog.Builder(this).setTitle(if (type == IMedia.Track.Type.Audio) "Pistes audio" else "Sous-titres")
            .setSingleChoiceItems(l.map { it.name }.toTypedArray(), l.indexOfFirst { it.id == cur }) { d, w ->
                if (type == IMedia.Track.Type.Audio) mp.setAudioTrack(l[w].id) else mp.setSpuTrack(l[w].id)
                d.dismiss()
            }.setOnCancelListener { menu() }.show()
    }

    private fun cleSon(): String = AudioOut.delayKey(this).ifEmpty { "tv" }

    private fun delaiMemorise(): Int = profilPrefs.getInt("audioDelay:" + cleSon(), 0)

    /** Applique le décalage du son mémorisé pour la sortie actuelle. */
    fun applyStoredDelay() {
        try { mp.setAudioDelay(delaiMemorise() * 1000L) } catch (_: Exception) {}
    }

    /** Réglage du décalage du son par paliers ; Retour rouvre le menu. */
    fun audioDelay() {
        val cur = delaiMemorise()
        dialogue = AlertDialog.Builder(this).setTitle("Décalage du son : $cur ms")
            .setItems(arrayOf("−50 ms", "+50 ms", "−10 ms", "+10 ms", "Remettre à zéro"))
                { _, w -> AudioDelayLambda(cur, this, cleSon()).invoke(w) }
            .setNegativeButton("Retour") { _, _ -> MenuReopenAction(this).invoke() }
            .show()
    }

    private fun formatImage() {
        val f = arrayOf("auto", "fill", "orig", "16:9", "4:3", "21:9")
        val noms = arrayOf("Automatique", "Remplir l'écran", "Taille d'origine", "16:9", "4:3", "21:9")
        dialogue = AlertDialog.Builder(this).setTitle("Format d'image")
            .setSingleChoiceItems(noms, f.indexOf(format())) { d, w ->
                if (TailleImage.formatEnregistrable(f[w], Device.isTv(this))) profilPrefs.edit().putString("playerFormat", f[w]).apply()
                appliquerFormat(); d.dismiss()
            }.show()
    }

    /** Versions du contenu ; la case « retenir » mémorise la version choisie. */
    private fun versions() {
        val e = entry()
        val cle = Sources.cleDe(e)
        val retenir = Ref.BooleanRef().apply { element = Sources.preferee(this@PlayerActivity, cle) != null }
        val l = ArrayList<GtvEntry>()
        l.add(GtvEntry.info(e.title + if (e.curTag.isNotEmpty()) " · ${e.curTag}" else "", "Version en cours"))
        for (b in e.backups) l.add(GtvEntry(b.tag.ifEmpty { b.id }, null) {
            GtvMenu.fermerTout()
            if (retenir.element) Sources.retenir(this, cle, b.id)
            switchVersion(b)
        })
        l.add(GtvEntry.toggle("Retenir ce choix", null, isOn = RetainFlagGetter(retenir), onChange = RetainFlagSetter(retenir, this, cle)))
        GtvMenu.show(this, "Versions", null, l)
    }

    /** Passe à la version [backup] : l'ancienne devient une version de secours. */
    fun switchVersion(backup: Backup) {
        val e = entry()
        val ancien = Backup(e.url, e.curId ?: e.key.substringAfter(':'), e.curTag)
        val pos = safePos()
        sauverPosition()
        entries[idx] = e.copy(url = backup.url, curId = backup.id, curTag = backup.tag,
            backups = e.backups.filter { it != backup } + ancien)
        Queue.entries = entries.toList()
        guide?.fileChangee()
        Log.i("MonTVDiag", "Version : ${backup.tag.ifEmpty { backup.id }}")
        if (Cast.session(this) != null) return
        budgetGeste()
        start(idx, pos)
    }

    private fun diagnostic() {
        val cfg = Line.cfgOf(this, entry().curId ?: entry().key.substringAfter(':'))
        Thread({
            val txt = "Réseau : ${PlayerDiag.reseau(this)}\nRelais : ${PlayerDiag.relais(relais, relais != null)}\n" +
                "Réserve du direct : ${relaisDirect?.resume() ?: "inactive"}\nMémoire : ${PlayerDiag.memoire(this)}\n" +
                "Ligne : ${cfg?.let { PlayerDiag.ligne(it) } ?: "aucune source"}\nDécodeur : ${telemetrie.decodeur}"
            h.post {
                if (!isFinishing) dialogue = AlertDialog.Builder(this).setTitle("Diagnostic de lecture").setMessage(txt)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }, "diag-lecteur").apply { isDaemon = true }.start()
    }

    // ==================== Cast ====================

    /** Choix de la sortie Cast, ou fin de la diffusion en cours. */
    private fun castMenu() {
        if (diffuse) { arreterCast(); return }
        val routes = Cast.routes(this)
        if (routes.isEmpty()) { Actions.toast(this, "Aucun téléviseur trouvé"); return }
        val ref = Ref.ObjectRef<Dialog?>()
        ref.element = AlertDialog.Builder(this).setTitle("Diffuser sur")
            .setItems(routes.map { it.name }.toTypedArray()) { _, w ->
                HudRouteAction(ref, routes[w], this).invoke()
                if (!diffusionVlc) h.postDelayed({ if (Cast.session(this) != null) castDemarrer() }, 300L)
            }.show()
        dialogue = ref.element
    }

    /** Session ouverte : si le son doit être converti, les autres versions sont sondées d'abord. */
    private fun castDemarrer() {
        val e = entry()
        if (!needsAudioConversion() || e.backups.isEmpty()) { castLoad(e); return }
        val son = pisteAudio()?.codec ?: "?"
        pistesVersions.clear()
        apresSonde = CastAudioWarningLambda(this, e.backups, son, e)
        val items = e.backups.map { e.copy(url = it.url, curId = it.id, curTag = it.tag) }
        sonder(items, 0, HashMap()) { ok -> Log.i("MonTVDiag", "Cast : sonde d'une version " + if (ok) "lue" else "sans réponse") }
    }

    /** Charge [entry] sur l'appareil Cast et met la lecture locale en pause. */
    fun castLoad(entry: Entry) {
        val pos = if (entry.kind == Kind.LIVE) 0L else safePos()
        if (!Cast.load(this, entry, pos)) { Actions.toast(this, "Aucun téléviseur connecté"); return }
        sauverPosition()
        if (mp.isPlaying) mp.pause()
        Actions.toast(this, "Lecture sur le téléviseur")
    }

    /** Avertissement : le son de la version lue ne passe pas sur le Chromecast. */
    fun castAudioWarningShow(backups: List<Backup>, sound: String, entry: Entry, audio: Map<String, List<IMedia.AudioTrack>>) {
        val ref = Ref.ObjectRef<Dialog?>()
        val labels = ArrayList<String>(); val acts = ArrayList<() -> Unit>()
        for (b in backups) {
            val l = audio[b.id] ?: continue
            if (l.isEmpty() || l.any { estPassthrough(it.codec) }) continue
            labels.add("Version ${b.tag.ifEmpty { b.id }} (son ${l.first().codec ?: "?"})")
            acts.add(CastSwitchAction(ref, this, b))
        }
        labels.add("Diffuser quand même"); acts.add(CastReloadAction(ref, this, entry))
        ref.element = AlertDialog.Builder(this).setTitle("Son $sound : non lu par le Chromecast")
            .setItems(labels.toTypedArray()) { _, w -> MenuActionDispatcher(acts).invoke(w) }.show()
        dialogue = ref.element
    }

    private fun estPassthrough(codec: String?): Boolean {
        val c = codec?.lowercase().orEmpty()
        return ProfilLecture.CODECS_PASSTHROUGH.any { c.contains(it) } || c.contains("a52")
    }

    /** Vrai si le son de la piste lue doit être converti pour le Chromecast. */
    fun needsAudioConversion(): Boolean = estPassthrough(pisteAudio()?.codec)

    /** Diffusion par libVLC vers le Chromecast [host]:[port], le son converti. */
    fun startVlcCast(host: String, port: Int, name: String) {
        arreterVlcCast()
        val e = entry()
        val v = LibVLC(this, listOf("--sout=#transcode{acodec=aac,ab=192,channels=2}:chromecast{ip=$host,port=$port}",
            "--demux-filter=demux_chromecast", "--sout-chromecast-conversion-quality=1"))
        val p = MediaPlayer(v)
        val m = Media(v, Uri.parse(e.url))
        p.media = m; m.release()
        if (e.kind != Kind.LIVE) { val pos = safePos(); p.setEventListener { ev -> if (ev.type == MediaPlayer.Event.Playing && pos > 0) p.time = pos } }
        p.play()
        vlcCast = v to p
        diffusionVlc = true
        sauverPosition()
        if (mp.isPlaying) mp.pause()
        Log.i("MonTVDiag", "Cast : diffusion par VLC vers $name ($host:$port), son converti")
        Actions.toast(this, s(this, R.string.lecteur_cast_connexion_a, name))
    }

    private fun arreterVlcCast() {
        val c = vlcCast ?: return
        vlcCast = null; diffusionVlc = false
        VlcArret.liberer(c.second, c.first, null, "diffusion VLC")
    }

    private fun arreterCast() {
        arreterVlcCast()
        Cast.stop(this)
        budgetGeste()
        start(idx, safePos())
    }

    /** Sonde les pistes audio de la version [index] de [items], puis des suivantes. */
    private fun sonder(items: List<Entry>, index: Int, extras: HashMap<String, String>, callback: ((Boolean) -> Unit)?) {
        val e = items[index]
        val key = e.curId ?: e.key
        val flag = Ref.BooleanRef()
        val m = Media(vlc, Uri.parse(e.url))
        m.setEventListener(MediaEventListener54(flag, this, m, extras, key, index, items, callback))
        m.parseAsync(IMedia.Parse.ParseNetwork, 8_000)
        h.postDelayed(MediaRunnable56(flag, this, m, extras, key, index, items, callback), 10_000L)
    }

    /** Résultat de la sonde d'une version. */
    fun onMediaEvent54(flag: Ref.BooleanRef, media: Media, extras: HashMap<String, String>, key: String, index: Int,
                       items: List<Entry>, callback: ((Boolean) -> Unit)?, event: IMedia.Event) {
        if (event.type != IMedia.Event.ParsedChanged || flag.element) return
        flag.element = true
        val audio = (0 until media.trackCount).mapNotNull { media.getTrack(it) as? IMedia.AudioTrack }
        pistesVersions[key] = audio
        extras[key] = audio.joinToString(",") { it.codec ?: "?" }
        VlcArret.libererMedia(media, null, null, "sonde $key")
        callback?.invoke(event.parsedStatus == IMedia.ParsedStatus.Done)
        sondeSuivante(items, index, extras, callback)
    }

    /** Délai de la sonde d'une version dépassé : elle compte sans pistes. */
    fun runMediaTask56(flag: Ref.BooleanRef, media: Media, extras: HashMap<String, String>, key: String, index: Int,
                       items: List<Entry>, callback: ((Boolean) -> Unit)?) {
        if (flag.element) return
        flag.element = true
        extras[key] = ""
        VlcArret.libererMedia(media, null, null, "sonde $key")
        callback?.invoke(false)
        sondeSuivante(items, index, extras, callback)
    }

    private fun sondeSuivante(items: List<Entry>, index: Int, extras: HashMap<String, String>, callback: ((Boolean) -> Unit)?) {
        if (isFinishing) return
        if (index + 1 < items.size) { sonder(items, index + 1, extras, callback); return }
        Log.i("MonTVDiag", "Cast : son des versions " + extras.entries.joinToString(" ; ") { "${it.key}=${it.value}" })
        val f = apresSonde; apresSonde = null
        f?.invoke(HashMap(pistesVersions))
    }

    // ==================== cycle de vie ====================

    override fun onResume() {
        super.onResume()
        // Zap par numéro sur le lecteur, comme sur les pages (NumeroGlobal.surReprise) : la chaîne passe par ouvrirChaineNumero.
        if (::root.isInitialized && !Zap.estSur(this)) Zap.attach(this, root) { ch -> if (!isFinishing && !isDestroyed) ouvrirChaineNumero(ch) }
    }

    override fun onStart() {
        super.onStart()
        h.removeCallbacks(arreterAuFond)
        if (arretFond && ::mp.isInitialized) {
            arretFond = false
            start(idx, RegleLecteur.positionAuRetour(direct(), safePos()))
        }
    }

    override fun onStop() {
        if (::mp.isInitialized && !isFinishing) {
            sauverPosition()
            if (RegleLecteur.differerAuRetour(true, diffusionVlc, Cast.session(this) != null))
                h.postDelayed(arreterAuFond, if (direct()) 0L else RegleLecteur.ARRET_FOND_MS)
        }
        super.onStop()
    }

    override fun onDestroy() {
        h.removeCallbacksAndMessages(null)
        dialogue?.dismiss()
        guide?.liberer(); guide = null
        if (::mp.isInitialized) {
            sauverPosition()
            lutte?.fermeturePropre()
            val f = fermerRelais
            fermerRelais = null
            VlcArret.liberer(mp, vlc, "player", "lecteur", f)
            arreterVlcCast()
            Probe.playing = false
            PriseEnMain.statsLecteur = null
            Remontee.fermer(this)
        }
        Zap.detach(this)
        super.onDestroy()
    }
}
