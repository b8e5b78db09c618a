/*
 * Turns one byte into two lowercase hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package fr.alvonor.montv

internal object PhoneSetupPageNonce : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
