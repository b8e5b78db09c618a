package fr.alvonor.montv

/**
 * La clé qui signe les envois de diagnostic (DiagServeur). Elle n'est pas dans le code : le réglage
 * `montv.cleDiagnostic` (propriété système) la fournit ; vide par défaut, alors rien n'est signé ni envoyé.
 */
object CleDiagnostic {
    fun octets(): ByteArray = System.getProperty("montv.cleDiagnostic").orEmpty().toByteArray(Charsets.UTF_8)
}
