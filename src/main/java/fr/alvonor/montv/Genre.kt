/*
 * Nine plain enum constants, with no fields or methods.
 */
package fr.alvonor.montv

/**
 * Reordering these constants changes their ordinals and their compareTo order.
 */
enum class Genre {
    REVOQUE,

    ANNULE,

    RESEAU,

    REFUSE,

    QUOTA,

    ABSENT,

    INTEGRITE,

    SERVEUR,

    AUTRE,
}
