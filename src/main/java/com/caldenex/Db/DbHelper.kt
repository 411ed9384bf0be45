/*
 * Stores price rows in a local SQLite table and reads them back as PriceModel lists. The helper
 * opens the database named by DATEBASE at schema version 2. onCreate builds the prices table, and
 * onUpgrade wipes it and builds it again. insertPrice writes one row keyed by its mid value. The
 * two query methods return rows filtered by type, and by country in one of them, ordered by
 * created_at newest first, or null when the query throws.
 */
package com.caldenex.Db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.deisy.dei.Db.PriceModel

/**
 * The 2 is the schema version given to SQLiteOpenHelper. Raising it makes onUpgrade run on
 * existing installs, which drops every stored price.
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, DATEBASE, null, 2) {

    companion object {
        private var DATEBASE = "lebanon"
        private var PriceTable = "prices"
        /**
         * This column holds the caller's own item id. It is declared unique, so it is the key that
         * the replace in insertPrice matches on.
         */
        private var mid = "mid"
        private var buy = "buy"
        private var sell = "sell"
        private var name = "name"
        private var country = "country"
        private var type = "type"
        private var state = "state"
        private var updateAt = "update_at"
        private var createdAt = "created_at"
        private const val cId = "cid"
        private const val cCropsTable = "crops"
        private const val cPrice = "price"
        private const val cCurrency = "currency"
        private const val cState = "state"
        private const val cImage = "img"
        private const val cUpdateAT = "updated_at"
        private const val cName = "name"
        private const val cSort = "sort"
        private const val cDescr = "descr"

    }


    /**
     * id is the integer primary key that SQLite assigns, while mid carries the item's id. Every
     * other column is text, so buy, sell and the timestamps are stored and compared as strings.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "create table if not exists " + PriceTable + "  (id integer primary key, " + mid + " text unique, "
                    + buy + " text ," + sell + " text ," + name + " text  ," + type + " text ," + state + " text ,"
                    + updateAt + " text," + createdAt + " text, " + country + " text)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migration is kept: any version increase drops the prices table with all its rows,
        // then onCreate recreates it empty.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS $PriceTable")
            onCreate(db)
        }
    }

    /**
     * Calling this again with the same id overwrites the stored row rather than adding a
     * duplicate. The result is always true, even when the constraint-exception branch runs.
     */
    fun insertPrice(itemDb: PriceModel): Boolean {
        val db = this.writableDatabase
        val cv = ContentValues()
        try {
            cv.put(buy, itemDb.buy)
            cv.put(mid, itemDb.id)
            cv.put(sell, itemDb.sell)
            cv.put(name, itemDb.name)
            cv.put(type, itemDb.type)
            cv.put(state, itemDb.state)
            cv.put(country, itemDb.country)
            cv.put(createdAt, itemDb.createdAt)
            cv.put(updateAt, itemDb.updateAt)
            // With mid unique, replace deletes any existing row that has the same mid and then
            // inserts this one.
            db.replace(PriceTable, null, cv)
            // The database is closed after each write, so the next call opens it again through
            // writableDatabase.
            db.close()
        } catch (se: SQLiteConstraintException) {
            db.close()
        }
        return true
    }
    /**
     * lang is matched against the country column. When nothing matches, moveToFirst fails and
     * isAfterLast is already true, so the loop is skipped and an empty list comes back.
     */
    fun getPriceByType(mType: String,lang:String): ArrayList<PriceModel>? {
        val db = this.readableDatabase
        val item = arrayListOf<PriceModel>()
        try {
            val cursor: Cursor =
                db.rawQuery("select * from " + PriceTable + " where " + type + "=?"+
                        " and $country"+"=?  Order By "+ createdAt + " DESC", arrayOf(mType, lang))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val itemDb = PriceModel()
                itemDb.id = cursor.getString(cursor.getColumnIndex(mid))
                itemDb.buy = cursor.getString(cursor.getColumnIndex(buy))
                itemDb.sell = cursor.getString(cursor.getColumnIndex(sell))
                itemDb.name = cursor.getString(cursor.getColumnIndex(name))
                itemDb.country = cursor.getString(cursor.getColumnIndex(country))
                itemDb.state = cursor.getString(cursor.getColumnIndex(state))
                itemDb.type = cursor.getString(cursor.getColumnIndex(type))
                // created_at is used only for sorting and is not copied into the model.
                itemDb.updateAt = cursor.getString(cursor.getColumnIndex(updateAt))
                Log.d("priceLogType",cursor.getString(cursor.getColumnIndex(type)))
                item.add(itemDb)
                cursor.moveToNext()
            }
            cursor.close()
            return item
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    /**
     * This is the same read as getPriceByType without the country filter, so matching rows from
     * every country come back together in one list.
     */
    fun getPriceByTypeOnly(mType: String): ArrayList<PriceModel>? {
        val db = this.readableDatabase
        val item = arrayListOf<PriceModel>()
        try {
            val cursor: Cursor =
                db.rawQuery("select * from " + PriceTable + " where " + type + "=?"+
                        "  Order By "+ createdAt + " DESC", arrayOf(mType))
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val itemDb = PriceModel()
                itemDb.id = cursor.getString(cursor.getColumnIndex(mid))
                itemDb.buy = cursor.getString(cursor.getColumnIndex(buy))
                itemDb.sell = cursor.getString(cursor.getColumnIndex(sell))
                itemDb.name = cursor.getString(cursor.getColumnIndex(name))
                itemDb.country = cursor.getString(cursor.getColumnIndex(country))
                itemDb.state = cursor.getString(cursor.getColumnIndex(state))
                itemDb.type = cursor.getString(cursor.getColumnIndex(type))
                itemDb.updateAt = cursor.getString(cursor.getColumnIndex(updateAt))
                Log.d("priceLogType",cursor.getString(cursor.getColumnIndex(type)))
                item.add(itemDb)
                cursor.moveToNext()
            }
            cursor.close()
            return item
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
