/*
 * Creates a SQLite database holding one settings table, with an auto-increment id and two text
 * columns, version and appURL, that default to empty and compare case-insensitively.
 */
package com.weldevex.weldevexApp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "weldevex.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "dbReglages"
        private const val COLUMN_ID = "idDbReglages"
        private const val COLUMN_version = "version"
        private const val COLUMN_appURL = "appURL"

    }

     override fun onCreate(db: SQLiteDatabase) {
         db.execSQL("CREATE TABLE $TABLE_NAME ("
                + "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "$COLUMN_version TEXT DEFAULT '' COLLATE NOCASE, "
                + "$COLUMN_appURL TEXT DEFAULT '' COLLATE NOCASE)")
     }

     /**
      * Any version change drops the table and recreates it empty, so all stored settings are lost.
      */
     override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
         db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
         onCreate(db)
     }

}
