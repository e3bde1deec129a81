/*
 * Keeps the whole game in static fields and runs each screen's frame logic. The constructor loads
 * the fonts and the loading title from /dd0 and reads the saved settings; update then dispatches
 * on GameCanvas.screenId. Loading goes in steps: loadScene reads the menu sheets, the text layers
 * and the battle sheets with their type tables. Screen 1 reads a level with loadLevel and
 * initLevel, and screen 2 runs updateBattle, which takes input, runs simulate and draws. Map
 * occupants are stored in tileGrid as codes: 0 for an empty tile, 11000 + building row, 12000 +
 * decoy row and 13000 + unit row. tileX, tileY, damage, removeOccupant and the targeting code all
 * decode these same ranges.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state, and each screen's per-frame logic: GameCanvas.paint calls update once a frame.
 */
final class GameState
{
    // Front end
    static Sprite[] fonts;
    static Sprite uiSheet;
    static Sprite dialogSprite;
    static Sprite mapSprite;
    /**
     * Five slots; loadScene fills index 4 from /dd1 entry 3.
     */
    static Sprite[] menuSprites = new Sprite[5];
    static byte[] titleText;
    static Object splash;
    static int menuTimer;
    static byte nextScreen;
    static boolean screenChanged;
    static boolean redraw;
    static byte returnScreen;
    static byte pendingLoad;
    static int introTick;
    static boolean paused;
    static boolean pauseBattle;
    /**
     * One row per credit pair. Column 1 is the row's horizontal offset in pixels and column 2 its
     * height, which centres it vertically. Loading step 2 sizes it to half the entries of text
     * layer 3, because each row uses two texts.
     */
    static int[][] creditRows = new int[0][3];
    static int creditPos;
    static int creditTick;
    static int creditIndex;
    /**
     * updateCredits moves a row in while this is 1 and holds it while it is 2; any other value
     * slides the row out.
     */
    static int creditStep;
    static int galleryEntry;
    static int scrollIndex;
    static byte scrollDir;
    // The key sequence (up, up, down, down, left, right, left, right) that unlocks the options.
    static int[] sequence = { 0x404, 0x404, 0x900, 0x900, 0x1010, 0x2040, 0x1010, 0x2040 };
    static int sequenceIndex;
    /**
     * Ten flags, one for each option that the key sequence unlocks.
     */
    static boolean[] options = new boolean[10];
    static byte[] unitFlags = new byte[10];
    // Progress, kept in the record store
    static byte levelsUnlocked = 1;
    static byte stagesUnlocked;
    static byte bonus;
    static int unitCount;
    static int[][] scores = new int[20][5];
    /**
     * The level to load; loadLevel opens pack /dd(20 + worldNo), so level 1 reads /dd21.
     */
    static byte worldNo = 1;

    // Battle art
    static Sprite iconSheet;
    static Sprite numberSheet;
    static Sprite classIcons;
    static Sprite[] unitSprites;
    static Sprite[] effectSprites;
    static Sprite[] overlaySprites;
    static Sprite[] objectSprites;
    static Image mapCache;
    static Sprite tileSet;
    static byte[][] mapTiles;
    /**
     * The sound id that updateBattle loops on entry, taken from column 5 of the level's params
     * row.
     */
    static int music;
    static short[][] actions;
    // Battle: shots in flight (active, x, y in map pixels, target code, source code, type,
    // damage), one-off animations (frames left, sheet, anim, x, y, frame) and floating numbers
    // (frames left, x, y, value, type).
    static short[][] shots = new short[24][7];
    static short[][] animations = new short[8][6];
    static int[][] floatingTexts = new int[8][5];
    /**
     * Counts simulate calls. turnCount advances once every framesPerSecond of these frames, and
     * effect and shot animations use it as their frame number.
     */
    static int battleFrame;
    static int messageTimer;
    /**
     * Counts the frames a direction key has been held; battleInput uses it for key repeat and
     * resets it to 0 when no direction key is down.
     */
    static int keyHeld;
    static byte[] mapHeader;

    // Type tables
    static short[][] unitTypes;
    /**
     * Column 1 is the skill's kind, which updateSkillEffects switches on; column 7 is the damage
     * it deals.
     */
    static short[][] skillTypes;
    /**
     * Column 9 is an item's price. Columns 7 and 8 are the building types that must both exist
     * before the item can be bought.
     */
    static short[][] itemTypes;
    /**
     * A byte copy of table 19, one row per hero id. Column 7 is the HP gained per level, and
     * column 9 + 2i is the level at which skill i unlocks.
     */
    static byte[][] unitSkills;
    static int[] levelThresholds;

    // Level state
    static int mapWidth;
    static int mapHeight;
    /**
     * One occupant code per tile, indexed [x][y]; 0 means the tile is free, and recruit and
     * addUnit rely on that.
     */
    static short[][] tileGrid;
    /**
     * reveal changes only cells holding 1 or 3. drawBattle shows other sides' units only on cells
     * holding 0 or 2.
     */
    static byte[][] fog;
    /**
     * 64 rows of 31 shorts. Column 0 is above 0 while the unit lives; 1 and 2 are its tile, 3 its
     * type, 4 its side, 5 its HP and 6 its facing. Column 7 is 2 while it shoots, 8 its target
     * code, 9 its skill target, 10 and 11 are per-frame countdowns, 12 and 13 are pixel slide
     * offsets, 14 is its hero slot or -1, 17 and 18 the tile it walks to (-1 when none), and 22
     * its objective.
     */
    static short[][] units;
    /**
     * Ten shorts per building. Column 0 marks it live, 1 and 2 hold its tile, 3 its type, 4 its
     * side, 5 its health and 6 its objective (negative for none). Column 8 holds the capture
     * progress.
     */
    static short[][] buildings;
    /**
     * Level objects as occupants. Column 1 and 2 hold the tile, 3 the object byte, 10 the side,
     * which is always 3 here, and 11 the health. loadLevel adds eight spare rows beyond the
     * objects it places.
     */
    static short[][] decoys;
    static short[][] triggers;
    /**
     * Seven bytes per message. Column 4 is 3 while the message is hidden, and column 5 is its text
     * number in layer 7.
     */
    static byte[][] messages;
    static short[][] effects;
    static short[][] skillEffects;
    static short[][] popups;
    /**
     * Ten hero slots; a hero id is side * 5 + i. Column 0 is the hero's unit row, -1 if never
     * placed or -2 if fallen. Column 1 is the skill charge needed, 2 the charge so far, 3 the
     * level and 4 the experience. Columns 6 to 9 are skill ids, and column 10 is set to the last
     * threshold index.
     */
    static int[][] playerSlots;
    /**
     * Three markers. Column 0 is -1 when the row is free, columns 1 and 2 hold the marker's tile,
     * and column 3 counts the frames left.
     */
    static int[][] reserveMarkers;
    static byte[][] occupancy;
    /**
     * Indexed by side & 7; killUnit adds one here each time a unit of that side falls.
     */
    static byte[] objectiveCounts;
    /**
     * The number of live units and buildings that count toward each objective number.
     */
    static byte[] objectiveAlive;
    static byte[] researched;
    static byte[] slotFilled;
    static byte[] readyFlags;
    static byte[] hintSequence;
    static int hintIndex;
    static Pathfinder pathfinder;
    static int[] statCounters = new int[6];
    /**
     * The map pixel shown at the top-left of the battle view; moveCursor keeps it inside the map.
     */
    static int cameraX;
    static int cameraY;
    static int cursorX;
    static int cursorY;
    static int centerX;
    static int centerY;
    static int viewX;
    static int viewY;
    static byte pendingScroll;
    static int funds;
    static int scoreA;
    static int scoreB;
    /**
     * Starts at 1 in initLevel and goes up once per framesPerSecond frames of simulate.
     */
    static int turnCount;
    static int elapsedTicks;
    static byte timerRunning;
    static int triggerClock;
    static byte triggerFired;
    static boolean skipWait;
    /**
     * The side the player commands. Side 3 belongs to nobody, and drawBattle colours side 0 blue
     * and any other side red.
     */
    static byte playerSide;
    /**
     * Stage 2 runs the tutorial, which gates confirmBattleMenu and sets hintSequence.
     */
    static byte stage;
    static byte blockAi;
    static int targetX;
    static int targetY;
    /**
     * The skill a hero is about to aim, or -1 for none; battleInput sends the hero at the cursor
     * while it is 0 or more.
     */
    static int pendingSkill = -1;
    static byte skillArmed;
    static byte actionsLeft;
    static boolean mapDirty;
    static boolean moneyDirty;
    static byte popupMetric;
    static byte popupStyle;
    static int dialogHeight;
    static byte dialogCount;
    static int dialogStartY;
    static int dialogY;
    /**
     * The first message index that the battle's message window draws from.
     */
    static int dialogSplit;
    static byte dialogVisible;

