package fr.alvonor.montv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Process

/**
 * Synchro des reprises en ARRIÈRE-PLAN. JobScheduler, périodique à 15 min,
 * borné au réseau : il exécute [Sync.veilleArrierePlan], puis s'arrête. Il ne
 * s'exécute pas pendant qu'une lecture est en cours.
 *
 * Android peut espacer plus loin que 15 min selon l'optimisation batterie :
 * c'est best-effort, jamais garanti.
 */
class SyncJob : JobService() {

    /**
     * Written by onStopJob and read by the worker thread, so it must be volatile.
     */
    @Volatile private var arrete = false

    override fun onStartJob(p: JobParameters): Boolean {
        // Si une lecture est en cours, on NE lance PAS la synchro. Renvoyer
        // false = pas de travail async → le système terminera le job tout seul.
        if (Probe.playing) return false
        arrete = false
        Thread {
            // La synchro tourne à priorité BACKGROUND.
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (_: Throwable) {}
            try {
                // A stop can arrive before the thread runs; the flag is checked again here.
                if (!arrete) Sync.veilleArrierePlan(this)
            } catch (_: Throwable) {
                // silencieux : un échec n'abat pas le job
            } finally {
                // Ne jamais finir le job après une demande d'arrêt.
                if (!arrete) jobFinished(p, false)
            }
        }.start()
        // True means work continues on the thread, which must call jobFinished unless a stop
        // arrives first.
        return true
    }

    override fun onStopJob(p: JobParameters): Boolean {
        // onStopJob() EST la demande d'arrêt : le thread ne rappellera pas
        // jobFinished, et le job sera replanifié.
        arrete = true
        // True asks the system to reschedule this run.
        return true
    }

    companion object {
        private const val ID = 4243

        /** Enregistre le job périodique (15 min, réseau requis). Idempotent. */
        fun schedule(ctx: Context) {
            val sch = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Rescheduling the same ID would replace the pending job and restart its period, so an
            // existing one is kept.
            if (sch.allPendingJobs.any { it.id == ID }) return
            // The period is 900_000 ms, i.e. 15 min, the shortest periodic interval Android
            // accepts.
            sch.schedule(JobInfo.Builder(ID, ComponentName(ctx, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(900_000L)
                .build())
        }
    }
}
