package print.io.beans;

/**
 * Common part of the photo beans of the photo sources: the image, its thumbnail and size, and the
 * selection state of the picker grid.
 */
public class ServicePhoto {
    /**
     * Filled in by the subclasses for each photo source; the selection fields below belong to the
     * picker grid.
     */
    protected String imageUrl;
    protected String thumbnailUrl;
    protected int width;
    protected int height;
    private boolean selected;
    /**
     * Stays 0 until setIndexOfPhoto is called.
     */
    private int indexOfPhoto;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getIndexOfPhoto() {
        return indexOfPhoto;
    }

    public void setIndexOfPhoto(int indexOfPhoto) {
        this.indexOfPhoto = indexOfPhoto;
    }
}
