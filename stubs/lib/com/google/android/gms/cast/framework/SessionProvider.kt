// Stand-in (stub) for Google Play services' com.google.android.gms.cast.framework.SessionProvider
// (play-services-cast-framework): extra session kinds. The app declares none; only the type exists.
package com.google.android.gms.cast.framework

abstract class SessionProvider
