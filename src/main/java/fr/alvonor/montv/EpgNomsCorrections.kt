/*
 * Holds a built-in lookup table that maps a normalized channel name to a guide identifier, grouped
 * first by country code. Only an "FR" table is present. Several names share one identifier, so
 * "lequipe" and "lequipe21" both give "LEquipe21.fr". A few entries point at ".ch" identifiers
 * instead of ".fr" ones.
 */
package fr.alvonor.montv

/**
 * Correspondances par pays : nom de chaîne normalisé → identifiant du guide.
 * Une valeur vide indique qu'aucun identifiant n'est associé.
 */
object EpgNomsCorrections {
    /**
     * Every key is lowercase letters and digits with no spaces, so a channel name has to be
     * reduced the same way before lookup. A call such as INTEGREES["FR"]?.get(name) returns null
     * for a name absent from the table.
     */
    val INTEGREES: Map<String, Map<String, String>> = mapOf(
        "FR" to mapOf(
            "bfmlille" to "BFMGrandLille.fr",
            "bfmlyonmetropole" to "TeleLyonMetropole.fr",
            "c8" to "",
            "canalpluspl" to "CanalPlusPremierLeague.fr",
            "cstarhits" to "CStarHitsFrance.fr",
            "djazz" to "StingrayDjazz.fr",
            "es1" to "ES1.fr",
            "france3hnormandie" to "France3HauteNormandie.fr",
            "france3languedocrou" to "France3Languedoc.fr",
            "france3nordpdc" to "France3NordPasDeCalais.fr",
            "france3provalpes" to "France3ProvenceAlpes.fr",
            "lequipe" to "LEquipe21.fr",
            "lequipe21" to "LEquipe21.fr",
            "melody" to "Melody.fr",
            "nickelodeon4teen" to "Nickelodeon4Teen.fr",
            "nickelodeonjr" to "NickelodeonJunior.fr",
            "nickelodeonplus1" to "Nickelodeonplus1.fr",
            "nrj12" to "",
            "paramountchannel" to "",
            "paramountdecale" to "",
            "planeteae" to "PlaneteAction.fr",
            "planeteci" to "PLANETEJustice.fr",
            "planeteplusae" to "PlaneteAction.fr",
            "planeteplusci" to "PLANETEJustice.fr",
            "rtsdeux" to "RTSDeux.ch",
            "rtsun" to "RTSUn.ch",
            "scienceetvie" to "ScienceEtVieTV.fr",
            "sciencevie" to "ScienceEtVieTV.fr",
            "ushuaia" to "UshuaiaTV.fr",
            "voyage" to ""
        )
    )
}
