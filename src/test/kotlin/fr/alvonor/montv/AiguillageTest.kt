package fr.alvonor.montv

import fr.alvonor.montv.PremierLancement.Etat
import fr.alvonor.montv.PremierLancement.Faits
import fr.alvonor.montv.PremierLancement.Plateforme
import fr.alvonor.montv.PremierLancement.Rappel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Règles sur lesquelles reposent PremierAiguillage.aiguiller (l'écran ouvert par l'accueil à chaque
// démarrage) et la carte de rappel de l'accueil (carteRappelDue).
class AiguillageTest {
    @Test
    fun lAiguillageChoisitLEcranDuParcours() {
        // Compte local, liste, contenu et goûts faits : l'accueil s'installe.
        val pret = Faits(compte = PremierLancement.COMPTE_LOCAL, listeLocale = true, contenuFait = true, goutsFait = true)
        val cas = listOf(
            Faits() to Etat.COMPTE,
            Faits(avertOuvert = true) to Etat.COMPTE_AVERT,
            Faits(plateforme = Plateforme.ISO, systemeAFaire = true) to Etat.SYSTEME,
            Faits(connecte = true, aConfirmer = true) to Etat.IDENTITE,
            Faits(connecte = true, aConfirmer = true, idVue = true) to Etat.LIAISON,
            Faits(connecte = true, recep = "due") to Etat.RECEPTION,
            Faits(connecte = true, aConfirmer = true, liaisonReportee = true) to Etat.ATTENTE,
            Faits(compte = PremierLancement.COMPTE_LOCAL) to Etat.LISTE,
            Faits(compte = PremierLancement.COMPTE_LOCAL, listeReportee = true) to Etat.PRET_SANS_LISTE,
            // Un enfant ne passe ni par le compte ni par la liste.
            Faits(enfant = true) to Etat.PRET_SANS_LISTE,
            // Disjoncteur : tout le parcours est sauté.
            Faits(suspendu = true) to Etat.PRET_SANS_LISTE,
            pret.copy(suspendu = true, contenuFait = false) to Etat.PRET,
            pret.copy(demandeQui = true) to Etat.QUI,
            pret.copy(verrouRequis = true) to Etat.CODE_PROFIL,
            pret.copy(plateforme = Plateforme.TV, enLong = true) to Etat.ACCUEIL_TV,
            pret.copy(contenuFait = false) to Etat.CONTENU,
            pret.copy(goutsFait = false) to Etat.GOUTS,
            // Un écran de contenu en échec n'est pas rouvert en boucle.
            pret.copy(contenuFait = false, reportMemoire = true) to Etat.PRET,
            pret to Etat.PRET,
        )
        for ((f, attendu) in cas) assertEquals(f.toString(), attendu, PremierLancement.evaluer(f))
        // Seuls les états prêts laissent l'accueil s'installer sans compter dans le disjoncteur.
        assertFalse(Etat.PRET.duParcours || Etat.PRET_SANS_LISTE.duParcours)
        assertTrue(Etat.CONTENU.duParcours)
    }

    @Test
    fun laCarteDeRappelAttendSonDelaiEtUnRetourALAccueil() {
        val compte = PremierLancement.COMPTE_PLUS_TARD
        val r = Rappel(1, 1_000L)
        val du = 1_000L + PremierLancement.DELAIS_RAPPEL[1]
        fun rappel(r: Rappel?, t: Long, retour: Boolean = true, connecte: Boolean = false, enfant: Boolean = false) =
            PremierLancement.rappelDu(compte, connecte, r, t, retour, true, enfant, false)
        assertTrue(rappel(r, du))
        assertFalse(rappel(r, du - 1))
        assertFalse(rappel(r, du, retour = false))
        assertFalse(rappel(r, du, connecte = true))
        assertFalse(rappel(r, du, enfant = true))
        assertFalse(rappel(Rappel(PremierLancement.RAPPEL_MAX, 0L), Long.MAX_VALUE))
        assertFalse(rappel(null, du))
        // Un compte déjà choisi (Google) n'a pas de carte.
        assertFalse(PremierLancement.rappelDu(null, false, r, du, true, true, false, false))
    }
}
