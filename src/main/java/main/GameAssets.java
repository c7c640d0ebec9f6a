/*
 * Loads the images, sprites and tile layers the levels and the shop draw, from resources on the
 * classpath. Every image goes through one cache keyed by resource path, so each file is decoded
 * once and then shared. The methods that return a Sprite or a TiledLayer build a new one on each
 * call, over that shared image. Tile layers other than the dive's come from small text files of
 * numbers. A missing or malformed resource ends in a RuntimeException that names it.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Hình, dãy khung hình và bản đồ. The art and music in src/main/resources are blank placeholders
 * (flat-colour PNGs of the sizes cut here, silent MIDI files). Sheets used in pixel collisions are
 * square grids of frames: MicroEmulator 2.0.4 finds such a frame at (index % rows, index / rows).
 */
public class GameAssets {

    /**
     * Holds Image objects keyed by path, so getters that name the same file share one decoded
     * image: mine.png serves createFallingMine and mineImage, diver.png serves createDiver and
     * diverImage, and castletiles.png serves all four castle layers.
     */
    private final Hashtable cache = new Hashtable();

    /** Dãy khung hình của màn lặn (GameScene). */
    public int[] helpIconFrames = { 0, 1, 2, 3, 4, 5, 6 };
    public int[] fishFrames = { 0, 1 };
    public int[] mineFrames = { 0, 1 };
    public int[] stingerFrames = { 0, 1 };
    public int[] rockFrames = { 0, 1, 2, 3 };
    public int[] urchinFrames = { 0, 1, 2, 3, 4 };
    public int[] bubbleTrailFrames = { 0, 1, 2, 3 };
    public int[] coinFrames = { 0, 1 };
    public int[] torpedoFrames = { 0, 1 };
    public int[] diverSwimFrames = { 0, 1 };
    /**
     * A one-element sequence holds the sprite on that frame, here frame 2 or 3 of the diver sheet,
     * past the two swim frames.
     */
    public int[] diverUpFrames = { 2 };
    public int[] diverDownFrames = { 3 };
    /**
     * A sequence may repeat frames: this one plays frames 0 to 3 twice before it ends.
     */
    public int[] diverHurtFrames = { 0, 1, 2, 3, 0, 1, 2, 3 };

    /** Dãy khung hình của lâu đài (GameWorld) và hầm ngầm (GameScreen2); cả hai nhân vật có 4 khung. */
    public int[] doorFrames = { 0, 1 };
    public int[] keyFrames = { 0, 1 };
    public int[] obstacleFrames = { 0, 1 };
    public int[] obstacleFallFrames = { 2, 3 };
    public int[] hitFrames = { 2, 3 };
    public int[] movingFrames = { 0, 1 };
    public int[] patrolFrames = { 0, 1 };
    public int[] largeFrames = { 0 };
    public int[] smallFrames = { 0, 1, 2 };
    public int[] collectFrames = { 0, 1 };
    public int[] standFrames = { 0 };
    public int[] idleFrames = { 0 };
    public int[] walkFrames = { 0, 1 };
    public int[] climbFrames = { 2, 3 };
    public int[] ladderFrames = { 2, 3 };
    public int[] jumpFrames = { 1 };
    public int[] fallFrames = { 1 };
    public int[] hardLandingFrames = { 3 };
    public int[] deathFrames = { 0, 1, 2, 3 };
    /**
     * throwFrames shows frame 1 for two steps and then frame 0, and blinkFrames puts frame 3
     * between two frame 0s.
     */
    public int[] throwFrames = { 1, 1, 0 };
    public int[] duckFrames = { 3 };
    public int[] blinkFrames = { 0, 3, 0 };
    public int[] fallingFrames = { 0, 1 };
    public int[] trapFrames = { 0, 1 };
    public int[] switchFrames = { 0, 1 };
    public int[] slidingFrames = { 0, 1 };

    /** Bỏ các hình đã nạp; lần gọi sau nạp lại. */
    public void resetCache() {
        // Only the cache is emptied. Sprites and layers built earlier keep the Image they were
        // given, and the next image() call for a path decodes the file again into a new Image.
        cache.clear();
    }

    /**
     * Image.createImage throws IOException when the path cannot be read, and that becomes a
     * RuntimeException naming the path. Nothing is cached for that path, so a later call tries
     * again.
     */
    private Image image(String name) {
        Image img = (Image) cache.get(name);
        if (img == null) {
            try {
                img = Image.createImage(name);
            } catch (IOException e) {
                throw new RuntimeException("missing " + name);
            }
            cache.put(name, img);
        }
        return img;
    }

    /**
     * The Sprite constructor throws IllegalArgumentException unless the image's width and height
     * are whole multiples of the frame size. A sheet cut at 40x45, for example, must be 40·n by
     * 45·m pixels.
     */
    private Sprite sprite(String name, int frameWidth, int frameHeight) {
        return new Sprite(image(name), frameWidth, frameHeight);
    }

