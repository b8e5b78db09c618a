package fr.alvonor.montv

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * Mise en forme selon la locale : nombres, pourcentages, durées, tailles, dates et heures.
 */
object Fmt {

    /** Nombre selon la locale, avec au plus [decimales] décimales. */
    fun nombre(v: Double, loc: Locale, decimales: Int = 0): String =
        NumberFormat.getNumberInstance(loc).apply { maximumFractionDigits = decimales; minimumFractionDigits = 0 }.format(v)

    fun nombre(v: Long, loc: Locale): String = NumberFormat.getIntegerInstance(loc).format(v)
    fun nombre(v: Int, loc: Locale): String = nombre(v.toLong(), loc)

    /** Pourcentage selon la locale. */
    fun pourcent(v: Double, loc: Locale): String = NumberFormat.getPercentInstance(loc).format(v)

    /**
     * Durée en minutes : « 42 min » sous l'heure, sinon « 1 h 05 ». Une durée négative vaut 0.
     */
    fun duree(minutes: Int): String {
        val m = if (minutes < 0) 0 else minutes
        return if (m < 60) "$m min"
        else {
            val h = m / 60
            // Minutes are padded to two digits, so 125 gives "2 h 05" and 60 gives "1 h 00".
            val mm = (m % 60).toString().padStart(2, '0')
            "$h h $mm"
        }
    }

    /** Taille (octets) en Ko/Mo/Go selon la locale (séparateur décimal local). */
    fun taille(octets: Long, loc: Locale): String {
        val fr = loc.language == "fr"
        val unites = if (fr) arrayOf("o", "Ko", "Mo", "Go", "To") else arrayOf("B", "KB", "MB", "GB", "TB")
        var v = octets.toDouble()
        var i = 0
        // Divides by 1024 until the value is under 1024 or the last unit is reached, so very large
        // sizes stay in the last unit. Example: 1536 bytes gives 1.5 KB.
        while (v >= 1024.0 && i < unites.size - 1) { v /= 1024.0; i++ }
        // Plain bytes are shown as whole numbers; larger units keep at most one decimal.
        val dec = if (i == 0) 0 else 1
        // French uses a no-break space so the unit cannot wrap away from the number.
        return nombre(v, loc, dec) + (if (fr) "\u00A0" else " ") + unites[i]
    }

    /** Date courte/longue/heure au format de la locale. */
    fun date(ms: Long, loc: Locale): String = DateFormat.getDateInstance(DateFormat.SHORT, loc).format(Date(ms))
    fun dateLongue(ms: Long, loc: Locale): String = DateFormat.getDateInstance(DateFormat.LONG, loc).format(Date(ms))
    fun heure(ms: Long, loc: Locale): String = DateFormat.getTimeInstance(DateFormat.SHORT, loc).format(Date(ms))
}
