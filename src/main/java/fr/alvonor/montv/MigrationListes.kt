/*
 * Builds a snapshot of the stored lists and per-profile data, then hands it to MigrationMoteur
 * with a backup callback, a file-backed step store and an Android write target. assurer is the
 * entry point: it contains every failure, waits until profile migration has run, and logs the
 * engine's result. instantane reads shared preferences, profile preferences and files, and records
 * files that exist but cannot be read separately from absent ones. CibleAndroid buffers preference
 * edits per file until valider commits them ahead of the completion flag, while MagasinFichiers
 * persists each step through a synced temporary file and a rename.
 */
package fr.alvonor.montv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Réunion des listes : exécute la migration (MigrationMoteur) sur les sources partagées ET sur les
 * compartiments privés de chaque profil.
 *
 * Sauvegarde d' abord ; journal d' étapes dans le dossier "migration-listes" ; l' en-tête
 * (CLE_FAIT) n' est posé qu' en dernier, après les données.
 */
object MigrationListes {
    private const val TAG = "MonTV"
    /**
     * valider stores this key as the int 1 in the "montv-appareil" preferences.
     */
    const val CLE_FAIT = "syncListesV"
    private const val DOSSIER = "migration-listes"

    private fun prefs(c: Context, nom: String) = c.applicationContext.getSharedPreferences(nom, Context.MODE_PRIVATE)

    // Jamais l' exception d' une migration ne termine l' app.
    @Synchronized
    fun assurer(c: Context) {
        // The lock is on the object, so concurrent callers run one after another, and any
        // exception only produces a warning.
        runCatching { assurerInterne(c.applicationContext) }
            .onFailure { Log.w(TAG, "listes : migration reportée (${it.javaClass.simpleName})") }
    }

    private fun assurerInterne(c: Context) {
        // If profiles are not migrated yet, nothing is read or written, and a later call retries.
        if (!Profils.migre(c)) return // ordre de démarrage : les profils passent d' abord
        // The snapshot is passed as a lambda, so the engine decides when to read it; the backup
        // counts as done only when export returns non-null.
        val r = MigrationMoteur.assurer(
            lire = { instantane(c) },
            sauvegarde = { SauvegardeLocale.export(c) != null },
            m = MagasinFichiers(File(c.filesDir, DOSSIER)),
            cible = CibleAndroid(c),
        )
        when (r) {
            MigrationMoteur.Resultat.FAIT -> Log.i(TAG, "listes : migration terminée")
            MigrationMoteur.Resultat.REPRISE -> Log.i(TAG, "listes : migration reprise après interruption")
            MigrationMoteur.Resultat.SAUVEGARDE_IMPOSSIBLE ->
                Log.w(TAG, "listes : sauvegarde préalable impossible, migration reportée")
            MigrationMoteur.Resultat.REPORTE ->
                Log.w(TAG, "listes : un champ à rangs est illisible, réunion reportée (rien n'a été touché)")
            else -> {}
        }
    }

    // ── Lecture du monde ───────────────────────────────────────────────────────────────────────

    private fun lireMemo(c: Context): Map<String, Pair<String, Long>> {
        // A missing key or malformed JSON gives an empty map.
        val raw = prefs(c, "montv-appareil").getString("syncFoyerH", null) ?: return emptyMap()
        val o = try { JsonLite.objet(raw) } catch (_: Exception) { null } ?: return emptyMap()
        val m = LinkedHashMap<String, Pair<String, Long>>()
        // An entry is kept only if its value is a list with a String first and a Number second;
        // for example {"a":["x",3]} gives a → ("x", 3L).
        for ((cle, v) in o) {
            val tab = v as? List<*> ?: continue
            val f = tab.getOrNull(0) as? String ?: continue
            val d = tab.getOrNull(1) as? Number ?: continue
            m[cle] = f to d.toLong()
        }
        return m
    }

    /**
     * Returns null for a non-file, a file of 64 MiB or more, or a read error.
     */
    private fun lignes(f: File): List<String>? =
        try { if (f.isFile && f.length() < 64L * 1024 * 1024) f.readLines(Charsets.UTF_8) else null } catch (_: Exception) { null }

    private fun lire(f: File, nom: String, dans: MutableMap<String, List<String>>, illisibles: MutableSet<String>) {
        // An absent file leaves no trace, while an unreadable one is added to illisibles.
        if (!f.isFile) return // ABSENT ≠ ILLISIBLE
        val l = lignes(f)
        if (l != null) dans[nom] = l else illisibles.add(nom)
    }

