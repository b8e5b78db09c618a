package fr.alvonor.montv

/**
 * Décide s'il faut réactiver le maintien de l'accueil : voulu, et le code
 * mémorisé ne correspond plus au code installé.
 */
object RegleHomeKeeper {
    /**
     * Any difference triggers it, including a lower installed code; nothing happens when
     * homeWanted is false.
     */
    fun reactiver(homeWanted: Boolean, codeMemorise: Long, codeInstalle: Long): Boolean =
        homeWanted && codeMemorise != codeInstalle
}
