package com.misalor.nuts.thingstv.content.data;

/**
 * Folder entry; the id is fixed but the thumbnail path can be replaced once it is known.
 */
public class FolderData extends MediaData {
    private final int id;
    private String thumb;

    public FolderData(int id, String uri, String thumb) {
        super(uri);
        this.id = id;
        this.thumb = thumb;
    }

    public int getId() { return this.id; }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
    public String getThumb() { return this.thumb; }
}
