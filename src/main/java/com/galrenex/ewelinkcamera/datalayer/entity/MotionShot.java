/*
 * Room entity holding one image as bytes in table motionShot under column id, which the
 * constructor fills with the current time in milliseconds.
 */
package com.galrenex.ewelinkcamera.datalayer.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class MotionShot {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public long imgId;
    @ColumnInfo
    public byte[] image;


    public MotionShot(byte[] image) {
        imgId = System.currentTimeMillis();
        this.image = image;
    }

    public static MotionShot createMotionShot(byte[] array) {
        return new MotionShot(array);
    }

}
