/*
 * Loads a tile map from a binary resource into collision and tile grids plus decoration layers,
 * then runs one side-scrolling scene on top of them. Each update call moves the hero through its
 * numbered action states against collisionGrid, scrolls the camera, and advances projectiles,
 * portals, levers, keepers, pickups, loot, hazards, monsters, turrets and beacons. It then
 * resolves hits in both directions and renders into an off-screen frame buffer that
 * drawFrameBuffer copies out. checkGround, hitsCeiling, hitsWall and isBlocked correct each step
 * taken from MainHero's jump tables, and collisionMode remembers whether the hero stands on a
 * slope. loadMap must run first because it creates the grids, layers and frame buffer, and player
 * and tileImages must be assigned before update or render.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero positions are world pixels, with posX at the horizontal centre and posY at the feet. Most
 * checks here use a 20 × 54 box from (posX - 10, posY - 54). Screen positions are world positions
 * minus cameraX and cameraY.
 */
public final class MapManager {
    /**
     * Picks the full-screen effect that render draws between layer A and layer B: 1 black, 2 red,
     * 3 black and red flashing, 4 black and white flashing, 5 horizontal shake. Any other value
     * draws nothing. update sets it back to 0 when a skill action 10, 11 or 12 finishes its
     * animation.
     */
    public byte screenEffect;
    public MainHero player;
    /**
     * render reads this modulo 3 to choose the flash colour or the shake offset. This class sets
     * it only in the constructor, so the effects only change from frame to frame while other code
     * advances it.
     */
    public int shakeTimer;
    /**
     * Horizontal pixel offset added to the parallax background and the tile layers. Screen effect
     * 5 sets it to 5, 0 or -5, and it is cleared when a skill animation ends. If the effect value
     * changes before then, the offset keeps its last value.
     */
    public int shakeOffset;
    public int fxOffset;
    private int frameCounter;
    /**
     * Top-left corner of the screen in world pixels. updateCamera and the scroll step in update
     * keep cameraX between 0 and mapPixelWidth - screenWidth, and cameraY between 0 and
     * mapPixelHeight - screenHeight. Every draw and every screen-space test subtracts these from
     * world positions.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Map size in pixels, mapRows * tileHeight and mapCols * tileWidth. For example, 100 columns
     * of 16 px give 1600. The camera clamps and the free-move limits of actions 26 and 28 are
     * measured against these values.
     */
    public int mapPixelHeight;
    public int mapPixelWidth;
    /**
     * Grid dimensions from the map section. Both grids are indexed [row][col], so the cell at
     * column c and row r is collisionGrid[r][c].
     */
    public int mapCols;
    public int mapRows;
    /**
     * Tile size in pixels, read as signed bytes. Each world-to-grid conversion divides a pixel
     * coordinate by these values; for example, x 37 with tileWidth 16 is column 2.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Counts -6 grid sections while loading a map whose header declares more than one grid, so
     * that the first goes to tileGrid and the second to collisionGrid.
     */
    private byte sectionCount;
    /**
     * Collision code per cell: 1 solid, 2 a platform the hero can drop through while crouching,
     * and 3 and 4 the two slope directions. -1 marks cells the file leaves empty. Each value is
     * the low byte of a short stored in the map file.
     */
    public byte[][] collisionGrid;
    /**
     * Tile index per cell. It is filled by the first grid section of a multi-grid map and stays at
     * -1 otherwise. The drawing code here draws from the layer arrays, not from this grid.
     */
    public short[][] tileGrid;
    /**
     * Spawn records from the -4 section, in file order. A map without a -4 section leaves the
     * previous value in place.
     */
    public Spawn[] spawns;
    /**
     * Monster2 entries. update runs their idle, chase, attack, hit and dying states and revives
     * them GameConstants.timeLimit milliseconds after death. resolveAttacks damages them.
     */
    public Vector monsters;
    /**
     * Monster entries. Unlike the monsters, they are marked defeated when their death animation
     * ends and are skipped from then on.
     */
    public Vector turrets;
    /**
     * Beacon platforms the hero can stand on. checkGround tests them when the terrain gives no
     * support, and releaseBeacons clears their occupied flags.
     */
    public Vector beacons;
    /**
     * Building doors tested each frame. Touching a ready door of kind 9 calls enterPortal, and
     * kind 99 switches the scene to mode 43.
     */
    public Vector portals;
    /**
     * Map pickups. An odd animation index marks one being collected. When that animation ends, its
     * id is set in BaseScreen.collectedFlags and the pickup is removed from the list.
     */
    public Vector pickups;
    /**
     * Loot bags created by spawnDrop when a monster or turret dies. They are removed when their
     * odd-numbered animation ends, without any collectedFlags entry.
     */
    public Vector loot;
    /**
     * Buff props. Type 8 is drawn behind the actors and type 29 in front of the hero. Props with
     * solid set block the hero in isBlocked, isBlockedByTerrain and hitsWall.
     */
    public Vector props;
    public Vector effects;
    /**
     * Marker2 entries. Enabled ones can patrol between minX and maxX, turn toward the hero, and
     * show a prompt while the hero touches them.
     */
    public Vector levers;
    /**
     * Companion entries, handled like levers but without patrol movement.
     */
    public Vector keepers;
    /**
     * Npc entries, which are updated and drawn only while their x, y, width, height box overlaps
     * the screen.
     */
    public Vector hazards;
    /**
     * Cleared at the start of each resolveAttacks call, then filled with the targets that survived
     * a hit during that call.
     */
    private Vector hitTargets;
    /**
     * Frame lookup built from the tileset section and used only while loading. A layer entry's
     * 1-based frame id selects index id - 1. It is set to null once loading ends.
     */
    private TileRegion[] tilesetFrames;
    /**
     * 0 on flat ground, 3 or 4 while on the matching slope. When it changes to 3 or 4, checkGround
     * snaps the hero to the slope height. While it stays there, isBlocked moves the hero up or
     * down by slopeStep instead of testing walls.
     */
    private byte collisionMode;
    /**
     * Decoration layers from the -5 sections. Each entry is {x, bottom y, image index, transform}
     * in world pixels. render draws A behind the screen effect, B and E above it, and C above the
     * hero and projectiles.
     */
    public short[][] layerA;
    public short[][] layerB;
    public short[][] layerC;
    public short[][] layerD;
    public short[][] layerE;
    /**
     * Images indexed by the image index stored in the layer entries. loadMap reads no images, so
     * other code must fill this before render runs.
     */
    public Image[] tileImages;
    /**
     * The lever, keeper, pickup, loot bag and portal the hero touches now, or null. update
     * rewrites them each frame, and they are public so other code can act on them.
     */
    public Marker2 activeLever;
    public Companion activeKeeper;
    public Pickup nearbyPickup;
    public Pickup nearbyLoot;
    public Building activePortal;
    /**
     * Slash projectiles fired by monsters and turrets. update moves them, drops those that leave
     * the screen, and removes one when it hits the hero.
     */
    public Vector projectiles;
    public Image overlayImage;
    /**
     * Shared background sprite. It is drawn twice side by side and scrolled at half the camera
     * speed; null skips it.
     */
    public static Sprite parallaxBg;
    /**
     * Width in pixels of one parallax copy. render takes a value modulo this width, so it must be
     * non-zero whenever parallaxBg is set.
     */
    public int parallaxWidth;
    /**
     * Shared sprite drawn last, at the fixed screen point (120, 0) on top of everything else; null
     * skips it.
     */
    public static Sprite foreground;
    /**
     * Screen-sized off-screen image rebuilt by each loadMap. update renders into it through
     * frameGraphics, and drawFrameBuffer copies it to the screen.
     */
    private Image frameBuffer;
    public Graphics frameGraphics;
    /**
     * The beacon the hero last landed on in checkGround. applyAction uses its sprite position to
     * drop the hero below it. It is cleared whenever an on-screen beacon earlier in the list is
     * found not touching the hero.
     */
    private Beacon standingBeacon;

    /**
     * Starts with empty entity lists, no screen effect and flat-ground collision mode. The grids,
     * layers and frame buffer stay null until loadMap, so update and render cannot run before it.
     */
    public MapManager() {
        this.shakeTimer = 0;
        this.shakeOffset = 0;
        this.fxOffset = 0;
        this.monsters = new Vector();
        this.turrets = new Vector();
        this.beacons = new Vector();
        this.portals = new Vector();
        this.pickups = new Vector();
        this.loot = new Vector();
        this.props = new Vector();
        this.effects = new Vector();
        this.levers = new Vector();
        this.keepers = new Vector();
        this.hazards = new Vector();
        this.hitTargets = new Vector();
        this.collisionMode = 0;
        this.projectiles = new Vector();
        this.standingBeacon = null;
        this.frameCounter = 0;
    }

