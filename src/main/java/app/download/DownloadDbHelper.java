/*
 * Sets up and upgrades the SQLite database "download.db", with a file table for each download and
 * a thread table for per-thread byte ranges and progress. getInstance builds one shared helper
 * lazily. Its double-checked lock on a volatile field means concurrent first calls still create
 * only one instance.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadDbHelper extends SQLiteOpenHelper {
    public static volatile DownloadDbHelper instance;
    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Only the Context from the first call is kept; later calls return the existing helper and
     * ignore their argument.
     */
    public static DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDbHelper.class) {
                if (instance == null) {
                    instance = new DownloadDbHelper(context,"download.db",null,3);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DbHelper", "onCreate: ");
        String createTableSql = "create table file (fileName varchar,url varchar," +
                "length integer,finished integer,savePath varchar);";
        String createThreadTbSql = "create table thread (threadId integer,url varchar," +
                "start integer,end integer,downLength integer,finish integer);";
        db.execSQL(createTableSql);
        db.execSQL(createThreadTbSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from any version below 3 drops both tables and recreates them, so stored
        // records and progress are lost.
        if (oldVersion < 3){
            db.execSQL("drop table if exists file");
            db.execSQL("drop table if exists thread");
            // 创建新表
            onCreate(db);
        }
    }


}
