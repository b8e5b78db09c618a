package fr.alvonor.montv

/** Journal des étapes de la synchro : un code stable par étape, sans donnée personnelle. */
interface JournalSynchro {
    fun etape(code: String)

    companion object {
        /** Journal qui ne note rien. */
        val MUET: JournalSynchro = object : JournalSynchro {
            override fun etape(code: String) {}
        }
    }
}
