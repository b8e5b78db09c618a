package fr.alvonor.montv

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID

/** Révocation totale : dépôt de l'attestation `revoque.json` (instant et génération neuve), relue
 *  ensuite pour vérification, et fermeture de la session sur cet appareil. */
object RevocationTotale {
    const val NOM = "revoque.json"

    class Resultat(val ok: Boolean, val googleRevoque: Boolean, val code: String?, val generation: String? = null)

    @Throws(SyncErreur::class, IOException::class, NoSuchAlgorithmException::class)
    fun executer(
        store: DriveStore,
        maintenant: () -> Long,
        surMoi: (t: Long) -> Unit,
        annul: Annulation = Annulation.AUCUNE,
        journal: JournalSynchro = JournalSynchro.MUET,
        surGeneration: (g: String) -> Unit = {},
    ): Resultat {
        annul.verifier()
        val t = maintenant()
        val generation = UUID.randomUUID().toString()
        surMoi(t)
        surGeneration(generation)

        val corps = JsonLite.ecrire(
            mapOf("" to 1, "" to t, "" to generation)
        ).toByteArray(Charsets.UTF_8)
        val etat = store.ecrire(NOM, corps)
        if (etat == ResultatEcriture.EN_ATTENTE) {
            journal.etape("revocation-attente-reseau")
            return Resultat(false, false, "revocation-reseau")
        }
        journal.etape("revocation-ecrite")
        // Relecture : l'attestation doit revenir à l'identique, génération comprise.
        val relu = try {
            JsonLite.objet(store.lire(NOM)?.toString(Charsets.UTF_8) ?: "")
        } catch (e: Exception) { null }
        val rEcrit = relu?.get("")
        if (rEcrit !is Number || rEcrit.toLong() != t || relu?.get("") != generation) {
            journal.etape("revocation-non-relue")
            return Resultat(false, false, "revocation-non-relue")
        }
        journal.etape("revocation-terminee")
        return Resultat(true, false, null, generation)
    }

    /** Génération lue dans une attestation : la chaîne si sa forme est valide (1 à 64 caractères,
     *  lettres, chiffres ou tirets), sinon le nombre, sinon null. */
    fun generation(octets: ByteArray?): String? {
        val r = octets ?: return null
        val racine = try { JsonLite.objet(r.toString(Charsets.UTF_8)) } catch (e: Exception) { null } ?: return null
        val gen = racine[""] as? String
        if (gen != null && gen.isNotEmpty() && gen.length < 65 && gen.all { it.isLetterOrDigit() || it == '-' }) {
            return gen
        }
        (racine[""] as? Number)?.let { return "" + it.toLong() }
        return null
    }

    /** L'attestation révoque-t-elle cet appareil ? Compare sa génération à celle vue ; sans génération
     *  vue, compare son instant à [connecteT]. */
    fun revoquee(octets: ByteArray?, vue: String?, connecteT: Long): Boolean {
        val gen = generation(octets)
        if (gen == null) return false   // aucune génération lisible : aucun effet
        if (vue == null) return plusRecente(octets, connecteT)
        return gen != vue
    }

    /** L'instant de l'attestation est-il postérieur à [connecteT] ? */
    fun plusRecente(octets: ByteArray?, connecteT: Long): Boolean {
        if (octets == null) return false
        val t = try { (JsonLite.objet(octets.toString(Charsets.UTF_8))?.get("") as? Number)?.toLong() } catch (e: Exception) { null }
        return t != null && t > connecteT
    }

    /** Ferme la session sur cet appareil : déconnexion (échec ignoré), puis effacement local.
     *  Renvoie toujours false. */
    fun fermerCetAppareil(
        auth: DriveAuth,
        effacerLocal: () -> Unit,
        journal: JournalSynchro = JournalSynchro.MUET,
    ): Boolean {
        try { auth.deconnecter() } catch (e: Throwable) { }
        effacerLocal()
        journal.etape("session-fermee")
        return false
    }
}
