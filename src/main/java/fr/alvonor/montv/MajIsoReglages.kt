/*
 * Builds the update submenu as a list of GtvEntry items and shows it with GtvMenu. The mode and
 * the last check time are read from MajIsoEtat, and the version names come from Updater. Picking a
 * mode saves it and rebuilds the menu. A manual check runs MajIsoMoteur.declencher and passes its
 * result, on the UI thread, to annoncer. annoncer turns each result into a toast, or into the
 * proposer dialog whose button starts the update.
 */
package fr.alvonor.montv

import android.app.Activity
import android.content.Context

/**
 * Le sous-menu de la MàJ isolée : choix du mode, vérification manuelle et informations de
 * version.
 */
object MajIsoReglages {

    /**
     * The active entry gets two spaces and a check mark after its label.
     */
    private fun coche(texte: String, actif: Boolean): String = if (actif) "$texte  ✓" else texte

    /**
     * Both when expressions cover every Mode without else, so adding a mode requires a label and a
     * help string here.
     */
    private fun libelle(mode: MajIsoRegles.Mode) = when (mode) {
        MajIsoRegles.Mode.AUTO -> R.string.maj_mode_auto
        MajIsoRegles.Mode.PREVENIR -> R.string.maj_mode_prevenir
        MajIsoRegles.Mode.JAMAIS -> R.string.maj_mode_jamais
    }

    private fun aide(mode: MajIsoRegles.Mode) = when (mode) {
        MajIsoRegles.Mode.AUTO -> R.string.maj_mode_auto_desc
        MajIsoRegles.Mode.PREVENIR -> R.string.maj_mode_prevenir_desc
        MajIsoRegles.Mode.JAMAIS -> R.string.maj_mode_jamais_desc
    }

    /** Résumé : mode choisi, version installée et, le cas échéant, version disponible. */
    fun resume(activity: Activity): String {
        val ctx: Context = activity
        // When Updater reports a pending version, the summary also names that version.
        val pending = Updater.pending(ctx)
        val mode = s(ctx, libelle(MajIsoEtat(ctx).mode))
        return if (pending != null) {
            s(ctx, R.string.maj_resume_dispo, mode, pending.name, Updater.installedName(ctx))
        } else {
            s(ctx, R.string.maj_resume, mode, Updater.installedName(ctx))
        }
    }

    fun menu(activity: Activity, retour: () -> Unit) {
        val ctx: Context = activity
        val etat = MajIsoEtat(ctx)
        val entries = ArrayList<GtvEntry>()

        entries.add(GtvEntry.section(s(ctx, R.string.maj_section_mode)))
        // One entry for each Mode, in declaration order.
        for (mode in MajIsoRegles.Mode.values()) {
            entries.add(GtvEntry(
                coche(s(ctx, libelle(mode)), etat.mode == mode),
                s(ctx, aide(mode)),
                null,
                {
                    // The new mode is saved to preferences at once, before the toast.
                    etat.mode = mode
                    Actions.toast(activity, s(activity,
                        R.string.maj_toast_mode, s(activity, libelle(mode))))
                    // Only AUTO starts a check right away, with cause DEMARRAGE. PREVENIR and
                    // JAMAIS just save the choice.
                    if (mode == MajIsoRegles.Mode.AUTO) {
                        MajIsoMoteur.declencher(activity, MajIsoRegles.Cause.DEMARRAGE)
                    }
                    // The menu is rebuilt by calling itself, so the check mark moves to the new
                    // mode. The same retour is passed along.
                    menu(activity, retour)
                },
            ))
        }

        entries.add(GtvEntry.section(s(ctx, R.string.maj_section_version)))
        entries.add(GtvEntry(
            s(ctx, R.string.maj_verifier),
            s(ctx, R.string.maj_verifier_desc),
            null,
            { verifierMaintenant(activity) },
        ))
        entries.add(GtvEntry.info(
            s(ctx, R.string.maj_version_actuelle, Updater.installedName(ctx)), null))
        // A value of 0 means no check has been recorded, which selects the "never checked" line.
        val verifLe = etat.derniereVerif
        // The first configured locale formats both the date and the time.
        val locale = activity.resources.configuration.locales[0]
        val ligneVerif = if (verifLe > 0L) s(ctx, R.string.maj_derniere_verif,
            "${Fmt.date(verifLe, locale)} ${Fmt.heure(verifLe, locale)}")
        else s(ctx, R.string.maj_jamais_verifie)
        entries.add(GtvEntry.info(ligneVerif, null))
        entries.add(GtvEntry.info(s(ctx, R.string.maj_canal), null))

        GtvMenu.show(activity, s(ctx, R.string.accueil_maj_titre),
            s(ctx, R.string.maj_aide), entries, retour)
    }

