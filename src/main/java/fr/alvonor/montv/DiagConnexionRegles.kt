package fr.alvonor.montv

/**
 * Analyse pure du diagnostic de connexion. On traverse la chaîne depuis internet et le WiFi
 * jusqu'à la liste IPTV, et on désigne la PREMIÈRE défaillance (la cause plus basse = la plus
 * probable), ce qui explique tout le reste. L'ordre des tests reflète cette hiérarchie.
 */
object DiagConnexionRegles {

    /** Au-dessous de ce débit (kbit/s), on considère internet (et donc le chargement) trop faible. */
    const val DEBIT_FAIBLE_KBITS = 3_000L
    /** Au-dessus de cette latence (ms), on considère la réponse lente. */
    const val REPONSE_LENTE_MS = 4_000L
    /** En dessous de ce signal WiFi (dBm), on considère le réseau local faible. */
    const val WIFI_FAIBLE_DBM = -75

    enum class Cause {
        /** Aucune connexion à internet (ni le site neutre, ni le secours ne répondent). */
        INTERNET,
        /** Connexion WiFi trop faible. */
        WIFI,
        /** Le DNS bloque le domaine de la liste IPTV. */
        DNS_BLOQUE,
        /** Le serveur IPTV refuse la connexion (identifiants refusés ou compte inactif). */
        IPTV_REFUS,
        /** Abonnement actif mais le plafond d'écrans simultanés est atteint (chaque lecture l'occupe). */
        IPTV_LIGNE_PLEINE,
        /** Le serveur IPTV ne répond pas (hors ligne ou port TCP fermé). */
        IPTV_INJOIGNABLE,
        /** Le dernier incident relevé est une fin de flux. */
        IPTV_FIN_FLUX,
        /** Internet fonctionne sans souci, mais l'appareil sature : mémoire faible ou surchauffe. */
        APPAREIL,
        /** Tout va bien : chaîne saine et lecture stable sur cet appareil. */
        TOUT_VA_BIEN,
        INCONNU
    }

    /** Mesures collectées par l'activité, à analyser. `null` = mesure impossible. */
    data class Mesures(
        val siteNeutreOk: Boolean?,
        val secoursOk: Boolean?,
        val reponseMs: Long?,
        val debitKbits: Long?,
        val wifi: Boolean,
        val wifiDbm: Int?,
        val dnsNeutreOk: Boolean?,
        val dnsListeOk: Boolean?,
        val tcpListeOk: Boolean?,
        val apiCode: Int?,
        val compteActif: Boolean?,
        /** Connexions utilisées sur l'abonnement. */
        val connexionsActives: Int?,
        /** Connexions maximum autorisées. */
        val connexionsMax: Int?,
        /** Une lecture est déjà en cours : elle occupe une des connexions actives. */
        val lectureEnCours: Boolean = false,
        /** Mémoire disponible très basse. */
        val memoireBasse: Boolean = false,
        /** L'appareil surchauffe. */
        val chauffe: Boolean = false,
        /** Dernier incident relevé : `refus`, `fin_flux`, autre valeur ou null. */
        val dernierIncident: String? = null
    )

