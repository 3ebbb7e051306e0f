package com.alvafen.domain;

import com.alvafen.persistence.FirmwareManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A firmware image of a product, for one of its microcontrollers (0 is the main one). Versions are
 * dotted numbers ("1.13.0") compared part by part.
 */
public class Firmware implements Serializable {

    @Expose
    private int id;
    @Expose
    private String version;
    @Expose
    @SerializedName("microcontroller_id")
    private int microcontrollerId;
    @Expose
    @SerializedName("main")
    private Boolean main;

    private transient Product product;

    public Firmware() {
    }

    /**
     * True when candidate is a higher version than current: "1.14.0" is newer than "1.13.100",
     * and "1.13.1" newer than "1.13". A null or empty current counts as oldest; a null or empty
     * candidate is never newer. Parts that are not numbers count as 0.
     */
    public static boolean isCandidateVersionNewer(String candidate, String current) {
        if (candidate == null || candidate.trim().isEmpty()) {
            return false;
        }
        if (current == null || current.trim().isEmpty()) {
            return true;
        }
        String[] candidateParts = candidate.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        int length = Math.max(candidateParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            long candidatePart = i < candidateParts.length ? parsePart(candidateParts[i]) : 0;
            long currentPart = i < currentParts.length ? parsePart(currentParts[i]) : 0;
            if (candidatePart != currentPart) {
                return candidatePart > currentPart;
            }
        }
        return false;
    }

    private static long parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.trim().toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            } else {
                break;
            }
        }
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public int getMicrocontrollerId() {
        return microcontrollerId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * The main firmware is the one flagged so by the server or, without the flag, the one of
     * microcontroller 0.
     */
    public boolean isMainFirmware() {
        return main != null ? main : microcontrollerId == 0;
    }

    /**
     * True when this firmware's image has already been downloaded.
     */
    public boolean isAvailable() {
        return FirmwareManager.isAvailableFirmware(this);
    }

    public boolean isNewerThanVersion(String currentVersion) {
        return isCandidateVersionNewer(version, currentVersion);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Firmware)) return false;
        Firmware firmware = (Firmware) o;
        return id == firmware.id && microcontrollerId == firmware.microcontrollerId
                && (version == null ? firmware.version == null : version.equals(firmware.version));
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + microcontrollerId;
        return result;
    }

    @Override
    public String toString() {
        return "Firmware{id=" + id + ", version=" + version + ", microcontroller=" + microcontrollerId + '}';
    }
}
