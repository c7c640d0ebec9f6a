/*
 * Runs one scrolling underwater level. initScene loads the music, applies items bought in the
 * shop, builds every sprite from the coordinate tables and hands them to buildLayers, which stacks
 * them into four LayerManagers. Each frame, movePlayer turns key bits into diver motion, and
 * update advances the camera, checks collisions, triggers and drops hazards, respawns enemies and
 * bubbles, and handles respawn, surfacing and the end banner. paint then draws the layers, HUD,
 * dialogs and shop prompts. These methods share oxygen, diverMode, scrollX and the shaking and
 * falling flags, while lives and purchases live on the game object.
 */
package main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the level as parallel coordinate tables plus the live sprites built from them. Sprite
 * fields stay null until initScene runs with started false, and update reads endBanner at once, so
 * initScene must run before the first update.
 */
public final class GameScene {
    DaoGiauVang game;
    private GameAssets assets;
    Random random;
    Player music;
    public int screenWidth;
    public int screenHeight;
    /**
     * Camera left edge in level pixels. update adds 2 per unpaused frame, paint uses it as the
     * view-window x of sceneLayers and seabedLayers, and movePlayer keeps the diver between
     * scrollX and scrollX plus screenWidth.
     */
    public int scrollX;
    /**
     * Vertical view origin for seabedLayers only; respawn sets it to the current zone's depth.
     */
    private int viewY;
    /**
     * Horizontal step per bubble, indexed like bubbles by [column][index]; buildLayers sets it to
     * 3 and update negates it whenever a bubble leaves its column band.
     */
    private int[][] bubbleSpeeds;
    public int progress;
    public int coinCount;
    LayerManager backLayers;
    LayerManager frontLayers;
    LayerManager seabedLayers;
    LayerManager sceneLayers;
    TiledLayer tileMap;
    Sprite diver;
    Sprite[] fishes;
    Sprite actionButtonA;
    Sprite leftButton;
    Sprite rightButton;
    Sprite jumpButton;
    Sprite fireButton;
    Sprite[] blocks;
    Sprite[] rocks;
    Sprite[] reefs;
    Sprite[] pillars;
    Sprite[] platforms;
    Sprite[] boxes;
    Sprite[] urchins;
    Sprite[][] bubbles;
    Sprite[] bubbleTrail;
    Sprite[] coins;
    Sprite hudLeft;
    Sprite exitSign;
    Sprite[] mines;
    Sprite[] stingers;
    Sprite[] torpedoes;
    Sprite[] chests;
    Sprite[] chestGlows;
    Sprite oxygenIcon;
    Sprite coinIcon;
    Sprite fallingMine;
    Sprite endBanner;
    Sprite helpIconA;
    Sprite helpIconB;
    int introIndex;
    int warningIndex;
    /**
     * Number of characters drawDialog reveals; it grows by 2 per paint and stays even, which keeps
     * the substring within the text.
     */
    int typedChars;
    /**
     * Diver state read across methods: 0 swims, 1 rises, 2 sinks, and 5 plays the hurt animation
     * and blocks input. While it equals 4, update skips the fixed-obstacle pass and falling-block
     * damage.
     */
    int diverMode;
    /**
     * Starts at 20 and is capped at 30 by bonuses and chests. Each hit costs 10, and it resets to
     * 20 on reaching 0. paint draws it as a bar 3 pixels per unit, so 30 fills the 90-pixel
     * outline.
     */
    int oxygen = 20;
    int shopChoiceA;
    int shopChoiceB;
    private int hoverOffset;
    /**
     * Level width in pixels. The exit sign sits at its right end, it bounds torpedo and
     * falling-mine spawn slots, and respawnInOcean places sprites a third of it ahead of the
     * diver.
     */
    int levelLength = 4000;
    /**
     * Fall speed of the end banner: update adds 3 each frame and moves the banner by
     * verticalVelocity times gravity, so the steps are 6, 12, 18 pixels.
     */
    int verticalVelocity;
    int gravity = 2;
    /**
     * phase 0 lets the end banner fall and phase 1 lifts it; bobStep records that the single
     * switch into phase 1 has happened.
     */
    int phase;
    int bobStep;
    /**
     * Time the end banner has been visible, summed from GameScreen.FRAME_DELAY; at 2500 the
     * game-over path runs.
     */
    int endTimer;
    int waveOffset;
    int sceneState;
    int textTimer;
    int bonusCount;
    int lastScore;
    int maxDepth;
    /**
     * When true, initScene keeps the existing sprites instead of creating new ones.
     */
    boolean started;
    boolean textFinished;
    boolean showingIntro;
    /**
     * While set, update toggles the diver's visibility every frame and skips every hazard check.
     */
    boolean justRespawned;
    /**
     * Latched once the bubble trail has played to its last frame; after that update stops showing
     * and moving the trail.
     */
    boolean hasShot;
    private boolean reefGroupFalling;
    boolean showingWarning;
    boolean surfaced;
    boolean surfacing;
    /**
     * Set the first time oxygen falls below 10, with lowOxygenWarned making that a one-off. While
     * set, input, scrolling and hazards stop and paint shows the oxygen shop prompt.
     */
    boolean outOfOxygen;
    boolean outOfLives;
    private boolean lowOxygenWarned;
    /**
     * Copied from the game's purchase flags in initScene. invincible blocks damage from moving
     * enemies and from most falling hazards, and slowed lowers the speed of falling obstacles and
     * enemies.
     */
    boolean invincible;
    boolean slowed;
    String[] introTexts;
    String[] warningTexts;
    /**
     * Respawn checkpoints: the x where each zone begins, paired by index with zoneDepths, which
     * gives the y the diver and the seabed view return to.
     */
    private int[] zoneStartX = new int[] { 0, 739, 1490, 2416, 3027 };
    private int[] zoneDepths = new int[] { 80, 80, 80, 80, 80 };
    private int currentZone;
    /**
     * Holds +1 or -1 per shaking object. Each shaking frame moves the object by its entry and then
     * negates it, so the object jitters between its x and x+1.
     */
    private int[] reefGroupShakeDirs = new int[] { 1, 1, 1 };
    private int[] reefShakeDirs = new int[] { 1, 1, 1, 1 };
    private int[] rockShakeDirs = new int[] { 1, 1, 1 };
    /**
     * Shared row heights: pillars hang from topRowY, platforms sit at floorY and boxes at midRowY.
     * floorY also stops falling hazards, limits diver sinking and bounds ocean respawn rows.
     */
    private int topRowY = 129;
    private int floorY = 273;
    private int midRowY = 220;
    /**
     * Index tables such as fallingBlockIndices, reefGroupIndices, fallingReefIndices and fallingRockIndices point into
     * blockXs, reefXs and rockXs. Reordering these coordinates changes which obstacle moves.
     */
    private int[] blockXs = new int[] { 134, 654, 1133, 1375, 1757, 2044, 2664, 3192, 3591 };
    private int[] rockXs = new int[] { 
            8, 274, 600, 926, 1201, 1628, 1947, 2111, 2295, 2596, 2631, 3260, 3294, 3328, 
            3361, 3395, 3430, 3462, 3496, 3531, 3567, 3655, 3770 
    };
    private int[] reefXs = new int[] { 
            366, 452, 720, 848, 988, 1020, 1052, 1344, 1447, 1886, 1920, 2144, 
            2265, 2329, 2358, 2731, 3162, 3805, 3834 
    };
    private int[] pillarXs = new int[] { 254, 485, 778, 1519, 2226, 2508, 3455, 3736 };
    /**
     * Shared by platforms and boxes: each entry places one platform at floorY and one box at
     * midRowY, so both arrays hold 17 sprites.
     */
    private int[] boxXs = new int[] { 
            -100, 40, 320, 547, 844, 1077, 1306, 1584, 1817, 2000, 2290, 2573, 2805, 3035, 
            3266, 3520, 3802 
    };
    /**
     * urchinXs, urchinYs and urchinFrames are parallel, with 27 entries each; an urchin whose
     * frame is 2 also marks a bubble column in buildLayers.
     */
    private int[] urchinXs = new int[] { 
            95, 192, 221, 454, 686, 715, 737, 1047, 1159, 1214, 1237, 1277, 1390, 1458, 
            1743, 1783, 1961, 2137, 2194, 2429, 2475, 2726, 2962, 3218, 3426, 3677, 3941 
    };
    private int[] urchinYs = new int[] { 
            238, 240, 247, 247, 237, 247, 237, 250, 238, 239, 239, 253, 238, 240, 240, 253, 
            241, 238, 248, 243, 250, 250, 250, 250, 253, 246, 256 
    };
    private int[] urchinFrames = new int[] { 
            1, 3, 2, 2, 1, 2, 4, 2, 4, 1, 3, 2, 3, 0, 0, 2, 0, 0, 2, 0, 2, 2, 2, 2, 2, 0, 2 
    };
    /**
     * x of the six bubble columns, filled in buildLayers from urchins with frame 2; bubbles bounce
     * inside the band from x-5 to x+35.
     */
    private int[] bubbleColumnX;
    /**
     * coinXs and coinYs are parallel, 51 coins in all.
     */
    private int[] coinXs = new int[] { 
            89, 113, 281, 300, 390, 414, 438, 511, 535, 660, 684, 708, 
            761, 785, 809, 970, 994, 1018, 1042, 1066, 1090, 1230, 1280, 1335, 1368, 
            1547, 1570, 1685, 1733, 1781, 1829, 1877, 2267, 2291, 2315, 2339, 2428, 
            2452, 2476, 2824, 2848, 2872, 2896, 2920, 2944, 2968, 2992, 3576, 3600, 3624, 3648 
    };
    private int[] coinYs = new int[] { 
            129, 129, 113, 113, 200, 200, 200, 114, 114, 214, 214, 214, 10, 10, 10, 87, 87, 
            87, 87, 87, 87, 137, 190, 137, 190, 115, 115, 210, 210, 210, 210, 210, 95, 95, 
            95, 95, 222, 222, 222, 190, 190, 190, 190, 190, 190, 190, 190, 210, 210, 210, 
            210 
    };
    /**
     * The same reef entries 4, 5 and 6 are driven as a group: shaking while reefGroupShaking is set,
     * and dropping while reefGroupFalling is set.
     */
    private int[] reefGroupIndices = new int[] { 4, 5, 6 };
    /**
     * Index 9 is used both here and in no other table. Indices 5 and 7 appear both in fallingRockIndices
     * (into rocks) and in fallingBlockIndices (into blocks), but those point into different arrays.
     */
    private int[] fallingReefIndices = new int[] { 0, 9, 15, 18 };
    private int[] fallingRockIndices = new int[] { 5, 7, 14 };
    private int[] fallingBlockIndices = new int[] { 3, 7 };
    /**
     * chestXs and chestYs are parallel; each chest also gets a glow sprite offset by (3, 7).
     */
    private int[] chestXs = new int[] { 535, 1276, 2156 };
    private int[] chestYs = new int[] { 17, 201, 135 };
    /**
     * reefFalling, reefShaking and reefShakeTimers line up with fallingReefIndices, and the rock
     * and block flag arrays line up the same way with their own index tables.
     */
    private boolean[] reefFalling = new boolean[] { false, false, false, false };
    private boolean[] rockFalling = new boolean[] { false, false, false };
    private boolean[] blockFalling = new boolean[] { false, false };
    public boolean reefGroupShaking;
    public boolean[] reefShaking = new boolean[] { false, false, false, false };
    public boolean[] rockShaking = new boolean[] { false, false, false };
    private boolean[] blockNear = new boolean[] { false, false };
    /**
     * Delay counters for shaking reefs and rocks; update turns a shaker into a faller once its
     * counter reaches 700 and then resets the counter to 0.
     */
    public int[] reefShakeTimers;
    public int reefGroupShakeTimer;
    public int[] rockShakeTimers;

