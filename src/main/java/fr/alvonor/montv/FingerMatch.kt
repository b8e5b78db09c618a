package fr.alvonor.montv

import java.util.HashMap
import java.util.HashSet
import kotlin.math.abs

/**
 * Empreintes perceptuelles d'images (dhash 64 bits calculé sur une grille de
 * 9×8 cellules) et alignement de suites d'empreintes.
 */
object FingerMatch {
    const val NONE = Int.MIN_VALUE
    const val SLOT = 500L

    /** Marqueur d'image sans contraste suffisant. */
    const val FLAT = 1L
    private const val T = 10   // distance de Hamming tolérée entre empreintes
    private const val GAP = 40 // écart maximal pour fusionner deux runs de même décalage
    private const val MIN_RUN = 30
    private const val MIN_PIECE = 10
    private const val MAX_RUN = 600 // au-delà, aucun résultat

    /** 72 cellules, garde-fou contraste, puis dhash. */
    fun hash(px: IntArray, w: Int, h: Int): Long {
        val hb = h * 4 / 5 // le cinquième inférieur de l'image est ignoré
        val cell = IntArray(72); var lo = 255; var hi = 0
        for (r in 0..7) for (c in 0..8) {
            val x0 = c * w / 9; val x1 = (c + 1) * w / 9
            val y0 = r * hb / 8; val y1 = (r + 1) * hb / 8
            var s = 0; var n = 0
            for (y in y0 until y1) {
                // Luma = (77R + 150G + 29B) >> 8
                var i = y * w + x0
                // The weights sum to 256, so the shift gives 0..255; white 0xFFFFFF gives 255.
                for (x in x0 until x1) { val v = px[i++]; s += (((v shr 16) and 255) * 77 + ((v shr 8) and 255) * 150 + (v and 255) * 29) shr 8; n++ }
            }
            // A cell with no pixels, when w < 9 or hb < 8, counts as 0.
            val g = if (n > 0) s / n else 0; cell[r * 9 + c] = g
            if (g < lo) lo = g; if (g > hi) hi = g
        }
        if (hi - lo < 12) return FLAT
        var bits = 0L
        // 64 bits, each comparing a cell with its right neighbour; the ninth column only serves as
        // neighbour. Cell (0,0) ends in the top bit.
        for (r in 0..7) for (c in 0..7) {
            bits = bits shl 1
            if (cell[r * 9 + c] > cell[r * 9 + c + 1]) bits = bits or 1L
        }
        // Remapping keeps a real hash from ever equalling the 0 or FLAT markers.
        return if (bits == 0L || bits == FLAT) 2L else bits // 0/1 = marqueurs
    }

    private fun dist(a: Long, b: Long): Int = java.lang.Long.bitCount(a xor b)
    fun blank(x: Long): Boolean = x == 0L || x == FLAT
    private fun near(a: Long, b: Long) = dist(a, b) <= T

    /**
     * Verdict pour x face à ref autour de idx (±1) : 2 = proche, 1 = rien à
     * conclure (x plat, case vide ou hors bornes), 0 = différent.
     */
    private fun same(x: Long, ref: LongArray, idx: Int): Int {
        if (blank(x)) return 1
        var r = if (idx in ref.indices) 0 else 1
        for (j in idx - 1..idx + 1) {
            if (j !in ref.indices) continue
            val e = ref[j]
            // A blank at idx makes the verdict 1 unless a neighbour is close; blank neighbours
            // change nothing.
            if (blank(e)) { if (j == idx) r = 1 } else if (near(x, e)) return 2
        }
        return r
    }

    /** Un morceau contigu : début [a] dans a, début [b] dans b, longueur [n], score. */
    class Run(val a: Int, val b: Int, val n: Int, val score: Int)

