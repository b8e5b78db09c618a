package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * Photo du compte connecté : seule l'ADRESSE de la photo (gdPhoto) est lue dans les préférences ;
 * l'image est téléchargée en tâche de fond puis mémorisée localement, en réutilisant la garde sur
 * l'adresse (JetonId.adressePhotoSure). Effacée par effacer().
 */
object PhotoCompte {

    private const val MAX_OCTETS = 400_000
    // Délai minimal entre deux essais de téléchargement.
    private const val ATTENTE_ESSAI_MS = 3_600_000L

    // Appelé quand une nouvelle photo vient d'être enregistrée.
    @Volatile var surArrivee: (() -> Unit)? = null

    @Volatile private var memo: Bitmap? = null
    @Volatile private var dernierEssai = 0L
    @Volatile private var enCours = false

    private fun fichier(c: Context): File = File(c.applicationContext.filesDir, "photo-compte.img")
    private fun ap(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("montv-appareil", Context.MODE_PRIVATE)

    /** La photo éventuelle du profil connecté ; null pour un profil enfant ou un autre profil. */
    fun pour(c: Context, profilId: String, enfant: Boolean): Bitmap? {
        if (enfant) return null
        val ap = ap(c)
        // Returns a photo only for the profile stored as gdProfil, and only while a gdRefresh
        // value exists; otherwise it returns null even if a file is on disk.
        if (ap.getString("gdProfil", null) != profilId || ap.getString("gdRefresh", null) == null) return null
        memo?.let { return it }
        val f = fichier(c)
        if (!f.isFile) return null
        return try {
            val opts = BitmapFactory.Options().apply { inSampleSize = 1 }
            BitmapFactory.decodeFile(f.path, opts)?.also { memo = it }
        } catch (_: Throwable) { null }
    }

    /** Découpe en rond (bords anti-crénelés). */
    fun rond(src: Bitmap, taillePx: Int): Bitmap {
        // Sizes below 8 are raised to 8, so the bitmap is never empty.
        val t = taillePx.coerceAtLeast(8)
        val scaled = Bitmap.createScaledBitmap(src, t, t, true)
        val out = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(out).drawCircle(t / 2f, t / 2f, t / 2f, p)
        return out
    }

    /** Téléchargement unique en tâche de fond (seulement si la photo n'est pas déjà mémorisée). */
    fun demander(c: Context) {
        val a = c.applicationContext
        try {
            if (enCours || fichier(a).isFile) return
            val adresse = JetonId.adressePhotoSure(ap(a).getString("gdPhoto", null)) ?: return
            // dernierEssai is set before the download runs, so a failed attempt also blocks
            // retries for one hour; effacer() resets it.
            if (System.currentTimeMillis() - dernierEssai < ATTENTE_ESSAI_MS) return
            dernierEssai = System.currentTimeMillis()
            enCours = true
            Thread {
                try {
                    // surArrivee runs on this background thread, not on the caller's thread.
                    if (telecharger(a, adresse)) surArrivee?.let { it() }
                } catch (_: Throwable) {
                    // silencieux
                }
                // Reached after both success and failure, so a later demander() can start again.
                enCours = false
            }.start()
        } catch (_: Throwable) {
            // silencieux
        }
    }

    private fun telecharger(a: Context, adresse: String): Boolean {
        val con = URL(adresse).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            con.connectTimeout = 10_000
            con.readTimeout = 15_000
            // A 3xx reply is not followed and ends with false at the next check.
            con.instanceFollowRedirects = false
            if (con.responseCode != HttpURLConnection.HTTP_OK) return false
            val type = con.contentType.orEmpty()
            if (!type.startsWith("image/")) return false
            val buf = ByteArrayOutputStream()
            con.inputStream.use { input ->
                val tampon = ByteArray(8192)
                while (true) {
                    val n = input.read(tampon)
                    if (n < 0) break
                    buf.write(tampon, 0, n)
                    // The check runs after each chunk, so up to 8192 bytes past the limit may be
                    // read before giving up.
                    if (buf.size() > MAX_OCTETS) return false
                }
            }
            val octets = buf.toByteArray()
            // Contrôle dimensionnel avant d'accepter l'image.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only the dimensions. If the bytes cannot be decoded, outWidth stays negative
            // and the next check rejects them.
            BitmapFactory.decodeByteArray(octets, 0, octets.size, opts)
            // Each side must be between 1 and 512 pixels.
            if (opts.outWidth <= 0 || opts.outHeight <= 0 || opts.outWidth > 512 || opts.outHeight > 512) return false
            // Écriture via un fichier temporaire, puis renommage.
            val tmp = File(fichier(a).path + ".tmp")
            tmp.writeBytes(octets)
            val dest = fichier(a)
            if (dest.exists()) dest.delete()
            // The next pour() decodes the new file instead of returning the old bitmap.
            memo = null // le bitmap mémorisé sera rechargé depuis le nouveau fichier
            return tmp.renameTo(dest)
        } finally {
            con.disconnect()
        }
    }

    /** Retire la photo et son état en mémoire. */
    fun effacer(c: Context) {
        memo = null
        dernierEssai = 0
        try {
            fichier(c).delete()
            File(fichier(c).path + ".tmp").delete()
        } catch (_: Throwable) {
            // silencieux
        }
    }
}
