package fr.alvonor.montv

import android.content.Context

/** Version installée de l'appli et mise à jour en attente (celle que MajIsoMoteur a trouvée). */
object Updater {
    class Info(val name: String, val size: Long, val notes: String, val code: Long, val url: String, val sha256: String)

    fun installedCode(c: Context): Long = BuildConfigCompat.versionCode(c)

    fun installedName(c: Context): String = BuildConfigCompat.versionName(c)

    /** La cible enregistrée, si elle est plus récente que la version installée (null sinon). */
    fun pending(c: Context): Info? {
        val etat = MajIsoEtat(c)
        val d = etat.cible() ?: return null
        if (d.code <= installedCode(c)) return null
        return Info(d.nom, d.taille, etat.notes(), d.code, d.url, d.sha256)
    }
}
