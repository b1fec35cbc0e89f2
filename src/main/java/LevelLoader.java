/*
 * Fetches up to ten levels from a URL built from the owner's prefix, suffix and levelSet * 9,
 * reading at most twenty lines as pairs: a colon-separated title, author, note and time line, then
 * a level id line. Each pair gets a 126 by 90 preview filled by the owner, then its fields go into
 * the owner's arrays at index k and levelCount becomes k + 1, so entries appear one at a time. It
 * stops at the first missing pair or once the owner's levelLoader is no longer this object; any
 * exception is printed and ends the run.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

final class LevelLoader implements Runnable {
    private PS2 owner;

    LevelLoader(PS2 ps) {
        owner = ps;
    }

    @Override
    public final void run() {
        try {
            String lines[] = new String[20];
            URL url = new URL(owner.urlPrefix + owner.urlSuffix + owner.levelSet * 9);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String temp;
            try {
                for (int i = 0; i < 20 && (temp = in.readLine()) != null; i++)
                    lines[i] = temp;
            } finally {
                in.close();
            }
            for (int k = 0; k < 10; k++) {
                if (lines[k << 1] == null)
                    return;
                String[] parts = lines[k << 1].split(":");
                String title   = parts[0];
				String author  = parts[1];
				String note    = parts[2];
				long   time    = Long.parseLong(parts[3]);
                int levelId    = Integer.parseInt(lines[(k << 1) + 1]);
                int pixels[] = new int[11340];
                for (int n = 0; n < 11340; n++)
					pixels[n] = 0x80101010;
                Bitmap bitmap = new Bitmap(pixels, 126, 90);
                owner.fillLevelPixels(levelId, pixels);
                if (owner.levelLoader != this)
                    return;
                owner.levelNames[k]  = title;
                owner.levelAuthors[k]  = author;
                owner.levelNotes[k]  = note;
                owner.levelTimes[k]  = time;
                owner.levelBitmaps[k]  = bitmap;
                owner.levelIds[k]  = levelId;
                owner.levelCount     = k + 1;
            }
        } catch (Exception t) {
            t.printStackTrace();
        }
    }
}
