package fr.alvonor.montv

// Vrai si l'appel se fait sur le fil principal.
internal object MainLooperCheck : () -> Boolean {
    /**
     * Also false on a thread with no looper, where myLooper() returns null.
     */
    override fun invoke() = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()
}
