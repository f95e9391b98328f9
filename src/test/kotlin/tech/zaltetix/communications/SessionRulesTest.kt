/*
 * Exercises TokenStore and PortalRepository directly, without an activity. It covers saving tokens
 * for several users, switching and removing the active one, and how the repository handles an
 * expired access token. Each test starts a fresh Device and portal and stops them afterwards,
 * which clears the key store's keys, so tokens do not carry between tests.
 */
package tech.zaltetix.communications

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import stubs.device.Device
import stubs.portal.PortalStub
import tech.zaltetix.communications.data.MobileUser
import tech.zaltetix.communications.data.PortalRepository
import tech.zaltetix.communications.data.TokenResponse
import tech.zaltetix.communications.data.TokenStore

/** The rules the session rests on: TokenStore's saved accounts and the one-refresh authenticator. */
@RunWith(AndroidJUnit4::class)
class SessionRulesTest {
    private lateinit var portal: PortalStub

    @Before
    fun start() {
        portal = Device.start()
    }

    @After
    fun stop() = Device.stop()

    private fun user(id: String, name: String) = MobileUser(id, name, "$id@example.com", "user")

    @Test
    fun savedAccountsActivateAndRemoveInTurn() {
        val store = TokenStore(Device.context)
        store.save(TokenResponse("a1", 60, "r1", user("zed", "Zed")))
        store.save(TokenResponse("a2", 60, "r2", user("amy", "Amy")))
        // accounts() lists by name, so Amy comes before Zed, while the most recent save made amy
        // the active account.
        assertEquals(listOf("Amy", "Zed"), store.accounts().map { it.name })
        assertEquals("amy", store.activeAccountId())
        // A bare refresh updates the active account's own copy, which activation later uses.
        store.save(TokenResponse("a3", 60, "r3"))
        // Activating an unknown id returns false; activating zed restores the access token saved
        // with zed, a1.
        assertFalse(store.activate("nobody"))
        assertTrue(store.activate("zed"))
        assertEquals("a1", store.accessToken)
        // Removing the active account falls back to the remaining one, amy, whose token is a3 from
        // the bare refresh; removing that too leaves no accounts and no token.
        store.removeActiveAccount()
        assertEquals("amy" to "a3", store.activeAccountId() to store.accessToken)
        store.removeActiveAccount()
        assertEquals(emptyList<Any>(), store.accounts())
        assertNull(store.accessToken)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndARefusedRefreshEndsTheSession() = runBlocking {
        val repository = PortalRepository.get(Device.context)
        repository.login("ann@example.com", "ann-password", null)
        val tokens = TokenStore(Device.context)
        val first = tokens.accessToken
        // Bootstrap still succeeds after expiry because the repository refreshes and retries, so
        // the stored access token changes.
        portal.expireAccessTokens()
        assertEquals("Ann Lee", repository.bootstrap().user.name)
        assertNotEquals(first, tokens.accessToken)
        portal.expireAccessTokens()
        portal.revokeRefreshTokens()
        // Once refresh is refused too, the 401 surfaces as an HttpException and the session ends,
        // yet the account stays in the saved list.
        assertEquals(401, runCatching { repository.bootstrap() }.exceptionOrNull().let { (it as HttpException).code() })
        assertFalse(repository.hasSession())
        assertEquals(listOf("ann@example.com"), repository.accounts().map { it.email })
    }
}
