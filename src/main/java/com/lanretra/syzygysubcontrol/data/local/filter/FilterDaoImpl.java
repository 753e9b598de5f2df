package com.lanretra.syzygysubcontrol.data.local.filter;

import a.a.b.b.b_2;
import a.a.b.b.c_2;
import a.a.b.b.f;
import a.a.b.b.i;
import a.a.b.b.j;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FilterDaoImpl implements FilterDao {
    private final f __db;
    private final c_2<Filter> __insertionAdapterOfFilter;
    private final b_2<Filter> __updateAdapterOfFilter;
    public FilterDaoImpl(f __db) {
        this.__db = __db;
        this.__insertionAdapterOfFilter = new c_2<Filter>(__db) {
            @Override
            public String c() {
                // Placeholders 1 to 7 follow this column order; a row that hits a unique
                // constraint is replaced.
                return "INSERT OR REPLACE INTO `Filter`(`uid`,`deviceId`,`index`,`type`,`frequency`,`quality`,`gain`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void a(a.a.b.a.f stmt, Filter value) {
                if (value.getUid() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getDeviceId());
                }
                stmt.a(3, value.getIndex());
                stmt.a(4, value.getType());
                stmt.a(5, value.getFrequency());
                stmt.a(6, value.getQuality());
                stmt.a(7, value.getGain());
            }
        };
        this.__updateAdapterOfFilter = new b_2<Filter>(__db) {
            @Override
            public String c() {
                // Placeholder 8 is the uid in the WHERE clause, so a row is found by its uid.
                return "UPDATE OR ABORT `Filter` SET `uid` = ?,`deviceId` = ?,`index` = ?,`type` = ?,`frequency` = ?,`quality` = ?,`gain` = ? WHERE `uid` = ?";
            }

            @Override
            public void a(a.a.b.a.f stmt, Filter value) {
                if (value.getUid() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getUid());
                }
                if (value.getDeviceId() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getDeviceId());
                }
                stmt.a(3, value.getIndex());
                stmt.a(4, value.getType());
                stmt.a(5, value.getFrequency());
                stmt.a(6, value.getQuality());
                stmt.a(7, value.getGain());
                // A null uid binds NULL here, and "uid = NULL" matches no row, so nothing is
                // updated.
                if (value.getUid() == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.getUid());
                }
            }
        };
        new j(__db) {
            @Override
            public String c() {
                final String _query = "DELETE FROM Filter";
                return _query;
            }
        };
    }

    @Override
    public List<Filter> getFiltersByDeviceId(String deviceId) {
        final String _sql = "SELECT * FROM Filter where deviceId = ?";
        final i _statement = i.b(_sql, 1);
        int _argIndex = 1;
        // A null deviceId binds NULL, which equals nothing in SQL, so the result is empty.
        if (deviceId == null) {
            _statement.a(_argIndex);
        } else {
            _statement.a(_argIndex, deviceId);
        }
        final Cursor _cursor = __db.a(_statement);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws here.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("index");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfFrequency = _cursor.getColumnIndexOrThrow("frequency");
            final int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
            final int _cursorIndexOfGain = _cursor.getColumnIndexOrThrow("gain");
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
                // Uses the constructor that keeps the stored uid, so a later update finds the same
                // row.
                _item = new Filter(_tmpIndex,_tmpType,_tmpFrequency,_tmpQuality,_tmpGain,_tmpDeviceId,_tmpUid);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.b();
        }
    }

    @Override
    public void insert(List<Filter> users) {
        // The whole list is written between these calls on __db; d() runs even if writing throws.
        __db.b();
        try {
            __insertionAdapterOfFilter.a(users);
            __db.i();
        } finally {
            __db.d();
        }
    }

    @Override
    public void update(List<Filter> users) {
        __db.b();
        try {
            __updateAdapterOfFilter.a(users);
            __db.i();
        } finally {
            __db.d();
        }
    }
}
