package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

// Activité d'accueil : relaie vers l'Accueil Google ou vers MonTV selon le mode.
// Si le relais n'est pas actif, ouvre les réglages d'accueil du système.
class HomeProxyActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        MajIsoRetour.verifier(this)
        if (!RegleHomeProxy.actif(Device.isTv(this), IsoMode.actif(this))) {
            try {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {}
            finish()
            return
        }
        if (IsoMode.porte(this)) {
            finish()
            return
        }
        // Mode Google : l'Accueil Google s'ouvre ; en cas d'échec, repli sur MonTV
        if (HomeMode.mode(this) == HomeMode.GOOGLE && HomeMode.openStock(this)) {
            finish()
            return
        }
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
