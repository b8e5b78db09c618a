package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

// Langue de l'interface : préférence persistée ("" = suivre le système).
object LangueApp {
    private const val PREFS = "montv-langue"
    const val K_LANGUE = "langueApp"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Préférence brute ("" = suivre le système), ou "" si indispo.
    fun preference(c: Context): String =
        runCatching { prefs(c).getString(K_LANGUE, "") ?: "" }.getOrDefault("")

    private fun systeme(base: Context): List<Locale> {
        val ll = base.resources.configuration.locales
        // The LocaleList is copied in the system's order of preference.
        return List(ll.size()) { ll[it] }
    }

    // Langue effective, d'après la préférence et les langues du système.
    fun effective(base: Context): Langues.Langue = Langues.effective(preference(base), systeme(base))

    // Locale du système. On ne se fie pas à Locale.getDefault() : envelopper le force à la langue
    // choisie. Resources.getSystem() n'est touché par aucun contexte créé.
    fun localeSysteme(): Locale = runCatching {
        Resources.getSystem().configuration.locales[0]
    }.getOrNull() ?: Locale.getDefault()

    // Première locale du contexte, ou Locale.ROOT à défaut.
    fun locale(c: Context): Locale = c.resources.configuration.locales[0] ?: Locale.ROOT

    // Enveloppe le contexte de base avec la locale choisie → les ressources se chargent dans cette
    // langue. En cas d'échec, le contexte d'origine est rendu.
    fun envelopper(base: Context): Context = runCatching {
        // Désactive le pseudo-langage avant d'appliquer la locale.
        Langues.pseudoAutorise = false
        val locale = effective(base).locale
        // This sets the process-wide default, which later formatting follows. It is why
        // localeSysteme reads Resources.getSystem() instead.
        Locale.setDefault(locale)
        val cfg = Configuration().apply {
            // 0 = non défini : l'échelle de police du contexte de base est conservée.
            fontScale = 0f
            setLocale(locale)
            // A one-item list leaves out the system's fallback locales, so only the chosen
            // language is applied.
            setLocales(LocaleList(locale))
        }
        base.createConfigurationContext(cfg)
    }.getOrDefault(base)

    // Persiste le code ("" = suivre le système) puis recharge les langues. À l'appelant de recréer l'activité.
    fun choisir(c: Context, code: String) {
        // apply() writes asynchronously. Langues.changer() runs without waiting for the write to
        // finish.
        prefs(c).edit().putString(K_LANGUE, code).apply()
        Langues.changer()
    }
}
