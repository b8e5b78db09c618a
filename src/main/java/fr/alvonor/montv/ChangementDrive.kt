/*
 * Records one change to a drive file: its id, whether it was removed, and the file, which may be
 * null.
 */
package fr.alvonor.montv

class ChangementDrive(val id: String, val retire: Boolean, val fichier: FichierDrive?)
