// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.OptionsProvider
// (play-services-cast-framework): the app's class named in the manifest that gives the Cast options.
package com.google.android.gms.cast.framework

import android.content.Context

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}
