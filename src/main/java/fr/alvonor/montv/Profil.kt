/*
 * Learns a viewer's taste as weighted scores per key and turns those scores into a taste portrait
 * and per-title affinity percentages. Votes, viewing and declarations call bump, directly or
 * through learn. The positive and negative masses go into the shared map, and each call returns an
 * undo record. log then files those records as an event in a short journal, bounds the lists,
 * applies half-life decay and writes profil.txt. undoLast replays an event's records in reverse.
 * portrait merges Store history and likes with the learned map and compares them to a cached
 * catalog baseline. Mutating entry points load first and run under the object's monitor.
 */
package fr.alvonor.montv

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Apprentissage du goût : scores par clé (genres, époques, pays, réalisateurs, studios, durées,
 * chaînes, titres TV…) alimentés par les votes, le visionnage et les déclarations, avec une
 * décroissance de demi-vie fixe.
 *
 * Persisté dans profil.txt (TSV). Journal des derniers événements pour l'annulation unitaire.
 */
object Profil {

  /** Un score par clé : masses positives/négatives, nombre de jours vus, dernier jour, libellé. */
  class E(var pos: Double = 0.0, var neg: Double = 0.0, var days: Int = 0, var last: Long = 0L, var txt: String = "")

  /**
   * Field separator in profil.txt lines; clean turns tabs inside labels into spaces, so a label
   * cannot split a line into extra fields.
   */
  private const val SEP = '\t'
  /**
   * Half-life in days: decay multiplies masses by 0.5^(elapsedDays/180), so 90 days gives about
   * 0.707 and 180 days gives 0.5.
   */
  private const val HALF_LIFE = 180.0
  /**
   * Strength of the catalog prior in aff: a value with catalog share sh counts as sh*K
   * pseudo-observations, so a share of 0.1 adds 0.6.
   */
  private const val K = 6.0
  /**
   * Divides natural logarithms so that aff returns bits: one bit means twice the catalog's share.
   */
  private val LN2 = ln(2.0)
  // Bornes des listes apprises, pour que profil.txt ne grossisse pas sans fin.
  private const val MAX_PROG = 300
  private const val MAX_SEEN_TV = 200
  private const val MAX_YT = 80
  private const val MAX_CAT = 80
  private const val MAX_COUNTRY = 40
  private const val MAX_DIRECTOR = 60
  private const val MAX_STUDIO = 80
  /**
   * log drops the oldest journal events beyond this count, so only the twelve most recent events
   * can be undone; the score changes of dropped events stay in place.
   */
  private const val MAX_JOURNAL = 12
  private const val AXES_DECL = ""
  private const val OPSEP = '¦' // séparateur du champ « ops » (opérations annulables d'un événement)

  /**
   * Insertion-ordered scores by key. The first character of a key selects its decay rule, and for
   * 'x:' keys it also selects the portrait axis. Every mutation happens under the object's
   * monitor.
   */
  internal val map = LinkedHashMap<String, E>()
  /**
   * Undo journal, oldest event first; undoLast pops from the end.
   */
  private val journal = ArrayList<Ev>()
  /**
   * Set before reading, so a failed read is not retried until recharger; broken then stops save
   * from overwriting the unreadable file.
   */
  @Volatile private var loaded = false
  @Volatile private var broken = false
  /**
   * Cache of the calendar year, keyed by the epoch day number from today.
   */
  @Volatile private var yearDay = -1L
  @Volatile private var yearVal = 0

  /** Année calendaire (recalculée 1×/jour). */
  fun thisYear(): Int {
    // Recomputes the year only when the epoch day changes; that day boundary is at UTC midnight,
    // because today divides epoch milliseconds.
    val d = today()
    if (d != yearDay) {
      yearVal = Calendar.getInstance().get(Calendar.YEAR)
      yearDay = d
    }
    return yearVal
  }

  /**
   * Bumped by every save and by recharger; it is part of the portrait stamp, so any written change
   * invalidates the memoised portrait.
   */
  @Volatile private var version = 0
  const val EV_TV_AIME = "" ; const val EV_TV_ECARTE = ""
  const val EV_YT_AIME = "" ; const val EV_YT_ECARTE = ""
  const val EV_REGARDE = "reg"
  /**
   * Resource ids indexed by lenBand (three bands) and by era (six age buckets).
   */
  private val ID_DUREE = intArrayOf(R.string.profil_duree_0, R.string.profil_duree_1, R.string.profil_duree_2)
  private val ID_AGE = intArrayOf(R.string.profil_age_0, R.string.profil_age_1, R.string.profil_age_2, R.string.profil_age_3, R.string.profil_age_4, R.string.profil_age_5)
  const val EV_POUCE_AIME = "" ; const val EV_POUCE_ECARTE = ""
  const val EV_GOUTS_TEL = ""
  const val EV_PERSO = "perso"
  /** Marque interne : une entrée de journal émise en @code (traduite à l'affichage). */
  private const val EV_MARQUE = '@'
  /**
   * Separates the arguments that codeEv appends after the event code.
   */
  private const val EV_SEP = '‖'

  /**
   * Indexes are clamped, so an unknown band (-1) shows the name of band 0, and any era above 5
   * shows the name of era 5.
   */
  fun lenName(c: Context, i: Int): String = s(c, ID_DUREE[i.coerceIn(0, 2)])
  fun eraName(c: Context, i: Int): String = s(c, ID_AGE[i.coerceIn(0, 5)])

  /** Code canonique d'un événement : @code puis les arguments dans l'ordre. */
  fun codeEv(code: String, vararg params: Any): String =
      EV_MARQUE + code + params.joinToString("", transform = { EV_SEP + it.toString() })

  /**
   * Labels that are empty or already start with '@' pass through unchanged. Otherwise the legacy
   * patterns are tried in order and the first full match is rebuilt with codeEv. For example, a
   * label matching RX_REGARDE with 42 minutes and title X becomes codeEv("reg", "42", "X"). Text
   * that matches nothing is returned unchanged and later shown verbatim.
   */
  private fun normaliserLibelle(raw: String): String {
    if (raw.isEmpty() || raw[0] == EV_MARQUE) return raw
    RX_TV.matchEntire(raw)?.let { return codeEv(if (it.groupValues[1] == "") Profil.EV_TV_AIME else Profil.EV_TV_ECARTE, it.groupValues[2]) }
    RX_YT.matchEntire(raw)?.let { return codeEv(if (it.groupValues[1] == "") Profil.EV_YT_AIME else Profil.EV_YT_ECARTE, it.groupValues[2]) }
    RX_REGARDE.matchEntire(raw)?.let { return codeEv(Profil.EV_REGARDE, it.groupValues[1], it.groupValues[2]) }
    RX_POUCE.matchEntire(raw)?.let { return codeEv(if (it.groupValues[1] == "") Profil.EV_POUCE_AIME else Profil.EV_POUCE_ECARTE, it.groupValues[2]) }
    RX_TEL.matchEntire(raw)?.let { return codeEv(Profil.EV_GOUTS_TEL, it.groupValues[1]) }
    RX_PERSO.matchEntire(raw)?.let { return codeEv(Profil.EV_PERSO, it.groupValues[1]) }
    return raw
  }
  /**
   * Turns a stored label into display text. The label is normalised first. Plural resources
   * receive the same count twice, once to choose the plural form and once to fill the placeholder.
   * Missing arguments become "" or 0, and unknown codes or plain text fall back to the raw label.
   */
  private fun libelle(c: Context, raw: String): String {
    val code = normaliserLibelle(raw)
    if (code.isEmpty() || code[0] != EV_MARQUE) return raw
    val p = code.substring(1).split(*charArrayOf())
    return when (p[0]) {
      "p+", "p-" -> s(c, R.string.profil_ev_pouce, p.getOrNull(1) ?: "")
      "reg" -> s(c, R.string.profil_ev_regarde, p.getOrNull(1)?.toIntOrNull() ?: 0, p.getOrNull(2) ?: "")
      "tel" -> n(c, R.plurals.profil_ev_gouts_tel, p.getOrNull(1)?.toIntOrNull() ?: 0, p.getOrNull(1)?.toIntOrNull() ?: 0)
      "tv+", "tv-" -> s(c, R.string.profil_ev_tv, p.getOrNull(1) ?: "")
      "yt+", "yt-" -> s(c, R.string.profil_ev_youtube, p.getOrNull(1) ?: "")
      "perso" -> n(c, R.plurals.profil_ev_personnalisation, p.getOrNull(1)?.toIntOrNull() ?: 0, p.getOrNull(1)?.toIntOrNull() ?: 0)
      else -> raw
    }
  }
  // Anciens libellés en clair, convertis en codes canoniques à la relecture.
  private val RX_TV = Regex("")
  private val RX_YT = Regex("")
  /**
   * Captures the minutes watched and the title between guillemets; the minutes become the first
   * argument of the "reg" code.
   */
  private val RX_REGARDE = Regex("^📺 Regardé (\\d+) min : « (.*) »$")
  private val RX_POUCE = Regex("")
  /**
   * The optional "s" accepts both singular and plural forms of the legacy text.
   */
  private val RX_TEL = Regex("^Goûts réglés depuis le téléphone : (\\d+) réponses?$")
  private val RX_PERSO = Regex("^Personnalisation : (\\d+) réponses?$")
  /**
   * Last application context seen by load; it stays null until the first load, and until then the
   * display helpers return null or fall back to resumeLog.
   */
  @Volatile private var dernierCtx: android.content.Context? = null
  private fun noter(c: android.content.Context) { dernierCtx = c.applicationContext }
  /**
   * Wraps the remembered context with LangueApp.envelopper for display strings built outside any
   * call that receives a context.
   */
  private fun ctxAffichage(): android.content.Context? = dernierCtx?.let { LangueApp.envelopper(it) }
  /**
   * The profile lives in the current Profils.dossier, next to seen.txt.
   */
  private fun file(c: Context) = File(Profils.dossier(c), "profil.txt")
  /**
   * Days since the epoch in UTC; decay, the idle ages and the day counting in bump all work in
   * this unit.
   */
  private fun today(): Long = System.currentTimeMillis() / 86_400_000L
  internal fun num(x: Double): String = String.format(Locale.ROOT, "", x)
  /**
   * Replaces tab, '¦', line feed and carriage return with spaces and trims, so a value cannot
   * break a TSV line or an ops field.
   */
  private fun clean(s: String) = s.replace('\t', ' ').replace('\u00A6', ' ').replace('\n', ' ').replace('\r', ' ').trim()

