package fr.alvonor.montv

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Langues des pistes audio détectées, persistées dans filesDir/audio-langs.txt,
 * format `clé<TAB>lang1,lang2`. Un échec d'écriture est avalé.
 * Synchronized : lu et écrit depuis plusieurs threads.
 */
object AudioLangs {
    private fun file(c: Context) = File(c.filesDir, "audio-langs.txt")

    /** Langues chargées en mémoire pour la session. */
    private val map = HashMap<String, Set<String>>()
    @Volatile private var loaded = false

    /** Invalide le cache mémoire : force une relecture du fichier au prochain chargement. */
    @Synchronized
    fun recharger() { map.clear(); loaded = false }

    /**
     * Charge le fichier une fois par session. Lignes sans tabulation en tête de clé ignorées,
     * valeurs vides filtrées. La clé s'arrête à la première tabulation.
     */
    @Synchronized
    fun load(c: Context) {
        if (loaded) return
        // The flag is set before reading, so a read that throws is not retried until recharger()
        // is called.
        loaded = true
        val f = file(c)
        if (!f.exists()) return
        f.bufferedReader().useLines { seq ->
            for (line in seq) { val i = line.indexOf('\t');
              // i > 0 skips lines with an empty key. A key seen on several lines keeps its last
              // line, so the entries markUnverifiable appends are read in order.
              if (i > 0) map[line.substring(0, i)] = line.substring(i + 1).split(',').filter { it.isNotEmpty() }.toSet() } }
    }

    /** Lecture seule. */
    @Synchronized
    fun of(key: String): Set<String>? { return map[key] }

    @Synchronized
    fun count(): Int { return map.size }

    // Noms de langue anglais/français courants -> 2 lettres. Cache runtime pour les noms
    // hors liste (max 500 entrées).
    private val NOMS = java.util.concurrent.ConcurrentHashMap<String, String>(mapOf(
        "french" to "fr", "français" to "fr", "francais" to "fr",
        "english" to "en", "anglais" to "en",
        "german" to "de", "allemand" to "de",
        "spanish" to "es", "espagnol" to "es", "castellano" to "es",
        "italian" to "it", "italien" to "it",
        "portuguese" to "pt", "portugais" to "pt",
        "arabic" to "ar", "arabe" to "ar",
        "turkish" to "tr", "turc" to "tr",
        "dutch" to "nl", "néerlandais" to "nl",
        "russian" to "ru", "russe" to "ru",
        "polish" to "pl", "polonais" to "pl",
        "japanese" to "ja", "japonais" to "ja",
        "korean" to "ko", "coréen" to "ko",
        "chinese" to "zh", "chinois" to "zh",
        "hindi" to "hi", "greek" to "el",
        "grec" to "el", "romanian" to "ro",
        "roumain" to "ro", "swedish" to "sv",
        "suédois" to "sv", "danish" to "da",
        "danois" to "da", "norwegian" to "no",
        "norvégien" to "no", "finnish" to "fi",
        "finnois" to "fi", "hebrew" to "he",
        "hébreu" to "he", "persian" to "fa",
        "persan" to "fa", "thai" to "th",
        "thaï" to "th", "vietnamese" to "vi",
        "vietnamien" to "vi"))

    private fun parNom(s: String): String? {
        // Une valeur vide en cache = nom déjà cherché sans résultat
        NOMS[s]?.let { return it.ifEmpty { null } }
        // Each unlisted name scans every available locale and compares its English and French
        // display names.
        val loc = Locale.getAvailableLocales().firstOrNull {
            it.getDisplayLanguage(Locale.ENGLISH).equals(s, ignoreCase = true) ||
            it.getDisplayLanguage(Locale.FRANCE).equals(s, ignoreCase = true)
        }
        val r = loc?.language
        // An empty string marks a name that was looked up and not found. Past 500 entries nothing
        // more is cached, so new names are searched on every call.
        if (NOMS.size < 500) NOMS[s] = r ?: ""  // évite les rappels pour les inconnus
        return r
    }

