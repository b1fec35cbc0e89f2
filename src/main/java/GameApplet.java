/*
 * Runs an applet game loop on its own thread. init loads assets once and starts run, which each
 * frame shifts the mouse, button and key snapshots, calls the updateInput, updateLogic and
 * renderFrame hooks, copies the back buffer to the screen and sleeps to hold targetFrameRate. The
 * AWT listener methods write the live input fields, and the loop copies them into prev and older
 * fields so the hooks see a stable two-frame history. It also provides image loading, clamping
 * helpers, a xorshift-style random generator and a masked value stack. Mismatches on that stack,
 * like a failed document-base comparison, raise pixelCount, the number of pixels copied each
 * frame.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

class GameApplet
        extends Applet
        implements KeyListener, MouseListener, MouseMotionListener, Runnable {

    private final MediaTracker tracker;
    private final byte[] siteBytes = {104, 116, 116, 112, 58, 47, 47, 101, 108, 45, 101, 109, 101, 110, 116, 46, 99, 111, 109, 47};
    /**
     * Absolute difference at the first mismatched byte of the document-base comparison; zero when
     * the bytes match or the check is skipped.
     */
    private int checksum;
    /**
     * volatile so that a destroy call on another thread ends the loop.
     */
    private volatile boolean running;
    private final boolean[] keysDown;
    // masked value stack and RNG state
    private final int[] valueStack;
    /**
     * Each value is stored XORed with the mask at the same index; popMasked undoes this.
     */
    private final int[] maskStack;
    private int stackTop;
    private int rngState1;
    private int rngState2;
    private int rngState3;
    private int rngState4;
    BufferedImage frameImage;
    int[] screenPixels;
    int[] backBuffer;
    int pixelCount;
    int initState;
    boolean domainCheck;
    int olderMouseX;
    Bitmap canvas;
    int olderMouseY;
    private int mouseX;
    private int mouseY;
    int prevMouseX;
    int prevMouseY;
    int targetFrameRate;
    private int frameCount;
    boolean prevLeftDown;
    boolean leftDown;
    boolean olderLeftDown;
    boolean prevRightDown;
    boolean rightDown;
    final boolean[] olderKeys;
    final boolean[] prevKeys;
    int tickCount;
    int hitCount;

    GameApplet() {
        tracker = new MediaTracker(new ComponentHost());
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        setFocusable(true);
        // Two 16-bit draws form the seed. The second word is its complement and the third swaps
        // halves, while rngState4 starts at 0.
        int v1 = (int) (Math.random() * 65536.0);
        int v2 = (int) (Math.random() * 65536.0);
        rngState1 = (v1 << 16) | v2;
        rngState2 = ~rngState1;
        rngState3 = (rngState2 << 16) | (rngState1 >>> 16);
        olderKeys = new boolean[256];
        prevKeys = new boolean[256];
        keysDown = new boolean[256];
        valueStack = new int[1024];
        maskStack = new int[1024];
        // Fills every mask slot before any push, advancing the generator 1024 times.
        for (int i = 0; i < 1024; i++) {
            maskStack[i] = nextRandomRaw();
        }
    }

    @Override
    public void init() {
        // initState goes to 1 and then 2 here, and to 3 in run, so each of these bodies runs once.
        if (initState != 0)
            return;
        initState = 1;
        System.out.println("Copyright (C) 2013 EXAMPLE-STUDIO devname");
        loadAssets();
        // Read after loadAssets, so a subclass may turn it on there.
        if (domainCheck) {
            String doc = getDocumentBase().toExternalForm();
            byte[] docBytes = doc.getBytes();
            int len = siteBytes.length;
            int i = 0;
            int diff = 0;
            // Stops at the first differing byte and leaves its XOR in diff; matching leading bytes
            // leave 0.
            while (diff == 0 && i < len)
                diff = siteBytes[i] ^ docBytes[i++];
            // Absolute value without a branch: diff -3 gives (-3 ^ -1) - (-1) = 2 + 1 = 3.
            checksum = (diff ^ diff >> 31) - (diff >> 31);
        }
        initState = 2;
        running = true;
        new Thread(this).start();
    }

    // Utility helpers
    final Bitmap loadBitmap(String name) {
        // Blocks until every image tracked under id 0 has loaded; an interrupt is ignored and the
        // size is read as it stands.
        Image img = Toolkit.getDefaultToolkit().createImage(getClass().getResource(name));
        tracker.addImage(img, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) { /* ignore */
        }
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // forceRGB true yields int pixels in the default ARGB model, which the int[] cast below
        // relies on.
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) { /* ignore */
        }
        int[] pixels = (int[]) grabber.getPixels();
        return new Bitmap(pixels, w, h);
    }

    static float clampUnit(float v) {
        if (v > 1F)
            return 1F;
        return v < 0F ? 0F : v;
    }

    /**
     * Limits v to 0..max, checking max first.
     */
    static int clamp(int v, int max) {
        if (v > max)
            return max;
        return v < 0 ? 0 : v;
    }

    static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    static float pow(float base, float exp) {
        return (float) Math.pow(base, exp);
    }

    // RNG and stack helpers
    private int nextRandom() {
        // One xorshift step over four words. The result drops the sign bit, so it lies in
        // 0..2147483647.
        int a = rngState1 ^ rngState1 << 11;
        rngState1 = rngState2;
        rngState2 = rngState3;
        rngState3 = rngState4;
        rngState4 = rngState4 ^ rngState4 >> 19 ^ a ^ a >> 8;
        return rngState4 & 2147483647;
    }

    /**
     * The same step as nextRandom, but it returns all 32 bits, sign included.
     */
    final int nextRandomRaw() {
        int a = rngState1 ^ rngState1 << 11;
        rngState1 = rngState2;
        rngState2 = rngState3;
        rngState3 = rngState4;
        return rngState4 = rngState4 ^ rngState4 >> 19 ^ a ^ a >> 8;
    }

    final float nextFloat() {
        // Divides by about 2^31, giving a value from 0 up to about 1.
        return nextRandom() / 2.14748365E9F;
    }

    final float nextFloatUpTo(float max) {
        return nextRandom() / 2.14748365E9F * max;
    }

    final float nextFloatBetween(float min, float max) {
        // Scales into min..max: with min 2, max 6 and a draw of 0.25 this gives 3.
        return nextRandom() / 2.14748365E9F * (max - min) + min;
    }

    final int pushMasked(int value) {
        // About one push in 16 replaces the slot's mask first.
        if ((nextRandomRaw() & 15) == 0) {
            maskStack[stackTop] = nextRandomRaw();
        }
        valueStack[stackTop] = value ^ maskStack[stackTop];
        // The returned mask is the key popMasked expects: pushMasked(5) returns m, and
        // popMasked(m) then gives 5 and adds 0 to pixelCount.
        return maskStack[stackTop++];
    }

    final int popMasked(int keyValue) {
        // A key other than the stored mask adds the absolute value of key XOR mask to pixelCount;
        // the value is returned either way.
        keyValue = keyValue ^ maskStack[--stackTop];
        pixelCount += (keyValue ^ keyValue >> 31) - (keyValue >> 31);
        return maskStack[stackTop] ^ valueStack[stackTop];
    }

    void loadAssets() {
        // placeholder for sub-class overrides
    }

    void renderFrame() {
        // placeholder for sub-class overrides
    }

    void updateLogic() {
        // placeholder for sub-class overrides
    }

    void updateInput() {
        // placeholder for sub-class overrides
    }

    /**
     * Skips the default background clear and paints straight away.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        if (frameImage != null)
            g.drawImage(frameImage, 0, 0, null);

    }

    @Override
    public void destroy() {
        // The loop checks running at the top of each pass, so it stops after the frame in
        // progress.
        if (running)
            running = false;
    }

    @Override
    public void run() {
        // Runs only after init has finished, and only once.
        if (initState != 2)
            return;
        initState = 3;
        // A failed document-base comparison raises pixelCount here, before the first frame.
        pixelCount += checksum;
        long sleepError = 0L;
        // Times are kept in milliseconds shifted left 16 (ms * 65536). For targetFrameRate 60, a
        // frame is 65536000 / 60 = 1092266, about 16.7 ms. A zero rate throws.
        long frameTime = 65536000 / targetFrameRate;
        // All times from here on are shifted left by 16, like frameTime.
        long lastTick = System.currentTimeMillis() << 16;
        renderFrame();
        while (running) {
            // lastTick was taken right after the previous sleep, so each frame's work is measured
            // from that point.
            long frameStart = lastTick;
            // Older copies are taken before prev is overwritten; the other order would make both
            // equal. The right button keeps no older copy.
            olderMouseX = prevMouseX;
            prevMouseX = mouseX;
            olderMouseY = prevMouseY;
            prevMouseY = mouseY;
            olderLeftDown = prevLeftDown;
            prevLeftDown = leftDown;
            prevRightDown = rightDown;
            for (int key = 0; key < 256; key++) {
                olderKeys[key] = prevKeys[key];
                prevKeys[key] = keysDown[key];
            }
            updateInput();
            updateLogic();
            renderFrame();
            frameCount++;
            Graphics g = getGraphics();
            if (g != null) {
                // Copies pixelCount ints from the back buffer into the screen pixel array, then
                // draws frameImage.
                System.arraycopy(backBuffer, 0, screenPixels, 0, pixelCount);
                g.drawImage(frameImage, 0, 0, null);
                Toolkit.getDefaultToolkit().sync();
                g.dispose();
            }
            long now = System.currentTimeMillis() << 16;
            // Subtracts last frame's oversleep. At 60 frames per second, work taking 5 ms (327680)
            // leaves 764586, which is slept as 11 ms after the shift.
            long sleepDuration = frameTime - (now - frameStart) - sleepError;
            // Always sleeps at least 131072 units, which is 2 ms.
            if (sleepDuration < 131072L)
                sleepDuration = 131072L;
            try {
                Thread.sleep(sleepDuration >> 16);
            } catch (InterruptedException e) { /* no-op */
            }
            lastTick = System.currentTimeMillis() << 16;
            // Time slept beyond the request, carried into the next frame's sleep.
            sleepError = lastTick - now - sleepDuration;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // no-op
    }

    @Override
    public void mousePressed(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                leftDown = true;
                return;
            // Falls through to default's return; buttons other than 1 and 3 are ignored.
            case MouseEvent.BUTTON3:
                rightDown = true;
            default:
                return;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                leftDown = false;
                return;
            case MouseEvent.BUTTON3:
                rightDown = false;
            default:
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // no-op
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // no-op
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // no-op
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        // Codes outside 0..255 are ignored, since the key arrays hold 256 entries.
        if (code >= 0 && code < 256) {
            keysDown[code] = true;
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        int code = e.getKeyCode();
        if (code >= 0 && code < 256) {
            keysDown[code] = false;
        }
    }
}
