/*
 * Runs the sandbox on GameApplet's frame loop. loadAssets builds the buffers, font, world and both
 * control sets; updateInput turns buttons and pen strokes into changes to the world; updateLogic
 * steps the world; renderFrame paints the field, the panels and, when open, the gallery. Sharing,
 * the level list and opening a level talk to the level server under the code base on their own
 * threads. They hand their results back through volatile fields, which the frame loop reads. An
 * opened level is built as a separate GroupFactory and swapped in at the start of the next
 * updateInput, so the loop never works on a half-read world.
 */
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The game applet: the 504 x 360 field at the top left, the cell kinds and switches to its right,
 * the pen size and the shared levels below it. The left button draws the selected kind, the right
 * button erases.
 */
public class PS2 extends GameApplet {
    /**
     * The 504 x 360 field leaves a 136-pixel column at the right and a 60-pixel strip below for
     * the controls.
     */
    static final int APPLET_WIDTH = 640;
    static final int APPLET_HEIGHT = 420;
    // The font sheet's glyphs, in the order they stand in font.png.
    private static final String CHARSET = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    // One word for what each kind does, in Cell.reset's order.
    private static final String[] KIND_NAMES = {
            "water", "wall", "oil", "lava", "steam", "glue", "drain", "wood", "mercury", "ice",
            "explosive", "metal", "tap", "gas", "coal", "acid", "stone", "liquid nitrogen",
            "nitrogen gas"};
    /**
     * Indexed by cell.kind, with one entry for each name in KIND_NAMES.
     */
    private static final int[] KIND_COLORS = {
            0xFF2850E0, 0xFF808080, 0xFF6A4A20, 0xFF802000, 0xFFB0B8C8, 0xFFD8D8A0, 0xFF503070,
            0xFF8A5A2A, 0xFFA8A8B8, 0xFFA0E0FF, 0xFFE02020, 0xFF5A6878, 0xFF4080A0, 0xFF70A040,
            0xFF303030, 0xFF60F020, 0xFF9A8A78, 0xFFD0F0FF, 0xFFE8F4FF};
    /**
     * Indexed by an effect's type, so types run from 0 to 7.
     */
    private static final int[] EFFECT_COLORS = {
            0xA0A0C0FF, 0xC0FF8020, 0x80E0E0E0, 0x80C0C0D0, 0xA0C0F0FF, 0xE0FFFF80, 0xA080FF60,
            0xE0C0FF40};
    /**
     * Control ids: all kind buttons share the radio group KINDS, and gallery entry k takes ENTRY +
     * k, that is 300 to 308.
     */
    private static final int KINDS = 1;
    private static final int WALLS = 100;
    private static final int GRAVITY = 101;
    private static final int FRICTION = 102;
    private static final int PEN_SIZE = 518;
    private static final int SHARE = 200;
    private static final int GALLERY = 201;
    private static final int PREVIOUS = 202;
    private static final int CLOSE = 203;
    private static final int NEXT = 204;
    private static final int ENTRY = 300;

    TextField titleField;
    TextField authorField;
    String urlPrefix;
    String urlSuffix;
    /**
     * The gallery page shown, counted from 0.
     */
    int levelSet;
    LevelLoader levelLoader;
    /**
     * Parallel arrays for one page, indexed by entry slot and filled by the LevelLoader thread.
     */
    final String[] levelNames = new String[10];
    final String[] levelAuthors = new String[10];
    final String[] levelNotes = new String[10];
    final long[] levelTimes = new long[10];
    final Bitmap[] levelBitmaps = new Bitmap[10];
    final int[] levelIds = new int[10];
    /**
     * Written by the loader thread and read by the frame loop. A value of 10 lets the next button
     * work.
     */
    volatile int levelCount;

    BitmapFont font;
    ControlManager controls;
    // The gallery's own controls, the only ones that work while it is open.
    ControlManager galleryControls;
    volatile boolean galleryOpen;
    GroupFactory world;
    // A level read off the frame loop, which takes the world's place at the next frame.
    private volatile GroupFactory openedWorld;
    // The group the mode-3 cells of the current stroke go into.
    private ParticleGroup strokeGroup;

    public PS2() {
    }

