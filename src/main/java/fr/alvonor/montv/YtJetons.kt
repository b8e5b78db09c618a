package fr.alvonor.montv

import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets

/**
 * Stockage des jetons de compte YouTube, un fichier par profil sous [racine].
 *
 * Isolation : un jeton n'est ecrit / lu / efface que sous le repertoire du profil vise, d'ou
 * un repertoire par identifiant valide ([idValide]). L'invariant « effacer le profil A ne supprime
 * pas le jeton du profil B » decoule de cet adressage.
 *
 * Migration transactionnelle : [migrer] recopie un eventuel ancien jeton vers le dossier du profil
 * adulte actif et ne retire l'ancien stockage que si la migration a abouti.
 *
 * <p><b>Robustesse</b> : toute erreur d'E/S est avalee. Une ecriture vers un repertoire manquant cree
 * les dossiers necessaires. Cette classe n'ecrit jamais nulle part ailleurs que dans [racine].
 *
 * <p>Stockage non chiffre.
 */
class YtJetons(private val racine: File) {

    companion object {
        /** Nom du fichier portant le jeton, sous le dossier du profil. */
        const val NOM_FICHIER = "yt.tok"

        /** Nom du fichier marqueur « ce compte a expire » pour un profil donne. */
        const val NOM_EXPIRE = "yt.expire"

        /** Cle de l'ancien stockage portant le jeton. */
        const val CLE_ANCIENNE = "ytRefresh"

        /** Cle portant l'identifiant du profil auquel l'ancien jeton est attribue. */
        const val CLE_ATTRIBUE = "ytAttrib"

        /** Marqueur « migration deja effectuee ». */
        const val CLE_MIGRE = "ytMigre1"

        /**
         * Identifiant valide : 1 a 24 caracteres parmi les minuscules, les chiffres et '-'.
         * Garantit qu'un identifiant corrompu ne sorte pas de [racine].
         */
        fun idValide(id: String): Boolean {
            // An empty id or one longer than 24 characters is rejected before its characters are
            // checked. For example, a 25-character id returns false.
            if (id.isEmpty() || id.length > 24) return false
            // Slash, backslash and dot are all excluded, so ids like ".." or "a/b" fail and no
            // valid id can name a path outside its own folder under racine.
            return id.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }

        /**
         * Vrai si l'ancien jeton est attribue a ce profil et n'a pas encore ete migre ([migre] faux).
         */
        fun ancienPourProfil(attribue: String?, id: String, migre: Boolean): Boolean =
            !migre && attribue == id
    }

    /**
     * Resultat d'une tentative de migration, pour que l'appelant decide quoi effacer.
     *
     * [FAIT] : l'ancien jeton est present dans le dossier du profil adulte et l'ancien a ete retire.
     * [CONSERVE] : un autre jeton existait deja pour ce profil ; il n'est pas ecrase et l'ancien
     *   n'est pas retire.
     * [REPORTEE] : rien n'a ete ecrit (profil adulte actif inconnu ou ecriture en echec) ; l'ancien
     *   est conserve et sera retente plus tard. Ne jamais effacer dans ce cas.
     * [RIEN] : aucun ancien jeton a migrer.
     */
    enum class Migration { RIEN, FAIT, REPORTEE, CONSERVE }

    /** Fichier du jeton pour un profil, ou null si l'identifiant est invalide. */
    private fun fichier(id: String): File? {
        // Every read and write of the token goes through here, so an invalid id never builds a
        // path.
        if (!idValide(id)) return null
        return File(File(racine, id), NOM_FICHIER)
    }