    // Battle menus (MapTiles.drawBattleMenu)
    static byte menuKind;
    static byte menuMode;
    static byte canConfirm;
    static int animFrame;
    /**
     * Index 0 is the highlighted slot within the row, and index 1 is the row, from 0 to 2.
     */
    static byte[] selection = new byte[2];
    static byte[] rowOneState = new byte[4];
    static byte[] rowTwoState = new byte[4];
    static byte[] rowThreeState = new byte[3];
    static int selectedBuilding;
    static int activeUnit;
    static int selectedSlot = -1;
    static int panelIndex;
    /**
     * The character id each menu slot shows. Hero and roster menus set it to side * 5 + i.
     */
    static byte[][] slotCharacters = new byte[4][1];
    /**
     * For the production menu, row 0 holds each option's price and row 1 its max HP.
     */
    static int[][] slotStats = new int[2][4];
    static byte leftCount;
    static byte rightCount;

    /**
     * Must run before anything draws text, because it fills fonts and titleText.
     */
    GameState()
    {
        // The fonts and the loading title come first: the first loading step draws with them.
        GameCanvas.openResource("/dd0");
        fonts = new Sprite[4];
        for (int i = 0; i < 4; ++i)
        {
            fonts[i] = loadSprite(i);
        }
        final byte[] title = GameCanvas.readResource(4);
        GameCanvas.closeResource();
        // The title is entry 4 cut at its first 0 byte; the loop expects that byte to be present.
        int length = 0;
        while (title[length] != 0)
        {
            ++length;
        }
        titleText = new byte[length];
        System.arraycopy(title, 0, titleText, 0, length);
        // Settings and progress are read before the menus open, so a saved game makes menu 1
        // the default.
        GameCanvas.persistSettings(false);
    }

    // Reads entry i of the open pack into a built sprite.
    static Sprite loadSprite(final int i)
    {
        // Must be called while a pack is open. rawData is dropped once the frames are built, so
        // the entry's bytes can be collected.
        final Sprite sprite = new Sprite();
        sprite.load(GameCanvas.readResource(i), 0);
        sprite.buildFrames(0, 0, -1, -1);
        sprite.rawData = null;
        return sprite;
    }

    /**
     * Called once a frame. Screens missing from the switch do nothing here.
     */
    void update()
    {
        final Graphics g = GameCanvas.graphics;
        switch (GameCanvas.screenId)
        {
            case 11:
                // Loading screen 11 clears the display and lets updateFrame run the next loading
                // step.
                drawPanelBox(g, 0, 0, 0, 320, 240);
                GameCanvas.lineCount = 0;
                GameCanvas.updateFrame();
                break;
            case 5:
            case 6:
            case 7:
                ++menuTimer;
                GameCanvas.handleInput();
                // handleInput may switch screens, so the menus are drawn only if the screen is
                // still a menu screen.
                if (GameCanvas.screenId == 5 || GameCanvas.screenId == 6 || GameCanvas.screenId == 7)
                {
                    drawMenus(g);
                }
                break;
            case 13:
                GameCanvas.handleInput();
                break;
            case 14:
                updateCredits(g);
                break;
            case 12:
                updateGallery(g);
                break;
            case 1:
                updateLevelLoading(g);
                break;
            case 2:
                updateBattle(g);
                break;
            case 8:
                updateMessageLog(g);
                break;
            case 9:
                // Leaves a battle or the promotion screen: what the battle held is released and
                // loading starts again, ending in the menus (or in screen 1 with skipIntro).
                releaseLevel();
                GameCanvas.releaseSoundGroup(0);
                nextScreen = 0;
                // Setting stepCount to 0 makes loading start again from its first step.
                GameCanvas.stepCount = 0;
                GameCanvas.screenId = 11;
                break;
            case 3:
                // Settings and progress are saved before the run flags stop the game loop.
                GameCanvas.persistSettings(true);
                GameCanvas.quitting = true;
                GameCanvas.running = false;
                break;
            default:
                break;
        }
    }

    // Strip menus (the default menu and the world lists) have their own layout; the rest are
    // panels.
    static void drawMenus(final Graphics g)
    {
        final byte kind = GameCanvas.menuKind;
        // Back from the message log (nextScreen 1 on screen 6), the panel's backdrop is drawn again.
        if (nextScreen == 1 && GameCanvas.screenId == 6)
        {
            nextScreen = 0;
            menuTimer = 0;
        }
        setClip(g, 0, 0, 320, 240);
        // The default menu and menus 2 and 5 use the strip layout.
        if (kind == GameCanvas.defaultScreen || kind == 2 || kind == 5)
        {
            GameCanvas.drawMenu(fonts[1], g);
        }
        else
        {
            GameCanvas.drawMenuPanel(fonts[1], g);
        }
    }

    // Credits: each row slides in from the right edge (x 320) to the centre, waits, and slides
    // out to the left; after the last row, or on any key, the main menu comes back.
    static void updateCredits(final Graphics g)
    {
        drawPanelBox(g, 0, 0, 0, 320, 240);
        // The screen also leaves once creditIndex passes the last row, so an empty creditRows
        // returns at once.
        if (creditIndex >= creditRows.length || GameCanvas.keysReleased != 0)
        {
            GameCanvas.screenId = 5;
            GameCanvas.openMenu(GameCanvas.defaultScreen);
            return;
        }
        final int[] row = creditRows[creditIndex];
        if (creditStep == 1)
        {
            // A row moves 20 px a frame: starting from 320 it reaches the centre in 16 frames. It
            // then waits 29 frames, because the test is tick > 28, and needs another 16 frames to
            // reach -320.
            row[1] -= 20;
            if (row[1] <= 0)
            {
                row[1] = 0;
                creditStep = 2;
                creditTick = 0;
            }
        }
        else if (creditStep == 2)
        {
            if (++creditTick > 28)
            {
                creditStep = 3;
            }
        }
        else
        {
            row[1] -= 20;
            if (row[1] <= -320)
            {
                ++creditIndex;
                creditStep = 1;
            }
        }
        creditPos = row[1];
        // Centres the pair around y 120. For example, a height of 60 gives a top of 90.
        final int top = 120 - row[2] / 2;
        // Text creditIndex * 2 of layer 3 is the heading in the large font, and the next text is
        // the body, drawn 20 px below the heading's returned height.
        final int height = GameCanvas.drawTextBox(g, fonts[3], 3, creditIndex * 2, 160 + creditPos, top, 17, true);
        GameCanvas.drawTextBox(g, fonts[0], 3, creditIndex * 2 + 1, 160 + creditPos, top + height + 20, 17, true);
    }

    // Gallery entry galleryEntry: its name and its portrait; fire or either soft key goes
    // back to menu 7 on the screen it was opened from.
    static void updateGallery(final Graphics g)
    {
        drawPanelBox(g, 0, 0, 0, 320, 240);
        // Entry names are texts 65 onward of layer 1, and portraits are frames 5 onward of the
        // number sheet.
        GameCanvas.drawTextBox(g, fonts[3], 1, 65 + galleryEntry, 160, 30, 17, true);
        if (numberSheet != null)
        {
            numberSheet.drawFrame(g, 5 + galleryEntry, 148, 100, 0, 0, 0);
        }
        uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
        // 0x4020 is fire; 0x18000 covers both soft keys, since the battle code uses 0x8000 as left
        // and 0x10000 as right.
        if ((GameCanvas.keysReleased & 0x4020) != 0 || (GameCanvas.keysPressed & 0x18000) != 0)
        {
            // Returns to the screen saved on top of GameCanvas's screen stack.
            GameCanvas.screenId = GameCanvas.savedScreens[GameCanvas.stackTop];
            menuTimer = -1;
            GameCanvas.resetKeys(2);
        }
    }

    static void tick()
    {
        // 80 and 81 reloaded the level while their dialog opened; the battle starts again.
        if (pendingLoad == 1)
        {
            pendingLoad = 0;
            GameCanvas.screenId = 2;
            screenChanged = true;
        }
    }

    static void collect()
    {
        System.gc();
    }

    // Loading steps 2 and 3: 1 = the menu sheets (/dd1), 2 = the text layers (/t0), 3 = the
    // battle sheets and type tables (/dd3).
    static void loadScene(final int n)
    {
        if (n == 1)
        {
            // The uiSheet check means /dd1 is read once, however often step 1 runs.
            if (uiSheet == null)
            {
                GameCanvas.openResource("/dd1");
                uiSheet = loadSprite(0);
                dialogSprite = loadSprite(1);
                mapSprite = loadSprite(2);
                menuSprites[4] = loadSprite(3);
                GameCanvas.closeResource();
            }
        }
        else if (n == 2)
        {
            GameCanvas.loadMainMenu();
            creditRows = new int[GameCanvas.textIndex[3].length / 2][3];
        }
        else if (n == 3 && tileSet == null)
        {
            GameCanvas.openResource("/dd3");
            iconSheet = loadSprite(0);
            numberSheet = loadSprite(1);
            classIcons = loadSprite(2);
            effectSprites = new Sprite[5];
            effectSprites[4] = loadSprite(3);
            overlaySprites = new Sprite[] { loadSprite(4) };
            tileSet = loadSprite(5);
            unitSprites = new Sprite[3];
            for (int i = 0; i < 3; ++i)
            {
                unitSprites[i] = loadSprite(6 + i);
            }
            objectSprites = new Sprite[7];
            for (int i = 0; i < 7; ++i)
            {
                objectSprites[i] = loadSprite(9 + i);
            }
            unitTypes = readTable(16);
            skillTypes = readTable(17);
            itemTypes = readTable(18);
            final short[][] skills = readTable(19);
            // Sized from row 0, so table 19 must hold at least one row.
            unitSkills = new byte[skills.length][skills[0].length];
            for (int i = 0; i < skills.length; ++i)
            {
                for (int k = 0; k < skills[i].length; ++k)
                {
                    unitSkills[i][k] = (byte) skills[i][k];
                }
            }
            // Only row 0 of table 20 is used: one threshold per level.
            final short[] thresholds = readTable(20)[0];
            levelThresholds = new int[thresholds.length];
            for (int i = 0; i < thresholds.length; ++i)
            {
                levelThresholds[i] = thresholds[i];
            }
            GameCanvas.closeResource();
        }
    }

