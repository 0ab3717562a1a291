/*
 * Declares Room access to the motionShot table: insert returning the new row id, lookup by id, and
 * delete. @Insert without a conflict strategy uses ABORT, so inserting an existing id fails.
 */
package com.galrenex.ewelinkcamera.datalayer.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;

@Dao
public interface MotionShotDao {
    @Insert
    long insertMotionShot(MotionShot motionShot);

    @Query("select * from motionShot where id =? ")
    MotionShot queryMotionShot(Long id);

    @Delete
    void delete(MotionShot motionShot);
}
