package fr.alvonor.montv

import java.io.IOException
import java.io.Reader

/** Lecture bornée d'un flux : on ne lit jamais plus de [max] caractères,
 *  et on borne AVANT l'allocation, sans exception. */
object LecturesBornees {

    /** Lit au plus [max] caractères. Lecture partielle légitime (un socket ne
     *  remplit pas toujours son buffer) : on continue jusqu'à borne ou sortie. */
    @Throws(IOException::class)
    fun lire(r: Reader, max: Int): String {
        val buf = CharArray(max)
        var n = 0
        while (n < max) {
            val r0 = r.read(buf, n, max - n)
            if (r0 < 0) return String(buf, 0, n)
            n += r0
        }
        val partiel = String(buf, 0, n)
        if (r.read() < 0) return partiel
        // Réponse trop longue : on coupe à la dernière ligne complète.
        return partiel.substringBeforeLast('\n', partiel)
    }
}
