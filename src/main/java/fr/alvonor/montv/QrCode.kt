package fr.alvonor.montv

import kotlin.math.abs

/**
 * Générateur de QR Code (modèle 2, niveau M, octet) écrit en Kotlin pur.
 */
object QrCode {

    /**
     * Immutable result of encoding. modules[y][x] is true for a dark module. taille = 17 + 4 ×
     * version.
     */
    class Qr(val version: Int, val masque: Int, val taille: Int, val modules: Array<BooleanArray>) {
        /**
         * Outside the matrix this returns false, so the quiet zone reads as light.
         */
        fun sombre(x: Int, y: Int): Boolean =
            x in 0 until taille && y in 0 until taille && modules[y][x]
    }

    // Table des versions 1..10 (niveau M) : codewords totaux, codewords EC par bloc et nombre de blocs.
    private val TOTAL = intArrayOf(26, 44, 70, 100, 134, 172, 196, 242, 292, 346)
    private val EC_BLOC = intArrayOf(10, 16, 26, 18, 24, 16, 18, 22, 22, 26)
    /**
     * Data capacity comes from these tables. Version 1 gives 26 − 10×1 = 16 data codewords;
     * version 10 gives 346 − 26×5 = 216.
     */
    private val BLOCS = intArrayOf(1, 1, 1, 2, 2, 4, 4, 4, 5, 5)

    /** Codewords de données disponibles pour la version donnée (niveau M). */
    fun donneesMax(v: Int): Int = TOTAL[v - 1] - EC_BLOC[v - 1] * BLOCS[v - 1]