    /**
     * screenPixels is the int array behind frameImage, so writing to it changes the image without
     * a copy. The canvas draws into backBuffer.
     */
    @Override
    final void loadAssets() {
        backBuffer = new int[APPLET_WIDTH * APPLET_HEIGHT];
        canvas = new Bitmap(backBuffer, APPLET_WIDTH, APPLET_HEIGHT);
        frameImage = new BufferedImage(APPLET_WIDTH, APPLET_HEIGHT, BufferedImage.TYPE_INT_RGB);
        screenPixels = ((DataBufferInt) frameImage.getRaster().getDataBuffer()).getData();
        pixelCount = APPLET_WIDTH * APPLET_HEIGHT;
        targetFrameRate = 60;
        font = new BitmapFont(loadBitmap("font.png"), CHARSET);
        world = new GroupFactory(this);
        controls = new ControlManager(this);
        controls.font = font;
        // Buttons stand 16 pixels apart from y 4, so the last kind ends at 308, just above the
        // checkboxes at 312.
        for (int kind = 0; kind < KIND_NAMES.length; kind++)
            controls.addRadioButton(508, 4 + kind * 16, 128, 16, KIND_NAMES[kind], kind == 0, KINDS, kind);
        controls.addCheckbox(508, 312, 128, "walls", true, WALLS);
        controls.addCheckbox(508, 328, 128, "gravity", true, GRAVITY);
        controls.addCheckbox(508, 344, 128, "friction", true, FRICTION);
        Widget penSize = new Widget(controls, 4, 364, 117, 32, "pen size", 262, PEN_SIZE);
        // A slider value of 0.25 starts the pen radius at 3 + 0.25 * 27 = 9.75.
        penSize.scrollOffset = 25;
        penSize.sliderValue = 0.25f;
        controls.addControl(penSize);
        controls.addButton(280, 366, 90, 22, "share", SHARE);
        controls.addButton(280, 392, 90, 22, "gallery", GALLERY);
        galleryControls = new ControlManager(this);
        galleryControls.font = font;
        // A page holds nine levels; a tenth entry only tells that a next page follows.
        for (int k = 0; k < 9; k++)
            galleryControls.addButton(k % 5 * 128 + 1, k / 5 * 170 + 1, 126, 166, "", ENTRY + k);
        galleryControls.addButton(4, 340, 100, 18, "previous", PREVIOUS);
        galleryControls.addButton(270, 340, 100, 18, "close", CLOSE);
        galleryControls.addButton(536, 340, 100, 18, "next", NEXT);
        urlPrefix = getCodeBase().toString();
        urlSuffix = "levels/";
        // Without a layout manager, the AWT text fields keep the absolute bounds set below.
        setLayout(null);
        titleField = new TextField("my level");
        titleField.setBounds(130, 366, 140, 22);
        titleField.addMouseListener(new FirstFieldSelectListener(this));
        add(titleField);
        authorField = new TextField("anonymous");
        authorField.setBounds(130, 392, 140, 22);
        authorField.addMouseListener(new SecondFieldSelectListener(this));
        add(authorField);
    }

