package fr.alvonor.montv

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Aperçu muet d'une chaîne en direct, posé sur l'item qui a le focus dans la liste.
 *
 * Utilise UN SEUL lecteur, réutilisé à chaque nouveau focus :
 *  - un seul flux ouvert à la fois ;
 *  - délai d'attente (debounce) pour ne rien ouvrir pendant un défilement rapide ;
 *  - le flux n'est ouvert que si la sonde de ligne a donné son accord.
 */
class LivePreview(private val act: Activity, private val root: FrameLayout) {

    private val box: FrameLayout = FrameLayout(act).apply {
        visibility = View.GONE
        background = Ui.rounded(act, Color.BLACK, 6)
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }
    private val pv: VLCVideoLayout = VLCVideoLayout(act)
    private val caption: TextView = TextView(act).apply {
        setTextColor(Color.WHITE); textSize = 12f; maxLines = 2; gravity = Gravity.START
        setPadding(Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 6))
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, 0xDD000000.toInt()))
    }
    private val h = Handler(Looper.getMainLooper())
    private var vlc: LibVLC? = null
    private var mp: MediaPlayer? = null
    private var pending: Item? = null
    private var chk = 0                    // identifiant de cycle : évite d'appliquer un verdict obsolète
    private var chkFree: Boolean? = null   // verdict de la sonde pour l'item focalisé ; null = pas encore
    private var chkEtat: SondeLigne.Etat? = null                   // état rapporté par la sonde
    private var chkDone = false            // la sonde a tranché CE focus (sinon on patiente)
    private var told = false               // message « pausée » déjà montré (une seule fois)
    private var arretDepuis = 0L           // début de l'attente après un arrêt en cours (VlcArret)

    private val start = Runnable { doStart() }

    init {
        box.addView(pv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        box.addView(caption, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The box starts at 1×1 px and gets its real size and position in doStart.
        root.addView(box, FrameLayout.LayoutParams(1, 1))
    }

    /** Appelé avec l'item mis en focus dans la liste. */
    fun focus(item: Item) {
        // Cancels any pending start and stops the current stream first, so at most one stream is
        // ever open, even when the new item is not previewed.
        stop()
        if (item.kind != Kind.LIVE || !Store.preview(act)) return
        pending = item
        // Each focus gets a new cycle number, and the probe result is applied only if no later
        // focus or release has bumped it since.
        val mine = ++chk
        chkDone = false; chkFree = null; chkEtat = null

        // SONDE DE LIGNE : pour cette chaîne précise, la ligne est-elle libre pour un aperçu ?
        // Lancée en tâche de fond. L'aperçu ATTEND le verdict (chkDone) avant d'ouvrir le flux.
        val app = act.applicationContext
        Thread {
            val verdict = try {
                val cfg = Line.cfgOf(app, item.id)   // hors du main
                cfg?.let { c -> Line.verdictSonde(app, c, Line.apercuSuivi) }
            } catch (_: Exception) { SondeLigne.Verdict(false, SondeLigne.Etat.INCONNUE, 0L, null) }
            h.post {
                if (mine != chk) return@post
                // sans verdict (pas de config de ligne), on n'empêche pas l'aperçu
                chkFree = verdict?.ouvrir ?: true
                chkEtat = verdict?.etat
                chkDone = true
            }
        }.start()

        // This is the 900 ms debounce: a new focus within that window calls stop(), which removes
        // this callback before it runs.
        h.postDelayed(start, 900)  // laisse le focus se stabiliser
    }

    private fun doStart() {
        val it = pending ?: return
        // un START obsolète s'abandonne ici si le focus a changé
        val f = act.currentFocus ?: return
        if ((f.tag as? Item)?.id != it.id) return   // focus déjà parti => on n'ouvre pas
        if (act.isFinishing || act.isDestroyed) return
        // Re-checks every 250 ms until the probe posts its verdict; if focus moves away, the check
        // above ends the loop.
        if (!chkDone) { h.postDelayed(start, 250); return }   // sonde encore en cours : on patiente d'un court cycle
        // si un arrêt est en cours, on attend qu'il autorise une nouvelle ouverture
        if (VlcArret.occupe()) {
            // Records when the busy state was first seen, so the wait is measured from there and
            // not restarted on each 150 ms retry.
            if (arretDepuis <= 0L) arretDepuis = System.currentTimeMillis()
            if (!VlcArret.peutOuvrirDepuis(arretDepuis)) { h.postDelayed(start, 150); return }
        } else arretDepuis = 0L
        if (chkFree != true) {   // ligne occupée / illisible : on N'OUVRE PAS le flux
            // The toast appears once per instance because told is never reset. Only OCCUPEE picks
            // the "busy" text; every other state gets "unreadable".
            if (!told) { told = true; Actions.toast(act, act.s(if (chkEtat == SondeLigne.Etat.OCCUPEE) R.string.sondes_apercus_pause_occupe else R.string.sondes_apercus_pause_illisible)) }
            return
        }
        // Blocage actif : on N'OUVRE PAS le lecteur
        if (Blocage.item(it)) return
        // cadre posé sur l'item (coordonnées en px, compte tenu du zoom d'échelle)
        val li = IntArray(2); val ri = IntArray(2)
        f.getLocationInWindow(li); root.getLocationInWindow(ri)
        // The focused item may be zoomed, so the frame uses its scaled size: 200 px at scale 1.1
        // gives 220 px.
        val sx = (f.width * f.scaleX).toInt(); val sy = (f.height * f.scaleY).toInt()
        val lp = FrameLayout.LayoutParams(sx, sy)
        // Margins are relative to root, so root's own window position is subtracted.
        lp.leftMargin = (li[0] - ri[0]); lp.topMargin = (li[1] - ri[1])
        box.layoutParams = lp
        caption.text = when {
            // A combined tag shows two lines (maxLines = 2): the item title, then the channel
            // actually played.
            it.sub != null -> "${it.title}\n📺 ${it.sub}" // tag combiné : précise la vraie chaîne jouée
            else -> Epg.nowOn(Epg.cle(it))?.title ?: it.title
        }
        caption.visibility = View.VISIBLE
        box.visibility = View.VISIBLE
        // The player and LibVLC are created once, on the first preview, and reused; only release()
        // frees them.
        if (mp == null) {
            // cache court et SANS audio, plus les options réseau de Tor
            vlc = LibVLC(act, arrayListOf("--network-caching=500", "--live-caching=500", "--no-audio") + Tor.vlcOptions(act))
            // Subtitles are off and a SurfaceView is used rather than a TextureView.
            mp = MediaPlayer(vlc).apply { attachViews(pv, null, false, false) }
        }
        // même URL de flux que le lecteur
        val media = Media(vlc, Uri.parse(Catalog.streamUrl(act, it)))
        media.setHWDecoderEnabled(true, false)
        mp!!.media = media
        // The player holds its own reference to the media, so the local one is released right
        // away.
        media.release()
        mp!!.setVolume(0)
        Line.noteOpen("preview"); mp!!.play()
    }

    /** Stoppe l'aperçu et masque le cadre (le lecteur n'est libéré que dans [release]). */
    fun stop() {
        h.removeCallbacks(start)
        // arrêt routé par VlcArret
        val p = mp
        // Every stop reports a "preview" close, through VlcArret when a player exists and directly
        // otherwise.
        if (p != null) VlcArret.arreter(p, "preview", "aperçu") else Line.noteClose("preview")
        box.visibility = View.GONE
    }

    /** Libère le lecteur (appelé à la destruction de l'écran). */
    fun release() {
        h.removeCallbacksAndMessages(null)
        // Bumping the cycle makes any probe result still in flight be ignored.
        chk++
        VlcArret.liberer(mp, vlc, "preview", "aperçu (fin)")
        mp = null; vlc = null
    }
}
