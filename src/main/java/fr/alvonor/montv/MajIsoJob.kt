/*
 * Runs the background update check when the system fires one of its two jobs, then tells the
 * scheduler when that check is over. onStartJob picks the cause from the job id and hands control
 * to MajIsoMoteur.declencher. The job is released only when the engine calls back, and jobFinished
 * is then posted to the main thread. The two companion helpers queue the periodic job and the
 * retry job, both aimed at this same service.
 */
package fr.alvonor.montv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Déclencheur en arrière-plan de la MàJ isolée : une tâche périodique (6 h, flexibilité 1 h)
 * et une tâche de nouvel essai, chacune à identifiant fixe. Un échec du planificateur est
 * seulement journalisé.
 */
class MajIsoJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Any id other than ID_REESSAI, including ID_PERIODIQUE, counts as a periodic run.
        val cause = if (params.jobId == ID_REESSAI)
            MajIsoRegles.Cause.REESSAI else MajIsoRegles.Cause.PERIODIQUE
        MajIsoMoteur.declencher(this, cause) {
            // The callback may arrive on any thread, so jobFinished is posted to the main looper.
            // Passing false asks for no reschedule, and any throwable it raises is dropped.
            Handler(Looper.getMainLooper()).post {
                try {
                    jobFinished(params, false)
                } catch (_: Throwable) {
                }
            }
        }
        // Returning true keeps the job running until jobFinished is called from the callback
        // above.
        return true
    }

    /**
     * Returning false means an interrupted run is not retried. The periodic job still fires at its
     * next period.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        private const val ID_PERIODIQUE = 4343
        private const val ID_REESSAI = 4344

        /** Idempotent : ne planifie que si le job n'est pas déjà en file. */
        fun planifierPeriodique(context: Context) {
            try {
                val js = context.getSystemService(JobScheduler::class.java) ?: return
                // Scheduling the same id again would replace the pending job and restart its
                // period, so the job is only added when it is absent.
                if (js.allPendingJobs.none { it.id == ID_PERIODIQUE }) {
                    js.schedule(
                        JobInfo.Builder(ID_PERIODIQUE, ComponentName(context, MajIsoJob::class.java))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPeriodic(21600000L, 3600000L)
                            .setPersisted(true) // rejeu au redémarrage
                            .build(),
                    )
                }
            } catch (e: Throwable) {
                Log.w("MonTVDiag", "MajISO : tâche périodique non planifiée (${e.javaClass.simpleName})")
            }
        }

        /** Planifie un nouvel essai après [delaiMs]. */
        fun planifierReessai(context: Context, delaiMs: Long) {
            try {
                val js = context.getSystemService(JobScheduler::class.java) ?: return
                // There is no pending check here, so a new call replaces any queued retry and the
                // latest delay wins. The window runs from delaiMs to delaiMs plus 30 minutes, so
                // 600000 ms gives 10 to 40 minutes.
                js.schedule(
                    JobInfo.Builder(ID_REESSAI, ComponentName(context, MajIsoJob::class.java))
                        .setMinimumLatency(delaiMs)
                        .setOverrideDeadline(delaiMs + 30L * 60L * 1000L)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build(),
                )
            } catch (e: Throwable) {
                Log.w("MonTVDiag", "MajISO : nouvel essai non planifié (${e.javaClass.simpleName})")
            }
        }
    }
}
