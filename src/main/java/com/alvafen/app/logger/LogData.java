package com.alvafen.app.logger;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One upload of the remote log: the log file's text and when it was taken.
 */
public class LogData {

    @Expose
    @SerializedName("log")
    private final String log;

    @Expose
    @SerializedName("date")
    private final Date date;

    public LogData(String log) {
        this.log = log;
        this.date = new Date();
    }

    public String getLog() {
        return log;
    }

    public Date getDate() {
        return date;
    }
}