    /**
     * Décalage auquel la référence apparaît le mieux dans arr, ou [NONE].
     */
    fun locate(arr: LongArray, ref: LongArray): Int {
        val known = ref.count { !blank(it) }
        if (known < 12) return NONE // trop peu d'empreintes utiles dans la référence
        var bestD = NONE; var bestS = 0; var bestK = 0
        /**
         * The reference may hang half outside arr: ref.size 20, arr.size 100 gives d from -10 to
         * 89.
         */
        for (d in -(ref.size / 2) until arr.size - ref.size / 2) {
            var s = 0; var dd = 0
            for (i in ref.indices) {
                if (blank(ref[i])) continue
                val j = d + i
                // Each match adds 64 and loses its distance capped at 20 (10 if arr is blank), so
                // the match count weighs most.
                if (j in arr.indices && same(ref[i], arr, j) == 2) { s++; dd += if (blank(arr[j])) 10 else dist(ref[i], arr[j]).coerceAtMost(20) }
            }
            val score = s * 64 - dd
            // Strict comparison keeps the earliest d on ties; a score of 0 or less is never
            // chosen.
            if (score > bestS) { bestS = score; bestD = d; bestK = s }
        }
        /**
         * Needs at least 12 matches and half the usable reference hashes.
         */
        return if (bestK >= maxOf(12, known / 2)) bestD else NONE
    }

    /**
     * Suit une suite d'empreintes reçues au fil de l'eau et ancre son décalage
     * par rapport à la référence.
     */
    class Tracker(private val ref: LongArray) {
        val size get() = ref.size
        var start = NONE; private set
        private val banned = HashSet<Int>()
        private val slots = IntArray(16); private val hashes = LongArray(16)
        private val votes = arrayOfNulls<IntArray>(16)
        private var count = 0; private var bad = 0

        private fun reset() { count = 0; bad = 0 }

        /** Distance moyenne entre les dernières empreintes et la référence au décalage [v] ; -1 si moins de 6 paires. */
        private fun gapAt(v: Int): Double {
            var s = 0; var d = 0
            val lo = minOf(count, 16)
            for (i in 0 until lo) {
                val h = hashes[i]; if (blank(h)) continue
                val j = slots[i] - v
                if (j in ref.indices && !blank(ref[j])) { d += dist(h, ref[j]); s++ }
            }
            return if (s >= 6) d.toDouble() / s else -1.0
        }

        /** @return true quand l'ancrage vient de changer ; [start] porte le décalage. */
        fun feed(slot: Int, x: Long): Boolean {
            // FLAT still goes on: with an anchor it is ignored, without one it fills a history
            // slot with no votes.
            if (x == 0L) return false // 0 = pas d'empreinte
            val base = start
            if (base != NONE) { val j = slot - base
                if (j in ref.indices && !blank(x)) {
                    val r = same(x, ref, j)
                    // Undecided verdicts neither reset nor raise bad; only a close match resets
                    // it.
                    if (r == 2) bad = 0 else if (r == 0 && ++bad >= 12) { banned.add(start); start = NONE; reset(); return true } // trop de désaccords : décalage abandonné et exclu
                }
                return false
            }
            val local = if (blank(x)) intArrayOf()
                else IntArray(ref.size) { it }
                    .filter { !blank(ref[it]) && near(x, ref[it]) }
                    .map { slot - it }
                    .toIntArray()
            // Ring of 16 slots; count keeps growing, so only min(count, 16) slots are read.
            val idx = count % 16; slots[idx] = slot; hashes[idx] = x; votes[idx] = local; count++
            if (local.isEmpty()) { return false }
            // Vote sur les 16 dernières images, bande ±1 autour de chaque décalage candidat ;
            // il faut au moins 8 voix.
            val vot = HashMap<Int, Int>(); val mark = HashSet<Int>(); val lo = minOf(count, 16)
            for (i in 0 until lo) { mark.clear()
                // mark lets one frame vote at most once per offset even when its candidates' bands
                // overlap.
                votes[i]?.forEach { s -> for (v in s - 1..s + 1) if (mark.add(v)) vot[v] = (vot[v] ?: 0) + 1 } }
            val best = vot.values.fold(0) { m, x2 -> maxOf(m, x2) }
            if (best < 8) return false
            // Le consensus est un intervalle, pas un arg-max.
            val keep = vot.filterValues { it >= best - 2 }.keys
            val kMin = keep.minOrNull()!!; val kMax = keep.maxOrNull()!!
            if (kMax - kMin > 24) return false // intervalle trop large : ne rien conclure
            // Offsets with fewer than 6 usable pairs are left out of the choice.
            val v = (kMin..kMax).map { it to gapAt(it) }.filter { it.second >= 0 }.minByOrNull { it.second }?.first ?: NONE
            if (v == NONE || v in banned) return false; val s = gapAt(v)
            // Ambiguous when an offset more than 3 away, within the interval widened by 4, has a
            // mean distance under s + 1.5.
            if ((kMin - 4..kMax + 4).any { abs(it - v) > 3 && gapAt(it).let { g -> g >= 0 && g < s + 1.5 } }) return false // autre décalage presque aussi bon : ambigu
            start = v; bad = 0; return true
        }
    }

