package fr.alvonor.montv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

/**
 * Rafraîchit le catalogue en fond via JobScheduler, puis lance la synchro
 * d'arrière-plan. Job périodique (toutes les 6 h environ) qui exige un réseau.
 *
 * Reporté pendant la lecture (Probe) ou en mémoire basse (Mem).
 */
class RefreshJob : JobService() {

    @Volatile private var arrete: Boolean = false

    override fun onStartJob(p: JobParameters): Boolean {
        // Auto-suspension : si une lecture tourne ou si la mémoire est basse, ne pas
        // commencer ; le job est rendu au système pour être replanifié.
        if (Probe.playing || Mem.memoireBasse(this)) {
            Log.i("MonTVDiag", "Mise à jour du catalogue reportée (" +
                (if (Probe.playing) "lecture en cours" else "mémoire basse") + ")")
            // Posted rather than called inline so jobFinished runs after onStartJob has returned
            // true; passing true asks the system to reschedule.
            Handler(Looper.getMainLooper()).post { jobFinished(p, true) }
            return true
        }
        // Cleared so a stop flag left over from an earlier run does not cut this one short.
        arrete = false
        Thread {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            } catch (e: Throwable) {
            }
            try {
                Catalog.refreshBackground(this)
                if (!arrete) {
                    try {
                        Sync.synchroniserArrierePlan(this)
                    } catch (e: Throwable) {
                        // une panne de synchro ne fait jamais échouer le job.
                    }
                }
            } finally {
                // Arrêté par le système : il a déjà repris la main, pas de jobFinished.
                if (arrete)
                    Log.i("MonTVDiag", "Mise à jour du catalogue interrompue par le système : reprise au prochain passage")
                else
                    jobFinished(p, false)
            }
        }.start()
        // true tells JobScheduler that the work goes on in the worker thread until jobFinished.
        return true
    }

    override fun onStopJob(p: JobParameters): Boolean {
        arrete = true
        // true asks the system to reschedule the interrupted job.
        return true
    }

    companion object {
        private const val ID = 4242
        fun schedule(ctx: Context) {
            val sch = ctx.getSystemService(JobScheduler::class.java) ?: return
            // A pending job with this ID is left alone, so repeated calls never replace it and
            // never restart its period.
            if (sch.allPendingJobs.any { it.id == ID }) return
            // The period is 6 * 60 * 60,000 = 21,600,000 ms, which is 6 h.
            sch.schedule(
                JobInfo.Builder(ID, ComponentName(ctx, RefreshJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6 * 60 * 60_000L)
                    .build()
            )
        }
    }
}
