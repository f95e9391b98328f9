/*
 * Keeps an access and refresh token pair, plus per-account copies, in encrypted shared
 * preferences, with in-memory fields as a fallback when storage can't be opened or read. Reads
 * prefer the stored value and fall back to the in-memory copy, while writes update both. save also
 * writes account-prefixed copies, the active account id and a set of known ids, and activate
 * copies one account's tokens back into the plain keys. removeActiveAccount drops the active
 * account, then tries another saved one and clears the tokens if none activates. Storage errors go
 * to Crashlytics instead of being thrown.
 */
package tech.zaltetix.communications.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.security.KeyStore

class TokenStore(context: Context) {
    /**
     * Declared before preferences because openPreferences reads it while the object is being
     * constructed.
     */
    private val appContext = context.applicationContext

    // In-memory fallback used when the encrypted storage is unavailable.
    private var volatileAccessToken: String? = null
    private var volatileRefreshToken: String? = null
    /**
     * Null when both open attempts fail, and every later use goes through ?. so storage calls then
     * do nothing.
     */
    private val preferences: SharedPreferences? = openPreferences()

    /**
     * The stored value wins, and the in-memory copy is returned only when storage is null, throws,
     * or has no "access" entry.
     */
    var accessToken: String?
        get() = try {
            preferences?.getString("access", null)
        } catch (_: Throwable) {
            null
        } ?: volatileAccessToken
        set(value) {
            // Set before persisting so the value is still readable in this instance if the write
            // fails.
            volatileAccessToken = value
            try {
                preferences?.edit()?.putString("access", value)?.apply()
            } catch (error: Throwable) {
                reportStorageFailure(error)
            }
        }

    var refreshToken: String?
        get() = try {
            preferences?.getString("refresh", null)
        } catch (_: Throwable) {
            null
        } ?: volatileRefreshToken
        set(value) {
            volatileRefreshToken = value
            try {
                preferences?.edit()?.putString("refresh", value)?.apply()
            } catch (error: Throwable) {
                reportStorageFailure(error)
            }
        }

    fun save(tokens: TokenResponse) {
        accessToken = tokens.accessToken
        refreshToken = tokens.refreshToken
        // The id comes from the response's user, else the current active account, and with
        // neither, only the plain keys above are written.
        val accountId = tokens.user?.id ?: activeAccountId() ?: return
        val editor = preferences?.edit()
            ?.putString(ACTIVE_ACCOUNT, accountId)
            ?.putString(accountKey(accountId, "access"), tokens.accessToken)
            ?.putString(accountKey(accountId, "refresh"), tokens.refreshToken)
        // Only a response with a user adds the id to ACCOUNT_IDS and stores name and email, so a
        // save with no user updates tokens but never lists a new account.
        tokens.user?.let { user ->
            val accounts = (preferences?.getStringSet(ACCOUNT_IDS, emptySet()) ?: emptySet()).toMutableSet()
            accounts.add(accountId)
            editor?.putStringSet(ACCOUNT_IDS, accounts)
                ?.putString(accountKey(accountId, "name"), user.name)
                ?.putString(accountKey(accountId, "email"), user.email)
        }
        try {
            editor?.apply()
        } catch (error: Throwable) {
            reportStorageFailure(error)
        }
    }

    fun rememberAccount(user: MobileUser) {
        // Returns silently unless both current tokens exist, and otherwise re-saves them with this
        // user so the account gets listed.
        val access = accessToken ?: return
        val refresh = refreshToken ?: return
        save(TokenResponse(access, 0, refresh, user))
    }

    fun accounts(): List<SavedAccount> = try {
        val ids = preferences?.getStringSet(ACCOUNT_IDS, emptySet()) ?: emptySet()
        // Ids with no stored email are skipped, a missing name falls back to the email, and the
        // list is sorted case-insensitively by name.
        ids.mapNotNull { id ->
            val email = preferences?.getString(accountKey(id, "email"), null) ?: return@mapNotNull null
            SavedAccount(
                id,
                preferences?.getString(accountKey(id, "name"), null) ?: email,
                email
            )
        }.sortedBy { it.name.lowercase() }
    } catch (_: Throwable) {
        emptyList()
    }

    fun activeAccountId(): String? = try {
        preferences?.getString(ACTIVE_ACCOUNT, null)
    } catch (_: Throwable) {
        null
    }

    fun activate(accountId: String): Boolean {
        // Returns false and changes nothing when storage is missing or either token for that
        // account is absent.
        val stored = preferences ?: return false
        val access = stored.getString(accountKey(accountId, "access"), null) ?: return false
        val refresh = stored.getString(accountKey(accountId, "refresh"), null) ?: return false
        accessToken = access
        refreshToken = refresh
        try {
            stored.edit().putString(ACTIVE_ACCOUNT, accountId).apply()
        } catch (error: Throwable) {
            reportStorageFailure(error)
        }
        return true
    }

    fun removeActiveAccount() {
        val id = activeAccountId()
        if (id != null) {
            val accounts = (preferences?.getStringSet(ACCOUNT_IDS, emptySet()) ?: emptySet()).toMutableSet()
            accounts.remove(id)
            try {
                preferences?.edit()
                    ?.putStringSet(ACCOUNT_IDS, accounts)
                    ?.remove(accountKey(id, "access"))
                    ?.remove(accountKey(id, "refresh"))
                    ?.remove(accountKey(id, "name"))
                    ?.remove(accountKey(id, "email"))
                    ?.remove(ACTIVE_ACCOUNT)
                    ?.apply()
            } catch (error: Throwable) {
                reportStorageFailure(error)
            }
            // Picked from the set after removal, whose iteration order is not defined, and if
            // activating it fails the code falls through to clear.
            val next = accounts.firstOrNull()
            if (next != null && activate(next)) return
        }
        // Clears only the plain tokens and the active id, leaving other accounts' entries in
        // place.
        clear()
    }

    fun clear() {
        volatileAccessToken = null
        volatileRefreshToken = null
        try {
            preferences?.edit()
                ?.remove("access")
                ?.remove("refresh")
                ?.remove(ACTIVE_ACCOUNT)
                ?.apply()
        } catch (error: Throwable) {
            reportStorageFailure(error)
        }
    }

    // If the encrypted file can't be opened, wipe it and its master key and try once more.
    private fun openPreferences(): SharedPreferences? {
        return try {
            createEncryptedPreferences()
        } catch (error: Throwable) {
            reportStorageFailure(error)
            try {
                // The old file is deleted first because its contents were encrypted under the key
                // removed next.
                appContext.deleteSharedPreferences(PREFERENCES_NAME)
                try {
                    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    // This is the alias MasterKey.Builder uses by default, so the retry builds a
                    // fresh key, and key-deletion errors are ignored so the retry still runs.
                    keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                } catch (_: Throwable) {
                }
                createEncryptedPreferences()
            } catch (retryError: Throwable) {
                reportStorageFailure(retryError)
                null
            }
        }
    }

    private fun createEncryptedPreferences(): SharedPreferences {
        val key = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            appContext,
            PREFERENCES_NAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun reportStorageFailure(error: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().apply {
                // Failures inside Crashlytics itself are swallowed, so reporting can never throw
                // out of a getter or setter.
                setCustomKey("token_storage_recovered", true)
                recordException(error)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * For example, accountKey("42", "email") gives "account.42.email".
     */
    private fun accountKey(id: String, field: String) = "account.$id.$field"

    private companion object {
        const val PREFERENCES_NAME = "jointtechs-auth"
        const val ACTIVE_ACCOUNT = "active_account_id"
        const val ACCOUNT_IDS = "account_ids"
    }
}
