import java.awt.TextField;

/**
 * The game applet.
 */
public class PS2 extends GameApplet {
    TextField firstField;
    TextField secondField;
    String urlPrefix;
    String urlSuffix;
    int levelSet;
    LevelLoader levelLoader;
    final String[] levelNames = new String[10];
    final String[] levelAuthors = new String[10];
    final String[] levelNotes = new String[10];
    final long[] levelTimes = new long[10];
    final Bitmap[] levelBitmaps = new Bitmap[10];
    final int[] levelCounts = new int[10];
    int levelCount;

    public PS2() {
    }

    final void fillLevelPixels(int levelId, int[] pixels) {
        new ImageFrameLoader(this, levelId, pixels).run();
    }
}
