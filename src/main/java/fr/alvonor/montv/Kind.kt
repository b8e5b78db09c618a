package fr.alvonor.montv

/** Nature d'un élément du catalogue ; le nom est persisté (historique, favoris, RowsDisk, clés « KIND:id »). */
enum class Kind { LIVE, VOD, SERIES, APP, CMD, YOUTUBE }
