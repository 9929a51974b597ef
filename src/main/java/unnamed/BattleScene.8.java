package unnamed;

public final class BattleScene extends BaseScreen {
    private static final int sceneWidth = 240;
    private static final int sceneHeight = 320;

    public int counter2 = 0;

    public MapManager mapManager;
    public Sprite dialogBox;
    public Sprite dialogText;
    private Sprite selectSprite;

    /**
     * Drops the scene's sprites, cached items and map layers and returns to screen type 0.
     * mapManager must be non-null here, because its selector and layers are written directly.
     */
    public final void reset() {
        screenType = 0;
        for (int i = 0; i < BaseScreen.mainGame.commandSprites.length; i++) {
            BaseScreen.mainGame.commandSprites[i] = null;
        }
        for (int i = 0; i < BaseScreen.mainGame.cachedItems.length; i++) {
            BaseScreen.mainGame.cachedItems[i] = null;
        }
        selectSprite = null;
        dialogBox = null;
        dialogText = null;
        // An index of -1 leaves the selector with no entry chosen.
        mapManager.selector.index = -1;
        // Buffered input is cleared so a key pressed before the reset is not acted on afterwards.
        Input.getInstance().clear();
        mapManager.mapData = null;
        mapManager.groundLayer = null;
        mapManager.objectLayer = null;
        mapManager.overlayLayer = null;
    }

    // Maps a touch on an on-screen button to the matching key code.
    public final void handleTouch() {
        // The touch point is carried in scrollLimit as x and scrollOffset as y. A negative value
        // means no touch is pending, so the method does nothing until a new touch is stored.
        if (scrollLimit >= 0 && scrollOffset >= 0) {
            // Only touches inside the 240 by 320 scene are handled and then consumed. A point
            // outside it keeps its values and is skipped on every later call.
            if (scrollLimit <= sceneWidth && scrollOffset <= sceneHeight) {
                // Which buttons are live, and which code each one sends, depends on screenType.
                // Types not listed here ignore touches but still consume them.
                switch (screenType) {
                    case 0:
                        // Buttons are tested in index order and the first hit wins, so overlapping
                        // buttons resolve to the lower index.
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = -6;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[1].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[2].contains(scrollLimit, scrollOffset)) {
                            alignX = 42;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[3].contains(scrollLimit, scrollOffset)) {
                            alignX = 55;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[4].contains(scrollLimit, scrollOffset)) {
                            alignX = 57;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[5].contains(scrollLimit, scrollOffset)) {
                            alignX = 35;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[6].contains(scrollLimit, scrollOffset)) {
                            alignX = 48;
                            handleSelection();
                            break;
                        }
                        break;
                    case 3:
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                            break;
                        }
                        break;
                    case 5:
                    case 21:
                    case 22:
                    case 23:
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = 53;
                            handleSelection();
                            break;
                        }
                        break;
                    case 27:
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                            break;
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 41:
                    case 42:
                    case 44:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 54:
                    case 55:
                    case 56:
                    case 98:
                    case 100:
                        // All of these screen types share one layout, with button 0 sending -6 and
                        // button 1 sending -7. Only add a type here if it uses that same pair.
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = -6;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[1].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                            break;
                        }
                        break;
                    case 40:
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                            break;
                        }
                        break;
                    case 45:
                        if (BaseScreen.mainGame.touchButtons[0].contains(scrollLimit, scrollOffset)) {
                            alignX = 48;
                            handleSelection();
                            break;
                        } else if (BaseScreen.mainGame.touchButtons[1].contains(scrollLimit, scrollOffset)) {
                            alignX = -7;
                            handleSelection();
                        }
                        break;
                    default:
                        break;
                }
                // Both coordinates go back to -1 so the same touch is not handled again on the
                // next call.
                scrollLimit = -1;
                scrollOffset = -1;
            }
        }
    }

    /**
     * Stores 53 in alignY and then refreshes the scene, so the redraw sees the new value.
     */
    public final void releaseKey() {
        System.out.println("松开按键");
        alignY = 53;
        refreshScene();
    }
}
