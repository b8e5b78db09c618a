/*
 * Collects playback quality telemetry for a VLC player and condenses it into a map of bounded
 * integers and category strings drawn from fixed sets. The caller resets state with
 * nouvelleLecture. It then feeds cumulative VLC stats through releve (usually built by depuis),
 * buffer fill through tampon, log lines through ligneVlc and track details through pistes. Finally
 * it calls resume, optionally passing the maps returned by the reseau and memoire probes. Every
 * instance method that reads or writes the counters is @Synchronized, so threads feeding data and
 * the summary share one lock. Rates come from the oldest and newest of at most 30 kept samples,
 * which makes them cover a sliding window.
 */
package fr.alvonor.montv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import org.videolan.libvlc.interfaces.IMedia
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Télémétrie de la lecture : compteurs entiers et codes énumérés tirés des
 * statistiques VLC, des pistes et du journal VLC, résumés sur une fenêtre
 * glissante de relevés.
 */
class TelemetrieLecture(private val horloge: () -> Long = { System.currentTimeMillis() }) {

    /** Relevé cumulatif des statistiques VLC à un instant donné. */
    class Releve(
        val at: Long,
        val lus: Long,
        val debitEntree: Float,
        val debitDemux: Float,
        val videoDecodee: Int,
        val imagesAffichees: Int,
        val imagesPerdues: Int,
        val audioDecode: Int,
        val audioJoue: Int,
        val audioPerdu: Int,
        val demuxCorrompu: Int,
        val discontinuites: Int,
        val positionMs: Long,
    )

    /** Caractéristiques des pistes vidéo et audio en cours de lecture. */
    class Pistes(
        val codecVideo: String = "",
        val largeur: Int = 0,
        val hauteur: Int = 0,
        val ips: Double = 0.0,
        val codecAudio: String = "",
        val canaux: Int = 0,
        val frequence: Int = 0,
    )

    // The oldest sample is at the head and the newest at the tail. releve drops from the head
    // beyond MAX_RELEVES, so at PERIODE_MS of 2 s the window spans about 60 s.
    private val releves = ArrayDeque<Releve>()
    private var pistes = Pistes()
    // Start time of the open underrun episode. 0L is the sentinel for no open episode, which
    // tampon tests before starting or closing one.
    private var tamponDebut = 0L

    /** Épisodes de sous-alimentation du tampon : nombre, durée cumulée et durée maximale. */
    private var nbSousAlim = 0
    private var msSousAlim = 0L
    private var maxSousAlimMs = 0L

    /** Temps pendant lequel les images avancent alors que l'audio ne joue plus. */
    private var silenceAudioMs = 0L
    // Time of the last sample whose byte count grew. resume reports the current time minus this
    // value as flux_muet_ms.
    private var dernierOctetAt = 0L

    /** Reconnexions internes relevées dans le journal VLC. */
    var reconnexions = 0
    // Occurrences per log code, each capped at 9999 by ligneVlc.
    private val codesVlc = HashMap<String, Int>()

    // Set directly by callers and never reset by nouvelleLecture, as are tamponReseauMs and
    // familleIp. resume copies the value as is.
    var decodeur: String = "inconnu"

    /** Tampon réseau en millisecondes, -1 si inconnu. */
    var tamponReseauMs: Int = -1

    /** `ipv4` / `ipv6` / `inconnue`. */
    var familleIp: String = "inconnue"

    @Synchronized
    fun nouvelleLecture(memeTitre: Boolean = false) {
        // With memeTitre true, the reconnection count carries over a restart of the same title.
        // Everything else below is cleared in either case.
        if (!memeTitre) reconnexions = 0
        releves.clear()
        pistes = Pistes()
        tamponDebut = 0L
        nbSousAlim = 0
        msSousAlim = 0L
        maxSousAlimMs = 0L
        silenceAudioMs = 0L
        // Setting this to the reset time makes flux_muet_ms count from the start of playback until
        // the first bytes arrive, instead of from zero.
        dernierOctetAt = horloge()
        codesVlc.clear()
    }

    @Synchronized
    fun pistes(p: Pistes) {
        pistes = p
    }

