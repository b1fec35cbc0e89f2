import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.URL;

/**
 * Runnable that loads one level's preview image and copies its pixels into a caller-owned array.
 */
final class ImageFrameLoader
implements Runnable {
    private final int[] pixels;
    private final int levelId;
    private PS2 applet;

    ImageFrameLoader(PS2 applet, int levelId, int[] target) {
        this.applet = applet;
        this.levelId = levelId;
        this.pixels = target;
    }

    @Override
    public final void run() {
        PixelGrabber pixelGrabber;
        Image image;
        int[] grabbed;
        try {
            // The level id picks a folder and a file name: level 12345 loads "12/345.png"
            // after the applet's URL prefix and suffix.
            image = Toolkit.getDefaultToolkit().getImage(new URL(this.applet.urlPrefix + this.applet.urlSuffix + this.levelId / 1000 + "/" + this.levelId % 1000 + ".png"));
            MediaTracker mediaTracker = new MediaTracker(new TrackerComponent());
            mediaTracker.addImage(image, 0);
            mediaTracker.waitForAll();
            // Grabs a fixed 126x90 area; 126 * 90 = 11340 ints, the count copied below into the
            // target array.
            pixelGrabber = new PixelGrabber(image, 0, 0, 126, 90, true);
            try {
                pixelGrabber.grabPixels();
            }
            catch (InterruptedException interruptedException) {}
            // Null pixels leave the target array as it was.
            if ((grabbed = (int[])pixelGrabber.getPixels()) == null) {
                return;
            }
            System.arraycopy(grabbed, 0, this.pixels, 0, 11340);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
}
