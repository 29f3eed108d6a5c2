/*
 * Plain public fields with no logic or validation, read and written directly.
 */
package com.appyet.entity.mediastore;

/** A row of the local media list: a folder header (type 0) or an audio or video file (type 1). */
public class MediaStoreItem {
    public int type;
    public String name;
    /** Milliseconds. */
    public long duration;
    public String path;
    public String artworkUrl;
}