    @Synchronized
    fun releve(r: Releve) {
        // Dernier instant où des octets ont été lus ; silence audio compté
        // quand les images avancent sans que l'audio joué progresse.
        val prec = releves.lastOrNull()
        // Silence example: previous sample at=1000, imagesAffichees=100, audioJoue=50; new sample
        // at=3000, imagesAffichees=150, audioJoue=50, with an audio codec set. silenceAudioMs
        // grows by 2000. With an empty codecAudio nothing is counted, so video-only streams never
        // accumulate silence.
        if (prec != null) {
            if (r.lus > prec.lus) dernierOctetAt = r.at
            val images = r.imagesAffichees > prec.imagesAffichees
            if (pistes.codecAudio.isNotEmpty() && images && r.audioJoue <= prec.audioJoue) {
                silenceAudioMs += r.at - prec.at
            }
        } else if (r.lus > 0) {
            // The first sample after a reset has nothing to compare with, so any nonzero byte
            // count marks fresh data.
            dernierOctetAt = r.at
        }
        releves.addLast(r)
        // Trimming happens after the append, so the deque holds at most 30 samples once this
        // returns.
        while (releves.size > MAX_RELEVES) releves.removeFirst()
    }

    @Synchronized
    fun tampon(pct: Float, demarre: Boolean) {
        val maintenant = horloge()
        // Below 100 %, an episode opens only if demarre is true and none is open. Repeated low
        // readings therefore increment nbSousAlim once per episode. Reaching 100 % closes an open
        // episode: opened at 10_000 and filled at 12_500, it adds 2500 ms and raises the maximum
        // to 2500 if that is larger.
        if (pct < 100f) {
            // Début d'un épisode de sous-alimentation.
            if (demarre && tamponDebut == 0L) {
                tamponDebut = maintenant
                nbSousAlim++
            }
        } else if (tamponDebut > 0L) {
            val d = maintenant - tamponDebut
            msSousAlim += d
            maxSousAlimMs = maxOf(maxSousAlimMs, d)
            tamponDebut = 0L
        }
    }

    @Synchronized
    fun ligneVlc(ligne: String) {
        // Unrecognised lines return here and change no counter.
        val code = classerLigneVlc(ligne) ?: return
        codesVlc[code] = minOf(9999, (codesVlc[code] ?: 0) + 1)
        // This counter is not capped here. resume clamps it to 999 when reporting.
        if (code == "reconnexion_interne") reconnexions++
    }

