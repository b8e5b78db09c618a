package fr.alvonor.montv

/**
 * Règles pures du matériel : libellés stables, lecture de sorties texte et
 * nettoyage des champs lus.
 *
 * Exactitude avant confort : ce qui ressemble à une vraie adresse MAC est
 * masqué, qu'on y tienne ou non.
 */
object MaterielRegles {

    const val TAILLE_MAX: Int = 60_000

    /** Longueur maximale retenue d'un champ lu. */
    const val MAX_TEXTE: Int = 80

    /** Type de périphérique audio → libellé stable de l'UI. */
    fun typeAudio(t: Int): String = when (t) {
        0 -> "inconnu"
        1 -> "ecouteur_integre"
        2 -> "haut_parleur"
        3 -> "casque_filaire_micro"
        4 -> "casque_filaire"
        5 -> "ligne_analogique"
        6 -> "ligne_numerique"
        7 -> "bluetooth_sco"
        8 -> "bluetooth_a2dp"
        9 -> ""
        10 -> ""
        11 -> "usb"
        12 -> "usb_accessoire"
        13 -> "dock"
        14 -> ""
        15 -> "micro_integre"
        16 -> "fm_tuner"
        17 -> "tv_tuner"
        18 -> "telephonie"
        19 -> ""
        20 -> ""
        21 -> "bus"
        22 -> "usb_casque"
        23 -> "aide_auditive"
        24 -> "haut_parleur_securite"
        25 -> "sous_mix_distant"
        26 -> "ble_casque"
        27 -> "ble_enceinte"
        29 -> ""
        30 -> "ble_diffusion"
        else -> "type_$t"
    }

    /** Classe de périphérique USB → libellé. */
    fun classeUsb(c: Int): String = when (c) {
        0 -> "par_interface"
        1 -> "audio"
        2 -> "communication"
        3 -> ""
        5 -> "physique"
        6 -> "image"
        7 -> "imprimante"
        8 -> "stockage"
        9 -> ""
        10 -> "donnees_cdc"
        11 -> "carte_a_puce"
        13 -> "securite_contenu"
        14 -> "video"
        15 -> "sante"
        16 -> "audio_video"
        220 -> "diagnostic"
        224 -> ""
        239 -> "divers"
        254 -> "application"
        255 -> "specifique"
        else -> "classe_$c"
    }

    /** Classe Bluetooth majeure → libellé. */
    fun classeBluetooth(major: Int): String = when (major) {
        0 -> "divers"
        256 -> "ordinateur"
        512 -> "telephone"
        768 -> "reseau"
        1024 -> "audio_video"
        1280 -> "peripherique_saisie"
        1536 -> "imagerie"
        1792 -> "portable"
        2048 -> "jouet"
        2304 -> "sante"
        7936 -> "non_classe"
        else -> "classe_$major"
    }

    /** État Bluetooth → libellé. */
    fun etatBluetooth(e: Int): String = when (e) {
        10 -> "eteint"
        11 -> "allumage"
        12 -> "allume"
        13 -> "extinction"
        else -> "etat_$e"
    }

    /** État Wi-Fi → libellé. */
    fun etatWifi(e: Int): String = when (e) {
        0 -> "extinction"
        1 -> "eteint"
        2 -> "allumage"
        3 -> "allume"
        else -> "inconnu"
    }

    /** Type de flux audio → libellé de profil. */
    fun nomFlux(f: Int): String = when (f) {
        0 -> "appel"
        1 -> "systeme"
        2 -> "sonnerie"
        3 -> "media"
        4 -> "alarme"
        5 -> "notification"
        else -> "flux_$f"
    }

    /** Orientation d'une caméra → libellé. */
    fun faceCamera(f: Int?): String = when (f) {
        0 -> "avant"
        1 -> "arriere"
        2 -> "externe"
        else -> "inconnue"
    }

    /** Niveau en % (-1 si echelle nulle ou négative, ou niveau négatif). */
    fun pourcent(niveau: Int, echelle: Int): Int =
        if (echelle > 0 && niveau >= 0) (niveau * 100 / echelle).coerceIn(0, 100) else -1

    /** Au plus `n` lignes non vides, chacune nettoyée. */
    fun lignes(texte: String, n: Int, max: Int = MAX_TEXTE): List<String> =
        texte.split(*charArrayOf()).map { nettoyer(it, max) }.filter { it.isNotEmpty() }.take(n)

