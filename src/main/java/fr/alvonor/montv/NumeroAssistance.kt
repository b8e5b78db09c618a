/*
 * Fetches a six- or eight-digit assistance number from a server and caches it in private
 * preferences along with the time it was last verified. assurer skips the request while a valid
 * number is less than a week old or while the flag shows a request running; otherwise it runs
 * demander on a new thread, then posts the optional callback to the main thread. affiche shows the
 * cached number with its digits grouped, or a string resource while none is stored.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object NumeroAssistance {
    private const val TAG = "MonTVNumero"
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val VERIFIER_MS = 7 * 24L * 60 * 60 * 1000
    /**
     * Set before the worker thread starts and cleared when demander returns, so overlapping
     * assurer calls return early.
     */
    @Volatile private var enCours = false

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("montv-numero", Context.MODE_PRIVATE)

    fun api(c: Context): String =
        if (c.packageName.endsWith(".essaipl"))
            "https://montv.example/montv/pl-essai/numero.php"
        else
            "https://montv.example/montv/api.php?action=numero"

    /**
     * "123456" and "12345678" pass; "012345" fails on the leading zero, and "1234567" fails on its
     * length.
     */
    fun valide(n: String): Boolean =
        (n.length == 6 || n.length == 8) && n.all { it in '0'..'9' } && n[0] != '0'

    fun numero(c: Context): String? =
        prefs(c).getString("numero", null)?.takeIf { valide(it) }

    // Groupe les chiffres avec une espace insécable.
    fun formate(n: String): String = when (n.length) {
        // "123456" becomes "123 456" and "12345678" becomes "1234 5678", each with a no-break
        // space.
        6 -> "${n.substring(0, 3)}\u00a0${n.substring(3)}"
        8 -> "${n.substring(0, 4)}\u00a0${n.substring(4)}"
        else -> n
    }

    fun affiche(c: Context): String =
        numero(c)?.let { formate(it) } ?: c.getString(R.string.numero_attente)

    // Demande le numéro au serveur s'il manque ou n'a pas été vérifié depuis une semaine.
    fun assurer(c: Context, apres: (() -> Unit)? = null) {
        val app = c.applicationContext
        // A stored value that fails valide reads as null, and a missing timestamp reads as 0, so
        // either case forces a request.
        if (numero(app) != null &&
            System.currentTimeMillis() - prefs(app).getLong("verifie", 0) < VERIFIER_MS) return
        // The callback is not run on either early return, so it only fires after a real request
        // attempt.
        if (enCours) return
        enCours = true
        Thread {
            try {
                demander(app)
            } finally {
                // Cleared before the callback is posted, even if demander threw.
                enCours = false
            }
            // The callback runs whether or not a number was obtained, and any exception it throws
            // is swallowed.
            if (apres != null) Handler(Looper.getMainLooper()).post {
                try {
                    apres()
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    /**
     * Sends the install id as JSON and stores the reply only when the status is 2xx and the number
     * passes valide. Every failure is logged and never thrown, including non-JSON bodies, which
     * JSONObject rejects.
     */
    private fun demander(c: Context) {
        try {
            val conn = (URL(api(c)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val (code, body) = try {
                conn.outputStream.use {
                    it.write(JSONObject().put("installation", CrashReport.installId(c))
                        .toString().toByteArray(Charsets.UTF_8))
                }
                val rc = conn.responseCode
                // errorStream can be null, so orEmpty turns a missing body into an empty string.
                rc to (if (rc in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            } finally {
                conn.disconnect()
            }
            if (code !in 200..299) {
                Log.i(TAG, "numéro : serveur $code")
                return
            }
            // optString gives an empty string when the key is absent, which valide rejects.
            val n = JSONObject(body).optString("numero")
            if (!valide(n)) {
                Log.i(TAG, "numéro : réponse invalide")
                return
            }
            val avant = numero(c)
            prefs(c).edit()
                .putString("numero", n)
                .putLong("verifie", System.currentTimeMillis())
                .apply()
            // Compares the previous valid number with the new one to log an assignment, a
            // confirmation or a change.
            Log.i(TAG, when (avant) {
                null -> "numéro d'assistance attribué"
                n -> "numéro d'assistance confirmé"
                else -> "numéro d'assistance changé par le serveur"
            })
        } catch (e: Exception) {
            Log.i(TAG, "numéro : hors ligne (${e.javaClass.simpleName})")
        }
    }
}
