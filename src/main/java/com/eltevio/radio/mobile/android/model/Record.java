/*
 * Links a station to the time its recording started and the path of the file it was written to;
 * every field is set once, in the constructor.
 */
package com.eltevio.radio.mobile.android.model;

import java.util.Date;

/**
 * One recording of a radio stream into a file.
 */
public class Record {

    private final Radio radio;
    private final Date startTime;
    private final String filePath;

    public Record(Radio radio, Date startTime, String filePath) {
        this.radio = radio;
        this.startTime = startTime;
        this.filePath = filePath;
    }

    public Radio getRadio() {
        return radio;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getFilePath() {
        return filePath;
    }
}
