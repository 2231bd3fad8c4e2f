/*
 * Holds a media file's path and display name, which AlbumAdapter reads for thumbnails, deletion
 * and the extras it sends to ViewImage.
 */
package lorberex.PhotoMotion;

public class ImageItem {

    private String path;
    private String name;
    private int index;

    public ImageItem(String path, String name) {
        super();
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
