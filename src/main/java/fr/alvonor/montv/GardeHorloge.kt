package fr.alvonor.montv

import android.os.SystemClock

/** Horloge des chiens de garde : monotone, insensible aux changements d'heure. */
internal object GardeHorloge : () -> Long { override fun invoke() = SystemClock.uptimeMillis() }
