package unnamed;

import java.util.Vector;

public final class BattleScene extends BaseScreen {
  public int counter2 = 0;
  public MapManager battle;
  public Sprite bannerSprite;
  public Sprite dialogPanel;
  public Sprite dialog;
  public Vector items = new Vector();
  public int delay = 0;

  // Draws the minimap, scaled so that the whole map fits on screen.
  private void drawMap(int xco, int yco, int width) {
    graphics.setClip(0, 0, 240, 320);

    // Tile size is worked out before the size checks, so a map wider than 230 columns gives 0
    // here. For example, 46 columns give 230/46 = 5 px, which the cap below cuts to 3.
    int tw = 230 / battle.mapCols;
    int th = 240 / battle.mapRows;

    // Maps too tall or too wide for the minimap are logged and nothing is drawn; the clip was
    // already set.
    if (battle.mapRows > 240) {
      System.out.println(" \u5730\u56fe\u592a\u9ad8\uff0c\u65e0\u6cd5\u7ed8\u5236!~");

      return;
    }

    if (battle.mapCols > 230) {
      System.out.println(" \u5730\u56fe\u592a\u5bbd\uff0c\u65e0\u6cd5\u7ed8\u5236!~");

      return;
    }

    // Keeps each minimap cell within a 2:1 aspect ratio either way. For example, tw 6 and th 2
    // become tw 4.
    if (tw > th << 1) {
      tw = th << 1;
    }

    if (th > tw << 1) {
      th = tw << 1;
    }

    // Cells are capped at 3 px, so small maps stay compact instead of filling the screen.
    if (tw > 3) {
      tw = 3;
    }

    if (th > 3) {
      th = 3;
    }

    // The frame is centred with a 4 px margin around the scaled map.
    centerAt(tw * battle.mapCols + 4, th * battle.mapRows + 4);
    graphics.drawImage(battle.overlayImage, 120, 160, 3);
    // Shifts the origin one pixel inside the frame border.
    offsetX++;
    offsetY++;

    for (int j = 0; j < battle.collisionGrid.length; j++) {
      for (int k = 0; k < battle.collisionGrid[j].length; k++) {
        // Grid values 1, 3 and 4 share the white cell colour, and 2 gets its own colour; other
        // values are left undrawn.
        if ((battle.collisionGrid[j][k] == 1) || (battle.collisionGrid[j][k] == 3) || (battle.collisionGrid[j][k] == 4)) {
          graphics.setColor(16777215);
          graphics.fillRect(offsetX + (k * tw) - (tw * 0), offsetY + (j * th) - (th * 0), tw, th);
        }

        if (battle.collisionGrid[j][k] == 2) {
          graphics.setColor(16777062);
          graphics.fillRect(offsetX + (k * tw) - (tw * 0), offsetY + (j * th) - (th * 0), tw, th);
        }
      }
    }

    int w = battle.player.posX / battle.tileWidth;
    int h = battle.player.posY / battle.tileHeight;
    // Timer cycles 1..6 across frames. For example, 6 % 6 = 0 and then ++ gives 1.
    timer %= 6;
    timer++;
    graphics.setColor(16711680);
    graphics.fillRect(offsetX + (w * tw) - (tw * 0), offsetY + (h * th) - (th * 0) - 4, 3, 7);

    // The player marker ring grows every two frames: 14, then 18, then 22 px, each re-centred by
    // half its size.
    if (timer <= 2) {
      graphics.setColor(0);
      graphics.drawArc(offsetX + (w * tw) - (tw * 0) - 7, offsetY + (h * th) - (th * 0) - 10, 14, 14, 0, 360);
    } else if (timer <= 4) {
      graphics.setColor(65280);
      graphics.drawArc(offsetX + (w * tw) - (tw * 0) - 9, offsetY + (h * th) - (th * 0) - 12, 18, 18, 0, 360);
    } else if (timer <= 6) {
      graphics.setColor(255);
      graphics.drawArc(offsetX + (w * tw) - (tw * 0) - 11, offsetY + (h * th) - (th * 0) - 14, 22, 22, 0, 360);
    }

    graphics.setColor(16711680);
    battle.monsters.size();
    graphics.setColor(16711680);

    if (battle.turrets.size() > 0) {
      for (int j = 0; j < battle.turrets.size(); j++) {
        Monster obj;

        // Defeated turrets are left off the map.
        if (!(obj = (Monster)battle.turrets.elementAt(j)).defeated) {
          w = obj.posX / battle.tileWidth;
          h = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (w * tw) - (tw * 0), offsetY + (h * th) - (th * 0) - 6, 3, 8);
        }
      }
    }

    graphics.setColor(255);