  /** Clé normalisée ; le séparateur '|' reste réservé au journal d'annulation. */
  fun keyOf(raw: String): String = clean(raw).replace('|', ' ')
  private fun key(raw: String) = keyOf(raw)


  /** Recharge depuis le disque au prochain accès. */
  @Synchronized fun recharger() { map.clear(); journal.clear(); loaded = false; broken = false; version++ }
  /** Chargement bloquant (à appeler hors thread UI). */
  @Synchronized fun load(c: Context) {
    // The context is remembered before the loaded check, so display helpers get a context even
    // when the profile is already in memory.
    noter(c)
    if (loaded) return
    // Marked loaded before reading, so reentrant calls and calls made after a failure return at
    // once.
    loaded = true
    val f = file(c)
    // When the file is absent the profile starts empty; decayDay stays 0, so the next decay only
    // records today.
    if (f.exists()) try {
      f.useLines { lines -> for (ln in lines) {
        val p = ln.split(SEP)
        when {
          // The header's third field restores the day on which decay last ran; a missing or bad
          // value resets it to 0.
          p[0] == "#profil" -> decayDay = p.getOrNull(2)?.toLongOrNull() ?: 0L
          p[0] == "" -> if (p.size >= 4) journal.add(Ev(p[1].toLongOrNull() ?: 0L, p[2], ArrayList(p[3].split(*charArrayOf()).filter { it.isNotEmpty() })))
          // Lignes trop courtes et clés trop courtes : ignorées.
          p.size < 5 || p[0].length <= 2 -> {}
          else -> {
            // Score line: key, pos, neg, days, last day and an optional label. Unparsable numbers
            // become zero instead of rejecting the line.
            map[p[0]] = E(p[1].toDoubleOrNull() ?: 0.0, p[2].toDoubleOrNull() ?: 0.0,
              p[3].toIntOrNull() ?: 0, p[4].toLongOrNull() ?: 0L, p.getOrNull(5) ?: "")
          }
        }
      } }
    } catch (_: Exception) { map.clear(); journal.clear(); broken = true }
    // Runs decay at once after loading and writes the file only when decay actually ran, that is,
    // when a new day has begun since decayDay.
    if (decay()) save(c)
  }
  /**
   * Décroissance à demi-vie fixe, appliquée selon la famille de clé ; les entrées devenues
   * négligeables ou inactives trop longtemps sont retirées.
   */
  private var decayDay = 0L
  /**
   * Portrait cached with the stamp it was built from; portrait reuses it while the stamp is
   * unchanged.
   */
  @Volatile private var memo: Pair<String, Portrait>? = null
  /**
   * Last logged summary line, so an identical summary is not logged twice in a row.
   */
  @Volatile private var dernierLogGouts: String? = null
  /**
   * Catalog baseline, read without the lock on the fast path and rebuilt under baseLock.
   */
  @Volatile private var baseCache: Base? = null
  private val baseLock = Any()

   /**
    * Returns false without changes on the first call, when it only records today, and when the day
    * has not advanced, which also covers a clock set backwards. Otherwise it ages every entry by
    * the elapsed days in one step; for example, 36 days gives 0.5^0.2, about 0.871.
    */
   private fun decay(): Boolean {
    val now = today()
    if (decayDay == 0L) { decayDay = now; return false }
    if (now <= decayDay) return false
    val f = 0.5.pow((now - decayDay) / HALF_LIFE)
    val it = map.entries.iterator()
    while (it.hasNext()) {
      val e = it.next(); val key = e.key; val s = e.value
      val idle = now - s.last
      when {
        // 'p' keys decay only their positive mass and expire after 400 idle days, or after 120
        // idle days once that mass is below 0.02.
        key[0] == 'p' -> {
          s.pos *= f
          if (idle > 400L || (s.pos < 0.02 && idle > 120L)) it.remove()
        }
        // 'r' keys do not decay; they disappear after 1100 idle days.
        key[0] == 'r' -> if (idle > 1100L) it.remove()
        // 'v' keys are kept for 1100 idle days when pos is at least 1, otherwise for 120 days.
        key[0] == 'v' -> { if (if (s.pos >= 1.0) idle > 1100L else idle > 120L) it.remove() }
        // Déclarés : sans limite de temps.
        key[0] == 'G' || key[0] == 'E' || key[0] == 't' || key[0] == 'h' -> { }
        else -> {
          // Every other family decays both masses and is removed only when both fall below 0.02,
          // regardless of idle time.
          s.pos *= f; s.neg *= f
          if (s.pos < 0.02 && s.neg < 0.02) it.remove()
        }
      }
    }
    // decayDay advances only after the whole pass, and true tells callers that there is something
    // to save.
    decayDay = now
    return true
  }