    internal fun instantane(c: Context): MigrationMoteur.Instantane {
        val sources = Store.sources(c)
        val preferences = prefs(c, "montv")
        val prefsLues = LinkedHashMap<String, Set<String>>()
        for (champ in listOf("shown", "hidden", "locked", "incompat")) {
            preferences.getStringSet(champ, null)?.let { prefsLues[champ] = it.toSet() }
        }
        val vues = LinkedHashMap<String, Map<String, String>>()
        val infos = LinkedHashMap<String, List<String>>()
        val illisibles = LinkedHashSet<String>()
        val plan = IdentiteListes.planSources(sources)
        // With no duplicate sources, the snapshot carries only sources, memo and preferences:
        // empty profile maps, no files and a null probe.
        if (!plan.doublons) {
            return MigrationMoteur.Instantane(sources, lireMemo(c), prefsLues, vues, infos, null, illisibles)
        }

        // Les compartiments privés de chaque profil (y compris ceux supprimés récemment) entrent
        // aussi dans l' instantané.
        for (pr in (Profils.liste(c) + Profils.supprimesRecents(c)).distinctBy { it.id }) {
            // distinctBy keeps the first entry per id, so a profile that is both listed and
            // recently deleted is read once; only String values are kept.
            val all = Profils.persoPrefs(c, pr.id).all
            val carte = LinkedHashMap<String, String>()
            for ((cle, valeur) in all) if (valeur is String) carte[cle] = valeur
            vues[pr.id] = carte
            // Keys take the form "profils/<id>/seen.txt", so profiles do not collide.
            Profils.dossierDe(c, pr.id).let { d ->
                for (nom in listOf("seen.txt", "profil.txt")) lire(File(d, nom), "profils/${pr.id}/$nom", infos, illisibles)
            }
            File(c.filesDir, "avis-perdus-${pr.id}.json").let { f ->
                if (f.isFile) {
                    try {
                        // A file under 1,000,000 bytes is stored as a one-element list of its
                        // whole text; a larger one counts as unreadable.
                        if (f.length() < 1_000_000) infos["avis-perdus-${pr.id}.json"] = listOf(f.readText(Charsets.UTF_8))
                        else illisibles.add("avis-perdus-${pr.id}.json")
                    } catch (_: Exception) {
                        illisibles.add("avis-perdus-${pr.id}.json")
                    }
                }
            }
        }
        // Shared files are keyed by their bare name.
        for (nom in listOf("meta.txt", "studios.txt", "cast.txt", "audio-langs.txt", "series-genres.txt"))
            lire(File(c.filesDir, nom), nom, infos, illisibles)
        val probe = File(c.filesDir, "probe.json").let { f ->
            if (f.isFile) {
                try {
                    // A probe under 8,000,000 bytes is read as text; a larger or failing read
                    // gives null and marks it unreadable, while an absent file gives null with no
                    // mark.
                    if (f.length() < 8_000_000) f.readText(Charsets.UTF_8) else null.also { illisibles.add("probe.json") }
                } catch (_: Exception) {
                    null.also { illisibles.add("probe.json") }
                }
            } else null
        }
        return MigrationMoteur.Instantane(sources, lireMemo(c), prefsLues, vues, infos, probe, illisibles)
    }

    // ── Écriture ───────────────────────────────────────────────────────────────────────────────

    private class CibleAndroid(private val c: Context) : MigrationMoteur.Cible {
        /**
         * One editor per preferences file, reused across calls, so every write to a file lands in
         * a single commit during valider.
         */
        private val editeurs = LinkedHashMap<String, SharedPreferences.Editor>()
        private fun ed(f: String) = editeurs.getOrPut(f) { prefs(c, f).edit() }

        override fun poserPref(fichier: String, cle: String, valeur: String) {
            ed(fichier).putString(cle, valeur)
        }
        override fun poserEnsemble(fichier: String, cle: String, valeurs: List<String>) {
            // Copying into a set collapses duplicates.
            ed(fichier).putStringSet(cle, LinkedHashSet(valeurs))
        }
        override fun ecrireFichier(chemin: String, octets: ByteArray) {
            val dest = File(c.filesDir, chemin)
            dest.parentFile?.mkdirs()
            // Data goes to a temporary file first; if the rename fails, the destination is deleted
            // and the rename retried once, and a second failure throws.
            val tmp = File(dest.parentFile, dest.name + ".listes.tmp")
            tmp.writeBytes(octets)
            if (!tmp.renameTo(dest)) {
                dest.delete()
                if (!tmp.renameTo(dest)) throw IOException("écriture")
            }
        }
        override fun purger(dossier: String, prefixes: List<String>) {
            // Only "cache" selects cacheDir; any other value means filesDir. Only top-level files
            // with a listed prefix ending in .json or .bin are deleted, so prefix "img-" removes
            // "img-1.json" but not "img-1.txt".
            val base = if (dossier == "cache") c.cacheDir else c.filesDir
            base.listFiles()?.forEach { f ->
                if (f.isFile && prefixes.any { f.name.startsWith(it) } &&
                    (f.name.endsWith(".json") || f.name.endsWith(".bin"))) f.delete()
            }
        }
        /**
         * Stops at the first failed commit and returns false, leaving earlier files committed and
         * the flag unset.
         */
        override fun valider(): Boolean {
            // Données AVANT en-tête.
            for (ed in editeurs.values) if (!ed.commit()) return false
            // L' en-tête est posé en dernier.
            if (!prefs(c, "montv-appareil").edit().putInt(CLE_FAIT, 1).commit()) return false
            // A failure here is ignored and the result stays true.
            runCatching { Store.profilChanged(c) }
            return true
        }
    }

    private class MagasinFichiers(private val dossier: File) : MigrationMoteur.Magasin {
        override fun ecrire(nom: String, octets: ByteArray) {
            // The step folder is created on first write.
            if (!dossier.isDirectory && !dossier.mkdirs()) throw IOException("dossier d'étape")
            val tmp = File(dossier, "$nom.tmp")
            // The sync forces the bytes to storage before the rename makes the step visible.
            FileOutputStream(tmp).use { it.write(octets); it.flush(); it.fd.sync() }
            if (!tmp.renameTo(File(dossier, nom))) {
                File(dossier, nom).delete()
                if (!tmp.renameTo(File(dossier, nom))) throw IOException("étape")
            }
        }
        override fun lire(nom: String): ByteArray? =
            try { File(dossier, nom).let { if (it.isFile) it.readBytes() else null } } catch (_: Exception) { null }
        override fun existe(nom: String) = File(dossier, nom).isFile
        /**
         * Removes the whole step folder, including temporary files.
         */
        override fun effacerTout() { dossier.deleteRecursively() }
    }
}
