package fr.alvonor.montv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Règles sur lesquelles repose la synchro entre appareils : fusion, phrase, adoption, révocation. */
class SyncReglesTest {
    private val maintenant = System.currentTimeMillis()

    @Test fun fusionLeDernierAvisGagneEtLePerduEstNote() {
        val local = EtatSync(dev = "tv", profil = "p1", avis = mapOf("VOD:1" to AvisSync(1, maintenant - 60_000, "tv")))
        val distant = EtatSync(dev = "tel", profil = "p1", avis = mapOf("VOD:1" to AvisSync(-1, maintenant - 1_000, "tel"),
            "VOD:2" to AvisSync(1, maintenant - 2_000, "tel")))
        val autreProfil = EtatSync(dev = "tab", profil = "p2", avis = mapOf("VOD:3" to AvisSync(1, maintenant, "tab")))
        val r = Merge.merge(local, listOf(distant, autreProfil), maintenant)
        assertEquals(-1, r.etat.avis["VOD:1"]!!.v)
        assertEquals(1, r.etat.avis["VOD:2"]!!.v)
        assertNull(r.etat.avis["VOD:3"])
        assertEquals(1, r.ignores)
        assertTrue(r.change)
        // L'avis de cet appareil perdu à la fusion reste proposé au rétablissement.
        val miens = Merge.perdusLocaux(r.perdus, local, "tv")
        assertEquals(listOf("VOD:1"), miens.map { it.cle })
    }

    @Test fun heureFausseSousLePlancherOuParLeCertificat() {
        val septembre2026 = 1_788_220_800_000L
        assertFalse(ReglesReseau.heureFausse(javax.net.ssl.SSLHandshakeException("poignée refusée"), septembre2026))
        assertTrue(ReglesReseau.heureFausse(javax.net.ssl.SSLException(java.security.cert.CertificateExpiredException()), septembre2026))
        assertTrue(ReglesReseau.heureFausse(javax.net.ssl.SSLHandshakeException("poignée refusée"), 0L))
    }

    @Test fun phraseFausseOuAbsente() {
        val sel = SyncCrypto.selAleatoire()
        val cle = SyncCrypto.deriver("une phrase solide", sel, 1000)
        val etat = mapOf("R:sources" to SyncFoyer.Ent(maintenant, "tv", SyncFoyer.typeTexte("[]")))
        val noeud = SyncFoyer.versNoeud(etat, maintenant, "tv", cle)
        val lu = SyncFoyer.lireNoeud(noeud, cle, maintenant + 1000)
        assertTrue(lu is SyncFoyer.Lu.Etat && lu.chiffre && lu.etat.keys == etat.keys)
        val fausse = SyncCrypto.deriver("une autre phrase", sel, 1000)
        assertTrue(SyncFoyer.lireNoeud(noeud, fausse, maintenant + 1000) is SyncFoyer.Lu.CleFausse)
        assertTrue(SyncFoyer.lireNoeud(noeud, null, maintenant + 1000) is SyncFoyer.Lu.PhraseRequise)
        assertTrue(SyncCrypto.verifier(cle, SyncCrypto.creerVerif(cle)))
        assertFalse(SyncCrypto.verifier(fausse, SyncCrypto.creerVerif(cle)))
    }

    @Test fun adoptionRemplaceLeProfilLieOuRienNeChange() {
        val lie = SyncRegistre.Entree("salon", "Salon", 0, false, 0, 0L)
        val cible = SyncRegistre.Entree("marie", "Marie", 2, false, 0, 0L)
        val r = ReferenceSynchro.remplacer(listOf(lie), "salon", cible, "salon", maintenant)!!
        assertEquals("marie", r.actif)
        assertEquals(maintenant, r.registre.first { it.id == "salon" }.sup)
        assertTrue(ReferenceSynchro.recuperable(maintenant, maintenant + 1000))
        // Un profil enfant n'est jamais remplacé.
        assertNull(ReferenceSynchro.remplacer(listOf(lie.copy(enfant = true)), "salon", cible, "salon", maintenant))
        // Sans copie de sécurité rien ne bouge ; un remplacement raté est défait.
        val fait = ArrayList<String>()
        fun etapes(sauve: Boolean, ok: Boolean) = ReferenceSynchro.Etapes({ sauve }, { fait += "preparer" }, { ok },
            { fait += "annuler" }, { fait += "memoriser" })
        assertEquals("sauvegarde-impossible", ReferenceSynchro.executer(etapes(false, true)))
        assertTrue(fait.isEmpty())
        assertEquals("remplacement-impossible", ReferenceSynchro.executer(etapes(true, false)))
        assertEquals(listOf("preparer", "annuler"), fait)
    }

    @Test fun revocationParGenerationVue() {
        val attestation = JsonLite.ecrire(mapOf("" to "gen-2")).toByteArray()
        assertTrue(RevocationTotale.revoquee(attestation, "gen-1", 0L))
        assertFalse(RevocationTotale.revoquee(attestation, "gen-2", 0L))
        assertFalse(RevocationTotale.revoquee(null, "gen-1", 0L))
    }
}
