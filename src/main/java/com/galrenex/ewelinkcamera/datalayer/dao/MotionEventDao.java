/*
 * Declares the Room operations on motion_event: insert, delete and whole-row update keyed by uid,
 * lookup by uid, and time-window reads ordered newest first. Inserts and updates use ABORT, so a
 * uid conflict fails the statement instead of replacing a row.
 */
package com.galrenex.ewelinkcamera.datalayer.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;

import java.util.List;

@Dao
public interface MotionEventDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(MotionEvent motionEvent);

    @Delete
    public void delete(MotionEvent motionEvent);

    /**
     * Both update methods issue the same full-row update; the method name does not narrow which
     * columns change.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    public void updateMotionImage(MotionEvent motionEvent);

    @Update(onConflict = OnConflictStrategy.ABORT)
    public void updateMotionEvent(MotionEvent motionEvent);

    @Query("select * from motion_event where uid =? ")
    MotionEvent queryMotionEvent(Long motion_event_id);

    /**
     * Returns up to limit events that started strictly before from, latest first; passing the
     * oldest start time seen so far pages further back.
     */
    @Query("select * from motion_event where mStartTime <?  order by mStartTime desc limit? ")
    List<MotionEvent> queryFromNowLimit(Long from, int limit);

    /**
     * BETWEEN includes both ends, and this counts exactly the rows that queryBetweenLimit filters
     * on.
     */
    @Query("select count(*) from motion_event where mStartTime between? and ?")
    int queryBetweenSum(Long from, Long to);

    @Query("select * from motion_event where mStartTime between? and ?   order by mStartTime desc limit? ")
    List<MotionEvent> queryBetweenLimit(Long from, Long to, int limit);

}