    @Override
    final void updateInput() {
        // The swap happens before any input is read, so the pen acts on the new world. The old
        // stroke group is dropped because it belongs to the old world.
        GroupFactory opened = openedWorld;
        if (opened != null) {
            openedWorld = null;
            world = opened;
            strokeGroup = null;
        }
        if (galleryOpen) {
            // The field's controls are not updated under the gallery, so none stays lit.
            controls.resetControlStates();
            galleryControls.updateControls();
            // The else chain lets only one of previous, next and close act in a frame. Previous
            // does nothing on page 0, and next needs a full page.
            if (galleryControls.getControlState(PREVIOUS) == 516 && levelSet > 0) {
                levelSet--;
                loadLevels();
            } else if (galleryControls.getControlState(NEXT) == 516 && levelCount == 10) {
                levelSet++;
                loadLevels();
            } else if (galleryControls.getControlState(CLOSE) == 516) {
                galleryOpen = false;
            }
            for (int k = 0; k < levelCount && k < 9; k++) {
                if (galleryControls.getControlState(ENTRY + k) == 516) {
                    // Only the request starts here; the world is replaced at a later frame.
                    openLevel(levelIds[k]);
                    galleryOpen = false;
                }
            }
            return;
        }
        controls.updateControls();
        if (controls.getControlState(SHARE) == 516) {
            share();
        } else if (controls.getControlState(GALLERY) == 516) {
            levelSet = 0;
            loadLevels();
            galleryOpen = true;
        }
        // The switches are copied every frame, so the checkboxes alone decide them.
        world.walls = controls.isControlToggled(WALLS);
        world.gravityOn = controls.isControlToggled(GRAVITY);
        world.friction = controls.isControlToggled(FRICTION);
        // Letting go of the left button, or touching a control, ends the stroke, so the next rigid
        // cells start a new group.
        if (!prevLeftDown || controls.isAnyControlHeld()) strokeGroup = null;
        if (controls.isAnyControlHeld() || prevMouseX < 0 || prevMouseX >= 504 || prevMouseY < 0
                || prevMouseY >= 360)
            return;
        // The pen radius runs from 3 to 30.
        float radius = 3f + controls.getSliderValue() * 27f;
        if (!prevLeftDown && !prevRightDown)
            return;
        // The pen works along the way from the last frame's spot, but where a drawing stroke starts.
        boolean starts = prevLeftDown && !olderLeftDown;
        int fromX = starts ? prevMouseX : olderMouseX, fromY = starts ? prevMouseY : olderMouseY;
        // One step per 3 pixels of travel: a move of 50 pixels gives 1 + 16 = 17 points. A
        // starting stroke has zero length and takes one point.
        int steps = 1 + (int) (sqrt((prevMouseX - fromX) * (prevMouseX - fromX)
                + (prevMouseY - fromY) * (prevMouseY - fromY)) / 3f);
        for (int s = 1; s <= steps; s++) {
            float x = fromX + (prevMouseX - fromX) * s / (float) steps;
            float y = fromY + (prevMouseY - fromY) * s / (float) steps;
            if (prevLeftDown) {
                drawCells(x, y, radius, controls.findSelectedId(KINDS));
            } else {
                // Erasing only marks cells; the next step's removeDead takes them out.
                for (int i = 0; i < world.cellCount; i++) {
                    Cell cell = world.cells[i];
                    float dx = cell.posX - x, dy = cell.posY - y;
                    if (dx * dx + dy * dy < radius * radius) cell.dead = true;
                }
            }
        }
        // The centre is recomputed once the frame's cells have all been added.
        if (strokeGroup != null && strokeGroup.size > 0) {
            strokeGroup.recomputeCentroid();
            strokeGroup.dirty = true;
        }
    }

    // Fills the free spots of a 6-unit lattice within the pen with cells of the kind.
    private void drawCells(float x, float y, float radius, int kind) {
        // Lattice centres sit at 6g + 3. For x = 100 and a radius of 9.75, gx runs from 15 to 18,
        // giving centres 93 to 111, of which those within the radius are kept.
        for (int gx = (int) ((x - radius) / 6f); gx <= (int) ((x + radius) / 6f); gx++) {
            for (int gy = (int) ((y - radius) / 6f); gy <= (int) ((y + radius) / 6f); gy++) {
                float px = gx * 6 + 3, py = gy * 6 + 3;
                // Centres stay 3 units inside the field. Neighbours 6 apart pass the 5-unit
                // isOccupied test, so a stroke packs the lattice fully.
                if ((px - x) * (px - x) + (py - y) * (py - y) > radius * radius || px < 3f
                        || px > 501f || py < 3f || py > 357f || world.isOccupied(px, py))
                    continue;
                Cell cell = world.createCell(px, py, kind);
                world.addCell(cell);
                if (cell.mode == 3) {
                    // removeDead can empty the group held here, so an empty one is replaced by a
                    // fresh group.
                    if (strokeGroup == null || strokeGroup.empty) strokeGroup = world.newGroup();
                    strokeGroup.addParticle(cell);
                }
            }
        }
    }

    @Override
    final void updateLogic() {
        world.step();
    }

