// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library runs on
// Android devices only. It hands each call on to android.database.sqlite, so the database is NOT
// encrypted here: the passphrase is taken and not used. Only the members EvidenceStore calls.
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.Cursor

/**
 * minimumSupportedVersion, the error handler and the database hook are ignored. In SQLCipher, a
 * database older than the minimum version is deleted and recreated, and the hook runs before and
 * after keying.
 */
abstract class SQLiteOpenHelper(
    context: Context,
    name: String?,
    @Suppress("UNUSED_PARAMETER") password: ByteArray?,
    @Suppress("UNUSED_PARAMETER") factory: Any?,
    version: Int,
    @Suppress("UNUSED_PARAMETER") minimumSupportedVersion: Int,
    @Suppress("UNUSED_PARAMETER") errorHandler: Any?,
    @Suppress("UNUSED_PARAMETER") databaseHook: Any?,
    enableWriteAheadLogging: Boolean,
) {
    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) =
            this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }.apply { setWriteAheadLoggingEnabled(enableWriteAheadLogging) }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    val writableDatabase: SQLiteDatabase get() = SQLiteDatabase(helper.writableDatabase)
    val readableDatabase: SQLiteDatabase get() = SQLiteDatabase(helper.readableDatabase)
}

class SQLiteDatabase internal constructor(private val db: android.database.sqlite.SQLiteDatabase) {
    fun execSQL(sql: String) = db.execSQL(sql)

    fun execSQL(sql: String, bindArgs: Array<Any?>) = db.execSQL(sql, bindArgs)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)
}
