/**
 * Static utility methods for map tile rendering, base UI drawing,
 * unit/building turns, and objective popups.
 */
public final class MapTiles {

    /**
     * Draws the battle menu overlay for the current GameState.menuKind straight into
     * GameCanvas.graphics, reading the shared selection, slot-state and side fields. It picks a
     * palette from playerSide and places a slot grid. It then paints header art only when animFrame
     * is 0, followed by the slot rows, the text boxes for the kind, and last the row-three item
     * detail. It also writes GameState.menuMode (kind 2) and GameState.canConfirm (stage 2 in
     * kinds 1 to 3), so code reading those fields sees the values from the latest call. A menuKind
     * of 0 or below leaves only the background panel.
     */
    static void drawBattleMenu() {
        // Filled on every call, before the menuKind test; with height 0 it paints nothing.
        GameState.drawPanelBox(GameCanvas.graphics, 0, 0, 243, 320, 0);
        // Starts true. It is cleared when the slot under the cursor has state 1 in row one, or a
        // positive state in row two. While it stays true, uiSheet frame 148 is drawn at (1, 238)
        // near the end of the method.
        boolean showConfirmIcon = true;
        int titleColor, textColor;
        // Only side 0 gets the first colour pair; every other playerSide value falls into the second
        // pair.
        if (GameState.playerSide == 0) {
            titleColor = 1316807;
            textColor = 1316707;
        } else {
            titleColor = 10486792;
            textColor = 4722190;
        }
        // The three unit types a building offers stay -1 unless kind 2 with a matching building
        // type sets them, and every later use first tests for a non-negative value.
        int firstUnitType = -1;
        int unlockedSecondType = -1;
        int secondUnitType = -1;
        // The default grid origin is (160, 110); kinds 1 to 3 override it and the next block may
        // change x again. Tracing kind 1: (105, 85) here, then y plus 10, ending at (105, 95).
        int baseX = 160;
        int baseY = 110;
        if (GameState.menuKind == 1) {
            baseX = 105;
            baseY = 85;
        } else if (GameState.menuKind == 2) {
            baseY = 128;
        } else if (GameState.menuKind == 3) {
            baseX = 100;
            baseY = 105;
        }
        // For kinds other than 1 and 3, origin x follows how many row-one slots have a
        // non-negative state: one gives 140, two give 50, three give 30. Zero or four keep the x
        // chosen above. Example: kind 2 with slots 0 and 2 active ends at (50, 128).
        if (GameState.menuKind != 1 && GameState.menuKind != 3) {
            int activeSlots = 0;
            for (int ri = 0; ri < 4; ri++) {
                if (GameState.rowOneState[ri] >= 0) {
                    activeSlots++;
                }
            }
            switch (activeSlots) {
                case 1: baseX = 140; break;
                case 2: baseX = 50; break;
                case 3: baseX = 30; break;
            }
        } else {
            baseY += 10;
        }
        if (GameState.menuKind > 0) {
            // The header block runs only when animFrame is 0; on every other frame only the slot
            // rows and text below are painted.
            if (GameState.animFrame == 0) {
                GameState.drawPanelBox(GameCanvas.graphics, textColor, 0, 38, 320, 202);
                switch (GameState.menuKind) {
                    case 1:
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 21, 160, 134, 0, 0, 0);
                        break;
                    case 2:
                        // While the cursor is on row 2 (selection[1] == 2) the building panel is
                        // skipped, because that row draws its own item detail at the end of the
                        // method.
                        if (GameState.selection[1] != 2) {
                            // Column 3 of the selected building decides what is shown. Types 18 and
                            // 19 also reset menuMode to 0, and raise it to 1 with unlockedSecondType
                            // when any non-null building of type 20 exists, whatever its side or
                            // column 0. Types not listed leave all three at -1.
                            switch (GameState.buildings[GameState.selectedBuilding][3]) {
                                case 18: {
                                    firstUnitType = 1;
                                    secondUnitType = 4;
                                    GameState.menuMode = 0;
                                    for (int ei = 0; ei < GameState.buildings.length; ei++) {
                                        if (GameState.buildings[ei] != null
                                                && GameState.buildings[ei][3] == 20) {
                                            unlockedSecondType = 4;
                                            GameState.menuMode = 1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 19: {
                                    firstUnitType = GameState.researched[5] == 1 ? 3 : 2;
                                    secondUnitType = 5;
                                    GameState.menuMode = 0;
                                    for (int ei = 0; ei < GameState.buildings.length; ei++) {
                                        if (GameState.buildings[ei] != null
                                                && GameState.buildings[ei][3] == 20) {
                                            unlockedSecondType = 5;
                                            GameState.menuMode = 1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 48:
                                    firstUnitType = 31;
                                    break;
                                case 49:
                                    firstUnitType = GameState.researched[13] == 1 ? 33 : 32;
                                    break;
                                case 53:
                                    firstUnitType = 34;
                                    break;
                                case 54:
                                    firstUnitType = GameState.researched[11] == 1 ? 36 : 35;
                                    break;
                                case 55:
                                    firstUnitType = 37;
                                    break;
                            }
                            // The panel's y moves in steps of 83 with panelIndex: index 0 draws at
                            // 58, index 1 at 141.
                            GameState.drawPanelBox(GameCanvas.graphics, titleColor, 0,
                                    58 + GameState.panelIndex * 83, 320, 83);
                            if (firstUnitType >= 0) {
                                GameState.drawSlotFrame(false, false, 20, 85);
                                // The frame drawn is 5 plus iconOf(id), so the number-sheet frame
                                // is offset by 5 from the value iconOf returns.
                                GameState.numberSheet.drawFrame(GameCanvas.graphics,
                                        5 + GameState.iconOf(firstUnitType), 20, 85, 0, 0, 0);
                            }
                            if (secondUnitType >= 0) {
                                GameState.drawSlotFrame(false, false, 20, 147);
                                GameState.numberSheet.drawFrame(GameCanvas.graphics,
                                        5 + GameState.iconOf(secondUnitType), 20, 147, 0, 0, 0);
                            }
                            // With no unlockedSecondType, uiSheet frame 46 is drawn at (160, 120)
                            // between two setClip calls: the first over the lower 320 by 83
                            // area, the second over the full 320 by 240 screen.
                            if (unlockedSecondType < 0) {
                                GameState.setClip(GameCanvas.graphics, 0, 141, 320, 83);
                                GameState.uiSheet.drawFrame(GameCanvas.graphics, 46, 160, 120, 0, 0, 0);
                                GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                            }
                        }
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 22, 160, 134, 0, 0, 0);
                        break;
                    case 3: {
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 20, 160, 134, 0, 0, 0);
                        // Fills a 96-pixel bar with progress inside the current level. With a
                        // level threshold of 100, a next threshold of 250 and 175 experience: (175
                        // - 100) * 96 / 150 = 48. At the last level there is no next threshold, so
                        // the bar stays at 0.
                        int expBarPixels = 0;
                        if (GameState.playerSlots[GameState.selectedSlot][3]
                                < GameState.levelThresholds.length - 1) {
                            expBarPixels = (GameState.playerSlots[GameState.selectedSlot][4]
                                    - GameState.levelThresholds[GameState.playerSlots[GameState.selectedSlot][3]]) * 96
                                    / (GameState.levelThresholds[GameState.playerSlots[GameState.selectedSlot][3] + 1]
                                    - GameState.levelThresholds[GameState.playerSlots[GameState.selectedSlot][3]]);
                        }
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 17, 105, 20, 0, 0, 0);
                        GameState.drawSlotFrame(true, true, 17, 56);
                        GameState.numberSheet.drawFrame(GameCanvas.graphics,
                                GameState.selectedSlot, 17, 60, 0, 0, 0);
                        // The experience bar is a box expBarPixels wide at (53, 57), so at the
                        // last level it has zero width.
                        GameState.drawPanelBox(GameCanvas.graphics, 16755217, 53, 57, expBarPixels, 12);
                        // Column 14 of the unit is its player slot. Max HP is the type's base
                        // (column 1) plus unitSkills[slot][7] times that slot's level in column 3.
                        // Charge and chargeMax come from the same slot's columns 2 and 1.
                        short hp = GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][5];
                        short baseMaxHp = GameState.unitTypes[GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][3]][1];
                        GameCanvas.graphics.setColor(0);
                        int maxHp = baseMaxHp
                                + GameState.unitSkills[GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][14]][7]
                                * GameState.playerSlots[GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][14]][3];
                        int charge = GameState.playerSlots[GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][14]][2];
                        int chargeMax = GameState.playerSlots[GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][14]][1];
                        // Both bars are 17 pixels wide and use integer division, so 30 of 60 HP
                        // gives 8 pixels. maxHp and chargeMax must be non-zero, or the division
                        // throws ArithmeticException.
                        int hpBarPixels = hp * 17 / maxHp;
                        int chargeBarPixels = charge * 17 / chargeMax;
                        GameCanvas.graphics.setColor(8947848);
                        GameCanvas.graphics.fillRect(28, 81, 18, 7);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawRect(28, 81, 18, 3);
                        GameCanvas.graphics.drawRect(28, 84, 18, 3);
                        // The HP colour has three bands: above 6 pixels, 4 to 6, and 3 or fewer.
                        // With a 17-pixel bar the lowest band covers HP just under a quarter of
                        // max.
                        if (hpBarPixels > 6) {
                            GameCanvas.graphics.setColor(65280);
                        } else if (hpBarPixels > 3) {
                            GameCanvas.graphics.setColor(16776960);
                        } else {
                            GameCanvas.graphics.setColor(16711680);
                        }
                        GameCanvas.graphics.fillRect(29, 82, hpBarPixels, 2);
                        GameCanvas.graphics.setColor(6482421);
                        GameCanvas.graphics.fillRect(29, 85, chargeBarPixels, 2);
                        break;
                    }
                    case 4:
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 20, 160, 134, 0, 0, 0);
                        GameState.setClip(GameCanvas.graphics, 15, 44, 37, 64);
                        // The shift binds after the addition, so the frame is (4 + column 21 * 25)
                        // >> 1; a column 21 of 2 gives 54 >> 1 = 27. animFrame % 10 / 5 alternates
                        // between 0 and 1 every five frames.
                        GameState.unitSprites[GameState.unitTypes[GameState.units[GameState.activeUnit][3]][20]].drawAnimFrame(GameCanvas.graphics,
                                4 + GameState.unitTypes[GameState.units[GameState.activeUnit][3]][21] * 25 >> 1,
                                GameState.animFrame % 10 / 5, 20, 85, 0, 0, 0);
                        GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                        break;
                    case 5:
                    case 7:
                        GameState.iconSheet.drawFrame(GameCanvas.graphics, 21, 160, 134, 0, 0, 0);
                        break;
                }
            }
            // Set only in kind 3 when the cursor sits on a row-one slot. Otherwise it stays 0,
            // which the kind 3 label switch treats like skill 0.
            int selectedSkillId = 0;
            if (GameState.menuKind != 7) {
                for (int i = 0; i < 4; i++) {
                    // Row one is hidden while the cursor is on row 2, so row three can use the
                    // same baseY.
                    if (GameState.rowOneState[i] >= 0 && GameState.selection[1] < 2) {
                        // Slots sit 40 pixels apart. The plain frame is drawn first, and the
                        // highlighted frame goes over it when the cursor is on that slot.
                        GameState.drawSlotFrame(true, false, baseX + 40 * i, baseY);
                        if (GameState.selection[1] == 0 && GameState.selection[0] == i) {
                            GameState.drawSlotFrame(true, true, baseX + 40 * i, baseY);
                            if (GameState.menuKind == 3) {
                                selectedSkillId = GameState.playerSlots[GameState.selectedSlot][6 + i];
                            }
                        }
                        if (GameState.menuKind == 2 || GameState.menuKind == 4 || GameState.menuKind == 5) {
                            // States 0 and 1 show a character number from the number sheet,
                            // shifted down by 5 on side 1, so character 7 on side 1 uses frame 2.
                            // State 2 shows unit type 16's sprite instead.
                            if (GameState.rowOneState[i] < 2) {
                                GameState.numberSheet.drawFrame(GameCanvas.graphics,
                                        GameState.slotCharacters[i][0] - GameState.playerSide * 5,
                                        baseX + 40 * i, baseY + 3, 0, 0, 0);
                            } else {
                                GameState.setClip(GameCanvas.graphics, baseX + 6 + 40 * i, baseY + 5, 24, 25);
                                GameState.unitSprites[GameState.unitTypes[16][20]].drawAnimFrame(GameCanvas.graphics,
                                        GameState.unitTypes[16][21], 0,
                                        baseX - 6 + 40 * i, baseY, 0, 0, 0);
                                GameState.setClip(GameCanvas.graphics, 0, 38, 320, 202);
                            }
                            // Kind 2 adds a marker above and below each slot, with slotStats[0][i]
                            // printed above and slotStats[1][i] below.
                            if (GameState.menuKind == 2) {
                                GameState.iconSheet.drawFrame(GameCanvas.graphics, 11, baseX + 17 + 40 * i,
                                        baseY - 8, 0, 0, 0);
                                GameState.iconSheet.drawFrame(GameCanvas.graphics, 11, baseX + 17 + 40 * i,
                                        baseY + 49, 0, 0, 0);
                                // Appending the number to an empty StringBuffer turns it into its
                                // decimal text.
                                GameState.fonts[0].drawString(GameCanvas.graphics,
                                        new StringBuffer().append("").append(GameState.slotStats[0][i]).toString(),
                                        baseX + 20 + 40 * i, baseY - 15, 8);
                                GameState.fonts[0].drawString(GameCanvas.graphics,
                                        new StringBuffer().append("").append(GameState.slotStats[1][i]).toString(),
                                        baseX + 20 + 40 * i, baseY + 42, 8);
                            }
                        } else if (GameState.menuKind == 1) {
                            GameState.setClip(GameCanvas.graphics, baseX + 6 + 40 * i, baseY + 5, 24, 25);
                            // Row one asks unitTypeForSlot for slot numbers 1 to 4 and row two for
                            // 5 to 8 (i + 5). The returned type's columns 20 and 21 select the
                            // sprite sheet and frame.
                            GameState.unitSprites[GameState.unitTypes[GameState.unitTypeForSlot(i + 1)][20]].drawAnimFrame(GameCanvas.graphics,
                                    GameState.unitTypes[GameState.unitTypeForSlot(i + 1)][21], 0,
                                    baseX - 5 + 40 * i, baseY, 0, 0, 0);
                            GameState.setClip(GameCanvas.graphics, 0, 38, 320, 202);
                            // The animated hint marker goes on the slot whose index equals the
                            // current hintSequence entry. Row one matches entries 0 to 3 and row
                            // two matches 4 to 7 through i + 4. A row-one slot in state 1 gets no
                            // marker.
                            if (GameState.hintSequence != null
                                    && GameState.hintIndex < GameState.hintSequence.length
                                    && i == GameState.hintSequence[GameState.hintIndex]
                                    && GameState.rowOneState[i] != 1) {
                                GameState.effectSprites[4].drawAnimFrame(GameCanvas.graphics, 4, GameState.animFrame % 8,
                                        baseX + 40 * i, baseY, 0, 0, 0);
                            }
                        } else if (GameState.menuKind == 3 && GameState.rowOneState[i] < 2) {
                            GameState.classIcons.drawFrame(GameCanvas.graphics,
                                    GameState.skillTypes[GameState.playerSlots[GameState.selectedSlot][6 + i]][14],
                                    baseX + 40 * i + 6, baseY + 5, 0, 0, 0);
                        }
                        // State 1 overlays uiSheet frame 44 on the slot in every kind. If it is
                        // the selected slot, the bottom-left icon is suppressed.
                        if (GameState.rowOneState[i] == 1) {
                            GameState.setClip(GameCanvas.graphics, baseX + 6 + 40 * i, baseY + 5, 24, 25);
                            GameState.uiSheet.drawFrame(GameCanvas.graphics, 44, baseX + 40 * i, baseY, 0, 0, 0);
                            GameState.setClip(GameCanvas.graphics, 0, 38, 320, 202);
                            if (GameState.selection[1] == 0 && GameState.selection[0] == i) {
                                showConfirmIcon = false;
                            }
                        }
                    }
                    // Row two is drawn whatever row the cursor is on. Its frame uses a fixed y of
                    // 137, while its sprite is placed relative to baseY, at baseY + 42.
                    if (GameState.rowTwoState[i] >= 0) {
                        int rowTwoBaseY = 137;
                        GameState.drawSlotFrame(true, false, baseX + 40 * i, rowTwoBaseY);
                        if (GameState.selection[1] == 1 && GameState.selection[0] == i) {
                            GameState.drawSlotFrame(true, true, baseX + 40 * i, rowTwoBaseY);
                        }
                        GameState.setClip(GameCanvas.graphics, baseX + 6 + 40 * i, baseY + 47, 24, 25);
                        GameState.unitSprites[GameState.unitTypes[GameState.unitTypeForSlot(i + 5)][20]].drawAnimFrame(GameCanvas.graphics,
                                GameState.unitTypes[GameState.unitTypeForSlot(i + 5)][21], 0,
                                baseX - 5 + 40 * i, baseY + 42, 0, 0, 0);
                        // Any positive row-two state overlays frame 44 and, on the selected slot,
                        // suppresses the bottom-left icon, matching state 1 in row one.
                        if (GameState.rowTwoState[i] > 0) {
                            if (GameState.selection[1] == 1 && GameState.selection[0] == i) {
                                showConfirmIcon = false;
                            }
                            GameState.uiSheet.drawFrame(GameCanvas.graphics, 44, baseX + 40 * i,
                                    baseY + 42, 0, 0, 0);
                        }
                        GameState.setClip(GameCanvas.graphics, 0, 38, 320, 202);
                        if (GameState.hintSequence != null
                                && GameState.hintIndex < GameState.hintSequence.length
                                && i + 4 == GameState.hintSequence[GameState.hintIndex]) {
                            GameState.effectSprites[4].drawAnimFrame(GameCanvas.graphics, 4,
                                    GameState.animFrame % 8, baseX + 40 * i, 12 + baseY, 0, 0, 0);
                        }
                    }
                }
                // Row three has three slots at fixed x 50, 90 and 130 and appears only while the
                // cursor is on row 2. State 1 gets the same frame 44 overlay.
                for (int j = 0; j < 3; j++) {
                    if (GameState.rowThreeState[j] >= 0 && GameState.selection[1] == 2) {
                        GameState.drawSlotFrame(true, false, 50 + 40 * j, baseY);
                        if (GameState.selection[1] == 2 && GameState.selection[0] == j) {
                            GameState.drawSlotFrame(true, true, 50 + 40 * j, baseY);
                        }
                        if (GameState.rowThreeState[j] == 1) {
                            GameState.setClip(GameCanvas.graphics, 56 + 40 * j, baseY + 5, 24, 25);
                            GameState.uiSheet.drawFrame(GameCanvas.graphics, 44, 45 + 40 * j, baseY, 0, 0, 0);
                            GameState.setClip(GameCanvas.graphics, 0, 0, 320, 202);
                        }
                    }
                }
            }
            // The bottom-left icon depends on showConfirmIcon and is never drawn in kind 7.
            // The bottom-right icon, frame 149, is drawn for every kind.
            if (showConfirmIcon && GameState.menuKind != 7) {
                GameState.uiSheet.drawFrame(GameCanvas.graphics, 148, 1, 238, 0, 0, 0);
            }
            GameState.uiSheet.drawFrame(GameCanvas.graphics, 149, 308, 238, 0, 0, 0);
            switch (GameState.menuKind) {
                // The selected slot number is selection[0] + selection[1] * 4 + 1, so column 2 of
                // row two gives 7. unitTypeForSlot turns that into a unit type whose column 16 is
                // compared with funds. Text 103 plus the same column and row sum gives a per-slot
                // description.
                case 1: {
                    GameState.setClip(GameCanvas.graphics, 0, 38, 320, 202);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 102, 0, 68, 65, 130, 62, 0, 4);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                            0 + GameState.unitTypeForSlot(GameState.selection[0] + GameState.selection[1] * 4 + 1), 0, 68, 50, 130, 62, 0, 4);
                    // A value is handed to setLineArg(0, …) just before a text box is drawn. Texts
                    // 3 and 4 always follow such a call in this method.
                    GameCanvas.setLineArg(0, GameState.unitTypes[GameState.unitTypeForSlot(GameState.selection[0] + GameState.selection[1] * 4 + 1)][16]);
                    // When funds cover the price, text 3 appears at (120, 60) before the
                    // description, and text 123 is added at the bottom. Otherwise text 3 is drawn
                    // at the same spot after the description, so it shows in both cases.
                    if (GameState.funds >= GameState.unitTypes[GameState.unitTypeForSlot(GameState.selection[0] + GameState.selection[1] * 4 + 1)][16]) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 120, 60, 90, 72, 0, 8);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 103 + GameState.selection[0] + GameState.selection[1] * 4, 0, 6, 180, 308, 62, 0, 1);
                    if (GameState.funds >= GameState.unitTypes[GameState.unitTypeForSlot(GameState.selection[0] + GameState.selection[1] * 4 + 1)][16]) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 123, 0, 0, 202, 320, 62, 0, 1);
                    } else {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 120, 60, 90, 72, 0, 8);
                    }
                    // In stage 2, canConfirm stays 1 only if hintState(step, 4) returns 1 for some
                    // step from 0 to 4. If none does, the loop ends at 5 and canConfirm becomes 0.
                    // Kind 2 checks steps 5 to 9 and kind 3 steps 13 to 20 the same way.
                    if (GameState.stage == 2) {
                        GameState.canConfirm = 1;
                        int step = 0;
                        while (step < 5
                                && GameState.hintState(step, 4) != 1) {
                            step++;
                        }
                        if (step == 5) {
                            GameState.canConfirm = 0;
                        }
                    }
                    break;
                }
                case 2:
                    // Text 120 goes at y 45 when leftCount is 0, and at y 50 when both counts are
                    // positive. Text 121 goes at y 45 when rightCount is 0, and at y 64 when both
                    // are positive. With both counts at 0, both texts share y 45.
                    if (GameState.leftCount == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 120, 0, 0, 45, 320, 12, 0, 1);
                    } else if (GameState.rightCount > 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 120, 0, 0, 50, 320, 12, 0, 1);
                    }
                    if (GameState.rightCount == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 121, 0, 0, 45, 320, 12, 0, 1);
                    } else if (GameState.leftCount > 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 121, 0, 0, 64, 320, 12, 0, 1);
                    }
                    // Only on row 0 and only when a building type set firstUnitType. Columns 16 and 15
                    // of that unitTypes row are shown as two numbers, and the same pair for
                    // unlockedSecondType appears lower down when it is set.
                    if (GameState.selection[1] == 0 && firstUnitType >= 0) {
                        GameCanvas.setLineArg(0, GameState.unitTypes[firstUnitType][16]);
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 50, 70, 90, 72, 0, 8);
                        GameCanvas.setLineArg(0, GameState.unitTypes[firstUnitType][15]);
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 4, 0, 80, 70, 99, 82, 0, 8);
                        if (unlockedSecondType >= 0) {
                            GameCanvas.setLineArg(0, GameState.unitTypes[unlockedSecondType][16]);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 50, 202, 90, 72, 0, 8);
                            GameCanvas.setLineArg(0, GameState.unitTypes[unlockedSecondType][15]);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 4, 0, 80, 202, 99, 82, 0, 8);
                        }
                        // Text 99 is used when the selected slot's state is 1. Otherwise text 124
                        // appears when slot 0's state is 2, whichever slot is selected.
                        if (GameState.rowOneState[GameState.selection[0]] == 1) {
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 99, 0, 40, 220, 130, 62, 0, 4);
                        } else if (GameState.rowOneState[0] == 2) {
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 124, 0, 0, 220, 320, 62, 0, 1);
                        }
                    }
                    if (GameState.stage == 2) {
                        GameState.canConfirm = 1;
                        int step = 5;
                        while (step < 10
                                && GameState.hintState(step, 9) != 1) {
                            step++;
                        }
                        if (step == 10) {
                            GameState.canConfirm = 0;
                        }
                    }
                    break;
                case 3: {
                    // Skills 0 and 4 take label 94 and skill 3 takes 91; any other skill id leaves
                    // label 0.
                    int labelId = 0;
                    switch (selectedSkillId) {
                        case 0:
                        case 4:
                            labelId = 94;
                            break;
                        case 3:
                            labelId = 91;
                            break;
                    }
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, labelId, 0, 30, 100, 80, 12, 0, 4);
                    // A selected slot in state 1 shows text 96. State 0 derives two text ids from
                    // the skill's skillTypes column 0, adding 73 for the heading and 56 for the
                    // body, so a column 0 value of 2 gives texts 75 and 58.
                    if (GameState.rowOneState[GameState.selection[0]] == 1) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 96, 0, 48, 160, 120, 12, 0, 4);
                    } else if (GameState.rowOneState[GameState.selection[0]] == 0) {
                        int headingTextId = GameState.skillTypes[GameState.playerSlots[GameState.selectedSlot][6 + GameState.selection[0]]][0] + 73;
                        int bodyTextId = GameState.skillTypes[GameState.playerSlots[GameState.selectedSlot][6 + GameState.selection[0]]][0] + 56;
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, headingTextId, 0, 48, 170, 120, 12, 0, 4);
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, bodyTextId, 0, 48, 180, 120, 52, 0, 4);
                    }
                    // Skills 3 and 0 show text 7 beside the label; all others show the literal "5".
                    if (selectedSkillId == 3 || selectedSkillId == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 7, 0, 85, 100, 80, 12, 0, 4);
                    } else {
                        GameState.fonts[0].drawString(GameCanvas.graphics, "5", 85, 100, 4);
                    }
                    GameState.uiSheet.drawFrame(GameCanvas.graphics, 95, 10, 96, 0, 0, 0);
                    GameState.uiSheet.drawFrame(GameCanvas.graphics, 94, 70, 96, 0, 0, 0);
                    GameState.uiSheet.drawFrame(GameCanvas.graphics, 54, 140, 96, 0, 0, 0);
                    // The number printed is column 12 of skillTypes for the skill in the slot at
                    // the cursor column selection[0].
                    GameState.fonts[0].drawString(GameCanvas.graphics,
                            new StringBuffer().append("").append(GameState.skillTypes[GameState.playerSlots[GameState.selectedSlot][6 + GameState.selection[0]]][12]).toString(), 164, 100, 4);
                    // The hint check in kind 3 runs only while the selected slot's level is 1.
                    if (GameState.stage == 2 && GameState.playerSlots[GameState.selectedSlot][3] == 1) {
                        GameState.canConfirm = 1;
                        int step = 13;
                        while (step < 21
                                && GameState.hintState(step, 20) != 1) {
                            step++;
                        }
                        if (step == 21) {
                            GameState.canConfirm = 0;
                        }
                    }
                    break;
                }
                case 4:
                    // Only while the cursor is on row 0. The active unit's type indexes text table
                    // 5 for its name.
                    if (GameState.selection[1] == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                                0 + GameState.units[GameState.activeUnit][3], 0, 40, 170, 130, 62, 0, 4);
                        if (GameState.rowOneState[GameState.selection[0]] == 1) {
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 99, 0, 40, 200, 130, 62, 0, 4);
                        } else {
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 0, 0, 40, 160, 130, 62, 0, 4);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 122, 0, 0, 200, 320, 62, 0, 1);
                        }
                    }
                    break;
                case 5:
                    if (GameState.leftCount == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 100, 0, 0, 50, 320, 12, 0, 1);
                    } else if (GameState.rightCount > 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 100, 0, 0, 50, 320, 12, 0, 1);
                    }
                    if (GameState.rightCount == 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 121, 0, 0, 57, 320, 12, 0, 1);
                    } else if (GameState.leftCount > 0) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 121, 0, 0, 64, 320, 12, 0, 1);
                    }
                    // Character ids below 5 read unitTypes row id + 11 and the rest read row id +
                    // 36, so character 2 uses row 13 and character 7 uses row 43.
                    if (GameState.selection[1] == 0) {
                        byte characterId;
                        int typeOffset;
                        if (GameState.slotCharacters[GameState.selection[0]][0] < 5) {
                            characterId = GameState.slotCharacters[GameState.selection[0]][0];
                            typeOffset = 11;
                        } else {
                            characterId = GameState.slotCharacters[GameState.selection[0]][0];
                            typeOffset = 36;
                        }
                        // A third of max HP, computed from the base plus unitSkills[id][7] times
                        // the slot level. Base 60 with 3 per level at level 4 gives (60 + 12) / 3
                        // = 24. Here the character id indexes unitSkills and playerSlots directly.
                        int totalStat = (GameState.unitTypes[characterId + typeOffset][1]
                                + GameState.unitSkills[GameState.slotCharacters[GameState.selection[0]][0]][7]
                                * GameState.playerSlots[GameState.slotCharacters[GameState.selection[0]][0]][3]) / 3;
                        if (GameState.rowOneState[GameState.selection[0]] == 1) {
                            // For a state-1 slot whose player slot has column 0 equal to -2, the
                            // same name-and-value layout as a state-0 slot is used, 10 pixels
                            // lower. Any other column 0 shows text 101.
                            if (GameState.playerSlots[GameState.slotCharacters[GameState.selection[0]][0]][0] == -2) {
                                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 100, 0, 55, 180, 130, 62, 0, 4);
                                // The text table 5 index is 11 + character id + 25 per side (side
                                // 1's ids start at 5), so character 8 on side 1 reads entry 44.
                                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                                        11 + GameState.slotCharacters[GameState.selection[0]][0]
                                                + GameState.playerSide * 25,
                                        0, 55, 190, 130, 62, 0, 4);
                                GameCanvas.setLineArg(0, totalStat);
                                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 50, 210, 90, 72, 0, 4);
                            } else {
                                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 101, 0, 40, 160, 130, 62, 0, 4);
                            }
                        } else {
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 100, 0, 55, 180, 130, 62, 0, 4);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                                    11 + GameState.slotCharacters[GameState.selection[0]][0]
                                            + GameState.playerSide * 25,
                                    0, 55, 190, 130, 62, 0, 4);
                            GameCanvas.setLineArg(0, totalStat);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 50, 200, 90, 72, 0, 4);
                        }
                    }
                    break;
                case 7:
                    // Kind 7 has no slot grid; it shows a fixed title and a full-width body text.
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5, 20, 0, 0, 48, 320, 12, 0, 1);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 175, 0, 3, 120, 314, 80, 0, 3);
                    break;
            }
            // Row-three detail: the item id is unitTypes[building type][25 + column]. That item's
            // itemTypes columns 9, 7 and 8 supply a price and two building types it depends on. Name
            // and description text ids come in pairs at 128 + 2 * item, so item 3 uses 134 and
            // 135.
            if (GameState.selection[1] == 2 && GameState.selection[1] == 2) {
                int price = GameState.itemTypes[GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]]][9];
                short requiredTypeA = GameState.itemTypes[GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]]][7];
                short requiredTypeB = GameState.itemTypes[GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]]][8];
                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2,
                        128 + (GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]] << 1),
                        0, 20, 180, 130, 62, 0, 4);
                // State 1 adds the description and checks the two required types. Any other state
                // shows the price, name, description and text 126.
                if (GameState.rowThreeState[GameState.selection[0]] == 1) {
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2,
                            128 + (GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]] << 1) + 1,
                            0, 20, 200, 130, 62, 0, 4);
                    boolean hasRequiredTypeA = false;
                    boolean hasRequiredTypeB = false;
                    // Only non-null buildings with column 0 above 0 count. Each flag is set when
                    // some such building has the matching required type.
                    for (int e = 0; e < GameState.buildings.length; e++) {
                        if (GameState.buildings[e] != null && GameState.buildings[e][0] > 0) {
                            if (GameState.buildings[e][3] == requiredTypeA) {
                                hasRequiredTypeA = true;
                            }
                            if (GameState.buildings[e][3] == requiredTypeB) {
                                hasRequiredTypeB = true;
                            }
                        }
                    }
                    // researched is indexed by the item id, and a set flag shows text 160 instead
                    // of the requirements. Otherwise the requirement lines appear only while at
                    // least one required type is absent.
                    if (GameState.researched[GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]]] == 1) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 160, 0, 0, 240, 320, 62, 0, 1);
                    } else if (!hasRequiredTypeA || !hasRequiredTypeB) {
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 119, 0, 20, 230, 130, 62, 0, 4);
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                                requiredTypeA, 0, 80, 230, 80, 12, 0, 4);
                        GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 5,
                                requiredTypeB, 0, 80, 240, 80, 12, 0, 4);
                        if (GameState.funds < price) {
                            GameCanvas.setLineArg(0, price);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 20, 190, 90, 72, 0, 4);
                        } else {
                            GameCanvas.setLineArg(0, price);
                            GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 20, 190, 90, 72, 0, 4);
                        }
                    }
                } else {
                    GameCanvas.setLineArg(0, price);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 3, 0, 20, 190, 90, 72, 0, 4);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2,
                            128 + (GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]] << 1),
                            0, 20, 180, 130, 62, 0, 4);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2,
                            128 + (GameState.unitTypes[GameState.buildings[GameState.selectedBuilding][3]][25 + GameState.selection[0]] << 1) + 1,
                            0, 20, 200, 130, 62, 0, 4);
                    GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.uiSheet, 2, 126, 0, 0, 240, 320, 62, 0, 1);
                }
            }
        }
    }

    /**
     * Records a timed map effect. It claims the first row of the 20-row effects table whose column
     * 0 is 0, marks it with 11, and stores position, variant, kind, amount, spread and trigger id.
     * updateUnit reads rows with kind 3 as money pickups: it pays amount minus spread plus
     * nextRandom() % (2 * spread), so amount 50 and spread 10 give 40 plus nextRandom() % 20. It
     * also counts column 8 against type-6 triggers.
     */
    static void addMapEffect(int triggerId, int variant, int kind, int amount, int spread, int x, int y) {
        int slot;
        // find the first free effect slot
        for (slot = 0; slot < 20 && GameState.effects[slot][0] != 0; slot++) {
        }
        // With all 20 rows busy the request is dropped, and the caller gets no signal.
        if (slot < 20) {
            GameState.effects[slot][0] = 11;
            GameState.effects[slot][1] = (short) x;
            GameState.effects[slot][2] = (short) y;
            // Column 3 starts at 1 for every new effect. The arguments are narrowed to short, so
            // values outside the short range wrap.
            GameState.effects[slot][3] = 1;
            GameState.effects[slot][4] = (short) variant;
            GameState.effects[slot][5] = (short) kind;
            GameState.effects[slot][6] = (short) amount;
            GameState.effects[slot][7] = (short) spread;
            GameState.effects[slot][8] = (short) triggerId;
        }
    }

    /**
     * Puts a marker for a unit in the three-row reserveMarkers table, in the first row whose
     * column 0 is -1. It stores the unit index, its tile and a countdown of 10 in column 3. A row
     * is passed over when the unit lies within 4 tiles on both axes of any lower-numbered row: a
     * unit at (10, 10) is near a marker at (14, 6) but not one at (15, 10). The search then tries
     * the next free row. If no row is acceptable, nothing changes.
     */
    static void reserveMarker(int unitIndex) {
        try {
            for (int marker = 0; marker < 3; marker++) {
                if (GameState.reserveMarkers[marker][0] == -1) {
                    boolean nearExisting = false;
                    for (int other = 0; other < marker; other++) {
                        if (GameState.units[unitIndex] != null
                                && Math.abs(GameState.units[unitIndex][1] - GameState.reserveMarkers[other][1]) < 5
                                && Math.abs(GameState.units[unitIndex][2] - GameState.reserveMarkers[other][2]) < 5) {
                            nearExisting = true;
                        }
                    }
                    if (!nearExisting && GameState.units[unitIndex] != null) {
                        GameState.reserveMarkers[marker][0] = unitIndex;
                        GameState.reserveMarkers[marker][1] = GameState.units[unitIndex][1];
                        GameState.reserveMarkers[marker][2] = GameState.units[unitIndex][2];
                        GameState.reserveMarkers[marker][3] = 10;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // lookup failures are ignored
        }
    }

    /**
     * Advances the trigger system by one tick. Triggers are walked in array order, and consecutive
     * rows with the same column 4 form a group. checkTrigger sets column 14 on each row whose
     * condition holds. A group whose rows all hold is counted on its last row and passed to
     * ScreenHelper.runActions. triggers must contain at least one row, because row 0 seeds
     * the first group.
     */
    static void updateTriggers() {
        GameState.triggerClock++;
        // consecutive triggers sharing field 4 form a group that fires only when all of them hold
        boolean groupMet = true;
        short group = GameState.triggers[0][4];
        for (int i = 0; i < GameState.triggers.length; i++) {
            // Once a row in a group fails, the rest of that group is not checked at all, so their
            // column 8 counters are not consumed this tick.
            if (groupMet) {
                checkTrigger(i);
                if (GameState.triggers[i][14] == 0) {
                    groupMet = false;
                }
            }
            // A group ends at the last row, or where the next row's column 4 differs. Rows with
            // equal column 4 that are not adjacent form separate groups.
            if (i == GameState.triggers.length - 1 || GameState.triggers[i + 1][4] != group) {
                if (groupMet) {
                    // Column 12 of the group's last row is compared with its counter in column 13.
                    // With 12 = 2, the first satisfied tick counts to 1, the second counts to 2
                    // and activates, and later ticks pass 2 and never activate again. With 12 = 0
                    // the counter never moves, so 0 == 0 activates on every satisfied tick.
                    if (GameState.triggers[i][12] > 0) {
                        GameState.triggers[i][13]++;
                    }
                    if (GameState.triggers[i][12] == GameState.triggers[i][13]) {
                        // The id passed is column 11 when column 12 is above 1 and column 11 is
                        // non-negative; otherwise it is column 9.
                        ScreenHelper.runActions(GameState.triggers[i][GameState.triggers[i][12] > 1 && GameState.triggers[i][11] >= 0 ? 11 : 9]);
                    }
                }
                groupMet = true;
                if (i < GameState.triggers.length - 1) {
                    group = GameState.triggers[i + 1][4];
                }
            }
            // Column 14 is cleared on every row after its group is handled, so each tick starts
            // from a fresh result.
            GameState.triggers[i][14] = 0;
        }
        // triggerFired is raised by a type-0 row in checkTrigger; seeing it here restarts
        // triggerClock from 0.
        if (GameState.triggerFired == 1) {
            GameState.triggerFired = 0;
            GameState.triggerClock = 0;
        }
    }

    /**
     * Evaluates one trigger row by the type in column 3. It sets column 14 to 1 when the result,
     * after the inversion in column 10, is true; clearing column 14 is left to updateTriggers.
     * Several types consume a counter in column 8 by zeroing it when they fire, and this happens
     * even when the result is then inverted. Negative indices do nothing.
     */
    private static void checkTrigger(int i) {
        if (i >= 0) {
            boolean fired = false;
            switch (GameState.triggers[i][3]) {
                case 0:
                    // Type 0 fires when the cursor lies in the rectangle at columns 1 and 2, with
                    // width in column 5 and height in column 6. Column 7 must also be positive, or
                    // skipWait must be set with more than 10 ticks since the clock last restarted.
                    for (int dx = 0; dx < GameState.triggers[i][5]; dx++) {
                        for (int dy = 0; dy < GameState.triggers[i][6]; dy++) {
                            if (GameState.cursorX == GameState.triggers[i][1] + dx && GameState.cursorY == GameState.triggers[i][2] + dy && (GameState.triggers[i][7] > 0 || (GameState.skipWait && GameState.triggerClock > 10))) {
                                GameState.triggerFired = 1;
                                fired = true;
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Types 1 and 2 fire when the counter in column 8 reaches the target in column
                    // 7. If column 5 is -3, any positive count fires instead. Either way the
                    // counter resets to 0 when it fires.
                    if ((GameState.triggers[i][5] != -3 && GameState.triggers[i][7] <= GameState.triggers[i][8]) || (GameState.triggers[i][5] == -3 && GameState.triggers[i][8] > 0)) {
                        fired = true;
                        GameState.triggers[i][8] = 0;
                    }
                    break;
                case 3:
                    // Type 3 compares objectiveCounts at index column 5 with the amount in column
                    // 6; a negative index never fires.
                    if (GameState.triggers[i][5] >= 0 && GameState.objectiveCounts[GameState.triggers[i][5]] >= GameState.triggers[i][6]) {
                        fired = true;
                    }
                    break;
                case 4: {
                    boolean conditionMet = true;
                    // Type 4 subtypes, chosen by column 5: 0 needs funds of at least column 7; 1
                    // needs scoreB minus scoreA of at least column 7; 2 matches a turn number; 3
                    // needs elapsedTicks divided by GameCanvas.framesPerSecond to equal column 7 while the timer
                    // runs. Other subtypes never fire.
                    switch (GameState.triggers[i][5]) {
                        case 0:
                            if (GameState.funds < GameState.triggers[i][7]) {
                                conditionMet = false;
                            }
                            break;
                        case 1:
                            if (GameState.scoreB - GameState.scoreA < GameState.triggers[i][7]) {
                                conditionMet = false;
                            }
                            break;
                        case 2:
                            // With column 8 at 0 the turn must equal column 7 exactly. Otherwise
                            // the turn must be a multiple of column 7, so column 7 = 5 fires on
                            // turns 0, 5, 10 and 15, and column 7 must then be non-zero.
                            if ((GameState.triggers[i][8] == 0 && GameState.turnCount != GameState.triggers[i][7]) || (GameState.triggers[i][8] != 0 && GameState.turnCount % GameState.triggers[i][7] != 0)) {
                                conditionMet = false;
                            }
                            break;
                        case 3:
                            if (GameState.elapsedTicks / GameCanvas.framesPerSecond != GameState.triggers[i][7] || GameState.timerRunning == 0) {
                                conditionMet = false;
                            }
                            break;
                        default:
                            conditionMet = false;
                            break;
                    }
                    if (conditionMet) {
                        fired = true;
                    }
                    break;
                }
                case 5:
                case 9:
                    // Types 5 and 9 scan the rectangle at columns 1 and 2, sized by columns 5 and
                    // 6; a tile value of 13000 or more holds unit index value - 13000. Column 7
                    // picks the compared field (0: unit column 14, 1: column 15, 2: column 4, 3:
                    // type column 3, where column 8 of -1 matches any type), and column 8 holds
                    // the wanted value. Type 5 fires on any match, type 9 on a match that is just
                    // stepping in (an offset of 24) from a tile outside the rectangle.
                    for (int tx = GameState.triggers[i][1]; tx < GameState.triggers[i][1] + GameState.triggers[i][5]; tx++) {
                        for (int ty = GameState.triggers[i][2]; ty < GameState.triggers[i][2] + GameState.triggers[i][6]; ty++) {
                            if (GameState.tileGrid[tx][ty] >= 13000) {
                                boolean matches;
                                switch (GameState.triggers[i][7]) {
                                    case 0:
                                        matches = GameState.units[GameState.tileGrid[tx][ty] - 13000][14] == GameState.triggers[i][8];
                                        break;
                                    case 1:
                                        matches = GameState.units[GameState.tileGrid[tx][ty] - 13000][15] == GameState.triggers[i][8];
                                        break;
                                    case 2:
                                        matches = GameState.units[GameState.tileGrid[tx][ty] - 13000][4] == GameState.triggers[i][8];
                                        break;
                                    case 3:
                                        matches = GameState.units[GameState.tileGrid[tx][ty] - 13000][3] == GameState.triggers[i][8] || GameState.triggers[i][8] == -1;
                                        break;
                                    default:
                                        matches = false;
                                        break;
                                }
                                if (matches) {
                                    if (GameState.triggers[i][3] == 5) {
                                        fired = true;
                                    } else {
                                        // tile the unit steps in from, behind its facing
                                        int fromX = GameState.units[GameState.tileGrid[tx][ty] - 13000][1];
                                        int fromY = GameState.units[GameState.tileGrid[tx][ty] - 13000][2];
                                        // Facings 0, 1 and 7 move y up by one, and 3, 4 and 5 move
                                        // it down. Facings 1, 2 and 3 move x down by one, and 5, 6
                                        // and 7 move it up. A unit at (4, 4) facing 1 gives (3,
                                        // 5).
                                        switch (GameState.units[GameState.tileGrid[tx][ty] - 13000][6]) {
                                            case 0:
                                            case 1:
                                            case 7:
                                                fromY++;
                                                break;
                                            case 3:
                                            case 4:
                                            case 5:
                                                fromY--;
                                                break;
                                        }
                                        switch (GameState.units[GameState.tileGrid[tx][ty] - 13000][6]) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                fromX--;
                                                break;
                                            case 5:
                                            case 6:
                                            case 7:
                                                fromX++;
                                                break;
                                        }
                                        if ((fromX < GameState.triggers[i][1] || fromY < GameState.triggers[i][2] || fromX >= GameState.triggers[i][1] + GameState.triggers[i][5] || fromY >= GameState.triggers[i][2] + GameState.triggers[i][6]) && (GameState.units[GameState.tileGrid[tx][ty] - 13000][12] == 24 || GameState.units[GameState.tileGrid[tx][ty] - 13000][13] == 24 || GameState.units[GameState.tileGrid[tx][ty] - 13000][12] == -24 || GameState.units[GameState.tileGrid[tx][ty] - 13000][13] == -24)) {
                                            fired = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    // Type 6 fires once column 8 reaches column 6, then resets column 8 to 0.
                    // updateUnit raises column 8 on matching money pickups.
                    if (GameState.triggers[i][6] <= GameState.triggers[i][8]) {
                        fired = true;
                        GameState.triggers[i][8] = 0;
                    }
                    break;
                case 7:
                    // Type 7 holds for the whole of turn 1, not only on its first tick.
                    if (GameState.turnCount == 1) {
                        fired = true;
                    }
                    break;
                case 8:
                    // Type 8 reads up to three objective ids in columns 6 to 8, where -1 leaves a
                    // slot out of the mode-0 test. Mode 0 fires while no listed objective has
                    // objectiveAlive at 0 or below. Any other mode fires unless all three ids are
                    // set and all three are at 0 or below, so a -1 in any slot makes it fire on
                    // every check.
                    if (GameState.triggers[i][5] == 0) {
                        if (!((GameState.triggers[i][6] >= 0 && GameState.objectiveAlive[GameState.triggers[i][6]] <= 0)
                                || (GameState.triggers[i][7] >= 0 && GameState.objectiveAlive[GameState.triggers[i][7]] <= 0)
                                || (GameState.triggers[i][8] >= 0 && GameState.objectiveAlive[GameState.triggers[i][8]] <= 0))) {
                            fired = true;
                        }
                    } else if (!(GameState.triggers[i][6] >= 0 && GameState.objectiveAlive[GameState.triggers[i][6]] <= 0
                            && GameState.triggers[i][7] >= 0 && GameState.objectiveAlive[GameState.triggers[i][7]] <= 0
                            && GameState.triggers[i][8] >= 0 && GameState.objectiveAlive[GameState.triggers[i][8]] <= 0)) {
                        fired = true;
                    }
                    break;
                case 10:
                    // Type 10 is armed by setUnitLevel writing 1 to column 8; firing consumes it.
                    if (GameState.triggers[i][8] == 1) {
                        fired = true;
                        GameState.triggers[i][8] = 0;
                    }
                    break;
                case 11: {
                    // Type 11 looks at the single tile at columns 1 and 2. A unit there must have
                    // type column 5, and with column 6 set to 1 also side column 7. A building (tile
                    // 11000 to 11999) of that type counts only when its column 8 is 0 or its type
                    // is 0, with the same side option.
                    short tile = GameState.tileGrid[GameState.triggers[i][1]][GameState.triggers[i][2]];
                    if (tile >= 13000) {
                        if (GameState.triggers[i][5] == GameState.units[tile - 13000][3]
                                && (GameState.triggers[i][6] == 0 || (GameState.triggers[i][6] == 1 && GameState.triggers[i][7] == GameState.units[tile - 13000][4]))) {
                            fired = true;
                        }
                    } else if (tile >= 11000 && tile < 12000 && GameState.triggers[i][5] == GameState.buildings[tile - 11000][3] && ((GameState.buildings[tile - 11000][8] == 0 || GameState.buildings[tile - 11000][3] == 0) && (GameState.triggers[i][6] == 0 || (GameState.triggers[i][6] == 1 && GameState.triggers[i][7] == GameState.buildings[tile - 11000][4])))) {
                        fired = true;
                    }
                    break;
                }
                case 12:
                    // Type 12 fires on any positive column 8 and consumes it.
                    if (GameState.triggers[i][8] > 0) {
                        fired = true;
                        GameState.triggers[i][8] = 0;
                    }
                    break;
                case 13:
                    // Type 13 fires when the positive counter in column 8 reaches column 7. It
                    // also fires, while columns 12 and 13 still allow repeats, when some unit has
                    // type column 5 and countUnits for it is positive (column 6 = 0) or exactly 1
                    // (column 6 = 1).
                    if (GameState.triggers[i][7] <= GameState.triggers[i][8] && GameState.triggers[i][8] > 0) {
                        GameState.triggers[i][8] = 0;
                        fired = true;
                    }
                    if (GameState.triggers[i][12] == 0 || GameState.triggers[i][12] > GameState.triggers[i][13]) {
                        for (int u = 0; u < GameState.units.length; u++) {
                            if (GameState.units[u] != null && GameState.triggers[i][5] == GameState.units[u][3] && ((GameState.triggers[i][6] == 0 && GameState.countUnits(u) > 0) || (GameState.triggers[i][6] == 1 && GameState.countUnits(u) == 1))) {
                                fired = true;
                            }
                        }
                    }
                    break;
            }
            // field 10 inverts the condition
            if (GameState.triggers[i][10] > 0) {
                if (!fired) {
                    GameState.triggers[i][14] = 1;
                }
            } else if (fired) {
                GameState.triggers[i][14] = 1;
            }
        }
    }

    static int sumOccupancy(int row) {
        // Sums the five entries of one occupancy row. resetOccupancy keeps each entry at 0 or 1,
        // so the result lies from 0 to 5.
        return GameState.occupancy[row][0] + GameState.occupancy[row][1] + GameState.occupancy[row][2] + GameState.occupancy[row][3] + GameState.occupancy[row][4];
    }

    /**
     * Rebuilds the 20 by 5 occupancy table from scratch, marking [sheet][frame] as given by
     * unitTypes columns 20 and 21. It marks every live unit that has a type, then fixed types tied
     * to each slot whose slotFilled entry is 0. Side 1 uses the same type numbers plus 30, so slot
     * 4 marks type 2 on side 0 and type 32 on side 1.
     */
    static void resetOccupancy() {
        GameState.occupancy = new byte[20][5];
        for (int u = 0; u < GameState.units.length; u++) {
            if (GameState.units[u] != null && GameState.units[u][0] > 0 && GameState.units[u][3] >= 0) {
                GameState.occupancy[GameState.unitTypes[GameState.units[u][3]][20]][GameState.unitTypes[GameState.units[u][3]][21]] = 1;
            }
        }
        int firstType = -1;
        int secondType = -1;
        for (int slot = 0; slot < GameState.slotFilled.length; slot++) {
            if (GameState.slotFilled[slot] == 0) {
                switch (slot) {
                    case 1:
                        firstType = GameState.playerSide == 0 ? 1 : 31;
                        break;
                    case 2:
                        if (GameState.playerSide == 0) {
                            firstType = 5;
                            secondType = 4;
                        } else {
                            firstType = 35;
                            secondType = 34;
                        }
                        break;
                    case 3:
                        firstType = GameState.playerSide == 0 ? 5 : 35;
                        break;
                    case 4:
                        firstType = GameState.playerSide == 0 ? 2 : 32;
                        break;
                    case 6:
                        firstType = GameState.playerSide == 0 ? 4 : 34;
                        break;
                    case 7:
                        firstType = GameState.playerSide == 0 ? 7 : 37;
                        break;
                }
                if (firstType >= 0) {
                    GameState.occupancy[GameState.unitTypes[firstType][20]][GameState.unitTypes[firstType][21]] = 1;
                }
                if (secondType >= 0) {
                    GameState.occupancy[GameState.unitTypes[secondType][20]][GameState.unitTypes[secondType][21]] = 1;
                }
            }
        }
    }

    /**
     * Draws the skill animations attached to unit i. Screen position is tile times 24 minus the
     * camera, plus the sliding offsets in columns 12 and 13, shifted 5 pixels left and up, with 38
     * added to y.
     */
    static void drawUnitEffects(int i) {
        boolean drawNext = false;
        // Units in a player slot (column 14 non-negative) also get animation 16 for each effect
        // they cast whose counter is below 8. Math.abs keeps negative start counters in range: -5
        // gives frame 1.
        if (GameState.units[i][14] >= 0) {
            for (int e = 0; e < GameState.skillEffects.length; e++) {
                if (GameState.skillEffects[e][0] >= 0 && GameState.skillEffects[e][3] == i && GameState.skillEffects[e][2] < 8 && GameState.skillTypes[GameState.skillEffects[e][0]][10] >= 0) {
                    GameState.effectSprites[4].drawAnimFrame(GameCanvas.graphics, 16, Math.abs(GameState.skillEffects[e][2] % 4),
                            GameState.units[i][1] * 24 - GameState.cameraX + GameState.units[i][12] - 5,
                            GameState.units[i][2] * 24 - GameState.cameraY + GameState.units[i][13] + 38 - 5, 0, 0, 0);
                }
            }
        }
        // This pass draws every active effect whose target in column 4 is this unit. It uses the
        // skill's sprite from skillTypes column 11, with the counter taken modulo that sprite's
        // frame count. Counters below 0 are skipped, so a delayed start appears once it reaches 0.
        for (int e = 0; e < GameState.skillEffects.length; e++) {
            if (GameState.skillEffects[e][0] >= 0) {
                if (GameState.skillEffects[e][4] == i) {
                    drawNext = true;
                }
                if (drawNext) {
                    if (GameState.skillEffects[e][2] >= 0 && GameState.skillTypes[GameState.skillEffects[e][0]][10] >= 0 && GameState.skillEffects[e][2] >= 0) {
                        GameState.effectSprites[4].drawAnimFrame(GameCanvas.graphics, GameState.skillTypes[GameState.skillEffects[e][0]][11],
                                GameState.skillEffects[e][2] % GameState.effectSprites[4].frameCounts[GameState.skillTypes[GameState.skillEffects[e][0]][11]],
                                GameState.units[i][1] * 24 - GameState.cameraX + GameState.units[i][12] - 5,
                                GameState.units[i][2] * 24 - GameState.cameraY + GameState.units[i][13] + 38 - 5, 0, 0, 0);
                    }
                    drawNext = false;
                }
            }
        }
    }

    /**
     * Lays out the message dialog. It counts messages whose column 4 is not 3 and picks
     * dialogSplit, the index where the visible window starts. The text width narrows to 135 when
     * there is a split or more than four such messages. The box is sized from the tallest run of
     * four visible messages, with each height read from pageHeights[0] after
     * GameCanvas.layoutText. dialogHeight holds it. dialogY centres the box on y 120, then
     * moves up by the height of every visible message before the split.
     */
    static void layoutMessages() {
        GameState.dialogHeight = 0;
        GameState.dialogCount = 0;
        GameState.dialogStartY = 0;
        GameState.dialogY = 0;
        GameState.dialogSplit = 0;
        GameState.dialogVisible = 1;
        int textWidth = 150;
        for (int m = 0; m < GameState.messages.length; m++) {
            if (GameState.messages[m][4] != 3) {
                GameState.dialogCount++;
            }
        }
        if (GameState.dialogCount > 4) {
            for (int m = 0; m < GameState.messages.length; m++) {
                if (GameState.messages[m][6] == 1) {
                    GameState.dialogSplit = m;
                }
            }
        }
        int visibleCount = GameState.dialogCount;
        int split = -1;
        int counted = 0;
        // Walking backwards, split ends at the lowest index with column 6 equal to 1 that has more
        // than four visible messages at or after it.
        for (int m = GameState.messages.length - 1; m >= 0; m--) {
            if (GameState.messages[m][4] != 3) {
                counted++;
            }
            if (GameState.messages[m][6] == 1 && counted > 4) {
                split = m;
            }
        }
        // Without such a marker, the split falls on the fourth visible message from the end, so
        // the last four visible messages form the window. With four or fewer it stays -1 and is
        // raised to 0.
        if (split == -1) {
            int tailCount = 0;
            for (int m = GameState.messages.length - 1; m >= 0; m--) {
                if (GameState.messages[m][4] != 3) {
                    tailCount++;
                }
                if (tailCount == 4) {
                    split = m;
                    break;
                }
            }
        }
        GameState.dialogSplit = split;
        if (GameState.dialogSplit < 0) {
            GameState.dialogSplit = 0;
        }
        if (GameState.dialogSplit > 0 || visibleCount > 4) {
            textWidth -= 15;
        }
        // Every start index is measured over up to four visible messages, and the tallest total
        // wins. Each line takes its layout height raised to 17, or plus 4 when already 17 or more.
        // Heights 12 and 20 give 17 + 24 = 41, and the base 30 makes 71.
        for (int start = 0; start < GameState.messages.length; start++) {
            int lines = 0;
            int height = 30;
            for (int m = start; m < GameState.messages.length && lines != 4; m++) {
                if (GameState.messages[m][4] != 3) {
                    lines++;
                    GameCanvas.layoutText(GameState.fonts, GameState.iconSheet, 7, GameState.messages[m][5], 0, textWidth, 50, 0);
                    int lineHeight = GameCanvas.pageHeights[0];
                    if (lineHeight < 17) {
                        lineHeight = 17;
                    } else {
                        lineHeight += 4;
                    }
                    height += lineHeight;
                }
            }
            if (GameState.dialogHeight < height) {
                GameState.dialogHeight = height;
            }
        }
        // A box height of 110 puts dialogY at 65, before the upward move for messages ahead of the
        // split.
        GameState.dialogY = 120 - GameState.dialogHeight / 2;
        for (int m = 0; m < GameState.dialogSplit; m++) {
            if (GameState.messages[m][4] != 3) {
                GameCanvas.layoutText(GameState.fonts, GameState.iconSheet, 7, GameState.messages[m][5], 0, textWidth, 50, 0);
                int lineHeight = GameCanvas.pageHeights[0];
                if (lineHeight < 17) {
                    lineHeight = 17;
                } else {
                    lineHeight += 4;
                }
                GameState.dialogY -= lineHeight;
            }
        }
        GameState.dialogStartY = GameState.dialogY;
    }

    /**
     * Moves the cursor to the tile. If the cursor was at least 10 away by GameState.distance, the
     * camera is also recentred on the tile. Tiles are 24 pixels, and the camera is clamped between
     * 0 and the map size minus the 320 by 240 screen, with 15 extra pixels allowed at the bottom.
     * On a 30-tile-wide map the largest cameraX is 400.
     */
    static void centerCamera(int tileX, int tileY) {
        if (GameState.distance(GameState.cursorX, GameState.cursorY, tileX, tileY) >= 10) {
            GameState.cameraX = tileX * 24 - GameCanvas.viewWidth / 2;
            GameState.cameraY = tileY * 24 - GameCanvas.viewHeight / 2;
            if (GameState.cameraX < 0) {
                GameState.cameraX = 0;
            }
            if (GameState.cameraY < 0) {
                GameState.cameraY = 0;
            }
            // The upper clamps run after the lower ones, so on a map narrower than the screen the
            // camera ends negative.
            if (GameState.cameraX > GameState.mapWidth * 24 - 320) {
                GameState.cameraX = GameState.mapWidth * 24 - 320;
            }
            if (GameState.cameraY > GameState.mapHeight * 24 - 240 + 15) {
                GameState.cameraY = GameState.mapHeight * 24 - 240 + 15;
            }
        }
        // These run whether or not the camera moved, and pendingScroll is set to -1 on every call.
        GameState.centerX = 160;
        GameState.centerY = 120;
        GameState.cursorX = tileX;
        GameState.cursorY = tileY;
        GameState.pendingScroll = -1;
    }

    /**
     * Chooses the slot whose unit acts next. If actions remain and readyFlags sum to non-zero, the
     * selection is kept; if no slot is selected, the first slot whose unit is on playerSide is
     * taken. Otherwise selectedSlot steps through its group of five and wraps (3 to 4, 4 to 0, 9
     * to 5) until it finds a unit on playerSide, clearing pendingSkill at each step. That group must
     * hold such a unit or the loop never ends. actionsLeft always ends at 0.
     */
    static void selectNextUnit() {
        int readyTotal = 0;
        for (int k = 0; k < GameState.readyFlags.length; k++) {
            readyTotal += GameState.readyFlags[k];
        }
        if (GameState.actionsLeft != 0 && readyTotal != 0 || GameState.selectedSlot < 0) {
            if (GameState.selectedSlot < 0) {
                for (int k = 0; k < GameState.playerSlots.length; k++) {
                    if (GameState.playerSlots[k][0] >= 0 && GameState.units[GameState.playerSlots[k][0]][4] == GameState.playerSide) {
                        GameState.selectedSlot = k;
                        GameState.actionsLeft = 0;
                        break;
                    }
                }
            }
        } else {
            do {
                GameState.selectedSlot = GameState.selectedSlot % 5 < 4 ? GameState.selectedSlot + 1 : GameState.selectedSlot - 4;
                GameState.pendingSkill = -1;
            } while (GameState.playerSlots[GameState.selectedSlot][0] < 0
                    || GameState.playerSlots[GameState.selectedSlot][0] >= 0
                    && GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][4] != GameState.playerSide);
        }
        GameState.actionsLeft = 0;
    }

    /**
     * Sets a slot's level and updates what depends on it: arms type-10 triggers, refills the
     * learned-skill list and clamps experience into the level's range.
     */
    static void setUnitLevel(int slot, int level) {
        int skillCount = 0;
        int experience = GameState.playerSlots[slot][4];
        // The uncapped level is stored before the cap in column 10 is applied. Column 3 can
        // therefore exceed the cap, while skills, triggers and experience use the capped value. A
        // negative column 10 means no cap.
        GameState.playerSlots[slot][3] = level;
        if (level > GameState.playerSlots[slot][10] && GameState.playerSlots[slot][10] >= 0) {
            level = GameState.playerSlots[slot][10];
        }
        for (int t = 0; t < GameState.triggers.length; t++) {
            // Arms type-10 triggers for this slot whose column 6 is -1 or equal to the capped
            // level, as long as columns 12 and 13 still allow repeats. checkTrigger later consumes
            // the 1 written to column 8.
            if (GameState.triggers[t][3] == 10 && (GameState.triggers[t][12] == 0 || GameState.triggers[t][12] > GameState.triggers[t][13]) && GameState.triggers[t][5] == slot && (GameState.triggers[t][6] == -1 || GameState.triggers[t][6] == level)) {
                GameState.triggers[t][8] = 1;
            }
        }
        // skill id / required level pairs
        for (int k = 8; k < 15; k += 2) {
            // Each pair whose required level is met is copied, in order, into playerSlots columns
            // 6 onward. Entries past the last learned skill keep whatever they held before.
            if (GameState.unitSkills[slot][k + 1] <= level) {
                GameState.playerSlots[slot][6 + skillCount] = GameState.unitSkills[slot][k];
                skillCount++;
            }
        }
        // Experience is pulled into the level's band. With thresholds 0, 100, 250 at level 1, 40
        // becomes 100 and 300 becomes 250. At the last level only the lower bound applies.
        if (experience < GameState.levelThresholds[level]) {
            GameState.playerSlots[slot][4] = GameState.levelThresholds[level];
        }
        if (level < GameState.levelThresholds.length - 1 && experience >= GameState.levelThresholds[level + 1]) {
            GameState.playerSlots[slot][4] = GameState.levelThresholds[level + 1];
        }
    }

    /**
     * Stores new experience for a slot and works out its level from levelThresholds, capped at the
     * level in column 10, which must be a valid threshold index. With thresholds 0, 100, 250, 450
     * and cap 3, 260 gives level 2, while 500 gives level 3 and is cut to 450. Experience below
     * threshold 0 falls to level 0. On a level change, the floating text and sound 9 appear only
     * after turn 20, and setUnitLevel clamps the experience again.
     */
    static void setUnitExperience(int slot, int experience) {
        int oldLevel = GameState.playerSlots[slot][3];
        int newLevel = 0;
        if (experience >= GameState.levelThresholds[GameState.playerSlots[slot][10]]) {
            newLevel = GameState.playerSlots[slot][10];
            experience = GameState.levelThresholds[GameState.playerSlots[slot][10]];
        } else {
            for (int k = 0; k < GameState.levelThresholds.length - 1; k++) {
                if (experience >= GameState.levelThresholds[k] && experience < GameState.levelThresholds[k + 1]) {
                    newLevel = k;
                }
            }
        }
        GameState.playerSlots[slot][4] = experience;
        if (oldLevel != newLevel) {
            if (GameState.turnCount > 20) {
                GameState.spawnFloatingText(0, 0, slot, 1);
                GameCanvas.playSound(9);
            }
            setUnitLevel(slot, newLevel);
            GameState.mapDirty = true;
        }
    }

    /**
     * Applies effect row effectIndex to its target unit (column 4). The unit has three buff slots:
     * columns 25/26, 27/28 and 29/30 each hold an effect index and its value. A slot already
     * holding this effect has its value recomputed; otherwise the first slot with index -1 takes
     * it. If all three hold other effects, nothing is stored. Power is skillTypes column 7, and
     * column 9 names the affected stat.
     */
    static void applySkillEffect(int effectIndex) {
        short power = GameState.skillTypes[GameState.skillEffects[effectIndex][0]][7];
        for (int k = 0; k < 3; k++) {
            if (GameState.units[GameState.skillEffects[effectIndex][4]][25 + k * 2] == effectIndex) {
                short value;
                // On refresh of a skill with column 5 at 0, a percent skill (column 8 = 1) replaces
                // the value with power * base / 100. Others add base + power onto the current
                // value: base 10, power 5 and current 15 give 30. Column 5 non-zero stores power.
                if (GameState.skillTypes[GameState.skillEffects[effectIndex][0]][5] == 0) {
                    short baseStat = GameState.unitTypes[GameState.units[GameState.skillEffects[effectIndex][4]][3]][GameState.skillTypes[GameState.skillEffects[effectIndex][0]][9]];
                    if (GameState.skillTypes[GameState.skillEffects[effectIndex][0]][8] == 1) {
                        value = (short) (power * baseStat / 100);
                    } else {
                        value = (short) (GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] + (baseStat + power));
                    }
                } else {
                    value = power;
                }
                GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] = value;
                return;
            }
        }
        for (int k = 0; k < 3; k++) {
            if (GameState.units[GameState.skillEffects[effectIndex][4]][25 + k * 2] != -1) {
                continue;
            }
            GameState.units[GameState.skillEffects[effectIndex][4]][25 + k * 2] = (short) effectIndex;
            // Skills whose column 5 is non-zero store the power itself, and three skill ids act at
            // once. Skill 12 moves half of the target's HP to the caster (41 HP moves 20). Skill
            // 13 plays sound 10 and queues skill 17 on the target with skill 13's duration. Skill
            // 18 clears target columns 7, 8, 9, 17 and 18.
            if (GameState.skillTypes[GameState.skillEffects[effectIndex][0]][5] != 0) {
                GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] = power;
                switch (GameState.skillEffects[effectIndex][0]) {
                    case 12: {
                        int half = GameState.units[GameState.skillEffects[effectIndex][4]][5] / 2;
                        adjustHp(GameState.skillEffects[effectIndex][4], -half);
                        adjustHp(GameState.skillEffects[effectIndex][3], half);
                        return;
                    }
                    case 13:
                        GameCanvas.playSound(10);
                        queueSkill(17, GameState.skillTypes[13][3], 0, GameState.skillEffects[effectIndex][4]);
                        break;
                    case 18:
                        GameState.units[GameState.skillEffects[effectIndex][4]][17] = -1;
                        GameState.units[GameState.skillEffects[effectIndex][4]][18] = -1;
                        GameState.units[GameState.skillEffects[effectIndex][4]][8] = 0;
                        GameState.units[GameState.skillEffects[effectIndex][4]][9] = 0;
                        GameState.units[GameState.skillEffects[effectIndex][4]][7] = 0;
                        return;
                }
                return;
            }
            short baseStat = GameState.unitTypes[GameState.units[GameState.skillEffects[effectIndex][4]][3]][GameState.skillTypes[GameState.skillEffects[effectIndex][0]][9]];
            // New stat buffs build on the base. Percent skills store base + power * base / 100, so
            // base 40 and power 25 give 50; other skills store base + power.
            if (GameState.skillTypes[GameState.skillEffects[effectIndex][0]][8] == 1) {
                GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] = (short) (baseStat + power * baseStat / 100);
            } else {
                GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] = (short) (baseStat + power);
            }
            // If the result is 0 and the stat is column 23, the unit's columns 8 and 9 are also
            // cleared.
            if (GameState.units[GameState.skillEffects[effectIndex][4]][26 + k * 2] == 0 && GameState.skillTypes[GameState.skillEffects[effectIndex][0]][9] == 23) {
                GameState.units[GameState.skillEffects[effectIndex][4]][8] = 0;
                GameState.units[GameState.skillEffects[effectIndex][4]][9] = 0;
                return;
            }
            break;
        }
    }

    /**
     * Returns a unit's stat. The value in the first buff slot whose skill has column 5 equal to 0
     * and column 9 equal to statId takes priority; otherwise it is the type's base value in
     * unitTypes. A null unit gives 0. updateUnit uses stat 2 as the number of calls per tile step.
     */
    static int getUnitStat(int unitIndex, int statId) {
        if (GameState.units[unitIndex] != null) {
            for (int i = 0; i < 3; i++) {
                if (GameState.units[unitIndex][25 + (i * 2)] >= 0 && GameState.skillTypes[GameState.skillEffects[GameState.units[unitIndex][25 + (i * 2)]][0]][5] == 0 && GameState.skillTypes[GameState.skillEffects[GameState.units[unitIndex][25 + (i * 2)]][0]][9] == statId) {
                    return GameState.units[unitIndex][26 + (i * 2)];
                }
            }
            return GameState.unitTypes[GameState.units[unitIndex][3]][statId];
        }
        return 0;
    }

    /**
     * Frees an effect row. For skills with column 5 of 0, 2 or 3 it empties the target's buff slot
     * that points at this row. Only the index column becomes -1; getUnitStat and findSkillEffect
     * test the index first, so the old value is ignored. The row itself is always released by
     * setting column 0 to -1.
     */
    static void clearSkillEffect(int effectIndex) {
        switch (GameState.skillTypes[GameState.skillEffects[effectIndex][0]][5]) {
            case 0:
            case 2:
            case 3:
                for (int k = 0; k < 3; k++) {
                    if (GameState.units[GameState.skillEffects[effectIndex][4]] != null && GameState.units[GameState.skillEffects[effectIndex][4]][25 + (k * 2)] == effectIndex) {
                        GameState.units[GameState.skillEffects[effectIndex][4]][25 + (k * 2)] = -1;
                        switch (GameState.skillEffects[effectIndex][0]) {
                            // Ending skill 11 sets the target's column 0 to 0. It also places a
                            // decoy with the target's tile and side in the first decoy row whose
                            // column 0 is 0, marking the tile as 12000 + row. If no decoy row is
                            // free, only column 0 changes.
                            case 11:
                                GameState.units[GameState.skillEffects[effectIndex][4]][0] = 0;
                                for (int d = 0; d < GameState.decoys.length; d++) {
                                    if (GameState.decoys[d][0] == 0) {
                                        GameState.decoys[d][0] = 99;
                                        GameState.decoys[d][1] = GameState.units[GameState.skillEffects[effectIndex][4]][1];
                                        GameState.decoys[d][2] = GameState.units[GameState.skillEffects[effectIndex][4]][2];
                                        GameState.decoys[d][10] = GameState.units[GameState.skillEffects[effectIndex][4]][4];
                                        GameState.decoys[d][11] = 10;
                                        GameState.decoys[d][8] = 10;
                                        GameState.decoys[d][3] = 6;
                                        GameState.decoys[d][4] = 0;
                                        GameState.decoys[d][6] = 1;
                                        GameState.decoys[d][7] = 1;
                                        GameState.decoys[d][5] = 1;
                                        GameState.tileGrid[GameState.units[GameState.skillEffects[effectIndex][4]][1]][GameState.units[GameState.skillEffects[effectIndex][4]][2]] = (short) (d + 12000);
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        GameState.skillEffects[effectIndex][0] = -1;
    }

    /**
     * Returns the stored value of the first buff slot on the unit that holds skillId, or -1 when
     * none does. In stage 10 with a skill pending it always returns -1. A stored value of -1
     * cannot be told apart from no match.
     */
    static int findSkillEffect(int unitIndex, int skillId) {
        if (GameState.stage == 10 && GameState.pendingSkill == -1 || GameState.stage != 10) {
            for (int k = 0; k < 3; k++) {
                if (GameState.units[unitIndex] != null && GameState.units[unitIndex][25 + (k * 2)] >= 0 && GameState.skillEffects[GameState.units[unitIndex][25 + (k * 2)]][0] == skillId) {
                    return GameState.units[unitIndex][26 + (k * 2)];
                }
            }
        }
        return -1;
    }

    /**
     * Adds amount to the HP of the unit on tile (x, y), if the tile holds a unit (13000 and above)
     * whose column 0 is non-zero. Positive amounts heal and negative ones damage. HP is capped at
     * the type's base max, plus unitSkills[slot][7] times the slot level for units in a player
     * slot, so max 50 at 45 HP plus 10 ends at 50. HP at 0 or below hands the unit to killUnit
     * with -1.
     */
    static void adjustHpAt(int x, int y, int amount) {
        if (GameState.tileGrid[x][y] >= 13000 && GameState.units[GameState.tileGrid[x][y] - 13000][0] != 0) {
            int maxBonus = 0;
            if (GameState.units[GameState.tileGrid[x][y] - 13000][14] >= 0) {
                maxBonus = 0 + GameState.unitSkills[GameState.units[GameState.tileGrid[x][y] - 13000][14]][7] * GameState.playerSlots[GameState.units[GameState.tileGrid[x][y] - 13000][14]][3];
            }
            // The compound assignment narrows to short, so sums beyond the short range wrap.
            GameState.units[GameState.tileGrid[x][y] - 13000][5] += amount;
            if (GameState.units[GameState.tileGrid[x][y] - 13000][5] > GameState.unitTypes[GameState.units[GameState.tileGrid[x][y] - 13000][3]][1] + maxBonus) {
                GameState.units[GameState.tileGrid[x][y] - 13000][5] = (short) (GameState.unitTypes[GameState.units[GameState.tileGrid[x][y] - 13000][3]][1] + maxBonus);
            }
            if (GameState.units[GameState.tileGrid[x][y] - 13000][5] <= 0) {
                GameState.killUnit(GameState.tileGrid[x][y] - 13000, -1);
            }
        }
    }

    /**
     * Same cap and kill rule as adjustHpAt, but addressed by unit index and without the column 0
     * test.
     */
    private static void adjustHp(int unitIndex, int amount) {
        int maxBonus = 0;
        if (GameState.units[unitIndex][14] >= 0) {
            maxBonus = 0 + GameState.unitSkills[GameState.units[unitIndex][14]][7] * GameState.playerSlots[GameState.units[unitIndex][14]][3];
        }
        GameState.units[unitIndex][5] += amount;
        if (GameState.units[unitIndex][5] > GameState.unitTypes[GameState.units[unitIndex][3]][1] + maxBonus) {
            GameState.units[unitIndex][5] = (short) (GameState.unitTypes[GameState.units[unitIndex][3]][1] + maxBonus);
        }
        if (GameState.units[unitIndex][5] <= 0) {
            GameState.killUnit(unitIndex, -1);
        }
    }

    /**
     * Starts a skill from a player slot according to its target kind in skillTypes column 1. Kinds
     * 0 and 1 play sound 10 and queue at once, with the slot's unit as caster. Kinds 2 to 5 only
     * set pendingSkill, which updateUnit casts once the caster is within distance 5 and skillArmed
     * is set. Other kinds do nothing.
     */
    static void useSkill(int playerSlot, int skillId) {
        switch (GameState.skillTypes[skillId][1]) {
            case 0:
            case 1:
                GameCanvas.playSound(10);
                queueSkill(skillId, GameState.skillTypes[skillId][3], 0, GameState.playerSlots[playerSlot][0]);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                GameState.pendingSkill = skillId;
                break;
        }
    }

    /**
     * Writes a new effect row for skillId into the first row whose column 0 is negative, with
     * duration, start frame, caster, and a target in column 4 chosen by target kind. Every row
     * written plays sound 10, resets the caster slot's charge in column 2 to 0, and sets its
     * chargeMax in column 1 to skill column 12. The caster must be in a player slot (column 14
     * non-negative). With no free row, nothing is queued.
     */
    static void queueSkill(int skillId, int duration, int startFrame, int casterIndex) {
        switch (GameState.skillTypes[skillId][1]) {
            case 0:
                for (int e = 0; e < GameState.skillEffects.length; e++) {
                    if (GameState.skillEffects[e][0] < 0) {
                        GameCanvas.playSound(10);
                        GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                        GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                        GameState.skillEffects[e][0] = (short) skillId;
                        GameState.skillEffects[e][1] = (short) duration;
                        GameState.skillEffects[e][2] = (short) startFrame;
                        GameState.skillEffects[e][3] = (short) casterIndex;
                        GameState.skillEffects[e][4] = (short) casterIndex;
                        return;
                    }
                }
                break;
            case 1:
                // Kind 1 gives one row to the caster and one to every live unit whose column 15
                // equals the caster's slot, so three such units use three rows. When rows run out,
                // the remaining units are skipped.
                for (int u = 0; u < GameState.units.length; u++) {
                    if (GameState.units[u] != null && GameState.units[u][0] > 0 && (GameState.units[u][15] == GameState.units[casterIndex][14] || u == casterIndex)) {
                        for (int e = 0; e < GameState.skillEffects.length; e++) {
                            if (GameState.skillEffects[e][0] < 0) {
                                GameCanvas.playSound(10);
                                GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                                GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                                GameState.skillEffects[e][0] = (short) skillId;
                                GameState.skillEffects[e][1] = (short) duration;
                                GameState.skillEffects[e][2] = (short) startFrame;
                                GameState.skillEffects[e][3] = (short) casterIndex;
                                GameState.skillEffects[e][4] = (short) u;
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
                // Kind 2 targets the unit under the cursor when it is on playerSide. Kind 3 requires
                // a unit on another side with side below 3, and skill 11 cannot target a unit in a
                // player slot.
                if (GameState.tileGrid[GameState.cursorX][GameState.cursorY] >= 13000 && GameState.units[GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000][4] == GameState.playerSide) {
                    for (int e = 0; e < GameState.skillEffects.length; e++) {
                        if (GameState.skillEffects[e][0] < 0) {
                            GameCanvas.playSound(10);
                            GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                            GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                            GameState.skillEffects[e][0] = (short) skillId;
                            GameState.skillEffects[e][1] = (short) duration;
                            GameState.skillEffects[e][2] = (short) startFrame;
                            GameState.skillEffects[e][3] = (short) casterIndex;
                            GameState.skillEffects[e][4] = (short) (GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000);
                            return;
                        }
                    }
                }
                break;
            case 3:
                if (GameState.tileGrid[GameState.cursorX][GameState.cursorY] >= 13000 && (GameState.units[GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000][14] < 0 || skillId != 11) && GameState.units[GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000][4] != GameState.playerSide && GameState.units[GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000][4] < 3) {
                    for (int e = 0; e < GameState.skillEffects.length; e++) {
                        if (GameState.skillEffects[e][0] < 0) {
                            GameCanvas.playSound(10);
                            GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                            GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                            GameState.skillEffects[e][0] = (short) skillId;
                            GameState.skillEffects[e][1] = (short) duration;
                            GameState.skillEffects[e][2] = (short) startFrame;
                            GameState.skillEffects[e][3] = (short) casterIndex;
                            GameState.skillEffects[e][4] = (short) (GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 13000);
                            return;
                        }
                    }
                }
                break;
            case 4:
                // Kind 4 targets the tile itself, storing cursorX in column 4 and cursorY in
                // column 5.
                for (int k = 0; k < GameState.skillEffects.length; k++) {
                    if (GameState.skillEffects[k][0] < 0) {
                        GameCanvas.playSound(10);
                        GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                        GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                        GameState.skillEffects[k][0] = (short) skillId;
                        GameState.skillEffects[k][1] = (short) duration;
                        GameState.skillEffects[k][2] = (short) startFrame;
                        GameState.skillEffects[k][3] = (short) casterIndex;
                        GameState.skillEffects[k][4] = (short) GameState.cursorX;
                        GameState.skillEffects[k][5] = (short) GameState.cursorY;
                        return;
                    }
                }
                break;
            case 5:
                // Kind 5 accepts any encoded occupant of 11000 and up whose faction differs from
                // playerSide and whose HP is positive, and stores the raw tile value rather than an
                // index. A failed faction or HP check clears pendingSkill. Skill 3 also spawns a
                // shot from the caster toward its column 9 target.
                if (GameState.tileGrid[GameState.cursorX][GameState.cursorY] >= 11000) {
                    if (ScreenHelper.getFaction(GameState.tileGrid[GameState.cursorX][GameState.cursorY]) != GameState.playerSide && ScreenHelper.getHp(GameState.tileGrid[GameState.cursorX][GameState.cursorY]) > 0) {
                        for (int e = 0; e < GameState.skillEffects.length; e++) {
                            if (GameState.skillEffects[e][0] < 0) {
                                if (skillId == 3) {
                                    GameState.spawnShot(GameState.units[casterIndex][1], GameState.units[casterIndex][2], GameState.units[casterIndex][9], casterIndex + 13000, 4);
                                }
                                GameCanvas.playSound(10);
                                GameState.playerSlots[GameState.units[casterIndex][14]][2] = 0;
                                GameState.playerSlots[GameState.units[casterIndex][14]][1] = GameState.skillTypes[skillId][12];
                                GameState.skillEffects[e][0] = (short) skillId;
                                GameState.skillEffects[e][1] = (short) duration;
                                GameState.skillEffects[e][2] = (short) startFrame;
                                GameState.skillEffects[e][3] = (short) casterIndex;
                                GameState.skillEffects[e][4] = GameState.tileGrid[GameState.cursorX][GameState.cursorY];
                                return;
                            }
                        }
                        break;
                    }
                    GameState.pendingSkill = -1;
                    return;
                }
                break;
        }
    }

    /**
     * Shows a popup in row 0 of the popups table. If row 0 already shows the same style and its
     * timer in column 0 is running, only its count in column 4 rises and the timer restarts at
     * 150. Otherwise every row shifts down by one, dropping the last, and row 0 starts at x -640
     * and y 40 with a count of 1.
     */
    static void addPopup(int popupStyle, int value) {
        if (GameState.popups[0][3] == popupStyle && GameState.popups[0][0] > 0) {
            GameState.popups[0][4]++;
            GameState.popups[0][0] = 150;
            return;
        }
        for (int p = GameState.popups.length - 1; p > 0; p--) {
            GameState.popups[p][0] = GameState.popups[p - 1][0];
            GameState.popups[p][1] = GameState.popups[p - 1][1];
            GameState.popups[p][2] = GameState.popups[p - 1][2];
            GameState.popups[p][4] = GameState.popups[p - 1][4];
            GameState.popups[p][3] = GameState.popups[p - 1][3];
            GameState.popups[p][5] = GameState.popups[p - 1][5];
        }
        GameState.popups[0][0] = 150;
        GameState.popups[0][1] = -640;
        GameState.popups[0][2] = 40;
        GameState.popups[0][4] = 1;
        GameState.popups[0][3] = (short) popupStyle;
        GameState.popups[0][5] = (short) value;
    }

    /**
     * Draws and ages every popup whose timer is positive, easing each toward its place in a stack
     * of 32-pixel steps and decrementing its timer once per call. Text ids: styles 0 to 3 pick one
     * of two texts by count (44 for a count of 1, 45 otherwise, for style 0), and styles 4 to 9
     * use fixed ids. Styles 10 to 12 add the popup's value to a base, so style 11 with value 3
     * uses text 17.
     */
    static void drawPopups() {
        int slotY = 0;
        int previous = -1;
        for (int p = 0; p < GameState.popups.length; p++) {
            if (GameState.popups[p][0] > 0) {
                int textId = 0;
                if (GameState.popups[p][4] == 1) {
                    switch (GameState.popups[p][3]) {
                        case 0:
                            textId = 44;
                            break;
                        case 1:
                            textId = 46;
                            break;
                        case 2:
                            textId = 50;
                            break;
                        case 3:
                            textId = 52;
                            break;
                    }
                } else {
                    switch (GameState.popups[p][3]) {
                        case 0:
                            textId = 45;
                            break;
                        case 1:
                            textId = 47;
                            break;
                        case 2:
                            textId = 51;
                            break;
                        case 3:
                            textId = 53;
                            break;
                    }
                }
                switch (GameState.popups[p][3]) {
                    case 4:
                        textId = 12;
                        break;
                    case 5:
                        textId = 48;
                        break;
                    case 6:
                        textId = 49;
                        break;
                    case 7:
                        textId = 13;
                        break;
                    case 8:
                        textId = 162;
                        break;
                    case 9:
                        textId = 164;
                        break;
                    case 10:
                        textId = 34 + GameState.popups[p][5];
                        break;
                    case 11:
                        textId = 14 + GameState.popups[p][5];
                        break;
                    case 12:
                        textId = 24 + GameState.popups[p][5];
                        break;
                }
                GameCanvas.layoutText(GameState.fonts, GameState.iconSheet, 2, textId, 0, 100, 50, 0);
                int textWidth = GameCanvas.maxPageWidth;
                int textHeight = GameCanvas.pageHeights[GameState.popupMetric];
                // x moves to half its value plus 10: from -640 it goes -310, -145, -63, -22, -1,
                // 9, 15 and settles at 20. y moves halfway toward 40 plus 32 for each popup
                // already drawn in this call.
                GameState.popups[p][1] += 10 - GameState.popups[p][1] / 2;
                GameState.popups[p][2] += (slotY + 40 - GameState.popups[p][2]) / 2;
                slotY += 32;
                int popupX = GameState.popups[p][1];
                short popupY = GameState.popups[p][2];
                // When the global popupStyle is 2, the timer is cut to 17 at once, so the popup
                // goes straight into its slide-out.
                if (GameState.popupStyle == 2 && GameState.popups[p][0] > 17) {
                    GameState.popups[p][0] = 17;
                }
                // slide out during the last frames
                if (GameState.popups[p][0] < 17) {
                    // Each of the last frames moves x another 10 pixels left; at timer 7 the shift
                    // is 100 pixels.
                    popupX -= (17 - GameState.popups[p][0]) * 10;
                }
                // clipRect narrows the current clip to the popup band, and the setClip at the
                // end of each popup covers the whole screen again.
                GameCanvas.graphics.clipRect(50, 160, 125, 35);
                // Styles 0 to 3 with a count above 1 pass the count through setLineArg before
                // their text is drawn.
                if (GameState.popups[p][4] > 1 && GameState.popups[p][3] < 4) {
                    GameCanvas.setLineArg(0, GameState.popups[p][4]);
                }
                GameCanvas.drawText(GameCanvas.graphics, GameState.fonts, GameState.iconSheet, 2, textId, 0, popupX + 49, popupY + 130 + 10 - textHeight / 2, textWidth, 50, 0, 4);
                GameState.popups[p][0]--;
                if (popupX >= 10) {
                    GameState.uiSheet.drawFrame(GameCanvas.graphics, 59, 52, popupY + 130, 0, 0, 0);
                }
                // slotY already includes this popup, so the test compares y with its target minus
                // 5. While this popup is still rising toward its slot, the popup drawn before it
                // is sent back to x -640 once that one has moved left past -160.
                if (previous != -1 && GameState.popups[p][2] < slotY + 40 - 32 - 5 && GameState.popups[previous][1] < -160) {
                    GameState.popups[previous][1] = -640;
                }
                previous = p;
                GameState.setClip(GameCanvas.graphics, 0, 0, 320, 240);
            }
        }
    }

    /**
     * Builds a 4-bit neighbour mask for tiles whose fog is 1 or 3, counting neighbours with
     * fog 1 or 3: left adds 4, right 8, above 2, below 1. The map edge counts as empty, and a
     * tile with such neighbours left and below gives 5. Any other fog gives 0, and with no
     * fog array every tile reports 15.
     */
    static int fogMask(int x, int y) {
        int mask = 0;
        if (GameState.fog != null) {
            if (x > 0 && (GameState.fog[x - 1][y] == 1 || GameState.fog[x - 1][y] == 3)) {
                mask = 4;
            }
            if (x < GameState.mapWidth - 1 && (GameState.fog[x + 1][y] == 1 || GameState.fog[x + 1][y] == 3)) {
                mask += 8;
            }
            if (y > 0 && (GameState.fog[x][y - 1] == 1 || GameState.fog[x][y - 1] == 3)) {
                mask += 2;
            }
            if (y < GameState.mapHeight - 1 && (GameState.fog[x][y + 1] == 1 || GameState.fog[x][y + 1] == 3)) {
                mask++;
            }
            if (GameState.fog[x][y] == 1 || GameState.fog[x][y] == 3) {
                return mask;
            }
            return 0;
        }
        return 15;
    }

    /**
     * For a tile whose fog is neither 0 nor 2, turns fog 1 into 3 across the surrounding 3
     * by 3 block and sets the tile itself to 2, so a second call on the same tile does nothing.
     * Only neighbours passing the bounds test change, and fogMask treats 3 like 1.
     */
    static void revealTile(int x, int y) {
        if (GameState.fog[x][y] != 0 && GameState.fog[x][y] != 2) {
            for (int nx = x - 1; nx <= x + 1; nx++) {
                for (int ny = y - 1; ny <= y + 1; ny++) {
                    if (ny >= 0 && nx >= 0 && ny < GameState.mapHeight && nx < GameState.mapWidth && GameState.fog[nx][ny] == 1) {
                        GameState.fog[nx][ny] = 3;
                    }
                }
            }
            GameState.fog[x][y] = 2;
        }
    }

    /**
     * Centres the camera and cursor on the first building of type 16 or 46 that belongs to playerSide,
     * has column 8 at 0 and is not the one under the cursor. It uses the same clamping as
     * centerCamera but skips the distance test. Only one building is handled per call; if none
     * qualifies, nothing changes.
     */
    static void centerOnHeadquarters() {
        for (int i = 0; i < GameState.buildings.length; i++) {
            if (GameState.buildings[i] != null && GameState.buildings[i][0] > 0 && (GameState.buildings[i][3] == 16 || GameState.buildings[i][3] == 46) && GameState.buildings[i][4] == GameState.playerSide && i != GameState.tileGrid[GameState.cursorX][GameState.cursorY] - 11000 && GameState.buildings[i][8] == 0) {
                short tileX = GameState.buildings[i][1];
                short tileY = GameState.buildings[i][2];
                GameState.cameraX = tileX * 24 - GameCanvas.viewWidth / 2;
                GameState.cameraY = tileY * 24 - GameCanvas.viewHeight / 2;
                if (GameState.cameraX < 0) {
                    GameState.cameraX = 0;
                }
                if (GameState.cameraY < 0) {
                    GameState.cameraY = 0;
                }
                if (GameState.cameraX > GameState.mapWidth * 24 - 320) {
                    GameState.cameraX = GameState.mapWidth * 24 - 320;
                }
                if (GameState.cameraY > GameState.mapHeight * 24 - 240 + 15) {
                    GameState.cameraY = GameState.mapHeight * 24 - 240 + 15;
                }
                GameState.centerX = 160;
                GameState.centerY = 120;
                GameState.cursorX = tileX;
                GameState.cursorY = tileY;
                GameState.pendingScroll = -1;
                return;
            }
        }
    }

    /**
     * Maps the signs of a step to a direction number: (+,+) 3, (+,-) 1, (+,0) 2, (-,+) 5, (-,-) 7,
     * (-,0) 6, (0,+) 4 and (0,-) 0. A zero step also returns 0.
     */
    static int directionOf(int dx, int dy) {
        int dirByDelta;
        if (dx > 0) {
            if (dy > 0) {
                dirByDelta = 3;
            } else if (dy < 0) {
                dirByDelta = 1;
            } else {
                dirByDelta = 2;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                dirByDelta = 5;
            } else if (dy < 0) {
                dirByDelta = 7;
            } else {
                dirByDelta = 6;
            }
        } else if (dy > 0) {
            dirByDelta = 4;
        } else if (dy < 0) {
            dirByDelta = 0;
        } else {
            dirByDelta = 0;
        }
        return dirByDelta;
    }

    /**
     * Advances unit i by one call. Column 16 counts the calls left in the current tile step; while
     * it is positive it is decremented and the pixel offsets in columns 12 and 13 shrink toward 0.
     * At 0 the unit may cast its pending skill, collect money effects on its tile, and take the
     * next step from the pathfinder. Units with column 0 at 0 or below, or in state 2, are
     * skipped, though statCounters[2] still counts the call.
     */
    static void updateUnit(int i) {
        GameState.statCounters[2]++;
        if (GameState.units[i][0] > 0 && GameState.units[i][7] != 2) {
            if (GameState.units[i][16] <= 0) {
                if (MovementHelper.pathCache[i] == null) {
                    return;
                }
                if (GameState.units[i][4] == GameState.playerSide) {
                    // Casting happens only for the selected slot's own unit, with an armed skill
                    // of target kind above 1. Kinds 2, 3 and 5 aim at the unit's column 9 target,
                    // decoded by range (13000 unit, 12000 decoy, 11000 building). Other kinds aim at
                    // the last tile of the cached path.
                    if (GameState.selectedSlot >= 0 && GameState.playerSlots[GameState.selectedSlot][0] == i && GameState.pendingSkill >= 0 && GameState.skillArmed == 1 && GameState.skillTypes[GameState.pendingSkill][1] > 1) {
                        int targetX = 0;
                        int targetY = 0;
                        if (GameState.skillTypes[GameState.pendingSkill][1] != 2 && GameState.skillTypes[GameState.pendingSkill][1] != 3 && GameState.skillTypes[GameState.pendingSkill][1] != 5) {
                            targetX = MovementHelper.pathCache[i][MovementHelper.pathCache[i].length - 2];
                            targetY = MovementHelper.pathCache[i][MovementHelper.pathCache[i].length - 1];
                        } else if (GameState.units[i][9] >= 13000) {
                            targetX = GameState.units[GameState.units[i][9] - 13000][1];
                            targetY = GameState.units[GameState.units[i][9] - 13000][2];
                        } else if (GameState.units[i][9] >= 12000) {
                            targetX = GameState.decoys[GameState.units[i][9] - 12000][1];
                            targetY = GameState.decoys[GameState.units[i][9] - 12000][2];
                        } else if (GameState.units[i][9] >= 11000) {
                            targetX = GameState.buildings[GameState.units[i][9] - 11000][1];
                            targetY = GameState.buildings[GameState.units[i][9] - 11000][2];
                        }
                        // Within distance 5 the skill is queued. If skillTypes column 13 is set,
                        // it starts at frame -5 and so appears 5 calls later. The unit then stops:
                        // its targets and state are cleared and it is set again on its own tile.
                        if (GameState.distance(GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][1], GameState.units[GameState.playerSlots[GameState.selectedSlot][0]][2], targetX, targetY) <= 5) {
                            int startFrame;
                            if (GameState.skillTypes[GameState.pendingSkill][13] == -1) {
                                GameCanvas.playSound(10);
                                startFrame = 0;
                            } else {
                                GameCanvas.playSound(10);
                                startFrame = -5;
                            }
                            queueSkill(GameState.pendingSkill, GameState.skillTypes[GameState.pendingSkill][3], startFrame, GameState.playerSlots[GameState.selectedSlot][0]);
                            GameState.units[i][17] = -1;
                            GameState.units[i][18] = -1;
                            GameState.units[i][9] = 0;
                            GameState.units[i][7] = 0;
                            MovementHelper.stopAt(i, GameState.units[i][1], GameState.units[i][2]);
                            GameState.pendingSkill = -1;
                            GameState.skillArmed = 0;
                        }
                    }
                    // Money effects on this tile (column 5 of 3) pay amount minus spread plus a
                    // random part below twice the spread. Funds stop at 9999, and a capped pickup
                    // shows no floating text. The effect is consumed, and each type-6 trigger
                    // whose column 5 matches the effect's trigger id and whose count is below
                    // target counts one more.
                    for (int e = 0; e < 20; e++) {
                        if (GameState.effects[e][0] > 0 && GameState.units[i][1] == GameState.effects[e][1] && GameState.units[i][2] == GameState.effects[e][2]) {
                            switch (GameState.effects[e][5]) {
                                case 3: {
                                    int amount = GameState.effects[e][6] - GameState.effects[e][7];
                                    if (GameState.effects[e][7] > 0) {
                                        amount += GameCanvas.nextRandom() % (GameState.effects[e][7] * 2);
                                    }
                                    if (amount != 0) {
                                        GameState.moneyDirty = true;
                                        GameState.funds += amount;
                                        if (GameState.funds > 9999) {
                                            GameState.funds = 9999;
                                        } else {
                                            GameState.spawnFloatingText(GameState.units[i][1] * 24 + GameState.units[i][12] + 12, GameState.units[i][2] * 24 + GameState.units[i][13], amount, 0);
                                        }
                                    }
                                    GameState.effects[e][0] = 0;
                                    for (int t = 0; t < GameState.triggers.length; t++) {
                                        if (GameState.triggers[t][3] == 6 && (GameState.triggers[t][12] == 0 || GameState.triggers[t][12] > GameState.triggers[t][13]) && GameState.triggers[t][5] == GameState.effects[e][8] && GameState.triggers[t][8] < GameState.triggers[t][6]) {
                                            GameState.triggers[t][8]++;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // A stuck unit stops walking: the idle counter in column 20 resets and state 1
                // returns to 0. If column 21 is 3 and the target tile in columns 17 and 18 differs
                // from the last recorded position, column 21 becomes 1.
                if (MovementHelper.isStuck((byte) i)) {
                    GameState.units[i][20] = 0;
                    if (GameState.units[i][7] == 1) {
                        GameState.units[i][7] = 0;
                    }
                    if (GameState.units[i][21] != 3 || GameState.units[i][17] < 0 || GameState.units[i][18] < 0
                            || GameState.units[i][17] == MovementHelper.pathGoals[i << 1] && GameState.units[i][18] == MovementHelper.pathGoals[(i << 1) + 1]) {
                        return;
                    }
                    GameState.units[i][21] = 1;
                    return;
                }
                // The grid follows unit positions: the old tile is cleared to 0 and the new one
                // stores 13000 + i, even when the step turns out to be no move.
                short[] nextStep = GameState.pathfinder.findPath(i, 0);
                if (i >= 0) {
                    GameState.tileGrid[GameState.units[i][1]][GameState.units[i][2]] = 0;
                    GameState.units[i][7] = 1;
                    short oldX = GameState.units[i][1];
                    short oldY = GameState.units[i][2];
                    GameState.units[i][1] = nextStep[0];
                    GameState.units[i][2] = nextStep[1];
                    GameState.tileGrid[GameState.units[i][1]][GameState.units[i][2]] = (short) (i + 13000);
                    if (nextStep[0] == oldX && nextStep[1] == oldY) {
                        GameState.units[i][7] = 0;
                    } else {
                        GameState.units[i][7] = 1;
                        GameState.recordMove(i, oldX, oldY);
                        GameState.units[i][20] = 0;
                        // A real move starts a step lasting as many calls as the speed (stat 2).
                        // Column 16 gets speed - 1, and non-zero offsets are rescaled, keeping
                        // their sign, to 24 * calls left / speed; speed 3 gives 2 calls and a
                        // 16-pixel offset. A zero offset stays zero, and a speed of 0 or less
                        // zeroes both offsets.
                        GameState.units[i][16] = (short) (getUnitStat(i, 2) - 1);
                        if (getUnitStat(i, 2) > 0) {
                            if (GameState.units[i][12] > 0) {
                                GameState.units[i][12] = (short) ((24 * GameState.units[i][16]) / getUnitStat(i, 2));
                            } else if (GameState.units[i][12] < 0) {
                                GameState.units[i][12] = (short) (-((24 * GameState.units[i][16]) / getUnitStat(i, 2)));
                            }
                            if (GameState.units[i][13] > 0) {
                                GameState.units[i][13] = (short) ((24 * GameState.units[i][16]) / getUnitStat(i, 2));
                            } else if (GameState.units[i][13] < 0) {
                                GameState.units[i][13] = (short) (-((24 * GameState.units[i][16]) / getUnitStat(i, 2)));
                            }
                        } else {
                            GameState.units[i][12] = 0;
                            GameState.units[i][13] = 0;
                        }
                    }
                }
                if (MovementHelper.isDone((byte) i)) {
                    return;
                }
                // When the unit did not move but still has a path, column 20 counts idle calls; at
                // 8, column 21 is set to 1.
                if (GameState.units[i][7] == 0 && MovementHelper.pathCache[i] != null) {
                    GameState.units[i][20]++;
                    GameState.units[i][16] = 0;
                }
                if (GameState.units[i][20] == 8) {
                    GameState.units[i][16] = 0;
                    GameState.units[i][21] = 1;
                }
                return;
            }
            // Continuing a step at speed 4, after a move sets the offset to 18 the following calls
            // give 12, 6 and 0.
            GameState.units[i][16]--;
            if (GameState.units[i][12] > 0) {
                GameState.units[i][12] = (short) ((24 * GameState.units[i][16]) / getUnitStat(i, 2));
            } else if (GameState.units[i][12] < 0) {
                GameState.units[i][12] = (short) (-((24 * GameState.units[i][16]) / getUnitStat(i, 2)));
            }
            if (GameState.units[i][13] > 0) {
                GameState.units[i][13] = (short) ((24 * GameState.units[i][16]) / getUnitStat(i, 2));
            } else if (GameState.units[i][13] < 0) {
                GameState.units[i][13] = (short) (-((24 * GameState.units[i][16]) / getUnitStat(i, 2)));
            }
        }
    }

    /**
     * Per-call bookkeeping for unit i. It adds the type's column 15 to scoreA when the unit is on
     * playerSide, lets idle units advance, and drops attack targets whose HP is gone. A fully
     * charged unit in a player slot on another side may also cast a random skill. Units with
     * column 19 non-zero only add to the score.
     */
    static void updateUnitSide(int i) {
        if (GameState.units[i][4] == GameState.playerSide) {
            // scoreA grows on every call with no cap, while updateBuilding caps scoreB at 20.
            GameState.scoreA += GameState.unitTypes[GameState.units[i][3]][15];
        }
        if (GameState.units[i][19] != 0) {
            return;
        }
        short state = GameState.units[i][7];
        // The state is read once, before advanceUnit, and the checks below use this earlier value.
        // Idle means state 1 with zero offsets, or state 0 or 2 with columns 10 and 11 at zero.
        if (state == 1 && GameState.units[i][12] == 0 && GameState.units[i][13] == 0
                || state == 0 && GameState.units[i][10] == 0 && GameState.units[i][11] == 0
                || state == 2 && GameState.units[i][10] == 0 && GameState.units[i][11] == 0) {
            GameState.advanceUnit(i);
        }
        int targetIndex = 0;
        int targetKind = -1;
        // Column 8 holds an encoded target: 13000 and up is a unit, 11000 to 11999 a building, 12000
        // to 12999 a decoy. Any other value in state 2 returns the unit to state 0.
        if (GameState.units[i][8] >= 13000) {
            targetIndex = GameState.units[i][8] - 13000;
            targetKind = 0;
        } else if (GameState.units[i][8] >= 11000 && GameState.units[i][8] < 12000) {
            targetIndex = GameState.units[i][8] - 11000;
            targetKind = 1;
        } else if (GameState.units[i][8] >= 12000 && GameState.units[i][8] < 13000) {
            targetIndex = GameState.units[i][8] - 12000;
            targetKind = 2;
        } else if (GameState.units[i][7] == 2) {
            GameState.units[i][8] = 0;
            GameState.units[i][7] = 0;
        }
        // An attack in state 2 ends when column 10 is 0 and the target's health is 0 or below:
        // column 5 for units and buildings, column 11 for decoys.
        if ((state == 2 && targetKind == 0 && GameState.units[targetIndex][5] <= 0 && GameState.units[i][10] == 0) || (state == 2 && targetKind == 1 && GameState.buildings[targetIndex][5] <= 0 && GameState.units[i][10] == 0) || (state == 2 && targetKind == 2 && GameState.decoys[targetIndex][11] <= 0 && GameState.units[i][10] == 0)) {
            GameState.units[i][8] = 0;
            GameState.units[i][7] = 0;
        }
        // AI casting needs all of these: the unit is not on playerSide, its side is not 3, it is in
        // a player slot, blockAi is 0, its charge equals chargeMax, and it is in state 2.
        if (GameState.units[i][4] != GameState.playerSide && GameState.units[i][4] != 3 && GameState.units[i][14] >= 0 && GameState.blockAi == 0 && GameState.playerSlots[GameState.units[i][14]][2] == GameState.playerSlots[GameState.units[i][14]][1] && GameState.units[i][7] == 2) {
            int choice = GameCanvas.nextRandom() % 4;
            int skill = GameState.playerSlots[GameState.units[i][14]][6 + choice];
            // below half health, prefer the low-numbered skills
            if (GameState.units[i][5] < (GameState.unitTypes[GameState.units[i][3]][1] + GameState.unitSkills[GameState.units[i][14]][7] * GameState.playerSlots[GameState.units[i][14]][3]) / 2) {
                for (int k = 0; k < 4; k++) {
                    if (GameState.playerSlots[GameState.units[i][14]][6 + k] <= 1) {
                        skill = GameState.playerSlots[GameState.units[i][14]][6 + k];
                    }
                }
            }
            // A negative skill id, or one whose skillTypes column 5 is 3, is not cast.
            if (skill >= 0 && GameState.skillTypes[skill][5] != 3) {
                queueSkill(skill, GameState.skillTypes[skill][3], 0, i);
            }
        }
    }

    /**
     * Per-call update for one building. On playerSide it adds its type's column 15 to scoreB, capped at
     * 20. On turns divisible by 10 it regains 1 HP per call, up to the type's max. Type 0 moves a
     * progress value in column 8 between -1000 and 1000 by 20 per call and changes its side in
     * column 4. Types 21, 22, 51 and 52 fire on a cooldown.
     */
    static void updateBuilding(int index) {
        if (GameState.buildings[index][4] == GameState.playerSide) {
            GameState.scoreB += GameState.unitTypes[GameState.buildings[index][3]][15];
            if (GameState.scoreB > 20) {
                GameState.scoreB = 20;
            }
        }
        GameState.statCounters[5]++;
        if (GameState.turnCount % 10 == 0 && GameState.buildings[index][5] < GameState.unitTypes[GameState.buildings[index][3]][1]) {
            GameState.buildings[index][5]++;
        }
        switch (GameState.buildings[index][3]) {
            case 0:
                // Progress at -1000 or below hands type 0 to side 1, and 1000 or above hands it to
                // side 0. Each change plays an animation and, for the side now playing, adds popup
                // style 3.
                if (GameState.buildings[index][8] <= -1000 && GameState.buildings[index][4] != 1) {
                    GameState.spawnAnimation(4, 5, GameState.buildings[index][1] * 24, GameState.buildings[index][2] * 24, 10, 1);
                    GameState.buildings[index][4] = 1;
                    if (GameState.playerSide == 1) {
                        addPopup(3, 0);
                    }
                }
                if (GameState.buildings[index][8] >= 1000 && GameState.buildings[index][4] != 0) {
                    GameState.spawnAnimation(4, 5, GameState.buildings[index][1] * 24, GameState.buildings[index][2] * 24, 10, 1);
                    GameState.buildings[index][4] = 0;
                    if (GameState.playerSide == 0) {
                        addPopup(3, 0);
                    }
                }
                // With side 3, progress moves 20 toward 0 per call and can overshoot by less than
                // 20, so 10 becomes -10.
                if (GameState.buildings[index][4] == 3) {
                    if (GameState.buildings[index][8] > 0) {
                        GameState.buildings[index][8] -= 20;
                    } else if (GameState.buildings[index][8] < 0) {
                        GameState.buildings[index][8] += 20;
                    }
                    return;
                }
                // Owned by side 0, progress climbs by 20 to at most 1000, and the side holds while
                // it stays above 0. Starting at -100 it reaches -80, so side 3 is set below. Side
                // 1 mirrors this with falling values, and any other side returns at once.
                if (GameState.buildings[index][4] == 0) {
                    if (GameState.buildings[index][8] < 1000) {
                        GameState.buildings[index][8] += 20;
                    } else {
                        GameState.buildings[index][8] = 1000;
                    }
                    if (GameState.buildings[index][8] > 0) {
                        return;
                    }
                } else {
                    if (GameState.buildings[index][4] != 1) {
                        return;
                    }
                    if (GameState.buildings[index][8] > -1000) {
                        GameState.buildings[index][8] -= 20;
                    } else {
                        GameState.buildings[index][8] = -1000;
                    }
                    if (GameState.buildings[index][8] < 0) {
                        return;
                    }
                }
                // capture progress reached the other side: the building turns neutral
                GameState.buildings[index][4] = 3;
                return;
            case 21:
            case 22:
            case 51:
            case 52:
                // Skipped while the side is 3. When column 9 reaches 0, the building scans tiles
                // within range unitTypes column 19. If a target tile was found, it spawns shot
                // type 0 (types 21, 22) or 9 (types 51, 52) from itself, encoded as 11000 + index,
                // toward that tile's occupant. The cooldown restarts at type column 2 whether or
                // not a target was found.
                if (GameState.buildings[index][4] != 3) {
                    if (GameState.buildings[index][9] <= 0) {
                        ScreenHelper.findTarget(GameState.buildings[index][1], GameState.buildings[index][2], GameState.unitTypes[GameState.buildings[index][3]][19], 1, GameState.buildings[index][4], 0, 4);
                        if (GameState.targetX >= 0 && GameState.targetY >= 0) {
                            int effectType = 0;
                            switch (GameState.buildings[index][3]) {
                                case 21:
                                case 22:
                                    effectType = 0;
                                    break;
                                case 51:
                                case 52:
                                    effectType = 9;
                                    break;
                            }
                            GameState.spawnShot(GameState.buildings[index][1], GameState.buildings[index][2], GameState.tileGrid[GameState.targetX][GameState.targetY], index + 11000, effectType);
                        }
                        GameState.buildings[index][9] = GameState.unitTypes[GameState.buildings[index][3]][2];
                        return;
                    }
                    GameState.buildings[index][9]--;
                }
                return;
            default:
                return;
        }
    }
}
