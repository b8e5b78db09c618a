package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * Statistiques d'usage anonymes : entête technique compact (installation, version, type d'appareil,
 * champs filtrés).
 *
 * Réglages :
 *  - [actif] : opt-in (défaut on) ;
 *  - [diagDetaille] : diagnostic détaillé (défaut off).
 */
object StatsUsage {

    private fun prefs(c: Context): SharedPreferences = AccordsAppareil.prefs(c)

    /** Opt-in (défaut activé). */
    fun actif(c: Context): Boolean = try { prefs(c).getBoolean("statsUsage", true) } catch (_: Exception) { true }
    fun setActif(c: Context, v: Boolean) = prefs(c).edit().putBoolean("statsUsage", v).apply()

    /** Réglage « diagnostic détaillé ». Défaut désactivé. */
    fun diagDetaille(c: Context): Boolean = try { prefs(c).getBoolean("diagDetaille", false) } catch (_: Exception) { false }
    fun setDiagDetaille(c: Context, v: Boolean) = prefs(c).edit().putBoolean("diagDetaille", v).apply()

    /** Date du jour (AAAAMMJJ). */
    private fun aujourdhui(): String =
        java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())

    /**
     * Liste blanche des marques. [marque] normalise la marque : minuscules, lettres a-z seulement ; si
     * elle n'appartient pas à cette liste, on retombe sur « autre », pour qu'aucune valeur libre
     * n'atteigne l'entête.
     */
    private val MARQUES = setOf(
        "google", "amazon", "xiaomi", "samsung", "sony", "tcl", "hisense", "philips", "lg",
        "nvidia", "onn", "chromecast", "huawei", "honor", "oppo", "realme", "oneplus",
        "motorola", "nokia", "vivo", "lenovo", "asus", "free", "bouygues", "sfr", "orange",
        "qemu", "lbc", "unknown"
    )

    internal fun marque(brut: String?): String {
        // Lowercases, then keeps only a-z, so "One Plus" and "ONEPLUS" both give "oneplus"; null
        // or an empty result is not in the list and gives "autre".
        val p = (brut ?: "").lowercase(java.util.Locale.ROOT).filter { it in 'a'..'z' }
        return if (p in MARQUES) p else "autre"
    }

    /**
     * Entête compact : identité d'installation, version, type, SDK, puis marque / version de l'app /
     * modèle / version d'Android / langue / émulateur / produit. Null si l'opt-in est désactivé ou en
     * cas d'erreur.
     */
    fun entete(c: Context): String? {
        return try {
            // This return leaves entete itself, so opt-out yields null without building any field.
            if (!actif(c)) return null
            // Champs techniques filtrés, jamais bruts ; la marque vient d'une liste blanche.
            "i=${CrashReport.installId(c)};vc=${Updater.installedCode(c)};t=${type(c)};sdk=${Build.VERSION.SDK_INT}" +
                ";fab=${marque(Build.MANUFACTURER)};vn=${propre(Updater.installedName(c), 20)};ab=x86;mo=${propre(Build.MODEL, 40)};an=${propre(Build.VERSION.RELEASE, 10)};lg=${langue(c)};em=${emulateur()};pr=${propre(Build.PRODUCT, 40)}"
        } catch (_: Throwable) { null }
    }

    /** Émulateur : propriétés qemu + indices dans les champs Build. Renvoie « vm », « emu » ou vide. */
    internal fun emulateur(): String {
        return try {
            // Null fields become empty strings; the space join keeps multi-word patterns such as
            // "android sdk built for" matchable.
            val joint = listOf(Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER, Build.BRAND, Build.PRODUCT, Build.DEVICE, Build.HARDWARE)
                .joinToString(" ") { (it ?: "").lowercase(java.util.Locale.ROOT) }
            val qemu = prop("ro.kernel.qemu") == "1" || prop("ro.boot.qemu") == "1"
            when {
                // Checked before the emu patterns, so text matching both is reported as "vm"; the
                // qemu properties alone only give "emu".
                Regex("qemu|virtualbox|vbox86|lbc tv os").containsMatchIn(joint) -> "vm"
                qemu || Regex("generic|sdk_gphone|sdk_google|google_atv|emulator|android sdk built for|aosp|ranchu|goldfish").containsMatchIn(joint) -> "emu"
                else -> ""
            }
        } catch (_: Throwable) { "" }
    }

    /** Lit une propriété système par réflexion ; vide si absente ou inaccessible. */
    private fun prop(k: String): String = try {
        // Reached by reflection; any failure (class, method or access) falls back to "".
        val sp = Class.forName("android.os.SystemProperties")
        (sp.getMethod("get", String::class.java).invoke(null, k) as? String).orEmpty()
    } catch (_: Throwable) { "" }

    /** Type d'appareil : iso / tv / tel. */
    internal fun type(c: Context): String =
        try { when { IsoMode.actif(c) -> "iso"; Device.isTv(c) -> "tv"; else -> "tel" } } catch (_: Throwable) { "" }

    /** Langue effective de l'app (lettres a-z seulement, au plus 3). */
    internal fun langue(c: Context): String =
        try { LangueApp.effective(c).locale.language.filter { it in 'a'..'z' }.take(3) } catch (_: Throwable) { "" }

    /** Nettoie une valeur (alphanumérique ASCII + quelques ponctuations), tronquée : jamais brute. */
    internal fun propre(s: String?, max: Int): String =
        (s ?: "").filter { it.isLetterOrDigit() && it.code < 128 || it in " ._+-()/" }.trim().take(max)

    /** Enregistre la date du jour comme date du dernier envoi. */
    fun envoye(c: Context) {
        // The pattern uses Locale.US, so the stored date always has ASCII digits, e.g. "20240115";
        // failures are ignored.
        try { prefs(c).edit().putString("statsJour", aujourdhui()).apply() } catch (_: Throwable) {}
    }
}
