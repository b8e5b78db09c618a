package fr.alvonor.montv

import android.content.Context

/** Textes lus dans les ressources string ; la clé elle-même sert de repli. */
internal class ResTextes(private val c: Context) : Textes {
    private val ids = HashMap<String, Int>()
    override fun texte(cle: String, args: Array<out Any?>): String {
        // The lookup is cached, including 0 for an unknown key, so getIdentifier runs once per
        // key.
        val id = synchronized(ids) {
            ids.getOrPut(cle) { c.resources.getIdentifier(cle, "string", c.packageName) }
        }
        if (id == 0) return cle
        return try {
            // A formatting error caused by the args also falls back to the key.
            if (args.isEmpty()) c.getString(id) else c.getString(id, *args)
        } catch (_: Exception) { cle }
    }
}