    if (battle.levers.size() > 0) {
      for (int j = 0; j < battle.levers.size(); j++) {
        Lever obj;

        // Only active levers are marked.
        if ((obj = (Lever)battle.levers.elementAt(j)).active) {
          w = obj.posX / battle.tileWidth;
          h = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (w * tw) - (tw * 0), offsetY + (h * th) - (th * 0) - 5, 3, 6);
        }
      }
    }

    graphics.setColor(16711935);

    if (battle.platforms.size() > 0) {
      for (int j = 0; j < battle.platforms.size(); j++) {
        ItemTable obj;

        // Only active platforms are marked.
        if ((obj = (ItemTable)battle.platforms.elementAt(j)).active) {
          w = obj.posX / battle.tileWidth;
          h = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (w * tw) - (tw * 0), offsetY + (h * th) - (th * 0) - 5, 3, 6);
        }
      }
    }

    graphics.setColor(11173674);

    if (battle.doors.size() > 0) {
      for (int j = 0; j < battle.doors.size(); j++) {
        Door obj;
        // Doors are drawn unconditionally as a horizontal bar centred on the tile.
        w = (obj = (Door)battle.doors.elementAt(j)).posX / battle.tileWidth;
        h = obj.posY / battle.tileHeight;
        graphics.fillRect(offsetX + (w * tw) - (tw * 0) - 5, offsetY + (h * th) - (th * 0) - 1, 10, 3);
      }
    }

    graphics.setColor(65280);

    if (battle.portals.size() > 0) {
      for (int j = 0; j < battle.portals.size(); j++) {
        Portal obj;

        // Only portals whose link has at least one entry are shown.
        if ((obj = (Portal)battle.portals.elementAt(j)).link.linkCount() != 0) {
          w = obj.posX / battle.tileWidth;
          h = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (w * tw) - (tw * 0), offsetY + (h * th) - (th * 0) - 7, 3, 8);
        }
      }
    }

    graphics.setColor(4081246);
    graphics.setClip(0, 0, 240, 320);
  }

  private void drawFade() {
    // Each delay step subtracts 0x0F000000 from opaque black 0xFF000000, lowering alpha by 15. For
    // example, delay 1 gives alpha 0xF0.
    drawCentered(240, 320, -16777216 - 251658240 * delay);
  }

  public final void drawInfoPanel() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.step();

      // frameCount acts as a scroll offset. Up to ten lines are shown from it, and the bounds
      // check stops at the end of the text.
      for (int i = frameCount; i < frameCount + 10; i++) {
        if (i < regions[0].length) {
          TextRenderer.instance().draw(graphics, regions[0][i], 120, offsetY + 31 + (i - frameCount) * Constants.tileHeight,
                  16777215, 10119237, 17, 0);
        }
      }

      return;
    }
  }

  private void drawMessage() {
    centerAt(176, 208);

    if (dialogPanel != null) {
      dialogPanel.draw(graphics);
      dialogPanel.step();
    }

    // The message strip appears only while frameCount is positive.
    if (frameCount > 0) {
      graphics.drawImage(game.images[28], 120, 160, 3);
      centerAt(240, game.images[28].getHeight());
      TextRenderer.instance().draw(graphics, message, 120, offsetY + 5,
              16777215, 10119237, 17, 0);
    }
  }

  private void drawUnitStats() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.step();
      drawNumberLeft(graphics, game.images[7], battle.player.statA, offsetX + 118, offsetY + 54, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.statB, offsetX + 118, offsetY + 72, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.statC, offsetX + 118, offsetY + 92, 20);

      int j = 0;

      // frameCount picks the equipment slot: 0 weapon, 1 shield, 2 helmet, 3 boots. The slot also
      // sets the glyph index j; any other value leaves j at 0.
      switch (frameCount) {
        case 0:

          // A slot name is drawn only when the item exists and its id can index Item.table.
          if ((battle.player.weapon != null) && (battle.player.weaponId >= 0)) {
            TextRenderer.instance().draw(graphics, Item.table[battle.player.weaponId], offsetX + 91, offsetY + 111,
                    battle.player.weapon.color, 10119237, 3, 1);
          }

          j = 57;

          break;

        case 1:

          if ((battle.player.shield != null) && (battle.player.shieldId >= 0)) {
            TextRenderer.instance().draw(graphics, Item.table[battle.player.shieldId], offsetX + 90, offsetY + 111,
                    battle.player.shield.color, 10119237, 3, 1);
          }

          j = 25;

          break;

        case 2:

          if ((battle.player.helmet != null) && (battle.player.helmetId >= 0)) {
            TextRenderer.instance().draw(graphics, Item.table[battle.player.helmetId], offsetX + 90, offsetY + 111,
                    battle.player.helmet.color, 10119237, 3, 1);
          }

          j = 26;

          break;

        case 3:

          if ((battle.player.boots != null) && (battle.player.bootsId >= 0)) {
            TextRenderer.instance().draw(graphics, Item.table[battle.player.bootsId], offsetX + 90, offsetY + 111,
                    battle.player.boots.color, 10119237, 3, 1);
          }

          j = 27;

          break;
      }

      TextRenderer.instance().draw(graphics, digitGlyphs[j], offsetX + 40, offsetY + 137, 3602827, 0,
              3, 1);
      TextRenderer.instance().draw(graphics, digitGlyphs[j], offsetX + 40, offsetY + 155, 3602827, 0,
              3, 1);
      TextRenderer.instance().draw(graphics, digitGlyphs[j], offsetX + 40, offsetY + 173, 3602827, 0,
              3, 1);

      // The item list is drawn only when there is something in it.
      if (items.size() > 0) {
        drawList(graphics, items, offsetX + 85, offsetY + 131, cellWidth, cellHeight, 20, offsetX + 85, offsetY + 131, 100,
                54, 3, 18, 50, game.images[19]);
      }
    }
  }

  private void drawHealthBars() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.step();
      // The bar image holds three rows: HP, MP and EXP. Width scales with the current/max ratio.
      // For example, 50/100 of a 90 px image gives 45 px.
      graphics.drawRegion(game.images[16], 0, 0, battle.player.curHp * game.images[16].getWidth() / battle.player.maxHp,
              game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 61, 20);
      graphics.drawRegion(game.images[16], 0, game.images[16].getHeight() / 3, battle.player.curMp * game.images[16].getWidth() / battle.player.maxMp,
              game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 77, 20);

      // Once EXP reaches its maximum, the full-width strip is drawn starting at y 8.
      if (battle.player.curExp < battle.player.maxExp) {
        graphics.drawRegion(game.images[16], 0, 2 * game.images[16].getHeight() / 3, battle.player.curExp * game.images[16].getWidth() / battle.player.maxExp,
                game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
      } else {
        graphics.drawRegion(game.images[16], 0, 8, game.images[16].getWidth(), game.images[16].getHeight() / 3,
                0, offsetX + 93, offsetY + 93, 20);
      }

      // Maximums are drawn left-anchored and current values right-anchored, so the pair reads as
      // "current / max" around a shared gap.
      drawNumberLeft(graphics, game.images[7], battle.player.maxHp, offsetX + 128, offsetY + 55, 20);
      drawNumberRight(graphics, game.images[7], battle.player.curHp, offsetX + 118, offsetY + 55,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.maxMp, offsetX + 128, offsetY + 70, 20);
      drawNumberRight(graphics, game.images[7], battle.player.curMp, offsetX + 118, offsetY + 70,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.maxExp, offsetX + 125, offsetY + 86, 20);
      drawNumberRight(graphics, game.images[7], battle.player.curExp, offsetX + 118, offsetY + 86,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.statA, offsetX + 95, offsetY + 120, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.statB, offsetX + 95, offsetY + 138, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.statC, offsetX + 95, offsetY + 156, 20);
    }
  }

  private void drawHeader() {
    if (bannerSprite != null) {
      bannerSprite.draw(graphics);
      bannerSprite.step();
    }
  }

  private void drawFooterMessage() {
    // The footer message is shown only while score is positive.
    if (score > 0) {
      graphics.drawImage(game.images[28], 120, 160, 3);
      centerAt(240, game.images[28].getHeight());
      TextRenderer.instance().draw(graphics, message, 120, offsetY + 5,
              16777215, 10119237, 17, 0);
    }
  }

  private void drawBottomBar() {
    // The top bar sits three text rows plus 20 px above the bottom edge.
    setTopLeft(0, 320 - Constants.tileHeight * 3 - 20);

    // The title image is stacked directly above the bottom panel, using both images' heights.
    graphics.drawImage(game.images[34], 0, 320 - game.images[35].getHeight() - game.images[34].getHeight(), 20);
    TextRenderer.instance().draw(graphics, regions[0][0], game.images[34].getWidth() / 2,
            320 - game.images[35].getHeight() - game.images[34].getHeight() / 2, 16777215, 12790000,
            3, 0);
    // The text origin moves down to the bottom panel: two text rows plus 10 px above the screen
    // bottom.
    setTopLeft(0, 320 - (Constants.tileHeight << 1) - 10);

    graphics.drawImage(game.images[35], 0, 320 - game.images[35].getHeight(), 20);
    // score selects which text region fills the bottom panel, so it must be a valid index into
    // regions.
    drawTiles(graphics, regions[score], offsetX + 13, offsetY - 10, cellHeight, 20, offsetX + 13,
            offsetY - 10, 230, Constants.tileHeight << 1, 2);
  }
}
