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
    static int[][] creditRows = new int[0][3];
    static int creditPos;
    static int creditTick;
    static int creditIndex;
    static int creditStep;
    static int selectedLevel;
    static int scrollIndex;
    static byte scrollDir;
    static int[] sequence = { 4, 4, 256, 256, 16, 64, 16, 64 };
    static int sequenceIndex;
    static boolean[] options = new boolean[10];
    static byte[] unitFlags;
    // Progress, kept in the record store
    static byte levelsUnlocked = 1;
    static byte stagesUnlocked;
    static byte bonus;
    static int unitCount;
    static int[][] scores = new int[20][5];
    static byte worldNo = 1;

    // Battle art
    static Sprite iconSheet;
    static Sprite numberSheet;
    static Sprite classIcons;
    static Sprite[] itemIcons;
    static Sprite[] effectSprites;
    static Sprite[] overlaySprites;
    static Sprite[] objectSprites;
    static Image mapCache;
    static Sprite tileSet;
    static byte[][] mapTiles;
    static byte[] mapHeader;

    // Type tables
    static short[][] unitTypes;
    static short[][] skillTypes;
    static short[][] itemTypes;
    static byte[][] unitSkills;
    static int[] levelThresholds;

    // Level state
    static int mapWidth;
    static int mapHeight;
    static short[][] tileGrid;
    static byte[][] terrain;
    static short[][] units;
    static short[][] enemies;
    static short[][] decoys;
    static short[][] triggers;
    static byte[][] messages;
    static short[][] effects;
    static short[][] skillEffects;
    static short[][] popups;
    static int[][] playerSlots;
    static int[][] reserveMarkers;
    static byte[][] occupancy;
    static byte[] objectiveCounts;
    static byte[] objectiveAlive;
    static byte[] skillFlags;
    static byte[] slotFilled;
    static byte[] readyFlags;
    static byte[] hintSequence;
    static int hintIndex;
    static Pathfinder pathfinder;
    static int[] statCounters = new int[6];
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
    static int turnCount;
    static int elapsedTicks;
    static byte timerRunning;
    static int triggerClock;
    static byte triggerFired;
    static boolean skipWait;
    static byte turnSide;
    static byte stage;
    static byte blockAi;
    static int targetX;
    static int targetY;
    static int pendingSkill = -1;
    static byte skillArmed;
    static byte actionsLeft;
    static boolean mapDirty;
    static boolean moneyDirty;
    static byte popupMetric;
    static byte popupStyle;
    static int dialogWidth;
    static byte dialogCount;
    static int dialogStartY;
    static int dialogY;
    static int dialogSplit;
    static byte dialogVisible;

    // Battle menus (MapTiles.drawBattleMenu)
    static byte menuKind;
    static byte menuMode;
    static byte canConfirm;
    static int animFrame;
    static byte[] selection = new byte[2];
    static byte[] rowOneState = new byte[4];
    static byte[] rowTwoState = new byte[4];
    static byte[] rowThreeState = new byte[3];
    static int selectedEnemy;
    static int activeUnit;
    static int selectedSlot = -1;
    static int panelIndex;
    static byte[][] slotCharacters = new byte[4][1];
    static int[][] slotStats = new int[2][4];
    static byte leftCount;
    static byte rightCount;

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
        final Sprite sprite = new Sprite();
        sprite.load(GameCanvas.readResource(i), 0);
        sprite.buildFrames(0, 0, -1, -1);
        sprite.rawData = null;
        return sprite;
    }

    void update()
    {
        final Graphics g = GameCanvas.graphics;
        switch (GameCanvas.screenId)
        {
            case 11:
                drawPanelBox(g, 0, 0, 0, 320, 240);
                GameCanvas.updateFrame();
                break;
            case 5:
            case 6:
            case 7:
                ++menuTimer;
                GameCanvas.handleInput();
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
            case 9:
                // Leaves a battle or the promotion screen: what the battle held is released and
                // loading starts again, ending in the menus (or in screen 1 with skipIntro).
                releaseLevel();
                GameCanvas.releaseSoundGroup(0);
                GameCanvas.stepCount = 0;
                GameCanvas.screenId = 11;
                break;
            case 3:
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
        drawRegion(g, 0, 0, 320, 240);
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
        if (creditIndex >= creditRows.length || GameCanvas.keysReleased != 0)
        {
            GameCanvas.screenId = 5;
            GameCanvas.openMenu(GameCanvas.defaultScreen);
            return;
        }
        final int[] row = creditRows[creditIndex];
        if (creditStep == 1)
        {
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
        final int top = 120 - row[2] / 2;
        final int height = GameCanvas.drawTextBox(g, fonts[3], 3, creditIndex * 2, 160 + creditPos, top, 17, true);
        GameCanvas.drawTextBox(g, fonts[0], 3, creditIndex * 2 + 1, 160 + creditPos, top + height + 20, 17, true);
    }

    // The gallery entry selectedLevel: its name and its portrait; fire or either soft key goes
    // back to menu 7 on the screen it was opened from.
    static void updateGallery(final Graphics g)
    {
        drawPanelBox(g, 0, 0, 0, 320, 240);
        GameCanvas.drawTextBox(g, fonts[3], 1, 65 + selectedLevel, 160, 30, 17, true);
        if (numberSheet != null)
        {
            numberSheet.drawFrame(g, 5 + selectedLevel, 148, 100, 0, 0, 0);
        }
        uiSheet.drawFrame(g, 149, 308, 238, 0, 0, 0);
        if ((GameCanvas.keysReleased & 0x4020) != 0 || (GameCanvas.keysPressed & 0x18000) != 0)
        {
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
            creditRows = new int[GameCanvas.tileIndex[3].length / 2][3];
        }
    }

    static void pause()
    {
        paused = true;
        GameCanvas.stopAllSounds();
    }

    static void resume()
    {
        paused = false;
        menuTimer = -1;
        redraw = true;
        GameCanvas.lastX = -1;
        GameCanvas.resetKeys(0);
        if (GameCanvas.screenId == 5 && (GameCanvas.menuKind == 1 || GameCanvas.menuKind == 12))
        {
            GameCanvas.playSoundLoop(1, 50);
        }
    }

    static void clearOverlay()
    {
        mapCache = null;
        collect();
    }

    static void releaseLevel()
    {
        mapCache = null;
        collect();
    }

    static void loadLevel()
    {
    }

    static void initLevel()
    {
    }

    static void drawClear(final boolean full)
    {
    }

    // Graphics helpers
    static void drawRegion(final Graphics g, final int x, final int y, final int w, final int h)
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

    static void drawSlotFrame(final boolean style, final boolean highlighted, final int x, final int y)
    {
    }

    // Gameplay
    static int distance(final int x1, final int y1, final int x2, final int y2)
    {
        final int dx = Math.abs(x1 - x2);
        final int dy = Math.abs(y1 - y2);
        return dx > dy ? dx : dy;
    }

    static void killUnit(final int unitIndex, final int killer)
    {
    }

    static void spawnEffect(final int fromX, final int fromY, final int targetCode, final int sourceCode, final int type)
    {
    }

    static void spawnAnimation(final int sheet, final int anim, final int px, final int py, final int frames, final int loops)
    {
    }

    static void spawnFloatingText(final int x, final int y, final int value, final int type)
    {
    }

    static int countUnits(final int unitIndex)
    {
        return 0;
    }

    static void advanceUnit(final int i)
    {
    }

    static void recordMove(final int i, final int oldX, final int oldY)
    {
    }

    static int hintState(final int step, final int lastStep)
    {
        return 0;
    }

    static int iconOf(final int unitType)
    {
        return 0;
    }

    static int unitTypeForSlot(final int slot)
    {
        return slot;
    }
}
