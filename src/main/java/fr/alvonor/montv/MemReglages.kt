package fr.alvonor.montv

object MemReglages {
    /** 3 Go. */
    const val FAIBLE_RAM_OCTETS = 3L * 1024 * 1024 * 1024

    /** TRIM_MEMORY_UI_HIDDEN. */
    const val NIVEAU_INTERFACE_CACHEE = 20

    /** TRIM_MEMORY_RUNNING_LOW. */
    const val NIVEAU_LIBERATION = 10

    /** 300 Mo libres au minimum pour une mise à jour. */
    const val LIBRE_MIN_MISE_A_JOUR_OCTETS = 300L * 1024 * 1024

    const val GARDE_MISE_A_JOUR = true
    const val LIBERER_AU_TRIM = true
    const val LIBERER_A_LA_LECTURE = true
    const val INTERNER = true
    const val AFFICHES_PAR_ID = true
}