    /** Normalise la langue brute vers un code ISO à 2 lettres en majuscules :
     *  2 lettres tel quel, code ISO 639-2 à 3 lettres (fre, ger...), ou nom de langue
     *  anglais/français. GB/US -> EN.
     *  null si vide, "und"/"unknown" ou non reconnu. */
    fun code(raw: String?): String? {
        val r = raw?.trim()?.lowercase() ?: return null
        if (r.isEmpty() || r == "und" || r == "unknown") return null
        val two = when (r.length) {
            2 -> r
            // A result that is not two letters falls back to the ISO 639-2 terminology codes, then
            // to the bibliographic codes below. A code not found there gives null.
            3 -> try { Locale.forLanguageTag(r).language.takeIf { it.length == 2 } } catch (e: Exception) { null }
                 ?: Locale.getISOLanguages().firstOrNull { try { Locale(it).isO3Language == r } catch (e: Exception) { false } }
                 ?: mapOf("fre" to "fr", "ger" to "de", "dut" to "nl", "chi" to "zh", "cze" to "cs",
                          "gre" to "el", "per" to "fa", "rum" to "ro", "slo" to "sk", "alb" to "sq",
                          "arm" to "hy", "baq" to "eu", "bur" to "my", "geo" to "ka", "ice" to "is",
                          "mac" to "mk", "mao" to "mi", "may" to "ms", "tib" to "bo", "wel" to "cy")[r]
            else -> parNom(r)
        }
        // For example " French " becomes "french", then "fr", then "FR". "us" becomes "EN".
        return two?.uppercase()?.let { if (it == "GB" || it == "US") "EN" else it }
    }

    /**
     * Marqueur "audio non vérifiable" ("?") — posé quand aucune piste audio n'a pu être lue.
     * N'écrase jamais une entrée déjà stockée.
     */
    @Synchronized
    fun markUnverifiable(c: Context, key: String) {
        load(c)
        // An existing entry, real or marker, always wins, so a later marker never hides learned
        // languages.
        if (map[key] != null) return // déjà stocké (vraie lecture ou marqueur)
        map[key] = setOf("?")
        // The marker is appended, not rewritten. A failed append keeps it in memory only for this
        // session.
        try { file(c).appendText("$key\t?\n") } catch (e: Exception) { }
    }

    /** Langues de cette clé, ou null si jamais détectée / marquée non vérifiable. */
    @Synchronized
    fun verified(key: String): Set<String>? {
        val v = map[key]
        // Only the exact set {"?"} counts as unverifiable.
        return if (v == null || v == setOf("?")) null else v
    }

    /**
     * Enregistre les langues audio de la clé. rawSubs = pistes sous-titres : ajoutées avec le
     * préfixe "S:", seulement si au moins une langue audio est reconnue.
     * Réécrit tout le fichier quand l'entrée change.
     */
    @Synchronized
    fun learn(c: Context, key: String, rawLangs: List<String>, rawSubs: List<String> = emptyList()) {
        load(c)
        var nv = rawLangs.mapNotNull { code(it) }.toSet()
        // Jamais de "S:xx" seul : sans audio reconnu, rien n'est enregistré.
        if (nv.isNotEmpty()) {
            val subs = rawSubs.mapNotNull { code(it)?.let { n -> "S:$n" } }
            // For example, audio ["fre"] with subtitles ["English"] gives {"FR", "S:EN"}.
            nv = nv + subs
        }
        if (nv.isEmpty()) return
        // Set equality ignores order, so the same languages in another order write nothing.
        if (map[key] == nv) return // déjà en mémoire et identique : rien à écrire
        map[key] = nv
        try {
            val f = file(c)
            // The whole map is written out, which also folds lines added by markUnverifiable.
            val entries = map.entries.joinToString("\n") { "${it.key}\t${it.value.joinToString(",")}" }
            f.writeText(entries + "\n")
        } catch (e: Exception) { }
    }
}
