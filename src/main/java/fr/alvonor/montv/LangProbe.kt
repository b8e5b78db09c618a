package fr.alvonor.montv

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.cast.framework.CastContext
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.interfaces.IMedia

/**
 * Sonde de langues AUDIO en tâche de fond : ouvre brièvement un film VOD
 * dans une instance LibVLC sans son ni image et lit ses pistes audio et de
 * sous-titres. Le résultat est rangé dans [AudioLangs]. Un film à la fois,
 * file d'attente, et seulement :
 *  - quand aucun lecteur n'est actif (ni lecture locale, ni Cast) ;
 *  - jamais sur une connexion limitée.
 */
object LangProbe {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val stepRunnable = Runnable { busy = false; step() }
    private val queue = LinkedHashMap<String, Item>()
    private var busy = false
    /** Incrémenté à chaque ouverture ou abandon : un résultat arrivé pour une
     *  génération périmée est ignoré. */
    private var generation = 0
    private var vlc: LibVLC? = null
    private var current: Media? = null
    private var rafale = 0
    /** Fin de la fenêtre pendant laquelle une rafale peut se poursuivre sans
     *  nouveau contrôle de la ligne. */
    private var freeUntil = 0L
    private var rafaleCfg: Cfg? = null
    private var app: Context? = null

    // Ordonnancement, repli après échec et dernière raison journalisée
    // (pour ne journaliser que les changements d'état).
    private val suivi = SondeLigne.Suivi("analyse des langues", 600_000L)
    private val repli = SondeLangueRegles.Repli()
    private val controles = SondeLangueRegles.ControlesParListe<Cfg>()
    private var derniereRaison: SondeLangueRegles.Raison? = null

    private fun noter(d: SondeLangueRegles.Decision) {
        if (d.raison == derniereRaison) return
        derniereRaison = d.raison
        SondeLangueRegles.journal(d.raison, d.attenteMs)?.let {
            Log.i("MonTVDiag", "LangProbe : $it")
        }
    }

    private fun lecteurActif(c: Context) =
        !idle() || casting(c) || Line.localOpen()

    /** Rend immédiatement la connexion au lecteur : invalide l'analyse en
     *  cours et la rafale, libère le média et l'instance VLC, puis replanifie
     *  la file plus tard. */
    fun yieldNow() {
        // Invalidates any pending lineChecked and finish callbacks.
        generation++
        rafale = 0
        val m = current
        val v = vlc
        current = null
        vlc = null
        if (m != null || v != null) {
            VlcArret.libererMedia(m, v, m?.let { "lang" }, "sonde des langues")
        }
        if (m != null) Log.i("MonTVDiag", "LangProbe : analyse abandonnée, connexion rendue au lecteur")
        // Cleared so that the next(15_000) below can schedule.
        mainHandler.removeCallbacks(stepRunnable)
        busy = false
        if (queue.isNotEmpty()) next(15_000)
    }

