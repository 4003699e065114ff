/*
 * Keeps received chat messages in table chat of chat.db, schema version 1. SQLiteOpenHelper runs
 * onCreate the first time getWritableDatabase finds no database. save adds one row per call with
 * no key, so saving the same message twice stores two rows.
 */
package com.melrenia.bizzaroheart.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrenia.bizzaroheart.bean.ChatInfo;

/**
 * The chat messages received, one row each.
 */
public class ChatStore extends SQLiteOpenHelper {
    public ChatStore(Context context) {
        super(context, "chat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chat (c_from TEXT, c_from_nme TEXT, c_message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(ChatInfo model) {
        ContentValues values = new ContentValues();
        values.put("c_from", model.c_from);
        values.put("c_from_nme", model.c_from_nme);
        values.put("c_message", model.c_message);
        getWritableDatabase().insert("chat", null, values);
    }
}
