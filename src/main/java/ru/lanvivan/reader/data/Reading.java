/*
 * Serializable record of one reading span of an item: its size, timestamp and float from/to
 * positions.
 */
package ru.lanvivan.reader.data;

import java.io.Serializable;

public class Reading implements Serializable {
    private final static long serialVersionUID = -3940237093595801686L;

    public String itemUuid;
    public int size;
    public long timestamp;
    public float from;
    public float to;
}
