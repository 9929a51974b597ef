package unnamed;

import java.util.Vector;

/**
 * One frame of the battle screen, painted back to front: map, status panel, command popups, fade
 * overlay, header, then the panel chosen by screenType. Later layers cover earlier ones, so keep
 * this order.
 */
public final class BattleScene extends BaseScreen
{
    public MapManager battle;
    public Vector items = new Vector();
    private Vector actors = new Vector();
    private Sprite actor;
    public Sprite dialog;
    private ScriptLoader script;
    private byte counter = 0;
    public boolean active = false;
    public Vector scripts = new Vector();
    public int counter2 = 0;
    public byte flashTimer = 0;
    public boolean flagged = false;
    public byte fadeMode = 0;
    public Sprite dialogPanel;
    private static Sprite panel;
    public Vector commands = new Vector();
    public Vector commandList = new Vector();
    public int delay = 0;
    private Vector cacheList = new Vector();

    public final void draw()
    {
            if(battle != null)
            battle.paint(graphics);
            // The status panel is drawn only while the player is running, the map is not 99, the
            // player state is not 7 and the screen is not 103 or 104.
            if(battle.player.running && currentMap != 99 && battle.player.state != 7 && screenType != 103 && screenType != 104)
            {
                // the status panel slides out of view while the player is near the top of the screen
                if(battle.player.posY - 54 > 80)
                {
                    // counter runs from 0 to 10 and lifts the panel 6 px per step. At 10 it sits
                    // 60 px above the top edge. Here it counts back down, so the panel slides back
                    // into view.
                    if(counter > 0)
                        counter--;
                    graphics.drawImage(game.images[9], 0, 0 - counter * 6, 0x14);
                    // Bar width scales with the current value. For example, hp 30 of hpmax 60 on a
                    // 120 px image draws 60 px. An hpmax or mpmax of zero would throw on the
                    // division.
                    drawRegionAt(graphics, game.images[10], 0, 0, (battle.player.hp * game.images[10].getWidth()) / battle.player.hpmax, game.images[10].getHeight(), 0, 53, 21 - counter * 6, 0x14);
                    drawRegionAt(graphics, game.images[11], 0, 0, (battle.player.mp * game.images[11].getWidth()) / battle.player.mpmax, game.images[11].getHeight(), 0, 53, 33 - counter * 6, 0x14);
                    int ai3[] = splitDigits(battle.player.player_gold);
                    // Centres the gold digits on x = 30. For example, 3 digits with a glyph height
                    // of 10 start at x = 15.
                    drawNumberLeft(graphics, game.images[2], battle.player.player_gold, 30 - (ai3.length * game.images[2].getHeight()) / 2, 53 - counter * 6, 3);
                } else
                if(counter < 10)
                {
                    // Counts up toward 10 while the player is near the top, one step per frame, so
                    // the panel slides out over ten frames.
                    counter++;
                    graphics.drawImage(game.images[9], 0, 0 - counter * 6, 0x14);
                    TextRenderer.getInstance().drawText(graphics, battle.player.name, 80, 8 - counter * 6, 0xfdfef9, 0xc328f0, 17, 1);
                    drawRegionAt(graphics, game.images[10], 0, 0, (battle.player.hp * game.images[10].getWidth()) / battle.player.hpmax, game.images[10].getHeight(), 0, 52, 23 - counter * 6, 0x14);
                    drawRegionAt(graphics, game.images[11], 0, 0, (battle.player.mp * game.images[11].getWidth()) / battle.player.mpmax, game.images[11].getHeight(), 0, 50, 35 - counter * 6, 0x14);
                    int ai4[] = splitDigits(battle.player.player_gold);
                    drawNumberLeft(graphics, game.images[2], battle.player.player_gold, 31 - (ai4.length * game.images[2].getHeight()) / 2, 55 - counter * 6, 3);
                } else
                {
                    // Once the panel is fully hidden (counter 10), two thin bars are shown
                    // instead. The hp bar scales to 100 px and the mp bar to 80 px, each inside
                    // its outline.
                    graphics.setColor(0);
                    graphics.drawRect(0, 0, 101, 10);
                    graphics.setColor(0xff0000);
                    graphics.fillRect(1, 1, (battle.player.hp * 100) / battle.player.hpmax, 9);
                    graphics.setColor(0);
                    graphics.drawRect(102, 0, 80, 10);
                    graphics.setColor(0xff);
                    graphics.fillRect(102, 1, (battle.player.mp * 80) / battle.player.mpmax, 9);
                }
                // The lives icon and count move 4 px per counter step. The main panel moves 6 px,
                // so the two do not travel together.
                graphics.drawImage(game.images[37], 15, game.images[9].getHeight() + 8 - (counter << 2), 0x14);
                drawNumberLeft(graphics, game.images[7], battle.player.player_lives, 35, game.images[9].getHeight() + 8 - (counter << 2), 0x14);
                graphics.drawImage(game.images[8], 120, 320 - game.images[8].getHeight(), 0x11);
                graphics.drawImage(game.images[38], 240 - game.images[38].getWidth() - 2, 0, 0x14);
                if(active)
                    drawMap(230, 240, 0);
                if(flashTimer > 0)
                {
                    // Once started, flashTimer counts up every frame. The popup shows while it is
                    // below 20, and both values reset after 36, so the cycle always ends before
                    // the byte can overflow.
                    flashTimer++;
                    if(counter2 > 0 && flashTimer < 20)
                    {
                        graphics.drawImage(game.images[15], 240 - game.images[15].getWidth(), 160 - (game.images[15].getHeight() << 1), 0x14);
                        // flagged is cleared the first time, so the alternate digit image appears
                        // on at most one even frame per set of flagged.
                        if(flashTimer % 2 == 0 && flagged)
                        {
                            flagged = false;
                            drawNumberRight(graphics, game.images[13], counter2, 240 - game.images[15].getWidth() + 10, (160 - game.images[15].getHeight()) - 15, 3);
                        } else
                            {
                                drawNumberRight(graphics, game.images[14], counter2, (240 - game.images[15].getWidth()) + 10, (160 - game.images[15].getHeight()) - 15, 3);
                            }
                    }
                    if(flashTimer > 36)
                    {
                        counter2 = 0;
                        flashTimer = 0;
                    }
                }
            }
            if(commands.size() > 0)
            {
                // Each command entry is an int array: [0] picks the row kind and [1] its value.
                // Rows stack 15 px apart from y = 222, so entry 2 is drawn at y = 252.
                for(int player_level = 0; player_level < commands.size(); player_level++)
                {
                    int ai[];
                    switch((ai = (int [])commands.elementAt(player_level))[0])
                    {
                    case 0:
                        graphics.drawImage(game.images[3],10, 222 + player_level * 15, 20);
                        int gold = drawNumberLeft(graphics, game.images[7], ai[1], 10 + game.images[3].getWidth(),222 + player_level * 15 + 3, 20);
                        // The suffix icon sits after the number. Its offset is the value returned
                        // by drawNumberLeft times the digit image width, divided by 10.
                        graphics.drawImage(game.images[5], 10 + game.images[3].getWidth() + (gold * game.images[7].getWidth()) / 10, 222 + player_level * 15, 20);
                        break;

                    case 1:
                        graphics.drawImage(game.images[3],10, 222 + player_level * 15, 20);
                        int exp = drawNumberLeft(graphics, game.images[7], ai[1], 10 + game.images[3].getWidth(),222 + player_level * 15 + 3, 20);
                        graphics.drawImage(game.images[4], 10 + game.images[3].getWidth() + (exp * game.images[7].getWidth()) / 10, 222 + player_level * 15, 20);
                        break;

                    case 2:
                        graphics.drawImage(game.images[3],10, 222 + player_level * 15, 20);
                        // Image 6 is a strip of 14 px rows, and ai[1] picks the row. For example,
                        // value 2 starts at y = 28.
                        drawRegionAt(graphics, game.images[6], 0, 14 * ai[1], game.images[6].getWidth(), 14, 0, 10 + game.images[3].getWidth(), 222 + player_level * 15, 20);
                        break;

                    case 3:
                        graphics.drawImage(game.images[12], 10, 222 + player_level * 15, 20);
                        break;
                    }
                }

            }
            // Mode 1 covers the whole screen. Mode 2 leaves the band from y 80 to 240 open. Mode 3
            // fills both halves.
            switch(fadeMode)
            {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;

            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 80);
                graphics.fillRect(0, 240, 240, 80);
                break;

            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 160);
                graphics.fillRect(0, 160, 240, 160);
                break;

