/*
 * Implements FilterDao over a Room database with hand-bound SQL on the Filter table. Inserts and
 * updates go through statement adapters built once in the constructor, and each list is written
 * inside one transaction. The query maps each cursor row back through Filter's seven-argument
 * constructor, so the stored uid is kept and the response coefficients are recomputed. Both write
 * statements bind parameters 1 to 7 in the same order: uid, deviceId, index, type, frequency,
 * quality, gain.
 */
package com.lanretra.syzygysubcontrol.data.local.filter;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FilterDaoImpl implements FilterDao {
    /**
     * Used both for queries and to open and close the transactions around writes.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Filter> __insertionAdapterOfFilter;
    private final EntityDeletionOrUpdateAdapter<Filter> __updateAdapterOfFilter;
    public FilterDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFilter = new EntityInsertionAdapter<Filter>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts on a unique or primary key is replaced
                // instead of the insert failing.
                return "INSERT OR REPLACE INTO `Filter`(`uid`,`deviceId`,`index`,`type`,`frequency`,`quality`,`gain`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter value) {
                // A null uid or deviceId is written as SQL NULL through bindNull.
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceId());
                }
                // int fields are bound with bindLong. quality and gain are stored as doubles.
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getType());
                stmt.bindLong(5, value.getFrequency());
                stmt.bindDouble(6, value.getQuality());
                stmt.bindDouble(7, value.getGain());
            }
        };
        this.__updateAdapterOfFilter = new EntityDeletionOrUpdateAdapter<Filter>(__db) {
            @Override
            public String createQuery() {
                // Parameter 8 is the WHERE uid, so a filter whose uid matches no row changes
                // nothing. OR ABORT stops the statement on a constraint violation.
                return "UPDATE OR ABORT `Filter` SET `uid` = ?,`deviceId` = ?,`index` = ?,`type` = ?,`frequency` = ?,`quality` = ?,`gain` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Filter value) {
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceId());
                }
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getType());
                stmt.bindLong(5, value.getFrequency());
                stmt.bindDouble(6, value.getQuality());
                stmt.bindDouble(7, value.getGain());
                // A null uid binds NULL here, and uid = NULL is never true in SQL, so such a
                // filter updates no row.
                if (value.getUid() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUid());
                }
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Filter";
                return _query;
            }
        };
    }

    @Override
    public List<Filter> getFiltersByDeviceId(String deviceId) {
        final String _sql = "SELECT * FROM Filter where deviceId = ?";
        // The statement is sized for the single deviceId argument and must be released after use.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null deviceId binds NULL, and deviceId = NULL matches no rows, so the result is an
        // empty list.
        if (deviceId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, deviceId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow throws if the table lacks a column, rather than returning -1.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
            final int _cursorIndexOfGain = _cursor.getColumnIndexOrThrow("gain");
            // An empty cursor gives an empty list, never null.
            final List<Filter> _result = new ArrayList<Filter>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Filter _item;
                final String _tmpUid;
                _tmpUid = _cursor.getString(_cursorIndexOfUid);
                final String _tmpDeviceId;
                _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                final int _tmpIndex;
                _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                final double _tmpQuality;
                _tmpQuality = _cursor.getDouble(_cursorIndexOfQuality);
                final double _tmpGain;
                _tmpGain = _cursor.getDouble(_cursorIndexOfGain);
                // The stored uid is passed through, so later updates hit the same row. The
                // constructor rebuilds the coefficients from frequency, quality and gain.
                _item = new Filter(_tmpIndex,_tmpType,_tmpFrequency,_tmpQuality,_tmpGain,_tmpDeviceId,_tmpUid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // This runs even if mapping throws, so the cursor is always closed and the query
            // returned to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(List<Filter> filters) {
        // The whole list is written between these calls on __db; endTransaction() runs even if writing throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfFilter.insert(filters);
            // This is reached only if every insert succeeded. Without it, endTransaction rolls
            // back the whole list.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(List<Filter> filters) {
        __db.beginTransaction();
        try {
            // Runs the UPDATE once per filter in the list. Filters with no matching uid are passed
            // over without error.
            __updateAdapterOfFilter.handleMultiple(filters);
            __db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful ran. Otherwise all updates in the list are
            // rolled back.
            __db.endTransaction();
        }
    }
}
