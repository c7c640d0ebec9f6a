/*
 * Runs a timed four-stage platform level. init loads the strings, sprites and music, then calls
 * buildStage, which turns the current stage's parallel position tables into sprites inside a fresh
 * LayerManager. update advances timers, player motion, hazards, enemies and switch effects once
 * per tick. paint draws the intro, loading or gameplay view from the same fields, so a flag such
 * as dead, stageLoading or showingTips set on one side changes the other's next call. Positions
 * are map pixels on 32x16 tiles, seen through the viewX/viewY window. An opened door leads update
 * to nextStage, which calls buildStage or starts the closing fade.
 */
package main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Dungeon gameplay screen with four stages
public final class GameScreen2 {

    // Edge-of-screen margin
    private int edgeMargin = 6;

    /**
     * Added to every timer in update once per call. Each threshold below (400, 1200, 1500, 2000,
     * 2500, 3000) is therefore counted in these units rather than in updates, so a larger delay
     * makes every wait finish in fewer ticks.
     */
    private int frameDelta;  // ms per frame
    int screenWidth;
    int screenHeight;
    /**
     * Top-left corner of the view window in map pixels, handed to mainLayers.setViewWindow. A
     * sprite's screen position is its map position minus these, which paint uses for the rock
     * guide lines. buildStage and every respawn set them to the bottom-left corner of the map.
     */
    private int viewX, viewY;  // map view origin on screen
    /**
     * Player mode codes read by update, scrollViewTo, hitsWallAt and hitsCeilingAt: 0 standing, 1
     * walking left, 2 walking right, 3 rising in a jump, 4 falling, 5 ducking, 7 dying, and 11 a
     * timed wait that ends in a respawn without losing a life. The HUD hides the menu label while
     * it is 11.
     */
    int playerState;
    /**
     * Set to 0 by moveRight and to 2 by moveLeft, and starts at 0. It picks the probe point for
     * the ceiling and landing checks and the side on which switch rewards appear.
     */
    private int facing;
    
    // Pixel width/height of one tile
    int tileWidth, tileHeight;

    // Pixel size of the whole map
    int mapWidthPx, mapHeightPx;
    
    // Random generator
    Random random = new Random();
    /**
     * Looping MIDI player created in init. If creation throws it stays null, and the start attempt
     * in paint then lands in its empty catch, so the level runs without music.
     */
    Player music;

    /**
     * Shared game object; this class reads and writes its lives, pendingBonus, soundEnabled,
     * assets and myCanvas fields.
     */
    DaoGiauVang game;
    private GameAssets assets;

    /**
     * Replaced on every buildStage call. It holds the map, the backdrop and all world sprites, and
     * it is the only layer set scrolled by viewX/viewY.
     */
    private LayerManager mainLayers;
    /**
     * Screen-fixed button layer, painted after the world and the overlay so the buttons stay above
     * gameplay graphics. init appends the five buttons once.
     */
    LayerManager uiLayers;
    /**
     * Screen-fixed layer for the game-over and time-up sprites and the three HUD icons. It is
     * built once in init and is not rebuilt per stage.
     */
    LayerManager overlayLayers;
    TiledLayer mapLayer;
    private TiledLayer backLayer;

    /**
     * The lower and plain buttons on each side share one screen spot. Their visibility also
     * decides where drawDialog places the dialog text.
     */
    Sprite lowerRightButton;
    Sprite centerButton ;
    Sprite rightButton ;
    Sprite leftButton;
    Sprite lowerLeftButton;
    
    private Sprite player ;
    // HUD sprites
    Sprite lifeIcon ;
    /**
     * Its visibility is the only record that the key has been collected. The door logic reads it,
     * picking up the key shows it, and nextStage hides it again.
     */
    Sprite keyIcon;
    /**
     * Frames 0 and 1 count as closed for the interaction label. The opening animation holds the
     * last frame until nextStage resets the door to frame 0.
     */
    Sprite doorSprite;
    private Sprite keySprite;      // collectible key on map
    Sprite timerIcon;
    private Sprite signSprite;
    /**
     * Shown when the clock reaches zero and animated every tick while visible; the respawn hides
     * it again.
     */
    Sprite timeUpSprite ;
    /**
     * Becomes visible only after the last life is lost. Its visibility blocks all player input,
     * drives the drop-and-bounce animation and starts the 2500 countdown that hands control back
     * to the canvas.
     */
    Sprite gameOverSprite ;

    /**
     * buildStage rebuilds these arrays, each indexed in parallel with its matching position
     * arrays. It sets several of them to null first and leaves them null for stages that define no
     * such object, which is why update guards most loops with null checks.
     */
    private Sprite[] fallingSprites;   // falling rocks
    private Sprite[] trapSprites;      // trap sprites in stages 0 and 1
    private Sprite[] platformSprites;  // rising platforms
    private Sprite[] movingSprites;    // side-to-side moving platforms
    /**
     * switchIndex, set while the player stands on one of these, selects which entry the effect
     * sprite tracks and which reward slot gets filled.
     */
    Sprite[] switchSprites;
    private Sprite[] lifeSprites;      // life (heart) appearing after switch
    /**
     * Driven by all three switch animations (lifeSpawning, switchActivating, timeBonusSpawning).
     * Each one places it at switchSprites[switchIndex] every tick, advances it, and resets it to
     * frame 0 and hides it when the sequence ends.
     */
    Sprite effectSprite;       // switch press effect
    private Sprite[] slidingSprites;
    private Sprite[] patrolSprites;    // patrolling enemies
    private Sprite[] timeBonusSprites; // time bonus dropped by switches


    /**
     * Guards the sprite-loading block in init, so a repeated init while it is true reuses the
     * existing sprites.
     */
    boolean assetsLoaded;      // sprites already loaded

    /**
     * Shared by the intro view and drawDialog. While it is false, each paint reveals two more
     * characters of the current line; once it is true the whole line is drawn.
     */
    boolean dialogDone;        // true when full line has been printed
    boolean showingIntro;
    boolean showingTips;
    boolean showingWarning;
    /**
     * Loading view flag. update returns early while it holds, and paint switches to the tips view
     * when the bar fills.
     */
    boolean showingLoading;

    /**
     * Set on every respawn and stage change. While it holds, and lives are not negative, update
     * toggles player visibility each tick until blinkTimer reaches 400.
     */
    boolean invincible;        // blinks player after respawn
    boolean dead;
    /**
     * Input flags read only by update. A jump starts on any tick jumpRequested holds while the
     * player is neither jumping nor falling and no dialog, prompt or transition is active.
     */
    boolean jumpRequested;
    boolean duckHeld;
    boolean rightHeld;
    boolean leftHeld;
    /**
     * True while the player stands on a tile, platform or mover. Walking input, deadly-tile checks
     * and the door, key, trap, rock, switch and patrol collisions run only while it holds; jumps
     * and falls clear it.
     */
    boolean onGround;          // player has standing ground
    /**
     * Set by landOnPlatform. While it is true, each grounded tick lifts the player by moveSpeed so
     * they ride the rising platform.
     */
    private boolean landedOnPlatform;
    /**
     * Set by landOnMover together with moverIndex. While it is true, each grounded tick carries
     * the player sideways with that mover.
     */
    private boolean landedOnMover;
    private boolean playingIdle;       // currently playing the idle animation

    boolean jumping;
    boolean falling;
    boolean timeWarning;
    private boolean timeWarningShown;
    /**
     * While true, the door advances one frame per tick and player walking and jumping are ignored.
     */
    boolean doorOpening;
    boolean onSwitch;
    /**
     * Each of these three flags runs the shared effect sprite to its last frame, then hides it and
     * clears itself; the life and time-bonus versions also reveal a reward.
     */
    boolean lifeSpawning;      // life spawning animation enabled
    boolean switchActivating;  // switch press animation enabled

    boolean timeBonusSpawning; // time bonus spawning animation enabled
    boolean showingOpenPrompt;
    boolean showingKeyNeededPrompt;
    /**
     * Set when the door finishes opening. It stops the clock, rocks, patrols and player input, and
     * update counts transitionTimer until it calls nextStage.
     */
    boolean stageLoading;      // stage transition in progress
    /**
     * True after touching the door while holding the key. Together with door frame 0 or 1 it shows
     * the interaction label, and the end of the opening animation clears it.
     */
    boolean doorInRange;
    /**
     * Limits the door prompt to the first touch in each stage; nextStage clears it.
     */
    private boolean doorReached;
    /**
     * Set by nextStage after the last stage. update stops moving the world while it holds, and
     * paint grows the black bars until it finishes the level.
     */
    private boolean endingFade;    // triggered after the last stage

    /**
     * Per-tick speed before jumpScale. A jump starts at 8 and moves the player up 16, 14, ..., 2,
     * 0 px while the value counts down (72 px over nine ticks). The fall then counts it back up to
     * 8 and holds it there, giving 0, 2, 4, ... 16 px per tick.
     */
    private int jumpVelocity;
    /**
     * Multiplier from jumpVelocity to pixels; it also sets how far ahead hitsCeilingAt looks for
     * the top of the map.
     */
    private int jumpScale = 2;
    /**
     * Counts the 20 px hops after the death frames end. Values 0 through 4 each make a hop, so the
     * player rises 100 px before dropping away.
     */
    private int deathBounceCount;
    /**
     * Rock speeds in px per tick, set by buildStage: 24 down while falling, 4 up while climbing
     * back.
     */
    private int rockFallSpeed;
    private int rockRiseSpeed;
    /**
     * Speed in px per tick of rising platforms, movers and a player riding them. landOnPlatform
     * also uses it as the landing lead above a platform.
     */
    private int moveSpeed = 4;
    private int gameOverFallAccel;
    /**
     * The game-over drop moves gameOverFallAccel times this each tick. The accel grows by 3 per
     * tick, so the sprite moves 6, 12, 18, ... px.
     */
    private int gameOverFallScale = 2;
    /**
     * 0 while the game-over sprite drops toward the centre, 1 while it rises for its single
     * bounce.
     */
    private int gameOverPhase;
    /**
     * Becomes 1 after the first landing so the bounce happens only once; the second landing leaves
     * the sprite at the centre in phase 0.
     */
    private int gameOverStep;
    private int gameOverTimer;     // ms the game over sprite has been shown

    /**
     * Number of characters of the current line already revealed. It grows by two per paint and
     * never passes the line length, because it grows only while below length minus one. Neither
     * paint nor drawDialog resets it, so a new line starts from wherever it was left.
     */
    int textCharIndex;
    int dialogIndex;
    int tipIndex;
    private int stage = 0;
    /**
     * Index of the switch the player stands on; the three switch animations and the reward arrays
     * read it.
     */
    int switchIndex;
    /**
     * Which movingSprites entry the player stands on; update reads moverDir at this index to carry
     * the player.
     */
    private int moverIndex;
    int warningIndex;
    /**
     * Selected answer in the time-warning dialog: 0 draws the accept label and 1 the skip label.
     */
    int promptChoice;

    /**
     * Width in px of the red bar fill. paint adds 4 per call while it is below screenWidth - 10.
     * On a 240 px screen, 58 calls take it from 0 to 232, and the next call switches to the tips
     * view.
     */
    private int loadingProgress;   // loading bar width in px
    /**
     * Player y when the current fall began. The falling phase lands the player on flat ground only
     * if their feet were at or above the top of the tile row now under them when the fall started.
     */
    private int fallStartY;        // Y position where falling started
    /**
     * Height in px of each black bar. paint adds 5 per call until it passes screenHeight / 2 + 50,
     * so the two bars overlap in the middle before the level ends.
     */
    private int endingFadeHeight;  // height of top/bottom bars
    private int idleTimer;         // ms since player last at rest
    private int blinkTimer;        // ms counter for invincibility blink cycle
    private int transitionTimer;   // ms counter for the stage transition



    private int pauseTimer;        // ms counter while playerState is 11
    /**
     * Starts at 60000 and receives game.pendingBonus in init. The clock runs only during active
     * play and shows as timeLeft / 1000 on the HUD. It triggers the shop offer once at 5000 or
     * below and kills the player at 0 or below; time pickups add 10000.
     */
    int timeLeft = 60000;      // ms remaining (60 s)

    

    /**
     * paint draws the tight label while this is at most 200 and the spaced label up to 500, and
     * resets it to 0 once it passes 400, so the selected option pulses.
     */
    private int warningTimer;      // blink counter for the time warning choice

    
    // Dialog / tip / instruction strings
    String[] dialogLines;
    String[] tipLines;
    String openPrompt;         // "Bấm phím 5 để mở cửa"
    String keyNeededPrompt;    // "Bạn phải có chìa khóa..."
    String[] warningLines;



    // Rock-drop arrays: drop timers and state per rock
    private int[] dropperX;      // X tile of rock
    /**
     * Parallel with dropperX: entry i is the tile row rock i falls to. buildStage sizes the timers
     * from dropperX and the sprites from dropperRow, so both tables of a stage must have the same
     * length.
     */
    private int[] dropperRow;    // Y tile the rock falls to
    private int[] dropperTimers; // ms counter per rock
    /**
     * 0 until the first release, then 1 while the rock falls or rests, and 2 while it climbs back
     * above the map.
     */
    private int[] dropperStates; // 1=falling 2=rising back

    
    
    
    /**
     * Tile columns of the traps. The reset code returns each trap to trapX times tileWidth at row
     * 2.
     */
    private int[] trapX;         // X tile of trap
    private int[] trapTimers;    // ms counter per trap
    private int[] trapStates;

    
    

    // Rising platforms
    private int[] platformX;
    /**
     * Paired by index with platformX; each pair is the starting tile of one rising platform.
     */
    private int[] platformY;

    
    

    // Side-to-side moving platform arrays
    private int[] moverMinX, moverMaxX, moverY;
    private int[] moverDir;      // 0=right, 2=left


    // Switch arrays
    private int[] switchX;
    private int[] switchRow;

    // Patrol enemy arrays
    private int[] patrolMinX, patrolMaxX, patrolY;
    private int[] patrolDir;     // 2=moving right, 0=moving left

    // Sliding enemy arrays
    private int[] slideMinX, slideMaxX, slideY;
    private int[] slideDir;      // 0=moving right, 2=moving left


    // Rock fall X tile columns per stage
    private int[] stage0DropperX = {3,  14, 19, 38};
    private int[] stage1DropperX = {1,  8,  13, 24, 32};
    private int[] stage2DropperX = {11, 21, 27, 6,  32, 39};
    private int[] stage3DropperX = {1,  5,  10, 12, 15, 17, 23, 30, 41, 46, 43};
    // Rock fall target row (Y tile) per stage
    private int[] stage0DropperRow = {7, 8, 8, 9};
    private int[] stage1DropperRow = {8, 8, 8, 5, 8};
    private int[] stage2DropperRow = {5, 8, 5, 9, 8, 9};
    private int[] stage3DropperRow = {6, 6, 5, 8, 5, 17, 8, 9, 6, 6, 10};

    // Trap X positions per stage
    private int[] stage0TrapX = {11, 34};
    private int[] stage0TrapRow = {2, 2};
    private int[] stage1TrapX = {3};

