package fr.alvonor.montv

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Agrège les coupures de lecture et les analyses de fond refusées en rapports
 * bornés, prêts à envoyer, sous un plafond quotidien de rapports.
 *
 * Une coupure (cle) ouvre une fenêtre de [FENETRE_MS] qui cumule ses
 * répétitions et ses reprises ; à l'échéance, UN SEUL rapport agrégé est émis.
 */
class RemonteeCoupures(
  // Injection du temps et du stockage (persistant ou en mémoire pour les tests).
  private val stock: Stockage,
  private val horloge: () -> Long = { System.currentTimeMillis() },
  private val fenetreMs: Long = FENETRE_MS,
  private val sondeFenetreMs: Long = SONDE_FENETRE_MS,
  private val plafondJour: Int = PLAFOND_JOUR,
) {
  class Coupure(
    val cle: String,
    val contenu: String,
    val cause: String,
    val decision: String,
    val source: String,
    val ligneMax: Int = -1,
    val ligneComptee: Int = -1,
    val fantomes: Int = -1,
    val locaux: Int = -1,
    val connexionS: Long = -1,
    val positionMin: Int = -1,
    val mode: String = "",
    val decodeur: String = "",
    val reseau: String = "",
    // Nom de la chaîne en direct.
    val chaine: String = "",
    // Diagnostics du lecteur, filtrés par lecturePermise avant l'envoi.
    val lecture: Map<String, Any> = emptyMap(),
    // Motif de l'interruption définitive, choisi par une liste fermée. Vide
    // hors du verdict arrêt.
    val raison: String = "",
  )

  /** Un rapport AGRÉGÉ, prêt à envoyer. */
  class Rapport(
    val nature: String,
    val champs: Map<String, Any>,
    // Résumé lisible, absent du JSON.
    val resume: String,
  ) {
    fun json(): String = jsonDe(champs)

    // Sérialisation minimale : seules les valeurs texte sont échappées.
    @Suppress("UNCHECKED_CAST")
    private fun jsonDe(m: Map<String, Any>): String =
      m.entries.joinToString(",", "{", "}") { (cle, v) ->
        "\"$cle\":" + when (v) {
          is String -> "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
          is Map<*, *> -> jsonDe(v as Map<String, Any>)
          else -> v.toString()
        }
      }
  }

  /** Une analyse de fond (sonde/aperçu) refusée par la règle de la ligne. Compteur pur. */
  class SondeRefus(
    val usage: String,
    val etat: String,
    val ligneMax: Int = -1,
    val ligneComptee: Int = -1,
  )

  interface Stockage {
    fun lire(cle: String): Long
    fun ecrire(cle: String, valeur: Long)
  }

  private class Fenetre(val cle: String, val debut: Long, first: Coupure) {
    var dernier: Coupure = first
    var dernierAt: Long = debut
    var etendueS: Long = 0
    var nb = 1
    // Dernière coupure comptée et sa source, pour fusionner la même coupure
    // vue par l'autre source.
    var compteeAt: Long = debut
    var compteeSource: String = first.source.trim().lowercase(Locale.ROOT)
    val causes = HashMap<String, Int>()
    val decisions = HashMap<String, Int>()
    var sauts = 0
    var reprises = 0
    var fusionFaite = false
    var pire: String = ""
    var raison: String = ""
  }

  // Agrégat de l'UNIQUE fenêtre d'analyses de fond refusées, fermée à SONDE_FENETRE_MS.
  private class FenetreSonde(val debut: Long) {
    var refusees = 0
    val etats = HashMap<String, Int>()
    val usages = LinkedHashSet<String>()
    var max = -1
    var comptee = -1
  }

  private var sondes: FenetreSonde? = null
  private val fenetres = LinkedHashMap<String, Fenetre>()
  private var memNb = -1L
  private var memAt = -1L
  private var memSonde = -1L

  /**
   * Enregistre une coupure ; renvoie les rapports AGRÉGÉS des fenêtres échues.
   * Même coupure : cumule silencieusement tant que sa fenêtre est ouverte.
   *
   * @param c la coupure vécue
   * @return liste de rapports agrégés prêts
   */
  @Synchronized
  fun coupure(c: Coupure): List<Rapport> =
    coupureInterne(c).also { memoriser() }

  private fun coupureInterne(coupure: Coupure): List<Rapport> {
    val now = horloge()
    val res = ArrayList<Rapport>()
    // Les fenêtres échues remontent d'abord.
    res.addAll(echeancesInterne(now))

    val cle = coupure.cle
    val w = fenetres[cle]
    val decision = code(coupure.decision, DECISIONS, "transparente")
    val source = code(coupure.source, SOURCES, "lecteur")

    when {
      // This is checked before the missing-window case, so a skip never opens a window. It is not
      // added to the decision counts, only to sauts.
      decision == "saut" -> {
        // Un saut demandé n'ouvre pas de fenêtre ; il n'est compté que dans
        // celle déjà ouverte.
        if (w != null) w.sauts++
      }
      w == null -> {
        // The map keeps insertion order and an open key is never re-inserted, so the first key is
        // the oldest window. It is closed early, and its report goes out with this call's results.
        if (fenetres.size >= MAX_FENETRES) fenetres.keys.firstOrNull()?.let { fermerUne(it, res) }
        fenetres[cle] = Fenetre(cle, now, coupure)
        compter(fenetres[cle]!!, code(coupure.cause, CAUSES, "inconnue"), decision)
        if (decision == "arret") fenetres[cle]!!.raison = code(coupure.raison, RAISONS_ARRET, "autre")
      }
      else -> {
        // La même coupure vue par l'autre source dans les 20 s est fusionnée
        // une fois : seule la pire décision est retenue, sans nouveau compte.
        if (
          code(w.compteeSource, SOURCES, "lecteur") != source &&
          !w.fusionFaite &&
          now - w.compteeAt < MEME_COUPURE_MS
        ) {
          // Only a strictly more severe decision replaces pire. A merged "transparente" never
          // overrides "une-reprise".
          if (gravite(decision) > gravite(w.pire)) w.pire = decision
          if (decision == "arret") w.raison = code(coupure.raison, RAISONS_ARRET, "autre")
          w.fusionFaite = true
          w.dernier = coupure
          w.dernierAt = now
          return res
        }
        // nb includes the cut that opened the window, so three counted sightings give nb = 3.
        w.nb++
        compter(w, code(coupure.cause, CAUSES, "inconnue"), decision)
        if (decision == "arret") w.raison = code(coupure.raison, RAISONS_ARRET, "autre")
        w.compteeAt = now
        w.compteeSource = source
        // Re-arms the merge for the next sighting from the other source.
        w.fusionFaite = false
        w.dernier = coupure
        w.dernierAt = now
      }
    }
    return res
  }

  private fun compter(w: Fenetre, cause: String, decision: String) {
    w.causes[cause] = (w.causes[cause] ?: 0) + 1
    w.decisions[decision] = (w.decisions[decision] ?: 0) + 1
    // gravite("") and gravite("transparente") are both 0, so the empty test lets the first
    // decision set pire even at equal severity.
    if (gravite(decision) > gravite(w.pire) || w.pire.isEmpty()) w.pire = decision
  }

  /**
   * Une reprise a été lancée pour cette coupure : la compte dans son agrégat.
   */
  @Synchronized
  fun reprise(cle: String) {
    // A retry for a closed or unknown key is dropped. The count is not persisted here, because
    // memoriser is not called.
    fenetres[cle]?.let { it.reprises++ }
  }

  /**
   * Le fournisseur a refusé une analyse de fond : agrège un compteur + l'état de la ligne, puis
   * renvoie les rapports échus. Une seule fenêtre (cf. [SONDE_FENETRE_MS]) avec UN rapport agrégé à
   * l'échéance.
   *
   * @param s le refus agrégé
   * @return rapports échus remontés au passage
   */
  @Synchronized
  fun sondeRefusee(s: SondeRefus): List<Rapport> = sondeRefuseeInterne(s).also { memoriser() }

  private fun sondeRefuseeInterne(s: SondeRefus): List<Rapport> {
    val now = horloge()
    val res = ArrayList<Rapport>(echeancesInterne(now))
    val w = sondes ?: FenetreSonde(now).also { sondes = it }
    w.refusees++
    val e = code(s.etat, ETATS_SONDE, "sans-etat")
    w.etats[e] = (w.etats[e] ?: 0) + 1
    // Unknown labels go through usageDe and fall back to "autre". The set stores each usage once,
    // in first-seen order.
    w.usages.add(if (s.usage in USAGES) s.usage else usageDe(s.usage))
    // The line state is replaced only when at least one value is known, and both are taken
    // together. So ligneMax = 4, ligneComptee = -1 overwrites an earlier comptee of 3.
    if (s.ligneMax != -1 || s.ligneComptee != -1) {
      w.max = s.ligneMax
      w.comptee = s.ligneComptee
    }
    return res
  }

  /**
   * Ferme les fenêtres échues et renvoie leurs rapports.
   *
   * @return rapports échus remontés
   */
  @Synchronized
  fun echeances(): List<Rapport> = echeancesInterne(horloge()).also { memoriser() }

  /** Ferme toutes les fenêtres de coupure ouvertes et renvoie leurs rapports. */
  @Synchronized
  fun fermer(): List<Rapport> {
    val res = ArrayList<Rapport>()
    fenetres.keys.toList().forEach { fermerUne(it, res) }
    memoriser()
    return res
  }

  /**
   * Délai jusqu'à la prochaine échéance, coupure ou sonde ; -1 sans fenêtre ouverte.
   */
  @Synchronized
  fun prochaineEcheanceMs(): Long {
    val now = horloge()
    // Example: debut = 1 000, fenetreMs = 600 000, now = 300 000 gives 301 000 ms. An overdue
    // window gives a negative value, raised to 0 below.
    var prochain = fenetres.values.minOfOrNull { it.debut + fenetreMs - now } ?: Long.MAX_VALUE
    sondes?.let { prochain = min(prochain, it.debut + sondeFenetreMs - now) }
    // Long.MAX_VALUE marks that no window of either kind is open.
    return if (prochain == Long.MAX_VALUE) -1L else max(0L, prochain)
  }

  private fun echeancesInterne(now: Long): List<Rapport> {
    val res = ArrayList<Rapport>()
    // A copy of the keys, because fermerUne removes entries from the map while it is being walked.
    for (k in fenetres.keys.toList()) {
      val w = fenetres[k] ?: continue
      // Expiry counts from the opening, not from the last sighting, so repetitions never extend a
      // window.
      if (now - w.debut >= fenetreMs) fermerUne(k, res)
    }
    // Échéance indépendante de la fenêtre d'analyses, à sondeFenetreMs de son ouverture.
    val s = sondes
    if (s != null && now - s.debut >= sondeFenetreMs) {
      rapportSonde(s, now)?.let { res.add(it) }
      // The probe window is dropped even when the daily cap refused its report, so those refusals
      // are not carried over.
      sondes = null
    }
    return res
  }

  private fun fermerUne(cle: String, sortie: MutableList<Rapport>) {
    val w = fenetres.remove(cle) ?: return
    // Span from opening to last sighting, in whole seconds, clamped to a day. Example: debut 0,
    // dernierAt 95 500 gives 95.
    w.etendueS = nb((w.dernierAt - w.debut) / 1000, 0, 86400)
    rapportCoupure(w)?.let { sortie.add(it) }
  }

  // --- Plafond jour + persistance ---

  private fun reserver(now: Long): Boolean {
    // Day number since the epoch in UTC, from the epoch milliseconds. The counter restarts at 0 on
    // the first report of a new day.
    val jour = now / 86_400_000L
    if (stock.lire("jour") != jour) {
      stock.ecrire("jour", jour)
      stock.ecrire("n", 0)
    }
    val n = stock.lire("n")
    // The cap is shared by cut and probe reports. Past it the report is discarded, not deferred,
    // and only the plafonnees tally grows.
    if (n >= plafondJour) {
      stock.ecrire("plafonnees", stock.lire("plafonnees") + 1)
      return false
    }
    stock.ecrire("n", n + 1)
    return true
  }

  // memNb, memAt and memSonde start at -1, so the first call always writes all three values.
  private fun memoriser() {
    // Persiste les coupures ouvertes, la plus ancienne ouverture et les refus de
    // sonde en cours, seulement quand ils ont changé ; une erreur est ignorée.
    runCatching {
      var ouverts = 0L
      var plusVieuxAt = 0L
      fenetres.values.forEach { f ->
        ouverts += f.nb
        // plusVieuxAt stays 0 when no cut window is open.
        if (plusVieuxAt == 0L || f.debut < plusVieuxAt) plusVieuxAt = f.debut
      }
      val sondesOuvertes = sondes?.refusees?.toLong() ?: 0L
      if (ouverts != memNb) { stock.ecrire("ouv_nb", ouverts); memNb = ouverts }
      if (plusVieuxAt != memAt) { stock.ecrire("ouv_at", plusVieuxAt); memAt = plusVieuxAt }
      if (sondesOuvertes != memSonde) { stock.ecrire("ouv_sonde", sondesOuvertes); memSonde = sondesOuvertes }
    }
  }

  // --- Rapports AGRÉGÉS (bornés) ---

  private fun rapportCoupure(w: Fenetre): Rapport? {
    val now = horloge()
    // The window has already been removed by fermerUne, so a report refused by the cap loses its
    // aggregate.
    if (!reserver(now)) return null
    // Detail fields come from the last sighting, which may be a merged one from the other source.
    val c = w.dernier
    val contenu = code(c.contenu, CONTENUS, "autre")
    // On a tie, the dominant cause depends on HashMap iteration order.
    val causeDom = w.causes.entries.maxByOrNull { it.value }?.key ?: "inconnue"
    val dec = w.pire.ifEmpty { "transparente" }
    val chaine = nomChainePermis(c.chaine)
    val champs = LinkedHashMap<String, Any>().apply {
      put("nature", "coupure")
      put("contenu", contenu)
      put("cause", causeDom)
      put("decision", dec)
      put("source", code(c.source, SOURCES, "lecteur"))
      // Counts are clamped, so a window with 1 200 cuts reports 999.
      put("nb", nb(w.nb, 1, 999))
      put("nb_fin", nb(w.causes["fin"] ?: 0, 0, 999))
      put("nb_erreur", nb(w.causes["erreur"] ?: 0, 0, 999))
      put("nb_expulsion", nb(w.causes["expulsion"] ?: 0, 0, 999))
      put("nb_transparente", nb(w.decisions["transparente"] ?: 0, 0, 999))
      put("nb_une_reprise", nb(w.decisions["une-reprise"] ?: 0, 0, 999))
      put("nb_arret", nb(w.decisions["arret"] ?: 0, 0, 999))
      put("nb_saut", nb(w.sauts, 0, 999))
      put("reprises", nb(w.reprises, 0, 999))
      put("ligne_max", nb(c.ligneMax, -1, 99))
      put("ligne_comptee", nb(c.ligneComptee, -1, 99))
      put("fantomes", nb(c.fantomes, -1, 99))
      put("locaux", nb(c.locaux, -1, 9))
      put("connexion_s", nb(c.connexionS, -1L, 172800))
      put("position_min", nb(c.positionMin, -1, 1000))
      put("mode", code(c.mode, MODES, "inconnu"))
      put("decodeur", code(c.decodeur, DECODEURS, "inconnu"))
      put("reseau", code(c.reseau, RESEAUX, "autre"))
      put("etendue_s", w.etendueS)
      if (dec == "arret") put("raison", code(w.raison, RAISONS_ARRET, "autre"))
      if (chaine.isNotEmpty()) put("chaine", chaine)
      val lecture = lecturePermise(c.lecture)
      if (lecture.isNotEmpty()) put("lecture", lecture)
      // Signale qu'au moins une perte n'a pas été récupérée.
      if ((lecture["non_recuperees"] as? Long ?: 0L) > 0L) put("non_recuperee", 1)
    }
    val slot = if (chaine.isNotEmpty()) " ($chaine)" else ""
    val resume = "Coupure $contenu$slot : ${libelleCause(causeDom)} → ${libelleDecision(dec)}"
    return Rapport("coupure", champs, resume)
  }

  private fun rapportSonde(w: FenetreSonde, now: Long): Rapport? {
    // A probe window always has at least one refusal, because it is created on a refusal.
    if (w.refusees <= 0) return null
    if (!reserver(now)) return null
    val etatDom = w.etats.entries.maxByOrNull { it.value }?.key ?: "sans-etat"
    val champs = LinkedHashMap<String, Any>().apply {
      put("nature", "sonde")
      put("refusees", nb(w.refusees, 1, 9999))
      put("nb_occupee", nb(w.etats["occupee"] ?: 0, 0, 9999))
      put("nb_ambigue", nb(w.etats["ambigue"] ?: 0, 0, 9999))
      put("nb_inconnue", nb(w.etats["inconnue"] ?: 0, 0, 9999))
      put("nb_sans_etat", nb(w.etats["sans-etat"] ?: 0, 0, 9999))
      put("usages", w.usages.joinToString(","))
      put("ligne_max", nb(w.max, -1, 99))
      put("ligne_comptee", nb(w.comptee, -1, 99))
      put("etat", etatDom)
      put("etendue_s", nb((now - w.debut) / 1000, 0, 86400))
    }
    val resume = "Analyses de fond refusées par la règle de la ligne : ${libelleEtat(etatDom)}"
    return Rapport("sonde", champs, resume)
  }

  companion object {
    // Durée d'une fenêtre d'agrégation de coupure.
    const val FENETRE_MS = 10L * 60L * 1000L
    const val PLAFOND_JOUR = 12
    // Délai pendant lequel la même coupure vue par l'autre source est fusionnée.
    const val MEME_COUPURE_MS = 20_000L
    // Au-delà, la fenêtre la plus ancienne est fermée avant d'en ouvrir une autre.
    private const val MAX_FENETRES = 16
    const val CHAINE_MAX = 80
    // Fenêtre d'analyses de fond (sonde/aperçu) refusées : 1 h, une seule à la fois.
    const val SONDE_FENETRE_MS = 60L * 60L * 1000L

    val CONTENUS = setOf("film", "serie", "direct")
    val CAUSES = setOf("fin", "erreur", "expulsion")
    val DECISIONS = setOf("transparente", "une-reprise", "arret", "saut")
    val SOURCES = setOf("relais", "lecteur")
    val MODES = setOf("relais", "direct")
    val DECODEURS = setOf("materiel", "logiciel", "auto")
    val RESEAUX = setOf("wifi", "ethernet")
    // Usages BORNÉS des analyses de fond (sonde de langues/chaînes, aperçu, audio).
    val USAGES = setOf("langues", "chaines", "apercu", "audio")

    fun usageDe(nom: String?): String = when (nom) {
      "analyse des langues" -> "langues"
      "test des chaînes" -> "chaines"
      "aperçu en direct" -> "apercu"
      "sondage audio" -> "audio"
      else -> "autre"
    }

    val ETATS_SONDE = setOf("occupee", "ambigue", "inconnue", "sans-etat")
    val RAISONS_ARRET = setOf("reprises-epuisees", "ligne-occupee", "refus-fournisseur", "arret-utilisateur", "autre")

    // Motif d'arrêt réduit à une liste fermée ; un motif inconnu devient autre.
    fun raisonArret(raison: Lutte.Raison?) = when (raison) {
      Lutte.Raison.LUTTE -> "reprises-epuisees"
      Lutte.Raison.AUTRE_APPAREIL -> "ligne-occupee"
      Lutte.Raison.REFUS_FOURNISSEUR -> "refus-fournisseur"
      else -> "autre"
    }

    private fun gravite(d: String): Int = when (d) {
      "arret" -> 2
      "une-reprise" -> 1
      else -> 0
    }

    private fun code(v: String?, permis: Set<String>, defaut: String): String {
      // Trims and lowercases with Locale.ROOT, so " Direct " matches "direct". Null, empty or
      // unlisted values give the default.
      val n = v?.trim()?.lowercase(Locale.ROOT).orEmpty()
      return if (n in permis) n else defaut
    }

    private fun nb(v: Int, min: Int, max: Int): Int = v.coerceIn(min, max)

    private fun nb(v: Long, min: Long, max: Long): Long = v.coerceIn(min, max)

    // Clés de diagnostic du lecteur admises dans un rapport.
    val CLES_LECTURE = setOf(
      "fenetre_s", "decodeur", "codec_video", "largeur", "hauteur", "ips_x100",
      "codec_audio", "canaux", "frequence_hz", "tampon_reseau_ms",
      "debit_kbit_s", "debit_demux_kbit_s",
      "images_decodees", "images_affichees", "images_perdues",
      "ips_affichees_x100",
      "audio_perdu", "paquets_corrompus", "discontinuites", "derive_ms",
      "sous_alim_nb", "sous_alim_ms", "sous_alim_max_ms", "silence_audio_ms", "flux_muet_ms", "reconnexions",
      "famille_ip", "decalage_son_ms", "reseau", "reseau_valide", "descente_mbit_s",
      "wifi_dbm", "wifi_lien_mbit_s", "reseau_change", "memoire_libre_mo",
      "memoire_basse", "thermique",
      "non_recuperees",
      "reserve_ms", "reserve_masquees", "reserve_non_masquees", "reserve_max_ms",
    )
    // Clés supplémentaires admises : préfixe vlc_ suivi d'un motif borné, sans texte libre.
    private val reCleVlc = Regex("^vlc_[a-z0-9_]{2,28}$")
    // Seules valeurs texte admises dans la lecture.
    val VALEURS_LECTURE = setOf(
      "materiel", "logiciel", "auto",
      "inconnu", "inconnue", "h264", "hevc", "mpeg2", "vp9", "av1",
      "autre", "aucun", "aac", "eac3", "ac3", "mp2", "mp3", "opus", "dts",
      "ipv4", "ipv6", "wifi", "ethernet", "mobile",
    )

    fun lecturePermise(l: Map<String, Any>): LinkedHashMap<String, Any> {
      val out = LinkedHashMap<String, Any>()
      for ((cle, v) in l) {
        // At most 64 admitted keys, taken in the input map's iteration order. Keys past that are
        // dropped.
        if (out.size >= 64) break
        // A key outside the list must match the vlc_ pattern.
        if (cle !in CLES_LECTURE && !cle.matches(reCleVlc)) continue
        // Nombres bornés, booléens en 0/1, textes limités à la liste fermée ; le reste est ignoré.
        when (v) {
          is Number -> out[cle] = v.toLong().coerceIn(-10_000_000L, 10_000_000L)
          is Boolean -> out[cle] = if (v) 1 else 0
          is String -> if (v in VALEURS_LECTURE) out[cle] = v
        }
      }
      return out
    }

    fun nomChainePermis(nom: String?): String {
      // Control whitespace becomes spaces and runs of spaces collapse. For example, "TF1\n\nHD"
      // becomes "TF1 HD".
      var s = (nom ?: "").trim().replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
      while ("  " in s) s = s.replace("  ", " ")
      if (s.isEmpty()) return ""
      // Cut to 80 characters, then trimmed again, so the result may be shorter than 80.
      if (s.length > CHAINE_MAX) s = s.substring(0, CHAINE_MAX).trim()
      val b = s.lowercase(Locale.ROOT)
      // Tout ce qui ressemble à une adresse est écarté.
      if ("://" in b || "http" in b || "www." in b) return ""
      // Un nom de chaîne ne contient jamais ces marqueurs (un secret en URL, si).
      if ('@' in s || '/' in s || '\\' in s || '=' in s || '?' in s || '&' in s) return ""
      // Case-insensitive and matched anywhere, so any title containing "login" is rejected.
      if (Regex("(?i)(password|passwd|pwd|token|jeton|username|login)").containsMatchIn(s)) return ""
      // Runs after the newline and tab replacement, so this catches other control characters only.
      if (s.any { it < ' ' }) return ""
      // Écarte un identifiant hexadécimal long, pas un vrai titre.
      if (s.length >= 16 && s.all { it.isLetterOrDigit() } &&
        s.all { !it.isLetter() || it.lowercaseChar() in "abcdef" }) return ""
      return s
    }

    private fun libelleCause(c: String) = when (c) {
      "fin" -> "fin de flux prématurée"
      "erreur" -> "erreur en cours de lecture"
      "expulsion" -> "expulsion détectée"
      else -> "cause inconnue"
    }

    private fun libelleDecision(d: String) = when (d) {
      "transparente" -> "reprise transparente"
      "une-reprise" -> "une seule reprise"
      "arret" -> "arrêt des reprises"
      "saut" -> "reprise après un saut demandé"
      else -> "décision inconnue"
    }

    private fun libelleEtat(e: String) = when (e) {
      "occupee" -> "ligne occupée ailleurs"
      "ambigue" -> "ligne pleine après un flux de cet appareil"
      "inconnue" -> "ligne illisible"
      else -> "ligne sans compteur"
    }

    fun depuisDecision(
      cle: String,
      d: Lutte.Decision,
      contenu: String,
      causeLecteur: String,
      positionMs: Long,
      connexionOuverteMs: Long,
      maintenant: Long,
      relaisActif: Boolean,
      decodeur: String,
      reseau: String,
      nomChaine: String = "",
      lecture: Map<String, Any> = emptyMap(),
    ): Coupure {
      val cause = causeLecteur
      val connexionS =
        if (connexionOuverteMs > 0) (maintenant - connexionOuverteMs) / 1000 else -1L
      // On retient la plus courte des deux durées connues : âge de la connexion
      // et temps depuis la reprise fourni par le décideur.
      val connexionS2 = when {
        // Example: connection open 300 s and depuisRepriseS = 40 gives 40.
        d.depuisRepriseS >= 0 && connexionS >= 0 -> minOf(connexionS, d.depuisRepriseS)
        d.depuisRepriseS >= 0 -> d.depuisRepriseS
        else -> connexionS
      }
      // Un autre appareil sur la ligne vaut expulsion ; une décision venue du
      // Relais vaut fin de flux.
      val c = when {
        // A different device takes precedence over a Relais source, so that case is always
        // reported as "expulsion".
        d.raison == Lutte.Raison.AUTRE_APPAREIL -> "expulsion"
        // Exact match on "Relais", case-sensitive. Any other text counts as the player.
        d.source == "Relais" -> "fin"
        else -> cause
      }
      val dec = when (d.verdict) {
        Lutte.Verdict.ARRET -> "arret"
        Lutte.Verdict.UNE_SEULE -> "une-reprise"
        Lutte.Verdict.SAUT -> "saut"
        else -> "transparente"
      }
      return Coupure(
        cle = cle,
        contenu = contenu,
        cause = c,
        decision = dec,
        source = if (d.source == "Relais") "relais" else "lecteur",
        ligneMax = d.max ?: -1,
        ligneComptee = d.active ?: -1,
        fantomes = d.fantomes,
        locaux = d.locaux,
        connexionS = connexionS2,
        positionMin = if (positionMs >= 0) (positionMs / 60000L).toInt() else -1,
        mode = if (relaisActif) "relais" else "direct",
        decodeur = decodeur,
        reseau = reseau,
        // Le nom n'a de sens que pour le direct ; un film ne remonte aucune chaîne.
        chaine = if (code(contenu, CONTENUS, "autre") == "direct") nomChainePermis(nomChaine) else "",
        lecture = lecture,
        raison = if (d.verdict == Lutte.Verdict.ARRET) raisonArret(d.raison) else "",
      )
    }
  }
}
