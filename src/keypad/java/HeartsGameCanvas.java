/*
 * Runs a Hearts-style card game for one human and three computer seats on a 320x240 full-screen
 * canvas, along with its splash screens, menus, settings, saved game and high-score list. After
 * the sound prompt is answered, a game thread ticks every 40 ms. Each tick advances a numeric
 * screen state and, during play, the dealPhase state machine in updateDealing. keyPressed and
 * keyReleased turn keys into pressed flags and a keyMask, which the state handlers read. Game data
 * sits in static arrays (deck, hands, scores, trick): a card is an int 0 to 51 with suit card / 13
 * and rank card % 13, and -1979 marks an empty slot. Settings, the saved game and high scores live
 * in record stores named A, C and B, and screen text comes from key/value pairs in the /s.b
 * resource.
 */
import com.nokia.mid.ui.DeviceControl;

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

public final class HeartsGameCanvas extends GameCanvas implements Runnable, PlayerListener
{
	/**
	 * Soft-key codes; every comparison uses Math.abs, so both -6/-7 and 6/7 match.
	 */
	private static final int KEY_SOFT_LEFT  = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Full-screen picture centered behind the splash, loading and menu screens; it is replaced as
	 * the splash states advance.
	 */
	public static Image       backgroundImage;
	/**
	 * level is the chosen level 0 to 2, loadedLevel the level whose images sit in slots 15 to 18
	 * (-1 for none), and savedLevel the highest unlocked level, which is stored with the settings.
	 */
	public static int         level          = 0;
	public static int         loadedLevel    = -1;
	public static int         savedLevel     = 0;
	/**
	 * Shared scratch buffer; every use starts with setLength(0).
	 */
	public static final StringBuffer textBuffer = new StringBuffer();
	/**
	 * loadImages stores resource "/n.png" at index n, while slots 15 to 18 hold the current
	 * level's images.
	 */
	public static Image[] images = new Image[19];
	public static Sprite[] sprites   = null;
	/**
	 * Progress counters read by the state-18 loading bar.
	 */
	public int       loadTotal = 0;
	public int       loadIndex = 0;
	public static int        cardWidth;
	public static int        cardHeight;
	public static int        handCardWidth;
	public static int        handCardHeight;
	public static int        trickCardWidth;
	public static int        trickCardHeight;
	public static int        backWidth;
	public static int        backHeight;
	public static int        faceWidth;
	public static int        faceHeight;
	public static int        digitWidth;
	public static int        digitHeight;
	public static int        arrowWidth;
	public static int        arrowHeight;
	public static int        borderWidth;
	public static int        borderHeight;
	public static int        tableWidth;
	public static int        tableHeight;
	public static int        badgeWidth;
	public static int        badgeHeight;
	public Hashtable       stringCache = new Hashtable();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight = font.getHeight();
	/**
	 * Screen state: 21 sound prompt, 1 and 2 splash, 18 loading, 3 main menu, 5 dealing and play,
	 * 6 card selection, 19 pause menu, 22 scoreboard, 23 paged info text, 0 idle while another
	 * screen is shown.
	 */
	public static int        state;
	/**
	 * State that the pause menu's first item resumes.
	 */
	public static int        returnState;
	public static int        splashTimer = 3000;
	private static long     lastFrameTime = 0L;
	public Thread           gameThread;
	/**
	 * 9999 matches no game action, so it stands for none.
	 */
	public static int        gameAction  = 9999;

	/**
	 * Bits set on key press during states 5 and 6: 0x02 up, 0x04 left, 0x20 right, 0x40 down,
	 * 0x100 fire.
	 */
	public static int keyMask = 0;
	/**
	 * True between press and release; updateKeyStates makes every pressed flag false while this is
	 * false.
	 */
	public static boolean    keyDown     = false;