    private int[] keyFrames = {2};

    
    // Rising platform config
    private int[] stage0PlatformX = {24, 24, 24, 24, 24};
    /**
     * Five platforms in column 24 (x = 768 px), spaced 4 rows apart from y = 320 to 576 px. They
     * rise until row 2, then reappear at row 22.
     */
    private int[] stage0PlatformY = {20, 24, 28, 32, 36};
    private int[] stage2PlatformX = {6, 6, 6, 6, 6, 21, 21, 21, 21, 21};
    private int[] stage2PlatformY = {20, 24, 28, 32, 36, 20, 24, 28, 32, 36};

    // Moving platform bounds (stage 0)
    private int[] stage0MoverMinX = {40};
    /**
     * The stage 0 mover runs between x = 40 * 32 = 1280 px and 44 * 32 = 1408 px on row 11 (y =
     * 176 px). At 4 px per tick each leg takes 32 ticks.
     */
    private int[] stage0MoverMaxX = {44};
    private int[] stage0MoverY    = {11};


    // Moving platform config per stage
    private int[] stage1MoverMinX = {10, 13, 16, 41};
    /**
     * Four stage 1 movers. Even indexes start at their minimum moving right and odd ones at their
     * maximum moving left, so neighbours move in opposite directions.
     */
    private int[] stage1MoverMaxX = {15, 18, 21, 48};
    private int[] stage1MoverY    = {12,  9,  6, 10};
    private int[] stage2MoverMinX = {38};
    private int[] stage2MoverMaxX = {43};
    private int[] stage2MoverY    = {10};


    // Switch X positions per stage
    private int[] stage0SwitchX  = {4, 20, 37};
    /**
     * Switch i stands in column switchX[i] with its bottom on the top edge of the row below
     * switchRow[i]. For stage 0 switch 0 that gives x = 128 px and, for the 32 px sprite, y = (8 +
     * 1) * 16 - 32 = 112 px.
     */
    private int[] stage0SwitchRow = {8, 8, 9};
    private int[] stage1SwitchX  = {1, 25};
    private int[] stage1SwitchRow = {9, 10};
    private int[] stage2SwitchX  = {11, 28, 38};
    private int[] stage2SwitchRow = {6, 6, 14};
    private int[] stage3SwitchX  = {12, 28};
    private int[] stage3SwitchRow = {9, 18};

    // Sliding and patrolling enemy bounds per stage
    private int[] stage0SlideMinX = {11};
    private int[] stage0SlideMaxX = {15};
    private int[] stage0SlideY   = {14};
    private int[] stage2SlideMinX = {25};
    private int[] stage2SlideMaxX = {30};
    private int[] stage2SlideY   = {14};
    /**
     * Patrol enemies walk 4 px per tick between the MinX and MaxX tile columns, standing on row Y.
     * A 45 px tall sprite on row 14 gets y = 14 * 16 + 16 - 45 = 195 px.
     */
    private int[] stage0PatrolMinX = {15, 30};
    private int[] stage0PatrolMaxX = {22, 35};
    private int[] stage0PatrolY   = {14, 14};
    private int[] stage1PatrolMinX = {45};
    private int[] stage1PatrolMaxX = {49};
    private int[] stage1PatrolY   = {14};
    private int[] stage2PatrolMinX = {9, 29, 38};
    private int[] stage2PatrolMaxX = {15, 33, 42};
    private int[] stage2PatrolY   = {14, 14, 14};
    private int[] stage3PatrolMinX = {24, 45};
    private int[] stage3PatrolMaxX = {29, 49};
    private int[] stage3PatrolY   = {18, 14};

    /**
     * Only stores references and sizes the string arrays. init must run before paint or update,
     * since both use the sprites and layers it creates.
     */
    public GameScreen2(DaoGiauVang game, int width, int height) {
        this.game = game;
        this.screenWidth = width;
        this.screenHeight = height;
        this.frameDelta = GameScreen.FRAME_DELAY;
        this.assets = game.assets;
        this.dialogLines = new String[15];
        this.tipLines = new String[8];
        this.warningLines = new String[2];
    }

    // Initialize GameScreen2 — called once when level screen first opens
    public final void init() 
    {
        // Any exception from here on is swallowed, so a missing asset leaves later fields null
        // instead of stopping the screen.
        try {
            try
            {
            	//midi music
                music = Manager.createPlayer(getClass().getResourceAsStream("/cua6midi.mid"), "audio/midi");
                // A loop count of -1 repeats the music until it is stopped. Stopping it here keeps
                // it silent until paint starts it with sound enabled.
                music.setLoopCount(-1);
                music.stop();
            } catch (Exception ex) {
                
            }

            // Adds the carried-in time once, then clears it so a repeated init does not add it
            // again.
            timeLeft += game.pendingBonus;
            game.pendingBonus = 0;
            
            // Story dialogue
            dialogLines[0] = "Chúng ta đã có tấm bản đồ kho báu !";
            dialogLines[1] = "Theo tấm bản đồ thì kho báu nằm trong tòa lâu đài trên đảo";
            dialogLines[2] = "Lần trước em đã đi quanh lâu đài những không phát hiện gì cả";
            dialogLines[3] = "Kho báu nằm ở hầm ngục dưới lòng đất cơ Julian";
            dialogLines[4] = "Ah ! Vậy thì em có thấy một lối đi đã bị khóa kín";
            dialogLines[5] = "Có thể đó là lối dẫn xuống hầm ngục";
            dialogLines[6] = "Chúng ta phải nhanh lên, hòn đảo sắp bị bán rồi";
            dialogLines[7] = "Nghe nói họ sẽ phá tòa lâu đài và xây dựng lại hòn đảo đấy !";
            dialogLines[8] = "Gâu ! Gâu ! Gâu !";
            dialogLines[9] = "Hình như những người muốn mua hòn đảo đã đến đây rồi";
            dialogLines[10] = "Khẩn trương lên Julian ! Đây là tấm bản đồ";
            dialogLines[11] = "Hãy vào và tìm ra hầm ngục rồi lấy kho báu";
            dialogLines[12] = "Bọn chị sẽ tìm cách ngăn những người kia lại";
            dialogLines[13] = "Cẩn thận đấy anh Julian !";
            dialogLines[14] = "Mọi người yên tâm !";
            
            // Instructions
            tipLines[0] = "Hầm ngục là nơi giam giữ tù nhân của lâu đài";
            tipLines[1] = "Nơi này rất tối tăm và nguy hiểm";
            tipLines[2] = "Nhưng không còn thời gian nữa rồi";
            tipLines[3] = "Phải thật khẩn trương để đến được cuối hầm ngục";
            tipLines[4] = "Đó là nơi chứa kho báu huyền thoại";
            tipLines[5] = "Sử dụng các phím lên xuống trái phải để điều khiển nhân vật";
            tipLines[6] = "Cố gắng tìm được kho báu trước khi hết thời gian";
            tipLines[7] = "Chúc may mắn";
            
            // Prompts
            openPrompt = "Bấm phím 5 để mở cửa";
            keyNeededPrompt = "Bạn phải có chìa khóa mới có thể mở cửa";
            
            // Warnings
            warningLines[0] = "Phía dưới chứa toàn thủy ngân rất độc";
            warningLines[1] = "Cố gắng vượt qua nhanh và đừng chạm vào thủy ngân !";
            
            // Game state
            onGround = true;
            // Tile size used by every tile-to-pixel conversion in the position tables and
            // collision probes; it has to match the map's cells.
            tileWidth = 32;
            tileHeight = 16;
            
            // Load assets
            if (!assetsLoaded) 
            {
                try {
                	lowerRightButton = assets.getLowerRightButton();
                    lowerLeftButton = assets.getLowerLeftButton();
                    leftButton = assets.getLeftButton();
                    rightButton = assets.getRightButton();
                    centerButton = assets.getCenterButton();
                    player = assets.getPlayerSprite();
                    mapLayer = assets.getLevel0Map();
                    backLayer = assets.getBackLayer();
                    backLayer.setVisible(true);
                    

                    // HUD heart. Frames 3 and 4 of the heart sheet form its sequence, the same
                    // pair the per-switch life pickups use.
                    lifeIcon = new Sprite(assets.getHeartSheet(), 16, 16);
    	            int[] frameSeq = {3, 4};
    	            lifeIcon.setFrameSequence(frameSeq);
                    lifeIcon.setFrame(0);
                    lifeIcon.setPosition(5, 5);
                    keyIcon = new Sprite(assets.getKeySheet(), 16, 16);
                    // Key icon pinned 5 px from the top-right corner. It stays hidden until the
                    // key is taken.
                    keyIcon.setPosition(screenWidth-keyIcon.getWidth()-5, 5);
                    keyIcon.setVisible(false);
                    keySprite = new Sprite(assets.getKeySheet(), 16, 16);
                    keySprite.setFrameSequence(assets.keyFrames);
                    keySprite.setVisible(true);
                   
                	timerIcon = new Sprite(assets.getTimerSheet(), 15,17);
                	// The timer icon ends at the screen's centre line, and paint draws the
                	// remaining seconds to its right.
                	timerIcon.setPosition((screenWidth / 2) - timerIcon.getWidth(), 5);
                	timerIcon.setVisible(true);
                	doorSprite = assets.getDoorSprite();
                    doorSprite.setVisible(true);
                    effectSprite = assets.getEffectSprite();
                    effectSprite.setVisible(false);
                    signSprite = assets.getSignSprite();
                    signSprite.setVisible(false);
                    timeUpSprite = assets.getTimeUpSprite();
                    timeUpSprite.setVisible(false);
                    gameOverSprite = assets.getGameOverSprite();
                    gameOverSprite.setVisible(false);
                } catch (Exception ex) {
                }
            }


            
            // The map sizes must be read before buildStage runs below, because buildStage takes
            // its starting view from mapHeightPx and the door position from mapWidthPx.
            mapHeightPx = mapLayer.getHeight();
            mapWidthPx = mapLayer.getWidth();


            // Create UI layer manager
            uiLayers = new LayerManager();
            uiLayers.append(leftButton);
            uiLayers.append(lowerRightButton);
            uiLayers.append(lowerLeftButton);
            uiLayers.append(rightButton);
            uiLayers.append(centerButton);
            
            
            // Only the left button shows at first
            leftButton.setVisible(true);
            // Only the bottom-left button starts visible. The loading bar, the door prompts, the
            // stage 1 warning and the closing fade turn others on.
            lowerRightButton.setVisible(false);
            lowerLeftButton.setVisible(false);
            rightButton.setVisible(false);
            centerButton.setVisible(false);
            
            // Position control buttons
            lowerRightButton.setPosition(screenWidth - lowerRightButton.getWidth() - 10, screenHeight - lowerRightButton.getHeight() - 5);
            lowerLeftButton.setPosition(10, screenHeight - lowerLeftButton.getHeight() - 5);
            leftButton.setPosition(10, screenHeight - leftButton.getHeight() - 5);
            rightButton.setPosition(screenWidth - rightButton.getWidth() - 10, screenHeight - rightButton.getHeight() - 5);
            centerButton.setPosition(leftButton.getX()+leftButton.getWidth(),screenHeight - centerButton.getHeight() - 5);
           
            

            // Setup level
            buildStage();


            // Create overlay layer (time's up, game over messages, HUD icons)
            overlayLayers = new LayerManager();
            overlayLayers.append(gameOverSprite);
            // Centred horizontally and placed just above the screen, so the update animation can
            // drop it into view.
            gameOverSprite.setPosition((screenWidth / 2) - gameOverSprite.getWidth() / 2,-gameOverSprite.getHeight());
            overlayLayers.append(timeUpSprite);
            timeUpSprite.setPosition((screenWidth / 2) - timeUpSprite.getWidth() / 2,(screenHeight / 2)-timeUpSprite.getHeight() / 2);
            overlayLayers.append(lifeIcon);
            overlayLayers.append(keyIcon);
            overlayLayers.append(timerIcon);


        }catch(Exception ex){
        }
    }

