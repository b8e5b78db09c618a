/*
 * Builds a list pairing the name and id of each plurals resource whose name starts with "web_n_".
 */
package fr.alvonor.montv

internal object PhoneSetupClesWebN : () -> List<Pair<String, Int>> {
    override fun invoke(): List<Pair<String, Int>> = R.plurals::class.java.fields.filter { it.name.startsWith("web_n_") }.map { it.name to it.getInt(null) }
}
