/*
 * Checks whether a stream's video codec and frame size fit the device's hardware decoders.
 * hwSupports maps a codec name to a MIME type. It loads per-type maximum widths and heights from
 * MediaCodecList on first use and caches them. It answers true whenever it lacks the information
 * to say no.
 */
package fr.alvonor.montv

import android.media.MediaCodecList
import android.os.Build
import android.util.Log

object DeviceCodecs {

    /**
     * One entry per decoder and video type, so the same MIME may appear several times.
     */
    private data class Cap(val mime: String, val maxW: Int, val maxH: Int)

    @Volatile private var caps: List<Cap>? = null

    private fun charger(): List<Cap> {
        val out = ArrayList<Cap>()
        try {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            for (info in list.codecInfos) {
                if (info.isEncoder) continue
                // Encoders are dropped, and on API 29+ software decoders are skipped too; earlier
                // APIs keep every decoder.
                try { if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated) continue } catch (_: Exception) {}
                for (type in info.supportedTypes) {
                    if (!type.startsWith("video/")) continue
                    try {
                        // Types without video capabilities are skipped; width and height upper
                        // bounds are kept separately, not as a combined size limit.
                        val vc = info.getCapabilitiesForType(type).videoCapabilities ?: continue
                        out.add(Cap(type, vc.supportedWidths.upper, vc.supportedHeights.upper))
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            Log.w("MonTVDiag", "DeviceCodecs.load : $e")
        }
        Log.i("MonTVDiag", "DeviceCodecs : " + out.joinToString(" | ") { "${it.mime}≤${it.maxW}x${it.maxH}" })
        return out
    }

    private fun mimeFor(codecName: String): String? {
        val n = codecName.lowercase()
        // Checks run top to bottom and the first match wins; because they are substring tests,
        // "x264" maps to video/avc, and unknown names give null.
        return when {
            "hevc" in n || "h265" in n || "265" in n || "hvc" in n -> "video/hevc"
            "avc" in n || "h264" in n || "264" in n -> "video/avc"
            "vp9" in n -> "video/x-vnd.on2.vp9"
            "vp8" in n -> "video/x-vnd.on2.vp8"
            "av1" in n -> "video/av01"
            "mpeg-2" in n || "mpeg2" in n -> "video/mpeg2"
            else -> null
        }
    }

    fun hwSupports(codecName: String?, width: Int, height: Int): Boolean {
        if (codecName.isNullOrEmpty() || width <= 0 || height <= 0) return true
        val mime = mimeFor(codecName) ?: return true
        // The first load is cached even if it failed or came back empty, so later calls reuse it
        // and answer true for lack of entries.
        val list = caps ?: charger().also { caps = it }
        val relevant = list.filter { it.mime == mime }
        if (relevant.isEmpty()) return true
        // Example: 3840x2160 fails if every HEVC decoder tops out at 1920x1080, and passes if any
        // one decoder allows both dimensions.
        return relevant.any { width <= it.maxW && height <= it.maxH }
    }
}
