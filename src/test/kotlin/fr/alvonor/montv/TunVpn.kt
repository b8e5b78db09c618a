package fr.alvonor.montv

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.InetAddress

/**
 * Stand-in, pour le démarrage (Demarrer), de l'interface tun qu'Android crée pour un VpnService.Builder : Robolectric
 * n'a pas d'ombre du Builder, dont les adresses en texte passent par une méthode de libcore absente de la JVM
 * (InetAddress.parseNumericAddress) et dont establish() demande le service VPN du système. Ici la JVM lit les adresses
 * et establish() rend le bout lecteur d'un tube : l'interface existe, aucun paquet du système n'y arrive.
 */
@Implements(VpnService.Builder::class)
class TunVpn {
    @RealObject private lateinit var reel: VpnService.Builder
    private var tube: Array<ParcelFileDescriptor>? = null

    @Implementation fun addAddress(adresse: String, prefixe: Int): VpnService.Builder = reel.addAddress(InetAddress.getByName(adresse), prefixe)
    @Implementation fun addRoute(adresse: String, prefixe: Int): VpnService.Builder = reel.addRoute(InetAddress.getByName(adresse), prefixe)
    @Implementation fun addDnsServer(adresse: String): VpnService.Builder = reel.addDnsServer(InetAddress.getByName(adresse))
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().also { tube = it }[0]
}
