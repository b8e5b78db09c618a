// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.CastContext
// (play-services-cast-framework): built once from the OptionsProvider that the manifest names
// (meta-data OPTIONS_PROVIDER_CLASS_NAME), with its session manager.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager

class CastContext private constructor(context: Context, val castOptions: CastOptions) {
    val sessionManager = SessionManager(context)

    companion object {
        private const val CLE = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var instance: CastContext? = null

        @JvmStatic @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            instance?.let { return it }
            val app = context.applicationContext ?: context
            val nom = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(CLE) ?: throw IllegalStateException("$CLE absent du manifeste")
            val fournisseur = Class.forName(nom).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(app, fournisseur.getCastOptions(app)).also { instance = it }
        }
    }
}
