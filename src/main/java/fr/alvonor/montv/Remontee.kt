/*
 * Routes playback cuts, successful resumes and refused probes to a single lazily built
 * RemonteeCoupures aggregate, persisted in private preferences, doing all the work on one daemon
 * background thread and only when CrashReport.autorise allows it. Any reports the aggregate
 * returns go out through CrashReport.coupure. After an event, planifier posts a main-looper
 * wake-up one second past the aggregate's next deadline; that wake-up flushes due reports and
 * schedules again. verrou guards both the aggregate and the pending wake-up state.
 */
package fr.alvonor.montv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Façade Android de la remontée des coupures de lecture. Les événements sont
 * agrégés sur un fil de fond et les rapports envoyés via CrashReport, si
 * celui-ci l'autorise.
 */
internal object Remontee {

    private var agregat: RemonteeCoupures? = null
    private val verrou = Any()

    /** Unique fil de remontée, démon de basse priorité. */
    private val fil = Executors.newSingleThreadExecutor { r ->
        Thread(r, "remontee").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    /**
     * Target time of the pending wake-up and whether one is pending; read and written only under
     * verrou.
     */
    private var echeanceAt: Long = 0
    private var planifie = false

    /**
     * Swallows failures both from the task and from execute itself, so callers never see an
     * exception; tasks run one at a time in submission order.
     */
    private fun enFond(t: () -> Unit) {
        try { fil.execute { try { t() } catch (_: Throwable) {} } } catch (_: Throwable) {}
    }

    internal fun agregat(c: Context): RemonteeCoupures = synchronized(verrou) {
        agregat ?: run {
            // Absent keys read as 0, and writes are applied asynchronously, so the aggregate's
            // counters survive a process restart.
            val prefs = c.applicationContext.getSharedPreferences("montv-remontee", Context.MODE_PRIVATE)
            RemonteeCoupures(object : RemonteeCoupures.Stockage {
                override fun lire(cle: String): Long = prefs.getLong(cle, 0L)
                override fun ecrire(cle: String, valeur: Long) {
                    prefs.edit().putLong(cle, valeur).apply()
                }
            }).also { agregat = it }
        }
    }

    /** Point d'entrée d'une décision de lutte contre une coupure. */
    fun depuisLutte(
        c: Context,
        cle: String,
        d: Lutte.Decision,
        contenu: String,
        causeLecteur: String,
        positionMs: Long,
        connexionOuverteMs: Long,
        relaisActif: Boolean,
        decodeur: String,
        // Nom de la chaîne en lecture.
        nomChaine: String = "",
        // Contexte de lecture.
        lecture: Map<String, Any> = emptyMap()
    ) {
        val ctx = c.applicationContext
        // Captured on the caller's thread so the cut is dated when it is reported, not when the
        // background thread reaches it.
        val maintenant = System.currentTimeMillis()
        enFond {
            if (!CrashReport.autorise(ctx)) return@enFond
            val coupure = RemonteeCoupures.depuisDecision(
                cle, d, contenu, causeLecteur, positionMs, connexionOuverteMs, maintenant,
                relaisActif, decodeur, reseau(ctx), nomChaine, lecture)
            // The aggregate may return reports at once; planifier then arranges a wake-up for
            // whatever it is still holding.
            envoyer(ctx, agregat(ctx).coupure(coupure))
            planifier(ctx)
        }
    }

    fun repriseReussie(c: Context, cle: String) {
        val ctx = c.applicationContext
        enFond {
            if (CrashReport.autorise(ctx)) agregat(ctx).reprise(cle)
        }
    }

    fun sondeRefusee(c: Context, usage: String, etat: SondeLigne.Etat, max: Int?, active: Int?) {
        val ctx = c.applicationContext
        enFond {
            if (!CrashReport.autorise(ctx)) return@enFond
            val libelle = when (etat) {
                SondeLigne.Etat.OCCUPEE -> "occupee"
                SondeLigne.Etat.AMBIGUE -> "ambigue"
                SondeLigne.Etat.INCONNUE -> "inconnue"
                else -> "sans-etat"
            }
            // A null max or active is sent as -1.
            envoyer(ctx, agregat(ctx).sondeRefusee(RemonteeCoupures.SondeRefus(
                RemonteeCoupures.usageDe(usage), libelle, max ?: -1, active ?: -1
            )))
            planifier(ctx)
        }
    }

    /** Clôt l'agrégat et envoie les rapports qui en résultent. */
    fun fermer(c: Context) {
        val ctx = c.applicationContext
        enFond {
            if (CrashReport.autorise(ctx)) envoyer(ctx, agregat(ctx).fermer())
        }
    }

    internal fun envoyer(c: Context, rapports: List<RemonteeCoupures.Rapport>) {
        for (r in rapports) {
            CrashReport.coupure(c, r)
        }
    }

    internal fun planifier(c: Context) {
        val ctx = c.applicationContext
        val delai = agregat(ctx).prochaineEcheanceMs()
        // A negative delay means the aggregate has no deadline, so no wake-up is posted.
        if (delai < 0) return
        // With delai 5000 and now 1000000, cible is 1006000 and the wake-up fires after 6000 ms.
        val cible = System.currentTimeMillis() + delai + 1000L
        // Un seul réveil en attente : seul un réveil plus proche le remplace.
        synchronized(verrou) {
            // With a wake-up pending at 1006000, a new target of 1009000 returns here, while
            // 1003000 replaces it; the earlier posted runnable still runs.
            if (planifie && echeanceAt <= cible) return
            planifie = true
            echeanceAt = cible
        }
        Handler(Looper.getMainLooper()).postDelayed({
            // Only the wake-up matching the latest echeanceAt clears planifie.
            synchronized(verrou) { if (echeanceAt == cible) planifie = false }
            enFond {
                envoyer(ctx, agregat(ctx).echeances())
                planifier(ctx)
            }
        }, delai + 1000L)
    }

    /** Trois clés techniques de transport : ethernet, wifi ou autre. */
    fun reseau(c: Context): String = try {
        val cm = c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // No active network or no capabilities gives "autre"; cellular also falls to "autre", and
        // ethernet is tested before wifi.
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        when {
            caps == null -> "autre"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            else -> "autre"
        }
    } catch (_: Throwable) { "autre" }
}