    /** Plus long morceau commun à a et b à décalage constant, ou null. */
    fun common(a: LongArray, b: LongArray): Run? {
        val res = ArrayList<IntArray>()
        // Pour chaque décalage d, découpe des morceaux où a[i] correspond à b[i + d].
        for (d in -(a.size - T)..b.size - T) { var r0 = -1; var r1 = -1; var hit = 0; var d1 = 0; var miss = 0; var gap = 0
            val hi = minOf(a.size, b.size - d); var i = maxOf(0, -d)
            // The extra step at i == hi yields -1 and closes any open piece.
            while (i <= hi) { val s = if (i == hi) -1 else same(a[i], b, i + d)
                var done = s == -1
                when (s) {
                    // Both miss and gap count since the last match, which resets them.
                    0 -> if (r0 >= 0 && ++miss > 5) done = true
                    1 -> if (r0 >= 0 && ++gap > 12) done = true
                    2 -> { if (r0 < 0) { r0 = i; hit = 0; d1 = 0 }; r1 = i; hit++; d1 += if (blank(b[i + d])) 10 else dist(a[i], b[i + d]).coerceAtMost(20); miss = 0; gap = 0 }
                }
                if (done) {
                    // Needs MIN_PIECE length and 60% matches: 20 positions need 12 hits. r1 is the
                    // last match, so trailing misses are excluded.
                    if (r0 >= 0 && r1 - r0 + 1 >= MIN_PIECE && hit * 10 >= (r1 - r0 + 1) * 6) res.add(intArrayOf(d, r0, r1, hit, d1))
                    r0 = -1; r1 = -1; hit = 0; d1 = 0; miss = 0; gap = 0
                }
                i++
            }
        }
        var best: IntArray? = null; var bestSc = 0
        for (r in res) {
            // A single over-long piece cancels the whole result.
            if (r[2] - r[1] + 1 > MAX_RUN) return null
            val sc = r[3] * 64 - r[4]
            if (r[2] - r[1] + 1 >= MIN_RUN && (best == null || sc > bestSc)) { best = r; bestSc = sc }
        }
        best ?: return null
        // Fusionne les morceaux voisins de décalage proche (±2), puis exige au
        // moins quatre changements d'empreinte dans le run obtenu.
        var d = best[0]; var L = best[1]; var r = best[2]; var grow = true
        while (grow) { grow = false; for (o in res) {
            // Only pieces within 2 of the seed offset and within GAP of the current span join; d
            // stays the seed's offset.
            if (abs(o[0] - d) > 2 || o[1] > r + GAP || o[2] < L - GAP) continue
            // Pieces already inside the span are skipped, so the loop ends once nothing grows.
            if (o[1] >= L && o[2] <= r) continue; L = minOf(L, o[1]); r = maxOf(r, o[2]); grow = true
        }}
        if (r - L + 1 > MAX_RUN) return null
        var first = 0L; var distinct = 0
        // 0 works as "none yet" because hash never returns 0.
        for (i in L..r) { val x = a[i]; if (blank(x)) continue; if (first == 0L) first = x else if (!near(x, first)) { distinct++; first = x } }
        return if (distinct >= 4) Run(L, d + L, r - L + 1, bestSc) else null
    }
}
