/*
 * Builds a list pairing the name and id of each string resource whose name starts with "web_".
 */
package fr.alvonor.montv

internal object PhoneSetupClesWeb : () -> List<Pair<String, Int>> {
    /**
     * Reflection reads the static int fields of R.string, so getInt takes no instance.
     */
    override fun invoke(): List<Pair<String, Int>> = R.string::class.java.fields.filter { it.name.startsWith("web_") }.map { it.name to it.getInt(null) }
}
