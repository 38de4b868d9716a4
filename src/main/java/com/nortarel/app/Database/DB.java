/*
 * Wraps a SQLite product table that stores a status text and a progress text for each integer id,
 * using the table and column constants of the Database helper. Callers must call open() before the
 * insert, update and query methods, because those use the database field that open() assigns.
 * deleteProduct is the exception: it opens and closes the database itself. Most methods catch any
 * exception, pass its text to utility.logger and return a default value such as false, an empty
 * string, "0" or an empty list.
 */
package com.nortarel.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.nortarel.app.Library.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DB {

    Context context;
    private Database helper;
    private SQLiteDatabase database;
    Utility utility;
    public DB(Context context) {
        this.context = context;
        helper = new Database(this.context);
        utility=new Utility(this.context);
    }
    /**
     * On first use, getWritableDatabase creates the file and runs Database.onCreate. A failure is
     * only logged, and the database field then keeps its previous value, which is null if open()
     * never succeeded.
     */
    public void open() {
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }
    /**
     * Closing the helper also closes the database it handed out, so the other methods need another
     * open() afterwards.
     */
    public void close() {
        try
        {
            helper.close();
        } catch (Exception e) {
            utility.logger(e.toString());
        }
    }

    /**
     * Adds a row in status "queue" with progress "0". It returns true only when no exception
     * occurred. The id column has no key or unique constraint, so two calls with the same id store
     * two rows.
     */
    public boolean insertProduct(int id) throws SQLException, JSONException {
        boolean inserted;
        try
        {
            String SQL_INSERT = "INSERT INTO " + helper.TABLE_PRODUCT + " (" +
                    helper.PRODUCT_ID + "," +
                    helper.PRODUCT_STATUS + "," +
                    helper.PRODUCT_PROGRESS + ") VALUES (?,?,?);";
            SQLiteStatement statement = database.compileStatement(SQL_INSERT);
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached and otherwise rolls back. The compiled statement is closed on both paths.
            database.beginTransaction();
            try
            {
                statement.clearBindings();
                statement.bindLong(1, id);
                statement.bindString(2, "queue");
                statement.bindString(3, "0");
                statement.execute();
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
                statement.close();
            }
            inserted = true;
        }
        catch (Exception e) {
            utility.logger(e.toString());
            inserted=false;
        }
        return inserted;
    }

    public boolean updateProductStatus(int id, String status) {
        int affected = 0;
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(helper.PRODUCT_STATUS, status);
            // update returns the number of matched rows. So an id with no row yields false, the
            // same result as a logged exception, and every row sharing that id is changed.
            affected = database.update(helper.TABLE_PRODUCT, cv, helper.PRODUCT_ID + "=" + id, null);
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        return affected > 0;
    }

    public boolean updateProductProgress(int id, String progress) {
        int affected = 0;
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(helper.PRODUCT_PROGRESS, progress);
            // Works the same way as updateProductStatus, but writes the progress column.
            affected = database.update(helper.TABLE_PRODUCT, cv, helper.PRODUCT_ID + "=" + id, null);
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        return affected > 0;
    }

    /**
     * Unlike its siblings, this opens and closes the database itself, so a caller that had already
     * opened it finds it closed afterwards. Exceptions from delete are not caught here.
     */
    public boolean deleteProduct(int id) {
        open();
        int affected = database.delete(helper.TABLE_PRODUCT, helper.PRODUCT_ID + "=" + id, null);
        close();
        return affected > 0;
    }

    /**
     * Returns true only when the first matching row's status equals "complete", ignoring case. No
     * row, a NULL status (getString gives null, and the resulting exception is caught) or any
     * error gives false.
     */
    public boolean isProductDownloadCompleted(int id)
    {
        boolean status=false;
        Cursor c = null;
        try
        {

            String raw = "SELECT " + helper.PRODUCT_ID + ", " +
                    helper.PRODUCT_STATUS + ", " +
                    helper.PRODUCT_PROGRESS + " FROM " +
                    helper.TABLE_PRODUCT + " WHERE " +
                    helper.PRODUCT_ID + " = " + id;
            c = database.rawQuery(raw, null);
            // moveToFirst is false for an empty result, which leaves the default value in place.
            if(c!=null && c.moveToFirst()) {
                String state = c.getString(c.getColumnIndex(helper.PRODUCT_STATUS));
                if(state.equalsIgnoreCase("complete"))
                {
                    status=true;
                }
            }
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        finally {
            if (c != null)
                c.close();
        }
        return status;
    }
    public String getProductStatus(int id)
    {
        // An empty string signals that no row or an error was found for this id.
        String status="";
        Cursor c = null;
        try
        {

            String raw = "SELECT " +
                     helper.PRODUCT_STATUS  + " FROM " +
                    helper.TABLE_PRODUCT + " WHERE " +
                    helper.PRODUCT_ID + " = " + id;
            c = database.rawQuery(raw, null);
            if(c!=null && c.moveToFirst()) {
                status= c.getString(c.getColumnIndex(helper.PRODUCT_STATUS));
            }
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        finally {
            if (c != null)
                c.close();
        }
        return status;
    }
    public String getProductProgress(int id)
    {
        // Defaults to "0" when the id has no row, matching the value that insertProduct stores.
        String progress="0";
        Cursor c = null;
        try
        {
            String raw = "SELECT " +
                    helper.PRODUCT_PROGRESS + " FROM " +
                    helper.TABLE_PRODUCT + " WHERE " +
                    helper.PRODUCT_ID + " = " + id;
            c = database.rawQuery(raw, null);
            if(c!=null && c.moveToFirst()) {
                progress=c.getString(c.getColumnIndex(helper.PRODUCT_PROGRESS));

            }
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        finally {
            if (c != null)
                c.close();
        }
        return progress;
    }
    /**
     * Only reads, and never changes rows: it collects the ids whose status is not exactly
     * 'complete'. SQLite compares text case-sensitively here, so for rows (1,complete), (2,queue)
     * and (3,Complete) it returns [2,3], while isProductDownloadCompleted(3) is true. Rows with a
     * NULL status are skipped, because NULL != 'complete' is not true.
     */
    public List<Integer> updateCorruptedFiles(){
        List<Integer> listProduct = new ArrayList<>();
        Cursor c = null;
        try
        {
            String raw = "SELECT " +
                    helper.PRODUCT_ID + " FROM " +
                    helper.TABLE_PRODUCT + " WHERE " +
                    helper.PRODUCT_STATUS + " != 'complete'";
            c = database.rawQuery(raw, null);
            if(c!=null && c.moveToFirst())
            {
                do
                {
                    listProduct.add(c.getInt(c.getColumnIndex(helper.PRODUCT_ID)));
                }
                while(c.moveToNext());
            }
        }
        catch (Exception e) {
            utility.logger(e.toString());
        }
        finally {
            if (c != null)
                c.close();
        }
        return listProduct;
    }
}
