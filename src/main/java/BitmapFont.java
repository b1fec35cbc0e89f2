/**
 * Renders strings by copying glyphs out of one sheet bitmap whose first pixel row holds the glyphs
 * side by side, each followed by a separator pixel of value -1. The constructor records each
 * charset character's start column and width in charset order. drawText looks each character up by
 * its charset index and draws that column span, at full sheet height, in the current color.
 */
final class BitmapFont {

    private final Bitmap sheet;
    private final String charset;
    private final int glyphHeight;
    private final int[] glyphStart;
    private final int[] glyphWidths;
    int color;
    int spacing;

    BitmapFont(Bitmap sheet, String charset) {
        this.sheet = sheet;
        this.charset = charset;
        glyphHeight = sheet.height;
        int count = charset.length();
        int[] scan = sheet.pixels;
        glyphStart = new int[count];
        glyphWidths = new int[count];
        int ch = 0;
        int width = sheet.width;
        // The ++x after each glyph skips its separator column. A first row of [a, a, -1, b, -1]
        // gives glyph 0 start 0 width 2 and glyph 1 start 3 width 1.
        for (int x = 0; x < width && ch < count; ++ch, ++x) {
            glyphStart[ch] = x;
            int start = x;
            while (x < width && scan[x] != -1) ++x;
            if (x < width)
                scan[x] = 0;
            glyphWidths[ch] = x - start;
        }
        spacing = 1;
        color = -1;
    }

    final void drawText(
            String text, int x, int y, boolean centerHorizontally, boolean centerVertically, Bitmap canvas) {
        // Centres the text horizontally: x moves left by half the measured width. Unknown
        // characters count as one spacing here but advance two when drawn.
        if (centerHorizontally) {
            int count;
            // Starts from the gaps between characters: 4 characters with spacing 1 give 3.
            int totalWidth = (count = text.length()) * spacing - spacing;
            for (int i = 0; i < count; ++i) {
                int idx;
                if ((idx = charset.indexOf(text.charAt(i))) == -1)
                    totalWidth += spacing;
                else totalWidth += glyphWidths[idx];
            }
            // Half the width rounds down: a total of 21 moves x left by 10.
            x -= totalWidth >> 1;
        }
        if (centerVertically)
            y -= glyphHeight >> 1;
        int count = text.length();
        for (int i = 0; i < count; ++i) {
            int idx;
            if ((idx = charset.indexOf(text.charAt(i))) == -1) {
                x += spacing << 1;
            } else {
                sheet.drawSprite(glyphStart[idx], 0, glyphStart[idx] + glyphWidths[idx], glyphHeight, x, y, color, canvas, 0);
                x += glyphWidths[idx] + spacing;
            }
        }
    }
}
