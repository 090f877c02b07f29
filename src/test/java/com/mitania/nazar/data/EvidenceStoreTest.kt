/*
 * Robolectric tests of EvidenceStore, mostly read back through ProtectionController. They cover
 * session order and usage, purging by the retention the UI saved, and removal of a deleted
 * session's rows, photo and key file. They also check that tampered photos are refused and how
 * KeystoreVault unseals key blobs. Host.boot gives each test a fresh store.
 */
package com.mitania.nazar.data

import android.content.Context
import com.mitania.nazar.Host
import com.mitania.nazar.layer_b.ProtectionController
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class EvidenceStoreTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    private lateinit var ctx: Context
    private lateinit var store: EvidenceStore
    private lateinit var controller: ProtectionController

    @Before fun setUp() {
        ctx = Host.boot()
        store = EvidenceStore.get(ctx)
        controller = ProtectionController(ctx)
    }

    private fun ids() = controller.getIntruderSessions().map { it["id"] }

    @Test fun listsSessionsNewestFirstWithTheirUsage() {
        val now = System.currentTimeMillis()
        store.insertSession(IntruderSession("old", now - 2000, "a.enc"))
        store.insertSession(IntruderSession("new", now - 1000, "b.enc"))
        store.addUsageEntry("new", "com.bank", now - 500)
        // Closing old gives it an endedAt, while new stays open with a null endedAt.
        store.closeSession("old", now - 1500)

        val sessions = controller.getIntruderSessions()
        // Newest start first: new at now - 1000 comes before old at now - 2000.
        assertEquals(listOf("new", "old"), sessions.map { it["id"] })
        // Usage comes back as maps with package and ts keys.
        assertEquals(listOf(mapOf("package" to "com.bank", "ts" to now - 500)), sessions[0]["usage"])
        assertNull(sessions[0]["endedAt"])
        assertEquals(now - 1500, sessions[1]["endedAt"])
    }

    @Test fun purgesSessionsPastTheRetentionTheUiSaved() {
        val now = System.currentTimeMillis()
        store.insertSession(IntruderSession("d12", now - 12 * day, "a.enc"))
        store.insertSession(IntruderSession("d8", now - 8 * day, "b.enc"))
        store.insertSession(IntruderSession("d1", now - 1 * day, "c.enc"))
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // Retention is in days and is read whether stored as a long or an int. With 10, the 12-day
        // session is purged and d8 and d1 remain. With 5, only d1 remains.
        prefs.edit().putLong("flutter.retention", 10L).commit()   // as Flutter writes an int
        assertEquals(listOf("d1", "d8"), ids())
        // The old key is removed first so the value can be stored again with a different type.
        prefs.edit().remove("flutter.retention").putInt("flutter.retention", 5).commit()
        assertEquals(listOf("d1"), ids())
    }

    @Test fun deletingASessionRemovesItsRowsPhotoAndKey() {
        val ref = store.saveEncryptedPhoto(byteArrayOf(1, 2, 3))
        store.insertSession(IntruderSession("s", System.currentTimeMillis(), ref))
        store.addUsageEntry("s", "com.mail", 1L)
        val dir = File(controller.evidencePath())
        // Saving a photo creates its file under evidencePath, and the database file exists.
        assertTrue(File(dir, ref).exists() && File(controller.evidenceDbPath()).exists())

        controller.deleteSession("s")
        assertEquals(emptyList<Any>(), ids())
        assertFalse(File(dir, ref).exists())
        // Each photo has its own key file named after the ref plus .key, deleted along with the
        // photo.
        assertFalse(File(dir, "$ref.key").exists())
        // Reusing the id shows no usage, proving the old session's usage rows were deleted too.
        store.insertSession(IntruderSession("s", System.currentTimeMillis(), ref))
        assertEquals(emptyList<Any>(), controller.getIntruderSessions()[0]["usage"])
    }

    @Test fun photosDecryptOnlyUntampered() {
        val photo = ByteArray(5000) { it.toByte() }
        val ref = store.saveEncryptedPhoto(photo)
        assertArrayEquals(photo, store.decryptPhoto(ref))

        val file = File(controller.evidencePath(), ref)
        // Changing one byte at offset 40 must make decryption fail with AEADBadTagException
        // instead of returning altered data.
        file.writeBytes(file.readBytes().also { it[40] = (it[40] + 1).toByte() })
        assertThrows(AEADBadTagException::class.java) { store.decryptPhoto(ref) }
    }

    @Test fun unsealingANonV3BlobWithoutTheLegacyKeyFails() {
        // A 32-byte key sealed and then unsealed must come back unchanged.
        val sealed = KeystoreVault.sealKey(ByteArray(32) { 7 })
        assertArrayEquals(ByteArray(32) { 7 }, KeystoreVault.unseal(sealed))
        // Cut to 60 bytes, the blob is no longer the V3 form the test name refers to. With no
        // legacy key present, unseal throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { KeystoreVault.unseal(sealed.copyOf(60)) }
    }
}
