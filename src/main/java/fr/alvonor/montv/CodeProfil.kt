/*
 * CodeProfil manages a six-digit sync code. It derives a PBKDF2-HMAC-SHA256 hash from the code and
 * a random 16-byte salt into a CodeSync, and checks typed input against that hash in constant
 * time. It validates the shape of stored states, converts them to and from JSON text, and merges
 * local and remote states by their t value. A removed code is a state with an empty hash whose t
 * still advances, so the removal can win a merge.
 */
package fr.alvonor.montv

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.max

/**
 * Regles pures du code de sync (6 chiffres).
 */
object CodeProfil {
    const val LONGUEUR = 6
    const val ITERATIONS = 60000
    const val ITERATIONS_MAX = 200000

    private val alea = SecureRandom()
    /**
     * Lowercase only, matching what hex() writes. HEX64 fits a 32-byte hash and HEX32 fits a
     * 16-byte salt.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val HEX32 = Regex("^[0-9a-f]{32}$")

    /** Vrai si: exactement 6 chiffres. */
    fun valide(code: String): Boolean =
        code.length == LONGUEUR && code.all { it in '0'..'9' }

    /**
     * Each byte is masked to 0..255 before formatting, so -1 becomes "ff" rather than a signed
     * value.
     */
    fun hex(b: ByteArray): String =
        b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * An odd length returns null, and so does any pair that fails to parse as base 16. A pair such
     * as "ff" parses to 255, which toByte stores as -1.
     */
    fun deHex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            null
        }
    }

    /**
     * A 256-bit key length gives 32 bytes, which is 64 hex characters.
     */
    internal fun hacher(code: String, sel: ByteArray, iterations: Int): ByteArray {
        val cle = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), sel, iterations, 256))
        return cle.encoded
    }

    /**
     * The new t is always above the previous one, even if the clock is behind. For example,
     * maintenant 100 with a previous t of 150 gives 151.
     */
    private fun dateApres(maintenant: Long, precedent: Long?): Long =
        max(maintenant, (precedent ?: 0L) + 1L)

    /** Cree un code (6 chiffres); null si invalide. precedent fait avancer t. */
    fun creer(code: String, maintenant: Long, precedent: CodeSync? = null): CodeSync? {
        if (!valide(code)) return null
        val sel = ByteArray(16).also { alea.nextBytes(it) }
        val h = hacher(code, sel, ITERATIONS)
        return CodeSync(hex(h), hex(sel), ITERATIONS, dateApres(maintenant, precedent?.t))
    }

    /** Retire: etat efface qui avance t. */
    fun retire(maintenant: Long, precedent: CodeSync?): CodeSync =
        CodeSync("", "", 0, dateApres(maintenant, precedent?.t))

    fun actif(c: CodeSync?): Boolean = c != null && c.h.isNotEmpty()

    /** Compare le code tape au hachage stocke (temps constant). Jamais de code par defaut. */
    fun verifier(saisie: String, c: CodeSync?): Boolean {
        // A removed state or undecodable hex never matches any input. The iteration count is
        // clamped, so a stored value cannot push the work outside 10_000..200_000.
        if (c == null || !actif(c)) return false
        val sel = deHex(c.s) ?: return false
        val attendu = deHex(c.h) ?: return false
        if (!valide(saisie)) return false
        val it = c.i.coerceIn(10_000, ITERATIONS_MAX)
        return MessageDigest.isEqual(hacher(saisie, sel, it), attendu)
    }

    // Forme (anti donnees alterees) ----------------------------------------------

    fun formeValide(c: CodeSync): Boolean {
        if (c.t < 0) return false
        // A removed state must have an empty salt too. Its i is not checked, so the 0 from retire
        // passes.
        if (c.h.isEmpty()) return c.s.isEmpty()
        return HEX64.matches(c.h) && HEX32.matches(c.s) &&
            c.i in 10_000..ITERATIONS_MAX
    }

    // JSON ---------------------------------------------------------------------------

    fun versJson(c: CodeSync): JObj = JObj(
        mapOf(
            "h" to JStr(c.h),
            "s" to JStr(c.s),
            "i" to JNum.de(c.i.toLong()),
            "t" to JNum.de(c.t),
        ),
    )

    fun depuisJson(r: Map<String, JV>): CodeSync? {
        val h = (r["h"] as? JStr)?.v ?: return null
        val s = (r["s"] as? JStr)?.v ?: return null
        val i = (r["i"] as? JNum)?.enLong() ?: return null
        val t = (r["t"] as? JNum)?.enLong() ?: return null
        // The range is checked before toInt so a large Long cannot wrap. formeValide then requires
        // at least 10_000 iterations for an active code.
        if (i !in 0..ITERATIONS_MAX.toLong()) return null
        val c = CodeSync(h, s, i.toInt(), t)
        return if (formeValide(c)) c else null
    }

    fun versPref(c: CodeSync): String = JsonMini.ecrire(versJson(c))

    fun depuisPref(s: String?): CodeSync? {
        if (s == null) return null
        val jv = JsonMini.lireOuNull(s) as? JObj ?: return null
        return depuisJson(jv.v)
    }

    // Fusion (last-write-wins par t) ---------------------------------------------------

    private fun texte(c: CodeSync): String = JsonMini.ecrire(versJson(c))

    /** Choisit l'etat gagnant entre local et distant. */
    fun joindre(x: CodeSync?, y: CodeSync?): CodeSync? {
        if (x == null) return y
        if (y == null) return x
        return when {
            // The higher t wins. On a tie, comparing the JSON text lets both sides choose the same
            // state.
            x.t != y.t -> if (x.t > y.t) x else y
            // Egalite: departage via la forme texte.
            else -> if (texte(x).compareTo(texte(y)) >= 0) x else y
        }
    }

    /** Etat a pousser vers le compte apres fusion, ou null s'il ne change pas. */
    fun aAppliquer(local: CodeSync?, distant: CodeSync?): CodeSync? {
        if (distant == null) return null
        val fusion = joindre(local, distant)
        // Data class equality: if local wins or equals the remote state, nothing needs pushing.
        return if (fusion == local) null else fusion
    }

    // Ancien format (sel+hash) --------------------------------------------------------

    /** Construit un etat date de maintenant depuis l'ancien format (base64). Valide la forme. */
    fun depuisAncien(selB64: String?, hashB64: String?, iterations: Int?, maintenant: Long): CodeSync? {
        if (selB64 == null) return null
        val sel = SyncCrypto.deB64(selB64) ?: return null
        if (hashB64 == null) return null
        val hash = SyncCrypto.deB64(hashB64) ?: return null
        if (sel.size != 16 || hash.size != 32) return null
        // A missing iteration count falls back to ITERATIONS. The state is stamped with maintenant
        // rather than an advanced t.
        val c = CodeSync(hex(hash), hex(sel), (iterations ?: ITERATIONS).coerceIn(10_000, ITERATIONS_MAX), maintenant)
        return if (formeValide(c)) c else null
    }
}
