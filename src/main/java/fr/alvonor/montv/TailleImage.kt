/*
 * Pure sizing functions for the video surface. surface() handles free X:Y ratios and hands the
 * named modes to ajuster(). aCorriger() compares a measured surface with that expected size, and
 * the remaining helpers turn device and orientation flags into booleans.
 */
package fr.alvonor.montv

/**
 * Pure geometry helpers for fitting the video frame into the player surface.
 */
object TailleImage {

    /**
     * Computes the `[width, height]` to give the surface for the view
     * ([vueL]x[vueH]) according to [mode]:
     *  - "fill" → the whole view
     *  - "orig" → the video dimensions (width corrected by the sample aspect ratio)
     *  - otherwise → the largest size with the video's ratio that fits in the view
     * Returns null if any dimension is not positive.
     */
    fun ajuster(vueL: Int, vueH: Int, vidL: Int, vidH: Int, sarNum: Int, sarDen: Int, mode: String): IntArray? {
        if (vueL <= 0 || vueH <= 0 || vidL <= 0 || vidH <= 0) return null
        // The sample aspect ratio is applied only when both parts are positive and differ; for
        // example, 720 wide with SAR 16:15 becomes 768.
        val arVideo = if (sarNum > 0 && sarDen > 0 && sarNum != sarDen)
            vidL.toDouble() * sarNum / sarDen else vidL.toDouble()
        // Following that example, 768 / 576 gives a display ratio of about 1.333.
        val arVideoBrut = arVideo / vidH
        val arVue = vueL.toDouble() / vueH
        return when (mode) {
            "fill" -> intArrayOf(vueL, vueH)
            "orig" -> intArrayOf(Math.ceil(arVideo).toInt(), vidH)
            else -> if (arVue < arVideoBrut) intArrayOf(vueL, Math.ceil(vueL / arVideoBrut).toInt())
                    else intArrayOf(Math.ceil(vueH * arVideoBrut).toInt(), vueH)
        }
    }

    /**
     * Size of the surface for [format]: "auto"/"fill"/"orig" delegate to [ajuster];
     * an "X:Y" ratio gives the largest size with that ratio that fits in the zone;
     * any other value falls back to "auto".
     */
    fun surface(zoneL: Int, zoneH: Int, vidL: Int, vidH: Int, sarNum: Int, sarDen: Int, format: String): IntArray? {
        if (format == "auto" || format == "fill" || format == "orig")
            return ajuster(zoneL, zoneH, vidL, vidH, sarNum, sarDen, format)
        // A string that is not a valid X:Y ratio, such as "wide", is treated as "auto".
        val cible = ratio(format) ?: return ajuster(zoneL, zoneH, vidL, vidH, sarNum, sarDen, "auto")
        if (zoneL <= 0 || zoneH <= 0 || vidL <= 0 || vidH <= 0) return null
        // Inscribe the target ratio in the zone.
        return if (zoneL.toDouble() / zoneH < cible) intArrayOf(zoneL, Math.ceil(zoneL / cible).toInt())
               else intArrayOf(Math.ceil(zoneH * cible).toInt(), zoneH)
    }

    /** Numeric ratio of an "X:Y" string, or null if not numeric or not positive. */
    fun ratio(format: String): Double? {
        val p = format.split(':')
        if (p.size != 2) return null
        val x = p[0].trim().toDoubleOrNull() ?: return null
        val y = p[1].trim().toDoubleOrNull() ?: return null
        if (x <= 0 || y <= 0) return null
        return x / y
    }

    /** Whether [format] may be saved: "orig" only on TV. */
    fun formatEnregistrable(format: String, tv: Boolean): Boolean = tv || format != "orig"

    /**
     * Does the surface [surfL]x[surfH] differ from the expected size [attendue] by more
     * than [tolerance] of the view [vueL]x[vueH]? [attendue]=null → nothing to correct.
     */
    fun aCorriger(surfL: Int, surfH: Int, attendue: IntArray?, vueL: Int, vueH: Int, tolerance: Double = 0.03): Boolean =
        attendue != null && surfL > 0 && surfH > 0 && vueL > 0 && vueH > 0 &&
            (kotlin.math.abs(surfL - attendue[0]) > vueL * tolerance ||
             kotlin.math.abs(surfH - attendue[1]) > vueH * tolerance)

    /** Whether an explicit geometry (correction ≥ 2) must be forced on the surface; never on TV. */
    fun imposerSurface(correction: Int, tv: Boolean): Boolean = !tv && correction >= 2

    /**
     * Whether the view's orientation contradicts the portrait flag: [configPortrait],
     * or the view bounds themselves when [depuisBornes] is set.
     */
    fun vlcInverse(vueL: Int, vueH: Int, configPortrait: Boolean, depuisBornes: Boolean): Boolean {
        val portrait = if (depuisBornes) vueH > vueL else configPortrait
        // True only when the view is strictly landscape but flagged portrait, or strictly portrait
        // but not flagged; a square view never counts as inverted.
        return !((vueL <= vueH || !portrait) && (vueL >= vueH || portrait))
    }
}
