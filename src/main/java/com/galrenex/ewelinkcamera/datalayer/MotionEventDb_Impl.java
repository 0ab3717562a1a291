/*
 * Supplies the concrete database behind MotionEventDb. It builds the SQLite open helper, whose
 * callback creates, drops and checks the two tables; it also tracks changes to those tables,
 * empties them on demand and lazily creates one DAO of each kind. When the helper opens a file,
 * onOpen records the connection and starts the invalidation tracker before any user callbacks run.
 * onValidateSchema compares the live table layout with the expected one, so a mismatch is reported
 * rather than used. The two DAO fields are shared across threads, so they are volatile and each is
 * set at most once under the instance lock.
 */
package com.galrenex.ewelinkcamera.datalayer;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galrenex.ewelinkcamera.datalayer.dao.MotionEventDao;
import com.galrenex.ewelinkcamera.datalayer.dao.MotionEventDao_Impl;
import com.galrenex.ewelinkcamera.datalayer.dao.MotionShotDao;
import com.galrenex.ewelinkcamera.datalayer.dao.MotionShotDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionEventDb_Impl extends MotionEventDb {
  private volatile MotionEventDao _motionEventDao;

  private volatile MotionShotDao _motionShotDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 1, matching the @Database version. The two strings
    // passed after it are the identity hash, which is the same one written into room_master_table
    // below, and the legacy hash that RoomOpenHelper also accepts when it checks an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `motion_event` (`uid` INTEGER NOT NULL, `mStartTime` INTEGER, `mEndTime` INTEGER, `mDesc` TEXT, `mp4path` TEXT, `imageid` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `motionShot` (`id` INTEGER NOT NULL, `image` BLOB, PRIMARY KEY(`id`))");
        // room_master_table keeps one row, id 42, holding the schema identity hash; INSERT OR
        // REPLACE means running creation again overwrites that row instead of adding a second.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7e4b863efca7f5628521a28ea0c9dbb2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; each registered callback is then told that a
        // destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `motion_event`");
        _db.execSQL("DROP TABLE IF EXISTS `motionShot`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker is initialised and before callbacks run, so
        // both already see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any Room full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout of motion_event; the capacity 6 matches its six columns.
        final HashMap<String, TableInfo.Column> _columnsMotionEvent = new HashMap<String, TableInfo.Column>(6);
        // Arguments are name, type, NOT NULL, position in the primary key (0 means not part of
        // it), and default. Only uid and imageid are NOT NULL, and uid is the sole key column, as
        // in the CREATE TABLE above.
        _columnsMotionEvent.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionEvent.put("mStartTime", new TableInfo.Column("mStartTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionEvent.put("mEndTime", new TableInfo.Column("mEndTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionEvent.put("mDesc", new TableInfo.Column("mDesc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionEvent.put("mp4path", new TableInfo.Column("mp4path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionEvent.put("imageid", new TableInfo.Column("imageid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMotionEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMotionEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMotionEvent = new TableInfo("motion_event", _columnsMotionEvent, _foreignKeysMotionEvent, _indicesMotionEvent);
        // TableInfo.read inspects the live table. Any difference in columns, foreign keys or
        // indices fails validation, and the message shows both the expected and the found
        // description.
        final TableInfo _existingMotionEvent = TableInfo.read(_db, "motion_event");
        if (! _infoMotionEvent.equals(_existingMotionEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "motion_event(com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent).\n"
                  + " Expected:\n" + _infoMotionEvent + "\n"
                  + " Found:\n" + _existingMotionEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsMotionShot = new HashMap<String, TableInfo.Column>(2);
        _columnsMotionShot.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMotionShot.put("image", new TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMotionShot = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMotionShot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMotionShot = new TableInfo("motionShot", _columnsMotionShot, _foreignKeysMotionShot, _indicesMotionShot);
        final TableInfo _existingMotionShot = TableInfo.read(_db, "motionShot");
        // motionShot is only checked once motion_event has matched, so at most one table is
        // reported per failure.
        if (! _infoMotionShot.equals(_existingMotionShot)) {
          return new RoomOpenHelper.ValidationResult(false, "motionShot(com.galrenex.ewelinkcamera.datalayer.entity.MotionShot).\n"
                  + " Expected:\n" + _infoMotionShot + "\n"
                  + " Found:\n" + _existingMotionShot);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7e4b863efca7f5628521a28ea0c9dbb2", "7f9e5718b648ee7f63cb9786a918eeab");
    // The helper gets the builder's database name ("MotionEventDb" when built through getInstance)
    // and the callback above; the factory chosen in the configuration then creates it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches both tables by name; there are no shadow tables or views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "motion_event","motionShot");
  }

  @Override
  public void clearAllTables() {
    // Rejects a call on the main thread before any work is done.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so if either throws, the end without success rolls
      // both back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `motion_event`");
      _db.execSQL("DELETE FROM `motionShot`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves logged pages into the main file.
      // VACUUM then shrinks the file, but only if no outer transaction is still open, because
      // SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO interface to the converter classes its implementation reports;
    // MotionEventDao_Impl reports an empty list.
    _typeConvertersMap.put(MotionEventDao.class, MotionEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MotionShotDao.class, MotionShotDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both the spec set and the migration list are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public MotionEventDao motionEventDao() {
    // Double-checked lazy creation: the unlocked read serves the common case, and the volatile
    // field makes a fully built DAO visible to other threads.
    if (_motionEventDao != null) {
      return _motionEventDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both passed the first check still
        // create only one DAO.
        if(_motionEventDao == null) {
          _motionEventDao = new MotionEventDao_Impl(this);
        }
        return _motionEventDao;
      }
    }
  }

  @Override
  public MotionShotDao motionShotDao() {
    // Same double-checked creation for the MotionShotDao.
    if (_motionShotDao != null) {
      return _motionShotDao;
    } else {
      synchronized(this) {
        if(_motionShotDao == null) {
          _motionShotDao = new MotionShotDao_Impl(this);
        }
        return _motionShotDao;
      }
    }
  }
}