    /**
     * Résumé de la fenêtre. Les taux viennent de la différence entre le
     * premier et le dernier relevé (VLC publie des cumulatifs).
     */
    @Synchronized
    fun resume(
        reseau: Map<String, Any> = emptyMap(),
        memoire: Map<String, Any> = emptyMap(),
    ): LinkedHashMap<String, Any> {
        // LinkedHashMap keeps insertion order, so keys come out in the order they are written
        // below.
        val qualite = LinkedHashMap<String, Any>()
        val premier = releves.firstOrNull()
        val dernier = releves.lastOrNull()
        // coerceAtLeast(1) lets a single sample (first equals last) still enter the rate block.
        // Its differences are 0, but derive_ms becomes -1. An empty window gives 0 and skips the
        // block.
        val dureeMs = if (premier != null && dernier != null) (dernier.at - premier.at).coerceAtLeast(1) else 0L
        qualite["fenetre_s"] = (dureeMs / 1000).coerceIn(0, 600)
        qualite["decodeur"] = decodeur
        qualite["codec_video"] = codeCodecVideo(pistes.codecVideo)
        qualite["largeur"] = pistes.largeur.coerceIn(0, 8192)
        qualite["hauteur"] = pistes.hauteur.coerceIn(0, 4320)
        // Frame rate in hundredths, truncated: 25.0 fps gives 2500.
        qualite["ips_x100"] = (pistes.ips * 100).toInt().coerceIn(0, 24000)
        qualite["codec_audio"] = codeCodecAudio(pistes.codecAudio)
        qualite["canaux"] = pistes.canaux.coerceIn(0, 16)
        qualite["frequence_hz"] = pistes.frequence.coerceIn(0, 192000)
        qualite["tampon_reseau_ms"] = tamponReseauMs.coerceIn(-1, 60000)
        if (premier != null && dernier != null && dureeMs > 0) {
            val s = dureeMs / 1000.0
            // Example: 15_000_000 bytes read over 60 s gives 8 × 15_000_000 / 1000 / 60 = 2000
            // kbit/s.
            qualite["debit_kbit_s"] =
                (8.0 * (dernier.lus - premier.lus) / 1000.0 / s).toInt().coerceIn(0, 200000)
            // Unlike the other fields, this uses only the newest sample's instantaneous value,
            // scaled by 8000, rather than a difference.
            qualite["debit_demux_kbit_s"] = (dernier.debitDemux * 8000).toInt().coerceIn(0, 200000)
            // If a counter went down between the two samples, the clamp reports 0 rather than a
            // negative count.
            qualite["images_decodees"] = (dernier.videoDecodee - premier.videoDecodee).coerceIn(0, 99999)
            qualite["images_affichees"] = (dernier.imagesAffichees - premier.imagesAffichees).coerceIn(0, 99999)
            qualite["images_perdues"] = (dernier.imagesPerdues - premier.imagesPerdues).coerceIn(0, 99999)
            // Example: 1500 pictures displayed over 60 s gives 150000 / 60 = 2500, i.e. 25 fps.
            qualite["ips_affichees_x100"] =
                (((dernier.imagesAffichees - premier.imagesAffichees) * 100.0) / s).toInt().coerceIn(0, 24000)
            qualite["audio_perdu"] = (dernier.audioPerdu - premier.audioPerdu).coerceIn(0, 99999)
            qualite["paquets_corrompus"] = (dernier.demuxCorrompu - premier.demuxCorrompu).coerceIn(0, 99999)
            qualite["discontinuites"] = (dernier.discontinuites - premier.discontinuites).coerceIn(0, 99999)
            // Écart entre la position de lecture parcourue et le temps écoulé :
            // 0 = la lecture a suivi l'horloge, négatif = elle a pris du retard.
            qualite["derive_ms"] =
                ((dernier.positionMs - premier.positionMs) - dureeMs).coerceIn(-600_000, 600_000)
        }
        qualite["sous_alim_nb"] = nbSousAlim.coerceIn(0, 9999)
        qualite["sous_alim_ms"] = msSousAlim.coerceIn(0, 3_600_000)
        qualite["sous_alim_max_ms"] = maxSousAlimMs.coerceIn(0, 3_600_000)
        qualite["silence_audio_ms"] = silenceAudioMs.coerceIn(0, 3_600_000)
        qualite["flux_muet_ms"] = (horloge() - dernierOctetAt).coerceIn(0, 3_600_000)
        qualite["reconnexions"] = reconnexions.coerceIn(0, 999)
        // Any value outside FAMILLES is reported as inconnue.
        qualite["famille_ip"] = if (familleIp in FAMILLES) familleIp else "inconnue"
        // Only codes in CODES_VLC become vlc_<code> keys. Each value is the capped count from
        // ligneVlc.
        for ((code, n) in codesVlc) if (code in CODES_VLC) qualite["vlc_$code"] = n
        // Seules les clés autorisées des sondes réseau et mémoire sont reprises.
        for ((k, v) in reseau) if (k in CLES_RESEAU) qualite[k] = v
        // Probe values are copied unchanged; only their keys are filtered.
        for ((k, v) in memoire) if (k in CLES_MEMOIRE) qualite[k] = v
        return qualite
    }

