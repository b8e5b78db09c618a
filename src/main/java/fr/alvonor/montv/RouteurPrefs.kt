/*
 * Presents two SharedPreferences files as one, routing each key to the perso file when
 * Cles.categorie classes it PERSONNEL and to the foyer file otherwise. Getters, contains and the
 * editor Ed all use the same estPerso test, so a value written under a key is read back from the
 * file it went to. Edits are buffered in a pair of per-file editors and written out together by
 * commit or apply.
 */
package fr.alvonor.montv

/**
 * SharedPreferences qui REDIRIGE les lectures/écritures vers la bonne partition
 * (foyer vs perso) selon la Cles.categorie(clé). La classification vit à UN seul
 * endroit. getAll renvoie l'union des deux partitions, et les listeners sont
 * posés sur les deux fichiers.
 */
class RouteurPrefs(
    private val foyer: android.content.SharedPreferences,
    private val perso: android.content.SharedPreferences
) : android.content.SharedPreferences {

    /**
     * A null key is never personal, so it is routed to foyer.
     */
    private fun estPerso(k: String?): Boolean = k != null && Cles.categorie(k) == Cles.Cat.PERSONNEL
    private fun sel(k: String?): android.content.SharedPreferences = if (estPerso(k)) perso else foyer

    override fun getAll(): MutableMap<String, *> {
        val m = HashMap<String, Any?>()
        // Entries found in the file their key does not route to are skipped, e.g. a PERSONNEL key
        // in foyer, so the map matches what the getters return.
        foyer.all.forEach { (k, v) -> if (!estPerso(k)) m[k] = v }
        perso.all.forEach { (k, v) -> if (estPerso(k)) m[k] = v }
        return m
    }

    override fun getString(key: String?, defValue: String?): String? = sel(key).getString(key, defValue)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = sel(key).getStringSet(key, defValues)
    override fun getInt(key: String?, defValue: Int): Int = sel(key).getInt(key, defValue)
    override fun getLong(key: String?, defValue: Long): Long = sel(key).getLong(key, defValue)
    override fun getFloat(key: String?, defValue: Float): Float = sel(key).getFloat(key, defValue)
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = sel(key).getBoolean(key, defValue)
    /**
     * Looks only in the routed file; a copy of the key in the other file is not seen.
     */
    override fun contains(key: String?): Boolean = sel(key).contains(key)

    /**
     * The listener is called with whichever underlying file changed, not with this router.
     */
    override fun registerOnSharedPreferenceChangeListener(l: android.content.SharedPreferences.OnSharedPreferenceChangeListener?) {
        foyer.registerOnSharedPreferenceChangeListener(l)
        perso.registerOnSharedPreferenceChangeListener(l)
    }
    override fun unregisterOnSharedPreferenceChangeListener(l: android.content.SharedPreferences.OnSharedPreferenceChangeListener?) {
        foyer.unregisterOnSharedPreferenceChangeListener(l)
        perso.unregisterOnSharedPreferenceChangeListener(l)
    }

    override fun edit(): android.content.SharedPreferences.Editor = Ed(foyer.edit(), perso.edit())

    private inner class Ed(
        private val f: android.content.SharedPreferences.Editor,
        private val p: android.content.SharedPreferences.Editor
    ) : android.content.SharedPreferences.Editor {
        private fun e(k: String?) = if (estPerso(k)) p else f
        override fun putString(key: String?, value: String?) = apply { e(key).putString(key, value) }
        override fun putStringSet(key: String?, values: MutableSet<String>?) = apply { e(key).putStringSet(key, values) }
        override fun putInt(key: String?, value: Int) = apply { e(key).putInt(key, value) }
        override fun putLong(key: String?, value: Long) = apply { e(key).putLong(key, value) }
        override fun putFloat(key: String?, value: Float) = apply { e(key).putFloat(key, value) }
        override fun putBoolean(key: String?, value: Boolean) = apply { e(key).putBoolean(key, value) }
        override fun remove(key: String?) = apply { e(key).remove(key) }
        // Empties both files, whatever the key categories.
        override fun clear() = apply { f.clear(); p.clear() }
        // Both commits run before combining, so the second file is written even if the first
        // fails; true only when both succeed.
        override fun commit(): Boolean { val a = f.commit(); val b = p.commit(); return a && b }
        override fun apply() { f.apply(); p.apply() }
    }
}
