package fr.alvonor.montv

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Arrêts et libérations libVLC passés par un ordre unique ; les ouvertures
 * suivantes attendent la fin de l'arrêt en cours, au plus PATIENCE_MS.
 */
object VlcArret {
    private const val SONDAGE_MS = 40L
    private val h = Handler(Looper.getMainLooper())
    private val ordre = ArretOrdre({ Log.i("MonTVDiag", it) })

    fun occupe(): Boolean = ordre.occupe()

    /** Vrai si une ouverture demandée à `depuisMs` peut avoir lieu. */
    fun peutOuvrirDepuis(depuisMs: Long): Boolean = ordre.peutOuvrir(depuisMs, PATIENCE_MS)

    /**
     * Ferme un lecteur : le listener, les vues et l'écoute audio sont coupés tout
     * de suite, le stop/release VLC passe par l'ordre d'arrêt.
     */
    fun liberer(mp: MediaPlayer?, vlc: LibVLC?, ligne: String?, nom: String, avant: (() -> Unit)? = null) {
        val t0 = System.currentTimeMillis()
        // The listener is removed first, before the stop is queued, so the caller's listener is
        // not called while the stop is pending.
        runCatching { mp?.setEventListener(null) }
        runCatching { mp?.detachViews() }
        runCatching { couperEcouteAudio(mp) }
        if (avant != null) {
            // avant runs on its own thread, alongside the stop and outside the order. Its failures
            // are ignored.
            Thread({ runCatching(avant) }, "vlc-avant").apply { isDaemon = true }.start()
        }
        ordre.soumettre(
            nom,
            {
                // Order is stop, then let the main thread catch up, then release the player, then
                // the library it came from.
                runCatching { mp?.stop() }
                // Laisse le fil principal traiter les messages en attente avant release().
                if (mp != null) attendreFilPrincipal(500)
                runCatching { mp?.release() }
                runCatching { vlc?.release() }
            },
            { ligne?.let { Line.noteCloseApres(it, t0) } },
        )
    }

    /** Arrête un lecteur sans détacher ses vues ni le libérer. */
    fun arreter(mp: MediaPlayer?, ligne: String?, nom: String, suite: Runnable? = null) {
        val t0 = System.currentTimeMillis()
        ordre.soumettre(
            nom,
            { runCatching { mp?.stop() } },
            { ligne?.let { Line.noteCloseApres(it, t0) } },
            poster(suite),
        )
    }

    /** Libère un Media seul et sa bibliothèque. */
    fun libererMedia(m: Media?, vlc: LibVLC?, ligne: String?, nom: String, suite: Runnable? = null) {
        val t0 = System.currentTimeMillis()
        runCatching { m?.setEventListener(null) }
        ordre.soumettre(
            nom,
            {
                runCatching { m?.release() }
                runCatching { vlc?.release() }
            },
            { ligne?.let { Line.noteCloseApres(it, t0) } },
            poster(suite),
        )
    }

    /** Exécute `tache` dès que l'arrêt en cours est terminé, au plus tard après PATIENCE_MS. */
    fun apres(tache: Runnable) = attendre(System.currentTimeMillis(), tache)

    // Désactive par réflexion l'écoute des branchements audio du MediaPlayer
    // (champ et méthode privés de libVLC).
    private fun couperEcouteAudio(mp: MediaPlayer?) {
        if (mp == null || mp.isReleased) return
        runCatching {
            MediaPlayer::class.java.getDeclaredField("mListenAudioPlug")
                .apply { isAccessible = true }
                .setBoolean(mp, false)
        }
        // Not wrapped here. Failures propagate to the runCatching in liberer.
        MediaPlayer::class.java.getDeclaredMethod("registerAudioPlug", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(mp, false)
    }

    /**
     * Attend, au plus `maxMs`, qu'un message posté sur le fil principal y soit
     * exécuté.
     */
    private fun attendreFilPrincipal(maxMs: Long) {
        // On the main thread, the posted message could not run while we wait, so we return
        // immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) return
        val barriere = CountDownLatch(1)
        h.post { barriere.countDown() }
        try {
            // A timeout or an interrupt is ignored, and the release goes ahead anyway.
            barriere.await(maxMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
        }
    }

    /**
     * suite is always posted to the main thread, whatever thread finishes the stop.
     */
    private fun poster(suite: Runnable?): (() -> Unit)? =
        suite?.let { task -> { h.post(task) } }

    private fun attendre(depuis: Long, tache: Runnable) {
        if (ordre.peutOuvrir(depuis, PATIENCE_MS)) {
            if (ordre.occupe()) Log.w("MonTVDiag", "Arrêt libVLC encore en cours après ${PATIENCE_MS / 1000} s : ouverture sans attendre")
            tache.run()
        } else {
            // depuis is kept across retries, so PATIENCE_MS counts from the original request. With
            // a 20 s stop requested at t, tache runs about t+12 s and the warning is logged.
            h.postDelayed({ attendre(depuis, tache) }, SONDAGE_MS)
        }
    }

    /** Au-delà, l'ouverture s'exécute malgré l'arrêt en cours. */
    const val PATIENCE_MS = 12_000L
}
