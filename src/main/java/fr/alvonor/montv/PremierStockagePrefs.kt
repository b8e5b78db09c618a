/*
 * Backs first-launch storage with SharedPreferences; a failed read, such as a non-string value,
 * yields null.
 */
package fr.alvonor.montv

import android.content.SharedPreferences

/** [PremierLancement.Stockage] sur un SharedPreferences. */
class PremierStockagePrefs(private val p: SharedPreferences) : PremierLancement.Stockage {
    override fun lire(cle: String): String? = try { p.getString(cle, null) } catch (e: Exception) { null }
    override fun commit(valeurs: Map<String, String?>) {
        val e = p.edit()
        // A null value removes the key; one synchronous commit applies all.
        for ((k, v) in valeurs) if (v == null) e.remove(k) else e.putString(k, v)
        e.commit()
    }
}
