package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Journal de la MàJ isolée (`majiso.log`) :
 *
 * - fichier ROTATIF (au-delà de 64 Kio, garde les 32 derniers Kio) ;
 * - Logcat tag `MonTVDiag` en doublon.
 *
 * Écritures sous verrou, aucune exception ne remonte.
 */
object MajIsoJournal {

    private const val TAG = "MonTVDiag"
    private const val MAX = 65536
    private val lock = Any()

    fun ecrire(context: Context, texte: String) {
        // Logcat is written outside the lock, so its failure never skips the file write.
        try { Log.i(TAG, "MajISO : $texte") } catch (_: Throwable) {}
        try {
            // The lock serialises trim and append within this process, so two writers cannot trim
            // the same file twice.
            synchronized(lock) {
                val fic = File(context.filesDir, "majiso.log")
                // Au-delà de 64 Kio, ne garde que la seconde moitié.
                if (fic.length() > MAX) fic.writeText(fic.readText().takeLast(MAX / 2))
                // Locale.ROOT keeps ASCII digits whatever the device language. The time is in the
                // device's time zone.
                val ligne = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(Date()) + " " + texte + "\n"
                fic.appendText(ligne)
            }
        } catch (_: Throwable) {}
    }
}
