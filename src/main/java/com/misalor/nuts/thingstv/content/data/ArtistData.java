package com.misalor.nuts.thingstv.content.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Artist entry whose thumbnail is the album-art content URI for its album id.
 */
public class ArtistData extends MediaData {
    private String albumId;
    private Uri artistThumb;

    public ArtistData(String uri, String id) {
        super(uri);
        albumId = id;
        artistThumb = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(albumId));
    }

    /**
     * Recomputes the thumbnail so it always matches the album id.
     */
    public void setAlbumId(String id) {
        albumId = id;
        artistThumb = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), Long.parseLong(albumId));
    }

    public String getAlbumId() {
        return albumId;
    }

    public Uri getArtistThumb() {
        return artistThumb;
    }
}
