package fr.alvonor.montv

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Lecture des libellés de catégories et des titres de chaînes : forme simple, en-tête
 * (« FR | Sport »), marqueurs (événement, radio, boucle 24/7, thème), titres rebus,
 * empreinte des titres et numérotation des séries de chaînes.
 */
object Labels {

    /** Lettres et chiffres en exposant/indice (ᴴᴰ, ᵁᴴᴰ, ²...) qui décorent les noms. */
    val SUPER = Rx("[\\u00B2\\u00B3\\u00B9\\u1D00-\\u1D7F\\u2070-\\u209F\\u02B0-\\u02FF]+")

    private val MARQUES = Rx("\\p{M}+")

    /** Forme simple : sans accents ni exposants, en majuscules, espaces resserrés. */
    fun plain(s: String): String {
        val d = Normalizer.normalize(SUPER.replace(s, " "), Normalizer.Form.NFD)
        return MARQUES.replace(d, "").uppercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
    }

    /**
     * En-tête d'un libellé : [token] avant le séparateur, [rest] après ; [strong] quand
     * le séparateur est net (| : ] » ➤) plutôt qu'un tiret.
     */
    class Head(val token: String, val rest: String, val strong: Boolean)

    private val HEAD = Rx("^\\s*[\\[(|]?\\s*([^|:\\[\\]()»➤\\-–]{1,24}?)\\s*([|:\\])»➤]|\\s[-–]\\s)\\s*(.*\\S.*)$")

    fun head(name: String): Head? {
        val h = HEAD.matchEntire(name.trim()) ?: return null
        val token = plain(h.groupValues[1])
        if (token.isEmpty() || token.none { it.isLetter() }) return null
        val sep = h.groupValues[2].trim()
        val rest = h.groupValues[3].trim().trimStart('|', ':', ']', ')').trim()
        if (rest.isEmpty()) return null
        return Head(token, rest, sep != "-" && sep != "–")
    }

    // ----- contexte -----

    /** Contexte de l'application, null hors processus Android. */
    fun contexteApp(): Context? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()

    /** Le contexte dans la langue choisie pour l'interface. */
    fun contexteLangue(c: Context): Context = LangueApp.envelopper(c)

    // ----- marqueurs -----

    private val EVENT = Rx("(?i)(\\bPPV\\b|\\bEVENTS?\\b|\\bEVENEMENTS?\\b|\\bMATCH\\b|\\bVS\\.?\\s|\\b\\d{1,2}[:h]\\d{2}\\b)")
    private val RADIO = Rx("(?i)\\bRADIOS?\\b|\\bFM\\b")
    private val BOUCLE = Rx("(?i)24\\s*/\\s*7|\\b24H\\b|\\bNON[\\s-]?STOP\\b")
    private val AUTRE = Rx("(?i)\\bNO SIGNAL\\b|\\bBACKUP\\b|\\bTEST\\b|\\bOFFLINE\\b")

    /** Marqueur d'événement du libellé (PPV, match, horaire), null s'il n'en a pas. */
    fun event(p: String): String? = EVENT.findValue(plain(p))

    private val REBUS = Rx("^[\\W_]*$|^\\s*[#=*~_★☆•\\-]{3,}|[#=*~★☆]{3,}\\s*$")

    /** Titre rebus (séparateur de liste « ##### FRANCE ##### », sans lettre ni chiffre). */
    fun junk(title: String): Boolean = REBUS.containsMatchIn(title)

    /** Nature d'une chaîne d'après son titre : 1 événement, 3 radio, 4 hors service, 0 sinon. */
    fun itemSpecial(title: String): Int = when {
        RADIO.containsMatchIn(plain(title)) -> 3
        AUTRE.containsMatchIn(plain(title)) -> 4
        event(title) != null -> 1
        else -> 0
    }