    // Build/rebuild the map and all gameplay objects for current stage
    public final void buildStage() {
    	// Reset view to bottom of map
        viewY = mapHeightPx - screenHeight;
        // With viewY at mapHeightPx - screenHeight, the view starts at the bottom-left corner of
        // the map, where the player is placed.
        viewX = 0;

        // Rocks fall six times faster than they climb back: 24 px per tick down, 4 px up.
        rockFallSpeed = 24;
        rockRiseSpeed = 4;

        // A fresh LayerManager drops every sprite of the previous stage. The null assignments that
        // follow leave the arrays of object types a stage lacks null, so update skips them.
        mainLayers = new LayerManager();
        platformSprites = null;
        movingSprites = null;
        fallingSprites = null;
        patrolSprites = null;
        trapSprites = null;
        switchSprites = null;
        
        assets.resetCache();
        // LayerManager paints index 0 on top, so the sign, appended first, appears over everything
        // else in the world.
        mainLayers.append(signSprite);
        
        // Load the appropriate map and position player at bottom-left
        if (stage == 0) 
        {
        	mapLayer = assets.getLevel0Map();
            // The player starts 16 px from the left with feet 80 px above the map bottom; stage 3
            // uses 16 px instead. Respawns repeat these offsets.
            player.setPosition(16, mapLayer.getHeight() - 80 - (player.getHeight()));
        } else if (stage == 1) {
            mapLayer = assets.getLevel1Map();
            player.setPosition(16, mapLayer.getHeight() - 80 - (player.getHeight()));
        } else if (stage == 2) {
            mapLayer = assets.getLevel2Map();
            player.setPosition(16, mapLayer.getHeight() - 80 - (player.getHeight()));
        } else if (stage == 3) {
            mapLayer = assets.getLevel3Map();
            backLayer = assets.getLevel3Back();
            player.setPosition(16, mapLayer.getHeight() - 16 - player.getHeight());
            backLayer.setVisible(true);
        }
       
        
        if (stage == 0) {
        	// The key's bottom sits on y = 5 * 16 = 80 px in column 25, so a 16 px sprite lands at
        	// x = 800, y = 64.
        	keySprite.setPosition((25*tileWidth),(5*tileHeight)-keySprite.getHeight());
            dropperX = stage0DropperX;
            dropperRow = stage0DropperRow;
            // Timers and states start at zero. Each rock starts hidden just above the map at y =
            // -16, at its column's x.
            dropperTimers = new int[dropperX.length];
            dropperStates = new int[dropperX.length];
            fallingSprites = new Sprite[dropperRow.length];
            for (int i = 0; i < dropperX.length; i++) {
                fallingSprites[i] = new Sprite(assets.getFallingSheet(),16,16);
                fallingSprites[i].setVisible(false);
                fallingSprites[i].setFrameSequence(assets.fallingFrames);
                fallingSprites[i].setPosition(dropperX[i] * tileWidth, 0 - fallingSprites[i].getHeight());
                mainLayers.append(fallingSprites[i]);
                // A random head start of 0 to 900 in steps of 100 staggers the rocks. Each rock is
                // released when its timer reaches 3000, so the first releases fall between 2100
                // and 3000 units in.
                dropperTimers[i] = random.nextInt(10) * 100;
            }
            
            trapX = stage0TrapX;
            trapTimers = new int[trapX.length];
            trapStates = new int[trapX.length];
            trapSprites = new Sprite[trapX.length];
            for (int i = 0; i < trapSprites.length; i++) {
                trapSprites[i] = new Sprite(assets.getTrapSheet(), 13,13);
                trapSprites[i].setVisible(false);
                trapSprites[i].setFrameSequence(assets.trapFrames);
                // Traps wait hidden at row 2 (y = 32) over their column. update shows a trap when
                // the player approaches and drops it after a delay.
                trapSprites[i].setPosition(trapX[i] * tileWidth, 2*tileHeight);
            }
            
            platformX = stage0PlatformX;
            platformY = stage0PlatformY;
            platformSprites = new Sprite[stage0PlatformX.length];
            for (int i = 0; i < platformSprites.length; i++) {
                platformSprites[i] = new Sprite(assets.getPlatformSheet(), 64,8);
                platformSprites[i].setVisible(true);
                // Each platform starts at its own tile and rises 4 px per tick, so the 4-row
                // spacing keeps them 64 px apart as they cycle.
                platformSprites[i].setPosition(platformX[i] * tileWidth, platformY[i] * tileHeight);
            }
            
            moverMinX = stage0MoverMinX;
            moverMaxX = stage0MoverMaxX;
            moverY = stage0MoverY;
            movingSprites = new Sprite[moverY.length];
            moverDir = new int[movingSprites.length];
            for (int i = 0; i < movingSprites.length; i++) {
            	movingSprites[i] = new Sprite(assets.getPlatformSheet(),64,8);
                movingSprites[i].setVisible(true);
            	// The stage 0 and stage 2 movers all start at their left bound heading right.
            	movingSprites[i].setPosition(moverMinX[i] * tileWidth, moverY[i] * tileHeight);
                moverDir[i] = 0;  // 0=right
            }
            
            
            switchX = stage0SwitchX;
            switchRow = stage0SwitchRow;
            switchSprites = new Sprite[switchX.length];
            lifeSprites = new Sprite[switchX.length];
            timeBonusSprites = new Sprite[switchX.length];
            for (int i = 0; i < switchSprites.length; i++) {
                //-- Load button sprite
                switchSprites[i] = new Sprite(assets.getSwitchSheet(), 32,32);
                switchSprites[i].setFrameSequence(assets.switchFrames);
                // The horizontal term centres the sprite in its tile column ((32 - 32) / 2 = 0
                // here). The vertical term puts the sprite's bottom on the top edge of the row
                // below switchRow.
                switchSprites[i].setPosition((switchX[i] * tileWidth)+((tileWidth-switchSprites[i].getWidth())/2), (switchRow[i]+1)*tileHeight-switchSprites[i].getHeight());
                switchSprites[i].setVisible(true);
                

                //-- Load life sprite
                int[] frameSeq = {3,4};
                // Each switch gets a hidden heart and a hidden timer icon. update shows and places
                // them when that switch's animation ends.
                lifeSprites[i] = new Sprite(assets.getHeartSheet(), 16, 16);
                lifeSprites[i].setFrameSequence(frameSeq);
                lifeSprites[i].setFrame(0);
                lifeSprites[i].setVisible(false);

                //-- Load time bonus sprite
                timeBonusSprites[i] = new Sprite(assets.getTimerSheet(),15,17);
                timeBonusSprites[i].setVisible(false);
            }
            
            slideMinX = stage0SlideMinX;
            slideMaxX = stage0SlideMaxX;
            slideY = stage0SlideY;
            slidingSprites = new Sprite[slideY.length];
            slideDir = new int[slideY.length];
            for (int i = 0; i < slidingSprites.length; i++) {
            	slidingSprites[i] = new Sprite(assets.getSlidingSheet(), 25,9);
            	slidingSprites[i].setFrameSequence(assets.slidingFrames);
            	// Sliders stand on their row with their bottom at slideY * 16 + 16, so a 9 px tall
            	// sprite on row 14 sits at y = 231 px.
            	slidingSprites[i].setPosition(slideMinX[i] * tileWidth,slideY[i] * tileHeight + tileHeight - slidingSprites[i].getHeight());
                slideDir[i] = 0;
                mainLayers.append(slidingSprites[i]);
                slidingSprites[i].setVisible(true);
                
            }
            
            patrolMinX = stage0PatrolMinX;
            patrolMaxX = stage0PatrolMaxX;
            patrolY = stage0PatrolY;
            patrolDir = new int[patrolY.length];
            patrolSprites = new Sprite[patrolY.length];
            for (int i = 0; i < patrolSprites.length; i++) {
            	patrolSprites[i] = new Sprite(assets.getPatrolSheet(),35,45);
            	patrolSprites[i].setFrameSequence(assets.patrolFrames);
            	patrolSprites[i].setPosition(patrolMinX[i] * tileWidth, patrolY[i] * tileHeight + tileHeight - patrolSprites[i].getHeight());
                patrolDir[i] = 2;  // 2=moving right
                mainLayers.append(patrolSprites[i]);
                patrolSprites[i].setVisible(true);
            }
        
        }
        
        
        
        if (stage == 1) {
        	keySprite.setPosition((21*tileWidth),(5*tileHeight)-keySprite.getHeight());
            dropperX = stage1DropperX;
            dropperRow = stage1DropperRow;
            dropperTimers = new int[dropperX.length];
            dropperStates = new int[dropperX.length];
            fallingSprites = new Sprite[dropperRow.length];
            for (int i = 0; i < dropperX.length; i++) {
                fallingSprites[i] = new Sprite(assets.getFallingSheet(),16,16);
                fallingSprites[i].setVisible(false);
                fallingSprites[i].setFrameSequence(assets.fallingFrames);
                fallingSprites[i].setPosition(dropperX[i] * tileWidth, 0 - fallingSprites[i].getHeight());
                mainLayers.append(fallingSprites[i]);
                dropperTimers[i] = random.nextInt(10) * 100;
            }
            
            trapX = stage1TrapX;
            trapTimers = new int[trapX.length];
            trapStates = new int[trapX.length];
            trapSprites = new Sprite[trapX.length];
            for (int i = 0; i < trapSprites.length; i++) {
                trapSprites[i] = new Sprite(assets.getTrapSheet(), 13,13);
                trapSprites[i].setVisible(false);
                trapSprites[i].setFrameSequence(assets.trapFrames);
                trapSprites[i].setPosition(trapX[i] * tileWidth, 2*tileHeight);
            }
            
            moverMinX = stage1MoverMinX;
            moverMaxX = stage1MoverMaxX;
            moverY = stage1MoverY;
            movingSprites = new Sprite[moverY.length];
            moverDir = new int[movingSprites.length];
            for (int i = 0; i < movingSprites.length; i++) {
            	movingSprites[i] = new Sprite(assets.getPlatformSheet(),64,8);
            	movingSprites[i].setVisible(true);
            	if(i%2==0) {
            		moverDir[i] = 0;  // 0=right
            		movingSprites[i].setPosition(moverMinX[i] * tileWidth, moverY[i] * tileHeight);
            	} else {
            		moverDir[i] = 2;  // 2=left
            		movingSprites[i].setPosition(moverMaxX[i] * tileWidth, moverY[i] * tileHeight);
            	}
            }
            
            
            switchX = stage1SwitchX;
            switchRow = stage1SwitchRow;
            switchSprites = new Sprite[switchX.length];
            lifeSprites = new Sprite[switchX.length];
            timeBonusSprites = new Sprite[switchX.length];
            for (int i = 0; i < switchSprites.length; i++) {
                //-- Load button sprite
                switchSprites[i] = new Sprite(assets.getSwitchSheet(), 32,32);
                switchSprites[i].setFrameSequence(assets.switchFrames);
                switchSprites[i].setPosition((switchX[i] * tileWidth)+((tileWidth-switchSprites[i].getWidth())/2), (switchRow[i]+1)*tileHeight-switchSprites[i].getHeight());
                switchSprites[i].setVisible(true);
                

                //-- Load life sprite
                int[] frameSeq = {3,4};
                lifeSprites[i] = new Sprite(assets.getHeartSheet(),16,16);
                lifeSprites[i].setFrameSequence(frameSeq);
                lifeSprites[i].setFrame(0);
                lifeSprites[i].setVisible(false);

                //-- Load time bonus sprite
                timeBonusSprites[i] = new Sprite(assets.getTimerSheet(),15,17);
                timeBonusSprites[i].setVisible(false);
            }
            
            patrolMinX = stage1PatrolMinX;
            patrolMaxX = stage1PatrolMaxX;
            patrolY = stage1PatrolY;
            patrolDir = new int[patrolY.length];
            patrolSprites = new Sprite[patrolY.length];
            for (int i = 0; i < patrolSprites.length; i++) {
            	patrolSprites[i] = new Sprite(assets.getPatrolSheet(),35,45);
                patrolSprites[i].setFrameSequence(assets.patrolFrames);
                patrolSprites[i].setPosition(patrolMinX[i] * tileWidth, patrolY[i] * tileHeight + tileHeight - patrolSprites[i].getHeight());
                patrolDir[i] = 2;  // 2=moving right
                mainLayers.append(patrolSprites[i]);
                patrolSprites[i].setVisible(true);
            }
            
        }
        
        
        
        
        
        if (stage == 2) {
        	keySprite.setPosition((22*tileWidth),(5*tileHeight)-keySprite.getHeight());
            dropperX = stage2DropperX;
            dropperRow = stage2DropperRow;
            dropperTimers = new int[dropperX.length];
            dropperStates = new int[dropperX.length];
            fallingSprites = new Sprite[dropperRow.length];
            for (int i = 0; i < dropperX.length; i++) {
                fallingSprites[i] = new Sprite(assets.getFallingSheet(),16,16);
                fallingSprites[i].setVisible(false);
                fallingSprites[i].setFrameSequence(assets.fallingFrames);
                fallingSprites[i].setPosition(dropperX[i] * tileWidth, 0 - fallingSprites[i].getHeight());
                mainLayers.append(fallingSprites[i]);
                dropperTimers[i] = random.nextInt(10) * 100;
            }
            
            platformX = stage2PlatformX;
            platformY = stage2PlatformY;
            platformSprites = new Sprite[stage2PlatformX.length];
            for (int i = 0; i < platformSprites.length; i++) {
                platformSprites[i] = new Sprite(assets.getPlatformSheet(),64,8);
                platformSprites[i].setVisible(true);
                platformSprites[i].setPosition(platformX[i] * tileWidth, platformY[i] * tileHeight);
            }
            
            moverMinX = stage2MoverMinX;
            moverMaxX = stage2MoverMaxX;
            moverY = stage2MoverY;
            movingSprites = new Sprite[moverY.length];
            moverDir = new int[movingSprites.length];
            for (int i = 0; i < movingSprites.length; i++) {
            	movingSprites[i] = new Sprite(assets.getPlatformSheet(),64,8);
                movingSprites[i].setVisible(true);
            	movingSprites[i].setPosition(moverMinX[i] * tileWidth, moverY[i] * tileHeight);
                moverDir[i] = 0;  // 0=right
            }
            
            
            switchX = stage2SwitchX;
            switchRow = stage2SwitchRow;
            switchSprites = new Sprite[switchX.length];
            lifeSprites = new Sprite[switchX.length];
            timeBonusSprites = new Sprite[switchX.length];
            for (int i = 0; i < switchSprites.length; i++) {
                //-- Load button sprite
                switchSprites[i] = new Sprite(assets.getSwitchSheet(),32,32);
                switchSprites[i].setFrameSequence(assets.switchFrames);
                switchSprites[i].setPosition((switchX[i] * tileWidth)+((tileWidth-switchSprites[i].getWidth())/2), (switchRow[i]+1)*tileHeight-switchSprites[i].getHeight());
                switchSprites[i].setVisible(true);
                

                //-- Load life sprite
                int[] frameSeq = {3,4};
                lifeSprites[i] = new Sprite(assets.getHeartSheet(),16,16);
                lifeSprites[i].setFrameSequence(frameSeq);
                lifeSprites[i].setFrame(0);
                lifeSprites[i].setVisible(false);

                //-- Load time bonus sprite
                timeBonusSprites[i] = new Sprite(assets.getTimerSheet(),15,17);
                timeBonusSprites[i].setVisible(false);
            }
            
            slideMinX = stage2SlideMinX;
            slideMaxX = stage2SlideMaxX;
            slideY = stage2SlideY;
            slidingSprites = new Sprite[slideY.length];
            slideDir = new int[slideY.length];
            for (int i = 0; i < slidingSprites.length; i++) {
            	slidingSprites[i] = new Sprite(assets.getSlidingSheet(),25,9);
            	slidingSprites[i].setFrameSequence(assets.slidingFrames);
            	slidingSprites[i].setPosition(slideMinX[i] * tileWidth,slideY[i] * tileHeight + tileHeight - slidingSprites[i].getHeight());
                slideDir[i] = 0;
                mainLayers.append(slidingSprites[i]);
                slidingSprites[i].setVisible(true);
            }
            
            patrolMinX = stage2PatrolMinX;
            patrolMaxX = stage2PatrolMaxX;
            patrolY = stage2PatrolY;
            patrolDir = new int[patrolY.length];
            patrolSprites = new Sprite[patrolY.length];
            for (int i = 0; i < patrolSprites.length; i++) {
            	patrolSprites[i] = new Sprite(assets.getPatrolSheet(),35,45);
                patrolSprites[i].setFrameSequence(assets.patrolFrames);
                patrolSprites[i].setPosition(patrolMinX[i] * tileWidth, patrolY[i] * tileHeight + tileHeight - patrolSprites[i].getHeight());
                patrolDir[i] = 2;  // 2=moving right
                mainLayers.append(patrolSprites[i]);
                patrolSprites[i].setVisible(true);
            }
            
        } 
        
        
        if (stage == 3) {
        	// The stage 3 key is in column 1 with its bottom on row 7 (y = 112 px).
        	keySprite.setPosition((1*tileWidth),(7*tileHeight)-keySprite.getHeight());
            dropperX = stage3DropperX;
            dropperRow = stage3DropperRow;
            dropperTimers = new int[dropperX.length];
            dropperStates = new int[dropperX.length];
            fallingSprites = new Sprite[dropperRow.length];
            for (int i = 0; i < dropperX.length; i++) {
                fallingSprites[i] = new Sprite(assets.getFallingSheet(),16,16);
                fallingSprites[i].setVisible(false);
                fallingSprites[i].setFrameSequence(assets.fallingFrames);
                fallingSprites[i].setPosition(dropperX[i] * tileWidth, 0 - fallingSprites[i].getHeight());
                mainLayers.append(fallingSprites[i]);
                // Stage 3 spreads its 11 rocks over head starts of 0 to 2700 in steps of 300.
                dropperTimers[i] = random.nextInt(10) * 300;
            }
            
            switchX = stage3SwitchX;
            switchRow = stage3SwitchRow;
            switchSprites = new Sprite[switchX.length];
            lifeSprites = new Sprite[switchX.length];
            timeBonusSprites = new Sprite[switchX.length];
            for (int i = 0; i < switchSprites.length; i++) {
                //-- Load button sprite
                switchSprites[i] = new Sprite(assets.getSwitchSheet(),32,32);
                switchSprites[i].setFrameSequence(assets.switchFrames);
                switchSprites[i].setPosition((switchX[i] * tileWidth)+((tileWidth-switchSprites[i].getWidth())/2), (switchRow[i]+1)*tileHeight-switchSprites[i].getHeight());
                switchSprites[i].setVisible(true);
                

                //-- Load life sprite
                int[] frameSeq = {3,4};
                lifeSprites[i] = new Sprite(assets.getHeartSheet(),16,16);
                lifeSprites[i].setFrameSequence(frameSeq);
                lifeSprites[i].setFrame(0);
                lifeSprites[i].setVisible(false);

                //-- Load time bonus sprite
                timeBonusSprites[i] = new Sprite(assets.getTimerSheet(),15,17);
                timeBonusSprites[i].setVisible(false);
            }
            
            patrolMinX = stage3PatrolMinX;
            patrolMaxX = stage3PatrolMaxX;
            patrolY = stage3PatrolY;
            patrolDir = new int[patrolY.length];
            patrolSprites = new Sprite[patrolY.length];
            for (int i = 0; i < patrolSprites.length; i++) {
            	patrolSprites[i] = new Sprite(assets.getPatrolSheet(),35,45);
                patrolSprites[i].setFrameSequence(assets.patrolFrames);
                patrolSprites[i].setPosition(patrolMinX[i] * tileWidth, patrolY[i] * tileHeight + tileHeight - patrolSprites[i].getHeight());
                patrolDir[i] = 2;  // 2=moving right
                mainLayers.append(patrolSprites[i]);
                patrolSprites[i].setVisible(true);
            }
        }
      
        // Appended after the rocks, sliders and patrols, so those enemies draw over the player.
        // The effect sprite draws just beneath the player.
        mainLayers.append(player);
        mainLayers.append(effectSprite);

        // Lives and time bonuses share the switch index, so each switch owns one life slot and
        // one time bonus slot.
        if(switchSprites != null) {
        	for (int i = 0; i < switchSprites.length; i++) {
        		mainLayers.append(switchSprites[i]);
        		mainLayers.append(lifeSprites[i]);
        		mainLayers.append(timeBonusSprites[i]);
        	}
        }
        
        // Position the door at the far right of the map
        doorSprite.setPosition(mapWidthPx - doorSprite.getWidth() - tileWidth, mapLayer.getHeight() - 80 - doorSprite.getHeight());
        doorSprite.setVisible(true);
        
        
        mainLayers.append(keySprite);
        keySprite.setVisible(true);


        
        // Anchor tilemap at (0, 0) in world space
        mapLayer.setPosition(0, 0);
        // Everything appended after the map draws behind it. Traps, platforms, movers, the door
        // and the backdrop therefore show only through empty map cells.
        mainLayers.append(mapLayer);

        
        if (stage == 0) {
	       	// Only the object types a stage filled in above are appended here; stage 3 adds none.
	       	for (int i = 0; i < trapSprites.length; i++) {
	       		mainLayers.append(trapSprites[i]);
	    	}
	       	
	       	for (int i = 0; i < platformSprites.length; i++) {
	       		mainLayers.append(platformSprites[i]);
	    	}
	       	
	    	for (int i = 0; i < movingSprites.length; i++) {
	       		mainLayers.append(movingSprites[i]);
	    	} 
        } else if (stage == 1) {
        	for (int i = 0; i < trapSprites.length; i++) {
	       		mainLayers.append(trapSprites[i]);
	    	}
	    	for (int i = 0; i < movingSprites.length; i++) {
	       		mainLayers.append(movingSprites[i]);
	    	}
        }else if (stage == 2) {       	       	
	       	for (int i = 0; i < platformSprites.length; i++) {
	       		mainLayers.append(platformSprites[i]);
	    	}
	    	for (int i = 0; i < movingSprites.length; i++) {
	       		mainLayers.append(movingSprites[i]);
	    	}
        }
        
        
        // Layers appended last are drawn underneath
        mainLayers.append(doorSprite);
        
        // Anchor background layer at (0, 0)
        backLayer.setPosition(0, 0);
        // The backdrop is the last layer and the bottom of the stack; stage 3 swaps in its own
        // backdrop earlier in this method.
        mainLayers.append(backLayer);

       
    }

