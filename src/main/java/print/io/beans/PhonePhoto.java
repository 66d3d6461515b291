package print.io.beans;

/** A photo on the device, given by its file path (image and thumbnail are the same file). */
public class PhonePhoto extends ServicePhoto {
    private boolean forceSelected;

    public PhonePhoto(String path, int width, int height) {
        // The same path fills both URLs, so the thumbnail and the full image are one file.
        this.imageUrl = path;
        this.thumbnailUrl = path;
        this.width = width;
        this.height = height;
    }

    public boolean isForceSelected() {
        return forceSelected;
    }

    public void setForceSelected(boolean forceSelected) {
        this.forceSelected = forceSelected;
    }
}
