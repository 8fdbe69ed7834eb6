/*
 * Stores and removes intruder records in the Intruder table and their image files on external
 * storage. Each database method opens its own IntruderDbHelper connection and closes it after use.
 * Saving takes two steps: a caller fills pendingRecord and pendingPath, then sends message 1 to
 * saveHandler, whose handler copies the path onto the record and inserts it.
 */
package com.apps.applockIND.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.apps.applockIND.helper.AppSettings;
import com.apps.applockIND.model.IntruderRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Repository class for database actions
 */
public class IntruderRepository {

    /**
     * Built with the no-argument Handler constructor, so it handles messages on the looper of the
     * thread that created the repository.
     */
    public Handler saveHandler;
    public IntruderRecord pendingRecord = null;
    public String pendingPath;
    private Context context = null;

    public IntruderRepository(Context context) {
        saveHandler = new SaveHandler();
        this.context = context;
    }

    public static void deleteIntruderFiles() {
        File folder = new File(Environment.getExternalStorageDirectory(), "IncApplock/.intruders/");
        String[] names = folder.list();
        // list() returns null when the folder is absent or not a directory, so names is checked
        // before iterating.
        if (folder.exists() && folder.isDirectory() && names != null) {
            for (String name : names) {
                new File(folder, name).delete();
            }
        }
    }

    /**
     * Reports false if opening or clearing the table throws; the files are deleted only after the
     * rows.
     */
    public boolean clearAll() {
        try {
            SQLiteDatabase db = new IntruderDbHelper(context).getWritableDatabase();
            db.delete("Intruder", null, null);
            db.close();

            deleteIntruderFiles();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A row whose mapping throws is skipped, so the list can be shorter than the table; an empty
     * table gives an empty list.
     */
    public List<IntruderRecord> loadAll() {
        final List<IntruderRecord> intruderEntries = new ArrayList<>();
        final SQLiteDatabase db = new IntruderDbHelper(context).getReadableDatabase();
        final Cursor c = db.rawQuery("SELECT * FROM Intruder ORDER BY time DESC", null);
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                try {
                    intruderEntries.add(new IntruderRecord(c));
                } catch (Exception e) {
                }
            }
        }
        if (c != null)
            c.close();
        db.close();
        return intruderEntries;
    }

    /**
     * SQLiteDatabase.insert returns -1 on error, so only a positive row id counts as success and
     * bumps the count through AppSettings.
     */
    private boolean insertRecord(IntruderRecord record) {
        long insertId = 0;

        try {
            SQLiteDatabase db = new IntruderDbHelper(context).getWritableDatabase();
            insertId = db.insert("Intruder", null, record.toContentValues());
            db.close();
            if (insertId > 0) {
                AppSettings.updateIntruderCount(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return insertId > 0;
    }

    /**
     * The image file is removed only if a row matched the id; a failure there is swallowed, so the
     * result reflects the database alone.
     */
    public boolean deleteRecord(IntruderRecord record) {
        SQLiteDatabase db = new IntruderDbHelper(context).getWritableDatabase();
        long deletedRows = db.delete("Intruder", "_id=" + record.getId(), null);
        db.close();

        if (deletedRows > 0) {
            try {
                new File(record.getPath()).delete();
            } catch (Exception ignored) {

            }
        }

        return deletedRows > 0;
    }

    class SaveHandler extends Handler {

        @Override
        public void handleMessage(Message message) {

            // Any other message code is dropped, and code 1 does nothing while pendingRecord is
            // null.
            if (message.what != 1)
                return;

            final IntruderRepository repository = IntruderRepository.this;
            if (pendingRecord != null) {
                pendingRecord.setPath(repository.pendingPath);
                repository.insertRecord(pendingRecord);
            }
        }
    }

}