    /**
     * Reads /map/<v>.map as a DataInputStream; for example, v 3 opens "/map/3.map". The stream
     * holds an int header, an optional tileset section, then a map section of tagged blocks ended
     * by a 0 byte. Any exception stops parsing at that point and is printed. Fields read before it
     * keep their new values and the rest keep what an earlier load left, and the frame buffer is
     * rebuilt either way.
     */
    public final void loadMap(final int v) {
        // Reset so a reload counts grid sections from the first one again.
        this.sectionCount = 0;
        try {
            // A missing resource gives a null stream, so the first read throws and control lands
            // in the catch below.
            final InputStream stream = this.getClass().getResourceAsStream(new StringBuffer("/map/").append(v).append(".map").toString());
            final DataInputStream in = new DataInputStream(stream);
            // Collects frames in file order across both groups, so the k-th frame read gets frame
            // id k + 1 in the layer sections.
            final Vector vector = new Vector(10);
            // File header int, skipped.
            in.readInt();
            // The first section name is consumed whether or not it is "tileset". If it is
            // something else, the next name read below must still be "map".
            if (in.readUTF().equalsIgnoreCase("tileset")) {
                // One byte of the tileset header, skipped.
                in.readByte();
                // Exactly two frame groups are read, and frame ids continue from the first group
                // into the second.
                for (int i = 0, group = 0; group < 2; ++group) {
                    // Group name, skipped.
                    in.readUTF();
                    final short frameCount = in.readShort();
                    for (int j = 0; j < frameCount; ++j) {
                        // Per-frame short, skipped.
                        in.readShort();
                        // i is reused by the character scan below, so it must restart at 0 for
                        // each file name.
                        i = 0;
                        final String fileName = in.readUTF();
                        final StringBuffer sb = new StringBuffer();
                        // 文件名中 '.' 之前的数字是图片序号
                        while (i < fileName.length()) {
                            // Copies characters up to the first '.', so "12.png" yields "12". A
                            // name without '.' is taken whole.
                            if (fileName.charAt(i) == '.') {
                                break;
                            }
                            sb.append(fileName.charAt(i));
                            ++i;
                        }
                        // parseInt throws for a prefix that is not a decimal integer, and that
                        // aborts the rest of the load through the catch.
                        final int imageIndex = Integer.parseInt(sb.toString());
                        // The transform travels with the image index into each layer entry that
                        // uses this frame, and render passes it on as the draw transform.
                        final int transform = in.readInt();
                        vector.addElement(new TileRegion(imageIndex, transform));
                    }
                }
                // Copied into an array so the layer sections can index it directly by frame id -
                // 1.
                this.tilesetFrames = new TileRegion[vector.size()];
                for (int k = 0; k < vector.size(); ++k) {
                    this.tilesetFrames[k] = (TileRegion) vector.elementAt(k);
                }
            }
            // The map section is read only when this name equals "map", ignoring case. Otherwise
            // the map fields keep their previous values.
            if (in.readUTF().equalsIgnoreCase("map")) {
                this.mapCols = in.readInt();
                this.mapRows = in.readInt();
                // Read as signed bytes, so a stored size above 127 would come out negative in
                // every grid division.
                this.tileWidth = in.readByte();
                this.tileHeight = in.readByte();
                // Example: 100 columns of 16 px give 1600 px, and the camera is then limited to
                // 1600 - screenWidth.
                this.mapPixelWidth = this.mapCols * this.tileWidth;
                this.mapPixelHeight = this.mapRows * this.tileHeight;
                // More than one grid means the -6 sections carry the tile grid first and the
                // collision grid second. With a single grid, the -6 section is the collision grid.
                final byte gridCount = in.readByte();
                // Two header bytes, skipped.
                in.readByte();
                in.readByte();
                // Both grids start filled with -1, so cells the file does not cover read as empty
                // and match none of the codes 1 to 4.
                this.tileGrid = new short[this.mapRows][this.mapCols];
                for (int row = 0; row < this.mapRows; ++row) {
                    for (int col = 0; col < this.mapCols; ++col) {
                        this.tileGrid[row][col] = -1;
                    }
                }
                this.collisionGrid = new byte[this.mapRows][this.mapCols];
                for (int row = 0; row < this.mapRows; ++row) {
                    for (int col = 0; col < this.mapCols; ++col) {
                        this.collisionGrid[row][col] = -1;
                    }
                }
                // Starts at 1 and advances after each -5 section body is read. It selects which
                // layer array receives the next body.
                byte layer = 1;
                byte tag;
                // Reads one tag per block until a 0 byte: -6 is a grid, -5 a layer and -4 the
                // spawn table. Any other tag has no body read here, so the byte after it is taken
                // as the next tag.
                while ((tag = in.readByte()) != 0) {
                    if (tag == -6) {
                        if (gridCount > 1) {
                            ++this.sectionCount;
                            if (this.sectionCount == 1) {
                                for (int row = 0; row < this.mapRows; ++row) {
                                    for (int col = 0; col < this.mapCols; ++col) {
                                        // Row-major order, one short per cell: all columns of row
                                        // 0, then row 1, and so on.
                                        this.tileGrid[row][col] = in.readShort();
                                    }
                                }
                                // Jumps to the next tag once the tile grid is complete.
                                continue;
                            }
                            if (this.sectionCount == 2) {
                                for (int row = 0; row < this.mapRows; ++row) {
                                    for (int col = 0; col < this.mapCols; ++col) {
                                        // The cast keeps the low byte of each short. Collision
                                        // codes 1 to 4 and -1 pass through unchanged.
                                        this.collisionGrid[row][col] = (byte) in.readShort();
                                    }
                                }
                            }
                        } else {
                            // A single-grid map stores only collisions, so tileGrid keeps its -1
                            // fill.
                            for (int row = 0; row < this.mapRows; ++row) {
                                for (int col = 0; col < this.mapCols; ++col) {
                                    this.collisionGrid[row][col] = (byte) in.readShort();
                                }
                            }
                        }
                    } else if (tag == -5) {
                        // The -5 sections always arrive in the fixed order D, A, B, E, C, counted
                        // by layer. A sixth -5 section is ignored, but its entry count has already
                        // been read.
                        final int entryCount = in.readInt();
                        if (layer == 1) {
                            this.layerD = new short[entryCount][];
                            // Each entry holds x and y shorts followed by a 1-based frame id. The
                            // id is resolved at once into an image index and a transform; for
                            // example, frame id 1 reads tilesetFrames[0].
                            for (int entry = 0; entry < entryCount; ++entry) {
                                (this.layerD[entry] = new short[4])[0] = in.readShort();
                                this.layerD[entry][1] = in.readShort();
                                final int frameId = in.readShort();
                                this.layerD[entry][2] = this.tilesetFrames[frameId - 1].imageIndex;
                                this.layerD[entry][3] = this.tilesetFrames[frameId - 1].transform;
                            }
                            ++layer;
                        } else if (layer == 2) {
                            this.layerA = new short[entryCount][];
                            for (int entry = 0; entry < entryCount; ++entry) {
                                (this.layerA[entry] = new short[4])[0] = in.readShort();
                                this.layerA[entry][1] = in.readShort();
                                final int frameId = in.readShort();
                                this.layerA[entry][2] = this.tilesetFrames[frameId - 1].imageIndex;
                                this.layerA[entry][3] = this.tilesetFrames[frameId - 1].transform;
                            }
                            ++layer;
                        } else if (layer == 3) {
                            this.layerB = new short[entryCount][];
                            for (int entry = 0; entry < entryCount; ++entry) {
                                (this.layerB[entry] = new short[4])[0] = in.readShort();
                                this.layerB[entry][1] = in.readShort();
                                final int frameId = in.readShort();
                                this.layerB[entry][2] = this.tilesetFrames[frameId - 1].imageIndex;
                                this.layerB[entry][3] = this.tilesetFrames[frameId - 1].transform;
                            }
                            ++layer;
                        } else if (layer == 4) {
                            this.layerE = new short[entryCount][];
                            // Layer E entries get eight slots, but only the first four are filled
                            // here; slots 4 to 7 stay 0.
                            for (int entry = 0; entry < entryCount; ++entry) {
                                (this.layerE[entry] = new short[8])[0] = in.readShort();
                                this.layerE[entry][1] = in.readShort();
                                final int frameId = in.readShort();
                                this.layerE[entry][2] = this.tilesetFrames[frameId - 1].imageIndex;
                                this.layerE[entry][3] = this.tilesetFrames[frameId - 1].transform;
                            }
                            ++layer;
                        } else if (layer == 5) {
                            this.layerC = new short[entryCount][];
                            for (int entry = 0; entry < entryCount; ++entry) {
                                (this.layerC[entry] = new short[4])[0] = in.readShort();
                                this.layerC[entry][1] = in.readShort();
                                final int frameId = in.readShort();
                                this.layerC[entry][2] = this.tilesetFrames[frameId - 1].imageIndex;
                                this.layerC[entry][3] = this.tilesetFrames[frameId - 1].transform;
                            }
                            ++layer;
                        }
                    } else {
                        if (tag != -4) {
                            continue;
                        }
                        // One boolean ahead of the spawn table, skipped.
                        in.readBoolean();
                        this.spawns = readSpawns(in);
                    }
                }
                // The streams are closed after the terminating 0 tag has been read.
                in.close();
                stream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The layers already hold resolved image indices and transforms, so the frame table is no
        // longer needed.
        this.tilesetFrames = null;
        this.frameBuffer = null;
        this.frameGraphics = null;
        // A new screen-sized buffer for each map, using screenWidth and screenHeight as they are
        // at this moment.
        this.frameBuffer = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        this.frameBuffer.getWidth();
        this.frameBuffer.getHeight();
        this.frameGraphics = this.frameBuffer.getGraphics();
        // Colour 0 is black in the 0xRRGGBB form Graphics uses, so the first frame starts blank.
        this.frameGraphics.setColor(0);
        this.frameGraphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Reads an int count, then one fixed-layout record per spawn. Each record is: an unused short;
     * column, row, width and height shorts; a kind byte; an unused int; then four label/value
     * string pairs whose values are decimal text for id, variant, rotation and flags. Values are
     * narrowed by cast, so a variant of "300" becomes (byte) 44. A non-numeric value throws
     * NumberFormatException, which ends the whole load in loadMap's catch.
     */
    private static Spawn[] readSpawns(final DataInputStream in) throws IOException {
        final Spawn[] result = new Spawn[in.readInt()];
        for (int i = 0; i < result.length; ++i) {
            in.readShort();
            final short col = in.readShort();
            final short row = in.readShort();
            final short w = in.readShort();
            final short h = in.readShort();
            final byte kind = in.readByte();
            // The int after the kind byte and each label string before the four values are
            // skipped.
            in.readInt();
            in.readUTF();
            final String idText = in.readUTF();
            in.readUTF();
            final String variantText = in.readUTF();
            in.readUTF();
            final String rotationText = in.readUTF();
            in.readUTF();
            final String flagsText = in.readUTF();
            final short id = (short) Integer.parseInt(idText);
            final byte variant = (byte) Integer.parseInt(variantText);
            final byte rotation = (byte) Integer.parseInt(rotationText);
            final byte flags = (byte) Integer.parseInt(flagsText);
            result[i] = new Spawn(id, col, row, w, h, kind, variant, rotation, flags);
        }
        return result;
    }

    /**
     * Turns a requested action code into a hero action. While the hero is crouched (24), codes 1
     * and 15 only turn it, code 2 stands it up, and code 24 tries to drop through a platform or
     * off a beacon. Codes 2, 13 and 14 reset the slope mode first, and code 2 also frees beacons,
     * so a jump starts under flat-ground rules. Unlisted codes only clear actionFlag.
     */
    public final void applyAction(final byte action, final MainHero mainHero) {
        // Cleared for each request, including those that end up changing nothing.
        mainHero.actionFlag = false;
        switch (action) {
            case 0:
                mainHero.setAction(action);
                return;
            case 1: {
                if (mainHero.action == 24) {
                    // Crouch keeps its action; only the facing changes, and only when the hero
                    // faced right.
                    if (mainHero.direction == GameConstants.dirRight) {
                        mainHero.setDirection(GameConstants.dirLeft);
                    }
                    return;
                }
                mainHero.setAction(action);
                return;
            }
            case 2: {
                if (mainHero.action == 24) {
                    // A jump request while crouched makes the hero stand instead.
                    mainHero.setAction((byte) 0);
                    return;
                }
                // Slope mode 3 or 4 would make isBlocked move the hero vertically during the jump,
                // so it is cleared before the jump starts.
                this.collisionMode = 0;
                this.releaseBeacons();
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Codes 3 to 12 are passed straight to the hero without any extra checks.
                mainHero.setAction(action);
                return;
            case 13:
            case 14:
                this.collisionMode = 0;
                break;
            case 15: {
                if (mainHero.action == 24) {
                    if (mainHero.direction == GameConstants.dirLeft) {
                        mainHero.setDirection(GameConstants.dirRight);
                    }
                    return;
                }
                mainHero.setAction(action);
                return;
            }
            case 16:
            case 17:
            case 18:
                mainHero.setAction(action);
                return;
            case 24: {
                // Crouching can start from standing, walking, or any jump or fall action. In other
                // states, a crouch request only does something when the hero is already crouched.
                if (mainHero.action == 0 || mainHero.action == 1 || mainHero.action == 15 || mainHero.action == 2 || mainHero.action == 13 || mainHero.action == 14 || mainHero.action == 20 || mainHero.action == 21 || mainHero.action == 22) {
                    mainHero.setAction(action);
                    return;
                }
                if (mainHero.action == 24 && this.player.action == 24) {
                    // 趴下时检查脚下是否为可穿过的平台
                    final int row = (this.player.posY + 1) / this.tileHeight;
                    // A 20 px foot span centred on posX, the same span checkGround scans. For
                    // example, posX 100 with tileWidth 16 covers columns 5 (90/16) to 6 (110/16).
                    final int left = this.player.posX - 10;
                    final int startCol = left / this.tileWidth;
                    int endCol = (left + 20) / this.tileWidth;
                    if (endCol > this.mapCols - 1) {
                        endCol = this.mapCols - 1;
                    }
                    // A solid cell anywhere under the span cancels the drop, even when a platform
                    // cell lies beside it.
                    boolean canDrop = true;
                    for (int i = startCol; i <= endCol; ++i) {
                        if (i >= 0 && i < this.mapCols && row >= 0 && row < this.mapRows && this.collisionGrid[row][i] == 1) {
                            canDrop = false;
                        }
                    }
                    if (canDrop) {
                        for (int j = startCol; j <= endCol; ++j) {
                            // A span column outside the map ends the method, which also skips the
                            // beacon drop below.
                            if (j < 0 || j >= this.mapCols || row < 0 || row >= this.mapRows) {
                                return;
                            }
                            if (this.collisionGrid[row][j] == 2) {
                                // Putting the feet at the bottom of the platform row leaves the
                                // platform above them, so checkGround does not find it on the next
                                // frame. For example, row 10 with tileHeight 16 gives posY 176,
                                // whose foot row is 11.
                                this.player.posY = row * this.tileHeight + this.tileHeight;
                                // Sets the falling pose directly: animation 2 at the frame before
                                // its middle, jumpStep at the top of the table and phase 1. The
                                // next update then continues in the falling half of action 2.
                                this.player.animIndex = 2;
                                this.player.sprite.setAnimation(this.player.animIndex);
                                this.player.lastFrame = -1;
                                this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                                this.player.actionFlag = false;
                                this.player.jumpStep = this.player.jumpLength - 1;
                                this.player.jumpPhase = 1;
                                this.player.action = 2;
                                return;
                            }
                        }
                    }
                    // When standing on a beacon platform, the hero drops below it instead.
                    // standingBeacon was set when the hero landed on the beacon in checkGround.
                    if (this.player.onBeacon) {
                        this.player.onBeacon = false;
                        // The beacon sprite's Y is a screen position (render places it at posY -
                        // cameraY), so cameraY is added back. The feet end up tileHeight + 1 px
                        // below that point.
                        final int beaconY = this.standingBeacon.sprite.getY();
                        this.player.posY = beaconY + this.cameraY + this.tileHeight + 1;
                        // The sprite moves at once so that later checks in this frame see the new
                        // screen position.
                        this.player.sprite.setPosition(this.player.posX - this.cameraX, this.player.posY - this.cameraY);
                        this.player.animIndex = 2;
                        this.player.sprite.setAnimation(this.player.animIndex);
                        this.player.lastFrame = -1;
                        this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                        this.player.actionFlag = false;
                        this.player.jumpStep = this.player.jumpLength - 1;
                        this.player.jumpPhase = 1;
                        this.player.action = 2;
                    }
                }
                return;
            }
            case 25:
            case 26:
            case 27:
            case 28:
                mainHero.setAction(action);
                return;
            // update requests 29 when a free-move action 25 to 28 loses its matching animType. The
            // request reaches setAction below without extra checks.
            case 29:
                break;
            case 30:
                mainHero.setAction(action);
                return;
            default:
                return;
        }
        // Reached by codes 2 (when not crouched), 13, 14 and 29 after their resets.
        mainHero.setAction(action);
    }

    /**
     * Advances one game frame in a fixed order: hero movement, camera follow, projectiles,
     * portals, levers, keepers, pickups, hazards, monsters, turrets, beacons, projectile hits
     * and stamina. It renders last, so every draw sees this frame's positions.
     */
    public final void update() {
        ++this.frameCounter;
        final MainHero hero = this.player;
        // break updateHero leaves this block early and skips the jumpStep clamp and the horizontal
        // camera scroll at its end. The jump branches use it when their animation ends and they
        // hand back to another action.
        updateHero:
        {
            // A hero that is not controllable, such as after leaving the map, skips all movement
            // below. Projectiles, objects and monsters still update.
            if (hero.controllable) {
                switch (hero.action) {
                    case 0:
                    case 24:
                        // Standing and crouching only need a support check; applyGravity starts a
                        // fall when there is none.
                        this.applyGravity();
                        break;
                    case 1:
                        // Walking left: enabled keepers and levers turn toward the hero before it
                        // steps.
                        this.updateMovers(hero);
                        // The walk continues only while animType is 4; any other value sends the
                        // hero back to standing.
                        if (hero.animType != 4) {
                            this.applyAction((byte) 0, hero);
                            break;
                        }
                        // Steps left by hitboxSize. On a slope, isBlocked shifts posY by slopeStep
                        // and returns false; on flat ground, hitting a wall undoes the step.
                        hero.posX -= GameConstants.hitboxSize;
                        if (this.isBlocked()) {
                            hero.posX += GameConstants.hitboxSize;
                        }
                        // Checking support after the step lets a walk off a ledge turn into a fall
                        // in the same frame.
                        this.applyGravity();
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 2:
                    case 20: {
                        // A jump has two phases. Phase 0 rises through
                        // jumpStepsY[0..jumpLength-1], raising jumpStep each frame. Phase 1
                        // falls, lowering jumpStep back through the same table.
                        if (hero.jumpPhase == 0) {
                            // actionFlag goes up when the animation reaches the frame just before
                            // its middle.
                            if (hero.sprite.getCurrentFrame() == hero.sprite.getFrameCount() / 2 - 1) {
                                hero.actionFlag = true;
                            }
                            // Rising: jumpStep indexes jumpStepsY. For example, with jumpLength 3
                            // the hero rises by entries 0, 1 and 2 on three frames.
                            if (hero.jumpStep < hero.jumpLength) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                // hitsCeiling also switches the jump to its falling phase, and the
                                // rise for this frame is then taken back.
                                if (this.hitsCeiling()) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                }
                                this.updateCamera(hero.posX, hero.posY);
                                ++hero.jumpStep;
                                break;
                            }
                            // At the peak jumpStep equals jumpLength, so it steps back to the last
                            // valid index before the fall uses it.
                            hero.actionFlag = false;
                            --hero.jumpStep;
                            hero.jumpPhase = 1;
                            break;
                        }
                        if (hero.sprite.isAnimationEnd()) {
                            hero.actionFlag = true;
                        }
                        // Falling runs the table backwards. With jumpLength 3 the hero drops by
                        // entries 2 and 1, then by entry 0 on each later frame until ground is
                        // found.
                        if (hero.jumpStep > 0) {
                            hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                            // checkGround(true) lands the hero and returns to standing when ground
                            // is reached. While it finds no ground the fall continues.
                            this.checkGround(true);
                            this.updateCamera(hero.posX, hero.posY);
                            --hero.jumpStep;
                            break;
                        }
                        // At jumpStep 0 the fall keeps the speed of entry 0.
                        hero.posY += MainHero.jumpStepsY[0];
                        this.checkGround(true);
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    }
                    case 4: {
                        // Action 4 is the hit reaction. When its animation ends, the state
                        // recorded in savedAction is resumed. If the hero was airborne, the
                        // matching fall is restarted so the hero does not hang in mid-air.
                        if (hero.sprite.isAnimationEnd()) {
                            // Saved actions 10, 24 and 0 return to standing. Action 9 resumes its
                            // animation only for animType 5. Actions 16 and 23 resume
                            // previousAction in the falling pose. Actions 1 and 15 resume walking
                            // while animType still matches. Jump and fall actions restart their
                            // fall from the top of the table, and any other saved action leaves
                            // the hero in action 4 this frame.
                            if (hero.savedAction != 10 && hero.savedAction != 24 && hero.savedAction != 0) {
                                if (hero.savedAction == 9) {
                                    if (hero.animType == 5) {
                                        hero.animIndex = 10;
                                        hero.sprite.setAnimation(hero.animIndex);
                                        hero.lastFrame = -1;
                                        hero.action = hero.savedAction;
                                        break;
                                    }
                                    this.applyAction((byte) 0, hero);
                                    break;
                                }
                                if (hero.savedAction != 16 && hero.savedAction != 23) {
                                    if (hero.savedAction != 1 && hero.savedAction != 15) {
                                        if (hero.savedAction != 2 && hero.savedAction != 13 && hero.savedAction != 14 && hero.savedAction != 20 && hero.savedAction != 21 && hero.savedAction != 22) {
                                            break;
                                        }
                                        // Falling pose at the frame before the middle and at the
                                        // top of the fall table, so the restored jump continues
                                        // downward instead of rising again.
                                        hero.animIndex = 2;
                                        hero.sprite.setAnimation(hero.animIndex);
                                        hero.lastFrame = -1;
                                        hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                        hero.actionFlag = false;
                                        hero.jumpStep = hero.jumpLength - 1;
                                        hero.action = hero.savedAction;
                                        break;
                                    }
                                    // Walking resumes through applyAction only when animType still
                                    // shows the matching direction, 4 for left or 6 for right.
                                    if (hero.animType != 4 && hero.animType != 6) {
                                        this.applyAction((byte) 0, hero);
                                        break;
                                    }
                                    this.applyAction(hero.savedAction, hero);
                                    break;
                                }
                                // Airborne attacks (16, 23) go back to previousAction, the jump
                                // they started from, not to the attack itself.
                                hero.animIndex = 2;
                                hero.sprite.setAnimation(hero.animIndex);
                                hero.lastFrame = -1;
                                hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                hero.actionFlag = false;
                                hero.jumpStep = hero.jumpLength - 1;
                                hero.action = hero.previousAction;
                                break;
                            }
                            this.applyAction((byte) 0, hero);
                            break;
                        }
                        // While the hit reaction plays, an airborne hero keeps following the jump
                        // arc of previousAction, so a hit in the air does not stop the fall.
                        if (hero.savedAction != 2 && hero.savedAction != 13 && hero.savedAction != 14 && hero.savedAction != 20 && hero.savedAction != 21 && hero.savedAction != 22 && hero.savedAction != 16 && hero.savedAction != 23 && hero.savedAction != 30) {
                            break;
                        }
                        // previousAction picks the arc: 20 or 2 go straight up and down, 21 or 13
                        // drift left, 22 or 14 drift right. The right-drift branch comes first
                        // below, then the left-drift one, then the vertical one.
                        if (hero.previousAction != 20 && hero.previousAction != 2) {
                            if (hero.previousAction != 21 && hero.previousAction != 13) {
                                if (hero.previousAction != 22 && hero.previousAction != 14) {
                                    break;
                                }
                                // Rising half of the right-drifting arc. Each frame moves up by
                                // jumpStepsY and right by jumpStepsX, and each axis is undone
                                // separately when it hits something.
                                if (hero.jumpPhase == 0) {
                                    // If the hit animation ends while the hero rises, it returns
                                    // to previousAction in the falling pose and skips the rest of
                                    // the hero block.
                                    if (hero.sprite.isAnimationEnd()) {
                                        hero.animIndex = 2;
                                        hero.sprite.setAnimation(hero.animIndex);
                                        hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                        hero.actionFlag = false;
                                        hero.action = hero.previousAction;
                                        break updateHero;
                                    }
                                    if (hero.jumpStep < hero.jumpLength) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                        if (this.hitsCeiling()) {
                                            hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                        }
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                        if (this.hitsWall()) {
                                            hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                        }
                                        this.updateCamera(hero.posX, hero.posY);
                                        ++hero.jumpStep;
                                        break;
                                    }
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                    break;
                                }
                                // In the falling half, the end of the hit animation shows the last
                                // frame of the fall animation and keeps phase 1.
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = hero.previousAction;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                    break;
                                }
                                hero.posY += MainHero.jumpStepsY[0];
                                if (this.hitsCeiling()) {
                                    hero.posY -= MainHero.jumpStepsY[0];
                                }
                                hero.posX += MainHero.jumpStepsX[0];
                                if (this.hitsWall()) {
                                    hero.posX -= MainHero.jumpStepsX[0];
                                }
                                this.checkGround(true);
                                this.updateCamera(hero.posX, hero.posY);
                                break;
                            }
                            // Same arc drifting left: jumpStepsX is subtracted instead of added,
                            // and a wall undoes it by adding it back.
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = hero.previousAction;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                    break;
                                }
                                hero.actionFlag = false;
                                --hero.jumpStep;
                                hero.jumpPhase = 1;
                                break;
                            }
                            if (hero.sprite.isAnimationEnd()) {
                                hero.animIndex = 2;
                                hero.sprite.setAnimation(hero.animIndex);
                                hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                hero.actionFlag = false;
                                hero.jumpPhase = 1;
                                hero.action = hero.previousAction;
                                break updateHero;
                            }
                            if (hero.jumpStep > 0) {
                                hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                if (this.hitsCeiling()) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                }
                                hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                if (this.hitsWall()) {
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                }
                                this.checkGround(true);
                                this.updateCamera(hero.posX, hero.posY);
                                --hero.jumpStep;
                                break;
                            }
                            hero.posY += MainHero.jumpStepsY[0];
                            if (this.hitsCeiling()) {
                                hero.posY -= MainHero.jumpStepsY[0];
                            }
                            hero.posX -= MainHero.jumpStepsX[0];
                            if (this.hitsWall()) {
                                hero.posX += MainHero.jumpStepsX[0];
                            }
                            this.checkGround(true);
                            this.updateCamera(hero.posX, hero.posY);
                            break;
                        }
                        // Vertical arc for previousAction 20 or 2, with no horizontal drift.
                        if (hero.jumpPhase == 0) {
                            if (hero.sprite.isAnimationEnd()) {
                                hero.animIndex = 2;
                                hero.sprite.setAnimation(hero.animIndex);
                                hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                hero.actionFlag = false;
                                hero.action = hero.previousAction;
                                break updateHero;
                            }
                            if (hero.jumpStep < hero.jumpLength) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                if (this.hitsCeiling()) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                }
                                this.updateCamera(hero.posX, hero.posY);
                                ++hero.jumpStep;
                                break;
                            }
                            hero.actionFlag = false;
                            --hero.jumpStep;
                            hero.jumpPhase = 1;
                            break;
                        }
                        if (hero.sprite.isAnimationEnd()) {
                            hero.animIndex = 2;
                            hero.sprite.setAnimation(hero.animIndex);
                            hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                            hero.actionFlag = false;
                            hero.jumpPhase = 1;
                            hero.action = hero.previousAction;
                            break updateHero;
                        }
                        if (hero.jumpStep > 0) {
                            hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                            this.checkGround(true);
                            this.updateCamera(hero.posX, hero.posY);
                            --hero.jumpStep;
                            break;
                        }
                        hero.posY += MainHero.jumpStepsY[0];
                        this.checkGround(true);
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    }
                    case 7:
                        if (hero.sprite.isAnimationEnd()) {
                            hero.actionFlag = true;
                            // Screen mode 99 is requested once; the guard keeps init from running
                            // again on later frames.
                            if (BaseScreen.game.battleScene.screenType != 99) {
                                BaseScreen.game.battleScene.init(BaseScreen.game.battleScene.screenType, (byte) 99);
                            }
                        }
                        // Action 7 keeps sinking 5 px per frame until checkGround finds ground.
                        if (!this.checkGround(true)) {
                            hero.posY += 5;
                        }
                        break;
                    case 9: {
                        // actionTimer counts frames down to 0 and decides whether the attack chain
                        // continues when the animation ends.
                        if (hero.actionTimer > 0) {
                            --hero.actionTimer;
                        }
                        if (hero.animType != 5) {
                            // When the animation ends, updateState continues the attack while
                            // actionTimer is above 0; otherwise the hero stands.
                            if (hero.sprite.isAnimationEnd()) {
                                if (hero.actionTimer > 0) {
                                    hero.updateState();
                                } else {
                                    this.applyAction((byte) 0, hero);
                                }
                            }
                        } else if (hero.sprite.isAnimationEnd()) {
                            hero.updateState();
                        }
                        // Normal attack damage (-1) is applied on each frame of action 9 while the
                        // hero's sprite collides with a target.
                        this.resolveAttacks((byte) -1);
                        // Animation 12 lunges 15 px per frame in the facing direction from its
                        // fourth frame on. isBlockedByTerrain counts slope cells as walls, so the
                        // lunge is undone on reaching a slope as well as a solid cell.
                        if (hero.animIndex == 12) {
                            if (hero.sprite.getCurrentFrame() >= 3) {
                                if (hero.direction == GameConstants.dirLeft) {
                                    hero.posX -= 15;
                                    if (this.isBlockedByTerrain(false)) {
                                        hero.posX += 15;
                                    }
                                } else {
                                    hero.posX += 15;
                                    if (this.isBlockedByTerrain(false)) {
                                        hero.posX -= 15;
                                    }
                                }
                                this.updateCamera(hero.posX, hero.posY);
                            }
                        }
                        break;
                    }
                    case 10:
                    case 11:
                        // Actions 10 and 11 use skill slot 0, and action 12 uses slot 1.
                        this.resolveAttacks((byte) 0);
                        if (hero.sprite.isAnimationEnd()) {
                            // The screen effect and shake end together with the skill animation,
                            // so effects started for the skill do not outlast it.
                            this.screenEffect = 0;
                            this.shakeOffset = 0;
                            this.fxOffset = 0;
                            this.applyAction((byte) 0, hero);
                        }
                        break;
                    case 12:
                        this.resolveAttacks((byte) 1);
                        if (hero.sprite.isAnimationEnd()) {
                            this.screenEffect = 0;
                            this.shakeOffset = 0;
                            this.fxOffset = 0;
                            this.applyAction((byte) 0, hero);
                        }
                        break;
                    case 13:
                    case 21: {
                        // Jumping left (13, 21): keepers and levers turn toward the hero, then the
                        // arc moves left by jumpStepsX on each frame.
                        this.updateMovers(hero);
                        if (hero.jumpPhase == 0) {
                            // actionFlag goes up at the middle frame here, one frame later than in
                            // the vertical jump.
                            if (hero.sprite.getCurrentFrame() == hero.sprite.getFrameCount() / 2) {
                                hero.actionFlag = true;
                            }
                            if (hero.jumpStep < hero.jumpLength) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                if (this.hitsCeiling()) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                }
                                hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                if (this.hitsWall()) {
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                }
                                this.updateCamera(hero.posX, hero.posY);
                                ++hero.jumpStep;
                                break;
                            }
                            hero.actionFlag = false;
                            --hero.jumpStep;
                            hero.jumpPhase = 1;
                            break;
                        }
                        if (hero.sprite.isAnimationEnd()) {
                            hero.actionFlag = true;
                        }
                        if (hero.jumpStep > 0) {
                            hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                            if (this.hitsCeiling()) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                            }
                            hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                            if (this.hitsWall()) {
                                hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                            }
                            this.checkGround(true);
                            this.updateCamera(hero.posX, hero.posY);
                            --hero.jumpStep;
                            break;
                        }
                        hero.posY += MainHero.jumpStepsY[0];
                        if (this.hitsCeiling()) {
                            hero.posY -= MainHero.jumpStepsY[0];
                        }
                        hero.posX -= MainHero.jumpStepsX[0];
                        if (this.hitsWall()) {
                            hero.posX += MainHero.jumpStepsX[0];
                        }
                        this.checkGround(true);
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    }
                    case 14:
                    case 22: {
                        // Mirror of the left jump: the arc drifts right by jumpStepsX on each
                        // frame.
                        this.updateMovers(hero);
                        if (hero.jumpPhase == 0) {
                            if (hero.sprite.getCurrentFrame() == hero.sprite.getFrameCount() / 2) {
                                hero.actionFlag = true;
                            }
                            if (hero.jumpStep < hero.jumpLength) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                if (this.hitsCeiling()) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                }
                                hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                if (this.hitsWall()) {
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                }
                                this.updateCamera(hero.posX, hero.posY);
                                ++hero.jumpStep;
                                break;
                            }
                            hero.actionFlag = false;
                            --hero.jumpStep;
                            hero.jumpPhase = 1;
                            break;
                        }
                        if (hero.sprite.isAnimationEnd()) {
                            hero.actionFlag = true;
                        }
                        if (hero.jumpStep > 0) {
                            hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                            if (this.hitsCeiling()) {
                                hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                            }
                            hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                            if (this.hitsWall()) {
                                hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                            }
                            this.checkGround(true);
                            this.updateCamera(hero.posX, hero.posY);
                            --hero.jumpStep;
                            break;
                        }
                        hero.posY += MainHero.jumpStepsY[0];
                        if (this.hitsCeiling()) {
                            hero.posY -= MainHero.jumpStepsY[0];
                        }
                        hero.posX += MainHero.jumpStepsX[0];
                        if (this.hitsWall()) {
                            hero.posX -= MainHero.jumpStepsX[0];
                        }
                        this.checkGround(true);
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    }
                    case 15:
                        // Walking right mirrors action 1 and continues only while animType is 6.
                        this.updateMovers(hero);
                        if (hero.animType != 6) {
                            this.applyAction((byte) 0, hero);
                            break;
                        }
                        hero.posX += GameConstants.hitboxSize;
                        if (this.isBlocked()) {
                            hero.posX -= GameConstants.hitboxSize;
                        }
                        this.applyGravity();
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 16:
                        // Airborne attack: the arc of the jump it came from continues (2 vertical,
                        // 13 left, 14 right) while resolveAttacks hits targets each frame. Any
                        // other previousAction leaves the hero in place. When the animation ends,
                        // the hero returns to that jump in the falling pose.
                        if (hero.previousAction == 2) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 2;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 2;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        } else if (hero.previousAction == 13) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 13;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 13;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[0];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[0];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[0];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        } else if (hero.previousAction == 14) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 14;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 14;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[0];
                                    }
                                    hero.posX += MainHero.jumpStepsX[0];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[0];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        }
                        // Normal attack damage for every frame of the airborne attack, after this
                        // frame's movement.
                        this.resolveAttacks((byte) -1);
                        break;
                    case 23:
                        // The hero is first pushed down by hitboxSize, and then follows the same
                        // arc as the jump recorded in previousAction.
                        hero.posY += GameConstants.hitboxSize;
                        // previousAction 20, 21 and 22 select the vertical, left and right arcs,
                        // as action 16 does with 2, 13 and 14. Any other value leaves only the
                        // downward push applied above.
                        if (hero.previousAction == 20) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 20;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 20;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        } else if (hero.previousAction == 21) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 21;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 21;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[0];
                                    }
                                    hero.posX -= MainHero.jumpStepsX[0];
                                    if (this.hitsWall()) {
                                        hero.posX += MainHero.jumpStepsX[0];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        } else if (hero.previousAction == 22) {
                            if (hero.jumpPhase == 0) {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() / 2 - 1);
                                    hero.actionFlag = false;
                                    hero.action = 22;
                                    break updateHero;
                                }
                                if (hero.jumpStep < hero.jumpLength) {
                                    hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.updateCamera(hero.posX, hero.posY);
                                    ++hero.jumpStep;
                                } else {
                                    hero.actionFlag = false;
                                    --hero.jumpStep;
                                    hero.jumpPhase = 1;
                                }
                            } else {
                                if (hero.sprite.isAnimationEnd()) {
                                    hero.animIndex = 2;
                                    hero.sprite.setAnimation(hero.animIndex);
                                    hero.sprite.setFrame(hero.sprite.getFrameCount() - 1);
                                    hero.actionFlag = false;
                                    hero.jumpPhase = 1;
                                    hero.action = 22;
                                    break updateHero;
                                }
                                if (hero.jumpStep > 0) {
                                    hero.posY += MainHero.jumpStepsY[hero.jumpStep];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[hero.jumpStep];
                                    }
                                    hero.posX += MainHero.jumpStepsX[hero.jumpStep];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[hero.jumpStep];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                    --hero.jumpStep;
                                } else {
                                    hero.posY += MainHero.jumpStepsY[0];
                                    if (this.hitsCeiling()) {
                                        hero.posY -= MainHero.jumpStepsY[0];
                                    }
                                    hero.posX += MainHero.jumpStepsX[0];
                                    if (this.hitsWall()) {
                                        hero.posX -= MainHero.jumpStepsX[0];
                                    }
                                    this.checkGround(true);
                                    this.updateCamera(hero.posX, hero.posY);
                                }
                            }
                        }
                        this.resolveAttacks((byte) -1);
                        break;
                    case 25:
                        // Free movement: actions 25 to 28 move up, down, left and right by
                        // hitboxSize per frame while animType holds 88, 22, 44 or 66 respectively.
                        // They switch to 29 as soon as it does not. There is no collision check
                        // here; the position is only clamped, so moving up stops at posY 66.
                        if (hero.animType != 88) {
                            this.applyAction((byte) 29, hero);
                            break;
                        }
                        hero.posY -= GameConstants.hitboxSize;
                        if (hero.posY < 66) {
                            hero.posY = 66;
                        }
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 26:
                        if (hero.animType != 22) {
                            this.applyAction((byte) 29, hero);
                            break;
                        }
                        hero.posY += GameConstants.hitboxSize;
                        // Moving down stops 40 px above the bottom of the map.
                        if (hero.posY > this.mapPixelHeight - 40) {
                            hero.posY = this.mapPixelHeight - 40;
                        }
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 27:
                        if (hero.animType != 44) {
                            this.applyAction((byte) 29, hero);
                            break;
                        }
                        hero.posX -= GameConstants.hitboxSize;
                        // Moving left stops at posX 40, and moving right stops 40 px before the
                        // map's right edge.
                        if (hero.posX < 40) {
                            hero.posX = 40;
                        }
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 28:
                        if (hero.animType != 66) {
                            this.applyAction((byte) 29, hero);
                            break;
                        }
                        hero.posX += GameConstants.hitboxSize;
                        if (hero.posX > this.mapPixelWidth - 40) {
                            hero.posX = this.mapPixelWidth - 40;
                        }
                        this.updateCamera(hero.posX, hero.posY);
                        break;
                    case 30:
                        // actionFlag goes up on frame 3 and is cleared again as soon as ground is
                        // found.
                        if (hero.sprite.getCurrentFrame() == 3) {
                            hero.actionFlag = true;
                        }
                        if (this.checkGround(false)) {
                            hero.actionFlag = false;
                        } else {
                            // Action 30 falls at twice hitboxSize per frame until
                            // checkGround(false) finds ground. The false argument keeps that
                            // landing from forcing the standing action.
                            hero.posY += GameConstants.hitboxSize << 1;
                        }
                        if (hero.sprite.isAnimationEnd()) {
                            this.applyAction((byte) 0, hero);
                        }
                        this.updateCamera(hero.posX, hero.posY);
                        this.resolveAttacks((byte) -1);
                        break;
                    default:
                        break;
                }
            }
            // Falling steps lower jumpStep once more after reaching 0, and a negative value would
            // index before the start of jumpStepsY.
            if (hero.jumpStep < 0) {
                hero.jumpStep = 0;
            }
            // 镜头跟随主角水平滚动
            final int heroScreenX = hero.posX - this.cameraX;
            if (this.player.direction == GameConstants.dirLeft) {
                if (heroScreenX < 160 - GameConstants.hitboxSize) {
                    this.cameraX -= GameConstants.hitboxSize;
                    if (this.cameraX < 0) {
                        this.cameraX = 0;
                    } else if (this.cameraX > this.mapPixelWidth - GameConstants.screenWidth) {
                        this.cameraX = this.mapPixelWidth - GameConstants.screenWidth;
                    }
                }
            } else if (heroScreenX > 80 + GameConstants.hitboxSize) {
                this.cameraX += GameConstants.hitboxSize;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                } else if (this.cameraX > this.mapPixelWidth - GameConstants.screenWidth) {
                    this.cameraX = this.mapPixelWidth - GameConstants.screenWidth;
                }
            }
        }
        // Projectiles move 4 × moveSpeed horizontally per frame. Directions 5 and 7 also rise by 2
        // × moveSpeed and 6 and 8 by moveSpeed, with 5 and 6 going left and 7 and 8 going right.
        // Other direction values do not move.
        if (this.projectiles.size() > 0) {
            for (int i = 0; i < this.projectiles.size(); ++i) {
                final Slash slash = (Slash) this.projectiles.elementAt(i);
                if (slash.dir == GameConstants.dirLeft) {
                    slash.x -= GameConstants.moveSpeed << 2;
                } else if (slash.dir == GameConstants.dirRight) {
                    slash.x += GameConstants.moveSpeed << 2;
                } else if (slash.dir == 5) {
                    slash.x -= GameConstants.moveSpeed << 2;
                    slash.y -= GameConstants.moveSpeed << 1;
                } else if (slash.dir == 6) {
                    slash.x -= GameConstants.moveSpeed << 2;
                    slash.y -= GameConstants.moveSpeed;
                } else if (slash.dir == 7) {
                    slash.x += GameConstants.moveSpeed << 2;
                    slash.y -= GameConstants.moveSpeed << 1;
                } else if (slash.dir == 8) {
                    slash.x += GameConstants.moveSpeed << 2;
                    slash.y -= GameConstants.moveSpeed;
                }
                // A projectile outside the screen rectangle is dropped; positions exactly on the
                // edges count as inside. --i keeps the element that shifts into slot i from being
                // skipped.
                if (slash.x - this.cameraX < 0 || slash.x - this.cameraX > GameConstants.screenWidth || slash.y - this.cameraY < 0 || slash.y - this.cameraY > GameConstants.screenHeight) {
                    this.projectiles.removeElementAt(i);
                    --i;
                }
            }
        }
        if (this.portals.size() > 0) {
            for (int i = 0; i < this.portals.size(); ++i) {
                final Building portal = (Building) this.portals.elementAt(i);
                // Only portals whose bounds overlap the screen are tested, and only those have
                // their ready flag updated.
                if (intersects(portal.boundsX, portal.boundsY, portal.boundsW, portal.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    final int[] heroRect = new int[4];
                    // Hero box in screen space taken from the sprite: 20 px wide, with its top at
                    // sprite Y - 54 before the adjustment below.
                    heroRect[0] = this.player.sprite.getX() - 10;
                    heroRect[1] = this.player.sprite.getY() - 54;
                    heroRect[2] = 20;
                    heroRect[3] = 20;
                    final int[] doorRect = portal.sprite.getCollisionBox(0);
                    // A door with no collision box cannot be touched.
                    boolean touching;
                    if (doorRect != null) {
                        // 只取主角脚下一格高度与门比较
                        heroRect[1] += heroRect[3];
                        heroRect[3] = this.tileHeight;
                        // Centre-distance overlap test: the boxes touch when both centre gaps are
                        // at most half the summed sizes, so shared edges count. For example,
                        // widths 20 and 30 with centres 25 apart touch, because 25 <= 25.
                        final int heroCenterX = heroRect[0] + heroRect[2] / 2;
                        final int heroCenterY = heroRect[1] + heroRect[3] / 2;
                        final int doorCenterX = doorRect[0] + doorRect[2] / 2;
                        final int doorCenterY = doorRect[1] + doorRect[3] / 2;
                        touching = Math.abs(heroCenterX - doorCenterX) <= (heroRect[2] + doorRect[2]) / 2 && Math.abs(heroCenterY - doorCenterY) <= (heroRect[3] + doorRect[3]) / 2;
                    } else {
                        touching = false;
                    }
                    // ready makes entry edge-triggered. A portal fires on the first frame of
                    // contact, then waits until the hero steps off and ready is set again.
                    if (touching) {
                        this.activePortal = portal;
                        if (portal.ready) {
                            // Kind 9 leaves the map through enterPortal. Kind 99 switches the door
                            // animation and opens screen mode 43. Other kinds are only remembered
                            // as activePortal.
                            if (portal.kind == 9) {
                                enterPortal(portal);
                            } else if (portal.kind == 99) {
                                this.activePortal.sprite.setAnimation(1);
                                this.player.animType = -1;
                                BaseScreen.game.battleScene.init(BaseScreen.game.battleScene.mode, (byte) 43);
                            }
                        }
                        portal.ready = false;
                        // Only the first touched portal is handled in a frame; portals after it
                        // keep their ready state unchanged.
                        break;
                    }
                    // Stepping off the remembered portal clears it, and a kind 99 door returns to
                    // animation 0.
                    if (this.activePortal == portal) {
                        if (portal.kind == 99) {
                            portal.sprite.setAnimation(0);
                        }
                        this.activePortal = null;
                    }
                    portal.ready = true;
                }
            }
        }
        if (this.levers.size() > 0) {
            for (int i = 0; i < this.levers.size(); ++i) {
                final Marker2 lever = (Marker2) this.levers.elementAt(i);
                // Levers are handled only while enabled and while their bounds overlap the screen.
                if (lever.enabled && intersects(lever.boundsX, lever.boundsY, lever.boundsW, lever.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    // 巡逻型在两端之间来回移动
                    if (lever.moveType > 1 && lever.patrols) {
                        // A patrol turns at minX and maxX, then steps moveSpeed and clamps. For
                        // example, posX 98 moving right with maxX 100 and moveSpeed 3 stops at 100
                        // and turns on the next frame.
                        if (lever.posX <= lever.minX && lever.direction == GameConstants.dirLeft) {
                            lever.sprite.setDirection((byte) 1);
                            lever.direction = GameConstants.dirRight;
                        } else if (lever.posX >= lever.maxX && lever.direction == GameConstants.dirRight) {
                            lever.sprite.setDirection((byte) 0);
                            lever.direction = GameConstants.dirLeft;
                        }
                        if (lever.direction == GameConstants.dirLeft) {
                            lever.posX -= GameConstants.moveSpeed;
                            if (lever.posX < lever.minX) {
                                lever.posX = lever.minX;
                            }
                        } else if (lever.direction == GameConstants.dirRight) {
                            lever.posX += GameConstants.moveSpeed;
                            if (lever.posX > lever.maxX) {
                                lever.posX = lever.maxX;
                            }
                        }
                    }
                    // Touching makes this the active lever and shows prompt animation 0 if the
                    // prompt was hidden (-1). Leaving clears activeLever only if it still points
                    // here, and hides prompt state 0. Other prompt states are left as they are.
                    if (lever.sprite.collidesWith(this.player.sprite, 0, 0)) {
                        this.activeLever = lever;
                        if (lever.promptState == -1) {
                            lever.promptState = 0;
                            lever.promptSprite.setAnimation(lever.promptState);
                        }
                    } else {
                        if (this.activeLever == lever) {
                            this.activeLever = null;
                        }
                        if (lever.promptState == 0) {
                            lever.promptState = -1;
                        }
                    }
                }
            }
        }
        if (this.keepers.size() > 0) {
            for (int i = 0; i < this.keepers.size(); ++i) {
                final Companion keeper = (Companion) this.keepers.elementAt(i);
                if (keeper.enabled && intersects(keeper.boundsX, keeper.boundsY, keeper.boundsW, keeper.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    // Same prompt handling as the levers, without the patrol movement.
                    if (keeper.sprite.collidesWith(this.player.sprite, 0, 0)) {
                        this.activeKeeper = keeper;
                        if (keeper.promptState == -1) {
                            keeper.promptState = 0;
                            keeper.promptSprite.setAnimation(keeper.promptState);
                        }
                    } else {
                        if (this.activeKeeper == keeper) {
                            this.activeKeeper = null;
                        }
                        if (keeper.promptState == 0) {
                            keeper.promptState = -1;
                        }
                    }
                }
            }
        }
        // The first pickup touched this frame becomes nearbyPickup; when none is touched,
        // nearbyPickup becomes null.
        Pickup touchedItem = null;
        if (this.pickups.size() > 0) {
            for (int i = 0; i < this.pickups.size(); ++i) {
                final Pickup pickup = (Pickup) this.pickups.elementAt(i);
                // Odd animation indices are the collecting animation. When it ends, the item is
                // recorded in collectedFlags by id and removed, and --i keeps the scan from
                // skipping the next one.
                if (pickup.sprite.animation() % 2 != 0) {
                    if (pickup.sprite.isAnimationEnd()) {
                        BaseScreen.collectedFlags[pickup.id] = 1;
                        this.pickups.removeElement(pickup);
                        --i;
                    }
                } else if (!pickup.collected && intersects(pickup.boundsX, pickup.boundsY, pickup.boundsW, pickup.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight) && pickup.sprite.collidesWith(this.player.sprite, 0, 0)) {
                    touchedItem = pickup;
                    break;
                }
            }
        }
        this.nearbyPickup = touchedItem;
        // Loot is scanned only when no pickup is touched; otherwise nearbyLoot keeps its value
        // from the previous frame.
        if (this.nearbyPickup == null) {
            Pickup touchedLoot = null;
            if (this.loot.size() > 0) {
                for (int i = 0; i < this.loot.size(); ++i) {
                    final Pickup pickup = (Pickup) this.loot.elementAt(i);
                    if (pickup.sprite.animation() % 2 != 0) {
                        if (pickup.sprite.isAnimationEnd()) {
                            // Loot bags are removed without a collectedFlags entry, since they are
                            // not map items with an id.
                            this.loot.removeElement(pickup);
                            --i;
                        }
                    } else if (!pickup.collected && intersects(pickup.boundsX, pickup.boundsY, pickup.boundsW, pickup.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                        final Sprite heroSprite = this.player.sprite;
                        // The hero sprite is moved to screen space first, because getCollisionBox is
                        // read from the sprite's current position.
                        heroSprite.setPosition(this.player.posX - this.cameraX, this.player.posY - this.cameraY);
                        final int[] heroRect = heroSprite.getCollisionBox(0);
                        final int[] pickupRect = new int[4];
                        // The bag box is width × height, centred on its sprite position.
                        pickupRect[0] = pickup.sprite.getX() - pickup.width / 2;
                        pickupRect[1] = pickup.sprite.getY() - pickup.height / 2;
                        pickupRect[2] = pickup.width;
                        pickupRect[3] = pickup.height;
                        boolean touching;
                        if (heroRect != null) {
                            final int pickupCenterX = pickupRect[0] + pickupRect[2] / 2;
                            final int pickupCenterY = pickupRect[1] + pickupRect[3] / 2;
                            final int heroCenterX = heroRect[0] + heroRect[2] / 2;
                            final int heroCenterY = heroRect[1] + heroRect[3] / 2;
                            // This test uses strict <, so loot needs a real overlap, while the
                            // portal test accepts touching edges.
                            touching = Math.abs(pickupCenterX - heroCenterX) < (pickupRect[2] + heroRect[2]) / 2 && Math.abs(pickupCenterY - heroCenterY) < (pickupRect[3] + heroRect[3]) / 2;
                        } else {
                            touching = false;
                        }
                        if (touching) {
                            touchedLoot = pickup;
                            break;
                        }
                    }
                }
            }
            this.nearbyLoot = touchedLoot;
        }
        if (this.hazards.size() > 0) {
            for (int i = 0; i < this.hazards.size(); ++i) {
                final Npc hazard = (Npc) this.hazards.elementAt(i);
                // Hazards act only while their box overlaps the screen; off-screen ones are not
                // updated.
                if (intersects(hazard.x, hazard.y, hazard.width, hazard.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    hazard.update(this, this.player.sprite);
                }
            }
        }
        if (this.monsters.size() > 0) {
            for (int i = 0; i < this.monsters.size(); ++i) {
                final Monster2 monster = (Monster2) this.monsters.elementAt(i);
                // Dead monsters waiting to respawn skip the state machine until timeLimit ms have
                // passed since deathTime.
                if (!monster.awaitingRespawn) {
                    // The area rectangle at startX, startY of width × height must overlap the
                    // screen.
                    if (intersects(monster.startX, monster.startY, monster.width, monster.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                        final int[] heroRect = new int[4];
                        // The hero's screen-space box, 20 × 54 px above the feet, is compared with
                        // the monster's area by centres. The state machine below runs only while
                        // they overlap; otherwise monster.update drives the monster.
                        heroRect[0] = this.player.posX - 10 - this.cameraX;
                        heroRect[1] = this.player.posY - 54 - this.cameraY;
                        heroRect[2] = 20;
                        heroRect[3] = 54;
                        final int[] monsterRect = new int[4];
                        monsterRect[0] = monster.startX - this.cameraX;
                        monsterRect[1] = monster.startY - this.cameraY;
                        monsterRect[2] = monster.width;
                        monsterRect[3] = monster.height;
                        final int heroCenterX = heroRect[0] + heroRect[2] / 2;
                        final int heroCenterY = heroRect[1] + heroRect[3] / 2;
                        final int monsterCenterX = monsterRect[0] + monsterRect[2] / 2;
                        final int monsterCenterY = monsterRect[1] + monsterRect[3] / 2;
                        if (Math.abs(heroCenterX - monsterCenterX) <= (heroRect[2] + monsterRect[2]) / 2 && Math.abs(heroCenterY - monsterCenterY) <= (heroRect[3] + monsterRect[3]) / 2) {
                            // While the hero is in action 7, the monster runs its own update
                            // instead.
                            if (this.player.action == 7) {
                                monster.update(this);
                            } else {
                                final Sprite heroSprite = this.player.sprite;
                                switch (monster.state) {
                                    case 0:
                                        // State 0 is idle. Mode 0 decides again each time its
                                        // animation ends. Mode 1 attacks while its sprite X lies
                                        // within 0..screenWidth and walks otherwise.
                                        if (monster.mode == 0) {
                                            if (monster.sprite.isAnimationEnd()) {
                                                monster.updateTarget(heroSprite);
                                                // A melee monster chases (state 1) when farther than
                                                // its frame width plus 20 px. Otherwise it idles
                                                // for cooldown cycles and then attacks (state 2).
                                                if (Math.abs(monster.sprite.getX() - heroSprite.getX()) > monster.frame[2] + 20) {
                                                    monster.setState((byte) 1);
                                                    break;
                                                }
                                                // Each idle cycle spent near the hero uses up one
                                                // cooldown point, and at 0 the monster attacks.
                                                // After an attack cooldown is 2, so two idle cycles
                                                // pass before the next attack.
                                                if (monster.cooldown > 0) {
                                                    --monster.cooldown;
                                                    monster.setState((byte) 0);
                                                    break;
                                                }
                                                monster.setState((byte) 2);
                                            }
                                            break;
                                        }
                                        if (monster.mode == 1 && monster.sprite.isAnimationEnd()) {
                                            monster.updateTarget(heroSprite);
                                            if (monster.sprite.getX() >= 0 && monster.sprite.getX() <= GameConstants.screenWidth) {
                                                if (monster.cooldown > 0) {
                                                    --monster.cooldown;
                                                    monster.setState((byte) 0);
                                                    break;
                                                }
                                                monster.setState((byte) 2);
                                                break;
                                            }
                                            monster.setState((byte) 1);
                                        }
                                        break;
                                    case 1:
                                        // State 1 walks. Mode 0 chases the hero until it is within
                                        // its collision box width + 20 px, then attacks.
                                        if (monster.mode == 0) {
                                            monster.updateTarget(heroSprite);
                                            final int[] rect = monster.sprite.getCollisionBox(0);
                                            if (Math.abs(monster.sprite.getX() - heroSprite.getX()) < rect[2] + 20) {
                                                monster.setState((byte) 2);
                                                break;
                                            }
                                            if (monster.direction == GameConstants.dirLeft) {
                                                // Movement is clamped to leftX..rightX, so a chase
                                                // stops at the edge of the monster's range.
                                                monster.posX -= GameConstants.moveSpeed;
                                                if (monster.posX < monster.leftX) {
                                                    monster.posX = monster.leftX;
                                                }
                                                break;
                                            }
                                            if (monster.direction == GameConstants.dirRight) {
                                                monster.posX += GameConstants.moveSpeed;
                                                if (monster.posX > monster.rightX) {
                                                    monster.posX = monster.rightX;
                                                }
                                            }
                                            break;
                                        }
                                        if (monster.mode == 1) {
                                            // Mode 1 attacks as soon as its sprite is inside the
                                            // screen's X range. Otherwise it patrols between leftX
                                            // and rightX and turns its attack animation with it.
                                            if (monster.sprite.getX() >= 0 && monster.sprite.getX() <= GameConstants.screenWidth) {
                                                monster.updateTarget(heroSprite);
                                                monster.setState((byte) 2);
                                                break;
                                            }
                                            if (monster.posX <= monster.leftX && monster.direction == GameConstants.dirLeft) {
                                                monster.setDirection(GameConstants.dirRight);
                                                if (monster.mode == 1) {
                                                    monster.attackAnim.setDirection((byte) 1);
                                                }
                                            } else if (monster.posX >= monster.rightX && monster.direction == GameConstants.dirRight) {
                                                monster.setDirection(GameConstants.dirLeft);
                                                if (monster.mode == 1) {
                                                    monster.attackAnim.setDirection((byte) 0);
                                                }
                                            }
                                            if (monster.direction == GameConstants.dirLeft) {
                                                monster.posX -= GameConstants.moveSpeed;
                                                if (monster.posX < monster.leftX) {
                                                    monster.posX = monster.leftX;
                                                }
                                                break;
                                            }
                                            if (monster.direction == GameConstants.dirRight) {
                                                monster.posX += GameConstants.moveSpeed;
                                                if (monster.posX > monster.rightX) {
                                                    monster.posX = monster.rightX;
                                                }
                                            }
                                        }
                                        break;
                                    case 2:
                                        // State 2 attacks. Mode 0 calls tryAttack every frame.
                                        // When the animation ends, it chases again if the hero
                                        // moved beyond reach, or rests with cooldown 2.
                                        if (monster.mode == 0) {
                                            if (monster.sprite.isAnimationEnd()) {
                                                monster.updateTarget(heroSprite);
                                                final int[] rect = monster.sprite.getCollisionBox(0);
                                                if (Math.abs(monster.sprite.getX() - heroSprite.getX()) > rect[2] + 20) {
                                                    monster.setState((byte) 1);
                                                } else {
                                                    monster.cooldown = 2;
                                                    monster.setState((byte) 0);
                                                }
                                            }
                                            monster.tryAttack();
                                            break;
                                        }
                                        if (monster.mode == 1) {
                                            // 倒数第二帧发射飞行道具
                                            if (monster.sprite.isFrame(monster.sprite.getFrameCount() - 2)) {
                                                // The projectile starts at posX plus the frame width
                                                // and half the frame height above posY. Its damage
                                                // is rolled once at launch against the battle
                                                // player.
                                                final int[] rect = monster.sprite.getCollisionBox(0);
                                                Slash slash = null;
                                                if (monster.direction == GameConstants.dirLeft) {
                                                    // Both directions use the same spawn offset, posX
                                                    // plus the frame width. Any other direction leaves
                                                    // slash null, and the damage assignment below would
                                                    // then fail.
                                                    slash = new Slash(monster.attackAnim, monster.direction, monster.posX + rect[2], monster.posY - rect[3] / 2, monster.attackAnimId, monster.elite);
                                                } else if (monster.direction == GameConstants.dirRight) {
                                                    slash = new Slash(monster.attackAnim, monster.direction, monster.posX + rect[2], monster.posY - rect[3] / 2, monster.attackAnimId, monster.elite);
                                                }
                                                final boolean critical = RandomUtil.rollCritical(monster, BaseScreen.game.battleScene.battle.player);
                                                slash.damage = RandomUtil.normalDamage(critical, monster, BaseScreen.game.battleScene.battle.player);
                                                this.projectiles.addElement(slash);
                                            }
                                            if (monster.sprite.isAnimationEnd()) {
                                                monster.updateTarget(heroSprite);
                                                monster.cooldown = 2;
                                                monster.setState((byte) 0);
                                            }
                                        }
                                        break;
                                    case 3:
                                        // Knock-back pushes the monster 1 px in state 3, 6 px in
                                        // state 4 and 4 px while dying in state 6, always in the
                                        // hero's facing direction and kept within leftX and rightX.
                                        if (monster.knockedBack) {
                                            if (this.player.direction == GameConstants.dirLeft) {
                                                if (monster.posX > monster.leftX) {
                                                    --monster.posX;
                                                    if (monster.posX < monster.leftX) {
                                                        monster.posX = monster.leftX;
                                                    }
                                                }
                                            } else if (monster.posX < monster.rightX) {
                                                ++monster.posX;
                                                if (monster.posX > monster.rightX) {
                                                    monster.posX = monster.rightX;
                                                }
                                            }
                                        }
                                        // A light hit ends with cooldown 1, so the monster waits
                                        // one idle cycle before attacking.
                                        if (monster.sprite.isAnimationEnd()) {
                                            monster.cooldown = 1;
                                            monster.setState((byte) 0);
                                        }
                                        break;
                                    case 4:
                                        if (monster.knockedBack) {
                                            if (this.player.direction == GameConstants.dirLeft) {
                                                if (monster.posX > monster.leftX) {
                                                    monster.posX -= 6;
                                                    if (monster.posX < monster.leftX) {
                                                        monster.posX = monster.leftX;
                                                    }
                                                }
                                            } else if (monster.posX < monster.rightX) {
                                                monster.posX += 6;
                                                if (monster.posX > monster.rightX) {
                                                    monster.posX = monster.rightX;
                                                }
                                            }
                                        }
                                        if (monster.sprite.isAnimationEnd()) {
                                            monster.cooldown = 1;
                                            monster.knockedBack = false;
                                            monster.setState((byte) 0);
                                        }
                                        break;
                                    case 6:
                                        if (this.player.direction == GameConstants.dirLeft) {
                                            if (monster.posX > monster.leftX) {
                                                monster.posX -= 4;
                                                if (monster.posX < monster.leftX) {
                                                    monster.posX = monster.leftX;
                                                }
                                            }
                                        } else if (monster.posX < monster.rightX) {
                                            monster.posX += 4;
                                            if (monster.posX > monster.rightX) {
                                                monster.posX = monster.rightX;
                                            }
                                        }
                                        if (monster.sprite.isAnimationEnd()) {
                                            // The body stays in the list: update skips it until it
                                            // respawns, and render hides it.
                                            monster.awaitingRespawn = true;
                                            monster.deathTime = System.currentTimeMillis();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            monster.update(this);
                        }
                    }
                } else if (System.currentTimeMillis() - monster.deathTime >= GameConstants.timeLimit) {
                    // 死亡后经过一段时间重生
                    monster.setState((byte) 0);
                    monster.cooldown = 5;
                    monster.awaitingRespawn = false;
                    monster.resetStats();
                }
            }
        }
        if (this.turrets.size() > 0) {
            for (int i = 0; i < this.turrets.size(); ++i) {
                final Monster turret = (Monster) this.turrets.elementAt(i);
                // Defeated turrets are skipped from then on. The same area and hero overlap test
                // as for monsters selects the built-in states, and a hero in action 7 or no
                // overlap hands control to turret.update.
                if (!turret.defeated && intersects(turret.left, turret.top, turret.width, turret.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    final int[] heroRect = new int[4];
                    heroRect[0] = this.player.posX - 10 - this.cameraX;
                    heroRect[1] = this.player.posY - 54 - this.cameraY;
                    heroRect[2] = 20;
                    heroRect[3] = 54;
                    final int[] monsterRect = new int[4];
                    monsterRect[0] = turret.left - this.cameraX;
                    monsterRect[1] = turret.top - this.cameraY;
                    monsterRect[2] = turret.width;
                    monsterRect[3] = turret.height;
                    final int heroCenterX = heroRect[0] + heroRect[2] / 2;
                    final int heroCenterY = heroRect[1] + heroRect[3] / 2;
                    final int monsterCenterX = monsterRect[0] + monsterRect[2] / 2;
                    final int monsterCenterY = monsterRect[1] + monsterRect[3] / 2;
                    if (Math.abs(heroCenterX - monsterCenterX) <= (heroRect[2] + monsterRect[2]) / 2 && Math.abs(heroCenterY - monsterCenterY) <= (heroRect[3] + monsterRect[3]) / 2 && this.player.action != 7) {
                        final Sprite heroSprite = this.player.sprite;
                        switch (turret.state) {
                            case 0:
                                // Variant 0 acts like a melee monster. Once its cooldown is spent,
                                // RandomUtil.random(100) <= 60 picks the normal attack (2) and any
                                // higher roll the special state 7.
                                if (turret.variant == 0) {
                                    if (turret.sprite.isAnimationEnd()) {
                                        turret.faceTarget(heroSprite);
                                        if (Math.abs(turret.sprite.getX() - heroSprite.getX()) > turret.frameBounds[2] + 20) {
                                            turret.setState((byte) 1);
                                            break;
                                        }
                                        if (turret.cooldown > 0) {
                                            --turret.cooldown;
                                            turret.setState((byte) 0);
                                            break;
                                        }
                                        if (RandomUtil.random(100) <= 60) {
                                            turret.setState((byte) 2);
                                            break;
                                        }
                                        turret.setState((byte) 7);
                                    }
                                    break;
                                }
                                // Variant 1 attacks from anywhere inside the screen's X range,
                                // with the same random choice between states 2 and 7.
                                if (turret.variant == 1 && turret.sprite.isAnimationEnd()) {
                                    turret.faceTarget(heroSprite);
                                    if (turret.sprite.getX() >= 0 && turret.sprite.getX() <= GameConstants.screenWidth) {
                                        if (turret.cooldown > 0) {
                                            --turret.cooldown;
                                            turret.setState((byte) 0);
                                            break;
                                        }
                                        if (RandomUtil.random(100) <= 60) {
                                            turret.setState((byte) 2);
                                            break;
                                        }
                                        turret.setState((byte) 7);
                                        break;
                                    }
                                    turret.setState((byte) 1);
                                }
                                break;
                            case 1:
                                if (turret.variant == 0) {
                                    turret.faceTarget(heroSprite);
                                    if (Math.abs(turret.sprite.getX() - heroSprite.getX()) < turret.frameBounds[2] + 20) {
                                        if (RandomUtil.random(100) <= 60) {
                                            turret.setState((byte) 2);
                                            break;
                                        }
                                        turret.setState((byte) 7);
                                        break;
                                    }
                                    if (turret.direction == GameConstants.dirLeft) {
                                        turret.posX -= GameConstants.moveSpeed;
                                        if (turret.posX < turret.leftLimit) {
                                            turret.posX = turret.leftLimit;
                                        }
                                        break;
                                    }
                                    if (turret.direction == GameConstants.dirRight) {
                                        turret.posX += GameConstants.moveSpeed;
                                        if (turret.posX > turret.rightLimit) {
                                            turret.posX = turret.rightLimit;
                                        }
                                    }
                                    break;
                                }
                                if (turret.variant == 1) {
                                    if (turret.sprite.getX() >= 0 && turret.sprite.getX() <= GameConstants.screenWidth) {
                                        turret.faceTarget(heroSprite);
                                        if (RandomUtil.random(100) <= 60) {
                                            System.out.println("\u8fdb\u5165\u6218\u6597PT");
                                            turret.setState((byte) 2);
                                            break;
                                        }
                                        System.out.println("\u8fdb\u5165\u6218\u6597JN");
                                        turret.setState((byte) 7);
                                        break;
                                    }
                                    if (turret.posX <= turret.leftLimit && turret.direction == GameConstants.dirLeft) {
                                        turret.setDirection(GameConstants.dirRight);
                                        if (turret.variant == 1) {
                                            turret.effectSprite.setDirection((byte) 1);
                                        }
                                    } else if (turret.posX >= turret.rightLimit && turret.direction == GameConstants.dirRight) {
                                        turret.setDirection(GameConstants.dirLeft);
                                        if (turret.variant == 1) {
                                            turret.effectSprite.setDirection((byte) 0);
                                        }
                                    }
                                    if (turret.direction == GameConstants.dirLeft) {
                                        turret.posX -= GameConstants.moveSpeed;
                                        if (turret.posX < turret.leftLimit) {
                                            turret.posX = turret.leftLimit;
                                        }
                                        break;
                                    }
                                    if (turret.direction == GameConstants.dirRight) {
                                        turret.posX += GameConstants.moveSpeed;
                                        if (turret.posX > turret.rightLimit) {
                                            turret.posX = turret.rightLimit;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // State 2 calls attack on every frame. When the animation ends,
                                // the turret chases or rests with cooldown 1.
                                if (turret.sprite.isAnimationEnd()) {
                                    turret.faceTarget(heroSprite);
                                    if (Math.abs(turret.sprite.getX() - heroSprite.getX()) > turret.frameBounds[2] + 20) {
                                        turret.setState((byte) 1);
                                    } else {
                                        turret.cooldown = 1;
                                        turret.setState((byte) 0);
                                    }
                                }
                                turret.attack();
                                break;
                            case 3:
                                // State 3 returns to walking (1) rather than to idle as the
                                // monsters do.
                                if (turret.sprite.isAnimationEnd()) {
                                    turret.setState((byte) 1);
                                }
                                break;
                            case 4:
                                // A heavy hit knocks the turret back 6 px in the hero's facing
                                // direction, clamped to leftLimit..rightLimit.
                                if (turret.knockedBack) {
                                    if (this.player.direction == GameConstants.dirLeft) {
                                        if (turret.posX > turret.leftLimit) {
                                            turret.posX -= 6;
                                            if (turret.posX < turret.leftLimit) {
                                                turret.posX = turret.leftLimit;
                                            }
                                        }
                                    } else if (turret.posX < turret.rightLimit) {
                                        turret.posX += 6;
                                        if (turret.posX > turret.rightLimit) {
                                            turret.posX = turret.rightLimit;
                                        }
                                    }
                                }
                                if (turret.sprite.isAnimationEnd()) {
                                    turret.cooldown = 1;
                                    turret.knockedBack = false;
                                    turret.setState((byte) 0);
                                }
                                break;
                            case 6:
                                // A dying turret slides 4 px per frame in the hero's facing
                                // direction, within the same limits.
                                if (this.player.direction == GameConstants.dirLeft) {
                                    if (turret.posX > turret.leftLimit) {
                                        turret.posX -= 4;
                                        if (turret.posX < turret.leftLimit) {
                                            turret.posX = turret.leftLimit;
                                        }
                                    }
                                } else if (turret.posX < turret.rightLimit) {
                                    turret.posX += 4;
                                    if (turret.posX > turret.rightLimit) {
                                        turret.posX = turret.rightLimit;
                                    }
                                }
                                if (turret.sprite.isAnimationEnd()) {
                                    turret.defeated = true;
                                    // Unlike monsters, turrets do not respawn. Their defeat is
                                    // recorded per map through recordReward.
                                    BaseScreen.recordReward(BaseScreen.currentMap, turret.typeId, true, true);
                                }
                                break;
                            case 7:
                                // State 7 for variant 0 works like state 2.
                                if (turret.variant == 0) {
                                    if (turret.sprite.isAnimationEnd()) {
                                        turret.faceTarget(heroSprite);
                                        if (Math.abs(turret.sprite.getX() - heroSprite.getX()) > turret.frameBounds[2] + 20) {
                                            turret.setState((byte) 1);
                                        } else {
                                            turret.cooldown = 1;
                                            turret.setState((byte) 0);
                                        }
                                    }
                                    turret.attack();
                                    break;
                                }
                                // Variant 1 fires a single Slash when the state-7 animation ends,
                                // then faces the hero and rests with cooldown 1.
                                if (turret.variant == 1 && turret.sprite.isAnimationEnd()) {
                                    // The state-7 shot takes its damage from the monster's first
                                    // skill. The result of rollCritical is discarded here.
                                    final Slash slash = new Slash(turret.effectSprite, turret.direction, turret.posX + turret.frameBounds[2], turret.posY - turret.frameBounds[3] / 2, turret.attackAnimId, turret.elite);
                                    RandomUtil.rollCritical(turret, BaseScreen.game.battleScene.battle.player);
                                    int damage = 0;
                                    // skillKinds selects physical (0), magic (1) or special (2)
                                    // damage from skillPowers; any other kind leaves damage at 0.
                                    if (SkillTable.skillKinds[turret.skillIds[0]] == 0) {
                                        damage = RandomUtil.physicalDamage(SkillTable.skillPowers[turret.skillIds[0]], turret, BaseScreen.game.battleScene.battle.player);
                                    } else if (SkillTable.skillKinds[turret.skillIds[0]] == 1) {
                                        damage = RandomUtil.magicDamage(SkillTable.skillPowers[turret.skillIds[0]], turret, BaseScreen.game.battleScene.battle.player);
                                    } else if (SkillTable.skillKinds[turret.skillIds[0]] == 2) {
                                        damage = RandomUtil.specialDamage(SkillTable.skillPowers[turret.skillIds[0]], turret, BaseScreen.game.battleScene.battle.player);
                                    }
                                    slash.damage = damage;
                                    this.projectiles.addElement(slash);
                                    turret.faceTarget(heroSprite);
                                    turret.cooldown = 1;
                                    turret.setState((byte) 0);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        turret.update(this);
                    }
                }
            }
        }
        if (this.beacons.size() > 0) {
            for (int i = 0; i < this.beacons.size(); ++i) {
                final Beacon beacon = (Beacon) this.beacons.elementAt(i);
                // Beacons update only while their bounds overlap the screen.
                if (intersects(beacon.boundsX, beacon.boundsY, beacon.boundsW, beacon.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    beacon.update(this.player, this);
                }
            }
        }
        // Projectile hits are skipped entirely while the battle player is in action 11, 12 or 7.
        if (BaseScreen.game.battleScene.battle.player.action != 11 && BaseScreen.game.battleScene.battle.player.action != 12 && BaseScreen.game.battleScene.battle.player.action != 7 && this.projectiles.size() > 0) {
            int i = 0;
            while (i < this.projectiles.size()) {
                final Slash slash = (Slash) this.projectiles.elementAt(i);
                // Once a hit has made the action 7 (death), the loop stops: i would not advance
                // any more.
                if (this.player.action != 7) {
                    // On a hit the hero enters hit reaction 4 unless already in it, takes the
                    // slash damage, and the slash is removed. i is not advanced, because the next
                    // slash now sits at i.
                    if (slash.anim.collidesWith(this.player.sprite, 0, 0)) {
                        if (this.player.action != 4) {
                            this.applyAction((byte) 4, this.player);
                        }
                        this.player.takeDamage(slash.damage, false);
                        this.projectiles.removeElementAt(i);
                        continue;
                    }
                    ++i;
                } else {
                    break;
                }
            }
        }
        // 站立时恢复体力
        if (this.player.action == 0 && this.player.stamina < this.player.maxStamina) {
            ++this.player.stamina;
            if (this.player.stamina > this.player.maxStamina) {
                this.player.stamina = this.player.maxStamina;
            }
        }
        // Drawing comes after every state change of this frame and goes into the off-screen
        // buffer. frameGraphics exists only after loadMap.
        this.render(this.frameGraphics);
    }

    /**
     * Leaves the current map through a portal: it copies the target and entry data into BaseScreen
     * and switches the battle scene through the loading screen. progressThreshold 5 with script
     * phase 7 takes progressTargetMap. progressThreshold -1, requiredProgress 5 and phase 3 stay
     * on this map and switch the scene to mode 19. requiredProgress -1 goes straight to targetMap.
     */
    public static void enterPortal(final Building portal) {
        // A negative threshold, or one above the current phase, leaves the alternative target
        // unused.
        if (portal.progressThreshold >= 0 && BaseScreen.script.phase >= portal.progressThreshold) {
            BaseScreen.currentMap = portal.progressTargetMap;
            BaseScreen.entryX = portal.entryX;
            BaseScreen.entryY = portal.entryY;
            BaseScreen.entryFacing = portal.entryFacing;
            BaseScreen.entryBackground = portal.entryBackground;
            BaseScreen.entryForeground = portal.entryForeground;
            BaseScreen.entryMusic = portal.entryMusic;
            BaseScreen.game.loadingScreen.switchScene(BaseScreen.game.battleScene, (byte) 3, (byte) 104);
            return;
        }
        if (portal.requiredProgress >= 0) {
            System.out.println(new StringBuffer("\u8fc7\u95e8\u70b9\u6709\u6761\u4ef6\u51fa\u5165\uff1a").append(portal.requiredProgress).append("//").append(BaseScreen.script.phase).toString());
            if (BaseScreen.script.phase < portal.requiredProgress) {
                // Sets up two regions, places the portal's first frame with setRegionAt, and
                // switches the scene to mode 19 instead of changing maps.
                BaseScreen.game.battleScene.allocRegions(2);
                BaseScreen.game.battleScene.setRegionAt(portal.frames[0], 1, 240);
                BaseScreen.game.battleScene.init(BaseScreen.game.battleScene.mode, (byte) 19);
                return;
            }
            BaseScreen.currentMap = portal.targetMap;
        } else {
            BaseScreen.currentMap = portal.targetMap;
        }
        // Entry position, facing, background, foreground and music come from the portal on both
        // routes that change maps.
        BaseScreen.entryX = portal.entryX;
        BaseScreen.entryY = portal.entryY;
        BaseScreen.entryFacing = portal.entryFacing;
        BaseScreen.entryBackground = portal.entryBackground;
        BaseScreen.entryForeground = portal.entryForeground;
        BaseScreen.entryMusic = portal.entryMusic;
        BaseScreen.game.loadingScreen.switchScene(BaseScreen.game.battleScene, (byte) 3, (byte) 104);
    }

    /**
     * Ground check, run every frame. It snaps the hero onto slopes, ground or beacon platforms,
     * and returns true when the hero is supported. With standOnLanding true a landing also returns
     * the hero to standing. Leaving the map bounds counts as death and also returns true. Map 99
     * always counts as grounded and sends the screen to state 43.
     */
    public final boolean checkGround(final boolean standOnLanding) {
        if (BaseScreen.currentMap == 99) {
            if (this.player.sprite.animation() != 15) {
                this.player.sprite.setAnimation(15);
            }
            if (BaseScreen.game.battleScene.screenType != 43) {
                BaseScreen.game.battleScene.init(BaseScreen.game.battleScene.screenType, (byte) 43);
            }
            return true;
        }
        // heroCol is the column of posX, footRow the row of the feet and belowRow the row under
        // it. For example, posX 37 and posY 159 with 16 px tiles give column 2, foot row 9 and
        // below row 10.
        final int heroCol = this.player.posX / this.tileWidth;
        final int footRow = this.player.posY / this.tileHeight;
        final int belowRow = footRow + 1;
        // The flat-ground scan uses a 20 px span centred on posX. Only its right end is clamped
        // here; a negative start column fails the bounds test and counts as leaving the map.
        final int left = this.player.posX - 10;
        final int startCol = left / this.tileWidth;
        int endCol;
        if ((endCol = (left + 20) / this.tileWidth) > this.mapCols - 1) {
            endCol = this.mapCols - 1;
        }
        outside:
        {
            // 斜坡：3 为上坡，4 为下坡
            for (int i = heroCol; i <= heroCol; ++i) {
                // A foot row in the last map row already counts as outside, because footRow + 1 is
                // tested too.
                if (i < 0 || i >= this.mapCols || footRow < 0 || footRow >= this.mapRows || footRow + 1 < 0 || footRow + 1 >= this.mapRows) {
                    break outside;
                }
                if (this.collisionGrid[footRow][i] != 3 && this.collisionGrid[footRow + 1][i] != 3) {
                    if (this.collisionGrid[footRow][i] != 4 && this.collisionGrid[footRow + 1][i] != 4) {
                        continue;
                    }
                    // Slope code 4. Beacons are freed first. The snap below runs only when
                    // collisionMode changes to 4; while it stays 4, walking moves the hero
                    // vertically through isBlocked instead.
                    this.releaseBeacons();
                    // A hero in action 7 is snapped onto the slope and stops sinking; no landing
                    // logic runs.
                    if (this.player.action == 7) {
                        if (this.collisionMode != 4) {
                            this.collisionMode = 4;
                            if (this.collisionGrid[footRow][i] == 4) {
                                // Slope 4 height: offset is posX - tileLeft, and rise is
                                // (tileWidth + offset) / 2, plus tileHeight / 2 when the next
                                // column is not also 4. With 16 px tiles and posX 37 (offset 5),
                                // rise is 10 mid-slope or 18 at the slope's end, giving posY row *
                                // 16 + 2 or row * 16 + 10.
                                final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                                int rise;
                                if (i > 0) {
                                    if (this.collisionGrid[footRow][i + 1] == 4) {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                    } else {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                    }
                                } else {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                                this.player.posY = footRow * this.tileHeight - 8 + rise;
                            } else if (this.collisionGrid[footRow + 1][i] == 4) {
                                final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                                int rise;
                                if (i > 0) {
                                    if (this.collisionGrid[footRow + 1][i + 1] == 4) {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                    } else {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                    }
                                } else {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                                this.player.posY = (footRow + 1) * this.tileHeight - 8 + rise;
                            }
                        }
                        this.player.setPosition(this.player.posX, this.player.posY);
                        return true;
                    }
                    // Airborne actions land here. After the snap, a left jump (13, 21) resumes
                    // walking left when animType is 4, and a right jump (14, 22) resumes walking
                    // right when animType is 6. Otherwise the hero stands if standOnLanding is
                    // set.
                    if (this.player.action != 1 && this.player.action != 15 && this.player.action != 0 && this.player.action != 24) {
                        if (this.collisionMode != 4) {
                            this.collisionMode = 4;
                            if (this.collisionGrid[footRow][i] == 4) {
                                final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                                int rise;
                                if (i > 0) {
                                    if (this.collisionGrid[footRow][i + 1] == 4) {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                    } else {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                    }
                                } else {
                                    rise = (this.player.posX - tileLeft) / 2 + this.tileHeight / 2;
                                }
                                this.player.posY = footRow * this.tileHeight - 8 + rise;
                            } else if (this.collisionGrid[footRow + 1][i] == 4) {
                                final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                                int rise;
                                if (i > 0) {
                                    if (this.collisionGrid[footRow + 1][i + 1] == 4) {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                    } else {
                                        rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                    }
                                } else {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                                this.player.posY = (footRow + 1) * this.tileHeight - 8 + rise;
                            }
                        }
                        this.player.setPosition(this.player.posX, this.player.posY);
                        if (this.player.action != 13 && this.player.action != 21) {
                            if (this.player.action != 14 && this.player.action != 22) {
                                if (standOnLanding) {
                                    this.applyAction((byte) 0, this.player);
                                }
                            } else if (this.player.animType == 6) {
                                this.player.actionFlag = false;
                                this.player.animIndex = 1;
                                this.player.sprite.setAnimation(this.player.animIndex);
                                this.player.setDirection(GameConstants.dirRight);
                                this.player.lastFrame = -1;
                                this.player.action = 15;
                            } else if (standOnLanding) {
                                this.applyAction((byte) 0, this.player);
                            }
                        } else if (this.player.animType == 4) {
                            this.player.actionFlag = false;
                            this.player.animIndex = 1;
                            this.player.sprite.setAnimation(this.player.animIndex);
                            this.player.lastFrame = -1;
                            this.player.setDirection(GameConstants.dirLeft);
                            this.player.action = 1;
                        } else if (standOnLanding) {
                            this.applyAction((byte) 0, this.player);
                        }
                        return true;
                    }
                    // Ground actions 0, 1, 15 and 24 get only the entry snap, and a walker whose
                    // animType is -1 stops and stands.
                    if (this.collisionMode != 4) {
                        this.collisionMode = 4;
                        if (this.collisionGrid[footRow][i] == 4) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow][i + 1] == 4) {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.player.posX - tileLeft) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = footRow * this.tileHeight - 8 + rise;
                        } else if (this.collisionGrid[footRow + 1][i] == 4) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow + 1][i + 1] == 4) {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.tileWidth + (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = (footRow + 1) * this.tileHeight - 8 + rise;
                        }
                    }
                    // Of the ground actions, only 1 and 15 can pass this test, because 0 and 24
                    // are excluded.
                    if (this.player.animType == -1 && this.player.action != 0 && this.player.action != 24 && standOnLanding) {
                        this.applyAction((byte) 0, this.player);
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    return true;
                }
                // Slope code 3 mirrors code 4. rise is (tileWidth - offset) / 2, the base is row *
                // tileHeight - 2, and the previous column decides the end-of-slope bonus. With 16
                // px tiles and offset 5, rise is 5 mid-slope, giving posY row * 16 + 3.
                this.releaseBeacons();
                if (this.player.action == 7) {
                    if (this.collisionMode != 3) {
                        this.collisionMode = 3;
                        if (this.collisionGrid[footRow][i] == 3) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow][i - 1] == 3) {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = footRow * this.tileHeight - 2 + rise;
                        } else if (this.collisionGrid[footRow + 1][i] == 3) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow + 1][i - 1] == 3) {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = (footRow + 1) * this.tileHeight - 2 + rise;
                        }
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    return true;
                }
                if (this.player.action != 1 && this.player.action != 15 && this.player.action != 0 && this.player.action != 24) {
                    if (this.collisionMode != 3) {
                        this.collisionMode = 3;
                        if (this.collisionGrid[footRow][i] == 3) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow][i - 1] == 3) {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.player.posX - tileLeft) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = footRow * this.tileHeight - 2 + rise;
                        } else if (this.collisionGrid[footRow + 1][i] == 3) {
                            final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                            int rise;
                            if (i > 0) {
                                if (this.collisionGrid[footRow + 1][i - 1] == 3) {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                                } else {
                                    rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                                }
                            } else {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                            this.player.posY = (footRow + 1) * this.tileHeight - 2 + rise;
                        }
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    // Action 30 appears in both tests, so on this slope it follows the left-walk
                    // rule: it walks left when animType is 4, otherwise it stands if
                    // standOnLanding is set.
                    if (this.player.action != 13 && this.player.action != 21 && this.player.action != 30) {
                        if (this.player.action != 14 && this.player.action != 22 && this.player.action != 30) {
                            if (standOnLanding) {
                                this.applyAction((byte) 0, this.player);
                            }
                        } else if (this.player.animType == 6) {
                            this.player.actionFlag = false;
                            this.player.animIndex = 1;
                            this.player.sprite.setAnimation(this.player.animIndex);
                            this.player.setDirection(GameConstants.dirRight);
                            this.player.lastFrame = -1;
                            this.player.action = 15;
                        } else if (standOnLanding) {
                            this.applyAction((byte) 0, this.player);
                        }
                    } else if (this.player.animType == 4) {
                        this.player.actionFlag = false;
                        this.player.animIndex = 1;
                        this.player.sprite.setAnimation(this.player.animIndex);
                        this.player.lastFrame = -1;
                        this.player.setDirection(GameConstants.dirLeft);
                        this.player.action = 1;
                    } else if (standOnLanding) {
                        this.applyAction((byte) 0, this.player);
                    }
                    return true;
                }
                if (this.collisionMode != 3) {
                    this.collisionMode = 3;
                    if (this.collisionGrid[footRow][i] == 3) {
                        final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                        int rise;
                        if (i > 0) {
                            if (this.collisionGrid[footRow][i - 1] == 3) {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                            } else {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                        } else {
                            rise = (this.player.posX - tileLeft) / 2 + this.tileHeight / 2;
                        }
                        this.player.posY = footRow * this.tileHeight - 2 + rise;
                    } else if (this.collisionGrid[footRow + 1][i] == 3) {
                        final int tileLeft = this.player.posX / this.tileWidth * this.tileWidth;
                        int rise;
                        if (i > 0) {
                            if (this.collisionGrid[footRow + 1][i - 1] == 3) {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2;
                            } else {
                                rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                            }
                        } else {
                            rise = (this.tileWidth - (this.player.posX - tileLeft)) / 2 + this.tileHeight / 2;
                        }
                        this.player.posY = (footRow + 1) * this.tileHeight - 2 + rise;
                    }
                }
                if (this.player.animType == -1 && this.player.action != 0 && this.player.action != 24 && standOnLanding) {
                    this.applyAction((byte) 0, this.player);
                }
                this.player.setPosition(this.player.posX, this.player.posY);
                return true;
            }
            // 地面：1 为实心，2 为可穿过的平台
            for (int i = startCol; i <= endCol; ++i) {
                // Flat ground: columns are scanned left to right, and the first with a solid or
                // platform cell in the foot row or below decides. Within a column, solid wins over
                // platform.
                if (i < 0 || i >= this.mapCols || belowRow < 0 || belowRow >= this.mapRows || footRow < 0 || footRow >= this.mapRows) {
                    break outside;
                }
                if (this.collisionGrid[belowRow][i] != 1 && this.collisionGrid[footRow][i] != 1) {
                    if (this.collisionGrid[belowRow][i] != 2 && this.collisionGrid[footRow][i] != 2) {
                        continue;
                    }
                    // Leaving a slope resets collisionMode, so isBlocked tests walls again.
                    this.collisionMode = 0;
                    this.releaseBeacons();
                    if (this.player.action == 7) {
                        if (this.collisionGrid[footRow][i] == 2) {
                            // The feet go to the last pixel above the found row; foot row 10 with
                            // 16 px tiles gives posY 159. On the next frame the foot row is 9 and
                            // the below row is 10, so the hero stays supported without moving.
                            this.player.posY = footRow * this.tileHeight - 1;
                        } else if (this.collisionGrid[belowRow][i] == 2) {
                            this.player.posY = belowRow * this.tileHeight - 1;
                        }
                        this.player.setPosition(this.player.posX, this.player.posY);
                        return true;
                    }
                    if (this.player.action != 1 && this.player.action != 15 && this.player.action != 0 && this.player.action != 24) {
                        if (this.collisionGrid[footRow][i] == 2) {
                            this.player.posY = footRow * this.tileHeight - 1;
                        } else if (this.collisionGrid[belowRow][i] == 2) {
                            this.player.posY = belowRow * this.tileHeight - 1;
                        }
                        this.player.setPosition(this.player.posX, this.player.posY);
                        if (this.player.action != 13 && this.player.action != 21) {
                            if (this.player.action != 14 && this.player.action != 22) {
                                if (standOnLanding) {
                                    this.applyAction((byte) 0, this.player);
                                }
                            } else if (this.player.animType == 6) {
                                this.player.actionFlag = false;
                                this.player.animIndex = 1;
                                this.player.sprite.setAnimation(this.player.animIndex);
                                this.player.setDirection(GameConstants.dirRight);
                                this.player.lastFrame = -1;
                                this.player.action = 15;
                            } else if (standOnLanding) {
                                this.applyAction((byte) 0, this.player);
                            }
                        } else if (this.player.animType == 4) {
                            this.player.actionFlag = false;
                            this.player.animIndex = 1;
                            this.player.sprite.setAnimation(this.player.animIndex);
                            this.player.lastFrame = -1;
                            this.player.setDirection(GameConstants.dirLeft);
                            this.player.action = 1;
                        } else if (standOnLanding) {
                            this.applyAction((byte) 0, this.player);
                        }
                        return true;
                    }
                    if (this.collisionGrid[footRow][i] == 2) {
                        this.player.posY = footRow * this.tileHeight - 1;
                    } else if (this.collisionGrid[belowRow][i] == 2) {
                        this.player.posY = belowRow * this.tileHeight - 1;
                    }
                    if (this.player.animType == -1 && this.player.action != 0 && this.player.action != 24 && standOnLanding) {
                        this.applyAction((byte) 0, this.player);
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    return true;
                }
                // Solid ground is handled like a platform: the same mode reset, beacon release and
                // snap to the row's top minus one pixel.
                this.collisionMode = 0;
                this.releaseBeacons();
                if (this.player.action == 7) {
                    if (this.collisionGrid[footRow][i] == 1) {
                        this.player.posY = footRow * this.tileHeight - 1;
                    } else if (this.collisionGrid[belowRow][i] == 1) {
                        this.player.posY = belowRow * this.tileHeight - 1;
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    return true;
                }
                if (this.player.action != 1 && this.player.action != 15 && this.player.action != 0 && this.player.action != 24) {
                    if (this.collisionGrid[footRow][i] == 1) {
                        this.player.posY = footRow * this.tileHeight - 1;
                    } else if (this.collisionGrid[belowRow][i] == 1) {
                        this.player.posY = belowRow * this.tileHeight - 1;
                    }
                    this.player.setPosition(this.player.posX, this.player.posY);
                    if (this.player.action != 13 && this.player.action != 21) {
                        if (this.player.action != 14 && this.player.action != 22) {
                            if (standOnLanding) {
                                this.applyAction((byte) 0, this.player);
                            }
                        } else if (this.player.animType == 6) {
                            this.player.actionFlag = false;
                            this.player.animIndex = 1;
                            this.player.sprite.setAnimation(this.player.animIndex);
                            this.player.setDirection(GameConstants.dirRight);
                            this.player.lastFrame = -1;
                            this.player.action = 15;
                        } else if (standOnLanding) {
                            this.applyAction((byte) 0, this.player);
                        }
                    } else if (this.player.animType == 4) {
                        this.player.actionFlag = false;
                        this.player.animIndex = 1;
                        this.player.sprite.setAnimation(this.player.animIndex);
                        this.player.lastFrame = -1;
                        this.player.setDirection(GameConstants.dirLeft);
                        this.player.action = 1;
                    } else if (standOnLanding) {
                        this.applyAction((byte) 0, this.player);
                    }
                    return true;
                }
                if (this.collisionGrid[footRow][i] == 1) {
                    this.player.posY = footRow * this.tileHeight - 1;
                } else if (this.collisionGrid[belowRow][i] == 1) {
                    this.player.posY = belowRow * this.tileHeight - 1;
                }
                if (this.player.animType == -1 && this.player.action != 0 && this.player.action != 24 && standOnLanding) {
                    this.applyAction((byte) 0, this.player);
                }
                this.player.setPosition(this.player.posX, this.player.posY);
                return true;
            }
            // 检查是否站在机关平台上
            if (this.beacons.size() > 0) {
                // Beacons are tested only when the terrain gave no support.
                for (int i = 0; i < this.beacons.size(); ++i) {
                    final Beacon beacon = (Beacon) this.beacons.elementAt(i);
                    if (intersects(beacon.boundsX, beacon.boundsY, beacon.boundsW, beacon.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                        final MainHero hero = this.player;
                        // The sprite is moved to the hero's screen position first, since collision
                        // boxes are read from the sprite's current place.
                        hero.sprite.setPosition(hero.posX - this.cameraX, hero.posY - this.cameraY);
                        final int[] heroRect = hero.sprite.getCollisionBox(0);
                        final int[] beaconRect = beacon.sprite.getCollisionBox(0);
                        boolean touching;
                        if (heroRect != null && beaconRect != null) {
                            // The hero box is cut to a 16 px strip starting at the sprite's Y, and
                            // the beacon box top is moved to its sprite's Y. The feet are then
                            // compared with the top of the platform.
                            heroRect[1] += heroRect[3];
                            heroRect[3] = 16;
                            heroRect[1] = this.player.sprite.getY();
                            beaconRect[1] = beacon.sprite.getY();
                            final int heroCenterX = heroRect[0] + heroRect[2] / 2;
                            final int heroCenterY = heroRect[1] + heroRect[3] / 2;
                            final int beaconCenterX = beaconRect[0] + beaconRect[2] / 2;
                            final int beaconCenterY = beaconRect[1] + beaconRect[3] / 2;
                            touching = Math.abs(heroCenterX - beaconCenterX) <= (heroRect[2] + beaconRect[2]) / 2 && Math.abs(heroCenterY - beaconCenterY) <= (heroRect[3] + beaconRect[3]) / 2;
                        } else {
                            touching = false;
                        }
                        boolean landed;
                        if (touching) {
                            // Landing from a jump, fall or airborne attack makes the hero stand.
                            // Left or right jumps keep walking when animType still matches. Ground
                            // actions are left unchanged.
                            switch (hero.action) {
                                case 2:
                                case 16:
                                case 20:
                                case 23:
                                case 30:
                                    hero.actionFlag = false;
                                    hero.setAction((byte) 0);
                                    break;
                                case 13:
                                case 21:
                                    hero.actionFlag = false;
                                    if (hero.animType == 4) {
                                        hero.animIndex = 1;
                                        hero.sprite.setAnimation(hero.animIndex);
                                        hero.lastFrame = -1;
                                        hero.setDirection(GameConstants.dirLeft);
                                        hero.action = 1;
                                        break;
                                    }
                                    hero.setAction((byte) 0);
                                    break;
                                case 14:
                                case 22:
                                    hero.actionFlag = false;
                                    if (hero.animType == 6) {
                                        hero.animIndex = 1;
                                        hero.sprite.setAnimation(hero.animIndex);
                                        hero.lastFrame = -1;
                                        hero.setDirection(GameConstants.dirRight);
                                        hero.action = 15;
                                        break;
                                    }
                                    hero.setAction((byte) 0);
                                    break;
                                default:
                                    break;
                            }
                            hero.onBeacon = true;
                            beacon.occupied = true;
                            beacon.active = true;
                            this.standingBeacon = beacon;
                            // The feet are set to beacon.posY - rect[3] + 1.
                            hero.setPosition(hero.posX, beacon.posY - beacon.rect[3] + 1);
                            landed = true;
                        } else {
                            // Beacon kinds 22 to 27 that were triggered switch off once the hero
                            // is no longer on them.
                            if (beacon.kind > 21 && beacon.kind < 28 && beacon.triggered) {
                                beacon.active = false;
                            }
                            // Each on-screen beacon before the supporting one clears
                            // standingBeacon and onBeacon, so only the supporting beacon's values
                            // survive the loop.
                            this.standingBeacon = null;
                            hero.onBeacon = false;
                            beacon.occupied = false;
                            beacon.triggered = false;
                            landed = false;
                        }
                        if (landed) {
                            return true;
                        }
                    }
                }
                // No supporting beacon, so the caller treats the hero as unsupported and lets it
                // fall.
                return false;
            }
            return false;
        }
        // 超出地图范围视为死亡
        if (BaseScreen.game.battleScene.screenType != 99) {
            this.player.controllable = false;
            BaseScreen.game.battleScene.init(BaseScreen.game.loadingScreen.screenType, (byte) 99);
        }
        return true;
    }

    /**
     * Clears occupied on every beacon, whether on screen or not, and the hero's onBeacon. It runs
     * when terrain supports the hero and when a jump or hit-ceiling check starts.
     */
    private void releaseBeacons() {
        if (this.beacons.size() > 0) {
            for (int i = 0; i < this.beacons.size(); ++i) {
                ((Beacon) this.beacons.elementAt(i)).occupied = false;
            }
        }
        this.player.onBeacon = false;
    }

    /**
     * Starts a fall for a standing, walking or crouching hero that has no support. The hero drops
     * one tile at once and continues in the falling half of a jump: 13 when walking left, 14 when
     * walking right, 2 otherwise. Airborne actions are left to their own fall logic.
     */
    private void applyGravity() {
        if (this.checkGround(true)) {
            return;
        }
        if (this.player.action == 0 || this.player.action == 1 || this.player.action == 15 || this.player.action == 24) {
            this.player.onBeacon = false;
            this.player.setPosition(this.player.posX, this.player.posY + this.tileHeight);
            if (this.player.action == 1) {
                // action is set to 0 first so applyAction does not treat the request as coming
                // from crouch (24), which would stand the hero up instead of making it fall.
                this.player.action = 0;
                this.applyAction((byte) 13, this.player);
            } else if (this.player.action == 15) {
                this.player.action = 0;
                this.applyAction((byte) 14, this.player);
            } else {
                this.player.action = 0;
                this.applyAction((byte) 2, this.player);
            }
            // Falling pose: the frame before the middle, jumpStep at the top of the table and
            // phase 1, so the next update only falls.
            this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
            this.player.actionFlag = false;
            this.player.jumpStep = this.player.jumpLength - 1;
            this.player.jumpPhase = 1;
        }
    }

    /**
     * Wall test for walking. On a slope it returns false and moves the hero along the slope: in
     * mode 3, walking right raises the hero (posY - slopeStep) and walking left lowers it; mode 4
     * does the reverse. On flat ground it blocks on a solid cell under the 20 × 54 box, a cell
     * outside the map, a negative box edge, or an on-screen solid prop. Example: posX 100, posY
     * 207 and 16 px tiles scan columns 5..6 and rows 9..12, leaving the ground row 13 out.
     */
    public final boolean isBlocked() {
        if (this.collisionMode == 3) {
            if (this.player.direction == GameConstants.dirRight) {
                this.player.posY -= GameConstants.slopeStep;
            } else if (this.player.direction == GameConstants.dirLeft) {
                this.player.posY += GameConstants.slopeStep;
            }
            return false;
        }
        if (this.collisionMode == 4) {
            if (this.player.direction == GameConstants.dirRight) {
                this.player.posY += GameConstants.slopeStep;
            } else if (this.player.direction == GameConstants.dirLeft) {
                this.player.posY -= GameConstants.slopeStep;
            }
            return false;
        }
        int boxLeft = this.player.posX - 10;
        int boxTop = this.player.posY - 54;
        // Crouching moves the box top down to posY - 36; the scanned height stays 54 px.
        if (this.player.action == 24) {
            boxLeft = this.player.posX - 10;
            boxTop = this.player.posY - 36;
        }
        if (boxLeft < 0) {
            return true;
        }
        if (boxTop < 0) {
            return true;
        }
        final int startCol = boxLeft / this.tileWidth;
        final int startRow = boxTop / this.tileHeight;
        final int endCol = (boxLeft + 20) / this.tileWidth;
        final int endRow = (boxTop + 54) / this.tileHeight;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                if (col >= this.mapCols || col < 0 || row >= this.mapRows || row < 0) {
                    return true;
                }
                if (this.collisionGrid[row][col] == 1) {
                    return true;
                }
            }
        }
        if (this.props.size() > 0) {
            for (int i = 0; i < this.props.size(); ++i) {
                final Buff buff = (Buff) this.props.elementAt(i);
                if (buff.solid && intersects(buff.boundsX, buff.boundsY, buff.boundsW, buff.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight) && this.touchesBuff(this.player, buff)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same box scan as isBlocked but without the slope adjustment: slope cells 3 and 4 block like
     * solid cells. The lunge of attack animation 12 uses it.
     */
    public final boolean isBlockedByTerrain(final boolean b) {
        int boxLeft = this.player.posX - 10;
        int boxTop = this.player.posY - 54;
        if (this.player.action == 24) {
            boxLeft = this.player.posX - 10;
            boxTop = this.player.posY - 36;
        }
        if (boxLeft < 0) {
            return true;
        }
        if (boxTop < 0) {
            return true;
        }
        final int startCol = boxLeft / this.tileWidth;
        final int startRow = boxTop / this.tileHeight;
        final int endCol = (boxLeft + 20) / this.tileWidth;
        final int endRow = (boxTop + 54) / this.tileHeight;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                if (col >= this.mapCols || col < 0 || row >= this.mapRows || row < 0) {
                    return true;
                }
                if (this.collisionGrid[row][col] == 3 || this.collisionGrid[row][col] == 4 || this.collisionGrid[row][col] == 1) {
                    return true;
                }
            }
        }
        if (this.props.size() > 0) {
            for (int i = 0; i < this.props.size(); ++i) {
                final Buff buff = (Buff) this.props.elementAt(i);
                if (buff.solid && intersects(buff.boundsX, buff.boundsY, buff.boundsW, buff.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight) && this.touchesBuff(this.player, buff)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Overlap test between the hero's 20 × 54 box and the prop's rect, both moved to screen space.
     * The rect is copied first so that subtracting the camera leaves buff.rect unchanged. Edges
     * that only touch count as overlap, e.g. a prop ending at x 90 and a hero box starting at 90.
     */
    private boolean touchesBuff(final MainHero mainHero, final Buff buff) {
        final int[] buffBox = new int[4];
        System.arraycopy(buff.rect, 0, buffBox, 0, 4);
        buffBox[0] -= this.cameraX;
        buffBox[1] -= this.cameraY;
        final int[] heroBox = new int[4];
        heroBox[0] = mainHero.posX - 10 - this.cameraX;
        heroBox[1] = mainHero.posY - 54 - this.cameraY;
        heroBox[2] = 20;
        heroBox[3] = 54;
        final int buffCenterX = buffBox[0] + buffBox[2] / 2;
        final int buffCenterY = buffBox[1] + buffBox[3] / 2;
        final int heroCenterX = heroBox[0] + heroBox[2] / 2;
        final int heroCenterY = heroBox[1] + heroBox[3] / 2;
        if (Math.abs(buffCenterX - heroCenterX) <= (buffBox[2] + heroBox[2]) / 2 && Math.abs(buffCenterY - heroCenterY) <= (buffBox[3] + heroBox[3]) / 2) {
            return true;
        }
        return false;
    }

    /**
     * Head test for jumps on the same 20 × 54 box. A solid cell turns the jump into its fall and
     * returns true, and a negative box edge also returns true. Cells past the right or bottom map
     * edge do not block, but they start the leave-map handling once.
     */
    private boolean hitsCeiling() {
        final int boxLeft = this.player.posX - 10;
        final int boxTop = this.player.posY - 54;
        if (boxLeft < 0) {
            return true;
        }
        if (boxTop < 0) {
            return true;
        }
        final int startCol = boxLeft / this.tileWidth;
        final int startRow = boxTop / this.tileHeight;
        final int endCol = (boxLeft + 20) / this.tileWidth;
        final int endRow = (boxTop + 54) / this.tileHeight;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                if (col < 0 || row < 0) {
                    return true;
                }
                if (col < this.mapCols && row < this.mapRows) {
                    if (this.collisionGrid[row][col] == 1) {
                        // 撞到头顶后转为下落
                        this.player.sprite.setFrame(this.player.sprite.getFrameCount() / 2 - 1);
                        this.player.actionFlag = false;
                        // jumpLength - 2, because the rising branch still adds one step after this
                        // call, so the fall starts at the last table index. For example,
                        // jumpLength 10 gives 8 here and then 9.
                        this.player.jumpStep = this.player.jumpLength - 2;
                        this.player.jumpPhase = 1;
                        return true;
                    }
                } else {
                    System.out.println("\u8d85\u5c4f\u81ea\u52a8\u8fd4\u56detrue");
                    if (BaseScreen.game.battleScene.screenType != 99) {
                        this.player.controllable = false;
                        BaseScreen.game.battleScene.init(BaseScreen.game.loadingScreen.screenType, (byte) 99);
                    }
                }
            }
        }
        // Any test that gets this far frees the on-screen beacons, so a jump lifts the hero off
        // them.
        if (this.beacons.size() > 0) {
            for (int i = 0; i < this.beacons.size(); ++i) {
                final Beacon beacon = (Beacon) this.beacons.elementAt(i);
                if (intersects(beacon.boundsX, beacon.boundsY, beacon.boundsW, beacon.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    beacon.occupied = false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Wall test for the horizontal part of jump arcs: the 20 × 54 box against solid cells, the map
     * edges and on-screen solid props, without slope handling or the crouch box.
     */
    private boolean hitsWall() {
        final int boxLeft = this.player.posX - 10;
        final int boxTop = this.player.posY - 54;
        if (boxLeft < 0) {
            return true;
        }
        if (boxTop < 0) {
            return true;
        }
        final int startCol = boxLeft / this.tileWidth;
        final int startRow = boxTop / this.tileHeight;
        final int endCol = (boxLeft + 20) / this.tileWidth;
        final int endRow = (boxTop + 54) / this.tileHeight;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                if (col >= this.mapCols || col < 0 || row >= this.mapRows || row < 0) {
                    return true;
                }
                if (this.collisionGrid[row][col] == 1) {
                    return true;
                }
            }
        }
        if (this.props.size() > 0) {
            for (int k = 0; k < this.props.size(); ++k) {
                final Buff buff = (Buff) this.props.elementAt(k);
                if (buff.solid && intersects(buff.boundsX, buff.boundsY, buff.boundsW, buff.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight) && this.touchesBuff(this.player, buff)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Targets the hero at screen X 160 when facing left and 80 when facing right, and at screen Y
     * 213, clamped to the map. The vertical position goes straight to the target. Horizontally,
     * the camera scrolls by hitboxSize while the hero is outside the dead zone and snaps to the
     * target otherwise. Example: mapPixelWidth 1600 and screenWidth 240 give a limit of 1360, so a
     * hero at x 1500 facing right targets 1420 and gets 1360.
     */
    public final void updateCamera(final int heroX, final int heroY) {
        int targetX;
        if (this.player.direction == GameConstants.dirLeft) {
            targetX = heroX - 160;
        } else if (this.player.direction == GameConstants.dirRight) {
            targetX = heroX - 80;
        } else {
            // Any other direction targets the left edge of the map.
            targetX = 0;
        }
        final int targetY = heroY - 213;
        int clampedX;
        if (targetX < 0) {
            clampedX = 0;
        } else if (targetX > this.mapPixelWidth - GameConstants.screenWidth) {
            clampedX = this.mapPixelWidth - GameConstants.screenWidth;
        } else {
            clampedX = targetX;
        }
        int clampedY;
        if (targetY < 0) {
            clampedY = 0;
        } else if (targetY > this.mapPixelHeight - GameConstants.screenHeight) {
            clampedY = this.mapPixelHeight - GameConstants.screenHeight;
        } else {
            clampedY = targetY;
        }
        final int heroScreenX = heroX - this.cameraX;
        if (this.player.direction == GameConstants.dirLeft) {
            if (heroScreenX >= 160 - GameConstants.hitboxSize) {
                this.cameraX = clampedX;
                this.cameraY = clampedY;
                return;
            }
            this.cameraX = this.cameraX - GameConstants.hitboxSize;
            this.cameraY = clampedY;
            if (this.cameraX < 0) {
                this.cameraX = 0;
                return;
            }
            if (this.cameraX > this.mapPixelWidth - GameConstants.screenWidth) {
                this.cameraX = this.mapPixelWidth - GameConstants.screenWidth;
                return;
            }
        } else {
            if (heroScreenX > 80 + GameConstants.hitboxSize) {
                this.cameraX = this.cameraX + GameConstants.hitboxSize;
                this.cameraY = clampedY;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                    return;
                }
                if (this.cameraX > this.mapPixelWidth - GameConstants.screenWidth) {
                    this.cameraX = this.mapPixelWidth - GameConstants.screenWidth;
                    return;
                }
                return;
            }
            this.cameraX = clampedX;
            this.cameraY = clampedY;
        }
    }

    /**
     * Turns enabled keepers and levers toward the hero: right when the hero's x is at or past
     * theirs, left otherwise.
     */
    private void updateMovers(final MainHero mainHero) {
        final int posX = mainHero.posX;
        if (this.keepers.size() > 0) {
            for (int i = 0; i < this.keepers.size(); ++i) {
                final Companion keeper = (Companion) this.keepers.elementAt(i);
                if (keeper.enabled) {
                    if (posX >= keeper.posX) {
                        keeper.faceDirection(GameConstants.dirRight);
                    } else {
                        keeper.faceDirection(GameConstants.dirLeft);
                    }
                }
            }
        }
        if (this.levers.size() > 0) {
            for (int j = 0; j < this.levers.size(); ++j) {
                final Marker2 lever = (Marker2) this.levers.elementAt(j);
                if (lever.enabled) {
                    if (posX >= lever.posX) {
                        lever.faceDirection(GameConstants.dirRight);
                    } else {
                        lever.faceDirection(GameConstants.dirLeft);
                    }
                }
            }
        }
    }

    /**
     * Applies one frame of the hero's attack to every monster and turret in view whose sprite
     * collides with the hero. skillSlot selects a slot, and -1 means a normal attack. A target is
     * hit again on every frame that the collision lasts.
     */
    private void resolveAttacks(final byte skillSlot) {
        this.hitTargets.removeAllElements();
        if (this.monsters.size() > 0) {
            for (int i = 0; i < this.monsters.size(); ++i) {
                final Monster2 monster = (Monster2) this.monsters.elementAt(i);
                // Monsters waiting to respawn or dying (state 6) cannot be hit.
                if (!monster.awaitingRespawn && monster.state != 6 && intersects(monster.startX, monster.startY, monster.width, monster.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    final int[] monsterRect = new int[4];
                    // The sprite position is the bottom centre of the frame, so the box spans the
                    // frame width around X and the frame height above Y. It must overlap the
                    // screen before the sprite collision test runs.
                    monsterRect[0] = monster.sprite.getX() - monster.frame[2] / 2;
                    monsterRect[1] = monster.sprite.getY() - monster.frame[3];
                    monsterRect[2] = monster.frame[2];
                    monsterRect[3] = monster.frame[3];
                    final int[] screenRect = new int[4];
                    screenRect[0] = 0;
                    screenRect[1] = 0;
                    screenRect[2] = GameConstants.screenWidth;
                    screenRect[3] = GameConstants.screenHeight;
                    final int monsterCenterX = monsterRect[0] + monsterRect[2] / 2;
                    final int monsterCenterY = monsterRect[1] + monsterRect[3] / 2;
                    final int screenCenterX = screenRect[0] + screenRect[2] / 2;
                    final int screenCenterY = screenRect[1] + screenRect[3] / 2;
                    // collidesWith is called with 0 and 1 here, while the contact checks elsewhere
                    // pass 0 and 0.
                    if (Math.abs(monsterCenterX - screenCenterX) <= (monsterRect[2] + screenRect[2]) / 2 && Math.abs(monsterCenterY - screenCenterY) <= (monsterRect[3] + screenRect[3]) / 2 && this.player.sprite.collidesWith(monster.sprite, 0, 1)) {
                        // Each frame with a hit raises the combo count and restarts the combo
                        // timer at 1.
                        BaseScreen.game.battleScene.comboHighlight = true;
                        BaseScreen.game.battleScene.comboTimer = 1;
                        ++BaseScreen.game.battleScene.comboHits;
                        final boolean critical = RandomUtil.rollCritical(this.player, monster);
                        int damage = 0;
                        switch (skillSlot) {
                            case -1: {
                                // Normal attacks use normalDamage with the critical roll. Skill
                                // slots look up the skill id stored in skillLevels[skillSlot].
                                damage = RandomUtil.normalDamage(critical, this.player, monster);
                                break;
                            }
                            default: {
                                // skillKinds 0, 1 and 2 select physical, magic or special damage
                                // from skillPowers; other kinds deal 0.
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 0) {
                                    damage = RandomUtil.physicalDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster);
                                    break;
                                }
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 1) {
                                    damage = RandomUtil.magicDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster);
                                    break;
                                }
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 2) {
                                    damage = RandomUtil.specialDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster);
                                }
                                break;
                            }
                        }
                        // Damage is applied before the alive check, so the hit that empties the
                        // monster's HP leads to the death branch.
                        monster.addDamage(damage, critical);
                        if (monster.isAlive()) {
                            this.hitTargets.addElement(monster);
                            switch (skillSlot) {
                                case -1: {
                                    // Normal-attack reactions. A monster already in state 4
                                    // restarts it, with knock-back only on frame 10 of animation
                                    // 12. Animations 10 and 11 cause a light hit (3), and
                                    // animation 12 a heavy hit (4) with knock-back. Other
                                    // animations cause no reaction.
                                    if (monster.state == 4) {
                                        if (this.player.animIndex == 12 && this.player.sprite.getCurrentFrame() == 10) {
                                            monster.knockedBack = true;
                                        }
                                        monster.setState((byte) 4);
                                        break;
                                    }
                                    if (this.player.animIndex == 10) {
                                        monster.setState((byte) 3);
                                        break;
                                    }
                                    if (this.player.animIndex == 11) {
                                        monster.setState((byte) 3);
                                        break;
                                    }
                                    if (this.player.animIndex == 12) {
                                        monster.knockedBack = true;
                                        monster.setState((byte) 4);
                                    }
                                    break;
                                }
                                // Skill slot 0 forces a heavy hit unless one is already playing,
                                // slot 1 a light hit, slot 2 a heavy hit.
                                case 0: {
                                    if (monster.state != 4) {
                                        monster.setState((byte) 4);
                                    }
                                    break;
                                }
                                case 1: {
                                    monster.setState((byte) 3);
                                    break;
                                }
                                case 2: {
                                    monster.setState((byte) 4);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A critical hit replaces any running hit effect with the critical
                            // animation above the monster and adds a second effect at the fixed
                            // point (120, 160). A normal hit adds an effect only when none is
                            // playing, with a random animation.
                            if (critical) {
                                monster.hitEffect = null;
                                monster.hitEffect = new Sprite(BaseScreen.spriteA);
                                monster.hitEffect.setAnimation(GameConstants.criticalHitAnim);
                                monster.hitEffect.setPlayMode(-1);
                                monster.hitEffect.setPosition(monster.sprite.getX(), monster.sprite.getY() - monster.frame[3] + 20);
                                monster.criticalEffect = null;
                                monster.criticalEffect = new Sprite(BaseScreen.spriteB);
                                monster.criticalEffect.setAnimation(0);
                                monster.criticalEffect.setPlayMode(-1);
                                monster.criticalEffect.setPosition(120, 160);
                            } else if (monster.hitEffect == null) {
                                monster.hitEffect = new Sprite(BaseScreen.spriteA);
                                GameConstants.hitAnim = (byte) (RandomUtil.random(3) - 1);
                                monster.hitEffect.setAnimation(GameConstants.hitAnim);
                                monster.hitEffect.setPlayMode(-1);
                                monster.hitEffect.setPosition(monster.sprite.getX(), monster.sprite.getY() - monster.frame[3] + 20);
                            }
                        } else {
                            monster.hitEffect = null;
                            // 更新主线任务的击杀计数
                            if (BaseScreen.script.killCount >= 0) {
                                if (BaseScreen.script.killMapId >= 0) {
                                    if (BaseScreen.script.killMapId == BaseScreen.currentMap) {
                                        if (BaseScreen.script.killTypeId >= 0) {
                                            if (BaseScreen.script.killTypeId == monster.typeId) {
                                                ++BaseScreen.script.killCount;
                                            }
                                        } else {
                                            ++BaseScreen.script.killCount;
                                        }
                                    }
                                } else if (BaseScreen.script.killTypeId >= 0) {
                                    if (BaseScreen.script.killTypeId == monster.typeId) {
                                        ++BaseScreen.script.killCount;
                                    }
                                } else {
                                    System.out.println("\u4e3b\u7ebf\u4efb\u52a1\u6740\u6b7b\u4efb\u610f\u5730\u56fe\u7684\u4efb\u610f\u602a\u7269");
                                    ++BaseScreen.script.killCount;
                                }
                            }
                            // The same map and type rule is applied to active and pending scripts,
                            // each keeping its own count.
                            if (BaseScreen.game.battleScene.activeScripts.size() > 0) {
                                for (int k = 0; k < BaseScreen.game.battleScene.activeScripts.size(); ++k) {
                                    final ScriptLoader scriptLoader = (ScriptLoader) BaseScreen.game.battleScene.activeScripts.elementAt(k);
                                    if (scriptLoader.killCount >= 0) {
                                        if (scriptLoader.killMapId >= 0) {
                                            if (scriptLoader.killMapId != BaseScreen.currentMap) {
                                                continue;
                                            }
                                            if (scriptLoader.killTypeId < 0) {
                                                ++scriptLoader.killCount;
                                                continue;
                                            }
                                            if (scriptLoader.killTypeId != monster.typeId) {
                                                continue;
                                            }
                                        } else if (scriptLoader.killTypeId >= 0 && scriptLoader.killTypeId != monster.typeId) {
                                            continue;
                                        }
                                        ++scriptLoader.killCount;
                                    }
                                }
                            }
                            if (BaseScreen.game.battleScene.pendingScripts.size() > 0) {
                                for (int l = 0; l < BaseScreen.game.battleScene.pendingScripts.size(); ++l) {
                                    final ScriptLoader pendingScript = (ScriptLoader) BaseScreen.game.battleScene.pendingScripts.elementAt(l);
                                    if (pendingScript.killCount >= 0) {
                                        if (pendingScript.killMapId >= 0) {
                                            if (pendingScript.killMapId != BaseScreen.currentMap) {
                                                continue;
                                            }
                                            if (pendingScript.killTypeId < 0) {
                                                ++pendingScript.killCount;
                                                continue;
                                            }
                                            if (pendingScript.killTypeId != monster.typeId) {
                                                continue;
                                            }
                                        } else if (pendingScript.killTypeId >= 0 && pendingScript.killTypeId != monster.typeId) {
                                            continue;
                                        }
                                        ++pendingScript.killCount;
                                    }
                                }
                            }
                            // Rewards and loot are handed out before the monster enters its death
                            // state.
                            this.spawnDrop(monster, monster.typeId);
                            monster.setState((byte) 6);
                        }
                    }
                }
            }
        }
        if (this.turrets.size() > 0) {
            for (int i = 0; i < this.turrets.size(); ++i) {
                final Monster monster2 = (Monster) this.turrets.elementAt(i);
                // Turrets use the same visibility and collision tests, with frameBounds in place
                // of frame, and also roll chance(50) for a flinch on each hit.
                if (!monster2.defeated && monster2.state != 6 && intersects(monster2.left, monster2.top, monster2.width, monster2.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    final int[] monsterRect = new int[4];
                    monsterRect[0] = monster2.sprite.getX() - monster2.frameBounds[2] / 2;
                    monsterRect[1] = monster2.sprite.getY() - monster2.frameBounds[3];
                    monsterRect[2] = monster2.frameBounds[2];
                    monsterRect[3] = monster2.frameBounds[3];
                    final int[] screenRect = new int[4];
                    screenRect[0] = 0;
                    screenRect[1] = 0;
                    screenRect[2] = GameConstants.screenWidth;
                    screenRect[3] = GameConstants.screenHeight;
                    final int monsterCenterX = monsterRect[0] + monsterRect[2] / 2;
                    final int monsterCenterY = monsterRect[1] + monsterRect[3] / 2;
                    final int screenCenterX = screenRect[0] + screenRect[2] / 2;
                    final int screenCenterY = screenRect[1] + screenRect[3] / 2;
                    if (Math.abs(monsterCenterX - screenCenterX) <= (monsterRect[2] + screenRect[2]) / 2 && Math.abs(monsterCenterY - screenCenterY) <= (monsterRect[3] + screenRect[3]) / 2 && this.player.sprite.collidesWith(monster2.sprite, 0, 1)) {
                        BaseScreen.game.battleScene.comboHighlight = true;
                        BaseScreen.game.battleScene.comboTimer = 1;
                        ++BaseScreen.game.battleScene.comboHits;
                        final boolean critical = RandomUtil.rollCritical(this.player, monster2);
                        final boolean flinches = RandomUtil.chance(50);
                        int damage = 0;
                        switch (skillSlot) {
                            case -1: {
                                damage = RandomUtil.normalDamage(critical, this.player, monster2);
                                break;
                            }
                            default: {
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 0) {
                                    damage = RandomUtil.physicalDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster2);
                                    break;
                                }
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 1) {
                                    damage = RandomUtil.magicDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster2);
                                    break;
                                }
                                if (SkillTable.skillKinds[this.player.skillLevels[skillSlot]] == 2) {
                                    damage = RandomUtil.specialDamage(SkillTable.skillPowers[this.player.skillLevels[skillSlot]], this.player, monster2);
                                }
                                break;
                            }
                        }
                        // The alive check counts this hit, so the hit that empties its HP kills it.
                        if (monster2.hp > damage) {
                            this.hitTargets.addElement(monster2);
                            // A turret in its special state 7 is not interrupted by the hit.
                            if (monster2.state != 7) {
                                // Animation 12 forces a heavy hit. A flinch causes a heavy hit on
                                // chance(10) and a light hit otherwise.
                                if (this.player.animIndex == 12) {
                                    monster2.knockedBack = true;
                                    monster2.setState((byte) 4);
                                }
                                if (flinches) {
                                    if (RandomUtil.chance(10)) {
                                        // This halved damage is applied by addDamage below, for a
                                        // hit that leaves the turret alive.
                                        if ((damage = damage * 50 / 100) <= 0) {
                                            damage = 1;
                                        }
                                        monster2.knockedBack = true;
                                        monster2.setState((byte) 4);
                                    } else {
                                        monster2.setState((byte) 3);
                                    }
                                }
                            }
                            // Turret hit effects sit at the top of the frame, without the 20 px
                            // drop used for monsters, and no second critical effect is shown.
                            if (critical) {
                                monster2.hitEffect = null;
                                monster2.hitEffect = new Sprite(BaseScreen.spriteA);
                                monster2.hitEffect.setAnimation(GameConstants.criticalHitAnim);
                                monster2.hitEffect.setPlayMode(-1);
                                monster2.hitEffect.setPosition(monster2.sprite.getX(), monster2.sprite.getY() - monster2.frameBounds[3]);
                            } else if (monster2.hitEffect == null) {
                                monster2.hitEffect = new Sprite(BaseScreen.spriteA);
                                GameConstants.hitAnim = (byte) (RandomUtil.random(3) - 1);
                                monster2.hitEffect.setAnimation(GameConstants.hitAnim);
                                monster2.hitEffect.setPlayMode(-1);
                                monster2.hitEffect.setPosition(monster2.sprite.getX(), monster2.sprite.getY() - monster2.frameBounds[3]);
                            }
                        } else {
                            // A killed turret gives its rewards now; recordReward runs later, when
                            // its death animation ends.
                            monster2.hitEffect = null;
                            this.spawnDrop(monster2, monster2.typeId);
                            monster2.setState((byte) 6);
                        }
                        // Turrets take damage after their state change, unlike monsters.
                        monster2.addDamage(damage, critical);
                    }
                }
            }
        }
    }

    /**
     * Rewards a kill. Experience from expReward with the type's dropTable entry is added and
     * announced, and a level-up check follows. One loot bag of item type 96 is then placed in
     * world space where the actor's sprite stands. Slot 0 holds gold as item 9999, and slots 1 to
     * 3 hold extra drops, each rolled only if the previous drop id is 0 or more. The bag is added
     * to loot exactly once on every path.
     */
    private void spawnDrop(final Actor actor, final int typeId) {
        BaseScreen.game.battleScene.popupState = 1;
        final int exp = RandomUtil.expReward(this.player, actor, Monster2.dropTable[typeId]);
        this.player.exp += exp;
        BaseScreen.game.battleScene.queueNotice(0, exp);
        RandomUtil.checkLevelUp(this.player);
        // 查找编号为 96 的掉落物模板
        byte templateIndex;
        int i = 0;
        // Linear search for the first item type 96, giving -1 when none exists.
        while (true) {
            if (i >= Pickup.itemTypes.length) {
                templateIndex = -1;
                break;
            }
            if (Pickup.itemTypes[i] == 96) {
                templateIndex = (byte) i;
                break;
            }
            ++i;
        }
        Pickup pickup;
        final Pickup template;
        // If no template of type 96 exists, templateIndex is -1, and a pickup is built without a
        // shared sprite.
        if ((template = LoadingScreen.findPickup(templateIndex)) != null) {
            // The bag position is the actor's screen position plus the camera, i.e. world pixels.
            pickup = new Pickup(template.sprite, (byte) 96, (byte) 0, (short) (actor.sprite.getX() + this.cameraX), (short) (actor.sprite.getY() + this.cameraY));
        } else {
            pickup = new Pickup((byte) 96, (byte) 0, (short) (actor.sprite.getX() + this.cameraX), (short) (actor.sprite.getY() + this.cameraY));
        }
        final int gold = RandomUtil.goldReward(this.player, actor, typeId);
        pickup.itemIds[0] = 9999;
        // Gold is stored as a short item count in slot 0.
        pickup.itemCounts[0] = (short) gold;
        if (Monster2.drop1Ids[typeId] >= 0) {
            // A RandomUtil.random(100) roll at or below the drop chance adds the item with count
            // 1; for example, chance 30 accepts rolls up to 30.
            if (RandomUtil.random(100) <= Monster2.drop1Chances[typeId]) {
                pickup.itemIds[1] = (short) Monster2.drop1Ids[typeId];
                pickup.itemCounts[1] = 1;
            }
            if (Monster2.drop2Ids[typeId] >= 0) {
                if (RandomUtil.random(100) <= Monster2.drop2Chances[typeId]) {
                    pickup.itemIds[2] = (short) Monster2.drop2Ids[typeId];
                    pickup.itemCounts[2] = 1;
                }
                if (Monster2.drop3Ids[typeId] >= 0) {
                    if (RandomUtil.random(100) <= Monster2.drop3Chances[typeId]) {
                        pickup.itemIds[3] = (short) Monster2.drop3Ids[typeId];
                        pickup.itemCounts[3] = 1;
                    }
                    this.loot.addElement(pickup);
                } else {
                    this.loot.addElement(pickup);
                }
            } else {
                this.loot.addElement(pickup);
            }
        } else {
            this.loot.addElement(pickup);
        }
    }

    /**
     * Gives the camera position that updateCamera would target for (heroX, heroY), without the gradual
     * scroll and without changing any state.
     */
    public final int[] clampCamera(final int heroX, final int heroY) {
        final int[] camera = new int[2];
        int targetX;
        if (this.player.direction == GameConstants.dirLeft) {
            targetX = heroX - 160;
        } else if (this.player.direction == GameConstants.dirRight) {
            targetX = heroX - 80;
        } else {
            targetX = 0;
        }
        final int targetY = heroY - 213;
        int clampedX;
        if (targetX < 0) {
            clampedX = 0;
        } else if (targetX > this.mapPixelWidth - GameConstants.screenWidth) {
            clampedX = this.mapPixelWidth - GameConstants.screenWidth;
        } else {
            clampedX = targetX;
        }
        int clampedY;
        if (targetY < 0) {
            clampedY = 0;
        } else if (targetY > this.mapPixelHeight - GameConstants.screenHeight) {
            clampedY = this.mapPixelHeight - GameConstants.screenHeight;
        } else {
            clampedY = targetY;
        }
        camera[0] = clampedX;
        camera[1] = clampedY;
        return camera;
    }

    /**
     * Draws back to front: parallax background, layer A, screen effect, layers B and E, background
     * props, portals, items, loot, beacons, monsters, turrets, levers, keepers, hazards, the
     * hero, foreground props, projectiles, layer C and the foreground sprite. layerA, layerB,
     * layerE and layerC must be set by loadMap.
     */
    public final void render(final Graphics graphics) {
        // Black background for any area no layer covers.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (parallaxBg != null) {
            // 远景按一半速度滚动并首尾相接
            final int parallaxX = (-this.cameraX / 2) % this.parallaxWidth;
            parallaxBg.setPosition(parallaxX + this.shakeOffset, 0);
            parallaxBg.draw(graphics);
            parallaxBg.setPosition(parallaxX + this.parallaxWidth + this.shakeOffset, 0);
            parallaxBg.draw(graphics);
            parallaxBg.nextFrame();
        }
        // Layer A: each entry's y is its bottom edge, so the image top is y - height.
        if (this.layerA.length > 0) {
            for (int i = 0; i < this.layerA.length; ++i) {
                int width = 0;
                int height = 0;
                // Transforms 4 to 7 are the MIDP Sprite rotations by 90 or 270 degrees, whose
                // drawn size swaps width and height; 0 to 3 keep it.
                switch (this.layerA[i][3]) {
                    case 0: {
                        width = this.tileImages[this.layerA[i][2]].getWidth();
                        height = this.tileImages[this.layerA[i][2]].getHeight();
                        break;
                    }
                    case 1: {
                        width = this.tileImages[this.layerA[i][2]].getWidth();
                        height = this.tileImages[this.layerA[i][2]].getHeight();
                        break;
                    }
                    case 2: {
                        width = this.tileImages[this.layerA[i][2]].getWidth();
                        height = this.tileImages[this.layerA[i][2]].getHeight();
                        break;
                    }
                    case 3: {
                        width = this.tileImages[this.layerA[i][2]].getWidth();
                        height = this.tileImages[this.layerA[i][2]].getHeight();
                        break;
                    }
                    case 4: {
                        width = this.tileImages[this.layerA[i][2]].getHeight();
                        height = this.tileImages[this.layerA[i][2]].getWidth();
                        break;
                    }
                    case 5: {
                        width = this.tileImages[this.layerA[i][2]].getHeight();
                        height = this.tileImages[this.layerA[i][2]].getWidth();
                        break;
                    }
                    case 6: {
                        width = this.tileImages[this.layerA[i][2]].getHeight();
                        height = this.tileImages[this.layerA[i][2]].getWidth();
                        break;
                    }
                    case 7: {
                        width = this.tileImages[this.layerA[i][2]].getHeight();
                        height = this.tileImages[this.layerA[i][2]].getWidth();
                        break;
                    }
                    default:
                        break;
                }
                // Entries outside the camera rectangle are skipped. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                if (intersects(this.layerA[i][0], this.layerA[i][1] - height, width, height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    // Transform 0 draws the image directly; others go through
                    // BaseScreen.drawRegionAt with the transform.
                    if (this.layerA[i][3] != 0) {
                        BaseScreen.drawRegionAt(graphics, this.tileImages[this.layerA[i][2]], 0, 0, width, height, this.layerA[i][3], this.layerA[i][0] - this.cameraX + this.shakeOffset, this.layerA[i][1] - height - this.cameraY, 20);
                    } else {
                        graphics.drawImage(this.tileImages[this.layerA[i][2]], this.layerA[i][0] - this.cameraX + this.shakeOffset, this.layerA[i][1] - height - this.cameraY, 20);
                    }
                }
            }
        }
        // Screen effects 1 to 4 fill the whole screen with black, red or flashing colours over the
        // layers drawn so far. Effect 5 only sets shakeOffset, which takes effect from the next
        // layer drawn.
        switch (this.screenEffect) {
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                break;
            }
            case 2: {
                // 16711680 is 0xFF0000, red.
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                break;
            }
            case 3: {
                // Effects 3 and 4 draw black when shakeTimer is a multiple of 3 and their colour
                // otherwise; shakeTimer 0 to 5 gives black, colour, colour, black, colour, colour.
                if (this.shakeTimer % 3 == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    break;
                }
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                break;
            }
            case 4: {
                if (this.shakeTimer % 3 == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    break;
                }
                // 16777215 is 0xFFFFFF, white.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                break;
            }
            case 5: {
                // shakeTimer values 0, 1 and 2 modulo 3 give offsets 5, 0 and -5.
                if (this.shakeTimer % 3 == 0) {
                    this.shakeOffset = 5;
                } else if (this.shakeTimer % 3 == 1) {
                    this.shakeOffset = 0;
                }
                if (this.shakeTimer % 3 == 2) {
                    this.shakeOffset = -5;
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Layer B, drawn over the screen effect in the same way as layer A.
        if (this.layerB.length > 0) {
            for (int i = 0; i < this.layerB.length; ++i) {
                int width = 0;
                int height = 0;
                switch (this.layerB[i][3]) {
                    case 0: {
                        width = this.tileImages[this.layerB[i][2]].getWidth();
                        height = this.tileImages[this.layerB[i][2]].getHeight();
                        break;
                    }
                    case 1: {
                        width = this.tileImages[this.layerB[i][2]].getWidth();
                        height = this.tileImages[this.layerB[i][2]].getHeight();
                        break;
                    }
                    case 2: {
                        width = this.tileImages[this.layerB[i][2]].getWidth();
                        height = this.tileImages[this.layerB[i][2]].getHeight();
                        break;
                    }
                    case 3: {
                        width = this.tileImages[this.layerB[i][2]].getWidth();
                        height = this.tileImages[this.layerB[i][2]].getHeight();
                        break;
                    }
                    case 4: {
                        width = this.tileImages[this.layerB[i][2]].getHeight();
                        height = this.tileImages[this.layerB[i][2]].getWidth();
                        break;
                    }
                    case 5: {
                        width = this.tileImages[this.layerB[i][2]].getHeight();
                        height = this.tileImages[this.layerB[i][2]].getWidth();
                        break;
                    }
                    case 6: {
                        width = this.tileImages[this.layerB[i][2]].getHeight();
                        height = this.tileImages[this.layerB[i][2]].getWidth();
                        break;
                    }
                    case 7: {
                        width = this.tileImages[this.layerB[i][2]].getHeight();
                        height = this.tileImages[this.layerB[i][2]].getWidth();
                        break;
                    }
                    default:
                        break;
                }
                if (intersects(this.layerB[i][0], this.layerB[i][1] - height, width, height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    if (this.layerB[i][3] != 0) {
                        BaseScreen.drawRegionAt(graphics, this.tileImages[this.layerB[i][2]], 0, 0, width, height, this.layerB[i][3], this.layerB[i][0] - this.cameraX + this.shakeOffset, this.layerB[i][1] - height - this.cameraY, 20);
                    } else {
                        graphics.drawImage(this.tileImages[this.layerB[i][2]], this.layerB[i][0] - this.cameraX + this.shakeOffset, this.layerB[i][1] - height - this.cameraY, 20);
                    }
                }
            }
        }
        // Layer E, drawn after B, uses only the first four slots of its entries.
        if (this.layerE.length > 0) {
            for (int i = 0; i < this.layerE.length; ++i) {
                int width = 0;
                int height = 0;
                switch (this.layerE[i][3]) {
                    case 0: {
                        width = this.tileImages[this.layerE[i][2]].getWidth();
                        height = this.tileImages[this.layerE[i][2]].getHeight();
                        break;
                    }
                    case 1: {
                        width = this.tileImages[this.layerE[i][2]].getWidth();
                        height = this.tileImages[this.layerE[i][2]].getHeight();
                        break;
                    }
                    case 2: {
                        width = this.tileImages[this.layerE[i][2]].getWidth();
                        height = this.tileImages[this.layerE[i][2]].getHeight();
                        break;
                    }
                    case 3: {
                        width = this.tileImages[this.layerE[i][2]].getWidth();
                        height = this.tileImages[this.layerE[i][2]].getHeight();
                        break;
                    }
                    case 4: {
                        width = this.tileImages[this.layerE[i][2]].getHeight();
                        height = this.tileImages[this.layerE[i][2]].getWidth();
                        break;
                    }
                    case 5: {
                        width = this.tileImages[this.layerE[i][2]].getHeight();
                        height = this.tileImages[this.layerE[i][2]].getWidth();
                        break;
                    }
                    case 6: {
                        width = this.tileImages[this.layerE[i][2]].getHeight();
                        height = this.tileImages[this.layerE[i][2]].getWidth();
                        break;
                    }
                    case 7: {
                        width = this.tileImages[this.layerE[i][2]].getHeight();
                        height = this.tileImages[this.layerE[i][2]].getWidth();
                        break;
                    }
                    default:
                        break;
                }
                if (intersects(this.layerE[i][0], this.layerE[i][1] - height, width, height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    if (this.layerE[i][3] != 0) {
                        BaseScreen.drawRegionAt(graphics, this.tileImages[this.layerE[i][2]], 0, 0, width, height, this.layerE[i][3], this.layerE[i][0] - this.cameraX + this.shakeOffset, this.layerE[i][1] - height - this.cameraY, 20);
                    } else {
                        graphics.drawImage(this.tileImages[this.layerE[i][2]], this.layerE[i][0] - this.cameraX + this.shakeOffset, this.layerE[i][1] - height - this.cameraY, 20);
                    }
                }
            }
        }
        if (this.props.size() > 0) {
            for (int i = 0; i < this.props.size(); ++i) {
                final Buff buff = (Buff) this.props.elementAt(i);
                // Prop type 8, subtype 10 follows the hero, sitting at posX - 10 and the feet.
                // When its animation ends it moves to a random x within the next 100 px and a
                // random animation. It is drawn without the on-screen test.
                if (buff.type == 8 && buff.subtype == 10) {
                    // 跟随主角的特效
                    buff.posX = this.player.posX - 10;
                    buff.posY = this.player.posY;
                    if (buff.sprite.isAnimationEnd()) {
                        buff.posX = this.player.posX - 10 + RandomUtil.random(100);
                        buff.posY = this.player.posY;
                        buff.sprite.setAnimation(RandomUtil.random(3) - 1);
                    }
                    buff.draw(graphics, this.cameraX, this.cameraY);
                } else if (buff.type == 8 && intersects(buff.boundsX, buff.boundsY, buff.boundsW, buff.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    buff.draw(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        if (this.portals.size() > 0) {
            for (int i = 0; i < this.portals.size(); ++i) {
                final Building portal = (Building) this.portals.elementAt(i);
                if (intersects(portal.boundsX, portal.boundsY, portal.boundsW, portal.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    // Portal, beacon and turret sprites are positioned and advanced one frame
                    // here, so their animations run only while they are on screen.
                    portal.sprite.setPosition(portal.drawX - this.cameraX, portal.drawY - this.cameraY);
                    portal.sprite.draw(graphics);
                    portal.sprite.nextFrame();
                }
            }
        }
        if (this.pickups.size() > 0) {
            for (int i = 0; i < this.pickups.size(); ++i) {
                final Pickup pickup = (Pickup) this.pickups.elementAt(i);
                // Hidden pickups and loot bags are not drawn, but they still take part in update's
                // contact tests.
                if (pickup.visible && intersects(pickup.boundsX, pickup.boundsY, pickup.boundsW, pickup.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    pickup.draw(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        if (this.loot.size() > 0) {
            for (int i = 0; i < this.loot.size(); ++i) {
                final Pickup bag = (Pickup) this.loot.elementAt(i);
                if (bag.visible && intersects(bag.boundsX, bag.boundsY, bag.boundsW, bag.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    bag.draw(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        if (this.beacons.size() > 0) {
            for (int i = 0; i < this.beacons.size(); ++i) {
                final Beacon beacon = (Beacon) this.beacons.elementAt(i);
                if (intersects(beacon.boundsX, beacon.boundsY, beacon.boundsW, beacon.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    beacon.sprite.setPosition(beacon.posX - this.cameraX, beacon.posY - this.cameraY);
                    beacon.sprite.draw(graphics);
                    beacon.sprite.nextFrame();
                }
            }
        }
        if (this.monsters.size() > 0) {
            for (int i = 0; i < this.monsters.size(); ++i) {
                final Monster2 monster = (Monster2) this.monsters.elementAt(i);
                // Monsters waiting to respawn are not drawn.
                if (!monster.awaitingRespawn && intersects(monster.startX, monster.startY, monster.width, monster.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    monster.draw(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        if (this.turrets.size() > 0) {
            for (int i = 0; i < this.turrets.size(); ++i) {
                final Monster monster2 = (Monster) this.turrets.elementAt(i);
                // Turrets also need active to be drawn. Their hitEffect is drawn at the position
                // set when the hit landed and dropped when its animation ends.
                if (!monster2.defeated && monster2.active && intersects(monster2.left, monster2.top, monster2.width, monster2.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    monster2.sprite.setPosition(monster2.posX - this.cameraX, monster2.posY - this.cameraY);
                    monster2.sprite.draw(graphics);
                    monster2.sprite.nextFrame();
                    if (monster2.hitEffect != null) {
                        monster2.hitEffect.draw(graphics);
                        monster2.hitEffect.nextFrame();
                        if (monster2.hitEffect.isAnimationEnd()) {
                            monster2.hitEffect = null;
                        }
                    }
                    monster2.paintDamage(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        if (this.levers.size() > 0) {
            for (int i = 0; i < this.levers.size(); ++i) {
                final Marker2 lever = (Marker2) this.levers.elementAt(i);
                if (lever.enabled) {
                    // Levers and keepers are culled against a 480x640 area, twice the screen, so
                    // they appear before they come into view.
                    if (intersects(lever.boundsX, lever.boundsY, lever.boundsW, lever.boundsH, this.cameraX, this.cameraY, 480, 640)) {
                        lever.draw(graphics, this.cameraX, this.cameraY);
                    } else if (intersects(lever.sprite.getX() - lever.frameRect[2] / 2, lever.sprite.getY() - lever.frameRect[3], lever.frameRect[2], lever.frameRect[3], this.cameraX, this.cameraY, 480, 640)) {
                        lever.draw(graphics, this.cameraX, this.cameraY);
                    }
                }
            }
        }
        if (this.keepers.size() > 0) {
            for (int i = 0; i < this.keepers.size(); ++i) {
                final Companion keeper = (Companion) this.keepers.elementAt(i);
                if (keeper.enabled && intersects(keeper.boundsX, keeper.boundsY, keeper.boundsW, keeper.boundsH, this.cameraX, this.cameraY, 480, 640)) {
                    keeper.sprite.setPosition(keeper.posX - this.cameraX, keeper.posY - this.cameraY);
                    keeper.sprite.draw(graphics);
                    // The prompt sits one frame height above the keeper and is hidden while
                    // promptState is negative.
                    if (keeper.promptState >= 0) {
                        keeper.promptSprite.setPosition(keeper.posX - this.cameraX, keeper.posY - this.cameraY - keeper.frameRect[3]);
                        keeper.promptSprite.draw(graphics);
                        keeper.promptSprite.nextFrame();
                    }
                    keeper.sprite.nextFrame();
                }
            }
        }
        if (this.hazards.size() > 0) {
            for (int i = 0; i < this.hazards.size(); ++i) {
                final Npc hazard = (Npc) this.hazards.elementAt(i);
                if (intersects(hazard.x, hazard.y, hazard.width, hazard.height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    // Hazard sprites are anchored at centerX and bottom, with the shake offset
                    // subtracted from their x.
                    final int offsetX = this.cameraX + this.shakeOffset;
                    hazard.sprite.setPosition(hazard.centerX - offsetX, hazard.bottom - this.cameraY);
                    hazard.sprite.draw(graphics);
                    hazard.sprite.nextFrame();
                }
            }
        }
        // The hero is drawn after all background actors and before type 29 props, projectiles and
        // layer C.
        this.player.draw(graphics, this.cameraX, this.cameraY);
        if (this.props.size() > 0) {
            for (int i = 0; i < this.props.size(); ++i) {
                final Buff buff = (Buff) this.props.elementAt(i);
                if (buff.type == 29 && intersects(buff.boundsX, buff.boundsY, buff.boundsW, buff.boundsH, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    buff.draw(graphics, this.cameraX, this.cameraY);
                }
            }
        }
        // Projectiles are drawn without culling; update has already removed those that left the
        // screen.
        if (this.projectiles.size() > 0) {
            for (int i = 0; i < this.projectiles.size(); ++i) {
                final Slash slash = (Slash) this.projectiles.elementAt(i);
                slash.anim.setPosition(slash.x - this.cameraX, slash.y - this.cameraY);
                slash.anim.draw(graphics);
                slash.anim.nextFrame();
            }
        }
        // Layer C is drawn over the hero and the projectiles.
        if (this.layerC.length > 0) {
            for (int i = 0; i < this.layerC.length; ++i) {
                int width = 0;
                int height = 0;
                switch (this.layerC[i][3]) {
                    case 0: {
                        width = this.tileImages[this.layerC[i][2]].getWidth();
                        height = this.tileImages[this.layerC[i][2]].getHeight();
                        break;
                    }
                    case 1: {
                        width = this.tileImages[this.layerC[i][2]].getWidth();
                        height = this.tileImages[this.layerC[i][2]].getHeight();
                        break;
                    }
                    case 2: {
                        width = this.tileImages[this.layerC[i][2]].getWidth();
                        height = this.tileImages[this.layerC[i][2]].getHeight();
                        break;
                    }
                    case 3: {
                        width = this.tileImages[this.layerC[i][2]].getWidth();
                        height = this.tileImages[this.layerC[i][2]].getHeight();
                        break;
                    }
                    case 4: {
                        width = this.tileImages[this.layerC[i][2]].getHeight();
                        height = this.tileImages[this.layerC[i][2]].getWidth();
                        break;
                    }
                    case 5: {
                        width = this.tileImages[this.layerC[i][2]].getHeight();
                        height = this.tileImages[this.layerC[i][2]].getWidth();
                        break;
                    }
                    case 6: {
                        width = this.tileImages[this.layerC[i][2]].getHeight();
                        height = this.tileImages[this.layerC[i][2]].getWidth();
                        break;
                    }
                    case 7: {
                        width = this.tileImages[this.layerC[i][2]].getHeight();
                        height = this.tileImages[this.layerC[i][2]].getWidth();
                        break;
                    }
                    default:
                        break;
                }
                if (intersects(this.layerC[i][0], this.layerC[i][1] - height, width, height, this.cameraX, this.cameraY, GameConstants.screenWidth, GameConstants.screenHeight)) {
                    if (this.layerC[i][3] != 0) {
                        BaseScreen.drawRegionAt(graphics, this.tileImages[this.layerC[i][2]], 0, 0, width, height, this.layerC[i][3], this.layerC[i][0] - this.cameraX + this.shakeOffset, this.layerC[i][1] - height - this.cameraY, 20);
                    } else {
                        graphics.drawImage(this.tileImages[this.layerC[i][2]], this.layerC[i][0] - this.cameraX + this.shakeOffset, this.layerC[i][1] - height - this.cameraY, 20);
                    }
                }
            }
        }
        if (foreground != null) {
            // The foreground sprite stays at a fixed screen point and ignores the camera.
            foreground.setPosition(120, 0);
            foreground.draw(graphics);
            foreground.nextFrame();
        }
    }

    /**
     * Copies the frame rendered in update to the given graphics at the top-left corner, anchor 20
     * being TOP | LEFT. Before the first loadMap there is no buffer and nothing is drawn.
     */
    public final void drawFrameBuffer(final Graphics graphics) {
        if (this.frameBuffer != null) {
            graphics.drawImage(this.frameBuffer, 0, 0, 20);
        }
    }

    // 检查两个矩形是否相交
    public static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }
}
