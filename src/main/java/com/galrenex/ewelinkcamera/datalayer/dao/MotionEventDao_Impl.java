/*
 * Implements MotionEventDao over the RoomDatabase it is given. Three statement adapters, built
 * once in the constructor, bind a MotionEvent's fields for the insert, delete and update SQL, and
 * each write runs in its own transaction. Each read acquires a pooled RoomSQLiteQuery, binds the
 * arguments, runs it through DBUtil.query and maps cursor rows back to MotionEvent objects,
 * closing the cursor and releasing the query in finally. Nullable Long and String fields
 * round-trip as SQL NULL, while uid and imageid are primitives and are always bound as numbers.
 */
package com.galrenex.ewelinkcamera.datalayer.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionEventDao_Impl implements MotionEventDao {
  // The database that every adapter and query runs against; it also owns the transactions opened
  // here.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MotionEvent> __insertionAdapterOfMotionEvent;

  private final EntityDeletionOrUpdateAdapter<MotionEvent> __deletionAdapterOfMotionEvent;

  private final EntityDeletionOrUpdateAdapter<MotionEvent> __updateAdapterOfMotionEvent;

  public MotionEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMotionEvent = new EntityInsertionAdapter<MotionEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT fails only this statement on a conflict, such as a duplicate uid, and the
        // exception surfaces to insert.
        return "INSERT OR ABORT INTO `motion_event` (`uid`,`mStartTime`,`mEndTime`,`mDesc`,`mp4path`,`imageid`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MotionEvent value) {
        // uid is bound exactly as given rather than left for SQLite to assign, so the caller's
        // value becomes the row key.
        stmt.bindLong(1, value.uid);
        // A null Long or String binds SQL NULL, which the nullable columns accept.
        if (value.mStartTime == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.mStartTime);
        }
        if (value.mEndTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.mEndTime);
        }
        if (value.mDesc == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mDesc);
        }
        if (value.mp4Path == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mp4Path);
        }
        stmt.bindLong(6, value.imageid);
      }
    };
    this.__deletionAdapterOfMotionEvent = new EntityDeletionOrUpdateAdapter<MotionEvent>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on uid alone; the other fields of the argument play no part.
        return "DELETE FROM `motion_event` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MotionEvent value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfMotionEvent = new EntityDeletionOrUpdateAdapter<MotionEvent>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column on the row whose uid matches the last parameter.
        return "UPDATE OR ABORT `motion_event` SET `uid` = ?,`mStartTime` = ?,`mEndTime` = ?,`mDesc` = ?,`mp4path` = ?,`imageid` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MotionEvent value) {
        stmt.bindLong(1, value.uid);
        if (value.mStartTime == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.mStartTime);
        }
        if (value.mEndTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.mEndTime);
        }
        if (value.mDesc == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mDesc);
        }
        if (value.mp4Path == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mp4Path);
        }
        stmt.bindLong(6, value.imageid);
        // The WHERE parameter takes the same uid as the first SET parameter, so the row keeps its
        // key and only the other columns change.
        stmt.bindLong(7, value.uid);
      }
    };
  }

  @Override
  public long insert(final MotionEvent motionEvent) {
    // Guards against being called from inside a suspending transaction before opening a
    // transaction of its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite reports. Because uid is the table's single INTEGER primary key,
      // it serves as the rowid, so the result equals the inserted uid.
      long _result = __insertionAdapterOfMotionEvent.insertAndReturnId(motionEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Ending without setTransactionSuccessful, for example after an ABORT exception, rolls the
      // insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MotionEvent motionEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle's count of affected rows is not used, so deleting a uid that is not stored
      // completes without error.
      __deletionAdapterOfMotionEvent.handle(motionEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMotionImage(final MotionEvent motionEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same adapter as updateMotionEvent: the whole row is written from the argument, and a uid
      // that matches no row changes nothing.
      __updateAdapterOfMotionEvent.handle(motionEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMotionEvent(final MotionEvent motionEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMotionEvent.handle(motionEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MotionEvent> queryFromNowLimit(final Long from, final int limit) {
    final String _sql = "select * from motion_event where mStartTime <?  order by mStartTime desc limit? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null from binds NULL; mStartTime < NULL is never true, so the result is then an empty
    // list.
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, from);
    }
    _argIndex = 2;
    // For example, a limit of 20 yields at most the 20 most recent events before from; SQLite
    // treats a negative LIMIT as no limit.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // The query is not cancellable (no cancellation signal) and is not wrapped in an extra
    // transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once by name before the loop; a missing column throws instead
      // of reading the wrong data.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
      final int _cursorIndexOfMEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
      final int _cursorIndexOfMDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "mDesc");
      final int _cursorIndexOfMp4Path = CursorUtil.getColumnIndexOrThrow(_cursor, "mp4path");
      final int _cursorIndexOfImageid = CursorUtil.getColumnIndexOrThrow(_cursor, "imageid");
      // getCount pre-sizes the list to the exact number of rows returned.
      final List<MotionEvent> _result = new ArrayList<MotionEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpMStartTime;
        if (_cursor.isNull(_cursorIndexOfMStartTime)) {
          _tmpMStartTime = null;
        } else {
          _tmpMStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        }
        final Long _tmpMEndTime;
        if (_cursor.isNull(_cursorIndexOfMEndTime)) {
          _tmpMEndTime = null;
        } else {
          _tmpMEndTime = _cursor.getLong(_cursorIndexOfMEndTime);
        }
        final String _tmpMDesc;
        if (_cursor.isNull(_cursorIndexOfMDesc)) {
          _tmpMDesc = null;
        } else {
          _tmpMDesc = _cursor.getString(_cursorIndexOfMDesc);
        }
        final long _tmpImageid;
        _tmpImageid = _cursor.getLong(_cursorIndexOfImageid);
        // The constructor takes start, end, description and imageid; uid and mp4Path are not
        // constructor arguments, so they are assigned afterwards.
        final MotionEvent _item = new MotionEvent(_tmpMStartTime,_tmpMEndTime,_tmpMDesc,_tmpImageid);
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfMp4Path)) {
          _item.mp4Path = null;
        } else {
          _item.mp4Path = _cursor.getString(_cursorIndexOfMp4Path);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exceptions: the cursor is closed and the query goes back to the
      // shared pool, so _statement must not be touched after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int queryBetweenSum(final Long from, final Long to) {
    final String _sql = "select count(*) from motion_event where mStartTime between? and ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null bound on either side makes BETWEEN match nothing, giving a count of 0.
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, to);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) returns a row even when nothing matches. With from 1000 and to 2000, rows with
      // mStartTime 1000 through 2000 inclusive are counted.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MotionEvent> queryBetweenLimit(final Long from, final Long to, final int limit) {
    // Same inclusive window as queryBetweenSum, capped at limit rows and newest first; comparing
    // the list size with that count shows whether more rows remain.
    final String _sql = "select * from motion_event where mStartTime between? and ?   order by mStartTime desc limit? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, to);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
      final int _cursorIndexOfMEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
      final int _cursorIndexOfMDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "mDesc");
      final int _cursorIndexOfMp4Path = CursorUtil.getColumnIndexOrThrow(_cursor, "mp4path");
      final int _cursorIndexOfImageid = CursorUtil.getColumnIndexOrThrow(_cursor, "imageid");
      final List<MotionEvent> _result = new ArrayList<MotionEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpMStartTime;
        if (_cursor.isNull(_cursorIndexOfMStartTime)) {
          _tmpMStartTime = null;
        } else {
          _tmpMStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        }
        final Long _tmpMEndTime;
        if (_cursor.isNull(_cursorIndexOfMEndTime)) {
          _tmpMEndTime = null;
        } else {
          _tmpMEndTime = _cursor.getLong(_cursorIndexOfMEndTime);
        }
        final String _tmpMDesc;
        if (_cursor.isNull(_cursorIndexOfMDesc)) {
          _tmpMDesc = null;
        } else {
          _tmpMDesc = _cursor.getString(_cursorIndexOfMDesc);
        }
        final long _tmpImageid;
        _tmpImageid = _cursor.getLong(_cursorIndexOfImageid);
        final MotionEvent _item = new MotionEvent(_tmpMStartTime,_tmpMEndTime,_tmpMDesc,_tmpImageid);
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfMp4Path)) {
          _item.mp4Path = null;
        } else {
          _item.mp4Path = _cursor.getString(_cursorIndexOfMp4Path);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MotionEvent queryMotionEvent(final Long motion_event_id) {
    final String _sql = "select * from motion_event where uid =? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (motion_event_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, motion_event_id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfMStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mStartTime");
      final int _cursorIndexOfMEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mEndTime");
      final int _cursorIndexOfMDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "mDesc");
      final int _cursorIndexOfMp4Path = CursorUtil.getColumnIndexOrThrow(_cursor, "mp4path");
      final int _cursorIndexOfImageid = CursorUtil.getColumnIndexOrThrow(_cursor, "imageid");
      final MotionEvent _result;
      // uid is the primary key, so at most one row matches; when none does the method returns null
      // instead of throwing.
      if(_cursor.moveToFirst()) {
        final Long _tmpMStartTime;
        if (_cursor.isNull(_cursorIndexOfMStartTime)) {
          _tmpMStartTime = null;
        } else {
          _tmpMStartTime = _cursor.getLong(_cursorIndexOfMStartTime);
        }
        final Long _tmpMEndTime;
        if (_cursor.isNull(_cursorIndexOfMEndTime)) {
          _tmpMEndTime = null;
        } else {
          _tmpMEndTime = _cursor.getLong(_cursorIndexOfMEndTime);
        }
        final String _tmpMDesc;
        if (_cursor.isNull(_cursorIndexOfMDesc)) {
          _tmpMDesc = null;
        } else {
          _tmpMDesc = _cursor.getString(_cursorIndexOfMDesc);
        }
        final long _tmpImageid;
        _tmpImageid = _cursor.getLong(_cursorIndexOfImageid);
        _result = new MotionEvent(_tmpMStartTime,_tmpMEndTime,_tmpMDesc,_tmpImageid);
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfMp4Path)) {
          _result.mp4Path = null;
        } else {
          _result.mp4Path = _cursor.getString(_cursorIndexOfMp4Path);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column maps to a primitive, Long or String, so no type converter is declared.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
