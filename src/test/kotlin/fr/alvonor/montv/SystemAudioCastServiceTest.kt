package fr.alvonor.montv

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Capture de l'audio du système. L'hôte Robolectric n'accorde aucune MediaProjection : le
 * service passe au premier plan puis s'arrête, sans autorisation comme avec une autorisation refusée.
 */
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SystemAudioCastServiceTest {
    @Test fun sansProjectionLeServiceSArrete() {
        for (i in listOf(Intent(), Intent().putExtra("resultCode", Activity.RESULT_OK).putExtra("data", Intent()))) {
            val svc = Robolectric.buildService(SystemAudioCastService::class.java, i).create().startCommand(0, 1).get()
            assertEquals(5821, shadowOf(svc).lastForegroundNotificationId)
            assertTrue(shadowOf(svc).isStoppedBySelf)
        }
        val journal = ShadowLog.getLogsForTag("MonTVDiag").map { it.msg }
        assertTrue(journal.any { it.contains("pas d'autorisation MediaProjection") })
        assertTrue(journal.any { it.contains("getMediaProjection a renvoyé null") })
    }
}
