package fr.alvonor.montv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Règles de l'aide à distance : accord, masquage et refus, débit. */
class AideReglesTest {
    @Test fun accord() {
        // ACCEPTER après 5 s seulement, jamais sur une horloge revenue en arrière.
        assertFalse(AideWebRegles.accepterActif(10_000, 14_999))
        assertTrue(AideWebRegles.accepterActif(10_000, 15_000))
        assertFalse(AideWebRegles.accepterActif(10_000, 9_000))
        // Une demande vue une fois n'est pas redemandée ; une autre session ferme la locale.
        assertEquals(AideWebRegles.Suite.DEMANDER_ACCORD, AideWebRegles.suite("reclamee", 7, "attente", 0, 0))
        assertEquals(AideWebRegles.Suite.ATTENDRE, AideWebRegles.suite("reclamee", 7, "attente", 7, 0))
        assertEquals(AideWebRegles.Suite.FIN_SESSION, AideWebRegles.suite(null, 8, "accepte", 0, 7))
        assertEquals(AideWebRegles.Suite.FIN_SESSION, AideWebRegles.suite(null, 0, null, 0, 7))
        // Abandon : jamais pendant une capture, toujours au plafond, sinon selon l'accord affiché.
        assertFalse(AideWebRegles.demandeAAbandonner(0, 200_000, false, true, false))
        assertTrue(AideWebRegles.demandeAAbandonner(0, 150_000, true, false, true))
        assertFalse(AideWebRegles.demandeAAbandonner(0, 100_000, true, false, false))
        assertTrue(AideWebRegles.demandeAAbandonner(0, 1_000, false, false, false))
        assertFalse(AideWebRegles.captureLibre(false, true, false))
    }

    @Test fun masquageEtRefus() {
        // Écran sensible : seule la touche retour passe ; les actions ne sont pas des entrées.
        assertTrue(AideWebRegles.entreeRefusee("web", true, "clic", null))
        assertFalse(AideWebRegles.entreeRefusee("web", true, "touche", "retour"))
        assertFalse(AideWebRegles.entreeRefusee("web", true, "action", "guide"))
        assertFalse(AideWebRegles.entreeRefusee("admin", true, "clic", null))
        // Champ de mot de passe : ni chiffres ni saisie, mais la navigation passe.
        assertTrue(AideWebRegles.motDePasse(0x81))
        assertTrue(AideWebRegles.motDePasse(0x12))
        assertFalse(AideWebRegles.motDePasse(0x01))
        assertTrue(AideWebRegles.toucheRefusee("web", "5", true))
        assertFalse(AideWebRegles.toucheRefusee("web", "bas", true))
        assertTrue(AideWebRegles.saisieRefusee("web", true))
        // Texte seul : aucune entrée ; diag listé, débit 0 ou 1 en Int seulement.
        assertFalse(AideWebRegles.commandeAutorisee("web", "touche", "ok", texteSeul = true))
        assertTrue(AideWebRegles.commandeAutorisee("web", "diag", "reseau", listOf("debit"), 1, texteSeul = true))
        assertFalse(AideWebRegles.commandeAutorisee("web", "diag", "reseau", listOf("debit"), 1L))
        assertFalse(AideWebRegles.commandeAutorisee("web", "diag", "journaux"))
        assertFalse(AideWebRegles.commandeAutorisee("web", "saisie", null, longueurSaisie = 501))
        assertFalse(AideWebRegles.horsLbctvPermis("web", false))
        // Image en pause hors de l'appli ou sans focus, sauf appareil laissé visible.
        assertTrue(AideWebRegles.pauseImage("web", false, true, false))
        assertFalse(AideWebRegles.pauseImage("web", true, false, false))
        assertTrue(AideWebRegles.pauseEffective(false, 1_000, 1_200))
        assertFalse(AideWebRegles.pauseEffective(false, 1_000, 1_300))
        // Capture du contrôle complet : le web est refusé d'emblée, puis l'ordre des motifs.
        assertEquals("refusee_web", PemRegles.refusCapture(true, false, 35, false, false))
        assertEquals("voyant_absent", PemRegles.refusCapture(false, true, 35, true, false))
        assertNull(PemRegles.refusCapture(false, true, 35, true, true))
        // Masquage des textes envoyés à l'aidant (EcranDistantService.masquer).
        assertEquals("<url> user=*** <ip>",
            PemTrace.nettoyer("http://x.example/live/a/b/1.ts user=léa 10.0.0.2:80"))
    }

    @Test fun debit() {
        assertEquals(PemRegles.REDUIT, PemRegles.profil(1024, false))
        assertEquals(PemRegles.REDUIT, PemRegles.profil(4096, true))
        assertEquals(PemRegles.NORMAL, PemRegles.profil(0, false))
        assertEquals(960 to 528, PemRegles.dimensions(1920, 1080, PemRegles.REDUIT))
        assertTrue(PemRegles.niveau31Respecte(1280, 720, 30))
        assertFalse(PemRegles.niveau31Respecte(1280, 736, 30))
        // Allègement après deux mesures chargées, retour après 30 s de calme.
        val c = PemCharge()
        assertEquals(PemCharge.Transition.AUCUNE, c.mesurer(0, PemRegles.palier(3001, false, 0, 0)))
        assertEquals(PemCharge.Transition.ALLEGER, c.mesurer(1_000, PemRegles.palier(0, false, 2, 0)))
        assertEquals(PemCharge.Transition.AUCUNE, c.mesurer(20_000, PemRegles.palier(0, false, 0, 0)))
        assertEquals(PemCharge.Transition.RETABLIR, c.mesurer(31_000, false))
        // File d'envoi : une image non clé attend la prochaine clé, qui part après sa config.
        val f = PemFileEnvoi(1_000_000)
        f.vider()
        assertFalse(f.ajouterImage(false, byteArrayOf(3), ByteArray(10)))
        assertTrue(f.ajouterImage(true, byteArrayOf(2), ByteArray(10), byteArrayOf(1), ByteArray(4)))
        f.ajouterTexte("prio", true)
        assertEquals("prio", f.prochaine(0)?.texte)
        assertTrue(f.prochaine(0)!!.config)
    }
}