    /**
     * Draws one frame. The intro and loading views each paint and return early. Otherwise the
     * scrolled world comes first, then dialog strips and labels, HUD text, overlay icons, the
     * transition strip, buttons, the canvas overlay and the closing bars, each later step covering
     * earlier ones. Some branches also advance state: the text reveal, the loading bar and the
     * closing fade.
     */
    public final void paint(Graphics g) 
    {
        // Start/restart midi music when appropriate
        try  
        {
            // Checked on every paint, so the music starts as soon as sound is enabled and restarts
            // whenever it is not playing. The rewind to time 0 follows the start call.
            if (game.soundEnabled && music.getState() != Player.STARTED)
            {
                music.start();
                music.setMediaTime(0L);
            }

        } catch (Exception ex) {
        }
        
        
        // --- Intro dialog screen ------------------------------------------
        if (showingIntro) 
        {
        	Graphics base = g;
        	GameScreen2 gs = this;

            // Dark blue background
        	base.setColor(1, 80, 126);
        	base.fillRect(0, 0, gs.screenWidth, gs.screenHeight);

        	base.setColor(0xFFFFFF);
        	// White dialog box 64 px above the buttons, inset 5 px on each side.
        	base.fillRoundRect(5, gs.rightButton.getY() - 64, gs.screenWidth - 10, 54, 10, 10);
        	base.setColor(0);
        	base.drawRoundRect(5, gs.rightButton.getY() - 64, gs.screenWidth - 10, 54, 10, 10);

            // Reveal dialog text character-by-character
        	String line = gs.dialogLines[gs.dialogIndex];
        	String visible;

            if (!gs.dialogDone) {
                // Two characters per paint while at least two remain. For a 7-character line the
                // index goes 0, 2, 4, 6; then 6 is not below 6, so the line is marked done and the
                // next paint shows all of it.
                if (gs.textCharIndex < line.length() - 1) {
                	gs.textCharIndex += 2;
                } else {
                	gs.dialogDone = true;
                }
                visible = line.substring(0, gs.textCharIndex);
            } else {
                visible = line;
            }
            // The buffer gets one byte per character for the renderer's encoded text.
            byte[] buf = new byte[visible.length()];
            TextRenderer.encode(visible, buf);
            TextRenderer.drawWrapped(base, buf, 0, visible.length(), (byte) 0, (byte) 0, false, 0, 7, gs.leftButton.getY() - 64, gs.screenWidth - 14, gs.screenHeight);

            // Show "Skip" hint only if not in loading sub-mode
            if (!gs.showingLoading) 
            {
            	String skipLabel = "Skip";
                byte[] skipBuf = new byte[skipLabel.length()];
                TextRenderer.encode(skipLabel, skipBuf);
                // The skip label is right-aligned, 15 px above the bottom edge.
                TextRenderer.drawBytes(base, skipBuf, 0, skipLabel.length(), (byte) 0, 0x0B, gs.screenWidth - TextRenderer.textWidth(skipBuf, 0, skipLabel.length(), (byte) 0), gs.screenHeight - 15);
                
                if (!gs.showingIntro) {
                	String okLabel = "OK";
                    byte[] okBuf = new byte[okLabel.length()];
                    TextRenderer.encode(okLabel, okBuf);
                    TextRenderer.drawBytes(base, okBuf, 0, okLabel.length(), (byte) 0, 0x0B, gs.screenWidth / 2 - TextRenderer.textWidth(okBuf, 0, okLabel.length(), (byte) 0) / 2, gs.screenHeight - 15);

                }
            }
           
            // Buttons are drawn over the intro box before returning, so the world layers are never
            // painted in this mode.
            gs.uiLayers.setViewWindow(0, 0, gs.screenWidth, gs.screenHeight);
            gs.uiLayers.paint(base, 0, 0);
            return;
        }

        // --- Loading screen -----------------------------------------------
        if (showingLoading) {
        	Graphics base = g;
        	GameScreen2 gs = this;

            base.setColor(1, 80, 126);
            base.fillRect(0, 0, gs.screenWidth, gs.screenHeight);
            // In the loading view the centre button advances one frame per paint and is recentred
            // 30 px above the bottom edge.
            gs.centerButton.nextFrame();
            gs.centerButton.setPosition(gs.screenWidth / 2 - gs.centerButton.getWidth() / 2, gs.screenHeight - 30 - gs.centerButton.getHeight());
            base.setColor(0xFF0000);
            base.drawRoundRect(5, gs.screenHeight - 20, gs.screenWidth - 10, 5, 5, 5);
            base.fillRoundRect(5, gs.screenHeight - 20, gs.loadingProgress, 5, 5, 5);

            // Animate loading bar; transition to tips screen when bar is full
            if (gs.loadingProgress < gs.screenWidth - 10) {
            	gs.loadingProgress += 4;
            } else {
            	// When the bar is full the flow moves on: the tips view is shown over gameplay,
            	// the right button appears and the centre button is hidden.
            	gs.showingLoading = false;
            	gs.showingTips = true;
            	gs.rightButton.setVisible(true);
            	gs.centerButton.setVisible(false);
            }
            String loadLabel = "Loading...";
            byte[] loadBuf = new byte[loadLabel.length()];
            TextRenderer.encode(loadLabel, loadBuf);
            TextRenderer.drawBytes(base, loadBuf, 0, loadLabel.length(), (byte) 0, 0x0A, gs.screenWidth / 2 - TextRenderer.textWidth(loadBuf, 0, loadLabel.length(), (byte) 0) / 2,gs.screenHeight - 15);
         
            gs.uiLayers.setViewWindow(0, 0, gs.screenWidth, gs.screenHeight);
            gs.uiLayers.paint(base, 0, 0);
            return;
        }

        // --- Normal gameplay rendering -----------------------------------
        Graphics base = g;
        GameScreen2 gs = this;

        // The view window starts at viewX, viewY in map pixels, so the world scrolls while the
        // screen origin stays at 0, 0.
        gs.mainLayers.setViewWindow(gs.viewX, gs.viewY, gs.screenWidth, gs.screenHeight);
        gs.mainLayers.paint(base, 0, 0);

        //----- Cập nhật hội thoại tips --//
        if (gs.showingTips && gs.tipIndex < gs.tipLines.length) {
        	base.setColor(0xFFFFFF);
        	base.fillRect(0, gs.screenHeight - 60, gs.screenWidth, 60);
        	// Tips strip: a 60 px white band across the bottom with the close mark at the right
        	// edge. The tip text uses the shared reveal in drawDialog.
        	TextRenderer.drawText(base, "x", 0x0A, gs.screenWidth - 8, gs.screenHeight - 15);
           gs.drawDialog(base, gs.tipLines[gs.tipIndex]);

        }
        
        //----- Tương tác kho -----//
        if ((gs.doorInRange && gs.doorSprite.getFrame() <= 1 ) || gs.onSwitch) {
        	// The interaction label shows while standing on a switch, or at the door with the key
        	// while the door is still on its first two frames.
        	TextRenderer.drawText(base, "Mở", 0x0A, gs.screenWidth / 2 - TextRenderer.textWidth("Mở"), gs.screenHeight - 15);
        }
        
        // Both door prompts use the same strip. Which one appears was decided by whether the key
        // was held when the door was first touched.
        if (gs.showingOpenPrompt) {
        	base.setColor(0xFFFFFF);
        	base.fillRect(0, gs.screenHeight - 60, gs.screenWidth, 60);
        	TextRenderer.drawText(base, "OK", 0x0A, gs.screenWidth / 2 - TextRenderer.textWidth("OK"), gs.screenHeight - 15);
        	gs.drawDialog(base, gs.openPrompt);
        }
        
        if (gs.showingKeyNeededPrompt) {
        	base.setColor(0xFFFFFF);
        	base.fillRect(0, gs.screenHeight - 60, gs.screenWidth, 60);
        	TextRenderer.drawText(base, "OK", 0x0A, gs.screenWidth / 2 - TextRenderer.textWidth("OK"), gs.screenHeight - 15);
        	gs.drawDialog(base, gs.keyNeededPrompt);
        }
        
        //----- Đoạn tin nhắn cảnh báo -----//
        if (gs.showingWarning) {
        	base.setColor(0xFFFFFF);
        	base.fillRect(0, gs.screenHeight - 60, gs.screenWidth, 60);
           TextRenderer.drawText(base, "x", 0x0A, gs.screenWidth - 8, gs.screenHeight - 15);
           gs.drawDialog(base, gs.warningLines[gs.warningIndex]);

        }
        
        // Draw a vertical line above each visible falling rock
        if (gs.fallingSprites != null) {
        	for (int i = 0; i < gs.fallingSprites.length; i++) {
        		if (gs.fallingSprites[i].isVisible()) {
        			base.setColor(0xFFFFFF);
        			// Guide line for each visible rock, from the top of the screen down to the
        			// rock's top edge at its horizontal centre. Subtracting the view origin
        			// converts map to screen coordinates.
        			base.drawLine(gs.fallingSprites[i].getX() + (gs.fallingSprites[i].getWidth() / 2)- gs.viewX, 0, gs.fallingSprites[i].getX() + (gs.fallingSprites[i].getWidth() / 2) - gs.viewX, gs.fallingSprites[i].getY() - gs.viewY);
        		}
        	}
        }
        
        // ----- TIME WARNING CHOICE DIALOG --//
        if (gs.timeWarning) {
        	GameScreen2 ga = gs;
        	String timeLowLine;
        	String shopOfferLine;
        	
        	 timeLowLine = "Bạn sắp hết thời gian !";
        	 shopOfferLine = "Vào shop để mua thời gian ?";
            base.setColor(0x4E, 0xA3, 0xF0);
            // A 220 px wide box centred horizontally around the screen's middle. The white 20 px
            // band inside holds the pulsing choice label.
            base.fillRoundRect((ga.screenWidth / 2) - 110, ga.screenHeight - 20 - 35 - (ga.screenHeight / 2), 220, 57, 7, 7);
            base.setColor(0xFFFFFF);
            base.fillRect((ga.screenWidth / 2) - 110, ga.screenHeight - 25 - (ga.screenHeight / 2), 220, 20);
            base.setColor(0);
            base.drawRoundRect((ga.screenWidth / 2) - 110, ga.screenHeight - 20 - 35 - (ga.screenHeight / 2), 220, 57, 7, 7);
            TextRenderer.drawString(base, timeLowLine, 1, (ga.screenWidth / 2), ga.screenHeight - 20 - 35 - (ga.screenHeight / 2));
            TextRenderer.drawString(base, shopOfferLine, 1, (ga.screenWidth / 2), ga.screenHeight - 20 - 20 - (ga.screenHeight / 2));

            // Up to 200 the tight label is drawn, above that the spaced one. The first paint past
            // 400 draws the spaced label and resets the timer, so the two alternate.
            if ((ga.promptChoice == 0)) {
                if (ga.warningTimer <= 200) {               
                	TextRenderer.drawString(base, "<< Chấp nhận >>", 0, (ga.screenWidth / 2), ga.screenHeight - 22 - (ga.screenHeight / 2));
                } else if (ga.warningTimer <= 500) {
                	TextRenderer.drawString(base, "<<  Chấp nhận  >>", 0, (ga.screenWidth / 2), ga.screenHeight - 22 - (ga.screenHeight / 2));
                    if (ga.warningTimer > 400) {
                    	ga.warningTimer = 0;
                    }
                }
            } else if ((ga.promptChoice == 1)) {
                if (ga.warningTimer <= 200) {                 
                	TextRenderer.drawString(base, "<< Bỏ qua >>", 0, (ga.screenWidth / 2), ga.screenHeight - 22 - (ga.screenHeight / 2));
                 } else if (ga.warningTimer <= 500) {
                	 TextRenderer.drawString(base, "<<  Bỏ qua  >>", 0, (ga.screenWidth / 2), ga.screenHeight - 22 - (ga.screenHeight / 2));
                     if (ga.warningTimer > 400) {
                     	ga.warningTimer = 0;
                     }
                 }
            }
        }


        // HUD: menu label, lives and time left
        if (gs.game.myCanvas != null)
        {if (!gs.jumping && !gs.falling && !gs.dead && gs.playerState != 11 && !gs.showingOpenPrompt && !gs.showingKeyNeededPrompt && !gs.showingLoading && !gs.stageLoading && !gs.showingIntro && !gs.showingTips && !gs.showingWarning && !gs.timeWarning && !gs.game.myCanvas.menuOpen ) {
				// The menu hint appears only when the player is idle on the ground and no dialog,
				// prompt, transition, time choice or canvas menu is active.
				TextRenderer.drawText(base, "Menu", 0x0A, gs.screenWidth - TextRenderer.textWidth("Menu"), gs.screenHeight - 15);
			}
			// The lives count is hidden once lives drop below zero, the same test that ends the
			// game in update.
			if (gs.game.lives >= 0) {

				TextRenderer.drawText(base, "x " + gs.game.lives, 0x0A, gs.lifeIcon.getX() + gs.lifeIcon.getWidth(), gs.lifeIcon.getY());
			}
			
			// Seconds use integer division, so a timeLeft of 4999 shows as x4.
			TextRenderer.drawText(base,"x"+ (gs.timeLeft/1000), 2, gs.timerIcon.getX() + gs.timerIcon.getWidth(), gs.timerIcon.getY());
            if (gs.game.myCanvas != null) 
            {
            	// The canvas menu is painted on every frame while a canvas exists; what it draws
            	// depends on its menuState.
            	gs.game.myCanvas.paintMenu(base, gs.game.myCanvas.menuState);
            }
           
        }

        // Overlay: time's up, game over and HUD icons
        gs.overlayLayers.setViewWindow(0, 0, gs.screenWidth, gs.screenHeight);
        // Overlay icons come after the world and HUD text, so the hearts, key and timer icons and
        // the end messages stay visible over gameplay.
        gs.overlayLayers.paint(base, 0, 0);
     
    	
        
        // "Loading..." strip displayed at top during stage transition
        if (gs.stageLoading && gs.stage < 3) {
        	// The blue transition strip shows only while moving to stages 1 to 3; the step after
        	// the last stage shows none.
        	base.setColor(0xFF);
        	base.fillRect(0, 0, gs.screenWidth, 20);
        	TextRenderer.drawText(base, "Loading...", 0x0A,gs.screenWidth / 2 - TextRenderer.textWidth("Loading...") / 2, 0);
        }
       
    	// Buttons are painted after the overlay, and the canvas overlay after them, as the top
    	// layer.
    	gs.uiLayers.setViewWindow(0, 0, gs.screenWidth, gs.screenHeight);
        gs.uiLayers.paint(base, 0, 0);

        // Canvas overlay on top of everything
        if (gs.game.myCanvas != null) {
        	// The canvas draws its own overlay last, above the buttons.
        	gs.game.myCanvas.paintOverlay(base);
        }
        
        // Black bars growing from top and bottom after the last stage
        if (gs.endingFade) {
        	if (gs.endingFade) {
                // Bars grow 5 px per paint until each is more than half the screen plus 50 px; on
                // a 320 px screen that takes 43 paints, ending at 215. Then the level is flagged
                // as won, only the centre button stays and the music is stopped and closed.
                if (gs.endingFadeHeight <= gs.screenHeight / 2 + 50) {
                	gs.endingFadeHeight += 5;
                } else {
                	gs.game.myCanvas.levelWon = true;
                	gs.centerButton.setVisible(true);
                	gs.leftButton.setVisible(false);
                	gs.rightButton.setVisible(false);
                	gs.endingFade = false;
                	gs.endingFadeHeight = 0;
                    try
                    {
                       gs.music.stop();
                       gs.music.close();

                    } catch (Exception ex) {
                    }
                }
            }
        	base.setColor(0);
        	// The top bar grows downward and the bottom bar upward. On the paint that finishes,
        	// the height has already been reset to 0, so nothing is drawn.
        	base.fillRect(0, 0, gs.screenWidth, gs.endingFadeHeight);
        	base.fillRect(0, gs.screenHeight - gs.endingFadeHeight, gs.screenWidth, gs.endingFadeHeight);
        }

	}

