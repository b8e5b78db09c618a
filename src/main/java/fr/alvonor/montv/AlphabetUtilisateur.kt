package fr.alvonor.montv

import android.content.Context
import java.lang.Character.UnicodeScript

/** L'écriture que l'utilisateur lit, d'après la langue de l'interface. */
object AlphabetUtilisateur {
    private fun ecritures(langue: String): Set<UnicodeScript> = when (langue) {
        "ru", "uk", "bg", "be", "sr", "mk", "kk" -> setOf(UnicodeScript.CYRILLIC)
        "ar", "fa", "ur" -> setOf(UnicodeScript.ARABIC)
        "el" -> setOf(UnicodeScript.GREEK)
        "he", "iw" -> setOf(UnicodeScript.HEBREW)
        "zh" -> setOf(UnicodeScript.HAN)
        "ja" -> setOf(UnicodeScript.HAN, UnicodeScript.HIRAGANA, UnicodeScript.KATAKANA)
        "ko" -> setOf(UnicodeScript.HANGUL, UnicodeScript.HAN)
        "th" -> setOf(UnicodeScript.THAI)
        "hi" -> setOf(UnicodeScript.DEVANAGARI)
        else -> setOf(UnicodeScript.LATIN)
    }

    /** Le résumé s'il est surtout écrit dans l'alphabet de l'utilisateur, "" sinon. */
    fun resume(ctx: Context, text: String): String {
        val lues = ecritures(LangueApp.locale(ctx).language)
        var lettres = 0; var dedans = 0
        for (ch in text) {
            if (!ch.isLetter()) continue
            lettres++
            if (UnicodeScript.of(ch.code) in lues) dedans++
        }
        return if (lettres == 0 || dedans * 2 >= lettres) text else ""
    }
}
