/*
 * Holds one movie's fields as plain strings. There is no constructor beyond the default, so
 * whoever reads the reply fills it field by field through the setters, and nothing is checked or
 * converted on the way in or out.
 */
package com.nortarel.app.Model;

/**
 * One movie of the movie list (getMovies), as MovieListActivity reads it from the reply.
 * filePath is the address the player streams.
 */
public class Content {
    private String id;
    private String name;
    private String images;
    /**
     * Text as the reply gives it, not a number, so any comparison with free storage or a byte
     * count must parse it first.
     */
    private String filesize;
    private String view;
    private String released;
    /**
     * Also kept as text, in whatever form the reply uses; this class never converts it.
     */
    private String duration;
    private String type;
    private String filePath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setReleased(String released) {
        this.released = released;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