    /**
     * If the network state can't be read, the connection counts as metered and no probe runs.
     */
    private fun metered(c: Context): Boolean = try {
        (c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered
    } catch (e: Exception) { true }

    /**
     * Ajoute à la file les films VOD (et leurs variantes) dont les langues ne
     * sont pas encore connues. Les films adultes sont exclus quand une règle
     * de langue existe ; les films de niveau 2 passent avant ceux de niveau 1.
     */
    fun want(c: Context, items: List<Item>) {
        val appCtx = c.applicationContext
        app = appCtx
        AudioLangs.load(appCtx)
        mainHandler.post {
            // A failing rule lookup counts as no rule: everything becomes level 2 and adult films
            // are not excluded.
            val rule = try { Catalog.langRule(appCtx) } catch (e: Throwable) { null }
            val normaux = ArrayList<Item>()
            val adultes = ArrayList<Item>()
            for (item in items) {
                for (it in listOf(item) + item.alts) {
                    if (it.kind != Kind.VOD) continue
                    // Sans règle de langue, tout film est de niveau 2.
                    val niveau = rule?.level(it) ?: 2
                    // Level 0 or below is never probed.
                    if (niveau <= 0 || (rule != null && Catalog.isAdult(it))) continue
                    if (niveau >= 2) normaux.add(it) else adultes.add(it)
                }
            }
            // Level-2 items are queued before level-1 items. LinkedHashMap keeps insertion order,
            // so first() is the oldest entry.
            for (item in normaux + adultes) {
                if (queue.size >= MAX_QUEUE) break
                val aid = "VOD:${item.id}"
                if (AudioLangs.of(aid) != null || queue.containsKey(aid)) continue
                // alts are stored empty because each variant was already expanded and queued on
                // its own.
                queue[aid] = item.copy(alts = emptyList())
            }
            next(1_500)
        }
    }

    private fun idle(): Boolean =
        !Probe.playing && !Probe.previewing &&
            (!Probe.running || Probe.waitingLine) && !VlcArret.occupe()

    private fun casting(c: Context): Boolean = !Device.isTv(c) && try {
        CastContext.getSharedInstance(c).sessionManager.currentCastSession
            ?.isConnected == true
    } catch (e: Exception) { false }

    private fun next(delayMs: Long) {
        if (busy) return
        busy = true
        // busy stays true until the posted step runs, so repeated next() calls collapse into one
        // pending step and the first delay wins.
        mainHandler.postDelayed(stepRunnable, delayMs)
    }

    private fun step() {
        val c = app ?: return
        // With nothing queued, the VLC instance is freed.
        if (queue.isEmpty()) { release(); return }
        val first = queue.values.first()
        val cfg = try { Line.cfgOf(c, first.id) } catch (e: Exception) { null }
        // With no config for the head item, the whole queue is dropped.
        if (cfg == null) { queue.clear(); release(); return }
        // Contrôles préalables (lecteur actif, plancher entre contrôles, repli).
        controles.avant(cfg, lecteurActif(c), System.currentTimeMillis(), repli.reste(System.currentTimeMillis()))?.let { d ->
            rafale = 0
            noter(d)
            next(d.attenteMs)
            return
        }
        // Jamais sur une connexion limitée, rafale comprise.
        if (metered(c)) { next(120_000); return }
        // While a burst is allowed for the same cfg, the next film opens without a new line check.
        if (SondeLangueRegles.poursuivreRafale(rafale, System.currentTimeMillis(), freeUntil, cfg == rafaleCfg)) {
            rafale--
            launch(c)
            return
        }
        rafale = 0
        // Contrôle de la ligne hors du fil principal avant d'ouvrir un film.
        busy = true
        val g = ++generation
        Thread {
            val v = try { Line.verdictSonde(c, cfg, suivi, 3_000) }
                    catch (e: Exception) { SondeLigne.Verdict(false, SondeLigne.Etat.INCONNUE, 60_000L, null) }
            mainHandler.post { lineChecked(c, g, v, cfg) }
        }.start()
    }

    private fun lineChecked(c: Context, g: Int, v: SondeLigne.Verdict, cfg: Cfg) {
        // A yieldNow() or a later launch bumps the generation while the check runs, so a stale
        // verdict is dropped here.
        if (g != generation) return // abandonné entre-temps
        busy = false
        controles.noter(cfg, v.repondu, v.max, System.currentTimeMillis())
        val d = SondeLangueRegles.apresControle(lecteurActif(c), v.etat, v.max, v.repondu, v.ouvrir, v.attenteMs)
        noter(d)
        if (!d.ouvrir) { rafale = 0; next(d.attenteMs); return }
        // Ligne libre : largeur de rafale selon les places disponibles.
        rafale = if (v.etat == SondeLigne.Etat.LIBRE) SondeLigne.rafale(v.places) else 0
        // The burst may continue for 45 s from now.
        freeUntil = if (rafale > 0) System.currentTimeMillis() + 45_000L else 0L
        rafaleCfg = cfg
        launch(c)
    }

    private fun launch(c: Context) {
        if (queue.isEmpty()) { release(); return }
        val aid = queue.keys.first()
        val item = queue.remove(aid)!!
        // The item is already removed, so blocked items and items without a URL are skipped for
        // good.
        if (Blocage.item(item)) { next(200); return }
        val url = try { Catalog.streamUrl(c, item) } catch (e: Exception) { null }
        if (url == null) { next(200); return }
        // A single instance is reused across films and created without audio or video output.
        val v = vlc ?: try {
            LibVLC(
                c,
                arrayListOf("--no-audio", "--no-video", "--network-caching=1500") + Tor.vlcOptions(c)
            ).also { vlc = it }
        } catch (e: Exception) { null }
        // If LibVLC can't be created, the queue is dropped.
        if (v == null) { queue.clear(); return }
        busy = true
        // busy must be cleared before next(), or next() would return without scheduling anything.
        val media = try { Media(v, Uri.parse(url)) } catch (e: Exception) { busy = false; next(200); return }
        val g = ++generation
        current = media
        // Fenêtre d'ouverture visible par le lecteur.
        Line.noteOpen("lang")
        var done = false

        /** Fin unique (succès ou échec) : enregistre les langues, libère le
         *  média et enchaîne. */
        fun finish(ok: Boolean) {
            // finish can be reached three ways: the parse event, a refused parseAsync, or the 10 s
            // timer. `done` keeps it to one run, and the generation check ignores calls after
            // yieldNow() has already freed this media.
            if (done || g != generation) return
            done = true
            current = null
            try {
                if (ok) {
                    val tracks = (0 until media.trackCount)
                        .mapNotNull { media.getTrack(it) as? IMedia.AudioTrack }
                    // On préfère `language` s'il donne un code connu, sinon
                    // repli sur `description`.
                    val codes = tracks.map {
                        val l = it.language
                        (if (l != null && AudioLangs.code(l) != null) l else null) ?: it.description
                    }
                    val subs = (0 until media.trackCount)
                        .mapNotNull { media.getTrack(it) as? IMedia.SubtitleTrack }
                        .map { it.language }
                    // Une langue n'est apprise que si au moins une piste audio
                    // donne un code reconnu ; sinon le film est marqué invérifiable.
                    val verifiable = tracks.isNotEmpty() &&
                        codes.any { AudioLangs.code(it) != null }
                    if (verifiable) AudioLangs.learn(c, aid, codes, subs)
                    else AudioLangs.markUnverifiable(c, aid)
                    Log.i("MonTVDiag", "LangProbe : $aid → ${AudioLangs.of(aid)} (${tracks.size} piste(s) son)")
                } else {
                    Log.i("MonTVDiag", "LangProbe : $aid → analyse impossible (réessayé plus tard)")
                }
            } catch (e: Exception) { }
            // The media is released whether or not the parse succeeded.
            VlcArret.libererMedia(media, null, "lang", "sonde des langues")
            // Cleared before next() for the same reason.
            busy = false
            if (ok) {
                repli.succes()
                next(8_000)
            } else {
                // Échec : fin de rafale et attente de repli.
                rafale = 0
                val attente = repli.echec(System.currentTimeMillis())
                noter(SondeLangueRegles.Decision(false, SondeLangueRegles.Raison.REPLI, attente))
                next(attente)
            }
        }

        media.setEventListener { e ->
            // Analyse terminée ; réussie seulement avec le statut Done.
            if (e.type == IMedia.Event.ParsedChanged) finish((e as IMedia.Event).parsedStatus == IMedia.ParsedStatus.Done)
        }
        // Analyse réseau, délai 8 s.
        if (!media.parseAsync(IMedia.Parse.ParseNetwork, 8_000)) {
            finish(false)
        } else {
            // Filet : au-delà de 10 s, on libère la ligne.
            mainHandler.postDelayed({ finish(false) }, 10_000)
        }
    }

    private fun release() {
        val v = vlc; vlc = null
        if (v != null) VlcArret.libererMedia(null, v, null, "sonde des langues (fin)")
    }

    private const val MAX_QUEUE = 200
}
