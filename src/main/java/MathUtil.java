/*
 * Static helpers for the game: a bounded random number from the shared generator, an overlap test
 * for [x, y, width, height] boxes, and small drawing routines for arrows, a pulsing cursor, soft
 * key captions and soft key images. Each drawing routine first resets the clip to the whole
 * screen, so none depends on clip state left by earlier drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {
    /**
     * Returns 0 to |n|-1 from the shared generator; an n of 0 returns 0 instead of dividing by
     * zero. abs is applied after the remainder, whose magnitude is already below |n|.
     */
    public static int randomInt(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % n);
    }

    /**
     * Compares doubled centre distances with summed sizes on each axis, which avoids halving. With
     * a = [0,0,4,4] and b = [4,0,4,4], |-8| < 8 is false, so boxes that only touch do not overlap;
     * b at x 3 gives 6 < 8, true. A null box never overlaps.
     */
    public static byte intersects(final int[] a, final int[] b) {
        if (a == null || b == null) {
            return 0;
        }
        if (Math.abs((a[0] - b[0] << 1) + a[2] - b[2]) < a[2] + b[2] && Math.abs((a[1] - b[1] << 1) + a[3] - b[3]) < a[3] + b[3]) {
            return 1;
        }
        return 0;
    }

    /**
     * Fans five lines from one apex to a five-pixel edge: dir 0 puts the apex on the left, dir 1
     * on the right, and any other dir draws nothing.
     */
    public static void drawArrow(final Graphics graphics, final int x, final int y, final int dir, final int color) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setColor(color);
        switch (dir) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    graphics.drawLine(x, y + 2, x + 5, y + i);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < 5; ++j) {
                    graphics.drawLine(x, y + j, x + 5, y + 2);
                }
                break;
            }
        }
    }

    /**
     * The pulse p = |4 - (frameCounter & 7)| cycles 4,3,2,1,0,1,2,3, so the shade runs from 191 to
     * 255 and each half covers rows p to 8-p. At p 0 all nine rows are drawn at the brightest
     * shade; at p 4 only the middle line is drawn at the darkest. The two fans meet at x+5.
     */
    public static void drawCursor(final Graphics graphics, final int x, final int y) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        final int shade = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 0x7)) << 4);
        graphics.setColor(shade, shade, shade);
        for (int i = Math.abs(4 - (GameCanvas.frameCounter & 0x7)); i < 9 - Math.abs(4 - (GameCanvas.frameCounter & 0x7)); ++i) {
            graphics.drawLine(x, y + 4, x + 5, y + i);
        }
        for (int j = Math.abs(4 - (GameCanvas.frameCounter & 0x7)); j < 9 - Math.abs(4 - (GameCanvas.frameCounter & 0x7)); ++j) {
            graphics.drawLine(x + 5, y + j, x + 10, y + 4);
        }
    }

    /**
     * Vertical form of drawArrow: dir 0 puts the apex at the top, dir 1 at the bottom.
     */
    public static void drawVerticalArrow(final Graphics graphics, final int x, final int y, final int dir, final int color) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setColor(color);
        switch (dir) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    graphics.drawLine(x + 2, y, x + i, y + 5);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < 5; ++j) {
                    graphics.drawLine(x + j, y, x + 2, y + 5);
                }
                break;
            }
        }
    }

    public static void drawCaption(final Graphics graphics, final String text, final int softKey, final int color) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int anchor;
        int x;
        int y;
        // Anchors combine Graphics flags: 40 is RIGHT|BOTTOM, 36 is LEFT|BOTTOM and 33 is
        // HCENTER|BOTTOM. Side 1 right-aligns at x 126, side 0 left-aligns at x 2, and any other
        // side centres at (64, 64); the text sits 2 pixels above y.
        if (KeyMapper.softKeySide(softKey) == 1) {
            anchor = 40;
            x = 126;
            y = KeyMapper.SCREEN_HEIGHT;
        } else if (KeyMapper.softKeySide(softKey) == 0) {
            anchor = 36;
            x = 2;
            y = KeyMapper.SCREEN_HEIGHT;
        } else {
            anchor = 33;
            x = 64;
            y = 64;
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y - 2, anchor);
    }

    // Only half of the image is shown: its right half in the bottom right corner,
    // its left half in the bottom left corner.
    public static void drawSoftKeyAt(final Graphics graphics, final Image image, final String label, final int softKey, final int dx, final int dy) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        // The clip is narrowed to half the image width and left that way on return; dx and dy move
        // both the clip and the image, and a side other than 0 or 1 draws nothing.
        if (KeyMapper.softKeySide(softKey) == 1) {
            final int anchor = 40;
            final int x = 126;
            final int y = KeyMapper.SCREEN_HEIGHT;
            // The image is right-aligned at 124+dx, so a clip starting half an image width to the
            // left of that shows the image's right half.
            graphics.setClip(x - (image.getWidth() >> 1) - 2 + dx, y - 2 - image.getHeight() + dy, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x - 2 + dx, y - 2 + dy, anchor);
        } else if (KeyMapper.softKeySide(softKey) == 0) {
            final int anchor = 36;
            final int x = 2;
            final int y = KeyMapper.SCREEN_HEIGHT;
            graphics.setClip(x + 2 + dx, y - 2 - image.getHeight() + dy, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2 + dx, y - 2 + dy, anchor);
        }
    }

    /**
     * Same as drawSoftKeyAt with no offset.
     */
    public static void drawSoftKey(final Graphics graphics, final Image image, final String label, final int softKey) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        if (KeyMapper.softKeySide(softKey) == 1) {
            final int anchor = 40;
            final int x = 126;
            final int y = KeyMapper.SCREEN_HEIGHT;
            graphics.setClip(x - (image.getWidth() >> 1) - 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x - 2, y - 2, anchor);
        } else if (KeyMapper.softKeySide(softKey) == 0) {
            final int anchor = 36;
            final int x = 2;
            final int y = KeyMapper.SCREEN_HEIGHT;
            graphics.setClip(x + 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2, y - 2, anchor);
        }
    }
}
