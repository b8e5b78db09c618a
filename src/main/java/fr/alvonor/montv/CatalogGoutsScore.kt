/*
 * Scores a key and title pair against a stored portrait, by building features with Profil.featOf
 * and scoring them with portrait.vod.
 */
package fr.alvonor.montv

internal class CatalogGoutsScore(private val portrait: Profil.Portrait) : (String, String) -> Double {
        override fun invoke(k: String, t: String): Double = portrait.vod(Profil.featOf(k, t))
    }
