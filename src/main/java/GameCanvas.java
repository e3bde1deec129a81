/*
 * Runs a MIDP game's canvas. A worker thread repaints about every 71 ms, and each paint turns raw
 * key events into per-frame pressed and released masks before handing control to GameState.update.
 * The class keeps all shared state in static fields and serves the rest of the game as a toolkit:
 * packed resource files read front to back, one-at-a-time sound players, zero-separated text with
 * inline markup broken into lines and pages, a tile map drawn into a wrapping offscreen buffer, a
 * settings record, and a stack of menu screens built from menuTable rows. Menu input flows from
 * handleInput into handleCommand, which moves between screens through openMenu and popScreen,
 * while drawMenu and drawMenuPanel draw the current row each frame. Call order matters in two
 * places: readResource only moves forward between openResource and closeResource, and the page
 * layout of one text entry is cached until a different layer or entry is used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for its own frame thread and PlayerListener for media events. Nearly all
 * state is static, and the constructor resets part of it, such as state and screenId, so every
 * instance shares and overwrites the same game.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Button code from keyToButton, written and cleared directly by key events while screenId is
     * 13 and read by handleMenuAction; other screens use the key masks instead.
     */
    static int pendingAction;
    static Thread thread;
    static Graphics graphics;
    static GameState state;
    private static String recordStoreName;
    /**
     * Set when dialog 55 is confirmed; step 4 of updateFrame then goes straight to screen 1 and
     * clears it.
     */
    static boolean skipIntro;
    /**
     * While true, drawMenu only draws ScreenHelper.drawTransition and handleInput ignores
     * everything until a release of key 5 or code -5 clears it.
     */
    static boolean pendingTransition;
    /**
     * Once set, paint returns before reading keys or updating the game.
     */
    static boolean quitting;
    static boolean spareFlag;
    /**
     * Loop flag of run; clearing it ends the frame loop, after which the app is destroyed.
     */
    static boolean running;
    /**
     * Current top-level screen; the menu code tests values such as 5, 7, 8, 9 and 13, and the
     * constructor starts at 11.
     */
    static byte screenId;
    static int paintCount;
    /**
     * Time the current frame began; pushScreen and popScreen zero it, which makes the run loop's
     * wait end at once so the next frame follows without the usual pause.
     */
    static long frameStartTime;
    /**
     * Key bits as seen at the previous paint; paint compares keysDown with it to build keysPressed
     * and keysReleased.
     */
    static int previousKeys;
    /**
     * Bits that went down since the previous paint; valid for one frame only.
     */
    static int keysPressed;
    /**
     * Bits that went up since the previous paint; valid for one frame only, and most menu actions
     * react to these.
     */
    static int keysReleased;
    /**
     * Bits currently held, written by keyPressed and keyReleased as events arrive. keyPressed
     * replaces the whole mask, so only the latest key counts as held.
     */
    static int keysDown;
    /**
     * Releases of keys whose press no paint has seen yet. paint removes them from keysDown only
     * after the game update, so a tap shorter than a frame still shows as pressed for one frame
     * and as released on the next.
     */
    static int pendingKeyUp;
    /**
     * Frames left during which keyPressed is ignored outside screen 13; run counts it down once
     * per frame and resetKeys sets it.
     */
    static int keyLockFrames;
    /**
     * soundOn, firstRun, hintsOn, difficulty, optionToggle and languageIndex are the first six
     * bytes of the record written by persistSettings, in that order.
     */
    static boolean soundOn;
    /**
     * While true, menu entry 75 blinks a marker; choosing that entry clears it and saves.
     */
    static boolean hintsOn;
    /**
     * When true, run ends the game as soon as UpdateChecker holds a pending URL.
     */
    static boolean exitOnUrl;
    static boolean optionToggle;
    /**
     * Cycled through 0, 1 and 2 by command 76; it selects label 77, 78 or 79 for the language
     * item.
     */
    static int languageIndex;
    static byte difficulty;
    /**
     * State of nextRandom, seeded from the clock at class load.
     */
    static int randomSeed;
    /**
     * Horizontal slide range of the level menus: menu 2 moves scrollX toward 0 and menu 5 toward
     * maxScroll, 10 pixels per drawn frame, while the root menu rests at the midpoint.
     */
    static int maxScroll;
    static int scrollX;
    /**
     * Frames left of the root menu's slide offset; popScreen sets it to -4 or 4 when leaving menu
     * 2 or 5, and drawMenu moves it one step toward 0 per frame, shifting the menu by slideStep *
     * slideWidth pixels.
     */
    static int slideStep;
    static int slideWidth;
    /**
     * Menu row opened as the root of the screen stack; 12 until saved progress shows more than one
     * unlocked level, then 1.
     */
    static byte defaultScreen;
    /**
     * Text entry of layer 1 shown by the confirmation dialog (menu 13); dialogSub holds the
     * command that opened it and decides what confirm and cancel do.
     */
    static int dialogCode;
    static int dialogSub;
    /**
     * Matches the rate allowed by the 71 ms frame wait in run: 1000 / 71 is about 14.
     */
    static int framesPerSecond;
    /**
     * Loading step of updateFrame; 0 means the next call starts at step 1.
     */
    static int stepCount;
    /**
     * True until one of the commands 26 to 32 has run; while true those commands open menu 0
     * instead of defaultScreen.
     */
    static boolean firstRun;
    /**
     * Bytes inserted by the %v markup; every text routine reads its whole length, so it has to be
     * set before text containing %v is measured or drawn.
     */
    static byte[] textTokens;
    static boolean initialized;
    /**
     * Raw sound bytes per id, kept only from loadSound until createPlayer has built the player.
     */
    static byte[][] soundData;
    /**
     * One prefetched player per sound id 0 to 18; null means the sound is not loaded.
     */
    static Player[] players;
    /**
     * Id last started by playSoundLoop, or -1 after a stop or a failed start.
     */
    static int currentSound;
    /**
     * Start time of the last successful play; play requests within 1500 ms of it are dropped.
     */
    private static long lastSoundTime;
    /**
     * Index-aligned with audioMagics: a match on signature row i selects mimeTypes[i].
     */
    private static String[] mimeTypes;
    private static int[][] audioMagics;
    /**
     * Up to 8 loaded string tables; each is one byte array of entries, each ending in a zero byte.
     */
    static byte[][] textLayers;
    /**
     * For each layer, the position just after each entry's terminator, read back as unsigned
     * 16-bit values, so positions up to 65535 fit.
     */
    static short[][] textIndex;
    /**
     * Layer and entry whose pages and lines are held in the layout arrays; drawTextBox sets
     * cachedLayer to -1 because it reuses lineWidths.
     */
    static int cachedLayer;
    static int cachedEntry;
    /**
     * Font index in force while breaking or drawing; %f changes it.
     */
    static byte currentFont;
    /**
     * Palette chosen by %p while breaking lines, saved per page into pageColors.
     */
    static byte colorIndex;
    /**
     * Next formatArgs slot to be taken by %n or a bare %i.
     */
    static byte argIndex;
    /**
     * Extra gap from the starting font's getLineHeight; each line advance is this plus the height
     * of the tallest font on the line.
     */
    static int lineHeight;
    /**
     * End position (exclusive) of each line in the text; the next line starts one byte later,
     * after the space or newline that ended it.
     */
    static int[] lineEnds;
    /**
     * Pixel width of each line without trailing spacing; measureTextBlock also writes here.
     */
    static int[] lineWidths;
    /**
     * Tallest font used on each line, used for line advance and baseline offset.
     */
    static byte[] lineFonts;
    /**
     * Index of the line being built; nextLine grows the line arrays when it reaches their length.
     */
    static int lineCount;
    /**
     * Text position where each page starts; the slot after the last page holds the end of the
     * text, which drawTextLines uses to report that the last page was drawn.
     */
    static int[] pageLineStart;
    /**
     * First line of each page; slot page + 1 bounds the lines drawn for page.
     */
    static int[] pageFirstLine;
    static int[] pageHeights;
    static int[] pageWidths;
    /**
     * Widest page found by layoutText.
     */
    static int maxPageWidth;
    /**
     * pageArgIndices, pageFonts and pageColors keep the markup state in force at each page start,
     * so any page can be drawn without replaying earlier ones.
     */
    static byte[] pageArgIndices;
    static byte[] pageFonts;
    static byte[] pageColors;
    /**
     * Pages completed so far; breakTextLines stops once the requested page exists, so later pages
     * are built only when asked for.
     */
    static byte pageCount;
    /**
     * Values for %n and a bare %i, set by setLineArg and taken in order.
     */
    static int[] formatArgs;
    /**
     * Output of toDigits; 10 bytes hold any positive int in base 10.
     */
    static byte[] digitBuffer;
    /**
     * ASCII digits 0 to 9 followed by lowercase a to f, so toDigits handles any radix up to 16.
     */
    static final byte[] digitChars;
    /**
     * Offset table of the open resource file; entry i spans offsets[i] to offsets[i + 1], so a
     * table of n offsets describes n - 1 entries.
     */
    static int[] resourceOffsets;
    static int resourceCount;
    /**
     * Entry at which the stream now sits; readResource only moves forward from it.
     */
    static int resourceIndex;
    static DataInputStream resourceCursor;
    /**
     * Map buffer that wraps both ways: map pixel (x, y) is stored at (x mod width, y mod height).
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Size in pixels of the visible map area copied out by drawScreenRegion.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Map position of the last drawMap call; -1 forces a full redraw.
     */
    static int lastX;
    static int lastY;
    /**
     * Screen stack of up to 8 entries: screenId, menu row and cursor saved by pushScreen, with
     * stackTop -1 meaning empty.
     */
    static byte[] savedScreens;
    static byte[] savedMenus;
    static byte[] savedCursors;
    static byte stackTop;
    /**
     * Index into menuTable of the row shown now.
     */
    static byte menuKind;
    /**
     * Index into menuItems of the highlighted item, kept between 2 and menuItems.length - 3.
     */
    static byte menuCursor;
    /**
     * Cursor before the last move; drawMenu and drawMenuPanel use the sign of menuCursor -
     * lastCursor as the scroll direction.
     */
    static byte lastCursor;
    /**
     * Number of rows hidden above and below the visible window of a long list.
     */
    static int scrollTop;
    static int scrollBottom;
    static byte[] menuItems;
    /**
     * Count of items that are not -1; selectableCount counts those that can take the cursor and
     * gates both cursor moves and selection.
     */
    static byte itemCount;
    static byte selectableCount;
    /**
     * Tracks the cursor on menus 1 and 12, wrapping between 2 and menuItems.length - 2.
     */
    static int scrollPos;
    /**
     * Menu rows: byte 0 is the text layer for labels, byte 1 the title entry or -1, bytes 2 to
     * length - 3 the items (each both a text entry and a command id), and the last two bytes the
     * left and right soft key commands or -1.
     */
    static byte[][] menuTable;

    /**
     * Sets the starting values of the shared state at class load, before any canvas is built.
     */
    static
    {
        final String[] languageCodes = { "EN", "DE", "FR", "IT", "SP", "PT", "BR" };
        recordStoreName = "ROEUNLOCK";
        skipIntro = false;
        pendingTransition = false;
        running = true;
        hintsOn = true;
        exitOnUrl = false;
        optionToggle = true;
        languageIndex = 1;
        // The cast keeps the low 32 bits of the clock, so the random sequence differs from run to
        // run.
        randomSeed = (int) System.currentTimeMillis();
        maxScroll = 250;
        // Starts at the midpoint, 250 >> 1 = 125, the resting position of the root menu.
        scrollX = maxScroll >> 1;
        slideStep = 0;
        slideWidth = 11;
        defaultScreen = 12;
        dialogCode = 0;
        dialogSub = 0;
        framesPerSecond = 14;
        stepCount = 0;
        firstRun = true;
        initialized = false;
        // 19 sound slots; every sound routine checks ids against this count.
        soundData = new byte[19][];
        players = new Player[19];
        currentSound = -1;
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg" };
        // File signatures: "MThd", "RIFF", "#!AM", "ID3"
        audioMagics = new int[][] { { 77, 84, 104, 100 }, { 82, 73, 70, 70 }, { 35, 33, 65, 77 }, { 73, 68, 51, 3 } };
        textLayers = new byte[8][];
        textIndex = new short[8][];
        // Line arrays start at 30 slots and page arrays at 10; nextLine and nextPage grow them
        // when full.
        lineEnds = new int[30];
        lineWidths = new int[30];
        lineFonts = new byte[30];
        pageLineStart = new int[10];
        pageFirstLine = new int[10];
        pageHeights = new int[10];
        pageWidths = new int[10];
        maxPageWidth = 0;
        pageArgIndices = new byte[10];
        pageFonts = new byte[10];
        pageColors = new byte[10];
        formatArgs = new int[10];
        digitBuffer = new byte[10];
        digitChars = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
        // The screen stack holds 8 entries.
        savedScreens = new byte[8];
        savedMenus = new byte[8];
        savedCursors = new byte[8];
        // -1 means empty; pushScreen increments before it writes.
        stackTop = -1;
        lastCursor = 2;
        // Row 1 item 4 and row 12 item 3 are both entry 75, which run turns into -1 when
        // UpdateChecker is disabled; -1 items are skipped by the cursor and not drawn.
        menuTable = new byte[][] { { 1, 17, 25, 24, 34, -1 }, { 1, 0, 36, 37, 75, 4, 64, 5, 51, 34, -1 },
                { 1, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35 }, { 1, -1, 40, 52, 4, 64, 55, 54, 51, 34, 35 },
                { 1, 33, 35, -1, -1 }, { 1, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35 },
                { 1, 4, 17, 61, 76, 34, 35 }, { 1, -1, 65, 66, 67, 68, 69, 70, 71, 72, 73, 34, 35 }, new byte[0],
                { 1, -1, 80, 82, 34, -1 }, { 1, -1, 81, 82, 34, -1 }, { 1, 4, 17, 61, 76, 34, 35 },
                { 1, 0, 36, 75, 4, 64, 5, 51, 34, -1 }, { 1, -1, 24, 25, 34, 35 } };
    }

    GameCanvas()
    {
        // The GameState is created before the thread starts because the first loop pass already
        // repaints, and paint calls state.update.
        GameCanvas.soundOn = true;
        GameCanvas.state = new GameState();
        GameCanvas.screenId = 11;
        System.currentTimeMillis();
        setFullScreen();
        // Putting this canvas on the MIDlet's display makes it the screen that receives paints and
        // key events.
        Display.getDisplay(GloftRIOE.instance).setCurrent(this);
        GameCanvas.thread = new Thread(this);
        // 320 by 202 is the map viewport; createOffscreen rounds each side up to whole 24 pixel
        // tiles and adds one tile.
        createOffscreen(320, 202);
        GameCanvas.thread.start();
    }

    /**
     * Exceptions, including interruption, are swallowed, so the sleep may end early without
     * notice.
     */
    public static void sleepMillis(final int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    private void setFullScreen()
    {
        this.setFullScreenMode(true);
    }

    public final void run()
    {
        // Runs once: when UpdateChecker is off, both menu items 75 become -1 so they can be
        // neither chosen nor shown.
        if (!GameCanvas.initialized)
        {
            UpdateChecker.init(GloftRIOE.instance);
            if (!UpdateChecker.enabled)
            {
                GameCanvas.menuTable[1][4] = -1;
                GameCanvas.menuTable[12][3] = -1;
            }
            GameCanvas.initialized = true;
        }
        while (GameCanvas.running)
        {
            // Counts the key lock down by one step per frame.
            if (GameCanvas.keyLockFrames > 0)
            {
                --GameCanvas.keyLockFrames;
            }
            GameCanvas.frameStartTime = System.currentTimeMillis();
            // repaint followed by serviceRepaints makes paint finish before the wait starts, so a
            // frame's work and its wait together take at least 71 ms.
            this.repaint();
            this.serviceRepaints();
            // Wait until at least 71 ms have passed since the frame started
            long elapsed;
            // Busy-waits with yields. The elapsed >= 0 test ends the wait if the clock jumps back,
            // and when frameStartTime was zeroed during paint, elapsed is huge and the wait ends
            // at once. 71 ms per frame gives about 14 frames a second.
            do
            {
                elapsed = System.currentTimeMillis() - GameCanvas.frameStartTime;
                Thread.yield();
            }
            while (elapsed >= 0L && elapsed < 71L);
            // With exitOnUrl set, a pending URL shuts the game down: screen 3, paint stops
            // updating, and the loop ends after this pass.
            if (UpdateChecker.pendingUrl != null && GameCanvas.exitOnUrl)
            {
                GameCanvas.screenId = 3;
                GameCanvas.quitting = true;
                GameCanvas.running = false;
            }
        }
        // Ends the app from this thread once the loop has been left.
        GloftRIOE.instance.destroyApp(true);
    }

    /**
     * Spreads loading over frames: each call raises stepCount, draws the first stepCount bytes of
     * titleText centered at (160, 130), then runs that step. Steps 1 to 5 return with stepCount
     * kept, so the next call runs the next step; step 4 with skipIntro and step 6 break out, and
     * stepCount goes back to 0.
     */
    static void updateFrame()
    {
        ++GameCanvas.stepCount;
        GameState.tick();
        drawTextBlock(GameCanvas.graphics, GameState.fonts[0], GameState.titleText, 0, GameCanvas.stepCount, 160, 130, 1, true);
        switch (GameCanvas.stepCount)
        {
            case 1:
            {
                // Step 1 silences anything still playing.
                stopAllSounds();
                return;
            }
            case 2:
            {
                // Drops the splash before loading, then reads entries 4, 5, 12 and 13 of the text
                // pack in ascending order, as readResource needs, into layers 4 and 3.
                GameState.splash = null;
                GameState.loadScene(1);
                openResource("/t0");
                loadTextLayer(4, readResource(4), readResource(5));
                loadTextLayer(3, readResource(12), readResource(13));
                closeResource();
                return;
            }
            case 3:
            {
                GameState.loadScene(2);
                GameState.loadScene(3);
                return;
            }
            case 4:
            {
                // A confirmed dialog 55 skips the menu assets and goes to screen 1; the break
                // resets stepCount.
                if (GameCanvas.skipIntro)
                {
                    GameCanvas.screenId = 1;
                    GameCanvas.skipIntro = false;
                    break;
                }
                // Each menu sprite is loaded only when missing, and its raw bytes are dropped once
                // its frames are built. Entries 0, 2 and 3 are read in ascending order from one
                // stream, with collect between sprites so memory can be reclaimed.
                openResource("/dd11");
                if (GameState.menuSprites[0] == null)
                {
                    GameState.menuSprites[0] = new Sprite();
                    GameState.menuSprites[0].load(readResource(0), 0);
                    GameState.menuSprites[0].buildFrames(0, 0, -1, -1);
                    GameState.menuSprites[0].rawData = null;
                }
                GameState.collect();
                if (GameState.menuSprites[2] == null)
                {
                    GameState.menuSprites[2] = new Sprite();
                    GameState.menuSprites[2].load(readResource(2), 0);
                    GameState.menuSprites[2].buildFrames(0, 0, -1, -1);
                    GameState.menuSprites[2].rawData = null;
                }
                GameState.collect();
                if (GameState.menuSprites[3] == null)
                {
                    GameState.menuSprites[3] = new Sprite();
                    GameState.menuSprites[3].load(readResource(3), 0);
                    GameState.menuSprites[3].buildFrames(0, 0, -1, -1);
                    GameState.menuSprites[3].rawData = null;
                }
                GameState.collect();
                closeResource();
                return;
            }
            case 5:
            {
                GameState.collect();
                return;
            }
            case 6:
            {
                // Loads music id 1 from entry 1 of its pack, starts it looping 50 times and opens
                // the root menu on screen 5.
                openResource("/dd8");
                loadSound(1, 1);
                closeResource();
                playSoundLoop(1, 50);
                GameCanvas.screenId = 5;
                openMenu(GameCanvas.defaultScreen);
                break;
            }
            default:
            {
                return;
            }
        }
        GameCanvas.stepCount = 0;
    }

    protected final void hideNotify()
    {
        // The platform calls hideNotify when the canvas leaves the screen and showNotify when it
        // returns; the game pauses and resumes with it.
        GameState.pause();
    }

    protected final void showNotify()
    {
        GameState.resume();
    }

    public static int currentSoundId()
    {
        return GameCanvas.currentSound;
    }

    private static boolean isMusicId(final int id)
    {
        // Ids 1 to 3 count as music: playerUpdate leaves them alone when their media ends.
        return id == 1 || id == 2 || id == 3;
    }

    public static void playSound(final int id)
    {
        // Plays the sound once; the same throttle and one-at-a-time rule as playSoundLoop apply.
        playSoundLoop(id, 1);
    }

    public static void playSoundLoop(final int id, int loopCount)
    {
        // MMAPI rejects a loop count of 0, so 0 becomes 1; -1 passes through and means loop
        // forever.
        if (loopCount == 0)
        {
            loopCount++;
        }
        // Requests are dropped when sound is off, the id is outside 0 to 18 or the player is not
        // loaded. The 1500 ms check also drops music: a call 900 ms after the last start does
        // nothing.
        if (GameCanvas.soundOn && id >= 0 && id < 19 && GameCanvas.players[id] != null)
        {
            if (System.currentTimeMillis() - GameCanvas.lastSoundTime < 1500L)
            {
                return;
            }
            // Everything else is stopped first, so only one sound plays at a time.
            stopAllSounds();
            try
            {
                // The listener is added on each start, and stopAllSounds removes it from a started
                // player, so playerUpdate hears this player's events.
                GameCanvas.players[id].addPlayerListener(GloftRIOE.listener);
                GameCanvas.lastSoundTime = System.currentTimeMillis();
                GameCanvas.players[id].setLoopCount(loopCount);
                GameCanvas.players[id].start();
                GameCanvas.currentSound = id;
            }
            catch (Exception ex)
            {
                // A failed start leaves currentSound at -1, so callers see nothing playing.
                GameCanvas.currentSound = -1;
                ErrorLogger.log(ex, "SND_PlaySound()");
            }
        }
    }

    public static void stopAllSounds()
    {
        // Walks all 19 slots and always ends with currentSound at -1, even after a player throws.
        for (int i = 0; i < 19; ++i)
        {
            if (GameCanvas.players[i] != null)
            {
                try
                {
                    // Only started players are stopped, and each is rewound to 0 so the next start
                    // plays from the beginning.
                    if (GameCanvas.players[i].getState() == Player.STARTED)
                    {
                        GameCanvas.players[i].removePlayerListener(GloftRIOE.listener);
                        GameCanvas.players[i].stop();
                        // stop may not reach PREFETCHED at once; one yield gives the player a
                        // chance to settle before it is rewound.
                        if (GameCanvas.players[i].getState() != Player.PREFETCHED)
                        {
                            Thread.yield();
                        }
                        GameCanvas.players[i].setMediaTime(0L);
                        GameCanvas.players[i].realize();
                        Thread.yield();
                    }
                    GameCanvas.players[i].getState();
                }
                catch (Exception ex)
                {
                    GameCanvas.currentSound = -1;
                    ErrorLogger.log(ex, "SND_StopSound()");
                }
            }
        }
        GameCanvas.currentSound = -1;
    }

    private static void releasePlayer(final int id)
    {
        // Media errors are swallowed, and the slot is then left as it was, since it is cleared
        // only after close succeeds.
        if (id >= 0 && id < 19 && GameCanvas.players[id] != null)
        {
            try
            {
                // Steps the player down from STARTED through PREFETCHED and REALIZED
                // before close, then clears the slot. soundData was dropped in createPlayer, so
                // loadSound must run again before this id can play.
                if (GameCanvas.players[id].getState() == Player.STARTED)
                {
                    GameCanvas.players[id].stop();
                    GameCanvas.players[id].setMediaTime(0L);
                    GameCanvas.players[id].realize();
                    Thread.yield();
                }
                if (GameCanvas.players[id].getState() == Player.PREFETCHED)
                {
                    GameCanvas.players[id].deallocate();
                    Thread.yield();
                }
                if (GameCanvas.players[id].getState() == Player.REALIZED)
                {
                    GameCanvas.players[id].deallocate();
                    Thread.yield();
                }
                GameCanvas.players[id].close();
                Thread.yield();
                GameCanvas.players[id] = null;
            }
            catch (MediaException ex) {}
        }
    }

    public static void releaseSoundGroup(final int group)
    {
        // Group 0 frees slots 0 to 18, group 2 slots 0 to 4 and group 1 slots 5 to 18; other
        // values do nothing. Group 1 thus keeps the first five slots, which include the music ids
        // 1 to 3.
        if (group >= 0 && group <= 2)
        {
            int start;
            int end;
            if (group == 0)
            {
                start = 0;
                end = 19;
            }
            else if (group == 2)
            {
                start = 0;
                end = 5;
            }
            else
            {
                start = 5;
                end = 19;
            }
            for (int i = start; i < end; ++i)
            {
                releasePlayer(i);
            }
            GameState.collect();
        }
    }

    private static int detectMimeIndex(final byte[] data)
    {
        // Compares the first four bytes with each signature in turn and returns the first match,
        // or -1 when none matches; data must hold at least four bytes.
        int index = -1;
        for (int i = 0; i < 4; ++i)
        {
            if (data[0] == GameCanvas.audioMagics[i][0] && data[1] == GameCanvas.audioMagics[i][1] && data[2] == GameCanvas.audioMagics[i][2] && data[3] == GameCanvas.audioMagics[i][3])
            {
                index = i;
                break;
            }
        }
        return index;
    }

    private static boolean createPlayer(final int id)
    {
        // Builds a player only when raw bytes exist for id and the slot is still empty, and
        // returns true only in that case.
        if (GameCanvas.soundData != null && GameCanvas.soundData[id] != null && GameCanvas.players != null && GameCanvas.players[id] == null)
        {
            final ByteArrayInputStream stream = new ByteArrayInputStream(GameCanvas.soundData[id]);
            final String mimeType = GameCanvas.mimeTypes[detectMimeIndex(GameCanvas.soundData[id])];
            try
            {
                GameCanvas.players[id] = Manager.createPlayer(stream, mimeType);
                // realize and prefetch run now, so a later start does not have to load the media
                // first.
                GameCanvas.players[id].realize();
                GameCanvas.players[id].prefetch();
                // The raw bytes are released once the player holds them; on any failure they stay
                // and false is returned.
                GameCanvas.soundData[id] = null;
                stream.close();
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return false;
    }

    static void loadSound(final int id, final int resource)
    {
        // Reads entry resource of the open resource file into slot id and builds its player; a
        // slot still holding raw bytes is left alone, and read failures are swallowed. Call it
        // between openResource and closeResource, with entries in ascending order.
        if (GameCanvas.soundData != null && GameCanvas.soundData[id] == null)
        {
            try
            {
                GameCanvas.soundData[id] = readResource(resource);
                createPlayer(id);
            }
            catch (Exception ex) {}
        }
    }

    public final void playerUpdate(final Player player, final String event, final Object data)
    {
        try
        {
            // On end of media or an error, everything is stopped unless the current sound is
            // music, so a finished effect resets currentSound to -1 while music keeps its state.
            if ((event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) && !isMusicId(GameCanvas.currentSound))
            {
                stopAllSounds();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex, "playerUpdate()");
        }
    }

    public final void paint(final Graphics g)
    {
        // Counts every paint, also those skipped while quitting.
        GameCanvas.paintCount++;
        if (GameCanvas.quitting)
        {
            return;
        }
        // Edge detection: with previousKeys 0b0100 and keysDown 0b0110, keysPressed is 0b0010 and
        // keysReleased 0; if keysDown then drops to 0, the next frame has keysReleased 0b0110.
        keysPressed = ~previousKeys & keysDown;
        keysReleased = previousKeys & ~keysDown;
        previousKeys = keysDown;
        // Exposes this frame's Graphics to the static drawing and menu code.
        GameCanvas.graphics = g;
        try
        {
            // Exceptions from the game update are swallowed so one failing frame does not end the
            // loop.
            GameCanvas.state.update();
        }
        catch (Exception ex) {}
        // Deferred releases are applied after the update so the press is seen first; the release
        // itself shows up on the next frame.
        if (GameCanvas.pendingKeyUp != 0)
        {
            keysDown &= ~GameCanvas.pendingKeyUp;
        }
        GameCanvas.pendingKeyUp = 0;
    }

    private static int writeInt(final byte[] array, int offset, final int value)
    {
        // Little-endian: value 0x12345678 at offset 0 writes 0x78, 0x56, 0x34, 0x12 and returns 4,
        // the next free offset.
        array[offset++] = (byte)(value & 0xFF);
        array[offset++] = (byte)(value >>> 8 & 0xFF);
        array[offset++] = (byte)(value >>> 16 & 0xFF);
        array[offset++] = (byte)(value >>> 24 & 0xFF);
        return offset;
    }

    private static short readShort(final byte[] array, int offset)
    {
        // Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234. A high byte of 0x80 or more
        // gives a negative short, which callers mask with 0xFFFF.
        return (short)((array[offset++] & 0xFF) | (array[offset] & 0xFF) << 8);
    }

    private static int readInt(final byte[] array, int offset)
    {
        // Little-endian 32-bit read, the inverse of writeInt: bytes 0x78, 0x56, 0x34, 0x12 give
        // 0x12345678.
        return (array[offset++] & 0xFF) | (array[offset++] & 0xFF) << 8 | (array[offset++] & 0xFF) << 16 | (array[offset] & 0xFF) << 24;
    }

    static int nextRandom()
    {
        // Linear congruential step in 32-bit int arithmetic, which wraps mod 2^32; the result is
        // the top 16 bits, so it lies between 0 and 65535.
        GameCanvas.randomSeed = 1664525 * GameCanvas.randomSeed + 1013904223;
        return GameCanvas.randomSeed >>> 16;
    }

    private static int absValue(final int value)
    {
        return (value > 0) ? value : (-value);
    }

    static void resetKeys(final int frames)
    {
        // Clears every key mask and ignores presses for the given number of frames, so presses
        // during those frames count for nothing.
        GameCanvas.keyLockFrames = frames;
        previousKeys = 0;
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(final int keyCode)
    {
        // On screen 13 the key goes to pendingAction through keyToButton; elsewhere, unless the
        // key lock is on, it replaces keysDown with that key's single bit.
        final int key = normalizeKey(keyCode);
        if (GameCanvas.screenId == 13)
        {
            pressKey(key);
        }
        else if (GameCanvas.keyLockFrames <= 0)
        {
            keysDown = keyToMask(key);
        }
    }

    protected final void keyReleased(final int keyCode)
    {
        final int key = normalizeKey(keyCode);
        // A release the last paint already saw clears its bit now; an unseen one is queued in
        // pendingKeyUp so paint reports the press first.
        if (GameCanvas.screenId == 13)
        {
            releaseKey(key);
        }
        else
        {
            final int mask = keyToMask(key);
            if ((previousKeys & mask) != 0x0)
            {
                keysDown &= ~mask;
            }
            else
            {
                GameCanvas.pendingKeyUp |= mask;
            }
        }
    }

    private static int keyToMask(final int key)
    {
        // Digits 0 to 9 map to bits 0 to 9 (key 5 gives 32), codes -1 to -4 to bits 10 to 13, -5
        // to bit 14, -6 and -7 to bits 15 and 16, '*' to bit 18 and '#' to bit 19; anything else
        // gives 0. handleInput tests pairs, such as 0x4020 for key 5 or code -5.
        switch (key)
        {
            case 48:
            {
                return 1;
            }
            case 49:
            {
                return 2;
            }
            case 50:
            {
                return 4;
            }
            case 51:
            {
                return 8;
            }
            case 52:
            {
                return 16;
            }
            case 53:
            {
                return 32;
            }
            case 54:
            {
                return 64;
            }
            case 55:
            {
                return 128;
            }
            case 56:
            {
                return 256;
            }
            case 57:
            {
                return 512;
            }
            case 35:
            {
                return 524288;
            }
            case 42:
            {
                return 262144;
            }
            case -1:
            {
                return 1024;
            }
            case -5:
            {
                return 16384;
            }
            case -2:
            {
                return 2048;
            }
            case -3:
            {
                return 4096;
            }
            case -4:
            {
                return 8192;
            }
            case -6:
            {
                return 32768;
            }
            case -7:
            {
                return 65536;
            }
            default:
            {
                return 0;
            }
        }
    }

    // Maps QWERTY letter keys onto the phone keypad layout
    private static int normalizeKey(final int key)
    {
        // Codes are compared as character values: 'm' (109) becomes '0' (48) and 'u' (117) becomes
        // '*' (42); every other code passes through unchanged.
        switch (key)
        {
            case 109:
            {
                return 48;
            }
            case 114:
            {
                return 49;
            }
            case 116:
            {
                return 50;
            }
            case 121:
            {
                return 51;
            }
            case 102:
            {
                return 52;
            }
            case 103:
            {
                return 53;
            }
            case 104:
            {
                return 54;
            }
            case 118:
            {
                return 55;
            }
            case 98:
            {
                return 56;
            }
            case 110:
            {
                return 57;
            }
            case 106:
            {
                return 35;
            }
            case 117:
            {
                return 42;
            }
            default:
            {
                return key;
            }
        }
    }

    private static void pressKey(final int key)
    {
        // Only one button is tracked, so a new press overwrites the previous one.
        GameCanvas.pendingAction = keyToButton(key);
    }

    private static void releaseKey(final int key)
    {
        // Clears pendingAction only when the released key maps to the current button, so releasing
        // an older key after pressing a newer one keeps the newer.
        if (GameCanvas.pendingAction == keyToButton(key))
        {
            GameCanvas.pendingAction = 0;
        }
    }

    private static int keyToButton(final int key)
    {
        // Digits 0 to 9 give 1 to 10 and both '*' and '#' give 11; the negative codes give 21 to
        // 26, except -2 giving 32, with -5 and -6 both giving 25. Unknown keys give 0, which
        // handleMenuAction treats as no action.
        switch (key)
        {
            case 48:
            {
                return 1;
            }
            case 49:
            {
                return 2;
            }
            case 50:
            {
                return 3;
            }
            case 51:
            {
                return 4;
            }
            case 52:
            {
                return 5;
            }
            case 53:
            {
                return 6;
            }
            case 54:
            {
                return 7;
            }
            case 55:
            {
                return 8;
            }
            case 56:
            {
                return 9;
            }
            case 57:
            {
                return 10;
            }
            case 35:
            case 42:
            {
                return 11;
            }
            case -1:
            {
                return 21;
            }
            case -2:
            {
                return 32;
            }
            case -3:
            {
                return 23;
            }
            case -4:
            {
                return 24;
            }
            case -5:
            {
                return 25;
            }
            case -6:
            {
                return 25;
            }
            case -7:
            {
                return 26;
            }
            default:
            {
                return 0;
            }
        }
    }

    static void loadTextLayer(final int layer, final byte[] data, final byte[] offsets)
    {
        // With an offsets table, the first short is the entry count and each following short the
        // end position of one entry; entry i's value sits at byte (i + 1) << 1, so entry 0 is read
        // from byte 2. Without one, buildTextIndex scans the data for zero bytes instead.
        GameCanvas.textLayers[layer] = data;
        if (offsets == null)
        {
            buildTextIndex(layer);
            return;
        }
        final short count = readShort(offsets, 0);
        GameCanvas.textIndex[layer] = new short[count];
        for (int i = 0; i < count; ++i)
        {
            GameCanvas.textIndex[layer][i] = readShort(offsets, i + 1 << 1);
        }
    }

    static void unloadTextLayer(final int layer)
    {
        // Both references are cleared before collect so the layer's arrays can be reclaimed.
        GameCanvas.textIndex[layer] = null;
        GameCanvas.textLayers[layer] = null;
        GameState.collect();
    }

    // Entries are separated by zero bytes; records the position after each separator
    private static void buildTextIndex(final int layer)
    {
        final int length = GameCanvas.textLayers[layer].length;
        int count = 0;
        for (int i = 0; i < length; ++i)
        {
            if (GameCanvas.textLayers[layer][i] == 0)
            {
                ++count;
            }
        }
        // Two passes: the first counts terminators to size the array, the second stores i + 1 for
        // each. Bytes A B 0 C D E 0 give {3, 7}; bytes after the last zero form no entry.
        GameCanvas.textIndex[layer] = new short[count];
        int entry = 0;
        for (int i = 0; i < length; ++i)
        {
            if (GameCanvas.textLayers[layer][i] == 0)
            {
                GameCanvas.textIndex[layer][entry++] = (short)(i + 1);
            }
        }
    }

    private static int getTextStart(final int layer, final int entry)
    {
        // Entry 0 starts at 0 and entry e at the end recorded for entry e - 1; an invalid layer, a
        // missing table or an entry out of range gives -1.
        if (layer >= 0 && layer < 8 && GameCanvas.textLayers[layer] != null && GameCanvas.textIndex[layer] != null && entry >= 0 && entry < GameCanvas.textIndex[layer].length)
        {
            if (entry == 0)
            {
                return 0;
            }
            return GameCanvas.textIndex[layer][entry - 1] & 0xFFFF;
        }
        return -1;
    }

    private static int getTextLength(final int layer, final int entry, final int start)
    {
        // The stored end points one past the terminator, so 1 is subtracted: with index {3, 7},
        // entry 1 starts at 3 and has 7 - 3 - 1 = 3 bytes. A start of -1 yields -1.
        if (layer >= 0 && layer < 8 && GameCanvas.textLayers[layer] != null && GameCanvas.textIndex[layer] != null && entry >= 0 && entry < GameCanvas.textIndex[layer].length && start >= 0)
        {
            return (GameCanvas.textIndex[layer][entry] & 0xFFFF) - start - 1;
        }
        return -1;
    }

    static void setLineArg(final int index, final int value)
    {
        // Indexes of 10 or more are ignored.
        if (index < 10)
        {
            GameCanvas.formatArgs[index] = value;
        }
    }

    static void layoutText(final Sprite[] fonts, final Sprite icons, final int layer, final int entry, final int font, final int maxWidth, final int maxHeight, final int page)
    {
        // The layout of one entry is cached, keyed by layer and entry in cachedLayer and cachedEntry.
        // A different entry discards all pages and lines.
        if (layer != cachedLayer || entry != cachedEntry)
        {
            pageCount = 0;
            lineCount = 0;
        }
        cachedLayer = layer;
        cachedEntry = entry;
        currentFont = (byte) font;
        lineHeight = fonts[font].getLineHeight();
        colorIndex = 0;
        argIndex = 0;
        final int start = getTextStart(layer, entry);
        final int length = getTextLength(layer, entry, start);
        // Breaks only when the page is not built yet. After the first pass it resumes right after
        // the first line already placed on the last, unfinished page, so finished pages are kept.
        if (page >= pageCount)
        {
            final int from = pageCount == 0 ? start : lineEnds[pageFirstLine[pageCount]] + 1;
            final int count = pageCount == 0 ? length : start + length - from;
            breakTextLines(fonts, icons, textLayers[layer], from, count, maxWidth, maxHeight, page);
        }
        // Takes the maximum over every slot of pageWidths.
        maxPageWidth = 0;
        for (int i = 0; i < pageWidths.length; ++i)
        {
            if (maxPageWidth < pageWidths[i])
            {
                maxPageWidth = pageWidths[i];
            }
        }
    }

    static boolean drawText(final Graphics g, final Sprite[] fonts, final Sprite icons, final int layer, final int entry, final int font, final int x, final int y, final int maxWidth, final int maxHeight, final int page, final int anchor)
    {
        // Same cache check and markup reset as layoutText, then one page is drawn; the result is
        // true when that page is the entry's last.
        if (layer != cachedLayer || entry != cachedEntry)
        {
            pageCount = 0;
            lineCount = 0;
        }
        cachedLayer = layer;
        cachedEntry = entry;
        currentFont = (byte) font;
        lineHeight = fonts[font].getLineHeight();
        colorIndex = 0;
        argIndex = 0;
        final int start = getTextStart(layer, entry);
        final int length = getTextLength(layer, entry, start);
        return drawTextLines(g, fonts, icons, textLayers[layer], start, length, x, y, maxWidth, maxHeight, page, anchor);
    }

    private static boolean drawTextLines(final Graphics g, final Sprite[] fonts, final Sprite icons, final byte[] text, final int start, final int length, int x, int y, final int maxWidth, final int maxHeight, final int page, final int anchor)
    {
        final int originX = x;
        // Pages are built on demand exactly as in layoutText, so a page can be drawn without a
        // prior layoutText call.
        if (page >= pageCount)
        {
            final int from = pageCount == 0 ? start : lineEnds[pageFirstLine[pageCount]] + 1;
            final int count = pageCount == 0 ? length : start + length - from;
            breakTextLines(fonts, icons, text, from, count, maxWidth, maxHeight, page);
        }
        // margin is half the free width: maxWidth 300 and page width 200 give 50. With anchor 8 a
        // 120 pixel line starts at origin + 130 and ends at origin + 250, the right edge of the
        // centered block; with anchor 1 it starts at origin + 90. Anchor 2 also centers the page
        // vertically within maxHeight.
        final int margin = maxWidth - pageWidths[page] >> 1;
        if ((anchor & 2) != 0)
        {
            y += maxHeight - pageHeights[page] >> 1;
        }
        // Markup state is swapped for the values saved at the page start, so %n arguments, font
        // and palette match that page; the caller's values are restored afterwards.
        final byte savedArgIndex = argIndex;
        argIndex = pageArgIndices[page];
        final byte savedFont = currentFont;
        currentFont = pageFonts[page];
        fonts[currentFont].setPalette(pageColors[page]);
        // pageFirstLine[page + 1] exists even for the last page because breakTextLines writes a
        // closing slot.
        final int endLine = pageFirstLine[page + 1];
        for (int line = pageFirstLine[page]; line < endLine; ++line)
        {
            if ((anchor & 8) != 0)
            {
                x = originX + maxWidth - margin - lineWidths[line];
            }
            else if ((anchor & 1) != 0)
            {
                x = originX + (maxWidth - lineWidths[line] >> 1);
            }
            final int lineStart = line == 0 ? start : lineEnds[line - 1] + 1;
            renderTextLine(g, fonts, icons, text, lineStart, lineEnds[line] - lineStart, x, y + ((fonts[lineFonts[line]].heights[0] & 0xFF) - (fonts[currentFont].heights[0] & 0xFF)));
            // No advance after the last line, so y ends at the last line's top.
            if (line < endLine - 1)
            {
                y += lineHeight + (fonts[lineFonts[line]].heights[0] & 0xFF);
            }
        }
        argIndex = savedArgIndex;
        currentFont = savedFont;
        // Only the final page's closing slot equals the entry end.
        return pageLineStart[page + 1] == start + length;
    }

    // Splits text into lines and pages. Markup: %n number argument, %v token string,
    // %i icon, %f font switch, %p palette switch, %% literal percent
    private static void breakTextLines(final Sprite[] fonts, final Sprite icons, final byte[] text, final int start, final int length, final int maxWidth, final int maxHeight, final int page)
    {
        // Works line by line: widths grow glyph by glyph, each space records a break point, and a
        // line ends at a newline, at the end of the text, or when it grows past maxWidth after a
        // break point was seen. Finished lines are stacked into pages up to maxHeight, and it
        // returns once the requested page exists.
        final int end = start + length;
        int breakPos = 0;
        int breakWidth = 0;
        byte breakFont = 0;
        byte breakArgIndex = 0;
        byte pageFont = currentFont;
        byte pageColor = colorIndex;
        byte pageArgIndex = argIndex;
        boolean lineDone = false;
        boolean firstLine = false;
        if (lineCount == 0)
        {
            lineWidths[0] = 0;
            pageLineStart[0] = 0;
            pageFirstLine[0] = 0;
            pageFonts[0] = pageFont;
            pageArgIndices[0] = 0;
            lineFonts[0] = pageFont;
            pageColors[0] = pageColor;
            firstLine = true;
        }
        for (int pos = start; pos < end; ++pos)
        {
            int c = text[pos] & 0xFF;
            if (c > 32)
            {
                boolean plainGlyph = true;
                if (c == 37)
                {
                    ++pos;
                    c = text[pos] & 0xFF;
                    plainGlyph = c == 37;
                    if (c == 110)
                    {
                        // A number's width is the sum of its digit glyphs; for argument 305 that
                        // is the glyphs 3, 0 and 5, each with spacing.
                        final int digits = toDigits(formatArgs[argIndex], 10, -1);
                        for (int k = 0; k < digits; ++k)
                        {
                            final int glyph = Sprite.charMap[digitBuffer[k]] & 0xFF;
                            final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                            lineWidths[lineCount] += (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1] + fonts[currentFont].metrics[1];
                        }
                        // argIndex is the index of the next formatArgs value, and %n and bare %i
                        // each consume one.
                        ++argIndex;
                    }
                    else if (c == 118)
                    {
                        final int count = textTokens.length;
                        for (int k = 0; k < count; ++k)
                        {
                            final int glyph = Sprite.charMap[textTokens[k]] & 0xFF;
                            final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                            lineWidths[lineCount] += (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1] + fonts[currentFont].metrics[1];
                        }
                    }
                    else if (c == 105)
                    {
                        int icon;
                        // %i followed by digits takes the icon index from them, so %i12 gives 12;
                        // %i followed by a space, a newline or the end takes the next formatArgs
                        // value.
                        if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                        {
                            icon = text[++pos] - 48;
                            while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                            {
                                icon = icon * 10 + text[++pos] - 48;
                            }
                        }
                        else
                        {
                            icon = formatArgs[argIndex];
                            ++argIndex;
                        }
                        // An icon index beyond the sprite's frames adds no width.
                        if (icons != null && icon < icons.frames.length)
                        {
                            lineWidths[lineCount] += icons.getFrameWidth(icon) + fonts[currentFont].metrics[1];
                        }
                    }
                    else if (c == 102)
                    {
                        // The font index is read from the digits after %f, and the byte after them
                        // is skipped as a separator and becomes a break point. A taller font
                        // becomes the line's font, and the palette goes back to 0.
                        int font = text[++pos] - 48;
                        while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                        {
                            font = font * 10 + text[++pos] - 48;
                        }
                        if (font < fonts.length)
                        {
                            if (fonts[font].heights[0] > fonts[lineFonts[lineCount]].heights[0])
                            {
                                lineFonts[lineCount] = (byte) font;
                            }
                            currentFont = (byte) font;
                            colorIndex = 0;
                        }
                        ++pos;
                        breakPos = pos;
                    }
                    else if (c == 112)
                    {
                        // Same digit reading for %p; a palette index the font does not have is
                        // ignored.
                        int palette = text[++pos] - 48;
                        while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                        {
                            palette = palette * 10 + text[++pos] - 48;
                        }
                        if (palette < fonts[currentFont].paletteCount)
                        {
                            colorIndex = (byte) palette;
                        }
                        ++pos;
                    }
                }
                if (plainGlyph)
                {
                    // A glyph adds widths[metrics[g * 4]] minus metrics[g * 4 + 1] plus the
                    // spacing metrics[1]; width 6, offset 1 and spacing 1 add 6.
                    final int glyph = Sprite.charMap[c] & 0xFF;
                    final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                    lineWidths[lineCount] += (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1] + fonts[currentFont].metrics[1];
                }
                // Overflow rolls back to the last space: the line keeps the width, tallest font
                // and argIndex from just before it, and pos returns there so scanning resumes
                // after the space. With no break point recorded on the line, the line is allowed
                // to overflow.
                if (lineWidths[lineCount] > maxWidth && breakPos > 0)
                {
                    lineEnds[lineCount] = breakPos;
                    lineWidths[lineCount] = breakWidth;
                    lineFonts[lineCount] = breakFont;
                    argIndex = breakArgIndex;
                    pos = breakPos;
                    lineDone = true;
                }
            }
            else if (c == 32)
            {
                // The state is saved before the space's own width, widths[0] plus spacing, is
                // added, so a break here leaves the space off the line.
                breakPos = pos;
                breakWidth = lineWidths[lineCount];
                breakFont = lineFonts[lineCount];
                breakArgIndex = argIndex;
                lineWidths[lineCount] += (fonts[currentFont].widths[0] & 0xFF) + fonts[currentFont].metrics[1];
            }
            else if (c == 10)
            {
                lineEnds[lineCount] = pos;
                lineDone = true;
            }
            // The last byte always ends the line, with its end set just past it.
            if (pos == end - 1)
            {
                lineEnds[lineCount] = end;
                lineDone = true;
            }
            if (lineDone)
            {
                // The spacing after the last glyph is taken off: glyphs 5 and 6 wide with spacing
                // 1 give 12, not 13.
                lineWidths[lineCount] -= fonts[currentFont].metrics[1];
                if (firstLine)
                {
                    pageHeights[pageCount] = fonts[lineFonts[lineCount]].heights[0] & 0xFF;
                    pageWidths[pageCount] = lineWidths[lineCount];
                    firstLine = false;
                }
                else
                {
                    // Each later line adds lineHeight plus its tallest font height. When that
                    // passes maxHeight the addition is undone and the line opens a new page, whose
                    // markup state comes from the values saved when the previous line ended.
                    final int step = lineHeight + (fonts[lineFonts[lineCount]].heights[0] & 0xFF);
                    pageHeights[pageCount] += step;
                    if (pageHeights[pageCount] > maxHeight)
                    {
                        pageHeights[pageCount] -= step;
                        nextPage();
                        pageLineStart[pageCount] = lineEnds[lineCount - 1] + 1;
                        pageFirstLine[pageCount] = lineCount;
                        pageHeights[pageCount] = fonts[lineFonts[lineCount]].heights[0] & 0xFF;
                        pageWidths[pageCount] = lineWidths[lineCount];
                        pageArgIndices[pageCount] = pageArgIndex;
                        pageFonts[pageCount] = pageFont;
                        pageColors[pageCount] = pageColor;
                    }
                    else if (lineWidths[lineCount] > pageWidths[pageCount])
                    {
                        pageWidths[pageCount] = lineWidths[lineCount];
                    }
                }
                // A new line is opened only if text remains; it starts empty, in the current font,
                // with no break point.
                if (pos < end - 1)
                {
                    nextLine();
                    lineWidths[lineCount] = 0;
                    lineFonts[lineCount] = currentFont;
                    breakPos = 0;
                }
                // Stops as soon as the requested page is complete; pageCount counts only pages
                // closed because the next line did not fit.
                if (page < pageCount)
                {
                    return;
                }
                // Markup state at this line boundary, used if the next line has to start a new
                // page.
                pageFont = currentFont;
                pageColor = colorIndex;
                pageArgIndex = argIndex;
                lineDone = false;
            }
        }
        // Closes the last page and writes the closing slot: pageLineStart gets the end and
        // pageFirstLine gets lineCount + 1, which bounds the last page for drawTextLines.
        nextPage();
        pageLineStart[pageCount] = end;
        pageFirstLine[pageCount] = lineCount + 1;
    }

    private static void renderTextLine(final Graphics g, final Sprite[] fonts, final Sprite icons, final byte[] text, final int start, final int length, final int startX, final int startY)
    {
        // Draws one line with the same markup rules as breakTextLines, so drawn widths match the
        // layout. x moves by each glyph's width plus metrics[1]; spaces and newlines move by
        // widths[0], and other control bytes draw nothing.
        int x = startX;
        // Glyphs are drawn metrics[2] pixels above the given y.
        int y = startY - fonts[currentFont].metrics[2];
        final int end = start + length;
        for (int pos = start; pos < end; ++pos)
        {
            final int c = text[pos] & 0xFF;
            int advance;
            if (c > 32)
            {
                if (c == 37)
                {
                    ++pos;
                    final int code = text[pos] & 0xFF;
                    if (code == 110)
                    {
                        final int digits = toDigits(formatArgs[argIndex], 10, -1);
                        for (int k = 0; k < digits; ++k)
                        {
                            final int glyph = Sprite.charMap[digitBuffer[k]] & 0xFF;
                            final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                            fonts[currentFont].drawGlyph(g, 0, glyph, x, y, 0, 0, 0);
                            x += (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1] + fonts[currentFont].metrics[1];
                        }
                        ++argIndex;
                        continue;
                    }
                    if (code == 118)
                    {
                        final int count = textTokens.length;
                        for (int k = 0; k < count; ++k)
                        {
                            final int glyph = Sprite.charMap[textTokens[k]] & 0xFF;
                            final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                            fonts[currentFont].drawGlyph(g, 0, glyph, x, y, 0, 0, 0);
                            x += (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1] + fonts[currentFont].metrics[1];
                        }
                        continue;
                    }
                    if (code == 105)
                    {
                        int icon;
                        if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                        {
                            icon = text[++pos] - 48;
                            while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                            {
                                icon = icon * 10 + text[++pos] - 48;
                            }
                        }
                        else
                        {
                            icon = formatArgs[argIndex];
                            ++argIndex;
                        }
                        if (icons == null || icon >= icons.frames.length)
                        {
                            continue;
                        }
                        icons.drawFrame(g, icon, x, y, 0, 0, 0);
                        advance = icons.getFrameWidth(icon);
                    }
                    else
                    {
                        if (code == 102)
                        {
                            int font = text[++pos] - 48;
                            while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                            {
                                font = font * 10 + text[++pos] - 48;
                            }
                            if (font < fonts.length)
                            {
                                // y moves by the height difference so glyph bottoms line up:
                                // switching from height 10 to 14 moves y up by 4.
                                y += (fonts[currentFont].heights[0] & 0xFF) - (fonts[font].heights[0] & 0xFF);
                                currentFont = (byte) font;
                                // A font switch restores palette 0, the same reset breakTextLines
                                // applies.
                                fonts[font].setPalette(0);
                            }
                            ++pos;
                            continue;
                        }
                        if (code == 112)
                        {
                            int palette = text[++pos] - 48;
                            while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32)
                            {
                                palette = palette * 10 + text[++pos] - 48;
                            }
                            if (palette < fonts[currentFont].paletteCount)
                            {
                                fonts[currentFont].setPalette(palette);
                            }
                            ++pos;
                            continue;
                        }
                        // Any other code after % draws nothing; %% draws the '%' glyph.
                        if (code != 37)
                        {
                            continue;
                        }
                        final int glyph = Sprite.charMap[code] & 0xFF;
                        final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                        fonts[currentFont].drawGlyph(g, 0, glyph, x, y, 0, 0, 0);
                        advance = (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1];
                    }
                }
                else
                {
                    // '^' is drawn with the glyph of code 169
                    final int glyph = Sprite.charMap[c == 94 ? 169 : c] & 0xFF;
                    final int widthIndex = fonts[currentFont].metrics[glyph << 2] & 0xFF;
                    fonts[currentFont].drawGlyph(g, 0, glyph, x, y, 0, 0, 0);
                    advance = (fonts[currentFont].widths[widthIndex] & 0xFF) - fonts[currentFont].metrics[(glyph << 2) + 1];
                }
            }
            else
            {
                if (c != 32 && c != 10)
                {
                    continue;
                }
                advance = fonts[currentFont].widths[0] & 0xFF;
            }
            x += advance + fonts[currentFont].metrics[1];
        }
    }

    private static void nextLine()
    {
        // Grows the three line arrays by 30 once lineCount reaches their length, so lineCount 30
        // with 30 slots leads to 60. The old contents are copied, the old references dropped and
        // collect run before the new arrays are installed.
        ++GameCanvas.lineCount;
        final int length = GameCanvas.lineEnds.length;
        if (GameCanvas.lineCount >= length)
        {
            final int[][] grown = new int[2][length + 30];
            final byte[] grownFonts = new byte[length + 30];
            for (int i = 0; i < length; ++i)
            {
                grown[0][i] = GameCanvas.lineEnds[i];
                grown[1][i] = GameCanvas.lineWidths[i];
                grownFonts[i] = GameCanvas.lineFonts[i];
            }
            GameCanvas.lineEnds = null;
            GameCanvas.lineWidths = null;
            GameCanvas.lineFonts = null;
            GameState.collect();
            GameCanvas.lineEnds = grown[0];
            GameCanvas.lineWidths = grown[1];
            GameCanvas.lineFonts = grownFonts;
        }
    }

    private static void nextPage()
    {
        // Same growth scheme for the seven page arrays, 10 slots at a time.
        ++GameCanvas.pageCount;
        final int length = GameCanvas.pageLineStart.length;
        if (GameCanvas.pageCount >= length)
        {
            final int[][] grown = new int[4][length + 10];
            final byte[][] grownBytes = new byte[3][length + 10];
            for (int i = 0; i < length; ++i)
            {
                grown[0][i] = GameCanvas.pageLineStart[i];
                grown[1][i] = GameCanvas.pageFirstLine[i];
                grown[2][i] = GameCanvas.pageHeights[i];
                grown[3][i] = GameCanvas.pageWidths[i];
                grownBytes[0][i] = GameCanvas.pageArgIndices[i];
                grownBytes[1][i] = GameCanvas.pageFonts[i];
                grownBytes[2][i] = GameCanvas.pageColors[i];
            }
            GameCanvas.pageLineStart = null;
            GameCanvas.pageFirstLine = null;
            GameCanvas.pageHeights = null;
            GameCanvas.pageWidths = null;
            GameCanvas.pageArgIndices = null;
            GameCanvas.pageFonts = null;
            GameCanvas.pageColors = null;
            GameState.collect();
            GameCanvas.pageLineStart = grown[0];
            GameCanvas.pageFirstLine = grown[1];
            GameCanvas.pageHeights = grown[2];
            GameCanvas.pageWidths = grown[3];
            GameCanvas.pageArgIndices = grownBytes[0];
            GameCanvas.pageFonts = grownBytes[1];
            GameCanvas.pageColors = grownBytes[2];
        }
    }

    static int drawTextBox(final Graphics g, final Sprite font, final int layer, final int entry, final int x, final int y, final int anchor, final boolean draw)
    {
        // Draws or measures one entry through drawTextBlock and returns the height its extra lines
        // add, 0 for a single line. With draw false nothing is painted, which the menus use to
        // measure text.
        final int start = getTextStart(layer, entry);
        final int length = getTextLength(layer, entry, start);
        lineCount = 0;
        argIndex = 0;
        // measureTextBlock reuses lineWidths from index 0, so the cached layout of drawText and
        // layoutText is invalidated by setting cachedLayer to -1.
        cachedLayer = -1;
        return drawTextBlock(g, font, textLayers[layer], start, length, x, y, anchor, draw);
    }

    public static int drawTextBlock(final Graphics g, final Sprite font, final byte[] text, final int start, final int length, final int startX, final int startY, final int anchor, final boolean draw)
    {
        // Draws text with only the %v markup, one font and no wrapping; lines break only at
        // newlines. The result is the height added by newlines.
        int x = startX;
        int top = startY - font.metrics[2];
        // Measuring happens only for anchors that need sizes: 0x2B covers 1 and 8 horizontally and
        // 2 and 0x20 vertically. Anchor 17 (16 | 1) centers each line; anchor 4 skips measuring
        // and draws left-aligned from startX.
        if ((anchor & 0x2B) != 0x0)
        {
            measureTextBlock(font, text, start, length);
            if ((anchor & 0x8) != 0x0)
            {
                x -= lineWidths[0];
            }
            else if ((anchor & 0x1) != 0x0)
            {
                x -= lineWidths[0] >> 1;
            }
            if ((anchor & 0x20) != 0x0)
            {
                // Sprite.textHeight covers the whole block, so 0x20 lifts the text by its full
                // height and 2 by half of it.
                top -= Sprite.textHeight;
            }
            else if ((anchor & 0x2) != 0x0)
            {
                top -= Sprite.textHeight >> 1;
            }
        }
        int line = 1;
        int y = top;
        final int end = start + length;
        for (int pos = start; pos < end; ++pos)
        {
            final int c = text[pos] & 0xFF;
            int advance;
            if (c > 32)
            {
                int glyph;
                if (c == 37)
                {
                    ++pos;
                    glyph = text[pos] & 0xFF;
                    // %v expands to textTokens; for any other byte after %, that byte is used
                    // directly as the glyph index, without the charMap lookup.
                    if (glyph == 118)
                    {
                        final int count = textTokens.length;
                        for (int k = 0; k < count; ++k)
                        {
                            final int tokenGlyph = Sprite.charMap[textTokens[k]] & 0xFF;
                            final int widthIndex = font.metrics[tokenGlyph << 2] & 0xFF;
                            if (draw && tokenGlyph >= 0)
                            {
                                font.drawGlyph(g, 0, tokenGlyph, x, y, 0, 0, 0);
                            }
                            x += (font.widths[widthIndex] & 0xFF) - font.metrics[(tokenGlyph << 2) + 1] + font.metrics[1];
                        }
                        continue;
                    }
                }
                else
                {
                    glyph = Sprite.charMap[c] & 0xFF;
                }
                final int widthIndex = font.metrics[glyph << 2] & 0xFF;
                if (draw && glyph >= 0)
                {
                    font.drawGlyph(g, 0, glyph, x, y, 0, 0, 0);
                }
                advance = (font.widths[widthIndex] & 0xFF) - font.metrics[(glyph << 2) + 1];
            }
            else
            {
                if (c != 32)
                {
                    if (c == 10)
                    {
                        // A newline returns to startX, aligns by the next line's measured width
                        // and moves down by getLineHeight plus the font height.
                        x = startX;
                        if ((anchor & 0x8) != 0x0)
                        {
                            x -= lineWidths[line];
                        }
                        else if ((anchor & 0x1) != 0x0)
                        {
                            x -= lineWidths[line] >> 1;
                        }
                        ++line;
                        y += font.getLineHeight() + (font.heights[0] & 0xFF);
                    }
                    continue;
                }
                advance = font.widths[0] & 0xFF;
            }
            x += advance + font.metrics[1];
        }
        // A single line returns 0; two lines return getLineHeight plus the font height.
        return y - top;
    }

    private static void measureTextBlock(final Sprite font, final byte[] text, final int start, final int length)
    {
        // Fills lineWidths from lineCount onward and sets Sprite.textHeight to the whole block's
        // height; drawTextBox resets lineCount first.
        Sprite.textHeight = font.heights[0] & 0xFF;
        int width = 0;
        final int end = start + length;
        for (int pos = start; pos < end; ++pos)
        {
            final int c = text[pos] & 0xFF;
            if (c > 32)
            {
                final int glyph = Sprite.charMap[c] & 0xFF;
                final int widthIndex = font.metrics[glyph << 2] & 0xFF;
                width += (font.widths[widthIndex] & 0xFF) - font.metrics[(glyph << 2) + 1] + font.metrics[1];
            }
            else if (c == 32)
            {
                width += (font.widths[0] & 0xFF) + font.metrics[1];
            }
            else if (c == 10)
            {
                lineWidths[lineCount] = width - font.metrics[1];
                nextLine();
                width = 0;
                Sprite.textHeight += font.getLineHeight() + (font.heights[0] & 0xFF);
            }
        }
        lineWidths[lineCount] = width - font.metrics[1];
    }

    // Writes the digits of value in the given radix to digitBuffer; a negative count means "as many as needed"
    private static int toDigits(int value, final int radix, int digits)
    {
        // Counting example: 305 goes 30, 3, 0, so 3 digits; 0 is forced to one digit. Digits are
        // written from the right, so digitBuffer ends up holding 3, 0, 5 as ASCII.
        if (digits < 0)
        {
            int rest = value;
            digits = 0;
            while (rest >= 1)
            {
                rest /= radix;
                ++digits;
            }
            if (value == 0)
            {
                digits = 1;
            }
        }
        // With a fixed count the value is padded with leading zeros or cut to its low digits: 7
        // with 3 digits gives 007.
        for (int i = digits; i != 0; --i)
        {
            GameCanvas.digitBuffer[i - 1] = GameCanvas.digitChars[value % radix];
            value /= radix;
        }
        return digits;
    }

    static void loadMainMenu()
    {
        // Drops every text layer, then loads entries 0 to 13 of the text pack as seven layers. The
        // reads stay in ascending entry order because readResource cannot go back, even though the
        // layers are filled out of order.
        if (GameCanvas.textIndex != null)
        {
            for (int i = 0; i < GameCanvas.textIndex.length; ++i)
            {
                unloadTextLayer(i);
            }
        }
        openResource("/t0");
        loadTextLayer(0, readResource(0), readResource(1));
        loadTextLayer(1, readResource(2), readResource(3));
        loadTextLayer(4, readResource(4), readResource(5));
        loadTextLayer(2, readResource(6), readResource(7));
        loadTextLayer(5, readResource(8), readResource(9));
        loadTextLayer(6, readResource(10), readResource(11));
        loadTextLayer(3, readResource(12), readResource(13));
        closeResource();
    }

    private static void readFully(final byte[] buffer) throws Exception
    {
        GameCanvas.resourceCursor.readFully(buffer);
    }

    private static void skipBytes(final int count) throws Exception
    {
        // skip may pass fewer bytes than asked, or none; then one byte is read instead, and the
        // end of the stream throws.
        int left = count;
        while (left > 0)
        {
            final int skipped = (int) GameCanvas.resourceCursor.skip(left);
            if (skipped > 0)
            {
                left -= skipped;
            }
            else
            {
                GameCanvas.resourceCursor.readByte();
                left--;
            }
        }
    }

    static boolean openResource(final String name)
    {
        // Reads the header of a packed file: one count byte (two little-endian bytes for
        // /dataIGP), then that many little-endian 4-byte offsets, with the entry data after them.
        // Any open stream is closed first, and false is returned if the file cannot be opened or
        // its header read.
        closeResource();
        try
        {
            // A name starting with a slash is resolved from the root of the application's
            // resources.
            GameCanvas.resourceCursor = new DataInputStream("".getClass().getResourceAsStream(name));
            Thread.yield();
            GameCanvas.resourceCount = GameCanvas.resourceCursor.read();
            if (name.equals("/dataIGP"))
            {
                GameCanvas.resourceCount += GameCanvas.resourceCursor.read() << 8;
            }
            Thread.yield();
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];
            for (int i = 0; i < GameCanvas.resourceCount; ++i)
            {
                GameCanvas.resourceOffsets[i] = GameCanvas.resourceCursor.read() & 0xFF;
                GameCanvas.resourceOffsets[i] |= (GameCanvas.resourceCursor.read() & 0xFF) << 8;
                GameCanvas.resourceOffsets[i] |= (GameCanvas.resourceCursor.read() & 0xFF) << 16;
                GameCanvas.resourceOffsets[i] |= (GameCanvas.resourceCursor.read() & 0xFF) << 24;
            }
            GameCanvas.resourceIndex = 0;
        }
        catch (Exception ex)
        {
            return false;
        }
        GameState.collect();
        return true;
    }

    // Entries can only be read in ascending order from the open stream
    static byte[] readResource(final int index)
    {
        // Offsets are relative to the first one, taken as the stream position after the header.
        // Offsets {0, 100, 250, 400} give three entries; reading entry 1 first skips 100 bytes,
        // reads 150 and moves resourceIndex to 2.
        byte[] data = null;
        if (index >= 0 && index < GameCanvas.resourceCount - 1)
        {
            final int size = GameCanvas.resourceOffsets[index + 1] - GameCanvas.resourceOffsets[index];
            // An empty entry returns null and leaves resourceIndex alone; later skips stay right
            // because they are measured from resourceIndex's own offset.
            if (size == 0)
            {
                return null;
            }
            try
            {
                // Entries behind the stream position return null instead of reopening the file.
                if (index < GameCanvas.resourceIndex)
                {
                    return null;
                }
                // The stream is assumed to sit at the start of entry resourceIndex, so only the
                // gap to the requested entry is skipped.
                final int skip = GameCanvas.resourceOffsets[index] - GameCanvas.resourceOffsets[GameCanvas.resourceIndex];
                if (skip > 0)
                {
                    skipBytes(skip);
                }
                data = new byte[size];
                readFully(data);
                GameCanvas.resourceIndex = index + 1;
            }
            catch (Exception ex) {}
            GameState.collect();
            return data;
        }
        return null;
    }

    static void closeResource()
    {
        // With nothing open the stream is left alone, but the offset table is always cleared, so
        // readResource returns null until the next openResource.
        if (GameCanvas.resourceCursor != null)
        {
            try
            {
                GameCanvas.resourceCursor.close();
                GameCanvas.resourceCursor = null;
                Thread.yield();
            }
            catch (Exception ex) {}
        }
        GameCanvas.resourceOffsets = null;
        GameCanvas.resourceCount = 0;
        GameState.collect();
    }

    static byte[][] decodeMap(final byte[] tiles, final byte[] size, final byte[] packedFlags)
    {
        // Turns row-major tile bytes into a grid indexed [col][row] and unpacks the flags into
        // GameState.mapHeader: bytes 0 and 1 hold width and height, then one 2-bit value per tile
        // in row-major order.
        final byte width = size[0];
        final byte height = size[1];
        // Four tiles per packed byte; when width * height is not a multiple of 4, the last one to
        // three tiles keep flag 0.
        final int packedCount = width * height >> 2;
        GameState.mapHeader = new byte[width * height + 2];
        GameState.mapHeader[0] = width;
        GameState.mapHeader[1] = height;
        final byte[][] grid = new byte[width][height];
        for (int row = 0; row < height; ++row)
        {
            for (int col = 0; col < width; ++col)
            {
                grid[col][row] = tiles[row * width + col];
            }
        }
        // Four 2-bit flags per byte
        for (int k = 0; k < packedCount; ++k)
        {
            // Highest bits first: byte 0b11100100 gives 3, 2, 1, 0. The & 0x3 removes the sign
            // extension of negative bytes.
            GameState.mapHeader[(k << 2) + 2] = (byte)(packedFlags[k] >> 6 & 0x3);
            GameState.mapHeader[(k << 2) + 3] = (byte)(packedFlags[k] >> 4 & 0x3);
            GameState.mapHeader[(k << 2) + 4] = (byte)(packedFlags[k] >> 2 & 0x3);
            GameState.mapHeader[(k << 2) + 5] = (byte)(packedFlags[k] & 0x3);
        }
        return grid;
    }

    private static void createOffscreen(final int width, final int height)
    {
        // Any previous buffer is released first so its memory can be reclaimed before the new
        // image is made.
        if (GameCanvas.offscreenImage != null)
        {
            releaseOffscreen();
        }
        GameCanvas.viewWidth = width;
        GameCanvas.viewHeight = height;
        // -1 makes the next drawMap redraw the whole view.
        GameCanvas.lastX = -1;
        GameCanvas.lastY = -1;
        // Rounds each side up to whole 24 pixel tiles and adds one: 320 gives 14 + 1 = 15 tiles or
        // 360 pixels, and 202 gives 9 + 1 = 10 tiles or 240, so the buffer is larger than the view
        // by at least one tile each way.
        GameCanvas.offscreenImage = Image.createImage((((width % 24 == 0) ? (width / 24) : (width / 24 + 1)) + 1) * 24, (((height % 24 == 0) ? (height / 24) : (height / 24 + 1)) + 1) * 24);
        GameCanvas.offscreenGraphics = GameCanvas.offscreenImage.getGraphics();
    }

    private static void releaseOffscreen()
    {
        GameCanvas.offscreenImage = null;
        GameCanvas.offscreenGraphics = null;
        GameState.collect();
    }

    // Redraws only the strips of the wrapped offscreen buffer that scrolled into view
    static void drawMap(final byte[][] tiles, final byte[] flags, final Sprite sprite, final int mapX, final int mapY)
    {
        int left;
        int top;
        int right;
        int bottom;
        // A small move redraws only what came into view. Moving right from lastX 100 to 110, the
        // first call draws columns 420 to 430 and the second gets left 110, right 420 and zero
        // height, so it draws nothing. Moving down from 50 to 60 instead draws rows 252 to 262
        // across the view.
        if (GameCanvas.lastX >= 0 && absValue(mapX - GameCanvas.lastX) < GameCanvas.viewWidth && absValue(mapY - GameCanvas.lastY) < GameCanvas.viewHeight)
        {
            final int minX = mapX > GameCanvas.lastX ? GameCanvas.lastX : mapX;
            final int minY = mapY > GameCanvas.lastY ? GameCanvas.lastY : mapY;
            final int maxX = mapX + GameCanvas.lastX - minX;
            final int maxY = mapY + GameCanvas.lastY - minY;
            final int stripX = mapX > GameCanvas.lastX ? minX + GameCanvas.viewWidth : minX;
            final int stripRight = stripX + (maxX - minX);
            final int stripTop = mapY > GameCanvas.lastY ? maxY : minY;
            drawMapTiles(tiles, flags, sprite, stripX, stripTop, stripRight, stripTop + GameCanvas.viewHeight, false);
            left = maxX;
            right = minX + GameCanvas.viewWidth;
            top = mapY > GameCanvas.lastY ? minY + GameCanvas.viewHeight : minY;
            bottom = mapY > GameCanvas.lastY ? maxY + GameCanvas.viewHeight : maxY;
        }
        else
        {
            // First draw, or a jump of a full view or more: the whole view is redrawn.
            left = mapX;
            top = mapY;
            right = mapX + GameCanvas.viewWidth;
            bottom = mapY + GameCanvas.viewHeight;
        }
        drawMapTiles(tiles, flags, sprite, left, top, right, bottom, false);
        // The position is remembered so the next call can work out which strips are new.
        GameCanvas.lastX = mapX;
        GameCanvas.lastY = mapY;
    }

    private static void drawMapTiles(final byte[][] tiles, final byte[] flags, final Sprite sprite, final int left, final int top, final int right, final int bottom, final boolean single)
    {
        // Draws every tile touching the pixel rectangle, right and bottom exclusive, into the
        // wrapping buffer. A visible tile is clipped to its 24 pixel cell and gets its terrain
        // frame, overlapping parts of nearby objects, any building on it and a fog edge; a tile
        // hidden by fog gets a plain panel. single is not read.
        if (left != right && top != bottom)
        {
            GameState.statCounters[3]++;
            final int firstCol = left / 24;
            final int firstRow = top / 24;
            // Exclusive edges: right 48 ends at column 1, right 50 at column 2.
            final int lastCol = (right % 24 == 0) ? (right / 24 - 1) : (right / 24);
            final int lastRow = (bottom % 24 == 0) ? (bottom / 24 - 1) : (bottom / 24);
            final int width = GameCanvas.offscreenImage.getWidth();
            final int height = GameCanvas.offscreenImage.getHeight();
            final byte mapWidth = flags[0];
            for (int row = firstRow; row <= lastRow; ++row)
            {
                for (int col = firstCol; col <= lastCol; ++col)
                {
                    final int py = row * 24;
                    final int px = col * 24;
                    if ((GameState.fog != null && GameState.fog[col][row] == 0) || MapTiles.fogMask(col, row) != 15)
                    {
                        GameState.setClip(GameCanvas.offscreenGraphics, px % width, py % height, 24, 24);
                        // The tile's low two flag bits are passed to drawFrame together with the
                        // terrain frame.
                        sprite.drawFrame(GameCanvas.offscreenGraphics, tiles[col][row] & 0xFF, px % width, py % height, flags[row * mapWidth + col + 2] & 0x3, 0, 0);
                        // Looks at the tile itself and six neighbours, leaving out the diagonals
                        // (-1, -1) and (1, 1). Grid values 12000 to 12999 name an object, drawn
                        // from its own origin and cut by the tile clip, so a large object is
                        // rebuilt piece by piece in each cell it covers.
                        for (int dy = -1; dy <= 1; ++dy)
                        {
                            for (int dx = -1; dx <= 1; ++dx)
                            {
                                if ((dx != dy || dx == 0) && col + dx >= 0 && col + dx < GameState.mapWidth && row + dy >= 0 && row + dy < GameState.mapHeight && GameState.tileGrid[col + dx][row + dy] >= 12000 && GameState.tileGrid[col + dx][row + dy] < 13000)
                                {
                                    final int objectId = GameState.tileGrid[col + dx][row + dy] - 12000;
                                    drawObject(GameCanvas.offscreenGraphics, col, row, px % width, py % height, objectId);
                                }
                            }
                        }
                        // Grid values 11000 to 11999 name a building standing on this tile.
                        if (col >= 0 && col < GameState.mapWidth && row >= 0 && row < GameState.mapHeight && GameState.tileGrid[col][row] >= 11000 && GameState.tileGrid[col][row] < 12000)
                        {
                            final int buildingId = GameState.tileGrid[col][row] - 11000;
                            drawBuilding(GameCanvas.offscreenGraphics, col, row, px % width, py % height, buildingId);
                        }
                        // Fog masks other than 0 and 15 get an edge frame over the tile.
                        if ((GameState.fog == null || GameState.fog[col][row] != 0) && MapTiles.fogMask(col, row) != 15 && MapTiles.fogMask(col, row) != 0)
                        {
                            GameState.overlaySprites[0].drawFrame(GameCanvas.offscreenGraphics, MapTiles.fogMask(col, row), px % width, py % height, 0, 0, 0);
                        }
                        // The clip goes back to the whole buffer for the next tile.
                        GameState.setClip(GameCanvas.offscreenGraphics, 0, 0, width, height);
                    }
                    else
                    {
                        GameState.drawPanelBox(GameCanvas.offscreenGraphics, 8806, px % width, py % height, 24, 24);
                    }
                }
            }
        }
    }

    private static void drawObject(final Graphics g, final int col, final int row, final int x, final int y, final int id)
    {
        // Drawn only when decoys[id][5] is 0; columns 3 and 4 pick the sprite and animation, and
        // columns 1 and 2 the origin tile, so the drawing is shifted by whole tiles from the cell
        // being drawn.
        if (GameState.decoys[id][5] == 0)
        {
            GameState.objectSprites[GameState.decoys[id][3]].drawAnimFrame(g, GameState.decoys[id][4], 0, x - (col - GameState.decoys[id][1]) * 24, y - (row - GameState.decoys[id][2]) * 24, 0, 0, 0);
        }
    }

    private static void drawBuilding(final Graphics g, final int col, final int row, final int x, final int y, final int id)
    {
        // Frame 5 when column 3 is set, 4 when column 7 is 2, else 0, all from the sprite of unit
        // type 0. When column 8 is at most 1 and column 3 is set, the animation of unit type
        // buildings[id][3] is drawn over it.
        int frame;
        if (GameState.buildings[id][3] != 0)
        {
            frame = 5;
        }
        else if (GameState.buildings[id][7] == 2)
        {
            frame = 4;
        }
        else
        {
            frame = 0;
        }
        GameState.unitSprites[GameState.unitTypes[0][20]].drawFrame(g, frame, x - (col - GameState.buildings[id][1]) * 24, y - (row - GameState.buildings[id][2]) * 24, 0, 0, 0);
        if (GameState.buildings[id][8] <= 1 && GameState.buildings[id][3] != 0)
        {
            GameState.unitSprites[GameState.unitTypes[GameState.buildings[id][3]][20]].drawAnimFrame(g, GameState.unitTypes[GameState.buildings[id][3]][21], 0, x - (col - GameState.buildings[id][1]) * 24, y - (row - GameState.buildings[id][2]) * 24, 0, 0, 0);
        }
    }

    public static void drawTile(final Sprite sprite, final int anim, final int frame, final int x, final int y)
    {
        // Draws one animation frame at map pixel (x, y) into the wrapping buffer when the tile
        // under it has fog 0; fog must exist here.
        final int width = GameCanvas.offscreenImage.getWidth();
        final int height = GameCanvas.offscreenImage.getHeight();
        GameState.statCounters[4]++;
        if (GameState.fog[x / 24][y / 24] == 0)
        {
            sprite.drawAnimFrame(GameCanvas.offscreenGraphics, anim, frame, x % width, y % height, 0, 0, 0);
        }
    }

    public static void drawTileIfVisible(final byte[][] tiles, final byte[] flags, final Sprite sprite, final int col, final int row)
    {
        // Redraws one tile only when it lies within viewX and viewY plus the number of whole tiles
        // the buffer holds, 15 by 10 with the default sizes.
        if (col >= GameState.viewX && col < GameState.viewX + GameCanvas.offscreenImage.getWidth() / 24 && row >= GameState.viewY && row < GameState.viewY + GameCanvas.offscreenImage.getHeight() / 24)
        {
            final int py = row * 24;
            final int px = col * 24;
            drawMapTiles(tiles, flags, sprite, px, py, px + 24, py + 24, true);
        }
    }

    static void drawScreenRegion(final Graphics g, final int mapX, final int mapY, final int screenX, final int screenY, final boolean whole)
    {
        // Copies the view out of the wrapping buffer in up to four pieces. With a 360 pixel wide
        // buffer, mapX 300 gives offsetX 300, so the first piece is 60 pixels wide and the second,
        // taken from buffer x 0, is 260; rows split the same way. With whole set the buffer is
        // drawn once from the origin instead.
        final int width = GameCanvas.offscreenImage.getWidth();
        final int height = GameCanvas.offscreenImage.getHeight();
        final int offsetX = mapX % width;
        final int offsetY = mapY % height;
        int firstWidth;
        if ((firstWidth = width - offsetX) > GameCanvas.viewWidth)
        {
            firstWidth = GameCanvas.viewWidth;
        }
        final int secondWidth = GameCanvas.viewWidth - firstWidth;
        int firstHeight;
        if ((firstHeight = height - offsetY) > GameCanvas.viewHeight)
        {
            firstHeight = GameCanvas.viewHeight;
        }
        final int secondHeight = GameCanvas.viewHeight - firstHeight;
        if (whole)
        {
            GameState.blitImage(g, GameCanvas.offscreenImage, 0, 0, 0);
        }
        else
        {
            GameState.blitRegion(g, GameCanvas.offscreenImage, screenX, screenY, firstWidth, firstHeight, screenX - offsetX, screenY - offsetY, Graphics.TOP | Graphics.LEFT);
            if (secondWidth > 0)
            {
                GameState.blitRegion(g, GameCanvas.offscreenImage, screenX + firstWidth, screenY, secondWidth, firstHeight, screenX + firstWidth, screenY - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (secondHeight > 0)
            {
                GameState.blitRegion(g, GameCanvas.offscreenImage, screenX, screenY + firstHeight, firstWidth, secondHeight, screenX - offsetX, screenY + firstHeight, Graphics.TOP | Graphics.LEFT);
                if (secondWidth > 0)
                {
                    GameState.blitRegion(g, GameCanvas.offscreenImage, screenX + firstWidth, screenY + firstHeight, secondWidth, secondHeight, screenX + firstWidth, screenY + firstHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The clip is reset to the full 320 by 240 screen afterwards.
        GameState.setClip(g, 0, 0, 320, 240);
    }

    static void persistSettings(final boolean save)
    {
        // Saves or loads one 410 byte record: ten single bytes of settings and progress, then 20
        // by 5 scores as little-endian ints, 10 + 100 * 4 = 410 bytes. Saving overwrites the first
        // record or adds one; loading with no record leaves everything as it was. Errors are
        // swallowed and the store is closed in its own try.
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(GameCanvas.recordStoreName, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save)
            {
                final byte[] data = new byte[410];
                int offset = 0;
                data[offset++] = ((byte)(GameCanvas.soundOn ? 1 : 0));
                data[offset++] = ((byte)(GameCanvas.firstRun ? 1 : 0));
                data[offset++] = ((byte)(GameCanvas.hintsOn ? 1 : 0));
                data[offset++] = GameCanvas.difficulty;
                data[offset++] = (byte)(GameCanvas.optionToggle ? 1 : 0);
                data[offset++] = (byte)GameCanvas.languageIndex;
                data[offset++] = GameState.levelsUnlocked;
                data[offset++] = GameState.stagesUnlocked;
                data[offset++] = GameState.bonus;
                data[offset++] = (byte)GameState.unitCount;
                for (int i = 0; i < 20; ++i)
                {
                    for (int j = 0; j < 5; ++j)
                    {
                        offset = writeInt(data, offset, GameState.scores[i][j]);
                    }
                }
                if (records.hasNextElement())
                {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
            }
            else if (records.hasNextElement())
            {
                final byte[] record = store.getRecord(records.nextRecordId());
                int offset = 0;
                GameCanvas.soundOn = (record[offset++] != 0);
                GameCanvas.firstRun = (record[offset++] != 0);
                GameCanvas.hintsOn = (record[offset++] != 0);
                GameCanvas.difficulty = record[offset++];
                GameCanvas.optionToggle = (record[offset++] != 0);
                GameCanvas.languageIndex = record[offset++];
                GameState.levelsUnlocked = record[offset++];
                // A stored 0 is read as one unlocked level.
                if (GameState.levelsUnlocked == 0)
                {
                    GameState.levelsUnlocked = 1;
                }
                GameState.stagesUnlocked = record[offset++];
                GameState.bonus = record[offset++];
                GameState.unitCount = record[offset++];
                for (int i = 0; i < 20; ++i)
                {
                    for (int j = 0; j < 5; ++j)
                    {
                        GameState.scores[i][j] = readInt(record, offset);
                        offset += 4;
                    }
                }
                // More than one unlocked level makes menu 1 the root menu.
                if (GameState.levelsUnlocked > 1)
                {
                    GameCanvas.defaultScreen = 1;
                }
            }
            records.destroy();
        }
        catch (Exception ex) {}
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        GameState.collect();
    }

    private static void pushScreen()
    {
        // Saves screenId, row and cursor on the stack. Callers follow with setMenu, which sets the
        // cursor for the new row.
        ++GameCanvas.stackTop;
        GameCanvas.savedScreens[GameCanvas.stackTop] = GameCanvas.screenId;
        GameCanvas.savedMenus[GameCanvas.stackTop] = GameCanvas.menuKind;
        GameCanvas.savedCursors[GameCanvas.stackTop] = GameCanvas.menuCursor;
        GameCanvas.menuCursor = 1;
        GameCanvas.frameStartTime = 0L;
    }

    private static void popScreen()
    {
        // Restores the saved screen, row and cursor through setMenu, which also rechecks the
        // music. Leaving menu 2 or 5 starts a 4 frame slide on the menu returned to.
        if (GameCanvas.menuKind == 2)
        {
            GameCanvas.slideStep = -4;
        }
        if (GameCanvas.menuKind == 5)
        {
            GameCanvas.slideStep = 4;
        }
        GameCanvas.screenId = GameCanvas.savedScreens[GameCanvas.stackTop];
        setMenu(GameCanvas.savedMenus[GameCanvas.stackTop], GameCanvas.savedCursors[GameCanvas.stackTop]);
        --GameCanvas.stackTop;
        GameCanvas.frameStartTime = 0L;
    }

    static void setMenu(final byte menu, final byte cursor)
    {
        // Installs a row, counts its items and moves the cursor off hidden ones.
        GameCanvas.menuKind = menu;
        GameCanvas.menuCursor = cursor;
        GameCanvas.menuItems = GameCanvas.menuTable[menu];
        GameCanvas.itemCount = 0;
        GameCanvas.selectableCount = 0;
        for (int i = 2; i <= GameCanvas.menuItems.length - 3; ++i)
        {
            // Items are bytes, so the flag tests only hit negative values: -1 sign-extends to all
            // ones and has both 0x10000 and 0x20000 set, while 0 to 127 has neither. A -1 item
            // therefore counts for nothing and can never be selected.
            if ((GameCanvas.menuItems[i] & 0x20000) == 0x0)
            {
                ++GameCanvas.itemCount;
                if ((GameCanvas.menuItems[i] & 0x10000) == 0x0)
                {
                    ++GameCanvas.selectableCount;
                }
            }
        }
        // When something is selectable, the cursor moves forward past -1 items, wrapping from
        // length - 3 back to 2.
        if (GameCanvas.selectableCount > 0)
        {
            while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 0x30000) != 0x0)
            {
                ++GameCanvas.menuCursor;
                if (GameCanvas.menuCursor > GameCanvas.menuItems.length - 3)
                {
                    GameCanvas.menuCursor = 2;
                }
            }
        }
        // Menus 1 and 12 start music id 1 looping 50 times when nothing plays. Menus 2, 5, and 13
        // when opened for dialog 36 keep the current sound; every other row stops all sounds.
        if (menu == 1 || menu == 12)
        {
            GameCanvas.scrollPos = 2;
            if (currentSoundId() == -1)
            {
                playSoundLoop(1, 50);
            }
        }
        else if (menu != 2 && menu != 5 && (menu != 13 || GameCanvas.dialogSub != 36))
        {
            stopAllSounds();
        }
    }

    static void openMenu(final byte menu)
    {
        // Opening the root row empties the stack first, so the root ends up alone at the bottom.
        if (menu == GameCanvas.defaultScreen)
        {
            GameCanvas.stackTop = -1;
        }
        if (menu == 13)
        {
            GameState.menuTimer = -1;
        }
        // Every menu opens with its first item, index 2, selected.
        pushScreen();
        setMenu(menu, (byte)2);
    }

    public static void handleMenuAction()
    {
        // Filters pendingAction to the known buttons 1 to 11 and 21 to 32; anything else becomes
        // 0.
        int action = 0;
        switch (GameCanvas.pendingAction)
        {
            case 21:
            {
                action = 21;
                break;
            }
            case 32:
            {
                action = 32;
                break;
            }
            case 26:
            {
                action = 26;
                break;
            }
            case 25:
            {
                action = 25;
                break;
            }
            case 24:
            {
                action = 24;
                break;
            }
            case 23:
            {
                action = 23;
                break;
            }
            default:
            {
                if (GameCanvas.pendingAction == 11)
                {
                    action = 11;
                    break;
                }
                if (GameCanvas.pendingAction >= 1 && GameCanvas.pendingAction <= 10)
                {
                    action = GameCanvas.pendingAction;
                    break;
                }
                break;
            }
        }
        // A true result sends the game to screen 9; false clears the button so it is handled only
        // once.
        final boolean handled = UpdateChecker.prepare(action);
        System.out.println("this is update igp");
        if (UpdateChecker.pendingUrl != null)
        {
            try
            {
                // platformRequest runs on a new thread, and the URL is read and cleared inside
                // that thread.
                new Thread()
                {
                    public final void run()
                    {
                        try
                        {
                            final String url = UpdateChecker.pendingUrl;
                            UpdateChecker.pendingUrl = null;
                            GloftRIOE.instance.platformRequest(url);
                        }
                        catch (Throwable t) {}
                    }
                }.start();
            }
            catch (Exception ex) {}
        }
        if (handled)
        {
            GameCanvas.screenId = 9;
        }
        else
        {
            GameCanvas.pendingAction = 0;
        }
    }

    static void handleInput()
    {
        // Screen 13 gets its input from the button code instead of the key masks; screen 0 takes
        // no menu input.
        if (GameCanvas.screenId == 13)
        {
            handleMenuAction();
            return;
        }
        if (GameCanvas.screenId == 0)
        {
            return;
        }
        if (GameCanvas.menuKind == 3)
        {
            // Key sequence that unlocks the option toggles
            if (GameState.sequenceIndex < GameState.sequence.length)
            {
                // Each release of the next expected key advances sequenceIndex; a release of any
                // other key starts over.
                if (GameCanvas.keysReleased > 0)
                {
                    if ((GameCanvas.keysReleased & GameState.sequence[GameState.sequenceIndex]) != 0x0)
                    {
                        ++GameState.sequenceIndex;
                    }
                    else
                    {
                        GameState.sequenceIndex = 0;
                    }
                }
            }
            else if (GameState.sequenceIndex == GameState.sequence.length)
            {
                // After the full sequence, one release of digit 0 to 9 toggles the matching
                // options slot and starts over. Some digits do more: 3 reveals every fog tile and
                // ends false, 6 marks every unit flag, and 8 sets unlocked levels, stages, bonus
                // and units and makes menu 1 the root.
                if ((GameCanvas.keysReleased & 0x1) != 0x0)
                {
                    GameState.options[0] = !GameState.options[0];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x2) != 0x0)
                {
                    GameState.options[1] = !GameState.options[1];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x4) != 0x0)
                {
                    GameState.options[2] = !GameState.options[2];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x8) != 0x0)
                {
                    GameState.options[3] = !GameState.options[3];
                    GameState.sequenceIndex = 0;
                    if (GameState.fog != null)
                    {
                        for (int i = 0; i < GameState.fog.length; ++i)
                        {
                            for (int j = 0; j < GameState.fog[0].length; ++j)
                            {
                                MapTiles.revealTile(i, j);
                            }
                        }
                    }
                    GameState.options[3] = false;
                }
                else if ((GameCanvas.keysReleased & 0x10) != 0x0)
                {
                    GameState.options[4] = !GameState.options[4];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x20) != 0x0)
                {
                    GameState.options[5] = !GameState.options[5];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x40) != 0x0)
                {
                    if (GameState.unitFlags != null)
                    {
                        for (int k = 0; k < GameState.unitFlags.length; ++k)
                        {
                            GameState.unitFlags[k] = 1;
                        }
                    }
                    GameState.options[6] = !GameState.options[6];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x80) != 0x0)
                {
                    GameState.options[7] = !GameState.options[7];
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x100) != 0x0)
                {
                    GameState.options[8] = !GameState.options[8];
                    GameState.levelsUnlocked = 11;
                    GameState.stagesUnlocked = 2;
                    GameState.bonus = 12;
                    GameState.unitCount = 9;
                    GameCanvas.defaultScreen = 1;
                    GameState.sequenceIndex = 0;
                }
                else if ((GameCanvas.keysReleased & 0x200) != 0x0)
                {
                    GameState.options[9] = !GameState.options[9];
                    GameState.sequenceIndex = 0;
                }
            }
        }
        if (GameCanvas.pendingTransition)
        {
            // While a transition is pending, only a release of key 5 or code -5 does anything, and
            // it only ends the transition.
            if ((GameCanvas.keysReleased & 0x4020) != 0x0)
            {
                GameCanvas.pendingTransition = false;
            }
            return;
        }
        if (GameCanvas.selectableCount > 0)
        {
            // Key 2 or code -1 moves the cursor back; key 8 or code -2 moves it forward.
            if ((GameCanvas.keysReleased & 0x404) != 0x0)
            {
                GameCanvas.lastCursor = GameCanvas.menuCursor;
                // Moves scrollIndex back past messages whose column 4 is 3 and requests a redraw
                // at the first other one.
                if (GameState.scrollIndex > 0)
                {
                    for (int l = GameState.scrollIndex - 1; l >= 0; --l)
                    {
                        --GameState.scrollIndex;
                        if (GameState.messages[l][4] != 3)
                        {
                            ScreenHelper.requestRedraw();
                            break;
                        }
                    }
                }
                if (GameCanvas.screenId != 8)
                {
                    do
                    {
                        byte cursor;
                        // Menu 7 wraps from its first item to the last unit row, unitCount + 1,
                        // instead of the row's end.
                        if (GameCanvas.menuKind != 7 || GameCanvas.menuCursor > 2)
                        {
                            cursor = (byte)(GameCanvas.menuCursor - 1);
                        }
                        else
                        {
                            cursor = (byte)(GameState.unitCount + 1);
                        }
                        GameCanvas.menuCursor = cursor;
                        // Menus 2 and 5 wrap to the last unlocked entry: with 3 levels unlocked
                        // the cursor goes to 4, the third level's item; at 10 or more it stops at
                        // 11.
                        if (GameCanvas.menuCursor <= 1)
                        {
                            byte wrapped;
                            if (GameCanvas.menuKind == 2)
                            {
                                if (GameState.levelsUnlocked > 9)
                                {
                                    wrapped = 11;
                                }
                                else
                                {
                                    wrapped = (byte)(GameState.levelsUnlocked + 1);
                                }
                            }
                            else if (GameCanvas.menuKind == 5)
                            {
                                if (GameState.stagesUnlocked > 9)
                                {
                                    wrapped = 11;
                                }
                                else
                                {
                                    wrapped = (byte)(GameState.stagesUnlocked + 1);
                                }
                            }
                            else
                            {
                                wrapped = (byte)(GameCanvas.menuItems.length - 3);
                            }
                            GameCanvas.menuCursor = wrapped;
                        }
                    }
                    while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 0x30000) != 0x0);
                }
            }
            else if ((GameCanvas.keysReleased & 0x900) != 0x0)
            {
                GameCanvas.lastCursor = GameCanvas.menuCursor;
                // Moves scrollIndex forward past messages whose column 4 is 3, requesting a redraw
                // at the first other one.
                if (GameState.scrollDir == 1)
                {
                    for (int l = GameState.scrollIndex + 1; l < GameState.messages.length; ++l)
                    {
                        ++GameState.scrollIndex;
                        if (GameState.messages[l][4] != 3)
                        {
                            ScreenHelper.requestRedraw();
                            break;
                        }
                    }
                }
                // Menu 2 wraps back to 2 after levelsUnlocked + 1 or after 11: with 3 levels
                // unlocked, moving past 4 returns to 2. Menu 5 does the same with stagesUnlocked.
                if (GameCanvas.menuKind == 2)
                {
                    do
                    {
                        ++GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor > GameState.levelsUnlocked + 1 || GameCanvas.menuCursor > 11)
                        {
                            GameCanvas.menuCursor = 2;
                        }
                    }
                    while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 0x30000) != 0x0);
                }
                else if (GameCanvas.menuKind == 5)
                {
                    do
                    {
                        ++GameCanvas.menuCursor;
                        if (GameCanvas.menuCursor > GameState.stagesUnlocked + 1 || GameCanvas.menuCursor > 11)
                        {
                            GameCanvas.menuCursor = 2;
                        }
                    }
                    while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 0x30000) != 0x0);
                }
                else if (GameCanvas.screenId != 8)
                {
                    do
                    {
                        byte cursor;
                        // Menu 7 wraps to 2 after the last unit row.
                        if (GameCanvas.menuKind != 7 || GameCanvas.menuCursor - 1 < GameState.unitCount)
                        {
                            cursor = (byte)(GameCanvas.menuCursor + 1);
                        }
                        else
                        {
                            cursor = 2;
                        }
                        GameCanvas.menuCursor = cursor;
                        if (GameCanvas.menuCursor > GameCanvas.menuItems.length - 3)
                        {
                            GameCanvas.menuCursor = 2;
                        }
                    }
                    while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 0x30000) != 0x0);
                }
            }
        }
        int index;
        // Codes -6 and -7 run the soft key commands in the row's last two bytes unless they are
        // -1; these react to presses, the other keys to releases.
        if ((GameCanvas.keysPressed & 0x8000) != 0x0 && GameCanvas.screenId != 8)
        {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == -1)
            {
                return;
            }
            index = GameCanvas.menuItems.length - 2;
        }
        else if ((GameCanvas.keysPressed & 0x10000) != 0x0 && GameCanvas.screenId != 8)
        {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == -1)
            {
                return;
            }
            index = GameCanvas.menuItems.length - 1;
        }
        else
        {
            // On screen 7, fire runs the item under the cursor and returns to screen 5.
            if (GameCanvas.screenId == 7 && (GameCanvas.keysReleased & 0x4020) != 0x0)
            {
                handleCommand(GameCanvas.menuItems[GameCanvas.menuCursor]);
                GameCanvas.screenId = 5;
                return;
            }
            // On screen 8, fire goes back to returnScreen, while '*' does so only when
            // returnScreen is 2; going back to 6 also asks for screen 1 next and a redraw.
            if (GameCanvas.screenId == 8 && ((GameCanvas.keysReleased & 0x4020) != 0x0 || (GameCanvas.keysPressed & 0x40000) != 0x0))
            {
                if ((GameCanvas.keysReleased & 0x4020) == 0x0 && GameState.returnScreen != 2)
                {
                    return;
                }
                GameCanvas.screenId = GameState.returnScreen;
                if (GameState.returnScreen == 6)
                {
                    GameState.nextScreen = 1;
                    GameState.redraw = true;
                }
                GameState.screenChanged = true;
                return;
            }
            // Fire selects the cursor item when anything is selectable.
            if ((GameCanvas.keysReleased & 0x4020) != 0x0)
            {
                if (GameCanvas.selectableCount <= 0)
                {
                    return;
                }
            }
            else
            {
                // Key 6 or -4 slides from menu 2 to menu 5 when any stage is unlocked; key 4 or -3
                // slides back.
                if ((GameCanvas.keysReleased & 0x2040) != 0x0 && GameCanvas.menuKind == 2)
                {
                    if (GameState.stagesUnlocked > 0)
                    {
                        setMenu((byte)5, (byte)2);
                    }
                    return;
                }
                if ((GameCanvas.keysReleased & 0x1010) != 0x0 && GameCanvas.menuKind == 5)
                {
                    setMenu((byte)2, (byte)2);
                    return;
                }
                // Sideways keys also activate items 61, 17 and 76 in place; other items ignore
                // them.
                if ((GameCanvas.keysReleased & 0x2040) != 0x0 && (GameCanvas.menuItems[GameCanvas.menuCursor] == 61 || GameCanvas.menuItems[GameCanvas.menuCursor] == 17 || GameCanvas.menuItems[GameCanvas.menuCursor] == 76))
                {
                    if (GameCanvas.selectableCount <= 0)
                    {
                        return;
                    }
                }
                else if ((GameCanvas.keysReleased & 0x1010) == 0x0 || (GameCanvas.menuItems[GameCanvas.menuCursor] != 61 && GameCanvas.menuItems[GameCanvas.menuCursor] != 17 && GameCanvas.menuItems[GameCanvas.menuCursor] != 76) || GameCanvas.selectableCount <= 0)
                {
                    return;
                }
            }
            index = GameCanvas.menuCursor;
        }
        handleCommand(GameCanvas.menuItems[index]);
    }

    private static void handleCommand(final int command)
    {
        // A -1 item has this bit set after sign extension, so it does nothing.
        if ((command & 0x10000) != 0x0)
        {
            return;
        }
        // While the level menus are still sliding (scrollX strictly between 0 and maxScroll) or
        // the root menu is sliding, commands are dropped; menu 2 needs 13 drawn frames to go from
        // 125 to 0 at 10 pixels each.
        if (GameCanvas.scrollX < GameCanvas.maxScroll && GameCanvas.scrollX > 0 && (GameCanvas.menuKind == 2 || GameCanvas.menuKind == 5 || GameCanvas.slideStep != 0))
        {
            return;
        }
        final int id = command & 0xFFFF;
        // An empty unit list accepts only command 35.
        if (GameCanvas.menuKind == 7 && GameState.unitCount == 0 && id != 35)
        {
            return;
        }
        // Rows with 1 in byte 0 know the full command set; any other row only handles 34 and 35.
        if (GameCanvas.menuItems[0] == 1)
        {
            switch (id)
            {
                case 4:
                {
                    if (GameCanvas.menuKind == 3)
                    {
                        GameState.menuTimer = -1;
                        openMenu((byte)11);
                        return;
                    }
                    openMenu((byte)6);
                    return;
                }
                case 5:
                {
                    GameState.menuTimer = -1;
                    for (int i = 0; i < GameState.creditRows.length; ++i)
                    {
                        // Measures every credit row without drawing: the extra heights of entries
                        // 2i and 2i + 1 of layer 3 plus 20, with each row starting at x 320.
                        GameState.creditRows[i][2] = drawTextBox(GameCanvas.graphics, GameState.fonts[3], 3, i * 2, 20, 20, 4, false);
                        GameState.creditRows[i][2] += drawTextBox(GameCanvas.graphics, GameState.fonts[0], 3, i * 2 + 1, 20, 20, 4, false) + 20;
                        GameState.creditRows[i][1] = 320;
                    }
                    GameState.creditPos = 0;
                    GameState.creditTick = 0;
                    GameState.creditIndex = 0;
                    GameState.creditStep = 1;
                    GameCanvas.screenId = 14;
                    stopAllSounds();
                    return;
                }
                case 17:
                {
                    GameCanvas.soundOn = !GameCanvas.soundOn;
                    if (!GameCanvas.soundOn)
                    {
                        stopAllSounds();
                        return;
                    }
                    if (GameCanvas.screenId == 5)
                    {
                        playSoundLoop(1, 50);
                        return;
                    }
                    // Turning sound on elsewhere plays sound 13 or 17 as a sample, then spins for
                    // 800 ms inside this call, holding up the frame.
                    playSound((GameState.introTick == 0) ? 13 : 17);
                    final long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 800L) {}
                    return;
                }
                case 18:
                {
                    openMenu((byte)8);
                    return;
                }
                case 24:
                {
                    if (GameCanvas.menuKind == 13)
                    {
                        // Every confirmed dialog except 51 closes first; 51 leaves the dialog on
                        // the stack and moves to screen 3.
                        if (GameCanvas.dialogSub != 51)
                        {
                            popScreen();
                        }
                        switch (GameCanvas.dialogSub)
                        {
                            case 36:
                            {
                                // Restarting progress saves at once, makes menu 12 the root again
                                // and opens the level menu on an empty stack.
                                GameState.worldNo = 1;
                                GameState.levelsUnlocked = 1;
                                GameState.stagesUnlocked = 0;
                                persistSettings(true);
                                GameCanvas.scrollX = GameCanvas.maxScroll >> 1;
                                GameCanvas.defaultScreen = 12;
                                GameCanvas.stackTop = -1;
                                openMenu((byte)2);
                                break;
                            }
                            case 51:
                            {
                                GameCanvas.screenId = 3;
                                return;
                            }
                            case 54:
                            {
                                GameCanvas.screenId = 9;
                                return;
                            }
                            case 55:
                            {
                                GameCanvas.screenId = 9;
                                GameCanvas.skipIntro = true;
                                return;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        return;
                    }
                    // Outside a dialog, 24 turns sound on and 25 turns it off; on screen 5 they
                    // open the root menu behind a transition that waits for fire, elsewhere they
                    // request screen 0.
                    GameCanvas.soundOn = true;
                    if (GameCanvas.screenId == 5)
                    {
                        GameCanvas.pendingTransition = true;
                        openMenu(GameCanvas.defaultScreen);
                        GameState.menuTimer = 0;
                        return;
                    }
                    GameState.nextScreen = 0;
                    GameState.screenChanged = true;
                    return;
                }
                case 25:
                {
                    if (GameCanvas.menuKind == 13)
                    {
                        switch (GameCanvas.dialogSub)
                        {
                            case 36:
                            case 51:
                            case 54:
                            case 55:
                            {
                                GameState.menuTimer = -1;
                                popScreen();
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        return;
                    }
                    GameCanvas.soundOn = false;
                    if (GameCanvas.screenId == 5)
                    {
                        openMenu(GameCanvas.defaultScreen);
                        GameState.menuTimer = 0;
                        GameCanvas.pendingTransition = true;
                        return;
                    }
                    GameState.nextScreen = 0;
                    GameState.screenChanged = true;
                    return;
                }
                case 26:
                {
                    // Each of the ids 26 to 32 stores its own difficulty value: 26 gives 0, 27
                    // gives 5, 28 gives 1, 29 gives 3, 30 gives 4, 31 gives 6 and 32 gives 2.
                    GameCanvas.difficulty = 0;
                    loadMainMenu();
                    // The first run opens menu 0 and later runs the root menu; firstRun is then
                    // cleared and saved.
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 27:
                {
                    GameCanvas.difficulty = 5;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 28:
                {
                    GameCanvas.difficulty = 1;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 29:
                {
                    GameCanvas.difficulty = 3;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 30:
                {
                    GameCanvas.difficulty = 4;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 31:
                {
                    GameCanvas.difficulty = 6;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 32:
                {
                    GameCanvas.difficulty = 2;
                    loadMainMenu();
                    openMenu(GameCanvas.firstRun ? 0 : GameCanvas.defaultScreen);
                    GameCanvas.firstRun = false;
                    persistSettings(true);
                    return;
                }
                case 34:
                {
                    // Command 34 runs the item under the cursor, so a soft key holding 34 acts
                    // like fire.
                    handleCommand(GameCanvas.menuItems[GameCanvas.menuCursor]);
                    return;
                }
                case 35:
                {
                    // Back from menu 3 returns to the game on screen 2 with a two-frame key lock.
                    if (GameCanvas.menuKind == 3)
                    {
                        GameState.menuTimer = -1;
                        GameCanvas.screenId = 2;
                        GameState.screenChanged = true;
                        GameState.nextScreen = 0;
                        resetKeys(2);
                        return;
                    }
                    // Rows other than 2 and 5 are left by the popScreen at the end, saving first
                    // when leaving menu 11 or 6; the level rows instead reopen the root menu.
                    if (GameCanvas.menuKind != 2 && GameCanvas.menuKind != 5)
                    {
                        if (GameCanvas.menuKind == 11 || GameCanvas.menuKind == 6)
                        {
                            persistSettings(true);
                        }
                        GameState.menuTimer = -1;
                        break;
                    }
                    GameState.menuTimer = -1;
                    openMenu(GameCanvas.defaultScreen);
                    return;
                }
                case 36:
                {
                    // From menu 1 the restart asks for confirmation first; from other rows it
                    // resets progress at once.
                    if (GameCanvas.menuKind == 1)
                    {
                        GameCanvas.dialogCode = 103;
                        GameCanvas.dialogSub = 36;
                        openMenu((byte)13);
                        // openMenu placed the cursor on item 2, entry 24; index 3 preselects 25 in
                        // row 13.
                        GameCanvas.menuCursor = 3;
                        return;
                    }
                    GameState.worldNo = 1;
                    GameState.levelsUnlocked = 1;
                    GameState.stagesUnlocked = 0;
                    GameCanvas.scrollX = GameCanvas.maxScroll >> 1;
                    openMenu((byte)2);
                    return;
                }
                case 37:
                {
                    GameCanvas.scrollX = GameCanvas.maxScroll >> 1;
                    openMenu((byte)2);
                    return;
                }
                case 40:
                {
                    GameState.nextScreen = 0;
                    GameCanvas.screenId = 2;
                    GameState.screenChanged = true;
                    resetKeys(2);
                    return;
                }
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                {
                    if (GameCanvas.menuKind == 2)
                    {
                        // Items 41 to 50 pick a world: id 43 gives world 3 from menu 2 and world
                        // 13 from menu 5.
                        GameState.worldNo = (byte)(id - 41 + 1);
                        ScreenHelper.setupLevel();
                        GameCanvas.screenId = 1;
                        return;
                    }
                    GameState.worldNo = (byte)(10 + (id - 41 + 1));
                    ScreenHelper.setupLevel();
                    GameCanvas.screenId = 1;
                    return;
                }
                case 51:
                {
                    if (GameCanvas.menuKind == 3)
                    {
                        GameState.menuTimer = -1;
                        openMenu((byte)13);
                        GameCanvas.dialogCode = 104;
                        GameCanvas.dialogSub = 51;
                        GameCanvas.menuCursor = 3;
                        return;
                    }
                    openMenu((byte)13);
                    GameCanvas.dialogCode = 105;
                    GameCanvas.dialogSub = 51;
                    GameCanvas.menuCursor = 3;
                    return;
                }
                case 52:
                {
                    GameState.nextScreen = 0;
                    // returnScreen is not overwritten when the messages are already showing.
                    if (GameCanvas.screenId != 8)
                    {
                        GameState.returnScreen = GameCanvas.screenId;
                    }
                    MapTiles.layoutMessages();
                    GameCanvas.screenId = 8;
                    GameState.redraw = true;
                    return;
                }
                case 54:
                case 82:
                {
                    if (GameCanvas.menuKind == 3)
                    {
                        GameState.menuTimer = -1;
                        openMenu((byte)13);
                        GameCanvas.dialogCode = 104;
                        GameCanvas.dialogSub = 54;
                        GameCanvas.menuCursor = 3;
                        return;
                    }
                    GameCanvas.screenId = 9;
                    return;
                }
                case 55:
                {
                    GameState.menuTimer = -1;
                    openMenu((byte)13);
                    GameCanvas.dialogCode = 104;
                    GameCanvas.dialogSub = 55;
                    GameCanvas.menuCursor = 3;
                    return;
                }
                case 61:
                {
                    GameCanvas.optionToggle = !GameCanvas.optionToggle;
                    return;
                }
                case 64:
                {
                    GameState.menuTimer = -1;
                    openMenu((byte)7);
                    return;
                }
                case 65:
                {
                    if (GameState.unitCount > 0)
                    {
                        GameState.screenChanged = true;
                        GameState.galleryEntry = 0;
                        GameState.menuTimer = 0;
                        GameCanvas.screenId = 12;
                        return;
                    }
                    return;
                }
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                {
                    GameState.screenChanged = true;
                    // Items 66 to 73 give galleryEntry 1 to 8. Item 65 gives 0, and only when
                    // units exist.
                    GameState.galleryEntry = id - 65;
                    GameState.menuTimer = 0;
                    GameCanvas.screenId = 12;
                    return;
                }
                case 75:
                {
                    stopAllSounds();
                    // Choosing this entry ends the blinking marker for good and saves that.
                    if (GameCanvas.hintsOn)
                    {
                        GameCanvas.hintsOn = false;
                        persistSettings(true);
                    }
                    GameCanvas.screenId = 13;
                    UpdateChecker.open("");
                    return;
                }
                case 76:
                {
                    // Cycles 0, 1, 2, 0; the label shows 77, 78 or 79.
                    GameCanvas.languageIndex = (GameCanvas.languageIndex + 1) % 3;
                    return;
                }
                case 80:
                case 81:
                {
                    GameState.pendingLoad = 1;
                    GameState.tick();
                    GameState.nextScreen = 0;
                    return;
                }
                default:
                {
                    // Any id not handled above leads to screen 7.
                    GameCanvas.screenId = 7;
                    return;
                }
            }
        }
        else
        {
            switch (id)
            {
                case 34:
                {
                    handleCommand(GameCanvas.menuItems[GameCanvas.menuCursor]);
                    return;
                }
                case 35:
                {
                    break;
                }
                default:
                {
                    return;
                }
            }
        }
        // Reached only through break: command 35 in rows other than 2, 3 and 5, or in a row whose
        // byte 0 is not 1.
        popScreen();
    }

    static void drawMenu(final Sprite font, final Graphics g)
    {
        // Draws the root and level menus each frame and advances their slide animations as it
        // goes.
        final int fontHeight = font.heights[0] & 0xFF;
        final int spacing = font.getLineHeight() + 4;
        // (length - 4) item heights plus (length - 3) gaps: length 6, font height 10 and spacing
        // 14 give 20 + 42 = 62, and boxTop = (240 - 62) >> 1 = 89.
        final int boxHeight = (GameCanvas.menuItems.length - 4) * fontHeight + spacing * (GameCanvas.menuItems.length - 3);
        final int boxTop = 240 - boxHeight >> 1;
        if (GameCanvas.pendingTransition)
        {
            ScreenHelper.drawTransition();
            return;
        }
        // Menu 2 slides scrollX down to 0 and menu 5 up to maxScroll, 10 pixels per frame and
        // clamped at the ends; the root menu follows slideStep around the midpoint, 125 + 4 * 11 =
        // 169 at the start of a slide.
        if (GameCanvas.menuKind == 2)
        {
            if (GameCanvas.scrollX > 0)
            {
                GameCanvas.scrollX -= 10;
            }
            if (GameCanvas.scrollX < 0)
            {
                GameCanvas.scrollX = 0;
            }
        }
        else if (GameCanvas.menuKind == 5)
        {
            if (GameCanvas.scrollX < GameCanvas.maxScroll)
            {
                GameCanvas.scrollX += 10;
            }
            if (GameCanvas.scrollX > GameCanvas.maxScroll)
            {
                GameCanvas.scrollX = GameCanvas.maxScroll;
            }
        }
        else if (GameCanvas.menuKind == GameCanvas.defaultScreen)
        {
            GameCanvas.scrollX = (GameCanvas.maxScroll >> 1) + GameCanvas.slideStep * GameCanvas.slideWidth;
        }
        final Sprite background = GameState.menuSprites[3];
        GameState.drawPanelBox(g, 0, 0, 0, 320, 240);
        background.drawFrame(g, 0, 120, 120, 0, 0, 0);
        if (GameCanvas.menuKind != 2 && GameCanvas.menuKind != 5)
        {
            GameState.menuSprites[2].drawFrame(GameCanvas.graphics, 0, 160, 60, 0, 0, 0);
        }
        // A titled row shows a header frame and its title for the level menus; an untitled row
        // gets a filled box behind the items.
        if (GameCanvas.menuItems[1] > -1)
        {
            if (GameCanvas.menuKind == 2)
            {
                GameState.menuSprites[0].drawFrame(g, 7, 160, 14, 0, 0, 0);
                drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 160, 6, 17, true);
            }
            else if (GameCanvas.menuKind == 5)
            {
                GameState.menuSprites[0].drawFrame(g, 8, 160, 14, 0, 0, 0);
                drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 160, 6, 17, true);
            }
        }
        else
        {
            g.drawRect(64, boxTop - 1, 191, boxHeight + 1);
            g.setColor(68);
            g.fillRect(65, boxTop, 190, boxHeight);
        }
        if (GameCanvas.menuKind == 2 || GameCanvas.menuKind == 5)
        {
            drawText(g, GameState.fonts, GameState.fonts[0], 1, 37, 0, 113, 220, 74, 24, 0, 17);
        }
        if (GameCanvas.menuKind == 2)
        {
            if (GameState.stagesUnlocked > 0)
            {
                GameState.menuSprites[4].drawAnimFrame(g, 0, GameState.menuTimer % GameState.menuSprites[4].frameCounts[0], 305, 4, 0, 0, 0);
            }
        }
        else if (GameCanvas.menuKind == 5)
        {
            GameState.menuSprites[4].drawAnimFrame(g, 1, GameState.menuTimer % GameState.menuSprites[4].frameCounts[0], 15, 4, 0, 0, 0);
        }
        // Items start one gap below the box top.
        int y = boxTop + spacing;
        font.setPalette(0);
        final int direction = GameCanvas.menuCursor - GameCanvas.lastCursor;
        byte unlocked;
        // unlocked is capped at 10, and end = unlocked + 4 limits the rows drawn: with 3 levels
        // unlocked, items 2 to 4.
        if ((unlocked = GameState.levelsUnlocked) > 10)
        {
            unlocked = 10;
        }
        int end = unlocked + 4;
        if (GameCanvas.menuKind != 5 && GameCanvas.menuKind != 2)
        {
            GameCanvas.scrollBottom = 0;
            GameCanvas.scrollTop = 0;
            end = GameCanvas.menuItems.length;
        }
        else
        {
            if (unlocked > 10)
            {
                if (direction > 0)
                {
                    if (GameCanvas.menuCursor - 2 == 10 + GameCanvas.scrollTop)
                    {
                        ++GameCanvas.scrollTop;
                        --GameCanvas.scrollBottom;
                    }
                    else if (GameCanvas.menuCursor - 1 == unlocked)
                    {
                        GameCanvas.scrollBottom = 0;
                        GameCanvas.scrollTop = unlocked - 10;
                    }
                }
                else if (GameCanvas.menuCursor - 1 == unlocked - 10 - GameCanvas.scrollBottom)
                {
                    --GameCanvas.scrollTop;
                    ++GameCanvas.scrollBottom;
                }
                else if (GameCanvas.menuCursor == 2)
                {
                    GameCanvas.scrollBottom = unlocked - 10;
                    GameCanvas.scrollTop = 0;
                }
            }
        }
        // scrollPos follows the cursor one step at a time, jumping to the ends when the cursor is
        // on the first or last item.
        if (GameCanvas.menuKind == 1 || GameCanvas.menuKind == 12)
        {
            if (GameCanvas.menuCursor == GameCanvas.menuItems.length - 3)
            {
                GameCanvas.scrollPos = GameCanvas.menuItems.length - 2;
            }
            else if (GameCanvas.menuCursor == 2)
            {
                GameCanvas.scrollPos = 2;
            }
            else if (GameCanvas.menuCursor < GameCanvas.scrollPos)
            {
                --GameCanvas.scrollPos;
            }
            else if (GameCanvas.menuCursor > GameCanvas.scrollPos - 1)
            {
                ++GameCanvas.scrollPos;
            }
            // Wraps past either end.
            if (GameCanvas.scrollPos < 2)
            {
                GameCanvas.scrollPos = GameCanvas.menuItems.length - 2;
            }
            else if (GameCanvas.scrollPos > GameCanvas.menuItems.length - 2)
            {
                GameCanvas.scrollPos = 2;
            }
        }
        // Iterates the visible items; scrollTop and scrollBottom narrow the range for long lists.
        for (int i = 2 + GameCanvas.scrollTop; i < end - 2 - GameCanvas.scrollBottom; ++i)
        {
            if (i == GameCanvas.menuCursor)
            {
                g.setColor(12281344);
                // The selected level is drawn highlighted with its description, entry 83 + i - 2,
                // below it (83 for the first level); the stage list uses entries from 93 on.
                if (GameCanvas.menuKind == 2)
                {
                    GameState.menuSprites[0].drawFrame(g, 3, 198 + GameCanvas.scrollX + 60, y, 0, 0, 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 188 + GameCanvas.scrollX + 60, y + 2, 17, true);
                    y += fontHeight + spacing;
                    drawTextBox(g, font, GameCanvas.menuItems[0], 83 + i - 2, 188 + GameCanvas.scrollX + 60, y, 17, true);
                    ++y;
                }
                else if (GameCanvas.menuKind == 5)
                {
                    GameState.menuSprites[0].drawFrame(g, 1, 38 + GameCanvas.scrollX - 30 - 200, y, 0, 0, 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 58 + GameCanvas.scrollX - 30 - 200, y + 2, 17, true);
                    y += fontHeight + spacing;
                    drawTextBox(g, font, GameCanvas.menuItems[0], 83 + i + 10 - 2, 58 + GameCanvas.scrollX - 30 - 200, y, 17, true);
                    ++y;
                }
                else if (GameCanvas.slideStep != 0)
                {
                    // The sound item shows 59 when sound is on and 60 when it is off.
                    final byte label = GameCanvas.menuItems[i] == 17 ? (GameCanvas.soundOn ? (byte)59 : (byte)60) : GameCanvas.menuItems[i];
                    GameState.menuSprites[0].drawFrame(g, 4, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 0, 0, 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 17, true);
                }
                else
                {
                    final byte label = GameCanvas.menuItems[i] == 17 ? (GameCanvas.soundOn ? (byte)59 : (byte)60) : GameCanvas.menuItems[i];
                    GameState.menuSprites[0].drawFrame(g, 5, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 0, 0, 0);
                    font.setPalette(label == 75 ? 1 : 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 17, true);
                    // Blinking marker next to entry 75
                    if (label == 75 && GameCanvas.hintsOn && GameState.menuTimer % 4 < 2)
                    {
                        GameState.menuSprites[0].drawFrame(g, 6, 88 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50 - 4, 0, 0, 0);
                    }
                }
            }
            else if (GameCanvas.menuKind == 2)
            {
                // Only unlocked levels and stages are drawn; the others leave their slot empty.
                if (i - 1 <= GameState.levelsUnlocked)
                {
                    GameState.menuSprites[0].drawFrame(g, 2, 198 + GameCanvas.scrollX + 60, y, 0, 0, 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 198 + GameCanvas.scrollX + 60, y + 1, 17, true);
                }
            }
            else if (GameCanvas.menuKind == 5)
            {
                if (i - 1 <= GameState.stagesUnlocked)
                {
                    GameState.menuSprites[0].drawFrame(g, 0, 8 + GameCanvas.scrollX - 200, y, 0, 0, 0);
                    drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 12 + GameCanvas.scrollX - 200, y + 1, 17, true);
                }
            }
            else if (GameCanvas.menuKind == GameCanvas.defaultScreen)
            {
                // Root menu items other than -1 are drawn, and any extra text height pushes later
                // items down.
                final byte label = GameCanvas.menuItems[i] == 17 ? (GameCanvas.soundOn ? (byte)59 : (byte)60) : GameCanvas.menuItems[i];
                if (GameCanvas.menuItems[i] != -1)
                {
                    GameState.menuSprites[0].drawFrame(g, 4, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 0, 0, 0);
                    font.setPalette(label == 75 ? 1 : 0);
                    y += drawTextBox(g, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50, 17, true);
                    if (label == 75 && GameCanvas.hintsOn && GameState.menuTimer % 4 < 2)
                    {
                        GameState.menuSprites[0].drawFrame(g, 6, 88 + GameCanvas.slideStep * GameCanvas.slideWidth + GameCanvas.scrollX, y + 50 - 4, 0, 0, 0);
                    }
                }
            }
            // Hidden items leave no gap.
            if (GameCanvas.menuItems[i] != -1)
            {
                y += fontHeight + spacing + 2;
            }
        }
        // Soft key icons: frame 148 for command 34 and 149 for 35, drawn at x 308 for the right
        // key and x 1 for the left.
        if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1)
        {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34)
            {
                GameState.uiSheet.drawFrame(g, 148, 308, 238, 0, 0, 0);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35)
            {
                GameState.uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
            }
        }
        if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1)
        {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34)
            {
                GameState.uiSheet.drawFrame(g, 148, 1, 238, 0, 0, 0);
            }
            else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35)
            {
                GameState.uiSheet.drawFrame(g, 149, 1, 238, 0, 0, 0);
            }
        }
        // Moves slideStep one step toward 0 per frame, ending the slide after 4 frames.
        if (GameCanvas.slideStep > 0)
        {
            --GameCanvas.slideStep;
        }
        else if (GameCanvas.slideStep < 0)
        {
            ++GameCanvas.slideStep;
        }
    }

    static void drawMenuPanel(final Sprite font, final Graphics g)
    {
        // Draws the list panels for every other menu row, including the confirmation dialog and
        // the unit list, with a scrolling window of at most 7 rows.
        final int fontHeight = font.heights[0] & 0xFF;
        int spacing;
        if (GameCanvas.menuItems[1] == -1)
        {
            if (GameCanvas.menuKind == 7)
            {
                spacing = font.getLineHeight() + 5;
            }
            else
            {
                spacing = font.getLineHeight() + 4;
            }
        }
        else
        {
            spacing = font.getLineHeight() + 4;
        }
        // The unit list shows unitCount rows; overflow counts rows past 7. With 9 units count is
        // 13 and overflow is 13 - 4 - 7 = 2.
        int count = GameCanvas.menuItems.length;
        if (GameCanvas.menuKind == 7)
        {
            count = GameState.unitCount + 4;
        }
        int overflow;
        if ((overflow = count - 4 - 7) < 0)
        {
            overflow = 0;
        }
        // Same item-plus-gap sum as drawMenu, over the visible rows only: 7 rows with font height
        // 10 and spacing 14 give 70 + 112 = 182, so top = (240 - 182) >> 1 = 29.
        int panelHeight = (count - overflow - 4) * fontHeight + spacing * (count - overflow - 3);
        // Items 61 and 76 add their extra text height to the panel.
        for (int i = 2; i < GameCanvas.menuItems.length - 2; ++i)
        {
            if (GameCanvas.menuItems[i] == 61 || GameCanvas.menuItems[i] == 76)
            {
                panelHeight += drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 160, 0, 17, false);
            }
        }
        if (GameCanvas.menuKind != 9 && GameCanvas.menuKind != 10)
        {
            if (GameCanvas.menuKind == 13)
            {
                // The dialog text is laid out first so its first page's height can size the panel.
                layoutText(GameState.fonts, GameState.dialogSprite, 1, GameCanvas.dialogCode, 0, 300, 60, 0);
                panelHeight += GameCanvas.pageHeights[0] + 20;
            }
        }
        else
        {
            // Menus 9 and 10 reserve 23 pixels for their heading.
            panelHeight += 23;
        }
        int top = 240 - panelHeight >> 1;
        int offset = 0;
        if (GameCanvas.menuKind == 3)
        {
            top += 20;
            offset = 20;
        }
        else if (GameCanvas.menuKind == 7)
        {
            if (GameState.mapCache != null)
            {
                top += 20;
                offset = 0;
            }
            else
            {
                top += 20;
            }
        }
        g.setColor(0);
        // A titled row clears the screen and draws its title 22 pixels above the panel, with its
        // soft key icons.
        if (GameCanvas.menuItems[1] > -1)
        {
            if (GameCanvas.menuItems[1] == 17)
            {
                spacing = font.getLineHeight() + 7;
            }
            else
            {
                spacing = font.getLineHeight() + 3;
            }
            GameState.setClip(g, 0, 0, 320, 240);
            GameState.drawPanelBox(g, 0, 0, 0, 320, 240);
            drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 160, (240 - panelHeight >> 1) - 22, 17, true);
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1)
            {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34)
                {
                    GameState.uiSheet.drawFrame(g, 148, 308, 238, 0, 0, 0);
                }
                else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35)
                {
                    GameState.uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
                }
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1)
            {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34)
                {
                    GameState.uiSheet.drawFrame(g, 148, 1, 238, 0, 0, 0);
                }
                else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35)
                {
                    GameState.uiSheet.drawFrame(g, 149, 1, 238, 0, 0, 0);
                }
            }
        }
        else
        {
            if (GameCanvas.menuKind != 9 && GameCanvas.menuKind != 10)
            {
                if (GameCanvas.menuKind == 13)
                {
                    // During the first ticks of the dialog the map cache is released and the map
                    // sprite drawn as its backdrop.
                    if (GameState.menuTimer <= 2)
                    {
                        if (GameState.mapCache != null)
                        {
                            GameState.releaseMapCache();
                        }
                        GameState.setClip(g, 0, 0, 320, 240);
                        GameState.mapSprite.drawFrame(g, 0, 160, 120, 0, 0, 0);
                    }
                    g.setColor(0);
                    g.fillRect(0, top - 1, 320, panelHeight + 2);
                    GameState.dialogSprite.drawFrame(g, 19, 160, top - 5, 0, 0, 0);
                    GameState.dialogSprite.drawFrame(g, 9, 160, top + panelHeight - 1, 0, 0, 0);
                    GameState.uiSheet.drawFrame(g, 148, 1, 238, 0, 0, 0);
                    drawText(g, GameState.fonts, GameState.dialogSprite, 1, GameCanvas.dialogCode, 0, 10, top + 10, 300, 60, 0, 1);
                    // Items start below the dialog text.
                    top += GameCanvas.pageHeights[0] + 20;
                }
                else
                {
                    GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                    if (GameState.menuTimer <= 2)
                    {
                        if (GameState.mapCache != null)
                        {
                            GameState.releaseMapCache();
                        }
                        GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                        if (GameCanvas.screenId == 6)
                        {
                            GameState.mapSprite.drawFrame(g, 0, 160, 120, 0, 0, 0);
                        }
                    }
                    // The unit list gets a taller box than the other panels, and a different
                    // heading.
                    if (GameCanvas.menuKind == 7)
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 65 + offset, 320, 159);
                        GameCanvas.graphics.fillRect(129, 43 + offset, 62, 13);
                        drawText(GameCanvas.graphics, GameState.fonts, GameState.dialogSprite, 1, 64, 0, 129, 47 + offset, 61, 21, 0, 1);
                        GameState.dialogSprite.drawFrame(GameCanvas.graphics, 8, 160, 65 + offset, 0, 0, 0);
                        GameState.dialogSprite.drawFrame(GameCanvas.graphics, 9, 160, 224 + offset, 0, 0, 0);
                    }
                    else
                    {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(129, 43 + offset, 62, 13);
                        GameCanvas.graphics.fillRect(0, 65 + offset, 320, 107);
                        drawText(GameCanvas.graphics, GameState.fonts, GameState.dialogSprite, 1, 19, 0, 129, 47 + offset, 61, 21, 0, 1);
                        GameState.dialogSprite.drawFrame(GameCanvas.graphics, 8, 160, 65 + offset, 0, 0, 0);
                        GameState.dialogSprite.drawFrame(GameCanvas.graphics, 9, 160, 172 + offset, 0, 0, 0);
                    }
                }
            }
            else
            {
                // For the first ticks of menus 9 and 10 the level is released, reloaded and its
                // map cache rebuilt; the heading is entry 10 or 11 of layer 2 in font 3.
                if (GameState.menuTimer <= 5)
                {
                    GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                    GameState.releaseMapCache();
                    GameState.screenChanged = true;
                    GameState.loadLevel();
                    GameState.initLevel();
                    GameState.restoreMapCache(true);
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, top - 5, 320, panelHeight + 10);
                GameState.dialogSprite.drawFrame(GameCanvas.graphics, 19, 160, top - 5, 0, 0, 0);
                GameState.dialogSprite.drawFrame(GameCanvas.graphics, 9, 160, top + panelHeight + 7, 0, 0, 0);
                if (GameCanvas.menuKind == 9)
                {
                    drawText(GameCanvas.graphics, GameState.fonts, GameState.dialogSprite, 2, 10, 3, 0, top + 4, 320, 20, 0, 1);
                }
                else
                {
                    drawText(GameCanvas.graphics, GameState.fonts, GameState.dialogSprite, 2, 11, 3, 0, top + 4, 320, 20, 0, 1);
                }
                top += 23;
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1)
            {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34)
                {
                    GameState.uiSheet.drawFrame(g, 148, 308, 238, 0, 0, 0);
                }
                else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35)
                {
                    GameState.uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
                }
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1)
            {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34)
                {
                    // The left soft key icon is hidden on an empty unit list, matching
                    // handleCommand refusing everything there but 35.
                    if (GameCanvas.menuKind != 7 || GameState.unitCount > 0)
                    {
                        GameState.uiSheet.drawFrame(g, 148, 1, 238, 0, 0, 0);
                    }
                }
                else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35)
                {
                    GameState.uiSheet.drawFrame(g, 149, 1, 238, 0, 0, 0);
                }
            }
        }
        // The shared font's line height is raised by 2 only while the list is drawn and restored
        // below; both changes must stay paired.
        int fontLineHeight = font.getLineHeight();
        fontLineHeight += 2;
        font.setLineHeight(fontLineHeight);
        int y = top + spacing;
        font.setPalette(0);
        final int direction = GameCanvas.menuCursor - GameCanvas.lastCursor;
        // Window example with count 13: on the first item scrollTop is 0 and scrollBottom 2,
        // showing items 2 to 8; moving down to 9 gives 1 and 1 (items 3 to 9); wrapping to the
        // last item, 10, gives 2 and 0 (items 4 to 10).
        if (overflow != 0)
        {
            if (direction > 0)
            {
                if (GameCanvas.menuCursor - 2 == GameCanvas.scrollTop + 7)
                {
                    ++GameCanvas.scrollTop;
                    --GameCanvas.scrollBottom;
                }
                else if (GameCanvas.menuCursor - 1 == count - 4)
                {
                    GameCanvas.scrollBottom = 0;
                    GameCanvas.scrollTop = count - 4 - 7;
                }
            }
            else if (GameCanvas.menuCursor - 1 == count - 4 - 7 - GameCanvas.scrollBottom)
            {
                --GameCanvas.scrollTop;
                ++GameCanvas.scrollBottom;
            }
            else if (GameCanvas.menuCursor == 2)
            {
                GameCanvas.scrollBottom = count - 4 - 7;
                GameCanvas.scrollTop = 0;
            }
            // Scroll arrows: fixed positions for ordinary lists, positions relative to the first
            // row for a unit list of more than 7.
            if (GameCanvas.menuKind != 7)
            {
                GameState.uiSheet.drawFrame(GameCanvas.graphics, 0, 154, 50, 0, 0, 0);
                GameState.uiSheet.drawFrame(GameCanvas.graphics, 2, 154, 173, 0, 0, 0);
            }
            if (GameCanvas.menuKind == 7 && GameState.unitCount > 7)
            {
                GameState.uiSheet.drawFrame(GameCanvas.graphics, 0, 155, y - 20, 0, 0, 0);
                GameState.uiSheet.drawFrame(GameCanvas.graphics, 2, 155, y + 98, 0, 0, 0);
            }
        }
        else
        {
            GameCanvas.scrollBottom = 0;
            GameCanvas.scrollTop = 0;
        }
        for (int i = 2 + GameCanvas.scrollTop; i < count - 2 - GameCanvas.scrollBottom; ++i)
        {
            // Rows of the unit list beyond unitCount are skipped.
            if (GameCanvas.menuKind != 7 || i - 2 < GameState.unitCount)
            {
                if (i == GameCanvas.menuCursor)
                {
                    // Highlight bar behind the selected entry
                    final int textHeight = drawTextBox(g, font, GameCanvas.menuItems[0], GameCanvas.menuItems[GameCanvas.menuCursor], 160, y, 17, false);
                    // The bar is placed using the selected item's measured extra height, so it
                    // also fits labels that span lines.
                    final int barTop = y - (fontHeight >> 1) + textHeight;
                    final int barBottom = y + textHeight + (fontHeight >> 1);
                    g.setColor(4663787);
                    g.fillRect(13, barTop, 295, 12);
                    g.setColor(16641600);
                    g.drawLine(13, barTop - 1, 307, barTop - 1);
                    g.drawLine(13, barBottom + 6 + 1, 307, barBottom + 6 + 1);
                    GameState.menuSprites[4].drawFrame(g, 4, 160, barTop + 6, 0, 0, 0);
                }
                // Toggle items show their state: 17 as 59 or 60 by soundOn, 61 as 62 or 63 by
                // optionToggle, and 76 as 77, 78 or 79 by languageIndex.
                final byte label = GameCanvas.menuItems[i] == 17 ? (GameCanvas.soundOn ? (byte)59 : (byte)60)
                        : GameCanvas.menuItems[i] == 61 ? (GameCanvas.optionToggle ? (byte)62 : (byte)63)
                        : GameCanvas.menuItems[i] == 76 ? (GameCanvas.languageIndex == 0 ? (byte)77 : GameCanvas.languageIndex == 1 ? (byte)78 : (byte)79)
                        : GameCanvas.menuItems[i];
                y += fontHeight + spacing + drawTextBox(g, font, GameCanvas.menuItems[0], label, 160, y, 17, true);
            }
        }
        fontLineHeight -= 2;
        font.setLineHeight(fontLineHeight);
        // An empty unit list shows entry 165 of layer 2 instead of rows.
        if (GameCanvas.menuKind == 7 && GameState.unitCount == 0)
        {
            drawText(g, GameState.fonts, font, 2, 165, 0, 10, 100, 300, 50, 0, 17);
        }
        // Titled rows get frames above and below the list.
        if (GameCanvas.menuItems[1] > -1)
        {
            GameState.dialogSprite.drawFrame(g, 6, 160, (240 - panelHeight >> 1) - 2, 0, 0, 0);
            GameState.dialogSprite.drawFrame(g, 9, 160, y, 0, 0, 0);
        }
    }

    static void drawSplash(final Sprite sprite)
    {
        // Draws into the offscreen buffer, not onto the screen: a blank panel and entry 33 of
        // layer 1 centered in a 150 by 100 box at (85, 60).
        GameState.drawPanelBox(GameCanvas.offscreenGraphics, 0, 0, 0, 320, 240);
        drawText(GameCanvas.offscreenGraphics, GameState.fonts, sprite, 1, 33, 0, 85, 60, 150, 100, 0, 17);
    }
}