    /** Positions des motifs d'alignement selon la version (v2+). */
    private val ALIGN = arrayOf(
        intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26),
        intArrayOf(6, 30), intArrayOf(6, 34), intArrayOf(6, 22, 38),
        intArrayOf(6, 24, 42), intArrayOf(6, 26, 46), intArrayOf(6, 28, 50)
    )

    /** Taille (côté) de la matrice pour une version. */
    fun taille(v: Int): Int = 17 + 4 * v

    /** Encode un texte (octets UTF-8) ; null si le texte dépasse la capacité. */
    fun encoder(texte: String): Qr? {
        // The byte-mode count holds the UTF-8 byte length, not the character count.
        val donnees = texte.toByteArray(Charsets.UTF_8)
        // Version minimale qui contient le message.
        var version = 1
        // If no version fits, the loop exits with version 11. Version 1 holds 14 bytes ((128 − 12)
        // / 8); version 10 holds 213 ((1728 − 20) / 8).
        while (version in 1..10) {
            // mode(4) + compteur de longueur octets ; la largeur du compteur dépend de
            // la version (8 bits jusqu'à la version 9, 16 à partir de la version 10).
            val bitsCompteur = if (version <= 9) 8 else 16
            val bitsNecessaires = 4 + bitsCompteur + donnees.size * 8
            if (bitsNecessaires <= donneesMax(version) * 8) break
            version++
        }
        // Over 213 UTF-8 bytes there is no version, so the result is null. Empty text still
        // encodes as version 1.
        if (version > 10) return null

        // Construction du flux de bits de données.
        val bits = ArrayList<Boolean>()
        // Appends the low n bits of v, most significant bit first.
        fun poser(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.add((v ushr i) and 1 == 1) }
        poser(0b0100, 4)                                            // mode octet
        poser(donnees.size, if (version <= 9) 8 else 16)            // compteur (largeur par version)
        donnees.forEach { poser(it.toInt() and 0xFF, 8) }
        // The terminator is cut short when fewer than 4 bits remain, so the stream never exceeds
        // capacity.
        poser(0, minOf(4, donneesMax(version) * 8 - bits.size))     // terminateur
        // Zero-pads to a byte boundary so the bits split into whole codewords.
        while (bits.size % 8 != 0) bits.add(false)
        val mots = ArrayList<Int>()
        for (i in bits.indices step 8) {
            var b = 0
            for (j in 0..7) b = (b shl 1) or (if (bits[i + j]) 1 else 0)
            mots.add(b)
        }
        var pad = 0xEC
        // Fills with alternating 0xEC and 0x11, since 0xEC xor 0xFD = 0x11 and 0x11 xor 0xFD =
        // 0xEC.
        while (mots.size < donneesMax(version)) { mots.add(pad); pad = pad xor 0xFD }

        return construire(version, entrelacer(version, mots.toIntArray()))
    }

    // Découpe les données en blocs, calcule la correction de chacun puis entrelace le tout.
    private fun entrelacer(v: Int, donnees: IntArray): IntArray {
        val nbBlocs = BLOCS[v - 1]
        val nbEc = EC_BLOC[v - 1]
        // The first `courts` blocks get one codeword less. Version 10 has 216 / 5 = 43 remainder
        // 1, so four blocks of 43 and one of 44. When the data divides evenly, every block is
        // short.
        val courts = nbBlocs - (donnees.size % nbBlocs)
        val tailleBase = donnees.size / nbBlocs
        val blocs = ArrayList<IntArray>()
        val ecs = ArrayList<IntArray>()
        var pos = 0
        for (b in 0 until nbBlocs) {
            val n = tailleBase + if (b < courts) 0 else 1
            val bloc = donnees.copyOfRange(pos, pos + n)
            pos += n
            blocs.add(bloc)
            ecs.add(correction(bloc, nbEc))
        }
        // Index tailleBase exists only in the long blocks, hence the size check.
        val res = ArrayList<Int>()
        // Entrelacement des codewords de données puis des codewords EC.
        for (i in 0..tailleBase) for (b in blocs) if (i < b.size) res.add(b[i])
        for (i in 0 until nbEc) for (e in ecs) res.add(e[i])
        return res.toIntArray()
    }

    // Reed-Solomon dans GF(256), générateur de degré degre.
    fun correction(bloc: IntArray, degre: Int): IntArray {
        // Builds the generator ∏(x − 2^i) for i in 0 until degre. The leading 1 coefficient is
        // implicit, leaving degre stored coefficients.
        val gen = IntArray(degre).also { it[degre - 1] = 1 }
        var racine = 1
        for (i in 0 until degre) {
            for (j in 0 until degre) {
                gen[j] = mul(gen[j], racine)
                if (j + 1 < degre) gen[j] = gen[j] xor gen[j + 1]
            }
            racine = mul(racine, 2)
        }
        val rest = IntArray(degre)
        // Polynomial long division. Each step shifts the remainder left and subtracts facteur ×
        // generator.
        for (b in bloc) {
            val facteur = b xor rest[0]
            for (i in 0 until degre - 1) rest[i] = rest[i + 1]
            rest[degre - 1] = 0
            for (i in 0 until degre) rest[i] = rest[i] xor mul(gen[i], facteur)
        }
        return rest
    }

    // Multiplication GF(256) (polynôme 0x11D) via tables log/exp.
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)
    /**
     * Powers of 2 modulo 0x11D. The 255 nonzero elements each get a log.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x; LOG[x] = i
            x = x shl 1; if (x >= 256) x = x xor 0x11D
        }
        // The table is duplicated past 255 so LOG[a] + LOG[b] (at most 508) indexes EXP without a
        // modulo.
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }
    /**
     * Zero has no logarithm, so it is handled apart.
     */
    private fun mul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    private fun construire(v: Int, mots: IntArray): Qr {
        val n = taille(v)
        val g = Grille(n)

        // Motifs de repérage (3 coins) + séparateurs + motif de synchro.
        for (i in 0 until n) { g.poser(6, i, i % 2 == 0); g.poser(i, 6, i % 2 == 0) }
        for ((cx, cy) in listOf(Pair(3, 3), Pair(n - 4, 3), Pair(3, n - 4))) {
            for (dy in -4..4) for (dx in -4..4) {
                val d = maxOf(abs(dx), abs(dy))
                val x = cx + dx; val y = cy + dy
                // Rings at distance 0–1 and 3 are dark, 2 is light and 4 is the separator. Cells
                // off the grid are dropped.
                if (x in 0 until n && y in 0 until n) g.poser(x, y, d != 2 && d != 4)
            }
        }
        // Motifs d'alignement.
        val ali = ALIGN[v - 1]
        for (i in ali.indices) for (j in ali.indices) {
            // Skips the three centres that would overlap finder patterns.
            if (i == 0 && j == 0 || i == 0 && j == ali.size - 1 || i == ali.size - 1 && j == 0) continue
            for (dy in -2..2) for (dx in -2..2)
                g.poser(ali[i] + dx, ali[j] + dy, maxOf(abs(dx), abs(dy)) != 1)
        }
        // Zones de format (placeholder) + version.
        format(g, 0)
        // Version information is 6 bits plus a 12-bit BCH remainder (generator 0x1F25), written in
        // two 3×6 blocks.
        if (v >= 7) {
            var rem = v
            for (i in 0 until 12) rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25)
            val bits = (v shl 12) or rem
            for (i in 0 until 18) {
                val b = bit(bits, i)
                val a = n - 11 + i % 3; val c = i / 3
                g.poser(a, c, b); g.poser(c, a, b)
            }
        }

        // Placement zig-zag des bits de données.
        var idx = 0
        // format(g, 0) has already reserved the format cells as function modules, so this fill
        // skips them.
        val totalBits = mots.size * 8
        var x = n - 1; var droite = true
        while (x >= 1) {
            // Column 6 is skipped, so from there on the pairs are (5,4), (3,2), (1,0).
            if (x == 6) x-- // saute la colonne de synchro verticale
            for (k in 0 until n) {
                val y = if (droite) n - 1 - k else k
                for (dx in 0..1) {
                    val cx = x - dx
                    // Cells left over once idx reaches totalBits stay light before masking.
                    if (!g.fonc[y][cx] && idx < totalBits) {
                        g.m[y][cx] = bit(mots[idx ushr 3], 7 - (idx and 7))
                        idx++
                    }
                }
            }
            droite = !droite
            x -= 2
        }

        // Choix du masque offrant la meilleure pénalité.
        var mBest = 0; var pBest = Int.MAX_VALUE
        for (m in 0 until 8) {
            masquer(g, m)
            format(g, m)
            val p = penalite(g)
            if (p < pBest) { pBest = p; mBest = m }
            // XOR with the same mask restores the unmasked data before the next trial.
            masquer(g, m) // dé-masque (XOR)
        }
        // The format bits must carry the chosen mask, so they are rewritten after masking.
        masquer(g, mBest)
        format(g, mBest)
        return Qr(v, mBest, n, g.m)
    }

    private fun bit(x: Int, i: Int): Boolean = (x ushr i) and 1 != 0

    private fun format(g: Grille, mask: Int) {
        val n = g.n
        // Level M is 00, so the 5 data bits are just the 3-bit mask number.
        val data = mask // niveau M = 00
        var rem = data
        for (i in 0 until 10) rem = (rem shl 1) xor ((rem ushr 9) * 0x537)
        // A 10-bit BCH remainder (generator 0x537), then an XOR with 0x5412 so the word is never
        // all zero.
        val bits = (((data shl 10) or rem)) xor 0x5412
        // Copie 1 (autour du coin haut-gauche).
        for (i in 0 until 6) g.poser(8, i, bit(bits, i))
        g.poser(8, 7, bit(bits, 6))
        g.poser(8, 8, bit(bits, 7))
        g.poser(7, 8, bit(bits, 8))
        for (i in 9 until 15) g.poser(14 - i, 8, bit(bits, i))
        // Copie 2 (coin haut-droit + bas-gauche).
        for (i in 0 until 8) g.poser(n - 1 - i, 8, bit(bits, i))
        for (i in 8 until 15) g.poser(8, n - 15 + i, bit(bits, i))
        // Always dark. Being written by poser, masking never touches it.
        g.poser(8, n - 8, true) // module sombre fixe
    }

    private fun masquer(g: Grille, m: Int) {
        val n = g.n
        for (y in 0 until n) for (x in 0 until n) {
            // Function modules are never masked.
            if (g.fonc[y][x]) continue
            if (masqueCase(m, x, y)) g.m[y][x] = !g.m[y][x]
        }
    }

    fun masqueCase(mk: Int, x: Int, y: Int): Boolean = when (mk) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (x / 3 + y / 2) % 2 == 0
        5 -> (x * y) % 2 + (x * y) % 3 == 0
        6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
        else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
    }

    private fun penalite(g: Grille): Int {
        val n = g.n; var p = 0
        // N1 : rangées/colonnes de modules identiques.
        for (horiz in 0..1) for (a in 0 until n) {
            var run = 1
            for (b in 1 until n) {
                val eq = if (horiz == 0) g.m[a][b] == g.m[a][b-1] else g.m[b][a] == g.m[b-1][a]
                // The fifth equal module adds 3 and each further one adds 1.
                if (eq) { run++; if (run == 5) p += 3 else if (run > 5) p += 1 } else run = 1
            }
        }
        // N2 : blocs 2×2.
        for (y in 0 until n-1) for (x in 0 until n-1) {
            val v = g.m[y][x]
            if (v == g.m[y][x+1] && v == g.m[y+1][x] && v == g.m[y+1][x+1]) p += 3
        }
        // N3 : motifs type finder.
        val m = booleanArrayOf(true, false, true, true, true, false, true)
        for (horiz in 0..1) for (a in 0 until n) {
            var b = 0
            while (b + 7 <= n) {
                var ok = true
                for (i in 0 until 7) { val v = if (horiz == 0) g.m[a][b+i] else g.m[b+i][a]; if (v != m[i]) { ok = false; break } }
                if (ok) {
                    // Off-grid cells count as light. Four light modules before or after a
                    // 1:1:3:1:1 run add 40 per side.
                    val avant = (1..4).all { i -> val k = b-i; k < 0 || k >= n || (if (horiz==0) !g.m[a][k] else !g.m[k][a]) }
                    val apres = (7..10).all { i -> val k = b+i; k >= n || (if (horiz==0) !g.m[a][k] else !g.m[k][a]) }
                    if (avant) p += 40
                    if (apres) p += 40
                }
                b++
            }
        }
        // N4 : proportion de sombre.
        var sombre = 0
        for (y in 0 until n) for (x in 0 until n) if (g.m[y][x]) sombre++
        val total = n * n
        // Integer ceil of |dark% − 50| / 5, minus 1, times 10. For n = 21 and 265 dark: |5300 −
        // 4410| = 890, (890 + 440) / 441 = 3, so (3 − 1) × 10 = 20.
        p += ((abs(sombre * 20 - total * 10) + total - 1) / total - 1) * 10
        return p
    }

    private class Grille(val n: Int) {
        val m = Array(n) { BooleanArray(n) }
        /**
         * poser marks a cell here, and masquer and the data placement then skip it.
         */
        val fonc = Array(n) { BooleanArray(n) } // fonction (non masquable)
        fun poser(x: Int, y: Int, sombre: Boolean) { m[y][x] = sombre; fonc[y][x] = true }
    }
}
