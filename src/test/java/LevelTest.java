/*
 * Drives the game with synthetic mouse events against a level server that runs as a separate
 * process on a free local port and keeps its levels in a fresh temporary folder, so each test
 * starts with no shared levels. setUp waits until the server accepts connections before opening
 * the game at its URL. tearDown closes the game, its window and the server process. The helpers
 * turn positions into move, press, drag and release events with a pause after each, and await
 * polls a condition before asserting it.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LevelTest {
    private Process server;
    private String base;
    private PS2 game;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and the socket is closed before the
        // server starts so the child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File folder = Files.createTempDirectory("levels").toFile();
        // Runs the server source file with the same Java runtime as the tests; the relative path
        // depends on the working directory, and inheritIO sends the server's output to the test
        // console.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LevelServer.java", String.valueOf(port), folder.getPath()).inheritIO().start();
        // Tries to connect every 100 ms, stops at the first success, and rethrows the connection
        // error after the 101st failure, about ten seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        base = "http://localhost:" + port + "/";
        game = AppletFrame.open(new URL(base));
        // A fixed pause before the first event; nothing else checks that the game is ready.
        Thread.sleep(300);
    }

    @After
    public void tearDown() {
        // The cast requires the game's parent to be a Window, which is disposed after the game is
        // destroyed.
        game.destroy();
        ((Window) game.getParent()).dispose();
        server.destroy();
    }

    private void mouse(int id, int x, int y) throws InterruptedException {
        // Button 1 is reported as held only for press and drag, while move and release carry no
        // modifier.
        int mask = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        // Sent straight to the game component, so no real pointer or focus is needed; the click
        // count is always 1.
        game.dispatchEvent(new MouseEvent(game, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
        Thread.sleep(150);
    }

    private void click(int x, int y) throws InterruptedException {
        mouse(MouseEvent.MOUSE_MOVED, x, y);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    /**
     * Clicks at x 530 and height kindY, then drags from x0 to x1 at height y in one drag event, so
     * the game sees only the two end points.
     */
    private void stroke(int kindY, int x0, int x1, int y) throws InterruptedException {
        click(530, kindY);
        mouse(MouseEvent.MOUSE_MOVED, x0, y);
        mouse(MouseEvent.MOUSE_PRESSED, x0, y);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, then asserts once more so a timeout fails the
        // test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sharedFieldIsListedAndOpensAgain() throws Exception {
        click(530, 336);
        stroke(29, 60, 200, 300);
        stroke(125, 60, 160, 100);
        stroke(109, 300, 400, 100);
        game.titleField.setText("Lava lake");
        game.authorField.setText("Tester");
        GroupFactory shared = game.world;
        int count = shared.cellCount;
        // Copies only the first count references, not the Cell objects, for comparison with the
        // reopened level.
        Cell[] cells = Arrays.copyOf(shared.cells, count);
        assertEquals(1, shared.groupCount);
        int groupSize = shared.groups[0].size;
        click(320, 377);
        await(() -> game.levelCount == 1);
        // Waits for the pixel at row 370, column 284 to reach the given colour, with the alpha
        // byte masked off.
        await(() -> (game.screenPixels[370 * PS2.APPLET_WIDTH + 284] & 0xFFFFFF) == 0x405060);
        assertEquals("Lava lake", game.levelNames[0]);
        assertEquals("Tester", game.levelAuthors[0]);
        // Element 90 / 4 * 126 + 100 / 4 = 22 * 126 + 25 = 2797 of the stored preview must differ
        // from the given value.
        assertNotEquals(0x80101010, game.levelBitmaps[0].pixels[90 / 4 * 126 + 100 / 4]);
        click(60, 60);
        // Compared by reference: opening the listed level must install a new world object.
        await(() -> game.world != shared);
        GroupFactory opened = game.world;
        assertEquals(count, opened.cellCount);
        for (int i = 0; i < count; i++) {
            assertEquals(cells[i].kind, opened.cells[i].kind);
            // Positions are compared within 0.01 after the round trip through the server.
            assertEquals(cells[i].posX, opened.cells[i].posX, 0.01f);
            assertEquals(cells[i].posY, opened.cells[i].posY, 0.01f);
            // Only whether a body exists is compared, not its state.
            assertEquals(cells[i].body == null, opened.cells[i].body == null);
        }
        assertEquals(1, opened.groupCount);
        assertEquals(groupSize, opened.groups[0].size);
    }

    @Test
    public void galleryPageShowsNineLevelsAndNextStartsWithTheTenth() throws Exception {
        // Each of the 126 * 90 = 11340 pixels is the big-endian bytes FF FF 00 00, ARGB
        // 0xFFFF0000, followed by 12 zero bytes of level data.
        byte[] body = new byte[126 * 90 * 4 + 12];
        for (int n = 0; n < 126 * 90; n++) {
            body[4 * n] = (byte) 0xFF;
            body[4 * n + 1] = (byte) 0xFF;
        }
        for (int n = 0; n < 10; n++) {
            // Posts ten levels straight to the server with titles t0 to t9 and no author; reading
            // each response finishes one request before the next is sent.
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "levels/?title=t" + n).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            connection.getInputStream().readAllBytes();
        }
        click(320, 403);
        await(() -> game.levelCount == 10);
        Thread.sleep(300);
        // Row 217: column 448 (3 * 128 + 64) must be red and column 576 (4 * 128 + 64) must not;
        // the width 640 is written out here, so it must match PS2.APPLET_WIDTH.
        assertEquals(0xFF0000, game.screenPixels[(170 + 47) * 640 + 3 * 128 + 64] & 0xFFFFFF);
        assertNotEquals(0xFF0000, game.screenPixels[(170 + 47) * 640 + 4 * 128 + 64] & 0xFFFFFF);
        click(586, 349);
        // Levels are listed newest first, so the first set starts with t9 and the next set holds
        // only t0, the tenth.
        await(() -> game.levelSet == 1 && game.levelCount == 1);
        assertEquals("t0", game.levelNames[0]);
    }
}
