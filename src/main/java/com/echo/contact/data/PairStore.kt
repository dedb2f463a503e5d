/*
 * Stores pairing credentials: base URL, token, name, end-to-end key material, TTS settings and TLS
 * pin. It prefers an EncryptedSharedPreferences file and falls back to a separate plain
 * SharedPreferences file when opening the encrypted one throws. PairStore is a process-wide facade
 * that lazily builds one Backend bound to the application context, and every accessor reads
 * through Backend.prefs(), which picks and caches a store on first use. If the encrypted open
 * succeeds, anything written to the fallback file while degraded is migrated into it. If it fails,
 * a persisted flag is set and known keys from the legacy plain file are salvaged. A separate flags
 * file keeps the degraded and repair-suggested booleans across restarts.
 */
package com.echo.contact.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Locale

object PairStore {
    /**
     * Passed to the warn and info callbacks by markDegraded, migrateDegraded and
     * salvageLegacyPlaintext.
     */
    const val WARN_DEGRADED = "Keystore 不可用，凭据降级到普通 SharedPreferences（E2E 私钥与 TTS 凭据以本地明文保存）"

    const val WARN_MIGRATED = "Keystore 已恢复，降级期写入的明文凭据已迁回加密存储"

    const val WARN_MIGRATE_FAILED = "Keystore 已恢复，但明文凭据迁移失败；降级文件保留，下次启动重试"

    const val WARN_LEGACY_SALVAGED = "检测到旧版降级遗留的明文 echo_pair.xml，已转入独立降级文件"

    /**
     * One plain file holds only the degraded and repair-suggested booleans; the other holds
     * credentials written while the encrypted store could not be opened.
     */
    const val PREFS_FLAGS = "echo_pair_flags"
    const val PREFS_DEGRADED = "echo_pair_degraded"

    const val KEY_DEGRADED = "store_degraded"
    const val KEY_REPAIR_SUGGESTED = "store_repair_suggested"

    /**
     * The encrypted file and the legacy plain file share this name, so the deleteLegacyPlain and
     * deleteEncrypted lambdas built in backend() both remove the same file.
     */
    private const val PREFS = "echo_pair"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "name"

    private const val KEY_ECHO_PUBLIC = "e2e_echo_public"
    private const val KEY_DEVICE_ID = "e2e_device_id"
    private const val KEY_DEVICE_PRIVATE = "e2e_device_private"
    private const val KEY_DEVICE_PUBLIC = "e2e_device_public"
    private const val KEY_TTS_URL = ""
    private const val KEY_TTS_TOKEN = ""
    private const val KEY_TTS_PIN = ""
    private const val KEY_ECHO_TLS_PIN = "echo_tls_pin"
    private const val KEY_ECHO_TLS_HOST = "echo_tls_host"

    private const val TAG = "PairStore"

    /**
     * Written only inside the synchronized block in backend(); volatile so the unlocked fast-path
     * read sees a fully built instance.
     */
    @Volatile
    private var backend: Backend? = null

    private fun backend(context: Context): Backend {
        backend?.let { return it }
        synchronized(this) {
            val app = context.applicationContext
            backend?.let { return it }
            // The closures capture the application context rather than the caller's, so the cached
            // Backend does not hold on to an Activity. deleteDegraded turns a false return into an
            // IllegalStateException via check, which callers catch as RuntimeException before
            // falling back to clearing the file's content.
            return Backend(
                openEncrypted = { openEncrypted(app) },
                openFlags = { app.getSharedPreferences(PREFS_FLAGS, Context.MODE_PRIVATE) },
                openDegraded = { app.getSharedPreferences(PREFS_DEGRADED, Context.MODE_PRIVATE) },
                deleteDegraded = {
                    check(app.deleteSharedPreferences(PREFS_DEGRADED)) { "删除降级 SharedPreferences 失败" }
                },
                openLegacyPlain = {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                },
                deleteLegacyPlain = {
                    app.deleteSharedPreferences(PREFS)
                },
                deleteEncrypted = { app.deleteSharedPreferences(PREFS) },
                warn = { msg, t -> Log.w(TAG, msg, t) },
                info = { msg -> Log.i(TAG, msg) },
            ).also { backend = it }
        }
    }

