/*
 * Posts a signed diagnostic about the configured list's server, at most once a day unless forced,
 * and only when StatsUsage.diagDetaille allows it. The address passes through
 * DiagServeurRegles.serveur, corps and signer in that order. The day is stored in the
 * AccordsAppareil preferences only after a 2xx answer. Failures are logged, never thrown.
 */
package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Envoi du diagnostic de liste avec accord explicite.
 */
object DiagServeur {
    private const val TAG = "MonTVDiag"
    private const val API = "https://api.example/montv/api.php?action=diagnostic"

    private fun prefs(c: Context) = AccordsAppareil.prefs(c)

    private fun aujourdhui(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    fun envoyerSiAccorde(c: Context, forcer: Boolean = false) {
        try {
            if (!StatsUsage.diagDetaille(c)) return
            val prefs = prefs(c)
            // The stored value is a yyyyMMdd key that matches today only after a 2xx send today;
            // forcer skips this check.
            if (!forcer && prefs.getString("diagServeurJour", "") == aujourdhui()) return
            val cfg = Store.cfg(c) ?: return
            // In m3u mode the playlist address is used, otherwise the server field; an address
            // that cannot be reduced gives null.
            val serveur = DiagServeurRegles.serveur(if (cfg.mode == "m3u") cfg.m3u else cfg.server)
            if (serveur == null) {
                Log.i(TAG, "Diagnostic serveur : adresse illisible, rien envoyé")
                return
            }
            // Seconds, used by the X-LBC-Ts header, the body and the signed text, so all three
            // carry this one value.
            val ts = System.currentTimeMillis() / 1000
            // Six random bytes, written as 12 lowercase hex characters, name this single report.
            val rapport = ByteArray(6).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            val version = try {
                c.packageManager.getPackageInfo(c.packageName, 0).versionName
            } catch (e: Exception) {
                ""
            }.orEmpty()
            val corps = DiagServeurRegles.corps(
                CrashReport.installId(c), rapport, Updater.installedCode(c), version,
                StatsUsage.langue(c), cfg.mode, serveur, ts,
            )
            val connection = URL(API).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-LBC-Ts", ts.toString())
            connection.setRequestProperty(
                "X-LBC-Sig",
                DiagServeurRegles.signer(corps, ts, CleDiagnostic.octets()),
            )
            // If the write or the status read fails, the connection is closed here and the
            // exception goes on to the outer catch.
            val code = try {
                connection.outputStream.use { it.write(corps.toByteArray(Charsets.UTF_8)) }
                connection.responseCode
            } catch (e: Exception) {
                connection.disconnect()
                throw e
            }
            // Une réponse illisible ne fait pas échouer l'envoi.
            val reponse = try {
                (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } catch (e: Exception) {
                null
            }.orEmpty()
            connection.disconnect()
            // Only the first 120 characters of the answer are logged, and characters outside a
            // small ASCII set are dropped.
            Log.i(TAG, "Diagnostic serveur : envoyé (schéma, hôte et port seulement), réponse $code ${reponse.take(120).replace(Regex("[^A-Za-z0-9:,{}\"_ .-]"), "")}")
            // Only a 2xx answer records the day, so a refused or failed send is tried again on the
            // next call.
            if (code in 200..299) prefs.edit().putString("diagServeurJour", aujourdhui()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Diagnostic serveur : envoi impossible (${e.javaClass.simpleName})")
        }
    }
}
