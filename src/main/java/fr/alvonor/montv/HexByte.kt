/*
 * Formats one byte as two lowercase hex digits, so 10 gives 0a and -1 gives ff.
 */
package fr.alvonor.montv

internal object HexByte : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
