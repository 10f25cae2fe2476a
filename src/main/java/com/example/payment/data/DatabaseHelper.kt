/*
 * Keeps payments in one SQLite table whose transaction_id column is UNIQUE, so storing the same id
 * twice fails and insertTransaction reports it as false. Reads return every row newest first, or a
 * day's sum and count matched by exact date string.
 */
package com.example.payment.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.payment.data.models.Transaction

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "payments.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, transaction_id TEXT UNIQUE, " +
                "amount TEXT, sender_name TEXT, sender_vpa TEXT, date TEXT, time TEXT, status TEXT, source TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** False when a transaction with the same id is stored already. */
    fun insertTransaction(transaction: Transaction): Boolean {
        val values = ContentValues().apply {
            put("transaction_id", transaction.transactionId)
            put("amount", transaction.amount)
            put("sender_name", transaction.senderName)
            put("sender_vpa", transaction.senderVpa)
            put("date", transaction.date)
            put("time", transaction.time)
            put("status", transaction.status)
            put("source", transaction.source)
        }
        // SQLiteDatabase.insert returns -1 instead of throwing when the UNIQUE constraint rejects
        // the row, which turns a repeated id into false.
        return writableDatabase.insert("transactions", null, values) != -1L
    }

    /**
     * ORDER BY id DESC lists newest inserts first, so rows A1, B2, C3 come back as C3, B2, A1.
     * generateSequence stops at the first null, when the cursor is exhausted, and toList runs
     * inside use, before the cursor closes.
     */
    fun getAllTransactions(): List<Transaction> =
        readableDatabase.rawQuery(
            "SELECT amount, sender_name, sender_vpa, transaction_id, date, time, status, source FROM transactions ORDER BY id DESC",
            null
        ).use { c ->
            generateSequence { if (c.moveToNext()) Transaction(c.getString(0), c.getString(1), c.getString(2),
                c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)) else null }.toList()
        }

    /**
     * TOTAL yields 0.0 when no rows match and adds the text amounts as numbers: "100" and "50.5"
     * give 150.5.
     */
    fun getTodaySalesAmount(date: String): Double =
        readableDatabase.rawQuery("SELECT TOTAL(amount) FROM transactions WHERE date = ?", arrayOf(date))
            .use { it.moveToFirst(); it.getDouble(0) }

    /**
     * Counts rows whose date equals the given string exactly.
     */
    fun getTodayTransactionCount(date: String): Int =
        DatabaseUtils.queryNumEntries(readableDatabase, "transactions", "date = ?", arrayOf(date)).toInt()
}