    // Helper to render a line of wrapped dialog text into the bottom bar
    private void drawDialog(Graphics g, String line) 
    {
    	String shown;
        // Same two-characters-per-call reveal as the intro, sharing textCharIndex and dialogDone
        // with it.
        if (!dialogDone) {
            if (textCharIndex < line.length() - 1) {
            	textCharIndex += 2;
            } else {
            	dialogDone = true;
            }
            shown = line.substring(0, textCharIndex);
        } else {
            shown = line;
        }
        byte[] buf = new byte[shown.length()];
        TextRenderer.encode(shown, buf);
        // The text area depends on which buttons show. With a left button visible, text starts 5
        // px right of it; with a right button visible, text starts at x = 5 and its width leaves
        // room for that button. The two checks are independent, so both draws happen when buttons
        // show on both sides.
        if (leftButton.isVisible() || lowerLeftButton.isVisible()) {
        	TextRenderer.drawWrapped(g, buf, 0, shown.length(), (byte) 0, (byte) 0, false, 0, leftButton.getX() + leftButton.getWidth() + 5, screenHeight - 50, screenWidth - leftButton.getX() - leftButton.getWidth() - 5 - 5, screenHeight);
        }
        if (lowerRightButton.isVisible() || rightButton.isVisible()) {
        	TextRenderer.drawWrapped(g, buf, 0, shown.length(), (byte) 0, (byte) 0, false, 0, 5, screenHeight - 50, screenWidth - rightButton.getWidth() - 5 - 5, screenHeight);
        }
    }