    /**
     * Only allocates: it copies the screen size and the game's assets, creates empty layer
     * managers and sizes each sprite array from its coordinate table. Adding an entry to blockXs,
     * reefXs or a similar table therefore grows the matching array. No sprite exists until
     * initScene.
     */
    public GameScene(DaoGiauVang game, int screenWidth, int screenHeight) {
        this.game = game;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.random = new Random();
        this.assets = game.assets;

        // Layer managers
        this.backLayers = new LayerManager();
        this.frontLayers = new LayerManager();
        this.seabedLayers = new LayerManager();
        this.sceneLayers = new LayerManager();

        // String arrays for game texts
        this.introTexts = new String[13];
        this.warningTexts = new String[3];

        // Sprite arrays
        this.blocks = new Sprite[this.blockXs.length];
        this.rocks = new Sprite[this.rockXs.length];
        this.reefs = new Sprite[this.reefXs.length];
        this.pillars = new Sprite[this.pillarXs.length];
        this.platforms = new Sprite[this.boxXs.length];
        this.boxes = new Sprite[this.boxXs.length];
        this.urchins = new Sprite[this.urchinXs.length];
        this.coins = new Sprite[this.coinXs.length];
        // Enemy pools have fixed sizes of 7 mines, 7 stingers, 3 fish and 5 torpedoes; sprites are
        // reused by hiding and respawning rather than created per spawn.
        this.mines = new Sprite[7];
        this.stingers = new Sprite[7];
        this.fishes = new Sprite[3];
        this.torpedoes = new Sprite[5];
        this.chestGlows = new Sprite[this.chestXs.length];
        this.chests = new Sprite[this.chestXs.length];
        // Six bubble columns of ten bubbles each; bubbleSpeeds mirrors this shape.
        this.bubbles = new Sprite[6][10];
        this.bubbleTrail = new Sprite[2];
        this.bubbleSpeeds = new int[6][10];
        this.bubbleColumnX = new int[6];
        // One timer per falling reef or rock, so these lengths follow the index tables rather than
        // the coordinate tables.
        this.reefShakeTimers = new int[this.fallingReefIndices.length];
        this.rockShakeTimers = new int[this.fallingRockIndices.length];
    }

