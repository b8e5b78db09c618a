/*
 * Records uncaught exceptions. install wraps the default uncaught-exception handler. Each crash is
 * appended as a timestamped stack trace to crashlog.txt in the app's files directory, then passed
 * to CrashReport, then to the previous handler.
 */
package fr.alvonor.montv

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLog {

    private const val MAX_SIZE = 512 * 1024L

    fun file(ctx: Context): File = File(ctx.filesDir, "crashlog.txt")

    // Size in kilobytes, rounded up.
    fun ko(octets: Long): Int = if (octets <= 0L) 0 else ((octets + 1023L) / 1024L).toInt()

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try { append(app, thread, error) } catch (_: Throwable) {}
            try { CrashReport.onJavaCrash(app, thread, error) } catch (_: Throwable) {}
            previous?.uncaughtException(thread, error)
        }
    }

    private fun append(ctx: Context, thread: Thread, error: Throwable) {
        val f = file(ctx)
        // Once the file passes 512 KiB it is deleted before this append, so the log starts over
        // instead of growing.
        if (f.exists() && f.length() > MAX_SIZE) f.delete()
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(Date())
        f.appendText("\n==== $stamp · fil « ${thread.name} » ====\n$trace")
    }
}
