package fr.alvonor.montv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.File

/**
 * Activité éphémère du processus `:relance` : tue le processus dont le pid
 * est passé en extra, puis relance MainActivity dans une nouvelle tâche et
 * se termine.
 */
class RelanceActivity : LbcActivity() {

    companion object {
        const val EXTRA_PID = "pid"

        /** Vrai dans le processus `:relance`. */
        fun estProcessusRelance(): Boolean = try {
            // cmdline ends in NUL padding, so NULs and control characters are trimmed before
            // matching the suffix. A read failure counts as not the relaunch process.
            File("/proc/self/cmdline").readText()
                .trim { it.code <= 32 || it == '\u0000' }.endsWith(":relance")
        } catch (_: Exception) { false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pid = intent.getIntExtra(EXTRA_PID, 0)
        val h = Handler(Looper.getMainLooper())
        // tue d'abord l'ancien processus.
        h.postDelayed({
            // 0 is the default when the extra is missing, and this process never kills itself.
            if (pid > 0 && pid != Process.myPid()) {
                try { Process.killProcess(pid) } catch (_: Exception) {}
            }
        }, 450)
        // relance MainActivity dans une tâche neuve, puis se termine.
        val act = this
        // This runs 650 ms after the kill attempt. CLEAR_TASK drops the activities of the old
        // task.
        h.postDelayed({
            try {
                act.startActivity(
                    Intent(act, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                )
            } catch (_: Exception) {}
            // finish runs even if the start failed, so this activity never stays open.
            act.finish()
        }, 1100)
    }

    // ne jamais annuler la relance par un retour arrière.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}
}
