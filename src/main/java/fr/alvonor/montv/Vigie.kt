package fr.alvonor.montv

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Détection d'écran figé : un thread de fond poste chaque seconde un message sur
 * le fil principal ; s'il n'est pas exécuté après LIMITE_MS, la trace du fil
 * principal est prise et l'incident est signalé à CrashReport.
 */
object Vigie {
    private const val LIMITE_MS = 3_000L
    private var demarre = false

    /** Nombre d'activités au premier plan (onResume non suivi d'onPause). */
    @Volatile private var resumed = 0
    fun install(app: Application) {
        // A second install returns here, so only one callback set and one watchdog thread exist.
        if (demarre) return
        demarre = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { resumed++ }
            override fun onActivityPaused(a: Activity) { if (resumed > 0) resumed-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityDestroyed(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
        })

        // Daemon thread, so the watchdog never keeps the process alive on its own.
        Thread({ boucle(app) }, "montv-vigie").apply { isDaemon = true }.start()
    }

    private fun boucle(app: Application) {
        val h = Handler(Looper.getMainLooper())
        val vu = AtomicLong(0)
        var serie = 0L
        while (true) {
            try { Thread.sleep(1000) }
            catch (_: InterruptedException) { return }
            try {
            // Only runs probes while an activity is in the foreground. A debugger pausing the main
            // thread at a breakpoint would otherwise look like a freeze.
            if (resumed <= 0) continue
            if (Debug.isDebuggerConnected()) continue
            // Each probe gets its own number, so a late message from an earlier probe cannot count
            // as this probe's answer.
            val n = ++serie
            val debut = SystemClock.uptimeMillis()
            h.post { vu.set(n) }  // exécuté dès que le fil principal est libre
            var attente = 0L
            var trace: Array<StackTraceElement>? = null
            var sature = false
            // Waits at most about 20 s of uptime, counted from debut, so the time before the first
            // sleep is included.
            while (vu.get() != n && attente < 20_000) {  // ~20 s max
                val avantDodo = SystemClock.uptimeMillis()
                Thread.sleep(250)
                // Si cette attente de 250 ms a duré bien plus, c'est l'appareil
                // entier qui est saturé, pas seulement le fil principal.
                if (SystemClock.uptimeMillis() - avantDodo > 1500) sature = true
                attente = SystemClock.uptimeMillis() - debut
                // Trace prise dès LIMITE_MS, pendant que le fil principal est encore bloqué.
                if (trace == null && attente >= LIMITE_MS && vu.get() != n) {
                    trace = Looper.getMainLooper().thread.stackTrace
                }
            }
            // Nothing is reported if the main thread answered before LIMITE_MS, or if the app left
            // the foreground during the wait.
            if (trace == null || resumed <= 0) continue
            // Bloqueur = la première frame de notre appli, sinon la première de la pile.
            val bloqueur = trace.firstOrNull { it.className.startsWith("fr.alvonor.montv") }
                ?: trace.firstOrNull()
            val detail = bloqueur?.let { "${it.className.substringAfterLast('.')}.${it.methodName}" } ?: "?"
            // Pendant une prise en main, seuls les figeages de moins de 5 s sont signalés.
            val enCoursPriseEnMain = EcranDistantService.enCours
            if (!enCoursPriseEnMain || attente < 5_000L) {
                CrashReport.anomaly(
                    app, "ecran-fige",
                    "écran figé ${(attente + 500) / 1000} s " +
                        "(fil principal occupé dans $detail)" +
                        (if (sature) " (appareil saturé : la vigie elle-même a été retardée)" else "") +
                        (if (enCoursPriseEnMain) " (prise en main en cours)" else ""),
                    trace.joinToString("\n") { "\tat $it" },
                    if (sature) "sature:$detail" else detail,
                )
            }
            } catch (_: InterruptedException) {
                // An interrupt during the inner sleeps also lands here and ends the thread.
                return
            } catch (_: Throwable) {
                // Une erreur ponctuelle n'arrête pas la vigie : la boucle repart.
            }
        }
    }
}