    /** Vérification manuelle ; le résultat est annoncé quand elle se termine. */
    fun verifierMaintenant(activity: Activity) {
        val ctx: Context = activity
        Actions.toast(activity, s(ctx, R.string.maj_toast_verification))
        // The callback may come off the main thread, so the result is handed back through
        // runOnUiThread.
        MajIsoMoteur.declencher(ctx, MajIsoRegles.Cause.MANUEL, false) { res ->
            activity.runOnUiThread {
                // Nothing is shown if the activity is closing by the time the check ends.
                if (activity.isFinishing) return@runOnUiThread
                annoncer(activity, res)
            }
        }
    }

    /** Annonce le résultat [res] à l'utilisateur. */
    fun annoncer(activity: Activity, res: MajIsoMoteur.Resultat) {
        val ctx: Context = activity
        // Any result not listed below falls to else and shows the "up to date" toast.
        when (res) {
            // DISPONIBLE with no pending info from Updater also ends in the "up to date" toast.
            MajIsoMoteur.Resultat.DISPONIBLE -> {
                val info = Updater.pending(activity)
                if (info != null) proposer(activity, info)
                else Actions.toast(activity,
                    s(ctx, R.string.maj_toast_a_jour, Updater.installedName(ctx)))
            }
            MajIsoMoteur.Resultat.INJOIGNABLE -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_injoignable))
            MajIsoMoteur.Resultat.PAS_RESEAU -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_pas_reseau))
            MajIsoMoteur.Resultat.REPORTE_LECTURE -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_reporte_lecture))
            MajIsoMoteur.Resultat.ESPACE -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_espace))
            MajIsoMoteur.Resultat.INSTALLATION_LANCEE -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_installation))
            MajIsoMoteur.Resultat.OCCUPE -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_en_cours))
            MajIsoMoteur.Resultat.ECHEC -> Actions.toast(activity,
                s(ctx, R.string.maj_toast_echec_generique))
            else -> Actions.toast(activity, s(ctx, R.string.maj_toast_a_jour,
                Updater.installedName(ctx)))
        }
    }

    /** La boîte proposant l'installation de [info]. */
    fun proposer(activity: Activity, info: Updater.Info) {
        val ctx: Context = activity
        // Bytes are converted to MiB with no decimals. For example, 15728640 bytes gives "15".
        val taille = "%.0f".format(info.size / 1048576.0)
        // Blank parts are dropped, so empty notes leave only the offer text, and the remaining
        // parts are joined with a blank line.
        val corps = listOf(s(ctx, R.string.maj_proposition, info.name,
            Updater.installedName(ctx), taille), info.notes).filter { it.isNotBlank() }
            .joinToString("\n\n")
        // The positive button starts the update at once through mettreAJourMaintenant. The
        // negative button has no listener and only closes the dialog.
        AlertMolette(ctx, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(s(ctx, R.string.accueil_maj_titre))
            .setMessage(corps)
            .setPositiveButton(s(ctx, R.string.maj_installer)) { _, _ ->
                MajIsoMoteur.mettreAJourMaintenant(activity)
            }
            .setNegativeButton(s(ctx, R.string.commun_plus_tard), null)
            .show()
    }
}
