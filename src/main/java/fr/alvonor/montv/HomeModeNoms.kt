package fr.alvonor.montv

// Noms des modes du réglage « homeMode »
object HomeModeNoms {
    const val MONTV = "montv"
    const val GOOGLE = "google"
}
