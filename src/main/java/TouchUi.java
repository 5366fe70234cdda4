import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Touch pad under the game area: a 3x3 grid of regions from the pad's top-left corner down to the
 * bottom of the 480x780 canvas, each standing for a key code the canvas reads.
 */
public final class TouchUi {
    /**
     * Row-major layout. Top row: left soft, up, right soft. Middle row: left, fire, right. Bottom
     * row: down between two empty cells.
     */
    private static final int[] keyCodes = {-6, Canvas.KEY_NUM2, -7, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, 9999, Canvas.KEY_NUM8, 9999};
    private static int padX;
    private static int padY;
    private static int cellWidth;
    private static int cellHeight;

    public static void init(int x, int y) {
        padX = x;
        padY = y;
        // The width is always a third of 480, which is 160, whatever padX is.
        cellWidth = 480 / 3;
        // With y = 480, each row is 100 high. The remainder is dropped, and y must be at most 777
        // or cellHeight is 0.
        cellHeight = (780 - y) / 3;
    }

    /**
     * 9999 is the canvas's "no key" code, returned for a point outside every region.
     */
    public static int keyCodeAt(int x, int y) {
        if (x < padX || y < padY || x >= padX + 3 * cellWidth || y >= padY + 3 * cellHeight) {
            return 9999;
        }

        // With padX 0, padY 480 and the point (200, 630), the cell is row 1, column 1, index 4,
        // which gives KEY_NUM5.
        return keyCodes[(y - padY) / cellHeight * 3 + (x - padX) / cellWidth];
    }

    public static void paint(Graphics graphics) {
        // The clip is left set after drawing, so callers paint the pad last, as MenuScreen does.
        graphics.setClip(padX, padY, 3 * cellWidth, 3 * cellHeight);
        graphics.setColor(0);
        graphics.fillRect(padX, padY, 3 * cellWidth, 3 * cellHeight);

        for (int i = 0; i < keyCodes.length; ++i) {
            if (keyCodes[i] == 9999) {
                continue;
            }

            int x = padX + i % 3 * cellWidth;
            int y = padY + i / 3 * cellHeight;
            int centerX = x + cellWidth / 2;
            int centerY = y + cellHeight / 2;
            // Every shape spans half the cell height.
            int size = cellHeight / 4;
            graphics.setColor(10790052);
            graphics.drawRect(x + 2, y + 2, cellWidth - 5, cellHeight - 5);
            graphics.setColor(16777215);
            switch (keyCodes[i]) {
                case Canvas.KEY_NUM2:
                    graphics.fillTriangle(centerX, centerY - size, centerX - size, centerY + size, centerX + size, centerY + size);
                    break;
                case Canvas.KEY_NUM8:
                    graphics.fillTriangle(centerX, centerY + size, centerX - size, centerY - size, centerX + size, centerY - size);
                    break;
                case Canvas.KEY_NUM4:
                    graphics.fillTriangle(centerX - size, centerY, centerX + size, centerY - size, centerX + size, centerY + size);
                    break;
                case Canvas.KEY_NUM6:
                    graphics.fillTriangle(centerX + size, centerY, centerX - size, centerY - size, centerX - size, centerY + size);
                    break;
                case Canvas.KEY_NUM5:
                    graphics.fillArc(centerX - size, centerY - size, 2 * size, 2 * size, 0, 360);
                    break;
                default:
                    // soft keys: a bar, under the label the canvas draws in that corner
                    graphics.fillRect(centerX - 2 * size, centerY - size / 4, 4 * size, size / 2);
                    break;
            }
        }
    }
}
