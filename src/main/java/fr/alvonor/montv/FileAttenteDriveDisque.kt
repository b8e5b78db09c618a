package fr.alvonor.montv

import java.io.File
import java.io.IOException

// File persistée : un fichier par clé (hex du nom), version « .w » (contenu)
// ou « .d » (sans contenu). Écriture atomique (.tmp → rename) ; au-delà de
// max entrées, les plus anciennes sont supprimées.
class FileAttenteDriveDisque(
    private val dossier: File,
    private val max: Int = 64,
) : FileAttenteDrive {
    // Noms libres : l'hex évite les caractères interdits dans un chemin.
    private fun hex(s: String): String = s.toByteArray(Charsets.UTF_8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * Null for empty or odd-length names or non-hex digits; toutes skips such files.
     */
    private fun deHex(h: String): String? = try {
        if (h.isEmpty() || h.length % 2 != 0) null
        else String(ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, Charsets.UTF_8)
    } catch (_: NumberFormatException) { null }

    /**
     * Oldest first by modification time; .tmp files are never listed.
     */
    private fun entrees(): List<File> = dossier.listFiles().orEmpty()
        .filter { f -> f.isFile && (f.name.endsWith(".w") || f.name.endsWith(".d")) }
        .sortedBy { it.lastModified() }

    // Enregistre la version de CETTE clé : remplacement atomique des deux
    // extensions (.tmp → rename), puis plancher.
    @Synchronized
    @Throws(IOException::class)
    override fun mettre(nom: String, octets: ByteArray?) {
        dossier.mkdirs()
        val hx = hex(nom)
        // Both extensions are deleted first so a key switching between .w and .d never keeps two
        // files.
        File(dossier, "$hx.w").delete()
        File(dossier, "$hx.d").delete()
        val cible = File(dossier, "$hx.${if (octets == null) "d" else "w"}")
        val tmp = File(dossier, "$hx.tmp")
        // A null payload writes an empty file; the .d extension alone marks it.
        tmp.writeBytes(octets ?: ByteArray(0))
        // On failure the previous version is already deleted, so the key is left absent.
        if (!tmp.renameTo(cible)) { tmp.delete(); throw IOException("file-attente") }
        val fichiers = entrees()
        // With max 64 and 66 files, the 2 oldest are deleted.
        for (f in fichiers.take(maxOf(0, fichiers.size - max))) f.delete()
    }

    @Synchronized
    override fun toutes(): List<EntreeAttente> = entrees().mapNotNull { f ->
        val hx = f.name.substringBeforeLast('.')
        val nom = deHex(hx) ?: return@mapNotNull null
        // A read failure drops only that entry.
        try { EntreeAttente(nom, if (f.name.endsWith(".d")) null else f.readBytes()) }
        catch (_: IOException) { null }
    }

    // Retire les deux versions de CETTE clé.
    @Synchronized
    override fun retirer(nom: String) {
        val hx = hex(nom)
        File(dossier, "$hx.w").delete()
        File(dossier, "$hx.d").delete()
    }

    @Synchronized
    override fun taille(): Int = entrees().size
    @Synchronized
    override fun vider() { entrees().forEach { it.delete() } }
}
