/*
 * Runs a four-seat card game on a fixed 480 by 500 canvas. A run pass, re-queued through
 * callSerially, advances a state machine held in the static screenState; key and pointer handlers
 * change that state, and paint draws by the same state. Game data lives in static arrays where
 * -1979 marks an empty slot, and a card id's suit is card / 13 and its rank card % 13. Options,
 * one saved game and high scores persist in three record stores. Images load once into static
 * tables whose sizes feed every layout, so loading must finish before menus or the table are
 * drawn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the game's only drawing surface and its own frame callback: each run pass reschedules
 * itself with callSerially, key and pointer handlers change screenState between passes, and
 * playerUpdate keeps the effect players' running flags current.
 */
public final class CardGameCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Backdrop image for splash, menu and result screens; the splash states replace it with
     * "/p.png" and then "/s.png", and drawBackground and drawOverlay draw it centred at 240, 250
     * when it is not null.
     */
    public static Image splashImage;
    /**
     * Difficulty stage 0, 1 or 2; it picks the table art, the opponent roster in chooseOpponents,
     * how far chooseCardToPlay looks, and the multiplier (level + 1) * 3 in computeFinalScore.
     */
    public static int level = 0;
    /**
     * Level whose art sits in images 15..18; starting at -1 makes the first loadLevelResources
     * call load it, and later calls reload only when level differs.
     */
    public static int loadedLevel = -1;
    /**
     * Highest unlocked level, stored with the options; fire in the level list is ignored for
     * levelIndex above it, and a value of 0 makes the new-game row skip the level list.
     */
    public static int savedLevel = 0;
    
    /**
     * Shared scratch text: readTextResource leaves a decoded resource here and draw code reuses it
     * for numbers and labels, so each user resets its length first and reads it before the next
     * user writes.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Slot n holds "/n.png" after loadImages; slots 15..18 hold the per-level table picture,
     * background, faces and banners, and slots 3, 4, 5, 10 and 13 are drawn as whole images rather
     * than through sprites.
     */
    public static Image[] images = new Image[19];
    /**
     * Parallel to images: slot n cuts images[n] into frames. It stays null until loadGameSprites,
     * so nothing that reads sprites may run before the loading state 18 has passed.
     */
    public static Sprite[] sprites = null;

    /**
     * Size of the current loadImages batch and the position of the file being loaded; drawOverlay
     * turns them into the loading bar while state 18 is on screen.
     */
    public int fileCount = 0;
    public int fileIndex = 0;

    /**
     * Frame sizes copied from sprites and images in loadGameSprites and loadLevelImages; every
     * layout formula below reads them, so they are 0 until those loads have run.
     */
    public static int cardWidth;
    public static int cardHeight;
    public static int handCardWidth;
    public static int handCardHeight;
    public static int trickCardWidth;
    public static int trickCardHeight;
    public static int bannerWidth;
    public static int faceWidth;
    public static int faceHeight;
    public static int digitWidth;
    public static int digitHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int panelWidth;
    public static int panelHeight;
    public static int boardWidth;
    public static int boardHeight;
    public static int iconWidth;
    public static int iconHeight;

    /**
     * Memo for getString, keyed by string id, so repeated keyboard labels do not rescan the string
     * resource.
     */
    public Hashtable stringCache = new Hashtable();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Top-level screen: 1 and 2 splash pictures, 3 main menu, 5 game logic running, 6 waiting for
     * the human's cards, 8 short timed pause, 9 options, 12 instructions, 13 level list, 14 and 23
     * table text screens, 15 ready prompt, 16 completed, 17 game over, 18 loading, 19 pause menu,
     * 20 options over the game, 21 sound question, 22 score sheet, 25 exit question; 0 while
     * MenuScreen owns the display.
     */
    public static int screenState;
    /**
     * State to go back to from the pause menu's first row; set just before showPauseMenu.
     */
    public static int returnState;
    /**
     * Milliseconds left on the current splash picture; reset to 3000 whenever a splash state is
     * entered.
     */
    public static int stateTimer = 3000;
    /**
     * Time of the last full run pass; run reschedules without work until 40 ms have passed since
     * it, capping the loop near 25 passes a second.
     */
    private static long lastFrameTime = 0L;
    /**
     * Game action of the key last pressed or released, or 9999 for none; soft keys always leave it
     * at 9999 so they never map to a game action.
     */
    public static int keyAction = 9999;
    /**
     * Bit set of held gameplay directions: 2 up, 4 left, 32 right, 64 down, and 256 added for
     * fire; updateSelection and updateGameLogic read it once and then clear it.
     */
    public static int keyMask = 0;
    /**
     * True between keyPressed and keyReleased; updateKeyFlags sets every flag below false while it
     * is false.
     */
    public static boolean keyDown = false;
    public static int lastKeyCode = 0;
    public static boolean softLeft;
    public static boolean softRight;
    public static boolean fire;
    public static boolean left;
    public static boolean right;
    public static boolean up;
    public static boolean down;

    /**
     * Horizontal inset of menu boxes on each side and twice that inset; both are 0 until
     * drawBackground first sets them to 60 and 120, so list panels and rows drawn before that span
     * the full width.
     */
    public int marginX = 0;
    public int marginTotal = 0;
    /**
     * Picture shown while the screen is wider than high; paint loads it the first time it is
     * needed.
     */
    public Image rotateHintImage = null;
    public int screenWidth = 480;

    /**
     * Handles for the options store "A" and the saved-game store "C"; each is opened and closed
     * around a single read or write rather than kept open.
     */
    public static RecordStore optionsStore = null;
    public static RecordStore saveStore = null;
    /**
     * High-score names and scores kept in step by index; sortHiscores reorders both together and
     * keeps at most five entries.
     */
    public Vector hiscoreNames = new Vector();
    public Vector hiscoreScores = new Vector();

    public static final Random random = new Random();

    /**
     * Effect switch and volume 0..100 in steps of 5, applied to a VolumeControl each time an
     * effect starts.
     */
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    /**
     * Priority of the effect started last; playSfx refuses a new effect while any channel plays
     * and the new priority does not exceed it.
     */
    private int lastSfxPriority = 0;
    /**
     * Two effect channels: the player, the resource path it was created for, and whether it is
     * running as reported to playerUpdate.
     */
    private Player[] sfxPlayers = new Player[2];
    private String[] sfxNames = new String[2];
    private boolean[] sfxPlaying = new boolean[2];

    /**
     * Music switch and volume; musicPlayer is the single MIDI player, or null when no music is
     * loaded.
     */
    public static boolean musicEnabled;
    public static byte musicVolume;
    private Player musicPlayer = null;
    /**
     * Vibration switch checked by vibrate and toggled on the options screen.
     */
    public static boolean vibrationEnabled;

    /**
     * High-score and name-entry screen, built by createMenu when needed and dropped in
     * onMenuClosed or when the score does not qualify.
     */
    public MenuScreen menu = null;
    /**
     * Side padding of the MenuScreen frame and the width left between the paddings, 480 - 32 =
     * 448.
     */
    public int padding = 16;
    public int menuWidth = 480 - 2 * padding;

    /**
     * Table-screen geometry set by initTable from the level picture's height: picture position,
     * board image position, the text panel below, and the place icon's spot.
     */
    public static int logoX;
    public static int logoY;
    public static int boardX;
    public static int boardY;
    public static int tableX;
    public static int tableY;
    public static int tableWidth;
    public static int tableHeight;
    /**
     * Topic number of the paged text "/ir<n>.d" currently shown.
     */
    public static int infoIndex;
    public static int bgHeight;
    /**
     * Inner margin of the table text panel in pixels, used for both its clip and its wrap width.
     */
    public static int textPadding;
    /**
     * State entered by returnToScreen when the last page of the table text is confirmed.
     */
    public static int nextState;
    /**
     * Place icon to show on the table screen, or -1979 for none.
     */
    public static int infoIcon;
    /**
     * True when the display offers 256 alpha levels; only then is fadeImage built and used by
     * drawTableScreen.
     */
    public static boolean hasAlpha;
    public static Image fadeImage;
    /**
     * Top-left corner of the place icon on the table screen.
     */
    public static int iconX;
    public static int iconY;
    /**
     * Millisecond countdown shared by the face intro, the trick pause and state 8; -1979 means
     * updateSelection waits for fire instead of counting.
     */
    public static int delayTimer;
    /**
     * Phase inside state 5: 0 opponent faces slide in, 1 deal, 2 start a trick or end the round, 3
     * swap exchanged cards, 4 re-sort after the swap, 5 one player plays, 6 score the trick, 7
     * gather the trick, 8 send it to the winner.
     */
    public static byte subState;

    /**
     * Card ids 0..51, shuffled in place each round, so each deal starts from the previous round's
     * order.
     */
    public static int[] deck = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
    /**
     * Four hands of 13 slots, seat 0 being the human; played cards become -1979 and compactArray
     * packs the rest to the front, so countCards gives the number of leading valid slots.
     */
    public static int[][] hands = new int[4][13];
    /**
     * Running totals per seat for up to 30 rounds; nextRound copies the previous column forward
     * and tricks add to column round.
     */
    public static int[][] scores = new int[4][30];
    /**
     * Card played by each seat in the current trick, indexed by seat, or -1979 before that seat
     * plays.
     */
    public static int[] trick = new int[4];
    /**
     * On-screen position of each seat's trick card, moved by moveAnimStep toward targetX, targetY.
     */
    public static int[] animX = new int[4];
    public static int[] animY = new int[4];
    /**
     * Number of trick cards allowed to move in subState 8, grown by one per pass to stagger them;
     * animSpeed is pixels per axis per pass, 7 and four times that while leaving.
     */
    public static int animIndex;
    public static int animSpeed;
    public static int targetX;
    public static int targetY;
    /**
     * Exchange partner for this round: nextRound steps it 1, 2, 3, 0, and 0 means the round has no
     * exchange.
     */
    public static int turnPlayer;
    /**
     * Indices into hands[0] of the cards picked for the exchange, -1979 where unpicked.
     */
    public static int[] selectedCards = new int[3];
    /**
     * Current column of scores; -1 until the first nextRound.
     */
    public static int round;
    /**
     * Seat whose turn comes next and seat that led the trick; findTrickWinner walks seats starting
     * from leadPlayer.
     */
    public static int currentPlayer;
    public static int leadPlayer;
    /**
     * Names of the opponent roster; chooseOpponents fills three entries for level 0 and four
     * otherwise.
     */
    public static String[] playerNames = new String[4];
    /**
     * Roster entry seated in each of seats 1..3; seat s uses playerIndices[s - 1] for its face,
     * banner and name.
     */
    public static int[] playerIndices = new int[3];
    /**
     * Seat that took the last trick; slideOffscreen sends the trick toward its side.
     */
    public static int trickWinner = 0;

    /**
     * Current and resting positions of the sliding opponent face in subState 0; the resting point
     * is the canvas centre.
     */
    public static int faceX;
    public static int faceY;
    public static int homeX;
    public static int homeY;
    /**
     * Set once a suit-2 card is played in the round, or when the human holds only suit 2; until
     * then leads avoid suit 2.
     */
    public static boolean heartsBroken;
    /**
     * Directions and fire sampled from keyMask at the start of updateSelection.
     */
    public static boolean moveLeftHeld;
    public static boolean moveRightHeld;
    public static boolean fireHeld;
    /**
     * Score offered to the high-score list when the game ends.
     */
    public static int finalScore;
    /**
     * Human selection mode: 0 pick a card to play, 1 pick three cards to pass, 2 view the hand
     * while a timer or fire moves on.
     */
    public static int selectMode;
    /**
     * Cursor over hands[0]; cursorSuit restricts it to one suit (-1979 none), cursorLocked freezes
     * it on the opening card, skipHearts makes it pass over suit 2.
     */
    public static int cursorIndex;
    public static int cursorSuit;
    public static boolean cursorLocked;
    public static boolean skipHearts;

    /**
     * Score-sheet frame position, size and row metrics from computeLayout; scrollTop is the first
     * round row shown and bestScore the lowest current total.
     */
    public static int panelX;
    public static int panelY;
    public static int panelInnerWidth;
    public static int panelInnerHeight;
    public static int rowGap;
    public static int rowHeight;
    public static int visibleRows;
    public static int scrollTop;
    public static int bestScore;

    /**
     * Pool of 200 particles in parallel arrays; particleX of -1979 marks a free slot, velocities
     * are in tenths of a pixel per pass, and particleLife counts passes left.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleAX = new int[200];
    public static int[] particleAY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];

    /**
     * Set by loadGameSprites, so state 18 loads assets only once.
     */
    public static boolean layoutReady = false;
    /**
     * Whether store "C" held a save when the main menu was last shown; decides whether the
     * continue row is reachable.
     */
    public static boolean hasSave;

    /**
     * Lines of the paged text now on screen, lines per page, current page and page total.
     */
    public Vector wrappedLines;
    public int rowsPerPage;
    public int pageIndex;
    public int pageCount;

    /**
     * Selected rows of the main or pause menu, the options list and the level list.
     */
    public static int menuIndex;
    public static int optionIndex;
    public static int levelIndex;

    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    private Vector levelMenuItems = null;

    /**
     * Allocates sprite slots matching the image table; called once before the sprites are cut.
     */
    private static void initSpriteArray() {
        sprites = new Sprite[19];
    }

    /**
     * Loads each listed id into images[id] from "/id.png"; before each file it repaints and
     * services the repaint so the loading bar reflects fileIndex, since the decode blocks this
     * thread.
     */
    private void loadImages(byte[] ids) {
        int length = ids.length;
        fileCount = length;

        for (int i = 0; i < length; i++) {
            fileIndex = i;
            repaint();
            serviceRepaints();
            System.gc();
            images[ids[i]] = loadImage(new StringBuffer().append("/").append(ids[i]).append(".png").toString());
        }
    }

    /**
     * Starts menu music, loads the shared images and cuts sprites whose grids fix frame meanings:
     * 10 digit frames, 52 card faces in 13 by 4 so the frame equals the card id, 4 corner frames,
     * 8 panel pieces and 3 place icons. The copied dimensions feed every layout below, and
     * layoutReady stops state 18 from loading again.
     */
    private void loadGameSprites() {
        startMenuMusic();
        byte[] ids = new byte[]{0, 6, 1, 7, 2, 14, 3, 4, 5, 8, 9, 10, 11, 12, 13};
        loadImages(ids);
        // Must follow loadImages, as createSprite divides the loaded image's size.
        initSpriteArray();
        sprites[0] = createSprite(images[0], 10, 1);
        sprites[6] = createSprite(images[6], 2, 1);
        sprites[1] = createSprite(images[1], 13, 4);
        sprites[7] = createSprite(images[7], 2, 1);
        sprites[2] = createSprite(images[2], 13, 4);
        sprites[14] = createSprite(images[14], 2, 1);
        sprites[8] = createSprite(images[8], 4, 1);
        sprites[9] = createSprite(images[9], 2, 1);
        sprites[11] = createSprite(images[11], 8, 1);
        sprites[12] = createSprite(images[12], 3, 1);
        cardWidth = sprites[1].getWidth();
        cardHeight = sprites[1].getHeight();
        handCardWidth = sprites[6].getWidth();
        handCardHeight = sprites[6].getHeight();
        trickCardWidth = sprites[7].getWidth();
        trickCardHeight = sprites[7].getHeight();
        digitWidth = sprites[0].getWidth();
        digitHeight = sprites[0].getHeight();
        tileWidth = sprites[9].getWidth();
        tileHeight = sprites[9].getHeight();
        panelWidth = sprites[11].getWidth();
        panelHeight = sprites[11].getHeight();
        boardWidth = images[10].getWidth();
        boardHeight = images[10].getHeight();
        iconWidth = sprites[12].getWidth();
        iconHeight = sprites[12].getHeight();
        layoutReady = true;
    }

    /**
     * Each slot loads only when empty, which is why loadLevelResources nulls slots 15..18 before
     * calling. Files are numbered from 1, so levelNumber 0 reads "/c1.png" and its siblings; face
     * and banner strips get 3 frames for level 0 and 4 otherwise, matching the roster sizes in
     * chooseOpponents.
     */
    private static void loadLevelImages(int levelNumber) {
        if (images[15] == null) {
            images[15] = loadImage(new StringBuffer().append("/c").append(levelNumber + 1).append(".png").toString());
        }

        if (images[16] == null) {
            images[16] = loadImage(new StringBuffer().append("/t").append(levelNumber + 1).append(".png").toString());
        }

        if (images[17] == null) {
            images[17] = loadImage(new StringBuffer().append("/f").append(levelNumber + 1).append(".png").toString());
            sprites[17] = createSprite(images[17], levelNumber == 0 ? 3 : 4, 1);
            faceWidth = sprites[17].getWidth();
            faceHeight = sprites[17].getHeight();
        }

        if (images[18] == null) {
            images[18] = loadImage(new StringBuffer().append("/b").append(levelNumber + 1).append(".png").toString());
            sprites[18] = createSprite(images[18], levelNumber == 0 ? 3 : 4, 1);
            bannerWidth = sprites[18].getWidth();
        }
    }

    /**
     * Scans "/s.b" from the start on each call: an int count, then that many key and value pairs
     * as readUTF strings. Returns the first matching value trimmed, or null when no key matches or
     * reading fails; the stream is closed either way. Paint code calls it directly every frame;
     * only getString keeps results.
     */
    private String lookupString(String key) {
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream("/s.b");
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();

            while (count > 0) {
                String entryKey = input.readUTF();
                String entryValue = input.readUTF();
                if (entryKey.equals(key)) {
                    return entryValue.trim();
                }

                --count;
            }
        } catch (Throwable ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {
                }
            }

        }

        return null;
    }

    /**
     * Returns a cached lookupString result, filling the cache on first use.
     */
    private String getString(String key) {
        if (this.stringCache.containsKey(key)) {
            return (String)this.stringCache.get(key);
        } else {
            String value = this.lookupString(key);
            this.stringCache.put(key, value);
            return value;
        }
    }

    /**
     * Maps effect ids 0 and 1 to their WAV resources; other ids give an empty path.
     */
    private static String getSoundPath(int id) {
        if (id == 0) {
            return "/f.wav";
        } else {
            return id == 1 ? "/c.wav" : "";
        }
    }

    /**
     * Stops music so the effect at the new sfxVolume is heard on its own.
     */
    private void previewSfx() {
        stopMusic();
        playSfx(0, 0, 0);
    }

    /**
     * Loops the menu MIDI without end (loop count -1) unless music is already running, so repeated
     * calls do not restart it.
     */
    private void startMenuMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }

    }

    /**
     * Centres text inside the current clip, so callers narrow the clip to the area first; with
     * clip x 60, width 360 and a 100-pixel string, x is 60 + 130 = 190.
     */
    private static void drawCenteredText(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres on the canvas, shifted by half the clip x: with clip x 0, width 480 and an 80-pixel
     * string, x is (0 + 480 - 80) / 2 = 200.
     */
    private static void drawCenteredInCanvas(String text, int y, Graphics graphics, Canvas canvas) {
        int x = (graphics.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left-aligns 3 pixels inside the clip; drawRightText mirrors it against the clip's right
     * edge.
     */
    private static void drawLeftText(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + 3;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightText(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digits from sprite frames with a one-pixel gap; other characters such as a minus sign
     * draw nothing but still take a slot, so "-5" puts the 5 at startX + digitWidth + 1.
     */
    private static void drawDigits(String text, int startX, int y, Graphics graphics) {
        for (int index = 0; index < text.length(); ++index) {
            int digit = "0123456789".indexOf(text.charAt(index));
            if (digit >= 0) {
                sprites[0].setFrame(digit);
                sprites[0].setPosition(startX + index * (digitWidth + 1), y);
                sprites[0].paint(graphics);
            }
        }

    }

    /**
     * Decodes UTF-8 bytes to chars: a lead byte below 128 is taken as is, one below 224 joins one
     * continuation byte, any other joins two. For bytes 0xC3 0xA9, (3 << 6) | 41 gives 233. The
     * char array is sized to the byte count, which is never shorter than the result.
     */
    private static String decodeUtf8(byte[] utf8Bytes) {
        int length = utf8Bytes.length;
        char[] chars = new char[length];
        int count = 0;

        for (int src = 0; src < length; ++src) {
            int value;
            if ((value = utf8Bytes[src] & 0xff) >= 128) {
                if (value < 224) {
                    ++src;
                    value = (value & 31) << 6 | utf8Bytes[src] & 63;
                } else {
                    ++src;
                    value = (value & 15) << 12 | (utf8Bytes[src] & 63) << 6;
                    ++src;
                    // skip the byte order mark
                    if ((value |= utf8Bytes[src] & 63) == '\ufeff') {
                        continue;
                    }
                }
            }

            chars[count++] = (char)value;
        }

        return new String(chars, 0, count);
    }

    /**
     * One pass of the main loop. It yields, then skips work and re-queues itself until 40 ms have
     * passed since the last pass; it also stops when another displayable is current, and
     * showNotify restarts it. Splash and loading states advance on their timers, game states
     * update and repaint, and menu states are not re-queued here because their key handlers call
     * requestRedraw.
     */
    public final void run() {
        Thread.yield();
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }

        // Returning without re-queuing ends the loop while MenuScreen or another screen is shown.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
            return;
        }

        switch (screenState) {
            case 1:
                // Splash screens last 3000 ms, 75 ticks of 40 ms; handleSplashKey zeroes stateTimer
                // so fire skips ahead.
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/p.png");
                    screenState = 2;
                    stateTimer = 3000;
                    repaint();
                }

                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            // The second splash ends in the loading state 18 with "/s.png" kept as the menu
            // backdrop.
            case 2:
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/s.png");
                    screenState = 18;
                    stateTimer = 3000;
                    repaint();
                }

                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            // Game states fall through into the repaint below, so they update, redraw and re-queue
            // in one pass.
            case 24:
                this.updateGame();
            case 15:
            case 22:
            case 23:
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            // Loads assets only on the first visit; later visits go straight to the main menu.
            case 18:
                if (!layoutReady) {
                    startMenuMusic();
                    loadGameSprites();
                }

                showMainMenu();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;
            default:
                break;
        }

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Recomputes the direction and soft-key flags from a key code or keyAction; soft keys -6 and
     * -7 match by absolute value, so devices reporting +6 or +7 match too. Every flag is false
     * while keyDown is false.
     */
    private static void updateKeyFlags(int keyCode) {
        softLeft = keyDown && Math.abs(keyCode) == Math.abs(-6);
        softRight = keyDown && Math.abs(keyCode) == Math.abs(-7);
        fire = keyDown && (keyCode == KEY_NUM5 || keyAction == FIRE);
        left = keyDown && (keyCode == KEY_NUM4 || keyAction == LEFT);
        right = keyDown && (keyCode == KEY_NUM6 || keyAction == RIGHT);
        up = keyDown && (keyCode == KEY_NUM2 || keyAction == UP);
        down = keyDown && (keyCode == KEY_NUM8 || keyAction == DOWN);
    }

    /**
     * Resets the last key and all flags, so a press already handled is not seen again by the next
     * pass or handler.
     */
    private void clearKeyState() {
        lastKeyCode = 9999;
        keyAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clears key state, repaints and queues a run pass; the usual ending of a key handler.
     */
    private void requestRedraw() {
        clearKeyState();
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Handles keys in game and result states. In states 5 and 6 it records directions in keyMask:
     * each diagonal sets two bits and clears the opposite two, so number 9 sets 64 and 32 and the
     * mask -7 clears 2 and 4. updateSelection consumes the mask on the next pass.
     */
    private void handleKeyAction(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 5:
            case 6:
                if (keyCode == KEY_NUM9) {
                    keyMask = keyMask | 64 | 32;
                    keyMask &= -7;
                } else if (keyCode == KEY_NUM3) {
                    keyMask = keyMask | 2 | 32;
                    keyMask &= -69;
                } else if (keyCode == KEY_NUM7) {
                    keyMask = keyMask | 64 | 4;
                    keyMask &= -35;
                } else if (keyCode == KEY_NUM1) {
                    keyMask = keyMask | 2 | 4;
                    keyMask &= -97;
                } else if (keyCode != KEY_NUM8 && keyAction != DOWN) {
                    if (keyCode != KEY_NUM2 && keyAction != UP) {
                        if (keyCode != KEY_NUM4 && keyAction != LEFT) {
                            if (keyCode != KEY_NUM6 && keyAction != RIGHT) {
                                if (keyCode == KEY_NUM5 || keyAction == FIRE) {
                                    keyMask += 256;
                                }
                            } else {
                                keyMask |= 32;
                                keyMask &= -5;
                            }
                        } else {
                            keyMask |= 4;
                            keyMask &= -33;
                        }
                    } else {
                        keyMask |= 2;
                    }
                } else {
                    keyMask |= 64;
                }

                // A soft key during selection saves the state and opens the pause menu; in state 5
                // it only redraws.
                if (softLeft || softRight) {
                    if (screenState != 6) {
                        this.requestRedraw();
                        return;
                    }

                    returnState = screenState;
                    this.showPauseMenu();
                    return;
                }
                break;
            case 15:
                if (fire) {
                    screenState = 5;
                    this.requestRedraw();
                    return;
                }
                break;
            // Confirming the end screen scores the game, removes the save, and offers MenuScreen
            // for name entry only when the score qualifies; menuIndex lands on 1 because the save
            // has just been deleted.
            case 16:
            case 17:
                if (softRight || fire) {
                    computeFinalScore();
                    deleteSaveGame();
                    this.createMenu();
                    if (menu.isHighScore(finalScore)) {
                        screenState = 0;
                        menu.setScore(finalScore);
                        Display.getDisplay(MainMidlet.instance).setCurrent(menu);
                        menu.start();
                        Thread.yield();
                    } else {
                        menu = null;
                        runGc();
                    }

                    showMainMenu();
                    menuIndex = hasSave ? 0 : 1;
                    return;
                }
                break;
            // Score sheet: up and down scroll, clamped so the last round stays on the last visible
            // row; with round 9 (10 rows) and 6 visible rows, scrollTop ranges 0..4.
            case 22:
                if (up) {
                    --scrollTop;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                } else if (down) {
                    ++scrollTop;
                    if (scrollTop > round + 1 - visibleRows) {
                        scrollTop = round + 1 - visibleRows;
                        if (scrollTop < 0) {
                            scrollTop = 0;
                        }
                    }
                } else if (fire) {
                    // Setting subState 1 first means an ongoing game deals the next round on
                    // return; an ended game opens a result text, topic 5 or 6 for a loss leading
                    // to state 17, or a win topic leading to 14, or to 16 on level 2.
                    subState = 1;
                    int placeResult = checkGameEnd();
                    if (placeResult == -1979) {
                        screenState = 5;
                    } else if (placeResult != 1) {
                        showInfoScreen(level == 2 ? 5 : 6, placeResult, 17);
                    } else if (placeResult == 1) {
                        switch (level) {
                            case 0:
                                showInfoScreen(1, placeResult, 14);
                                break;
                            case 1:
                                showInfoScreen(3, placeResult, 14);
                                break;
                            case 2:
                                showInfoScreen(4, placeResult, 16);
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.requestRedraw();
                return;
            // Paged table text: down and up turn pages; fire turns the page or, on the last one,
            // enters nextState.
            case 23:
                if (down) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        this.requestRedraw();
                        return;
                    }
                } else if (up) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        this.requestRedraw();
                        return;
                    }
                } else if (fire) {
                    if (pageIndex == pageCount - 1) {
                        returnToScreen();
                        // Reaching 14 after a win raises level, records it in savedLevel and sets
                        // up the new table, which opens that level's own text.
                        if (screenState == 14) {
                            if (level < 2) {
                                level++;
                                savedLevel = Math.max(savedLevel, level);
                            }

                            this.loadLevelResources();
                        }
                    } else {
                        ++pageIndex;
                    }

                    this.requestRedraw();
                    return;
                }
                break;
            default:
                break;
        }

    }

    private void refreshKeyFlags(int keyCode) {
        updateKeyFlags(keyCode);
    }

    /**
     * Records the press, maps non-soft keys to a game action, then runs menu handling before
     * gameplay handling. A menu handler that changes state usually ends in requestRedraw, which
     * clears keyAction, so the new state's gameplay handler sees only the raw key code.
     */
    public final void keyPressed(int keyCode) {
        keyDown = true;
        lastKeyCode = keyCode;
        keyAction = 9999;
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            keyAction = getGameAction(lastKeyCode);
        }

        this.handleKeyMenu(lastKeyCode);
        this.handleKeyAction(lastKeyCode);
    }

    /**
     * Runs on key release. Fire ends the current splash; on the sound question the left soft key
     * turns music and effects on, the right turns them off, and either saves the choice and starts
     * the first splash.
     */
    private void handleSplashKey(int keyCode) {
        switch (screenState) {
            case 1:
            case 2:
            case 18:
                if (fire) {
                    stateTimer = 0;
                    return;
                }
                break;
            case 21:
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    musicEnabled = true;
                    sfxEnabled = true;
                    saveOptions();
                    screenState = 1;
                    stateTimer = 3000;
                }

                if (Math.abs(keyCode) == Math.abs(-7)) {
                    musicEnabled = false;
                    sfxEnabled = false;
                    saveOptions();
                    screenState = 1;
                    stateTimer = 3000;
                }

                this.requestRedraw();
                return;
            default:
                break;
        }

    }

    /**
     * Acts on the main menu row: 0 loads the save, 1 starts a new game (straight into level 0 when
     * nothing is unlocked, else the level list), 2 opens the instructions, 3 the options, 4 the
     * high-score screen, 5 the exit question.
     */
    private void onSelectMenu() {
        if (menuIndex == 0) {
            stopMusic();
            this.loadGame();
        }

        if (menuIndex == 1) {
            if (savedLevel == 0) {
                level = savedLevel;
                stopMusic();
                this.reloadStage();
                return;
            }

            screenState = 13;
            return;
        }

        if (menuIndex == 2) {
            this.wrappedLines = null;
            System.gc();
            this.readTextResource("/ins.d");
            int lineHeight = fontHeight + 1;
            // Lines per page: screen height less three text lines and one bottom panel, minus one
            // line. With fontHeight 16 and a 12-pixel corner sprite, (500 - 51 - 30) / 17 - 1 =
            // 23.
            this.rowsPerPage = (500 - 3 * lineHeight - (fontHeight + sprites[8].getHeight() + 2)) / lineHeight - 1;
            this.wrappedLines = wrapText(textBuffer.toString(), 454);
            // Ceiling division: 50 lines at 23 per page gives 2 + 1 = 3 pages.
            this.pageCount = this.wrappedLines.size() / this.rowsPerPage + (this.wrappedLines.size() % this.rowsPerPage > 0 ? 1 : 0);
            this.pageIndex = 0;
            screenState = 12;
            return;
        }

        if (menuIndex == 3) {
            screenState = 9;
            return;
        }

        if (menuIndex == 4) {
            screenState = 0;
            this.createMenu();
            Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
            this.menu.start();
            Thread.yield();
            return;
        }

        if (menuIndex == 5) {
            screenState = 25;
        }

    }

    /**
     * Acts on the pause menu row: 0 resumes returnState, 1 restarts the level, 2 opens options
     * over the game, 3 saves, stops music and returns to the main menu.
     */
    private void activateMenuItem() {
        if (menuIndex == 0) {
            screenState = returnState;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 1) {
            this.stopAndReset();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 2) {
            screenState = 20;
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 3) {
            this.saveGame();
            stopMusic();
            this.showMainMenu();
            menuIndex = hasSave ? 0 : 1;
        }

    }

    /**
     * Handles keys in menu states; it runs before handleKeyAction for every press.
     */
    private void handleKeyMenu(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                // The lowest reachable main row is 0 with a save and 1 without, so the continue
                // row is skipped when there is nothing to load; moving up from the lowest row
                // wraps to the last.
                if (left || up) {
                    if (menuIndex > (hasSave ? 0 : 1)) {
                        --menuIndex;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }

                    this.requestRedraw();
                    return;
                }

                if (right || down) {
                    menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : (hasSave ? 0 : 1);
                    this.requestRedraw();
                    return;
                }

                if (fire) {
                    this.onSelectMenu();
                    if (screenState != 0) {
                        this.requestRedraw();
                        return;
                    }
                }
                break;
            case 9:
            case 20:
                if (up) {
                    if (optionIndex > 0) {
                        --optionIndex;
                    } else {
                        optionIndex = 2;
                    }

                    this.requestRedraw();
                }

                if (down) {
                    if (optionIndex < 2) {
                        ++optionIndex;
                    } else {
                        optionIndex = 0;
                    }

                    this.requestRedraw();
                }

                // Right raises the selected volume by 5 up to 100, or toggles vibration; the music
                // change applies live and the effect change plays a preview.
                if (right) {
                    if (optionIndex == 1 && musicEnabled) {
                        if (musicVolume < 100) {
                            musicVolume = (byte)(musicVolume + 5);
                        }

                        setMusicVolume(musicVolume);
                    }

                    if (optionIndex == 2 && sfxEnabled) {
                        if (sfxVolume < 100) {
                            sfxVolume = (byte)(sfxVolume + 5);
                        }

                        previewSfx();
                    }

                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }

                    this.requestRedraw();
                }

                // Left lowers a volume by 5 but not below 5; at 5 it stays, so the volume never
                // reaches 0 here.
                if (left) {
                    if (optionIndex == 1 && musicEnabled) {
                        if (musicVolume > 5) {
                            musicVolume = (byte)(musicVolume - 5);
                        }

                        setMusicVolume(musicVolume);
                    }

                    if (optionIndex == 2 && sfxEnabled) {
                        if (sfxVolume > 5) {
                            sfxVolume = (byte)(sfxVolume - 5);
                        }

                        previewSfx();
                    }

                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }

                    this.requestRedraw();
                }

                // Fire toggles the selected switch; enabling vibration gives a 200 ms pulse, and
                // enabling music restarts menu music only on the main-menu options screen.
                if (fire) {
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }

                    if (optionIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 9) {
                            startMenuMusic();
                        }
                    }

                    if (optionIndex == 2) {
                        sfxEnabled = !sfxEnabled;
                    }

                    this.requestRedraw();
                }

                // left soft key discards the changes by reloading the stored options
                if (softLeft) {
                    stopMusic();
                    this.loadOptions();
                    if (screenState == 9) {
                        menuIndex = 3;
                        this.showMainMenu();
                    }

                    if (screenState == 20) {
                        this.showPauseMenu();
                    }

                    this.requestRedraw();
                }

                // The right soft key keeps the changes by saving them, then returns to the menu
                // the options came from.
                if (softRight) {
                    saveOptions();
                    if (screenState == 9) {
                        menuIndex = 3;
                        this.showMainMenu();
                    }

                    if (screenState == 20) {
                        this.showPauseMenu();
                        return;
                    }
                }
                break;
            // Any key here hands the display to MenuScreen.
            case 10:
                screenState = 0;
                this.createMenu();
                Display.getDisplay(MainMidlet.instance).setCurrent(this.menu);
                this.menu.start();
                Thread.yield();
                return;
            case 12:
                if (down) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        this.requestRedraw();
                        return;
                    }
                } else if (up) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        this.requestRedraw();
                        return;
                    }
                } else if (fire || softLeft) {
                    menuIndex = 2;
                    this.showMainMenu();
                    this.requestRedraw();
                    return;
                }
                break;
            // The level list wraps both ways; fire starts only a level up to savedLevel, and the
            // left soft key returns to the new-game row.
            case 13:
                if (up) {
                    if (levelIndex > 0) {
                        --levelIndex;
                    } else {
                        levelIndex = levelMenuItems.size() - 1;
                    }

                    this.requestRedraw();
                    return;
                }

                if (down) {
                    if (levelIndex < levelMenuItems.size() - 1) {
                        ++levelIndex;
                    } else {
                        levelIndex = 0;
                    }

                    this.requestRedraw();
                    return;
                }

                if (softLeft) {
                    menuIndex = 1;
                    this.showMainMenu();
                    this.requestRedraw();
                    return;
                }

                if (fire && levelIndex <= savedLevel) {
                    level = levelIndex;
                    this.requestRedraw();
                    stopMusic();
                    this.reloadStage();
                    return;
                }
                break;
            case 19:
                if (up) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    } else {
                        menuIndex = pauseMenuItems.size() - 1;
                    }

                    this.requestRedraw();
                }

                if (down) {
                    if (menuIndex < pauseMenuItems.size() - 1) {
                        ++menuIndex;
                    } else {
                        menuIndex = 0;
                    }

                    this.requestRedraw();
                }

                if (fire) {
                    this.activateMenuItem();
                    this.requestRedraw();
                    return;
                }
                break;
            // Exit question: the left soft key saves options and quits, any other key returns to
            // the main menu.
            case 25:
                if (softLeft) {
                    saveOptions();
                    screenState = 0;
                    MainMidlet.quit();
                    return;
                }

                screenState = 3;
                this.requestRedraw();
                break;
            default:
                break;
        }

    }

    /**
     * Clears the keyMask bits a press set; the masks mirror handleKeyAction, so -97 removes the 32
     * and 64 set by number 9. Then it ends the press, lets handleSplashKey act on the release, and
     * recomputes the flags, which are now all false.
     */
    public final void keyReleased(int keyCode) {
        keyAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            keyAction = getGameAction(keyCode);
        }

        if (keyCode == KEY_NUM9) {
            keyMask &= -97;
        } else if (keyCode == KEY_NUM3) {
            keyMask &= -35;
        } else if (keyCode == KEY_NUM7) {
            keyMask &= -69;
        } else if (keyCode == KEY_NUM1) {
            keyMask &= -7;
        } else if (keyCode != KEY_NUM8 && keyAction != DOWN) {
            if (keyCode != KEY_NUM2 && keyAction != UP) {
                if (keyCode != KEY_NUM4 && keyAction != LEFT) {
                    if (keyCode != KEY_NUM6 && keyAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || keyAction == FIRE) {
                            keyMask &= -257;
                        }
                    } else {
                        keyMask &= -33;
                    }
                } else {
                    keyMask &= -5;
                }
            } else {
                keyMask &= -3;
            }
        } else {
            keyMask &= -65;
        }

        keyDown = false;
        this.handleSplashKey(keyCode);
        this.refreshKeyFlags(keyCode);
    }

    /**
     * Turns a touch into the key code TouchUi assigns to that point. The sound question reacts
     * only to the release, so it gets no press; the splash states need the release too, since
     * handleSplashKey runs there.
     */
    public final void pointerPressed(int x, int y) {
        if (screenState != 21) {
            this.keyPressed(TouchUi.keyCodeAt(x, y));
        }

        if (screenState == 21 || screenState == 1 || screenState == 2) {
            this.keyReleased(TouchUi.keyCodeAt(x, y));
        }

    }

    /**
     * Repeats one frame across a rectangle, clipped to it; the clip is reset to the whole canvas
     * afterwards, so a caller's earlier clip is lost.
     */
    private static void tileSprite(Graphics graphics, int spriteIndex, int frame, int startX, int startY, int width, int height) {
        int stepX = sprites[spriteIndex].getWidth();
        int stepY = sprites[spriteIndex].getHeight();
        graphics.setClip(startX, startY, width, height);

        for (int y = startY; y < startY + height; y += stepY) {
            for (int x = startX; x < startX + width; x += stepX) {
                sprites[spriteIndex].setFrame(frame);
                sprites[spriteIndex].setPosition(x, y);
                sprites[spriteIndex].paint(graphics);
            }
        }

        graphics.setClip(0, 0, 480, 500);
    }

    /**
     * Draws the full-screen layers that cover everything else: splash pictures, the loading screen
     * with its bar, and the sound question with soft-key labels.
     */
    private void drawOverlay(Graphics graphics) {
        switch (screenState) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 480, 500);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 240, 250, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 18:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 480, 500);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 240, 250, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The bar is hidden on the last file, since fileIndex then equals fileCount - 1.
                if (this.fileCount > 0 && this.fileIndex < this.fileCount - 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 500 - fontHeight - 2, 480, fontHeight + 2);
                    // progress in 8.8 fixed point, scaled to the 480 pixel bar width
                    int progress = (this.fileIndex << 8 << 8) / (this.fileCount - 1 << 8);
                    // Example: fileIndex 7 of 15 gives (7 << 16) / (14 << 8) = 128, a half in 8.8,
                    // and 128 * 122880 >> 16 = 240 pixels; 122880 is 480 << 8.
                    int width = progress * 122880 >> 8 >> 8;
                    graphics.setColor(7864320);
                    graphics.fillRect(0, 500 - fontHeight - 2, width, fontHeight + 2);
                    graphics.setColor(16777215);
                    // The label is drawn across the whole bar and again with the clip cut to the
                    // filled width.
                    drawCenteredInCanvas(this.lookupString("43"), 500 - fontHeight - 1, graphics, this);
                    graphics.setClip(0, 0, width, 500);
                    graphics.setColor(16777215);
                    drawCenteredInCanvas(this.lookupString("43"), 500 - fontHeight - 1, graphics, this);
                    graphics.setColor(0);
                    graphics.drawRect(0, 500 - fontHeight - 2, 480, fontHeight + 2);
                }
                break;
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 480, 500);
                graphics.setColor(16777215);
                drawCenteredText(this.lookupString("46"), (500 - fontHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("47"));
                drawLeftText(textBuffer.toString(), 500 - fontHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("48"));
                drawRightText(textBuffer.toString(), 500 - fontHeight - 1, graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws menu-type screens; states 19 and 20 skip the backdrop because drawByState has already
     * drawn the game board under them.
     */
    private void drawScreen(Graphics graphics) {
        switch (screenState) {
            case 3:
                this.drawBackground(graphics);
                this.drawMainMenu(graphics);
                break;
            case 9:
                this.drawBackground(graphics);
                this.drawOptions(graphics);
                break;
            case 12:
                this.drawBackground(graphics);
                this.drawInstructions(graphics);
                break;
            case 13:
                this.drawBackground(graphics);
                this.drawLevelMenu(graphics);
                break;
            case 19:
                this.drawPauseMenu(graphics);
                break;
            case 20:
                this.drawOptions(graphics);
                break;
            case 25:
                this.drawBackground(graphics);
                this.drawExitConfirm(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Draws a soft-key label panel 192 pixels wide on the bottom row, at x 0 or x 288, with a
     * corner sprite on its inner side; the text is centred by clipping to the panel.
     */
    private void drawPanel(Graphics graphics, String text, boolean leftSide) {
        int panelWidth = 192;
        int lineHeight = fontHeight;
        graphics.setClip(0, 0, 480, 500);
        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        int startX = leftSide ? 0 : 288;
        if (leftSide) {
            sprites[8].setFrame(1);
            sprites[8].setPosition(startX + panelWidth, 500 - lineHeight - cornerHeight);
            sprites[8].paint(graphics);
        } else {
            sprites[8].setFrame(0);
            sprites[8].setPosition(startX - cornerWidth, 500 - lineHeight - cornerHeight);
            sprites[8].paint(graphics);
        }

        graphics.setColor(0);
        graphics.fillRect(startX, 500 - lineHeight - cornerHeight, panelWidth, cornerHeight);
        graphics.fillRect(startX + (leftSide ? panelWidth : -cornerWidth), 500 - lineHeight, cornerWidth, lineHeight);
        graphics.setColor(7864320);
        graphics.fillRect(startX + (leftSide ? 0 : -1), 500 - lineHeight - 1, panelWidth + 1, lineHeight + 1);
        graphics.setColor(16777215);
        graphics.drawLine(startX, 500 - lineHeight - cornerHeight + 3, startX + panelWidth, 500 - lineHeight - cornerHeight + 3);
        graphics.drawLine(startX + (leftSide ? panelWidth : -cornerWidth) + 3, 500 - lineHeight, startX + (leftSide ? panelWidth : -cornerWidth) + 3, 500);
        graphics.setColor(10790052);
        graphics.drawLine(startX + (leftSide ? 0 : -1), 500 - lineHeight - cornerHeight + 5, startX + panelWidth, 500 - lineHeight - cornerHeight + 5);
        graphics.setClip(startX, 0, panelWidth, 500);
        graphics.setColor(16777215);
        drawCenteredText(text, 500 - lineHeight, graphics);
        graphics.setClip(0, 0, 480, 500);
    }

    private void drawBottomPanel(Graphics graphics) {
        this.drawPanel(graphics, this.lookupString("37"), true);
    }

    /**
     * Draws a wrapped message box whose first text line is at y. It starts from the margin band
     * and widens to the text: with marginTotal 120 the band is 360 wide, a 400-pixel text gives
     * leftX 40 and width 400, and text wider than 480 less two corners takes that full width. It
     * overwrites wrappedLines, so it must not run on a screen that pages through those lines.
     */
    private void drawListPanel(Graphics graphics, String text, int y) {
        int leftX = this.marginX;
        int boxWidth = 480 - this.marginTotal;
        int lineHeight = fontHeight + 2;
        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        this.wrappedLines = wrapText(text, 474 - 2 * cornerWidth);
        int textWidth = font.stringWidth(text) + 2 * cornerWidth;
        if (textWidth > 480 - 2 * cornerWidth) {
            leftX = cornerWidth;
            boxWidth = 480 - 2 * cornerWidth;
        } else if (textWidth > boxWidth) {
            leftX = (480 - textWidth) / 2;
            boxWidth = textWidth;
        }

        int boxHeight = this.wrappedLines.size() * lineHeight;
        graphics.setClip(0, 0, 480, 500);
        sprites[8].setFrame(0);
        sprites[8].setPosition(leftX - cornerWidth, y - cornerHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(1);
        sprites[8].setPosition(leftX + boxWidth + 1, y - cornerHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(2);
        sprites[8].setPosition(leftX - cornerWidth, y + boxHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(3);
        sprites[8].setPosition(leftX + boxWidth + 1, y + boxHeight);
        sprites[8].paint(graphics);
        graphics.setColor(0);
        graphics.fillRect(leftX, y - cornerHeight, boxWidth + 1, boxHeight + 2 * cornerHeight + 1);
        graphics.fillRect(leftX - cornerWidth, y, cornerWidth, boxHeight);
        graphics.fillRect(leftX + boxWidth + 1, y, cornerWidth, boxHeight);
        graphics.setColor(16777215);
        graphics.drawLine(leftX, y - cornerHeight + 3, leftX + boxWidth, y - cornerHeight + 3);
        graphics.drawLine(leftX - cornerWidth + 3, y, leftX - cornerWidth + 3, y + boxHeight);
        graphics.drawLine(leftX, y + boxHeight + cornerHeight - 3, leftX + boxWidth, y + boxHeight + cornerHeight - 3);
        graphics.drawLine(leftX + boxWidth + cornerWidth - 3, y, leftX + boxWidth + cornerWidth - 3, y + boxHeight);
        int lines = this.wrappedLines.size();

        for (int lineIndex = 0; lineIndex < lines; ++lineIndex) {
            String line = (String)this.wrappedLines.elementAt(lineIndex);
            drawCenteredText(line, y + lineIndex * lineHeight, graphics);
        }

    }

    /**
     * Clears to black, draws the backdrop and sets the 60-pixel margins that later menu drawing
     * reads.
     */
    private void drawBackground(Graphics graphics) {
        this.marginX = 60;
        this.marginTotal = this.marginX * 2;
        graphics.setClip(0, 0, 480, 500);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 500);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 240, 250, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 480, 500);
        int cornerWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getHeight();
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.fillRect(x - cornerWidth, y, cornerWidth, height);
        graphics.fillRect(x + width, y, cornerWidth, height);
        graphics.fillRect(x, y - cornerHeight, width, cornerHeight);
        graphics.fillRect(x, y + height, width, cornerHeight);
        graphics.setColor(16777215);
        graphics.drawLine(x, y - cornerHeight + 3, x + width, y - cornerHeight + 3);
        graphics.drawLine(x - cornerWidth + 3, y, x - cornerWidth + 3, y + height);
        graphics.drawLine(x, y + height + cornerHeight - 3, x + width, y + height + cornerHeight - 3);
        graphics.drawLine(x + width + cornerWidth - 3, y, x + width + cornerWidth - 3, y + height);
        sprites[8].setFrame(0);
        sprites[8].setPosition(x - cornerWidth, y - cornerHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(1);
        sprites[8].setPosition(x + width, y - cornerHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(2);
        sprites[8].setPosition(x - cornerWidth, y + height);
        sprites[8].paint(graphics);
        sprites[8].setFrame(3);
        sprites[8].setPosition(x + width, y + height);
        sprites[8].paint(graphics);
    }

    /**
     * Draws a menu row; the highlighted row gets a filled band and lines above and below, spanning
     * the margin band.
     */
    private void drawMenuRow(Graphics graphics, String text, int y, boolean highlighted) {
        graphics.setClip(0, 0, 480, 500);
        graphics.setColor(16777215);
        if (highlighted) {
            graphics.setColor(7864320);
            graphics.fillRect(this.marginX - 1, y + 1, 480 - this.marginTotal + 2, fontHeight + 4 - 1);
            graphics.setColor(10790052);
            graphics.drawLine(this.marginX - 1, y - 1, 480 - this.marginX, y - 1);
            graphics.drawLine(this.marginX - 1, y + fontHeight + 4, 480 - this.marginX, y + fontHeight + 4);
            graphics.setColor(16777215);
        }

        drawCenteredText(text, y + 2, graphics);
    }

    /**
     * Draws a title strip about half a row tall inside a frame; uppercase is applied before
     * centring.
     */
    private void drawHighlightRow(Graphics graphics, String text, int x, int y, boolean uppercase) {
        graphics.setClip(0, 0, 480, 500);
        graphics.setColor(7864320);
        graphics.fillRect(x - 1, y - 1, 480 - 2 * x + 2, (fontHeight + 4) / 2 + 2);
        graphics.setColor(16777215);
        if (uppercase) {
            drawCenteredText(text.toUpperCase(), y + 2, graphics);
            return;
        }

        drawCenteredText(text, y + 2, graphics);
    }

    /**
     * Clips to the margin band so drawLeftText and drawRightText align the label and the value to
     * its edges.
     */
    private void drawTwoColumnRow(Graphics graphics, String leftText, String rightText, int y, boolean highlighted) {
        graphics.setClip(this.marginX, 0, 480 - this.marginTotal, 500);
        graphics.setColor(16777215);
        if (highlighted) {
            graphics.setColor(7864320);
            graphics.fillRect(this.marginX, y + 1, 480 - this.marginTotal, fontHeight + 4 - 1);
            graphics.setColor(10790052);
            graphics.drawLine(this.marginX - 1, y - 1, 480 - this.marginX, y - 1);
            graphics.drawLine(this.marginX - 1, y + fontHeight + 4, 480 - this.marginX, y + fontHeight + 4);
            graphics.setColor(16777215);
        }

        drawLeftText(leftText, y + 2, graphics);
        drawRightText(rightText, y + 2, graphics);
    }

    private void drawTwoColumnRowLower(Graphics graphics, String leftText, String rightText, int y, boolean highlighted) {
        this.drawTwoColumnRow(graphics, leftText, rightText.toLowerCase(), y, highlighted);
    }

    /**
     * Shows one main menu row at a time in a frame two rows above the bottom, with arrow frames 0
     * and 1 at its left and right ends.
     */
    private void drawMainMenu(Graphics graphics) {
        int lineHeight = fontHeight + 4;
        int boxY = 500 - 2 * lineHeight;
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, lineHeight);
        this.drawHighlightRow(graphics, this.mainMenuItems.elementAt(menuIndex).toString(), this.marginX, boxY, false);
        int arrowHeight = sprites[14].getHeight();
        sprites[14].setFrame(0);
        sprites[14].setPosition(this.marginX + 2, boxY + (lineHeight - arrowHeight) / 2);
        sprites[14].paint(graphics);
        sprites[14].setFrame(1);
        sprites[14].setPosition(this.marginX + (480 - this.marginTotal) - sprites[14].getWidth() - 2, boxY + (lineHeight - arrowHeight) / 2);
        sprites[14].paint(graphics);
    }

    private void drawPauseMenu(Graphics graphics) {
        int itemCount = this.pauseMenuItems.size();
        int itemHeight = fontHeight + 4;
        int boxHeight = itemCount * itemHeight;
        int cornerHeight = sprites[8].getHeight();
        // Centres title, gap and list vertically: (500 - title - list - 5) / 2.
        int boxY = (500 - itemHeight - boxHeight - 5) / 2;
        graphics.setColor(0);
        // Black strip joining the title frame to the list frame below it.
        graphics.fillRect(this.marginX + this.marginX / 3, boxY + itemHeight + cornerHeight, 480 - this.marginTotal - this.marginX / 3 * 2, 10);
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, itemHeight);
        this.drawHighlightRow(graphics, this.lookupString("24"), this.marginX, boxY, true);
        boxY += itemHeight + 2 * cornerHeight + 5;
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, boxHeight);

        for (int i = 0; i < itemCount; ++i) {
            this.drawMenuRow(graphics, this.pauseMenuItems.elementAt(i).toString(), boxY, i == menuIndex);
            boxY += itemHeight;
        }

    }

    private void drawLevelMenu(Graphics graphics) {
        int itemCount = this.levelMenuItems.size();
        int itemHeight = fontHeight + 4;
        int boxHeight = itemCount * itemHeight;
        int cornerHeight = sprites[8].getHeight();
        int boxY = (500 - itemHeight - boxHeight - 5 - itemHeight) / 2;
        graphics.setColor(0);
        graphics.fillRect(this.marginX + this.marginX / 3, boxY + itemHeight + cornerHeight, 480 - this.marginTotal - this.marginX / 3 * 2, 10);
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, itemHeight);
        this.drawHighlightRow(graphics, this.lookupString("7"), this.marginX, boxY, true);
        boxY += itemHeight + 2 * cornerHeight + 5;
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, boxHeight);

        for (int i = 0; i < itemCount; ++i) {
            this.drawMenuRow(graphics, this.levelMenuItems.elementAt(i).toString(), boxY, i == levelIndex);
            boxY += itemHeight;
        }

        this.drawBottomPanel(graphics);
    }

    /**
     * Draws the current page of wrappedLines; the frame shrinks on a last page with fewer lines
     * than rowsPerPage, and a page counter such as 2/3 appears when there is more than one page.
     */
    private void drawInstructions(Graphics graphics) {
        int startIndex = this.pageIndex * this.rowsPerPage;
        int totalLines = this.wrappedLines.size();
        int lineHeight = fontHeight + 1;
        int remainingLines = totalLines - startIndex;
        int titleHeight = fontHeight + 4;
        int boxHeight = this.rowsPerPage * lineHeight + 2;
        if (remainingLines < this.rowsPerPage) {
            boxHeight = remainingLines * lineHeight;
        }

        int cornerHeight = sprites[8].getHeight();
        int boxY = 5 + cornerHeight;
        graphics.setColor(0);
        graphics.fillRect(13, boxY + titleHeight + cornerHeight, 457, 10);
        drawFrame(graphics, 10, boxY, 460, titleHeight);
        this.drawHighlightRow(graphics, this.lookupString("28"), 10, boxY, true);
        boxY += titleHeight + 2 * cornerHeight + 5;
        drawFrame(graphics, 10, boxY, 460, boxHeight);
        graphics.setClip(10, 0, 460, 500);
        graphics.setColor(16777215);

        for (int lineIndex = startIndex; lineIndex < totalLines && lineIndex < startIndex + this.rowsPerPage; ++lineIndex) {
            String line = (String)this.wrappedLines.elementAt(lineIndex);
            drawCenteredText(line, boxY + (lineIndex - startIndex) * lineHeight, graphics);
        }

        this.drawBottomPanel(graphics);
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            this.drawPanel(graphics, textBuffer.toString(), false);
        }

    }

    /**
     * Draws the three option rows, vibration, music and effects, each showing its value or the off
     * label.
     */
    private void drawOptions(Graphics graphics) {
        int lineHeight = fontHeight + 4;
        this.drawBottomPanel(graphics);
        this.drawPanel(graphics, this.lookupString("36"), false);
        graphics.setClip(this.marginX, 0, 480 - this.marginX, 500);
        int boxHeight = lineHeight + lineHeight + lineHeight;
        int cornerHeight = sprites[8].getHeight();
        int boxY = (500 - lineHeight - boxHeight - 5 - 2 * fontHeight) / 2;
        if (boxY < 0) {
            boxY = 0;
        }

        graphics.setColor(0);
        graphics.fillRect(this.marginX + this.marginX / 3, boxY + lineHeight + cornerHeight, 480 - this.marginTotal - this.marginX / 3 * 2, 10);
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, lineHeight);
        this.drawHighlightRow(graphics, this.lookupString("27"), this.marginX, boxY, true);
        boxY += lineHeight + 2 * cornerHeight + 5;
        drawFrame(graphics, this.marginX, boxY, 480 - this.marginTotal, boxHeight);
        // Row k starts at boxY + k * lineHeight, so only the row of optionIndex falls between
        // selectedStart and selectedEnd; its neighbours lie one pixel outside.
        int selectedStart = boxY + optionIndex * lineHeight - 1;
        int selectedEnd = selectedStart + lineHeight;
        graphics.setColor(16777215);
        this.drawTwoColumnRowLower(graphics, this.lookupString("33"), vibrationEnabled ? this.lookupString("38") : this.lookupString("39"), boxY, boxY >= selectedStart && boxY <= selectedEnd);
        boxY += lineHeight;
        if (musicEnabled) {
            this.drawTwoColumnRowLower(graphics, this.lookupString("34"), new StringBuffer().append(musicVolume).append("%").toString(), boxY, boxY >= selectedStart && boxY <= selectedEnd);
        } else {
            this.drawTwoColumnRowLower(graphics, this.lookupString("34"), this.lookupString("39"), boxY, boxY >= selectedStart && boxY <= selectedEnd);
        }

        boxY += lineHeight;
        if (sfxEnabled) {
            this.drawTwoColumnRowLower(graphics, this.lookupString("35"), new StringBuffer().append(sfxVolume).append("%").toString(), boxY, boxY >= selectedStart && boxY <= selectedEnd);
            return;
        }

        this.drawTwoColumnRowLower(graphics, this.lookupString("35"), this.lookupString("39"), boxY, boxY >= selectedStart && boxY <= selectedEnd);
    }

    private void drawExitConfirm(Graphics graphics) {
        this.drawListPanel(graphics, this.lookupString("49"), 250);
        this.drawPanel(graphics, this.lookupString("47"), true);
        this.drawPanel(graphics, this.lookupString("48"), false);
    }

    /**
     * Draws game and result screens; drawScreen and drawOverlay paint over this layer.
     */
    private void drawByState(Graphics graphics) {
        switch (screenState) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
            case 20:
                this.drawGameBoard(graphics);
                break;
            case 14:
            case 23:
                this.drawTableScreen(graphics);
                break;
            case 15:
                this.drawGameBoard(graphics);
                this.drawReadyText(graphics);
                break;
            case 16:
                this.drawGameCompleted(graphics);
                break;
            case 17:
                this.drawGameOver(graphics);
                break;
            case 22:
                this.drawGameBoard(graphics);
                this.drawScoreTable(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * The ready prompt (state 15) shows only the background and particles, without cards.
     */
    private void drawGameBoard(Graphics graphics) {
        graphics.setClip(0, 0, 480, 500);
        graphics.drawImage(images[16], 0, 500 - images[16].getHeight(), Graphics.TOP | Graphics.LEFT);
        if (screenState != 15) {
            this.drawTableCards(graphics);
            this.drawCursor(graphics);
        }

        drawParticles(graphics);
    }

    private void drawReadyText(Graphics graphics) {
        graphics.setColor(16777215);
        this.drawListPanel(graphics, this.lookupString("1"), 250);
    }

    private void drawGameCompleted(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 480, 500);
        this.drawListPanel(graphics, this.lookupString("44").toLowerCase(), 250);
        textBuffer.setLength(0);
        textBuffer.append(this.lookupString("26"));
        this.drawPanel(graphics, textBuffer.toString().toLowerCase(), false);
    }

    private void drawGameOver(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 480, 500);
        this.drawListPanel(graphics, this.lookupString("45").toLowerCase(), 250);
        textBuffer.setLength(0);
        textBuffer.append(this.lookupString("26"));
        this.drawPanel(graphics, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Portrait paints the game layer, menu layer, overlay and touch controls in that order;
     * landscape paints only a centred rotate picture.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        if (getWidth() <= getHeight()) {
            this.drawByState(graphics);
            this.drawScreen(graphics);
            this.drawOverlay(graphics);
            TouchUi.paint(graphics);
        } else {
            if (this.rotateHintImage == null) {
                this.rotateHintImage = loadImage("/rot.png");
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (this.rotateHintImage != null) {
                graphics.drawImage(this.rotateHintImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    /**
     * Factory options; loadOptions replaces them with stored values when it can.
     */
    private static void setDefaultOptions() {
        sfxEnabled = true;
        sfxVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
        savedLevel = 0;
    }

    /**
     * Creates store "A" with one record of the current options when it is empty. The record holds
     * boolean, byte, boolean, byte, boolean and int, the order loadOptions reads; failures are
     * ignored.
     */
    private static void initOptionsStore() {
        try {
            optionsStore = RecordStore.openRecordStore("A", true);
            if (optionsStore.getNumRecords() == 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeBoolean(sfxEnabled);
                dataStream.writeByte(sfxVolume);
                dataStream.writeBoolean(musicEnabled);
                dataStream.writeByte(musicVolume);
                dataStream.writeBoolean(vibrationEnabled);
                dataStream.writeInt(savedLevel);
                byte[] data = byteStream.toByteArray();
                optionsStore.addRecord(data, 0, data.length);
            }

            optionsStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Reads the first record of store "A"; any failure, such as a missing store on first run,
     * restores defaults and writes them.
     */
    private void loadOptions() {
        try {
            optionsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration recordEnum = optionsStore.enumerateRecords(null, null, false);
            int recordId = recordEnum.nextRecordId();
            byte[] payload = optionsStore.getRecord(recordId);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(payload));
            sfxEnabled = dataInputStream.readBoolean();
            sfxVolume = dataInputStream.readByte();
            musicEnabled = dataInputStream.readBoolean();
            musicVolume = dataInputStream.readByte();
            vibrationEnabled = dataInputStream.readBoolean();
            savedLevel = dataInputStream.readInt();
            optionsStore.closeRecordStore();
        } catch (Exception e) {
            setDefaultOptions();
            initOptionsStore();
        }

    }

    /**
     * Rewrites record 1, the id the first added record gets in a new store, with the field order
     * initOptionsStore writes.
     */
    private static void saveOptions() {
        try {
            optionsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeBoolean(sfxEnabled);
            dataStream.writeByte(sfxVolume);
            dataStream.writeBoolean(musicEnabled);
            dataStream.writeByte(musicVolume);
            dataStream.writeBoolean(vibrationEnabled);
            dataStream.writeInt(savedLevel);
            byte[] payload = byteStream.toByteArray();
            optionsStore.setRecord(1, payload, 0, payload.length);
            optionsStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Field order must match readGameState exactly.
     */
    private static void writeGameState(DataOutputStream dataStream) throws IOException {
        // A save is 190 ints plus one byte and one boolean, 762 bytes in all, since every array is
        // written at full length including empty slots.
        dataStream.writeInt(level);

        int k;
        int j;
        int i;
        for (i = 0; i < 3; ++i) {
            dataStream.writeInt(playerIndices[i]);
        }

        dataStream.writeInt(selectMode);
        dataStream.writeByte(subState);
        dataStream.writeInt(leadPlayer);
        dataStream.writeInt(turnPlayer);
        dataStream.writeInt(currentPlayer);

        for (j = 0; j < 4; ++j) {
            for (k = 0; k < 13; ++k) {
                dataStream.writeInt(hands[j][k]);
            }
        }

        for (j = 0; j < 4; ++j) {
            for (k = 0; k < 30; ++k) {
                dataStream.writeInt(scores[j][k]);
            }
        }

        for (i = 0; i < 4; ++i) {
            dataStream.writeInt(trick[i]);
        }

        for (i = 0; i < 3; ++i) {
            dataStream.writeInt(selectedCards[i]);
        }

        dataStream.writeInt(round);
        dataStream.writeBoolean(heartsBroken);
        dataStream.writeInt(cursorIndex);
        dataStream.writeInt(finalScore);
    }

    /**
     * Deletes the old store first so the new record is the only one, and deletes again on failure
     * so no partial save stays behind.
     */
    private void saveGame() {
        deleteSaveGame();

        try {
            // Store "C" holds exactly one record, the whole game state.
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            writeGameState(dataStream);
            byte[] data = byteStream.toByteArray();
            saveStore.addRecord(data, 0, data.length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }

    }

    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ignored) {
        }

    }

    /**
     * Reading level first matters: loadLevelResources rebuilds the table and resets all game
     * arrays, and the reads that follow overwrite them with the saved values. The final state 6
     * replaces whatever state loadLevelResources chose.
     */
    private void readGameState(DataInputStream dataStream) throws IOException {
        int j;
        int i;
        level = dataStream.readInt();
        this.loadLevelResources();

        for (i = 0; i < 3; ++i) {
            playerIndices[i] = dataStream.readInt();
        }

        selectMode = dataStream.readInt();
        subState = dataStream.readByte();
        leadPlayer = dataStream.readInt();
        turnPlayer = dataStream.readInt();
        currentPlayer = dataStream.readInt();

        for (i = 0; i < 4; ++i) {
            for (j = 0; j < 13; ++j) {
                hands[i][j] = dataStream.readInt();
            }
        }

        for (i = 0; i < 4; ++i) {
            for (j = 0; j < 30; ++j) {
                scores[i][j] = dataStream.readInt();
            }
        }

        for (i = 0; i < 4; ++i) {
            trick[i] = dataStream.readInt();
        }

        for (i = 0; i < 3; ++i) {
            selectedCards[i] = dataStream.readInt();
        }

        round = dataStream.readInt();
        heartsBroken = dataStream.readBoolean();
        cursorIndex = dataStream.readInt();
        finalScore = dataStream.readInt();
        screenState = 6;
    }

    /**
     * stopAndReset prepares the table for the current level; on any read failure the game
     * continues from that fresh table.
     */
    private void loadGame() {
        this.stopAndReset();

        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration recordEnum = saveStore.enumerateRecords(null, null, false);
            int recordId = recordEnum.nextRecordId();
            byte[] payload = saveStore.getRecord(recordId);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(payload));
            readGameState(dataStream);
            saveStore.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }

    }

    /**
     * Opening without create fails when the store is absent, which counts as no save.
     */
    private static boolean hasSaveGame() {
        boolean exists;

        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration recordEnum = saveStore.enumerateRecords(null, null, false);
            exists = recordEnum.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception e) {
            exists = false;
        }

        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        saveStore = null;
        System.gc();
        return exists;
    }

    private void clearHiscores() {
        this.hiscoreNames.removeAllElements();
        this.hiscoreScores.removeAllElements();
    }

    /**
     * Seeds five default entries, sorted so the highest comes first.
     */
    private void loadDefaultHiscores() {
        this.clearHiscores();
        this.addHiscore("Dealer", 1000);
        this.addHiscore("Dealer", 5000);
        this.addHiscore("Dealer", 10000);
        this.addHiscore("Dealer", 15000);
        this.addHiscore("Dealer", 20000);
        sortHiscores(this.hiscoreScores, this.hiscoreNames);
    }

    private void addHiscore(String name, int score) {
        this.hiscoreNames.addElement(name);
        this.hiscoreScores.addElement(new Integer(score));
    }

    /**
     * Swaps one entry in both vectors so each name stays with its score.
     */
    private static void swapEntries(Vector scores, Vector names, int index1, int index2) {
        Integer first = (Integer)scores.elementAt(index1);
        Integer second = (Integer)scores.elementAt(index2);
        String name1 = (String)names.elementAt(index1);
        String name2 = (String)names.elementAt(index2);
        scores.setElementAt(second, index1);
        names.setElementAt(name2, index1);
        scores.setElementAt(first, index2);
        names.setElementAt(name1, index2);
        System.gc();
    }

    /**
     * Orders entries by descending score, swapping whenever a later entry is higher, then trims to
     * five; equal scores keep no particular order.
     */
    private void sortHiscores(Vector scores, Vector names) {
        for (int i = 0; i < scores.size() - 1; ++i) {
            for (int j = i + 1; j < scores.size(); ++j) {
                Integer first = (Integer)scores.elementAt(i);
                Integer second = (Integer)scores.elementAt(j);
                if (second.intValue() > first.intValue()) {
                    swapEntries(scores, names, i, j);
                }
            }
        }

        if (scores.size() > 5) {
            do {
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while(scores.size() > 5);
        }

    }

    /**
     * Replaces the defaults with store "B" when it has records, each a readUTF name then an int
     * score. A read error after the list was cleared leaves the entries read so far; a missing
     * store leaves the defaults.
     */
    private void loadHiscores() {
        RecordStore store = null;
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;

        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                this.clearHiscores();

                try {
                    RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);

                    do {
                        byte[] payload = store.getRecord(recordEnum.nextRecordId());
                        byteInput = new ByteArrayInputStream(payload);
                        dataInput = new DataInputStream(byteInput);
                        this.addHiscore(dataInput.readUTF(), dataInput.readInt());
                        byteInput = null;
                        dataInput = null;
                    } while(recordEnum.hasNextElement());

                    System.gc();
                    sortHiscores(this.hiscoreScores, this.hiscoreNames);
                } catch (RecordStoreNotOpenException ignored) {
                }
            }
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        } finally {
            if (dataInput != null) {
                try {
                    dataInput.close();
                } catch (IOException ignored) {
                }
            }

            if (byteInput != null) {
                try {
                    byteInput.close();
                } catch (IOException ignored) {
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }

        }

    }

    private static void clearArray(Object[] array) {
        int i = 0;
        int length = array.length;

        while (i < length) {
            array[i] = null;
            ++i;
        }

    }

    /**
     * Marks each slot empty with -1979, the sentinel shared by the card, trick, selection and
     * particle arrays.
     */
    private static void fillEmpty(int[] array) {
        int length = array.length;
        int i = 0;

        while (i < length) {
            array[i] = -1979;
            ++i;
        }

    }

    /**
     * Writes value into the first empty slot; on a full array the value is dropped.
     */
    private static void addToArray(int[] array, int value) {
        int length = array.length;

        for (int i = 0; i < length; ++i) {
            if (array[i] == -1979) {
                array[i] = value;
                return;
            }
        }

    }

    /**
     * Counts non-empty slots wherever they are; for compacted hands this equals the number of
     * leading cards.
     */
    private static int countCards(int[] array) {
        int count = 0;

        for (int i : array) {
            if (i != -1979) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Index of the first slot equal to value, or -1979 when absent.
     */
    private static int indexOfCard(int[] array, int value) {
        int length = array.length;

        for (int i = 0; i < length; ++i) {
            if (array[i] == value) {
                return i;
            }
        }

        return -1979;
    }

    private static boolean containsCard(int[] array, int value) {
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }

        return false;
    }

    private static void swapInts(int[] array, int i, int j) {
        int temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }

    /**
     * Shifts slots from index right by one, dropping the last; an index past the end does nothing.
     * Inserting 0 at 2 in three empty slots gives [-1979, -1979, 0].
     */
    private static void insertAt(int[] array, int value, int index) {
        if (array.length - 1 < index) {
            return;
        }

        for (int i = array.length - 2; i >= index; --i) {
            array[i + 1] = array[i];
        }

        array[index] = value;
    }

    /**
     * Moves non-empty values to the front in order and empties the rest: [5, -1979, 9, -1979]
     * becomes [5, 9, -1979, -1979].
     */
    private static void compactArray(int[] array) {
        int write = 0;
        int length = array.length;

        for (int read = 0; read < length; ++read) {
            if (array[read] != -1979) {
                if (write != read) {
                    array[write] = array[read];
                    array[read] = -1979;
                }

                ++write;
            }
        }

    }

    /**
     * Index of the smallest non-empty value, the first on ties, or -1979 if all are empty; [3, 0,
     * 5, -1979] gives 1.
     */
    private static int minIndex(int[] array) {
        int min = -1979;
        int length = array.length;

        for (int i = 0; i < length; ++i) {
            if (array[i] != -1979 && (min == -1979 || min != -1979 && array[i] < array[min])) {
                min = i;
            }
        }

        return min;
    }

    /**
     * Sorts array[left..right] ascending around the first element as pivot, applying every swap to
     * indices too when given. Sorting a hand this way groups cards by suit, then rank.
     */
    private static void quickSort(int[] array, int[] indices, int left, int right) {
        int l = left;
        int r = right;
        if (right - left >= 1) {
            int pivot = array[left];

            while(r > l) {
                while(array[l] <= pivot && l <= right && r > l) {
                    ++l;
                }

                while(array[r] > pivot && r >= left && r >= l) {
                    --r;
                }

                if (r > l) {
                    swapInts(array, l, r);
                    if (indices != null) {
                        swapInts(indices, l, r);
                    }
                }
            }

            // Puts the pivot at r, its sorted place, before sorting each side.
            swapInts(array, left, r);
            if (indices != null) {
                swapInts(indices, left, r);
            }

            quickSort(array, indices, left, r - 1);
            quickSort(array, indices, r + 1, right);
        }

    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Returns null when the resource cannot be decoded; the collections before and after free
     * memory around the load.
     */
    private static Image loadImage(String resourcePath) {
        Image image = null;
        runGc();

        try {
            image = Image.createImage(resourcePath);
        } catch (Throwable ignored) {
        }

        runGc();
        return image;
    }

    /**
     * Cuts the image into a columns by rows grid; a 650 by 240 image cut 13 by 4 gives 50 by 60
     * frames. A null image yields a null sprite.
     */
    private static Sprite createSprite(Image image, int columns, int rows) {
        Sprite sprite;

        try {
            int frameWidth = image.getWidth() / columns;
            int frameHeight = image.getHeight() / rows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }

        return sprite;
    }

    /**
     * Adds alpha << 24 to each ARGB pixel with int wraparound: a transparent pixel becomes alpha
     * 80 and an opaque one 255 + 80 - 256 = 79.
     */
    private static Image tintImage(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for (int i = pixels.length - 1; i >= 0; --i) {
            pixels[i] += alpha << 24;
        }

        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Wraps on spaces: each word adds its width plus 7 pixels, and a word that would push the line
     * past maxWidth starts a new one. With widths 40, 40, 40 and maxWidth 100 the sums run 0, 47,
     * 94, and 94 + 40 breaks before the third word. A token that is just "\n" between spaces also
     * breaks; blank lines are dropped.
     */
    private static Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        String content = text.concat(" ");
        int lineWidth = 0;
        int index = 0;
        int lastBreak = 0;

        int nextSpace;
        // The appended space makes the last word end on a space like the others.
        while((nextSpace = content.indexOf(" ", index)) != -1) {
            int wordWidth = font.stringWidth(content.substring(index, nextSpace));
            if (lineWidth + wordWidth > maxWidth || content.substring(index, nextSpace).equals("\n")) {
                if (!content.substring(lastBreak, index).trim().equals("")) {
                    lines.addElement(content.substring(lastBreak, index));
                }

                if (content.substring(index, nextSpace).equals("\n")) {
                    lastBreak = nextSpace;
                } else {
                    lastBreak = index;
                }

                lineWidth = 0;
            }

            index = nextSpace + 1;
            lineWidth += wordWidth + 7;
        }

        if (!content.substring(lastBreak, index).trim().equals("")) {
            lines.addElement(content.substring(lastBreak, index));
        }

        return lines;
    }

    /**
     * Reads the resource into textBuffer a char at a time, then re-decodes the chars' bytes with
     * decodeUtf8. Returns false on a read failure, though whatever was read is still decoded and
     * left in textBuffer.
     */
    private boolean readTextResource(String resourcePath) {
        boolean success = false;
        textBuffer.setLength(0);
        InputStreamReader inputReader = null;

        try {
            InputStream stream = this.getClass().getResourceAsStream(resourcePath);
            inputReader = new InputStreamReader(stream);
            int ch = inputReader.read();

            while(ch != -1) {
                textBuffer.append((char)ch);
                ch = inputReader.read();
            }

            success = true;
            runGc();
        } catch (Exception ignored) {
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (Exception ignored) {
                }
            }
        }

        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        runGc();
        return success;
    }

    /**
     * The result keeps the sign of nextInt, so it lies in -(modulo - 1)..modulo - 1;
     * randomUnsigned takes the absolute value for 0..modulo - 1.
     */
    private static int randomSigned(int modulo) {
        return random.nextInt() % modulo;
    }

    private static int randomUnsigned(int modulo) {
        return Math.abs(random.nextInt() % modulo);
    }

    /**
     * Marks an effect channel running on STARTED and idle on END_OF_MEDIA; events are matched by
     * reference to the listener constants.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            for (int i = 0; i < 2; i++) {
                if (player == this.sfxPlayers[i]) {
                    this.sfxPlaying[i] = true;
                }
            }
        }

        if (event == PlayerListener.END_OF_MEDIA) {
            for (int i = 0; i < 2; i++) {
                if (player == this.sfxPlayers[i]) {
                    this.sfxPlaying[i] = false;
                }
            }
        }

    }

    /**
     * Plays an effect on channel 0 or 1. It returns early while any channel plays and priority is
     * not above the last one, so with the priority 0 used here a running effect is never cut off.
     * A channel's player is reused when the same path is asked again; the reference test holds
     * because getSoundPath returns interned string literals. Otherwise the old player is closed
     * and a new one created.
     */
    private void playSfx(int channel, int soundId, int priority) {
        if (!sfxEnabled) {
            return;
        }

        String soundPath = getSoundPath(soundId);

        try {
            for (int i = 0; i < 2; i++) {
                if (this.sfxPlayers[i] != null && this.sfxPlaying[i] && priority <= this.lastSfxPriority) {
                    return;
                }
            }

            if (this.sfxNames[channel] != soundPath && this.sfxPlayers[channel] != null) {
                stopPlayer(this.sfxPlayers[channel]);
                closePlayer(this.sfxPlayers[channel]);
                this.sfxPlayers[channel] = null;
            }

            if (this.sfxPlayers[channel] == null) {
                this.sfxNames[channel] = soundPath;
                this.sfxPlayers[channel] = Manager.createPlayer(this.getClass().getResourceAsStream(soundPath), "audio/x-wav");
                this.sfxPlayers[channel].addPlayerListener(this);
                this.sfxPlayers[channel].realize();
                this.sfxPlayers[channel].prefetch();
            } else {
                stopPlayer(this.sfxPlayers[channel]);
            }

            ((VolumeControl)this.sfxPlayers[channel].getControl("VolumeControl")).setLevel(sfxVolume);
            this.sfxPlayers[channel].start();
            this.lastSfxPriority = priority;
        } catch (Exception ignored) {
        }

    }

    /**
     * Replaces any current music with a new MIDI player looped repeatCount times, -1 meaning
     * forever; does nothing while music is off.
     */
    private void playMusic(String resourcePath, int repeatCount) {
        if (!musicEnabled) {
            return;
        }

        stopMusic();

        try {
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            this.musicPlayer.setLoopCount(repeatCount);
            this.musicPlayer.start();
        } catch (Exception ignored) {
        }

    }

    private void setMusicVolume(int volume) {
        if (this.musicPlayer != null) {
            ((VolumeControl)this.musicPlayer.getControl("VolumeControl")).setLevel(volume);
        }

    }

    /**
     * True only while a music player exists and is in the started state.
     */
    private boolean isMusicPlaying() {
        if (this.musicPlayer == null) {
            return false;
        } else {
            return (this.musicPlayer.getState() & Player.STARTED) == Player.STARTED;
        }
    }

    private static void vibrate(int durationMillis) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(MainMidlet.instance).vibrate(durationMillis);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Stops, releases and closes the music player; the next playMusic builds a new one.
     */
    public final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.musicPlayer = null;
                runGc();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops a running player and waits until its state leaves STARTED before returning, so the
     * caller can restart or close it.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
            }

            while(player.getState() == Player.STARTED) {
            }
        }

    }

    private static void closePlayer(Player player) {
        player.close();
    }

    /**
     * Builds MenuScreen sized to fit between the title frame and the bottom row: the list box is
     * 500 less three title rows, four corner heights and 5 pixels tall, and its top sits below a
     * title frame placed as in drawMenuScreenBackground.
     */
    private void createMenu() {
        this.menuWidth = 480 - 2 * this.padding;
        int cornerHeight = sprites[8].getHeight();
        int titleHeight = fontHeight + 4;
        int boxHeight = 500 - 2 * titleHeight - (titleHeight + 2 * cornerHeight) - 5 - 2 * cornerHeight;
        int boxY = (500 - boxHeight) / 2 + titleHeight + 2 * cornerHeight + 5 - titleHeight / 2 * 3;
        this.menu = new MenuScreen("Hearts", this, font, Math.abs(-6), Math.abs(-7), 1, this.padding, boxY, this.menuWidth, boxHeight, getWidth(), getHeight());
        this.menu.setNameX(this.padding + 2);
        this.menu.setNameY(this.menu.titleY + fontHeight + 3 + 1);
        this.menu.setKeyboardX(this.padding + 2);
        this.menu.setKeyboardY(this.menu.nameY + (getRowSpacing() << 1) + font.getHeight() + 2);
        this.menu.textColor = 16777215;
        this.menu.selectedTextColor = 16777215;
        this.menu.footerX = this.padding + 10;
        this.menu.footerY = 500 - boxHeight + 3 * font.getHeight() + fontHeight + 3;
        this.menu.footerWidth = this.menuWidth - 20;
        this.menu.footerColor = 7864320;
    }

    /**
     * Draws the backdrop, title frame and list frame; boxY here is the title's top, while
     * createMenu adds the title height, two corners and 5 pixels to reach the list box.
     */
    public final void drawMenuScreenBackground(Graphics graphics) {
        int cornerHeight = sprites[8].getHeight();
        int titleHeight = fontHeight + 4;
        int boxHeight = 500 - 2 * titleHeight - (titleHeight + 2 * cornerHeight) - 5 - 2 * cornerHeight;
        int boxY = (500 - boxHeight) / 2 - titleHeight / 2 * 3;
        this.drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(this.padding + this.padding / 3, boxY + titleHeight + cornerHeight, this.menuWidth - this.marginX / 3, 10);
        drawFrame(graphics, this.padding, boxY, this.menuWidth, titleHeight);
        this.drawHighlightRow(graphics, this.lookupString("40"), this.padding, boxY, true);
        drawFrame(graphics, this.padding, boxY + (titleHeight + 2 * cornerHeight + 5), this.menuWidth, boxHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 480, 500);
    }

    public final void drawSelectionBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7864320);
        graphics.fillRect(x + 1, y + 2, width - 16, height - 3);
        graphics.setColor(16777215);
        graphics.drawRect(x, y + 1, width - 15, height - 2);
    }

    public final void drawLeftLabel(Graphics graphics, String text) {
        this.drawPanel(graphics, text, true);
    }

    public final void drawRightLabel(Graphics graphics, String text) {
        this.drawPanel(graphics, text, false);
    }

    /**
     * Fills and outlines only a highlighted button; for others it only picks a colour, then leaves
     * white set for the caller's text.
     */
    public final void drawButton(Graphics graphics, int x, int y, int width, int height, boolean isSecond, boolean isHighlighted) {
        if (isHighlighted) {
            graphics.setColor(7864320);
        } else if (isSecond) {
            graphics.setColor(2976100);
        } else {
            graphics.setColor(0);
        }

        if (isHighlighted) {
            graphics.fillRect(x, y + 2, width, height - 4);
            graphics.setColor(10790052);
            graphics.drawLine(x, y, x + width, y);
            graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
        }

        graphics.setColor(16777215);
    }

    public final int getRowSpacing() {
        return 3;
    }

    public final int getColumnSpacing() {
        return 3;
    }

    public final int getBorderSpacing() {
        return 3;
    }

    /**
     * Maps keyboard entries 0..12 to cached strings; other indices give null.
     */
    public final String getKeyLabel(int index) {
        switch (index) {
            case 0:
                return this.getString("22");
            case 1:
                return this.getString("21");
            case 2:
                return this.getString("20");
            case 3:
                return this.getString("19");
            case 4:
                return this.getString("18");
            case 5:
                return this.getString("17");
            case 6:
                return this.getString("16");
            case 7:
                return this.getString("15");
            case 8:
                return this.getString("14");
            case 9:
                return this.getString("13");
            case 10:
                return this.getString("37");
            case 11:
                return this.getString("12");
            case 12:
                return this.getString("11");
            default:
                return null;
        }
    }

    /**
     * Takes the display back, drops MenuScreen and shows the main menu with row 4 selected.
     */
    public final void onMenuClosed() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.menu = null;
        runGc();
        menuIndex = 4;
        this.showMainMenu();
    }

    /**
     * Lays out the table screen from the level picture's height: with bgHeight 200 the picture
     * sits at y 100, the text panel spans y 300 to 500, and the board image ends where the panel
     * starts. With 256 alpha levels a faded copy of the picture is prepared for result screens.
     * The next state is the ready prompt, 15.
     */
    private static void initTable() {
        bgHeight = images[15].getHeight();
        logoX = 0;
        logoY = (500 - bgHeight) / 3;
        tableX = 0;
        tableY = (500 - bgHeight) / 3 + bgHeight;
        tableWidth = 480 - tableX;
        tableHeight = 500 - tableY;
        boardX = 0;
        boardY = tableY - boardHeight;
        iconX = boardX + boardWidth + (480 - boardX - boardWidth - iconWidth) / 2;
        iconY = 500 - tableHeight - iconHeight - iconHeight / 3;
        textPadding = 10;
        hasAlpha = Display.getDisplay(MainMidlet.instance).numAlphaLevels() == 256;
        if (hasAlpha) {
            fadeImage = Image.createImage(480, bgHeight);
            Image faded = tintImage(images[15], 80);
            Graphics graphics = fadeImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, 500);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 480, bgHeight);
            graphics.setClip(0, 0, 480, bgHeight);
            graphics.drawImage(faded, 0, 0, Graphics.TOP | Graphics.LEFT);
            System.gc();
        }

        nextState = 15;
    }

    /**
     * Opens a paged text resource "/ir<topic>.d" in state 23. icon picks the result icon (1..3
     * shown, -1979 none), and nextScreen is where the last page leads.
     */
    private void showInfoScreen(int topic, int icon, int nextScreen) {
        // Reads the topic text, paginates it for the table panel and opens state 23 at page 0;
        // rowsPerPage is forced to at least 1 so the page count below never divides by zero.
        infoIndex = topic;
        this.wrappedLines = null;
        System.gc();
        this.readTextResource(new StringBuffer().append("/ir").append(infoIndex).append(".d").toString());
        int lineHeight = fontHeight + 1;
        this.rowsPerPage = (tableHeight - 2 * textPadding) / lineHeight;
        if (this.rowsPerPage == 0) {
            this.rowsPerPage = 1;
        }

        this.wrappedLines = wrapText(textBuffer.toString(), tableWidth - 2 * textPadding);
        this.pageCount = this.wrappedLines.size() / this.rowsPerPage + (this.wrappedLines.size() % this.rowsPerPage > 0 ? 1 : 0);
        this.pageIndex = 0;
        infoIcon = icon;
        nextState = nextScreen;
        screenState = 23;
    }

    private static void returnToScreen() {
        screenState = nextState;
    }

    /**
     * Draws a white panel edged with sprite 11: frames 0, 2, 5 and 3 at the corners, 1 and 4 along
     * top and bottom, 6 and 7 down the sides.
     */
    private void drawCardPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        tileSprite(graphics, 11, 1, x + panelWidth, y, width - 2 * panelWidth, panelHeight);
        tileSprite(graphics, 11, 4, x + panelWidth, y + height - panelHeight, width - 2 * panelWidth, panelHeight);
        tileSprite(graphics, 11, 6, x, y + panelHeight, panelWidth, height - 2 * panelHeight);
        tileSprite(graphics, 11, 7, x + width - panelWidth, y + panelHeight, panelWidth, height - 2 * panelHeight);
        sprites[11].setFrame(0);
        sprites[11].setPosition(x, y);
        sprites[11].paint(graphics);
        sprites[11].setFrame(2);
        sprites[11].setPosition(x + width - panelWidth, y);
        sprites[11].paint(graphics);
        sprites[11].setFrame(5);
        sprites[11].setPosition(x, y + height - panelHeight);
        sprites[11].paint(graphics);
        sprites[11].setFrame(3);
        sprites[11].setPosition(x + width - panelWidth, y + height - panelHeight);
        sprites[11].paint(graphics);
    }

    /**
     * Draws the picture, board and current text page; the faded picture with a place icon is used
     * only with alpha support and an icon set, and a place of 4 shows the faded picture with no
     * icon.
     */
    private void drawTableScreen(Graphics graphics) {
        graphics.setClip(0, 0, 480, 500);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 480, 500);
        if (hasAlpha && infoIcon != -1979) {
            graphics.drawImage(fadeImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            if (infoIcon < 4) {
                // infoIcon is a place 1..3 here, so the frame index is place minus 1.
                sprites[12].setFrame(infoIcon - 1);
                sprites[12].setPosition(iconX, iconY);
                sprites[12].paint(graphics);
            }
        } else {
            graphics.drawImage(images[15], logoX, logoY, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(images[10], boardX, boardY, Graphics.TOP | Graphics.LEFT);
        int startIndex = pageIndex * rowsPerPage;
        int totalLines = wrappedLines.size();
        int lineHeight = fontHeight + 1;
        this.drawCardPanel(graphics, tableX, tableY, tableWidth, tableHeight);
        graphics.setClip(tableX + textPadding, tableY + textPadding, tableWidth - 2 * textPadding, tableHeight - 2 * textPadding);
        graphics.setColor(0);

        for (int lineIndex = startIndex; lineIndex < totalLines && lineIndex < startIndex + rowsPerPage; ++lineIndex) {
            String line = (String)this.wrappedLines.elementAt(lineIndex);
            drawCenteredText(line, tableY + textPadding + (lineIndex - startIndex) * lineHeight, graphics);
        }

    }

    /**
     * Swaps 100 random pairs of deck positions; a pair may name the same position.
     */
    private static void shuffleCards() {
        for (int i = 0; i < 100; ++i) {
            swapInts(deck, randomUnsigned(52), randomUnsigned(52));
        }

    }

    /**
     * Resets trick animation: each seat's card lands near the centre, shifted toward that seat by
     * the card size less 5 and jittered by up to 10 pixels. With cardH 60, seat 0's card sits
     * 45..65 pixels below centre.
     */
    private static void layoutTable() {
        animSpeed = 7;
        animIndex = 0;
        int cardW = trickCardWidth;
        int cardH = trickCardHeight;
        targetX = (480 - cardW) / 2;
        targetY = (500 - cardH) / 2;

        for (int i = 0; i < 4; ++i) {
            int offsetX = randomSigned(11);
            int offsetY = randomSigned(11);
            switch (i) {
                case 0:
                    offsetY += cardH - 5;
                    break;
                case 1:
                    offsetX -= cardW - 5;
                    break;
                case 2:
                    offsetY -= cardH - 5;
                    break;
                case 3:
                    offsetX += cardW - 5;
                    break;
                default:
                    break;
            }

            animX[i] = targetX + offsetX;
            animY[i] = targetY + offsetY;
        }

    }

    /**
     * Moves the gathering target off the winner's edge: bottom for seat 0, left for 1, top for 2,
     * right for 3; the other axis stays centred.
     */
    private static void slideOffscreen(int side) {
        switch (side) {
            case 0:
                targetY = 500;
                return;
            case 1:
                targetX = -trickCardWidth;
                return;
            case 2:
                targetY = -trickCardHeight;
                return;
            case 3:
                targetX = 480;
                break;
            default:
                break;
        }

    }

    /**
     * Seats three roster entries. Level 0 draws a random order of entries 0..2. Level 1 draws from
     * entries 1..3. Level 2 pins entry 0 to the last slot and fills the other two from 1..3.
     */
    private static void chooseOpponents() {
        fillEmpty(playerIndices);
        playerNames[0] = "Jane";
        playerNames[1] = "Irine";
        playerNames[2] = "Max";
        if (level == 0) {
            while (true) {
                int playerIndex = randomUnsigned(3);
                if (!containsCard(playerIndices, playerIndex)) {
                    addToArray(playerIndices, playerIndex);
                    if (countCards(playerIndices) == 3) {
                        return;
                    }
                }
            }
        }

        playerNames[0] = "Mr. X";
        playerNames[1] = "Jefiner";
        playerNames[2] = "Tom";
        playerNames[3] = "Kate";
        if (level == 2) {
            insertAt(playerIndices, 0, 2);
        }

        while (true) {
            int playerIndex = randomUnsigned(4);
            if (!containsCard(playerIndices, playerIndex) && (level >= 2 || playerIndex != 0)) {
                addToArray(playerIndices, playerIndex);
                if (countCards(playerIndices) == 3) {
                    return;
                }
            }
        }
    }

    /**
     * Per-entry pixel offset, with separate values for level 0, used as the banner's pivot and to
     * place that seat's card fan beside the banner.
     */
    private static int seatOffset(int characterIndex) {
        switch (characterIndex) {
            case 0:
                return level == 0 ? 91 : 119;
            case 1:
                return level == 0 ? 91 : 87;
            case 2:
                return level == 0 ? 99 : 120;
            case 3:
                return 103;
            default:
                return 0;
        }
    }

    /**
     * True when every card left is suit 2, including when the hand is empty.
     */
    private static boolean isAllHearts(int playerIndex) {
        int count = countCards(hands[playerIndex]);

        for (int i = 0; i < count; ++i) {
            if (hands[playerIndex][i] / 13 != 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts a fresh game: empties hands, scores, trick and selection, centres the face, puts seat
     * 0 in front and seats new opponents; round -1 makes the first nextRound use column 0.
     */
    private static void resetGame() {
        for (int playerIndex = 0; playerIndex < 4; ++playerIndex) {
            fillEmpty(hands[playerIndex]);

            for (int roundIndex = 0; roundIndex < 30; ++roundIndex) {
                scores[playerIndex][roundIndex] = -1979;
            }
        }

        fillEmpty(selectedCards);
        fillEmpty(trick);
        layoutTable();
        round = -1;
        subState = 0;
        homeX = (480 - faceWidth) / 2;
        homeY = (500 - faceHeight) / 2;
        faceX = homeX;
        faceY = homeY;
        leadPlayer = 0;
        turnPlayer = 0;
        currentPlayer = leadPlayer;
        chooseOpponents();
    }

    // the player holding card 39 opens the round
    private static int findStartPlayer() {
        for (int playerIndex = 0; playerIndex < 4; ++playerIndex) {
            for (int i = 0; i < 13; ++i) {
                if (hands[playerIndex][i] == 39) {
                    return playerIndex;
                }
            }
        }

        return 0;
    }

    /**
     * Deals the deck in four consecutive blocks of 13, sorts every hand, gives the lead to the
     * holder of card 39, and opens a new score column seeded from the previous totals. turnPlayer
     * moves on one seat, so from 0 the first round exchanges with seat 1.
     */
    private static void nextRound() {
        shuffleCards();

        int playerIndex;
        int cardIndex;
        for (playerIndex = 0; playerIndex < 4; ++playerIndex) {
            for (cardIndex = 0; cardIndex < 13; ++cardIndex) {
                hands[playerIndex][cardIndex] = deck[playerIndex * 13 + cardIndex];
            }
        }

        quickSort(hands[0], null, 0, 12);
        quickSort(hands[1], null, 0, 12);
        quickSort(hands[2], null, 0, 12);
        quickSort(hands[3], null, 0, 12);
        leadPlayer = findStartPlayer();
        currentPlayer = leadPlayer;
        ++round;

        for (playerIndex = 0; playerIndex < 4; ++playerIndex) {
            if (round > 0) {
                scores[playerIndex][round] = scores[playerIndex][round - 1];
            } else {
                scores[playerIndex][round] = 0;
            }
        }

        heartsBroken = false;
        fillEmpty(trick);
        turnPlayer = (turnPlayer + 1) % 4;
        fillEmpty(selectedCards);
        layoutTable();
    }

    /**
     * Moves trick card index up to animSpeed pixels on each axis without overshooting; returns
     * true once it rests on the target.
     */
    private static boolean moveAnimStep(int index, int targetX, int targetY) {
        int currentX = animX[index];
        int currentY = animY[index];
        if (currentX < targetX) {
            if ((currentX += animSpeed) > targetX) {
                currentX = targetX;
            }
        } else if (currentX > targetX && (currentX -= animSpeed) < targetX) {
            currentX = targetX;
        }

        if (currentY < targetY) {
            if ((currentY += animSpeed) > targetY) {
                currentY = targetY;
            }
        } else if (currentY > targetY && (currentY -= animSpeed) < targetY) {
            currentY = targetY;
        }

        animX[index] = currentX;
        animY[index] = currentY;
        if (currentX == targetX && currentY == targetY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the card into the trick, marks hearts broken for suit 2, packs the hand and returns
     * control to state 5 in subState 5.
     */
    private void playCard(int playerIndex, int cardIndex) {
        if (hands[playerIndex][cardIndex] / 13 == 2) {
            heartsBroken = true;
        }

        trick[playerIndex] = hands[playerIndex][cardIndex];
        hands[playerIndex][cardIndex] = -1979;
        playSfx(0, 0, 0);
        compactArray(hands[playerIndex]);
        subState = 5;
        screenState = 5;
    }

    // returns the human player's place once somebody reached 100 points, -1979 while the game goes on
    private static int checkGameEnd() {
        // Place starts at 1 and rises for each opponent with a strictly lower total, so ties cost
        // no place; a human at 100 or more is placed 4th. With totals 40 against 100, 30 and 55
        // the result is 2.
        int place = 1;
        boolean opponentOver100 = false;
        if (scores[0][round] >= 100) {
            return 4;
        }

        for (int i = 1; i < 4; ++i) {
            if (scores[i][round] >= 100) {
                opponentOver100 = true;
            }

            if (scores[i][round] < scores[0][round]) {
                ++place;
            }
        }

        if (opponentOver100) {
            return place;
        } else {
            return -1979;
        }
    }

    /**
     * Lowest total in the current column.
     */
    private static int minScore() {
        int min = 200;

        for (int i = 0; i < 4; ++i) {
            if (min > scores[i][round]) {
                min = scores[i][round];
            }
        }

        return min;
    }

    /**
     * The highest rank of the led suit wins; cards of other suits never take the trick.
     */
    private static int findTrickWinner() {
        int seat;
        int winnerIndex = seat = leadPlayer;
        int bestCard = trick[seat];

        for (int i = 1; i < 4; ++i) {
            seat = (seat + 1) % 4;
            if (bestCard / 13 == trick[seat] / 13 && bestCard % 13 < trick[seat] % 13) {
                bestCard = trick[seat];
                winnerIndex = seat;
            }
        }

        return winnerIndex;
    }

    /**
     * First seat whose total grew by exactly 26 this round, or -1979.
     */
    private static int findMoonShooter() {
        int lastScore = 0;

        for (int i = 0; i < 4; ++i) {
            if (round > 0) {
                lastScore = scores[i][round - 1];
            }

            if (scores[i][round] - lastScore == 26) {
                return i;
            }
        }

        return -1979;
    }

    /**
     * Gives 26 to every other seat and takes back the 26 the shooter gained.
     */
    private static void applyMoonScore(int moonShooterIndex) {
        for (int i = 0; i < 4; ++i) {
            if (i != moonShooterIndex) {
                scores[i][round] += 26;
            } else {
                scores[i][round] -= 26;
            }
        }

    }

    /**
     * One point per suit-2 card and 13 for card 23, so a round holds 13 + 13 = 26 points, the gain
     * findMoonShooter looks for.
     */
    private static int countTrickPenalty() {
        int penalty = 0;

        for (int i = 0; i < 4; ++i) {
            if (trick[i] / 13 == 2) {
                ++penalty;
            } else if (trick[i] == 23) {
                penalty += 13;
            }
        }

        return penalty;
    }

    /**
     * True when the seat holds a card of the same suit with a lower rank.
     */
    private static boolean hasLowerSameSuit(int playerIndex, int card) {
        int count = countCards(hands[playerIndex]);

        for (int i = 0; i < count; ++i) {
            if (hands[playerIndex][i] / 13 == card / 13 && hands[playerIndex][i] % 13 < card % 13) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasSuit(int playerIndex, int suit) {
        int count = countCards(hands[playerIndex]);

        for (int i = 0; i < count; ++i) {
            if (hands[playerIndex][i] / 13 == suit) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasSpadeQueen(int playerIndex) {
        int count = countCards(hands[playerIndex]);

        for (int i = 0; i < count; ++i) {
            if (hands[playerIndex][i] == 23) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks a lead for a bot. The holder of card 39 must lead it. Otherwise suits are tried from
     * the fewest cards up, skipping suit 2 until hearts are broken, looking for a card an opponent
     * holding that suit cannot go under. Then any non-suit-2 card, then any card other than 23,
     * then index 0.
     */
    private static int chooseCardToPlay(int playerIndex) {
        int chosenIndex = -1979;
        int handCount = countCards(hands[playerIndex]);

        int i;
        for (i = 0; i < handCount; ++i) {
            if (hands[playerIndex][i] == 39) {
                return i;
            }
        }

        int[] suitCounts = new int[4];

        for (i = 0; i < 4; ++i) {
            suitCounts[i] = 0;
        }

        for (i = 0; i < handCount; ++i) {
            ++suitCounts[hands[playerIndex][i] / 13];
        }

        for (i = 0; i < 4; ++i) {
            // A suit with no cards counts 0 and is tried first; it finds nothing and is marked
            // -1979.
            int suitToPlay = minIndex(suitCounts);
            if (suitToPlay == -1979) {
                break;
            }

            for (int cardIndex = 0; cardIndex < handCount; ++cardIndex) {
                if (hands[playerIndex][cardIndex] / 13 == suitToPlay && (heartsBroken || hands[playerIndex][cardIndex] / 13 != 2)) {
                    for (int opponent = 0; opponent < 4; ++opponent) {
                        if (opponent != playerIndex) {
                            // Above level 0 the opponent loop stops after seat 0, so only the
                            // human's hand is examined.
                            if (level > 0 && opponent > 0) {
                                break;
                            }

                            // An opponent qualifies when it holds the suit but nothing lower, so
                            // it must play above; at level 2 an opponent whose playerIndices entry
                            // is 1 never qualifies, as the first clause then needs the opposite of
                            // the second.
                            if ((level != 2 || opponent == playerIndex || playerIndices[opponent] != 1 || hasLowerSameSuit(opponent, hands[playerIndex][cardIndex]))
                                    && !hasLowerSameSuit(opponent, hands[playerIndex][cardIndex]) && hasSuit(opponent, suitToPlay)) {
                                // Keeps the highest qualifying card; level 0 returns the first one
                                // found instead.
                                if (chosenIndex == -1979 || hands[playerIndex][chosenIndex] < hands[playerIndex][cardIndex]) {
                                    chosenIndex = cardIndex;
                                }

                                if (level == 0) {
                                    return chosenIndex;
                                }
                            }
                        }
                    }
                }
            }

            if (chosenIndex != -1979) {
                return chosenIndex;
            }

            suitCounts[suitToPlay] = -1979;
        }

        if (!heartsBroken) {
            for (i = 0; i < handCount; ++i) {
                if (hands[playerIndex][i] / 13 != 2) {
                    return i;
                }
            }
        }

        if (hasSpadeQueen(playerIndex)) {
            for (i = 0; i < handCount; ++i) {
                if (hands[playerIndex][i] != 23) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Highest card of the led suit among those already played, read in play order from leadPlayer.
     */
    private static int highestTrickCard() {
        int leadCard = trick[leadPlayer];
        int leadSuit = trick[leadPlayer] / 13;
        int trickCount = countCards(trick);

        for (int i = 1; i < trickCount; ++i) {
            if (trick[(leadPlayer + i) % 4] / 13 == leadSuit && trick[(leadPlayer + i) % 4] > leadCard) {
                leadCard = trick[(leadPlayer + i) % 4];
            }
        }

        return leadCard;
    }

    /**
     * Highest card of the led suit that stays under the current best, letting the bot duck; -1979
     * when none can.
     */
    private static int findFollowCard(int playerIndex) {
        int chosenIndex = -1979;
        int handCount = countCards(hands[playerIndex]);
        int leadSuit = trick[leadPlayer] / 13;
        int currentBest = highestTrickCard();

        for (int cardIndex = 0; cardIndex < handCount; ++cardIndex) {
            if (hands[playerIndex][cardIndex] / 13 == leadSuit && hands[playerIndex][cardIndex] < currentBest && (chosenIndex == -1979 || hands[playerIndex][chosenIndex] < hands[playerIndex][cardIndex])) {
                chosenIndex = cardIndex;
            }
        }

        return chosenIndex;
    }

    /**
     * Follows suit when ducking is impossible. It walks the led-suit cards upward; on a suit-1
     * lead where a later seat holds card 23 it stops climbing past 23, and card 23 never replaces
     * an earlier pick. A card that some later seat holding the suit must beat is preferred, else
     * the last pick. -1979 means the bot is void.
     */
    private static int findDumpCard(int playerIndex) {
        int chosenIndex = -1979;
        int fallbackIndex = -1979;
        int trickCount = countCards(trick);
        int handCount = countCards(hands[playerIndex]);
        int leadSuit = trick[leadPlayer] / 13;
        boolean avoidSpade = false;

        if (leadSuit == 1) {
            for (int offset = trickCount + 1; offset < 4; ++offset) {
                if (hasSpadeQueen((leadPlayer + offset) % 4)) {
                    avoidSpade = true;
                    break;
                }
            }
        }

        for (int cardIndex = 0; cardIndex < handCount; ++cardIndex) {
            if (hands[playerIndex][cardIndex] / 13 == leadSuit && (fallbackIndex == -1979 || hands[playerIndex][fallbackIndex] >= 23 || !avoidSpade || hands[playerIndex][cardIndex] <= 23) && (fallbackIndex == -1979 || hands[playerIndex][fallbackIndex] < hands[playerIndex][cardIndex]) && (fallbackIndex == -1979 || hands[playerIndex][cardIndex] != 23)) {
                fallbackIndex = cardIndex;

                for (int opponentOffset = trickCount + 1; opponentOffset < 4; ++opponentOffset) {
                    int opponent = (leadPlayer + opponentOffset) % 4;
                    if (hasSuit(opponent, leadSuit) && !hasLowerSameSuit(opponent, hands[playerIndex][fallbackIndex])) {
                        chosenIndex = fallbackIndex;
                        break;
                    }
                }
            }
        }

        if (chosenIndex == -1979) {
            chosenIndex = fallbackIndex;
        }

        return chosenIndex;
    }

    /**
     * Bot follow order: duck if possible, else follow suit, else when void throw card 23, else the
     * card of highest rank in any suit, the first on ties.
     */
    private static int chooseBotCard(int playerIndex) {
        int handCount = countCards(hands[playerIndex]);
        int followIndex = findFollowCard(playerIndex);
        if (followIndex != -1979) {
            return followIndex;
        }

        int dumpIndex = findDumpCard(playerIndex);
        if (dumpIndex != -1979) {
            return dumpIndex;
        }

        int i;
        for (i = 0; i < handCount; ++i) {
            if (hands[playerIndex][i] == 23) {
                dumpIndex = i;
            }
        }

        if (dumpIndex != -1979) {
            return dumpIndex;
        }

        dumpIndex = 0;

        for (i = 0; i < handCount; ++i) {
            if (hands[playerIndex][dumpIndex] % 13 < hands[playerIndex][i] % 13) {
                dumpIndex = i;
            }
        }

        return dumpIndex;
    }

    /**
     * Picks three hand indices to pass: suit-1 cards of rank 10 or more, then suit-2 ones, then
     * any card of such rank, then the lowest indices not yet taken.
     */
    private static int[] chooseExchange(int playerIndex) {
        int[] indices = new int[3];
        fillEmpty(indices);

        int cardIndex;
        for (cardIndex = 0; cardIndex < 13; ++cardIndex) {
            if (hands[playerIndex][cardIndex] / 13 == 1 && hands[playerIndex][cardIndex] % 13 >= 10) {
                addToArray(indices, cardIndex);
                if (countCards(indices) == 3) {
                    return indices;
                }
            }
        }

        for (cardIndex = 0; cardIndex < 13; ++cardIndex) {
            if (hands[playerIndex][cardIndex] / 13 == 2 && hands[playerIndex][cardIndex] % 13 >= 10) {
                addToArray(indices, cardIndex);
                if (countCards(indices) == 3) {
                    return indices;
                }
            }
        }

        for (cardIndex = 0; cardIndex < 13; ++cardIndex) {
            if (hands[playerIndex][cardIndex] % 13 >= 10 && !containsCard(indices, cardIndex)) {
                addToArray(indices, cardIndex);
                if (countCards(indices) == 3) {
                    return indices;
                }
            }
        }

        for (cardIndex = 0; cardIndex < 13; ++cardIndex) {
            if (!containsCard(indices, cardIndex)) {
                addToArray(indices, cardIndex);
                if (countCards(indices) == 3) {
                    return indices;
                }
            }
        }

        for (cardIndex = 0; cardIndex < 3; ++cardIndex) {
            indices[cardIndex] = cardIndex;
        }

        return indices;
    }

    /**
     * Advances the game one pass in state 5, one subState step at a time; state 8 only waits out
     * delayTimer before returning to 5.
     */
    private void updateGameLogic() {
        if (screenState == 8) {
            delayTimer -= 40;
            if (delayTimer <= 0) {
                screenState = 5;
            }
        }

        if (screenState != 5) {
            return;
        }

        switch(subState) {
            case 0:
                // Fire skips the pause once the face is home, or snaps a moving face home.
                if ((keyMask & 256) != 0) {
                    if (faceX == homeX && faceY == homeY) {
                        if (delayTimer > 0) {
                            delayTimer = 0;
                        }
                    } else {
                        faceX = homeX;
                        faceY = homeY;
                    }

                    keyMask = 0;
                }

                if (delayTimer > 0) {
                    delayTimer -= 40;
                    return;
                }

                delayTimer = 0;
                // With the face home and the pause over, the next seat's face starts off its own
                // side; wrapping back to seat 0 ends the intro.
                if (faceX == homeX && faceY == homeY) {
                    currentPlayer = (currentPlayer + 1) % 4;
                    switch(currentPlayer) {
                        case 0:
                            subState = 1;
                            return;
                        case 1:
                            faceX = -50;
                            faceY = homeY;
                            return;
                        case 2:
                            faceX = homeX;
                            faceY = -50;
                            return;
                        case 3:
                            faceX = 530;
                            faceY = homeY;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                // Halves the distance each pass: from -50 toward 200 the face goes to 75, then
                // 137, then 168, and snaps once within 2 pixels.
                faceX += (homeX - faceX) / 2;
                faceY += (homeY - faceY) / 2;
                if (Math.abs(faceX - homeX) < 2 && Math.abs(faceY - homeY) < 2) {
                    faceX = homeX;
                    faceY = homeY;
                    delayTimer = 1500;
                    return;
                }
                break;
            // Deal; an exchange round hands control to the human in mode 1 and comes back here in
            // subState 3.
            case 1:
                nextRound();
                if (turnPlayer != 0) {
                    setupPlayPhase(1, -1979);
                    subState = 3;
                    return;
                }

                subState = 2;
                return;
            // After the swap: re-sort hands, find the new holder of card 39, and fall through to
            // start the first trick.
            case 4:
                fillEmpty(selectedCards);
                quickSort(hands[0], null, 0, 12);
                quickSort(hands[1], null, 0, 12);
                quickSort(hands[2], null, 0, 12);
                quickSort(hands[3], null, 0, 12);
                leadPlayer = findStartPlayer();
                currentPlayer = leadPlayer;
                subState = 2;
            case 2:
                fillEmpty(trick);
                layoutTable();
                // An empty human hand ends the round: moon scoring first, then the score sheet.
                if (hands[0][0] == -1979) {
                    int moonShooter = findMoonShooter();
                    if (moonShooter != -1979) {
                        applyMoonScore(moonShooter);
                    }

                    showScoreTable();
                    return;
                }

                subState = 5;
                currentPlayer = leadPlayer;
                return;
            case 3: {
                // swap the three selected cards with the ones the receiving opponent picked
                int[] exchange = chooseExchange(turnPlayer);
                int first = hands[turnPlayer][exchange[0]];
                hands[turnPlayer][exchange[0]] = hands[0][selectedCards[0]];
                hands[0][selectedCards[0]] = first;
                int second = hands[turnPlayer][exchange[1]];
                hands[turnPlayer][exchange[1]] = hands[0][selectedCards[1]];
                hands[0][selectedCards[1]] = second;
                int third = hands[turnPlayer][exchange[2]];
                hands[turnPlayer][exchange[2]] = hands[0][selectedCards[2]];
                hands[0][selectedCards[2]] = third;
                // -1979 makes updateSelection wait for fire rather than a timer before subState 4
                // runs.
                delayTimer = -1979;
                setupPlayPhase(2, -1979);
                subState = 4;
                return;
            }
            // Each pass one seat plays; the fourth card moves on to scoring.
            case 5:
                if (countCards(trick) == 4) {
                    subState = 6;
                    return;
                }

                // A human holding only suit 2 counts as broken, so the lead cursor can reach those
                // cards.
                if (!heartsBroken) {
                    heartsBroken = isAllHearts(0);
                }

                // The human gets the selection state, leading freely or restricted to the led
                // suit; bots play at once.
                if (currentPlayer == 0) {
                    if (currentPlayer == leadPlayer) {
                        setupPlayPhase(0, -1979);
                    } else {
                        setupPlayPhase(0, trick[leadPlayer] / 13);
                    }
                } else if (currentPlayer == leadPlayer) {
                    playCard(currentPlayer, chooseCardToPlay(currentPlayer));
                } else {
                    playCard(currentPlayer, chooseBotCard(currentPlayer));
                }

                // The turn advances as soon as the human's prompt is set; the human's card arrives
                // later through updateSelection.
                currentPlayer = (currentPlayer + 1) % 4;
                return;
            case 6: {
                // Scores the trick to its winner, who leads next; vibrates when the human takes
                // points, then shows the trick for 1500 ms in mode 2.
                trickWinner = findTrickWinner();
                int penalty = countTrickPenalty();
                if (trickWinner == 0 && penalty > 0) {
                    vibrate(300);
                }

                scores[trickWinner][round] += penalty;
                leadPlayer = trickWinner;
                delayTimer = 1500;
                setupPlayPhase(2, -1979);
                subState = 7;
                return;
            }
            case 7: {
                // Gathers all four cards at the centre, then quadruples the speed and aims them at
                // the winner's edge.
                boolean arrived = true;

                for (int i = 0; i < 4; ++i) {
                    arrived &= moveAnimStep(i, targetX, targetY);
                }

                if (arrived) {
                    animSpeed *= 4;
                    slideOffscreen(trickWinner);
                    subState = 8;
                    return;
                }
                break;
            }
            case 8: {
                // Releases one more card each pass, staggering the slide; when all arrive, the
                // next trick starts.
                boolean arrived = true;

                for (int i = 0; i < 4; ++i) {
                    if (i <= animIndex) {
                        arrived &= moveAnimStep(i, targetX, targetY);
                    }
                }

                if (animIndex < 4) {
                    ++animIndex;
                }

                if (arrived) {
                    subState = 2;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Suits 0 and 2 use the first card frame, the others the second; the figure sprite frame is the
     * card number itself.
     */
    private static void drawCard(Graphics graphics, int x, int y, int card, boolean isTrick) {
        // Hand cards use sprites 6 and 1, trick cards the smaller 7 and 2 with their own figure
        // offsets.
        int cardSprite = 6;
        int figureSprite = 1;
        int figureOffsetX = 10;
        int figureOffsetY = 10;
        if (isTrick) {
            cardSprite = 7;
            figureSprite = 2;
            figureOffsetX = 11;
            figureOffsetY = 8;
        }

        if (card / 13 != 0 && card / 13 != 2) {
            sprites[cardSprite].setFrame(1);
        } else {
            sprites[cardSprite].setFrame(0);
        }
        
        sprites[cardSprite].setPosition(x, y);
        sprites[cardSprite].paint(graphics);
        sprites[figureSprite].setFrame(card);
        sprites[figureSprite].setPosition(x + figureOffsetX, y + figureOffsetY);
        sprites[figureSprite].paint(graphics);
    }

    /**
     * Draws face-down fans: seat 2 across the top with images[3], seats 1 and 3 down the sides
     * with images[4], each centred on count / 2 with half-card steps, so 13 cards step from -6 to
     * 6 half-sizes.
     */
    private static void drawSeatCards(Graphics graphics, int playerIndex) {
        int backWidth = images[3].getWidth();
        int backHeight = images[4].getHeight();
        int imageIndex = 4;
        int originX = 0;
        int originY = 0;
        switch(playerIndex) {
            case 1: {
                originX = (level == 0 ? 48 : 51) - images[4].getWidth() + seatOffset(playerIndices[0]);
                originY = level == 0 ? 380 : 363;
                break;
            }
            case 2: {
                imageIndex = 3;
                originX = level == 0 ? 239 : 242;
                originY = (level == 0 ? 61 : 67) - images[3].getHeight() + seatOffset(playerIndices[1]);
                break;
            }
            case 3: {
                originX = (level == 0 ? 425 : 432) - seatOffset(playerIndices[2]);
                originY = level == 0 ? 380 : 363;
                break;
            }
            default:
                break;
        }

        int count = countCards(hands[playerIndex]);

        for (int i = 0; i < count; ++i) {
            int drawX = originX + (imageIndex == 3 ? (i - count / 2) * backWidth / 2 : 0);
            int drawY = originY + (imageIndex == 4 ? (i - count / 2) * backHeight / 2 : 0);
            graphics.drawImage(images[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Lays the hand in a centred row of cardWidth steps; cards picked for the exchange rise a
     * quarter card.
     */
    private void drawHand(Graphics graphics) {
        int count = countCards(hands[0]);
        int startX = (480 - cardWidth * count) / 2;

        for (int i = 0; i < count; ++i) {
            int offsetY = 0;
            if (containsCard(selectedCards, i)) {
                offsetY = -handCardHeight / 4;
            }

            drawCard(graphics, startX + i * cardWidth, 500 - handCardHeight + offsetY, hands[0][i], false);
        }

    }

    /**
     * Starts at currentPlayer, the next to play, so the last card played is drawn last, on top.
     */
    private void drawTrick(Graphics graphics) {
        int playerIndex = currentPlayer;

        for (int i = 0; i < 4; ++i) {
            if (trick[playerIndex] != -1979) {
                drawCard(graphics, animX[playerIndex], animY[playerIndex], trick[playerIndex], true);
            }

            playerIndex = (playerIndex + 1) % 4;
        }

    }

    /**
     * Draws the banner of the roster entry at slot 0 left, 1 top, 2 right, rotated toward the
     * table and pivoting on the reference pixel set from seatOffset.
     */
    private static void drawOpponent(Graphics graphics, int playerIndex) {
        int posX = 0;
        int posY = 0;
        sprites[18].setFrame(playerIndices[playerIndex]);
        sprites[18].defineReferencePixel(bannerWidth / 2, seatOffset(playerIndices[playerIndex]));
        switch(playerIndex) {
        case 0:
            sprites[18].setTransform(Sprite.TRANS_ROT90);
            posX = level == 0 ? 48 : 51;
            posY = level == 0 ? 380 : 363;
            break;
        case 1:
            sprites[18].setTransform(Sprite.TRANS_ROT180);
            posX = level == 0 ? 239 : 242;
            posY = level == 0 ? 61 : 67;
            break;
        case 2:
            sprites[18].setTransform(Sprite.TRANS_ROT270);
            posX = level == 0 ? 425 : 432;
            posY = level == 0 ? 380 : 363;
            break;
        default:
            break;
        }

        sprites[18].setRefPixelPosition(posX, posY);
        sprites[18].paint(graphics);
    }

    private void drawTableCards(Graphics graphics) {
        drawSeatCards(graphics, 1);
        drawSeatCards(graphics, 2);
        drawSeatCards(graphics, 3);
        drawOpponent(graphics, 0);
        drawOpponent(graphics, 1);
        drawOpponent(graphics, 2);
        // During the face intro the arriving opponent's face and name are shown.
        if (screenState == 5 && subState == 0 && currentPlayer > 0) {
            sprites[17].setFrame(playerIndices[currentPlayer - 1]);
            sprites[17].setPosition(faceX, faceY);
            sprites[17].paint(graphics);
            this.drawListPanel(graphics, playerNames[playerIndices[currentPlayer - 1]], homeY + faceHeight * 3 / 2);
        }

        this.drawHand(graphics);
        this.drawTrick(graphics);
    }

    private static void resetScores() {
        selectMode = 0;
        finalScore = 0;
    }

    /**
     * Score = (100 - own total + sum of opponents' totals) * (level + 1) * 3; on level 1 with 30
     * against 100, 60 and 45 that is 275 * 6 = 1650.
     */
    private static void computeFinalScore() {
        finalScore = 100 - scores[0][round];

        for (int playerIndex = 1; playerIndex < 4; ++playerIndex) {
            finalScore += scores[playerIndex][round];
        }

        finalScore *= (level + 1) * 3;
    }

    /**
     * Moves the cursor to the first card of suit and reports whether one exists.
     */
    private static boolean findSuitCard(int suit) {
        int count = countCards(hands[0]);

        for (int cardIndex = 0; cardIndex < count; ++cardIndex) {
            if (hands[0][cardIndex] / 13 == suit) {
                cursorIndex = cardIndex;
                return true;
            }
        }

        return false;
    }

    /**
     * Puts the cursor on card 39 if the human holds it.
     */
    private static boolean findOpeningCard() {
        int count = countCards(hands[0]);

        for (int cardIndex = 0; cardIndex < count; ++cardIndex) {
            if (hands[0][cardIndex] == 39) {
                cursorIndex = cardIndex;
                return true;
            }
        }

        return false;
    }

    /**
     * Enters the selection state. A led suit the human holds limits the cursor to it; when void,
     * any card including suit 2 is allowed. Otherwise the cursor steps back to the nearest allowed
     * card. In mode 0, holding card 39 locks the cursor on it.
     */
    private void setupPlayPhase(int mode, int suitToMatch) {
        screenState = 6;
        selectMode = mode;
        skipHearts = !heartsBroken;
        cursorSuit = suitToMatch;
        if (cursorSuit != -1979) {
            if (!findSuitCard(cursorSuit)) {
                cursorSuit = -1979;
                skipHearts = false;
                moveCursorPrev(countCards(hands[0]));
            }
        } else {
            moveCursorPrev(countCards(hands[0]));
        }

        cursorLocked = false;
        if (selectMode == 0) {
            cursorLocked = findOpeningCard();
        }

    }

    /**
     * Steps the cursor left with wraparound until it reaches a card the current rules allow; in
     * mode 1 any card is allowed, so one step suffices. moveCursorNext does the same rightward.
     */
    private static void moveCursorPrev(int cardCount) {
        do {
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = cardCount - 1;
            }

            if (selectMode == 1) {
                return;
            }
        } while(skipHearts && hands[0][cursorIndex] / 13 == 2 || cursorSuit != -1979 && hands[0][cursorIndex] / 13 != cursorSuit);

    }

    private static void moveCursorNext(int cardCount) {
        do {
            ++cursorIndex;
            if (cursorIndex >= cardCount) {
                cursorIndex = 0;
            }

            if (selectMode == 1) {
                return;
            }
        } while(skipHearts && hands[0][cursorIndex] / 13 == 2 || cursorSuit != -1979 && hands[0][cursorIndex] / 13 != cursorSuit);

    }

    /**
     * Runs in state 6. Mode 2 counts delayTimer down unless it is -1979. keyMask is sampled and
     * cleared each pass, so a press moves the cursor once. Fire plays in mode 0, toggles a pick in
     * mode 1 and continues only at three picks, and in mode 2 continues.
     */
    private void updateSelection() {
        if (screenState != 6) {
            return;
        }

        if (selectMode == 2 && delayTimer != -1979) {
            delayTimer -= 40;
            if (delayTimer <= 0) {
                delayTimer = 0;
                screenState = 5;
                return;
            }
        }

        moveLeftHeld = (keyMask & 4) != 0;
        moveRightHeld = (keyMask & 32) != 0;
        fireHeld = (keyMask & 256) != 0;
        keyMask = 0;
        int cardCount = countCards(hands[0]);
        if (moveLeftHeld && !cursorLocked) {
            moveCursorPrev(cardCount);
        }

        if (moveRightHeld && !cursorLocked) {
            moveCursorNext(cardCount);
        }

        if (fireHeld) {
            if (selectMode == 0) {
                playCard(0, cursorIndex);
                return;
            }

            if (selectMode == 1) {
                int selectedIndex = indexOfCard(selectedCards, cursorIndex);
                if (selectedIndex == -1979) {
                    addToArray(selectedCards, cursorIndex);
                } else {
                    selectedCards[selectedIndex] = -1979;
                }

                if (countCards(selectedCards) != 3) {
                    return;
                }
            }

            screenState = 5;
        }

    }

    /**
     * Draws the pointer over the cursor card, and in mode 1 a message whose second word depends on
     * which seat receives the cards.
     */
    private void drawCursor(Graphics graphics) {
        if (screenState == 6 && selectMode != 2) {
            int count = countCards(hands[0]);
            int startX = (480 - cardWidth * count) / 2;
            graphics.setClip(0, 0, 480, 500);
            graphics.drawImage(images[5], startX + cursorIndex * cardWidth + cardWidth / 2, 500 - cardHeight / 3 * 2, Graphics.TOP | Graphics.LEFT);
        }

        if (screenState == 6 && selectMode == 1) {
            switch(turnPlayer) {
                case 1:
                    this.drawListPanel(graphics, new StringBuffer().append(this.lookupString("5")).append(" ").append(this.lookupString("4")).toString(), 250);
                    return;
                case 2:
                    this.drawListPanel(graphics, new StringBuffer().append(this.lookupString("5")).append(" ").append(this.lookupString("2")).toString(), 250);
                    return;
                case 3:
                    this.drawListPanel(graphics, new StringBuffer().append(this.lookupString("5")).append(" ").append(this.lookupString("3")).toString(), 250);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Fits whole score rows into the sheet: with titleHeight 20 and 12-pixel corners the inner
     * height is 427; rowGap 42, rowHeight 28 and 10-pixel arrows give (427 - 42 - 20) / 28 = 13
     * rows, and the height shrinks to 13 * 28 + 62 = 426.
     */
    private static void computeLayout() {
        int titleHeight = fontHeight + 4;
        int cornerHeight = sprites[8].getHeight();
        rowGap = faceHeight + 2;
        rowHeight = digitHeight * 2;
        panelInnerHeight = 500 - titleHeight - 5 - 4 * cornerHeight;
        visibleRows = (panelInnerHeight - rowGap - 2 * tileHeight) / rowHeight;
        if (visibleRows <= 0) {
            visibleRows = 1;
        }

        panelInnerHeight = rowHeight * visibleRows + rowGap + 2 * tileHeight;
        panelX = 5 + cornerHeight;
        panelY = (500 - titleHeight - panelInnerHeight - 5 - 4 * cornerHeight) / 2 + titleHeight + 5 + 3 * cornerHeight;
        panelInnerWidth = 480 - 2 * panelX;
    }

    /**
     * Opens the score sheet scrolled so the latest round is the bottom visible row.
     */
    private static void showScoreTable() {
        bestScore = minScore();
        scrollTop = round + 1 - visibleRows;
        if (scrollTop < 0) {
            scrollTop = 0;
        }

        screenState = 22;
    }

    /**
     * Splits the width into five equal gaps around four columns: images[13] for the human, then
     * the three opponents' faces.
     */
    private static void drawScoreHeader(Graphics graphics, int y) {
        int spacing = (panelInnerWidth - 4 * faceWidth) / 5;
        graphics.drawImage(images[13], panelX + spacing, y, Graphics.TOP | Graphics.LEFT);

        for (int playerIndex = 0; playerIndex < 3; ++playerIndex) {
            sprites[17].setFrame(playerIndices[playerIndex]);
            sprites[17].setPosition(panelX + spacing + (playerIndex + 1) * (faceWidth + spacing), y);
            sprites[17].paint(graphics);
        }

    }

    /**
     * Each column's box is coloured by whether that seat's current total is the lowest, the same
     * on every row; the digits are centred in the column.
     */
    private void drawScoreRow(Graphics graphics, int roundIndex, int y) {
        int spacing = (panelInnerWidth - 4 * faceWidth) / 5;

        for (int playerIndex = 0; playerIndex < 4; ++playerIndex) {
            if (bestScore == scores[playerIndex][round]) {
                graphics.setColor(27136);
            } else {
                graphics.setColor(3175322);
            }

            int boxWidth = 3 * digitWidth;
            int boxX = panelX + (faceWidth - boxWidth) / 2;
            graphics.fillRect(spacing + playerIndex * (faceWidth + spacing) + boxX - 2, y - 2, boxWidth + 4, digitHeight + 4);
            int textWidth = Integer.toString(scores[playerIndex][roundIndex]).length() * digitWidth;
            int textX = panelX + (faceWidth - textWidth) / 2;
            textBuffer.setLength(0);
            textBuffer.append(scores[playerIndex][roundIndex]);
            drawDigits(textBuffer.toString(), spacing + playerIndex * (faceWidth + spacing) + textX, y, graphics);
        }

    }

    /**
     * Arrow frame 1 appears when rows are hidden above, frame 0 when rows are hidden below.
     */
    private void drawScoreTable(Graphics graphics) {
        int titleHeight = fontHeight + 4;
        int cornerHeight = sprites[8].getHeight();
        int titleY = panelY - 5 - 2 * cornerHeight - titleHeight;
        graphics.setColor(0);
        graphics.fillRect(panelX + panelX / 3, titleY + titleHeight + cornerHeight, panelInnerWidth - panelX / 3 * 2, 10);
        drawFrame(graphics, panelX, titleY, panelInnerWidth, titleHeight);
        this.drawHighlightRow(graphics, this.lookupString("0"), panelX, titleY, true);
        drawFrame(graphics, panelX, panelY, panelInnerWidth, panelInnerHeight);
        if (scrollTop > 0) {
            sprites[9].setFrame(1);
            sprites[9].setPosition((480 - tileWidth) / 2, panelY + rowGap + 1);
            sprites[9].paint(graphics);
        }

        if (scrollTop + visibleRows < round + 1) {
            sprites[9].setFrame(0);
            sprites[9].setPosition((480 - tileWidth) / 2, panelY + panelInnerHeight - tileHeight);
            sprites[9].paint(graphics);
        }

        drawScoreHeader(graphics, panelY);

        for (int row = scrollTop; row < scrollTop + visibleRows; ++row) {
            if (row > round) {
                return;
            }

            this.drawScoreRow(graphics, row, panelY + rowGap + tileHeight + (digitHeight - 4) + (row - scrollTop) * rowHeight);
        }

    }

    private static void clearParticles() {
        fillEmpty(particleX);
        clearArray(particleImages);
        runGc();
    }

    /**
     * Moves live particles by a tenth of their velocity, then adds acceleration; a particle frees
     * its slot on the pass after its life reaches 0.
     */
    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; --i) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    --particleLife[i];
                    particleX[i] += particleVX[i] / 10;
                    particleY[i] += particleVY[i] / 10;
                    particleVX[i] += particleAX[i];
                    particleVY[i] += particleAY[i];
                }
            }
        }

    }

    /**
     * Draws each live particle as its image or as a square of its size, centred on its position.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; --i) {
            if (particleX[i] != -1979) {
                int offset = particleSize[i] / 2;
                int y = particleY[i];
                if (particleImages[i] != null) {
                    graphics.drawImage(particleImages[i], particleX[i] + offset, y + offset, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.setColor(particleColor[i]);
                    graphics.fillRect(particleX[i] - offset, y - offset, particleSize[i], particleSize[i]);
                }
            }
        }

    }

    /**
     * Loads options over the defaults, builds the three menus from strings, loads high scores over
     * the default list, and opens on the sound question.
     */
    public CardGameCanvas() {
        super(false);
        this.setFullScreenMode(false);
        TouchUi.init(0, 500);
        menuIndex = 0;
        optionIndex = 0;
        levelIndex = 0;
        setDefaultOptions();
        this.loadOptions();
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(this.lookupString("26"));
        this.mainMenuItems.addElement(this.lookupString("25"));
        this.mainMenuItems.addElement(this.lookupString("28"));
        this.mainMenuItems.addElement(this.lookupString("27"));
        this.mainMenuItems.addElement(this.lookupString("29"));
        this.mainMenuItems.addElement(this.lookupString("30"));
        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(this.lookupString("26"));
        this.pauseMenuItems.addElement(this.lookupString("31"));
        this.pauseMenuItems.addElement(this.lookupString("27"));
        this.pauseMenuItems.addElement(this.lookupString("32"));
        this.levelMenuItems = new Vector();
        this.levelMenuItems.addElement(this.lookupString("9"));
        this.levelMenuItems.addElement(this.lookupString("10"));
        this.levelMenuItems.addElement(this.lookupString("8"));
        this.loadDefaultHiscores();
        this.loadHiscores();
        screenState = 21;
    }

    /**
     * Restarts the run loop after the canvas is shown again; music waits until the sound question
     * is answered.
     */
    public final void showNotify() {
        if (screenState != 21) {
            this.startMenuMusic();
        }

        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Pauses a running game when the canvas is hidden; the selection state 6 is not paused here.
     */
    public final void hideNotify() {
        stopMusic();
        if (screenState == 5) {
            returnState = screenState;
            showPauseMenu();
        }
    }

    private void reloadStage() {
        this.stopAndReset();
    }

    /**
     * Stops music, clears the score and builds the table for the current level.
     */
    private void stopAndReset() {
        stopMusic();
        finalScore = 0;
        this.loadLevelResources();
    }

    /**
     * Swaps level art only when the level changed; level 2 reuses level 1's files. Levels 0 and 1
     * open their intro text, topics 0 and 2, which leads to the ready prompt; level 2 goes there
     * directly.
     */
    private void loadLevelResources() {
        System.gc();
        if (loadedLevel != level) {
            images[15] = null;
            images[16] = null;
            images[17] = null;
            images[18] = null;
            System.gc();
            loadLevelImages(level == 2 ? 1 : level);
            loadedLevel = level;
        }

        this.setUpTable();
        if (level < 2) {
            showInfoScreen(level * 2, -1979, 15);
            return;
        }

        screenState = 15;
    }

    /**
     * Refreshes hasSave, moves the selection off the continue row when there is no save, and shows
     * the main menu.
     */
    private void showMainMenu() {
        hasSave = hasSaveGame();
        if (menuIndex == 0 && !hasSave) {
            menuIndex = 1;
        }

        this.startMenuMusic();
        screenState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    /**
     * Opens the pause menu on its first row.
     */
    private void showPauseMenu() {
        menuIndex = 0;
        screenState = 19;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private static void resetParticles() {
        clearParticles();
    }

    /**
     * initTable reads the level picture and computeLayout the face and digit sizes, so both need
     * the level's images loaded first.
     */
    private void setUpTable() {
        initTable();
        resetGame();
        resetScores();
        computeLayout();
        resetParticles();
    }

    /**
     * Game logic first, then the human's input, then particles, once per pass.
     */
    private void updateGame() {
        updateGameLogic();
        updateSelection();
        updateParticles();
    }
}
