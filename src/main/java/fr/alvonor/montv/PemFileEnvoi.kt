package fr.alvonor.montv

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * File d'envoi du PEM. Pure Kotlin (testable).
 *
 * Trois files servies dans cet ordre : prioritaires, textes, images.
 * Une image non-clé est rejetée tant qu'une image clé est attendue ; une
 * image clé vide les images en attente.
 */
class PemFileEnvoi(
    private val maxOctetsImages: Int,
    private val maxImages: Int = 3,
    private val maxOctetsTexte: Int = 2_000_000,
    private val maxPrioritaires: Int = 100
) {
    /** Une trame à émettre : ligne `texte`, ou `entete` (binaire) + `donnees`. */
    class Trame(
        val texte: String?,
        val entete: ByteArray?,
        val donnees: ByteArray?,
        /** Trame de configuration : ne compte pas dans le nombre d'images. */
        val config: Boolean = false
    ) {
        /**
         * For text this counts String characters, not encoded bytes. For binary it is header plus
         * data, e.g. 12 + 4 000 = 4 012.
         */
        val taille: Int = texte?.length ?: ((entete?.size ?: 0) + (donnees?.size ?: 0))
    }

    private val verrou = ReentrantLock()
    private val pret = verrou.newCondition()

    private val prio = ArrayDeque<Trame>()              // bornée en nombre
    private val textes = ArrayDeque<Trame>()            // bornée en octets
    private val images = ArrayDeque<Trame>()            // binaires, bornées

    private var nbImages = 0            // images réelles (hors config)
    private var octetsImages = 0L
    private var octetsTexte = 0L
    private var octetsPrio = 0L

    /** Le flux doit attendre une image clé (image refusée ou file vidée). */
    private var attendreCle = false

    /** Trames perdues avant émission (rejet ou débordement). Observable. */
    @Volatile var pertes = 0
        private set

    /** Volume encore à émettre (octets). Observable. */
    @Volatile var octetsEnAttente = 0L
        private set

    private fun maj() {
        octetsEnAttente = octetsPrio + octetsTexte + octetsImages
    }

    /** Texte. Prioritaire ⇒ file bornée, plus vieille perdue. */
    fun ajouterTexte(texte: String, prioritaire: Boolean): Boolean = verrou.withLock {
        val t = Trame(texte = texte, entete = null, donnees = null)
        if (prioritaire) {
            // When full, the oldest priority frame is dropped and counted as lost. The new one is
            // always queued.
            if (prio.size >= maxPrioritaires) { val v = prio.removeFirst(); octetsPrio -= v.taille; pertes++ }
            prio.addLast(t); octetsPrio += t.taille
        } else {
            // Plain text over budget is refused. Nothing already queued is dropped.
            if (octetsTexte + t.taille > maxOctetsTexte) { pertes++; return@withLock false }
            textes.addLast(t); octetsTexte += t.taille
        }
        maj(); pret.signal(); true
    }

    /**
     * Image. Une clé vide les images en attente et se pose après la
     * configuration éventuelle. Une non-clé est rejetée si une clé est
     * attendue ou si la file d'images est pleine.
     */
    fun ajouterImage(
        cle: Boolean,
        entete: ByteArray,
        donnees: ByteArray,
        enteteConfig: ByteArray? = null,
        config: ByteArray? = null
    ): Boolean = verrou.withLock {
        val t = Trame(texte = null, entete = entete, donnees = donnees)
        if (cle) {
            // The key clears the pending images and lifts the wait. Config is queued before the
            // key, so it goes out first.
            viderImages()
            attendreCle = false
            if (enteteConfig != null && config != null) poserImage(Trame(texte = null, entete = enteteConfig, donnees = config, config = true))
            poserImage(t)
            maj(); pret.signal()
        } else if (attendreCle || nbImages >= maxImages || octetsImages + t.taille > maxOctetsImages) {
            // Any refusal, even for size or count, sets attendreCle. After that every non-key
            // image is refused until a key arrives.
            attendreCle = true; pertes++
            return@withLock false
        } else {
            poserImage(t); maj(); pret.signal()
        }
        true
    }

    /** Trame de configuration : ajoutée aux images sans compter dans leur nombre. */
    fun ajouterConfig(entete: ByteArray, donnees: ByteArray) = verrou.withLock {
        // No limit applies here, and attendreCle is left unchanged.
        poserImage(Trame(texte = null, entete = entete, donnees = donnees, config = true))
        maj(); pret.signal()
    }

    private fun poserImage(t: Trame) {
        images.addLast(t); octetsImages += t.taille
        if (!t.config) nbImages++
    }

    private fun viderImages() {
        images.clear(); octetsImages = 0; nbImages = 0
    }

    /** Vide toutes les files ; la prochaine image devra être une clé. */
    fun vider() = verrou.withLock {
        prio.clear(); textes.clear(); viderImages()
        octetsPrio = 0; octetsTexte = 0
        attendreCle = true   // pas d'image sans clé après un vidage
        maj()
    }

    /** Une image clé est attendue pour reprendre. Observable. */
    fun cleAttendue(): Boolean = verrou.withLock { attendreCle }

    fun imagesEnAttente(): Int = verrou.withLock { nbImages }

    /**
     * Prochaine trame à émettre, ou null si rien sous [attenteMs]. Ordre :
     * prioritaires, puis textes, puis images.
     */
    @Throws(InterruptedException::class)
    fun prochaine(attenteMs: Long): Trame? = verrou.withLock {
        // A negative wait counts as 0, which means a single check without blocking.
        var reste = TimeUnit.MILLISECONDS.toNanos(attenteMs.coerceAtLeast(0))
        while (true) {
            retirer()?.let { return@withLock it }
            if (reste <= 0) return@withLock null
            // awaitNanos returns the time left. The loop checks again after each wakeup, including
            // spurious ones.
            reste = pret.awaitNanos(reste)
        }
        null
    }

    private fun retirer(): Trame? {
        val t = when {
            prio.isNotEmpty() -> { val x = prio.removeFirst(); octetsPrio -= x.taille; x }
            textes.isNotEmpty() -> { val x = textes.removeFirst(); octetsTexte -= x.taille; x }
            images.isNotEmpty() -> {
                val x = images.removeFirst(); octetsImages -= x.taille
                // Config frames never counted in nbImages, matching poserImage.
                if (!x.config) nbImages--
                x
            }
            else -> return null
        }
        maj()
        return t
    }
}
