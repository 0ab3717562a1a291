/*
 * Room entity for a timed event with start and end times, a description, an mp4 path and an image
 * id, keyed by a uid taken from the clock at construction.
 */
package com.galrenex.ewelinkcamera.datalayer.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class MotionEvent {
    static int counter;
    @PrimaryKey
    public long uid;
    @ColumnInfo(name = "start")
    public Long mStartTime;
    public Long mEndTime;
    public String mDesc;

    @ColumnInfo
    public String mp4Path;
    public boolean ending;

    @ColumnInfo
    public long imageid;

    public MotionEvent(Long mStartTime, Long mEndTime, String mDesc, long imageid) {
        this.uid = System.currentTimeMillis();
        this.mStartTime = mStartTime;
        this.mEndTime = mEndTime;
        this.mDesc = mDesc;
        this.imageid = imageid;
    }

    public long calDuration() {
        // Both times must be non-null; unboxing a null Long here throws NullPointerException.
        return mEndTime - mStartTime;
    }

    public static MotionEvent createMotionEvent(long start, long end, String desc) {
        // counter is static, so Room does not store it; it restarts at zero in each process,
        // naming events motion_0, motion_1 and so on, with imageid 0.
        return new MotionEvent(start, end, "motion_" + (counter++), 0);
    }
}
