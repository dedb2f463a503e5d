/*
 * Drives PairStore.Backend through a keystore outage and its recovery, using Robolectric shared
 * preferences. Each backend hook points at a named preference file, so the test can read the files
 * directly. A boolean captured by openEncrypted decides whether the encrypted store opens or
 * throws GeneralSecurityException, and building the backend again after flipping it replays
 * startup. The one test checks, in order: the fallback with legacy salvage, the migration back
 * once the keystore returns, and that clearing while degraded still empties the encrypted file.
 */
package com.echo.contact.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.GeneralSecurityException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairStoreBackendTest {
    /**
     * sp opens a MODE_PRIVATE file by name, so every hook and every assertion that uses the same
     * name reads and writes the same preferences.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private fun sp(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun fallsBackWithoutKeystoreThenMigratesBackWhenItReturns() {
        var keystore = false
        val warnings = mutableListOf<String>()
        val infos = mutableListOf<String>()
        // Builds a fresh backend for each phase, so each phase starts from the files as the
        // previous phase left them and from the current keystore flag.
        fun backend() = PairStore.Backend(
            openEncrypted = { if (keystore) sp("enc") else throw GeneralSecurityException("no keystore") },
            openFlags = { sp("flags") },
            openDegraded = { sp("degraded") },
            deleteDegraded = { check(ctx.deleteSharedPreferences("degraded")) },
            openLegacyPlain = { sp("legacy") },
            deleteLegacyPlain = { ctx.deleteSharedPreferences("legacy") },
            deleteEncrypted = { ctx.deleteSharedPreferences("enc") },
            warn = { m, _ -> warnings += m },
            info = { infos += it },
        )
        // An old version's plain file; the degraded store already holds a newer token.
        sp("legacy").edit().putString("token", "old").putString("base_url", "http://127.0.0.1:1")
            .putString("unrelated", "x").commit()
        // The degraded file is seeded before the first backend exists, so the salvage has a
        // conflict to resolve: token is in both files, base_url only in legacy.
        sp("degraded").edit().putString("token", "newer").commit()

        val down = backend()
        assertTrue(down.degraded())
        assertEquals(listOf(PairStore.WARN_DEGRADED), warnings)
        assertTrue(sp("flags").getBoolean(PairStore.KEY_DEGRADED, false))
        // Salvage: credential keys only, values already in the degraded store win, legacy file gone.
        assertTrue(PairStore.WARN_LEGACY_SALVAGED in infos)
        assertEquals("newer", sp("degraded").getString("token", null))
        assertEquals("http://127.0.0.1:1", sp("degraded").getString("base_url", null))
        assertFalse(sp("degraded").contains("unrelated"))
        assertTrue(sp("legacy").all.isEmpty())
        // This save moves the degraded token to t2, the value the later migration must carry into
        // the encrypted file.
        down.save("http://127.0.0.1:2", "t2", "phone")
        assertEquals("t2", sp("degraded").getString("token", null))

        // Flipping the flag and building again is the recovery path: degraded data is expected in
        // enc, the degraded file empty and the flag reset to false.
        keystore = true
        val up = backend()
        assertFalse(up.degraded())
        assertTrue(PairStore.WARN_MIGRATED in infos)
        assertEquals("t2", sp("enc").getString("token", null))
        assertEquals("phone", up.prefs().getString("name", null))
        assertTrue(sp("degraded").all.isEmpty())
        assertFalse(sp("flags").getBoolean(PairStore.KEY_DEGRADED, true))
        assertFalse(up.repairSuggested())

        // Unpairing while the keystore is out clears the encrypted store too.
        keystore = false
        // This clear runs on a backend built while the keystore throws, yet the next backend,
        // built with the keystore back, must find no token.
        backend().clear()
        keystore = true
        assertEquals(null, backend().prefs().getString("token", null))
    }
}
