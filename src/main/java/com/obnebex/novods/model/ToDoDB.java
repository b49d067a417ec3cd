package com.obnebex.novods.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Local cache of account, post, media, video and like data, each table keyed by a text _id. Rows
 * are written with separate insert and update calls, so callers choose which one to use based on
 * whether the key already exists.
 */
public class ToDoDB extends SQLiteOpenHelper{

    private static final String LOG_TAG = "ToDoDB";

    /**
     * Raising this value makes onUpgrade drop and rebuild every table, so all cached rows are lost
     * on the next open.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "fb_db";

    private static final String TABLE_NAME_ACCOUNT = "account_table";
    private static final String TABLE_NAME_POST_DATA = "post_data_table";
    private static final String TABLE_NAME_MEDIA = "media_table";
    private static final String TABLE_NAME_VIDEO = "video_table";
    private static final String TABLE_NAME_LIKES = "likes_table";


    /**
     * The id, token and created_time constants share one column name across tables, so the
     * per-table aliases below can be swapped for each other without changing the SQL.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_ACCOUNT = "account";
    public static final String FIELD_AUTHOR_NAME = "username";
    public static final String FIELD_AUTHOR_ICON = "icon";
    public static final String FIELD_CREATED_TIME = "created_time";
    public static final String FIELD_TOKEN = "token";

    public static final String FIELD_POST_ID = "_id";
    public static final String FIELD_POST_TOKEN = "token";
    public static final String FIELD_POST_JSON = "json";
    public static final String FIELD_POST_CREATED_TIME = "created_time";

    public static final String FIELD_MEDIA_ID = "_id";
    public static final String FIELD_MEDIA_TOKEN = "token";
    public static final String FIELD_MEDIA_JSON = "json";
    public static final String FIELD_MEDIA_CREATED_TIME = "created_time";

    public static final String FIELD_VIDEO_ID = "_id";
    public static final String FIELD_VIDEO_TOKEN = "token";
    public static final String FIELD_VIDEO_URL = "url";
    public static final String FIELD_VIDEO_CREATED_TIME = "created_time";

    public static final String FIELD_LIKES_ID = "_id";
    public static final String FIELD_LIKES_TOKEN = "token";
    public static final String FIELD_LIKES_COUNT = "count";
    public static final String FIELD_LIKES_CREATED_TIME = "created_time";

    /**
     * No cursor factory is passed. The file is opened, created or upgraded lazily on the first
     * getReadableDatabase or getWritableDatabase call, not here.
     */
    public ToDoDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, or when onUpgrade calls it after
     * dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql;

        Log.i(LOG_TAG, "onCreate create table");


        // The _id column is a text primary key, not INTEGER PRIMARY KEY, so SQLite keeps a
        // separate implicit rowid. A second row with the same _id is rejected.
        sql = "CREATE TABLE "+ TABLE_NAME_ACCOUNT + " ("+
                FIELD_ID +" text primary key "+" , "+
                FIELD_ACCOUNT+" text, "+
                FIELD_AUTHOR_NAME+" text, "+
                FIELD_AUTHOR_ICON+" blob, "+
                FIELD_TOKEN+" text, "+
                FIELD_CREATED_TIME+" INTEGER "+
                ")" ;
        Log.i(LOG_TAG, "onCreate sql:" + sql);
        db.execSQL(sql);

        // The post, media and video tables share one layout: an id, a token, a payload and a
        // millisecond timestamp. The likes table swaps the payload for an integer count.
        sql = "CREATE TABLE "+ TABLE_NAME_POST_DATA + " ("+ FIELD_POST_ID +" text primary key " + " , " +
                FIELD_POST_TOKEN +" text, "+
                FIELD_POST_JSON +" text, "+
                FIELD_POST_CREATED_TIME +" INTEGER "+
                ")" ;
        Log.i(LOG_TAG, "onCreate sql_post:" + sql);
        db.execSQL(sql);