    // A table entry: LE u16 rows, u16 columns, then the LE s16 values row by row.
    static short[][] readTable(final int entry)
    {
        final byte[] data = GameCanvas.readResource(entry);
        // A null entry (size 0) gives an empty table. word reads unsigned halves, and the cast to
        // short makes values signed: bytes FE FF give 65534, which becomes -2.
        final short[][] table = new short[data == null ? 0 : word(data, 0)][data == null ? 0 : word(data, 2)];
        for (int i = 0, pos = 4; i < table.length; ++i)
        {
            for (int k = 0; k < table[i].length; ++k, pos += 2)
            {
                table[i][k] = (short) word(data, pos);
            }
        }
        return table;
    }

    private static int word(final byte[] data, final int pos)
    {
        // Little-endian: byte pos is the low half. For example, bytes 34 12 give 0x1234.
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    static void pause()
    {
        paused = true;
        // Remembers whether a battle was showing, so that updateBattle opens the pause menu when
        // the battle resumes.
        pauseBattle = GameCanvas.screenId == 2;
        GameCanvas.stopAllSounds();
    }

    static void resume()
    {
        paused = false;
        menuTimer = -1;
        redraw = true;
        GameCanvas.lastX = -1;
        GameCanvas.resetKeys(0);
        // Sound is stopped on pause, so the menu loop (sound 1) starts again for menu kinds 1 and
        // 12.
        if (GameCanvas.screenId == 5 && (GameCanvas.menuKind == 1 || GameCanvas.menuKind == 12))
        {
            GameCanvas.playSoundLoop(1, 50);
        }
    }

    // The battle map cache marks a loaded level; a panel over the battle drops it, and the battle
    // draws everything again when it comes back.
    static void releaseMapCache()
    {
        mapCache = null;
        collect();
    }

    static void releaseLevel()
    {
        mapTiles = null;
        tileGrid = null;
        fog = null;
        releaseMapCache();
    }

    // Screen 1: one step a frame, so the loading notice shows before the level is read.
    static void updateLevelLoading(final Graphics g)
    {
        // nextScreen serves as a phase flag here. The first frame draws the notice and returns,
        // and the next frame does the slow load, so the notice is visible during it.
        if (nextScreen == 0)
        {
            GameCanvas.drawSplash(dialogSprite);
            GameCanvas.drawScreenRegion(g, 0, 0, 0, 0, true);
            nextScreen = 1;
            return;
        }
        loadLevel();
        initLevel();
        nextScreen = 0;
        GameCanvas.screenId = 2;
        screenChanged = true;
        GameCanvas.resetKeys(2);
    }

    // Reads level worldNo from its pack /dd(20 + worldNo): the layout's tiles, fog and objects,
    // then the params, buildings, units, triggers, actions and messages tables and text layer 7.
    static void loadLevel()
    {
        // The entries follow PackGenerator's level command: three grids, tables 3 to 8, then the
        // text layer's data and offset entries 9 and 10.
        GameCanvas.openResource("/dd" + (20 + worldNo));
        final byte[] tiles = GameCanvas.readResource(0);
        final byte[] fogLayer = GameCanvas.readResource(1);
        final byte[] objects = GameCanvas.readResource(2);
        final short[] params = readTable(3)[0];
        final short[][] buildingRows = readTable(4);
        final short[][] unitRows = readTable(5);
        triggers = readTable(6);
        actions = readTable(7);
        final short[][] messageRows = readTable(8);
        GameCanvas.loadTextLayer(7, GameCanvas.readResource(9), GameCanvas.readResource(10));
        GameCanvas.closeResource();
        // The grid's width and height bytes are read as signed bytes, so each must be below 128.
        mapWidth = tiles[0];
        mapHeight = tiles[1];
        // Cells are row-major after the 2-byte header; a cell (x, y) sits at 2 + y * width + x.
        final byte[] cells = new byte[mapWidth * mapHeight];
        System.arraycopy(tiles, 2, cells, 0, cells.length);
        mapTiles = GameCanvas.decodeMap(cells, tiles, new byte[cells.length >> 2]);
        fog = new byte[mapWidth][mapHeight];
        tileGrid = new short[mapWidth][mapHeight];
        int objectCount = 0;
        // Starting at 2 skips the width and height bytes. The count sizes decoys, plus eight spare
        // rows.
        for (int k = 2; k < objects.length; ++k)
        {
            objectCount += objects[k] != 0 ? 1 : 0;
        }
        decoys = new short[objectCount + 8][12];
        objectCount = 0;
        for (int y = 0; y < mapHeight; ++y)
        {
            for (int x = 0; x < mapWidth; ++x)
            {
                // The layer is row-major, but fog is indexed [x][y].
                fog[x][y] = fogLayer[2 + y * mapWidth + x];
                final byte object = objects[2 + y * mapWidth + x];
                if (object != 0)
                {
                    // Level objects are obstacles of nobody's side (3) with no health.
                    final short[] d = decoys[objectCount];
                    d[0] = 99;
                    d[1] = (short) x;
                    d[2] = (short) y;
                    d[3] = object;
                    d[10] = 3;
                    // An object replaces the tile's code; a building or unit placed later on the
                    // same tile overwrites it in tileGrid.
                    tileGrid[x][y] = (short) (12000 + objectCount++);
                }
            }
        }
        // Params row 0 holds funds, side, stage, start tile x, start tile y and music.
        funds = params[0];
        playerSide = (byte) params[1];
        stage = (byte) params[2];
        cursorX = params[3];
        cursorY = params[4];
        music = params[5];
        objectiveAlive = new byte[8];
        objectiveCounts = new byte[8];
        buildings = new short[buildingRows.length][10];
        for (int i = 0; i < buildingRows.length; ++i)
        {
            final short[] b = buildingRows[i];
            final short[] e = buildings[i];
            e[0] = 1;
            // Row columns: 0 type, 1 side, 2 and 3 the tile, and 4 the objective. The health comes
            // from the type's column 1.
            e[1] = b[2];
            e[2] = b[3];
            e[3] = b[0];
            e[4] = b[1];
            e[5] = unitTypes[b[0]][1];
            e[6] = b[4];
            // Outposts (type 0) start at their owner's end: 1000 for side 0, -1000 for side 1 and
            // 0 for side 3. For example, a side 1 outpost starts at -1000. Every other building
            // starts at 0.
            e[8] = (short) (b[0] != 0 || b[1] == 3 ? 0 : b[1] == 0 ? 1000 : -1000);
            tileGrid[e[1]][e[2]] = (short) (11000 + i);
            countObjective(b[4]);
        }
        // Hero slots are rebuilt for each level with no unit placed and a charge target of 100.
        playerSlots = new int[10][11];
        for (int i = 0; i < 10; ++i)
        {
            playerSlots[i][0] = -1;
            playerSlots[i][1] = 100;
            playerSlots[i][10] = levelThresholds.length - 1;
        }
        // Columns 25, 27 and 29 start at -1; addUnit clears only columns 0 to 24, so these keep
        // their values when a row is reused.
        units = new short[64][31];
        for (int i = 0; i < units.length; ++i)
        {
            units[i][25] = units[i][27] = units[i][29] = -1;
        }
        for (int i = 0; i < unitRows.length; ++i)
        {
            final short[] r = unitRows[i];
            addUnit(r[0], r[1], r[2], r[3], r[4], r[5]);
        }
        messages = new byte[messageRows.length][7];
        for (int i = 0; i < messageRows.length; ++i)
        {
            // Every message starts hidden and is shown later by triggers.
            messages[i][4] = 3;
            messages[i][5] = (byte) messageRows[i][0];
            messages[i][6] = (byte) messageRows[i][1];
        }
        effects = new short[20][9];
        skillEffects = new short[16][6];
        for (int i = 0; i < skillEffects.length; ++i)
        {
            skillEffects[i][0] = -1;
        }
        popups = new short[4][6];
        reserveMarkers = new int[3][4];
        for (int i = 0; i < 3; ++i)
        {
            reserveMarkers[i][0] = -1;
        }
        shots = new short[24][7];
        animations = new short[8][6];
        floatingTexts = new int[8][5];
        researched = new byte[16];
        slotFilled = new byte[8];
        readyFlags = new byte[1];
        hintIndex = 0;
        // Only the tutorial stage gets a hint sequence.
        hintSequence = stage == 2 ? new byte[] { 0 } : null;
        for (int i = 0; i < 4; ++i)
        {
            // The menu slots default to the first four heroes of the player's side.
            slotCharacters[i][0] = (byte) (playerSide * 5 + i);
        }
        // A player still held keeps its sound (loadSound would hold the data without a player).
        GameCanvas.openResource("/dd8");
        // Sounds 2 to 13 take the pack entry of the same number.
        for (int id = 2; id <= 13; ++id)
        {
            if (GameCanvas.players[id] == null)
            {
                GameCanvas.loadSound(id, id);
            }
        }
        GameCanvas.closeResource();
    }

    private static void countObjective(final int objective)
    {
        // A negative objective means the unit or building counts toward none.
        if (objective >= 0)
        {
            ++objectiveAlive[objective];
        }
    }

    // Places a unit in the first free row; a hero (slot >= 0) takes its player slot at level 1.
    static int addUnit(final int type, final int side, final int x, final int y, final int objective, final int slot)
    {
        // A row with column 0 at 0 or below is free. The first free row is taken, and when all 64
        // are in use the method returns -1 without placing anything.
        for (int i = 0; i < units.length; ++i)
        {
            final short[] u = units[i];
            if (u[0] <= 0)
            {
                for (int k = 0; k < 25; ++k)
                {
                    u[k] = 0;
                }
                u[0] = 1;
                u[1] = (short) x;
                u[2] = (short) y;
                u[3] = (short) type;
                u[4] = (short) side;
                u[5] = unitTypes[type][1];
                u[6] = 4;
                u[14] = (short) slot;
                u[15] = -1;
                u[17] = u[18] = -1;
                u[22] = (short) objective;
                // The new unit's code overwrites whatever code the tile held.
                tileGrid[x][y] = (short) (13000 + i);
                MovementHelper.pathCache[i] = null;
                countObjective(objective);
                if (slot >= 0)
                {
                    playerSlots[slot][0] = i;
                    // Level 0, the value after loadLevel resets the slots, is raised to 1.
                    MapTiles.setUnitLevel(slot, Math.max(1, playerSlots[slot][3]));
                }
                return i;
            }
        }
        return -1;
    }

    // Starts the battle state of the loaded level: camera on the start tile, fog lifted around
    // the player's side, counters cleared, the whole map drawn again.
    static void initLevel()
    {
        // The start tile is kept aside while cursorX is parked off-map at -100 for the
        // centerCamera call.
        final int startX = cursorX;
        final int startY = cursorY;
        cursorX = -100;
        MapTiles.centerCamera(startX, startY);
        menuKind = 0;
        activeUnit = -1;
        selectedSlot = -1;
        pendingSkill = -1;
        turnCount = 1;
        elapsedTicks = 0;
        battleFrame = 0;
        timerRunning = 1;
        triggerClock = 0;
        scoreA = 0;
        scoreB = 0;
        messageTimer = 0;
        pathfinder = new Pathfinder();
        for (int i = 0; i < units.length; ++i)
        {
            if (units[i][0] > 0 && units[i][4] == playerSide)
            {
                // Units reveal to their type's sight radius, column 5, and own buildings reveal to
                // radius 3.
                reveal(units[i][1], units[i][2], unitTypes[units[i][3]][5]);
            }
        }
        for (int i = 0; i < buildings.length; ++i)
        {
            if (buildings[i][4] == playerSide)
            {
                reveal(buildings[i][1], buildings[i][2], 3);
            }
        }
        MapTiles.resetOccupancy();
        // A stackTop of -1 empties the saved screen stack.
        GameCanvas.stackTop = -1;
        restoreMapCache(true);
    }

    static void restoreMapCache(final boolean full)
    {
        // The cache is the canvas's offscreen image itself, so a non-null mapCache marks a loaded
        // level. The full argument is not read.
        mapCache = GameCanvas.offscreenImage;
        GameCanvas.lastX = -1;
    }

    // Lifts the fog within radius r of a tile, redrawing the cells whose look changed.
    static void reveal(final int x, final int y, final int r)
    {
        // The area is a square of side 2r + 1: r 2 at (5, 5) covers x and y from 3 to 7, clipped
        // to the map. Each lifted cell's 3x3 block is drawn again, but only once the offscreen
        // image exists.
        for (int cx = x - r; cx <= x + r; ++cx)
        {
            for (int cy = y - r; cy <= y + r; ++cy)
            {
                if (cx >= 0 && cy >= 0 && cx < mapWidth && cy < mapHeight && (fog[cx][cy] == 1 || fog[cx][cy] == 3))
                {
                    MapTiles.revealTile(cx, cy);
                    for (int nx = cx - 1; nx <= cx + 1; ++nx)
                    {
                        for (int ny = cy - 1; ny <= cy + 1; ++ny)
                        {
                            if (nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight && GameCanvas.offscreenImage != null)
                            {
                                GameCanvas.drawTileIfVisible(mapTiles, mapHeader, tileSet, nx, ny);
                            }
                        }
                    }
                }
            }
        }
    }

    // Screen 2: the player's orders, one simulation step, then the battle is drawn.
    static void updateBattle(final Graphics g)
    {
        if (screenChanged)
        {
            // On each entry to the battle, the map cache is restored and the level's music loops
            // again.
            screenChanged = false;
            restoreMapCache(true);
            GameCanvas.playSoundLoop(music, 50);
        }
        // pauseBattle from pause, or the right soft key with no menu open, opens pause menu 3 on
        // screen 6.
        if (pauseBattle || menuKind == 0 && (GameCanvas.keysPressed & 0x10000) != 0)
        {
            pauseBattle = false;
            GameCanvas.screenId = 6;
            menuTimer = -1;
            GameCanvas.openMenu((byte) 3);
            return;
        }
        if ((GameCanvas.keysPressed & 0x40000) != 0)
        {
            // The message log remembers the battle as the screen to return to.
            returnScreen = 2;
            MapTiles.layoutMessages();
            GameCanvas.screenId = 8;
            redraw = true;
            return;
        }
        if (menuKind > 0)
        {
            battleMenuInput();
        }
        else
        {
            battleInput();
        }
        // The simulation runs every frame, even while a battle menu is open.
        simulate();
        // Input may have left screen 2, so nothing is drawn in that case.
        if (GameCanvas.screenId == 2 && menuKind > 0)
        {
            MapTiles.drawBattleMenu();
            ++animFrame;
        }
        else if (GameCanvas.screenId == 2)
        {
            drawBattle(g);
        }
    }

    // The cursor moves a tile per press (and on while held); fire selects an own unit, or sends
    // the selected one to the tile, or against the hostile unit or building there.
    static void battleInput()
    {
        int dx = 0;
        int dy = 0;
        final int keys = GameCanvas.keysDown;
        // 0x3F54 covers all direction keys. The cursor moves on the first held frame, then on
        // frames 6, 8, 10 and so on.
        keyHeld = (keys & 0x3F54) != 0 ? keyHeld + 1 : 0;
        if (keyHeld == 1 || keyHeld > 4 && keyHeld % 2 == 0)
        {
            // 0x2040 is right, 0x1010 left, 0x900 down and 0x404 up, matching the unlock sequence.
            dx = (keys & 0x2040) != 0 ? 1 : (keys & 0x1010) != 0 ? -1 : 0;
            dy = (keys & 0x900) != 0 ? 1 : (keys & 0x404) != 0 ? -1 : 0;
        }
        if (dx != 0 || dy != 0)
        {
            moveCursor(cursorX + dx, cursorY + dy);
        }
        if ((GameCanvas.keysPressed & 0x8000) != 0)
        {
            openBattleMenu();
            return;
        }
        // '#' goes to the next hero, '0' to the headquarters.
        if ((GameCanvas.keysReleased & 0x80000) != 0)
        {
            // selectNextUnit only stops on a live hero of the selected one's group of five.
            boolean heroes = false;
            // Scans the group of five that holds the slot: slot 7 checks slots 5 to 9. The loop
            // does not run when no slot is selected.
            for (int k = selectedSlot / 5 * 5; selectedSlot >= 0 && k < selectedSlot / 5 * 5 + 5; ++k)
            {
                heroes |= playerSlots[k][0] >= 0 && units[playerSlots[k][0]][4] == playerSide;
            }
            selectedSlot = heroes ? selectedSlot : -1;
            MapTiles.selectNextUnit();
            if (selectedSlot >= 0 && playerSlots[selectedSlot][0] >= 0)
            {
                activeUnit = playerSlots[selectedSlot][0];
                moveCursor(units[activeUnit][1], units[activeUnit][2]);
            }
        }
        if ((GameCanvas.keysReleased & 0x1) != 0)
        {
            MapTiles.centerOnHeadquarters();
        }
        if ((GameCanvas.keysReleased & 0x4020) == 0)
        {
            return;
        }
        // Orders go no further unless fire was released this frame.
        final int code = tileGrid[cursorX][cursorY];
        // A chosen target skill: the hero goes for the occupant or tile under the cursor and
        // casts it once within reach (MapTiles.updateUnit).
        if (pendingSkill >= 0 && selectedSlot >= 0 && playerSlots[selectedSlot][0] >= 0)
        {
            final int hero = playerSlots[selectedSlot][0];
            units[hero][9] = (short) code;
            skillArmed = 1;
            MovementHelper.moveTo(hero, cursorX, cursorY);
            return;
        }
        // Selecting an own unit also selects its hero slot, which is -1 for ordinary units.
        if (code >= 13000 && units[code - 13000][4] == playerSide)
        {
            activeUnit = code - 13000;
            selectedSlot = units[activeUnit][14];
        }
        else if (activeUnit >= 0 && units[activeUnit][0] > 0)
        {
            final short[] u = units[activeUnit];
            // An empty tile counts as nobody's (3). Only a hostile occupant becomes the target;
            // anything else is a plain move.
            final int side = code >= 11000 ? ScreenHelper.getFaction(code) : 3;
            u[8] = (short) (side != playerSide && side != 3 ? code : 0);
            u[9] = 0;
            // A unit that was shooting (state 2) is set back to 0 so that it walks.
            if (u[7] == 2)
            {
                u[7] = 0;
            }
            MovementHelper.moveTo(activeUnit, cursorX, cursorY);
        }
    }

    // The camera follows the cursor a tile at a time, with centerCamera's clamps.
    static void moveCursor(final int x, final int y)
    {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
        {
            return;
        }
        // The camera steps one tile when the cursor comes within a tile of the left or top edge,
        // or passes 272 px across or 154 px down.
        final int sx = x * 24 - cameraX;
        final int sy = y * 24 - cameraY;
        cameraX += sx < 24 ? -24 : sx > 272 ? 24 : 0;
        cameraY += sy < 24 ? -24 : sy > 154 ? 24 : 0;
        // The camera is clamped to the map. For example, a 30-tile-wide map allows cameraX from 0
        // to 400. The vertical bound allows 15 px more.
        cameraX = Math.max(0, Math.min(cameraX, mapWidth * 24 - 320));
        cameraY = Math.max(0, Math.min(cameraY, mapHeight * 24 - 240 + 15));
        MapTiles.centerCamera(x, y);
    }

    static void simulate()
    {
        ++battleFrame;
        if (menuKind == 0)
        {
            ++animFrame;
        }
        // Heroes' skill charge refills; reserve markers count down.
        for (int k = 0; k < playerSlots.length; ++k)
        {
            // Charge goes up by one a frame up to its target, so a target of 100 refills in 100
            // frames.
            if (playerSlots[k][2] < playerSlots[k][1])
            {
                ++playerSlots[k][2];
            }
        }
        for (int k = 0; k < 3; ++k)
        {
            // A marker frees its row when its frame count reaches 0.
            if (reserveMarkers[k][0] >= 0 && --reserveMarkers[k][3] <= 0)
            {
                reserveMarkers[k][0] = -1;
            }
        }
        if (battleFrame % GameCanvas.framesPerSecond == 0)
        {
            ++turnCount;
        }
        if (timerRunning != 0)
        {
            ++elapsedTicks;
        }
        for (int i = 0; i < units.length; ++i)
        {
            final short[] u = units[i];
            if (u[0] > 0)
            {
                // updateUnit can kill the unit, so column 0 is checked again before the side
                // update.
                MapTiles.updateUnit(i);
                if (u[0] > 0)
                {
                    MapTiles.updateUnitSide(i);
                }
                if (u[10] > 0)
                {
                    --u[10];
                }
                if (u[11] > 0)
                {
                    --u[11];
                }
            }
        }
        for (int i = 0; i < buildings.length; ++i)
        {
            if (buildings[i][0] > 0)
            {
                MapTiles.updateBuilding(i);
                // Type 0 buildings are the outposts whose progress capture moves.
                if (buildings[i][3] == 0)
                {
                    capture(i);
                }
            }
        }
        updateSkillEffects();
        moveShots();
        MapTiles.updateTriggers();
    }

    // Units next to an outpost push its capture progress toward their side, 40 each a frame
    // (updateBuilding pulls 20 back).
    static void capture(final int i)
    {
        final short[] e = buildings[i];
        // The 3x3 block includes the building's own tile. Two side 0 units beside it add 80 a
        // frame; units of other sides add nothing.
        for (int x = e[1] - 1; x <= e[1] + 1; ++x)
        {
            for (int y = e[2] - 1; y <= e[2] + 1; ++y)
            {
                if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && tileGrid[x][y] >= 13000)
                {
                    final int side = units[tileGrid[x][y] - 13000][4];
                    e[8] += side == 0 ? 40 : side == 1 ? -40 : 0;
                }
            }
        }
    }