            case 4:
                // Alpha falls by 0x0f per frame. For example, frameCount 4 gives 0xc3000000. The
                // result is meaningful only for frameCount 0 to 17, and 17 reaches zero alpha.
                drawCentered(240, 320, 0xff000000 - 0x0f000000 * frameCount);
                break;
            }
            // The header is drawn after the fades so it stays visible over them.
            drawHeader();
            switch(screenType)
            {
            case 100: 
            	break;
            case 10://cutscene
                // Only the first actor is drawn. Later actors wait in the Vector.
                if(actors.size() > 0)
                {
                    Sprite sprite;
                    (sprite = (Sprite)actors.elementAt(0)).draw(graphics);
                    sprite.refresh();
                }
                break;

            case 0: 
            	break;

            case 1:
                break;

            case 33:
                drawUnitStats();
                break;

            case 44:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    drawItemRow(graphics, items, offsetX + 72, offsetY + 125, cellWidth, cellHeight, 20, offsetX + 72, offsetY + 125, 150, 44, 2, 22, 70, game.images[19]);
                    // score indexes the parallel Cutscene tables, so every table needs an entry
                    // for each score value.
                    TextRenderer.getInstance().drawText(graphics, Effect.names[Cutscene.frontIds[score]], offsetX + 88, offsetY + 67, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, Effect.names[Cutscene.backIds[score]], offsetX + 52, offsetY + 96, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, digitsToGlyphs((int) Cutscene.frontCounts[score]), offsetX + 56, offsetY + 108, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, Effect.names[Cutscene.rearIds[score]], offsetX + 123, offsetY + 96, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, digitsToGlyphs((int) Cutscene.rearCounts[score]), offsetX + 125, offsetY + 108, 0xffffff, 0x9a6845, 3, 0);
                    // The confirmation bar and label are added only while frameCount is positive.
                    if(frameCount > 0){
                        graphics.drawImage(game.images[28], 120, 160, 3);
                        centerAt(240, game.images[28].getHeight());
                        TextRenderer.getInstance().drawText(graphics, label, 120, offsetY + 5, 0xffffff, 0x9a6845, 17, 0);
                    }
                }
                break;

            case 21:
            case 22:
            case 23:
                drawBottomBar();
                break;

            case 102:
                drawFade();
                break;

            case 53:
                int size = cacheList.size();
                int height = game.images[28].getHeight();
                // The list box height is one image height per cached entry.
                centerAt(game.images[28].getWidth(), size * height);
                // The title row sits one row above the list.
                graphics.drawImage(game.images[28], offsetX, offsetY - height, 20);
                // Text is vertically centred in its row. For example, a row height of 30 with a
                // tileHeight of 14 gives an offset of 8.
                TextRenderer.getInstance().drawText(graphics, script.lines[script.entries[currentScript.current].titleIndex], 120, (offsetY - height) + (height - GameConstants.tileHeight) / 2, 0xfdfef9, 0x9a6845, 17, 1);
                int j;
                for(j = 0; j < size; j++)
                {
                    int ai2[] = (int[])cacheList.elementAt(j);
                    // The row equal to score uses the highlighted image 29.
                    if(score == j)
                        graphics.drawImage(game.images[29], offsetX, offsetY + j * height, 20);
                    else
                        graphics.drawImage(game.images[28], offsetX, offsetY + j * height, 20);
                    TextRenderer.getInstance().drawText(graphics, script.lines[ai2[0]], offsetX + 10, (offsetY + j * height) + (height - GameConstants.tileHeight) / 2, 0xfdfef9, 0x9a6845, 20, 1);
                }

                break;

            case 54:
                if(panel != null)
                {
                    panel.setPosition(120, 160);
                    panel.draw(graphics);
                    panel.refresh();
                }
                break;

            case 45:
                if(active)
                    drawMap(230, 240, 0);
                break;

            case 4:
                // Mode 1 clears the screen before the text box. Mode 0 draws a centred box only
                // for a single line of text.
                if(script.entries[script.current].mode == 1)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawTextBox(graphics, texts[0], 5, 165, cellHeight, 20, 5, 165, 230, GameConstants.tileHeight << 3, 8);
                } else
                if(script.entries[script.current].mode == 0 && texts[0].length == 1)
                {
                    graphics.drawImage(game.images[28], 120, 160, 3);
                    centerAt(240, game.images[28].getHeight());
                    drawTextBoxAt(graphics, texts[0], 120, 160, cellHeight, 3, offsetX + 5, offsetY + 7, 230, GameConstants.tileHeight, 1);
                }
                break;

            case 20:
                drawPanel(cellHeight + 10, cellWidth * GameConstants.tileHeight + 10, 0, 0x8374f8, 0, 0xffe428, game.panelImages[0]);
                TextRenderer.getInstance().drawLines(graphics, texts[0], offsetX + 5, offsetY + 5, 0xfdfef9, 0x9a6845, 20, 1);
                break;

            case 32:
                drawMessage();
                break;

            case 29:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    // Image 16 holds three bands of equal height, for hp, mp and energy.
                    graphics.drawRegion(game.images[16], 0, 0, (battle.player.hp * game.images[16].getWidth()) / battle.player.hpmax, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 61, 20);
                    graphics.drawRegion(game.images[16], 0, game.images[16].getHeight() / 3, (battle.player.mp * game.images[16].getWidth()) / battle.player.mpmax, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 77, 20);
                    // The energy bar is partial until energy reaches energyMax. At full energy the
                    // whole band is drawn from y = 8.
                    if(battle.player.energy < battle.player.energyMax)
                    {
                        graphics.drawRegion(game.images[16], 0, 2* game.images[16].getHeight() / 3, (battle.player.energy * game.images[16].getWidth()) / battle.player.energyMax, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
                    } else
                    {
                        graphics.drawRegion(game.images[16], 0, 8 , game.images[16].getWidth(), game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.hpmax, offsetX + 128, offsetY + 55, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.hp, offsetX + 118, offsetY + 55, 0x14);
                    drawNumberLeft(graphics, game.images[7], battle.player.mpmax, offsetX + 128, offsetY + 70, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.mp, offsetX + 118, offsetY + 70, 0x14);
                    drawNumberLeft(graphics, game.images[7], battle.player.energyMax, offsetX + 125, offsetY + 86, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.energy, offsetX + 118, offsetY + 86, 0x14);
                    if(battle.player.weapon != null && battle.player.weaponId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.names[battle.player.weaponId], offsetX + 80, offsetY + 116, battle.player.weapon.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.armor != null && battle.player.armorId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.names[battle.player.armorId], offsetX + 80, offsetY + 134, battle.player.armor.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.accessory != null && battle.player.accessoryId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.names[battle.player.accessoryId], offsetX + 80, offsetY + 152, battle.player.accessory.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.shield != null && battle.player.shieldId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.names[battle.player.shieldId], offsetX + 80, offsetY + 170, battle.player.shield.color, 0x9a6845, 20, 0);
                    }
                    // The cursor marks one of four equipment rows spaced 18 px apart, from offsetY
                    // + 120.
                    switch(score)
                    {
                    case 0:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 120, 17);
                        break;

                    case 1:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 138, 17);
                        break;

                    case 2:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 156, 17);
                        break;

                    case 3:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 174, 17);
                        break;
                    }
                }
                break;

            case 11:
            case 12:
                if(script.entries[script.current].mode == 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else
                if(script.entries[script.current].mode == 1)
                {
                    graphics.setColor(0);
                    // The bars close in from the top and bottom at 8 px per delay step and meet at
                    // delay 20 (160 px each). Mode 2 grows at 16 px per step and meets at delay
                    // 10.
                    graphics.fillRect(0, 0, 240, delay << 3);
                    graphics.fillRect(0, 320 - (delay << 3), 240, delay << 3);
                } else
                if(script.entries[script.current].mode == 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, delay << 4);
                    graphics.fillRect(0, 320 - (delay << 4), 240, delay << 4);
                } else
                if(script.entries[script.current].mode == 3)
                    drawCentered(240, 320, 0xff000000 - 0x0f000000 * delay);
                break;

            case 2:
                // The clip limits the scrolling overlay to the text area. The overlay rises 1 px
                // per frame from y = 190.
                graphics.setClip(5, 60, 240, 130);
                graphics.drawImage(game.overlays[10], 5, 190 - frameCount, 0x14);
                // Narrows the clip to the bottom-right corner, where the prompt glyph is drawn.
                graphics.setClip(200, 280, 40, 40);
                TextRenderer.getInstance().drawText(graphics, digitGlyphs[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight, 0xfdfef9, 0x9a6845, 20, 0);
                break;

            case 3:
                drawHeader();
                if(script.entries[script.current].mode == 0)
                {
                    drawTextBox(graphics, texts[0], 5, 165, cellHeight, 20, 5, 165, 230, GameConstants.tileHeight << 3, 8);
                } else
                if(script.entries[script.current].mode == 1)
                {
                    if(currentScript.entries[currentScript.current].style == 2)
                    {
                        // lines appear one by one, every 15 ticks of the reveal timer
                        int totalHeight = texts[0].length * 15;
                        // Example with 4 lines: totalHeight is 60. revealTimer 60 shows only line
                        // 0. revealTimer 0 gives 4, which is clamped to the last index, 3.
                        int lastLine = (totalHeight - revealTimer) / 15;
                        if(lastLine == texts[0].length)
                            lastLine = texts[0].length - 1;
                        for(int line = 0; line <= lastLine; line++)
                        {
                            TextRenderer.getInstance().drawText(graphics, texts[0][line], 120, 180 + ((line * GameConstants.tileHeight) << 1), 0xfdfef9, 0x9a6845, 3, 0);
                            // Only the line currently being revealed gets the fading cover. The
                            // cover's alpha steps with revealTimer % 15.
                            if(line == lastLine)
                                fillAlphaRect(0, 180 + ((line * GameConstants.tileHeight) << 1) - GameConstants.tileHeight / 2, 240, GameConstants.tileHeight, 0xff000000 + 0x0f000000 * (revealTimer % 15));
                        }
                        // Each prompt glyph is clipped to its own 40 px corner. The clip is not
                        // reset afterwards, so later drawing this frame stays in the last clip.
                        graphics.setClip(200, 280, 40, 40);
                        TextRenderer.getInstance().drawText(graphics, digitGlyphs[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight - 2, 0xfdfef9, 0x9a6845, 20, 0);
                        graphics.setClip(0, 280, 40, 40);
                        TextRenderer.getInstance().drawText(graphics, digitGlyphs[90], 5, 320 - GameConstants.tileHeight - 2, 0xfdfef9, 0x9a6845, 20, 0);
                    } else
                    if(currentScript.entries[currentScript.current].style == 1)
                    {
                        drawTextBox(graphics, texts[0], 0 + GameConstants.textMargin / 2, 170, cellHeight, 20, 0 + GameConstants.textMargin / 2, 165, 250, GameConstants.tileHeight << 3, 8);
                    }
                } else
                if(script.entries[script.current].mode == 2)
                {
                    drawTextBox(graphics, texts[0], 20, 320 - frameCount - 120, cellHeight, 20, 5, 100, 250, GameConstants.tileHeight * 9, 9);
                    graphics.setClip(200, 280, 40, 40);
                    TextRenderer.getInstance().drawText(graphics, digitGlyphs[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight, 0xfdfef9, 0x9a6845, 20, 0);
                }
                break;

            case 24:
                centerAt(176, 208);
                if(panel != null)
                {
                    panel.draw(graphics);
                    panel.refresh();
                }
                break;

            case 25:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    drawEntryList(graphics, items, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 150 - 55, 0, 5, 19, 184 - 92, game.images[19]);
                    // The page indicator is shown only when there is at least one item.
                    if(items.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;

            case 5:
                if(script.entries[script.current].mode >= 0)
                {
                    // Sets the origin for the speaker box. The actor sprite is drawn only when the
                    // entry names an actor index of 0 or more.
                    setTopLeft(0, 320 - GameConstants.tileHeight * 3 - 20);
                    graphics.drawImage(game.images[34], 0, 320 - game.images[35].getHeight() - game.images[34].getHeight(), 0x14);
                    TextRenderer.getInstance().drawText(graphics, texts[0][0], game.images[34].getWidth() / 2, 320 - game.images[35].getHeight() - game.images[34].getHeight() / 2, 0xffffff, 0xc328f0, 3, 0);
                    if(script.entries[script.current].actorIndex >= 0)
                    {
                        actor.draw(graphics);
                        actor.refresh();
                    }
                }
                setTopLeft(0, 320 - (GameConstants.tileHeight << 1) - 10);
                graphics.drawImage(game.images[35], 0, 320 - game.images[35].getHeight(), 0x14);
                // texts[score] selects the page of the message shown in the lower box.
                drawTextBoxAt(graphics, texts[score], offsetX + 13, offsetY - 10, cellHeight, 20, offsetX + 13, offsetY - 10, 230, GameConstants.tileHeight << 1, 2);
                break;

            case 30:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    drawEntryList(graphics, commandList, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 150 - 55, 3, 5, 19, 184 - 92, game.images[19]);
                    if(commandList.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;
            case 31:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    // The list is paged five rows at a time. On the first page (score below 5),
                    // row 0 is the current script's name, followed by up to four entries from
                    // scripts.
                    if(score < 5)
                    {
                        TextRenderer.getInstance().drawText(graphics,currentScript.lines[currentScript.entries[currentScript.current].nameIndex],offsetX + 32,offsetY + 53,0xff0000,0xbc00,20,0);
                        if(scripts.size() > 0)
                        {
                            for(int l = 0; l < scripts.size(); l++)
                            {

                                if(l < 4)
                                {
                                    ScriptLoader script_loader = (ScriptLoader)scripts.elementAt(l);
                                    TextRenderer.getInstance().drawText(graphics,script_loader.lines[script_loader.entries[script_loader.current].nameIndex],offsetX + 32,offsetY + 53 + 19 + l * 19,0xFFFFFF,0xbc00,20,0);
                                }
                            }
                        }
                    }
                    else
                    if(scripts.size() > 0)
                    {
                        // Later pages show scripts[i1*5-1] onward, five per page. For example,
                        // score 7 gives i1 = 1, so indices 4 to 8 fill rows 0 to 4.
                        int i1 = score / 5;
                        for(int i2 = i1 * 5 - 1; i2 < scripts.size(); i2++)
                        {
                            if(i2 < (i1 * 5 - 1) + 5)
                            {
                                ScriptLoader script_loader1 = (ScriptLoader)scripts.elementAt(i2);
                                TextRenderer.getInstance().drawText(graphics,script_loader1.lines[script_loader1.entries[script_loader1.current].nameIndex],offsetX + 32,offsetY + 53 + (i2 - i1 * 5 + 1) * 19,0xFFFFFF,0xbc00,20,0);
                            }
                        }

                    }
                    // The cursor row is score % 5, 19 px apart, starting at offsetY + 55.
                    switch(score % 5)
                    {
                    case 0:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 55, 20);
                        break;

                    case 1:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 74, 20);
                        break;

                    case 2:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 93, 20);
                        break;

                    case 3:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 112, 20);
                        break;

                    case 4:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 131, 20);
                        break;
                    }
                    drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                }
                break;

            case 19:
                graphics.drawImage(game.images[27], 120, 160, 3);
                centerAt(240, game.images[27].getHeight());
                drawTextBoxAt(graphics, texts[score], offsetX + 5, offsetY + 5, cellHeight, 20, offsetX + 5, offsetY + 5, 230, GameConstants.tileHeight << 1, 2);
                break;

            case 98:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    // The progress bar width is percent of the image width. For example, 50 on a
                    // 100 px image draws 50 px.
                    graphics.drawRegion(game.images[17], 0, 0, (game.images[17].getWidth() * game.percent) / 100, game.images[17].getHeight(), 0, offsetX + 41, offsetY + 101, 20);
                    drawNumber(graphics, game.percent, 120, 161, 0xffffff, 3);
                    TextRenderer.getInstance().drawText(graphics, new int[]{'F'}, 130, 161, 0xffffff, 0, 3, 0);
                }
                break;

            case 40:
                break;

            case 46:
                centerAt(176, 208);
                if(dialogPanel != null)
                {
                    dialogPanel.draw(graphics);
                    dialogPanel.refresh();
                    // This panel advances its own animation frame on every draw.
                    dialogPanel.nextFrame();
                    TextRenderer.getInstance().drawText(graphics, BaseScreen.digitGlyphs[54], offsetX + 88, offsetY + 55, 0xfdfef9, 0x2233b2, 3, 1);
                    // Each flag picks one of two glyph strings for its row.
                    if(GameConstants.flagA)
                    {
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.digitGlyphs[52], offsetX + 88, offsetY + 105, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    else{
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.digitGlyphs[53], offsetX + 88, offsetY + 105, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    if(GameConstants.flagB)
                    {
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.digitGlyphs[52], offsetX + 88, offsetY + 150, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    else{
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.digitGlyphs[53], offsetX + 88, offsetY + 150, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.player_lives, offsetX + 77, offsetY + 178, 0x14);
                }
                break;

            case 26:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    drawEntryList(graphics, items, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 129 - 53, 1, 4, 19, 184 - 92, game.images[19]);
                    if(items.size() > 0)
                    {
                        // The selected item index is row * 4 + column. For example, cellHeight 2
                        // and cellWidth 1 select element 9. It must be below items.size().
                        Effect effect = (Effect)items.elementAt(cellHeight * 4 + cellWidth);
                        TextRenderer.getInstance().drawText(graphics, digitGlyphs[37], offsetX + 50, offsetY + 54 + 75, 0xfdfef9, 0, 20, 1);
                        TextRenderer.getInstance().drawText(graphics, digitsToGlyphs(effect.index), (offsetX + 50) + 60, offsetY + 54 + 75, 0xfdfef9, 0x196015, 20, 1);
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;

            case 27:
                dialog.draw(graphics);
                dialog.refresh();
                break;

            case 28:
                drawHealthBars();
                break;

            case 41:
                ScoreSubmitter.getInstance().paint(graphics);
                break;

            case 42:
                break;

            case 99:
                graphics.setColor(0);
                // The black wipe grows 24 px per frame from the left and covers the screen at
                // frameCount 10.
                graphics.fillRect(0, 0, (240 * frameCount) / 10, 320);
                break;

            case 103:
                drawFade();
                break;

            case 104:
                drawCentered(240, 320, 0xff000000 - 0x0f000000 * delay);
                break;

            case 55:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                    drawHealthBars();
                    drawEntryGrid(graphics, items, offsetX + 22, offsetY + 100, cellWidth, cellHeight, 20, offsetX + 22, offsetY + 100, 20 + 113, 46, 3, 10, 23, 28, null);
                    if(items.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - GameConstants.tileWidth, offsetY + 167, 20, 142, GameConstants.tileHeight + 2);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.player_lives, offsetX + 85, offsetY + 192, 0x14);
                }
                drawFooterMessage();
                break;

            case 56:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    if(screenType == 28)
                        dialog.refresh();
                    drawHealthBars();
                    // level 0 shows the cursor and the page indicator, which is skipped if
                    // panelImage is null. level 1 shows the unit stats instead.
                    if(level == 0)
                    {
                        graphics.drawImage(game.images[19], offsetX + 53, offsetY + 125, 0x14);
                        if(panelImage != null)
                        {
                            drawNumberCentered(graphics, panelImage, (offsetX + 160) - GameConstants.tileWidth, offsetY + 167, 20, 142, GameConstants.tileHeight + 2);
                        }
                    }
                    else
                    if(level == 1)
                        drawUnitStats();
                    drawNumberLeft(graphics, game.images[7], battle.player.player_lives, offsetX + 85, offsetY + 192, 0x14);
                }
                drawFooterMessage();
                break;

            case 34:
            	drawMessage(); 
            	graphics.drawImage(game.images[27], 120, 160, 3);
            	centerAt(240, game.images[27].getHeight());
            	// Cases 34, 37 and 38 differ only in the title glyph string. Glyph strings 1 and 2
            	// are the left and right soft-key labels.
            	TextRenderer.getInstance().drawText(graphics, digitGlyphs[30], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);
            	TextRenderer.getInstance().drawText(graphics, digitGlyphs[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, digitGlyphs[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
                break;  
            case 35:
            	centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.refresh();
                }
            	break;
            case 36:
            	drawInfoPanel();
            	break;
            case 37:
            	drawMessage(); 
	        	graphics.drawImage(game.images[27], 120, 160, 3);
	        	centerAt(240, game.images[27].getHeight());
	        	TextRenderer.getInstance().drawText(graphics, digitGlyphs[35], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);     
	        	TextRenderer.getInstance().drawText(graphics, digitGlyphs[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, digitGlyphs[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
                break;
            case 38:
        	drawMessage(); 
	        	graphics.drawImage(game.images[27], 120, 160, 3);
	        	centerAt(240, game.images[27].getHeight());
	        	TextRenderer.getInstance().drawText(graphics, digitGlyphs[36], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);     
	        	TextRenderer.getInstance().drawText(graphics, digitGlyphs[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, digitGlyphs[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	break;
        }
    }
   
}
