/*
 * Holds one entry of a directory listing, filled through setters by whatever parses the listing.
 * RecycleAdapter1 reads only the filename, the icon URL and the video URL.
 */
package com.garsavel.youer.entity;

/**
 * 专区目录中的一项（menu.json 的一条记录）
 */
public class SpecialDir {
    private String filename;
    private boolean isfile;
    private String etag;
    private int filesize;
    private String videoUrl;
    /**
     * May be null; RecycleAdapter1 then keeps its default icon and makes no request.
     */
    private String iconUrl;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIsfile(boolean isfile) {
        this.isfile = isfile;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