    @Override
    final void renderFrame() {
        // Cells are 5 x 5 squares and effects 3 x 3, both centred on the position.
        canvas.fillRect(0, 0, 504, 360, 0xFF101820);
        for (int i = 0; i < world.cellCount; i++) {
            Cell cell = world.cells[i];
            canvas.fillRect((int) cell.posX - 2, (int) cell.posY - 2, 5, 5, cellColor(cell));
        }
        for (int i = 0; i < world.effectCount; i++) {
            BodyState effect = world.effects[i];
            canvas.fillRect((int) effect.x - 1, (int) effect.y - 1, 3, 3, EFFECT_COLORS[effect.type]);
        }
        // The panels are painted after the cells, which cuts off any cell drawn past the field's
        // edge.
        canvas.fillRect(504, 0, APPLET_WIDTH - 504, APPLET_HEIGHT, 0xFF202830);
        canvas.fillRect(0, 360, 504, APPLET_HEIGHT - 360, 0xFF202830);
        controls.drawControls();
        if (galleryOpen) {
            // The gallery covers the field area only; the main controls below it stay drawn.
            canvas.fillRect(0, 0, APPLET_WIDTH, 360, 0xFF101820);
            galleryControls.drawControls();
            font.color = -1;
            for (int k = 0; k < levelCount && k < 9; k++) {
                int x = k % 5 * 128, y = k / 5 * 170;
                levelBitmaps[k].drawSprite(0, 0, 126, 90, x + 1, y + 2, -1, canvas, 0);
                font.drawText(levelNames[k], x + 4, y + 94, false, false, canvas);
                font.drawText(levelAuthors[k], x + 4, y + 110, false, false, canvas);
                font.drawText(levelNotes[k], x + 4, y + 126, false, false, canvas);
                // %tF prints levelTimes[k] as a year-month-day date.
                font.drawText(String.format("%tF", levelTimes[k]), x + 4, y + 142, false, false, canvas);
            }
        }
    }

    // The kind's colour, glowing toward yellow with each level.
    private static int cellColor(Cell cell) {
        // The level is capped at 6. For example, water at level 2 becomes r 40 + 56 = 96, g 80 +
        // 40 = 120 and b 224 + 16 = 240.
        int color = KIND_COLORS[cell.kind];
        int level = GameApplet.clamp(cell.level, 6);
        int r = GameApplet.clamp((color >> 16 & 255) + level * 28, 255);
        int g = GameApplet.clamp((color >> 8 & 255) + level * 20, 255);
        int b = GameApplet.clamp((color & 255) + level * 8, 255);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    final void fillLevelPixels(int levelId, int[] pixels) {
        // run is called directly, so the pixels are filled on the caller's thread.
        new ImageFrameLoader(this, levelId, pixels).run();
    }

    // Lists the levelSet-th page of shared levels; a loader that is no longer the current one
    // drops what it read.
    final void loadLevels() {
        // levelCount is cleared first, so the gallery shows no entries until the new loader fills
        // them.
        levelCount = 0;
        levelLoader = new LevelLoader(this);
        new Thread(levelLoader).start();
    }

    // Reads the shared level off the frame loop; it replaces the world at the next frame.
    final void openLevel(int id) {
        new Thread(() -> {
            // The id is split into a folder and a file: id 12345 reads levels/12/345.dat. A failed
            // read is printed and the current world stays.
            try (InputStream in = new URL(urlPrefix + urlSuffix + id / 1000 + "/" + id % 1000 + ".dat")
                    .openStream()) {
                ByteStream stream = new ByteStream();
                stream.input = in.readAllBytes();
                GroupFactory opened = new GroupFactory(this);
                opened.readFrom(stream);
                openedWorld = opened;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // Writes the field at a quarter scale, each pixel the mean of a 4 x 4 square, and then the
    // world, and posts them off the frame loop under the title and author; the gallery then shows
    // the new level first.
    final void share() {
        ByteStream stream = new ByteStream();
        // Thumbnail pixel (x, y) averages backBuffer rows 4y to 4y + 3 and columns 4x to 4x + 3. i
        // >> 2 picks the row, i & 3 the column, and >> 4 divides the sum by 16.
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 126; x++) {
                int r = 0, g = 0, b = 0;
                for (int i = 0; i < 16; i++) {
                    int pixel = backBuffer[(y * 4 + (i >> 2)) * APPLET_WIDTH + x * 4 + (i & 3)];
                    r += pixel >> 16 & 255;
                    g += pixel >> 8 & 255;
                    b += pixel & 255;
                }
                stream.writeInt(0xFF000000 | r >> 4 << 16 | g >> 4 << 8 | b >> 4);
            }
        }
        // The body is built on the frame loop: 126 * 90 thumbnail ints, then the world as it
        // stands at the click.
        world.writeTo(stream);
        String query = "?title=" + URLEncoder.encode(titleField.getText(), StandardCharsets.UTF_8)
                + "&author=" + URLEncoder.encode(authorField.getText(), StandardCharsets.UTF_8);
        new Thread(() -> {
            try {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(urlPrefix + urlSuffix + query).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(stream.output, 0, stream.position);
                }
                // The response is read in full before the gallery is reloaded at page 0 and
                // opened.
                connection.getInputStream().readAllBytes();
                levelSet = 0;
                loadLevels();
                galleryOpen = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
