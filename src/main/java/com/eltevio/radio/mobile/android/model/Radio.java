/*
 * A station with an immutable number, name, stream URL and logo, plus a position and a favorite
 * flag that the list merge and the adapter change in place. Identity is the number alone, which is
 * how downloaded, stored and displayed copies of one station are matched.
 */
package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;

/**
 * A radio station. Two radios are the same station when they have the same number.
 */
public class Radio implements Serializable {

    private static final long serialVersionUID = 1L;

    private int number;
    private String name;
    private String streamUrl;
    private String logo;
    private int position;
    private boolean favorite;

    public Radio(int number, String name, String streamUrl, String logo, int position, boolean favorite) {
        this.number = number;
        this.name = name;
        this.streamUrl = streamUrl;
        this.logo = logo;
        this.position = position;
        this.favorite = favorite;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getLogo() {
        return logo;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        // Only the number counts, so indexOf and contains find a station even when its name, URL,
        // position or favorite differ. A null or non-Radio argument gives false.
        return o instanceof Radio && ((Radio) o).number == number;
    }

    @Override
    public int hashCode() {
        // The hash is the number, which keeps it consistent with equals.
        return number;
    }

    @Override
    public String toString() {
        // Spinner adapters use this text as the row label.
        return name;
    }
}
