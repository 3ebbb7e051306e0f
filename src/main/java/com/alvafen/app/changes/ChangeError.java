package com.alvafen.app.changes;

import com.google.gson.annotations.SerializedName;

/**
 * Why the server refused a pushed change, as it says in the body of the error answer, e.g.
 * {"error": "unknown device", "code": 404, "type": "device", "avid": 12}.
 */
public class ChangeError {

    @SerializedName("error")
    private String error;

    @SerializedName("code")
    private int code;

    @SerializedName("type")
    private String type;

    @SerializedName("avid")
    private long aviId;

    public ChangeError() {
    }

    public ChangeError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public long getAviId() {
        return aviId;
    }

    @Override
    public String toString() {
        return "ChangeError{" + code + " " + error + (type != null ? " " + type + "#" + aviId : "") + "}";
    }
}
