import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MathUtil {
    public static int randomInt(final int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(GameCanvas.random.nextInt() % n);
    }

    public static byte intersects(final int[] array, final int[] array2) {
        if (array == null || array2 == null) {
            return 0;
        }
        if (Math.abs((array[0] - array2[0] << 1) + array[2] - array2[2]) < array[2] + array2[2] && Math.abs((array[1] - array2[1] << 1) + array[3] - array2[3]) < array[3] + array2[3]) {
            return 1;
        }
        return 0;
    }

    public static void drawArrow(final Graphics graphics, final int n, final int n2, final int n3, final int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        switch (n3) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    graphics.drawLine(n, n2 + 2, n + 5, n2 + i);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < 5; ++j) {
                    graphics.drawLine(n, n2 + j, n + 5, n2 + 2);
                }
                break;
            }
        }
    }

    public static void drawCursor(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(0, 0, 128, 128);
        final int n3 = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 0x7)) << 4);
        graphics.setColor(n3, n3, n3);
        for (int i = Math.abs(4 - (GameCanvas.frameCounter & 0x7)); i < 9 - Math.abs(4 - (GameCanvas.frameCounter & 0x7)); ++i) {
            graphics.drawLine(n, n2 + 4, n + 5, n2 + i);
        }
        for (int j = Math.abs(4 - (GameCanvas.frameCounter & 0x7)); j < 9 - Math.abs(4 - (GameCanvas.frameCounter & 0x7)); ++j) {
            graphics.drawLine(n + 5, n2 + j, n + 10, n2 + 4);
        }
    }

    public static void drawVerticalArrow(final Graphics graphics, final int n, final int n2, final int n3, final int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        switch (n3) {
            case 0: {
                for (int i = 0; i < 5; ++i) {
                    graphics.drawLine(n + 2, n2, n + i, n2 + 5);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < 5; ++j) {
                    graphics.drawLine(n + j, n2, n + 2, n2 + 5);
                }
                break;
            }
        }
    }

    public static void drawCaption(final Graphics graphics, final String s, final int n, final int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setFont(Font.getFont(64, 0, 8));
        int n2;
        int n3;
        int n4;
        if (KeyMapper.mapState(n) == 1) {
            n2 = 40;
            n3 = 126;
            n4 = 128;
        } else if (KeyMapper.mapState(n) == 0) {
            n2 = 36;
            n3 = 2;
            n4 = 128;
        } else {
            n2 = 33;
            n3 = 64;
            n4 = 64;
        }
        graphics.setColor(color);
        graphics.drawString(s, n3, n4 - 2, n2);
    }

    // Only half of the image is shown: its right half in the bottom right corner,
    // its left half in the bottom left corner.
    public static void drawPortrait(final Graphics graphics, final Image image, final String s, final int n, final int n2, final int n3) {
        graphics.setClip(0, 0, 128, 128);
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        if (KeyMapper.mapState(n) == 1) {
            final int anchor = 40;
            final int x = 126;
            final int y = 128;
            graphics.setClip(x - (image.getWidth() >> 1) - 2 + n2, y - 2 - image.getHeight() + n3, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x - 2 + n2, y - 2 + n3, anchor);
        } else if (KeyMapper.mapState(n) == 0) {
            final int anchor = 36;
            final int x = 2;
            final int y = 128;
            graphics.setClip(x + 2 + n2, y - 2 - image.getHeight() + n3, image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2 + n2, y - 2 + n3, anchor);
        }
    }

    public static void drawPortraitAt(final Graphics graphics, final Image image, final String s, final int n) {
        graphics.setClip(0, 0, 128, 128);
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        if (KeyMapper.mapState(n) == 1) {
            final int anchor = 40;
            final int x = 126;
            final int y = 128;
            graphics.setClip(x - (image.getWidth() >> 1) - 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x - 2, y - 2, anchor);
        } else if (KeyMapper.mapState(n) == 0) {
            final int anchor = 36;
            final int x = 2;
            final int y = 128;
            graphics.setClip(x + 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
            graphics.drawImage(image, x + 2, y - 2, anchor);
        }
    }
}
