package fr.alvonor.montv

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chiffrement du foyer SYNC. Ne s'appuie que sur `javax.crypto` (AES-GCM + PBKDF2) et le CSPRNG :
 * aucune dépendance tierce. La phrase ne sert qu'à dériver la clé.
 *
 * Format du texte chiffré : "v1." + base64( iv12 ‖ chiffré+tag ).
 */
object SyncCrypto {

    /** Itérations PBKDF2-SHA256 par défaut. */
    const val ITERATIONS = 210_000
    const val LONGUEUR_MIN_PHRASE = 8

    private const val PREFIXE = "v1."
    private const val MOT_VERIF = "lbctv-phrase-ok"
    private val alea = SecureRandom()

    /** Texte d'avertissement affiché tant qu'aucune phrase n'est définie (données en clair dans le Drive). */
    const val AVERTISSEMENT_SANS_PHRASE =
        "Sans phrase, vos identifiants IPTV sont lisibles dans votre dossier LBC-TV-DataBase de Google Drive " +
            "(par vous, et par toute personne qui a accès à votre Drive). Choisissez-en une pour les chiffrer."

    /** Sel de 16 octets tiré au hasard. */
    fun selAleatoire(): ByteArray = ByteArray(16).also { alea.nextBytes(it) }

    /** Dérive une clé AES-256 depuis la phrase et le sel. Appel coûteux → à lancer sur un thread de fond. */
    fun deriver(phrase: String, sel: ByteArray, iterations: Int = ITERATIONS): ByteArray {
        // A 256-bit length yields a 32-byte key, so the cipher runs as AES-256.
        val spec = PBEKeySpec(phrase.toCharArray(), sel, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword() // efface la copie de la phrase gardée par le PBEKeySpec.
        }
    }

    /** Chiffre [clair] avec la [cle] (AES-GCM). Renvoie "v1." + base64(iv ‖ chiffré+tag). */
    fun chiffrer(cle: ByteArray, clair: ByteArray): String {
        // A fresh random 12-byte IV is drawn on every call. Reusing an IV with the same key under
        // GCM exposes plaintext and allows forged tags.
        val iv = ByteArray(12).also { alea.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(cle, "AES"), GCMParameterSpec(128, iv))
        val chiffre = cipher.doFinal(clair)
        return PREFIXE + Base64.getEncoder().encodeToString(iv + chiffre)
    }

    /** Déchiffre un texte ["v1." + base64(iv ‖ chiffré+tag)], null si clé fausse / altéré / format inconnu. */
    fun dechiffrer(cle: ByteArray, texte: String): ByteArray? {
        // Text without the "v1." prefix counts as an unknown format and is rejected before any
        // base64 decoding.
        if (!texte.startsWith(PREFIXE)) return null
        return try {
            val tout = Base64.getDecoder().decode(texte.substring(PREFIXE.length))
            // The 12-byte IV plus the 16-byte (128-bit) tag is the smallest valid input. Anything
            // shorter returns null before the cipher is built.
            if (tout.size < 12 + 16) return null
            val iv = tout.copyOfRange(0, 12)
            val corps = tout.copyOfRange(12, tout.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(cle, "AES"), GCMParameterSpec(128, iv))
            cipher.doFinal(corps)
        } catch (e: Exception) {
            null // mauvais tag (clé/phrase fausse), base64 invalide, etc. → échec franc, pas de clair partiel.
        }
    }

    /** Crée le `.verif` de la phrase = chiffrement d'un mot-clé connu (uniquement de la clé, ni du sel ni du compteur). */
    fun creerVerif(cle: ByteArray): String = chiffrer(cle, MOT_VERIF.toByteArray())

    /** Vrai si [cle] est la bonne clé du foyer (son `.verif` se déchiffre en le mot-clé attendu). */
    fun verifier(cle: ByteArray, verif: String): Boolean =
        dechiffrer(cle, verif)?.let { String(it) == MOT_VERIF } ?: false

    fun enB64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    /**
     * Malformed base64 gives null rather than an exception.
     */
    fun deB64(s: String): ByteArray? =
        try { Base64.getDecoder().decode(s) } catch (e: IllegalArgumentException) { null }
}
