package fr.alvonor.montv

import java.io.File
import java.io.RandomAccessFile

/**
 * Décide si un fichier téléchargé est complet ; renvoie la raison du refus,
 * ou null s'il est accepté.
 */
object FinReponse {

    /** Format attendu du fichier. */
    enum class Format { JSON, M3U }

    enum class Refus { INCOMPLET, VIDE, TRONQUE }

    fun verifier(f: File, tailleAnnoncee: Long, format: Format): Refus? {
        // Taille annoncée connue mais différente de la taille reçue.
        if (tailleAnnoncee > 0 && f.length() != tailleAnnoncee) return Refus.INCOMPLET
        if (f.length() == 0L) return Refus.VIDE
        // Un JSON entier se ferme par ] ou }.
        return when (format) {
            Format.JSON -> if (finitCommeJson(f)) null else Refus.TRONQUE
            Format.M3U -> null  // vide déjà écarté ci-dessus
        }
    }

    /** Vrai si le dernier caractère visible des 64 derniers octets est ] ou }. */
    fun finitCommeJson(f: File): Boolean = try {
        // Any read error counts as not ending like JSON, so verifier answers TRONQUE.
        RandomAccessFile(f, "r").use { raf ->
            val n = minOf(64, raf.length()).toInt()
            if (n == 0) return@use false
            val fin = ByteArray(n)
            // Reads only the tail: a 1000-byte file reads bytes 936 to 999.
            raf.seek(raf.length() - n)
            raf.readFully(fin)
            // Whitespace and control bytes are skipped; since Byte is signed, bytes 0x80 and above
            // also compare below space and are skipped.
            fin.lastOrNull { it > ' '.code.toByte() }
                ?.toInt()?.toChar()
                .let { it == ']' || it == '}' }
        }
    } catch (e: Exception) { false }
}
