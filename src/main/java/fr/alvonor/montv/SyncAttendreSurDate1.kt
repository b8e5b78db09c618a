/*
 * Passes a date string to the held clock's regler and swallows any Throwable, so a bad value never
 * reaches the caller.
 */
package fr.alvonor.montv

internal class SyncAttendreSurDate1(private val horloge: HorlogeSync) : (String) -> Unit {
  override fun invoke(d: String) {
                try {
                    horloge.regler(d)
                } catch (e: Throwable) { }
            }
}
