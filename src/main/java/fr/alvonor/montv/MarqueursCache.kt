package fr.alvonor.montv

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32

/**
 * Mémoire locale des marqueurs de langue, rangés par empreinte.
 *
 * Format du fichier, ordre réseau (big-endian), suivi d'**une table ordonnée** :
 *
 *     int  MAGIC
 *     int  FORMAT     1
 *     int  REGLE      version des règles de classement
 *     int  n          nombre d'entrées
 *     long[n]         empreintes croissantes (ordre signé),
 *                     avec le code rangé dans les 3 bits de poids faible
 *     long CRC32      en queue, sur les n entrées
 *
 * Le moindre écart à la lecture fait rejeter le fichier entier.
 */
object MarqueursCache {

    /** Marqueur de chaque code ; l'index 0 n'en a pas. */
    private val CODES = arrayOf<String?>(null, "", "", "", "")

    /** Code d'un marqueur : 0 pour null, -1 pour un marqueur inconnu. */
    fun code(m: String?): Int = when (m) {
        null -> 0
        "VOST" -> 1
        "MULTI" -> 2
        "" -> 3
        "" -> 4
        else -> -1
    }

    /** Marqueur d'un code, null pour le code 0 et les codes hors du tableau. */
    fun marqueur(code: Int): String? = CODES.getOrNull(code)

    private const val MAGIC = 0x4C42434D  // 'LBCM'
    private const val FORMAT = 1
    private const val MAX_N = 4_000_000

    /** Les 3 bits de poids faible réservés aux codes. */
    private const val MASQUE = 7L

    /**
     * Empreinte d'une entrée : FNV-1a 64 bits sur le genre, l'id, le titre et la
     * langue, séparés par des valeurs fixes (31, 30, puis 29, ou 28 sans langue),
     * suivi d'un finaliseur. Les 3 bits de poids faible reçoivent 0 : ils servent
     * aux codes.
     */
    fun empreinte(kind: Kind, id: String, title: String, lang: String?): Long {
        var h = -3750763034362895579L // 14695981039346656037, base FNV-1a 64
        fun mix(l: Long, i: Int) { h = (h xor i.toLong()) * l }
        mix(1099511628211L, kind.ordinal + 1)
        mix(1099511628211L, 31)
        for (c in id) mix(1099511628211L, c.code)
        mix(1099511628211L, 30)
        for (c in title) mix(1099511628211L, c.code)
        if (lang == null) mix(1099511628211L, 28)
        else {
            mix(1099511628211L, 29)
            for (c in lang) mix(1099511628211L, c.code)
        }
        // Finaliseur : répand chaque bit sur toute l'empreinte.
        h = h xor (h ushr 33)
        h *= -0xae502812aa7333L  // 0xff51afd7ed558ccd
        h = h xor (h ushr 33)
        h *= -0x3b314601e57a13adL  // 0xc4ceb9fe1a85ec53
        h = h xor (h ushr 33)
        return h and MASQUE.inv()
    }

    // --- Table --------------------------------------------------------------

    /** Table ordonnée des empreintes, chacune portant son code. */
    class Table(internal val t: LongArray) {
        val taille get() = t.size

        /** Code de [e], -1 si absente. Recherche dichotomique sur les 61 bits de poids fort. */
        fun code(e: Long): Int {
            var lo = 0
            var hi = t.size - 1
            while (lo <= hi) {
                val m = (lo + hi) ushr 1
                val k = t[m]
                val v = k and MASQUE.inv()
                when {
                    v < e -> lo = m + 1
                    v > e -> hi = m - 1
                    else -> return (k and MASQUE).toInt()
                }
            }
            return -1
        }
    }

    /**
     * Assemble la table depuis des tableaux parallèles : l'empreinte [i] va avec
     * le code [i], sur les [n] premières entrées.
     */
    fun table(empreintes: LongArray, codes: ByteArray, n: Int): Table {
        val k = LongArray(n)
        for (i in 0 until n) k[i] = empreintes[i] or (codes[i].toLong() and MASQUE)
        k.sort()
        return Table(k)
    }

    // --- Fichier ------------------------------------------------------------

    /**
     * Relit la table — [versionRegle] refuse les fichiers classés avec d'autres
     * règles — ou null si quoi que ce soit cloche.
     */
    fun lire(f: File, versionRegle: Int): Table? {
        return try {
            if (!f.isFile || f.length() < 20) return null
            DataInputStream(BufferedInputStream(FileInputStream(f), 65536)).use { r ->
                if (r.readInt() != MAGIC) return null
                if (r.readInt() != FORMAT) return null
                if (r.readInt() != versionRegle) return null
                val n = r.readInt()
                if (n < 0 || n > MAX_N) return null
                if (f.length() != 24L + 8L * n) return null
                val crc = CRC32()
                val buf = ByteArray(8)
                var prec = Long.MIN_VALUE
                val keys = LongArray(n)
                for (i in 0 until n) {
                    r.readFully(buf); crc.update(buf)
                    var k = 0L
                    for (b in buf) k = (k shl 8) or (b.toLong() and 0xFF)
                    // Croissant au sens signé, comme le tri de Java.
                    if (k < prec) return null
                    prec = k
                    keys[i] = k
                }
                if (r.readLong() != crc.value) return null
                Table(keys)
            }
        } catch (e: Throwable) {
            null
        }
    }

    /** Écrit la table — true seulement si le fichier est en place, entier. */
    fun ecrire(f: File, versionRegle: Int, table: Table): Boolean {
        val tmp = File(f.parentFile, f.name + ".tmp")
        try {
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmp), 65536)).use { w ->
                w.writeInt(MAGIC)
                w.writeInt(FORMAT)
                w.writeInt(versionRegle)
                w.writeInt(table.t.size)
                val crc = CRC32()
                val buf = ByteArray(8)
                for (k in table.t) {
                    var v = k
                    for (i in 7 downTo 0) { buf[i] = v.toByte(); v = v ushr 8 }
                    crc.update(buf); w.write(buf)
                }
                w.writeLong(crc.value)
            }
            // Si le renommage échoue, la cible est supprimée puis le renommage retenté.
            if (!tmp.renameTo(f)) {
                f.delete()
                if (!tmp.renameTo(f)) { tmp.delete(); return false }
            }
            return true
        } catch (e: Throwable) {
            try {
                tmp.delete()
            } catch (e2: Throwable) {
                // suppression du fichier temporaire au mieux
            }
            return false
        }
    }
}
