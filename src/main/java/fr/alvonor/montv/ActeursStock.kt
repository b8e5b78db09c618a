/*
 * Holds an in-memory actor index behind two locks: verrou guards every read and write of store,
 * and chargement lets only one charger run at a time. charger fills a fresh ActeursMem outside
 * verrou and swaps it in, and liberer empties the index. Both set or clear aRecharger, which
 * doitRecharger weighs against the last failure time.
 */
package fr.alvonor.montv

class ActeursStock {

    @Volatile private var store: ActeursMem = ActeursMem()
    private val verrou = Any()
    private val chargement = Any()

    /**
     * Starts far in the past but not at Long.MIN_VALUE, so maintenant - echecLe cannot overflow
     * and the first doitRecharger check clears the delay.
     */
    @Volatile private var echecLe = Long.MIN_VALUE / 2

    @Volatile var aRecharger = false
        private set

    val taille: Int get() = store.done.size

    fun ajouter(key: String, names: List<String>): Boolean = synchronized(verrou) { store.add(key, names, null) }

    fun dejaIndexe(key: String): Boolean = synchronized(verrou) { store.done.contains(key) }

    fun de(key: String): List<String> = synchronized(verrou) { store.castByKey[key] }.orEmpty()

    // The copy is taken under the lock so callers get a stable snapshot.
    fun acteur(bas: String): List<String> = synchronized(verrou) { store.byActor[bas]?.toList() ?: emptyList() }

    fun doitRecharger(maintenant: Long, delaiEchecMs: Long = 30_000L): Boolean =
        aRecharger && maintenant - echecLe > delaiEchecMs

    internal fun charger(maintenant: Long, fichierExiste: () -> Boolean, lire: (ActeursMem, Internes) -> Unit): Boolean =
        synchronized(chargement) {
            val dejaCharge = synchronized(verrou) { store.done.isNotEmpty() }
            if (dejaCharge || !fichierExiste()) {
                aRecharger = false
                return true
            }
            val tmp = ActeursMem()
            try {
                lire(tmp, Internes(1 shl 16))
            } catch (e: Throwable) {
                echecLe = maintenant
                aRecharger = true
                return false
            }
            // Swapped in only if the index is still empty, so entries added by ajouter during the
            // read are kept and tmp is dropped.
            synchronized(verrou) { if (store.done.isEmpty()) store = tmp }
            aRecharger = false
            true
        }

    fun liberer(autorise: () -> Boolean): Boolean = synchronized(verrou) {
        if (!autorise() || store.done.isEmpty()) return false
        store = ActeursMem()
        aRecharger = true
        true
    }
}
