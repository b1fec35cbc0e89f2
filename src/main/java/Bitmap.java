/**
 * Holds packed 0xAARRGGBB pixels laid out row by row, indexed as y * width + x, and draws into
 * them. fillRect and setPixel paint a solid color, and drawSprite copies a source rectangle of
 * this bitmap into another bitmap, optionally tinted, with alpha or additive blending. Each
 * routine clips its area first, writes colors with alpha 255 straight through, skips alpha 0, and
 * otherwise moves each red, green and blue channel toward the source by alpha / 256. Blended
 * results are built from the three channels only, so their top byte is zero.
 */
final class Bitmap {
    /**
     * The constructor stores this array as given, so any other holder of it sees every draw; it
     * must hold at least width * height entries.
     */
    final int pixels[];
    final int width;
    final int height;

    Bitmap(int pixels[], int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /**
     * Right and bottom edges are computed before left and top are clamped, so x = -3 with w = 10
     * fills columns 0 to 6. An area wholly outside the bitmap leaves w at or below zero or bottom
     * at or below y, and nothing is written.
     */
    final void fillRect(int x, int y, int w, int h, int color) {
        int pixels[] = this.pixels;
        int width = this.width;
        int height = this.height;
        int right = x + w;
        int bottom = y + h;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (right > width) right = width;
        if (bottom > height) bottom = height;
        w = right - x;
        // Index of the first clipped pixel; each row step adds width, so it moves straight down.
        int rowStart = y * width + x;
        int alpha;
        // Alpha 255 overwrites without reading the old pixel.
        if ((alpha = color >>> 24) == 255) {
            for (; y < bottom; y++, rowStart += width) {
                int rowEnd = rowStart + w;
                for (int i = rowStart; i < rowEnd; i++) {
                    pixels[i] = color;
                }
            }
            return;
        }
        // Alpha 0 passes both tests and leaves the bitmap unchanged.
        if (alpha != 0) {
            // Each color channel gets +1 so a strong blend can reach it: alpha 254 over black
            // toward 255 gives 256 * 254 >> 8 = 254, where 255 * 254 >> 8 would give only 253.
            int tr = (color >> 16 & 0xff) + 1;
            int tg = (color >> 8 & 0xff) + 1;
            int tb = (color & 0xff) + 1;
            for (; y < bottom; y++, rowStart += width) {
                int rowEnd = rowStart + w;
                int i = rowStart;
                int dr;
                int dg;
                int db;
                int px;
                while (i < rowEnd) {
                    dr = (px = pixels[i]) >> 16 & 0xff;
                    dg = px >> 8 & 0xff;
                    db = px & 0xff;
                    // The shift floors, so negative differences round down: old channel 200, color
                    // channel 100 (tr 101), alpha 128 gives 200 + (-99 * 128 >> 8) = 200 - 50 =
                    // 150.
                    pixels[i++] = ((dr + ((tr - dr) * alpha >> 8)) << 16)
                            | ((dg + ((tg - dg) * alpha >> 8)) << 8)
                            |  (db + ((tb - db) * alpha >> 8));
                }
            }
        }
    }

    /**
     * Same rule as fillRect for a single pixel: coordinates outside the bitmap are ignored, alpha
     * 255 overwrites, alpha 0 does nothing, and anything between blends.
     */
    final void setPixel(int x, int y, int color) {
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        int alpha;
        if ((alpha = color >>> 24) == 255) {
            pixels[y * width + x] = color;
            return;
        }
        if (alpha != 0) {
            int idx = y * width + x;
            int px;
            int r = (px = pixels[idx]) >> 16 & 0xff;
            int g = px >> 8 & 0xff;
            int b = px & 0xff;
            // Here the +1 sits inside each difference, giving the same result as fillRect's
            // precomputed tr, tg and tb.
            pixels[idx] = (r + (((color >> 16 & 0xff) + 1 - r) * alpha >> 8) << 16)
                        | (g + (((color >> 8 & 0xff) + 1 - g) * alpha >> 8) << 8)
                        |  b + (((color & 0xff) + 1 - b) * alpha >> 8);
        }
    }

    // Copies the source area [sx, sxEnd) x [sy, syEnd) to (dx, dy) in target.
    final void drawSprite(int sx, int sy, int sxEnd, int syEnd, int dx, int dy, int tint, Bitmap target, int mode) {
        int pixels[] = this.pixels;
        int width = this.width;
        int height = this.height;
        int targetWidth = target.width;
        int targetHeight = target.height;
        int targetPixels[] = target.pixels;
        // A negative source start shifts the destination right by the same amount, so the visible
        // part lands where it would have: sx -2, dx 5 becomes sx 0, dx 7.
        if (sx < 0) {
            dx -= sx;
            sx = 0;
        }
        if (sxEnd > width) sxEnd = width;
        // A negative destination start skips as many source columns: dx -3, sx 4 becomes dx 0, sx
        // 7.
        if (dx < 0) {
            sx -= dx;
            dx = 0;
        }
        float overX;
        // overX is how far the copy would run past the target's right edge, and sxEnd is pulled
        // back by it: target width 100, dx 95, sx 0, sxEnd 10 gives overX 5 and 5 copied columns.
        // The float holds integers exactly below 2^24.
        if ((overX = dx + sxEnd - sx - targetWidth) > 0F) sxEnd = (int) (sxEnd - overX);
        if (syEnd > height) syEnd = height;
        if (dy < 0) {
            sy -= dy;
            dy = 0;
        }
        float overY;
        if ((overY = dy + syEnd - sy - targetHeight) > 0F) syEnd = (int) (syEnd - overY);
        // Start indices in the target and source arrays; each row step advances them by their own
        // bitmap widths.
        int destRow = dy * targetWidth + dx;
        int srcRow  = sy * width + sx;
        // A width or height at or below zero makes the row and column loops draw nothing.
        int sw = sxEnd - sx;
        int sh = syEnd - sy;
        int alpha;
        // Mode 0 blends over the target, mode 1 adds to it; any other mode draws nothing.
        switch (mode) {
            case 0: // normal alpha blend
                // tint -1, all bits set, selects the untinted loop, which uses stored colors and
                // alpha unchanged.
                if (tint == -1) {
                    for (int row = 0; row < sh; row++, destRow += targetWidth, srcRow += width) {
                        for (int col = 0; col < sw; col++) {
                            int src;
                            // Opaque source pixels are copied whole, alpha byte included.
                            if ((alpha = (src = pixels[srcRow + col]) >>> 24) == 255) {
                                targetPixels[destRow + col] = src;
                                continue;
                            }
                            if (alpha != 0) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = dst >> 8 & 0xff;
                                int b = dst & 0xff;
                                targetPixels[destRow + col] = (r + ((((src >> 16 & 0xff) - r) + 1) * alpha >> 8) << 16)
                                                            | (g + ((((src >> 8 & 0xff) - g) + 1) * alpha >> 8) << 8)
                                                            |  b + ((((src & 0xff) - b) + 1) * alpha >> 8);
                            }
                        }
                    }
                } else {
                    // Tint channels plus one act as factors out of 256: c * (t + 1) >> 8 keeps c
                    // at t = 255, gives 0 at t = 0, and turns 200 with t = 127 into 100. Source
                    // alpha is scaled the same way, so only source alpha 255 with tint alpha 255
                    // reaches the opaque path.
                    int ta = (tint >>> 24) + 1;
                    int tr = (tint >> 16 & 0xff) + 1;
                    int tg = (tint >> 8 & 0xff) + 1;
                    int tb = (tint & 0xff) + 1;
                    for (int row = 0; row < sh; row++, destRow += targetWidth, srcRow += width) {
                        for (int col = 0; col < sw; col++) {
                            int src;
                            if ((alpha = ((src = pixels[srcRow + col]) >>> 24) * ta >> 8) == 255) {
                                // Each product is at most 255 * 256 = 0xFF00, so masking with
                                // 0xff00 keeps the scaled channel already shifted up by 8; red
                                // needs one more shift of 8 and blue is shifted down. No alpha
                                // byte is written.
                                targetPixels[destRow + col] = ((((src >> 16 & 0xff) * tr) & 0xff00) << 8)
                                                            |  (((src >> 8 & 0xff) * tg) & 0xff00)
                                                            | ((src & 0xff) * tb >> 8);
                                continue;
                            }
                            if (alpha != 0) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = dst >> 8 & 0xff;
                                int b = dst & 0xff;
                                // Same blend as the untinted loop, with the tinted source channel
                                // in place of the stored one.
                                targetPixels[destRow + col] = (r + ((((src >> 16 & 0xff) * tr >> 8) - r + 1) * alpha >> 8) << 16)
                                                            | (g + ((((src >> 8 & 0xff) * tg >> 8) - g + 1) * alpha >> 8) << 8)
                                                            |  b + ((((src & 0xff) * tb >> 8) - b + 1) * alpha >> 8);
                            }
                        }
                    }
                }
                return;
            case 1: // additive blend
                if (tint == -1) {
                    for (int row = 0; row < sh; row++, destRow += targetWidth, srcRow += width) {
                        for (int col = 0; col < sw; col++) {
                            int src;
                            // Opaque source: each channel sum of destination and source is clamped
                            // below.
                            if ((alpha = (src = pixels[srcRow + col]) >>> 24) == 255) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = ((dst >> 8 & 0xff) + (src >> 8 & 0xff));
                                int b = ((dst & 0xff) + (src & 0xff));
                                r    = ((dst >> 16 & 0xff) + (src >> 16 & 0xff));
                                // (255 - v) >> 31 is -1 when v exceeds 255 and 0 otherwise, so
                                // OR-ing it and masking with 0xff clamps: 300 becomes 255, 200
                                // stays 200.
                                targetPixels[destRow + col] = (((r | (255 - r) >> 31) & 0xff) << 16)
                                                            | (((g | (255 - g) >> 31) & 0xff) << 8)
                                                            |  ((b | (255 - b) >> 31) & 0xff);
                                continue;
                            }
                            if (alpha != 0) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = dst >> 8 & 0xff;
                                int b = dst & 0xff;
                                // Translucent source adds each channel weighted by (alpha + 1) /
                                // 256: alpha 127 and a channel of 200 add 200 * 128 >> 8 = 100.
                                r    += ((src >> 16 & 0xff) * (alpha + 1) >> 8);
                                g    += ((src >> 8 & 0xff) * (alpha + 1) >> 8);
                                b    += ((src & 0xff) * (alpha + 1) >> 8);
                                targetPixels[destRow + col] = (((r | (255 - r) >> 31) & 0xff) << 16)
                                                            | (((g | (255 - g) >> 31) & 0xff) << 8)
                                                            |  ((b | (255 - b) >> 31) & 0xff);
                            }
                        }
                    }
                } else {
                    int ta = (tint >>> 24) + 1;
                    int tr = (tint >> 16 & 0xff) + 1;
                    int tg = (tint >> 8 & 0xff) + 1;
                    int tb = (tint & 0xff) + 1;
                    for (int row = 0; row < sh; row++, destRow += targetWidth, srcRow += width) {
                        for (int col = 0; col < sw; col++) {
                            int src;
                            // Alpha is scaled by the tint alpha as in mode 0; only when both are
                            // 255 is the tinted color added unweighted.
                            if ((alpha = ((src = pixels[srcRow + col]) >>> 24) * ta >> 8) == 255) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = dst >> 8 & 0xff;
                                int b = dst & 0xff;
                                r    += ((src >> 16 & 0xff) * tr >> 8);
                                g    += ((src >> 8 & 0xff) * tg >> 8);
                                b    += ((src & 0xff) * tb >> 8);
                                targetPixels[destRow + col] = (((r | (255 - r) >> 31) & 0xff) << 16)
                                                            | (((g | (255 - g) >> 31) & 0xff) << 8)
                                                            |  ((b | (255 - b) >> 31) & 0xff);
                                continue;
                            }
                            if (alpha != 0) {
                                int dst;
                                int r = (dst = targetPixels[destRow + col]) >> 16 & 0xff;
                                int g = dst >> 8 & 0xff;
                                int b = dst & 0xff;
                                // Tint first, then alpha weight: source 200, tint channel 127,
                                // alpha 127 adds (200 * 128 >> 8) * 128 >> 8 = 50.
                                r    += ((src >> 16 & 0xff) * tr >> 8) * (alpha + 1) >> 8;
                                g    += ((src >> 8 & 0xff) * tg >> 8) * (alpha + 1) >> 8;
                                b    += ((src & 0xff) * tb >> 8) * (alpha + 1) >> 8;
                                targetPixels[destRow + col] = (((r | (255 - r) >> 31) & 0xff) << 16)
                                                            | (((g | (255 - g) >> 31) & 0xff) << 8)
                                                            |  ((b | (255 - b) >> 31) & 0xff);
                            }
                        }
                    }
                }
                return;
        }
    }
}
