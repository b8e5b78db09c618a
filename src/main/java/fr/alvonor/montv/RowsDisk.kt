/*
 * Caches rows of posters as one binary file per resolved tag in the app's internal files
 * directory. Both write and read pass the caller's tag through Profils.tagRows, so both must
 * resolve to the same file name. write deletes sibling caches, then streams a version number, the
 * rows and their items into a temporary file and renames it into place. read checks the version
 * and rebuilds Row and Item objects in the same field order.
 */
package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/** Cache des rangées d'affiches sur le stockage interne, au format binaire (DataOutputStream).
 *  Clé par tag (profil actif) + version du format. */
object RowsDisk {
    /**
     * First int of every file; read rejects any other value, so it must change whenever the field
     * layout below changes.
     */
    private const val VERSION = 3

    private fun file(ctx: Context, tag: String) = File(ctx.filesDir, "rows_$tag.bin")

    /** Sauve la liste des lignes pour ce tag. Purge aussi les caches du même préfixe AVANT d'écrire. */
    fun write(ctx: Context, tag0: String, rows: List<Row>) {
        val tag = Profils.tagRows(ctx, tag0)
        try {
            // Préfixe = tag sans son dernier segment `_…` : les autres fichiers .bin de ce préfixe sont supprimés.
            val kindKey = "rows_" + tag.substringBeforeLast('_') + "_"
            ctx.filesDir.listFiles()?.forEach {
                if (it.name.startsWith(kindKey) && it.name.endsWith(".bin") && it.name != "rows_$tag.bin")
                    it.delete()
            }
            // Data goes to the .tmp file first, so the .bin name only appears once the stream has
            // been fully written and closed.
            val f = File(ctx.filesDir, "rows_$tag.tmp")   // écriture atomique
            DataOutputStream(f.outputStream().buffered(64 * 1024)).use { out ->
                out.writeInt(VERSION)
                out.writeInt(rows.size)
                for (row in rows) {
                    out.writeUTF(row.title)
                    out.writeBoolean(row.wide)
                    out.writeInt(row.items.size)
                    for (it in row.items) {
                        out.writeUTF(it.id)
                        out.writeUTF(it.title)
                        // Null is stored as an empty string and read maps an empty string back to
                        // null, so an empty value also comes back as null.
                        out.writeUTF(it.poster ?: "")
                        out.writeUTF(it.kind.name)
                        out.writeUTF(it.cat ?: "")
                        out.writeUTF(it.ext ?: "")
                        out.writeUTF(it.url ?: "")
                        out.writeUTF(it.lang ?: "")
                        out.writeUTF(it.sub ?: "")
                        // Rating is narrowed from Double to Float, so precision is lost on a round
                        // trip.
                        out.writeFloat(it.rating.toFloat())
                        out.writeLong(it.added)
                        out.writeFloat(it.progress)
                    }
                }
            }
            f.renameTo(file(ctx, tag))
        } catch (e: Exception) { Log.w("MonTVDiag", "RowsDisk.write($tag) : $e") }
    }

    /** Lit la liste sauvée, ou null si absente/illisible/version obsolète. */
    fun read(ctx: Context, tag0: String): List<Row>? {
        val f = file(ctx, Profils.tagRows(ctx, tag0))
        if (!f.exists()) return null
        return try {
            DataInputStream(f.inputStream().buffered(64 * 1024)).use { inp ->
                if (inp.readInt() != VERSION) return null
                val rowCount = inp.readInt()
                val rows = ArrayList<Row>(rowCount)
                repeat(rowCount) {
                    val title = inp.readUTF()
                    val wide = inp.readBoolean()
                    val n = inp.readInt()
                    val items = ArrayList<Item>(n)
                    repeat(n) {
                        // Reads must follow the exact write order: id, title, poster, kind, cat,
                        // ext, url, lang, sub, rating, added, progress.
                        val id = inp.readUTF(); val ttl = inp.readUTF(); val poster = inp.readUTF()
                        val kindS = inp.readUTF(); val cat = inp.readUTF(); val ext = inp.readUTF()
                        val url = inp.readUTF(); val lang = inp.readUTF(); val sub = inp.readUTF()
                        val rating = inp.readFloat()
                        val added = inp.readLong(); val progress = inp.readFloat()
                        // An unknown kind name makes valueOf throw, and the catch then deletes the
                        // file.
                        items.add(Item(id, ttl, poster.ifEmpty { null }, Kind.valueOf(kindS),
                            cat.ifEmpty { null }, ext.ifEmpty { null }, url.ifEmpty { null },
                            rating = rating.toDouble(), added = added, progress = progress,
                            sub = sub.ifEmpty { null }, lang = lang.ifEmpty { null }))
                    }
                    rows.add(Row(title, items, wide))
                }
                rows
            }
        } catch (e: Exception) { f.delete(); null }   // fichier corrompu → suppression
    }
}
