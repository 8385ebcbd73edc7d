/*
 * Keeps a local SQLite log of delivery-note actions per scope and QR link, and stops a new
 * submission while an earlier one has no confirmed result. begin checks blocked and inserts an
 * UNKNOWN row, and the caller later passes that row id to finish with the final state. scan
 * records status reads as READ rows, and rows lists the newest entries. Every method is
 * synchronized on the helper, so the check and the insert in begin cannot interleave with other
 * calls on the same instance.
 */
package gr.telvitia.digitaldelivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class Journal extends SQLiteOpenHelper {
    /**
     * The database is at schema version 1 and is created on first access.
     */
    Journal(Context c) { super(c,"delivery-history.db",null,1); }
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,scope TEXT NOT NULL,qr TEXT NOT NULL,method TEXT NOT NULL,created INTEGER NOT NULL,state TEXT NOT NULL,detail TEXT NOT NULL)");
        // The index matches the scope, qr and state filter used by blocked.
        d.execSQL("CREATE INDEX scope_qr ON events(scope,qr,state)");
    }
    /**
     * Any version change throws, so raising the version in the constructor makes opening an
     * existing database fail.
     */
    @Override public void onUpgrade(SQLiteDatabase d,int o,int n){throw new IllegalStateException("Migration required");}
    /**
     * Throws while any UNKNOWN row exists for this scope and link; otherwise it inserts one and
     * returns its row id. That row keeps blocking until finish writes a state other than UNKNOWN.
     */
    synchronized long begin(String scope,String qr,String method,String detail){if(blocked(scope,qr))throw new IllegalStateException("Υπάρχει μη επιβεβαιωμένη ενέργεια. Έλεγξε πρώτα το ιστορικό.");ContentValues v=new ContentValues();v.put("scope",scope);v.put("qr",qr);v.put("method",method);v.put("created",System.currentTimeMillis());v.put("state","UNKNOWN");v.put("detail",detail+"\nΗ αποστολή ξεκίνησε. Το αποτέλεσμα δεν έχει επιβεβαιωθεί.");return getWritableDatabase().insertOrThrow("events",null,v);}
    /**
     * Only UNKNOWN rows count here, so READ rows from scan and finished rows never block.
     */
    synchronized boolean blocked(String scope,String qr){try(Cursor c=getReadableDatabase().rawQuery("SELECT id FROM events WHERE scope=? AND qr=? AND state='UNKNOWN' LIMIT 1",new String[]{scope,qr})){return c.moveToFirst();}}
    /**
     * Overwrites both the state and the detail of the row; an id with no row updates nothing and
     * raises no error.
     */
    synchronized void finish(long id,String state,String detail){ContentValues v=new ContentValues();v.put("state",state);v.put("detail",detail);getWritableDatabase().update("events",v,"id=?",new String[]{Long.toString(id)});}
    /**
     * Status reads are logged as READ, so they show in history without ever blocking begin.
     */
    synchronized void scan(String scope,String qr,String detail){ContentValues v=new ContentValues();v.put("scope",scope);v.put("qr",qr);v.put("method","GetDeliveryNoteStatus");v.put("created",System.currentTimeMillis());v.put("state","READ");v.put("detail",detail);getWritableDatabase().insertOrThrow("events",null,v);}
    static final class Row{long id,time;String qr,method,state,detail;}
    /**
     * Rows come newest first by id, at most 300 per scope; older rows stay in the table but are
     * not returned.
     */
    synchronized List<Row> rows(String scope){List<Row> out=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT id,qr,method,created,state,detail FROM events WHERE scope=? ORDER BY id DESC LIMIT 300",new String[]{scope})){while(c.moveToNext()){Row r=new Row();r.id=c.getLong(0);r.qr=c.getString(1);r.method=c.getString(2);r.time=c.getLong(3);r.state=c.getString(4);r.detail=c.getString(5);out.add(r);}}return out;}
}
