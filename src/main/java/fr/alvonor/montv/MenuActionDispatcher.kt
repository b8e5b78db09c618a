package fr.alvonor.montv

/** Déclenche l'action de la ligne choisie du menu. */
internal class MenuActionDispatcher(private val acts: ArrayList<() -> Unit>) : Function1<Int, Unit> {
                /**
                 * The index must be within acts, otherwise IndexOutOfBoundsException is thrown.
                 */
                override fun invoke(it: Int) { acts[it].invoke() }
            }
