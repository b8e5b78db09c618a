/*
 * Decides whether the onboarding path is active. Iso mode takes precedence over everything else.
 * Otherwise a per-device install decision, made once and persisted in shared preferences, enables
 * it. Failing that, only an emulator with a test flag file in its external files directory enables
 * it. Results are memoised in volatile fields, and every probe is wrapped in runCatching so that
 * errors count as inactive.
 */
package fr.alvonor.montv

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Le sentier d'intégration : décide s'il est actif sur cet appareil.
 */
object Parcours {
    const val ACTIF = false

    const val K_INSTALLATION = "gdPcParcours"
    const val DRAPEAU_ESSAI = "parcours-essai"

    @Volatile private var emulateurMemo: Boolean? = null
    @Volatile private var essaiMemo: Boolean? = null
    @Volatile private var fauxLe = 0L
    @Volatile private var installationMemo: Boolean? = null

    /**
     * L'appareil est-il un émulateur. `ro.kernel.qemu` n'est lisible que par
     * réflexion ; toute erreur compte comme « non ». Le résultat est mémorisé.
     */
    private fun surEmulateur(): Boolean = emulateurMemo ?: run {
        // The reflection lookup gives null on any failure, and that null is passed to
        // ReferenceParcours.emulateur as the qemu value.
        val qemu = runCatching {
            val propriete = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
            propriete.invoke(null, "ro.kernel.qemu", "") as? String
        }.getOrNull()
        runCatching {
            ReferenceParcours.emulateur(
                Build.FINGERPRINT, Build.MODEL, Build.HARDWARE, Build.PRODUCT, qemu
            )
        }.getOrDefault(false)
    }.also { emulateurMemo = it }

    fun installationAActiver(sansListe: Boolean, profilVierge: Boolean): Boolean =
        PremierLancement.installationAActiver(sansListe, profilVierge)

    private fun installationAActiverDepuisAppareil(c: Context): Boolean = runCatching {
        // Any exception while reading the sources or the profile counts as false, and installation
        // then stores that result as "0".
        installationAActiver(Store.sources(c).isEmpty(), Profils.estVierge(c, Profils.actifId(c)))
    }.getOrDefault(false)

    /** Décision d'installation, prise une fois puis gardée sur l'appareil (« 1 » / « 0 »). */
    private fun installation(c: Context): Boolean {
        installationMemo?.let { return it }
        return runCatching {
            val prefs = c.applicationContext.getSharedPreferences("montv-appareil", 0)
            // A stored "1" or "0" is reused. Any other value, including none, triggers a fresh
            // decision that is then persisted.
            val actif = when (prefs.getString(K_INSTALLATION, null)) {
                "1" -> true
                "0" -> false
                else -> installationAActiverDepuisAppareil(c).also { active ->
                    // commit() et non apply() : l'empreinte est sur le disque
                    // avant que cet appel ne rende la main.
                    prefs.edit().putString(K_INSTALLATION, if (active) "1" else "0").commit()
                }
            }
            installationMemo = actif
            actif
        }.getOrDefault(false)
    }

    fun actif(c: Context): Boolean {
        // In iso mode the result is the opposite of the secours flag, and the install decision and
        // the emulator checks are skipped.
        if (IsoMode.actif(c)) return !IsoMode.secours(c)
        if (installation(c)) return true
        // Hors installation, seul un émulateur portant le drapeau d'essai est actif.
        if (!surEmulateur()) return false
        // Only a found flag is memoised for the life of the process. An absent flag is checked
        // again later.
        essaiMemo?.let { return it }
        val maintenant = SystemClock.elapsedRealtime()
        // Un drapeau absent n'est recherché de nouveau qu'après 3 s.
        if (fauxLe != 0L && maintenant - fauxLe < 3000L) return false
        val essai = runCatching {
            File(c.applicationContext.getExternalFilesDir(null), DRAPEAU_ESSAI).exists()
        }.getOrDefault(false)
        if (essai) essaiMemo = true else fauxLe = maintenant
        return essai
    }
}
