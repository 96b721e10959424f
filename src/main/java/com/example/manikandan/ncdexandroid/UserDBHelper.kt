/*
 * Keeps users and offers in a local SQLite database through SQLiteOpenHelper. onCreate builds the
 * User and Offer tables, and onUpgrade rebuilds them whenever the version changes. The get and all
 * methods return open Cursors that the caller must iterate and close, while the count methods
 * close their own cursors. Offer's message shares the column named "name" with the user name key,
 * so both tables store their text under that column.
 */
package com.example.manikandan.ncdexandroid

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class UserDBHelper(context:Context?, factory: SQLiteDatabase.CursorFactory?):
    SQLiteOpenHelper(context, DATABASE_NAME,null,DATABASE_VERSION)
{
    override fun onCreate(db: SQLiteDatabase) {
        // User ids are AUTOINCREMENT primary keys, so each insert gets a new id that is never
        // reused.
        val CREATE_USER_TABLE = ("CREATE TABLE IF NOT EXISTS "+ TABLE_USER+"("
                +KEY_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NAME+" TEXT,"
                + KEY_USERID+" TEXT,"
                + KEY_MOBILE_NO+" TEXT,"
                + KEY_EMAIL+" TEXT,"
                + KEY_EXPIRED_DATE+" TEXT"+");")
        // Offer's id is a plain INTEGER with no key or uniqueness, so adding the same id twice
        // yields two rows.
        val CREATE_OFFER_TABLE= ("CREATE TABLE IF NOT EXISTS "+ TABLE_OFFER+"("
                +KEY_ID+" INTEGER,"
                + KEY_MESSAGE+" TEXT,"
                + KEY_LAST_SEEN+" TEXT"
                +");")
        db.execSQL(CREATE_USER_TABLE)
        db.execSQL(CREATE_OFFER_TABLE)
    }

    // Any version change drops and recreates both tables
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if(oldVersion!=newVersion){
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_USER)
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_OFFER)
            // Because both tables were just dropped, the IF NOT EXISTS statements in onCreate
            // recreate them empty and every stored row is lost.
            onCreate(db)
        }
    }

    /**
     * No id is put, so SQLite assigns the next User id; the row id returned by insert is not
     * passed back to the caller.
     */
    fun addUser(user: User) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, user.name)
        values.put(KEY_MOBILE_NO, user.mobile_no)
        values.put(KEY_EMAIL,user.email)
        values.put(KEY_USERID,user.userid)
        values.put(KEY_EXPIRED_DATE,user.expiry_date)
        // Inserting Row
        db.insert(TABLE_USER, null, values)
    }
   /**
    * The id is an Int, so only a number is spliced into the SQL. The cursor starts before the
    * first row and is empty when no row matches.
    */
   fun getUser(id:Int):Cursor{
       val query="SELECT  * FROM "+ TABLE_USER +" where "+ KEY_ID+"="+id

       val db = this.readableDatabase
        val cursor = db.rawQuery(query,null)
           return cursor
   }
    fun allUser():Cursor{
        val query= "SELECT  * FROM "+ TABLE_USER
        val db= this.readableDatabase
        return  db.rawQuery(query,null)
   }
    /**
     * Returns the number of rows changed, 0 when no row has this id. userid is never rewritten
     * here.
     */
    fun updateUser(user:User,id:Int):Int{
        val values = ContentValues()
        values.put(KEY_NAME, user.name)
        values.put(KEY_MOBILE_NO, user.mobile_no)
        // An empty expiry date leaves the stored date as it was, instead of clearing it.
        if (user.expiry_date!="")
        {
            values.put(KEY_EXPIRED_DATE, user.expiry_date)
        }
        values.put(KEY_EMAIL,user.email)

        val db= this.writableDatabase
        return  db.update(TABLE_USER,values, KEY_ID+"="+id,null)
    }
    /**
     * Does not drop anything: it blanks the name, mobile and email of the row with id 1 and keeps
     * its expiry date, because that field is empty; returns 0 or 1.
     */
    fun dropTable():Int
    {
        this.writableDatabase
        val user=User("","","","","")
        return updateUser(user,1)
    }
    fun deleteUser(user: User) {
        val db = this.writableDatabase
        // Passes the id as a bound argument. Closing afterwards means the next call reopens the
        // database.
        db.delete(TABLE_USER, "$KEY_ID = ?", arrayOf(user.id.toString()))
        db.close()
    }

    /**
     * Counts by loading every row and reading the cursor's size.
     */
    fun getUsersCount() : Int {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT  * FROM $TABLE_USER", null)
        val count = cursor.count
        cursor.close()
        return count
    }

    fun addOffer(offer : OfferModel){
        val db = this.writableDatabase
        val values = ContentValues()
        // The caller supplies the offer id, unlike User rows.
        values.put(KEY_ID,offer.id)
        values.put(KEY_MESSAGE, offer.message)
        values.put(KEY_LAST_SEEN,offer.lastSeen)
        // Inserting Row
        db.insert(TABLE_OFFER, null, values)
    }

    fun getOffer(id : Int) : Cursor{
        val query="SELECT  * FROM "+ TABLE_OFFER +" where "+ KEY_ID+"="+id
        return this.readableDatabase.rawQuery(query,null)
    }
    fun dropOfferTable(){
        val db = this.readableDatabase
        // Removes every offer row but keeps the table itself.
        db.execSQL("Delete from "+ TABLE_OFFER)
    }

    fun allOffer():Cursor{
        val query= "SELECT  * FROM "+ TABLE_OFFER
        val db= this.readableDatabase
        return  db.rawQuery(query,null)
    }

    fun updateOffer(offer: OfferModel,id: Int) :Int{
        val values = ContentValues()
        values.put(KEY_LAST_SEEN,offer.lastSeen)
        values.put(KEY_MESSAGE, offer.message)
        val db= this.writableDatabase
        // Every row sharing this id is updated, since Offer ids are not unique.
        return  db.update(TABLE_OFFER,values, KEY_ID+"="+id,null)
    }

    fun deleteOffer(offer: OfferModel){
        val db = this.writableDatabase
        db.delete(TABLE_OFFER, "$KEY_ID = ?", arrayOf(offer.id.toString()))
    }

    fun getOffersCount():Int{
        val sqLiteDatabase = this.readableDatabase
        val query = "SELECT  * FROM "+ TABLE_OFFER
        val cursor = sqLiteDatabase.rawQuery(query, null)
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * Synchronized so two threads cannot close at once; readableDatabase opens the database if
     * needed before both it and the helper are closed.
     */
    @Synchronized
    override fun close() {
        val db: SQLiteDatabase = this.readableDatabase
        if (db.isOpen())
        {
            db.close()
            Log.e("SQLite DB Status", "closed")
            super.close()
        }
    }

    companion object {
        /**
         * Raising this number triggers onUpgrade, which wipes both tables.
         */
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "NCDEX_MARKET_TRACKER_DB"
        const val TABLE_USER = "User"
        const val TABLE_OFFER = "Offer"
        const val KEY_ID = "id"
        /**
         * Same column name as KEY_NAME, so the offer message lives in the "name" column.
         */
        const val KEY_MESSAGE = "name"
        const val KEY_NAME = "name"
        const val KEY_USERID = "userid"
        const val KEY_MOBILE_NO = "mobileno"
        const val KEY_EXPIRED_DATE = "expired_date"
        const val KEY_EMAIL = "email"
        const val KEY_LAST_SEEN = "lastSeen"
    }

}