    companion object {
        const val MAX_RELEVES = 30

        /** Cadence du sondage des stats pendant la lecture (2 s = 30 relevés / 60 s). */
        const val PERIODE_MS = 2_000L

        val CLES_RESEAU = setOf(
            "reseau", "reseau_valide", "descente_mbit_s",
            "wifi_dbm", "wifi_lien_mbit_s", "reseau_change",
        )
        val CLES_MEMOIRE = setOf("memoire_libre_mo", "memoire_basse", "thermique")
        val FAMILLES = setOf("ipv4", "ipv6", "inconnue")

        /** L'ensemble fermé des codes VLC retenus. */
        val CODES_VLC = setOf(
            "image_tardive", "image_perdue_retard", "pts_hors_plage", "discontinuite",
            "interblocage_tampon", "file_decodeur_pleine", "fin_flux", "reconnexion_interne",
            "connexion_refusee", "connexion_reinitialisee", "delai_depasse", "erreur_tls",
            "http_4xx", "http_5xx", "http_403", "http_404", "http_429", "http_458",
            "http_502", "http_503", "http_509", "mediacodec_echec", "avcodec_echec",
            "sortie_audio_echec", "audio_sous_alim", "audio_resync", "hls_segment_echec",
            "hls_liste_echec", "ts_paquet_perdu", "ts_continuite",
        )

        /**
         * Captures the three-digit status after a version such as HTTP/1.1 or HTTP/2.
         */
        private val reHttp = Regex("HTTP/\\d(?:\\.\\d)?\\s+(\\d{3})")

        /** Classe une ligne du journal VLC en CODE D'AXE (null = ligne ignorée). */
        fun classerLigneVlc(l: String): String? {
            // Phrase checks use the lowercased copy, while the regex runs on the original line, so
            // it matches only uppercase "HTTP".
            val b = l.lowercase()
            // A status line returns here even when its status maps to null. For example, "HTTP/1.1
            // 200" yields null and never reaches the phrase checks.
            reHttp.find(l)?.let { m ->
                val code = m.groupValues[1]
                // "HTTP/1.1 404" gives http_404, 410 gives http_4xx, 500 gives http_5xx, and 301
                // gives null.
                return when (code) {
                    "403", "404", "429", "458", "502", "503", "509" -> "http_$code"
                    else -> when {
                        code.startsWith("4") -> "http_4xx"
                        code.startsWith("5") -> "http_5xx"
                        else -> null
                    }
                }
            }
            // The first matching branch wins. "cc discontinuity" is caught as ts_continuite before
            // the generic discontinuity branch. A line containing both "reconnect" and "timeout"
            // counts only as reconnexion_interne.
            return when {
                b.contains("picture is too late") -> "image_tardive"
                b.contains("picture might be displayed late") || b.contains("late picture skipped") ->
                    "image_perdue_retard"
                b.contains("pts is out of range") || (b.contains("pts_delay") && b.contains("out of")) ->
                    "pts_hors_plage"
                b.contains("buffer deadlock prevented") -> "interblocage_tampon"
                b.contains("fifo") && (b.contains("full") || b.contains("dropping") || b.contains("reset")) ->
                    "file_decodeur_pleine"
                b.contains("continuity counter") || b.contains("cc discontinuity") -> "ts_continuite"
                b.contains("discontinuity") -> "discontinuite"
                b.contains("packet lost") || b.contains("packets lost") -> "ts_paquet_perdu"
                b.contains("end of stream") || b.contains("eof reached") -> "fin_flux"
                b.contains("reconnect") -> "reconnexion_interne"
                b.contains("connection refused") || b.contains("connection failed") ||
                    b.contains("cannot connect") -> "connexion_refusee"
                b.contains("reset by peer") || b.contains("econnreset") || b.contains("broken pipe") ->
                    "connexion_reinitialisee"
                b.contains("timed out") || b.contains("timeout") -> "delai_depasse"
                b.contains("tls") && (b.contains("error") || b.contains("fail")) -> "erreur_tls"
                b.contains("mediacodec") && (b.contains("fail") || b.contains("error") || b.contains("exception")) ->
                    "mediacodec_echec"
                b.contains("avcodec") && (b.contains("fail") || b.contains("error") || b.contains("cannot")) ->
                    "avcodec_echec"
                // && binds tighter than ||, so this matches audiotrack with fail or error, or aout
                // with fail.
                b.contains("audiotrack") && (b.contains("fail") || b.contains("error")) ||
                    b.contains("aout") && b.contains("fail") -> "sortie_audio_echec"
                b.contains("underrun") || b.contains("starving") -> "audio_sous_alim"
                b.contains("audio output is too slow") || b.contains("audio drift") ||
                    b.contains("playback way too late") || b.contains("playback too early") -> "audio_resync"
                (b.contains("segment") || b.contains("chunk")) &&
                    (b.contains("fail") || b.contains("error") || b.contains("cannot")) -> "hls_segment_echec"
                b.contains("playlist") && (b.contains("fail") || b.contains("error") ||
                    (b.contains("update") && b.contains("not"))) -> "hls_liste_echec"
                else -> null
            }
        }

        /** Codec vidéo réduit à une famille fermée. */
        fun codeCodecVideo(c: String): String {
            val b = c.lowercase()
            // Empty input maps to inconnu here, but codeCodecAudio maps it to aucun, so an unknown
            // video codec stays distinct from a missing audio track. Example: "avc1" gives h264
            // and "hvc1" gives hevc.
            if (b.isEmpty()) return "inconnu"
            return when {
                b.contains("h264") || b.contains("avc") -> "h264"
                b.contains("hevc") || b.contains("h265") || b.contains("hvc") -> "hevc"
                b.contains("mpgv") || b.contains("mp2v") || b.contains("mpeg2") -> "mpeg2"
                b.contains("vp9") || b.contains("vp09") -> "vp9"
                b.contains("av01") || b.contains("av1") -> "av1"
                else -> "autre"
            }
        }

        fun codeCodecAudio(c: String): String {
            val b = c.lowercase()
            if (b.isEmpty()) return "aucun"
            return when {
                b.contains("mp4a") || b.contains("aac") -> "aac"
                // This is tested before the ac3 branch because "eac3" also contains "ac3".
                b.contains("eac3") || b.contains("ec-3") -> "eac3"
                b.contains("a52") || b.contains("ac3") || b.contains("ac-3") -> "ac3"
                // Lowercased "mpga" maps to mp2. An input containing neither mpga nor mp2 falls
                // through to the mp3 test.
                b.contains("mpga") || b.contains("mp2") -> "mp2"
                b.contains("mp3") -> "mp3"
                b.contains("opus") -> "opus"
                b.contains("dts") -> "dts"
                else -> "autre"
            }
        }

        /** Relevé construit depuis les statistiques d'un média VLC. */
        fun depuis(at: Long, s: IMedia.Stats, positionMs: Long) = Releve(
            at = at,
            lus = s.readBytes,
            debitEntree = s.inputBitrate,
            debitDemux = s.demuxBitrate,
            videoDecodee = s.decodedVideo,
            imagesAffichees = s.displayedPictures,
            imagesPerdues = s.lostPictures,
            audioDecode = s.decodedAudio,
            audioJoue = s.playedAbuffers,
            audioPerdu = s.lostAbuffers,
            demuxCorrompu = s.demuxCorrupted,
            discontinuites = s.demuxDiscontinuity,
            positionMs = positionMs,
        )

        /** Type de réseau et qualité du lien, en catégories et entiers bornés. */
        fun reseau(c: Context, changeDepuisOuverture: Boolean): Map<String, Any> = try {
            // The whole probe is inside the try, and any exception reduces the result to
            // reseau=autre.
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            val m = LinkedHashMap<String, Any>()
            // With no active network or no capabilities, only reseau=aucun and reseau_change are
            // returned, without validity or bandwidth keys.
            if (caps == null) {
                m["reseau"] = "aucun"
            } else {
                m["reseau"] = when {
                    // Ethernet is tested first, so a network reporting several transports is
                    // classed by the earliest match.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    else -> "autre"
                }
                m["reseau_valide"] = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 0
                // Kbit/s is truncated to whole Mbit/s: 2500 kbps gives 2.
                m["descente_mbit_s"] = (caps.linkDownstreamBandwidthKbps / 1000).coerceIn(0, 100_000)
                // Wi-Fi seulement : niveau du signal et débit du lien négocié.
                if (m["reseau"] == "wifi") try {
                    val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    @Suppress("DEPRECATION")
                    val info = wm.connectionInfo
                    // Signal strength is clamped to -127..0 dBm and link speed to 0..10_000
                    // Mbit/s.
                    m["wifi_dbm"] = info.rssi.coerceIn(-127, 0)
                    m["wifi_lien_mbit_s"] = info.linkSpeed.coerceIn(0, 10_000)
                } catch (_: Exception) {
                }
            }
            m["reseau_change"] = if (changeDepuisOuverture) 1 else 0
            m
        } catch (_: Exception) {
            mapOf<String, Any>("reseau" to "autre")
        }

        /** Mémoire libre, mémoire basse et, à partir d'Android 10, état thermique. */
        fun memoire(c: Context): Map<String, Any> = try {
            // Any failure returns an empty map, so resume then adds no memory keys.
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            val m = LinkedHashMap<String, Any>()
            // Bytes are divided by 1048576 (1024 × 1024) and truncated to whole MiB.
            m["memoire_libre_mo"] = (mi.availMem / 1048576L).coerceIn(0, 65536)
            m["memoire_basse"] = if (mi.lowMemory) 1 else 0
            // currentThermalStatus exists from Android 10 (Q). Older devices simply omit the
            // thermique key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
                // 0..6 spans the PowerManager thermal status constants, from NONE to SHUTDOWN.
                m["thermique"] = pm.currentThermalStatus.coerceIn(0, 6)
            }
            m
        } catch (_: Exception) {
            emptyMap<String, Any>()
        }

        /**
         * Famille IP de la première adresse résolue de l'hôte. BLOQUANT (DNS) :
         * à appeler hors du thread principal.
         */
        fun familleIp(hote: String): String = try {
            // Only the first address returned by the resolver decides the family. A lookup failure
            // or an empty result gives inconnue.
            val adr = InetAddress.getAllByName(hote).firstOrNull()
            when (adr) {
                is Inet6Address -> "ipv6"
                is Inet4Address -> "ipv4"
                else -> "inconnue"
            }
        } catch (_: Exception) {
            "inconnue"
        }
    }
}
