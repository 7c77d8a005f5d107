/*
 * Holds a song's title, artist, file path and album-art string, set once, plus a checked flag that
 * marks the song for playing; that flag is the only field that changes after construction.
 */
package com.dalriza.zevo;

/**
 * One song of the phone's media library, checked when it is to be played.
 */
public class Music {
    private final String title;
    private final String artist;
    private final String path;
    private final String albumArt;
    /**
     * Starts false, so a new song is not marked until its row is checked.
     */
    private boolean checked = false;

    public Music(String title, String artist, String path, String albumArt) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.albumArt = albumArt;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
