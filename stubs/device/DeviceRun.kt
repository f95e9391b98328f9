// The device run: the app as a user runs it, under Robolectric with the phone's stand-ins
// (Device), against the portal stand-in. Not one of the tests: run it with
//   mvn -B test -Dtest=DeviceRun -Dsteps=stubs/device/example.steps
// It follows the steps file, one step a line ('#' starts a comment):
//   type TAG TEXT       type into the control with that test tag; {code} is the last code the
//                       portal sent, {totp:SECRET} the authenticator code of that secret
//   tap TAG-OR-TEXT     tap a control by test tag, else by its text
//   wait TAG-OR-TEXT    wait until it shows
//   screen              print the screen's text
//   shot NAME           save a screenshot to target/device/NAME.png
//   restart             end the process and start the app anew, stored data kept
//   push KEY=VALUE ...  deliver a push with these data pairs (gcm.n.title, gcm.n.body: its notification)
//                       and wait until the call rings or a notification posts
//   token TOKEN         deliver a new push token
//   notifications       print the posted notifications
//   sip STATE [DETAIL]  the SIP page reports a state (the far end answers: active; hangs up: idle)
//   answer | reject     Telecom answers or rejects the ringing call
//   allow               the user allows what the app's last permission request asked for
//   pick FILE           the document picker returns this file
//   expire              the portal expires every access token
package stubs.device

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.telecom.Connection
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.portal.totpCode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val portal = Device.start()
        var scenario = Device.launch()
        val steps = File(requireNotNull(System.getProperty("steps")) { "pass -Dsteps=FILE" }).readLines()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            compose.waitForIdle()
            when (verb) {
                "type" -> find(rest.substringBefore(' ')).performTextInput(
                    rest.substringAfter(' ')
                        .replace("{code}", portal.lastCode.orEmpty())
                        .replace(Regex("""\{totp:(\w+)\}""")) { totpCode(it.groupValues[1]) },
                )
                "tap" -> find(rest).performClick()
                "wait" -> find(rest)
                "screen" -> println(screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
                "shot" -> scenario.onActivity { shot(it, rest) }
                "restart" -> scenario = Device.restart(scenario)
                "push" -> {
                    val posted = Device.notifications().size
                    Device.push(
                        Regex("""(\S+?)=(.*?)(?=\s+\S+=|$)""").findAll(rest).associate { it.groupValues[1] to it.groupValues[2] },
                    )
                    // handled once the call rings or a notification is posted
                    compose.waitUntil(15_000) {
                        shadowOf(Looper.getMainLooper()).idle()
                        Device.connection()?.state == Connection.STATE_RINGING || Device.notifications().size > posted
                    }
                }
                "token" -> Device.newToken(rest)
                "notifications" -> Device.notifications().forEach {
                    println("  [${it.channelId}] ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
                }
                "sip" -> SipPage.report(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "answer" -> Device.connection()?.onAnswer()
                "reject" -> Device.connection()?.onReject()
                "allow" -> scenario.onActivity { Device.allow(it) }
                "pick" -> scenario.onActivity {
                    val request = shadowOf(it).nextStartedActivityForResult
                    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
                }
                "expire" -> portal.expireAccessTokens()
                else -> error("unknown step: $line")
            }
        }
        compose.waitForIdle()
        scenario.close()
        Device.stop()
    }

    /** The node with this test tag, else with this text, once it shows (up to 15 s). */
    private fun find(key: String): SemanticsNodeInteraction {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithTag(key).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodesWithText(key).fetchSemanticsNodes().isNotEmpty()
        }
        return if (compose.onAllNodesWithTag(key).fetchSemanticsNodes().isNotEmpty()) {
            compose.onAllNodesWithTag(key).onFirst()
        } else {
            compose.onAllNodesWithText(key).onFirst()
        }
    }

    private fun screenText(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap { screenText(it) }

    private fun shot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/device/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $file")
    }
}
