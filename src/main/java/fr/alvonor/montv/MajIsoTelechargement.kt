package fr.alvonor.montv

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Téléchargeur **robuste** de l’ISO de mise à jour.
 *
 * Le chemin :
 *   1. peser le partiel déjà sur le disque ;
 *   2. le compléter (`Range` + `FileOutputStream(append)`) ;
 *   3. calculer le SHA-256 du fichier complet.
 *
 * Sans partiel réutilisable, aucun `Range` n’est envoyé : téléchargement
 * complet. Annuler puis revenir reprend là où le partiel s’est arrêté.
 *
 * Transport en [HttpURLConnection] : on lit le flux à la main, on écrit au
 * fil de l’eau.
 */
object MajIsoTelechargement {

    enum class Etat { COMPLET, COUPE, ERREUR, ANNULE }

    class Resultat(
        val etat: Etat,
        /** Octets effectivement présents dans [partiel] quand le téléchargement s’arrête. */
        val octets: Long,
        /** Empreinte du fichier complet — non nulle seulement si `etat == COMPLET`. */
        val sha256: String?,
        val detail: String,
    )

    /** `true = annuler`. Consulté entre deux lectures — réponse aussi brève que le buffer. */
    fun telecharger(
        url: String,
        partiel: File,
        tailleAttendue: Long,
        annule: () -> Boolean = { false },
        progres: ((Long) -> Unit)? = null,
        delaiConnexionMs: Int = 10_000,
        delaiLectureMs: Int = 20_000,
    ): Resultat {
        var connexion: HttpURLConnection? = null
        return try {
            partiel.parentFile?.mkdirs()
            val repris0 = if (partiel.isFile) partiel.length() else 0L
            // Octets du partiel réutilisables pour la reprise ; s’il est déjà
            // à la taille attendue, rien à télécharger.
            var octetsPresents = MajIsoRegles.octetDeReprise(repris0, tailleAttendue)
            // An unusable partial is removed so that a failed request leaves nothing stale for the
            // next pass to measure.
            if (octetsPresents == 0L && partiel.exists()) partiel.delete()
            if (octetsPresents > 0 && tailleAttendue > 0 && octetsPresents == tailleAttendue) {
                return Resultat(Etat.COMPLET, octetsPresents, sha256(partiel), "déjà complet")
            }
            connexion = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = delaiConnexionMs
                readTimeout = delaiLectureMs
                instanceFollowRedirects = true
                // Ranges are zero-based, so "bytes=N-" requests from the first missing byte to the
                // end.
                if (octetsPresents > 0) setRequestProperty("Range", "bytes=$octetsPresents-")
            }
            val code = connexion.responseCode
            val tailleRestante: Long = if (octetsPresents > 0) when (
                MajIsoRegles.reponseReprise(code, octetsPresents, tailleAttendue)
            ) {
                MajIsoRegles.Reprise.DEJA_COMPLET ->
                    return Resultat(Etat.COMPLET, octetsPresents, sha256(partiel), "déjà complet")
                MajIsoRegles.Reprise.AJOUTER ->
                    connexion.contentLengthLong.takeIf { it > 0 }?.plus(octetsPresents) ?: tailleAttendue
                MajIsoRegles.Reprise.REPARTIR -> {
                    // Seul un 200 permet de repartir de zéro sur cette même réponse.
                    if (code != HttpURLConnection.HTTP_OK) {
                        partiel.delete()
                        return Resultat(Etat.ERREUR, 0, null, "HTTP $code à la reprise")
                    }
                    // The 200 body restarts at byte 0, so the partial is dropped and
                    // octetsPresents reset; the stream below then truncates instead of appending.
                    partiel.delete()
                    octetsPresents = 0
                    tailleAttendue
                }
                else -> tailleAttendue
            } else when (code) {
                HttpURLConnection.HTTP_OK -> connexion.contentLengthLong.takeIf { it > 0 } ?: tailleAttendue
                else -> return Resultat(Etat.ERREUR, 0, null, "HTTP $code")
            }

            var compte = octetsPresents
            var dernierPub = 0L
            var abandonne = false
            try {
                connexion.inputStream.use { entree ->
                    FileOutputStream(partiel, octetsPresents > 0).use { sortie ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before each read, so cancelling stops after at most one 64
                            // KiB chunk and leaves the partial for a later resume.
                            if (annule()) { abandonne = true; break }
                            val lu = entree.read(buf)
                            if (lu < 0) break
                            sortie.write(buf, 0, lu)
                            compte += lu
                            if (progres != null) {
                                val t = System.currentTimeMillis()
                                // Publishes at most every 500 ms; dernierPub starts at 0, so the
                                // first chunk always reports. The final count may never be
                                // published.
                                if (t - dernierPub > 500) { dernierPub = t; progres(compte) }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Coupure réseau : le partiel reste, la prochaine passe reprend.
                return Resultat(
                    Etat.COUPE,
                    if (partiel.isFile) partiel.length() else 0,
                    null,
                    "coupure : ${e.message ?: e.javaClass.simpleName}",
                )
            }
            if (abandonne) return Resultat(Etat.ANNULE, compte, null, "arrêté")

            val final = partiel.length()
            // A non-positive size means the length is unknown; whatever arrived is then accepted
            // as complete. The comparison covers the whole file, resumed bytes included.
            if (tailleRestante > 0) when {
                final < tailleRestante ->
                    // Flux fermé trop tôt : le partiel reste, la prochaine passe reprend.
                    return Resultat(Etat.COUPE, final, null, "flux fermé trop tôt ($final sur $tailleRestante octets)")
                final > tailleRestante -> {
                    // Plus gros que prévu : on supprime pour repartir propre.
                    partiel.delete()
                    return Resultat(Etat.ERREUR, final, null, "fichier plus gros que prévu ($final sur $tailleRestante octets)")
                }
            }
            Resultat(Etat.COMPLET, final, sha256(partiel), "complet")
        } catch (e: Exception) {
            Resultat(Etat.ERREUR, if (partiel.isFile) partiel.length() else 0, null, "${e.javaClass.simpleName}: ${e.message ?: ""}")
        } finally {
            // Runs on every return, early ones included; runCatching keeps a disconnect failure
            // from replacing the result.
            runCatching { connexion?.disconnect() }
        }
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { flux ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = flux.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Lower-case hex, two digits per byte: 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
