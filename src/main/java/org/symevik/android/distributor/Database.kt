/*
 * Stores each connector app's registration as one SQLite row keyed by a random channel id, with a
 * unique token. Inserts and deletes refresh the counter, which runs the worker that starts or
 * stops the service. Updates to vapid, endpoint or disabled state leave the count alone. A row
 * goes from registerApp, through saveEndpoint or updateVapid, to disableApp, and at last to
 * deleteApp or deleteDisabledApps.
 */
package org.symevik.android.distributor

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The registrations: one row a connector app's token, with the channel that serves it. After each
 * row added or removed, [counter] is refreshed.
 */
abstract class Database(private val context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    abstract val counter: RegistrationCounter

    data class App(
        val packageName: String,
        val token: String,
        val channelId: String,
        val title: String?,
        val vapid: String?,
        val description: String?,
        /** Null until the server gave one. */
        val endpoint: String?,
        /** The app was told it is unregistered; the server may not know yet. */
        val disabled: Boolean,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE ($PACKAGE TEXT NOT NULL, $TOKEN TEXT NOT NULL UNIQUE, " +
                "$CHANNEL_ID TEXT PRIMARY KEY, $TITLE TEXT, $VAPID TEXT, $DESCRIPTION TEXT, " +
                "$ENDPOINT TEXT, $DISABLED INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun registerApp(
        packageName: String,
        token: String,
        channelId: String,
        title: String?,
        vapid: String?,
        description: String?,
    ) {
        val values = ContentValues().apply {
            put(PACKAGE, packageName)
            put(TOKEN, token)
            put(CHANNEL_ID, channelId)
            put(TITLE, title)
            put(VAPID, vapid)
            put(DESCRIPTION, description)
        }
        // Throws on a duplicate token or channel id, since both columns are unique, and then the
        // counter is not refreshed.
        writableDatabase.insertOrThrow(TABLE, null, values)
        counter.refresh(context)
    }

    fun getAppByToken(token: String): App? = query("$TOKEN = ?", token).firstOrNull()

    fun getApp(channelId: String): App? = query("$CHANNEL_ID = ?", channelId).firstOrNull()

    /** The apps not unregistered. */
    fun listApps(): List<App> = query("$DISABLED = ?", "0")

    /**
     * Counts every row, disabled ones included, so a registration stays counted, and the service
     * kept, until its row is deleted.
     */
    fun countApps(): Int = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    /**
     * Takes only enabled rows, as listApps does; an entry's vapid is null when the app gave none.
     */
    fun listChannelIdVapid(): List<Pair<String, String?>> = listApps().map { it.channelId to it.vapid }

    /** The channels still without an endpoint. */
    fun listPendingChannelIdVapid(): List<Pair<String, String?>> =
        query("$DISABLED = ? AND $ENDPOINT IS NULL", "0").map { it.channelId to it.vapid }

    /**
     * Rows disabled by an unregister but not yet deleted.
     */
    fun listDisabledChannelIds(): List<String> = query("$DISABLED = ?", "1").map { it.channelId }

    /** A new vapid key makes the channel pending again. */
    fun updateVapid(channelId: String, vapid: String?) =
        update(channelId, ContentValues().apply { put(VAPID, vapid); putNull(ENDPOINT) })

    /**
     * Leaves the disabled state as it is; a channel whose endpoint is set drops out of
     * listPendingChannelIdVapid.
     */
    fun saveEndpoint(channelId: String, endpoint: String) =
        update(channelId, ContentValues().apply { put(ENDPOINT, endpoint) })

    /**
     * The row is kept, and countApps still counts it, until deleteApp or deleteDisabledApps
     * removes it.
     */
    fun disableApp(channelId: String) = update(channelId, ContentValues().apply { put(DISABLED, 1) })

    fun deleteApp(channelId: String) {
        writableDatabase.delete(TABLE, "$CHANNEL_ID = ?", arrayOf(channelId))
        counter.refresh(context)
    }

    fun deleteDisabledApps() {
        writableDatabase.delete(TABLE, "$DISABLED = ?", arrayOf("1"))
        counter.refresh(context)
    }

    private fun update(channelId: String, values: ContentValues) {
        // When no row has the channel id, zero rows change and nothing reports it.
        writableDatabase.update(TABLE, values, "$CHANNEL_ID = ?", arrayOf(channelId))
    }

    private fun query(selection: String, vararg args: String): List<App> =
        readableDatabase.query(TABLE, null, selection, args, null, null, null).use { c ->
            fun string(column: String): String? = c.getString(c.getColumnIndexOrThrow(column))
            // The rows are built and collected with toList inside use, so the cursor is closed
            // only after the last read; the sequence ends at the first moveToNext that returns
            // false.
            generateSequence { if (c.moveToNext()) c else null }.map {
                // The three columns declared NOT NULL are read with !!; disabled is an INTEGER
                // that getString returns as text, so only 1 reads as true.
                App(
                    packageName = string(PACKAGE)!!,
                    token = string(TOKEN)!!,
                    channelId = string(CHANNEL_ID)!!,
                    title = string(TITLE),
                    vapid = string(VAPID),
                    description = string(DESCRIPTION),
                    endpoint = string(ENDPOINT),
                    disabled = string(DISABLED) == "1",
                )
            }.toList()
        }

    /**
     * Column names shared by the schema, the queries and the ContentValues keys.
     */
    private companion object {
        const val DB_NAME = "distributor.db"
        const val DB_VERSION = 1
        const val TABLE = "apps"
        const val PACKAGE = "package_name"
        const val TOKEN = "token"
        const val CHANNEL_ID = "channel_id"
        const val TITLE = "title"
        const val VAPID = "vapid"
        const val DESCRIPTION = "description"
        const val ENDPOINT = "endpoint"
        const val DISABLED = "disabled"
    }
}
