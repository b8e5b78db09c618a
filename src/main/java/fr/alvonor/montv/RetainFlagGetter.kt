/*
 * Returns the retain flag's current value at each call, so later writes to the shared Ref are
 * seen.
 */
package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/** Lit la case « retenir ». */
internal class RetainFlagGetter(private val retenir: Ref.BooleanRef) : Function0<Boolean> {
            override fun invoke() = retenir.element
        }
