package com.misalor.nuts.thingstv.content.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Immutable audio entry; the album art URI is derived once from albumId.
 */
public class AudioData extends MediaData {
    private final String album;
    private final String albumId;
    private final Uri albumArt;
    private final String artist;
    private final String title;

    public AudioData(String uri, String album, String albumId, String artist, String title) {
        super(uri);
        this.album = album;
        this.albumId = albumId;
        this.artist = artist;
        this.title = title;

        // albumId must be a numeric string, otherwise construction fails with
        // NumberFormatException.
        albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(this.albumId));
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumId() { return albumId; }

    public Uri getAlbumArt() {
        return albumArt;
    }

    public String getTitle() {
        return title;
    }
}
