/*
 * Loads PNG images from the application's resources, adding ".png" to the path, and returns null
 * after printing a message when loading fails.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public Image load(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            System.out.println(path + ".png not exist!");
            return null;
        }
    }

    public Image loadImage(String name) {
        return this.load("/images/" + name);
    }
}
