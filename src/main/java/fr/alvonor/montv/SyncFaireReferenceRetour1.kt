/*
 * Puts the earlier gdRefVue and gdRefMoi values back into the given preferences and reports
 * whether the commit succeeded.
 */
package fr.alvonor.montv

import android.content.SharedPreferences

internal class SyncFaireReferenceRetour1(private val prefs: SharedPreferences,
                                        private val ancienneVue: String?, private val ancienneMoi: String?) : () -> Boolean {
  override fun invoke(): Boolean {
        val ed = prefs.edit()
            // A null saved value removes the key instead of storing null, and both keys are
            // written in one commit.
            if (ancienneVue != null) ed.putString("gdRefVue", ancienneVue) else ed.remove("gdRefVue")
            if (ancienneMoi != null) ed.putString("gdRefMoi", ancienneMoi) else ed.remove("gdRefMoi")
            return ed.commit()
            }
}