    /**
     * One simulation tick. Timers run first, then an early return during loading or the closing
     * fade, then input and motion, death and respawn, ground collisions, pickups, door and switch
     * animations, and finally rocks, traps, platforms and enemies. Later steps read flags set
     * earlier in the same call; for example, dead set by a collision stops the pickups further
     * down.
     */
    public final void update()
    {
        // ---- Invincibility period timer ------------------------------------
    	if (game.lives >= 0 && invincible) {
        	// Invincibility lasts until blinkTimer reaches 400. The player is made visible at the
        	// end in case the blinking left it hidden.
        	blinkTimer += frameDelta;

            if (blinkTimer >= 400) {
            	invincible = false;
            	blinkTimer = 0;
            	player.setVisible(true);
            }
        }

        // ---- Idle animation counter ----------------------------------------
        if (onGround && playerState == 0) {
        	// Counts time spent standing still. Any other state, or leaving the ground, resets it,
        	// and the idle branch plays the blink animation once it reaches 3000.
        	idleTimer += frameDelta;
        } else {
        	idleTimer = 0;
        }

        // ---- Stage transition countdown after the door opened --------------
        if (stageLoading) 
        {
        	transitionTimer += frameDelta;
            
            // Stage 3 and later use a shorter delay
            if (stage < 3) {
                // Waits 1500 before building stages 1 to 3, and 500 before the step after the last
                // stage, which nextStage turns into the closing fade.
                if (transitionTimer >= 1500) {
                	stageLoading = false;
                	transitionTimer = 0;
                	nextStage();
                }
            }else {
                if (transitionTimer >= 500) {
                	stageLoading = false;
                	transitionTimer = 0;
                	nextStage();
                }
            }
            	

            
        }

        // Drives the pulse of the selected label in the time-warning dialog.
        if (timeWarning) {
        	warningTimer += frameDelta;
        }
        
        // ---- Pause counter while playerState is 11 --------------------------
        if (playerState == 11) {
        	pauseTimer += frameDelta;

            // After 1200 in state 11, the player is put back at the stage start exactly as in a
            // death respawn, but lives and the clock are left alone. Leaving state 11 lets the
            // else branch clear pauseTimer on the next tick.
            if (pauseTimer >= 1200) {
            	GameScreen2 ga = this;

                // Reposition player at the start of the map
                if (stage == 3) {
                    // Stage 3 puts the player's feet 16 px above the map bottom; the other stages
                    // use 80 px.
                    ga.viewY = ga.mapHeightPx - ga.screenHeight;
                    viewX = 0;

                    ga.player.setPosition(16, ga.mapHeightPx - 16 - ga.player.getHeight());
                    ga.player.setFrameSequence(ga.assets.idleFrames);
                    ga.player.setTransform(Sprite.TRANS_NONE);
                } else {
                    ga.viewY = ga.mapHeightPx - ga.screenHeight;
                    ga.viewX = 0;

                    ga.player.setPosition(16, ga.mapHeightPx - 80 - ga.player.getHeight());
                    ga.player.setFrameSequence(ga.assets.idleFrames);
                    ga.player.setTransform(Sprite.TRANS_NONE);
                }

                ga.invincible = true;
                ga.falling = false;
                ga.jumping = false;
                ga.deathBounceCount = 0;
                ga.onGround = true;
                ga.landedOnPlatform = false;
                ga.landedOnMover = false;
                ga.playerState = 0;
                ga.player.setFrameSequence(ga.assets.idleFrames);
                dead = false;
                signSprite.setVisible(false);
            }
        } else {
        	pauseTimer = 0;
        }

        // ---- Countdown timer (only counts while actively playing) ----------
        if (!stageLoading && !showingIntro && !showingTips && !showingWarning && !dead && !showingLoading && !timeWarning) {
        	// The clock stops during the transition, dialogs, death, loading and the time-warning
        	// choice.
        	timeLeft -= frameDelta;

            // Offer to buy more time at 5 s
            if (timeLeft <= 5000 && !timeWarningShown) {
            	// timeWarningShown keeps the shop offer to a single appearance.
            	timeWarningShown = true;
            	timeWarning = true;
            }

            // Time's up
            if (timeLeft <= 0) {
            	// Running out counts as a death: the death sequence plays, and the respawn refills
            	// the clock to 60000.
            	timeUpSprite.setVisible(true);
            	dead = true;
            }
        }

        // ---- Rock fall timing ----------------------------------------------
        if (fallingSprites != null) {
            // Rock cycle: a hidden rock counts to 3000 and is released. While a visible rock is at
            // or below its target row it counts to 2000 and is then switched to rising. The
            // movement itself happens later in this update.
            for (int i = 0; i < dropperTimers.length; i++) {
                if (!fallingSprites[i].isVisible()) {
                	dropperTimers[i] += frameDelta;

                    // After 3 s idle, make falling sprite visible and start fall
                    if (dropperTimers[i] >= 3000) {
                    	fallingSprites[i].setVisible(true);
                    	dropperStates[i] = 1;  // falling
                    	dropperTimers[i] = 0;
                    }
                } else if (fallingSprites[i].getY() >= dropperRow[i]*tileHeight) {
                    // At target row: wait 2 s then signal rise-back
                	dropperTimers[i] += frameDelta;

                    if (dropperTimers[i] >= 2000) {
                    	dropperStates[i] = 2;  // rising back
                    	dropperTimers[i] = 0;
                    }
                }
            }
        }

        // ---- Trap countdown timers -----------------------------------------
        if (trapSprites != null) {
              for (int i = 0; i < trapSprites.length; i++) 
              {
                if(trapSprites[i].isVisible()) 
            	  {
            		// Trap timers run only while a trap is visible; the drop code waits until a
            		// timer passes 500.
            		trapTimers[i] += frameDelta;
            		  
            	  }
            }
            
        }

        // ---- Game over: close the canvas after 2.5 s -----------------------
        if(gameOverSprite.isVisible()) 
        {
        	// When this countdown ends, game.myCanvas is cleared, and paint then draws no HUD text
        	// because it checks that field for null.
        	gameOverTimer += frameDelta;
        	if(gameOverTimer >= 2500) 
        	{
        		gameOverSprite.setVisible(false);
        		gameOverTimer = 0;
        		game.myCanvas.gameOver();
        		game.myCanvas = null;
        	}
        }


        // ---- Animate player sprite ------------------------------------------
        if (!dead) {
        	// Normal animation advances one frame per tick. While dead, the death step advances
        	// the frames instead.
        	player.nextFrame();
        }

        // ---- Nothing else moves while loading or during the ending fade ----
        if (showingLoading || endingFade) {
        	// Nothing after this runs during loading or the closing fade, so the player cannot
        	// move, collide or die there.
        	return;
        }

        // ---- Blink invincible player -----------------------------------------
        if (game.lives >= 0 && invincible) {
        	// Toggling visibility each tick makes the player flash until invincibility ends.
        	player.setVisible(!player.isVisible());
        }

        // ---- Handle player input (left / right / duck / idle) --------------
        if (onGround && !showingTips && !showingIntro && !dead && !showingOpenPrompt && !showingKeyNeededPrompt && !doorOpening && !stageLoading && !gameOverSprite.isVisible()) 
        {
            GameScreen2 ga = this;

            // Deadly tiles under and at the player
            if (!dead) {
            	// Probes at the horizontal centre: the pit check uses the feet, and the spike
            	// check uses both the head and the feet.
            	ga.checkPitAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            	ga.checkSpikeAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY());
            	ga.checkSpikeAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            }

            // While on rising/lifting platform, move player upward and drift player with floor
            if (ga.landedOnPlatform) {
                // Riding a rising platform moves the player up by the platform's 4 px each tick.
                ga.player.move(0, -ga.moveSpeed);
            } else if (ga.landedOnMover) 
            {                      	
            	// Riding a mover moves the player and the view by the mover's 4 px in its current
            	// direction. scrollViewTo may still keep the view still while the player is inside
            	// its dead zone.
            	if (ga.moverDir[ga.moverIndex] == 0) 
            	{
                    	ga.player.move(ga.moveSpeed, 0);
                    	
                    	  ga.scrollViewTo(viewX+ga.moveSpeed, viewY);
                    }else if (ga.moverDir[ga.moverIndex] == 2)  
                    {
                    	ga.player.move(-ga.moveSpeed, 0);
                    	ga.scrollViewTo(viewX-ga.moveSpeed, viewY);
                    }
            }

            // Right input handling
            if (ga.rightHeld) 
            {
            	// edgeMargin (6) is the walk step. After moving, the point under the feet centre
            	// is probed, and a fall starts when there is no solid tile, platform or mover
            	// there. landOnPlatform and landOnMover also snap the player onto what they find,
            	// and they run only when the tile test fails.
            	ga.moveRight(ga.assets.walkFrames, ga.edgeMargin);
                if (!ga.isSolidAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight())
                && !ga.landOnPlatform() && !ga.landOnMover()) 
                {
                      ga.startFalling();
                }
            } 
            // Left input handling
            else if (ga.leftHeld) 
            {
            	ga.moveLeft(ga.assets.walkFrames, ga.edgeMargin);
                if (!ga.isSolidAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight())
                && !ga.landOnPlatform() && !ga.landOnMover()) 
                {
                          ga.startFalling();
                }
            }
            // Duck input
            else if (ga.duckHeld) {
            	GameScreen2 gb = ga;

                // Duck frames are set only when entering state 5, so the sequence is not restarted
                // every tick.
                if (ga.playerState != 5) {
                	gb.player.setFrameSequence(gb.assets.duckFrames);
                	gb.playerState = 5;
                }
            } 
            // Idle (no movement keys held)
            else {
                // After 3000 of standing still, the blink sequence plays once. When its last frame
                // shows, the idle sequence returns and the counter restarts.
                if (ga.idleTimer >= 3000) 
                {
                    if (!ga.playingIdle) 
                    {
                    	ga.player.setFrameSequence(ga.assets.blinkFrames);
                        ga.playingIdle = true;
                    } else if (ga.player.getFrame() == ga.player.getFrameSequenceLength() - 1) {
                    	ga.idleTimer = 0;
                    	ga.playingIdle = false;
                    	ga.player.setFrameSequence(ga.assets.idleFrames);
                    }
                }
               
                // A return to idle from any other state swaps in the idle frames once. The blink
                // sequence keeps state 0, so this does not cut it short.
                if (ga.playerState != 0) 
                {
                	ga.player.setFrameSequence(ga.assets.idleFrames);
                	ga.playerState = 0;
                }

                // Start falling if nothing is underfoot
                if (ga.facing == 0 && !ga.isSolidAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight())
                && !ga.landOnPlatform() && !ga.landOnMover()) {
                	// Standing still also checks for support, so a platform or mover moving away
                	// drops the player.
                	ga.startFalling();
                }
                
                if (ga.facing == 2 && !ga.isSolidAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight())
                && !ga.landOnPlatform() && !ga.landOnMover()) {
                	ga.startFalling();
                }
            }
        }

        // ---- Jump input ----------------------------------------------------
        if (jumpRequested && !jumping && !falling && !showingTips && !showingIntro && !dead && !showingOpenPrompt && !showingKeyNeededPrompt && !doorOpening && !stageLoading && !gameOverSprite.isVisible()) {
        	GameScreen2 ga = this;
        	// A jump needs only that the player is neither jumping nor falling. It clears both
        	// landed flags and starts the rise at velocity 8.
        	onGround = false;
        	ga.landedOnPlatform = false;
        	ga.landedOnMover = false;
        	ga.jumpVelocity = 8;
        	ga.jumping = true;
        	ga.player.setFrameSequence(ga.assets.jumpFrames);
        	ga.playerState = 3;

            // Issue horizontal movement at jump start
            if (ga.leftHeld) {
            	// Direction keys held at take-off move the player once and set the facing
            	// transform. With both held, both moves happen and the right-facing transform is
            	// applied last.
            	ga.moveLeft(ga.assets.jumpFrames, ga.edgeMargin);
            	ga.player.setTransform(Sprite.TRANS_MIRROR);
            }

            if (ga.rightHeld) 
            {
            	ga.moveRight(ga.assets.jumpFrames, ga.edgeMargin);
            	ga.player.setTransform(Sprite.TRANS_NONE);
            }
        }

        // ---- Upward jump phase ---------------------------------------------
        if (jumping && !dead) {
            GameScreen2 ga = this;

            if (!ga.dead) {
            	ga.checkSpikeAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY());
            }

            // Apply horizontal jump movement
            if (ga.leftHeld) { ga.moveLeft(ga.assets.jumpFrames, ga.edgeMargin); }
            // Both keys can apply during the rise, unlike the fall, which picks one.
            if (ga.rightHeld) { ga.moveRight(ga.assets.jumpFrames, ga.edgeMargin); }

            // Move player upward by jumpVelocity, update view proportionally
            ga.player.move(0, -ga.jumpVelocity * ga.jumpScale);
            ga.scrollViewTo(viewX, viewY - ga.jumpVelocity*ga.jumpScale);
       
            
            // Decelerate upward motion
            ga.jumpVelocity--;
            // State 3 is restored after any sideways move, so the top-of-map test in
            // hitsCeilingAt, which requires state 3, applies.
            ga.playerState = 3;

            // Check ceiling collision (not in stage 3)
            boolean hitCeiling = false;

            // Stage 3 skips the ceiling check. The probe sits at half the player's width when
            // moving or facing left, and at two-thirds otherwise.
            if (stage != 3) {
                if (ga.leftHeld) {
                	hitCeiling = ga.hitsCeilingAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY());
                } else if (ga.rightHeld) {
                	hitCeiling = ga.hitsCeilingAt(ga.player.getX() + (2 * ga.player.getWidth()) / 3, ga.player.getY());
                } else if (ga.facing == 0) {
                	hitCeiling = ga.hitsCeilingAt(ga.player.getX() + (2 * ga.player.getWidth()) / 3, ga.player.getY());
                } else if (ga.facing == 2) {
                	hitCeiling = ga.hitsCeilingAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY());
                }
            }

            // Start falling if velocity spent or hit ceiling
            if (ga.jumpVelocity < 0 || hitCeiling) {
            	// At the apex or on a ceiling hit, fallStartY records where the fall begins, the
            	// velocity restarts at 0 and the fall frames are set.
            	ga.fallStartY = ga.player.getY();
            	ga.jumping = false;
            	ga.jumpVelocity = 0;
            	ga.falling = true;
            	ga.player.setFrameSequence(ga.assets.fallFrames);
            }
        }

        // ---- Falling phase -------------------------------------------------
        if (falling && !dead) {
        	GameScreen2 ga = this;

            // Deadly tiles under the player
            if (!ga.dead) {
            	// While falling, only the feet are checked for pits and spikes; the head check
            	// runs only when grounded or rising.
            	ga.checkPitAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            	ga.checkSpikeAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            }
           
            
            // Apply mid-air movement controls
            if (ga.leftHeld) {
            	// Only one direction applies per falling tick, and left takes priority.
            	ga.moveLeft(ga.assets.fallFrames, ga.edgeMargin);
            } else if (ga.rightHeld) {
            	ga.moveRight(ga.assets.fallFrames, ga.edgeMargin);
            }

            // moveLeft or moveRight may have just set state 1 or 2. Forcing 4 before the vertical
            // scroll makes scrollViewTo treat the motion as downward.
            ga.playerState = 4;

            // Accelerating downward motion (gravity simulation)
            ga.player.move(0, ga.jumpVelocity*ga.jumpScale);
            ga.scrollViewTo(viewX, viewY + ga.jumpVelocity*ga.jumpScale);

            
            if (ga.jumpVelocity < 8) {
            	ga.jumpVelocity++;
            }

            // Detect whether player should land flat on the ground
            boolean flat = false;

            // Landing probe at feet level, at the same horizontal points as the ceiling probe, but
            // shifted 6 px left when moving left. hitsWallAt checks tiles only when onGround is
            // false, which holds here.
            if (ga.leftHeld) {
            	flat = ga.hitsWallAt(ga.player.getX() + ga.player.getWidth() / 2 - ga.edgeMargin, ga.player.getY() + ga.player.getHeight());
            } else if (ga.rightHeld) {
            	flat = ga.hitsWallAt(ga.player.getX() + (2 * ga.player.getWidth()) / 3, ga.player.getY() + ga.player.getHeight());
            } else if (ga.facing == 0) {
            	flat = ga.hitsWallAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            } else if (ga.facing == 2) {
            	flat = ga.hitsWallAt(ga.player.getX() + ga.player.getWidth() / 2, ga.player.getY() + ga.player.getHeight());
            }

            // Landing example with 16 px tiles: the fall began with feet at 132 and the feet are
            // now at 150, so groundY = 9 and 132 <= 144 allows landing. The lip 150 - 144 = 6 then
            // lifts the player so the feet rest on y = 144.
            int groundY = (ga.player.getY() + ga.player.getHeight()) / tileHeight;

            // Land on ground if facing flat and drop distance covers the full tile height
            if (flat && ga.fallStartY + ga.player.getHeight() <= groundY * tileHeight) {
            	ga.playerState = 0;
            	ga.player.setFrameSequence(ga.assets.idleFrames);
            	ga.falling = false;
            	ga.jumping = false;
            	ga.jumpVelocity = 0;
            	ga.onGround = true;

                int lip = ga.player.getY() + ga.player.getHeight() - ((ga.player.getY() + ga.player.getHeight()) / tileHeight)*tileHeight;

                ga.player.setPosition(ga.player.getX(), ga.player.getY() - lip);
            }

            // Stop falling on platform or mover contact
            if (ga.landOnPlatform() || ga.landOnMover()) {
            	// landOnPlatform or landOnMover has already set onGround and snapped the feet, so
            	// this only ends the fall.
            	ga.playerState = 0;
            	ga.player.setFrameSequence(ga.assets.idleFrames);
            	ga.falling = false;
            	ga.jumping = false;
            	ga.jumpVelocity = 0;
            }

            // Die if player drops below the map
            if (ga.player.getY() + ga.player.getHeight() > ga.mapHeightPx) {
            	// Dropping below the bottom of the map counts as a death.
            	dead = true;
            }
        }

        // ---- Death animation -----------------------------------------------
        if (dead) {
            GameScreen2 ga = this;

            // Switch to death sprite sequence on first frame of death
            if (playerState != 7) {
            	// Entering state 7 once starts the death frames and zeroes the hop counter.
            	ga.playerState = 7;
            	ga.player.setFrameSequence(ga.assets.deathFrames);
            	ga.deathBounceCount = 0;
            }

            // Death steps, one per tick: finish the death frames, hop up 20 px five times, then
            // drop 20 px per tick until more than 200 px below the bottom of the view, then
            // respawn.
            if (player.getFrame() != player.getFrameSequenceLength() - 1) {
                // Still animating: advance death frame
            	player.nextFrame();
            } else if (ga.deathBounceCount <= 4) {
                // Hop up a few times
            	ga.player.move(0, -20);
            	ga.deathBounceCount++;
            } else if (ga.player.getY() <= viewY + screenHeight+200) {
                // Still near the screen: drop down
            	ga.player.move(0, 20);
            } else {
                // Off-screen: reset player, subtract a life
            	if (stage == 3) {
                	viewY = mapHeightPx - screenHeight;
                    viewX = 0;

                    ga.player.setPosition(16, mapHeightPx - 16 - player.getHeight());
                    ga.player.setFrameSequence(ga.assets.idleFrames);
                    ga.player.setTransform(Sprite.TRANS_NONE); // orientación correcta
                } else {
                	viewY = mapHeightPx - screenHeight;
                    viewX = 0;

                    ga.player.setPosition(16, mapHeightPx - 80 - player.getHeight());
                    ga.player.setFrameSequence(ga.assets.idleFrames);
                    ga.player.setTransform(Sprite.TRANS_NONE); // orientación correcta
                }

            	// The respawn resets the motion flags and sets invincibility so the player
            	// flashes, then costs one life.
            	ga.invincible = true;
            	ga.falling = false;
            	ga.jumping = false;
            	ga.deathBounceCount = 0;
            	ga.onGround = true;
            	ga.landedOnPlatform = false;
            	ga.landedOnMover = false;
            	ga.playerState = 0;
            	ga.player.setFrameSequence(ga.assets.idleFrames);
            	dead = false;

            	ga.game.lives--;

            	ga.timeUpSprite.setVisible(false);

            	// Only a clock that ran out is refilled; otherwise the remaining time carries
            	// over.
            	if (ga.timeLeft <= 0) {
            		// Refill the clock if it ran out
            		ga.timeLeft = 60000;
            	}

            	// Lives below zero mean game over: the player stays hidden, and the game-over drop
            	// and its 2500 countdown begin.
            	if (ga.game.lives < 0) 
            	{
            		ga.player.setVisible(false);
            		ga.gameOverSprite.setVisible(true);
            	}
            }
        }

        // ---- Collision checks on ground ------------------------------------
        if (onGround && !dead) {
        	GameScreen2 ga = this;

            // Reaching the door shows a prompt once a stage; with the key it can be opened
        	if (player.collidesWith(ga.doorSprite, true)) {
        		// The first touch in a stage opens one prompt: the open prompt when the key is
        		// held (keyIcon visible), the key-needed prompt otherwise. The right button is
        		// shown with it.
        		if (!ga.doorReached) {
        			if (ga.keyIcon.isVisible()) {
        				ga.showingOpenPrompt = true;

        			} else {
        				ga.showingKeyNeededPrompt = true;

        			}
        			ga.rightButton.setVisible(true);

        			ga.doorReached = true;
        		}
        		// doorInRange is set on every touching tick while the key is held, which keeps the
        		// interaction label on.
        		if (ga.keyIcon.isVisible()) {
        			ga.doorInRange = true;
        		}
        	}

            // Key pickup check
            if (ga.player.collidesWith(ga.keySprite, true)) {
            	// Picking up the key shows the HUD icon and hides the map copy; the door checks
            	// above read the icon from the next tick on.
            	ga.keyIcon.setVisible(true);
            	ga.keySprite.setVisible(false);

            }

            // Trap collision
            if (ga.trapSprites != null) {
                for (int i = 0; i < ga.trapSprites.length; i++) {
                    // A trap kills only when the player's vertical middle is at or below the
                    // trap's bottom and the trap lies fully inside the player's horizontal span.
                    // The trap is then hidden and sent back to its start with its timer cleared.
                    if (ga.player.getY() + ga.player.getHeight() / 2 >= ga.trapSprites[i].getY() + ga.trapSprites[i].getHeight()) {
                        if (ga.player.collidesWith(ga.trapSprites[i], true)) {
                        	 // Only kill if trap lies within the player's width
                            if (ga.trapSprites[i].getX() > ga.player.getX() && (ga.trapSprites[i].getX() + ga.trapSprites[i].getWidth()) < (ga.player.getX() + ga.player.getWidth())) {
                                ga.dead = true;
                                ga.trapSprites[i].setVisible(false);
                                ga.trapTimers[i] = 0;
                                ga.trapSprites[i].setPosition(ga.trapX[i] * tileWidth, 2 * tileHeight);
                            }
                        }
                    }
                }
            }

            // Falling rock collision
            for (int i = 0; i < ga.fallingSprites.length; i++) {
                // Rocks and patrols kill on pixel-level contact. These checks run only while
                // onGround, so a jumping or falling player is not hit by them.
                if (ga.player.collidesWith(ga.fallingSprites[i], true)) {
                	ga.dead = true;
                }
            }

            // Switch collision detection
            if (ga.onGround) {
            	// onSwitch is recomputed on every grounded tick; the first colliding switch wins
            	// and sets switchIndex.
            	ga.onSwitch = false;
                for (int i = 0; i < ga.switchSprites.length; i++) {
                    if (ga.player.collidesWith(ga.switchSprites[i], true)) {
                    	ga.onSwitch = true;
                    	ga.switchIndex = i;
                        break;
                    }

                }
            }

            // Highlight a switch when the player stands close to it
            if (ga.onGround && !ga.onSwitch) {
                for (int i = 0; i < ga.switchSprites.length; i++) {
                    // The two comparisons together require the player's feet to be exactly level
                    // with the switch's bottom. Frame 1 is shown when the centres are within one
                    // tile (32 px), frame 0 otherwise; switches at other heights keep their frame.
                    if (ga.player.getY() + ga.player.getHeight() <= ga.switchSprites[i].getY() + ga.switchSprites[i].getHeight() && ga.player.getY() + ga.player.getHeight() >= ga.switchSprites[i].getY() + ga.switchSprites[i].getHeight()) {
                        if (Math.abs((ga.player.getX() + ga.player.getWidth() / 2) - (ga.switchSprites[i].getX() + ga.switchSprites[i].getWidth() / 2)) <= tileWidth) {
                        	ga.switchSprites[i].setFrame(1);
                        } else {
                        	ga.switchSprites[i].setFrame(0);
                        }
                    }
                }
            }

            // Patrol enemy collision: kill player, decrement lives
            if (ga.patrolSprites != null) {
                for (int i = 0; i < ga.patrolSprites.length; i++) {
                    if (ga.player.collidesWith(ga.patrolSprites[i], true)) {
                    	ga.dead = true;
                    }
                }
            }
        }

        // ---- Item pickup checks -------------------------------------------
        if (!dead) {
            // Extra life (heart)
            for (int i = 0; i < lifeSprites.length; i++) {
                // Life and time bonus checks run whether or not they are visible; a hidden one that the
                // player overlaps still pays out.
                if (player.collidesWith(lifeSprites[i], true)) {
                	// A heart adds one life and is hidden.
                	game.lives++;
                	lifeSprites[i].setVisible(false);
                }
            }

            // Time bonus (timer)
            for (int i = 0; i < timeBonusSprites.length; i++) {
                if (player.collidesWith(timeBonusSprites[i], true)) {
                	// A timer pickup adds 10000 to timeLeft, which shows as 10 more on the HUD.
                	timeLeft += 10000;
                	timeBonusSprites[i].setVisible(false);
                }
            }
        }

        // ---- Door opening animation ----------------------------------------
        if (doorOpening) {
        	GameScreen2 ga = this;

            // The door animates to its last frame and then holds it; stageLoading starts the
            // transition countdown.
            if (ga.doorSprite.getFrame() != ga.doorSprite.getFrameSequenceLength() - 1) {
            	// Door frames advance one per tick. On the last frame the door is held there, the
            	// label turns off and the stage transition begins.
            	ga.doorSprite.nextFrame();
            } else {
            	ga.doorSprite.setFrame(ga.doorSprite.getFrameSequenceLength() - 1);
            	ga.doorOpening = false;
            	ga.doorInRange = false;
            	ga.stageLoading = true;
            
            
            }
        }

        // ---- Life spawning animation ---------------------------------------
        if (lifeSpawning) {
            GameScreen2 ga = this;

            // Keep effect sprite tracking the active switch
            ga.effectSprite.setPosition(ga.switchSprites[ga.switchIndex].getX() + (ga.switchSprites[ga.switchIndex].getWidth() / 2 - ga.effectSprite.getWidth() / 2), ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.effectSprite.getHeight());

            // The effect plays once through. At its last frame the heart appears beside the
            // player, 5 px past the right edge when facing right (0) or 5 px before the left edge
            // when facing left (2), with its bottom 5 px above the switch's bottom.
            if (ga.effectSprite.getFrame() != ga.effectSprite.getFrameSequenceLength() - 1) {
                // Advance effect animation
            	ga.effectSprite.nextFrame();
            } else {
                // Animation complete: spawn the life beside player
            	ga.effectSprite.setFrame(0);
            	ga.effectSprite.setVisible(false);

            	ga.lifeSprites[ga.switchIndex].setVisible(true);
                if (ga.facing == 0) {
                	ga.lifeSprites[ga.switchIndex].setPosition(ga.player.getX() + ga.player.getWidth() + 5, ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.lifeSprites[ga.switchIndex].getHeight() - 5);

                } else if (ga.facing == 2) {
                	ga.lifeSprites[ga.switchIndex].setPosition(ga.player.getX() - 5 - ga.lifeSprites[ga.switchIndex].getWidth(), ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.lifeSprites[ga.switchIndex].getHeight() - 5);

                }
                ga.lifeSpawning = false;
            }
        }

        // ---- Switch press effect without a drop ----------------------------
        if (switchActivating) {
            GameScreen2 ga = this;

            // A press with no reward only plays the effect over the switch, then hides it.
            ga.effectSprite.setPosition(ga.switchSprites[ga.switchIndex].getX() + (ga.switchSprites[ga.switchIndex].getWidth() / 2 - ga.effectSprite.getWidth() / 2), ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.effectSprite.getHeight());

            if (ga.effectSprite.getFrame() != ga.effectSprite.getFrameSequenceLength() - 1) {
            	ga.effectSprite.nextFrame();
            } else {
            	ga.effectSprite.setFrame(0);
            	ga.effectSprite.setVisible(false);
            	ga.switchActivating = false;
            }
        }

        // ---- Spawn time bonus effect ---------------------------------------
        if (timeBonusSpawning) {
            GameScreen2 ga = this;

            ga.effectSprite.setPosition(ga.switchSprites[ga.switchIndex].getX() + (ga.switchSprites[ga.switchIndex].getWidth() / 2 - ga.effectSprite.getWidth() / 2), ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.effectSprite.getHeight());

            if (ga.effectSprite.getFrame() != ga.effectSprite.getFrameSequenceLength() - 1) {
            	ga.effectSprite.nextFrame();
            } else {
            	ga.effectSprite.setFrame(0);
            	ga.effectSprite.setVisible(false);
            	// The timer pickup follows the heart's placement rules once the effect ends.
            	ga.timeBonusSprites[ga.switchIndex].setVisible(true);

                if (ga.facing == 0) {
                	ga.timeBonusSprites[ga.switchIndex].setPosition(ga.player.getX() + ga.player.getWidth() + 5, ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.timeBonusSprites[ga.switchIndex].getHeight() - 5);

                } else if (ga.facing == 2) {
                	ga.timeBonusSprites[ga.switchIndex].setPosition(ga.player.getX() - 5 - ga.lifeSprites[ga.switchIndex].getWidth(), ga.switchSprites[ga.switchIndex].getY() + ga.switchSprites[ga.switchIndex].getHeight() - ga.timeBonusSprites[ga.switchIndex].getHeight() - 5);
                }

                ga.timeBonusSpawning = false;
            }
        }

        // ---- Move/animate falling rocks ------------------------------------
        if (fallingSprites != null && !stageLoading && !showingOpenPrompt && !showingKeyNeededPrompt) {
            GameScreen2 ga = this;

            // A falling rock moves 24 px per tick while its top is at or above the target row, so
            // it can stop past the row. From y = -16 with a target of 112 it goes 8, 32, ..., 104,
            // 128 and stops. A rising rock moves up 4 px per tick until it is fully above the map,
            // then hides to wait for its next release.
            for (int i = 0; i < ga.fallingSprites.length; i++) {
                if (ga.fallingSprites[i].isVisible()) {
                    if (ga.dropperStates[i] == 1) {
                        // Falling: animate then move down
                    	ga.fallingSprites[i].nextFrame();

                        if (ga.fallingSprites[i].getY() <= ga.dropperRow[i] * tileHeight) {
                        	ga.fallingSprites[i].move(0, ga.rockFallSpeed);
                        }
                    } else if (ga.dropperStates[i] == 2) {
                        // Rising back: animate and move up
                    	ga.fallingSprites[i].nextFrame();
                    	ga.fallingSprites[i].move(0, -ga.rockRiseSpeed);

                        if (ga.fallingSprites[i].getY() + ga.fallingSprites[i].getHeight() < 0) {
                            // Off-screen: hide and reset for next drop
                        	ga.fallingSprites[i].setVisible(false);
                        }
                    }
                }
            }
        }

        // ---- Show and drop traps -------------------------------------------
        if (trapSprites != null) {
            GameScreen2 ga = this;

            if (!ga.dead) {
                for (int i = 0; i < ga.trapSprites.length; i++) {
                    // A hidden trap appears when the player's right edge is within three tiles (96
                    // px) left of the trap and the player's left edge is still left of it.
                    if (!ga.trapSprites[i].isVisible()) {
                        // Show trap when player is 3 tiles short of its position
                        if (ga.player.getX()+ga.player.getWidth() >= (ga.trapSprites[i].getX()-3*tileWidth) && ga.player.getX() < ga.trapSprites[i].getX()) {
                        	ga.trapSprites[i].setVisible(true);
                        }
                    } else {
                        // Drop after 500 ms delay; reset after full drop past map bottom
                        if (ga.trapTimers[i] > 500) {
                        	// Once its timer passes 500, the trap drops 15 px per tick while
                        	// animating. After it passes the map bottom it is hidden and returned
                        	// to row 2 with its timer cleared.
                        	ga.trapSprites[i].move(0, 15);
                        	ga.trapSprites[i].nextFrame();

                            if (ga.trapSprites[i].getY() > mapHeightPx) {
                            	ga.trapStates[i] = 0;
                            	ga.trapSprites[i].setVisible(false);
                            	ga.trapTimers[i] = 0;
                            	ga.trapSprites[i].setPosition(ga.trapX[i] * tileWidth, 2 * tileHeight);
                            }
                        }
                    }
                }
            }
        }

        // ---- Rising platforms wrap back to row 22 after reaching row 2 ----
        GameScreen2 ga = this;

        if (ga.platformSprites != null) {
            for (int i = 0; i < ga.platformSprites.length; i++) 
            {
                // Platforms loop: once a platform reaches y <= 32 (row 2) it jumps to y = 352 (row
                // 22), then keeps rising 4 px per tick.
                if (ga.platformSprites[i].getY() <= 2 * tileHeight) 
                {
                	ga.platformSprites[i].setPosition(ga.platformSprites[i].getX(), 22 * tileHeight);
                }
                ga.platformSprites[i].move(0, -ga.moveSpeed);
            }
        }

        // ---- Move side-to-side platforms -----------------------------------
        if (ga.movingSprites != null) {
            for (int i = 0; i < ga.movingSprites.length; i++) 
            {                
                // Movers move first and reverse only once at or past a bound, so they can
                // overshoot a bound by up to 4 px.
                if (ga.moverDir[i] == 0) {
                	ga.movingSprites[i].move(ga.moveSpeed, 0);

                    if (ga.movingSprites[i].getX() >= ga.moverMaxX[i] * tileWidth) {
                    	ga.moverDir[i] = 2;  // Reverse direction

                    }
                } else {
                	ga.movingSprites[i].move(-ga.moveSpeed, 0);

                    if (ga.movingSprites[i].getX() <= ga.moverMinX[i] * tileWidth) {
                    	ga.moverDir[i] = 0;  // Reverse direction
                    }
                }
            }
        }

        // ---- Animate and navigate sliding enemy ----------------------------
        if (ga.slidingSprites != null) {
        	GameScreen2 gb = ga;

            for (int i = 0; i < gb.slidingSprites.length; i++) {
            	// Sliders move 4 px per tick and flip their mirror transform on reversal.
            	// setTransform can shift a sprite around its reference pixel, so the position is
            	// saved and restored around it.
            	gb.slidingSprites[i].nextFrame();

            	if (gb.slideDir[i] == 0) {
            		gb.slidingSprites[i].move(4, 0);

                    // Reverse at right bound: flip visually
                    if (gb.slidingSprites[i].getX() >= gb.slideMaxX[i] * tileWidth) {
                    	gb.slideDir[i] = 2;

                    	int oldX = gb.slidingSprites[i].getX();
                    	int oldY = gb.slidingSprites[i].getY();

                    	gb.slidingSprites[i].setTransform(Sprite.TRANS_MIRROR);
                    	gb.slidingSprites[i].setPosition(oldX, oldY);
                    }
                } else {
                	gb.slidingSprites[i].move(-4, 0);

                    // Reverse at left bound
                    if (gb.slidingSprites[i].getX() <= gb.slideMinX[i] * tileWidth) {
                    	gb.slideDir[i] = 0;

                    	int oldX = gb.slidingSprites[i].getX();
                    	int oldY = gb.slidingSprites[i].getY();

                    	gb.slidingSprites[i].setTransform(Sprite.TRANS_NONE);
                    	gb.slidingSprites[i].setPosition(oldX, oldY);
                    }
                }
            }
        }

        // ---- Animate and navigate patrol enemy -----------------------------
        if (ga.patrolSprites != null && !ga.stageLoading && !ga.showingOpenPrompt && !ga.showingKeyNeededPrompt) 
        {
        	GameScreen2 gb = ga;

            for (int i = 0; i < gb.patrolSprites.length; i++) 
            {
            	gb.patrolSprites[i].nextFrame();

            	// Patrols move the same way, but they are mirrored while walking right and
            	// unmirrored while walking left, the opposite of the slider. They stop during the
            	// transition and the door prompts.
            	if (gb.patrolDir[i] == 2) 
            	{
            		gb.patrolSprites[i].move(4, 0);

                    // Reverse at right bound
                    if (gb.patrolSprites[i].getX() >= gb.patrolMaxX[i] * tileWidth) {
                    	gb.patrolDir[i] = 0;

                    	int oldX = gb.patrolSprites[i].getX();
                    	int oldY = gb.patrolSprites[i].getY();

                    	gb.patrolSprites[i].setTransform(Sprite.TRANS_NONE);
                    	gb.patrolSprites[i].setPosition(oldX, oldY);
                    }
                } 
            	
            	else 
            	{
            		gb.patrolSprites[i].move(-4, 0);

                    // Reverse at left bound
                    if (gb.patrolSprites[i].getX() <= gb.patrolMinX[i] * tileWidth) {
                    	gb.patrolDir[i] = 2;

                    	int oldX = gb.patrolSprites[i].getX();
                    	int oldY = gb.patrolSprites[i].getY();

                    	gb.patrolSprites[i].setTransform(Sprite.TRANS_MIRROR);
                    	gb.patrolSprites[i].setPosition(oldX, oldY);
                    }
                }
            }
        }

        // ---- Animate "time's up" sprite ------------------------------------
        if (ga.timeUpSprite.isVisible()) {
        	// The time-up message animates one frame per tick until the respawn hides it.
        	ga.timeUpSprite.nextFrame();
        }

        // Animate GAME OVER fall and bounce
        if (ga.gameOverSprite.isVisible()) 
        {
        	GameScreen2 gb = ga;

            // Game-over drop: the speed grows each tick until the sprite reaches the screen
            // centre, where it is snapped exactly to that spot.
            if (gb.gameOverPhase == 0) {
                // Phase 0: accelerate downward to center of screen
                if (gb.gameOverSprite.getY() < gb.screenHeight / 2 - gb.gameOverSprite.getHeight() / 2) {
                	gb.gameOverFallAccel += 3;
                	gb.gameOverSprite.move(0, gb.gameOverFallAccel * gb.gameOverFallScale);
                } else {
                	gb.gameOverSprite.setPosition(gb.gameOverSprite.getX(), gb.screenHeight / 2 - gb.gameOverSprite.getHeight() / 2);

                    // Bounce up once after the first landing
                    if (gb.gameOverStep == 0) {
                    	// After the first landing the sprite rises 4 px per tick to one and a half
                    	// sprite heights above the centre spot, then drops again. gameOverStep
                    	// stays 1, so the second landing ends the motion.
                    	gb.gameOverPhase = 1;
                    	gb.gameOverStep = 1;
                    }
                }
            } else {
                // Phase 1: move up 4 px per tick
                if (gb.gameOverSprite.getY() > gb.screenHeight / 2 - 2 * gb.gameOverSprite.getHeight()) {
                	gb.gameOverSprite.move(0, -4);
                } else {
                	gb.gameOverSprite.setPosition(gb.gameOverSprite.getX(), gb.screenHeight / 2 - 2 * gb.gameOverSprite.getHeight());

                    // Switch back to phase 0 for the next drop
                	gb.gameOverPhase = 0;
                	// Resetting the accel makes the second drop start slowly again.
                	gb.gameOverFallAccel = 0;
                }
            }
        }
        
        
    }

    
    /**
     * Moves the view toward tarX, tarY only when the player is outside a dead zone in the
     * direction of motion, then clamps the result to the map.
     */
    private void scrollViewTo(int tarX,int tarY) {
    	
 	    int px = player.getX();
 	    int py = player.getY();
 	    int margen = 100;
 	    
 	    
 	    // Dead zone: 100 px from the left and right edges (the right edge also allows for the
 	    // player's width) and 64 px from the top and bottom. For a 240 px screen, viewX 0 and a 32
 	    // px wide player, an x from 100 to 108 keeps the view still.
 	    int bordeIzq   = viewX + margen;
 	    int bordeDer   = viewX + screenWidth - player.getWidth() - margen;
 	    int bordeArr   = viewY + 64;
 	    int bordeAba   = viewY + screenHeight - player.getHeight() - 64;
 	    
 	   
 	    if (px >= bordeIzq && px <= bordeDer && py >= bordeArr && py <= bordeAba){
 	        return;
 	    }

 	    // Outside the zone, only motion toward the crossed edge scrolls: walking left (1) only
 	    // past the left edge, walking right (2) only past the right edge, rising (3) only above
 	    // the top, falling (4) only below the bottom. Any other state always scrolls.
 	    if (playerState == 1 && px >= bordeIzq){
 	        return;
 	    }

 	    if (playerState == 2 && px <= bordeDer){
 	        return;
 	    }
 	    
 	    if (playerState == 3 && py >= bordeArr){
 	        return;
 	    }	    
 	    if (playerState == 4 && py <= bordeAba){
 	        return;
 	    }


 	   
 	    // Clamp to the map, which buildStage anchors at 0, 0: viewX stays between 0 and mapWidth -
 	    // screenWidth, and viewY between 0 and mapHeight - screenHeight.
 	    if(tarX < mapLayer.getX()) {
 	    	viewX = mapLayer.getX();
 	    } else if(tarX > (mapLayer.getX() + mapLayer.getWidth() - screenWidth)) {
 	    	viewX = (mapLayer.getX() + mapLayer.getWidth()) - screenWidth;
 	    } else {
 	    	viewX = tarX;
 	    }
 	    
 	    
 	    if(tarY < mapLayer.getY()) {
 	    	viewY = mapLayer.getY();
 	    } else if(tarY > (mapLayer.getY() + mapLayer.getHeight() - screenHeight)) {
 	    	viewY = (mapLayer.getY() + mapLayer.getHeight()) - screenHeight;
 	    } else {
 	    	viewY = tarY;
 	    }
 		

 	   System.out.println("CurX : "+ viewX);

 	}
    
    
    // Apply right-facing sprite sequence and move player rightward
    private void moveRight(int[] frameSeq, int step) {
        // The transform, frames and state change only on the first tick of a new direction. The
        // position is saved and restored because setTransform can move the sprite around its
        // reference pixel.
        if (playerState != 2) {
            int cx = player.getX();
            int cy = player.getY();

            player.setTransform(Sprite.TRANS_NONE);
            player.setPosition(cx, cy);
            player.setFrameSequence(frameSeq);
            playerState = 2;
        }

        // facing is set even when the step below is refused at the map edge.
        facing = 0;

        // Don't move past the right edge of the map
        if (player.getX() + player.getWidth() + 7 <= mapLayer.getX() + mapLayer.getWidth() && playerState == 2) {
        	// The player stops 7 px short of the map's right edge; hitsWallAt uses the same 7 px
        	// margin.
        	player.move(step, 0);
        }

        // The view is asked to follow by the same step, and scrollViewTo decides whether it moves.
        scrollViewTo(viewX+step,viewY);

    }

    // Apply left-facing sprite sequence and move player leftward
    private void moveLeft(int[] frameSeq, int step) {
        // Mirrored frames face left; the same save-and-restore of the position keeps the sprite in
        // place across the transform change.
        if (playerState != 1) {
            int cx = player.getX();
            int cy = player.getY();

            player.setTransform(Sprite.TRANS_MIRROR);
            player.setPosition(cx, cy);
            player.setFrameSequence(frameSeq);
            playerState = 1;
        }

        facing = 2;

        // Don't move past the left edge of the map
        if (player.getX() - step >= 0 && playerState == 1) {
        	// The player moves only if the whole step stays at or right of x = 0, so it can stop
        	// up to 5 px from the edge.
        	player.move(-step, 0);
        }

        // Like moveRight, the view follows the step only if scrollViewTo allows it.
        scrollViewTo(viewX-step,viewY);
    }

    
    // Returns true if tile at (px, py) is solid (not pass-through)
    private boolean isSolidAt(int px, int py) {
        // Pixel to cell: for example, (100, 300) maps to column 3, row 18. Rows and columns past
        // the map are clamped to the last ones, and negative rows to 0.
        int tileRow = py / tileHeight;
        int tileCol = px / tileWidth;

        if (tileRow >= mapLayer.getRows()) {
            tileRow = mapLayer.getRows() - 1;
        }

        if (tileCol >= mapLayer.getColumns()) {
            tileCol = mapLayer.getColumns() - 1;
        }

        if (tileRow < 0) {
            tileRow = 0;
        }

        int tile = mapLayer.getCell(tileCol, tileRow);

        // pass-through tile
        if (tile <= 3 && tile >= 0) {
            return false;
        }

        // Cells 0 to 3 and 16 to 18 are passable. Every other index, negative animated cells
        // included, counts as solid.
        if (tile <= 18 && tile >= 16) {
            return false;
        }

        // Solid tile found
        return true;
    }

    
    // Begin free-fall (called when player walks off an edge)
    private void startFalling() {
        // Together the two blocks start a fall unless one is already running or both landed flags
        // are set. Whichever block starts the fall sets falling, which keeps the other from
        // repeating it.
        if (!landedOnPlatform && !falling) {
        	fallStartY = player.getY();
        	falling = true;
        	player.setFrameSequence(assets.fallFrames);
        	onGround = false;
        	landedOnPlatform = false;
        	jumpVelocity = 0;
        }

        if (!landedOnMover && !falling) {
        	fallStartY = player.getY();
        	falling = true;
        	player.setFrameSequence(assets.fallFrames);
        	onGround = false;
        	landedOnMover = false;
        	jumpVelocity = 0;
        }
    }

    
    // Returns true if there is a wall tile at (px, py)
    private boolean hitsWallAt(int px, int py) {
        // Right boundary of map
        if (px + player.getWidth() + 7 >= mapLayer.getX() + mapLayer.getWidth() && playerState == 2) {
            // Near a side edge of the map, while walking toward it, the player counts as landed
            // whatever the tile is.
            return true;
        }

        // Left boundary of map
        if (px - edgeMargin <= 0 && playerState == 1) {
            return true;
        }

        // Tiles are checked only in the air; cells 9 to 12 and 19 to 32 are surfaces to land on.
        // Cell 10 is also the pit cell, so a landing on it is followed, on the next grounded tick,
        // by checkPitAt killing the player.
        if (!onGround) {
            int tileRow = py / tileHeight;
            int tileCol = px / tileWidth;

            if (tileRow >= mapLayer.getRows()) {
                tileRow = mapLayer.getRows() - 1;
            }

            if (tileCol >= mapLayer.getColumns()) {
                tileCol = mapLayer.getColumns() - 1;
            }

            int tile = mapLayer.getCell(tileCol, tileRow);

            // Tiles the player lands on
            if (tile >= 9 && tile <= 12) {

                return true;
            }

            if (tile >= 19 && tile <= 32) {

                return true;
            }
        }

        return false;
    }

    
    // Returns true if there is a ceiling tile above (px, py) that blocks upward movement
    private boolean hitsCeilingAt(int px, int py) {
    	// Hit top of level map
        if (py - jumpScale*jumpVelocity <= 0 && playerState == 3) {
            // In state 3, a next rise that would reach y <= 0 counts as a ceiling, which keeps the
            // player inside the top of the map.
            return true;
        }

        // Cells 4 to 8 and 13 to 15 stop a rise, but only while the player is off the ground.
        if (!onGround) {
            int tileRow = py / tileHeight;
            int tileCol = px / tileWidth;

            int tile = mapLayer.getCell(tileCol, tileRow);

            // Tiles that block upward movement
            if (tile >= 4 && tile <= 8) {
                return true;
            }

            if (tile >= 13 && tile <= 15) {
                return true;
            }
        }

        return false;
    }

    
    // Checks whether player has landed on any platform sprite
    private boolean landOnPlatform() {
        // A landing needs the feet centre inside the platform's width and the feet between 4 px
        // above its top and its bottom edge (a 12 px band for the 8 px sprite). The feet are then
        // set 4 px above the top, one tick of rise ahead. Both facing branches test the same box.
        if (platformSprites != null) {
            for (int i = 0; i < platformSprites.length; i++) {
                // Player's center is over the platform and feet are at its top
                if (facing == 0 && player.getX() + player.getWidth() / 2 >= platformSprites[i].getX() && player.getX() + player.getWidth() / 2 <= platformSprites[i].getX() + platformSprites[i].getWidth() && player.getY() + player.getHeight() >= platformSprites[i].getY() - moveSpeed && player.getY() + player.getHeight() <= platformSprites[i].getY() + platformSprites[i].getHeight()) {
                    onGround = true;
                    landedOnPlatform = true;

                    player.setPosition(player.getX(), platformSprites[i].getY() - player.getHeight() - moveSpeed);
                    return true;
                } else if (facing == 2 && player.getX() + player.getWidth() / 2 >= platformSprites[i].getX() && player.getX() + player.getWidth() / 2 <= platformSprites[i].getX() + platformSprites[i].getWidth() && player.getY() + player.getHeight() >= platformSprites[i].getY() - moveSpeed && player.getY() + player.getHeight() <= platformSprites[i].getY() + platformSprites[i].getHeight()) {
                    onGround = true;
                    landedOnPlatform = true;

                    player.setPosition(player.getX(), platformSprites[i].getY() - player.getHeight() - moveSpeed);
                    return true;
                }
            }
        }

        // When no platform matches, the flag is cleared, which stops the riding lift in update.
        landedOnPlatform = false;
        return false;
    }

    
    // Check whether player has landed on any moving platform
    private boolean landOnMover() {
        // Same box as landOnPlatform without the 4 px lead: the feet must lie between the mover's
        // top and bottom. They are then snapped onto the top, and moverIndex records which mover
        // carries the player.
        if (movingSprites != null) {
            for (int i = 0; i < movingSprites.length; i++) {
                if (facing == 0 && player.getX() + player.getWidth() / 2 >= movingSprites[i].getX() && player.getX() + player.getWidth() / 2 <= movingSprites[i].getX() + movingSprites[i].getWidth() && player.getY() + player.getHeight() >= movingSprites[i].getY() && player.getY() + player.getHeight() <= movingSprites[i].getY() + movingSprites[i].getHeight()) {
                    onGround = true;
                    landedOnMover = true;
                    moverIndex = i;

                    player.setPosition(player.getX(), movingSprites[i].getY() - player.getHeight());
                    return true;
                }
                else if (facing == 2 && player.getX() + player.getWidth() / 2 >= movingSprites[i].getX() && player.getX() + player.getWidth() / 2 <= movingSprites[i].getX() + movingSprites[i].getWidth() && player.getY() + player.getHeight() >= movingSprites[i].getY() && player.getY() + player.getHeight() <= movingSprites[i].getY() + movingSprites[i].getHeight()) {
                    onGround = true;
                    landedOnMover = true;
                    moverIndex = i;

                    player.setPosition(player.getX(), movingSprites[i].getY() - player.getHeight());
                    return true;
                }
            }
        }
        landedOnMover = false;
        return false;
    }

    // Kills the player if they touch a spike tile
    private void checkSpikeAt(int px, int py) {
        // Uses the same clamped cell lookup as isSolidAt.
        int tileRow = py / tileHeight;
        int tileCol = px / tileWidth;

        if (tileRow >= mapLayer.getRows()) {
            tileRow = mapLayer.getRows() - 1;
        }

        if (tileCol >= mapLayer.getColumns()) {
            tileCol = mapLayer.getColumns() - 1;
        }

        if (tileRow < 0) {
            tileRow = 0;
        }

        int tile = mapLayer.getCell(tileCol, tileRow);

        // Cells 33 and 34 are deadly wherever they are probed, head or feet.
        if (tile >= 33 && tile <= 34) {
            dead = true;
        }
    }

    
    // Kills the player if they're standing on a pit tile
    private void checkPitAt(int px, int py) {
        int tileRow = py / tileHeight;
        int tileCol = px / tileWidth;

        if (tileRow >= mapLayer.getRows()) {
            tileRow = mapLayer.getRows() - 1;
        }

        if (tileCol >= mapLayer.getColumns()) {
            tileCol = mapLayer.getColumns() - 1;
        }

        if (tileRow < 0) {
            tileRow = 0;
        }

        int tile = mapLayer.getCell(tileCol, tileRow);

        // Only cell 10 is a pit; the same clamped lookup is used.
        if (tile == 10) {
            dead = true;
        }
    }

    
    // Advances to the next stage or triggers the ending fade after stage 3
    private void nextStage() 
    {
        try 
        {
        	// stage is incremented first, so buildStage sees the new value. Entering stage 1 also
        	// shows the warning dialog and the right button.
        	stage++;

        	if (stage == 1) 
        	{
        		showingWarning = true;
        		rightButton.setVisible(true);
        	}

        	// Stages 1 to 3 are built with a fresh invincibility period. Reaching 4 starts the
        	// closing fade instead, which paint finishes.
        	if (stage <= 3) 
        	{
        		invincible = true;
        		buildStage();
            } 
        	else {
        		endingFade = true;

            }

            // Reset per-stage flags
            doorInRange = false;
            // Per-stage door and switch flags are cleared after the build. Any exception during
            // the step is swallowed.
            doorReached = false;
            onSwitch = false;

            // Close the door and hide key icon for next stage
            doorSprite.setFrame(0);
            // The key has to be found again in each stage, and the door starts closed.
            keyIcon.setVisible(false);
            
        } catch(Exception ex) {}
    }

    
}