    /**
     * Returns the first failing link in the fixed test order, so a lower cause always hides the
     * ones above it.
     */
    fun cause(m: Mesures): Cause {
        // 1) Ni le site neutre ni le secours ne répond → internet en cause (inconnu si rien n'a pu être mesuré).
        val tousInjoignables = m.siteNeutreOk != true && m.secoursOk != true
        if (tousInjoignables) {
            // A null probe counts as not reachable, so false plus null gives INTERNET; only two
            // nulls give INCONNU.
            return if (m.siteNeutreOk == null && m.secoursOk == null) Cause.INCONNU else Cause.INTERNET
        }

        // 2) Internet dispo mais internet instable/lent (latence ou débit) = le chargement souffre.
        val reseauLent = (m.reponseMs ?: 0L) > REPONSE_LENTE_MS ||
            (m.debitKbits != null && m.debitKbits in 1 until DEBIT_FAIBLE_KBITS)

        // 3) Signal WiFi faible → on le signale même si le débit semble tenir le coup.
        if (m.wifi && m.wifiDbm != null && m.wifiDbm != 0 && m.wifiDbm < WIFI_FAIBLE_DBM) return Cause.WIFI

        /**
         * Past the weak-signal check, a milder threshold applies. With a slow network, -70 dBm
         * gives WIFI and -60 dBm gives INTERNET.
         */
        if (reseauLent) {
            // Réseau médiocre sans être en panne : un WiFi moyen est nommé comme cause la plus
            // probable plutôt qu'un « internet » vague.
            return if (m.wifi && m.wifiDbm != null && m.wifiDbm < -67) Cause.WIFI else Cause.INTERNET
        }

        // 4) DNS qui bloque le domaine IPTV.
        if (m.dnsListeOk == false) return Cause.DNS_BLOQUE

        // 5) Serveur IPTV injoignable.
        if (m.tcpListeOk == false) return Cause.IPTV_INJOIGNABLE

        // 6) Serveur répond mais refuse (clés) ou compte inactif.
        if (m.apiCode != null && (m.apiCode == 401 || m.apiCode == 403 || m.apiCode == 512 || m.apiCode == 884)) return Cause.IPTV_REFUS
        /**
         * Codes 401, 403, 512 and 884 are tested first, so 512 stays a refusal even though it is
         * at least 500.
         */
        if (m.apiCode != null && (m.apiCode == 0 || m.apiCode >= 500)) return Cause.IPTV_INJOIGNABLE
        /**
         * Checked after the response codes, so an inactive account never hides an unreachable
         * server.
         */
        if (m.compteActif == false) return Cause.IPTV_REFUS

        // 7) Abonnement sain mais à la limite d'écrans. La lecture en cours compte parmi les
        //    connexions actives, d'où la marge « réelle » = actives moins sa propre lecture.
        val actives = m.connexionsActives
        val max = m.connexionsMax
        /**
         * A null or zero maximum skips the screen-limit test.
         */
        if (actives != null && max != null && max > 0) {
            // With 2 active, a max of 2 and a playback running, the margin is 1, so the line is
            // not full. Without playback it is 2, so the line is full.
            val marge = actives - (if (m.lectureEnCours) 1 else 0)
            if (marge >= max) return Cause.IPTV_LIGNE_PLEINE
        }

        // 8) Réseau OK, serveur OK : si la mémoire ou la chaleur saturent, c'est l'APPAREIL ;
        //    sinon le dernier incident relevé peut encore désigner un refus ou une fin de flux.
        val incident = m.dernierIncident.orEmpty()
        /**
         * Memory or heat wins over any recorded incident.
         */
        if (m.memoireBasse || m.chauffe) return Cause.APPAREIL

        /**
         * Null becomes an empty string, so it and any other value fall through with no cause.
         */
        when (incident) {
            "fin_flux" -> return Cause.IPTV_FIN_FLUX
            "refus" -> return Cause.IPTV_REFUS
        }

        /**
         * TOUT_VA_BIEN needs the neutral site itself to answer. A reply from only the backup gives
         * INCONNU.
         */
        return if (m.siteNeutreOk == true && m.tcpListeOk != false) Cause.TOUT_VA_BIEN else Cause.INCONNU
    }

    /** Résumé anonyme du diagnostic sur une ligne (jamais l'identifiant IPTV). */
    fun resume(m: Mesures, c: Cause): String = buildString {
        // "-" keeps an unmeasured probe apart from a failed one ("0").
        fun statut(o: Boolean?) = when (o) { true -> "1"; false -> "0"; else -> "-" }
        append("cause=").append(c.name.lowercase())
        append(" site=").append(statut(m.siteNeutreOk))
        append(" secours=").append(statut(m.secoursOk))
        // -1 marks a missing number in the summary.
        append(" reponse_ms=").append(m.reponseMs ?: -1)
        append(" debit_kbit_s=").append(m.debitKbits ?: -1)
        append(" wifi=").append(if (m.wifi) 1 else 0)
        // A missing signal is written as 0, like a zero reading.
        append(" wifi_dbm=").append(m.wifiDbm ?: 0)
        append(" dns_neutre=").append(statut(m.dnsNeutreOk))
        append(" dns_liste=").append(statut(m.dnsListeOk))
        append(" tcp_liste=").append(statut(m.tcpListeOk))
        append(" api=").append(m.apiCode ?: -1)
        append(" compte_actif=").append(statut(m.compteActif))
        append(" connexions=").append(m.connexionsActives ?: -1).append('/').append(m.connexionsMax ?: -1)
        append(" lecture=").append(if (m.lectureEnCours) 1 else 0)
        append(" memoire_basse=").append(if (m.memoireBasse) 1 else 0)
        append(" chauffe=").append(if (m.chauffe) 1 else 0)
        append(" incident=").append(m.dernierIncident ?: "-")
    }
}