    /**
     * Khởi tạo scene game.
     */
    public final void initScene() {
        // Exceptions are caught and dropped at three levels. A missing resource leaves the scene
        // partly built without any error, and buildLayers still runs at the end even if the sprite
        // block failed.
        try {
            try {
                // Tải nhạc nền game
                this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/cua2midi.mid"),
                        "audio/midi");
                // A loop count of -1 repeats the MIDI without end. stop leaves the player idle
                // until paint starts it when sound is on. If createPlayer throws, music stays null
                // and paint's guarded calls absorb the resulting exception.
                this.music.setLoopCount(-1);
                this.music.stop();
            } catch (Exception e) {
            }

            // Khởi tạo trạng thái game
            this.oxygen += this.game.bonusOxygen;
            // The shop bonus is added once and cleared on the game, so a later initScene does not
            // add it again. The total is then capped at 30; for example, 20 + 15 gives 30.
            this.game.bonusOxygen = 0;
            if (this.oxygen > 30) {
                this.oxygen = 30;
            }

            // Purchased effects last for this scene only: each flag moves from the game into the
            // scene and is reset on the game.
            this.invincible = this.game.invincibleBought;
            this.game.invincibleBought = false;
            this.slowed = this.game.slowBought;
            this.game.slowBought = false;

            // Nội dung đối thoại
            this.introTexts[0] = "Chúng ta cần lặn xuống biển để tìm xác con tàu";
            this.introTexts[1] = "Em là người lặn giỏi nhất! Em sẽ lặn xuống và tìm con tàu";
            this.introTexts[2] = "Máy dò cho biết con tàu bị chìm tại một vực nước rất sâu";
            this.introTexts[3] = "Vực nước đó có nước xoáy nên không thể lặn trực tiếp được";
            this.introTexts[4] = "Có một hang ngầm dẫn đến vực nước đó";
            this.introTexts[5] = "Nhưng hang ngầm đó cũng rất tối tăm và nguy hiểm";
            this.introTexts[6] = "Đá ngầm, cá mập, sứa độc,... đều rất đáng sợ";
            this.introTexts[7] = "Bọn chị sẽ ở trên này hỗ trợ em";
            this.introTexts[8] = "Vì dưỡng khí có hạn nên phải thật khẩn trương đấy";
            this.introTexts[9] = "OK! Vậy chúng ta tiến hành thôi";
            this.introTexts[10] = "Dùng các phím mũi tên để di chuyển nhân vật";
            this.introTexts[11] = "Chú ý đến các bình dưỡng khí xuất hiện khi di chuyển";
            this.introTexts[12] = "Chúc may mắn !";

            this.warningTexts[0] = "Em đã thấy tàu Kenny John rồi";
            this.warningTexts[1] = "Giỏi lắm Dick! Nhưng em phải lên nhanh, trời sắp có bão lớn";
            this.warningTexts[2] = "Chúng ta sẽ ghé vào đảo để trú bão";

            // Sprites are built only when started is false; otherwise the existing ones are reused
            // and only re-layered.
            if (!this.started) {
                try {
                    // Khởi tạo các thành phần game
                    this.actionButtonA = this.assets.createActionButtonA();
                    this.leftButton = this.assets.createLeftButton();
                    this.rightButton = this.assets.createRightButton();
                    this.jumpButton = this.assets.createJumpButton();
                    this.fireButton = this.assets.createFireButton();
                    this.tileMap = this.assets.createTileMap();
                    this.diver = this.assets.createDiver();
                    // Both help icons use the same 25x25 sheet, with frames 5 and 6, and sit side
                    // by side at top centre. paint draws them directly, outside any LayerManager,
                    // while the matching effect is active.
                    this.helpIconA = new Sprite(this.assets.helpIconImage(), 25, 25);
                    this.helpIconA.setFrameSequence(this.assets.helpIconFrames);
                    this.helpIconA.setFrame(5);
                    this.helpIconA.setVisible(true);
                    this.helpIconA.setPosition(this.screenWidth / 2 + 15, 5);
                    this.helpIconB = new Sprite(this.assets.helpIconImage(), 25, 25);
                    this.helpIconB.setFrameSequence(this.assets.helpIconFrames);
                    this.helpIconB.setFrame(6);
                    this.helpIconB.setVisible(true);
                    this.helpIconB.setPosition(this.screenWidth / 2 + 15 + this.helpIconA.getWidth() + 5, 5);

                    int dstX;
                    for (dstX = 0; dstX < this.fishes.length; ++dstX) {
                        this.fishes[dstX] = new Sprite(this.assets.fishImage(), 54, 27);
                        this.fishes[dstX].setFrameSequence(this.assets.fishFrames);
                        this.fishes[dstX].setVisible(false);
                    }

                    for (dstX = 0; dstX < this.mines.length; ++dstX) {
                        this.mines[dstX] = new Sprite(this.assets.mineImage(), 40, 40);
                        this.mines[dstX].setFrameSequence(this.assets.mineFrames);
                        this.mines[dstX].setVisible(false);
                    }

                    for (dstX = 0; dstX < this.stingers.length; ++dstX) {
                        this.stingers[dstX] = new Sprite(this.assets.stingerImage(), 29, 22);
                        this.stingers[dstX].setFrameSequence(this.assets.stingerFrames);
                        this.stingers[dstX].setVisible(false);
                    }

                    // Blocks, rocks, reefs and pillars are all 84x175 cuts of the same rock sheet,
                    // told apart only by frames 1, 2, 3 and 0. All but pillars start at y 0, which
                    // update and respawn rely on when dropping and resetting them.
                    for (dstX = 0; dstX < this.blocks.length; ++dstX) {
                        this.blocks[dstX] = new Sprite(this.assets.rockImage(), 84, 175);
                        this.blocks[dstX].setFrameSequence(this.assets.rockFrames);
                        this.blocks[dstX].setFrame(1);
                        this.blocks[dstX].setPosition(this.blockXs[dstX], 0);
                    }

                    for (dstX = 0; dstX < this.rocks.length; ++dstX) {
                        this.rocks[dstX] = new Sprite(this.assets.rockImage(), 84, 175);
                        this.rocks[dstX].setFrameSequence(this.assets.rockFrames);
                        this.rocks[dstX].setFrame(2);
                        this.rocks[dstX].setPosition(this.rockXs[dstX], 0);
                    }

                    for (dstX = 0; dstX < this.reefs.length; ++dstX) {
                        this.reefs[dstX] = new Sprite(this.assets.rockImage(), 84, 175);
                        this.reefs[dstX].setFrameSequence(this.assets.rockFrames);
                        this.reefs[dstX].setFrame(3);
                        this.reefs[dstX].setPosition(this.reefXs[dstX], 0);
                    }

                    for (dstX = 0; dstX < this.pillars.length; ++dstX) {
                        this.pillars[dstX] = new Sprite(this.assets.rockImage(), 84, 175);
                        this.pillars[dstX].setFrameSequence(this.assets.rockFrames);
                        this.pillars[dstX].setFrame(0);
                        this.pillars[dstX].setPosition(this.pillarXs[dstX], this.topRowY);
                    }

                    // Platforms and boxes reuse boxXs, so these two loops pair one platform with
                    // one box at each x.
                    for (dstX = 0; dstX < this.platforms.length; ++dstX) {
                        this.platforms[dstX] = new Sprite(this.assets.platformImage(), 231, 35);
                        this.platforms[dstX].setPosition(this.boxXs[dstX], this.floorY);
                    }

                    for (dstX = 0; dstX < this.boxes.length; ++dstX) {
                        this.boxes[dstX] = new Sprite(this.assets.boxImage(), 140, 53);
                        this.boxes[dstX].setPosition(this.boxXs[dstX], this.midRowY);
                    }

                    int col;
                    for (dstX = 0; dstX < this.urchins.length; ++dstX) {
                        this.urchins[dstX] = new Sprite(this.assets.urchinImage(), 40, 40);
                        this.urchins[dstX].setFrameSequence(this.assets.urchinFrames);
                        // Each urchin keeps the fixed frame from urchinFrames; update does not
                        // animate urchins.
                        this.urchins[dstX].setFrame(this.urchinFrames[dstX]);
                        this.urchins[dstX].setPosition(this.urchinXs[dstX], this.urchinYs[dstX]);
                    }

                    // Bubbles start hidden; buildLayers and update reveal them through
                    // respawnInColumn.
                    for (dstX = 0; dstX < 6; ++dstX) {
                        for (col = 0; col < 10; ++col) {
                            this.bubbles[dstX][col] = new Sprite(this.assets.bubbleImage(), 7, 7);
                            this.bubbles[dstX][col].setVisible(false);
                        }
                    }

                    for (dstX = 0; dstX < this.bubbleTrail.length; ++dstX) {
                        this.bubbleTrail[dstX] = new Sprite(this.assets.bubbleTrailImage(), 20, 20);
                        this.bubbleTrail[dstX].setFrameSequence(this.assets.bubbleTrailFrames);
                        // The two trail sprites start two frames apart, so they animate out of
                        // step.
                        this.bubbleTrail[dstX].setFrame(dstX * 2);
                        this.bubbleTrail[dstX].setVisible(false);
                    }

                    for (dstX = 0; dstX < this.coins.length; ++dstX) {
                        this.coins[dstX] = new Sprite(this.assets.coinImage(), 12, 12);
                        this.coins[dstX].setFrameSequence(this.assets.coinFrames);
                        this.coins[dstX].setPosition(this.coinXs[dstX], this.coinYs[dstX]);
                    }

                    for (dstX = 0; dstX < this.torpedoes.length; ++dstX) {
                        this.torpedoes[dstX] = new Sprite(this.assets.torpedoImage(), 30, 45);
                        this.torpedoes[dstX].setFrameSequence(this.assets.torpedoFrames);
                        this.torpedoes[dstX].setVisible(false);
                    }

                    for (dstX = 0; dstX < this.chests.length; ++dstX) {
                        this.chests[dstX] = new Sprite(this.assets.chestImage(), 17, 25);
                        this.chests[dstX].setVisible(true);
                        this.chests[dstX].setPosition(this.chestXs[dstX], this.chestYs[dstX]);
                    }

                    for (dstX = 0; dstX < this.chestGlows.length; ++dstX) {
                        this.chestGlows[dstX] = new Sprite(this.assets.chestGlowImage(), 11, 11);
                        this.chestGlows[dstX].setVisible(true);
                        // The (3, 7) offset puts the 11x11 glow inside the 17x25 chest.
                        this.chestGlows[dstX].setPosition(this.chestXs[dstX] + 3, this.chestYs[dstX] + 7);
                    }

                    // Sprite hiển thị tiền
                    this.coinIcon = new Sprite(this.assets.coinImage(), 12, 12);
                    // coinIcon and oxygenIcon live in frontLayers, which is painted without
                    // scrolling, so these are screen coordinates.
                    this.coinIcon.setPosition(this.screenWidth - 20 - this.coinIcon.getWidth(), 5);

                    // Sprite báo hiệu lối ra
                    this.exitSign = this.assets.createExitSign();
                    // Placed flush with the level's right end; update treats passing its x as
                    // reaching the wreck.
                    this.exitSign.setPosition(this.levelLength - this.exitSign.getWidth(), 0);

                    // HUD bên trái
                    this.hudLeft = this.assets.createHud();
                    this.hudLeft.setPosition(5, 0);

                    // Icon dưỡng khí
                    this.oxygenIcon = new Sprite(this.assets.oxygenIconImage(), 16, 16);
                    // Sequence entries 3 and 4 become frames 0 and 1 of the icon, so setFrame(0)
                    // shows sheet frame 3.
                    int[] frames = new int[] { 3, 4 };
                    this.oxygenIcon.setFrameSequence(frames);
                    this.oxygenIcon.setFrame(0);
                    this.oxygenIcon.setPosition(5, this.hudLeft.getY() + this.hudLeft.getHeight());

                    // Sprite mìn rớt
                    this.fallingMine = this.assets.createFallingMine();
                    this.fallingMine.setVisible(false);

                    // Banner kết thúc
                    this.endBanner = this.assets.createEndBanner();
                    this.endBanner.setVisible(false);
                } catch (Exception e) {
                }
            }

            // Runs even when started is true and appends the same sprites again;
            // LayerManager.append first removes a layer that is already present, so the layer
            // count does not grow.
            this.buildLayers();
        } catch (Exception e) {
        }
    }

    /**
     * Thêm các sprite vào LayerManager để vẽ scene.
     */
    public final void buildLayers() {
        // LayerManager paints index 0 on top, so the append order here is the draw order reversed.
        // The end banner covers everything, then come the bubble trail, the diver and the HUD, and
        // the exit sign lies beneath every other scene sprite. Reordering the appends changes what
        // overlaps what.
        try {
            this.sceneLayers.append(this.endBanner);
            // The banner waits just above the top edge until update shows it and drops it toward
            // the centre.
            this.endBanner.setPosition(this.screenWidth / 2 - this.endBanner.getWidth() / 2, -this.endBanner.getHeight());

            int m;
            for (m = 0; m < this.bubbleTrail.length; ++m) {
                this.sceneLayers.append(this.bubbleTrail[m]);
            }

            this.sceneLayers.append(this.diver);
            this.diver.setVisible(false);
            // The diver starts hidden at x 20, centred vertically.
            this.diver.setPosition(20, this.screenHeight / 2 - this.diver.getHeight() / 2);
            this.sceneLayers.append(this.hudLeft);

            int i;
            // Each bubble gets speed 3 and one 1-in-40 chance to appear now; the rest appear later
            // through update.
            for (m = 0; m < 6; ++m) {
                for (i = 0; i < 10; ++i) {
                    this.sceneLayers.append(this.bubbles[m][i]);
                    this.respawnInColumn(this.bubbleColumnX[m], this.bubbles[m][i]);
                    this.bubbleSpeeds[m][i] = 3;
                }
            }

            for (m = 0; m < this.urchins.length; ++m) {
                this.sceneLayers.append(this.urchins[m]);
                this.urchins[m].setVisible(true);
            }

            for (m = 0; m < this.blocks.length; ++m) {
                this.sceneLayers.append(this.blocks[m]);
                this.blocks[m].setVisible(true);
            }

            for (m = 0; m < this.rocks.length; ++m) {
                this.sceneLayers.append(this.rocks[m]);
                this.rocks[m].setVisible(true);
            }

            for (m = 0; m < this.reefs.length; ++m) {
                this.sceneLayers.append(this.reefs[m]);
                this.reefs[m].setVisible(true);
            }

            for (m = 0; m < this.pillars.length; ++m) {
                this.sceneLayers.append(this.pillars[m]);
                this.pillars[m].setVisible(true);
            }

            for (m = 0; m < this.platforms.length; ++m) {
                this.sceneLayers.append(this.platforms[m]);
                this.platforms[m].setVisible(true);
            }

            for (m = 0; m < this.boxes.length; ++m) {
                this.sceneLayers.append(this.boxes[m]);
                this.boxes[m].setVisible(true);
            }

            this.sceneLayers.append(this.fallingMine);

            for (m = 0; m < this.coins.length; ++m) {
                this.sceneLayers.append(this.coins[m]);
            }

            for (m = 0; m < this.chestGlows.length; ++m) {
                this.sceneLayers.append(this.chestGlows[m]);
            }

            for (m = 0; m < this.chests.length; ++m) {
                this.sceneLayers.append(this.chests[m]);
            }

            for (m = 0; m < this.torpedoes.length; ++m) {
                this.sceneLayers.append(this.torpedoes[m]);
            }

            for (m = 0; m < this.stingers.length; ++m) {
                this.sceneLayers.append(this.stingers[m]);
            }

            for (m = 0; m < this.mines.length; ++m) {
                this.sceneLayers.append(this.mines[m]);
            }

            for (m = 0; m < this.fishes.length; ++m) {
                this.sceneLayers.append(this.fishes[m]);
            }

            this.sceneLayers.append(this.exitSign);

            // Các cột bong bóng đặt tại vị trí các nhím biển có frame 2
            i = 0;

            // Worked example: urchins with frame 2 are at indices 2, 3, 5, 7, 11, 15, 18, 20 to 24
            // and 26, thirteen in all. The first five give columns at x 221, 454, 715, 1047 and
            // 1277. After that i stays at 5, so each later match overwrites the last slot, and
            // column 5 ends at x 3941.
            for (m = 0; m < this.urchinFrames.length; ++m) {
                if (this.urchinFrames[m] == 2) {
                    this.bubbleColumnX[i] = this.urchinXs[m];
                    if (i < this.bubbleColumnX.length - 1) {
                        ++i;
                    }
                }
            }

            // backLayers holds only the tile map and is painted with a fixed 0,0 view window.
            this.backLayers.append(this.tileMap);
            this.tileMap.setVisible(true);

            // Xây dựng các điều khiển
            this.frontLayers.append(this.oxygenIcon);
            // Only rightButton starts visible; drawDialog uses button visibility to decide where
            // dialog text goes.
            this.frontLayers.append(this.coinIcon);
            this.frontLayers.append(this.rightButton);
            this.frontLayers.append(this.actionButtonA);
            this.frontLayers.append(this.leftButton);
            this.frontLayers.append(this.jumpButton);
            this.frontLayers.append(this.fireButton);
            this.rightButton.setVisible(true);
            this.actionButtonA.setVisible(false);
            this.leftButton.setVisible(false);
            this.jumpButton.setVisible(false);
            this.fireButton.setVisible(false);
            this.actionButtonA.setPosition(this.screenWidth - this.actionButtonA.getWidth() - 10,
                    this.screenHeight - this.actionButtonA.getHeight() - 5);
            // leftButton and rightButton share the bottom-left spot, and fireButton sits just to
            // their right.
            this.leftButton.setPosition(10, this.screenHeight - this.leftButton.getHeight() - 5);
            this.rightButton.setPosition(10, this.screenHeight - this.rightButton.getHeight() - 5);
            this.jumpButton.setPosition(this.screenWidth - this.jumpButton.getWidth() - 10,
                    this.screenHeight - this.jumpButton.getHeight() - 5);
            this.fireButton.setPosition(this.rightButton.getX() + this.rightButton.getWidth(),
                    this.screenHeight - this.fireButton.getHeight() - 5);
        } catch (Exception e) {
        }

    }

    /**
     * Cập nhật trạng thái game mỗi frame (logic game chính).
     */
    public final void update() {
        // Runs once per frame in fixed stages: end-banner timer and bounce, collisions and falling
        // hazards, hurt-animation respawn, trigger checks, surfacing, camera scroll and HUD
        // placement, then pickups, bubbles and enemies. Most stages are gated by showingWarning,
        // surfacing, outOfLives, outOfOxygen, the banner and the canvas menu, so the world freezes
        // while a dialog or prompt is up.
        int i;
        if (this.endBanner.isVisible()) {
            // endTimer accumulates GameScreen.FRAME_DELAY on each frame the banner shows; the
            // banner is hidden and the timer zeroed before gameOver is called.
            this.endTimer += GameScreen.FRAME_DELAY;
            if (this.endTimer >= 2500) {
                this.endBanner.setVisible(false);
                this.endTimer = 0;
                // gameOver ends the loop; the rest of this update would read game.myCanvas, now
                // null, so it stops here.
                this.game.myCanvas.gameOver();
                this.game.myCanvas = null;
                return;
            }
        }

        if (this.endBanner.isVisible()) {
            // Banner bounce: phase 0 drops the banner with growing speed, snaps it to the vertical
            // centre and, the first time, switches to phase 1. Phase 1 lifts it 4 pixels per frame
            // until it sits one banner height above centre, then it falls again. While bobStep
            // stays 1, the second landing stays put.
            if (this.phase == 0) {
                if (this.endBanner.getY() < this.screenHeight / 2 - this.endBanner.getHeight() / 2) {
                    // Speed grows by 3 and is then doubled by gravity 2: moves of 6, 12, 18 and 24
                    // cover 60 pixels in four frames.
                    this.verticalVelocity += 3;
                    this.endBanner.move(0, this.verticalVelocity * this.gravity);
                } else {
                    this.endBanner.setPosition(this.endBanner.getX(), this.screenHeight / 2 - this.endBanner.getHeight() / 2);
                    if (this.bobStep == 0) {
                        this.phase = 1;
                        this.bobStep = 1;
                    }
                }
            } else if (this.endBanner.getY() > this.screenHeight / 2 - 2 * this.endBanner.getHeight()) {
                this.endBanner.move(0, -4);
            } else {
                this.endBanner.setPosition(this.endBanner.getX(), this.screenHeight / 2 - 2 * this.endBanner.getHeight());
                this.phase = 0;
                this.verticalVelocity = 0;
            }
        }

        // Right after a respawn the diver blinks and ignores all hazards. The visibility toggle
        // also pauses the animation and trigger checks below, since they require a visible diver.
        if (this.justRespawned) {
            this.diver.setVisible(!this.diver.isVisible());
        } else if (!this.showingWarning && !this.surfacing && !this.outOfLives && !this.outOfOxygen) {
            try {
                // Fixed-obstacle pass. Blocks hurt only while the diver's x is left of the block's
                // x, and rocks and pillars only while his right edge is left of their midline, so
                // brushing their right side does no harm. Reefs hurt on any pixel contact.
                if (this.diverMode != 4) {
                    for (i = 0; i < this.blocks.length; ++i) {
                        if (this.diver.getX() < this.blocks[i].getX()
                                && this.blocks[i].collidesWith(this.diver, true)) {
                            this.takeDamage();
                        }
                    }

                    for (i = 0; i < this.reefs.length; ++i) {
                        if (this.reefs[i].collidesWith(this.diver, true)) {
                            this.takeDamage();
                        }
                    }

                    for (i = 0; i < this.rocks.length; ++i) {
                        if (this.diver.getX() + this.diver.getWidth() < this.rocks[i].getX() + this.rocks[i].getWidth() / 2
                                && this.rocks[i].collidesWith(this.diver, true)) {
                            this.takeDamage();
                        }
                    }

                    for (i = 0; i < this.pillars.length; ++i) {
                        if (this.diver.getX() + this.diver.getWidth() < this.pillars[i].getX() + this.pillars[i].getWidth() / 2
                                && this.pillars[i].collidesWith(this.diver, true)) {
                            this.takeDamage();
                        }
                    }
                }

                // The reef group drops 10 pixels a frame, or 5 when slowed, while its y is below
                // floorY 273. From y 0 it stops at 280, or at 275 when slowed. It keeps hurting on
                // contact after landing and does not check invincible.
                if (this.reefGroupFalling && !this.outOfLives && !this.outOfOxygen) {
                    for (i = 0; i < this.reefGroupIndices.length; ++i) {
                        if (this.reefs[this.reefGroupIndices[i]].getY() < this.floorY) {
                            if (!this.slowed) {
                                this.reefs[this.reefGroupIndices[i]].move(0, 10);
                            } else {
                                this.reefs[this.reefGroupIndices[i]].move(0, 5);
                            }
                        }

                        if (this.reefs[this.reefGroupIndices[i]].collidesWith(this.diver, true)) {
                            this.takeDamage();
                        }
                    }
                }

                if (this.reefGroupShaking && !this.outOfLives && !this.outOfOxygen) {
                    for (i = 0; i < this.reefGroupIndices.length; ++i) {
                        this.reefs[this.reefGroupIndices[i]].move(this.reefGroupShakeDirs[i], 0);
                        this.reefGroupShakeDirs[i] = -this.reefGroupShakeDirs[i];
                    }
                }

                // Individual reefs and rocks follow the same shake-and-drop steps as the group,
                // but falling ones spare an invincible diver.
                if (!this.outOfLives && !this.outOfOxygen) {
                    for (i = 0; i < this.reefFalling.length; ++i) {
                        if (this.reefShaking[i]) {
                            this.reefs[this.fallingReefIndices[i]].move(this.reefShakeDirs[i], 0);
                            this.reefShakeDirs[i] = -this.reefShakeDirs[i];
                        }

                        if (this.reefFalling[i]) {
                            if (this.reefs[this.fallingReefIndices[i]].getY() < this.floorY) {
                                if (!this.slowed) {
                                    this.reefs[this.fallingReefIndices[i]].move(0, 10);
                                } else {
                                    this.reefs[this.fallingReefIndices[i]].move(0, 5);
                                }
                            }

                            if (this.reefs[this.fallingReefIndices[i]].collidesWith(this.diver, true) && !this.invincible) {
                                this.takeDamage();
                            }
                        }
                    }
                }

                if (!this.outOfLives && !this.outOfOxygen) {
                    for (i = 0; i < this.rockFalling.length; ++i) {
                        if (this.rockShaking[i]) {
                            this.rocks[this.fallingRockIndices[i]].move(this.rockShakeDirs[i], 0);
                            this.rockShakeDirs[i] = -this.rockShakeDirs[i];
                        }

                        if (this.rockFalling[i]) {
                            if (this.rocks[this.fallingRockIndices[i]].getY() < this.floorY) {
                                if (!this.slowed) {
                                    this.rocks[this.fallingRockIndices[i]].move(0, 10);
                                } else {
                                    this.rocks[this.fallingRockIndices[i]].move(0, 5);
                                }
                            }

                            if (this.rocks[this.fallingRockIndices[i]].collidesWith(this.diver, true) && !this.invincible) {
                                this.takeDamage();
                            }
                        }
                    }
                }

                if (!this.outOfLives && !this.outOfOxygen) {
                    for (i = 0; i < this.blockFalling.length; ++i) {
                        if (this.blockFalling[i]) {
                            // Blocks stop one block height above the floor, using blocks[0] as the
                            // height for every block.
                            if (this.blocks[this.fallingBlockIndices[i]].getY() < this.floorY - this.blocks[0].getHeight()) {
                                // From y 0 in steps of 10, a block stops at 100, the first step at
                                // or past 273 - 175 = 98. With steps of 5 it also stops at 100.
                                if (!this.slowed) {
                                    this.blocks[this.fallingBlockIndices[i]].move(0, 10);
                                } else {
                                    this.blocks[this.fallingBlockIndices[i]].move(0, 5);
                                }
                            }

                            if (this.diverMode != 4) {
                                // From above, a block hurts even when invincible. From the side, it
                                // hurts only if the diver is to its left and not invincible.
                                if (this.diver.getY() + this.diver.getHeight() - 5 < this.blocks[this.fallingBlockIndices[i]].getY()) {
                                    if (this.blocks[this.fallingBlockIndices[i]].collidesWith(this.diver, true)) {
                                        this.takeDamage();
                                    }
                                } else if (this.diver.getX() < this.blocks[this.fallingBlockIndices[i]].getX()
                                        && this.blocks[this.fallingBlockIndices[i]].collidesWith(this.diver, true)
                                        && !this.invincible) {
                                    this.takeDamage();
                                }
                            }
                        }
                    }
                }

                // The falling mine is hidden on contact, so it hurts only once.
                if (this.diver.collidesWith(this.fallingMine, true) && !this.invincible) {
                    this.takeDamage();
                    this.fallingMine.setVisible(false);
                }

                // Example: a hit at oxygen 15 drops it to 5, below 10, so the prompt opens on this
                // same frame.
                if (this.oxygen < 10 && !this.lowOxygenWarned) {
                    this.lowOxygenWarned = true;
                    this.outOfOxygen = true;
                }

                // Running dry costs a life and refills oxygen to 20. For example, lives 1 becomes
                // 0 and raises the out-of-lives prompt, while lives 0 becomes -1 and shows the end
                // banner, whose timer then ends the game.
                if (this.oxygen <= 0) {
                    this.takeDamage();
                    this.oxygen = 20;
                    if (this.game.lives >= 0) {
                        --this.game.lives;
                        if (this.game.lives == 0) {
                            this.outOfLives = true;
                        }

                        if (this.game.lives < 0) {
                            this.endBanner.setVisible(true);
                        }
                    }
                }

                // Moving enemies are checked even while hidden, but collidesWith reports no
                // collision with an invisible sprite, so only shown enemies hurt.
                for (i = 0; i < this.torpedoes.length; ++i) {
                    if (this.diver.collidesWith(this.torpedoes[i], true) && !this.invincible) {
                        this.takeDamage();
                    }
                }

                for (i = 0; i < this.fishes.length; ++i) {
                    if (this.diver.collidesWith(this.fishes[i], true) && !this.invincible) {
                        this.takeDamage();
                    }
                }

                for (i = 0; i < this.stingers.length; ++i) {
                    if (this.diver.collidesWith(this.stingers[i], true) && !this.invincible) {
                        this.takeDamage();
                    }
                }

                for (i = 0; i < this.mines.length; ++i) {
                    if (this.diver.collidesWith(this.mines[i], true) && !this.invincible) {
                        this.takeDamage();
                    }
                }

                // Hết hoạt ảnh bị thương: hồi sinh ở đầu vùng hiện tại
                if (this.diverMode == 5 && !this.outOfLives && !this.outOfOxygen) {
                    // The hurt animation advances here. When it reaches its last frame, the diver
                    // returns to the checkpoint of the zone he is in and the level's hazards are
                    // reset.
                    this.diver.nextFrame();
                    if (this.diver.getFrame() == this.diver.getFrameSequenceLength() - 1) {
                        // Searching from the last zone finds the rightmost start at or before the
                        // diver. Example: x 1600 skips 3027 and 2416 and matches 1490, so he
                        // reappears at (1500, 80) with scrollX 1490.
                        for (i = this.zoneStartX.length - 1; i >= 0; --i) {
                            if (this.diver.getX() >= this.zoneStartX[i]) {
                                this.currentZone = i;
                                break;
                            }
                        }

                        this.diver.setPosition(this.zoneStartX[this.currentZone] + 10,
                                this.zoneDepths[this.currentZone]);
                        this.scrollX = this.zoneStartX[this.currentZone];
                        this.viewY = this.zoneDepths[this.currentZone];
                        this.justRespawned = true;
                        this.diverMode = 0;
                        this.reefGroupFalling = false;

                        for (i = 0; i < this.blockFalling.length; ++i) {
                            this.blockFalling[i] = false;
                        }

                        for (i = 0; i < this.rockFalling.length; ++i) {
                            this.rockFalling[i] = false;
                        }

                        for (i = 0; i < this.reefFalling.length; ++i) {
                            this.reefFalling[i] = false;
                        }

                        // The hurt sheet is 48x44, so the 51x35 swim sheet and its frames must be
                        // restored before normal play.
                        this.diver.setImage(this.assets.diverImage(), 51, 35);
                        this.diver.setFrameSequence(this.assets.diverSwimFrames);

                        // Every block, rock and reef returns to its table x and y 0, including
                        // those in zones behind the diver, so hazards that have already fallen can
                        // fall again.
                        for (i = 0; i < this.blocks.length; ++i) {
                            this.blocks[i].setPosition(this.blockXs[i], 0);
                        }

                        for (i = 0; i < this.rocks.length; ++i) {
                            this.rocks[i].setPosition(this.rockXs[i], 0);
                        }

                        for (i = 0; i < this.reefs.length; ++i) {
                            this.reefs[i].setPosition(this.reefXs[i], 0);
                        }

                        // Fish, stingers and mines are cleared, while torpedoes and the falling
                        // mine are left as they are; every chest and glow is shown again.
                        for (i = 0; i < this.fishes.length; ++i) {
                            this.fishes[i].setVisible(false);
                        }

                        for (i = 0; i < this.stingers.length; ++i) {
                            this.stingers[i].setVisible(false);
                        }

                        for (i = 0; i < this.mines.length; ++i) {
                            this.mines[i].setVisible(false);
                        }

                        for (i = 0; i < this.chests.length; ++i) {
                            this.chests[i].setVisible(true);
                            this.chestGlows[i].setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Trigger logic needs a visible diver in normal play, so during the respawn blink it runs
        // on every other frame.
        if (this.diver.isVisible() && !this.showingWarning && !this.endBanner.isVisible() && !this.outOfLives
                && !this.outOfOxygen) {
            this.diver.nextFrame();
            // Passing the exit sign opens the warning dialog, unless the diver is already
            // surfacing, and shows leftButton.
            if (this.diver.getX() > this.exitSign.getX()) {
                if (!this.surfacing) {
                    this.showingWarning = true;
                }

                this.leftButton.setVisible(true);
            }

            if (this.diver.isVisible()) {
                for (i = 0; i < this.bubbleTrail.length; ++i) {
                    this.bubbleTrail[i].nextFrame();
                }

                // The trail rises 4 pixels per frame above the diver's right edge through one
                // cycle of its frame sequence. At the last frame both sprites are hidden and moved
                // back to their start, and hasShot keeps them off from then on.
                if (this.bubbleTrail[0].getFrame() == this.bubbleTrail[0].getFrameSequenceLength() - 1) {
                    this.hasShot = true;
                    this.bubbleTrail[0].setVisible(false);
                    this.bubbleTrail[1].setVisible(false);
                    this.hoverOffset = 0;
                    this.bubbleTrail[0].setPosition(this.diver.getX() + this.diver.getWidth() - this.bubbleTrail[0].getWidth() / 2, this.diver.getY() - this.bubbleTrail[0].getHeight() + 15);
                    this.bubbleTrail[1].setPosition(this.diver.getX() + this.diver.getWidth() - this.bubbleTrail[0].getWidth() / 2, this.diver.getY() - 2 * this.bubbleTrail[1].getHeight() + 15);
                } else if (!this.hasShot) {
                    this.bubbleTrail[0].setVisible(true);
                    this.bubbleTrail[1].setVisible(true);
                    this.bubbleTrail[0].setPosition(this.diver.getX() + this.diver.getWidth() - this.bubbleTrail[0].getWidth() / 2, this.diver.getY() - this.bubbleTrail[0].getHeight() + 15 - this.hoverOffset);
                    this.bubbleTrail[1].setPosition(this.diver.getX() + this.diver.getWidth() - this.bubbleTrail[0].getWidth() / 2, this.diver.getY() - 2 * this.bubbleTrail[1].getHeight() + 15 - this.hoverOffset);
                    this.hoverOffset += 4;
                }

                // A hazard starts shaking when its x lies between the diver's centre and
                // one half-width beyond his right edge. After the timer reaches 700 it is
                // triggered and drops. Passing its x directly triggers the reef group at once.
                if (this.diver.getX() + 3 * this.diver.getWidth() / 2 >= this.reefXs[this.reefGroupIndices[0]] && this.diver.getX() + this.diver.getWidth() / 2 <= this.reefXs[this.reefGroupIndices[0]]) {
                    this.reefGroupShaking = true;
                }

                // Once the diver's centre reaches reef 4 at x 988, the group drops at once,
                // whether or not it shook first.
                if (this.diver.getX() + this.diver.getWidth() / 2 >= this.reefXs[this.reefGroupIndices[0]]) {
                    this.reefGroupFalling = true;
                    this.reefGroupShaking = false;
                }

                if (this.reefGroupShaking && this.reefGroupShakeTimer >= 700) {
                    this.reefGroupFalling = true;
                    this.reefGroupShaking = false;
                    this.reefGroupShakeTimer = 0;
                }

                // Rocks and reefs shake while their x lies in the trigger window. Example: rock 5
                // at x 1628 and a 51-wide diver give 76 and 25 as the halves, so it shakes while
                // his x is between 1552 and 1603.
                for (i = 0; i < this.fallingRockIndices.length; ++i) {
                    if (this.rockShaking[i] && this.rockShakeTimers[i] >= 700) {
                        this.rockFalling[i] = true;
                        this.rockShaking[i] = false;
                        this.rockShakeTimers[i] = 0;
                    }

                    if (this.diver.getX() + 3 * this.diver.getWidth() / 2 >= this.rockXs[this.fallingRockIndices[i]]
                            && this.diver.getX() + this.diver.getWidth() / 2 <= this.rockXs[this.fallingRockIndices[i]]) {
                        this.rockShaking[i] = true;
                    }
                }

                for (i = 0; i < this.fallingReefIndices.length; ++i) {
                    if (this.reefShaking[i] && this.reefShakeTimers[i] >= 700) {
                        this.reefFalling[i] = true;
                        this.reefShaking[i] = false;
                        this.reefShakeTimers[i] = 0;
                    }

                    if (this.diver.getX() + 3 * this.diver.getWidth() / 2 >= this.reefXs[this.fallingReefIndices[i]]
                            && this.diver.getX() + this.diver.getWidth() / 2 <= this.reefXs[this.fallingReefIndices[i]]) {
                        this.reefShaking[i] = true;
                    }
                }

                for (i = 0; i < this.fallingBlockIndices.length; ++i) {
                    // Blocks trigger when they are 40 pixels or less ahead of the diver's right
                    // edge, with no delay.
                    if (this.diver.getX() + this.diver.getWidth() + 40 >= this.blockXs[this.fallingBlockIndices[i]]) {
                        // Example: with a 51-wide diver, block 3 at x 1375 starts falling once his
                        // x reaches 1375 - 51 - 40 = 1284.
                        this.blockFalling[i] = true;
                        this.blockNear[i] = false;
                    }

                    if (this.diver.getX() + 2 * this.diver.getWidth() + 40 >= this.blockXs[this.fallingBlockIndices[i]]
                            && this.diver.getX() + this.diver.getWidth() + 40 <= this.blockXs[this.fallingBlockIndices[i]]) {
                        this.blockNear[i] = true;
                    }
                }
            }
        }

        // Surfacing overrides input: the diver switches to the rising frames and climbs 5 and
        // drifts 2 per frame until his bottom edge passes y 0. Then surfaced is set, and the music
        // is stopped and released.
        if (this.surfacing) {
            try {
                if (this.diverMode != 1) {
                    this.diverMode = 1;
                    this.diver.setFrameSequence(this.assets.diverUpFrames);
                }

                if (this.diver.getY() + this.diver.getHeight() > 0) {
                    this.diver.move(0, -5);
                } else {
                    this.surfaced = true;
                    this.surfacing = false;
                    try {
                        this.music.stop();
                        this.music.close();
                    } catch (Exception e) {
                    }
                }

                this.leftButton.setVisible(false);
                this.diver.move(2, 0);
                this.diver.nextFrame();
            } catch (Exception e) {
            }
        }

        // The camera advances 2 pixels per frame, matching the 2-pixel drift movePlayer gives when
        // no horizontal key is held, so an idle diver keeps his place on screen.
        if (!this.showingIntro && !this.showingWarning && !this.endBanner.isVisible() && !this.outOfLives
                && !this.outOfOxygen && !this.game.myCanvas.menuOpen) {
            this.scrollX += 2;
        }

        this.hudLeft.setPosition(5 + this.scrollX, 0);
        this.endBanner.setPosition(this.scrollX + this.screenWidth / 2 - this.endBanner.getWidth() / 2, this.endBanner.getY());
        this.oxygenIcon.setPosition(5, this.hudLeft.getY() + this.hudLeft.getHeight());
        this.coinIcon.setPosition(this.screenWidth - 20 - this.coinIcon.getWidth(), 5);

        int col;
        int slots;
        if (!this.showingIntro && !this.showingWarning && !this.endBanner.isVisible() && !this.outOfLives
                && !this.outOfOxygen && !this.game.myCanvas.menuOpen) {
            // Hidden coins stay in the loop but cannot collide, because collidesWith needs both
            // sprites visible, so each coin is counted once.
            for (i = 0; i < this.coins.length; ++i) {
                this.coins[i].nextFrame();
                if (this.coins[i].collidesWith(this.diver, true)) {
                    this.coins[i].setVisible(false);
                    ++this.coinCount;
                    // Mỗi 30 đồng xu được thêm một mạng
                    if (this.coinCount % 30 == 0) {
                        ++this.game.lives;
                    }
                }
            }

            // A chest adds 15 oxygen up to 30; for example, 22 becomes 30.
            for (i = 0; i < this.chests.length; ++i) {
                this.chestGlows[i].nextFrame();
                if (this.chests[i].collidesWith(this.diver, true)) {
                    this.chests[i].setVisible(false);
                    this.chestGlows[i].setVisible(false);
                    this.oxygen += 15;
                    if (this.oxygen >= 30) {
                        this.oxygen = 30;
                    }
                }
            }

            // Each hidden bubble gets a 1-in-40 chance per frame to reappear at its column base.
            for (i = 0; i < 6; ++i) {
                for (col = 0; col < 10; ++col) {
                    if (!this.bubbles[i][col].isVisible()) {
                        this.respawnInColumn(this.bubbleColumnX[i], this.bubbles[i][col]);
                    }
                }
            }

            // Bubbles rise 5 pixels a frame and hide once their y reaches -10. Odd-indexed bubbles
            // step by +speed and even ones by -speed, so they start drifting in opposite
            // directions. The sign flips whenever a bubble leaves the band from x-5 to x+35 around
            // its column.
            for (i = 0; i < 6; ++i) {
                for (col = 0; col < 10; ++col) {
                    if (this.bubbles[i][col].getY() > -10) {
                        this.bubbles[i][col].move(0, -5);
                    } else {
                        this.bubbles[i][col].setVisible(false);
                    }

                    if (col % 2 == 1) {
                        this.bubbles[i][col].move(this.bubbleSpeeds[i][col], 0); 
                        if (this.bubbles[i][col].getX() > this.bubbleColumnX[i] + 30 + 5) { 
                            this.bubbleSpeeds[i][col] = -this.bubbleSpeeds[i][col];
                        }

                        if (this.bubbles[i][col].getX() < this.bubbleColumnX[i] - 5) {
                            this.bubbleSpeeds[i][col] = -this.bubbleSpeeds[i][col];
                        }
                    } else {
                        this.bubbles[i][col].move(-this.bubbleSpeeds[i][col], 0);
                        if (this.bubbles[i][col].getX() > this.bubbleColumnX[i] + 30 + 5) {
                            this.bubbleSpeeds[i][col] = -this.bubbleSpeeds[i][col];
                        }

                        if (this.bubbles[i][col].getX() < this.bubbleColumnX[i] - 5) {
                            this.bubbleSpeeds[i][col] = -this.bubbleSpeeds[i][col];
                        }
                    }
                }
            }

            // Fish, stingers and mines respawn through respawnInOcean with chances of 1 in 200,
            // 300 and 200 per frame. They swim left at 2, 4 and 3 pixels, or 1, 2 and 1 when
            // slowed, and hide once fully left of scrollX.
            for (i = 0; i < this.fishes.length; ++i) {
                if (!this.fishes[i].isVisible()) {
                    this.respawnInOcean(this.fishes[i], 200);
                }
            }

            for (i = 0; i < this.fishes.length; ++i) {
                if (this.fishes[i].isVisible()) {
                    this.fishes[i].nextFrame();
                    if (this.fishes[i].getX() + this.fishes[i].getWidth() < this.scrollX) {
                        this.fishes[i].setVisible(false);
                    } else if (!this.slowed) {
                        this.fishes[i].move(-2, 0); 
                    } else {
                        this.fishes[i].move(-1, 0);
                    }
                }
            }

            for (i = 0; i < this.torpedoes.length; ++i) {
                if (!this.torpedoes[i].isVisible()) {
                    // Torpedoes start ahead of the diver, in steps of two widths up to the level's
                    // end, and rise from the bottom edge. slots must be at least 1 for nextInt, also
                    // when the diver is within two widths of the end.
                    slots = Math.max(1, (this.levelLength - this.diver.getX()) / (2 * this.torpedoes[i].getWidth()));
                    // Example: with the diver at x 1000 and 30-wide torpedoes, slots is (4000 -
                    // 1000) / 60 = 50, so a torpedo appears at the bottom of the screen at an x
                    // from 1060 to 4000 in steps of 60.
                    if (this.random.nextInt(40) == 1) {
                        int offset = this.random.nextInt(slots) + 1;
                        this.torpedoes[i].setPosition(this.diver.getX() + (offset << 1) * this.torpedoes[i].getWidth(), 
                                this.screenHeight);
                        this.torpedoes[i].setVisible(true);
                    }
                }
            }

            // Torpedoes rise 3 pixels a frame, or 1 when slowed, and hide once their bottom passes
            // y 0.
            for (i = 0; i < this.torpedoes.length; ++i) {
                if (this.torpedoes[i].isVisible()) {
                    this.torpedoes[i].nextFrame();
                    if (this.torpedoes[i].getY() + this.torpedoes[i].getHeight() < 0) {
                        this.torpedoes[i].setVisible(false);
                    } else if (!this.slowed) {
                        this.torpedoes[i].move(0, -3);
                    } else {
                        this.torpedoes[i].move(0, -1);
                    }
                }
            }

            for (i = 0; i < this.stingers.length; ++i) {
                if (!this.stingers[i].isVisible()) {
                    this.respawnInOcean(this.stingers[i], 300);
                } else {
                    this.stingers[i].nextFrame();
                    if (this.stingers[i].getX() + this.stingers[i].getWidth() < this.scrollX) { 
                        this.stingers[i].setVisible(false);
                    } else if (!this.slowed) {
                        this.stingers[i].move(-4, 0);
                    } else {
                        this.stingers[i].move(-2, 0);
                    }
                }
            }

            for (i = 0; i < this.mines.length; ++i) {
                if (!this.mines[i].isVisible()) {
                    this.respawnInOcean(this.mines[i], 200);
                } else {
                    this.mines[i].nextFrame();
                    if (this.mines[i].getX() + this.mines[i].getWidth() < this.scrollX) {
                        this.mines[i].setVisible(false);
                    } else if (!this.slowed) {
                        this.mines[i].move(-3, 0);
                    } else {
                        this.mines[i].move(-1, 0);
                    }
                }
            }

            // The falling mine gets a 1-in-100 chance per frame. It appears offset times its width
            // ahead of the diver, two of its heights above the top edge, on a random frame.
            if (!this.fallingMine.isVisible()) {
                slots = Math.max(1, (this.levelLength - this.diver.getX()) / (2 * this.fallingMine.getWidth()));
                if (this.random.nextInt(100) == 1) {
                    int offset = this.random.nextInt(slots) + 1;
                    this.fallingMine.setPosition(this.diver.getX() + offset * this.fallingMine.getWidth(), 
                            -2 * this.fallingMine.getHeight());
                    this.fallingMine.setVisible(true);
                    this.fallingMine.setFrame(this.random.nextInt(this.fallingMine.getFrameSequenceLength()));
                }
            }

            // It falls 5 pixels a frame, or 2 when slowed, and hides once its y reaches
            // screenHeight.
            if (this.fallingMine.isVisible()) {
                if (this.fallingMine.getY() < this.screenHeight) {
                    if (!this.slowed) {
                        this.fallingMine.move(0, 5);
                    } else {
                        this.fallingMine.move(0, 2);
                    }
                } else {
                    this.fallingMine.setVisible(false);
                }
            }
        }

    }

    /**
     * Xử lý di chuyển người chơi dựa trên keyStates.
     */

    public final void movePlayer(int keyStates) {
        // Applies one move per call, with right taking priority over left, left over up and up
        // over down. Input is ignored during prompts, the warning, surfacing and the hurt
        // animation. Up, down and no key also drift the diver 2 pixels right, matching the camera
        // scroll.
        if (!this.outOfLives && !this.outOfOxygen && this.diverMode != 5 && !this.showingWarning && !this.surfacing) {
            int edgeX;
            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                edgeX = this.diver.getX() + this.diver.getWidth();
                // Right moves 8 while the right edge plus 5 stays short of the screen's right
                // side, otherwise it pins the diver there. Example: screenWidth 240, scrollX 100
                // and width 51; at x 280 the edge 331 plus 5 is under 340, so he moves to 288,
                // while at x 286 he is pinned at 289.
                if (edgeX + 5 < this.screenWidth + this.scrollX) {
                    this.diver.move(8, 0);
                } else {
                    this.diver.setPosition(this.screenWidth + this.scrollX - this.diver.getWidth(), 
                            this.diver.getY());
                }
            } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                edgeX = this.diver.getX();
                // Left moves 5 and pins the diver at scrollX once he is within 5 of the screen's
                // left side.
                if (edgeX - 5 > this.scrollX) {
                    this.diver.move(-5, 0);
                } else {
                    this.diver.setPosition(this.scrollX, this.diver.getY());
                }
            } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                // Frame sequences are swapped only when the mode changes, because setFrameSequence
                // resets the frame and would otherwise restart the animation every frame.
                if (this.diverMode != 1) {
                    this.diverMode = 1;
                    this.diver.setFrameSequence(this.assets.diverUpFrames);
                }

                // Rising moves 5 only while y stays above 0, so keys cannot lift the diver past
                // the top edge.
                if (this.diver.getY() - 5 > 0) {
                    this.diver.move(0, -5);
                }

                this.diver.move(2, 0);
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (this.diverMode != 2) {
                    this.diverMode = 2;
                    this.diver.setFrameSequence(this.assets.diverDownFrames);
                }

                // Sinking moves 5 while his bottom is above floorY 273, so he can end up to 4
                // pixels below it.
                if (this.diver.getY() + this.diver.getHeight() < this.floorY) {
                    this.diver.move(0, 5);
                }

                this.diver.move(2, 0);
            } else {
                if (this.diverMode != 0) {
                    this.diverMode = 0;
                    this.diver.setFrameSequence(this.assets.diverSwimFrames);
                }

                this.diver.move(2, 0);
            }
        }

    }
    /**
     * Vẽ toàn bộ scene game.
     */

    public final void paint(Graphics g) {
        // Draws the back tile map, the scrolled scene sprites, a fixed band at y 300, the seabed
        // layers, the dialog box and its typed text, labels, the oxygen bar, life and coin counts,
        // the shop prompt, effect icons and finally the canvas menu and overlay. The drawing sits
        // in one try, so a failure drops the rest of that frame.
        try {
            // Starts the looping music whenever sound is on and the player is not running, then
            // rewinds it to the start; with music null the exception is caught and painting goes
            // on.
            if (this.game.soundEnabled && this.music.getState() != Player.STARTED) {
                this.music.start();
                this.music.setMediaTime(0L);
            }
        } catch (Exception e) {
        }

        try {
            g.setColor(255);  
            g.fillRect(0, 0, this.screenWidth, this.screenHeight); 
            this.backLayers.setViewWindow(0, 0, this.screenWidth, this.screenHeight); 
            this.backLayers.paint(g, 0, 0); 
            // Only sceneLayers and seabedLayers scroll by scrollX; back and front layers stay
            // fixed to the screen. The HUD and end banner sprites inside sceneLayers are therefore
            // re-placed at scrollX every update.
            this.sceneLayers.setViewWindow(this.scrollX, 0, this.screenWidth, this.screenHeight);
            this.sceneLayers.paint(g, 0, 0);
            // A 20-pixel band at y 300 is drawn in screen space between the scene and seabed
            // layers.
            g.setColor(10, 17, 82);
            g.fillRect(0, 300, this.screenWidth, 20); 
            this.seabedLayers.setViewWindow(this.scrollX, this.viewY, this.screenWidth, this.screenHeight);
            this.seabedLayers.paint(g, 0, 0);
            // A 60-pixel box at the bottom holds the intro and warning lines.
            if (this.showingIntro || this.showingWarning) {
                g.setColor(16777215);  
                g.fillRect(0, this.screenHeight - 60, this.screenWidth, 60); 
            }

            this.frontLayers.setViewWindow(0, 0, this.screenWidth, this.screenHeight); 
            this.frontLayers.paint(g, 0, 0); 
            if (this.showingIntro) { 
                this.drawDialog(g, this.introTexts[this.introIndex]); 
            } else if (this.showingWarning) { 
                this.drawDialog(g, this.warningTexts[this.warningIndex]); 
            }

            byte[] b; 
            // While a dialog is up, the label "x" is drawn at the bottom right. Otherwise "Menu"
            // is drawn there, 8 pixels per character from the right edge, unless the menu is open.
            String skipLabel = "x"; 
            b = new byte["x".length()]; 
            if (this.showingIntro) { 
                TextRenderer.encode(skipLabel, b); 
                TextRenderer.drawBytes(g, b, 0, skipLabel.length(), (byte)0, 10, this.screenWidth - 8, this.screenHeight - 15); 
            } else if (this.showingWarning) { 
                TextRenderer.encode(skipLabel, b); 
                TextRenderer.drawBytes(g, b, 0, skipLabel.length(), (byte)0, 10, this.screenWidth - 8, this.screenHeight - 15); 
            } else if (!this.game.myCanvas.menuOpen) { 
                String menuLabel = "Menu"; 
                b = new byte["Menu".length()]; 
                TextRenderer.encode(menuLabel, b); 
                TextRenderer.drawBytes(g, b, 0, menuLabel.length(), (byte)0, 1, this.screenWidth - 8 * menuLabel.length(), 
                        this.screenHeight - 15); 
            }

            // Bar colour follows oxygen: green above 20, yellow above 10, red otherwise. Oxygen 20
            // gives a yellow 60-pixel bar inside the 90-pixel outline.
            if (this.oxygen > 20) { 
                g.setColor(65280); 
            } else if (this.oxygen > 10) { 
                g.setColor(16776960);
            } else { 
                g.setColor(16711680); 
            }

            g.fillRoundRect(30, 10, 3 * this.oxygen, 5, 5, 5);
            g.setColor(65280); 
            g.drawRoundRect(30, 10, 90, 5, 5, 5); 

            String countText;
            // Lives and coins are shown as "x N" to the right of their icons.
            countText = (new StringBuffer()).append("x ").append(this.game.lives).toString();
            b = new byte[countText.length()]; 
            TextRenderer.encode(countText, b); 
            TextRenderer.drawBytes(g, b, 0, countText.length(), (byte)0, 10, this.oxygenIcon.getX() + this.oxygenIcon.getWidth(),
                    this.oxygenIcon.getY());

            countText = (new StringBuffer()).append("x ").append(this.coinCount).toString();
            b = new byte[countText.length()];
            TextRenderer.encode(countText, b);
            TextRenderer.drawBytes(g, b, 0, countText.length(), (byte)0, 2, this.coinIcon.getX() + this.coinIcon.getWidth(),
                    this.coinIcon.getY());

            if (this.outOfOxygen) {
                // Hiển thị hộp thoại hết dưỡng khí
                String text = "Dưỡng khí sắp hết !";
                // The oxygen prompt wins over the lives prompt if both flags are set. Both boxes
                // are 220 wide and centred, with a white strip for the choice.
                g.setColor(78, 163, 240);
                g.fillRoundRect(this.screenWidth / 2 - 110, this.screenHeight - 20 - 35 - this.screenHeight / 2, 220, 57, 7, 7);
                g.setColor(16777215);
                g.fillRect(this.screenWidth / 2 - 110, this.screenHeight - 25 - this.screenHeight / 2, 220, 20);
                g.setColor(0);
                g.drawRoundRect(this.screenWidth / 2 - 110, this.screenHeight - 20 - 35 - this.screenHeight / 2, 220, 57, 7, 7);
                TextRenderer.drawString(g, text, 1, this.screenWidth / 2, this.screenHeight - 20 - 35 - this.screenHeight / 2);
                TextRenderer.drawString(g, "Vào shop để mua bình dưỡng khí ?", 1, this.screenWidth / 2,
                        this.screenHeight - 20 - 20 - this.screenHeight / 2);
                // shopChoiceA selects the accept option (0) or the skip option (1). textTimer
                // makes the choice blink: up to 200 it shows tight brackets, from 201 to 400
                // padded ones, and the first paint past 400 draws the padded form and resets the
                // timer to 0.
                if (this.shopChoiceA == 0) {
                    if (this.textTimer <= 200) {
                        TextRenderer.drawString(g, "<< Chấp nhận >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                    } else if (this.textTimer <= 500) {
                        TextRenderer.drawString(g, "<<  Chấp nhận  >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                        if (this.textTimer > 400) {
                            this.textTimer = 0;
                        }
                    }
                } else if (this.shopChoiceA == 1) {
                    if (this.textTimer <= 200) {
                        TextRenderer.drawString(g, "<< Bỏ qua >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                    } else if (this.textTimer <= 500) {
                        TextRenderer.drawString(g, "<<  Bỏ qua  >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                        if (this.textTimer > 400) {
                            this.textTimer = 0;
                        }
                    }
                }
            } else if (this.outOfLives) { 
                // Hiển thị hộp thoại hết mạng
                String text = "Bạn sắp hết mạng !"; 
                g.setColor(78, 163, 240);
                g.fillRoundRect(this.screenWidth / 2 - 110, this.screenHeight - 20 - 35 - this.screenHeight / 2, 220, 
                        57, 7, 7); 
                g.setColor(16777215); 
                g.fillRect(this.screenWidth / 2 - 110, this.screenHeight - 25 - this.screenHeight / 2, 220, 
                        20); 
                g.setColor(0); 
                g.drawRoundRect(this.screenWidth / 2 - 110, this.screenHeight - 20 - 35 - this.screenHeight / 2, 220, 57, 7, 7);
                TextRenderer.drawString(g, text, 1, this.screenWidth / 2, this.screenHeight - 20 - 35 - this.screenHeight / 2);
                TextRenderer.drawString(g, "Vào shop để mua mạng ?", 1, this.screenWidth / 2, this.screenHeight - 20 - 20 - this.screenHeight / 2);
                // shopChoiceB drives the same blinking choice for the lives prompt.
                if (this.shopChoiceB == 0) { 
                    if (this.textTimer <= 200) { 
                        TextRenderer.drawString(g, "<< Chấp nhận >>", 0, this.screenWidth / 2, 
                                this.screenHeight - 22 - this.screenHeight / 2);
                    } else if (this.textTimer <= 500) { 
                        TextRenderer.drawString(g, "<<  Chấp nhận  >>", 0, this.screenWidth / 2, 
                                this.screenHeight - 22 - this.screenHeight / 2);
                        if (this.textTimer > 400) {
                            this.textTimer = 0; 
                        }
                    }
                } else if (this.shopChoiceB == 1) {
                    if (this.textTimer <= 200) {
                        TextRenderer.drawString(g, "<< Bỏ qua >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                    } else if (this.textTimer <= 500) {
                        TextRenderer.drawString(g, "<<  Bỏ qua  >>", 0, this.screenWidth / 2, this.screenHeight - 22 - this.screenHeight / 2);
                        if (this.textTimer > 400) {
                            this.textTimer = 0;
                        }
                    }
                }
            }

            // Help icons are painted in screen coordinates straight onto g after the layers,
            // marking active invincibility and slow-down.
            if (this.invincible) {
                this.helpIconA.paint(g);
            }

            if (this.slowed) {
                this.helpIconB.paint(g);
            }

            // Vẽ lớp phủ của canvas nếu có
            if (this.game.myCanvas != null) {
                // The canvas menu and overlay are drawn last so they cover the scene.
                this.game.myCanvas.paintMenu(g, this.game.myCanvas.menuState);
                this.game.myCanvas.paintOverlay(g);
            }
        } catch (Exception e) { 
        }

    }

    /**
     * Types out text two characters per paint until textFinished, then shows it whole; a new line
     * types out only if typedChars is 0 and textFinished is false when it first shows. Text goes
     * right of the left buttons while either is visible, and across the left while actionButtonA
     * or jumpButton is visible, so both can be drawn at once.
     */
    private void drawDialog(Graphics g, String text) {
        String toShow;
        // Hiện dần chữ, mỗi lần thêm hai ký tự
        if (!this.textFinished) { 
            // Example: a 5-character line shows 2, then 4, then sets textFinished with 4 shown,
            // and the next paint draws all 5. typedChars stays even and never passes the length,
            // so substring stays in range.
            if (this.typedChars < text.length() - 1) { 
                this.typedChars += 2; 
            } else { 
                this.textFinished = true; 
            }

            toShow = text.substring(0, this.typedChars); 
        } else { 
            toShow = text; 
        }

        byte[] buf = new byte[toShow.length()]; 
        TextRenderer.encode(toShow, buf); 

        // This area lies right of the left-hand buttons, starts 50 above the bottom and keeps
        // 5-pixel margins.
        if (this.rightButton.isVisible() || this.leftButton.isVisible()) {
            TextRenderer.drawWrapped(g, buf, 0, toShow.length(), (byte) 0, (byte) 0, false, 0,
                    this.rightButton.getX() + this.rightButton.getWidth() + 5, this.screenHeight - 50,
                    this.screenWidth - this.rightButton.getX() - this.rightButton.getWidth() - 5 - 5, this.screenHeight);
        }

        if (this.actionButtonA.isVisible() || this.jumpButton.isVisible()) {
            TextRenderer.drawWrapped(g, buf, 0, toShow.length(), (byte) 0, (byte) 0, false, 0, 5, this.screenHeight - 50,
                    this.screenWidth - this.jumpButton.getWidth() - 5 - 5, this.screenHeight);
        }

    }

    /**
     * Calls vibrate with 500 on every hit, but only the first hit of a hurt cycle switches the
     * diver to the 48x44 hurt sheet and costs 10 oxygen, floored at 0: 15 becomes 5 and 6 becomes
     * 0. While diverMode is 5, further hits only vibrate.
     */
    private void takeDamage() {
        this.game.display.vibrate(500);
        if (this.diverMode != 5) {
            this.diverMode = 5;
            this.diver.setImage(this.assets.diverHurtImage(), 48, 44);
            this.diver.setFrameSequence(this.assets.diverHurtFrames);
            this.oxygen -= 10;
            if (this.oxygen < 0) {
                this.oxygen = 0;
            }
        }

    }

    /**
     * Gives a hidden sprite a 1-in-rand chance per call to reappear far ahead of the diver. x is
     * his x plus a third of the level plus 0 to 9 steps of ten sprite widths, and y is a random
     * row of sprite heights above floorY - 40.
     */
    public final void respawnInOcean(Sprite sprite, int rand) {
        // Example: a 40-pixel mine gets (273 - 40) / 40 = 5 rows, so y runs from 0 to 160 and x
        // from the diver's x plus 1333 up to plus 4933, in steps of 400.
        int rows = (this.floorY - 40) / sprite.getHeight();
        if (this.random.nextInt(rand) == 1) {
            int row = this.random.nextInt(rows);
            int col = this.random.nextInt(10);
            sprite.setPosition(this.diver.getX() + this.levelLength / 3 + col * 10 * sprite.getWidth(), 
                    row * sprite.getHeight());
            sprite.setVisible(true);
        }

    }

    /**
     * Gives a hidden bubble a 1-in-40 chance to appear at y 270 near its column's x. For the
     * 7-pixel bubbles, range is (7 + 15) / 14 = 1, so offset is 1 and x becomes baseX + 2.
     */
    private void respawnInColumn(int baseX, Sprite bubble) {
        int range = (bubble.getWidth() + 15) / (2 * bubble.getWidth()); 
        int offset = this.random.nextInt(range) + 1; 
        if (this.random.nextInt(40) == 1) { 
            bubble.setPosition(baseX - 5 + offset * bubble.getWidth(), 270); 
            bubble.setVisible(true);  
        }

    }
}
