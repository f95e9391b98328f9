package tech.zaltetix.communications

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.installSplashScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        runCatching {
            FirebaseCrashlytics.getInstance()
                .setCustomKey("app_start_phase", "main_activity_created")
        }
        setContent { JointtechsApp() }
    }
}
