/*
 * Averages the last size values in a fixed ring buffer, overwriting the oldest value on each push.
 */
package com.lorsavia.android.EasyEats.util;

public class MovingAverage {
    private int size = 4;

    private int index = 0;

    private float[] buffer;

    public MovingAverage(int size) {

        this.size = size;
        buffer = new float[this.size];
    }

    public float addAndAverage(float value) {

        push(value);
        return average();
    }

    public void push(float value) {

        buffer[index] = value;

        index++;

        if (index > buffer.length - 1) {
            index = 0;
        }
    }

    public void clear() {

        index = 0;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    public void fill(float value) {

        index = 0;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = value;
        }
    }

    /**
     * Always divides by the full buffer length, so slots not yet pushed count as 0, or as the fill
     * value after fill. With size 4, clear followed by one push of 8 gives 2.
     */
    public float average() {

        float sum = 0;

        for (float value : buffer) {
            sum += value;
        }

        return sum / buffer.length;
    }

    public int getSize() {
        return size;
    }
}
