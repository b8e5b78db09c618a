/*
 * Stores the retain checkbox state in a shared Ref. Unchecking it also forgets any remembered
 * preferred source for the key and tells the user.
 */
package fr.alvonor.montv

import kotlin.jvm.internal.Ref

/**
         * Case « retenir » : décocher oublie la source préférée déjà mémorisée.
         */
        internal class RetainFlagSetter(private val retenir: Ref.BooleanRef, private val activity: PlayerActivity, private val key: String) : Function1<Boolean, Unit> {
            override fun invoke(it: Boolean) {
                retenir.element = it
                // Checking the box, or unchecking it when no source is remembered, only updates
                // the flag and shows no toast.
                if (!it && Sources.preferee(activity, key) != null) {
                    Sources.oublier(activity, key)
                    Actions.toast(activity, s(activity, R.string.sources_toast_oubliee))
                }
            }
        }