    /** Vrai si [nom] contient le motif cherché, casse ignorée. */
    fun estHdmi(nom: String): Boolean = nom.contains("", ignoreCase = true)

    /** État d'un port matériel : seul « connected » allume. */
    fun branche(statut: String): Boolean = statut.trim().equals("connected", ignoreCase = true)

    /**
     * Lit les lignes « index [id] nom » en cartes, au plus [max]. Entre l'index
     * et le crochet ouvrant, seuls des blancs sont admis.
     */
    fun parseCartes(texte: String, max: Int = 16): List<Carte> {
        val out = mutableListOf<Carte>()
        for (ligne in texte.split(*charArrayOf())) {
            val l = ligne.trim()
            if (l.isEmpty() || !l[0].isDigit()) continue
            // index — [token] — reste
            var i = 0
            while (i < l.length && l[i].isDigit()) i++
            val index = l.substring(0, i).toIntOrNull() ?: continue
            val deb = l.indexOf('[', i)
            val fin = if (deb >= 0) l.indexOf(']', deb + 1) else -1
            if (deb < 0 || fin < 0) continue
            if (!l.substring(i, deb).isBlank()) continue
            val token = l.substring(deb + 1, fin).trim()
            val reste = l.substring(fin + 1).trimStart(*charArrayOf())
            out += Carte(index, nettoyer(token, 40), nettoyer(reste, MAX_TEXTE))
            if (out.size >= max) break
        }
        return out
    }

    /** Carte lue : index, identifiant et nom. */
    class Carte(val index: Int, val id: String, val nom: String)

    /**
     * Relève les champs Codec, Vendor Id, Subsystem Id et Address de lignes
     * « clé: valeur », la première occurrence de chacun.
     */
    fun parseCodec(texte: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (ligne in texte.split(*charArrayOf())) {
            val i = ligne.indexOf(':')
            if (i <= 0) continue
            val cle = ligne.substring(0, i).trim()
            if (cle == "Codec" || cle == "Vendor Id" || cle == "Subsystem Id" || cle == "Address") {
                if (!out.containsKey(cle)) out[cle] = nettoyer(ligne.substring(i + 1), 60)
            }
            if (out.size >= 4) break
        }
        return out
    }

    /**
     * Nettoie un champ lu : contrôles remplacés par des espaces, adresses MAC
     * masquées, blancs de bord retirés, troncature à [max].
     */
    fun nettoyer(s: String?, max: Int = MAX_TEXTE): String {
        if (s == null) return ""
        val masque = masquerMac(s)
        val net = masque.map { if (it.code < 0x20 || it.code == 0x7f) ' ' else it }.joinToString("")
        val coupe = net.trim()
        return if (coupe.length > max) coupe.substring(0, max) else coupe
    }

    /** Rend un int 16 bits en quatre hex minuscules (6 → "0006"). */
    fun hex4(v: Int): String = Integer.toString(v and 0xFFFF, 16).padStart(4, '0')

    /**
     * Masque les trois derniers octets de chaque adresse MAC
     * (xx:xx:xx:xx:xx:xx, séparateur ':' ou '-', le même partout).
     */
    fun masquerMac(s: String): String {
        // longueur d'une adresse MAC écrite
        val n = 17
        if (s.length < n) return s
        val car = StringBuilder(s)
        var i = 0
        while (i + n <= car.length) {
            if (estMac(car, i)) {
                // masquer les chiffres à partir du 4e groupe, séparateurs gardés
                var k = i + 9 // début du quatrième groupe
                while (k < i + n) {
                    if (car[k] != ':' && car[k] != '-') car.setCharAt(k, 'x')
                    k++
                }
                i += n // saut de l'adresse déjà traitée
            } else {
                i++
            }
        }
        return car.toString()
    }

    private fun estMac(car: CharSequence, i: Int): Boolean {
        if (i + 17 > car.length) return false
        val sep = car[i + 2] // séparateur = 3e caractère
        if (sep != ':' && sep != '-') return false
        var k = 0
        while (k < 17) {
            val c = car[i + k]
            if (k % 3 == 2) {
                if (c != sep) return false // même séparateur sur tout
            } else {
                if (!hex(c)) return false
            }
            k++
        }
        return true
    }

    private fun hex(c: Char): Boolean = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
}