    /**
     * All file access and logging arrive as lambdas. With only openEncrypted, openFlags and warn
     * supplied, the fallback data shares the flags store, and deleteDegraded clears it with a
     * synchronous commit.
     */
    internal class Backend(
        private val openEncrypted: () -> SharedPreferences,
        private val openFlags: () -> SharedPreferences,
        private val openDegraded: () -> SharedPreferences = openFlags,
        private val deleteDegraded: () -> Unit = {
            check(openDegraded().edit().clear().commit()) { "清空降级 SharedPreferences 失败" }
        },
        private val openLegacyPlain: () -> SharedPreferences? = { null },
        private val deleteLegacyPlain: (() -> Unit)? = null,
        // The encrypted store's file goes without the keystore, so a clear while degraded can't leave old credentials there.
        private val deleteEncrypted: () -> Unit = {},
        private val warn: (String, Throwable) -> Unit,
        private val info: (String) -> Unit = {},
    ) {
        // Cached store chosen by prefs(); once set it is never reset, so the encrypted-or-fallback
        // choice lasts for this Backend's lifetime.
        @Volatile private var prefs: SharedPreferences? = null
        @Volatile private var flagsStore: SharedPreferences? = null
        @Volatile private var degradedStore: SharedPreferences? = null
        // In-memory result of this Backend's open attempt, as opposed to KEY_DEGRADED, which
        // persists in the flags file.
        @Volatile private var degradedNow: Boolean = false

        private fun flags(): SharedPreferences =
            flagsStore ?: openFlags().also { flagsStore = it }

        private fun degradedPrefs(): SharedPreferences =
            degradedStore ?: openDegraded().also { degradedStore = it }

        // Double-checked locking makes the open-and-migrate step run at most once even with
        // concurrent callers.
        fun prefs(): SharedPreferences {
            prefs?.let { return it }
            synchronized(this) {
                prefs?.let { return it }
                val f = flags()
                val opened = try {
                    val enc = openEncrypted()
                    // Cleared before migrateDegraded, which sets it back to true if copying the
                    // fallback data fails.
                    degradedNow = false
                    migrateDegraded(enc, f)
                    enc
                } catch (e: GeneralSecurityException) {
                    markDegraded(f, e)
                } catch (e: IOException) {
                    markDegraded(f, e)
                } catch (e: RuntimeException) {
                    markDegraded(f, e)
                }
                prefs = opened
                return opened
            }
        }

        fun save(
            baseUrl: String,
            token: String,
            name: String,
            tlsPin: String = "",
            tlsPinHost: String = "",
        ) {
            // apply() writes asynchronously. Only these five keys are written, so E2E keys from an
            // earlier saveE2E stay in place.
            prefs().edit()
                .putString(KEY_BASE_URL, baseUrl.trim().trimEnd(*charArrayOf()))
                .putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name)
                .putString(KEY_ECHO_TLS_PIN, tlsPin)
                .putString(KEY_ECHO_TLS_HOST, tlsPinHost)
                .apply()
            // A successful save withdraws any repair suggestion left by a failed migration.
            markRepaired()
        }