    // Shots fly 12 pixels a frame toward their target's tile and hit when they reach it.
    static void moveShots()
    {
        for (int s = 0; s < shots.length; ++s)
        {
            final short[] shot = shots[s];
            if (shot[0] == 0)
            {
                continue;
            }
            // A shot whose target has died is dropped without effect.
            if (ScreenHelper.getHp(shot[3]) <= 0)
            {
                shot[0] = 0;
                continue;
            }
            final int tx = tileX(shot[3]) * 24;
            final int ty = tileY(shot[3]) * 24;
            final int dx = tx - shot[1];
            final int dy = ty - shot[2];
            // A shot hits once it is within 12 px on both axes of the target tile's top-left
            // pixel.
            if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12)
            {
                shot[0] = 0;
                damage(shot[3], shot[6], shot[4]);
                continue;
            }
            // Steps use the longer axis, so that axis moves exactly 12 px. For example, dx 48 and
            // dy 24 move by 12 and 6. The division truncates toward zero.
            final int length = Math.max(Math.abs(dx), Math.abs(dy));
            shot[1] += dx * 12 / length;
            shot[2] += dy * 12 / length;
        }
    }

    static int tileX(final int code)
    {
        // Decodes an occupant code: 13000 and up is a unit, 12000 and up a decoy, and anything
        // else a building.
        return code >= 13000 ? units[code - 13000][1] : code >= 12000 ? decoys[code - 12000][1] : buildings[code - 11000][1];
    }

    static int tileY(final int code)
    {
        return code >= 13000 ? units[code - 13000][2] : code >= 12000 ? decoys[code - 12000][2] : buildings[code - 11000][2];
    }

    // Applies a hit to an encoded occupant: units through adjustHpAt, buildings and decoys
    // through their health; a hero that kills gains experience, and a unit that is hit while idle
    // answers its attacker.
    static void damage(final int code, final int amount, final int source)
    {
        if (code >= 13000)
        {
            final short[] u = units[code - 13000];
            // A unit with no target turns on the shooter if the shooter is an occupant that still
            // lives.
            if (u[8] == 0 && source >= 11000 && ScreenHelper.getHp(source) > 0)
            {
                u[8] = (short) source;
            }
            MapTiles.adjustHpAt(u[1], u[2], -amount);
            // If the hit killed the unit and the shooter is a hero, the hero's slot gains 50
            // experience.
            if (u[0] <= 0 && source >= 13000 && units[source - 13000][14] >= 0)
            {
                final int slot = units[source - 13000][14];
                MapTiles.setUnitExperience(slot, playerSlots[slot][4] + 50);
            }
        }
        else if (code >= 12000)
        {
            final short[] d = decoys[code - 12000];
            // Decoys start with 0 health, so their first hit of a positive amount removes them: 0
            // - 5 is -5.
            if ((d[11] -= amount) <= 0)
            {
                d[0] = 0;
                removeOccupant(d[1], d[2], code);
            }
        }
        else
        {
            final short[] e = buildings[code - 11000];
            if ((e[5] -= amount) <= 0)
            {
                e[0] = 0;
                e[5] = 0;
                removeOccupant(e[1], e[2], code);
                // A building's fall lowers its objective count, and the popup shows 0 for a loss
                // of the player's own building or 2 for a hostile one.
                if (e[6] >= 0)
                {
                    --objectiveAlive[e[6]];
                }
                MapTiles.addPopup(e[4] == playerSide ? 0 : 2, 0);
            }
        }
    }

    static void removeOccupant(final int x, final int y, final int code)
    {
        // The tile is cleared only if it still holds this code, so an occupant that moved onto it
        // is kept.
        if (tileGrid[x][y] == code)
        {
            tileGrid[x][y] = 0;
            GameCanvas.drawTileIfVisible(mapTiles, mapHeader, tileSet, x, y);
        }
    }

    static void drawBattle(final Graphics g)
    {
        viewX = cameraX / 24;
        viewY = cameraY / 24;
        GameCanvas.drawMap(mapTiles, mapHeader, tileSet, cameraX, cameraY);
        // The map takes the view below the 38-px top bar, and sprites are clipped to that area.
        GameCanvas.drawScreenRegion(g, cameraX, cameraY, 0, 38, false);
        setClip(g, 0, 38, 320, 202);
        for (int i = 0; i < buildings.length; ++i)
        {
            final short[] e = buildings[i];
            // Nobody's buildings (side 3) get no marker.
            if (e[0] > 0 && e[4] != 3)
            {
                drawPanelBox(g, e[4] == 0 ? 0x3060FF : 0xE03020, e[1] * 24 - cameraX, e[2] * 24 - cameraY + 38, 6, 6);
            }
        }
        for (int i = 0; i < units.length; ++i)
        {
            final short[] u = units[i];
            // Own units are always drawn; others are drawn only on fog cells 0 and 2.
            if (u[0] > 0 && (u[4] == playerSide || fog[u[1]][u[2]] == 0 || fog[u[1]][u[2]] == 2))
            {
                final int x = u[1] * 24 - cameraX + u[12];
                final int y = u[2] * 24 - cameraY + u[13] + 38;
                // The animation frame advances every 4 frames.
                unitSprites[unitTypes[u[3]][20]].drawAnimFrame(g, unitTypes[u[3]][21], animFrame / 4, x, y, 0, 0, 0);
                // HP bar width is 20 * hp / max HP, so 30 of 60 gives 10 px. max(1) keeps the
                // division from being by zero.
                drawPanelBox(g, u[4] == 0 ? 0x3060FF : 0xE03020, x + 2, y, 20 * u[5] / Math.max(1, MapTiles.getUnitStat(i, 1)), 2);
                if (i == activeUnit)
                {
                    g.setColor(0xFFFF00);
                    g.drawRect(x, y, 23, 23);
                }
                MapTiles.drawUnitEffects(i);
            }
        }
        for (int e = 0; e < effects.length; ++e)
        {
            if (effects[e][0] > 0)
            {
                drawPanelBox(g, 0xFFD000, effects[e][1] * 24 - cameraX + 8, effects[e][2] * 24 - cameraY + 46, 8, 8);
            }
        }
        for (int k = 0; k < 3; ++k)
        {
            if (reserveMarkers[k][0] >= 0)
            {
                effectSprites[4].drawAnimFrame(g, 4, battleFrame, reserveMarkers[k][1] * 24 - cameraX, reserveMarkers[k][2] * 24 - cameraY + 38, 0, 0, 0);
            }
        }
        for (int s = 0; s < shots.length; ++s)
        {
            if (shots[s][0] != 0)
            {
                effectSprites[4].drawAnimFrame(g, shots[s][5], battleFrame, shots[s][1] - cameraX + 5, shots[s][2] - cameraY + 43, 0, 0, 0);
            }
        }
        for (int a = 0; a < animations.length; ++a)
        {
            final short[] anim = animations[a];
            if (anim[0] > 0)
            {
                --anim[0];
                // Animations count down each drawn frame and move on one sprite frame each time.
                effectSprites[anim[1]].drawAnimFrame(g, anim[2], anim[5]++, anim[3] - cameraX, anim[4] - cameraY + 38, 0, 0, 0);
            }
        }
        for (int f = 0; f < floatingTexts.length; ++f)
        {
            final int[] t = floatingTexts[f];
            if (t[0] > 0)
            {
                --t[0];
                // A floating text rises 1 px a frame during its 20 frames.
                t[2] -= 1;
                final String text = t[4] == 0 ? "+" + t[3] : "LEVEL " + playerSlots[t[3]][3];
                fonts[0].drawString(g, text, t[1] - cameraX, t[2] - cameraY + 38, 1);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(cursorX * 24 - cameraX, cursorY * 24 - cameraY + 38, 23, 23);
        setClip(g, 0, 0, 320, 240);
        drawPanelBox(g, 0x101820, 0, 0, 320, 38);
        // The funds go in as argument 0 of the line the HUD text fills.
        GameCanvas.setLineArg(0, funds);
        GameCanvas.drawText(g, fonts, uiSheet, 2, 3, 0, 6, 4, 150, 20, 0, 0);
        MapTiles.drawPopups();
        if (messageTimer > 0)
        {
            --messageTimer;
            drawMessages(g, dialogY, dialogSplit);
        }
        uiSheet.drawFrame(g, 148, 1, 238, 0, 0, 0);
        uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
    }

    // The message window: up to four shown messages from the first one given.
    static void drawMessages(final Graphics g, int y, final int first)
    {
        // Hidden rows (column 4 at 3) are skipped and take no space. Each shown message moves the
        // next one down by 4 px more than its text height, and at least 17 px.
        drawPanelBox(g, 0, 10, y, 300, dialogHeight);
        y += 15;
        for (int m = first, shown = 0; m < messages.length && shown < 4; ++m)
        {
            if (messages[m][4] != 3)
            {
                ++shown;
                GameCanvas.drawText(g, fonts, iconSheet, 7, messages[m][5], 0, 20, y, 280, 50, 0, 1);
                y += Math.max(17, GameCanvas.pageHeights[0] + 4);
            }
        }
    }

    // Screen 8: the level's messages, scrolled with up and down (GameCanvas.handleInput).
    static void updateMessageLog(final Graphics g)
    {
        GameCanvas.handleInput();
        // Leaving the log resets its scroll for the next visit.
        if (GameCanvas.screenId != 8)
        {
            scrollIndex = 0;
            scrollDir = 0;
        }
        // The log is drawn only when redraw is set, not every frame.
        if (GameCanvas.screenId != 8 || !redraw)
        {
            return;
        }
        redraw = false;
        setClip(g, 0, 0, 320, 240);
        drawPanelBox(g, 0, 0, 0, 320, 240);
        GameCanvas.drawTextBox(g, fonts[3], 1, 52, 160, 10, 17, true);
        int shown = 0;
        for (int m = scrollIndex; m < messages.length; ++m)
        {
            shown += messages[m][4] != 3 ? 1 : 0;
        }
        // Scrolling down is offered while more than four shown messages remain from scrollIndex.
        scrollDir = (byte) (shown > 4 ? 1 : 0);
        dialogHeight = 200;
        drawMessages(g, 30, scrollIndex);
    }

    // Graphics helpers
    static void setClip(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setClip(x, y, w, h);
    }

    static void drawPanelBox(final Graphics g, final int color, final int x, final int y, final int w, final int h)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    static void blitRegion(final Graphics g, final Image img, final int clipX, final int clipY, final int clipW, final int clipH, final int drawX, final int drawY, final int anchor)
    {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, drawX, drawY, anchor);
    }

    static void blitImage(final Graphics g, final Image img, final int x, final int y, final int anchor)
    {
        g.drawImage(img, x, y, anchor);
    }

    // Gameplay
    static int distance(final int x1, final int y1, final int x2, final int y2)
    {
        // Chessboard distance: from (0, 0) to (3, 1) is 3, so diagonal neighbours are at distance
        // 1.
        final int dx = Math.abs(x1 - x2);
        final int dy = Math.abs(y1 - y2);
        return dx > dy ? dx : dy;
    }

    // A unit at 0 HP leaves the map: its tile, path and objective go, a hero's slot waits to be
    // revived (-2), and the loss or the kill is shown.
    static void killUnit(final int unitIndex, final int killer)
    {
        final short[] u = units[unitIndex];
        u[0] = 0;
        u[7] = 0;
        // The unit's tile is freed only if it still holds this unit's code.
        removeOccupant(u[1], u[2], 13000 + unitIndex);
        MovementHelper.pathCache[unitIndex] = null;
        if (u[22] >= 0)
        {
            --objectiveAlive[u[22]];
        }
        // The side is masked to 0-7 to stay within the counts array.
        ++objectiveCounts[u[4] & 7];
        if (u[14] >= 0)
        {
            // -2 marks a fallen hero, which the roster menu may revive.
            playerSlots[u[14]][0] = -2;
        }
        if (activeUnit == unitIndex)
        {
            activeUnit = -1;
        }
        MapTiles.addPopup(u[4] == playerSide ? 0 : 2, 0);
        // A fallen hostile leaves a quarter of its price as gold to pick up.
        if (u[4] != playerSide && unitTypes[u[3]][16] > 0)
        {
            // For example, a price of 100 leaves 25.
            MapTiles.addMapEffect(-1, 0, 3, unitTypes[u[3]][16] / 4, 0, u[1], u[2]);
        }
    }

    // A shot from the source's tile toward the target occupant, with the source's damage.
    static void spawnShot(final int fromX, final int fromY, final int targetCode, final int sourceCode, final int type)
    {
        // A target below 11000 (an empty tile) spawns nothing, and a shot is dropped when all 24
        // rows are in use.
        for (int s = 0; s < shots.length && targetCode >= 11000; ++s)
        {
            final short[] shot = shots[s];
            if (shot[0] == 0)
            {
                shot[0] = 1;
                shot[1] = (short) (fromX * 24);
                shot[2] = (short) (fromY * 24);
                shot[3] = (short) targetCode;
                shot[4] = (short) sourceCode;
                shot[5] = (short) type;
                // The damage comes from a unit's stat 3, or from column 3 of a building's type.
                shot[6] = (short) (sourceCode >= 13000 ? MapTiles.getUnitStat(sourceCode - 13000, 3) : unitTypes[buildings[sourceCode - 11000][3]][3]);
                return;
            }
        }
    }

    /**
     * The lifetime is frames * loops drawn frames; the request is dropped when all 8 rows are
     * busy.
     */
    static void spawnAnimation(final int sheet, final int anim, final int px, final int py, final int frames, final int loops)
    {
        for (int a = 0; a < animations.length; ++a)
        {
            if (animations[a][0] <= 0)
            {
                final short[] row = animations[a];
                row[0] = (short) (frames * loops);
                row[1] = (short) sheet;
                row[2] = (short) anim;
                row[3] = (short) px;
                row[4] = (short) py;
                row[5] = 0;
                return;
            }
        }
    }

    // Type 0 rises "+value" from map pixel (x, y); type 1 shows player slot value's new level
    // over its unit.
    static void spawnFloatingText(int x, int y, final int value, final int type)
    {
        // For a level-up, the text starts over the middle of the hero's tile, if the hero is on
        // the map.
        if (type == 1 && playerSlots[value][0] >= 0)
        {
            x = units[playerSlots[value][0]][1] * 24 + 12;
            y = units[playerSlots[value][0]][2] * 24;
        }
        for (int f = 0; f < floatingTexts.length; ++f)
        {
            if (floatingTexts[f][0] <= 0)
            {
                final int[] t = floatingTexts[f];
                // Every floating text lasts 20 frames; the request is dropped when all 8 rows are
                // busy.
                t[0] = 20;
                t[1] = x;
                t[2] = y;
                t[3] = value;
                t[4] = type;
                return;
            }
        }
    }

    // How many live units share unit u's type and side.
    static int countUnits(final int unitIndex)
    {
        int count = 0;
        for (int i = 0; i < units.length; ++i)
        {
            // Column 0 above 0 counts only live rows.
            if (units[i][0] > 0 && units[i][3] == units[unitIndex][3] && units[i][4] == units[unitIndex][4])
            {
                ++count;
            }
        }
        return count;
    }

    // An idle unit's decision: drop a gone target, look for a hostile in sight (not while the
    // player's unit walks to an ordered tile), then shoot when in range or walk toward it.
    static void advanceUnit(final int i)
    {
        final short[] u = units[i];
        // With no path and not shooting, the unit is idle and forgets its destination.
        if (MovementHelper.pathCache[i] == null && u[7] != 2)
        {
            u[7] = 0;
            u[17] = u[18] = -1;
        }
        // A target that died or now belongs to this unit's side, such as a captured outpost, is
        // dropped.
        if (u[8] != 0 && (ScreenHelper.getHp(u[8]) <= 0 || ScreenHelper.getFaction(u[8]) == u[4]))
        {
            u[8] = 0;
        }
        // Hostile units always search. A player's unit searches only when it has no destination
        // tile of its own.
        if (u[8] == 0 && (u[17] < 0 || u[4] != playerSide))
        {
            ScreenHelper.findTarget(u[1], u[2], unitTypes[u[3]][5], 1, u[4], 0, 4);
            if (targetX >= 0)
            {
                u[8] = tileGrid[targetX][targetY];
            }
        }
        if (u[8] == 0)
        {
            return;
        }
        final int tx = tileX(u[8]);
        final int ty = tileY(u[8]);
        // The reach is at least 1, so melee units hit adjacent tiles, diagonals included. Once in
        // reach the unit stops, faces the target, shoots and loads its type's cooldown into column
        // 10.
        if (distance(u[1], u[2], tx, ty) <= Math.max(1, unitTypes[u[3]][19]))
        {
            MovementHelper.stopAt(i, u[1], u[2]);
            u[17] = u[18] = -1;
            u[6] = (short) MapTiles.directionOf(tx - u[1], ty - u[2]);
            u[7] = 2;
            spawnShot(u[1], u[2], u[8], 13000 + i, 1);
            u[10] = unitTypes[u[3]][4];
        }
        else if (MovementHelper.pathCache[i] == null || u[17] != tx || u[18] != ty)
        {
            u[7] = 0;
            MovementHelper.moveTo(i, tx, ty);
        }
    }

    // After a step: the unit slides in from its old tile, faces its way and lifts the fog.
    static void recordMove(final int i, final int oldX, final int oldY)
    {
        final short[] u = units[i];
        // The offset starts one tile back toward the old tile. A step from x 4 to x 5 gives -24.
        u[12] = (short) (24 * (oldX - u[1]));
        u[13] = (short) (24 * (oldY - u[2]));
        u[6] = (short) MapTiles.directionOf(u[1] - oldX, u[2] - oldY);
        if (u[4] == playerSide)
        {
            reveal(u[1], u[2], unitTypes[u[3]][5]);
        }
    }

    // Skill effect rows: a row starts when its counter reaches 0 (a unit target gets the effect,
    // a tile or occupant target the skill's power as damage) and ends after its duration.
    static void updateSkillEffects()
    {
        for (int e = 0; e < skillEffects.length; ++e)
        {
            final short[] effect = skillEffects[e];
            // Column 0 is the skill type, or -1 for a free row. Column 1 is the duration, 2 the
            // frame counter, 3 the caster's unit row, 4 the target (a unit row, a tile x or an
            // occupant code) and 5 the tile y.
            if (effect[0] < 0)
            {
                continue;
            }
            // Only the first frame acts. Kinds 0 to 3 affect a live unit, kind 4 damages a tile
            // and kind 5 damages an occupant as if the caster had hit it.
            if (effect[2] == 0)
            {
                final int kind = skillTypes[effect[0]][1];
                if (kind <= 3 && units[effect[4]][0] > 0)
                {
                    MapTiles.applySkillEffect(e);
                }
                else if (kind == 4)
                {
                    MapTiles.adjustHpAt(effect[4], effect[5], -skillTypes[effect[0]][7]);
                }
                else if (kind == 5 && ScreenHelper.getHp(effect[4]) > 0)
                {
                    damage(effect[4], skillTypes[effect[0]][7], 13000 + effect[3]);
                }
            }
            // A duration of 1 or less ends the row in the same frame it acts.
            if (++effect[2] >= effect[1])
            {
                MapTiles.clearSkillEffect(e);
            }
        }
    }

    // The left soft key opens the battle menu for what is under the cursor: recruiting at the
    // headquarters (1), a production building (2), a hero (3), another unit (4), the academy's
    // info (7), and elsewhere the hero roster (5).
    static void openBattleMenu()
    {
        final int code = tileGrid[cursorX][cursorY];
        byte kind = 5;
        if (code >= 13000 && units[code - 13000][4] == playerSide)
        {
            activeUnit = code - 13000;
            selectedSlot = units[activeUnit][14];
            kind = selectedSlot >= 0 ? (byte) 3 : (byte) 4;
        }
        else if (code >= 11000 && code < 12000 && buildings[code - 11000][4] == playerSide)
        {
            selectedBuilding = code - 11000;
            final int type = buildings[selectedBuilding][3];
            // An own building that matches none of these gives kind 0, which opens no menu.
            kind = type == 16 || type == 46 ? (byte) 1 : type == 20 ? (byte) 7 : productionType(type, 0) > 0 ? (byte) 2 : (byte) 0;
        }
        if (kind == 5)
        {
            // The roster recruits at the player's headquarters, or at nothing (-1) if there is
            // none.
            selectedBuilding = headquarters();
        }
        menuKind = kind;
        // Only the menu's own tutorial check, drawn each frame, may close the gate again.
        canConfirm = 1;
        selection[0] = 0;
        selection[1] = 0;
        leftCount = 1;
        rightCount = 1;
        setupRows();
        // The selection moves to the first row with a shown slot. Row 2 is used when rows 0 and 1
        // are empty, and slot 0 is used when nothing is shown.
        while (selection[1] < 2 && firstSlot(selection[1]) < 0)
        {
            ++selection[1];
        }
        selection[0] = (byte) Math.max(0, firstSlot(selection[1]));
        animFrame = 0;
    }

    static int headquarters()
    {
        // Types 16 and 46 are headquarters; the first live one of the player's side is returned.
        for (int i = 0; i < buildings.length; ++i)
        {
            if (buildings[i][0] > 0 && buildings[i][4] == playerSide && (buildings[i][3] == 16 || buildings[i][3] == 46))
            {
                return i;
            }
        }
        return -1;
    }

    // The unit type a production building offers as option 0 (A) or 1 (B, with an academy),
    // or 0 for none.
    static int productionType(final int building, final int option)
    {
        // Research can upgrade option A. For example, building 19 offers type 3 once item 5 is
        // researched and type 2 before that.
        switch (building)
        {
            case 18:
                return option == 0 ? 1 : 4;
            case 19:
                return option == 0 ? (researched[5] == 1 ? 3 : 2) : 5;
            case 48:
                return option == 0 ? 31 : 0;
            case 49:
                return option == 0 ? (researched[13] == 1 ? 33 : 32) : 0;
            case 53:
                return option == 0 ? 34 : 0;
            case 54:
                return option == 0 ? (researched[11] == 1 ? 36 : 35) : 0;
            case 55:
                return option == 0 ? 37 : 0;
            default:
                return 0;
        }
    }

    static boolean owns(final int buildingType)
    {
        // True for a live building of that type on any side.
        for (int i = 0; i < buildings.length; ++i)
        {
            if (buildings[i][0] > 0 && buildings[i][3] == buildingType)
            {
                return true;
            }
        }
        return false;
    }

    // Row states of the open menu: -1 hidden, 0 normal, 1 locked.
    static void setupRows()
    {
        for (int i = 0; i < 4; ++i)
        {
            // Every slot starts hidden, and each menu kind then shows its own rows.
            rowOneState[i] = rowTwoState[i] = -1;
        }
        rowThreeState[0] = rowThreeState[1] = rowThreeState[2] = -1;
        switch (menuKind)
        {
            case 1:
                for (int i = 0; i < 4; ++i)
                {
                    // Headquarters slots 1 to 4 fill row 0 and slot 5 is on row 1; a slot is
                    // locked when its type's price is 0.
                    rowOneState[i] = unitTypes[unitTypeForSlot(i + 1)][16] > 0 ? (byte) 0 : (byte) 1;
                }
                rowTwoState[0] = unitTypes[unitTypeForSlot(5)][16] > 0 ? (byte) 0 : (byte) 1;
                break;
            case 2:
            {
                final int type = buildings[selectedBuilding][3];
                for (int i = 0; i < 2; ++i)
                {
                    final int unit = productionType(type, i);
                    if (unit > 0)
                    {
                        // Option B is locked until an academy (type 20) exists.
                        rowOneState[i] = i == 1 && !owns(20) ? (byte) 1 : (byte) 0;
                        slotCharacters[i][0] = (byte) (playerSide * 5 + iconOf(unit) % 5);
                        slotStats[0][i] = unitTypes[unit][16];
                        slotStats[1][i] = unitTypes[unit][1];
                    }
                }
                for (int j = 0; j < 3; ++j)
                {
                    final int item = unitTypes[type][25 + j];
                    // An item is locked once it is researched, or while either of its two required
                    // buildings is missing.
                    rowThreeState[j] = researched[item] == 1 || !owns(itemTypes[item][7]) || !owns(itemTypes[item][8]) ? (byte) 1 : (byte) 0;
                }
                break;
            }
            case 3:
                for (int i = 0; i < 4; ++i)
                {
                    // Skill i is open once the hero's level reaches the level in column 9 + 2i.
                    rowOneState[i] = unitSkills[selectedSlot][9 + 2 * i] <= playerSlots[selectedSlot][3] ? (byte) 0 : (byte) 1;
                }
                break;
            case 4:
            case 5:
                for (int i = 0; i < 4; ++i)
                {
                    final int id = playerSide * 5 + i;
                    slotCharacters[i][0] = (byte) id;
                    // The unit menu offers heroes already on the map, and the roster offers heroes
                    // never placed (-1). Fallen heroes (-2) stay locked there but can still be
                    // revived.
                    rowOneState[i] = (menuKind == 4 ? playerSlots[id][0] >= 0 : playerSlots[id][0] == -1) ? (byte) 0 : (byte) 1;
                }
                break;
            default:
                break;
        }
    }

    static int rowState(final int row, final int i)
    {
        // Row 2 has three slots, so slot 3 there counts as hidden.
        return row == 0 ? rowOneState[i] : row == 1 ? rowTwoState[i] : i < 3 ? rowThreeState[i] : -1;
    }

    static int firstSlot(final int row)
    {
        for (int i = 0; i < 4; ++i)
        {
            if (rowState(row, i) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    // Left and right move within the row's shown slots, up and down between shown rows; fire or
    // the left soft key confirms, the right soft key closes.
    static void battleMenuInput()
    {
        final int released = GameCanvas.keysReleased;
        if ((GameCanvas.keysPressed & 0x10000) != 0)
        {
            menuKind = 0;
            GameCanvas.lastX = -1;
            return;
        }
        if ((GameCanvas.keysPressed & 0x8000) != 0 || (released & 0x4020) != 0)
        {
            confirmBattleMenu();
            animFrame = 0;
            return;
        }
        final int dx = (released & 0x2040) != 0 ? 1 : (released & 0x1010) != 0 ? -1 : 0;
        final int dy = (released & 0x900) != 0 ? 1 : (released & 0x404) != 0 ? -1 : 0;
        // Left and right skip hidden slots in that direction and stop at the row's ends.
        for (int i = selection[0] + dx; dx != 0 && i >= 0 && i < 4; i += dx)
        {
            if (rowState(selection[1], i) >= 0)
            {
                selection[0] = (byte) i;
                animFrame = 0;
                break;
            }
        }
        // Up and down go to the nearest row with a shown slot, keeping the column when it is shown
        // there and otherwise taking the row's first slot.
        for (int row = selection[1] + dy; dy != 0 && row >= 0 && row < 3; row += dy)
        {
            if (firstSlot(row) >= 0)
            {
                selection[1] = (byte) row;
                if (rowState(row, selection[0]) < 0)
                {
                    selection[0] = (byte) firstSlot(row);
                }
                animFrame = 0;
                break;
            }
        }
    }

    // Carries out the highlighted slot: a locked slot, a short purse or the tutorial's gate
    // refuses.
    static void confirmBattleMenu()
    {
        final int slot = selection[0];
        final int row = selection[1];
        final int state = rowState(row, slot);
        // The academy menu only informs. During the tutorial, menu kinds 1 to 3 wait for
        // canConfirm.
        if (menuKind == 7 || state < 0 || stage == 2 && canConfirm == 0 && menuKind <= 3)
        {
            return;
        }
        final int id = slotCharacters[slot][0];
        // A locked slot is refused, except for reviving a fallen hero from the roster.
        if (state == 1 && !(menuKind == 5 && playerSlots[id][0] == -2))
        {
            return;
        }
        boolean done = false;
        switch (menuKind)
        {
            case 1:
                // Row 1 continues the numbering: row 1, slot 0 is headquarters slot 5, which is
                // type 5 + 30 * side.
                done = recruit(unitTypeForSlot(slot + row * 4 + 1), -1, unitTypes[unitTypeForSlot(slot + row * 4 + 1)][16]);
                break;
            case 2:
                if (row == 0)
                {
                    done = recruit(productionType(buildings[selectedBuilding][3], slot), -1, slotStats[0][slot]);
                }
                else
                {
                    final int item = unitTypes[buildings[selectedBuilding][3]][25 + slot];
                    if (funds >= itemTypes[item][9])
                    {
                        funds -= itemTypes[item][9];
                        researched[item] = 1;
                        done = true;
                    }
                }
                break;
            case 3:
                // A skill needs a full charge; the slot picks one of the hero's four skill ids.
                if (playerSlots[selectedSlot][2] >= playerSlots[selectedSlot][1])
                {
                    MapTiles.useSkill(selectedSlot, playerSlots[selectedSlot][6 + slot]);
                    menuKind = 0;
                    done = true;
                }
                break;
            case 4:
                // The unit keeps the chosen hero id in its column 15.
                units[activeUnit][15] = (short) id;
                menuKind = 0;
                done = true;
                break;
            case 5:
            {
                // Hiring or reviving costs a third of the hero's max HP, as the menu shows.
                final int type = id < 5 ? id + 11 : id + 36;
                done = recruit(type, id, (unitTypes[type][1] + unitSkills[id][7] * playerSlots[id][3]) / 3);
                break;
            }
            default:
                break;
        }
        if (done && stage == 2)
        {
            // The tutorial moves on a block: a recruit (steps 0-4), a building's order (5-9),
            // then a hero's skill (13-20); after that it is over.
            hintIndex = hintIndex < 5 ? 5 : hintIndex < 13 ? 13 : 21;
            stage = hintIndex > 20 ? 0 : stage;
        }
        // The rows are rebuilt because funds, research and hero slots may have changed.
        setupRows();
        if (menuKind == 0)
        {
            GameCanvas.lastX = -1;
        }
    }

    // Pays for a unit and places it on a free tile next to the menu's building; false when the
    // purse is short or no tile is free.
    static boolean recruit(final int type, final int slot, final int price)
    {
        // Nothing is paid unless a free tile is found.
        if (funds < price || selectedBuilding < 0)
        {
            return false;
        }
        final int bx = buildings[selectedBuilding][1];
        final int by = buildings[selectedBuilding][2];
        // Rings of radius 1 to 3 around the building are scanned x by x, then y by y. The first
        // free tile wins: for a building at (5, 5), (4, 4) is tried first.
        for (int r = 1; r < 4; ++r)
        {
            for (int x = bx - r; x <= bx + r; ++x)
            {
                for (int y = by - r; y <= by + r; ++y)
                {
                    if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && tileGrid[x][y] == 0)
                    {
                        funds -= price;
                        // The recruit joins the player's side with no objective.
                        final int unit = addUnit(type, playerSide, x, y, -1, slot);
                        MapTiles.reserveMarker(unit);
                        reveal(x, y, unitTypes[type][5]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void drawSlotFrame(final boolean style, final boolean highlighted, final int x, final int y)
    {
        final Graphics g = GameCanvas.graphics;
        g.setColor(highlighted ? 0xFFE040 : 0x808080);
        // Style true gives a 36x35 frame, and false a 28x28 frame. A highlighted frame gets a
        // second border inside the first.
        g.drawRect(x, y, style ? 35 : 27, style ? 34 : 27);
        if (highlighted)
        {
            g.drawRect(x + 1, y + 1, style ? 33 : 25, style ? 32 : 25);
        }
    }

    // The tutorial step in force is hintIndex.
    static int hintState(final int step, final int lastStep)
    {
        // lastStep is not read: the state is 1 only while hintIndex equals step.
        return hintIndex == step ? 1 : 0;
    }

    // A unit type's portrait in the number sheet: side 0 types 1-5 are 0-4, side 1 types 31-37
    // are 5-11.
    static int iconOf(final int unitType)
    {
        // For example, type 1 gives 0, type 5 gives 4, type 31 gives 5 and type 37 gives 11.
        return unitType < 30 ? unitType - 1 : unitType - 26;
    }

    // Recruit slots 1-8 are the unit types of the player's side.
    static int unitTypeForSlot(final int slot)
    {
        // For example, slot 1 on side 1 is type 31.
        return slot + 30 * playerSide;
    }
}
