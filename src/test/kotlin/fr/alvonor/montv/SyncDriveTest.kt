package fr.alvonor.montv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Synchro, partie Google : deux installations reliées au même compte par un code appareil
 * échangent un fichier par le Drive ; un code refusé et un lien révoqué sont des échecs nets.
 */
class SyncDriveTest {
    @Before fun serveurs() = StandIns.demarrer()

    private fun installation(): DriveAuth {
        val a = DriveAuth("client-essai", "secret-essai", SyncProuverProprietaireMemoire1())
        val code = a.demanderCode()
        StandIns.pageGoogle(code.codeUtilisateur, "lea@example.org", adresse = code.adresse)
        assertTrue(a.attendreAutorisation(code) is ResultatAttente.Autorise)
        return a
    }

    @Test fun deuxInstallationsPartagentLeDrive() {
        val a = installation(); val b = installation()
        assertEquals("lea@example.org", a.identite().email)
        assertEquals(a.identite().sub, b.identite().sub)
        val nom = "registre.tv-${System.nanoTime()}.json" // le Drive du stand-in garde ses fichiers d'une exécution à l'autre
        val octets = "registre du salon".toByteArray()
        assertEquals(ResultatEcriture.ENVOYE, DriveStore(DriveClient(a.google)).ecrire(nom, octets))
        assertArrayEquals(octets, DriveStore(DriveClient(b.google)).lire(nom))
        // Un lien révoqué ne donne plus d'accès ; l'autre installation garde le sien.
        assertTrue(a.revoquer())
        assertTrue(runCatching { a.jetonAcces() }.exceptionOrNull() is SyncErreur)
        assertNull(DriveStore(DriveClient(b.google)).lire("absent.json"))
    }

    @Test fun codeRefuse() {
        val a = DriveAuth("client-essai", "secret-essai", SyncProuverProprietaireMemoire1())
        val code = a.demanderCode()
        StandIns.pageGoogle(code.codeUtilisateur, "lea@example.org", "refuser", code.adresse)
        assertTrue(a.attendreAutorisation(code) is ResultatAttente.Refuse)
        assertFalse(a.connecte())
    }
}