        fun saveE2E(
            baseUrl: String,
            token: String,
            name: String,
            echoPublicKey: String,
            deviceId: String,
            devicePrivateKey: String,
            devicePublicKey: String,
            ttsUrl: String = "",
            ttsToken: String = "",
            ttsTlsPin: String = "",
            tlsPin: String = "",
            tlsPinHost: String = "",
        ) {
            // All fields go through one editor, so they are applied together.
            prefs().edit()
                .putString(KEY_BASE_URL, baseUrl.trim().trimEnd(*charArrayOf()))
                .putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name)
                .putString(KEY_ECHO_PUBLIC, echoPublicKey)
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_DEVICE_PRIVATE, devicePrivateKey)
                .putString(KEY_DEVICE_PUBLIC, devicePublicKey)
                .putString(KEY_TTS_URL, ttsUrl)
                .putString(KEY_TTS_TOKEN, ttsToken)
                .putString(KEY_TTS_PIN, ttsTlsPin)
                .putString(KEY_ECHO_TLS_PIN, tlsPin)
                .putString(KEY_ECHO_TLS_HOST, tlsPinHost)
                .apply()
            markRepaired()
        }

        fun degraded(): Boolean {
            // Forces the open decision first; before any access degradedNow would read false
            // regardless of the keystore.
            prefs()
            return degradedNow
        }

        fun repairSuggested(): Boolean {
            // Opening first lets migrateDegraded set or clear the flag before it is read.
            prefs()
            return flags().getBoolean(KEY_REPAIR_SUGGESTED, false)
        }

        fun markRepaired() {
            flags().edit().putBoolean(KEY_REPAIR_SUGGESTED, false).apply()
        }

        fun clear() {
            // Clears whichever store is active, encrypted or fallback.
            prefs().edit().clear().apply()
            try {
                // Also tried when the active store is the fallback, so credentials written before
                // degradation are removed too.
                openEncrypted().edit().clear().apply()
            } catch (e: GeneralSecurityException) {
                deleteEncrypted()
            } catch (e: IOException) {
                deleteEncrypted()
            } catch (e: RuntimeException) {
                deleteEncrypted()
            }
            try {
                // If deletion throws, the fallback file is emptied instead so no credentials
                // remain in it.
                deleteDegraded()
            } catch (e: RuntimeException) {
                warn("删除降级文件失败，改为清空内容", e)
                degradedPrefs().edit().clear().apply()
            }
            // Dropped so a later degradedPrefs() reopens the file rather than reusing a handle to
            // a deleted one.
            degradedStore = null
            degradedNow = false
            flags().edit()
                .remove(KEY_DEGRADED)
                .remove(KEY_REPAIR_SUGGESTED)
                .apply()
        }

        // Returns the fallback store, which prefs() then caches. The flag is written only when not
        // already set.
        private fun markDegraded(flags: SharedPreferences, t: Throwable): SharedPreferences {
            warn(WARN_DEGRADED, t)
            degradedNow = true
            if (!flags.getBoolean(KEY_DEGRADED, false)) {
                flags.edit().putBoolean(KEY_DEGRADED, true).apply()
            }
            val degraded = degradedPrefs()
            salvageLegacyPlaintext(degraded, flags)
            return degraded
        }

        // Copies known credential keys from the legacy plain file into the fallback store.
        // Example: legacy holds token and name, fallback already holds token, so only name is
        // copied.
        private fun salvageLegacyPlaintext(degraded: SharedPreferences, flags: SharedPreferences) {
            val legacy = openLegacyPlain() ?: return
            val keys = plaintextKeys(legacy)
            if (keys.isEmpty()) return
            val editor = degraded.edit()
            var added = 0
            // Values already present in the degraded store win over legacy ones
            keys.forEach { key ->
                if (!degraded.contains(key)) {
                    copyValue(legacy, key, editor)
                    added++
                }
            }
            // commit() is synchronous, so the legacy file is deleted only after the copy is
            // confirmed on disk; on failure both files are left for the next start.
            val saved = editor.commit()
            if (!saved) {
                warn("旧版明文凭据转入降级文件失败，下次启动重试", IOException("commit failed"))
                return
            }
            flags.edit().putBoolean(KEY_DEGRADED, true).apply()
            info(WARN_LEGACY_SALVAGED)
            try {
                // Runs even when no key was copied, because every key was already present in the
                // fallback store.
                deleteLegacyPlain?.invoke()
            } catch (e: RuntimeException) {
                warn("删除旧版明文 echo_pair.xml 失败", e)
            }
        }

        // Called right after the encrypted store opens. An empty fallback file only clears stale
        // flags. Otherwise every entry is copied, not just the known keys.
        private fun migrateDegraded(encrypted: SharedPreferences, flags: SharedPreferences) {
            val degraded = degradedPrefs()
            val all = degraded.all
            if (all.isEmpty()) {
                if (flags.getBoolean(KEY_DEGRADED, false)) {
                    flags.edit()
                        .putBoolean(KEY_DEGRADED, false)
                        .putBoolean(KEY_REPAIR_SUGGESTED, false)
                        .apply()
                }
                return
            }
            val editor = encrypted.edit()
            for ((key, value) in all) {
                // SharedPreferences only holds these value types; the Set branch assumes the
                // string sets written by putStringSet.
                when (value) {
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> @Suppress("UNCHECKED_CAST") editor.putStringSet(key, value as Set<String>)
                    else -> {}
                }
            }
            val committed = editor.commit()
            // prefs() still returns the encrypted store in this case. The fallback file is kept,
            // and the repair suggestion is raised so callers can surface it.
            if (!committed) {
                degradedNow = true
                warn(WARN_MIGRATE_FAILED, IOException("commit failed"))
                flags.edit()
                    .putBoolean(KEY_DEGRADED, true)
                    .putBoolean(KEY_REPAIR_SUGGESTED, true)
                    .apply()
                return
            }
            try {
                // Deletion happens only after a confirmed commit, so the data exists in at least
                // one file at every step.
                deleteDegraded()
            } catch (e: RuntimeException) {
                warn("删除降级文件失败（内容已迁移）", e)
                degraded.edit().clear().apply()
            }
            degradedStore = null
            flags.edit()
                .putBoolean(KEY_DEGRADED, false)
                .putBoolean(KEY_REPAIR_SUGGESTED, false)
                .apply()
            info(WARN_MIGRATED)
        }

        // Only entries under these names are salvaged from the legacy file; any other entry there
        // is ignored.
        private val legacyPlaintextKeys = setOf(
            KEY_BASE_URL, KEY_TOKEN, KEY_NAME,
            KEY_DEVICE_PRIVATE, KEY_DEVICE_PUBLIC, KEY_ECHO_PUBLIC, KEY_DEVICE_ID,
            KEY_TTS_URL, KEY_TTS_TOKEN, KEY_TTS_PIN, KEY_ECHO_TLS_PIN, KEY_ECHO_TLS_HOST,
        )

        private fun plaintextKeys(store: SharedPreferences): List<String> =
            store.all.keys.filter { it in legacyPlaintextKeys }

        private fun copyValue(from: SharedPreferences, key: String, to: SharedPreferences.Editor) {
            // Reads from.all on each call, so every copied key takes a fresh snapshot of the whole
            // map.
            when (val value = from.all[key]) {
                is String -> to.putString(key, value)
                is Boolean -> to.putBoolean(key, value)
                is Int -> to.putInt(key, value)
                is Long -> to.putLong(key, value)
                is Float -> to.putFloat(key, value)
                is Set<*> -> @Suppress("UNCHECKED_CAST") to.putStringSet(key, value as Set<String>)
                else -> {}
            }
        }
    }

    /**
     * Builds the keystore-backed master key and the encrypted file. Keystore or file failures
     * surface here as GeneralSecurityException, IOException or a RuntimeException, all of which
     * prefs() catches.
     */
    private fun openEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun isPaired(context: Context): Boolean {
        // A null, empty or whitespace-only token counts as unpaired.
        return !backend(context).prefs().getString(KEY_TOKEN, "").isNullOrBlank()
    }

    fun degraded(context: Context): Boolean = backend(context).degraded()

    internal fun repairSuggested(context: Context): Boolean = backend(context).repairSuggested()

    data class Notice(
        val degraded: Boolean = false,
        val repairSuggested: Boolean = false,
    )

    /**
     * degraded() is called first, so the store is opened and any migration has run before the
     * repair flag is read.
     */
    internal fun notice(context: Context): Notice {
        val b = backend(context)
        return Notice(degraded = b.degraded(), repairSuggested = b.repairSuggested())
    }

    fun save(
        context: Context,
        baseUrl: String,
        token: String,
        name: String,
        tlsPin: String = "",
        tlsPinHost: String = "",
    ) {
        backend(context).save(baseUrl, token, name, tlsPin, tlsPinHost)
    }

    fun saveE2E(
        context: Context,
        baseUrl: String,
        token: String,
        name: String,
        echoPublicKey: String,
        deviceId: String,
        devicePrivateKey: String,
        devicePublicKey: String,
        ttsUrl: String = "",
        ttsToken: String = "",
        ttsTlsPin: String = "",
        tlsPin: String = "",
        tlsPinHost: String = "",
    ) {
        backend(context).saveE2E(
            baseUrl, token, name, echoPublicKey, deviceId,
            devicePrivateKey, devicePublicKey, ttsUrl, ttsToken, ttsTlsPin, tlsPin, tlsPinHost
        )
    }

    fun echoPublicKey(context: Context): String? =
        backend(context).prefs().getString(KEY_ECHO_PUBLIC, null)

    fun deviceId(context: Context): String? =
        backend(context).prefs().getString(KEY_DEVICE_ID, null)

    fun devicePrivate(context: Context): String? =
        backend(context).prefs().getString(KEY_DEVICE_PRIVATE, null)

    fun devicePublic(context: Context): String? =
        backend(context).prefs().getString(KEY_DEVICE_PUBLIC, null)

    fun ttsUrl(context: Context): String? =
        backend(context).prefs().getString(KEY_TTS_URL, null)

    fun ttsToken(context: Context): String? =
        backend(context).prefs().getString(KEY_TTS_TOKEN, null)

    fun ttsTlsPin(context: Context): String? =
        backend(context).prefs().getString(KEY_TTS_PIN, null)

    fun echoTlsPin(context: Context): String? =
        backend(context).prefs().getString(KEY_ECHO_TLS_PIN, null)

    fun echoTlsPinHost(context: Context): String? =
        backend(context).prefs().getString(KEY_ECHO_TLS_HOST, null)

    /**
     * Returns the pin only when a non-blank pin is stored and the requested host matches the
     * stored host. Example: " Echo.Example " and "echo.example" both normalize to "echo.example",
     * so the pin is returned. An empty requested host never matches.
     */
    fun tlsPinForHost(context: Context, host: String): String? {
        val pin = echoTlsPin(context).orEmpty()
        if (pin.isBlank()) return null
        val want = normalizeHost(host)
        val have = normalizeHost(echoTlsPinHost(context).orEmpty())
        return if (want.isNotEmpty() && want == have) pin else null
    }

    private fun normalizeHost(raw: String): String =
        raw.trim().trim(*charArrayOf()).lowercase(Locale.ROOT)

    /**
     * The echo public key, device private key and device id must all be non-blank; the device
     * public key is not checked.
     */
    fun e2eReady(context: Context): Boolean {
        val echoKey = echoPublicKey(context)
        if (echoKey.isNullOrBlank()) return false
        if (devicePrivate(context).isNullOrBlank()) return false
        if (deviceId(context).isNullOrBlank()) return false
        return true
    }

    fun baseUrl(context: Context): String? =
        backend(context).prefs().getString(KEY_BASE_URL, null)

    fun token(context: Context): String? = backend(context).prefs().getString(KEY_TOKEN, null)

    /**
     * "mobile" is returned only when the key is absent; a stored empty name comes back as is.
     */
    fun name(context: Context): String? = backend(context).prefs().getString(KEY_NAME, "mobile")

    fun clear(context: Context) {
        backend(context).clear()
    }
}
