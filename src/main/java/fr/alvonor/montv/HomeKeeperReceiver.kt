package fr.alvonor.montv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Après un démarrage ou une mise à jour de l'app : ré-armer l'accessibilité.
class HomeKeeperReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Un démarrage peut être simulé par un Intent sans action portant simuler=demarrage
        val simule = i.action == null && i.getStringExtra("simuler") == "demarrage"
        if (i.action != Intent.ACTION_BOOT_COMPLETED &&
            i.action != Intent.ACTION_MY_PACKAGE_REPLACED && !simule
        ) return
        HomeKeeper.ensure(c)
        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED) MajIsoMoteur.relancerApresMaj(c)
        // Démarrage (réel ou simulé) : noter la demande puis lancer BootCover
        if (i.action == Intent.ACTION_BOOT_COMPLETED || simule) {
            DemarrageAuto.noterDemandeBoot(c)
            BootCover.start(c)
        }
    }
}