        sql = "CREATE TABLE "+ TABLE_NAME_MEDIA + " ("+ FIELD_MEDIA_ID +" text primary key " + " , " +
                FIELD_MEDIA_TOKEN +" text, "+
                FIELD_MEDIA_JSON +" text, "+
                FIELD_MEDIA_CREATED_TIME +" INTEGER "+
                ")" ;
        Log.i(LOG_TAG, "onCreate sql_media:" + sql);
        db.execSQL(sql);

        sql = "CREATE TABLE "+ TABLE_NAME_VIDEO + " ("+ FIELD_VIDEO_ID +" text primary key " + " , " +
                FIELD_VIDEO_TOKEN +" text, "+
                FIELD_VIDEO_URL +" text, "+
                FIELD_VIDEO_CREATED_TIME +" INTEGER "+
                ")" ;
        Log.i(LOG_TAG, "onCreate sql_video:" + sql);
        db.execSQL(sql);

        sql = "CREATE TABLE "+ TABLE_NAME_LIKES + " ("+ FIELD_LIKES_ID +" text primary key " + " , " +
                FIELD_LIKES_TOKEN +" text, "+
                FIELD_LIKES_COUNT +" INTEGER, "+
                FIELD_LIKES_CREATED_TIME +" INTEGER "+
                ")" ;
        Log.i(LOG_TAG, "onCreate sql_video:" + sql);
        db.execSQL(sql);
    }

    /**
     * Ignores oldVersion and newVersion. Every upgrade is a full wipe followed by onCreate, so
     * nothing is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if exist
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACCOUNT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POST_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MEDIA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LIKES);

        // Create tables again
        onCreate(db);
    }

    // Query all accounts, unsorted.
    public Cursor select_account(){
        SQLiteDatabase db = this.getReadableDatabase();

        // Passing null for the columns returns all of them. The caller owns the Cursor and must
        // close it.
        return db.query(
                TABLE_NAME_ACCOUNT,    // The table to query
                null,                 // The columns to return
                null,                   // The columns for the WHERE clause
                null,                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * The post table's _id holds a user id, so the result has at most one row per user.
     */
    public Cursor query_post_data ( String user_id){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_NAME_POST_DATA,    // The table to query
                null,                 // The columns to return
                FIELD_POST_ID+"=?",                   // The columns for the WHERE clause
                new String[] { user_id },                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * The account column is not unique, so the cursor can hold several rows for one account value.
     */
    public Cursor query_account ( String account){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_NAME_ACCOUNT,    // The table to query
                null,                 // The columns to return
                FIELD_ACCOUNT+"=?",                   // The columns for the WHERE clause
                new String[] { account },                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * Always inserts, never upserts. If a row with this id already exists, the call fails instead
     * of replacing it.
     */
    public long insert_account (String id, String account, String username, byte[] image, String token){
        // Milliseconds since the epoch. Update paths overwrite this column too, so it holds the
        // last write time, not the first.
        long currentTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "insert_account id:"+id+" account:"+account+" name: image:"+image+" currentTime:"+currentTime);

        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, references column names as the keys
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_ID, id);
        values.put(FIELD_AUTHOR_NAME, username);
        values.put(FIELD_AUTHOR_ICON, image);
        values.put(FIELD_TOKEN, token);
        values.put(FIELD_CREATED_TIME, currentTime);

        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate _id, instead of
        // throwing. On success it returns the implicit rowid, not the text _id.
        newRowId = db.insert(
                TABLE_NAME_ACCOUNT,
                null,
                values);

        Log.i(LOG_TAG, "insert_account row:"+newRowId);

        return newRowId;
    }

    /**
     * Changes only the icon, token and timestamp of the row whose _id matches. If no row matches,
     * nothing is written, and the only trace is a logged count of 0.
     */
    public void update_account (String id, String account, String username, byte[] image, String token){
        long currentTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "update id:"+id+" account:"+account+" name: image:"+image+" currentTime:"+currentTime);

        SQLiteDatabase db = this.getWritableDatabase();

        String selection = ToDoDB.FIELD_ID + " = ?";
        String[] selectionArgs = { id };

        // Account and user name are left unchanged
        ContentValues values = new ContentValues();
        // This rewrites the key with the same value used in the selection, so the row keeps its
        // identity.
        values.put(FIELD_ID, id);
        values.put(FIELD_AUTHOR_ICON, image);
        values.put(FIELD_TOKEN, token);
        values.put(FIELD_CREATED_TIME, currentTime);

        // Returns the number of rows changed: 0 when the id is unknown, and at most 1 because _id
        // is the primary key.
        int row = db.update(
                TABLE_NAME_ACCOUNT,
                values,
                selection,
                selectionArgs);

        Log.i(LOG_TAG, "update_account row:"+row);
    }

    /**
     * Replaces the token, JSON and timestamp of an existing post row. It does not create a row
     * when none exists; use insert_post_data for that.
     */
    public void update_post_data (String user_id, String token, String json){
        Log.i(LOG_TAG, "update_post_data user_id:"+user_id+" json:"+json);
        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_POST_ID + " = ?";
        String[] selectionArgs = { user_id };

        ContentValues values = new ContentValues();
        values.put(FIELD_POST_ID, user_id);
        values.put(FIELD_POST_TOKEN, token);
        values.put(FIELD_POST_JSON, json);
        values.put(FIELD_POST_CREATED_TIME, currentTime);

        int row = db.update(
                TABLE_NAME_POST_DATA,
                values,
                selection,
                selectionArgs);

        Log.i(LOG_TAG, "update_post_data row:"+row);
    }

    /**
     * Fails when a row for this user id already exists, and the result is only logged. Callers
     * must check with query_post_data before choosing insert or update.
     */
    public void insert_post_data (String user_id, String token, String json){
        Log.i(LOG_TAG, "insert_data user_id:" + user_id + " json:" + json);

        long currentTime = System.currentTimeMillis();
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, references column names as the keys
        ContentValues values = new ContentValues();
        values.put(FIELD_POST_ID, user_id);
        values.put(FIELD_POST_TOKEN, token);
        values.put(FIELD_POST_JSON, json);
        values.put(FIELD_POST_CREATED_TIME, currentTime);


        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        newRowId = db.insert(
                TABLE_NAME_POST_DATA,
                null,
                values);
        Log.i(LOG_TAG, "insert_post_data row:"+newRowId);

    }

    /**
     * Same contract as update_post_data, applied to the media table: an unknown user id changes no
     * rows.
     */
    public void update_media (String user_id, String token, String json){
        Log.i(LOG_TAG, "update_media user_id:"+user_id+" json:"+json);
        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_MEDIA_ID + " = ?";
        String[] selectionArgs = { user_id };

        ContentValues values = new ContentValues();
        values.put(FIELD_MEDIA_ID, user_id);
        values.put(FIELD_MEDIA_TOKEN, token);
        values.put(FIELD_MEDIA_JSON, json);
        values.put(FIELD_MEDIA_CREATED_TIME, currentTime);

        int row = db.update(
                TABLE_NAME_MEDIA,
                values,
                selection,
                selectionArgs);

        Log.i(LOG_TAG, "update_media row:"+row);
    }

    /**
     * Fails on an existing user id just like the other inserts. The row id is only logged, never
     * returned.
     */
    public void insert_media (String user_id, String token, String json){

        long currentTime = System.currentTimeMillis();
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, references column names as the keys
        ContentValues values = new ContentValues();
        values.put(FIELD_MEDIA_ID, user_id);
        values.put(FIELD_MEDIA_TOKEN, token);
        values.put(FIELD_MEDIA_JSON, json);
        values.put(FIELD_MEDIA_CREATED_TIME, currentTime);


        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        newRowId = db.insert(
                TABLE_NAME_MEDIA,
                null,
                values);
        Log.i(LOG_TAG, "insert_media row:"+newRowId);
    }

    /**
     * Returns at most one row because the lookup is on the primary key. The caller must close the
     * Cursor.
     */
    public Cursor query_media ( String user_id){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_NAME_MEDIA,    // The table to query
                null,                 // The columns to return
                FIELD_MEDIA_ID+"=?",                   // The columns for the WHERE clause
                new String[] { user_id },                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * Keyed by video id, not user id. Returns at most one row.
     */
    public Cursor query_video ( String video_id){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_NAME_VIDEO,    // The table to query
                null,                 // The columns to return
                FIELD_VIDEO_ID+"=?",                   // The columns for the WHERE clause
                new String[] { video_id },                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * Refreshes the token, URL and timestamp for a known video id. An unknown id writes nothing.
     */
    public void update_video (String video_id, String token, String url){
        Log.i(LOG_TAG, "update_video video_id:"+video_id+" url:"+url);
        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_VIDEO_ID + " = ?";
        String[] selectionArgs = { video_id };

        ContentValues values = new ContentValues();
        values.put(FIELD_VIDEO_ID, video_id);
        values.put(FIELD_VIDEO_TOKEN, token);
        values.put(FIELD_VIDEO_URL, url);
        values.put(FIELD_VIDEO_CREATED_TIME, currentTime);

        int row = db.update(
                TABLE_NAME_VIDEO,
                values,
                selection,
                selectionArgs);

        Log.i(LOG_TAG, "update_video row:"+row);
    }

    /**
     * The video id must not already be present, otherwise the insert is rejected and the failure
     * is only logged.
     */
    public void insert_video (String video_id, String token, String url){

        long currentTime = System.currentTimeMillis();
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, references column names as the keys
        ContentValues values = new ContentValues();
        values.put(FIELD_VIDEO_ID, video_id);
        values.put(FIELD_VIDEO_TOKEN, token);
        values.put(FIELD_VIDEO_URL, url);
        values.put(FIELD_VIDEO_CREATED_TIME, currentTime);


        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        newRowId = db.insert(
                TABLE_NAME_VIDEO,
                null,
                values);
        Log.i(LOG_TAG, "insert_video row:"+newRowId);
    }


    /**
     * Keyed by article id. The count column is read back as an INTEGER.
     */
    public Cursor query_like ( String article_id){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(
                TABLE_NAME_LIKES,    // The table to query
                null,                 // The columns to return
                FIELD_LIKES_ID+"=?",                   // The columns for the WHERE clause
                new String[] { article_id },                   // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order
        );
    }

    /**
     * Stores the count as given; there is no check on sign or range. A duplicate article id makes
     * the insert fail.
     */
    public void insert_like (String article_id, String token, int likes_count){

        long currentTime = System.currentTimeMillis();
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, references column names as the keys
        ContentValues values = new ContentValues();
        values.put(FIELD_LIKES_ID, article_id);
        values.put(FIELD_LIKES_TOKEN, token);
        values.put(FIELD_LIKES_COUNT, likes_count);
        values.put(FIELD_LIKES_CREATED_TIME, currentTime);


        // Insert the new row, returning the primary key value of the new row
        long newRowId;
        newRowId = db.insert(
                TABLE_NAME_LIKES,
                null,
                values);
        Log.i(LOG_TAG, "insert_like row:"+newRowId);
    }

    /**
     * Overwrites the stored count instead of adding to it. An unknown article id changes no rows.
     */
    public void update_like (String article_id, String token, int likes_count){
        Log.i(LOG_TAG, "update_like article_id:"+article_id+" likes_count:"+likes_count);
        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = FIELD_LIKES_ID + " = ?";
        String[] selectionArgs = { article_id };

        ContentValues values = new ContentValues();
        values.put(FIELD_LIKES_ID, article_id);
        values.put(FIELD_LIKES_TOKEN, token);
        values.put(FIELD_LIKES_COUNT, likes_count);
        values.put(FIELD_LIKES_CREATED_TIME, currentTime);

        int row = db.update(
                TABLE_NAME_LIKES,
                values,
                selection,
                selectionArgs);

        Log.i(LOG_TAG, "update_like row:"+row);
    }
}