  /**
   * Persistance complète. Écriture dans un fichier temporaire, puis renommage.
   */
  private fun save(c: Context) {
    // A profile that failed to load is never written, so the unreadable file stays on disk as it
    // is.
    if (broken) return
    try {
      // Writes a temporary file first, so a failure while writing leaves the previous profil.txt
      // intact.
      val tmp = File(Profils.dossier(c), "profil.tmp")
      PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8), 8192)).use { w ->
        w.println("#profil${SEP}1${SEP}$decayDay")
        // One score line per key, in map order; the label is cleaned again so it cannot add
        // columns or lines.
        for ((k, s) in map) w.println("$k$SEP${num(s.pos)}$SEP${num(s.neg)}$SEP${s.days}$SEP${s.last}$SEP${clean(s.txt)}")
        for (ev in journal) w.println("${ev.ts}$SEP${clean(ev.label)}$SEP${ev.ops.joinToString("")}")
      }
      // If the rename fails because the target exists, the old file is deleted and the rename is
      // tried again.
      if (!tmp.renameTo(file(c))) { file(c).delete(); tmp.renameTo(file(c)) }
    } catch (_: Exception) { }
    // Best-effort : une panne du cache de goûts ne doit pas faire échouer l'enregistrement.
    version++
    try { Store.profilChanged(c) } catch (_: Exception) { }
  }

  /** Ajoute les poids, compte le jour (si [day]) et mémorise l'opération pour l'annulation. */
  private fun bump(k: String, dPos: Double, dNeg: Double, day: Boolean, name: String, ops: ArrayList<String>) {
    // For example, two like signals on the same day on a new key: the first creates the entry,
    // adds a day and sets last; the second adds its masses but no day.
    val now = today()
    val fresh = k !in map
    // A missing key starts at zero masses, zero days and last 0, and fresh records that it was
    // created here.
    val s = map.getOrPut(k) { E() }
    // The previous last day goes into the undo record so that undoLast can restore it.
    val prevLast = s.last
    // Un 2e signal le même jour n'ajoute pas de jour.
    val bump1 = if (day && s.last != now) 1 else 0
    s.pos += dPos; s.neg += dNeg; s.days += bump1
    // Signals that do not count a day leave last unchanged on existing keys, so they do not reset
    // the idle time that decay uses for expiry.
    if (day || fresh) s.last = now
    if (name.isNotEmpty()) s.txt = name
    // The undo record holds the key, both deltas, the day increment, whether the key was created
    // and the previous last day. That is enough to subtract the masses, remove a created key and
    // restore the idle time.
    ops.add("$k|${num(dPos)}|${num(dNeg)}|$bump1|${if (fresh) 1 else 0}|$prevLast")
  }

  /** Borne le nombre de clés d'un préfixe en retirant d'abord celles qui passent en tête de l'ordre choisi. */
  private fun cap(prefix: String, max: Int, byWeight: Boolean = false) {
    // Does nothing while the prefix has at most max keys.
    val keys = map.keys.filter { it.startsWith(prefix) }
    if (keys.size <= max) return
    // Ascending order: by total mass and then last day when byWeight is set, otherwise by last day
    // and then days. The front of the order, meaning the weakest or the longest idle, is removed.
    val order: Comparator<String> = if (byWeight)
      compareBy<String>({ map[it]?.let { e -> e.pos + e.neg } ?: 0.0 }, { map[it]?.last ?: 0L })
    else
      compareBy<String>({ map[it]?.last ?: 0L }, { map[it]?.days ?: 0 })
    // Removes exactly the surplus; with 85 matching keys and a maximum of 80, the five first in
    // the order go.
    for (k in keys.sortedWith(order).take(keys.size - max)) {
      val e = map.remove(k)
      if ((prefix == "" || prefix == "" || prefix == "") && e != null) {
        map["${prefix[0]}"]?.let { agg ->
          agg.pos = (agg.pos - e.pos).coerceAtLeast(0.0)
          agg.neg = (agg.neg - e.neg).coerceAtLeast(0.0)
        }
      }
    }
  }

  /**
   * The label is stored in normalised code form, so it can be shown later in any language.
   */
  private fun log(c: Context, label: String, ops: ArrayList<String>) {
    journal.add(Ev(System.currentTimeMillis(), normaliserLibelle(label), ops))
    // Journal borné : on retire les plus anciens.
    while (journal.size > MAX_JOURNAL) journal.removeAt(0)
    // The lists are bounded before decay and save, so the written file never exceeds these limits.
    cap("", MAX_PROG); cap("", MAX_PROG); cap("", MAX_SEEN_TV); cap("", MAX_YT)
    cap("", MAX_COUNTRY, true); cap("", MAX_DIRECTOR, true); cap("", MAX_STUDIO, true)
    cap("", MAX_CAT)
    // Decay runs before the write, which keeps profil.txt aged up to today.
    decay(); save(c)
  }
  /** Produit une ligne de profil. */
  class Row(val key: String, val txt: String, val pos: Double, val neg: Double, val days: Int, val last: Long)
  /** Produit une liste pour le panneau de consultation. */
  @Synchronized fun rows(c: Context, prefix: String): List<Row> { load(c); return map.entries.filter { it.key.startsWith(prefix) }.map { Row(it.key, it.value.txt, it.value.pos, it.value.neg, it.value.days, it.value.last) } }

  /** Oublie les clés sélectionnées dans le panneau, sans passer par l'annulation chronologique globale. */
  @Synchronized fun forget(c: Context, keys: List<String>) {
    load(c)
    var changed = false
    val declared = ArrayList<String>()
    // Only keys actually present count as changes; a key listed twice is removed once.
    for (k in keys) if (map.remove(k) != null) {
      changed = true
      // Removed declarations are collected so that Store learns about them after the write.
      if (estDeclaree(k)) declared.add(k)
    }
    // Forgetting is not logged in the journal, so undoLast cannot bring these keys back; nothing
    // is written when no key existed.
    if (changed) save(c)
    // Failures of the declaration notice are ignored, because the removal is already saved.
    if (declared.isNotEmpty()) try { Store.declNote(c, declared) } catch (_: Exception) { }
  }

  /** Libellé du dernier événement du journal. */
  @Synchronized fun lastLabel(c: Context): String? {
    // Returns null when the journal is empty; otherwise the newest event's label, translated
    // through libelle.
    load(c)
    return journal.lastOrNull()?.label?.let { libelle(c, it) }
  }

  /** Annule le dernier événement du journal en rejouant ses opérations à l'envers. */
  @Synchronized fun undoLast(c: Context): String? {
    // Returns null when there is nothing to undo; otherwise it reverts the newest event and
    // returns its display label.
    load(c)
    if (journal.isEmpty()) return null
    // The event leaves the journal before its records are replayed, so a second call undoes the
    // next older event.
    val ev = journal.removeAt(journal.size - 1)
    // Reverse order undoes later records first; this matters when one event bumped the same key
    // twice.
    for (op in ev.ops.asReversed()) {
      val p = op.split(*charArrayOf())
      if (p[0] == "" && p.size >= 7) {
        // A key already removed by decay, cap or forget is skipped, with nothing to restore.
        val e = map[p[1]]
        if (e != null) {
          // Clé créée par cet événement : on la retire entièrement.
          if (p[5] == "1") { map.remove(p[1]); continue }
          // Subtractions stop at zero. If decay has shrunk pos from 1.0 to 0.8, undoing a +1.0
          // delta leaves 0, not -0.2.
          e.pos = (e.pos - (p[2].toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)
          e.neg = (e.neg - (p[3].toDoubleOrNull() ?: 0.0)).coerceAtLeast(0.0)
          e.days = (e.days - (p[4].toIntOrNull() ?: 0)).coerceAtLeast(0)
          // An unreadable previous day leaves last unchanged.
          e.last = p[6].toLongOrNull() ?: e.last
        }
        continue
      }
      if (p[0] == "" && p.size >= 3) {
        // "-" means the declaration did not exist before the event and is removed. Otherwise it is
        // rebuilt as 1/0 or 0/1 dated today, keeping the current label or else the key without its
        // two-character axis prefix.
        if (p[2] == "-") map.remove(p[1])
        else map[p[1]] = E(if (p[2] == "1") 1.0 else 0.0, if (p[2] == "1") 0.0 else 1.0, 0, today(),
          map[p[1]]?.txt ?: p[1].substring(2))
        // Each restored declaration is reported to Store, one key at a time; failures are ignored.
        try { Store.declNote(c, listOf(p[1])) } catch (_: Exception) { }
        continue
      }
      // The remaining record kinds revert effects kept outside this map, through Store.clearTaste,
      // Seen.remove and Store.ytForget.
      if (p[0] == "" && p.size >= 2) { Store.clearTaste(c, p[1]); continue }
      if (p[0] == "" && p.size >= 2) { Seen.remove(c, p[1]); continue }
      if (p[0] == "" && p.size >= 2) Store.ytForget(c, p[1], p.getOrNull(2) ?: "")
    }
    // Saved once after the whole replay, which also bumps version and notifies Store.
    save(c)
    return libelle(c, ev.label)
  }

  /** Répartit un signal (positif ou négatif) sur toutes les caractéristiques connues d'un titre. */
  private fun learn(f: Feat, w: Double, ops: ArrayList<String>) {
    // A zero weight records nothing, so no undo records are added either.
    if (w == 0.0) return
    // The sign chooses the mass: w = -2 gives dNeg 2 and dPos 0. Feature bumps never count a day,
    // so they set last only on keys they create.
    val dPos = if (w > 0.0) w else 0.0
    val dNeg = if (w < 0.0) -w else 0.0
    if (f.genres.isNotEmpty()) {
      bump("", dPos, dNeg, false, "", ops)
      for (g in f.genres) bump(key(g), dPos, dNeg, false, "", ops)
    }
    if (f.year > 0) {
      bump("", dPos, dNeg, false, "", ops)
      bump("${era(f.year)}", dPos, dNeg, false, "", ops)
    }
    if (f.country.isNotEmpty()) {
      bump("", dPos, dNeg, false, "", ops)
      bump(key(f.country), dPos, dNeg, false, "", ops)
    }
    if (f.director.isNotEmpty()) {
      bump("", dPos, dNeg, false, "", ops)
      bump(key(f.director), dPos, dNeg, false, "", ops)
    }
    if (f.studio.isNotEmpty()) {
      bump("", dPos, dNeg, false, "", ops)
      bump(key(f.studio), dPos, dNeg, false, "", ops)
    }
    // A length of zero or less gives band -1, and the length family is then skipped like the other
    // missing features.
    val band = lenBand(f.minutes)
    if (band >= 0) {
      bump("", dPos, dNeg, false, "", ops)
      bump("$band", dPos, dNeg, false, "", ops)
    }
  }

  /** Vote explicite sur un programme TV. */
  @Synchronized fun rateTv(c: Context, title: String, feat: Feat, labels: List<String>, film: Boolean, like: Boolean, extra: List<String>) {
    load(c)
    // Starts with the caller's extra records, so undoing this event also reverts what the caller
    // did before.
    val ops = ArrayList(extra)
    val norm = Catalog.normNoYear(title)
    // Titles that normalise to fewer than two characters get no per-title score, but their
    // features and labels still learn.
    if (norm.length >= 2) {
      val prev = map[norm]
      // The deltas set the title's score to exactly 1/0 for a like or 0/1 for a rejection. For
      // example, pos 0.3 and neg 0 followed by a like add +0.7 and 0. Repeating the same vote adds
      // zero masses but still counts a new day.
      bump(norm, (if (like) 1.0 else 0.0) - (prev?.pos ?: 0.0), (if (like) 0.0 else 1.0) - (prev?.neg ?: 0.0), true, title, ops)
      if (like && film) {
        val prevFilm = map[norm]
        bump(norm, 1.0 - (prevFilm?.pos ?: 0.0), 0.0, true, title, ops)
      }
    }
    // Features of a voted programme move by 2, four times the strongest viewing signal of 0.5.
    learn(feat, if (like) 2.0 else -2.0, ops)
    // Labels accumulate 1 per vote instead of being overwritten, and count no day.
    for (l in labels) bump(key(l), if (like) 1.0 else 0.0, if (like) 0.0 else 1.0, false, "", ops)
    log(c, codeEv(if (like) "" else "", title), ops)
  }

  /** Visionnage d'un programme TV : signal faible, proportionnel à la part regardée. */
  @Synchronized fun watchedTv(c: Context, title: String, feat: Feat, labels: List<String>, film: Boolean, progMin: Int, watchedMin: Int) {
    load(c)
    val norm = Catalog.normNoYear(title)
    // Titles that normalise too short are ignored entirely: nothing is learned and no event is
    // logged.
    if (norm.length < 2) return
    // Share watched, capped at 1; a programme length of zero or less counts as 1 minute. Watching
    // 30 of 90 minutes gives 0.333 and a weight of about 0.167.
    val ratio = (watchedMin.toDouble() / progMin.coerceAtLeast(1)).coerceAtMost(1.0)
    val w = ratio * 0.5
    val ops = ArrayList<String>()
    // Viewing counts a day on the title and on every label, which feeds the habit in tv and the
    // days threshold in tvCategory.
    bump(norm, w, 0.0, true, title, ops)
    learn(feat, w, ops)
    for (l in labels) bump(key(l), w, 0.0, true, "", ops)
    if (film && ratio >= 0.6 && !map.containsKey(norm)) bump(norm, 0.0, 0.0, true, title, ops)
    // The event keeps the minutes and the title, so libelle can rebuild the "watched" text.
    log(c, codeEv(EV_REGARDE, watchedMin, title), ops)
  }

  /** Vote sur une vidéo YouTube ; la chaîne porte le signal. */
  @Synchronized fun rateYoutube(c: Context, id: String, channel: String?, title: String, like: Boolean) {
    load(c)
    val ops = ArrayList<String>()
    // The first record keeps the video id and, for a like only, the channel key; undoLast hands
    // both to Store.ytForget.
    ops.add("${key(id)}|" + (if (like) key(channel ?: "") else ""))
    // The channel gains 1 on the chosen side per vote, with a day counted; without a channel only
    // the undo record and the event are kept.
    if (!channel.isNullOrBlank()) bump(key(channel), if (like) 1.0 else 0.0, if (!like) 1.0 else 0.0, true, channel, ops)
    log(c, codeEv(if (like) "" else "", title), ops)
  }

  /** Déclaration explicite d'un axe : true aime, false écarte, null oublie. */
  @Synchronized fun declare(c: Context, axis: Char, value: String, like: Boolean?, ops: ArrayList<String>? = null) {
    load(c)
    // Declaration keys are the axis character, a colon and the normalised value.
    val k = "$axis:${key(value)}"
    val prev = map[k]
    // Records the previous state for undo: "-" when absent, "1" when pos exceeded neg, "0"
    // otherwise.
    ops?.add("$k|" + (if (prev == null) "-" else if (prev.pos > prev.neg) "1" else "0"))
    if (like == null) map.remove(k)
    else map[k] = E(if (like) 1.0 else 0.0, if (!like) 1.0 else 0.0, 0, today(), value)
    // Store hears only about changes of net sign: declaring the same like twice, or forgetting
    // something never declared, sends nothing.
    val before = if (prev == null) 0 else if (prev.pos > prev.neg) 1 else if (prev.neg > prev.pos) -1 else 0
    val after = if (like == null) 0 else if (like) 1 else -1
    if (before != after) try { Store.declNote(c, listOf(k)) } catch (_: Exception) { }
  }

  /**
   * Keys of at least three characters, shaped as axis, colon and value, with the axis listed in
   * AXES_DECL.
   */
  private fun estDeclaree(k: String): Boolean = k.length > 2 && k[1] == ':' && AXES_DECL.contains(k[0])

  /**
   * One declaration to synchronise: key, sign (+1 or -1), label and day of last change.
   */
  class Decl(val cle: String, val w: Int, val txt: String, val jour: Long)

  /** Déclarations non nulles, pour la synchronisation. */
  @Synchronized fun declareesPourSynchro(c: Context): List<Decl> {
    load(c)
    // Neutral entries, with equal masses, are not sent.
    return map.entries.filter { estDeclaree(it.key) && it.value.pos != it.value.neg }
      .map { Decl(it.key, if (it.value.pos > it.value.neg) 1 else -1, it.value.txt, it.value.last) }
  }

  /** Applique un lot de déclarations reçu d'un autre appareil ; renvoie le nombre de changements. */
  @Synchronized fun appliquerDeclarees(c: Context, lot: List<Triple<String, Int, String>>): Int {
    load(c)
    var done = 0
    for ((key, poids, txt) in lot) {
      // Keys that are not declarations are ignored, so a batch cannot write learned scores.
      if (!estDeclaree(key)) continue
      val ex = map[key]
      val exPoids = if (ex == null) 0 else if (ex.pos > ex.neg) 1 else if (ex.neg > ex.pos) -1 else 0
      // Skips entries that would change nothing. A received 0 always leaves the local entry alone,
      // even a neutral one; a received sign equal to the existing one is skipped too.
      if (poids == exPoids && (poids == 0 || ex != null)) continue
      if (poids == 0) map.remove(key) else {
        val p = if (poids > 0) 1.0 else 0.0; val n = if (poids > 0) 0.0 else 1.0
        // The new entry is dated today; an empty label falls back to the key without its axis
        // prefix.
        map[key] = E(p, n, 0, today(), clean(txt).ifEmpty { key.substring(2) })
      }
      done++
    }
    // Bounds the lists and writes only when at least one entry changed; this is not journaled, so
    // it cannot be undone.
    if (done > 0) { cap("", MAX_CAT); save(c) }
    return done
  }

  /** Borne les listes puis écrit le profil, sans journal. */
  @Synchronized fun commit(c: Context) { load(c); cap("", MAX_CAT); save(c) }
  /** Déclaré : +1 aime / -1 écarte / 0 oublie. */
  @Synchronized fun declared(axis: Char, value: String): Int {
    // Does not load: on a profile that is not loaded yet, every value reads as 0.
    val s = map["$axis:${key(value)}"] ?: return 0
    return if (s.pos > s.neg) 1 else if (s.neg > s.pos) -1 else 0
  }
  @Synchronized fun likeCatalog(c: Context, item: Item, ops: ArrayList<String>) {
    load(c)
    // Features are merged from the item and its variants, so one that lacks metadata can borrow
    // another's.
    val f = featOfItem(item)
    learn(f, 2.0, ops)
    item.cat?.let {
      // Neither logs nor saves; the changes stay in memory and in the caller's records until
      // something writes the profile.
      bump("${item.kind.name}:${key(it)}", 2.0, 0.0, false, "", ops)
    }
  }
  /** Poids net appris par catégorie ; rien si aucun signal. */
  @Synchronized fun catWeights(c: Context): Map<String, Double> {
    load(c)
    val out = HashMap<String, Double>()
    // Only keys with a net signal appear; each value is pos - neg, with the key's first two
    // characters removed.
    for ((k, s) in map) if (k.startsWith("") && s.pos != s.neg) out[k.substring(2)] = s.pos - s.neg
    return out
  }
  /** Borne les listes et consigne l'événement. */
  @Synchronized fun finish(c: Context, label: String, ops: ArrayList<String>) {
    load(c); cap("", 120, true); log(c, label, ops)
  }
  /** Consigne un événement avec ses opérations annulables. */
  @Synchronized fun noteThumb(c: Context, label: String, extra: List<String>) {
    // Copies extra, so the caller's list is not kept inside the journal.
    load(c); log(c, label, ArrayList(extra))
  }
  /** Replie dans le profil des entrées d'historique évincées. */
  @Synchronized fun foldHistory(c: Context, evicted: List<Hist>) {
    // An empty eviction returns before touching the disk.
    if (evicted.isEmpty()) return
    load(c)
    // featOf reads Meta, which has to be loaded first.
    Meta.load(c)
    val ops = ArrayList<String>()
    // Each evicted entry is weighted by how much of it was watched.
    for (h in evicted) learn(featOf(h.key, h.title.substringBefore("")), watchWeight(h), ops)
    cap("", MAX_DIRECTOR, true); cap("", MAX_STUDIO, true)
    // Saved without a journal event, so folding history cannot be undone.
    save(c)
  }

  // ─ Lectures publiques

  class TvState(val rejected: Boolean, val liked: Boolean, val habit: Double, val days: Int, val seenFilm: Boolean)
  @Synchronized fun tv(norm: String): TvState {
    val now = today()
    val theme = map[norm]
    val show = map[norm]
    val film = map[norm]
    // Habitude : 1.0 pendant 45 jours après le dernier vu, puis décroissante jusqu'à 150 jours.
    var habit = 0.0
    if (show != null) {
      val idle = now - show.last
      // Full habit up to 45 idle days, then a linear fall to zero at 150; 97 idle days give 1 -
      // 52/105, about 0.505.
      val f = if (idle <= 45) 1.0 else if (idle >= 150) 0.0 else 1.0 - (idle - 45) / 105.0
      // Two or more days give 1.0 plus 0.25 per extra day, capped at 2.0 from six days; a single
      // day gives 0.4.
      val weight = when { show.days >= 2 -> (1.0 + (show.days - 2) * 0.25).coerceAtMost(2.0); else -> 0.4 }
      habit = f * weight
    }
    /**
     * Rejected and liked come from comparing the masses; equal masses give neither.
     */
    return TvState(theme != null && theme.neg > theme.pos, theme != null && theme.pos > theme.neg, habit, show?.days ?: 0, film != null)
  }
  @Synchronized fun tvCategory(label: String): Double {
    val s = map[key(label)] ?: return 0.0
    // A net negative of 2 or more is a firm rejection.
    if (s.neg - s.pos >= 2.0) return -1.0
    // Otherwise a score only counts after 3 days or a net positive of 2, as net/3 clamped to 0..1.
    // For example, pos 2.5 and neg 0 give about 0.833.
    return if (s.days >= 3 || s.pos - s.neg >= 2.0) ((s.pos - s.neg) / 3.0).coerceIn(0.0, 1.0) else 0.0
  }
  /** Net par chaîne. */
  @Synchronized fun youtube(channel: String?): Double {
    if (channel.isNullOrBlank()) return 0.0
    val s = map[key(channel)] ?: return 0.0
    // Raw net mass, not clamped, so repeated likes keep raising it.
    return s.pos - s.neg
  }

  /** Année entre parenthèses dans un titre, « (1999) » ; 0 si aucune. */
  fun yearInTitle(t: String): Int {
    var i = t.indexOf('(')
    while (i >= 0) {
      // Accepts exactly four characters between the brackets.
      val close = i + 5
      // Checking the closing bracket first keeps the four digit reads inside the string.
      if (close < t.length && t[close] == ')') {
        var y = 0
        var digits = true
        for (j in 1 until 5) {
          val ch = t[i + j]
          if (ch !in '0'..'9') { digits = false; break }
          y = y * 10 + (ch - '0')
        }
        // Only years from 1900 to 2100 count; "(1850)" or "(abcd)" moves on to the next bracket,
        // and 0 means none was found.
        if (digits && y in 1900..2100) return y
      }
      i = t.indexOf('(', i + 1)
    }
    return 0
  }

  /** Éclate les genres composés et retire les doublons. */
  fun canon(genres: List<String>): List<String> {
    // Lists without '&' are returned unchanged, duplicates included.
    if (genres.any { it.contains('&') }) {
      val out = ArrayList<String>(genres.size + 2)
      for (g in genres) for (part in g.split(*charArrayOf())) {
        val t = part.trim()
        // Parts are trimmed, parts of a single character and "Politique" are dropped, and
        // duplicates are removed while keeping first-seen order.
        if (t.length > 1 && t != "Politique" && !out.contains(t)) out.add(t)
      }
      return out
    }
    return genres
  }

  fun featOf(key: String, title: String): Feat {
    val m = Meta.of(key)
    // The metadata year wins when it is between 1900 and 2100; otherwise the year written in the
    // title is used.
    val year = m?.year?.toIntOrNull()?.takeIf { it in 1900..2100 } ?: yearInTitle(title)
    // Without metadata there are no genres, country, director or minutes, but the year from the
    // title and the studio can remain.
    val genres = if (m == null) emptyList() else canon(m.genres)
    val country = m?.country ?: ""
    val director = m?.director ?: ""
    val minutes = m?.minutes ?: 0
    return Feat(genres, year, country, director, minutes, Studio.of(key))
  }

  /** Caractéristiques d'un titre, complétées par ses variantes. */
  fun featOfItem(i: Item): Feat {
    var genres: List<String> = emptyList()
    var year = 0
    var director = ""
    var studio = ""
    var country = ""
    var minutes = 0
    // The item comes first, then its variants; for each field the first non-empty value wins.
    for (item in listOf(i) + i.alts) {
      val f = featOf(item.kind.name + ":" + item.id, item.title)
      // The country is taken only together with the first genres found, so it stays empty if that
      // variant had genres but no country.
      if (genres.isEmpty() && f.genres.isNotEmpty()) { genres = f.genres; country = f.country }
      if (year == 0 && f.year > 0) year = f.year
      if (director.isEmpty() && f.director.isNotEmpty()) director = f.director
      if (minutes == 0 && f.minutes > 0) minutes = f.minutes
      if (studio.isEmpty() && f.studio.isNotEmpty()) studio = f.studio
      // Stops once five fields are filled; the country is not needed to stop early.
      if (genres.isNotEmpty() && year > 0 && director.isNotEmpty() && minutes > 0 && studio.isNotEmpty()) break
    }
    return Feat(genres, year, country, director, minutes, studio)
  }

  /** Poids d'une entrée d'historique selon la part regardée. */
  private fun watchWeight(h: Hist): Double {
    // A duration of exactly 1 keeps weight 1 whatever the position. A duration of zero or less
    // gives 0, which learn and feed then skip. Otherwise the weight is 1 from 85% watched, 0.5
    // from 30%, and 0.15 below that; 2400 of 6000 gives 0.5.
    var w = 1.0
    if (h.dur != 1L) {
      if (h.dur <= 0L) w = 0.0
      else if (!(h.pos >= h.dur * 0.85)) w = if (h.pos >= h.dur * 0.3) 0.5 else 0.15
    }
    return w
  }

  /** Répartition de référence du catalogue visible, mise en cache. */
  private fun baseline(c: Context): Base {
    val vod = Catalog.vod
    // The stamp changes when the catalog mask changes or when the series list is replaced by
    // another instance.
    val stamp = Catalog.maskStamp(c) + "/" + System.identityHashCode(Catalog.series)
    val count = Meta.count()
    // ReferenceGouts.reutilisable decides reuse from whether the VOD list is the same instance,
    // whether the stamp matches, the Meta counts then and now, and the cache's age.
    fun bon(b: Base) = ReferenceGouts.reutilisable(b.src === vod, b.stamp == stamp, b.metaN, Meta.count(), System.currentTimeMillis() - b.t)
    // Lock-free fast path; the check is repeated under baseLock so that only one thread rebuilds
    // the baseline.
    baseCache?.let { if (bon(it)) return it }
    synchronized(baseLock) {
      val cached = baseCache
      if (cached != null && bon(cached)) return cached
      val t0 = System.currentTimeMillis()
      val counts = HashMap<String, Int>()
      // Number of visible titles that have genres, a year, a country and a known length; these are
      // the denominators for the shares.
      val found = IntArray(4)
      val year = thisYear()
      fun inc(k: String) { counts[k] = (counts[k] ?: 0) + 1 }
      fun add(prefix: String, item: Item) {
        val f = featOf(prefix + item.id, item.title)
        if (f.genres.isNotEmpty()) {
          found[0]++
          for (g in f.genres) inc(g)
        }
        if (f.year > 0) {
          found[1]++
          inc("${era(f.year, year)}")
        }
        if (f.country.isNotEmpty()) {
          found[2]++
          inc(f.country)
        }
        val band = lenBand(f.minutes)
        if (band >= 0) {
          found[3]++
          inc("$band")
        }
      }
      // The visibility function returns null for hidden items, which are then left out of the
      // reference.
      val visible = Catalog.visibleUn(c)
      for (item in vod) visible(item)?.let { add("", it) }
      // Series are keyed with the "SERIES:" prefix so that featOf finds their metadata.
      for (item in Catalog.series) visible(item)?.let { add("SERIES:", it) }
      val share = HashMap<String, Double>()
      for ((k, v) in counts) {
        // The family comes from the key's first character; for example, 120 titles with a genre
        // out of 400 with any genre give 0.3. Genre shares can add up to more than 1, because a
        // title has several genres.
        val idx = if (k[0] == 'g') 0 else if (k[0] == 'e') 1 else if (k[0] == 'l') 3 else 2
        share[k] = v.toDouble() / found[idx].coerceAtLeast(1)
      }
      Log.i("", "Goûts, catalogue de référence : ${found[0]} titres avec genres, ${found[1]} avec année, ${found[2]} avec pays ; âges " +
        (0..5).joinToString("") { num(share["$it"] ?: 0.0) } + " (${System.currentTimeMillis() - t0}")
      Log.i("", "Goûts, genres du catalogue : " +
        share.entries.filter { it.key[0] == 'g' }.sortedByDescending { it.value }.take(26)
          .joinToString("") { it.key.substring(2) + " " + num(it.value) })
      // The new baseline records the VOD instance, the stamp, the Meta count and its creation time
      // for the next reuse check.
      return Base(vod, stamp, count, share, found).also { baseCache = it }
    }
  }

  /**
   * Capitalises the first character of each non-empty piece and joins the pieces with single
   * spaces; used when an entry has no stored label.
   */
  internal fun prettyName(s: String): String =
    s.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }

  /** Affinité lissée (a priori = part du catalogue), en bits, bornée à ±2. */
  private fun aff(k: String, pos: Map<String, Double>, neg: Map<String, Double>, share: Map<String, Double>, pt: Double, nt: Double): Double {
    // A value with no catalog share has no affinity.
    val sh = share[k] ?: return 0.0
    if (sh <= 0.0) return 0.0
    val p = pos[k] ?: 0.0
    val q = neg[k] ?: 0.0
    // Example: share 0.2, so prior = 1.2.
    val prior = sh * K
    // With p = 3 and a family total of 5: (4.2/11)/0.2 is about 1.909, which is about 0.93 bits.
    val lPos = ln((p + prior) / (pt + K) / sh) / LN2
    val lNeg = ln((prior + q) / (nt + K) / sh) / LN2
    // A positive lift is scaled by min(p/2, 1), so one weak signal cannot saturate it. A negative
    // lift is scaled by min(sh*pt/2, 1). Explicit rejections subtract their own lift scaled by
    // min(q/2, 1). The result is clamped to ±2 bits.
    return (lPos * (if (lPos > 0.0) (p / 2.0).coerceAtMost(1.0) else (sh * pt / 2.0).coerceAtMost(1.0)) -
      (if (lNeg > 0.0 && q > 0.0) lNeg * (q / 2.0).coerceAtMost(1.0) else 0.0)).coerceIn(-2.0, 2.0)
  }

  private fun smoothEra(m: HashMap<String, Double>) {
    // Reads from a copy, so each bucket receives 0.25 of its neighbours' original values without
    // cascading: [0,4,0,…] gives bucket 0 and bucket 2 one each.
    val base = DoubleArray(6) { m["$it"] ?: 0.0 }
    for (i in base.indices) {
      // Only positive results are written, so empty buckets stay absent.
      val v = base[i] + 0.25 * ((if (i > 0) base[i - 1] else 0.0) + (if (i < 5) base[i + 1] else 0.0))
      if (v > 0) m["$i"] = v
    }
  }

  /**
   * Converts epoch milliseconds to a year using the 365.2425-day average year; a missing timestamp
   * means the current year.
   */
  private fun yearAt(ts: Long): Int = if (ts <= 0L) thisYear() else (ts / 31556952000L).toInt() + 1970

  /** Portrait des goûts, recalculé seulement si ses sources ont changé. */
  fun portrait(c: Context): Portrait {
    // While Probe.playing is set, any existing portrait is returned as it stands, without loading
    // or checking staleness.
    if (Probe.playing) memo?.let { return it.second }
    load(c)
    Meta.load(c)
    // Daily decay runs under the monitor and writes when it ran, which changes version and thus
    // the stamp.
    synchronized(this) { if (decay()) save(c) }
    // The stamp combines Store's taste stamp, the profile version, the VOD list instance and the
    // Meta count in steps of 300, so metadata growth only rebuilds every 300 entries.
    val stamp = Store.tasteStamp(c) + "/" + version + "/" + System.identityHashCode(Catalog.vod) + "/" + Meta.count() / 300
    memo?.let { if (it.first == stamp) return it.second }
    val base = baseline(c)
    val pos = HashMap<String, Double>()
    val neg = HashMap<String, Double>()
    // Total mass per family: 0 genres, 1 era, 2 country, 3 director, 4 length, 5 studio.
    val pt = DoubleArray(6)
    val nt = DoubleArray(6)
    // The era is computed against the year the title was watched, so a title seen when it was new
    // counts as recent.
    fun feed(f: Feat, w: Double, year: Int = thisYear()) {
      if (w == 0.0) return
      val m = if (w > 0.0) pos else neg
      val t = if (w > 0.0) pt else nt
      val a = abs(w)
      if (f.genres.isNotEmpty()) {
        t[0] += a
        for (g in f.genres) m[g] = (m[g] ?: 0.0) + a
      }
      if (f.year > 0) {
        t[1] += a
        val k = "${era(f.year, year)}"
        m[k] = (m[k] ?: 0.0) + a
      }
      if (f.country.isNotEmpty()) {
        t[2] += a
        m[f.country] = (m[f.country] ?: 0.0) + a
      }
      if (f.director.isNotEmpty()) {
        t[3] += a
        val k = key(f.director)
        m[k] = (m[k] ?: 0.0) + a
      }
      if (f.studio.isNotEmpty()) {
        t[5] += a
        val k = key(f.studio)
        m[k] = (m[k] ?: 0.0) + a
      }
      val band = lenBand(f.minutes)
      if (band >= 0) {
        t[4] += a
        val k = "$band"
        m[k] = (m[k] ?: 0.0) + a
      }
    }
    val likes = Store.likes(c)
    val dislikes = Store.dislikes(c)
    var titles = 0
    for (h in Store.history(c)) {
      // Only VOD and series entries count, and disliked titles are left out of the history.
      if (h.kind != Kind.VOD && h.kind != Kind.SERIES || h.key in dislikes) continue
      feed(featOf(h.key, h.title.substringBefore("")), watchWeight(h), yearAt(h.ts))
      titles++
    }
    // Likes and dislikes count only for titles still present in the catalog, each with weight ±2.
    if (likes.isNotEmpty() || dislikes.isNotEmpty()) {
      for (item in Catalog.vod.asSequence() + Catalog.series.asSequence()) {
        val k = item.kind.name + ":" + item.id
        if (k in likes) { titles++; feed(featOf(k, item.title), 2.0) }
        else if (k in dislikes) { titles++; feed(featOf(k, item.title), -2.0) }
      }
    }
    synchronized(this) {
      for ((k, e) in map) {
        // Learned 'x:' keys of the families g, e, o, d, l and s add their masses to the same maps
        // as the history. 'T:' keys only raise the family totals, and any other key is ignored
        // here.
        if (k.length >= 3 && k[1] == ':') {
          val ch = k[0]
          if (ch != 'g' && ch != 'e' && ch != 'o' && ch != 'd' && ch != 'l' && ch != 's') {
            if (ch == 'T') {
              // Maps each family letter to its slot in the totals.
              val idx = when (k) { "T:d" -> 3; "T:e" -> 1; "T:g" -> 0; "T:l" -> 4; "T:o" -> 2; "T:s" -> 5; else -> -1 }
              if (idx >= 0) { pt[idx] += e.pos; nt[idx] += e.neg }
            }
            continue
          }
          if (e.pos > 0.0) pos[k] = (pos[k] ?: 0.0) + e.pos
          if (e.neg > 0.0) neg[k] = (neg[k] ?: 0.0) + e.neg
        }
      }
    }
    // Works on a copy, so smoothing and renormalising never alter the cached baseline.
    val share = HashMap(base.share)
    smoothEra(pos)
    smoothEra(neg)
    smoothEra(share)
    // The era totals are recomputed from the smoothed masses so that they match what aff divides.
    pt[1] = (0..5).sumOf { pos["$it"] ?: 0.0 }
    nt[1] = (0..5).sumOf { neg["$it"] ?: 0.0 }
    val eraTotal = (0..5).sumOf { share["$it"] ?: 0.0 }
    // Smoothing inflates the era shares; dividing restores a sum of 1.
    if (eraTotal > 0.0) for (i in 0 until 6) share["$i"]?.let { share["$i"] = it / eraTotal }
    val gAff = HashMap<String, Double>()
    val oAff = HashMap<String, Double>()
    val eAff = DoubleArray(6)
    val lAff = DoubleArray(3)
    for (k in share.keys) {
      val ch = k[0]
      // Only genre, era, country and length keys exist in the shares; any key not starting with g,
      // e or l uses the country total.
      val idx = if (ch == 'g') 0 else if (ch == 'e') 1 else if (ch == 'l') 4 else 2
      val a = aff(k, pos, neg, share, pt[idx], nt[idx])
      when (ch) {
        'g' -> gAff[k.substring(2)] = a
        'o' -> oAff[k.substring(2)] = a
        'l' -> k.substring(2).toIntOrNull()?.let { if (it in 0 until 3) lAff[it] = a }
        else -> k.substring(2).toIntOrNull()?.let { if (it in 0 until 6) eAff[it] = a }
      }
    }
    // Réalisateurs et studios : marqués seulement au-delà d'un écart net de 2.
    val dAff = HashMap<String, Double>()
    for ((k, v) in pos) if (k.startsWith("") && v - (neg[k] ?: 0.0) >= 2.0) dAff[k.substring(2)] = 1.0
    for ((k, v) in neg) if (k.startsWith("") && v - (pos[k] ?: 0.0) >= 2.0) dAff[k.substring(2)] = -1.0
    val sAff = HashMap<String, Double>()
    for ((k, v) in pos) if (k.startsWith("") && v - (neg[k] ?: 0.0) >= 2.0) sAff[k.substring(2)] = 1.0
    for ((k, v) in neg) if (k.startsWith("") && v - (pos[k] ?: 0.0) >= 2.0) sAff[k.substring(2)] = -1.0
    var declared = 0
    synchronized(this) {
      for ((k, e) in map) {
        if (k.length >= 3 && k[1] == ':' && (k[0] == 'G' || k[0] == 'E')) {
          // A declaration weighs ±1.2 and is added to the learned affinity: 1.5 learned plus 1.2
          // declared is clamped to 2.
          val w = (e.pos - e.neg) * 1.2
          if (w == 0.0) continue
          declared++
          val name = k.substring(2)
          if (k[0] == 'G') gAff[name] = ((gAff[name] ?: 0.0) + w).coerceIn(-2.0, 2.0)
          else name.toIntOrNull()?.let { if (it in 0 until 6) eAff[it] = (eAff[it] + w).coerceIn(-2.0, 2.0) }
        }
      }
    }
    // Valeurs par défaut d'un genre/pays inconnu : moyenne pondérée par la part du catalogue.
    var gWeight = 0.0; var gSum = 0.0; var oWeight = 0.0; var oSum = 0.0
    // A genre or country with no affinity of its own gets the share-weighted mean of the known
    // ones.
    for ((k, v) in share) {
      if (k[0] == 'g') { gSum += v * (gAff[k.substring(2)] ?: 0.0); gWeight += v }
      else if (k[0] == 'o') { oSum += v * (oAff[k.substring(2)] ?: 0.0); oWeight += v }
    }
    val gUnk = if (gWeight > 0.0) gSum / gWeight else 0.0
    val oUnk = if (oWeight > 0.0) oSum / oWeight else 0.0
    // The era shares already sum to 1, so the weighted sum is the mean.
    val eUnk = (0..5).sumOf { (share["$it"] ?: 0.0) * eAff[it] }
    // The larger of the genre and era totals becomes the weight that decides known (at least 2).
    val portrait = Portrait(gAff, eAff, oAff, maxOf(pt[0], pt[1]), titles, declared, gUnk, eUnk, oUnk, lAff, dAff, sAff)
    memo = stamp to portrait
    val line = "Goûts : $titles titres, poids genres ${num(pt[0])}${num(pt[1])} · pays ${num(pt[2])} · réalisateurs ${num(pt[3])} (${dAff.size} marqués) · studios ${num(pt[5])} (${sAff.size} marqués, ${Studio.count()} lus) · durées ${num(pt[4])} (rejets ${num(nt[0])}${portrait.resumeLog()}${portrait.unknownText()}"
    // The summary is logged only when it differs from the previous one.
    if (line != dernierLogGouts) {
      dernierLogGouts = line
      Log.i("", line)
    }
    return portrait
  }

  class Affinity(val percent: Int, val reasons: List<String>)

  /** Pourcentage d'affinité d'un titre et ses principales raisons ; null si rien n'est connu. */
  fun affinity(c: Context, item: Item, extra: Double = 0.0): Affinity? {
    val portrait = portrait(c)
    /**
     * Below the known threshold no percentage is shown.
     */
    if (!portrait.known) return null
    val f = featOfItem(item)
    /**
     * A title with no known feature at all gets no percentage.
     */
    if (f.genres.isEmpty() && f.year <= 0 && f.country.isEmpty() && f.minutes <= 0 && f.director.isEmpty() && f.studio.isEmpty()) return null
    fun tx(id: Int, vararg a: Any): () -> String = { s(c, id, *a) }
    val series = item.kind == Kind.SERIES
    val g = if (f.genres.isEmpty()) 0.0 else portrait.genres(f.genres)
    val e = if (f.year > 0) portrait.era(f.year) else 0.0
    val o = if (f.country.isEmpty()) 0.0 else portrait.country(f.country)
    val l = portrait.length(f.minutes)
    val dir = portrait.director(f.director)
    val st = portrait.studio(f.studio)
    /**
     * Rating term (rating - 6.5) * 0.25, clamped to ±1: 8.0 gives 0.375 and 2.0 gives -1.
     */
    val r = if (item.rating > 0.0) ((item.rating - 6.5) * 0.25).coerceIn(-1.0, 1.0) else 0.0
    val wg = g * 2.0
    val we = e * 2.5
    val wo = o * 1.0
    val wl = l * 0.8
    val wd = dir * 1.5
    val ws = st * 1.2
    /**
     * Logistic on the weighted sum divided by 2.5, clamped to 5..95: a sum of 0 gives 50, and a
     * sum of 2.5 gives 1/(e^-1+1), about 73.
     */
    val pct = Math.round(100.0 / (exp(-(wg + we + wo + wl + wd + ws + r + extra) / 2.5) + 1.0)).toInt().coerceIn(5, 95)
    val locale = LangueApp.locale(c)
    val reasons = ArrayList<Reason>()
    if (f.genres.isNotEmpty()) {
      val ranked = f.genres.map { it to (portrait.genreOrNull(it) ?: 0.0) }.sortedByDescending { it.second }
      // Up to two genres with an affinity of at least 0.3; genres without an affinity rank as 0.
      val liked = ranked.filter { it.second >= 0.3 }.take(2).map { it.first }
      // Only the lowest genre is named, and only when it is at -0.6 or below.
      val worst = ranked.lastOrNull()?.takeIf { it.second <= -0.6 }
      val up = if (liked.isEmpty()) null else tx(R.string.profil_aff_genres_aimes, liked.joinToString(", ") { Meta.genreLabel(c, it) })
      val down = if (worst == null) null else tx(R.string.profil_aff_genre_peu, Meta.genreLabel(c, worst.first))
      reasons.add(Reason(wg, up, down))
    }
    if (f.year > 0) {
      val eraIdx = era(f.year)
      // Eras 0 to 2, meaning at most nine years old, count as recent and choose the recent
      // wording.
      val recent = eraIdx in 0 until 3
      val up = if (recent) tx(if (series) R.string.profil_aff_serie_recente else R.string.profil_aff_film_recent)
        else tx(R.string.profil_aff_epoque)
      val down = tx(if (recent) R.string.profil_aff_plus_recent else R.string.profil_aff_plus_ancien)
      reasons.add(Reason(we, up, down))
    }
    if (f.country.isNotEmpty()) {
      val v = portrait.countryOrNull(f.country) ?: 0.0
      val up = if (v >= 0.3) tx(R.string.profil_aff_pays, Meta.countryLabel(c, f.country)) else null
      val down = if (v <= -0.6) tx(R.string.profil_aff_pays_peu, Meta.countryLabel(c, f.country)) else null
      reasons.add(Reason(wo, up, down))
    }
    val band = lenBand(f.minutes)
    if (band >= 0) {
      val up = tx(if (band == 0) R.string.profil_aff_duree_courte else if (band == 2) R.string.profil_aff_duree_longue else R.string.profil_aff_duree_habituelle)
      val down = tx(R.string.profil_aff_duree_inhabituelle)
      reasons.add(Reason(wl, up, down))
    }
    if (f.director.isNotEmpty()) {
      reasons.add(Reason(wd, tx(R.string.profil_aff_realisateur_aime), tx(R.string.profil_aff_realisateur_peu)))
    }
    if (f.studio.isNotEmpty()) {
      reasons.add(Reason(ws, tx(R.string.profil_aff_studio_aime, Studio.pretty(f.studio)), tx(R.string.profil_aff_studio_peu, Studio.pretty(f.studio))))
    }
    if (item.rating > 0.0) {
      val up = tx(R.string.profil_aff_bonne_note, String.format(locale, "", item.rating))
      val down = tx(R.string.profil_aff_note_basse, String.format(locale, "", item.rating))
      reasons.add(Reason(r, up, down))
    }
    /**
     * Below 40% the text shows up to two negative reasons, most negative first, with a weighted
     * value of -0.3 or less; otherwise up to three positive reasons of 0.3 or more. The text
     * lambdas run only for the reasons kept.
     */
    val texts = if (pct < 40)
      reasons.filter { it.w <= -0.3 && it.down != null }.sortedBy { it.w }.take(2).map { it.down!!.invoke() }
    else
      reasons.filter { it.w >= 0.3 && it.up != null }.sortedByDescending { it.w }.take(3).map { it.up!!.invoke() }
    return Affinity(pct, texts)
  }

  /** Place occupée par les fichiers de goûts. */
  fun storage(c: Context): String {
    // Sizes of profil.txt, seen.txt and Store's taste data, followed by the programme list limit.
    val locale = LangueApp.locale(c)
    return s(c, R.string.profil_storage,
      Fmt.taille(file(c).length(), locale),
      Fmt.taille(File(Profils.dossier(c), "seen.txt").length(), locale),
      Fmt.taille(Store.tasteBytes(c), locale),
      MAX_PROG)
  }

  /** Texte complet du panneau de consultation. */
  fun describe(c: Context): String {
    // Builds the portrait outside the monitor; the learned lists are then read under it.
    val sb = StringBuilder(portrait(c).text(c)).append('\n')
    synchronized(this) {
      val now = today()
      // Programmes count as followed after at least two days and at most 150 idle days; the six
      // with the most days are listed.
      val followed = map.entries.filter { it.key.startsWith("") && it.value.days >= 2 && now - it.value.last <= 150L }
        .sortedByDescending { it.value.days }.take(6)
      if (followed.isNotEmpty()) {
        sb.append(s(c, R.string.profil_describe_tv_suivis, followed.joinToString(", ") { e -> e.value.txt.ifEmpty { prettyName(e.key) } })).append('\n')
      }
      val tvAvis = map.entries.filter { it.key.startsWith("") }
      if (tvAvis.isNotEmpty()) {
        sb.append(s(c, R.string.profil_describe_tv_avis, tvAvis.count { it.value.pos > it.value.neg }, tvAvis.count { it.value.neg > it.value.pos })).append('\n')
      }
      val yt = map.entries.filter { it.key.startsWith("") }
      if (yt.isNotEmpty()) {
        sb.append(s(c, R.string.profil_describe_youtube, yt.count { it.value.pos > it.value.neg }, yt.count { it.value.neg > it.value.pos })).append('\n')
      }
      if (journal.isNotEmpty()) {
        sb.append('\n').append(s(c, R.string.profil_describe_derniers)).append('\n')
        // The five newest events, newest first.
        for (ev in journal.asReversed().take(5)) sb.append("").append(libelle(c, ev.label)).append('\n')
      }
    }
    return sb.append('\n').append(storage(c)).toString().trim()
  }

  /** Tranche d'âge d'un titre (0 = tout récent … 5 = ancien) ; -1 si l'année est inconnue. */
  fun era(year: Int, now: Int = thisYear()): Int {
    // An unknown year gives -1. Ages up to 1 give 0, 2–4 give 1, 5–9 give 2, 10–19 give 3, 20–34
    // give 4, and older gives 5; a title 12 years old is bucket 3, and a future year falls in 0.
    if (year <= 0) return -1
    val age = now - year
    return when {
      age <= 1 -> 0
      age <= 4 -> 1
      age <= 9 -> 2
      age <= 19 -> 3
      age <= 34 -> 4
      else -> 5
    }
  }

  /** Tranche de durée : 0 court, 1 habituel, 2 long ; -1 si inconnue. */
  fun lenBand(minutes: Int): Int = if (minutes <= 0) -1 else if (minutes < 90) 0 else if (minutes < 120) 1 else 2

  /**
   * Cached reference: the VOD instance it was built from, its stamp, the Meta count, the shares,
   * the per-family title counts and its creation time.
   */
  private class Base(val src: Any, val stamp: String, val metaN: Int, val share: HashMap<String, Double>, val n: IntArray, val t: Long = System.currentTimeMillis())

  /**
   * Era names by index; the result is null, or "" through get, until a context has been seen or
   * when the index is outside 0..5.
   */
  object ERA_NAMES {
    fun getOrNull(i: Int): String? {
      if (i !in 0 until 6) return null
      val ctx = Profil.ctxAffichage() ?: return null
      return Profil.eraName(ctx, i)
    }
    operator fun get(i: Int): String = getOrNull(i) ?: ""
  }

  /**
   * One journal event: time in milliseconds, normalised label and undo records.
   */
  class Ev(val ts: Long, val label: String, val ops: ArrayList<String>)

  /**
   * Empty strings and zeros mean the feature is unknown.
   */
  class Feat(val genres: List<String>, val year: Int, val country: String, val director: String = "", val minutes: Int = 0, val studio: String = "")

  class Portrait(
    private val gAff: HashMap<String, Double>,
    private val eAff: DoubleArray,
    private val oAff: HashMap<String, Double>,
    val weight: Double,
    val titles: Int,
    val declared: Int,
    private val gUnk: Double,
    private val eUnk: Double,
    private val oUnk: Double,
    private val lAff: DoubleArray,
    private val dAff: HashMap<String, Double>,
    private val sAff: HashMap<String, Double> = HashMap()
  ) {
    /**
     * At least two units of genre or era signal, or any declaration.
     */
    val known: Boolean get() = weight >= 2.0 || declared > 0

    /**
     * Mean over the genres that have an affinity; if none has one, the unknown-genre default. With
     * values 1.0 and -0.2 plus one unknown genre, the result is 0.4.
     */
    fun genres(gs: List<String>): Double {
      var sum = 0.0
      var count = 0
      for (g in gs) {
        val v = gAff[g]
        if (v != null) { sum += v; count++ }
      }
      return if (count == 0) gUnk else sum / count
    }

    /**
     * An unknown year uses the era default.
     */
    fun era(year: Int): Double {
      val i = Profil.era(year)
      return if (i < 0) eUnk else eAff[i]
    }

    /**
     * Empty or unlisted countries both use the country default.
     */
    fun country(co: String): Double = if (co.isEmpty()) oUnk else oAff[co] ?: oUnk

    /**
     * Unknown lengths are neutral, not averaged.
     */
    fun length(minutes: Int): Double {
      val band = Profil.lenBand(minutes)
      return if (band < 0) 0.0 else lAff[band]
    }

    fun director(d: String): Double = if (d.isEmpty()) 0.0 else dAff[d] ?: 0.0

    /**
     * Studio names are normalised with key before lookup.
     */
    fun studio(s: String): Double = if (s.isEmpty()) 0.0 else sAff[Profil.key(s)] ?: 0.0

    /**
     * Only studios with a positive mark, strongest first.
     */
    fun likedStudios(max: Int): List<String> =
      sAff.entries.filter { it.value > 0.0 }.sortedByDescending { it.value }.take(max).map { it.key }

    fun genreOrNull(g: String): Double? = gAff[g]

    fun countryOrNull(co: String): Double? = oAff[co]

    fun likedDirectors(max: Int): List<String> =
      dAff.entries.filter { it.value > 0.0 }.sortedByDescending { it.value }.take(max).map { it.key }

    fun unknownText(): String =
      "inconnu : genres ${Profil.num(gUnk)}${Profil.num(eUnk)}, pays ${Profil.num(oUnk)}"

    /**
     * Uses the same weights as affinity for genres (2), era (2.5) and country (1); a year of 0
     * gives the era default.
     */
    fun vod(f: Feat): Double = genres(f.genres) * 2.0 + era(f.year) * 2.5 + country(f.country) * 1.0

    /**
     * Shows an affinity in bits as a ratio to the catalog: 1 bit is 2, -1 bit is 0.5.
     */
    internal fun mult(a: Double, loc: Locale): String = String.format(loc, "", 2.0.pow(a))

    fun text(c: Context): String {
      if (!known) return s(c, R.string.profil_portrait_insuffisant)
      val locale = LangueApp.locale(c)
      val sb = StringBuilder()
      // Une ligne par axe : les plus appréciés puis les plus écartés.
      fun part(label: String, items: List<Pair<String, Double>>) {
        // Up to five values at 0.35 or more, and up to four at -0.6 or less; an axis with neither
        // is left out.
        val plus = items.filter { it.second >= 0.35 }.sortedByDescending { it.second }.take(5)
        val moins = items.filter { it.second <= -0.6 }.sortedBy { it.second }.take(4)
        if (plus.isEmpty() && moins.isEmpty()) return
        val textPlus = plus.joinToString(", ") { it.first + " " + mult(it.second, locale) }
        val textMoins = moins.joinToString(", ") { it.first + " " + mult(it.second, locale) }
        sb.append(
          if (plus.isNotEmpty() && moins.isNotEmpty()) s(c, R.string.profil_portrait_plus_moins, label, textPlus, textMoins)
          else if (plus.isNotEmpty()) s(c, R.string.profil_portrait_plus, label, textPlus)
          else s(c, R.string.profil_portrait_moins, label, textMoins)
        ).append('\n')
      }
      part(s(c, R.string.profil_portrait_genres), gAff.entries.map { Meta.genreLabel(c, it.key) to it.value })
      part(s(c, R.string.profil_portrait_age), (0..5).map { Profil.eraName(c, it) to eAff[it] })
      part(s(c, R.string.profil_portrait_pays), oAff.entries.map { Meta.countryLabel(c, it.key) to it.value })
      part(s(c, R.string.profil_portrait_duree), (0..2).map { Profil.lenName(c, it) to lAff[it] })
      val directors = likedDirectors(3)
      if (directors.isNotEmpty()) {
        sb.append(s(c, R.string.profil_portrait_realisateurs, directors.joinToString(", ") { Profil.prettyName(it) })).append('\n')
      }
      val studios = likedStudios(3)
      if (studios.isNotEmpty()) {
        sb.append(s(c, R.string.profil_portrait_studios, studios.joinToString(", ") { Studio.pretty(it) })).append('\n')
      }
      // When no axis yields a line, a fixed "nothing yet" text is shown.
      val out = sb.toString().trim()
      return if (out.isEmpty()) s(c, R.string.profil_portrait_rien) else out
    }

    fun text(): String {
      val ctx = Profil.ctxAffichage()
      // Without any remembered context, the compact log form replaces the localised text.
      return if (ctx == null) resumeLog() else text(ctx)
    }

    /** Résumé compact pour le journal système. */
    fun resumeLog(): String {
      // Uses the same thresholds as text; empty axes are filtered out before joining.
      if (!known) return "pas assez de titres"
      fun part(label: String, items: List<Pair<String, Double>>): String {
        val plus = items.filter { it.second >= 0.35 }.sortedByDescending { it.second }.take(5)
        val moins = items.filter { it.second <= -0.6 }.sortedBy { it.second }.take(4)
        if (plus.isEmpty() && moins.isEmpty()) return ""
        return "$label +[" + plus.joinToString(",") { it.first + ":" + Profil.num(it.second) } + "] -[" +
          moins.joinToString(",") { it.first + ":" + Profil.num(it.second) } + "]"
      }
      return listOf(
        part("", gAff.entries.map { it.key to it.value }),
        part("", (0..5).map { it.toString() to eAff[it] }),
        part("", oAff.entries.map { it.key to it.value }),
        part("", (0..2).map { it.toString() to lAff[it] }),
        "" + likedDirectors(3).joinToString(","),
        "" + likedStudios(3).joinToString(",")
      ).filter { it.isNotEmpty() }.joinToString(" ; ")
    }
  }

  /**
   * One candidate reason: its weighted contribution and deferred texts for the favourable and
   * unfavourable cases.
   */
  internal class Reason(val w: Double, val up: (() -> String)?, val down: (() -> String)?)

}
