/**
 * Holds one control's bounds, type code, text, colours and input state, which ControlManager reads
 * and writes directly. The constructor takes the manager's background colour through setBaseColor,
 * which derives a darker mark colour and a brighter hover colour from it.
 */
final class Widget {

    boolean hovered;
    int type;
    int state;
    String text;
    float sliderValue;
    final ControlManager manager;
    boolean toggled;
    int id;
    int x;
    int y;
    int width;
    int height;
    int group;
    int scrollOffset;
    int baseColor;
    int markColor;
    int hoverColor;
    int textColor;

    Widget(
            ControlManager manager,
            int x,
            int y,
            int width,
            int height,
            String text,
            int type,
            int id) {
        this.manager = manager;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
        this.text = text;
        this.id = id;
        setBaseColor(manager.backgroundColor);
        // 512 matches what getControlState returns for an unknown id, until the first
        // updateControls.
        state = 512;
        textColor = -1;
    }

    final void setBaseColor(int color) {
        baseColor = color;
        // The mark colour is a quarter of each channel and the hover colour is 1.5 times each
        // channel, capped at 255, with alpha kept. A channel of 200 gives mark 50 and hover 255; a
        // channel of 100 gives 25 and 150.
        int mr = (baseColor >> 16 & 255) >> 2;
        int mg = (baseColor >> 8 & 255) >> 2;
        int mb = (baseColor & 255) >> 2;
        if (mr > 255) mr = 255;
        if (mg > 255) mg = 255;
        if (mb > 255) mb = 255;
        markColor = color & -16777216 | mr << 16 | mg << 8 | mb;
        int hr = (baseColor >> 16 & 255) * 384 >> 8;
        int hg = (baseColor >> 8 & 255) * 384 >> 8;
        int hb = (baseColor & 255) * 384 >> 8;
        if (hr > 255) hr = 255;
        if (hg > 255) hg = 255;
        if (hb > 255) hb = 255;
        hoverColor = color & -16777216 | hr << 16 | hg << 8 | hb;
    }
}
