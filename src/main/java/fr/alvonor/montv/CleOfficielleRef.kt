/*
 * Each call forwards its string argument to the captured Channels instance and returns that
 * instance's Boolean answer.
 */
package fr.alvonor.montv

// Référence liée à Channels.cleOfficielle.
internal class CleOfficielleRef(private val r: Channels) : kotlin.jvm.functions.Function1<String, Boolean> {
    override fun invoke(p: String) = r.cleOfficielle(p)
}
