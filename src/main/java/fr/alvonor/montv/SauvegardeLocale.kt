package fr.alvonor.montv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Export/import des reglages au format ZIP (manifeste + lignes de preferences qui
 * referencent les types d'origine + fichiers de donnees).
 */
object SauvegardeLocale {

    private const val PREFIX = "lbctv-"
    private const val PREFIX_SYNC = "avant-synchro-" // instantanes pris avant une synchro ou un retrait
    private const val PREFIX_SECOURS = "avant-restauration-" // instantane pris juste avant d'ecraser les reglages
    private const val PREFS = "montv"
    private const val TAG = "MonTV"

    /** Format du manifeste ; l'ancien format reste accepte a la lecture. */
    private const val FORMAT = 2
    /**
     * Accepted on read only. Exports always write FORMAT.
     */
    private const val FORMAT_ANCIEN = 1
    // Nombre de sauvegardes gardees, et d'instantanes avant synchro
    private const val KEEP = 5
    /**
     * Pre-sync snapshots are kept in addition to the KEEP most recent backups.
     */
    private const val KEEP_SYNC = 5
    /**
     * In profile mode these two files live in the profile's folder rather than in filesDir.
     */
    private val FICHIERS_PROFIL = listOf("profil.txt", "seen.txt")
    // Nom d'une sauvegarde : prefixe connu + horodatage AAAAMMJJ-HHMMSS
    private val NAME_RE = Regex("^(lbctv-|avant-restauration-|avant-synchro-)(\\d{8}-\\d{6})\\.zip$")
    // Taille maximale d'une entree du ZIP a la lecture
    private const val MAX_ENTRY = 64L * 1024 * 1024

    /**
     * Import accepts only these names under files/. Anything else rejects the whole backup.
     */
    private val FILES = listOf("profil.txt", "seen.txt", "audio-langs.txt", "probe.json",
        "meta.txt", "series-genres.txt", "cast.txt", "studios.txt")

    /** Types d'origine referencés, pas devinés au regard du contenu : une chaine de chiffres doit rester une chaine */
    private class Pref(val k: String, val t: String, val v: Any)

    /**
     * Returns null for types with no code, such as a null value, and the caller drops that key. A
     * Float is stored as a double and read back with toFloat().
     */
    private fun versJson(k: String, v: Any?): JSONObject? {
        val o = JSONObject().put("k", k)
        when (v) {
            is String -> o.put("t", "s").put("v", v)
            is Boolean -> o.put("t", "b").put("v", v)
            is Int -> o.put("t", "i").put("v", v)
            is Long -> o.put("t", "l").put("v", v)
            is Float -> o.put("t", "f").put("v", v.toDouble())
            is Set<*> -> { val a = JSONArray(); v.forEach { a.put(it.toString()) }; o.put("t", "ss").put("v", a) }
            else -> return null
        }
        return o
    }

    /**
     * A row with an unknown type throws its own BackupError, which is not caught below. A
     * malformed row is reported with a 1-based index, so the third row reports 3.
     */
    private fun lirePrefs(arr: JSONArray): List<Pref> = (0 until arr.length()).map {
        try {
            val o = arr.getJSONObject(it)
            val k = o.getString("k")
            val t = o.getString("t")
            val v: Any = when (t) {
                "s" -> o.getString("v")
                "b" -> o.getBoolean("v")
                "i" -> o.getInt("v")
                "l" -> o.getLong("v")
                "f" -> o.getDouble("v").toFloat()
                "ss" -> { val a = o.getJSONArray("v"); LinkedHashSet<String>().apply { for (j in 0 until a.length()) add(a.getString(j)) } }
                else -> throw BackupError(R.string.sauv_err_reglage_inconnu, t)
            }
            Pref(k, o.getString("t"), v)
        } catch (e: JSONException) {
            // Une ligne illisible rend toute la sauvegarde invalide
            throw BackupError(R.string.sauv_err_reglage_illisible, it + 1)
        }
    }

    /**
     * A type without a branch is ignored here. lirePrefs has already rejected such rows.
     */
    private fun ecrire(ed: SharedPreferences.Editor, x: Pref) {
        when (x.t) {
            "s" -> ed.putString(x.k, x.v as String)
            "b" -> ed.putBoolean(x.k, x.v as Boolean)
            "i" -> ed.putInt(x.k, x.v as Int)
            "l" -> ed.putLong(x.k, x.v as Long)
            "f" -> ed.putFloat(x.k, x.v as Float)
            "ss" -> {
                // lirePrefs always builds a LinkedHashSet of String for "ss", so the cast matches.
                @Suppress("UNCHECKED_CAST") val set = x.v as Set<String>
                ed.putStringSet(x.k, set)
            }
        }
    }

    /** Dossier propre à l'application : stockage externe si disponible, sinon stockage interne. */
    fun dir(ctx: Context): File {
        // Any exception here counts as no external storage.
        val externe = try {
            ctx.getExternalFilesDir("sauvegardes")
        } catch (e: Exception) {
            null
        }
        // The external folder is used only if it exists or can be created. Otherwise the internal
        // one is used.
        return externe?.takeIf { it.isDirectory || it.mkdirs() }
            ?: File(ctx.filesDir, "sauvegardes").apply { mkdirs() }
    }

    /** Dossier des sauvegardes automatiques, dans le stockage interne. */
    fun dirAuto(ctx: Context): File =
        File(ctx.filesDir, "sauvegardes-auto").apply { mkdirs() }

    /** Le dossier cible d'une ecriture : automatique selon le prefixe, sinon le dossier visible. */
    private fun dirPour(ctx: Context, prefixe: String): File =
        if (DossiersSauvegarde.automatique(prefixe)) dirAuto(ctx) else dir(ctx)

    /** Le dossier, tel qu'on l'affiche : le chemin complet quand il est sur le stockage interne, sinon sa forme lisible. */
    fun shownDir(ctx: Context): String {
        val d = dir(ctx)
        // Internal storage is detected by the filesDir path prefix.
        return if (d.absolutePath.startsWith(ctx.filesDir.absolutePath)) {
            d.absolutePath
        } else {
            "Android/data/${ctx.packageName}/files/sauvegardes"
        }
    }

    /** L'horodatage d'un nom de sauvegarde, ou une chaine vide : ne lance jamais. */
    private fun stamp(name: String): String = NAME_RE.find(name)?.groupValues?.get(2).orEmpty()

    /**
     * Newest timestamp first. Within the same second, names sort in descending order, so lbctv-
     * comes before avant-synchro-, which comes before avant-restauration-.
     */
    private fun list(d: File): List<File> = d.listFiles().orEmpty()
        .filter { it.isFile && NAME_RE.matches(it.name) }
        .sortedWith(compareByDescending<File> { stamp(it.name) }.thenByDescending { it.name })

    /** Les sauvegardes des deux dossiers, de la plus recente a la plus ancienne */
    private fun toutes(ctx: Context): List<File> =
        (list(dir(ctx)) + list(dirAuto(ctx)))
            .sortedWith(compareByDescending<File> { stamp(it.name) }.thenByDescending { it.name })

    /** La plus récente sauvegarde manuelle, sinon la plus récente de toutes */
    fun latest(ctx: Context): File? = (try { toutes(ctx) } catch (e: Exception) { emptyList() })
        .let { recentes -> recentes.firstOrNull { it.name.startsWith(PREFIX) } ?: recentes.firstOrNull() }

    /**
     * An empty or unparsable timestamp throws, and the file's lastModified is used instead.
     */
    fun dateOf(f: File): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).let { fmt ->
        try {
            val ms = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).parse(stamp(f.name))?.time ?: f.lastModified()
            fmt.format(Date(ms))
        } catch (e: Exception) { fmt.format(Date(f.lastModified())) }
    }

    /**
     * Garde les plus récentes, la dernière sauvegarde manuelle, le dernier instantané avant
     * restauration et les derniers instantanés avant synchro.
     */
    private fun prune(d: File) {
        try {
            // Les temporaires d'une ecriture interrompue
            d.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".tmp") }.forEach { it.delete() }
            val zips = list(d)
            // Kept files are the KEEP newest of any prefix, plus the newest manual backup, the
            // newest pre-restore snapshot and up to KEEP_SYNC pre-sync snapshots. That is at most
            // 12 files per directory.
            val aGarder = zips.take(KEEP).map { it.name }.toHashSet()
            zips.firstOrNull { it.name.startsWith(PREFIX) }?.let { aGarder += it.name }
            zips.firstOrNull { it.name.startsWith(PREFIX_SECOURS) }?.let { aGarder += it.name }
            // Les instantanes avant synchro les plus recents
            zips.filter { it.name.startsWith(PREFIX_SYNC) }
                .take(KEEP_SYNC).forEach { aGarder += it.name }
            zips.filter { it.name !in aGarder }.forEach { it.delete() }
        } catch (e: Exception) {
            Log.w(TAG, "nettoyage des sauvegardes : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Sauvegarde manuelle : le ZIP est d'abord ecrit en .tmp et ne prend son nom final
     * qu'une fois relu et verifie.
     */
    fun export(ctx: Context): File? = exportTo(ctx, PREFIX)

    /** Même ZIP validé, avec le préfixe des instantanés avant synchro. */
    fun exportAvantSynchro(ctx: Context): File? = exportTo(ctx, PREFIX_SYNC)

    /**
     * Comme exportAvantSynchro, mais signale via suivi l'instant ou les donnees sont lues ;
     * la copie est abandonnee si suivi.annule est pose a cet instant.
     */
    fun exportAvantRetrait(ctx: Context, suivi: SuiviCopie): File? = exportTo(ctx, PREFIX_SYNC, suivi)

    /**
     * Suivi d'une copie : lu est decompte une fois les donnees lues (ou en cas d'echec),
     * annule abandonne la copie avant l'ecriture.
     */
    class SuiviCopie {
        // Count of 1: the first countDown releases the waiters, and any later call has no effect.
        val lu = CountDownLatch(1)
        // The export reads this flag and counts down lu inside synchronized(suivi). A canceller
        // that sets it under the same lock either stops the copy or finds lu already at zero,
        // never something in between.
        @Volatile var annule = false
    }

    private fun putEntry(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }

    private fun exportTo(ctx: Context, prefixe: String, suivi: SuiviCopie? = null): File? {
        // Le dossier depend du prefixe
        val dir = dirPour(ctx, prefixe)
        // The name has one-second resolution and uses Locale.US, so the digits always match
        // NAME_RE, for example lbctv-20240105-143000.zip.
        val name = prefixe + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".zip"
        val finalFile = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        return try {
            // Les prefs sauvegardables de la vue
            val prefsArr = JSONArray()
            val migre = Profils.migre(ctx)
            // Keys rejected by Cles.sauvegardable are skipped. Values of unsupported types are
            // dropped by versJson.
            Store.prefsVue(ctx).all.forEach { (k, v) -> if (Cles.sauvegardable(k)) versJson(k, v)?.let(prefsArr::put) }
            // Les cles du demarrage automatique
            DemarrageAuto.exporter(ctx).forEach { (k, v) -> if (Cles.sauvegardable(k)) versJson(k, v)?.let(prefsArr::put) }
            // Les fichiers de donnees presents
            val bytesFiles = mutableMapOf<String, ByteArray>()
            FILES.forEach { f ->
                val src = if (migre && f in FICHIERS_PROFIL) File(Profils.dossier(ctx), f) else File(ctx.filesDir, f)
                if (src.isFile) bytesFiles[f] = src.readBytes()
            }
            // Les reglages personnels des autres profils, y compris ceux supprimes recemment
            val donneesAutres = mutableMapOf<String, JSONArray>()
            // Leurs fichiers, sous profils/<id>/
            val fichiersAutres = mutableMapOf<String, ByteArray>()
            // For other profiles only PERSONNEL keys are saved. Recently deleted profiles are
            // included, and the active profile is excluded.
            if (migre) {
                val actif = Profils.actifId(ctx)
                (Profils.liste(ctx) + Profils.supprimesRecents(ctx)).filter { it.id != actif }.forEach { p ->
                    val arr = JSONArray()
                    Profils.persoPrefs(ctx, p.id).all.forEach { (k, v) ->
                        if (Cles.categorie(k) == Cles.Cat.PERSONNEL) versJson(k, v)?.let(arr::put)
                    }
                    donneesAutres[p.id] = arr
                    FICHIERS_PROFIL.forEach { f ->
                        val src = File(ctx.filesDir, "profils/${p.id}/$f")
                        if (src.isFile) fichiersAutres["profils/${p.id}/$f"] = src.readBytes()
                    }
                }
            }

            // Les donnees sont lues : on le signale, sauf si la copie a ete abandonnee
            suivi?.let { s -> synchronized(s) { if (s.annule) throw IOException("copie abandonnée"); s.lu.countDown() } }

            // The "prefs" count is what parseZip uses to detect a truncated or altered prefs.json.
            val manifest = JSONObject()
                .put("format", FORMAT)
                .put("version", BuildConfigCompat.versionCode(ctx))
                .put("date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()))
                .put("prefs", prefsArr.length())
                .put("files", JSONArray(bytesFiles.keys.toList()))
            if (migre) {
                manifest.put("actif", Profils.actifId(ctx))
                manifest.put("profils", JSONArray(donneesAutres.keys.toList()))
            }

            FileOutputStream(tmp).use { fos ->
                ZipOutputStream(fos.buffered()).use { zip ->
                    putEntry(zip, "manifest.json", manifest.toString().toByteArray())
                    putEntry(zip, "prefs.json", prefsArr.toString().toByteArray())
                    bytesFiles.forEach { (n, b) -> putEntry(zip, "files/$n", b) }
                    donneesAutres.forEach { (id, arr) -> putEntry(zip, "profils/$id/prefs.json", arr.toString().toByteArray()) }
                    fichiersAutres.forEach { (chemin, b) -> putEntry(zip, chemin, b) }
                    zip.finish()
                    zip.flush()
                    // Un fsync rate n'est pas fatal
                    try {
                        fos.fd.sync()
                    } catch (e: IOException) {
                    }
                }
            }
            // Relecture integrale avant d'appeler ça une sauvegarde
            val relu = parse(tmp)
            // Only counts are compared here: keys, files, other profiles, and keys per profile.
            // Contents are not compared.
            val coherents = relu.prefs.size == prefsArr.length() &&
                relu.files.size == bytesFiles.size &&
                relu.autres.size == donneesAutres.size &&
                relu.autres.all { (id, a) -> a.prefs.size == donneesAutres[id]?.length() }
            if (!coherents) throw IOException("reread mismatch")
            // An earlier export in the same second has the same name. That file is removed so the
            // rename can take its place.
            if (finalFile.exists()) finalFile.delete()
            if (!tmp.renameTo(finalFile)) throw IOException("rename failed")
            Log.i(TAG, "sauvegarde : ${relu.prefs.size} clés, ${bytesFiles.size} fichiers, " +
                "${donneesAutres.size} autres profils, ${finalFile.length()} octets")
            // Pruning runs after the rename, so the new file counts among the most recent ones.
            prune(dir)
            // Une sauvegarde manuelle remplace les automatiques du meme dossier
            if (prefixe == PREFIX) {
                try {
                    // This runs after prune and only for manual exports. It deletes every file in
                    // this directory that DossiersSauvegarde.automatique flags by name.
                    list(dir).filter { DossiersSauvegarde.automatique(it.name) }.forEach { it.delete() }
                } catch (e: Exception) {
                    // la sauvegarde elle-meme a reussi
                }
            }
            finalFile
        } catch (e: Throwable) {
            Log.w(TAG, "sauvegarde échouée : ${e.javaClass.simpleName}")
            try {
                tmp.delete()
            } catch (e2: Exception) {
            }
            // Count down on failure too, so a thread waiting on lu never blocks. If the count
            // already reached zero after the data was read, this extra countDown does nothing.
            suivi?.lu?.countDown() // l'attente sur lu ne doit jamais rester bloquee
            null
        }
    }

    /** Reglages et fichiers d'un autre profil, lus dans une sauvegarde */
    private class Autre(val prefs: List<Pref>, val files: Map<String, ByteArray>)

    /**
     * manifestPrefs is the count declared in the manifest. It already equals prefs.size, since
     * parseZip rejects any mismatch.
     */
    private class Parsed(
        val manifestPrefs: Int,
        val prefs: List<Pref>,
        val files: Map<String, ByteArray>,
        val actif: String?,
        val autres: Map<String, Autre>,
    )

    /** Une erreur dont le message est deja presentable : ressource + arguments, traduit a l'affichage */
    private class BackupError(val res: Int, vararg val args: Any) : Exception("backup error")

    private fun readEntry(zf: ZipFile, e: ZipEntry): ByteArray {
        /**
         * e.size may be -1 when unknown, so the loop also enforces the limit while reading. The
         * limit is 64 MiB, that is 67,108,864 bytes.
         */
        if (e.size > MAX_ENTRY) throw BackupError(R.string.sauv_err_trop_gros)
        val bos = ByteArrayOutputStream()
        zf.getInputStream(e).use { ins ->
            val buf = ByteArray(16_384); var total = 0L
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                total += n
                if (total > MAX_ENTRY) throw BackupError(R.string.sauv_err_trop_gros)
                bos.write(buf, 0, n)
            }
        }
        return bos.toByteArray()
    }

    /** Lit et verifie toute une sauvegarde ; ferme le ZIP quoi qu'il arrive. */
    private fun parse(zip: File): Parsed {
        try {
            // use closes the ZipFile in every case. A BackupError is neither a ZipException nor an
            // IOException, so it passes through unchanged.
            return ZipFile(zip).use { parseZip(it) }
        } catch (e: ZipException) {
            throw BackupError(R.string.sauv_err_zip_endommage)
        } catch (e: IOException) {
            throw BackupError(R.string.sauv_err_lecture_impossible, e.javaClass.simpleName)
        }
    }

    private fun parseZip(file: ZipFile): Parsed {
        val manifestE = file.getEntry("manifest.json") ?: throw BackupError(R.string.sauv_err_manifest_absent)
        val prefsE = file.getEntry("prefs.json") ?: throw BackupError(R.string.sauv_err_prefs_absent)
        val m = try { JSONObject(readEntry(file, manifestE).toString(Charsets.UTF_8)) } catch (e: JSONException) {
            throw BackupError(R.string.sauv_err_manifest_illisible)
        }
        // A manifest without "format" reads as -1 and is rejected.
        when (m.optInt("format", -1)) {
            FORMAT, FORMAT_ANCIEN -> {}
            else -> throw BackupError(R.string.sauv_err_format)
        }
        // Sans le nombre de preferences, impossible de verifier que la sauvegarde est complete
        val nbPrefsAttendu = m.optInt("prefs", -1).takeIf { it >= 0 }
            ?: throw BackupError(R.string.sauv_err_manifest_incomplet)

        val prefs = try { JSONArray(readEntry(file, prefsE).toString(Charsets.UTF_8)) } catch (e: JSONException) {
            throw BackupError(R.string.sauv_err_prefs_illisible)
        }
        if (prefs.length() != nbPrefsAttendu) {
            throw BackupError(R.string.sauv_err_nombre_incoherent, prefs.length(), nbPrefsAttendu)
        }
        val prefsLues = lirePrefs(prefs)

        // Seuls les fichiers connus sont acceptes, et chacun doit etre present
        val fichiers = LinkedHashMap<String, ByteArray>()
        // A missing "files" array means no data files. Each listed name must be one of FILES and
        // must have its files/ entry.
        val noms = m.optJSONArray("files") ?: JSONArray()
        for (i in 0 until noms.length()) {
            val name = noms.optString(i)
            if (name !in FILES) throw BackupError(R.string.sauv_err_fichier_inattendu)
            val entree = file.getEntry("files/$name") ?: throw BackupError(R.string.sauv_err_fichier_manquant, name)
            fichiers[name] = readEntry(file, entree)
        }
        // Un actif invalide est ignore
        val actif = m.optString("actif").takeIf(Profils::idValide)

        val autres = mutableMapOf<String, Autre>()
        val ids = m.optJSONArray("profils") ?: JSONArray()
        for (i in 0 until ids.length()) {
            val id = ids.optString(i)
            // Ids are checked with idValide before being used to build entry and file paths.
            if (!Profils.idValide(id)) throw BackupError(R.string.sauv_err_profil_inattendu)
            val e = file.getEntry("profils/$id/prefs.json") ?: throw BackupError(R.string.sauv_err_profil_manquant)
            val arr = try { JSONArray(readEntry(file, e).toString(Charsets.UTF_8)) } catch (err: JSONException) {
                throw BackupError(R.string.sauv_err_profil_illisible)
            }
            // Les fichiers de ce profil, s'ils sont presents
            val liesProfil = FICHIERS_PROFIL.mapNotNull { f ->
                file.getEntry("profils/$id/$f")?.let { f to readEntry(file, it) }
            }.toMap()
            autres[id] = Autre(lirePrefs(arr), liesProfil)
        }

        return Parsed(nbPrefsAttendu, prefsLues, fichiers, actif, autres)
    }

    /**
     * Restaure une sauvegarde :
     * 1. relecture complete du ZIP
     * 2. instantané de secours juste avant (on ne restaure pas sans filet)
     * 3. fichiers écrits en temporaires, puis renommés
     * 4. réglages du profil actif, puis des autres profils
     * Renvoie null si tout a réussi, sinon un message d'erreur.
     */
    fun restore(ctx: Context, zip: File): String? {
        // Quelle que soit l'erreur de lecture, on renvoie un message lisible
        val parsed = try {
            parse(zip)
        } catch (e: BackupError) {
            return s(ctx, e.res, *e.args)
        } catch (e: Throwable) {
            Log.w(TAG, "restauration : lecture ${e.javaClass.simpleName}")
            return s(ctx, R.string.sauv_err_illisible)
        }

        // Filet de sécurité : un instantané de ce qui sera écrasé, juste avant.
        if (exportTo(ctx, PREFIX_SECOURS) == null) return s(ctx, R.string.sauv_err_secours_impossible)

        // Nothing local has been changed yet at this point. The ZIP is fully parsed and the
        // pre-restore snapshot is written.
        try {
            val migre = Profils.migre(ctx)
            // Le registre des profils porte par la sauvegarde
            val registre = if (migre) parsed.prefs.firstOrNull { it.k == "profilsJson" }?.v as? String else null
            // actifCible is only used in profile mode. It falls back to the local active profile
            // when the ZIP has no valid actif, or when its registry doesn't list it.
            val actifCible = if (!migre) "" else {
                val a = parsed.actif
                when {
                    // pas de profil actif dans le ZIP : l'actif local reste
                    a == null -> Profils.actifId(ctx)
                    // l'actif du ZIP doit exister dans son registre, sinon l'actif local reste
                    registre == null || a !in Profils.idsDeRegistre(registre) -> Profils.actifId(ctx)
                    else -> a
                }
            }
            data class Dépôt(val tmp: File, val finalFile: File)
            val depots = mutableListOf<Dépôt>()
            fun deposer(dest: File, bytes: ByteArray) {
                /**
                 * The temporary sits next to its destination, so the rename stays within one
                 * directory.
                 */
                val tmp = File(dest.parentFile, "${dest.name}.restore.tmp")
                tmp.outputStream().use {
                    it.write(bytes)
                    try {
                        it.fd.sync()
                    } catch (e: IOException) {
                    }
                }
                depots += Dépôt(tmp, dest)
            }
            // Every file is written to a temporary before any rename. If one write fails, all
            // temporaries are deleted and no existing file has been touched.
            try {
                parsed.files.forEach { (f, b) ->
                    deposer(
                        if (migre && f in FICHIERS_PROFIL) File(Profils.dossierDe(ctx, actifCible), f)
                        else File(ctx.filesDir, f),
                        b
                    )
                }
                if (migre) parsed.autres.forEach { (id, a) ->
                    a.files.forEach { (f, b) -> deposer(File(Profils.dossierDe(ctx, id), f), b) }
                }
            } catch (e: Throwable) {
                // Rien de posé à moitié : on repart comme on était
                depots.forEach { it.tmp.delete() }
                Log.w(TAG, "restauration : écriture ${e.javaClass.simpleName}")
                return s(ctx, R.string.sauv_err_ecriture_impossible)
            }
            // Renames run in order. Files renamed before a failing one stay replaced. The failing
            // temporary is deleted, and the following ones are not renamed.
            depots.forEach { d ->
                // Si le renommage echoue, on retire la cible puis on reessaie
                if (!d.tmp.renameTo(d.finalFile)) {
                    d.finalFile.delete()
                    if (!d.tmp.renameTo(d.finalFile)) {
                        d.tmp.delete()
                        return s(ctx, R.string.sauv_err_remplacement_impossible, d.finalFile.name)
                    }
                }
            }

            // --- Les reglages : le profil actif d'abord, puis les autres ------------------
            val store = ctx.getSharedPreferences(PREFS, 0)
            // Removals and restored values go through the same editor, so each preferences file
            // changes in a single commit.
            val edToutes = store.edit()
            val persoLocale = if (migre) Profils.persoPrefs(ctx, actifCible) else null
            val edPerso = persoLocale?.edit()

            // Effacement avant restauration : le registre reste, et en profils les cles personnelles
            // sont effacees dans les prefs du profil actif
            for (k in Cles.aEffacerAvantRestauration(store.all.keys)) {
                // profilsJson is never removed here. It is merged separately at the end. In
                // profile mode, personal keys are left in the shared store, because they are
                // cleared in the active profile's prefs instead.
                if (k != "profilsJson" && (!migre || Cles.categorie(k) != Cles.Cat.PERSONNEL)) {
                    edToutes.remove(k)
                }
            }
            if (persoLocale != null && edPerso != null) {
                persoLocale.all.keys.filter { Cles.categorie(it) == Cles.Cat.PERSONNEL }.forEach { edPerso.remove(it) }
            }

            // Le registre est pose a part, a la fin
            val aRestaurer = Cles.aRestaurer(parsed.prefs.map { it.k }).filter { it != "profilsJson" }.toHashSet()
            // Les cles du demarrage automatique sont restaurees a part
            val auto = HashMap<String, String>()
            for (x in parsed.prefs) {
                if (x.k !in aRestaurer) continue
                if (x.k in DemarrageAuto.CLES_SAUVEES) {
                    (x.v as? String)?.let { auto[x.k] = it }
                    continue
                }
                // In profile mode, personal keys go to the active profile's prefs and every other
                // key goes to the shared store.
                val ed = if (edPerso != null && Cles.categorie(x.k) == Cles.Cat.PERSONNEL) edPerso else edToutes
                ecrire(ed, x)
            }

            // edToutes is committed first. If edPerso then fails, the shared store already holds
            // the restored values.
            if (!edToutes.commit() || (edPerso != null && !edPerso.commit())) {
                return s(ctx, R.string.sauv_err_reglages_echoue)
            }

            DemarrageAuto.restaurer(ctx, auto)

            // Les reglages personnels des autres profils
            if (migre) parsed.autres.forEach { (id, a) ->
                val local = Profils.persoPrefs(ctx, id)
                // Every personal key of this profile is removed before the backup's values are
                // written. A personal key missing from the ZIP therefore ends up absent.
                val ed = local.edit()
                local.all.keys.filter { Cles.categorie(it) == Cles.Cat.PERSONNEL }.forEach { ed.remove(it) }
                a.prefs.filter { Cles.categorie(it.k) == Cles.Cat.PERSONNEL }.forEach { ecrire(ed, it) }
                if (!ed.commit()) return s(ctx, R.string.sauv_err_profil_echoue)
            }

            if (migre) {
                // The registry is merged only after all profile data is in place. The active
                // profile is set last, from actifCible.
                if (registre != null) Profils.fusionnerRegistre(ctx, registre)
                Profils.poserActif(ctx, actifCible)
            }
            Profils.invalider()

            Log.i(TAG, "restauration : ${aRestaurer.size} clés " +
                "sur ${parsed.prefs.size}, ${parsed.files.size} fichiers, ${parsed.autres.size} autres profils")
            return null
        } catch (e: Throwable) {
            Log.w(TAG, "restauration échouée : ${e.javaClass.simpleName}")
            return s(ctx, R.string.sauv_err_interrompue, e.javaClass.simpleName)
        }
    }

    fun restartApp(activity: Activity) {
        // Relance via RelanceActivity, qui recoit le pid du process actuel
        try {
            // RelanceActivity receives this process's pid.
            activity.startActivity(
                Intent(activity, RelanceActivity::class.java)
                    .putExtra("pid", android.os.Process.myPid())
            )
        } catch (e: Exception) {
            Log.w(TAG, "relance : ${e.javaClass.simpleName}")
            // In this fallback the process is killed after 600 ms, whether or not MainActivity
            // started.
            try {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            } catch (e2: Exception) { /* rien à faire de plus */ }
            // En dernier recours, on termine le process : les réglages seront relus au prochain lancement
            Handler(Looper.getMainLooper()).postDelayed(
                { android.os.Process.killProcess(android.os.Process.myPid()) }, 600
            )
        }
    }
}
