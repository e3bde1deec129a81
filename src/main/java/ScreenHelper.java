import javax.microedition.lcdui.Graphics;

/**
 * Screen and level helpers: level setup, the message-log page, the title interstitial, and the
 * occupant lookups the battle rules use.
 */
final class ScreenHelper
{
    // Prepares screen 1 to load level GameState.worldNo: the menu sounds are released.
    static void setupLevel()
    {
        GameCanvas.stopAllSounds();
        GameCanvas.releaseSoundGroup(2);
        GameState.nextScreen = 0;
        GameState.pendingLoad = 0;
    }

    // Screen 8 moved to another visible message row: the page is drawn again.
    static void requestRedraw()
    {
        GameState.redraw = true;
    }

    // The title shown after the sound prompt, until fire is released.
    static void drawTransition()
    {
        final Graphics g = GameCanvas.graphics;
        GameState.drawPanelBox(g, 0, 0, 0, 320, 240);
        GameState.menuSprites[2].drawFrame(g, 0, 160, 60, 0, 0, 0);
        GameCanvas.drawTextBox(g, GameState.fonts[3], 1, 0, 160, 110, 17, true);
        if (GameState.menuTimer % 8 < 4)
        {
            GameCanvas.drawTextBox(g, GameState.fonts[0], 4, 2, 160, 200, 17, true);
        }
    }

    // Encoded occupants: 13000+ units (HP col 5, side col 4), 12000+ decoys (HP col 11, side
    // col 10), 11000+ buildings (HP col 5, side col 4).
    static int getHp(final int code)
    {
        return code >= 13000 ? GameState.units[code - 13000][5] : code >= 12000 ? GameState.decoys[code - 12000][11] : code >= 11000 ? GameState.buildings[code - 11000][5] : 0;
    }

    static int getFaction(final int code)
    {
        return code >= 13000 ? GameState.units[code - 13000][4] : code >= 12000 ? GameState.decoys[code - 12000][10] : code >= 11000 ? GameState.buildings[code - 11000][4] : 3;
    }

    // Sets targetX/targetY to the nearest occupant within range that is hostile to side (not
    // side 3, the neutral one) and alive, or both to -1.
    static void findTarget(final int x, final int y, final int range, final int a, final int side, final int b, final int c)
    {
        GameState.targetX = -1;
        GameState.targetY = -1;
        int best = range + 1;
        for (int tx = x - range; tx <= x + range; ++tx)
        {
            for (int ty = y - range; ty <= y + range; ++ty)
            {
                if (tx >= 0 && ty >= 0 && tx < GameState.mapWidth && ty < GameState.mapHeight)
                {
                    final int code = GameState.tileGrid[tx][ty];
                    final int faction = getFaction(code);
                    final int distance = GameState.distance(x, y, tx, ty);
                    if (code >= 11000 && faction != side && faction != 3 && getHp(code) > 0 && distance < best)
                    {
                        best = distance;
                        GameState.targetX = tx;
                        GameState.targetY = ty;
                    }
                }
            }
        }
    }

    // Runs the level's actions with this id: 1 show message a, 2 popup (style a, value b), 3 add
    // a gold, 4 victory, 5 defeat, 7 send side a's idle units toward tile (b, c).
    static void runActions(final int id)
    {
        for (int k = 0; k < GameState.actions.length; ++k)
        {
            final short[] action = GameState.actions[k];
            if (action[0] != id)
            {
                continue;
            }
            switch (action[1])
            {
                case 1:
                    GameState.messages[action[2]][4] = 0;
                    MapTiles.layoutMessages();
                    GameState.messageTimer = 70;
                    break;
                case 2:
                    MapTiles.addPopup(action[2], action[3]);
                    break;
                case 3:
                    GameState.funds = Math.min(9999, GameState.funds + action[2]);
                    break;
                case 4:
                case 5:
                    endLevel(action[1] == 4);
                    return;
                case 7:
                    for (int u = 0; u < GameState.units.length; ++u)
                    {
                        final short[] unit = GameState.units[u];
                        if (unit[0] > 0 && unit[4] == action[2] && unit[7] == 0 && unit[8] == 0)
                        {
                            MovementHelper.moveTo(u, action[3], action[4]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Victory opens the end dialog 9 with the next world unlocked, stored and loaded behind it; a
    // world won for the first time also opens the next gallery entry (at most 9), and with more
    // than one level open menu 1 is the default, as persistSettings(false) has it. Defeat opens
    // dialog 10, which loads the same world again.
    static void endLevel(final boolean won)
    {
        if (won)
        {
            final int world = GameState.worldNo;
            if (world < 10 && GameState.levelsUnlocked <= world)
            {
                GameState.levelsUnlocked = (byte) (world + 1);
                GameState.unitCount = Math.min(9, GameState.unitCount + 1);
            }
            else if (world >= 10 && world < 20 && GameState.stagesUnlocked <= world - 10)
            {
                GameState.stagesUnlocked = (byte) (world - 9);
                GameState.unitCount = Math.min(9, GameState.unitCount + 1);
            }
            if (GameState.levelsUnlocked > 1)
            {
                GameCanvas.defaultScreen = 1;
            }
            final int[] score = GameState.scores[world - 1];
            score[0] = Math.max(score[0], GameState.funds);
            score[1] = GameState.turnCount;
            GameCanvas.persistSettings(true);
            GameState.worldNo = (byte) Math.min(20, world + 1);
        }
        GameCanvas.screenId = 6;
        GameState.menuTimer = 0;
        GameCanvas.openMenu(won ? (byte) 9 : (byte) 10);
    }
}