    /** Reads a map file ("cols rows", then rows of cols tile numbers) into a new TiledLayer. */
    private TiledLayer loadMap(String name, Image tiles, int tileWidth, int tileHeight) {
        // getResourceAsStream returns null for an absent resource instead of throwing, hence this
        // check.
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing " + name);
        }
        try {
            // Example: a file holding "3 2" and then "1 0 4 2 2 1" gives a layer 3 cells wide and
            // 2 high, filled row by row, with row 0 = 1,0,4 and row 1 = 2,2,1.
            int cols = readInt(in);
            int rows = readInt(in);
            TiledLayer layer = new TiledLayer(cols, rows, tiles, tileWidth, tileHeight);
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // Tile 0 leaves a cell empty. setCell throws IndexOutOfBoundsException for a
                    // number past the sheet's tile count, and since that is not an IOException it
                    // passes out unwrapped.
                    layer.setCell(col, row, readInt(in));
                }
            }
            in.close();
            return layer;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    /**
     * Parses one unsigned decimal number. Leading spaces, tabs and line ends are skipped, and the
     * character that ends the number is read and dropped, so any single character separates two
     * numbers. A minus sign, end of stream (-1) or any other non-digit where a number should start
     * throws IOException.
     */
    private static int readInt(InputStream in) throws IOException {
        int c = in.read();
        while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            c = in.read();
        }
        if (c < '0' || c > '9') {
            throw new IOException("number expected");
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            c = in.read();
        }
        return value;
    }

    // ---- Màn lặn (GameScene) ----

    public Sprite createActionButtonA() {
        // Each call gives a separate 40x45-frame Sprite, so two calls give two sprites whose
        // frame, position and visibility are independent.
        return sprite("/dive_btn_a.png", 40, 45);
    }

    public Sprite createLeftButton() {
        return sprite("/dive_btn_left.png", 40, 45);
    }

    public Sprite createRightButton() {
        return sprite("/dive_btn_right.png", 40, 45);
    }

    public Sprite createJumpButton() {
        return sprite("/dive_btn_jump.png", 40, 45);
    }

    public Sprite createFireButton() {
        return sprite("/dive_btn_fire.png", 40, 45);
    }

    public Sprite createDiver() {
        Sprite s = sprite("/diver.png", 51, 35);
        s.setFrameSequence(diverSwimFrames);
        return s;
    }

    public Sprite createExitSign() {
        return sprite("/exitsign.png", 30, 60);
    }

    public Sprite createHud() {
        return sprite("/hud.png", 120, 20);
    }

    public Sprite createFallingMine() {
        Sprite s = sprite("/mine.png", 40, 40);
        s.setFrameSequence(mineFrames);
        return s;
    }

    public Sprite createEndBanner() {
        return sprite("/endbanner.png", 200, 60);
    }

    /**
     * Built in code rather than read from a file: 15 by 20 cells of 16 px make 240 by 320 px, and
     * every cell is set to tile 1, the sheet's first tile.
     */
    public TiledLayer createTileMap() {
        TiledLayer layer = new TiledLayer(15, 20, image("/seatile.png"), 16, 16);
        layer.fillCells(0, 0, 15, 20, 1);
        return layer;
    }

    public Image helpIconImage() {
        return image("/helpicons.png");
    }

    public Image fishImage() {
        return image("/fish.png");
    }

    public Image mineImage() {
        return image("/mine.png");
    }

    public Image stingerImage() {
        return image("/stinger.png");
    }

    public Image rockImage() {
        return image("/rocks.png");
    }

    public Image platformImage() {
        return image("/seaplatform.png");
    }

    public Image boxImage() {
        return image("/seabox.png");
    }

    public Image urchinImage() {
        return image("/urchin.png");
    }

    public Image bubbleImage() {
        return image("/bubble.png");
    }

    public Image bubbleTrailImage() {
        return image("/bubbletrail.png");
    }

    public Image coinImage() {
        return image("/coin.png");
    }

    public Image torpedoImage() {
        return image("/torpedo.png");
    }

    public Image chestImage() {
        return image("/divechest.png");
    }

    public Image chestGlowImage() {
        return image("/chestglow.png");
    }

    public Image oxygenIconImage() {
        return image("/oxygen.png");
    }

    public Image diverImage() {
        return image("/diver.png");
    }

    public Image diverHurtImage() {
        return image("/diverhurt.png");
    }

    // ---- Lâu đài (GameWorld) ----

    public Sprite createKeyItem() {
        return sprite("/keyitem.png", 40, 45);
    }

    public Sprite createJumpItem() {
        return sprite("/jumpitem.png", 40, 45);
    }

    public Sprite createPauseIcon() {
        return sprite("/pauseicon.png", 40, 45);
    }

    public Sprite createHighlightIcon() {
        return sprite("/highlighticon.png", 40, 45);
    }

    public Sprite createMenuIcon() {
        return sprite("/menuicon.png", 40, 45);
    }

    public Sprite createPlayer() {
        Sprite s = sprite("/player.png", 24, 32);
        s.setFrameSequence(standFrames);
        return s;
    }

    public Sprite createClimbEffect() {
        return sprite("/climbeffect.png", 24, 8);
    }

    public Sprite createPickupEffect() {
        return sprite("/pickupeffect.png", 32, 32);
    }

    public Sprite createCoinEffect() {
        return sprite("/coineffect.png", 16, 16);
    }

    public TiledLayer createMapLayer() {
        // The map and its collision layer are separate files over the same sheet and 32x32 cells,
        // so both use one tile numbering and line up cell for cell.
        return loadMap("/castle1.txt", image("/castletiles.png"), 32, 32);
    }

    public TiledLayer createCollisionLayer() {
        return loadMap("/castle1c.txt", image("/castletiles.png"), 32, 32);
    }

    public TiledLayer createHallMapLayer() {
        return loadMap("/castle2.txt", image("/castletiles.png"), 32, 32);
    }

    public TiledLayer createHallCollisionLayer() {
        return loadMap("/castle2c.txt", image("/castletiles.png"), 32, 32);
    }

    public Image getLifeImage() {
        return image("/life.png");
    }

    public Image getHazardImage() {
        return image("/firewood.png");
    }

    public Image getKeyImage() {
        return image("/key.png");
    }

    public Image getGemImage() {
        return image("/stonepile.png");
    }

    public Image getDoorImage() {
        return image("/door.png");
    }

    public Image getColumnImage() {
        return image("/ladder.png");
    }

    public Image getObstacleImage() {
        return image("/crow.png");
    }

    public Image getBlockImage() {
        return image("/castleblock.png");
    }

    public Image getMovingImage() {
        return image("/ghost.png");
    }

    public Image getPatrolImage() {
        return image("/ghost2.png");
    }

    public Image getLargeImage() {
        return image("/portrait.png");
    }

    public Image getSmallImage() {
        return image("/eyes.png");
    }

    public Image getSignImage() {
        return image("/castlesign.png");
    }

    public Image getCollectImage() {
        return image("/castlechest.png");
    }

    public Image getStoneImage() {
        return image("/stone.png");
    }

    // ---- Hầm ngầm (GameScreen2) ----

    public Sprite getLowerRightButton() {
        return sprite("/lowerright.png", 40, 45);
    }

    public Sprite getLowerLeftButton() {
        return sprite("/lowerleft.png", 40, 45);
    }

    public Sprite getLeftButton() {
        return sprite("/leftbutton.png", 40, 45);
    }

    public Sprite getRightButton() {
        return sprite("/rightbutton.png", 40, 45);
    }

    public Sprite getCenterButton() {
        return sprite("/centerbutton.png", 40, 45);
    }

    public Sprite getPlayerSprite() {
        Sprite s = sprite("/dungeonplayer.png", 24, 32);
        s.setFrameSequence(idleFrames);
        return s;
    }

    public Sprite getDoorSprite() {
        return sprite("/dungeondoor.png", 32, 48);
    }

    public Sprite getEffectSprite() {
        return sprite("/switcheffect.png", 32, 32);
    }

    public Sprite getSignSprite() {
        return sprite("/dungeonsign.png", 30, 20);
    }

    public Sprite getTimeUpSprite() {
        return sprite("/timeup.png", 160, 40);
    }

    public Sprite getGameOverSprite() {
        return sprite("/gameover.png", 160, 40);
    }

    public TiledLayer getLevel0Map() {
        // Dungeon cells are 32 px wide and 16 px high, unlike the castle's 32 by 32, and all six
        // dungeon layers cut dungeontiles.png the same way.
        return loadMap("/stage0.txt", image("/dungeontiles.png"), 32, 16);
    }

    public TiledLayer getLevel1Map() {
        return loadMap("/stage1.txt", image("/dungeontiles.png"), 32, 16);
    }

    public TiledLayer getLevel2Map() {
        return loadMap("/stage2.txt", image("/dungeontiles.png"), 32, 16);
    }

    public TiledLayer getLevel3Map() {
        return loadMap("/stage3.txt", image("/dungeontiles.png"), 32, 16);
    }

    public TiledLayer getBackLayer() {
        return loadMap("/back0.txt", image("/dungeontiles.png"), 32, 16);
    }

    public TiledLayer getLevel3Back() {
        return loadMap("/back3.txt", image("/dungeontiles.png"), 32, 16);
    }

    public Image getHeartSheet() {
        // Image getters hand back the shared cached Image rather than a Sprite, and callers cut it
        // themselves; GameScreen.init, for example, cuts this one into 16x16 frames.
        return image("/heart.png");
    }

    public Image getKeySheet() {
        return image("/dungeonkey.png");
    }

    public Image getTimerSheet() {
        return image("/timer.png");
    }

    public Image getFallingSheet() {
        return image("/fallingrock.png");
    }

    public Image getTrapSheet() {
        return image("/trap.png");
    }

    public Image getPlatformSheet() {
        return image("/dungeonplatform.png");
    }

    public Image getSwitchSheet() {
        return image("/switch.png");
    }

    public Image getSlidingSheet() {
        return image("/slider.png");
    }

    public Image getPatrolSheet() {
        return image("/guard.png");
    }

    // ---- Cửa hàng (MenuCanvas) ----

    public Sprite createItemSprite() {
        return sprite("/items.png", 24, 24);
    }

    public Image getSpriteSheet() {
        return image("/arrow.png");
    }
}
