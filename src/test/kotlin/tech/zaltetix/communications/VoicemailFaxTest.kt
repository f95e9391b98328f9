/*
 * Tests the voicemail and fax screens under the More tab. Playback runs on Robolectric's media
 * player, whose length Device derives from the downloaded file's size, so the test advances the
 * main looper's clock past the end of the recording. Errors are injected for one file path through
 * ShadowMediaPlayer. Faxes are sent by answering the app's document-picker request with a file
 * URI, and the last fax job at the portal is checked.
 */
package tech.zaltetix.communications

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.device.Device

class VoicemailFaxTest : AppTest() {
    /**
     * Signs in, then opens the section whose More-tab entry is tagged more-<section>.
     */
    private fun open(section: String) {
        signIn()
        compose.onNodeWithTag("tab-more").performClick()
        compose.onNodeWithTag("more-$section").performClick()
    }

    /** Sends to +12025550199 the document named by path, as the picker returns it. */
    private fun sendFax(path: String) {
        compose.onNodeWithTag("fax-send").performClick()
        scenario.onActivity {
            // Takes the intent the app started for a result and answers it with RESULT_OK and a
            // file URI, as the system picker would.
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
        }
    }

    @Test
    fun playsAVoicemailUntilItsEnd() {
        open("voicemail")
        waitForTag("play-vm-2")
        compose.onNodeWithTag("play-vm-2").performClick()
        waitForText("Playing")
        // vm-2 lasts 4 s; the player takes its length from the downloaded file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithTag("play-vm-2").assertTextEquals("Playing")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onNodeWithTag("play-vm-2").assertTextEquals("Play")
        // a file the player cannot read shows its error, and vm-2 no longer reads Playing
        compose.onNodeWithTag("play-vm-2").performClick()
        waitForText("Playing")
        // The exception is tied to the cached path of vm-1's download, so only that file fails to
        // open, and starting it must also stop vm-2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(File(Device.context.cacheDir, "voicemail-vm-1.audio").path), IOException())
        compose.onNodeWithTag("play-vm-1").performClick()
        waitForTag("voicemail-error")
        compose.onNodeWithTag("play-vm-2").assertTextEquals("Play")
    }

    @Test
    fun sendsAPickedDocumentAndRefusesBadOnes() {
        open("fax")
        compose.onNodeWithTag("fax-remote").performTextInput("+12025550199")
        val big = File(Device.context.cacheDir, "big.pdf")
        // setLength makes a file one byte over 15 MB (15 × 1024 × 1024 = 15,728,640 bytes, plus
        // 1), the smallest size that must be refused.
        RandomAccessFile(big, "rw").use { it.setLength(15L * 1024 * 1024 + 1) }
        sendFax(big.path)
        waitForText("Fax documents must be 15 MB or smaller.")
        // A path that does not exist cannot be opened, so the app shows its open error instead of
        // sending.
        sendFax("/gone.pdf")
        waitForText("The selected document cannot be opened.")
        // A relative path is resolved against the working directory of the test run.
        sendFax("stubs/device/fax-test.pdf")
        waitForText("+1 202 555 0199 · fax-test.pdf", substring = true)
        val job = portal.faxJobs.last()
        // The portal must now hold three fax jobs, the last for this number and file name.
        assertEquals(listOf(3, "+12025550199", "fax-test.pdf"), listOf(portal.faxJobs.size, job.remoteNumber, job.fileName))
    }
}