    /** Lit le jeton du profil, ou null s'il est absent / vide / illisible. */
    fun lire(id: String): String? {
        val f = fichier(id) ?: return null
        return try {
            // A directory at this path, or a file holding only whitespace, reads as null, the same
            // as a missing file.
            f.takeIf { it.isFile }
                ?.readText(Charsets.UTF_8)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ecrit le jeton du profil (cree le dossier si besoin). Ecriture atomique : on ecrit dans un
     * fichier temporaire, on le renomme, puis on relit pour valider. Une ecriture reussie leve le
     * marqueur d'expiration du profil.
     *
     * @return vrai si le jeton a ete ecrit et relu sain.
     */
    fun ecrire(id: String, jeton: String): Boolean {
        // A blank token is refused because lire trims and maps empty content to null, so it could
        // never read back as written.
        if (!idValide(id) || jeton.isBlank()) return false
        return try {
            val f = fichier(id) ?: return false
            // The result of mkdirs is ignored. If the folder cannot be created, writeText throws
            // and the catch returns false.
            f.parentFile?.mkdirs()
            val tmp = File(f.parentFile, "$NOM_FICHIER.tmp")
            tmp.writeText(jeton, Charsets.UTF_8)
            if (!tmp.renameTo(f)) {
                // renameTo peut echouer si la cible existe. On la retire puis on retente une fois.
                f.delete()
                if (!tmp.renameTo(f)) {
                    tmp.delete()
                    return false
                }
            }
            // lire trims its result, so only a token with no leading or trailing whitespace can
            // pass this check.
            if (lire(id) != jeton) return false
            // The expiry marker is lifted only after the token has been read back equal.
            effacerExpire(id)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Supprime le jeton du profil. Sans effet s'il est absent. */
    fun effacer(id: String) {
        val f = fichier(id) ?: return
        try {
            f.delete()
            // Retire aussi le temporaire d'une ecriture interrompue.
            File(f.parentFile, "$NOM_FICHIER.tmp").delete()
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Marque ce compte comme expire pour ce profil (fichier marqueur horodate). */
    fun marquerExpire(id: String) {
        if (!idValide(id)) return
        try {
            // The file holds the time in milliseconds, but expire() only tests whether the file
            // exists.
            File(File(racine, id), NOM_EXPIRE).apply {
                parentFile?.mkdirs()
                writeText(System.currentTimeMillis().toString(), Charsets.UTF_8)
            }
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Vrai si ce compte a ete constate expire pour ce profil. */
    fun expire(id: String): Boolean = try {
        idValide(id) && File(File(racine, id), NOM_EXPIRE).isFile
    } catch (_: Exception) {
        false
    }

    /** Leve le marqueur d'expiration du profil. */
    fun effacerExpire(id: String) {
        if (!idValide(id)) return
        try {
            File(File(racine, id), NOM_EXPIRE).delete()
        } catch (_: Exception) {
            // best-effort
        }
    }

    /**
     * Supprime le dossier entier du profil : jeton, marqueur d'expiration et tout autre fichier.
     * Best-effort et borne a l'identifiant valide.
     */
    fun effacerProfil(id: String) {
        if (!idValide(id)) return
        try {
            // Only racine/id is removed, so the folders of other profiles are untouched.
            File(racine, id).deleteRecursively()
        } catch (_: Exception) {
            // best-effort
        }
    }

    /**
     * Migre un ancien jeton vers le profil adulte actif, de facon transactionnelle.
     *
     * @param ancien jeton lu dans l'ancien stockage, ou null s'il n'y en a pas.
     * @param idAdulteActif profil adulte actif, ou null si inconnu.
     * @param retirerAncien action qui efface l'ancien stockage. N'est invoquee que si le jeton est
     *   deja present ou vient d'etre ecrit et relu avec succes.
     */
    fun migrer(ancien: String?, idAdulteActif: String?, retirerAncien: () -> Unit): Migration {
        // With no legacy token, retirerAncien is never called.
        if (ancien.isNullOrBlank()) return Migration.RIEN
        if (idAdulteActif == null || !idValide(idAdulteActif)) return Migration.REPORTEE

        // Reading first makes a retry idempotent. If a run stopped after ecrire but before
        // retirerAncien, the next call takes the first branch.
        val existant = lire(idAdulteActif)
        return if (existant == ancien) {
            // Deja copie : il ne reste qu'a retirer l'ancien.
            retirerAncien()
            Migration.FAIT
        } else if (existant != null) {
            // Un autre jeton existe deja pour ce profil : on ne l'ecrase pas.
            Migration.CONSERVE
        } else if (ecrire(idAdulteActif, ancien)) {
            // Reached only once ecrire has written the token and read it back equal.
            retirerAncien()
            Migration.FAIT
        } else {
            // The legacy storage is kept so the migration can be retried on a later call.
            Migration.REPORTEE
        }
    }
}
