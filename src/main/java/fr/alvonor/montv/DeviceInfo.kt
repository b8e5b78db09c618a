/*
 * Builds a JSON technical profile of the running Android device and offers two standalone checks,
 * one for low memory and one for a streaming device. profile is the entry point: it calls
 * category, machineId, codecs and network, then adds Build fields, memory, storage, screen, locale
 * and launcher data. Each helper catches its own exceptions and returns a neutral value such as
 * "", "?", false or a partial object. profile also catches Throwable around everything, so a
 * failure partway through still returns the keys already written. Nothing is cached, and every
 * call reads the system services again.
 */
package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.view.WindowManager
import java.security.MessageDigest
import org.json.JSONObject

object DeviceInfo {
    private const val SEND_MACHINE_ID = true

    /** Heuristique : appareil à petite mémoire (isLowRamDevice ou moins
     *  de 2000 Mo de RAM totale). */
    fun appareilFaible(c: Context): Boolean {
        return try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // The threshold is 2000 × 1024 × 1024 = 2,097,152,000 bytes, so a device reporting
            // about 1.9 GiB counts as weak even when isLowRamDevice is false.
            am.isLowRamDevice || mi.totalMem < 2000L * 1024 * 1024
        } catch (_: Exception) { false }
    }

    /** Vrai si modèle/device/produit/fabricant/marque/empreinte contiennent
     *  "chromecast", ou si le device est "sabrina". */
    fun estChromecast(): Boolean {
        // The six fields are joined with spaces and lowercased, so a match in any one of them is
        // enough, and a null field becomes the text "null".
        val sig = listOf(Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.MANUFACTURER,
            Build.BRAND, Build.FINGERPRINT).joinToString(" ").lowercase()
        if ("chromecast" in sig) return true
        // Nom de device exact
        return (Build.DEVICE ?: "").lowercase() == "sabrina"
    }

    /** Indices pour distinguer boîtier et téléviseur sur un appareil TV ;
     *  à défaut, la catégorie reste "indéterminé". */
    private val boxHints = listOf("chromecast", "streamer", "shield", "mibox", "mi box",
        "tvbox", "tv box", "box", "stick", "firetv", "fire tv", "bbox", "freebox",
        "sfr", "orange", "livebox", "dongle", "nexus player", "onn", "projector",
        "projecteur", "h96", "x96", "ugoos", "tanix", "mecool", "homatics")
    private val tvMakers = listOf("sony", "tcl", "hisense", "philips", "sharp",
        "panasonic", "toshiba", "samsung", "lg", "vestel", "tpv", "skyworth",
        "xiaomi", "thomson", "metz", "grundig", "loewe", "jvc", "haier", "realme",
        "changhong")

    /**
     * Returns a pair of category and detail, and the detail is empty for tablets and phones. Box
     * hints are checked before makers, so a listed TV maker with "box" in its model is reported as
     * "boîtier probable".
     */
    private fun category(c: Context): Pair<String, String> {
        if (Device.isTv(c)) {
            val sig = "${Build.MODEL} ${Build.DEVICE} ${Build.PRODUCT} ${Build.MANUFACTURER}".lowercase()
            val box = boxHints.any { it in sig }
            // Only the manufacturer is checked against the makers, while the box hints look at
            // four fields. Matching is by substring.
            val isTvMaker = tvMakers.any { (Build.MANUFACTURER ?: "").lowercase().contains(it) }
            val detail = when {
                box -> "boîtier probable"
                isTvMaker -> "téléviseur probable"
                else -> "indéterminé (boîtier ou téléviseur)"
            }
            return "tv" to detail
        }
        // 600 dp or more gives "tablette", so 599 gives "téléphone".
        val sw = c.resources.configuration.smallestScreenWidthDp
        return (if (sw >= 600) "tablette" else "téléphone") to ""
    }

    private fun codecs(): JSONObject {
        val out = JSONObject()
        try {
            // Keeps only decoders from the regular codec list, and each MIME type below is checked
            // against this filtered list.
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder }
            val types = listOf("h264" to "video/avc", "hevc" to "video/hevc",
                "vp9" to "video/x-vnd.on2.vp9", "av1" to "video/av01",
                "mpeg2" to "video/mpeg2")
            for ((cle, mime) in types) {
                val acces = list.filter { ci -> ci.supportedTypes.any { it.equals(mime, true) } }
                // On API 29+ the codec's own hardware flags decide. Before that, any codec whose
                // name lacks the two platform software prefixes counts as hardware.
                val matos = acces.firstOrNull { ci ->
                    if (Build.VERSION.SDK_INT >= 29) ci.isHardwareAccelerated && !ci.isSoftwareOnly
                    else !ci.name.lowercase().startsWith("omx.google.") &&
                        !ci.name.lowercase().startsWith("c2.android.")
                }
                // Priority is hardware, then software if any decoder exists, otherwise "absent".
                out.put(cle, when {
                    matos != null -> "matériel"
                    acces.isNotEmpty() -> "logiciel"
                    else -> "absent"                // aucun décodeur
                })
            }
            // HEVC 10 bits (profil Main10)
            out.put("hevc10bits", list.any { ci ->
                ci.supportedTypes.any { it.equals("video/hevc", true) } &&
                    try {
                        // The try is per codec, so a codec that throws here counts as false and
                        // does not remove the hevc10bits key.
                        ci.getCapabilitiesForType("video/hevc").profileLevels
                            .any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
                    } catch (_: Exception) { false }
            })
        } catch (_: Throwable) {
        }
        // Keys written before a failure stay, so the object may be partial or empty.
        return out
    }

    private fun network(c: Context): String {
        return try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the capabilities are null, which gives "aucun". Ethernet is
            // tested before wifi and VPN last, so a VPN over wifi reports "wifi".
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            when {
                caps == null -> "aucun"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "autre"
            }
        } catch (_: Exception) { "?" }
    }

    /** Identifiant anonymisé : SHA-256 de l'ANDROID_ID préfixé,
     *  16 premiers caractères hexadécimaux. */
    fun machineId(c: Context): String {
        return try {
            val id = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            // An empty ID yields "", and profile then leaves out identifiant_appareil. The 32-byte
            // digest becomes 64 hex characters, and the first 16 (8 bytes) are kept.
            if (id.isEmpty()) "" else
                MessageDigest.getInstance("SHA-256")
                    .digest("lbctv-machine:$id".toByteArray())
                    .joinToString("") { "%02x".format(it) }.take(16)
        } catch (_: Exception) { "" }
    }

    /** Profil technique de l'appareil ; les erreurs de collecte sont ignorées. */
    fun profile(c: Context): JSONObject {
        val o = JSONObject()
        // category runs first, so its result is ready before any key is written. If it throws, the
        // object stays empty.
        try {
            val (cat, detail) = category(c)
            machineId(c).let { if (it.isNotEmpty()) o.put("identifiant_appareil", it) }
            o.put("categorie", cat)
            if (detail.isNotEmpty()) o.put("categorie_detail", detail)
            o.put("marque", Build.BRAND ?: "")
            o.put("fabricant", Build.MANUFACTURER ?: "")
            o.put("modele", Build.MODEL ?: "")
            o.put("appareil", Build.DEVICE ?: "")
            o.put("produit", Build.PRODUCT ?: "")
            o.put("carte", Build.BOARD ?: "")
            o.put("materiel", Build.HARDWARE ?: "")
            // The SoC fields exist only on API 31+, so older devices omit both keys.
            if (Build.VERSION.SDK_INT >= 31) {
                o.put("puce_fabricant", Build.SOC_MANUFACTURER ?: "")
                o.put("puce", Build.SOC_MODEL ?: "")
            }
            o.put("abi", Build.SUPPORTED_ABIS?.joinToString(",") ?: "")

            // Système
            o.put("android", Build.VERSION.RELEASE ?: "")
            o.put("sdk", Build.VERSION.SDK_INT)
            o.put("patch_securite", Build.VERSION.SECURITY_PATCH ?: "")
            o.put("build", Build.ID ?: "")
            // Cut to 120 characters to bound the field's length.
            o.put("empreinte", (Build.FINGERPRINT ?: "").take(120))

            // Mémoire RAM
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // mb uses integer division, so 3,221,225,472 bytes gives 3072, and any remainder below
            // 1 MiB is dropped.
            o.put("ram_totale_mo", mb(mi.totalMem))
            o.put("ram_libre_mo", mb(mi.availMem))
            o.put("memoire_basse", mi.lowMemory)
            o.put("appareil_peu_de_ram", am.isLowRamDevice)
            o.put("classe_memoire_mo", am.memoryClass)
            o.put("classe_memoire_max_mo", am.largeMemoryClass)

            // Stockage interne
            try {
                // Has its own try, so a StatFs failure only omits the two storage keys.
                val stat = StatFs(c.filesDir.path)
                o.put("stockage_libre_mo", mb(stat.availableBytes))
                o.put("stockage_total_mo", mb(stat.totalBytes))
            } catch (_: Exception) {}

            // Écran
            val dm = c.resources.displayMetrics
            o.put("ecran", "${dm.widthPixels}x${dm.heightPixels} ${dm.densityDpi}dpi")
            o.put("largeur_min_dp", c.resources.configuration.smallestScreenWidthDp)
            try {
                @Suppress("DEPRECATION")
                val wm = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // The float rate is rounded, so 59.94 Hz is stored as 60.
                o.put("rafraichissement_hz", Math.round(wm.defaultDisplay.refreshRate))
            } catch (_: Exception) {}
            // True only when the HDR bits of colorMode equal COLOR_MODE_HDR_YES.
            o.put("hdr", (c.resources.configuration.colorMode and
                android.content.res.Configuration.COLOR_MODE_HDR_MASK) ==
                android.content.res.Configuration.COLOR_MODE_HDR_YES)

            o.put("codecs", codecs())
            o.put("reseau", network(c))
            o.put("langue", java.util.Locale.getDefault().toLanguageTag())
            // Langue du système, à côté de la locale par défaut ("langue").
            o.put("langueSysteme", LangueApp.localeSysteme().toLanguageTag())
            // An exception from Tor.enabled is recorded as false instead of ending the profile.
            o.put("tor", try { Tor.enabled(c) } catch (_: Exception) { false })
            // L'app est-elle le lanceur (écran d'accueil) par défaut ?
            o.put("launcher_par_defaut", try {
                val home = android.content.Intent(android.content.Intent.ACTION_MAIN)
                    .addCategory(android.content.Intent.CATEGORY_HOME)
                // Resolves the default HOME activity and is true only if it belongs to this
                // package. A null resolution gives false.
                c.packageManager.resolveActivity(home, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
                    ?.activityInfo?.packageName == c.packageName
            } catch (_: Exception) { false })
        } catch (_: Throwable) {
        }
        return o
    }

    /**
     * Converts bytes to whole mebibytes, rounding down.
     */
    private fun mb(b: Long) = b / (1024 * 1024)
}
