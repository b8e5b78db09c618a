package fr.alvonor.montv

/** Résultat d'une écriture : octets éventuels, motif de refus éventuel et nombre d'entrées retirées. */
class EcritureSync(val octets: ByteArray?, val refus: String?, val retires: Int)
