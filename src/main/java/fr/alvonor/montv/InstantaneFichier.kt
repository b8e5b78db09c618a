package fr.alvonor.montv

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

// Écriture et contrôle d'intégrité des fichiers instantanés : le contenu est écrit
// dans un fichier temporaire terminé par une sentinelle, synchronisé sur le disque,
// puis renommé vers sa destination.

internal object InstantaneFichier {

    // Longueur minimale d'une entrée sur disque, utilisée pour borner les compteurs lus.
    const val OCTETS_MIN_PAR_TITRE = 26
    const val OCTETS_MIN_PAR_CATEGORIE = 4

    // Fin du fichier : l'entier sentinelle écrit après le contenu.
    const val MAGIE = 0x4C425446

    fun ecrire(dest: File, tmp: File, corps: (DataOutputStream) -> Unit): Boolean {
        return try {
            FileOutputStream(tmp).use { fos ->
                val sortie = DataOutputStream(BufferedOutputStream(fos, 64 * 1024))
                corps(sortie)
                // The sentinel goes after the body, so a write cut short leaves a file that
                // finValide rejects.
                sortie.writeInt(MAGIE)
                sortie.flush()
                fos.fd.sync() // force le disque avant le renommage
            }
            // If the first rename fails, dest is deleted and the rename retried; after a second
            // failure the temp file is removed and false returned, possibly with dest already
            // gone.
            if (tmp.renameTo(dest)) return true
            dest.delete()
            if (tmp.renameTo(dest)) true else { tmp.delete(); false }
        } catch (e: Exception) {
            try { tmp.delete() } catch (e2: Exception) {}
            false
        }
    }

    // Vrai si le fichier se termine par la sentinelle : lu à la fin, donc rapide
    // quelle que soit la taille.
    fun finValide(f: File): Boolean {
        return try {
            RandomAccessFile(f, "r").use { rf ->
                if (rf.length() < 4) return false
                rf.seek(rf.length() - 4)
                rf.readInt() == MAGIE
            }
        } catch (e: Exception) {
            false
        }
    }

    // Vrai si n entrées d'au moins minOctets octets peuvent physiquement tenir dans
    // le fichier : un compteur corrompu ne déclenche aucune allocation disproportionnée.
    fun tailleOk(n: Int, longueurFichier: Long, minOctets: Int): Boolean {
        // The product is computed in Long because an Int product overflows: 100 000 000 entries ×
        // 26 bytes = 2.6 billion, above Int.MAX_VALUE.
        return n >= 0 && n.toLong() * minOctets <= longueurFichier
    }
}
