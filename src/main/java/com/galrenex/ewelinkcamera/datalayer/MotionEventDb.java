/*
 * Holds one shared Room database over the motion_event and motionShot tables and hands out a
 * data-access object for each. getInstance builds the database lazily under the class lock and
 * rebuilds it when the cached one has been closed, which is what clear does.
 */
package com.galrenex.ewelinkcamera.datalayer;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galrenex.ewelinkcamera.datalayer.dao.MotionEventDao;
import com.galrenex.ewelinkcamera.datalayer.dao.MotionShotDao;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;

@Database(entities = {MotionEvent.class, MotionShot.class}, version = 1)
    public abstract class MotionEventDb extends RoomDatabase {
    public abstract MotionEventDao motionEventDao();
    public abstract MotionShotDao motionShotDao();
    // The cached instance read and replaced by getInstance and closed by clear; it stays assigned
    // after closing.
    static MotionEventDb db;

    public static synchronized MotionEventDb getInstance(Context context){
        // A closed instance counts as absent, so the first call after clear opens a fresh database
        // instead of returning a dead one.
        if (db == null || !db.isOpen()){
            db = Room.databaseBuilder(context, MotionEventDb.class, "MotionEventDb")
                    .build();
        }
        return db;
    }

     static void clear () {
        if (db != null) db.close();
    }
}