    /** Nature d'une catégorie d'après son libellé : 1 événements, 2 boucles 24/7, 3 radios, 0 sinon. */
    fun special(label: String): Int {
        val p = plain(label)
        return when {
            RADIO.containsMatchIn(p) -> 3
            BOUCLE.containsMatchIn(p) -> 2
            event(p) != null -> 1
            else -> 0
        }
    }

    private val SPORT = Rx("(?i)\\bSPORTS?\\b|\\bFOOT|\\bSOCCER\\b|\\bNBA\\b|\\bNFL\\b|\\bF1\\b")
    private val CINEMA = Rx("(?i)\\bCINE|\\bMOVIES?\\b|\\bFILMS?\\b|\\bKINO\\b|\\bPELICULAS?\\b")
    private val SERIES = Rx("(?i)\\bSERIES?\\b|\\bKIDS?\\b|\\bENFANTS?\\b|\\bCARTOONS?\\b|\\bDESSINS?\\b|\\bDOCU")
    private val INFO = Rx("(?i)\\bNEWS\\b|\\bINFOS?\\b|\\bACTUALITES?\\b|\\bNOTICIAS\\b")

    /** Thème du libellé : 1 sport, 2 cinéma, 3 séries/jeunesse/documentaires, 4 information, 0 sinon. */
    fun theme(label: String): Int {
        val p = plain(label)
        return when {
            SPORT.containsMatchIn(p) -> 1
            CINEMA.containsMatchIn(p) -> 2
            SERIES.containsMatchIn(p) -> 3
            INFO.containsMatchIn(p) -> 4
            else -> 0
        }
    }

    // ----- titres -----

    private val QUALITE = Rx("(?i)\\b(UHD|FHD|HD|SD|HEVC|H265|4K|8K|1080P?|720P?|50FPS|60FPS|RAW)\\b")
    private val PREFIXE = Rx("^\\s*[\\[(|]?\\s*[A-Z]{2,4}\\s*[|:\\])]\\s*")

    /** Nom de base d'une chaîne : sans préfixe de pays, qualité, crochets ni exposants. */
    fun baseName(title: String): String {
        var t = plain(title)
        t = PREFIXE.replaceFirst(t, "")
        t = QUALITE.replace(t, " ")
        t = t.replace(Regex("[\\[(][^\\])]*[\\])]"), " ")
        return t.replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    private val NUMERO = Rx("^(.*\\D)\\s+(\\d{1,3})$")

    /** Nom suivi d'un numéro (« CANAL 12 ») : (racine, numéro), null sinon. */
    fun numbered(name: String): Pair<String, Int>? {
        val h = NUMERO.matchEntire(name.trim()) ?: return null
        val racine = h.groupValues[1].trim()
        if (racine.none { it.isLetter() }) return null
        return racine to h.groupValues[2].toInt()
    }

    /** Empreinte 64 bits d'un titre ramené à ses lettres et chiffres ; 0 si vide. */
    fun titleHash(s: String): Long {
        val t = plain(s).filter { it.isLetterOrDigit() }
        if (t.isEmpty()) return 0L
        var h = -0x340d631b7bdddcdbL
        for (ch in t) { h = h xor ch.code.toLong(); h *= 0x100000001b3L }
        return if (h == 0L) 1L else h
    }

    // ----- pistes M3U -----

    /** Piste du direct : (libellé de langue en tête s'il est connu, titre). */
    fun splitLive(nom: String, known: (String) -> Boolean): Pair<String?, String> {
        val h = head(nom) ?: return null to nom.trim()
        return if (known(h.token)) h.token to h.rest else null to nom.trim()
    }

    /** Piste de film/série : (libellé d'en-tête court, titre). */
    fun splitVod(nom: String): Pair<String?, String> {
        val h = head(nom) ?: return null to nom.trim()
        return if (h.strong && h.token.length <= 5 && ' ' !in h.token) h.token to h.rest else null to nom.trim()
    }
}
