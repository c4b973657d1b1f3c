/*
 * Runs, in version order, the migrations a subclass supplies whose version is above the level
 * stored in the named preferences. The level is stored after each migration, so later runs skip
 * finished work.
 */
package org.symevik.android.distributor

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

abstract class MigrationFactory(val context: Context, prefName: String) {
    interface Migration {
        fun run(context: Context)
        fun getVersion(): Int
    }
    abstract val migrations : List<Migration>
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    fun run() {
        // When fakeStart is set it replaces the stored level.
        val currentLevel = fakeStart ?: sharedPrefs.getInt(PREF_MIGRATIONS_LEVEL, 0)
        val migrations = migrations.sortedBy { it.getVersion() }
        val lastVersion = migrations.lastOrNull()?.getVersion() ?: return
        // With no migrations, or with all of them already applied, nothing runs.
        if (currentLevel >= lastVersion) return
        Log.d(TAG, "Migration from $currentLevel to $lastVersion")
        migrations.forEach { migration ->
            if (currentLevel < migration.getVersion()) {
                migration.run(context)
                sharedPrefs.edit().putInt(PREF_MIGRATIONS_LEVEL, migration.getVersion()).apply()
            }
        }

    }

    companion object {
        private const val PREF_MIGRATIONS_LEVEL = "migrations.level"
    }

    open val fakeStart: Int? = null
}