	public static int        lastKeyCode = 0;
	public static boolean    softLeftPressed;
	public static boolean    softRightPressed;
	public static boolean    firePressed;
	public static boolean    leftPressed;
	public static boolean    rightPressed;
	public static boolean    upPressed;
	public static boolean    downPressed;
	/**
	 * Set by drawBackdrop and read by the menu drawing helpers.
	 */
	public int        margin     = 0;
	public int        marginSpan = 0;
	public Image      rotateHintImage = null;
	public int        screenWidth     = 320;
	public static RecordStore settingsStore     = null;
	public static RecordStore gameStore         = null;
	/**
	 * Parallel vectors of names and Integer scores, kept in descending score order with at most
	 * five entries.
	 */
	public Vector           highScoreNames = new Vector();
	public Vector           highScores     = new Vector();
	public static final Random           random         = new Random();
	public static boolean    sfxEnabled;
	public static byte       sfxVolume;
	/**
	 * Priority of the last effect started, compared in playSound.
	 */
	private int              lastSoundPriority = 0;
	/**
	 * Two effect slots, each with its player, the path it was built for, and whether playerUpdate
	 * has seen it start.
	 */
	private Player[]         sfxPlayers  = new Player[2];
	private String[]         sfxPaths    = new String[2];
	private boolean[]        sfxStarted  = new boolean[2];
	public static boolean    musicEnabled;
	public static byte       musicVolume;
	private Player           musicPlayer = null;
	public static boolean    vibrationEnabled;
	public MenuForm    menu = null;
	/**
	 * Layout values for the MenuForm built in createMenu.
	 */
	public int        padding      = 16;
	public int        contentWidth = 320 - 2 * padding;
	public static int        backgroundX;
	public static int        backgroundY;
	public static int        tableX;
	public static int        tableY;
	public static int        panelX;
	public static int        panelY;
	public static int        panelWidth;
	public static int        panelHeight;
	public static int        infoIndex;
	public static int        imageHeight;
	public static int        panelPadding;
	public static int        nextState;
	/**
	 * True when the display reports 256 alpha levels; initLayout then builds
	 * translucentBackground.
	 */
	public static boolean    translucencySupported;
	public static Image      translucentBackground;
	public static int        bubbleX;
	public static int        bubbleY;
	/**
	 * Rank passed to openInfoScreen as its icon, or -1979 for none.
	 */
	public static int        bubbleFrame;
	/**
	 * Countdown in ms, lowered by 40 per frame; -1979 makes a view-mode selection wait for fire
	 * instead.
	 */
	public static int        pauseTimer;
	/**
	 * Phase 0 to 8 of the dealing state machine in updateDealing.
	 */
	public static byte       dealPhase;
	/**
	 * Permutation of 0 to 51, shuffled in place and never reset between rounds.
	 */
	public static int[]      deck           = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
			14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
			34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };
	/**
	 * Seat 0 is the human. Hands are compacted, so cards fill the first countNonEmpty slots.
	 */
	public static int[][]    hands          = new int[ 4 ][ 13 ];
	/**
	 * scores[p][r] is seat p's running total after round r; unused rounds hold -1979.
	 */
	public static int[][]    scores         = new int[ 4 ][ 30 ];
	/**
	 * Card each seat has played into the current trick, or -1979.
	 */
	public static int[]      trick          = new int[ 4 ];
	public static int[]      trickX         = new int[ 4 ];
	public static int[]      trickY         = new int[ 4 ];
	/**
	 * Trick-collection animation: cards released so far, pixels per step, and the point the cards
	 * move toward.
	 */
	public static int        settleIndex;
	public static int        moveSpeed;
	public static int        centerX;
	public static int        centerY;
	/**
	 * Advanced on every deal; also names the seat that swaps cards with the human.
	 */
	public static int        dealer;
	/**
	 * Indices into the human hand of the cards chosen for passing.
	 */
	public static int[]      passSelection  = new int[ 3 ];
	/**
	 * Current score row; -1 before the first deal.
	 */
	public static int        roundIndex;
	public static int        turn;
	public static int        leader;
	public static String[]   playerNames    = new String[ 4 ];
	/**
	 * Character shown at seats 1 to 3 (entry 0 is seat 1); it picks face and back sprite frames
	 * and names.
	 */
	public static int[]      nameIndices    = new int[ 3 ];
	public static int        winner         = 0;
	/**
	 * Position of the sliding face in the opponent introduction, and the screen-centered spot it
	 * settles on.
	 */
	public static int        faceX;
	public static int        faceY;
	public static int        homeX;
	public static int        homeY;
	public static boolean    heartsBroken;
	public static boolean    moveLeftRequested;
	public static boolean    moveRightRequested;
	public static boolean    selectRequested;
	public static int        score;
	/**
	 * Card selection mode: 0 play a card, 1 choose cards to pass, 2 view only.
	 */
	public static int        selectMode;
	public static int        cursorIndex;
	/**
	 * Suit the cursor is restricted to, or -1979 for any.
	 */
	public static int        suitFilter;
	/**
	 * True when the cursor is locked on card 39.
	 */
	public static boolean    specialCardFound;
	public static boolean    avoidHearts;
	/**
	 * Scoreboard layout, set by computeListLayout.
	 */
	public static int        panelLeft;
	public static int        panelTop;
	public static int        infoWidth;
	public static int        infoHeight;
	public static int        listPadding;
	public static int        rowStep;
	public static int        visibleRows;
	public static int        scrollOffset;
	public static int        minScore;
	/**
	 * Particle pool of 200; particleX of -1979 marks a free slot.
	 */
	public static int[] particleX     = new int[ 200 ];
	public static int[] particleY     = new int[ 200 ];
	public static int[] particleVelX  = new int[ 200 ];
	public static int[] particleVelY  = new int[ 200 ];
	public static int[] particleAccX  = new int[ 200 ];
	public static int[] particleAccY  = new int[ 200 ];
	public static int[] particleColor = new int[ 200 ];
	public static int[] particleSize  = new int[ 200 ];
	public static int[] particleLife  = new int[ 200 ];
	public static Image[] particleImages = new Image[ 200 ];
	public static boolean    spritesLoaded = false;
	public static boolean    savedGameExists;
	/**
	 * Current paged text: wrapped lines, rows per page, shown page and page count.
	 */
	public Vector            lines;
	public int               itemsPerPage;
	public int               pageIndex;
	public int               pageCount;
	/**
	 * Cursor shared by the main and pause menus.
	 */
	public static int               menuIndex;
	public static int               optionIndex;
	public static int               levelIndex;
	private Vector mainMenuItems = null;
	private Vector pauseMenuItems = null;
	private Vector levelItems = null;

	
	/**
	 * Only allocates the array; slots stay null until loadSprites and loadLevelImages fill them.
	 */
	private static void allocateSprites()
	{
		sprites = new Sprite[ 19 ];
	}

	
	/**
	 * Loads each listed id from "/id.png" into images[id]. It repaints before every file so the
	 * loading bar advances; a missing file leaves a null slot because loadImage swallows errors.
	 */
	private void loadImages( byte id[] )
	{
		int i = 0;
		int j = id.length;
		loadTotal = j;

		do
		{
			if( i >= j )
				return;
			loadIndex = i;
			repaint();
			// serviceRepaints draws the bar now, because the loading blocks this thread until it
			// finishes.
			serviceRepaints();
			System.gc();
			images[ id[ i ] ] = loadImage( "/" + id[ i ] + ".png" );
			i++;
		} while( true );
	}

	
	/**
	 * Loads the shared images, cuts the sprite sheets into frames and records frame sizes for
	 * layout. spritesLoaded keeps the state-18 handler from doing this again.
	 */
	private void loadSprites()
	{
		ensureMusicPlaying();
		// The list order only sets the order of the progress bar; ids 3, 4, 5, 10 and 13 stay
		// plain images.
		loadImages( new byte[] { 0, 6, 1, 7, 2, 14, 3, 4, 5, 8, 9, 10, 11, 12, 13 } );
		allocateSprites();
		// Frame grids: digits 10x1, card faces 13x4 so frame n is card n, card backgrounds and
		// arrows 2x1, ornaments 4x1, border tiles 8x1, badges 3x1.
		sprites[ 0 ] = createSprite( images[ 0 ], 10, 1 );
		sprites[ 6 ] = createSprite( images[ 6 ], 2, 1 );
		sprites[ 1 ] = createSprite( images[ 1 ], 13, 4 );
		sprites[ 7 ] = createSprite( images[ 7 ], 2, 1 );
		sprites[ 2 ] = createSprite( images[ 2 ], 13, 4 );
		sprites[ 14 ] = createSprite( images[ 14 ], 2, 1 );
		sprites[ 8 ] = createSprite( images[ 8 ], 4, 1 );
		sprites[ 9 ] = createSprite( images[ 9 ], 2, 1 );
		sprites[ 11 ] = createSprite( images[ 11 ], 8, 1 );
		sprites[ 12 ] = createSprite( images[ 12 ], 3, 1 );
		// These sizes are of one frame, not of the whole sheet.
		cardWidth = sprites[ 1 ].getWidth();
		cardHeight = sprites[ 1 ].getHeight();
		handCardWidth = sprites[ 6 ].getWidth();
		handCardHeight = sprites[ 6 ].getHeight();
		trickCardWidth = sprites[ 7 ].getWidth();
		trickCardHeight = sprites[ 7 ].getHeight();
		digitWidth = sprites[ 0 ].getWidth();
		digitHeight = sprites[ 0 ].getHeight();
		arrowWidth = sprites[ 9 ].getWidth();
		arrowHeight = sprites[ 9 ].getHeight();
		borderWidth = sprites[ 11 ].getWidth();
		borderHeight = sprites[ 11 ].getHeight();
		tableWidth = images[ 10 ].getWidth();
		tableHeight = images[ 10 ].getHeight();
		badgeWidth = sprites[ 12 ].getWidth();
		badgeHeight = sprites[ 12 ].getHeight();
		spritesLoaded = true;
	}

	
	/**
	 * Loads a level's four images into slots 15 to 18, but only into empty slots, so prepareLevel
	 * nulls them to switch sets. Files are numbered i + 1: i = 1 gives /c2.png, /t2.png, /f2.png
	 * and /b2.png.
	 */
	private static void loadLevelImages( int i )
	{
		if( HeartsGameCanvas.images[ 15 ] == null )
			HeartsGameCanvas.images[ 15 ] = loadImage( "/c" + ( i + 1 ) + ".png" );
		if( HeartsGameCanvas.images[ 16 ] == null )
			HeartsGameCanvas.images[ 16 ] = loadImage( "/t" + ( i + 1 ) + ".png" );
		if( HeartsGameCanvas.images[ 17 ] == null )
		{
			HeartsGameCanvas.images[ 17 ] = loadImage( "/f" + ( i + 1 ) + ".png" );
			// There is one frame per character: 3 for set 0 and 4 otherwise, matching how many
			// characters pickPlayerNames offers.
			HeartsGameCanvas.sprites[ 17 ] = createSprite( HeartsGameCanvas.images[ 17 ], i != 0 ? 4 : 3, 1 );
			faceWidth = HeartsGameCanvas.sprites[ 17 ].getWidth();
			faceHeight = HeartsGameCanvas.sprites[ 17 ].getHeight();
		}
		if( HeartsGameCanvas.images[ 18 ] == null )
		{
			HeartsGameCanvas.images[ 18 ] = loadImage( "/b" + ( i + 1 ) + ".png" );
			HeartsGameCanvas.sprites[ 18 ] = createSprite( HeartsGameCanvas.images[ 18 ], i != 0 ? 4 : 3, 1 );
			backWidth = HeartsGameCanvas.sprites[ 18 ].getWidth();
			backHeight = HeartsGameCanvas.sprites[ 18 ].getHeight();
		}
	}

	
	/**
	 * Scans /s.b, which holds a count and then that many key/value pairs written with writeUTF,
	 * and returns the trimmed value of the first matching key. A missing key or resource, or a
	 * read error, gives null.
	 */
	private String readStringResource( String key )
	{
		InputStream is = null;
		DataInputStream dis = null;

		try
		{
			is = getClass().getResourceAsStream("/s.b");

			dis = new DataInputStream( is );

			int count = dis.readInt();
			String value = "";

			for( int c = 0; c < count; c++ )
			{
				String k = dis.readUTF();
				// The value is read for every pair, matching or not, so the stream stays aligned
				// on the next key.
				value = dis.readUTF();

				if( k.equals( key ) )
				{
					return value.trim();
				}
			}
		}
		catch( Throwable t )
		{
		}
		finally
		{
			if( is != null )
				try
					{
					is.close();

					is = null;
					}
				catch( Throwable t2 )
					{
					}
		}

		return null;
	}

	
	/**
	 * Memoizes readStringResource by key, so repeated lookups skip rescanning the resource.
	 */
	private String getString( String key )
	{
		String value;

		if( stringCache.containsKey( key ) )
		{
			value = ( String ) stringCache.get( key );
		}
		else
		{
			value = readStringResource( key );

			stringCache.put( key, value );
		}

		return value;
	}

	
	/**
	 * Maps a sound id to its resource path; unknown ids give an empty path.
	 */
	private static String getSoundPath( int id )
	{
		switch( id )
		{
		case 0:
			return "/f.wav";

		case 1:
			return "/c.wav";

		default:
			return "";
		}
	}

	
	/**
	 * Previews the effects volume; music is stopped first so the sample is heard alone.
	 */
	private void playDefaultSound()
	{
		stopMusic();
		playSound( 0, 0, 0 );
	}

	
	/**
	 * Starts the looping menu tune unless music is already playing.
	 */
	private void ensureMusicPlaying()
	{
		if( !isMusicPlaying() )
			playMidi( "/mm.mid", -1 );
	}

	
	/**
	 * Centers within the current clip rectangle, so callers set the clip to the span they want the
	 * text centered in.
	 */
	private static void drawCenteredText( String text, int y, Graphics g )
	{
		int cx = g.getClipX();
		int cw = g.getClipWidth();

		g.drawString( text, cx + ( cw - font.stringWidth( text ) ) / 2, y, Graphics.TOP | Graphics.LEFT );
	}

	
	/**
	 * Centers against the canvas width: x = (clipX + width - textWidth) / 2, so with clip x 0 a
	 * 100-pixel string starts at 110 on a 320-wide canvas whatever the clip width.
	 */
	private static void drawCenteredTextInCanvas( String text, int y, Graphics g, Canvas canvas  )
	{
		int cx = g.getClipX();
		int cw = canvas.getWidth();

		g.drawString( text, ( cx + cw - font.stringWidth( text ) ) / 2, y, Graphics.TOP | Graphics.LEFT );
	}

	
	/**
	 * Text sits 3 pixels inside the clip's left edge; drawRightText mirrors this on the right.
	 */
	private static void drawLeftText( String text, int y, Graphics g )
	{
		int cx = g.getClipX();

		g.drawString( text, cx + 3, y, Graphics.TOP | Graphics.LEFT );
	}

	
	private static void drawRightText( String text, int y, Graphics g )
	{
		int cx = g.getClipX();
		int cw = g.getClipWidth();

		g.drawString( text, cx + ( cw - font.stringWidth( text ) - 3 ), y, Graphics.TOP | Graphics.LEFT );
	}

	
	/**
	 * Draws the text with digit sprite frames, each character advancing digitWidth + 1 pixels. A
	 * character other than 0-9 draws nothing but still takes its slot, so "-5" leaves a gap before
	 * the 5.
	 */
	private static void drawNumber( String text, int x, int y, Graphics g )
	{
		for( int i = 0; i < text.length(); i++ )
		{
			int n = "0123456789".indexOf( text.charAt( i ) );

			if( n >= 0 )
			{
				sprites[ 0 ].setFrame( n );
				sprites[ 0 ].setPosition( x + i * ( digitWidth + 1 ), y );
				sprites[ 0 ].paint( g );
			}
		}
	}

	
	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars. The output is never longer
	 * than the input, so a char array sized to the byte count always suffices.
	 */
	private static String decodeUtf8( byte[] utf8 )
	{
		int c;
		final int length = utf8.length;
		char[] chars = new char[ length ];
		int count = 0;

		for( int i = 0; i < length; )
		{
			c = utf8[ i++ ] & 0xff;

			if( c >= 0x80 )
			{
				if( c < 0xE0 )
				{
					// Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
					c = ( ( ( c & 0x1F ) << 6 ) | ( utf8[ i++ ] & 0x3F ) );
				}
				else
				{
					// Three-byte form: 4 bits from the lead byte, then 6 from each continuation
					// byte.
					c = ( ( ( c & 0x0F ) << 12 ) |
							( ( utf8[ i++ ] & 0x3F ) << 6 ) |
							( utf8[ i++ ] & 0x3F ) );

					// skip the byte order mark
					if( c == '\uFEFF' )
					{
						continue;
					}
				}
			}
			chars[ count++ ] = ( char ) c;
		}

		return new String( chars, 0, count );
	}

	
	/**
	 * Game loop: yields repeatedly and, at most once per 40 ms while this canvas is on screen,
	 * advances the current state. It ends once gameThread no longer refers to this thread.
	 */
	public final void run()
	{
		while( gameThread == Thread.currentThread() )
		{
			Thread.yield();

			long currentTime = System.currentTimeMillis();

			// Every per-frame countdown subtracts 40 because a frame runs only after at least 40
			// ms.
			if( currentTime - lastFrameTime >= 40 )
			{
				// While another Displayable such as the MenuForm is current, no state advances.
				if( Display.getDisplay( MainMidlet.instance ).getCurrent() == this )
				{				
					switch( state )
					{
					// Splash states 1 and 2 each last 3000 ms, or until fire zeroes splashTimer,
					// and then load the next picture; state 2 leads to loading state 18.
					case 1:
						if( splashTimer > 0 )
							splashTimer -= 40;
						else
						{
							backgroundImage = null;
							System.gc();
							backgroundImage = loadImage( "/p.png" );
							state = 2;
							splashTimer = 3000;
							repaint();
						}
						break;

					case 2:
						if( splashTimer > 0 )
							splashTimer -= 40;
						else
						{
							backgroundImage = null;
							System.gc();
							backgroundImage = loadImage( "/s.png" );
							state = 18;
							splashTimer = 3000;
							repaint();
						}
						break;

					// Play states step dealing, selection and particles, then repaint.
					case 5:
					case 6:
					case 7:
					case 8:
					case 24:
						updateGameState();
						repaint();
						break;

					case 15:
					case 22:
					case 23:
						repaint();
						break;

					// Loading runs once, synchronously within this frame. showMenu then sets state
					// 3, so this branch is not entered again.
					case 18:
						if( !spritesLoaded )
						{
							ensureMusicPlaying();
							loadSprites();
						}

						showMenu();
						break;
					}

					// Taken after the frame's work, so a slow frame pushes the next one back
					// instead of being caught up.
					lastFrameTime = System.currentTimeMillis();
				}
			}
		}
	}

	
	/**
	 * Recomputes every pressed flag from one key code; all are false unless keyDown. A number key
	 * and its matching game action both count, for example key 4 or LEFT for leftPressed.
	 */
	private static void updateKeyStates( int keyCode )
	{
		softLeftPressed  = keyDown && ( Math.abs( keyCode ) == Math.abs( KEY_SOFT_LEFT ) );
		softRightPressed = keyDown && ( Math.abs( keyCode ) == Math.abs( KEY_SOFT_RIGHT ) );
		firePressed  = keyDown && ( ( keyCode == KEY_NUM5 ) || ( gameAction == FIRE ) );
		leftPressed  = keyDown && ( ( keyCode == KEY_NUM4 ) || ( gameAction == LEFT ) );
		rightPressed = keyDown && ( ( keyCode == KEY_NUM6 ) || ( gameAction == RIGHT ) );
		upPressed    = keyDown && ( ( keyCode == KEY_NUM2 ) || ( gameAction == UP ) );

		downPressed  = keyDown && ( ( keyCode == KEY_NUM8 ) || ( gameAction == DOWN ) );
	}

	
	/**
	 * 9999 matches no key code or game action, so every flag comes out false.
	 */
	private void resetKeys()
	{
		lastKeyCode = 9999;
		gameAction = 9999;

		updateKeyStates( 9999 );
	}

	
	private void resetKeysAndRepaint()
	{
		resetKeys();
		
		repaint();
	}

	
	/**
	 * Handles keys in game-play states. It runs after handleMenuKey on the same press and sees any
	 * flags that handler has already cleared.
	 */
	private void handleGameKey( int keyCode )
	{
		updateKeyStates( keyCode );
		
		switch( state )
		{
		// During dealing (5) and selection (6), keys set keyMask bits for updateDealing and
		// updateCardSelection. Keys 1, 3, 7 and 9 set two direction bits and clear the opposite
		// ones.
		case 5:
		case 6:
			if( keyCode == KEY_NUM9 )
			{	
				keyMask |= 0x40 | 0x20;
				keyMask &= ~( 0x02 | 0x04 );
			}
			else if( keyCode == KEY_NUM3 )
			{	
				keyMask |= 0x02 | 0x20;
				keyMask &= ~( 0x04 | 0x40 );
			}
			else if( keyCode == KEY_NUM7 )
			{	
				keyMask |= 0x40 | 0x04;
				keyMask &= ~( 0x20 | 0x02 );
			}
			else if( keyCode == KEY_NUM1 )
			{	
				keyMask |= 0x02 | 0x04;
				keyMask &= ~( 0x20 | 0x40 );
			}
			else if( ( keyCode == KEY_NUM8 ) || ( gameAction == DOWN ) )
				keyMask |= 0x40;
			else if( ( keyCode == KEY_NUM2 ) || ( gameAction == UP ) )
				keyMask |= 0x02;
			else if( ( keyCode == KEY_NUM4 ) || ( gameAction == LEFT ) )
			{
				keyMask |= 0x04;
				keyMask &= ~0x20;
			}
			else if( ( keyCode == KEY_NUM6 ) || ( gameAction == RIGHT ) )
			{
				keyMask |= 0x20;
				keyMask &= ~0x04;
			}
			else if( ( keyCode == KEY_NUM5 ) || ( gameAction == FIRE ) )
				keyMask += 256;

			// A soft key opens the pause menu only during card selection; in state 5 it is
			// dropped.
			if( softLeftPressed || softRightPressed )
			{
				if( state != 6 )
				{
					resetKeysAndRepaint();
				}
				else
				{
					returnState = state;
					
					showPauseMenu();
				}

				return;
			}

			break;

		// State 15 shows the table with a message until fire starts dealing.
		case 15:
			if( firePressed )
			{
				state = 5;
				resetKeysAndRepaint();

				return;
			}

			break;

		// End screens 16 and 17: on fire or the right soft key, the final score is computed, the
		// save is deleted, and the score is offered to the high-score table before the main menu
		// returns.
		case 16:
		case 17:
			{
			if( !softRightPressed && !firePressed )
				break;

			calculateScore();
			deleteGameSave();
			createMenu();

			// When isHighScore accepts the score, the MenuForm takes the display and state 0 idles
			// the loop; otherwise the form is dropped at once.
			if( menu.isHighScore( score ) )
			{
				state = 0;
				menu.setScore( score );
				Display.getDisplay( MainMidlet.instance ).setCurrent( menu );
				menu.start();
				Thread.yield();
			}
			else
			{
				menu = null;
				collectGarbage();
			}
			
			// showMenu rechecks the save store; menuIndex is set afterwards, so with the save gone
			// the cursor starts on item 1.
			showMenu();
			menuIndex = savedGameExists ? 0 : 1;
			
			return;
			}

		// Scoreboard scrolling stays within 0 to roundIndex + 1 - visibleRows; with 8 rounds and 5
		// visible rows that is 0 to 3.
		case 22:
			if( upPressed )
			{
				scrollOffset--;

				if( scrollOffset < 0 )
					scrollOffset = 0;
			}
			else if( downPressed )
			{
				scrollOffset++;

				if( scrollOffset > roundIndex + 1 - visibleRows )
				{
					scrollOffset = roundIndex + 1 - visibleRows;

					if( scrollOffset < 0 )
						scrollOffset = 0;
				}
			}
			else if( firePressed )
			{
				// Phase 1 makes the next dealing step deal a new round if play continues.
				dealPhase = 1;

				int rank = getPlayerRank();
				
				// -1979 means nobody has reached 100, so play resumes. Rank 1 opens a win text
				// leading to state 14 (16 on level 2); any other rank opens a loss text leading to
				// state 17.
				if( rank == -1979 )
				{
					state = 5;
				}
				else if( rank != 1 )
					openInfoScreen( level == 2 ? 5 : 6, rank, 17 );
				else if( rank == 1 )
					switch( level )
					{
					case 0:
						openInfoScreen( 1, rank, 14 );
						break;

					case 1:
						openInfoScreen( 3, rank, 14 );
						break;

					case 2:
						openInfoScreen( 4, rank, 16 );
						break;
					}
			}

			resetKeysAndRepaint();
			
			return;

		// Paged info text: down and up flip pages, and fire turns the page or, on the last one,
		// enters nextState.
		case 23:
			if( downPressed )
			{
				if( pageIndex < pageCount - 1 )
				{
					pageIndex++;

					resetKeysAndRepaint();
					
					return;
				}
			}
			else if( upPressed )
			{
				if( pageIndex > 0 )
				{
					pageIndex--;

					resetKeysAndRepaint();
					
					return;
				}
			}
			else if( firePressed )
			{
				if( pageIndex == pageCount - 1 )
				{
					returnFromInfo();

					// State 14 follows a win on levels 0 and 1: the level advances, savedLevel
					// unlocks it, and the new level is prepared at once.
					if( state == 14 )
					{
						if( level < 2 )
							savedLevel = Math.max( savedLevel, ++level );

						prepareLevel();
					}
				}
				else
					pageIndex++;

				resetKeysAndRepaint();
				
				return;
			}

			break;
		}
	}

	
	/**
	 * Called on release after keyDown is cleared, so every pressed flag becomes false.
	 */
	private void refreshKeyStates( int keyCode )
	{
		updateKeyStates( keyCode );
	}

	
	/**
	 * Records the key and asks for a game action only for non-soft keys. The menu handler and then
	 * the game handler react to the same press.
	 */
	public final void keyPressed( int keyCode )
	{
		keyDown = true;
		lastKeyCode = keyCode;
		gameAction = 9999;

		if ((Math.abs( lastKeyCode ) != Math.abs( KEY_SOFT_LEFT )) && (Math.abs( lastKeyCode ) != Math.abs( KEY_SOFT_RIGHT )))
		{
			gameAction = getGameAction( lastKeyCode );
		}

		handleMenuKey( lastKeyCode );
		handleGameKey( lastKeyCode );
	}

	
	/**
	 * Release-time handler for the splash screens and the sound prompt. It runs before
	 * refreshKeyStates, so firePressed still holds the value set on press.
	 */
	private void handleSplashKey( int keyCode )
	{
		switch( state )
		{
		case 1:
		case 2:
		case 18:
			if( firePressed )
			{
				// A zero timer makes the next frame leave the splash.
				splashTimer = 0;
				return;
			}
			break;

		// Sound prompt: the left soft key turns music and effects on, the right turns both off.
		// Either choice is saved and starts splash state 1.
		case 21:
			if( ( Math.abs( keyCode ) == Math.abs( KEY_SOFT_LEFT ) ) )
			{
				musicEnabled = true;
				sfxEnabled = true;

				saveSettings();
				 
				state = 1;
				splashTimer = 3000;
			}

			if( ( Math.abs( keyCode ) == Math.abs( KEY_SOFT_RIGHT ) ) )
			{
				musicEnabled = false;
				sfxEnabled = false;

				saveSettings();
				 
				state = 1;
				splashTimer = 3000;
			}

			resetKeysAndRepaint();

			if( state == 1 )
			{
				// The game thread is created only here, so no state advances until the prompt is
				// answered.
				gameThread = new Thread( this );

				gameThread.start();
				return;
			}
			
			break;
		}
	}

	
	/**
	 * Runs the main-menu item at menuIndex. 0 resumes the save. 1 starts a new game, going
	 * straight to level 0 while nothing is unlocked and otherwise to the level list. 2 opens the
	 * instructions, 3 the settings, 4 the MenuForm, and 5 state 25, where the left soft key quits.
	 */
	private void activateMainMenuItem()
	{
		if( menuIndex == 0 )
		{
			stopMusic();
			loadGame();
		}

		if( menuIndex == 1 )
		{
			if( savedLevel == 0 )
			{
				level = savedLevel;
				stopMusic();
				beginGame();
				return;
			}

			state = 13;
			return;
		}

		if( menuIndex == 2 )
		{
			lines = null;
			System.gc();
			readTextFile( "/ins.d" );

			int lineHeight = fontHeight + 1;

			// Rows per instruction page: the height left after three line heights and the soft-key
			// bar, divided by the line height, minus one. fontHeight 14 with a 10-pixel ornament
			// gives (240 - 45 - 26) / 15 - 1 = 10.
			itemsPerPage = ( 240 - 3 * lineHeight - ( fontHeight + sprites[ 8 ].getHeight() + 2 ) ) / lineHeight - 1;
			lines = wrapText( textBuffer.toString(), 294 );
			// Rounded-up division: 23 lines at 10 per page give 2 + 1 = 3 pages.
			pageCount = lines.size() / itemsPerPage + ( lines.size() % itemsPerPage > 0 ? 1 : 0 );
			pageIndex = 0;
			state = 12;
			return;
		}

		if( menuIndex == 3 )
		{
			state = 9;
			return;
		}

		// State 0 idles the loop while the MenuForm is shown.
		if( menuIndex == 4 )
		{
			state = 0;
			createMenu();
			Display.getDisplay( MainMidlet.instance ).setCurrent( menu );
			menu.start();
			Thread.yield();
			return;
		}

		if( menuIndex == 5 )
			state = 25;
	}

	
	/**
	 * Pause items: 0 resumes returnState, 1 restarts the level, 2 opens in-game settings (state
	 * 20), and 3 saves, stops music and returns to the main menu.
	 */
	private void activatePauseMenuItem()
	{
		if( menuIndex == 0 )
		{
			state = returnState;
			repaint();
		}
		if( menuIndex == 1 )
		{
			startGame();
			repaint();
		}
		if( menuIndex == 2 )
		{
			state = 20;
			repaint();
		}
		if( menuIndex == 3 )
		{
			// Saving before showMenu lets showMenu find the save and offer the resume item.
			saveGame();
			stopMusic();
			showMenu();
			menuIndex = savedGameExists ? 0 : 1;
		}
	}

	
	/**
	 * Key handling for menu-like states. It runs first on each press, and most branches reset the
	 * key flags, so handleGameKey then sees nothing pressed.
	 */
	private void handleMenuKey( int keyCode )
	{
		updateKeyStates( keyCode );
		
		switch( state )
		{
		case 3:
			// The main menu wraps, and its lowest item is 0 only when a save exists. With no save
			// and six items, up from 1 goes to 5 and down from 5 goes to 1.
			if( leftPressed || upPressed )
			{
				if( menuIndex > ( savedGameExists ? 0 : 1 ) )
					menuIndex--;
				else
					menuIndex = mainMenuItems.size() - 1;
				
				resetKeysAndRepaint();
				
				return;
			}
			else if( rightPressed || downPressed )
			{
				menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : ( savedGameExists ? 0 : 1 );
				
				resetKeysAndRepaint();
				
				return;
			}
			else if( firePressed )
			{
				activateMainMenuItem();

				// When the item handed the display to the MenuForm (state 0), the flags are left
				// as they are.
				if( state != 0 )
				{
					resetKeysAndRepaint();
					
					return;
				}
			}
			break;

		case 19:
			if( upPressed )
			{
				if( menuIndex > 0 )
					menuIndex--;
				else
					menuIndex = pauseMenuItems.size() - 1;

				resetKeysAndRepaint();
			}

			if( downPressed )
			{
				if( menuIndex < pauseMenuItems.size() - 1 )
					menuIndex++;
				else
					menuIndex = 0;

				resetKeysAndRepaint();
			}

			if( firePressed )
			{
				activatePauseMenuItem();

				resetKeysAndRepaint();
				
				return;
			}
			break;

		// Settings from the main menu (9) or from pause (20), with three rows: vibration, music
		// and effects. Left and right change a volume in steps of 5 within 5 to 100 while that
		// sound is on; 25 reaches 5 after four lefts and stops there.
		case 9:
		case 20:
			if( upPressed )
			{
				if( optionIndex > 0 )
					optionIndex--;
				else
					optionIndex = 2;

				resetKeysAndRepaint();
			}

			if( downPressed )
			{
				if( optionIndex < 2 )
					optionIndex++;
				else
					optionIndex = 0;

				resetKeysAndRepaint();
			}

			if( rightPressed )
			{
				if( optionIndex == 1 && musicEnabled )
				{
					if( musicVolume < 100 )
						musicVolume += 5;

					// Applied to the playing tune at once.
					setMusicVolume( musicVolume );
				}

				if( optionIndex == 2 && sfxEnabled )
				{
					if( sfxVolume < 100 )
						sfxVolume += 5;

					// Plays a sample at the new effects volume.
					playDefaultSound();
				}

				if( optionIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;

					if( vibrationEnabled )
						vibrate( 200 );
				}

				resetKeysAndRepaint();
			}

			if( leftPressed )
			{
				if( optionIndex == 1 && musicEnabled )
				{
					if( musicVolume > 5 )
						musicVolume -= 5;

					setMusicVolume( musicVolume );
				}

				if( optionIndex == 2 && sfxEnabled )
				{
					if( sfxVolume > 5 )
						sfxVolume -= 5;

					playDefaultSound();
				}

				if( optionIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;
				}

				resetKeysAndRepaint();
			}

			// Fire toggles the selected row. Turning music on restarts the tune only in state 9.
			if( firePressed )
			{
				if( optionIndex == 0 )
				{
					vibrationEnabled = !vibrationEnabled;

					if( vibrationEnabled )
						vibrate( 200 );
				}

				if( optionIndex == 1 )
				{
					musicEnabled = !musicEnabled;

					if( !musicEnabled )
						stopMusic();
					else if( state == 9 )
						ensureMusicPlaying();
				}

				if( optionIndex == 2 )
				{
					sfxEnabled = !sfxEnabled;
				}

				resetKeysAndRepaint();
			}

			// soft left discards the changes, soft right keeps them
			if( softLeftPressed )
			{
				// Reloading the stored record undoes every change made on this screen, savedLevel
				// included.
				stopMusic();
				loadSettings();

				if( state == 9 )
				{
					menuIndex = 3;
					showMenu();
				}

				if( state == 20 )
				{
					showPauseMenu();
				}

				resetKeysAndRepaint();
			}

			if( softRightPressed )
			{
				saveSettings();

				if( state == 9 )
				{
					menuIndex = 3;
					showMenu();
				}

				if( state == 20 )
				{
					showPauseMenu();
					return;
				}
			}
			
			break;

		// Instruction pages: fire or the left soft key returns to the main menu with the
		// instructions item selected.
		case 12:
			if( downPressed )
			{
				if( pageIndex < pageCount - 1 )
				{
					pageIndex++;

					resetKeysAndRepaint();
					
					return;
				}
			}
			else if( upPressed )
			{
				if( pageIndex > 0 )
				{
					pageIndex--;

					resetKeysAndRepaint();
					
					return;
				}
			}
			else if( firePressed || softLeftPressed )
			{
				menuIndex = 2;
				showMenu();

				resetKeysAndRepaint();
				
				return;
			}
			break;

		// Level list: fire starts a level only when its index is at most savedLevel, so locked
		// entries ignore it.
		case 13:
			if( upPressed )
			{
				if( levelIndex > 0 )
					levelIndex--;
				else
					levelIndex = levelItems.size() - 1;

				resetKeysAndRepaint();
				
				return;
			}
			else if( downPressed )
			{
				if( levelIndex < levelItems.size() - 1 )
					levelIndex++;
				else
					levelIndex = 0;

				resetKeysAndRepaint();
				
				return;
			}
			else if( softLeftPressed )
			{
				menuIndex = 1;
				showMenu();

				resetKeysAndRepaint();
				
				return;
			}
			else if( firePressed && ( levelIndex <= savedLevel ) )
			{
				level = levelIndex;
				
				resetKeysAndRepaint();
				
				stopMusic();
				beginGame();
				
				return;
			}
			
			break;

		// Any key in state 10 opens the MenuForm.
		case 10:
			state = 0;
			createMenu();
			Display.getDisplay( MainMidlet.instance ).setCurrent( menu );
			menu.start();
			Thread.yield();
			return;

		// State 25: the left soft key saves settings and quits; any other key returns to the main
		// menu.
		case 25:
			if( softLeftPressed )
			{
				saveSettings();
				state = 0;
				MainMidlet.quit();
				return;
			}

			state = 3;
			resetKeysAndRepaint();
			break;
		}
	}

	
	/**
	 * Clears the keyMask bits the released key had set, marks the key up, runs the release-time
	 * handler, and then clears every pressed flag.
	 */
	public final void keyReleased( int keyCode )
	{
		gameAction = 9999;

		if ((Math.abs( keyCode ) != Math.abs( KEY_SOFT_LEFT )) && (Math.abs( keyCode ) != Math.abs( KEY_SOFT_RIGHT )))
		{
			gameAction = getGameAction( keyCode );
		}

		if( keyCode == KEY_NUM9 )
			keyMask &= ~( 0x40 | 0x20 );
		else if( keyCode == KEY_NUM3 )
			keyMask &= ~( 0x02 | 0x20 );
		else if( keyCode == KEY_NUM7 )
			keyMask &= ~( 0x40 | 0x04 );
		else if( keyCode == KEY_NUM1 )
			keyMask &= ~( 0x02 | 0x04 );
		else if( ( keyCode == KEY_NUM8 ) || ( gameAction == DOWN ) )
			keyMask &= ~0x40;
		else if( ( keyCode == KEY_NUM2 ) || ( gameAction == UP ) )
			keyMask &= ~0x02;
		else if( ( keyCode == KEY_NUM4 ) || ( gameAction == LEFT ) )
			keyMask &= ~0x04;
		else if( ( keyCode == KEY_NUM6 ) || ( gameAction == RIGHT ) )
			keyMask &= ~0x20;
		else if( ( keyCode == KEY_NUM5 ) || ( gameAction == FIRE ) )
			keyMask &= ~0x100;

		keyDown = false;
		handleSplashKey( keyCode );
		refreshKeyStates( keyCode );
	}

	
	/**
	 * Repeats one sprite frame across a rectangle, clipped so the last tile is cut off at the
	 * edge. The clip is then reset to the full 320x240 screen.
	 */
	private static void tileSprite( Graphics g, int index, int frame, int x, int y, int w, int h )
	{
		int spriteWidth = sprites[ index ].getWidth();
		int spriteHeight = sprites[ index ].getHeight();
		int startX = x;
		int startY = y;
		int endX = x + w;
		int endY = y + h;

		g.setClip( x, y, w, h );

		for( int posY = startY; posY < endY; posY += spriteHeight )
			for( int posX = startX; posX < endX; posX += spriteWidth )
			{
				sprites[ index ].setFrame( frame );
				sprites[ index ].setPosition( posX, posY );
				sprites[ index ].paint( g );
			}

		g.setClip( 0, 0, 320, 240 );
	}

	
	/**
	 * Draws the screens that fill the whole display: loading (18), splash (1, 2) and the sound
	 * prompt (21).
	 */
	private void paintScreenBackground( Graphics g )
	{
		switch( state )
		{
		case 18:
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );

			if( backgroundImage != null )
				g.drawImage( backgroundImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER );

			// The bar is hidden on the last file.
			if( loadTotal > 0 )
				if( loadIndex < loadTotal - 1 )
				{
					g.setColor( 0 );
					g.fillRect( 0, 240 - fontHeight - 2, 320, fontHeight + 2 );

					// Fraction loadIndex / (loadTotal - 1) of 320 pixels, in 8.8 fixed point.
					// Index 7 of 15 gives (7 << 16) / (14 << 8) = 128, times 320 << 8, shifted
					// right 16 = 160 pixels.
					int width = ( loadIndex << 8 << 8 ) / ( ( loadTotal - 1 ) << 8 ) * ( 320 << 8 ) >> 8 >> 8;

					g.setColor( 0x780000 );
					g.fillRect( 0, 240 - fontHeight - 2, width, fontHeight + 2 );
					g.setColor( 0xffffff );
					// The label is drawn once over the whole bar and again clipped to the filled
					// part. x depends only on clip x and canvas width, so both copies land in the
					// same place.
					drawCenteredTextInCanvas( readStringResource( "43" ), 240 - fontHeight - 1, g, this );
					g.setClip( 0, 0, width, 240 );
					g.setColor( 0xffffff );
					drawCenteredTextInCanvas( readStringResource( "43" ), 240 - fontHeight - 1, g, this );
					g.setColor( 0 );
					g.drawRect( 0, 240 - fontHeight - 2, 320, fontHeight + 2 );
				}

			break;

		case 1:
		case 2:
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );

			if( backgroundImage != null )
				g.drawImage( backgroundImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER );

			break;

		case 21:
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			g.setColor( 0xffffff );
			drawCenteredText( readStringResource( "46" ), ( 240 - fontHeight ) / 2, g );
			textBuffer.setLength( 0 );
			textBuffer.append( readStringResource( "47" ) );

			drawLeftText( textBuffer.toString(), 240 - fontHeight - 1, g );
			textBuffer.setLength( 0 );
			textBuffer.append( readStringResource( "48" ) );

			drawRightText( textBuffer.toString(), 240 - fontHeight - 1, g );

			break;
		}
	}

	
	/**
	 * Menu screens. States 19 and 20 skip the backdrop because paintForState has already drawn the
	 * table beneath them.
	 */
	private void paintScreenContent( Graphics g )
	{
		switch( state )
		{
		case 12:
			drawBackdrop( g );
			drawPagedText( g );

			break;

		case 3:
			drawBackdrop( g );
			drawMainMenuItems( g );

			break;

		case 25:
			drawBackdrop( g );
			drawAboutScreen( g );

			break;

		case 9:
			drawBackdrop( g );
			drawSettingsMenu( g );

			break;

		case 20:
			drawSettingsMenu( g );

			break;

		case 19:
			drawPauseMenu( g );

			break;

		case 13:
			drawBackdrop( g );
			drawLevelMenu( g );
			break;
		}
	}
	
	/**
	 * Soft-key label box on the bottom edge: at the left when isMenu, otherwise the right 128
	 * pixels from x 192, with an ornament on its inner side.
	 */
	private void drawSidePanel( Graphics g, String text, boolean isMenu )
	{
		int height = fontHeight;
		int boxW = 128;

		g.setClip( 0, 0, 320, 240 );

		int oppX = sprites[ 8 ].getWidth();
		int boxH = sprites[ 8 ].getWidth();
		int topY = 240 - height - boxH;
		int rightX = isMenu ? 0 : 192;

		if( isMenu )
		{
			sprites[ 8 ].setFrame( 1 );
			sprites[ 8 ].setPosition( rightX + boxW, topY );
			sprites[ 8 ].paint( g );
		}
		else
		{
			sprites[ 8 ].setFrame( 0 );
			sprites[ 8 ].setPosition( rightX - oppX, topY );
			sprites[ 8 ].paint( g );
		}

		g.setColor( 0 );

		g.fillRect( rightX, topY, boxW, boxH );
		g.fillRect( rightX + ( isMenu ? boxW : -oppX ), 240 - height, oppX, height );
		g.setColor( 0x780000 );
		g.fillRect( rightX + ( isMenu ? 0 : -1 ), 240 - height - 1, boxW + 1, height + 1 );
		g.setColor( 0xffffff );
		g.drawLine( rightX, topY + 3, rightX + boxW, topY + 3 );
		g.drawLine( rightX + ( isMenu ? boxW : -oppX ) + 3, 240 - height, rightX + ( isMenu ? boxW : -oppX ) + 3, 240 );
		g.setColor( 0xa4a4a4 );
		g.drawLine( rightX + ( isMenu ? 0 : -1 ), topY + 5, rightX + boxW, topY + 5 );
		g.setClip( rightX, 0, boxW, 240 );
		g.setColor( 0xffffff );

		drawCenteredText( text, 240 - height, g );

		g.setClip( 0, 0, 320, 240 );
	}

	
	private void drawMainMenu( Graphics g )
	{
		drawSidePanel( g, readStringResource( "37" ), true );
	}

	
	/**
	 * Draws text word-wrapped in a black framed box starting at startY. The box grows from the
	 * default margins to fit the text's single-line width, up to the screen width less the
	 * ornaments.
	 */
	private void drawWrappedTextBox( Graphics g, String text, int startY )
	{
		int x = margin;
		int width = 320 - marginSpan;
		int textHeight = fontHeight + 2;
		int outerSize = sprites[ 8 ].getWidth();
		int innerOffset = sprites[ 8 ].getWidth();

		lines = wrapText( text, 320 - outerSize - 6 - outerSize );

		int textWidth = font.stringWidth( text );
		int paddedWidth = textWidth + 2 * outerSize;

		// With 10-pixel ornaments the limit is 300. A 260-pixel text pads to 280, wider than the
		// default 240, so the box becomes x 20 and width 280; a 400-pixel text gets x 10 and width
		// 300.
		if( paddedWidth > 320 - 2 * outerSize )
		{
			x = outerSize;
			width = 320 - 2 * outerSize;
		}
		else if( paddedWidth > width )
		{
			x = ( 320 - paddedWidth ) / 2;
			width = paddedWidth;
		}

		// Height follows the wrapped line count, not the single-line width used for the box width.
		int totalHeight = lines.size() * textHeight;

		g.setClip( 0, 0, 320, 240 );
		sprites[ 8 ].setFrame( 0 );
		sprites[ 8 ].setPosition( x - outerSize, startY - innerOffset );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 1 );
		sprites[ 8 ].setPosition( x + width + 1, startY - innerOffset );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 2 );
		sprites[ 8 ].setPosition( x - outerSize, startY + totalHeight );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 3 );
		sprites[ 8 ].setPosition( x + width + 1, startY + totalHeight );
		sprites[ 8 ].paint( g );
		g.setColor( 0 );
		g.fillRect( x, startY - innerOffset, width + 1, totalHeight + 2 * innerOffset + 1 );
		g.fillRect( x - outerSize, startY, outerSize, totalHeight );
		g.fillRect( x + width + 1, startY, outerSize, totalHeight );
		g.setColor( 0xffffff );
		g.drawLine( x, startY - innerOffset + 3, x + width, startY - innerOffset + 3 );
		g.drawLine( x - outerSize + 3, startY, x - outerSize + 3, startY + totalHeight );
		g.drawLine( x, startY + totalHeight + innerOffset - 3, x + width, startY + totalHeight + innerOffset - 3 );
		g.drawLine( x + width + outerSize - 3, startY, x + width + outerSize - 3, startY + totalHeight );

		int lineCount = lines.size();

		for( int i = 0; i < lineCount; i++ )
		{
			String line = ( String ) lines.elementAt( i );
			int y = startY + i * textHeight;

			// The clip is the full screen here, so lines are centered on the screen.
			drawCenteredText( line, y, g );
		}
	}

	
	/**
	 * Besides clearing the screen, sets margin 40 and marginSpan 80, which the menu drawing
	 * helpers read. Screens drawn without calling this reuse whatever values were last set.
	 */
	private void drawBackdrop( Graphics g )
	{
		margin = 40;
		marginSpan = margin << 1;

		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 320, 240 );

		if( backgroundImage != null )
			g.drawImage( backgroundImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER );
	}

	
	/**
	 * Black box with a white inner rule, and ornament corners (sprite 8 frames 0-3) in the padding
	 * around x, y, width, height.
	 */
	private static void drawFramedBox( Graphics g, int x, int y, int width, int height )
	{
		g.setClip( 0, 0, 320, 240 );

		int leftPadding = sprites[ 8 ].getWidth();
		int topPadding = sprites[ 8 ].getHeight();

		g.setColor( 0 );

		g.fillRect( x, y, width, height );
		g.fillRect( x - leftPadding, y, leftPadding, height );
		g.fillRect( x + width, y, leftPadding, height );
		g.fillRect( x, y - topPadding, width, topPadding );
		g.fillRect( x, y + height, width, topPadding );
		g.setColor( 0xffffff );
		g.drawLine( x, y - topPadding + 3, x + width, y - topPadding + 3 );
		g.drawLine( x - leftPadding + 3, y, x - leftPadding + 3, y + height );
		g.drawLine( x, y + height + topPadding - 3, x + width, y + height + topPadding - 3 );
		g.drawLine( x + width + leftPadding - 3, y, x + width + leftPadding - 3, y + height );
		sprites[ 8 ].setFrame( 0 );
		sprites[ 8 ].setPosition( x - leftPadding, y - topPadding );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 1 );
		sprites[ 8 ].setPosition( x + width, y - topPadding );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 2 );
		sprites[ 8 ].setPosition( x - leftPadding, y + height );
		sprites[ 8 ].paint( g );
		sprites[ 8 ].setFrame( 3 );
		sprites[ 8 ].setPosition( x + width, y + height );
		sprites[ 8 ].paint( g );
	}

	
	/**
	 * A selected row gets a dark red band between grey rules; the label is then centered.
	 */
	private void drawMenuItem( Graphics g, String text, int y, boolean selected )
	{
		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0xffffff );

		if( selected )
		{
			g.setColor( 0x780000 );
			g.fillRect( margin - 1, y + 1, 320 - marginSpan + 2, fontHeight + 4 - 1 );
			g.setColor( 0xa4a4a4 );
			g.drawLine( margin - 1, y - 1, 320 - margin, y - 1 );
			g.drawLine( margin - 1, y + fontHeight + 4, 320 - margin, y + fontHeight + 4 );
			g.setColor( 0xffffff );
		}

		drawCenteredText( text, y + 2, g );
	}

	
	/**
	 * The band is half a row plus 2 pixels tall: fontHeight 14 gives 11.
	 */
	private void drawHeader( Graphics g, String text, int x, int y, boolean uppercase )
	{
		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0x780000 );
		g.fillRect( x - 1, y - 1, 320 - 2 * x + 2, ( fontHeight + 4 ) / 2 + 2 );
		g.setColor( 0xffffff );

		if( uppercase )
			drawCenteredText( text.toUpperCase(), y + 2, g );
		else
			drawCenteredText( text, y + 2, g );
	}

	
	/**
	 * The clip confines both columns between the margins, so the left and right texts are inset
	 * from them.
	 */
	private void drawTwoColumnItem( Graphics g, String leftText, String rightText, int y, boolean selected )
	{
		g.setClip( margin, 0, 320 - marginSpan, 240 );
		g.setColor( 0xffffff );

		if( selected )
		{
			g.setColor( 0x780000 );
			g.fillRect( margin, y + 1, 320 - marginSpan, fontHeight + 4 - 1 );
			g.setColor( 0xa4a4a4 );
			g.drawLine( margin - 1, y - 1, 320 - margin, y - 1 );
			g.drawLine( margin - 1, y + fontHeight + 4, 320 - margin, y + fontHeight + 4 );
			g.setColor( 0xffffff );
		}

		drawLeftText( leftText, y + 2, g );
		drawRightText( rightText, y + 2, g );
	}

	
	private void drawTwoColumnLowerItem( Graphics g, String leftText, String rightText, int y, boolean selected )
	{
		drawTwoColumnItem( g, leftText, rightText.toLowerCase(), y, selected );
	}

	
	/**
	 * The main menu shows only the selected item, between the two arrow frames of sprite 14, in a
	 * box two rows above the bottom.
	 */
	private void drawMainMenuItems( Graphics g )
	{
		int height = fontHeight + 4;
		int cardsW = height << 1;
		int yOffset = 240 - cardsW;

		drawFramedBox( g, margin, yOffset, 320 - marginSpan, height );
		drawHeader( g, mainMenuItems.elementAt( menuIndex ).toString(), margin, yOffset, false );

		int arrowHeight = sprites[ 14 ].getHeight();

		sprites[ 14 ].setFrame( 0 );
		sprites[ 14 ].setPosition( margin + 2, yOffset + ( height - arrowHeight ) / 2 );
		sprites[ 14 ].paint( g );
		sprites[ 14 ].setFrame( 1 );
		sprites[ 14 ].setPosition( margin + ( 320 - marginSpan ) - sprites[ 14 ].getWidth() - 2, yOffset + ( height - arrowHeight ) / 2 );
		sprites[ 14 ].paint( g );
	}

	
	/**
	 * Centers the header and item list vertically, with a 10-pixel black strip joining the header
	 * box to the list box.
	 */
	private void drawPauseMenu( Graphics g )
	{
		int items = pauseMenuItems.size();
		int height1 = fontHeight + 4;
		int height = height1;
		int ornH = sprites[ 8 ].getHeight();
		int panelY = ( 240 - height1 - height * items - 5 ) / 2;

		g.setColor( 0 );
		g.fillRect( margin + margin / 3, panelY + height1 + ornH, 320 - marginSpan - ( margin / 3 << 1 ), 10 );
		drawFramedBox( g, margin, panelY, 320 - marginSpan, height1 );
		drawHeader( g, readStringResource( "24" ), margin, panelY, true );
		drawFramedBox( g, margin, panelY + ( height1 + ( ornH << 1 ) + 5 ), 320 - marginSpan, height * items );

		int rowY = panelY + ( height1 + ( ornH << 1 ) + 5 );

		for( int i = 0; i < items; i++ )
		{
			drawMenuItem( g, pauseMenuItems.elementAt( i ).toString(), rowY, i == menuIndex );
			rowY += height;
		}
	}

	
	/**
	 * Same layout as the pause menu with one extra row of room, plus the left soft-key label.
	 */
	private void drawLevelMenu( Graphics g )
	{
		int items = levelItems.size();
		int height1 = fontHeight + 4;
		int height = height1;
		int borderH = sprites[ 8 ].getHeight();
		int panelY = ( 240 - height1 - height * items - 5 - height ) / 2;

		g.setColor( 0 );
		g.fillRect( margin + margin / 3, panelY + height1 + borderH, 320 - marginSpan - ( margin / 3 << 1 ), 10 );
		drawFramedBox( g, margin, panelY, 320 - marginSpan, height1 );
		drawHeader( g, readStringResource( "7" ), margin, panelY, true );
		drawFramedBox( g, margin, panelY + ( height1 + ( borderH << 1 ) + 5 ), 320 - marginSpan, height * items );

		int rowY = panelY + ( height1 + ( borderH << 1 ) + 5 );

		for( int i = 0; i < items; i++ )
		{
			drawMenuItem( g, levelItems.elementAt( i ).toString(), rowY, i == levelIndex );
			rowY += height;
		}

		drawMainMenu( g );
	}

	
	/**
	 * Shows one page of lines. The last page's box shrinks to the lines left, so 23 lines at 10
	 * per page leave a 3-line box on page 3. A page counter appears only for multi-page text.
	 */
	private void drawPagedText( Graphics g )
	{
		int start = pageIndex * itemsPerPage;
		int end = lines.size();
		int height1 = fontHeight + 1;
		int remaining = end - start;
		int height = fontHeight + 4;
		int areaH = itemsPerPage * height1 + 2;

		if( remaining < itemsPerPage )
			areaH = remaining * height1;

		int borderSize = sprites[ 8 ].getHeight();
		int panelY = 5 + borderSize;

		int headerY = panelY;
		int bodyY = panelY + ( height + ( borderSize << 1 ) + 5 );

		int textY = bodyY;

		g.setColor( 0 );
		g.fillRect( 13, headerY + height + borderSize, 297, 10 );
		drawFramedBox( g, 10, headerY, 320 - 20, height );
		drawHeader( g, readStringResource( "28" ), 10, headerY, true );
		drawFramedBox( g, 10, textY, 320 - 20, areaH );
		g.setClip( 10, 0, 320 - 20, 240 );
		g.setColor( 0xffffff );

		for( int i = start; i < end && i < start + itemsPerPage; i++ )
		{
			String line = ( String ) lines.elementAt( i );
			int y = textY + ( i - start ) * height1;

			drawCenteredText( line, y, g );
		}

		drawMainMenu( g );

		if( pageCount > 1 )
		{
			textBuffer.setLength( 0 );
			textBuffer.append( pageIndex + 1 );
			textBuffer.append( "/" );
			textBuffer.append( pageCount );
			drawSidePanel( g, textBuffer.toString(), false );
		}
	}

	
	private void drawSettingsMenu( Graphics g )
	{
		int height = fontHeight + 4;
		int areaH = height;
		int labelW = 0;

		// One row height for each of the three settings.
		labelW += height;
		labelW += height;
		labelW += height;

		drawMainMenu( g );
		drawSidePanel( g, readStringResource( "36" ), false );

		g.setClip( margin, 0, 320 - margin, 240 );

		int panelHeight = labelW;
		int borderH = sprites[ 8 ].getHeight();
		// Clamped so the header never starts above the screen.
		int panelY = ( 240 - height - panelHeight - 5 - ( fontHeight << 1 ) ) / 2;

		if( panelY < 0 )
			panelY = 0;

		g.setColor( 0 );
		g.fillRect( margin + margin / 3, panelY + height + borderH, 320 - marginSpan - ( margin / 3 << 1 ), 10 );
		drawFramedBox( g, margin, panelY, 320 - marginSpan, height );
		drawHeader( g, readStringResource( "27" ), margin, panelY, true );
		drawFramedBox( g, margin, panelY + ( height + ( borderH << 1 ) + 5 ), 320 - marginSpan, panelHeight );

		int rowY = panelY + ( height + ( borderH << 1 ) + 5 );
		// A row is highlighted when its Y lies in [topY, topY + areaH]. With optionIndex 1 only
		// the second row, at rowY + areaH, falls inside.
		int topY = rowY + optionIndex * areaH - 1;
		int bottomY = topY + areaH;

		g.setColor( 0xffffff );
		drawTwoColumnLowerItem( g, readStringResource( "33" ), vibrationEnabled ? readStringResource( "38" ) : readStringResource( "39" ), rowY, rowY >= topY && rowY <= bottomY );
		
		rowY += areaH;
		if( musicEnabled )
			drawTwoColumnLowerItem( g, readStringResource( "34" ), musicVolume + "%", rowY, rowY >= topY && rowY <= bottomY );
		else
		{
			drawTwoColumnLowerItem( g, readStringResource( "34" ), readStringResource( "39" ), rowY, rowY >= topY && rowY <= bottomY );
		}

		rowY += areaH;
		if( sfxEnabled )
			drawTwoColumnLowerItem( g, readStringResource( "35" ), sfxVolume + "%", rowY, rowY >= topY && rowY <= bottomY );
		else
		{
			drawTwoColumnLowerItem( g, readStringResource( "35" ), readStringResource( "39" ), rowY, rowY >= topY && rowY <= bottomY );
		}
	}

	
	private void drawAboutScreen( Graphics g )
	{
		String text = readStringResource( "49" );

		drawWrappedTextBox( g, text, 120 );
		drawSidePanel( g, readStringResource( "47" ), true );
		drawSidePanel( g, readStringResource( "48" ), false );
	}

	
	/**
	 * Game screens. paint calls this first, so states 19 and 20 get the table before their menus
	 * are drawn over it.
	 */
	private void paintForState( Graphics g )
	{
		switch( state )
		{
		case 5:
		case 6:
		case 7:
		case 8:
		case 19:
		case 20:
			drawTable( g );

			break;

		case 15:
			drawTable( g );
			drawLoadingText( g );

			break;

		case 16:
			drawLoadingScreen( g );

			break;

		case 17:
			drawLoadingScreenAlt( g );

			break;

		case 14:
		case 23:
			drawGameScreen( g );

			break;

		case 22:
			drawTable( g );
			drawScoreboardList( g );

			break;
		}
	}

	
	/**
	 * The table image is bottom-aligned; state 15 shows it without seats or cards.
	 */
	private void drawTable( Graphics g )
	{
		g.setClip( 0, 0, 320, 240 );
		g.drawImage( images[ 16 ], 0, 240 - images[ 16 ].getHeight(), Graphics.TOP | Graphics.LEFT );

		if( state != 15 )
		{
			drawPlayersArea( g );
			drawSelectionCursor( g );
		}

		drawParticles( g );
	}

	
	private void drawLoadingText( Graphics g )
	{
		g.setColor( 0xffffff );
		drawWrappedTextBox( g, readStringResource( "1" ), 120 );
	}

	
	private void drawLoadingScreen( Graphics g )
	{
		drawBackdrop( g );
		g.setClip( 0, 0, 320, 240 );
		drawWrappedTextBox( g, readStringResource( "44" ).toLowerCase(), 120 );
		textBuffer.setLength( 0 );
		textBuffer.append( readStringResource( "26" ) );
		drawSidePanel( g, textBuffer.toString().toLowerCase(), false );
	}

	
	private void drawLoadingScreenAlt( Graphics g )
	{
		drawBackdrop( g );
		g.setClip( 0, 0, 320, 240 );
		drawWrappedTextBox( g, readStringResource( "45" ).toLowerCase(), 120 );
		textBuffer.setLength( 0 );
		textBuffer.append( readStringResource( "26" ) );
		drawSidePanel( g, textBuffer.toString().toLowerCase(), false );
	}

	
	/**
	 * In portrait the screen shows only a rotate hint. Otherwise the three painters run table
	 * first, so menu overlays land on top.
	 */
	public final void paint( Graphics g )
	{
		g.setFont( font );

		if( getWidth() < getHeight() )
		{
			if( rotateHintImage == null )
				rotateHintImage = loadImage( "/rot.png" );

			g.setColor( 0 );
			g.fillRect( 0, 0, getWidth(), getHeight() );

			if( rotateHintImage != null )
				g.drawImage( rotateHintImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

			return;
		}

		paintForState( g );
		paintScreenContent( g );
		paintScreenBackground( g );
	}

	
	/**
	 * Values used when the settings record cannot be read.
	 */
	private static void setDefaultSettings()
	{
		sfxEnabled = true;
		sfxVolume = 25;
		musicEnabled = true;
		musicVolume = 50;
		vibrationEnabled = true;
		savedLevel = 0;
	}

	
	/**
	 * If store A is empty, adds one record of the current settings: boolean, byte, boolean, byte,
	 * boolean, int, 9 bytes in all.
	 */
	private static void initSettingsStore()
	{
		try
		{
			settingsStore = RecordStore.openRecordStore( "" + 'A', true );

			if( settingsStore.getNumRecords() == 0 )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( baos );

				dos.writeBoolean( sfxEnabled );
				dos.writeByte( sfxVolume );
				dos.writeBoolean( musicEnabled );
				dos.writeByte( musicVolume );
				dos.writeBoolean( vibrationEnabled );
				dos.writeInt( savedLevel );

				byte[] raw = baos.toByteArray();

				settingsStore.addRecord( raw, 0, raw.length );
			}

			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}

	
	/**
	 * Reads the single settings record in the field order saveSettings writes. On any failure (no
	 * store, short record) the defaults are applied and written to a new store.
	 */
	private void loadSettings()
	{
		boolean ok = true;

		try
		{
			settingsStore = RecordStore.openRecordStore( "" + 'A', false );

			RecordEnumeration re = settingsStore.enumerateRecords( null, null, false );
			int recordId = re.nextRecordId();
			byte[] raw = settingsStore.getRecord( recordId );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( raw ) );

			sfxEnabled = dis.readBoolean();
			sfxVolume = dis.readByte();

			musicEnabled = dis.readBoolean();
			musicVolume = dis.readByte();
			vibrationEnabled = dis.readBoolean();
			savedLevel = dis.readInt();

			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
			ok = false;
		}

		if( !ok )
		{
			setDefaultSettings();
			initSettingsStore();
		}
	}

	
	/**
	 * Overwrites record 1, the record initSettingsStore adds to a new store. If the store is
	 * absent, the exception is swallowed and nothing is saved.
	 */
	private static void saveSettings()
	{
		try
		{
			settingsStore = RecordStore.openRecordStore( "" + 'A', false );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );

			dos.writeBoolean( sfxEnabled );
			dos.writeByte( sfxVolume );
			dos.writeBoolean( musicEnabled );
			dos.writeByte( musicVolume );
			dos.writeBoolean( vibrationEnabled );
			dos.writeInt( savedLevel );

			byte[] raw = baos.toByteArray();

			settingsStore.setRecord( 1, raw, 0, raw.length );
			settingsStore.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}

	
	/**
	 * Field order must match readGameState exactly.
	 */
	private static void writeGameState( DataOutputStream dos ) throws IOException
	{
		// Ints throughout except the byte dealPhase and boolean heartsBroken, so the record is 762
		// bytes, 688 of them hands and scores.
		dos.writeInt( level );

		for( int p = 0; p < 3; p++ )
			dos.writeInt( nameIndices[ p ] );

		dos.writeInt( selectMode );
		dos.writeByte( dealPhase );
		dos.writeInt( leader );
		dos.writeInt( dealer );
		dos.writeInt( turn );

		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 13; i++ )
				dos.writeInt( hands[ p ][ i ] );

		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 30; i++ )
				dos.writeInt( scores[ p ][ i ] );

		for( int p = 0; p < 4; p++ )
			dos.writeInt( trick[ p ] );

		for( int i = 0; i < 3; i++ )
			dos.writeInt( passSelection[ i ] );

		dos.writeInt( roundIndex );

		dos.writeBoolean( heartsBroken );
		dos.writeInt( cursorIndex );
		dos.writeInt( score );
	}

	
	/**
	 * Replaces any save: deletes store C, then writes the whole state as one record. A failure
	 * deletes the partial store again.
	 */
	private void saveGame()
	{
		deleteGameSave();

		try
		{
			gameStore = RecordStore.openRecordStore( "" + 'C', true );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );

			writeGameState( dos );

			byte[] raw = baos.toByteArray();

			gameStore.addRecord( raw, 0, raw.length );
			gameStore.closeRecordStore();
		}
		catch( Exception e )
		{
			deleteGameSave();
		}
		finally
		{
			if( gameStore != null )
				try
					{
					gameStore.closeRecordStore();
					}
				catch( Exception e )
					{
					}
		}
	}

	
	/**
	 * Deleting a missing store throws, which is ignored, so this does nothing when there is no
	 * save.
	 */
	private static void deleteGameSave()
	{
		try
		{
			RecordStore.deleteRecordStore( "" + 'C' );
		}
		catch( Exception e )
		{
		}
	}

	
	/**
	 * Restores the state saveGame wrote, in the same field order.
	 */
	private void readGameState( DataInputStream dis ) throws IOException
	{
		level = dis.readInt();
		// prepareLevel runs right after level is read: it loads that level's images and resets the
		// game (new characters, empty hands and scores). The reads that follow then overwrite
		// those values; preparing after reading would wipe them.
		prepareLevel();

		for( int p = 0; p < 3; p++ )
			nameIndices[ p ] = dis.readInt();

		selectMode = dis.readInt();
		dealPhase = dis.readByte();
		leader = dis.readInt();
		dealer = dis.readInt();
		turn = dis.readInt();

		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 13; i++ )
				hands[ p ][ i ] = dis.readInt();

		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 30; i++ )
				scores[ p ][ i ] = dis.readInt();

		for( int p = 0; p < 4; p++ )
			trick[ p ] = dis.readInt();

		for( int i = 0; i < 3; i++ )
			passSelection[ i ] = dis.readInt();

		roundIndex = dis.readInt();

		heartsBroken = dis.readBoolean();
		cursorIndex = dis.readInt();
		score = dis.readInt();

		// Resumes in card selection, replacing any info-screen state prepareLevel set.
		state=6;
	}

	
	/**
	 * startGame resets music, score and level first; if the store is missing or unreadable, the
	 * game simply starts fresh.
	 */
	private void loadGame()
	{
		startGame();

		try
		{
			gameStore = RecordStore.openRecordStore( "" + 'C', false );

			RecordEnumeration re = gameStore.enumerateRecords( null, null, false );
			int recordId = re.nextRecordId();
			byte[] raw = gameStore.getRecord( recordId );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( raw ) );

			readGameState( dis );
			gameStore.closeRecordStore();
		}
		catch( Exception e )
		{
		}
		finally
		{
			if( gameStore != null )
				try
					{
					gameStore.closeRecordStore();
					}
				catch( Exception e )
					{
					}
		}
	}

	
	/**
	 * True when store C exists and holds a record; a missing store throws and counts as no save.
	 */
	private static boolean hasSavedGame()
	{
		boolean fileExists = false;

		try
		{
			gameStore = RecordStore.openRecordStore( "" + 'C', false );

			RecordEnumeration re = gameStore.enumerateRecords( null, null, false );

			fileExists = re.numRecords() > 0;

			gameStore.closeRecordStore();

			gameStore = null;

			System.gc();
		}
		catch( Exception e )
		{
			fileExists = false;
		}

		if( gameStore != null )
			try
				{
				gameStore.closeRecordStore();
				}
			catch( Exception e )
				{
				}

		gameStore = null;

		System.gc();

		return fileExists;
	}

	
	private void clearHighScores()
	{
		highScoreNames.removeAllElements();

		highScores.removeAllElements();
	}

	
	/**
	 * Seeds five placeholder entries so the table is full with no stored scores; loadHighScores
	 * replaces them only when store B has records.
	 */
	private void initHighScores()
	{
		clearHighScores();
		addHighScore( "player", 1000 );
		addHighScore( "player", 5000 );
		addHighScore( "player", 10000 );
		addHighScore( "player", 15000 );
		addHighScore( "player", 20000 );
		sortAndTrimScores( highScores, highScoreNames );
	}

	
	private void addHighScore( String name, int scr )
	{
		highScoreNames.addElement( name );
		highScores.addElement( new Integer( scr ) );
	}

	
	/**
	 * Swaps entries in both vectors so each name stays with its score.
	 */
	private static void swapScores( Vector scrs, Vector nms, int i1, int i2 )
	{
		Integer scr1 = ( Integer ) scrs.elementAt( i1 );
		Integer scr2 = ( Integer ) scrs.elementAt( i2 );
		String name1 = ( String ) nms.elementAt( i1 );
		String name2 = ( String ) nms.elementAt( i2 );

		scrs.setElementAt( scr2, i1 );
		nms.setElementAt( name2, i1 );
		scrs.setElementAt( scr1, i2 );
		nms.setElementAt( name1, i2 );
		System.gc();
	}

	
	/**
	 * Exchange sort into descending score order, then drops every entry past the fifth.
	 */
	private void sortAndTrimScores( Vector scrs, Vector nms )
	{
		for( int i = 0; i < scrs.size() - 1; i++ )
			for( int j = i + 1; j < scrs.size(); j++ )
			{
				Integer ints1 = ( Integer ) scrs.elementAt( i );
				Integer ints2 = ( Integer ) scrs.elementAt( j );

				if( ints2.intValue() > ints1.intValue() )
					swapScores( scrs, nms, i, j );
			}

		if( scrs.size() > 5 )
			do
			{
				scrs.removeElementAt( 5 );
				nms.removeElementAt( 5 );
			} while( scrs.size() > 5 );
	}

	
	/**
	 * Reads store B, one record per entry holding a writeUTF name followed by an int score. An
	 * error leaves the list as it was.
	 */
	private void loadHighScores()
	{
		RecordStore rs = null;
		RecordEnumeration re = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try
		{
			rs = RecordStore.openRecordStore( "" + 'B', false );

			if( rs.getNumRecords() > 0 )
			{
				clearHighScores();

				try
				{
					re = rs.enumerateRecords( null, null, false );

					// The first record is read before hasNextElement is checked, which holds
					// because getNumRecords was positive.
					do
					{
						byte[] raw = rs.getRecord( ( re.nextRecordId() ) );

						bais = new ByteArrayInputStream( raw );

						dis = new DataInputStream( bais );

						addHighScore( dis.readUTF(), dis.readInt() );
						bais = null;
						dis = null;
					} while( re.hasNextElement() );

					System.gc();
					sortAndTrimScores( highScores, highScoreNames );
				}
				catch( RecordStoreNotOpenException rsnoe )
				{
				}
			}
		}
		catch( IOException e )
		{
		}
		catch( RecordStoreException rse )
		{
		}
		finally
		{
			try
			{
				if( dis != null )
					dis.close();
			}
			catch( IOException e )
			{
			}

			try
			{
				if( bais != null )
					bais.close();
			}
			catch( IOException e )
			{
			}

			try
			{
				if( rs != null )
					rs.closeRecordStore();
			}
			catch( RecordStoreException rse )
			{
			}
		}
	}

	
	private static void clearArray( Object[] arr )
	{
		for( int i = 0; i < arr.length; i++ )
			arr[ i ] = null;
	}

	
	/**
	 * -1979 is the empty-slot value every array helper below works with.
	 */
	private static void fillEmpty( int[] arr )
	{
		int j = arr.length;

		for( int i = 0; i < j; ++i )
			arr[ i ] = -1979;
	}

	
	/**
	 * Puts item in the first empty slot; a full array is left unchanged.
	 */
	private static void addToFirstEmpty( int[] arr, int item )
	{
		int j = arr.length;

		for( int i = 0; i < j; ++i )
		{
			if( arr[ i ] == -1979 )
			{
				arr[ i ] = item;
				return;
			}
		}
	}

	
	private static int countNonEmpty( int[] arr )
	{
		int count = 0;

		for( int i = 0; i < arr.length; ++i )
		{
			if( arr[ i ] != -1979 )
				count++;
		}

		return count;
	}

	
	/**
	 * Returns -1979, never -1, when the value is absent.
	 */
	private static int indexOfValue( int[] arr, int value )
	{
		int j = arr.length;

		for( int i = 0; i < j; ++i )
		{
			if( arr[ i ] == value )
				return i;
		}

		return -1979;
	}

	
	private static boolean containsValue( int[] arr, int value )
	{
		for( int i = 0; i < arr.length; ++i )
		{
			if( arr[ i ] == value )
				return true;
		}

		return false;
	}

	
	private static void swapElements( int[] arr, int index1, int index2 )
	{
		int tmp = arr[ index1 ];

		arr[ index1 ] = arr[ index2 ];
		arr[ index2 ] = tmp;
	}

	
	/**
	 * Shifts entries from index one place right, dropping the last, then writes item; an index
	 * past the end does nothing. Empty {E, E, E} with item 0 at index 2 becomes {E, E, 0}.
	 */
	private static void insertAt( int[] arr, int item, int index )
	{
		if( arr.length - 1 < index )
			return;

		for( int i = arr.length - 2; i >= index; i-- )
			arr[ i + 1 ] = arr[ i ];

		arr[ index ] = item;
	}

	
	/**
	 * Moves non-empty entries to the front in their original order, leaving empties at the end:
	 * {5, -1979, 9} becomes {5, 9, -1979}. Hand loops that stop at countNonEmpty rely on this.
	 */
	private static void compactArray( int[] arr )
	{
		int newI = 0;
		int j = arr.length;

		for( int i = 0; i < j; ++i )
		{
			if( arr[ i ] != -1979 )
			{
				if( newI != i )
				{
					arr[ newI ] = arr[ i ];
					arr[ i ] = -1979;
				}

				newI++;
			}
		}
	}

	
	/**
	 * Index of the smallest non-empty value, the first one on ties; -1979 when every slot is
	 * empty.
	 */
	private static int indexOfMin( int[] arr )
	{
		int index = -1979;
		int j = arr.length;

		for( int i = 0; i < j; ++i )
		{
			if( arr[ i ] != -1979 )
				if( ( index == -1979 ) || ( ( index != -1979 ) && ( arr[ i ] < arr[ index ] ) ) )
					index = i;
		}

		return index;
	}

	
	/**
	 * Sorts A[p..r] ascending with A[p] as pivot, making the same swaps in B when given so the two
	 * stay paired. After partitioning, j is the pivot's final place.
	 */
	private static void quickSort( int[] A, int[] B, int p, int r )
	{
		int i = p;
		int j = r;

		if( ( r - p ) >= 1 )
		{
			int x = A[ p ];

			do
			{
				while( A[ i ] <= x && i <= r && j > i )
					i++;
				while( A[ j ] > x && j >= p && j >= i )
					j--;
				if( j > i )
				{
					swapElements( A, i, j );
					if( B != null )
						swapElements( B, i, j );
				}
			} while( j > i );

			swapElements( A, p, j );
			if( B != null )
				swapElements( B, p, j );
			quickSort( A, B, p, j - 1 );
			quickSort( A, B, j + 1, r );
		}
	}

	
	private static void collectGarbage()
	{
		System.gc();
	}

	
	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded, and
	 * collects garbage before and after decoding.
	 */
	private static Image loadImage( String imageName )
	{
		Image i = null;

		collectGarbage();

		try
		{
			i = Image.createImage( imageName );
		}
		catch( Throwable t )
		{
		}

		collectGarbage();

		return i;
	}

	
	/**
	 * Cuts the image into hf by vf equal frames; any failure yields null.
	 */
	private static Sprite createSprite( Image m, int hf, int vf )
	{
		Sprite t = null;

		try
		{
			int frameWidth = m.getWidth() / hf;
			int frameHeight = m.getHeight() / vf;

			t = new Sprite( m, frameWidth, frameHeight );
		}
		catch( Exception e )
		{
			t = null;
		}

		return t;
	}

	
	/**
	 * Adds alpha << 24 to each ARGB pixel, so a transparent pixel gets alpha 0x50. For an opaque
	 * pixel the top byte wraps: 0xFF + 0x50 leaves 0x4F.
	 */
	private static Image applyAlpha( Image sourceImage, int alpha )
	{
		int[] imgRGB = new int[ sourceImage.getWidth() * sourceImage.getHeight() ];

		sourceImage.getRGB( imgRGB, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight() );

		for( int i = imgRGB.length - 1; i >= 0; i-- )
			imgRGB[ i ] += alpha << 24;

		return Image.createRGBImage( imgRGB, sourceImage.getWidth(), sourceImage.getHeight(), true );
	}

	
	/**
	 * Greedy word wrap in which each word counts its width plus 7 pixels. A row is emitted when
	 * the next word would pass rowWidth, and a lone "\n" token forces a break. With rowWidth 100
	 * and three 40-pixel words, two words reach 94, the third would make 134, so it starts a new
	 * row.
	 */
	private static Vector wrapText( String text, int rowWidth )
	{
		Vector lines = new Vector();
		int currentRowWidth = 0;
		int currentPos = 0;
		int currentWordPos = 0;
		// The trailing space makes sure the last word is measured.
		String stringTillEnd = text.concat( " " );
		int nextSpace;

		while( ( nextSpace = stringTillEnd.indexOf( " ", currentWordPos ) ) != -1 )
		{
			int wordWidth = font.stringWidth( stringTillEnd.substring( currentWordPos, nextSpace ) );

			if( ( ( currentRowWidth + wordWidth ) > rowWidth ) || stringTillEnd.substring( currentWordPos, nextSpace ).equals( "\n" ) )
			{
				// Rows holding only whitespace are dropped.
				if( !stringTillEnd.substring( currentPos, currentWordPos ).trim().equals( "" ) )
					lines.addElement( stringTillEnd.substring( currentPos, currentWordPos ) );

				if( stringTillEnd.substring( currentWordPos, nextSpace ).equals( "\n" ) )
					currentPos = nextSpace;
				else
					currentPos = currentWordPos;

				currentRowWidth = 0;
			}

			currentWordPos = nextSpace + 1;
			currentRowWidth += wordWidth + 7;
		}

		if( !stringTillEnd.substring( currentPos, currentWordPos ).trim().equals( "" ) )
			lines.addElement( stringTillEnd.substring( currentPos, currentWordPos ) );

		return lines;
	}

	
	/**
	 * Reads a resource char by char through InputStreamReader's default encoding, turns those
	 * chars back into bytes, and decodes them as UTF-8 into textBuffer. Returns false when reading
	 * failed.
	 */
	private boolean readTextFile( String path )
	{
		boolean result = false;

		textBuffer.setLength( 0 );
		InputStreamReader isr = null;

		try
		{
			InputStream is = getClass().getResourceAsStream( path );
			isr = new InputStreamReader( is );

			for( int i = isr.read(); i != -1; i = isr.read() )
				textBuffer.append( ( char ) i );

			result = true;
			collectGarbage();
		}
		catch( Exception e )
		{
		}
		finally
		{
			if( isr != null )
				try
					{
					isr.close();
					}
				catch( Exception e )
					{
					}
		}

		byte[] rawBytes = textBuffer.toString().getBytes();
		String lang = decodeUtf8( rawBytes );

		textBuffer.setLength( 0 );
		textBuffer.append( lang );
		collectGarbage();

		return result;
	}

	
	/**
	 * The remainder keeps nextInt's sign, so the result lies in -(max-1)..max-1; max 7 gives
	 * -6..6.
	 */
	private static int randomInt( int max )
	{
		return random.nextInt() % max;
	}

	
	/**
	 * Absolute value of that remainder: 0..max-1.
	 */
	private static int randomNonNegativeInt( int max )
	{
		return Math.abs( random.nextInt() % max );
	}

	
	/**
	 * Tracks which effect players are running so playSound can tell whether a new sound may
	 * interrupt.
	 */
	public final void playerUpdate( Player source, String event, Object eventData )
	{
		if( event == PlayerListener.STARTED )
			for( int i = 0; i < 2; i++ )
				if( source == sfxPlayers[ i ] )
					sfxStarted[ i ] = true;

		if( event == PlayerListener.END_OF_MEDIA )
			for( int i = 0; i < 2; i++ )
				if( source == sfxPlayers[ i ] )
					sfxStarted[ i ] = false;
	}

	
	/**
	 * Plays an effect in slot sfxIndex. It is skipped while any effect is running, unless priority
	 * exceeds the last started one. The slot's player is reused for the same path, or closed and
	 * rebuilt for another. Errors are ignored.
	 */
	private void playSound( int sfxIndex, int audioId, int priority )
	{
		if( !sfxEnabled )
			return;

		String path = getSoundPath( audioId );

		try
		{
			// a sound of higher priority is still playing
			for( int i = 0; i < 2; i++ )
			{
				if( ( sfxPlayers[ i ] != null ) && sfxStarted[ i ] && ( priority <= lastSoundPriority ) )
				{
					return;
				}
			}

			// Paths compare by reference; getSoundPath returns the same literal for the same id,
			// so a repeated id reuses the player.
			if( ( sfxPaths[ sfxIndex ] != path ) && ( sfxPlayers[ sfxIndex ] != null ) )
			{
				stopPlayer( sfxPlayers[ sfxIndex ] );
				closePlayer( sfxPlayers[ sfxIndex ] );

				sfxPlayers[ sfxIndex ] = null;
			}

			if( sfxPlayers[ sfxIndex ] == null )
			{
				sfxPaths[ sfxIndex ] = path;
				sfxPlayers[ sfxIndex ] = Manager.createPlayer( getClass().getResourceAsStream( path ), "audio/x-wav" );
				sfxPlayers[ sfxIndex ].addPlayerListener( this );
				sfxPlayers[ sfxIndex ].realize();
				sfxPlayers[ sfxIndex ].prefetch();
			}
			else
			{
				stopPlayer( sfxPlayers[ sfxIndex ] );
				// A reused player is rewound to the start.
				sfxPlayers[ sfxIndex ].setMediaTime( 0 );
			}

			( ( VolumeControl ) sfxPlayers[ sfxIndex ].getControl( "VolumeControl" ) ).setLevel( sfxVolume );
			sfxPlayers[ sfxIndex ].start();
			lastSoundPriority = priority;
		}
		catch( Exception e )
		{
		}
	}

	
	/**
	 * Replaces any current tune with the MIDI resource; a loop count of -1 repeats it until it is
	 * stopped.
	 */
	private void playMidi( String path, int loopCount )
	{
		if( !musicEnabled )
			return;

		stopMusic();

		try
		{
			InputStream is = getClass().getResourceAsStream( path );

			musicPlayer = Manager.createPlayer( is, "audio/midi" );
			musicPlayer.realize();
			musicPlayer.prefetch();
			setMusicVolume( musicVolume );
			musicPlayer.setLoopCount( loopCount );
			musicPlayer.start();
		}
		catch( Exception e )
		{
		}
	}

	
	private void setMusicVolume( int level )
	{
		if( musicPlayer != null )
			( ( VolumeControl ) musicPlayer.getControl( "VolumeControl" ) ).setLevel( level );
	}

	
	private boolean isMusicPlaying()
	{
		if( musicPlayer == null )
			return false;

		if( ( musicPlayer.getState() & Player.STARTED ) == Player.STARTED )
			return true;

		return false;
	}

	
	/**
	 * Does nothing while vibration is off; device errors are ignored.
	 */
	private static void vibrate( int millis )
	{
		if( vibrationEnabled )
			try
				{
				DeviceControl.startVibra( 100, millis );
				}
			catch( Exception e )
				{
				}
	}

	
	/**
	 * Frees the music player entirely, so the next playMidi builds a new one and isMusicPlaying
	 * reports false meanwhile.
	 */
	public final void stopMusic()
	{
		try
		{
			if( musicPlayer != null )
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				collectGarbage();
			}
		}
		catch( Exception e )
		{
		}
	}

	
	/**
	 * Stops p and then busy-waits until it has left STARTED.
	 */
	private static void stopPlayer( Player p )
	{
		if( p != null )
		{
			if( p.getState() == Player.STARTED )
				try
					{
					p.stop();
					}
				catch( Exception e )
					{
					}

			while( p.getState() == Player.STARTED );
		}
	}

	
	private static void closePlayer( Player p )
	{
		p.close();
	}

	
	/**
	 * Builds a MenuForm placed inside the list box drawn by drawHeaderScreen. With fontHeight 14
	 * and 10-pixel ornaments, lineHeight is 18, listHeight = 240 - 36 - 38 - 5 - 20 = 141, and
	 * menuY = 49 + 43 - 27 = 65, the top edge drawHeaderScreen uses.
	 */
	private void createMenu()
	{
		contentWidth = 320 - 2 * padding;

		int ornH = sprites[ 8 ].getHeight();
		int lineHeight = fontHeight + 4;

		int listHeight = 240 - 2 * lineHeight - ( lineHeight + ( ornH << 1 ) ) - 5 - ( ornH << 1 );
		int menuY = ( ( 240 - listHeight ) / 2 ) + ( lineHeight + ( ornH << 1 ) + 5 ) - ( lineHeight / 2 ) * 3;

		menu = new MenuForm( "Hearts", this, font, Math.abs( KEY_SOFT_LEFT ), Math.abs( KEY_SOFT_RIGHT ), 1, padding, menuY, contentWidth, listHeight, getWidth(), getHeight() );
		menu.setTitleX( padding + 2 );
		menu.setTitleY( menu.y + fontHeight + 3 + 1 );
		menu.setItemsX( padding + 2 );
		menu.setItemsY( menu.titleY + ( getMenuSpacing() << 1 ) + font.getHeight() + 2 );
		menu.titleColor = 0xffffff;
		menu.textColor = 0xffffff;
		menu.footerX = padding + 10;
		menu.footerY = 240 - listHeight + 3 * font.getHeight() + fontHeight + 3;
		menu.footerWidth = contentWidth - 20;
		menu.footerColor = 0x780000;
	}

	
	/**
	 * Draws a header and an empty list box; its layout math repeats createMenu's, so changing one
	 * means changing both.
	 */
	public final void drawHeaderScreen( Graphics g )
	{
		int ornH = sprites[ 8 ].getHeight();
		int lineHeight = fontHeight + 4;
		int listHeight = 240 - 2 * lineHeight - ( lineHeight + ( ornH << 1 ) ) - 5 - ( ornH << 1 );
		int yPos = ( ( 240 - listHeight ) / 2 ) - ( lineHeight / 2 ) * 3;

		drawBackdrop( g );

		g.setColor( 0 );
		g.fillRect( padding + padding / 3, yPos + lineHeight + ornH, contentWidth - margin / 3, 10 );
		drawFramedBox( g, padding, yPos, contentWidth, lineHeight );
		drawHeader( g, readStringResource( "40" ), padding, yPos, true );
		drawFramedBox( g, padding, yPos + ( lineHeight + ( ornH << 1 ) + 5 ), contentWidth, listHeight );
		g.setColor( 0xffffff );
		g.setClip( 0, 0, 320, 240 );
	}

	
	/**
	 * Fills 16 pixels narrower than width and outlines 15 pixels narrower.
	 */
	public final void drawFocusRect( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( 0x780000 );
		g.fillRect( x + 1, y + 2, width - 16, height - 3 );
		g.setColor( 0xffffff );
		g.drawRect( x, y + 1, width - 15, height - 2 );
	}

	
	public final void drawHighlightedLabel( Graphics g, String label )
	{
		drawSidePanel( g, label, true );
	}

	
	public final void drawPlainLabel( Graphics g, String label )
	{
		drawSidePanel( g, label, false );
	}

	
	/**
	 * Picks a color for selected, focused or plain, but fills only when selected; it always leaves
	 * the color white for text.
	 */
	public final void drawButtonFrame( Graphics g, int x, int y, int width, int height, boolean isFocused, boolean isSelected )
	{
		if( isSelected )
			g.setColor( 0x780000 );
		else if( isFocused )
			g.setColor( 0x2d6964 );
		else
			g.setColor( 0 );
		if( isSelected )
		{
			g.fillRect( x, y + 2, width, height - 4 );
			g.setColor( 0xa4a4a4 );
			g.drawLine( x, y, x + width, y );
			g.drawLine( x, y + height - 2, x + width, y + height - 2 );
		}

		g.setColor( 0xffffff );
	}

	
	/**
	 * 3-pixel spacing; createMenu doubles this between the title and the items.
	 */
	public final int getMenuSpacing()
	{
		return 3;
	}

	
	public final int getLineSpacing()
	{
		return 3;
	}

	
	public final int getIconSpacing()
	{
		return 3;
	}

	
	/**
	 * Maps 0 to 12 onto string keys 22 down to 11, with key 37 at 10; other values return null.
	 */
	public final String getRankName( int i )
	{
		switch( i )
		{
		case 0:
			return getString( "22" );

		case 1:
			return getString( "21" );

		case 2:
			return getString( "20" );

		case 3:
			return getString( "19" );

		case 4:
			return getString( "18" );

		case 5:
			return getString( "17" );

		case 6:
			return getString( "16" );

		case 7:
			return getString( "15" );

		case 8:
			return getString( "14" );

		case 9:
			return getString( "13" );

		case 10:
			return getString( "37" );

		case 11:
			return getString( "12" );

		case 12:
			return getString( "11" );
		}

		return null;
	}

	
	/**
	 * Takes the display back from the MenuForm, drops the form, and shows the main menu with item
	 * 4 selected.
	 */
	public final void returnToMenu()
	{
		Display.getDisplay( MainMidlet.instance ).setCurrent( this );

		menu = null;

		collectGarbage();

		menuIndex = 4;

		showMenu();
	}

	
	/**
	 * Lays out the game screen from the level background height h: background at (240 - h) / 3,
	 * the text panel from below it to the bottom, the table image just above the panel. h 120
	 * gives backgroundY 40, panelY 160 and panelHeight 80.
	 */
	private static void initLayout()
	{
		int areaHeight = images[ 15 ].getHeight();

		imageHeight = areaHeight;
		backgroundX = 0;
		backgroundY = ( 240 - areaHeight ) / 3;
		panelX = 0;
		panelY = ( ( 240 - areaHeight ) / 3 ) + areaHeight;
		panelWidth = 320 - panelX;
		panelHeight = 240 - panelY;
		tableX = 0;
		tableY = panelY - tableHeight;
		bubbleX = tableX + tableWidth + ( 320 - tableX - tableWidth - badgeWidth ) / 2;
		bubbleY = ( 240 - panelHeight - badgeHeight ) - ( badgeHeight / 3 );
		panelPadding = 10;
		// A dimmed copy of the background is built only with 256 alpha levels.
		translucencySupported = Display.getDisplay( MainMidlet.instance ).numAlphaLevels() == 256;

		if( translucencySupported )
		{
			translucentBackground = Image.createImage( 320, areaHeight );

			Image tempImage = applyAlpha( images[ 15 ], 0x50 );

			Graphics g = translucentBackground.getGraphics();

			g.setColor( 0 );
			g.fillRect( 0, 0, 320, 240 );
			g.setColor( 0 );
			g.fillRect( 0, 0, 320, areaHeight );
			g.setClip( 0, 0, 320, areaHeight );
			g.drawImage( tempImage, 0, 0, Graphics.TOP | Graphics.LEFT );

			System.gc();
		}

		nextState = 15;
	}

	
	/**
	 * Loads "/ir" + index + ".d", wraps it to the panel width and opens it in state 23 at page 0.
	 * icon becomes bubbleFrame and next the state entered after the last page. panelHeight 80,
	 * padding 10 and fontHeight 14 give (80 - 20) / 15 = 4 lines per page.
	 */
	private void openInfoScreen( int index, int icon, int next )
	{
		infoIndex = index;
		lines = null;
		System.gc();
		readTextFile( "/ir" + infoIndex + ".d" );
		itemsPerPage = ( panelHeight - 2 * panelPadding ) / ( fontHeight + 1 );

		if( itemsPerPage == 0 )
			itemsPerPage = 1;
		lines = wrapText( textBuffer.toString(), panelWidth - 2 * panelPadding );
		pageCount = lines.size() / itemsPerPage + ( lines.size() % itemsPerPage > 0 ? 1 : 0 );
		pageIndex = 0;
		bubbleFrame = icon;
		nextState = next;
		state = 23;
	}

	
	private static void returnFromInfo()
	{
		state = nextState;
	}

	
	/**
	 * White panel edged with border tiles: sprite 11 frames 1, 4, 6 and 7 along the sides, 0, 2, 5
	 * and 3 at the corners.
	 */
	private void drawPanelBox( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( 0xffffff );
		g.fillRect( x, y, width, height );
		tileSprite( g, 11, 1, x + borderWidth, y, width - 2 * borderWidth, borderHeight );
		tileSprite( g, 11, 4, x + borderWidth, y + height - borderHeight, width - 2 * borderWidth, borderHeight );
		tileSprite( g, 11, 6, x, y + borderHeight, borderWidth, height - 2 * borderHeight );
		tileSprite( g, 11, 7, x + width - borderWidth, y + borderHeight, borderWidth, height - 2 * borderHeight );
		sprites[ 11 ].setFrame( 0 );
		sprites[ 11 ].setPosition( x, y );
		sprites[ 11 ].paint( g );
		sprites[ 11 ].setFrame( 2 );
		sprites[ 11 ].setPosition( x + width - borderWidth, y );
		sprites[ 11 ].paint( g );
		sprites[ 11 ].setFrame( 5 );
		sprites[ 11 ].setPosition( x, y + height - borderHeight );
		sprites[ 11 ].paint( g );
		sprites[ 11 ].setFrame( 3 );
		sprites[ 11 ].setPosition( x + width - borderWidth, y + height - borderHeight );
		sprites[ 11 ].paint( g );
	}

	
	/**
	 * Info-text screen: the level background (dimmed, with a rank badge when bubbleFrame is set),
	 * the table, and the current page clipped to the padded panel.
	 */
	private void drawGameScreen( Graphics g )
	{
		int pageItems;
		int itemCount;
		int textHeight;

		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 320, 240 );

		if( translucencySupported && ( bubbleFrame != -1979 ) )
		{
			g.drawImage( translucentBackground, tableX, tableY, Graphics.TOP | Graphics.LEFT );

			// Badge frames 0 to 2 serve ranks 1 to 3; rank 4 draws none.
			if( bubbleFrame < 4 )
			{
				sprites[ 12 ].setFrame( bubbleFrame - 1 );
				sprites[ 12 ].setPosition( bubbleX, bubbleY );
				sprites[ 12 ].paint( g );
			}
		}
		else
			g.drawImage( images[ 15 ], backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT );

		g.drawImage( images[ 10 ], tableX, tableY, Graphics.TOP | Graphics.LEFT );

		pageItems = pageIndex * itemsPerPage;
		itemCount = lines.size();
		textHeight = fontHeight + 1;

		drawPanelBox( g, panelX, panelY, panelWidth, panelHeight );
		g.setClip( panelX + panelPadding, panelY + panelPadding, panelWidth - 2 * panelPadding, panelHeight - 2 * panelPadding );
		g.setColor( 0 );

		for( int i = pageItems; i < itemCount && i < pageItems + itemsPerPage; i++ )
		{
			String line = ( String ) lines.elementAt( i );
			int y = panelY + panelPadding + ( i - pageItems ) * textHeight;

			drawCenteredText( line, y, g );
		}
	}

	
	/**
	 * Swaps 100 random pairs in place; since the deck persists, each deal reshuffles the previous
	 * order.
	 */
	private static void shuffleDeck()
	{
		int i = 0;

		do
		{
			if( i >= 100 )
				return;
			swapElements( deck, randomNonNegativeInt( 52 ), randomNonNegativeInt( 52 ) );
			i++;
		} while( true );
	}

	
	/**
	 * Places the four trick cards around the screen center: seat 0 below, 1 left, 2 above and 3
	 * right, each nearly a card away and jittered by -6..6 pixels. Also resets speed and
	 * settleIndex for collection.
	 */
	private static void initCardPositions()
	{
		moveSpeed = 7;
		settleIndex = 0;

		int offsetY = 0;
		int offsetX = 0;
		int totalWidth = trickCardWidth;
		int totalHeight = trickCardHeight;
		int x = ( 320 - totalWidth ) / 2;
		int y = ( 240 - totalHeight ) / 2;

		centerX = x;
		centerY = y;

		int playerIndex = 0;

		do
		{
			offsetX = randomInt( 7 );
			offsetY = randomInt( 7 );

			switch( playerIndex )
			{
			case 0:
				// trickCardHeight 40 with jitter 2 puts seat 0's card 39 pixels below center.
				offsetY += totalHeight - 3;
				break;

			case 1:
				offsetX -= totalWidth - 3;
				break;

			case 2:
				offsetY -= totalHeight - 3;
				break;

			case 3:
				offsetX += totalWidth - 3;
				break;
			}

			trickX[ playerIndex ] = x + offsetX;
			trickY[ playerIndex ] = y + offsetY;
			playerIndex++;
		} while ( playerIndex < 4 );
	}

	
	/**
	 * Moves the collection point just past the screen edge on the winner's side, matching the seat
	 * placement.
	 */
	private static void slideOffscreen( int dir )
	{
		switch( dir )
		{
		case 0:
			centerY = 240;
			break;

		case 1:
			centerX = -trickCardWidth;
			break;

		case 2:
			centerY = -trickCardHeight;
			break;

		case 3:
			centerX = 320;
			break;
		}
	}

	
	/**
	 * Chooses distinct characters for seats 1 to 3. Level 0 uses three characters in random order.
	 * Otherwise four exist: level 2 fixes character 0 at seat 3 and fills the rest from 1 to 3,
	 * while level 1 leaves character 0 out.
	 */
	private static void pickPlayerNames()
	{
		int idx = 0;

		fillEmpty( nameIndices );

		playerNames[ 0 ] = "Jane";
		playerNames[ 1 ] = "Irine";
		playerNames[ 2 ] = "Max";

		if( level == 0 )
		{
			do
			{
				// Redraws until an unused index comes up, stopping once three are placed.
				idx = randomNonNegativeInt( 3 );

				if( !containsValue( nameIndices, idx ) )
				{
					addToFirstEmpty( nameIndices, idx );

					if( countNonEmpty( nameIndices ) == 3 )
						return;
				}
			} while( true );
		}

		playerNames[ 0 ] = "Mr. X";
		playerNames[ 1 ] = "Jefiner";
		playerNames[ 2 ] = "Tom";
		playerNames[ 3 ] = "Kate";

		if( level == 2 )
			insertAt( nameIndices, 0, 2 );
		do
		{
			idx = randomNonNegativeInt( 4 );

			if( !containsValue( nameIndices, idx ) &&
					( (level >= 2 || idx != 0 ) ) )
			{
				addToFirstEmpty( nameIndices, idx );

				if( countNonEmpty( nameIndices ) == 3 )
					break;
			}
		} while( true );
	}

	
	/**
	 * Per-character pixel offset used by drawSeatCards and drawOpponent; on level 0 every
	 * character gets 45.
	 */
	private static int getSeatOffset( int characterIndex )
	{
		switch( characterIndex )
		{
		case 0:
			if( level == 0 )
				return 45;

			return 57;

		case 1:
			if( level == 0 )
				return 45;

			return 43;

		case 2:
			if( level == 0 )
				return 45;

			return 55;

		case 3:
			return 53;
		}

		return 0;
	}

	
	/**
	 * True when every card in seat p's hand is suit 2, and also for an empty hand.
	 */
	private static boolean hasOnlyHearts( int p )
	{
		int cardCount = countNonEmpty( hands[ p ] );

		for( int i = 0; i < cardCount; i++ )
			if( ( hands[ p ][ i ] / 13 ) != 2 )
				return false;

		return true;
	}

	
	/**
	 * Fresh game: empty hands, scores and selections, and new characters. roundIndex -1 and dealer
	 * 0 mean the first dealRound makes them 0 and 1.
	 */
	private static void resetGame()
	{
		for( int p = 0; p < 4; p++ )
		{
			fillEmpty( hands[ p ] );

			for( int i = 0; i < 30; i++ )
				scores[ p ][ i ] = -1979;
		}

		fillEmpty( passSelection );
		fillEmpty( trick );
		initCardPositions();
		roundIndex = -1;
		dealPhase = 0;
		homeX = ( 320 - faceWidth ) / 2;
		homeY = ( 240 - faceHeight ) / 2;
		faceX = homeX;
		faceY = homeY;
		leader = 0;
		dealer = 0;
		turn = leader;
		pickPlayerNames();
	}

	
	/**
	 * Seat holding card 39, which leads the first trick; 0 when no hand holds it.
	 */
	private static int findStartingPlayer()
	{
		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 13; i++ )
				if( hands[ p ][ i ] == 39 )
					return p;

		return 0;
	}

	
	/**
	 * Shuffles and deals 13 cards to each seat, and sorts every hand ascending, which groups cards
	 * by suit. It then finds the leader, opens a score row carrying totals forward, and rotates
	 * the dealer.
	 */
	private static void dealRound()
	{
		shuffleDeck();

		for( int p = 0; p < 4; p++ )
			for( int i = 0; i < 13; i++ )
				hands[ p ][ i ] = deck[ p * 13 + i ];

		quickSort( hands[ 0 ], null, 0, 12 );
		quickSort( hands[ 1 ], null, 0, 12 );
		quickSort( hands[ 2 ], null, 0, 12 );
		quickSort( hands[ 3 ], null, 0, 12 );

		leader = findStartingPlayer();
		turn = leader;
		roundIndex++;

		for( int p = 0; p < 4; p++ )
		{
			if( roundIndex > 0 )
				scores[ p ][ roundIndex ] = scores[ p ][ roundIndex - 1 ];
			else
				scores[ p ][ roundIndex ] = 0;
		}

		heartsBroken = false;
		fillEmpty( trick );
		// Dealer cycles 1, 2, 3, 0; updateDealing passes cards only when it is not 0, so every
		// fourth round has no passing.
		dealer = ( dealer + 1 ) % 4;
		fillEmpty( passSelection );
		initCardPositions();
	}

	
	/**
	 * Moves seat p's trick card up to moveSpeed pixels on each axis toward the target without
	 * overshooting, and returns true once it sits on the target. From x 100 to 110 at speed 7 it
	 * goes to 107, then 110.
	 */
	private static boolean moveTrickCard( int p, int tx, int ty )
	{
		int x = trickX[ p ];
		int y = trickY[ p ];
		boolean reachedTarget = false;

		if( x < tx )
		{
			x += moveSpeed;

			if( x > tx )
				x = tx;
		}
		else if( x > tx )
		{
			x -= moveSpeed;

			if( x < tx )
				x = tx;
		}

		if( y < ty )
		{
			y += moveSpeed;

			if( y > ty )
				y = ty;
		}
		else if( y > ty )
		{
			y -= moveSpeed;

			if( y < ty )
				y = ty;
		}

		trickX[ p ] = x;
		trickY[ p ] = y;

		if( x == tx && y == ty )
			reachedTarget = true;

		return reachedTarget;
	}

	
	/**
	 * Moves the card from hand to trick, compacts the hand, and returns to dealing phase 5; a
	 * suit-2 card sets heartsBroken.
	 */
	private void playCard( int p, int idx )
	{
		if( ( hands[ p ][ idx ] / 13 ) == 2 )
			heartsBroken = true;
		trick[ p ] = hands[ p ][ idx ];
		hands[ p ][ idx ] = -1979;
		playSound( 0, 0, 0 );
		compactArray( hands[ p ] );
		dealPhase = 5;
		state = 5;
	}

	
	/**
	 * Human's final rank: 4 if seat 0 has 100 or more; otherwise, when some opponent has 100, 1
	 * plus the opponents with lower totals; else -1979, meaning play continues. Totals 40, 100,
	 * 35, 60 give 1 + 1 = 2.
	 */
	private static int getPlayerRank()
	{
		int rank = 1;
		int loserFound = 0;

		if( scores[ 0 ][ roundIndex ] >= 100 )
			return 4;

		for( int p = 1; p < 4; p++ )
		{
			if( scores[ p ][ roundIndex ] >= 100 )
				loserFound = 1;

			if( scores[ p ][ roundIndex ] < scores[ 0 ][ roundIndex ] )
				rank++;
		}

		if( loserFound != 0 )
			return rank;

		return -1979;
	}

	
	/**
	 * Lowest current total, starting from 200.
	 */
	private static int getMinScore()
	{
		int minScore = 200;

		for( int p = 0; p < 4; p++ )
		{
			if( minScore > scores[ p ][ roundIndex ] )
				minScore = scores[ p ][ roundIndex ];
		}

		return minScore;
	}

	
	/**
	 * Highest rank among cards of the led suit, walking seats from the leader; off-suit cards
	 * never win.
	 */
	private static int getTrickWinner()
	{
		int seat = leader;
		int winner = seat;
		int bestCard = trick[ seat ];

		for( int i = 1; i < 4; i++ )
		{
			seat = ( seat + 1 ) % 4;
			if( ( ( bestCard / 13 ) == ( trick[ seat ] / 13 ) ) &&
					( ( bestCard % 13 ) < ( trick[ seat ] % 13 ) ) )
			{
				bestCard = trick[ seat ];
				winner = seat;
			}
		}

		return winner;
	}

	
	/**
	 * Seat whose total rose by exactly 26 this round, else -1979.
	 */
	private static int findMoonShooter()
	{
		int prev = 0;

		for( int p = 0; p < 4; p++ )
		{
			if( roundIndex > 0 )
				prev = scores[ p ][ roundIndex - 1 ];
			if( ( scores[ p ][ roundIndex ] - prev ) == 26 )
				return p;
		}

		return -1979;
	}

	
	/**
	 * Instead of the shooter taking 26, takes 26 off that seat and adds 26 to each other seat.
	 */
	private static void applyMoonShot( int shooter )
	{
		for( int p = 0; p < 4; p++ )
		{
			if( p != shooter )
				scores[ p ][ roundIndex ] += 26;
			else
				scores[ p ][ roundIndex ] -= 26;
		}
	}

	
	/**
	 * 1 point per suit-2 card and 13 for card 23; two suit-2 cards plus card 23 give 15.
	 */
	private static int countTrickPoints()
	{
		int pts = 0;

		for( int p = 0; p < 4; p++ )
			if( ( trick[ p ] / 13 ) == 2 )
				pts += 1;
			else if( trick[ p ] == 23 )
				pts += 13;

		return pts;
	}

	
	/**
	 * True when seat p holds a card of the same suit with a lower rank than card, i.e. a card that
	 * would not beat it.
	 */
	private static boolean hasLowerCardInSuit( int p, int card )
	{
		int cardCount = countNonEmpty( hands[ p ] );

		for( int i = 0; i < cardCount; i++ )
			if( ( hands[ p ][ i ] / 13 == card / 13 ) && ( hands[ p ][ i ] % 13 < card % 13 ) )
				return true;

		return false;
	}

	
	private static boolean hasCardOfSuit( int p, int suit )
	{
		int cardCount = countNonEmpty( hands[ p ] );

		for( int i = 0; i < cardCount; i++ )
			if( hands[ p ][ i ] / 13 == suit )
				return true;

		return false;
	}

	
	private static boolean holdsSpecialCard( int p )
	{
		int cardCount = countNonEmpty( hands[ p ] );

		for( int i = 0; i < cardCount; i++ )
			if( hands[ p ][ i ] == 23 )
				return true;

		return false;
	}

	
	/**
	 * Lead choice for computer seat p. Card 39 leads if held. Otherwise suits are tried from
	 * fewest cards up, suit 2 only once hearts are broken. A card qualifies when an opponent holds
	 * its suit but nothing lower, so that opponent must beat it. The highest qualifying card wins.
	 */
	private static int chooseCardForAI( int p )
	{
		int chosen = -1979;
		int cnHand = countNonEmpty( hands[ p ] );
		int i;

		for( i = 0; i < cnHand; i++ )
			if( hands[ p ][ i ] == 39 )
				return i;

		int[] suitCounts = new int[ 4 ];

		for( int k = 0; k < 4; k++ )
			suitCounts[ k ] = 0;
		for( i = 0; i < cnHand; i++ )
			suitCounts[ hands[ p ][ i ] / 13 ]++;

		int k = 0;
		do
		{
			if( k >= 4 )
				break;

			int suit = indexOfMin( suitCounts );

			if( suit == -1979 )
				break;
			i = 0;
			do
			{
				if( i >= cnHand )
					break;

				if( ( hands[ p ][ i ] / 13 == suit ) && ( heartsBroken || ( hands[ p ][ i ] / 13 ) != 2 ) )
				{
					for( int j = 0; j < 4; j++ )
					{
						if( j != p )
						{
							// At level 0 every opponent is checked and the first match returns. At
							// higher levels the loop breaks after seat 0, so only the human is
							// considered.
							if( ( level <= 0 ) || ( j <= 0 ) )
							{
								// Given the !hasLowerCardInSuit clause after it, the first clause
								// only rules out level 2 with nameIndices[j] equal to 1.
								if( ( level != 2 || j == p || nameIndices[ j ] != 1 || hasLowerCardInSuit( j, hands[ p ][ i ] ) ) &&
										!hasLowerCardInSuit( j, hands[ p ][ i ] ) && 
										hasCardOfSuit( j, suit ) )
								{
									if( ( chosen == -1979 ) || ( hands[ p ][ chosen ] < hands[ p ][ i ] ) )
										chosen = i;
									if( ( level == 0 ) )
										return chosen;
								}
							}
							else
								break;
						}
					}
				}

				i++;
			} while( true );
			if( chosen != -1979 )
				return chosen;
			// Marks the suit as used so indexOfMin picks the next-smallest suit.
			suitCounts[ suit ] = -1979;
			k++;
		} while( true );
		// Fallbacks: the first non-suit-2 card while hearts are unbroken, else the first card
		// other than 23, else index 0.
		if( !heartsBroken )
			for( i = 0; i < cnHand; i++ )
				if( ( hands[ p ][ i ] / 13 ) != 2 )
					return i;
		if( holdsSpecialCard( p ) )
			for( i = 0; i < cnHand; i++ )
				if( hands[ p ][ i ] != 23 )
					return i;

		return 0;
	}

	
	/**
	 * Highest led-suit card played so far; relies on the trick filling in seat order from the
	 * leader.
	 */
	private static int getHighestTrickCard()
	{
		int best = trick[ leader ];
		int leadSuit = trick[ leader ] / 13;

		int cnTrick = countNonEmpty( trick );

		for( int i = 1; i < cnTrick; i++ )
			if( ( trick[ ( leader + i ) % 4 ] / 13 == leadSuit ) && ( trick[ ( leader + i ) % 4 ] > best ) )
				best = trick[ ( leader + i ) % 4 ];

		return best;
	}

	
	/**
	 * Highest led-suit card that still ranks below the trick's best, so the seat avoids taking the
	 * trick; -1979 if none.
	 */
	private static int chooseFollowCard( int p )
	{
		int chosen = -1979;
		int cnHand = countNonEmpty( hands[ p ] );
		int suit = trick[ leader ] / 13;
		int best = getHighestTrickCard();

		for( int i = 0; i < cnHand; i++ )
			if( ( hands[ p ][ i ] / 13 == suit ) && 
					( hands[ p ][ i ] < best ) && ( ( chosen == -1979 ) || ( hands[ p ][ chosen ] < hands[ p ][ i ] ) ) )
				chosen = i;

		return chosen;
	}

	
	/**
	 * Used when the seat cannot play under the best card. It walks led-suit cards from low to
	 * high, updating bigger to each card that passes the filters. chosen marks a card that some
	 * later seat, holding the suit but nothing lower, would have to beat. Falls back to bigger, or
	 * -1979 when no led-suit card exists.
	 */
	private static int chooseDiscardCard( int p )
	{
		int chosen = -1979;
		int bigger = -1979;
		int cnTrick = countNonEmpty( trick );
		int cnHand = countNonEmpty( hands[ p ] );
		int suit = trick[ leader ] / 13;
		boolean needSafe = false;

		// When suit 1 is led and one of the checked seats holds card 23, needSafe keeps cards
		// above 23 out while bigger is below 23. Once bigger is set, card 23 itself is never
		// picked.
		if( suit == 1 )
		{
			for( int i = cnTrick + 1; i < 4; i++ )
			{
				if( holdsSpecialCard( i ) )
				{
					needSafe = true;
					break;
				}
			}
		}

		for( int j = 0; j < cnHand; j++ )
			if( ( hands[ p ][ j ] / 13 == suit ) && 
					( ( bigger == -1979 ) || ( hands[ p ][ bigger ] >= 23 ) || !needSafe || ( hands[ p ][ j ] <= 23 ) ) &&
					( ( bigger == -1979 ) || ( hands[ p ][ bigger ] < hands[ p ][ j ] ) ) && ( ( bigger == -1979 ) || ( hands[ p ][ j ] != 23 ) ) )
			{
				bigger = j;
				for( int i = cnTrick + 1; i < 4; i++ )
				{
					int opp = ( leader + i ) % 4;

					if( hasCardOfSuit( opp, suit ) && !hasLowerCardInSuit( opp, hands[ p ][ bigger ] ) )
					{
						chosen = bigger;
						break;
					}
				}
			}
		if( chosen == -1979 )
			chosen = bigger;

		return chosen;
	}

	
	/**
	 * Follow choice for a computer seat: play under the best card if possible, else
	 * chooseDiscardCard's led-suit pick, else card 23 if held, else the card with the highest rank
	 * by card % 13.
	 */
	private static int chooseCardForPlayer( int p )
	{
		int chosen;
		int cnHand = countNonEmpty( hands[ p ] );

		chosen = chooseFollowCard( p );
		if( chosen != -1979 )
			return chosen;

		chosen = chooseDiscardCard( p );
		if( chosen != -1979 )
			return chosen;

		for( int i = 0; i < cnHand; i++ )
		{
			if( hands[ p ][ i ] == 23 )
				chosen = i;
		}

		if( chosen != -1979 )
		{
			return chosen;
		}

		int worst = 0;

		for( int j = 0; j < cnHand; j++ )
			if( hands[ p ][ worst ] % 13 < hands[ p ][ j ] % 13 )
				worst = j;

		return worst;
	}

	
	/**
	 * Three hand indices to pass, taken in order from suit-1 cards of rank 10 or more, suit-2
	 * cards of rank 10 or more, any card of rank 10 or more, then any card.
	 */
	private static int[] chooseCardsToPass( int p )
	{
		int[] selection = new int[ 3 ];

		fillEmpty( selection );

		int cnHand; 
		
		for( cnHand = 0; cnHand < 13; cnHand++ )
			if( ( hands[ p ][ cnHand ] / 13 == 1 ) && ( hands[ p ][ cnHand ] % 13 >= 10 ) )
			{
				addToFirstEmpty( selection, cnHand );
				if( countNonEmpty( selection ) == 3 )
					return selection;
			}
		for( cnHand = 0; cnHand < 13; cnHand++ )
			if( ( hands[ p ][ cnHand ] / 13 == 2 ) && ( hands[ p ][ cnHand ] % 13 >= 10 ) )
			{
				addToFirstEmpty( selection, cnHand );
				if( countNonEmpty( selection ) == 3 )
					return selection;
			}
		for( cnHand = 0; cnHand < 13; cnHand++ )
			if( hands[ p ][ cnHand ] % 13 >= 10 && !containsValue( selection, cnHand ) )
			{
				addToFirstEmpty( selection, cnHand );
				if( countNonEmpty( selection ) == 3 )
					return selection;
			}
		for( cnHand = 0; cnHand < 13; cnHand++ )
			if( !containsValue( selection, cnHand ) )
			{
				addToFirstEmpty( selection, cnHand );
				if( countNonEmpty( selection ) == 3 )
					return selection;
			}
		for( int i = 0; i < 3; i++ )
			selection[ i ] = i;

		return selection;
	}

	
	/**
	 * Per-frame dealing state machine for state 5; state 8 first counts pauseTimer down and then
	 * returns to 5. Phases: 0 introduces opponents, 1 deals, 3 swaps passed cards, 4 re-sorts, 2
	 * starts a trick or ends the round, 5 plays turns, 6 scores a trick, 7 and 8 animate
	 * collection.
	 */
	private void updateDealing()
	{
		if( state == 8 )
		{
			pauseTimer -= 40;

			if( pauseTimer <= 0 )
			{
				state = 5;
			}
		}

		if( state != 5 )
			return;

		switch( dealPhase )
		{
		// Opponent intro: each face slides in from its seat's side and pauses 1500 ms, then the
		// next follows. Fire ends the pause or snaps the face home. After seat 3 the turn returns
		// to 0 and dealing begins.
		case 0:
			if( ( keyMask & 0x100 ) != 0 )
			{
				if( faceX == homeX && faceY == homeY )
				{
					if( pauseTimer > 0 )
						pauseTimer = 0;
				}
				else
				{
					faceX = homeX;
					faceY = homeY;
				}

				keyMask = 0;
			}

			if( pauseTimer > 0 )
				pauseTimer -= 40;
			else
			{
				pauseTimer = 0;

				if( faceX == homeX && faceY == homeY )
				{
					turn = ( turn + 1 ) % 4;
					switch( turn )
					{
					case 0:
						dealPhase = 1;

						break;

					case 1:
						faceX = -50;
						faceY = homeY;

						break;

					case 2:
						faceX = homeX;
						faceY = -50;

						break;

					case 3:
						faceX = 320 + 50;
						faceY = homeY;
						break;
					}
				}
				else
				{
					// Halves the remaining distance each frame: from -50 toward home 130 the face
					// passes 40, 85, 107, and within 2 pixels it snaps home.
					faceX += ( homeX - faceX ) / 2;
					faceY += ( homeY - faceY ) / 2;

					if( Math.abs( ( faceX - homeX ) ) < 2 && Math.abs( ( faceY - homeY ) ) < 2 )
					{
						faceX = homeX;
						faceY = homeY;
						pauseTimer = 1500;
					}
				}
			}

			break;

		// After passing: clears the selection, re-sorts every hand, and finds who now holds card
		// 39.
		case 4:
			fillEmpty( passSelection );
			quickSort( hands[ 0 ], null, 0, 12 );
			quickSort( hands[ 1 ], null, 0, 12 );
			quickSort( hands[ 2 ], null, 0, 12 );
			quickSort( hands[ 3 ], null, 0, 12 );
			leader = findStartingPlayer();
			turn = leader;
			dealPhase = 2;

			//fall through
		case 2:
			fillEmpty( trick );
			initCardPositions();

			// An empty first slot means the human's hand is used up, which ends the round since
			// every seat plays once per trick.
			if( hands[ 0 ][ 0 ] == -1979 )
			{
				int shooter = findMoonShooter();

				if( shooter != -1979 )
					applyMoonShot( shooter );

				// The scoreboard's fire handler decides whether to deal again.
				showScoreboard();

				return;
			}
			
			dealPhase = 5;

			turn = leader;

			break;

		// When dealer is not 0, the human first picks three cards, and phase 3 swaps them with the
		// dealer seat's.
		case 1:
			dealRound();

			if( dealer != 0 )
			{
				beginSelection( 1, -1979 );
				dealPhase = 3;
			}
			else
			{
				dealPhase = 2;
			}

			break;

		// Swaps the human's chosen cards with chooseCardsToPass's picks for the dealer seat, then
		// shows the result in view mode. pauseTimer -1979 makes that view wait for fire.
		case 3:
			{
			int player = dealer;
			int[] selected = chooseCardsToPass( player );
			int tmp = hands[ player ][ selected[ 0 ] ];

			hands[ player ][ selected[ 0 ] ] = hands[ 0 ][ passSelection[ 0 ] ];
			hands[ 0 ][ passSelection[ 0 ] ] = tmp;
			tmp = hands[ player ][ selected[ 1 ] ];
			hands[ player ][ selected[ 1 ] ] = hands[ 0 ][ passSelection[ 1 ] ];
			hands[ 0 ][ passSelection[ 1 ] ] = tmp;
			tmp = hands[ player ][ selected[ 2 ] ];
			hands[ player ][ selected[ 2 ] ] = hands[ 0 ][ passSelection[ 2 ] ];
			hands[ 0 ][ passSelection[ 2 ] ] = tmp;
			pauseTimer = -1979;
			beginSelection( 2, -1979 );
			dealPhase = 4;

			break;
			}

		// One play per frame. A full trick goes to scoring. The human selects freely when leading,
		// or within the led suit when following. Computer seats lead with chooseCardForAI and
		// follow with chooseCardForPlayer.
		case 5:
			if( countNonEmpty( trick ) == 4 )
			{
				dealPhase = 6;

				return;
			}

			// A human holding only suit-2 cards may lead them, so hearts count as broken.
			if( !heartsBroken )
				heartsBroken = hasOnlyHearts( 0 );

			if( turn == 0 )
				if( turn == leader )
					beginSelection( 0, -1979 );
				else
					beginSelection( 0, trick[ leader ] / 13 );
			else if( turn == leader )
				playCard( turn, chooseCardForAI( turn ) );
			else
				playCard( turn, chooseCardForPlayer( turn ) );

			// turn moves on at once; the human's card is played later, when updateCardSelection
			// calls playCard.
			turn = ( turn + 1 ) % 4;

			break;

		// Adds the trick's points to its winner, who leads next, and keeps the trick on screen for
		// 1500 ms in view mode.
		case 6:
			{
			winner = getTrickWinner();

			int points = countTrickPoints();

			if( winner == 0 && points > 0 )
				vibrate( 300 );

			scores[ winner ][ roundIndex ] += points;
			leader = winner;
			pauseTimer = 1500;
			beginSelection( 2, -1979 );
			dealPhase = 7;

			break;
			}

		// Gathers all four cards at the center at speed 7, then quadruples the speed to 28 and
		// retargets past the winner's edge.
		case 7:
			{
			boolean allReached = true;

			for( int p = 0; p < 4; p++ )
				allReached &= moveTrickCard( p, centerX, centerY );
			if( allReached )
			{
				moveSpeed <<= 2;
				slideOffscreen( winner );
				dealPhase = 8;
			}

			break;
			}

		// settleIndex releases one more card each frame, so the cards leave staggered; when all
		// arrive, phase 2 starts the next trick.
		case 8:
			{
			boolean allReached = true;

			for( int p = 0; p < 4; p++ )
				if( p <= settleIndex )
					allReached &= moveTrickCard( p, centerX, centerY );
			if( settleIndex < 4 )
				settleIndex++;
			if( allReached )
				dealPhase = 2;

			break;
			}
		}
	}

	
	/**
	 * Background frame 0 for suits 0 and 2, frame 1 for suits 1 and 3; the face frame is the card
	 * number itself. Trick cards use the larger sprites with a 7-pixel inset.
	 */
	private static void drawCard( Graphics g, int x, int y, int card, boolean isTrick )
	{
		int cardSprite = 6;
		int figureSprite = 1;
		int figureOffsetX = 5;

		if( isTrick )
		{
			cardSprite = 7;
			figureSprite = 2;
			figureOffsetX = 7;
		}

		if( ( card / 13 == 0 ) || ( card / 13 == 2 ) )
			sprites[ cardSprite ].setFrame( 0 );
		else
			sprites[ cardSprite ].setFrame( 1 );
		sprites[ cardSprite ].setPosition( x, y );
		sprites[ cardSprite ].paint( g );

		sprites[ figureSprite ].setFrame( card );
		sprites[ figureSprite ].setPosition( x + figureOffsetX, y + 5 );
		sprites[ figureSprite ].paint( g );
	}

	
	/**
	 * Card backs for seats 1 to 3, one per held card: seat 2 in a horizontal row, seats 1 and 3
	 * vertical, overlapping by half and centered. Five 20-pixel cards sit at offsets -20, -10, 0,
	 * 10, 20.
	 */
	private static void drawSeatCards( Graphics g, int playerIndex )
	{
		int backImageWidth = images[ 3 ].getWidth();
		int backImageHeight = images[ 4 ].getHeight();
		int image = 4;
		int x = 0;
		int y = 0;
		int nameIdx = 0;

		switch( playerIndex )
		{
		case 1:
			x = level == 0 ? 62 : 68;
			x -= images[ 4 ].getWidth();
			y = level == 0 ? 173 : 166;
			nameIdx = nameIndices[ 0 ];
			x += getSeatOffset( nameIdx );

			break;

		case 2:
			image = 3;
			x = level == 0 ? 159 : 160;
			y = level == 0 ? 16 : 21;
			y -= images[ 3 ].getHeight();
			nameIdx = nameIndices[ 1 ];
			y += getSeatOffset( nameIdx );

			break;

		case 3:
			x = level == 0 ? 257 : 256;
			y = level == 0 ? 176 : 167;
			nameIdx = nameIndices[ 2 ];
			x -= getSeatOffset( nameIdx );

			break;
		}

		int cardCount = countNonEmpty( hands[ playerIndex ] );

		// Anchor 20 is TOP | LEFT.
		for( int i = 0; i < cardCount; i++ )
			g.drawImage( images[ image ],
					x + ( ( image == 3 ) ? ( i - cardCount / 2 ) * backImageWidth / 2 : 0 ),
					y + ( ( image == 4 ) ? ( i - cardCount / 2 ) * backImageHeight / 2 : 0 ), 20 );
	}

	
	/**
	 * Human hand centered along the bottom; cards chosen for passing are raised by a quarter card
	 * height.
	 */
	private void drawPlayerHand( Graphics g )
	{
		int cardCount = countNonEmpty( hands[ 0 ] );
		int xOffset = ( 320 - ( cardWidth * cardCount ) ) / 2;
		int counter = 0;

		for( int i = 0; i < cardCount; i++ )
		{
			counter = 0;

			if( containsValue( passSelection, i ) )
				counter = -handCardHeight / 4;
			drawCard( g, xOffset + i * cardWidth, 240 - handCardHeight + counter, hands[ 0 ][ i ], false );
		}
	}

	
	/**
	 * Draws in seat order starting at turn; the seat just before turn played last, so its card
	 * ends up on top.
	 */
	private void drawTrick( Graphics g )
	{
		for( int i = turn, cnt = 0; cnt < 4; cnt++ )
		{
			if( trick[ i ] != -1979 )
			{
				drawCard( g, trickX[ i ], trickY[ i ], trick[ i ], true );
			}

			i = ( i + 1 ) % 4;
		}
	}

	
	/**
	 * Draws the characters at seats 1 to 3 (playerIndex 0 to 2), rotated 90, 180 or 270 degrees
	 * and shifted by their seat offsets.
	 */
	private static void drawOpponent( Graphics g, int playerIndex )
	{
		int makeUpX = 0;
		int makeUpY = 0;
		int x = 0;
		int y = 0;

		sprites[ 18 ].setFrame( nameIndices[ playerIndex ] );

		switch( playerIndex )
		{
		case 0:
			sprites[ 18 ].setTransform( Sprite.TRANS_ROT90 );
			x = level == 0 ? 62 : 68;
			y = level == 0 ? 173 : 166;

			break;

		case 1:
			sprites[ 18 ].setTransform( Sprite.TRANS_ROT180 );
			x = level == 0 ? 159 : 160;
			y = level == 0 ? 16 : 21;

			break;

		case 2:
			sprites[ 18 ].setTransform( Sprite.TRANS_ROT270 );
			x = level == 0 ? 257 : 256;
			y = level == 0 ? 176 : 167;

			break;
		}

		makeUpX = -backWidth / 2;
		makeUpY = -backHeight / 2;
		switch( playerIndex )
		{
		case 0:
			makeUpX = -( backHeight - getSeatOffset( nameIndices[ playerIndex ] ) );
			break;

		case 1:
			makeUpY = -( backHeight - getSeatOffset( nameIndices[ playerIndex ] ) );
			break;

		case 2:
			makeUpX = -getSeatOffset( nameIndices[ playerIndex ] );
			break;
		}

		x += makeUpX;
		y += makeUpY;
		sprites[ 18 ].setPosition( x, y );
		sprites[ 18 ].paint( g );
	}

	
	/**
	 * Seats first, then during the intro the sliding face of the seat being introduced with its
	 * name, then the human hand and the trick on top.
	 */
	private void drawPlayersArea( Graphics g )
	{
		drawSeatCards( g, 1 );
		drawSeatCards( g, 2 );
		drawSeatCards( g, 3 );
		drawOpponent( g, 0 );
		drawOpponent( g, 1 );
		drawOpponent( g, 2 );

		if( state == 5 && dealPhase == 0 )
		{
			int player = turn;

			if( player > 0 )
			{
				sprites[ 17 ].setFrame( nameIndices[ player - 1 ] );
				sprites[ 17 ].setPosition( faceX, faceY );
				sprites[ 17 ].paint( g );
				drawWrappedTextBox( g, playerNames[ nameIndices[ player - 1 ] ], homeY + ( faceHeight * 3 ) / 2 );
			}
		}

		drawPlayerHand( g );

		drawTrick( g );
	}

	
	private static void resetSelection()
	{
		cursorIndex = 0;
		score = 0;
	}

	
	/**
	 * Final score: 100 minus the human's total plus every opponent's total, times 3 x (level + 1).
	 * Human 20 against 40, 60 and 100 on level 1 gives (100 - 20 + 200) x 6 = 1680.
	 */
	private static void calculateScore()
	{
		score = 100 - scores[ 0 ][ roundIndex ];
		for( int i = 1; i < 4; i++ )
			score += scores[ i ][ roundIndex ];
		score *= 3 * ( level + 1 );
	}

	
	/**
	 * Puts the cursor on the first card of the suit; false when there is none.
	 */
	private static boolean selectCardOfSuit( int suit )
	{
		int cnHand = countNonEmpty( hands[ 0 ] );

		for( int i = 0; i < cnHand; i++ )
		{
			if( hands[ 0 ][ i ] / 13 == suit )
			{
				cursorIndex = i;
				return true;
			}
		}

		return false;
	}

	
	private static boolean selectSpecialCard()
	{
		int cnHand = countNonEmpty( hands[ 0 ] );

		for( int i = 0; i < cnHand; i++ )
		{
			if( hands[ 0 ][ i ] == 39 )
			{
				cursorIndex = i;
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Enters state 6 in the given mode. When following, the cursor starts on the led suit; with
	 * none of it, any card may be played, hearts included. In play mode a held card 39 is
	 * preselected and the cursor locked.
	 */
	private void beginSelection( int mode, int suit )
	{
		state = 6;
		selectMode = mode;
		avoidHearts = !heartsBroken;
		suitFilter = suit;

		if( suitFilter != -1979 )
		{
			if( !selectCardOfSuit( suitFilter ) )
			{
				suitFilter = -1979;
				avoidHearts = false;
				selectPreviousCard( countNonEmpty( hands[ 0 ] ) );
			}
		}
		else
		{
			int cnHand = countNonEmpty( hands[ 0 ] );

			selectPreviousCard( cnHand );
		}

		specialCardFound = false;
		if( selectMode == 0 )
			specialCardFound = selectSpecialCard();
	}

	
	/**
	 * Steps the cursor left with wraparound, skipping cards the filters forbid; pass mode moves
	 * one card unfiltered. It loops until an allowed card is reached.
	 */
	private static void selectPreviousCard( int cnHand )
	{
		do
		{
			cursorIndex--;
			if( cursorIndex < 0 )
				cursorIndex = cnHand - 1;
			if( selectMode == 1 )
				return;
		} while( ( avoidHearts && ( hands[ 0 ][ cursorIndex ] / 13 == 2 ) ) ||
				( ( suitFilter != -1979 ) && ( hands[ 0 ][ cursorIndex ] / 13 != suitFilter ) ) );
	}

	
	private static void selectNextCard( int cnHand )
	{
		do
		{
			cursorIndex++;
			if( cursorIndex >= cnHand )
				cursorIndex = 0;
			if( selectMode == 1 )
				return;
		} while( ( avoidHearts && ( hands[ 0 ][ cursorIndex ] / 13 == 2 ) ) ||
				( ( suitFilter != -1979 ) && ( hands[ 0 ][ cursorIndex ] / 13 != suitFilter ) ) );
	}

	
	/**
	 * In state 6, a timed view counts down and returns to dealing; otherwise keyMask moves or
	 * confirms the cursor. In pass mode fire toggles the card, and play returns to dealing only
	 * once three are chosen.
	 */
	private void updateCardSelection()
	{
		if( state != 6 )
			return;

		if( ( selectMode == 2 ) && ( pauseTimer != -1979 ) )
		{
			pauseTimer -= 40;
			if( pauseTimer <= 0 )
			{
				pauseTimer = 0;
				state = 5;

				return;
			}
		}

		moveLeftRequested = ( keyMask & 0x04 ) != 0;
		moveRightRequested = ( keyMask & 0x20 ) != 0;
		selectRequested = ( keyMask & 0x100 ) != 0;
		// Clearing each frame means a held key moves the cursor once per press.
		keyMask = 0;

		int cnHand = countNonEmpty( hands[ 0 ] );

		if( moveLeftRequested && !specialCardFound )
			selectPreviousCard( cnHand );
		if( moveRightRequested && !specialCardFound )
			selectNextCard( cnHand );

		if( selectRequested )
		{
			if( selectMode == 0 )
			{
				playCard( 0, cursorIndex );
				return;
			}

			if( selectMode == 1 )
			{
				int i = indexOfValue( passSelection, cursorIndex );

				if( i == -1979 )
					addToFirstEmpty( passSelection, cursorIndex );
				else
					passSelection[ i ] = -1979;

				if( countNonEmpty( passSelection ) != 3 )
					return;
			}

			state = 5;
		}
	}

	
	/**
	 * Arrow above the card under the cursor, except in view mode; pass mode also shows a prompt
	 * naming the receiving seat, chosen by dealer.
	 */
	private void drawSelectionCursor( Graphics g )
	{
		if( ( state == 6 ) && ( selectMode != 2 ) )
		{
			int cnHand = countNonEmpty( hands[ 0 ] );
			int xOffset = ( 320 - ( cardWidth * cnHand ) ) / 2;

			g.setClip( 0, 0, 320, 240 );
			g.drawImage( images[ 5 ], xOffset + cursorIndex * cardWidth + cardWidth / 2, 240 - ( cardHeight / 3 ) * 2, Graphics.TOP | Graphics.LEFT );
		}

		if( ( state == 6 ) && ( selectMode == 1 ) )
			switch( dealer )
			{
			case 1:
				drawWrappedTextBox( g, readStringResource( "5" ) + " " + readStringResource( "4" ), 120 );
				break;

			case 2:
				drawWrappedTextBox( g, readStringResource( "5" ) + " " + readStringResource( "2" ), 120 );
				break;

			case 3:
				drawWrappedTextBox( g, readStringResource( "5" ) + " " + readStringResource( "3" ), 120 );
				break;
			}
	}

	
	/**
	 * Scoreboard layout: fits as many rows, each two digit heights, as the space under a header
	 * row, ornaments and arrows allows, then shrinks infoHeight to fit exactly. infoHeight 155,
	 * listPadding 32, 8-pixel arrows and 20-pixel rows give 5 rows and infoHeight 148.
	 */
	private static void computeListLayout()
	{
		int lineHeight = fontHeight + 4;
		int ornamentHeight = sprites[ 8 ].getHeight();

		listPadding = faceHeight + 2;
		rowStep = digitHeight << 1;
		infoHeight = 240 - lineHeight - 5 - ( ornamentHeight << 2 );
		visibleRows = ( infoHeight - listPadding - ( arrowHeight << 1 ) ) / rowStep;

		if( visibleRows <= 0 )
			visibleRows = 1;

		infoHeight = rowStep * visibleRows + listPadding + ( arrowHeight << 1 );
		panelLeft = 5 + ornamentHeight;
		panelTop = ( ( 240 - lineHeight - infoHeight - 5 - ( ornamentHeight << 2 ) ) / 2 ) + ( lineHeight + 5 + ( ornamentHeight << 1 ) + ornamentHeight );
		infoWidth = 320 - ( panelLeft << 1 );
	}

	
	/**
	 * Opens scrolled to the latest rounds: roundIndex 7 with 5 visible rows starts at row 3.
	 */
	private static void showScoreboard()
	{
		minScore = getMinScore();

		scrollOffset = roundIndex + 1 - visibleRows;

		if( scrollOffset < 0 )
			scrollOffset = 0;

		state = 22;
	}

	
	/**
	 * Column heads: images[13] over the human column and face frames for seats 1 to 3, with equal
	 * gaps.
	 */
	private static void drawScoreboardHeader( Graphics g, int areaY )
	{
		int spacing = ( infoWidth - faceWidth * 4 ) / 5;

		g.drawImage( images[ 13 ], panelLeft + spacing, areaY, Graphics.TOP | Graphics.LEFT );

		for( int p = 0; p < 3; p++ )
		{
			sprites[ 17 ].setFrame( nameIndices[ p ] );
			sprites[ 17 ].setPosition( panelLeft + spacing + ( p + 1 ) * ( faceWidth + spacing ), areaY );
			sprites[ 17 ].paint( g );
		}
	}

	
	/**
	 * Draws each seat's total for one round centered over a three-digit field. The field is green
	 * where the seat's current total equals the minimum, blue otherwise.
	 */
	private void drawScoreRow( Graphics g, int row, int rowY )
	{
		int spacing = ( infoWidth - faceWidth * 4 ) / 5;

		for( int i = 0; i < 4; i++ )
		{
			if( minScore == scores[ i ][ roundIndex ] )
				g.setColor( 0x006a00 );
			else
				g.setColor( 0x30739a );

			int fieldWidth = digitWidth * 3;
			int fieldX = panelLeft + ( faceWidth - fieldWidth ) / 2;

			g.fillRect( spacing + i * ( faceWidth + spacing ) + fieldX - 2, rowY - 2, fieldWidth + 4, digitHeight + 4 );

			int valueWidth = Integer.toString( scores[ i ][ row ] ).length() * digitWidth;
			int valueLeft = panelLeft + ( faceWidth - valueWidth ) / 2;

			textBuffer.setLength( 0 );
			textBuffer.append( scores[ i ][ row ] );
			drawNumber( textBuffer.toString(), spacing + i * ( faceWidth + spacing ) + valueLeft, rowY, g );
		}
	}

	
	/**
	 * Scroll arrows appear only when rows are hidden above or below.
	 */
	private void drawScoreboardList( Graphics g )
	{
		int rowHeight = fontHeight + 4;
		int arrowH = sprites[ 8 ].getHeight();
		int headerY = panelTop - 5 - ( arrowH << 1 ) - rowHeight;

		g.setColor( 0 );
		g.fillRect( panelLeft + panelLeft / 3, headerY + rowHeight + arrowH, infoWidth - ( panelLeft / 3 << 1 ), 10 );
		drawFramedBox( g, panelLeft, headerY, infoWidth, rowHeight );
		drawHeader( g, readStringResource( "0" ), panelLeft, headerY, true );
		drawFramedBox( g, panelLeft, panelTop, infoWidth, infoHeight );

		if( scrollOffset > 0 )
		{
			sprites[ 9 ].setFrame( 1 );
			sprites[ 9 ].setPosition( ( 320 - arrowWidth ) / 2, panelTop + listPadding + 1 );
			sprites[ 9 ].paint( g );
		}

		if( scrollOffset + visibleRows < roundIndex + 1 )
		{
			sprites[ 9 ].setFrame( 0 );
			sprites[ 9 ].setPosition( ( 320 - arrowWidth ) / 2, panelTop + infoHeight - arrowHeight );
			sprites[ 9 ].paint( g );
		}

		drawScoreboardHeader( g, panelTop );

		for( int row = scrollOffset; row < scrollOffset + visibleRows; row++ )
		{
			if( row > roundIndex )
				return;
			drawScoreRow( g, row, panelTop + listPadding + arrowHeight + ( digitHeight - 4 ) + ( row - scrollOffset ) * rowStep );
		}
	}

	
	/**
	 * Frees every particle slot and drops its image.
	 */
	private static void clearParticles()
	{
		fillEmpty( particleX );
		clearArray( particleImages );
		collectGarbage();
	}

	
	/**
	 * Moves live particles by a tenth of their velocity and changes velocity by acceleration; a
	 * particle whose life has reached 0 frees its slot on the next update.
	 */
	private static void updateParticles()
	{
		for( int i = particleX.length - 1; i >= 0; i-- )
		{
			if( particleX[ i ] != -1979 )
			{
				if( particleLife[ i ] <= 0 )
					particleX[ i ] = -1979;
				else
				{
					particleLife[ i ]--;
					particleX[ i ] += particleVelX[ i ] / 10;
					particleY[ i ] += particleVelY[ i ] / 10;
					particleVelX[ i ] += particleAccX[ i ];
					particleVelY[ i ] += particleAccY[ i ];
				}
			}
		}
	}

	
	/**
	 * Particles with an image draw it centered at position plus half size; the others draw a
	 * colored square.
	 */
	private static void drawParticles( Graphics g )
	{
		for( int i = particleX.length - 1; i >= 0; i-- )
		{
			if( particleX[ i ] != -1979 )
			{
				int half = particleSize[ i ] / 2;
				int py = particleY[ i ];

				if( particleImages[ i ] != null )
					g.drawImage( particleImages[ i ], particleX[ i ] + half, py + half, Graphics.HCENTER | Graphics.VCENTER );
				else
				{
					g.setColor( particleColor[ i ] );
					g.fillRect( particleX[ i ] - half, py - half, particleSize[ i ], particleSize[ i ] );
				}
			}
		}
	}

	
	/**
	 * Starts full screen with stored settings; defaults are set first so a failed load still
	 * leaves values. Then builds menu texts from /s.b and loads high scores. State 21 is the sound
	 * prompt; the game thread starts only once it is answered.
	 */
	public HeartsGameCanvas()
	{
		super( false );
		
		setFullScreenMode( true );

		menuIndex = 0;
		optionIndex = 0;
		levelIndex = 0;

		setDefaultSettings();
		loadSettings();

		mainMenuItems = new Vector();

		mainMenuItems.addElement( readStringResource( "26" ) );
		mainMenuItems.addElement( readStringResource( "25" ) );
		mainMenuItems.addElement( readStringResource( "28" ) );
		mainMenuItems.addElement( readStringResource( "27" ) );
		mainMenuItems.addElement( readStringResource( "29" ) );
		mainMenuItems.addElement( readStringResource( "30" ) );

		pauseMenuItems = new Vector();

		pauseMenuItems.addElement( readStringResource( "26" ) );
		pauseMenuItems.addElement( readStringResource( "31" ) );
		pauseMenuItems.addElement( readStringResource( "27" ) );
		pauseMenuItems.addElement( readStringResource( "32" ) );

		levelItems = new Vector();

		levelItems.addElement( readStringResource( "9" ) );
		levelItems.addElement( readStringResource( "10" ) );
		levelItems.addElement( readStringResource( "8" ) );

		initHighScores();
		loadHighScores();
		state = 21;
	}

	
	public final void showNotify()
	{
		// Music restarts on return except on the sound prompt.
		if( state != 21 )
			ensureMusicPlaying();

		repaint();
		serviceRepaints();
	}

	
	/**
	 * Leaving the screen stops music and pauses an active game into the pause menu.
	 */
	public final void hideNotify()
	{
		// Only state 5 is paused.
		stopMusic();
		if( state == 5 )
		{
			returnState = state;
			showPauseMenu();
		}
	}

	
	private void beginGame()
	{
		startGame();
	}

	
	/**
	 * Resets score and prepares the current level; used for new games, restarts and before loading
	 * a save.
	 */
	private void startGame()
	{
		stopMusic();
		score = 0;

		prepareLevel();
	}

	
	/**
	 * Swaps the level images only when the level changed, then resets the game. Levels 0 and 1
	 * first show intro text (/ir0.d, /ir2.d) and then state 15; level 2 goes straight to 15.
	 */
	private void prepareLevel()
	{
		System.gc();

		if( loadedLevel != level )
		{
			HeartsGameCanvas.images[ 15 ] = null;
			HeartsGameCanvas.images[ 16 ] = null;
			HeartsGameCanvas.images[ 17 ] = null;
			HeartsGameCanvas.images[ 18 ] = null;
			System.gc();
			// Level 2 uses level 1's image set.
			loadLevelImages( level == 2 ? 1 : level );

			loadedLevel = level;
		}

		setupGameState();

		if( level < 2 )
		{
			openInfoScreen( level * 2, -1979, 15 );
			return;
		}

		state = 15;
	}

	
	/**
	 * Rechecks the saved game, moves the cursor off the resume item when there is none, and shows
	 * the main menu with music.
	 */
	private void showMenu()
	{
		savedGameExists = hasSavedGame();

		if( menuIndex == 0 && !savedGameExists )
			menuIndex = 1;

		ensureMusicPlaying();

		state = 3;
		repaint();
		serviceRepaints();
	}

	
	private void showPauseMenu()
	{
		menuIndex = 0;
		state = 19;
		repaint();
	}

	
	private static void resetParticles()
	{
		clearParticles();
	}

	
	/**
	 * Order matters: initLayout needs the level images, and computeListLayout needs faceHeight,
	 * which is set when those images load.
	 */
	private void setupGameState()
	{
		initLayout();
		resetGame();
		resetSelection();
		computeListLayout();
		resetParticles();
	}

	
	/**
	 * One frame of play: dealing step, then selection input, then particle motion.
	 */
	private void updateGameState()
	{
		updateDealing();
		updateCardSelection();
		updateParticles();
	}

}
