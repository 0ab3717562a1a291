/*
 * Holds one frame of int pixel values with its width and height, keeping a copy of the caller's
 * array and an integer mean of the values; toString prints the grid row by row with bars between
 * the values.
 */
package com.jjoe64.motiondetection.motiondetection;

import java.util.Objects;

/**
 * 对帧数据和图像尺寸的封装
 */
public class State {
    private int width;
    private int height;
    private int average;
    private int[] map = null;

    public State( int[] data, int width, int height) {
        Objects.requireNonNull(data);          //如果data为空 则抛异常
        // The clone means later writes to the caller's array do not change this frame.
        this.map = data.clone();
        this.width = width;
        this.height = height;
        this.average = 0;

        int offset = 0;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.average += data[offset++];
            }
        }
        // Integer division truncates: a 2x2 frame of 1,2,2,2 sums to 7 and averages 1. A zero
        // width or height throws ArithmeticException here.
        this.average = this.average / (this.width * this.height);
    }

    /**
     * Returns the held copy itself, so writes through it change this state.
     */
    public int[] getMap() {
        return this.map;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("h=" + this.height + " w=" + this.width + "\n");
        int offs = 0;
        for (int h = 0; h < this.height; h++) {
            buff.append('|');
            for (int w = 0; w < this.width; w++) {
                buff.append(this.map[offs++]);
                buff.append('|');
            }
            buff.append("\n");
        }
        return buff.toString();
    }
}
