/*
 * Drive settings with defaults: 8 MiB maximum size, resumable upload from 5 MiB, a 30-minute
 * backup interval, and attenteMax of 64.
 */
package fr.alvonor.montv

class DriveReglages(
    val nomDossier: String = DriveConfig.NOM_DOSSIER,
    val tailleMax: Long = 8L * 1024 * 1024,
    val seuilResumable: Long = 5L * 1024 * 1024,
    val intervalleBakMs: Long = 30L * 60 * 1000,
    val attenteMax: Int = 64,
    val politique: PolitiqueDrive = PolitiqueDrive(),
)
