/*
 * Room data access for table motionShot: it inserts, deletes and looks up MotionShot rows by id.
 * The constructor builds two statement adapters that hold the SQL and bind entity fields to its
 * slots. Each write opens a transaction on the shared RoomDatabase, runs its adapter and commits
 * only if the statement returned. The read binds one id, maps at most one row and then frees its
 * cursor.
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

import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;

import java.util.Collections;
import java.util.List;

public final class MotionShotDao_Impl implements MotionShotDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MotionShot> __insertionAdapterOfMotionShot;

  private final EntityDeletionOrUpdateAdapter<MotionShot> __deletionAdapterOfMotionShot;

  public MotionShotDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMotionShot = new EntityInsertionAdapter<MotionShot>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert with an existing id fail with a constraint error rather than
        // replace the row; ids come from the clock, so two shots made in the same millisecond
        // collide here.
        return "INSERT OR ABORT INTO `motionShot` (`id`,`image`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MotionShot value) {
        stmt.bindLong(1, value.imgId);
        if (value.image == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.image);
        }
      }
    };
    this.__deletionAdapterOfMotionShot = new EntityDeletionOrUpdateAdapter<MotionShot>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `motionShot` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MotionShot value) {
        stmt.bindLong(1, value.imgId);
      }
    };
  }

  @Override
  public long insertMotionShot(final MotionShot shot) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfMotionShot.insertAndReturnId(shot);
      // Skipped when the insert throws, so endTransaction then rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MotionShot shot) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMotionShot.handle(shot);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MotionShot queryMotionShot(final Long imgId) {
    final String _sql = "select * from motionShot where id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null imgId binds SQL NULL; id=NULL matches no row, so the method returns null.
    if (imgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, imgId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfImgId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final MotionShot _result;
      if(_cursor.moveToFirst()) {
        final byte[] _tmpImage;
        if (_cursor.isNull(_cursorIndexOfImage)) {
          _tmpImage = null;
        } else {
          _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
        }
        _result = new MotionShot(_tmpImage);
        // Must follow the constructor, which stamps the current time into imgId; this overwrites
        // it with the stored id.
        _result.imgId = _cursor.getLong(_cursorIndexOfImgId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs even when a column lookup throws, closing the cursor and returning the pooled
      // statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because id and image map straight onto SQLite integer and blob columns.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
