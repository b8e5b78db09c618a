package fr.alvonor.montv

/**
 * Clé de synchronisation d'un contenu qui dépend d'une liste : l'identifiant de la liste
 * (8 caractères hexadécimaux, voir [Lid]), un séparateur, puis `GENRE:id`.
 */
object CleSync {
    private const val LONGUEUR_LID = 8
    private const val SEPARATEUR = '|'

    fun avecLid(lid: String, genre: String, id: String): String = "$lid$SEPARATEUR$genre:$id"

    /** L'identifiant de liste porté par la clé, ou null si la clé n'en porte pas. */
    fun lidDe(cle: String): String? {
        if (cle.length <= LONGUEUR_LID + 1 || cle[LONGUEUR_LID] != SEPARATEUR) return null
        val lid = cle.substring(0, LONGUEUR_LID)
        if (!lid.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return lid
    }
}
