/*
 * Handles the status broadcast from a PackageInstaller update. An install that needs confirmation
 * opens the system's confirmation screen. Success does nothing. Any other failure shows a toast
 * with a reason and, unless the user cancelled, files an anomaly report.
 */
package fr.alvonor.montv

/** Reçoit le résultat d'une installation de mise à jour via PackageInstaller. */
class InstallResultReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(c: android.content.Context, i: android.content.Intent) {
        val status = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -1)
        // −1 is STATUS_PENDING_USER_ACTION and also the default when the extra is missing. Either
        // way, the confirmation intent is launched only if one is attached.
        if (status == -1) {
            // Android a besoin d'une confirmation utilisateur : on lance SON écran (système).
            (i.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT))
                ?.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)?.let { c.startActivity(it) }
        } else if (status != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            val msg = i.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE)
            // Known failure codes get a fixed wording. Other codes use the installer's message, or
            // "erreur <code>" when there is none.
            val raison = when (status) {
                android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED -> "installation annulée"
                android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflit avec la version installée (signature différente)"
                android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE -> "espace de stockage insuffisant"
                android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "version incompatible avec cet appareil (processeur ou Android)"
                else -> msg ?: "erreur $status"
            }
            android.widget.Toast.makeText(c, "Mise à jour non installée : $raison", android.widget.Toast.LENGTH_LONG).show()
            // Signale l'échec, sauf annulation par l'utilisateur.
            if (status != android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED) {
                // The device's preferred ABI is added to the report to help explain
                // incompatibility failures.
                val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull()
                fr.alvonor.montv.CrashReport.anomaly(c, "maj-echec",
                    "mise à jour non installée : $raison (état $status, processeur ${abi ?: "?"})",
                    "", status.toString())
            }
        }
    }
}
