/*
 * Starts the game on an 800 by 460 device profile, paints the shown screen once and checks every
 * pixel. Inside the rotate image, centred by integer halves of the screen and image sizes, each
 * pixel must equal that image's top-left pixel colour; outside it, black. Only the low 24 bits are
 * compared, so alpha plays no part.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** On a screen wider than it is high the game shows only the rotate hint, centred on black. */
public class LandscapeTest {

    @Test
    public void landscapeShowsOnlyTheRotateHint() throws Exception {
        GameDriver.start("device800/device.xml");
        Image screen = GameDriver.paintShown();
        int width = screen.getWidth();
        int height = screen.getHeight();
        assertEquals(800, width);
        assertEquals(460, height);
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        Image hint = Image.createImage("/rot.png");
        int[] hintColour = new int[1];
        hint.getRGB(hintColour, 0, 1, 0, 0, 1, 1);
        int left = width / 2 - hint.getWidth() / 2;
        int top = height / 2 - hint.getHeight() / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inHint = x >= left && x < left + hint.getWidth() && y >= top && y < top + hint.getHeight();
                int expected = inHint ? hintColour[0] : 0;
                assertEquals("pixel (" + x + ", " + y + ")", Integer.toHexString(expected & 0xffffff),
                        Integer.toHexString(pixels[y * width + x] & 0xffffff));
            }
        }
    }
}
