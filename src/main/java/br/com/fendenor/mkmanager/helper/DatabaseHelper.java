/*
 * Keeps received push notifications in a local SQLite table and returns them as JSON strings. A
 * row is either a plain message, with an empty json column, or a payload row, with a non-empty
 * json column. insertNotification stores both kinds as pending, and countNotifications counts
 * pending plain messages. getNotifications lists recent plain messages and getauthorization
 * returns the newest pending payload, and each then marks its own kind as read in a separate
 * update, so a row inserted between the select and the update is marked read without being
 * returned.
 */
package br.com.fendenor.mkmanager.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mk_notificacao";
	/**
	 * onUpgrade only reruns the CREATE TABLE IF NOT EXISTS statement, so raising this version
	 * leaves an existing table, its columns and its rows unchanged.
	 */
	private static final int DB_VERSION = 6;
	
	public static String NOTIFICACAO_TABLE = "notificacao";

	private static final String NOTIFICACAO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ NOTIFICACAO_TABLE
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, mensagem TEXT, pendente TEXT, data TEXT, json TEXT)";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(NOTIFICACAO_TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(NOTIFICACAO_TABLE_CREATE);
	}

	/**
	 * Stamps the row with the device's local time and pendente = "1". A null Json is stored as
	 * NULL, which matches neither json = '' nor json <> '', so such a row is never counted, listed
	 * or returned by the queries below.
	 */
	public void insertNotification(String mensagem, String Json) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mensagem", mensagem);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		values.put("data", dateFormat.format(date));
		values.put("pendente", "1");
		values.put("json", Json);
		db.insert(NOTIFICACAO_TABLE, null, values);
	}

	/**
	 * The count comes back as a string, and an empty result gives "0". Only pending plain messages
	 * count, so getNotifications brings it back to "0" and getauthorization leaves it alone.
	 */
	public String countNotifications() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from " + NOTIFICACAO_TABLE
				+ " where pendente = 1 and json = ''", null);
		try {
			if (cursor.moveToFirst()) {
				return String.valueOf(cursor.getCount());
			}
		} finally {
			cursor.close();
		}

		return "0";
	}

	/**
	 * Lists the ten newest plain messages, read or not, newest first, as
	 * {"notificacoes":[{"mensagem":…,"data":…},…]}; with no rows the array is empty.
	 */
	public String getNotifications() throws JSONException {
		List<JSONObject> mensagens = new ArrayList<JSONObject>();

		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("select * from " + NOTIFICACAO_TABLE
				+ " where json = '' order by id desc limit 10", null);
		if (cursor.moveToFirst()) {
			do {
				JSONObject json = new JSONObject();
				json.put("mensagem", cursor.getString(cursor.getColumnIndex("mensagem")));
				json.put("data", cursor.getString(cursor.getColumnIndex("data")));
				mensagens.add(json);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// att para 0 (lida)

		SQLiteDatabase bd = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("pendente", 0);
		// Marks every plain message as read, not only the ten rows returned here; payload rows
		// stay pending for getauthorization.
		bd.update(NOTIFICACAO_TABLE, values, "json = ''", null);

		JSONObject resultado = new JSONObject().put("notificacoes", new JSONArray(mensagens));

		return resultado.toString();
	}

	/**
	 * Returns {"json": <payload>} for the newest pending payload row, or "{}" when there is none;
	 * because of limit 1 the loop body runs at most once.
	 */
	public String getauthorization() throws JSONException {
		JSONObject json = new JSONObject();

		SQLiteDatabase db = getReadableDatabase();

		// outros dados
		Cursor cursor = db.rawQuery("select * from " + NOTIFICACAO_TABLE
				+ " where json <> '' and pendente = 1 order by id desc limit 1", null);
		if (cursor.moveToFirst()) {
			do {
				json.put("json", cursor.getString(cursor.getColumnIndex("json")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		// att para 0 (lida)

		SQLiteDatabase bd = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("pendente", 0);
		// Only payload rows are marked read; plain messages stay new for countNotifications.
		bd.update(NOTIFICACAO_TABLE, values, "json <> ''", null);

		return json.toString();
	}

}
