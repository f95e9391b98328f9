/*
 * Describes an available app release; only releaseNotes may be omitted.
 */
package tech.zaltetix.communications.data

data class AppUpdateInfo(
    val latestVersion: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String? = null,
)
