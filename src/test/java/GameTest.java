/*
 * Drives a real PS2 window through AppletFrame with synthetic mouse events, then checks screen
 * pixels and world state. Every test gets a fresh window, and the tests rely on sleeps so that the
 * frame loop can pick up each event and render before the next check.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest {
    private PS2 game;

    @Before
    public void setUp() throws Exception {
        // The sleep gives the loop time to draw its first frames.
        game = AppletFrame.open(new URL("http://localhost:1/"));
        Thread.sleep(300);
    }

    @After
    public void tearDown() {
        game.destroy();
        ((Window) game.getParent()).dispose();
    }

    private void mouse(int id, int button, int x, int y) throws InterruptedException {
        // The modifier mask matches the button, so press and drag events report the button as
        // held.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
                : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
        game.dispatchEvent(new MouseEvent(game, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
        Thread.sleep(150);
    }

    /**
     * The pointer moves to x0 first, then the button presses, drags along the row to x1, and
     * releases.
     */
    private void stroke(int button, int x0, int x1, int y) throws InterruptedException {
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, x0, y);
        mouse(MouseEvent.MOUSE_PRESSED, button, x0, y);
        mouse(MouseEvent.MOUSE_DRAGGED, button, x1, y);
        mouse(MouseEvent.MOUSE_RELEASED, button, x1, y);
    }

    @Test
    public void loopRendersFieldAndControls() {
        // Pixel (250, 180) shows the field's background colour, and the right panel must hold over
        // 100 white text pixels.
        assertEquals(0x101820, game.screenPixels[180 * PS2.APPLET_WIDTH + 250] & 0xFFFFFF);
        int white = 0;
        for (int y = 0; y < 360; y++)
            for (int x = 504; x < PS2.APPLET_WIDTH; x++)
                if ((game.screenPixels[y * PS2.APPLET_WIDTH + x] & 0xFFFFFF) == 0xFFFFFF) white++;
        assertTrue(white > 100);
    }

    @Test
    public void leftButtonDrawsSelectedKindAndRightButtonErases() throws Exception {
        // Kind buttons stand 16 pixels apart from y 4, so y 29 falls on kind 1, the wall button.
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 530, 29);
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 530, 29);
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 530, 29);
        stroke(MouseEvent.BUTTON1, 100, 200, 100);
        int count = game.world.cellCount;
        assertTrue(count > 10);
        for (int i = 0; i < count; i++) assertEquals(1, game.world.cells[i].kind);
        // The erase stroke runs 10 pixels past each end, so it reaches every cell the draw stroke
        // made.
        stroke(MouseEvent.BUTTON3, 90, 210, 100);
        assertEquals(0, game.world.cellCount);
    }

    @Test
    public void wallsCheckboxTurnsWallsOff() throws Exception {
        assertTrue(game.world.walls);
        // y 320 falls in the walls checkbox, which starts at 312.
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 530, 320);
        mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 530, 320);
        mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 530, 320);
        assertFalse(game.world.walls);
    }

    @Test
    public void buttonHighlightsUnderPointer() throws Exception {
        // Pixel (284, 370) lies inside the share button at (280, 366), and its colour changes when
        // the pointer is over it.
        int pixel = 370 * PS2.APPLET_WIDTH + 284;
        assertEquals(0x405060, game.screenPixels[pixel] & 0xFFFFFF);
        mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 284, 370);
        assertEquals(0x607890, game.screenPixels[pixel] & 0xFFFFFF);
    }

    @Test
    public void spriteClippedAtTopSkipsSourceRowsPastItsStart() {
        Bitmap source = new Bitmap(new int[] {-1, 0xFF000001, 0xFF000002, 0xFF000003}, 1, 4);
        Bitmap target = new Bitmap(new int[2], 1, 2);
        // The sprite starts at source row 1 and is placed one row above the target, so that row
        // falls off the top and the target gets rows 2 and 3; row 0 never appears.
        source.drawSprite(0, 1, 1, 4, 0, -1, -1, target, 0);
        assertArrayEquals(new int[] {0xFF000002, 0xFF000003}, target.pixels);
    }
}
