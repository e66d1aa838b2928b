package com.misalor.nuts.thingstv.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.content.data.ArtistData;
import com.misalor.nuts.thingstv.content.data.AudioData;
import com.misalor.nuts.thingstv.content.data.FolderData;
import com.misalor.nuts.thingstv.content.data.ImageData;
import com.misalor.nuts.thingstv.content.data.VideoData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the phone's images, videos and music from the media store. The folder and artist lists
 * start with an entry that stands for all items (the adapters treat position 0 that way); a folder
 * is a media-store bucket, named by its display name and shown by its newest item.
 */
public class MobileContentsUtils {
    private static MobileContentsUtils sInstance;

    public static synchronized MobileContentsUtils getInstance() {
        if (sInstance == null) {
            sInstance = new MobileContentsUtils();
        }
        return sInstance;
    }

    public ArrayList<FolderData> getMobileImageFolders(Context context) {
        return getFolders(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, R.string.tv_mobile_content_all_images);
    }

    public ArrayList<ImageData> getMobileImages(Context context) {
        // A null folder selects every image.
        return getMobileImagesFromFolder(context, null);
    }

    public ArrayList<ImageData> getMobileImagesFromFolder(Context context, String folder) {
        ArrayList<ImageData> images = new ArrayList<>();
        try (Cursor cursor = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder)) {
            // The resolver may return null; the list is then empty.
            while (cursor != null && cursor.moveToNext()) {
                images.add(new ImageData(itemUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor)));
            }
        }
        return images;
    }

    public ArrayList<FolderData> getMobileVideoFolders(Context context) {
        return getFolders(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, R.string.tv_mobile_content_all_videos);
    }

    public ArrayList<VideoData> getMobileVideos(Context context) {
        return getMobileVideosFromFolder(context, null);
    }

    public ArrayList<VideoData> getMobileVideosFromFolder(Context context, String folder) {
        ArrayList<VideoData> videos = new ArrayList<>();
        try (Cursor cursor = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, folder)) {
            while (cursor != null && cursor.moveToNext()) {
                // The media store gives duration in milliseconds, kept as text, e.g. 183000
                // becomes "183000".
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                videos.add(new VideoData(itemUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor), String.valueOf(duration)));
            }
        }
        return videos;
    }

    public ArrayList<ArtistData> getMobileAudioArtists(Context context) {
        LinkedHashMap<String, String> artists = new LinkedHashMap<>();
        // The album of the newest track of any artist stands for the all-music entry.
        String firstAlbum = null;
        try (Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                if (firstAlbum == null) {
                    firstAlbum = albumId;
                }
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // Tracks with no artist are skipped. Each artist's first row, its newest track,
                // gives the album, and artists keep the order of their newest track.
                if (artist != null && !artists.containsKey(artist)) {
                    artists.put(artist, albumId);
                }
            }
        }
        ArrayList<ArtistData> result = new ArrayList<>();
        // With no tracks at all, the all-music entry gets album id "0".
        result.add(new ArtistData(context.getString(R.string.tv_mobile_content_all_music), firstAlbum != null ? firstAlbum : "0"));
        for (String artist : artists.keySet()) {
            result.add(new ArtistData(artist, artists.get(artist)));
        }
        return result;
    }

    public ArrayList<AudioData> getMobileAudios(Context context) {
        return getMobileAudiosByArtist(context, null);
    }

    public ArrayList<AudioData> getMobileAudiosByArtist(Context context, String artist) {
        ArrayList<AudioData> audios = new ArrayList<>();
        try (Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.ARTIST, artist)) {
            while (cursor != null && cursor.moveToNext()) {
                audios.add(new AudioData(itemUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))));
            }
        }
        return audios;
    }

    /** The whole collection, or only the rows whose column equals value; newest first. */
    private Cursor query(Context context, Uri collection, String column, String value) {
        // A null value selects every row. A value is bound as an argument, not put into the SQL
        // text.
        String selection = value == null ? null : column + " = ?";
        String[] args = value == null ? null : new String[] {value};
        // The null projection returns all columns, which the callers read by name.
        return context.getContentResolver().query(collection, null, selection, args,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    private String itemUri(Uri collection, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        // For example, id 42 gives the collection URI followed by "/42".
        return Uri.withAppendedPath(collection, String.valueOf(id)).toString();
    }

    private ArrayList<FolderData> getFolders(Context context, Uri collection, String bucketColumn, int allTitle) {
        ArrayList<FolderData> folders = new ArrayList<>();
        LinkedHashMap<String, String> buckets = new LinkedHashMap<>();
        String newest = null;
        try (Cursor cursor = query(context, collection, bucketColumn, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String uri = itemUri(collection, cursor);
                // Rows come newest first, so the first row is the newest item overall. Likewise
                // the first row of each bucket is that bucket's newest item.
                if (newest == null) {
                    newest = uri;
                }
                String bucket = cursor.getString(cursor.getColumnIndexOrThrow(bucketColumn));
                // Items with no bucket name count only in the all-items entry.
                if (bucket != null && !buckets.containsKey(bucket)) {
                    buckets.put(bucket, uri);
                }
            }
        }
        // Entry 0 stands for all items and is added even when nothing is found, with a null cover
        // then. Buckets are numbered from 1 in the order of their newest item.
        folders.add(new FolderData(0, context.getString(allTitle), newest));
        int id = 1;
        for (String bucket : buckets.keySet()) {
            folders.add(new FolderData(id++, bucket, buckets.get(bucket)));
        }
        return folders;
    }
}
