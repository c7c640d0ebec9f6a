/*
 * Runs one playable area of a two-level side-scrolling platform game on MIDP: the constructor
 * fills per-level tables of cell coordinates, startLevel builds the sprites and tiled layers, and
 * layoutLevel places them for the current level in four LayerManagers. update is meant to run once
 * per frame and advances the player's state machine (walk, jump, fall, column climbs, throw, hurt,
 * death), moves enemies and thrown stones, and resolves pickups and door contacts. paint then
 * draws the map layers, dialog boxes, text labels and HUD from that state. loadLevel swaps the
 * tables and layers after level changes and calls layoutLevel again. The game object passed in is
 * shared state: lives, pending gold, the view unlock flag, the sound switch and the canvas that
 * draws menus and handles game over.
 */
package main;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameWorld
{
   /**
    * Used only to pick a starting direction (1 or 2) for the moving and patrolling enemies.
    */
   Random random;
   /**
    * Looping MIDI background track; startLevel creates it stopped, paint starts it, and
    * advanceDialog stops and closes it when the level ends.
    */
   Player musicPlayer;
   /**
    * Shared game object; lives, pendingGold, viewUnlocked, soundEnabled, myCanvas and assets are
    * read or written through it.
    */
   DaoGiauVang game;
   int extraCount;
   int screenWidth;
   int screenHeight;
   int mapHeight;
   int mapWidth;
   /**
    * Top-left corner of the view window in map pixels; moveCamera and the view-mode scrolling keep
    * it between the collision layer's origin and its far edge minus the screen size.
    */
   int cameraX;
   int cameraY;
   /**
    * Number of characters of the current dialog line already typed out by drawDialog;
    * advanceDialog resets it to 0 for the next line.
    */
   int dialogProgress;
   /**
    * Player state code. Values set in this class: 0 standing, 1 walking left, 2 walking right, 3
    * rising in a jump, 4 falling, 5 the climbFrames pose, 7 climbing up a column, 8 climbing down
    * a column, 9 throwing, 10 dying, 11 hard landing. moveCamera also reads 1 to 4 to decide which
    * edge may scroll.
    */
   int state;
   /**
    * Width in pixels of one map cell, read from the map layer; every row and column in the tables
    * below is multiplied by it to get pixel positions.
    */
   int cellSize;
   /**
    * Set to 5 in startLevel; used both as the horizontal walking step per frame and as the
    * left-edge margin in isBlockedAt.
    */
   int edgeMargin;
   /**
    * Vertical speed counter. A jump starts it at 8 and counts down; a fall starts it at 0 and
    * counts up; the pixel move per frame is fallCounter times moveStep.
    */
   int fallCounter;
   /**
    * Multiplier turning fallCounter into pixels; with 2, a jump rises 16, 14, ... 2 pixels on
    * successive frames.
    */
   private int moveStep;
   /**
    * Last horizontal facing: 0 for right, 2 for left. It chooses the stone direction, pickup
    * placement and fall probe point.
    */
   int facing;
   /**
    * Stones in flight. Each entry lines up by index with stoneDirections, so both vectors are
    * added to and removed from together.
    */
   Vector thrownStones;
   /**
    * Facing value (0 or 2) of each thrown stone, stored as Integer at the same index as its sprite
    * in thrownStones.
    */
   private Vector stoneDirections;
   TiledLayer mapLayer;
   TiledLayer collisionLayer;
   /**
    * Column layers the player can climb; level 0 uses 3-cell-high layers at the
    * columnRows/columnCols cells, level 1 (after loadLevel) 5-cell-high layers at the pillar
    * cells.
    */
   TiledLayer[] platformLayers;
   /**
    * Five-cell column layers built in startLevel, one per pillar entry.
    */
   TiledLayer[] wallLayers;
   GameAssets assets;
   /**
    * Map-space sprites painted with the camera window. A LayerManager draws index 0 on top, so
    * sprites appended earlier in layoutLevel cover those appended later.
    */
   LayerManager spriteLayers;
   LayerManager menuLayers;
   LayerManager hudLayers;
   LayerManager backgroundLayers;
   Sprite keyItem;
   Sprite menuIcon;
   Sprite highlightIcon;
   Sprite pauseIcon;
   Sprite jumpItem;
   Sprite player;
   Sprite lifeIcon;
   Sprite woodIcon;
   Sprite keyIcon;
   /**
    * Wood items; index i pairs with obstacles[i], the guard standing in the same row one column to
    * the left or right, as the level tables place every pair.
    */
   Sprite[] hazardSprites;
   Sprite[] goalSprites;
   Sprite gateSprite;
   Sprite exitSprite;
   Sprite[] columnSprites;
   /**
    * Guards beside the wood items. Their visibility mirrors obstacleAlive or obstacleAliveAlt so a
    * guard that was removed stays removed after a level switch.
    */
   Sprite[] obstacles;
   Sprite hitEffect;
   Sprite[] blockSprites;
   Sprite[] movingSprites;
   Sprite[] patrolSprites;
   Sprite[] largeSprites;
   Sprite[] smallSprites;
   Sprite climbEffect;
   Sprite[] collectSprites;
   Sprite[] signSprites;
   Sprite pickupEffect;
   Sprite pickupDone;
   Sprite coinEffect;
   Sprite[] gemSprites;
   Sprite stoneIcon;
   /**
    * While false, startLevel builds all sprites and layers; this class only reads it.
    */
   boolean initialized;
   boolean actionPressed;
   boolean downHeld;
   boolean rightHeld;
   boolean leftHeld;
   /**
    * Set when an upward column climb finishes at the top; while set, the action button does not
    * start a jump.
    */
   boolean landed;
   /**
    * Set when a downward column climb finishes at the bottom; while set, holding down does not
    * enter the state 5 pose.
    */
   boolean bumped;
   boolean dying;
   boolean scrollLeft;
   boolean scrollRight;
   boolean scrollUp;
   boolean scrollDown;
   boolean dialogLineDone;
   boolean showTutorial;
   boolean blinking;
   boolean canControl;
   /**
    * jumping covers the rising part of a jump and falling the descent; both block a new jump and
    * column climbs until the landing in update clears them.
    */
   boolean jumping;
   boolean falling;
   /**
    * Marks that the idle animation sequence has been started, so update switches back to standing
    * only after its last frame.
    */
   boolean climbAnimStarted;
   /**
    * Flag for the upward climb handled by fallToFloor; climbLadder clears it.
    */
   boolean walkingRight;
   /**
    * Flag for the downward climb handled by climbLadder; fallToFloor clears it.
    */
   boolean walkingLeft;
   /**
    * While true, paint draws the floating pickup label and moves woodPopupY upward.
    */
   private boolean woodPopup;
   /**
    * hasKey is set when the current level's key sprite is touched; keyTouched when the player
    * stands at the gate without keyCollected. Either one blocks walking and pauses the enemies.
    */
   boolean hasKey;
   boolean keyTouched;
   boolean exitReached;
   boolean keyCollected;
   boolean loading;
   boolean touchingGate;
   boolean touchingExit;
   boolean hurt;
   /**
    * Spawn choice for layoutLevel: startsLeft puts the player left of the gate with the camera at
    * the top-right corner, startsRight puts it right of the exit door; with neither, the player
    * starts at x 20 on the bottom floor.
    */
   boolean startsRight;
   boolean startsLeft;
   boolean showHint;
   boolean showWarning;
   boolean reachedTop;
   /**
    * Per-collect-sprite flags, reset to false by layoutLevel for each new set of collect sprites.
    */
   private boolean[] collectTriggered;
   boolean touchingChest;
   boolean pickupActive;
   boolean showPickup;
   boolean levelDone;
   boolean showAllCollected;
   boolean viewAvailable;
   boolean viewing;
   String[] tutorialTexts;
   String keyHintText;
   String keyNeededText;
   String[] keyTexts;
   String[] roomTexts;
   String[] endingTexts;
   /**
    * Wood items taken in both levels together; paint shows totalCollectibles minus this count.
    */
   private int collectedCount;
   /**
    * Counts the 20-pixel upward hops after the death animation; hops continue while it is at most
    * 4, so there are five.
    */
   private int deathBounces;
   /**
    * Stones available to throw; gems add 3, pendingGold from the game is added on startLevel, each
    * throw subtracts 1.
    */
   int stones;
   int hintIndex;
   int spareIndex;
   int tutorialIndex;
   /**
    * Current level, 0 or 1; it indexes gateRows, gateCols and goalSprites and selects the plain or
    * Alt tables.
    */
   int level;
   int spareCount;
   /**
    * Index of the column or pillar the player is at, written by isGroundAt and by the
    * action-button scan in update, then read to choose the climb target.
    */
   int platformIndex;
   int roomIndex;
   private int dialogIndex;
   int pickupIndex;
   /**
    * Half-life counter: 2 is full, 1 is half. A hit at 2 drops to 1 and shows life frame 1; a hit
    * at 1 goes back to 2 and takes one of game.lives.
    */
   int lifeIndex;
   /**
    * Sum of both levels' wood tables, 10 + 10 = 20; reaching it with collectedCount opens the
    * ending dialog.
    */
   int totalCollectibles;
   int frameCounter;
   /**
    * update only compares this against 1500 to end the hurt phase and does not change it.
    */
   int hurtTimer;
   /**
    * update plays the idle animation once this reaches 3000, then sets it back to 0; update does
    * not raise it.
    */
   int idleCounter;
   /**
    * Map-space y of the floating pickup label; set to the player's y on pickup and lowered in
    * paint.
    */
   private int woodPopupY;
   int spareTimer;
   /**
    * Player y when the current fall began; used to stop a landing in the starting cell and to
    * measure a hard landing.
    */
   private int fallStartY;
   /**
    * Per-guard values; a guard animates while its value is at most 3000 and is held on frame 0
    * above that.
    */
   int[] idleTimers;
   int spareLimit;
   /**
    * Level 0 wood item cells (row here, column in hazardCols); the Alt pair holds level 1. Row
    * tables match the obstacle rows entry for entry.
    */
   int[] hazardRows;
   private int[] hazardCols;
   int[] hazardRowsAlt;
   private int[] hazardColsAlt;
   int[] gemRows;
   private int[] gemCols;
   int[] gemRowsAlt;
   private int[] gemColsAlt;
   private int[] goalRows;
   private int[] goalCols;
   private int[] gateRows;
   private int[] gateCols;
   /**
    * Level 0 climbable column cells: the top cell row and the column; each column spans 3 rows
    * down from its top.
    */
   int[] columnRows;
   int[] columnCols;
   /**
    * Level 1 climbable pillar cells, each spanning 5 rows down from the top row given here.
    */
   int[] pillarRows;
   int[] pillarCols;
   /**
    * Guard cells for level 0; the Alt tables hold level 1. Same length as the wood tables, which
    * update relies on when it indexes hazardSprites with a guard index.
    */
   int[] obstacleRows;
   private int[] obstacleCols;
   /**
    * Guard kind per index: startLevel and loadLevel set 2, a stone hit sets 3 (falling). The hurt
    * checks test 1 and 2 against the guard's side of its wood item.
    */
   int[] obstacleKinds;
   int[] obstacleRowsAlt;
   private int[] obstacleColsAlt;
   private int[] blockRows;
   private int[] blockCols;
   /**
    * Moving-enemy rows; movingCols is the right turning column and movingColsLeft the left one,
    * with Alt copies for level 1.
    */
   int[] movingRows;
   private int[] movingCols;
   private int[] movingColsLeft;
   int[] movingRowsAlt;
   private int[] movingColsAlt;
   private int[] movingColsAltLeft;
   /**
    * Patrolling-enemy rows with right and left turning columns, laid out like the moving-enemy
    * tables.
    */
   int[] patrolRows;
   private int[] patrolCols;
   private int[] patrolColsLeft;
   int[] patrolRowsAlt;
   private int[] patrolColsAlt;
   private int[] patrolColsAltLeft;
   /**
    * Level 1 decoration positions in a grid of 112 by 160 pixel blocks rather than map cells.
    */
   private int[] largeRows;
   private int[] largeCols;
   private int[] signRows;
   private int[] signCols;
   private int[] collectRows;
   private int[] collectCols;
   private int[] collectRowsAlt;
   private int[] collectColsAlt;
   /**
    * Persistent per-level removal flags: false means the guard, item, gem or collect sprite is
    * gone; loadLevel and layoutLevel restore visibility from them so progress survives switching
    * levels.
    */
   boolean[] obstacleAlive;
   boolean[] obstacleAliveAlt;
   boolean[] hazardAlive;
   boolean[] hazardAliveAlt;
   boolean[] gemAlive;
   boolean[] gemAliveAlt;
   boolean[] collectAlive;
   boolean[] collectAliveAlt;
   /**
    * Direction of each enemy: 1 moves right (sprite mirrored), 2 moves left.
    */
   int[] movingDir;
   int[] patrolDir;
   /**
    * Turning columns copied from the current level's tables by layoutLevel; update multiplies them
    * by cellSize.
    */
   private int[] movingRightLimit;
   private int[] movingLeftLimit;
   private int[] patrolRightLimit;
   private int[] patrolLeftLimit;
   /**
    * Cells of the current level's collect sprites, copied from the level 0 or level 1 table by
    * layoutLevel.
    */
   private int[] collectRowsCur;
   private int[] collectColsCur;
   private int[] collectStates;
    
   /**
    * Stores the screen size and shared game, fills the per-level cell tables and allocates the
    * sprite and flag arrays sized from them; no sprites are created until startLevel.
    */
   public GameWorld(final DaoGiauVang game, final int screenWidth, final int screenHeight) {
      this.random = new Random();
      this.moveStep = 2;
      this.facing = 0;
      this.canControl = true;
      this.lifeIndex = 2;
      this.hazardRows = new int[] { 8, 10, 4, 6, 15, 12, 5, 8, 1, 1 };
      this.hazardCols = new int[] { 2, 5, 10, 17, 10, 25, 43, 22, 11, 27 };
      this.hazardRowsAlt = new int[] { 34, 34, 29, 29, 29, 24, 24, 19, 9, 9 };
      this.hazardColsAlt = new int[] { 1, 10, 28, 32, 20, 8, 19, 14, 1, 25 };
      this.gemRows = new int[] { 16, 14 };
      this.gemCols = new int[] { 16, 3 };
      this.gemRowsAlt = new int[] { 39, 24 };
      this.gemColsAlt = new int[] { 18, 21 };
      this.goalRows = new int[] { 2, 14 };
      this.goalCols = new int[] { 18, 8 };
      this.gateRows = new int[] { 1, 4 };
      this.gateCols = new int[] { 43, 35 };
      this.columnRows = new int[] { 12, 14, 12, 6, 3 };
      this.columnCols = new int[] { 1, 37, 42, 44, 32 };
      this.pillarRows = new int[] { 35, 35, 30, 30, 25, 25, 20, 20, 15, 15, 10, 5 };
      this.pillarCols = new int[] { 20, 36, 4, 38, 12, 31, 3, 29, 13, 38, 19, 7 };
      this.obstacleRows = new int[] { 8, 10, 4, 6, 15, 12, 5, 8, 1, 1 };
      this.obstacleCols = new int[] { 1, 6, 11, 16, 9, 24, 42, 21, 12, 26 };
      this.obstacleRowsAlt = new int[] { 34, 34, 29, 29, 29, 24, 24, 19, 9, 9 };
      this.obstacleColsAlt = new int[] { 0, 9, 27, 31, 21, 7, 20, 15, 0, 26 };
      this.blockRows = new int[] { 13, 13, 9, 7, 4, 9 };
      this.blockCols = new int[] { 6, 12, 17, 10, 21, 27 };
      this.movingRows = new int[] { 18, 5, 7 };
      this.movingCols = new int[] { 24, 28, 35 };
      this.movingColsLeft = new int[] { 19, 24, 30 };
      this.movingRowsAlt = new int[] { 34, 24 };
      this.movingColsAlt = new int[] { 30, 27 };
      this.movingColsAltLeft = new int[] { 26, 23 };
      this.patrolRows = new int[] { 2, 2 };
      this.patrolCols = new int[] { 20, 37 };
      this.patrolColsLeft = new int[] { 14, 32 };
      this.patrolRowsAlt = new int[] { 29, 14, 19 };
      this.patrolColsAlt = new int[] { 9, 45, 35 };
      this.patrolColsAltLeft = new int[] { 4, 39, 30 };
      this.largeRows = new int[] { 7, 7, 6, 6, 6, 5, 5, 4, 4, 3, 3, 3, 2, 2, 1, 1, 0, 0 };
      this.largeCols = new int[] { 3, 7, 2, 6, 12, 3, 9, 4, 8, 3, 7, 11, 2, 8, 3, 7, 4, 10 };
      this.signRows = new int[] { 7, 7, 6, 6, 5, 5, 4, 4, 1, 1 };
      this.signCols = new int[] { 5, 11, 0, 10, 5, 11, 0, 10, 4, 10 };
      this.collectRows = new int[] { 18, 7, 2, 2 };
      this.collectCols = new int[] { 33, 31, 34, 1 };
      this.collectRowsAlt = new int[] { 29, 19 };
      this.collectColsAlt = new int[] { 38, 1 };
      this.game = game;
      this.screenHeight = screenHeight;
      this.screenWidth = screenWidth;
      this.tutorialTexts = new String[14];
      this.roomTexts = new String[2];
      this.endingTexts = new String[2];
      this.assets = game.assets;
      // Sprite arrays are sized from the level 0 tables here; loadLevel reallocates those whose
      // level 1 tables differ in length (3 vs 2 moving enemies, 2 vs 3 patrols).
      this.hazardSprites = new Sprite[this.hazardRows.length];
      this.goalSprites = new Sprite[this.goalRows.length];
      this.keyTexts = new String[1];
      this.columnSprites = new Sprite[this.columnRows.length];
      this.platformLayers = new TiledLayer[this.columnRows.length];
      this.wallLayers = new TiledLayer[this.pillarRows.length];
      this.obstacles = new Sprite[this.obstacleRows.length];
      // One idle value per guard, indexed like obstacles.
      this.idleTimers = new int[this.obstacles.length];
      this.thrownStones = new Vector();
      this.stoneDirections = new Vector();
      this.obstacleKinds = new int[this.obstacleCols.length];
      this.blockSprites = new Sprite[this.blockRows.length];
      this.movingSprites = new Sprite[this.movingRows.length];
      this.patrolSprites = new Sprite[this.patrolRows.length];
      this.movingDir = new int[this.movingRows.length];
      this.patrolDir = new int[this.patrolRows.length];
      this.largeSprites = new Sprite[this.largeRows.length];
      // One small sprite per large decoration, so both arrays share largeRows' length and index.
      this.smallSprites = new Sprite[this.largeRows.length];
      this.obstacleAlive = new boolean[this.obstacleRows.length];
      this.obstacleAliveAlt = new boolean[this.obstacleRowsAlt.length];
      this.hazardAlive = new boolean[this.hazardRows.length];
      this.hazardAliveAlt = new boolean[this.hazardRowsAlt.length];
      this.gemAlive = new boolean[this.gemRows.length];
      this.gemAliveAlt = new boolean[this.gemRowsAlt.length];
      this.collectAlive = new boolean[this.collectRows.length];
      this.collectAliveAlt = new boolean[this.collectRowsAlt.length];
      this.signSprites = new Sprite[this.signRows.length];
      this.gemSprites = new Sprite[this.gemRows.length];
   }
    
   /**
    * Prepares a level: creates the stopped music player, takes over the view unlock and pending
    * gold from the game, fills the dialog texts, builds sprites and layers when initialized is
    * false, then reads the map size and calls layoutLevel. Any exception is swallowed, leaving
    * fields as far as they got.
    */
   public final void startLevel() {
      try {
         // Loop count -1 makes the track repeat forever; the player is stopped right away and
         // paint starts it when sound is on.
         try {
            (this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/cua3midi.mid"), "audio/midi")).setLoopCount(-1);
            this.musicPlayer.stop();
         }
         catch (Exception ex) {}
         // The unlock and the gold are moved rather than copied: the game's values are cleared
         // after adding, so calling startLevel again adds nothing twice.
         this.viewAvailable |= this.game.viewUnlocked;
         this.game.viewUnlocked = false;
         this.stones += this.game.pendingGold;
         this.game.pendingGold = 0;
         // tutorialTexts holds the 14 intro lines shown one at a time by paint at tutorialIndex.
         this.tutorialTexts[0] = "Tr\u00ean \u0111\u1ea3o c\u00f3 m\u1ed9t t\u00f2a l\u00e2u \u0111\u00e0i b\u1ecb b\u1ecf hoang \u0111\u00e3 l\u00e2u";
         this.tutorialTexts[1] = "Ch\u00fang ta s\u1ebd v\u00e0o \u0111\u00f3 tr\u00e1nh b\u00e3o";
         this.tutorialTexts[2] = "N\u01a1i n\u00e0y t\u1ed1i t\u0103m v\u00e0 l\u1ea1nh l\u1ebdo qu\u00e1";
         this.tutorialTexts[3] = "M\u1ecdi ng\u01b0\u1eddi \u1edf l\u1ea1i lo s\u1eafp x\u1ebfp m\u1ecdi th\u1ee9";
         this.tutorialTexts[4] = "Em s\u1ebd \u0111i quanh l\u00e2u \u0111\u00e0i m\u1ed9t v\u00f2ng ti\u1ec7n th\u1ec3 ki\u1ebfm th\u00eam \u00edt c\u1ee7i";
         this.tutorialTexts[5] = "C\u1ea9n th\u1eadn v\u1edbi lo\u00e0i qu\u1ea1 g\u00e1y x\u00e1m \u0111\u00f3 Julian";
         this.tutorialTexts[6] = "Ch\u00fang kh\u00f4ng th\u00e2n thi\u1ec7n l\u1eafm \u0111\u00e2u";
         this.tutorialTexts[7] = "\u0110i\u1ec1u khi\u1ec3n nh\u00e2n v\u1eadt kh\u00e1m ph\u00e1 c\u00e1c h\u00e0nh lang c\u1ee7a l\u00e2u \u0111\u00e0i";
         this.tutorialTexts[8] = "C\u1ed1 g\u1eafng thu th\u1eadp \u0111\u1ee7 s\u1ed1 c\u1ee7i c\u1ea7n thi\u1ebft \u0111\u1ec3 qua c\u1eeda";
         this.tutorialTexts[9] = "Ch\u1ec9 \u0111\u01b0\u1ee3c \u0103n c\u1ee7i khi qu\u1ea1 quay sang h\u01b0\u1edbng kh\u00e1c";
         this.tutorialTexts[10] = "D\u00f9ng ph\u00edm xu\u1ed1ng \u0111\u1ec3 nh\u1eb7t \u0111\u00e1";
         this.tutorialTexts[11] = "B\u1ea5m ph\u00edm 5 \u0111\u1ec3 n\u00e9m \u0111\u00e1";
         this.tutorialTexts[12] = "C\u1ea9n th\u1eadn v\u1edbi nh\u1eefng b\u00f3ng ma trong l\u00e2u \u0111\u00e0i";
         this.tutorialTexts[13] = "Ch\u00fac may m\u1eafn !";
         // keyTexts[0] shows while the key is held; keyHintText and keyNeededText are the gate
         // messages chosen by whether the key icon is visible.
         this.keyTexts[0] = "S\u1eed d\u1ee5ng ch\u00eca kh\u00f3a \u0111\u1ec3 m\u1edf c\u1eeda \u0111\u1ebfn c\u00e1c h\u00e0nh lang kh\u00e1c !";
         this.keyHintText = "B\u1ea1n c\u00f3 ch\u00eca kh\u00f3a ! B\u1ea5m ph\u00edm 5 \u0111\u1ec3 sang h\u00e0nh lang m\u1edbi";
         this.keyNeededText = "C\u1ea7n ph\u1ea3i t\u00ecm \u0111\u01b0\u1ee3c ch\u00eca kh\u00f3a \u0111\u1ec3 m\u1edf c\u1eeda !";
         this.roomTexts[0] = "Oa ! H\u00e0nh lang n\u00e0y \u0111\u1eb9p v\u00e0 r\u1ed9ng l\u1edbn qu\u00e1";
         this.roomTexts[1] = "Th\u1eadt ko th\u1ec3 tin \u0111\u01b0\u1ee3c l\u00e0 n\u00f3 c\u00f2n g\u1ea7n nh\u01b0 nguy\u00ean v\u1eb9n";
         this.endingTexts[0] = "L\u00e2u \u0111\u00e0i r\u1ed9ng l\u1edbn qu\u00e1, ng\u00e0y mai ch\u00fang ta s\u1ebd th\u00e1m hi\u1ec3m ti\u1ebfp";
         this.endingTexts[1] = "Gi\u1edd th\u00ec ph\u1ea3i mang c\u1ee7i v\u1ec1 cho m\u1ecdi ng\u01b0\u1eddi";
         // Everything below is skipped once initialized is true, so those sprites and their
         // removal flags keep their current state.
         if (!this.initialized) {
            try {
               this.keyItem = this.assets.createKeyItem();
               this.jumpItem = this.assets.createJumpItem();
               this.pauseIcon = this.assets.createPauseIcon();
               this.highlightIcon = this.assets.createHighlightIcon();
               this.menuIcon = this.assets.createMenuIcon();
               this.mapLayer = this.assets.createMapLayer();
               this.collisionLayer = this.assets.createCollisionLayer();
               this.player = this.assets.createPlayer();
               // Frame sequence {3, 4}: frame 0 shows image frame 3 (full life) and frame 1 shows
               // image frame 4 (half life), which lifeIndex switches between.
               final int[] lifeFrames = { 3, 4 };
               (this.lifeIcon = new Sprite(this.assets.getLifeImage(), 16, 16)).setFrameSequence(lifeFrames);
               this.lifeIcon.setFrame(0);
               this.lifeIcon.setPosition(5, 5);
               (this.pickupDone = new Sprite(this.assets.getLifeImage(), 16, 16)).setFrameSequence(lifeFrames);
               this.pickupDone.setFrame(0);
               this.pickupDone.setVisible(false);
               (this.woodIcon = new Sprite(this.assets.getHazardImage(), 19, 8)).setPosition(this.lifeIcon.getX(), this.lifeIcon.getY() + this.lifeIcon.getHeight() + 5);
               (this.keyIcon = new Sprite(this.assets.getKeyImage(), 16, 16)).setPosition(this.screenWidth - this.keyIcon.getWidth() - 5, 5);
               // In the statement above, Java assigns keyIcon before evaluating the setPosition
               // arguments, so keyIcon.getWidth() already sees the new 16-pixel sprite; the icon
               // stays hidden until the key is picked up.
               this.keyIcon.setVisible(false);
               (this.stoneIcon = new Sprite(this.assets.getGemImage(), 14, 6)).setPosition(this.screenWidth / 2 - this.stoneIcon.getWidth() / 2, 5);
               // Centred at the top: x is half the screen width minus half of the 14-pixel icon.
               this.stoneIcon.setVisible(true);
               (this.exitSprite = new Sprite(this.assets.getDoorImage(), 42, 51)).setFrameSequence(this.assets.doorFrames);
               (this.gateSprite = new Sprite(this.assets.getDoorImage(), 42, 51)).setFrameSequence(this.assets.doorFrames);
               for (int i = 0; i < this.hazardSprites.length; ++i) {
                  (this.hazardSprites[i] = new Sprite(this.assets.getHazardImage(), 19, 8)).setVisible(true);
               }
               // Every removal flag of both levels starts as alive when the sprites are first
               // built.
               for (int j = 0; j < this.hazardAlive.length; ++j) {
                  this.hazardAlive[j] = true;
               }
               for (int j = 0; j < this.hazardAliveAlt.length; ++j) {
                  this.hazardAliveAlt[j] = true;
               }
               for (int j = 0; j < this.collectAlive.length; ++j) {
                  this.collectAlive[j] = true;
               }
               for (int j = 0; j < this.collectAliveAlt.length; ++j) {
                  this.collectAliveAlt[j] = true;
               }
               for (int j = 0; j < this.gemAlive.length; ++j) {
                  this.gemAlive[j] = true;
               }
               for (int j = 0; j < this.gemAliveAlt.length; ++j) {
                  this.gemAliveAlt[j] = true;
               }
               for (int k = 0; k < this.goalSprites.length; ++k) {
                  (this.goalSprites[k] = new Sprite(this.assets.getKeyImage(), 16, 16)).setFrameSequence(this.assets.keyFrames);
                  // only the key of the current level is shown
                  if (k == this.level) {
                     this.goalSprites[k].setVisible(true);
                  }
                  else {
                     this.goalSprites[k].setVisible(false);
                  }
               }
               for (int l = 0; l < this.columnSprites.length; ++l) {
                  (this.columnSprites[l] = new Sprite(this.assets.getColumnImage(), 32, 96)).setVisible(true);
               }
               // A TiledLayer with 1 column and 3 rows of 32-pixel tiles; the cells from top to
               // bottom use tile indices 3, 2, 3 of the column image.
               for (int i1 = 0; i1 < this.platformLayers.length; ++i1) {
                  this.platformLayers[i1] = new TiledLayer(1, 3, this.assets.getColumnImage(), 32, 32);
                  final int[][] array2 = { { 3 }, { 2 }, { 3 } };
                  for (int i2 = 0; i2 < 3; ++i2) {
                     for (int k = 0; k < 1; ++k) {
                        this.platformLayers[i1].setCell(k, i2, array2[i2][k]);
                     }
                  }
               }
               // Five-row variant with tiles 1, 2, 3, 2, 3 from top to bottom.
               for (int i1 = 0; i1 < this.wallLayers.length; ++i1) {
                  this.wallLayers[i1] = new TiledLayer(1, 5, this.assets.getColumnImage(), 32, 32);
                  final int[][] array3 = { { 1 }, { 2 }, { 3 }, { 2 }, { 3 } };
                  for (int i3 = 0; i3 < 5; ++i3) {
                     for (int l = 0; l < 1; ++l) {
                        this.wallLayers[i1].setCell(l, i3, array3[i3][l]);
                     }
                  }
               }
               for (int i1 = 0; i1 < this.obstacles.length; ++i1) {
                  (this.obstacles[i1] = new Sprite(this.assets.getObstacleImage(), 27, 39)).setVisible(true);
                  this.obstacles[i1].setFrameSequence(this.assets.obstacleFrames);
               }
               for (int j = 0; j < this.obstacleAlive.length; ++j) {
                  this.obstacleAlive[j] = true;
               }
               for (int j = 0; j < this.obstacleAliveAlt.length; ++j) {
                  this.obstacleAliveAlt[j] = true;
               }
               for (int i1 = 0; i1 < this.blockSprites.length; ++i1) {
                  (this.blockSprites[i1] = new Sprite(this.assets.getBlockImage(), 32, 64)).setVisible(true);
               }
               // Each moving enemy starts with a random direction of 1 or 2, which layoutLevel
               // turns into a mirrored or plain sprite at the matching end of its path.
               for (int i1 = 0; i1 < this.movingSprites.length; ++i1) {
                  (this.movingSprites[i1] = new Sprite(this.assets.getMovingImage(), 40, 68)).setFrameSequence(this.assets.movingFrames);
                  this.movingSprites[i1].setVisible(true);
                  this.movingDir[i1] = this.random.nextInt(2) + 1;
               }
               for (int i1 = 0; i1 < this.patrolSprites.length; ++i1) {
                  (this.patrolSprites[i1] = new Sprite(this.assets.getPatrolImage(), 36, 40)).setFrameSequence(this.assets.patrolFrames);
                  this.patrolSprites[i1].setVisible(true);
                  this.patrolDir[i1] = this.random.nextInt(2) + 1;
               }
               // Centred in its 112 by 160 block: for row 7, column 3 the 77 by 90 sprite sits at
               // x = 336 + 17 = 353, y = 1120 + 35 = 1155.
               for (int i1 = 0; i1 < this.largeRows.length; ++i1) {
                  (this.largeSprites[i1] = new Sprite(this.assets.getLargeImage(), 77, 90)).setFrameSequence(this.assets.largeFrames);
                  this.largeSprites[i1].setVisible(true);
                  this.largeSprites[i1].setPosition(112 * this.largeCols[i1] + (112 - this.largeSprites[i1].getWidth()) / 2, 160 * this.largeRows[i1] + (160 - this.largeSprites[i1].getHeight()) / 2);
               }
               // Each small sprite rides 23 pixels right and down from the top-left of its large
               // sprite.
               for (int i1 = 0; i1 < this.smallSprites.length; ++i1) {
                  (this.smallSprites[i1] = new Sprite(this.assets.getSmallImage(), 16, 7)).setFrameSequence(this.assets.smallFrames);
                  this.smallSprites[i1].setVisible(true);
                  this.smallSprites[i1].setPosition(this.largeSprites[i1].getX() + 23, this.largeSprites[i1].getY() + 23);
               }
               // Signs use the same 112 by 160 block grid as the large decorations, centred in the
               // block.
               for (int i1 = 0; i1 < this.signSprites.length; ++i1) {
                  (this.signSprites[i1] = new Sprite(this.assets.getSignImage(), 29, 24)).setVisible(true);
                  this.signSprites[i1].setPosition(112 * this.signCols[i1] + (112 - this.signSprites[i1].getWidth()) / 2, 160 * this.signRows[i1] + (160 - this.signSprites[i1].getHeight()) / 2);
               }
               for (int i1 = 0; i1 < this.gemSprites.length; ++i1) {
                  (this.gemSprites[i1] = new Sprite(this.assets.getGemImage(), 14, 6)).setVisible(true);
               }
               this.climbEffect = this.assets.createClimbEffect();
               (this.hitEffect = new Sprite(this.assets.getObstacleImage(), 27, 39)).setVisible(false);
               this.hitEffect.setFrameSequence(this.assets.hitFrames);
               // All guards start as kind 2.
               for (int i1 = 0; i1 < this.obstacleKinds.length; ++i1) {
                  this.obstacleKinds[i1] = 2;
               }
               this.pickupEffect = this.assets.createPickupEffect();
               (this.coinEffect = this.assets.createCoinEffect()).setVisible(false);
            }
            catch (Exception ex2) {}
         }
         // Map size and cell size come from the map layer and must be known before layoutLevel
         // computes any pixel position.
         this.mapHeight = this.mapLayer.getHeight();
         this.mapWidth = this.mapLayer.getWidth();
         this.cellSize = this.mapLayer.getCellWidth();
         this.layoutLevel();
         this.edgeMargin = 5;
         // Totals both levels' wood tables so the counter on screen and the completion test span
         // the whole game.
         this.totalCollectibles = this.hazardRows.length + this.hazardRowsAlt.length;
      }
      catch (Exception ex3) {}
   }
    
   /**
    * Rebuilds the layer managers for the current level: picks the enemy turning limits, appends
    * every sprite in draw order, converts table cells to pixel positions, restores visibility from
    * the removal flags and places the HUD and menu icons. Needs startLevel's sprites and cellSize;
    * exceptions are swallowed.
    */
   public final void layoutLevel() {
      try {
         // patrol bounds of the enemies for the current level
         if (this.level == 0) {
            // Copies are made so update can read one pair of limit arrays whatever the level.
            this.patrolLeftLimit = new int[this.patrolColsLeft.length];
            this.patrolRightLimit = new int[this.patrolCols.length];
            for (int i = 0; i < this.patrolLeftLimit.length; ++i) {
               this.patrolLeftLimit[i] = this.patrolColsLeft[i];
            }
            for (int j = 0; j < this.patrolRightLimit.length; ++j) {
               this.patrolRightLimit[j] = this.patrolCols[j];
            }
            this.movingRightLimit = new int[this.movingCols.length];
            this.movingLeftLimit = new int[this.movingColsLeft.length];
            for (int k = 0; k < this.movingLeftLimit.length; ++k) {
               this.movingLeftLimit[k] = this.movingColsLeft[k];
            }
            // This loop is bounded by movingLeftLimit's length; the right and left turning tables
            // of each level have the same length (3 for level 0, 2 for level 1), so every right
            // limit is filled.
            for (int l = 0; l < this.movingLeftLimit.length; ++l) {
               this.movingRightLimit[l] = this.movingCols[l];
            }
         }
         else if (this.level == 1) {
            this.patrolLeftLimit = new int[this.patrolColsAltLeft.length];
            this.patrolRightLimit = new int[this.patrolColsAlt.length];
            for (int i = 0; i < this.patrolLeftLimit.length; ++i) {
               this.patrolLeftLimit[i] = this.patrolColsAltLeft[i];
            }
            for (int j = 0; j < this.patrolRightLimit.length; ++j) {
               this.patrolRightLimit[j] = this.patrolColsAlt[j];
            }
            this.movingRightLimit = new int[this.movingColsAlt.length];
            this.movingLeftLimit = new int[this.movingColsAltLeft.length];
            for (int k = 0; k < this.movingLeftLimit.length; ++k) {
               this.movingLeftLimit[k] = this.movingColsAltLeft[k];
            }
            for (int l = 0; l < this.movingLeftLimit.length; ++l) {
               this.movingRightLimit[l] = this.movingColsAlt[l];
            }
         }
         // New managers each time, so sprites from the previous layout are not carried over.
         this.spriteLayers = new LayerManager();
         this.backgroundLayers = new LayerManager();
         this.spriteLayers.append(this.hitEffect);
         this.spriteLayers.append(this.climbEffect);
         this.climbEffect.setVisible(false);
         // Hit and landing effects are appended before the player, so they draw over it; the
         // player draws over everything appended later.
         this.spriteLayers.append(this.player);
         // The gate door is centred and bottom-aligned on its cell: y = row * cellSize + cellSize
         // - 51. On level 0 this uses gate index 0, at row 1, column 43.
         this.gateSprite.setPosition(this.gateCols[this.level] * this.cellSize + (this.cellSize - this.gateSprite.getWidth()) / 2, this.gateRows[this.level] * this.cellSize + (this.cellSize - this.gateSprite.getHeight()));
         if (this.level == 0) {
            this.exitSprite.setVisible(false);
         }
         else if (this.level == 1) {
            // On level 1 the exit door stands on the bottom row at the left map edge: its bottom
            // is one cell above the map's bottom edge.
            this.exitSprite.setPosition(0, this.mapHeight - this.cellSize - this.exitSprite.getHeight());
            this.exitSprite.setVisible(true);
         }
         // The spawn point keeps a 10-pixel gap from the door and lines the player's feet up with
         // the door's bottom edge.
         if (this.startsLeft) {
            this.player.setPosition(this.gateSprite.getX() - 10 - this.player.getWidth(), this.gateSprite.getY() + this.gateSprite.getHeight() - this.player.getHeight());
         }
         else if (this.startsRight) {
            this.player.setPosition(this.exitSprite.getX() + this.exitSprite.getWidth() + 10, this.exitSprite.getY() + this.exitSprite.getHeight() - this.player.getHeight());
         }
         else {
            this.player.setPosition(20, this.mapHeight - this.cellSize - this.player.getHeight());
         }
         // Starting left of the gate shows the top-right corner of the map; every other start
         // shows the bottom-left corner.
         if (!this.startsRight && this.startsLeft) {
            this.cameraX = this.mapWidth - this.screenWidth;
            this.cameraY = 0;
         }
         else {
            this.cameraY = this.mapHeight - this.screenHeight;
            this.cameraX = 0;
         }
         // Enemies start at the end of their path they would walk away from: direction 1 at the
         // left turning column, direction 2 at the right one.
         for (int i = 0; i < this.movingSprites.length; ++i) {
            this.spriteLayers.append(this.movingSprites[i]);
            if (this.movingDir[i] == 1) {
               this.movingSprites[i].setTransform(Sprite.TRANS_MIRROR);
               if (this.level == 0) {
                  // Feet sit on the cell's bottom: for row 18 with 32-pixel cells and a 68-pixel
                  // sprite, y = 576 + 32 - 68 = 540.
                  this.movingSprites[i].setPosition(this.cellSize * this.movingColsLeft[i], this.cellSize * this.movingRows[i] + this.cellSize - this.movingSprites[i].getHeight());
               }
               else {
                  this.movingSprites[i].setPosition(this.cellSize * this.movingColsAltLeft[i], this.cellSize * this.movingRowsAlt[i] + this.cellSize - this.movingSprites[i].getHeight());
               }
            }
            if (this.movingDir[i] == 2) {
               this.movingSprites[i].setTransform(Sprite.TRANS_NONE);
               if (this.level == 0) {
                  this.movingSprites[i].setPosition(this.cellSize * this.movingCols[i], this.cellSize * this.movingRows[i] + this.cellSize - this.movingSprites[i].getHeight());
               }
               else {
                  this.movingSprites[i].setPosition(this.cellSize * this.movingColsAlt[i], this.cellSize * this.movingRowsAlt[i] + this.cellSize - this.movingSprites[i].getHeight());
               }
            }
         }
         for (int i = 0; i < this.patrolSprites.length; ++i) {
            this.spriteLayers.append(this.patrolSprites[i]);
            if (this.patrolDir[i] == 1) {
               this.patrolSprites[i].setTransform(Sprite.TRANS_MIRROR);
               if (this.level == 0) {
                  this.patrolSprites[i].setPosition(this.cellSize * this.patrolColsLeft[i], this.cellSize * this.patrolRows[i] + this.cellSize - this.patrolSprites[i].getHeight());
               }
               else {
                  this.patrolSprites[i].setPosition(this.cellSize * this.patrolColsAltLeft[i], this.cellSize * this.patrolRowsAlt[i] + this.cellSize - this.patrolSprites[i].getHeight());
               }
            }
            if (this.patrolDir[i] == 2) {
               this.patrolSprites[i].setTransform(Sprite.TRANS_NONE);
               if (this.level == 0) {
                  this.patrolSprites[i].setPosition(this.cellSize * this.patrolCols[i], this.cellSize * this.patrolRows[i] + this.cellSize - this.patrolSprites[i].getHeight());
               }
               else {
                  this.patrolSprites[i].setPosition(this.cellSize * this.patrolColsAlt[i], this.cellSize * this.patrolRowsAlt[i] + this.cellSize - this.patrolSprites[i].getHeight());
               }
            }
         }
         // Both key sprites are positioned on every layout, lifted 5 pixels above their cell's
         // floor; their visibility is set elsewhere.
         for (int i = 0; i < this.goalSprites.length; ++i) {
            this.spriteLayers.append(this.goalSprites[i]);
            this.goalSprites[i].setPosition(this.goalCols[i] * this.cellSize + (this.cellSize - this.goalSprites[i].getWidth()) / 2, this.goalRows[i] * this.cellSize + (this.cellSize - this.goalSprites[i].getHeight()) - 5);
         }
         this.spriteLayers.append(this.coinEffect);
         for (int i = 0; i < this.obstacles.length; ++i) {
            this.spriteLayers.append(this.obstacles[i]);
            if (this.level == 0) {
               // Centred horizontally and bottom-aligned: for column 1 with 32-pixel cells the
               // 27-pixel guard sits at x = 32 + 2 = 34.
               this.obstacles[i].setPosition(this.obstacleCols[i] * this.cellSize + (this.cellSize - this.obstacles[i].getWidth()) / 2, this.obstacleRows[i] * this.cellSize + (this.cellSize - this.obstacles[i].getHeight()));
            }
            else {
               this.obstacles[i].setPosition(this.obstacleColsAlt[i] * this.cellSize + (this.cellSize - this.obstacles[i].getWidth()) / 2, this.obstacleRowsAlt[i] * this.cellSize + (this.cellSize - this.obstacles[i].getHeight()));
            }
         }
         for (int i = 0; i < this.hazardSprites.length; ++i) {
            this.spriteLayers.append(this.hazardSprites[i]);
            if (this.level == 0) {
               this.hazardSprites[i].setPosition(this.hazardCols[i] * this.cellSize + (this.cellSize - this.hazardSprites[i].getWidth()) / 2, this.hazardRows[i] * this.cellSize + (this.cellSize - this.hazardSprites[i].getHeight()));
            }
            else {
               this.hazardSprites[i].setPosition(this.hazardColsAlt[i] * this.cellSize + (this.cellSize - this.hazardSprites[i].getWidth()) / 2, this.hazardRowsAlt[i] * this.cellSize + (this.cellSize - this.hazardSprites[i].getHeight()));
            }
         }
         // Gems are left-aligned in their cell and rest on its floor.
         for (int i = 0; i < this.gemSprites.length; ++i) {
            this.spriteLayers.append(this.gemSprites[i]);
            if (this.level == 0) {
               this.gemSprites[i].setPosition(this.gemCols[i] * this.cellSize, this.gemRows[i] * this.cellSize + (this.cellSize - this.gemSprites[i].getHeight()));
            }
            else {
               this.gemSprites[i].setPosition(this.gemColsAlt[i] * this.cellSize, this.gemRowsAlt[i] * this.cellSize + (this.cellSize - this.gemSprites[i].getHeight()));
            }
         }
         // On level 1 this loop reads the pillar tables, so platformLayers must have been rebuilt
         // to pillar length by loadLevel before this runs.
         for (int i = 0; i < this.platformLayers.length; ++i) {
            this.spriteLayers.append(this.platformLayers[i]);
            if (this.level == 0) {
               this.platformLayers[i].setPosition(this.columnCols[i] * this.cellSize, this.columnRows[i] * this.cellSize);
            }
            else {
               this.platformLayers[i].setPosition(this.pillarCols[i] * this.cellSize, this.pillarRows[i] * this.cellSize);
            }
         }
         // The block sprites exist only on level 0.
         if (this.level == 0) {
            for (int i = 0; i < this.blockSprites.length; ++i) {
               this.spriteLayers.append(this.blockSprites[i]);
               this.blockSprites[i].setPosition(this.blockCols[i] * this.cellSize, this.blockRows[i] * this.cellSize);
            }
         }
         // Guards taken out before stay hidden after a new layout.
         if (this.level == 0) {
            for (int i = 0; i < this.obstacles.length; ++i) {
               this.obstacles[i].setVisible(this.obstacleAlive[i]);
            }
         }
         else {
            for (int i = 0; i < this.obstacles.length; ++i) {
               this.obstacles[i].setVisible(this.obstacleAliveAlt[i]);
            }
         }
         this.spriteLayers.append(this.pickupEffect);
         this.pickupEffect.setVisible(false);
         this.spriteLayers.append(this.pickupDone);
         this.pickupDone.setVisible(false);
         // The current level's collect cells are copied into one pair of arrays that update and
         // the sprite loop below use.
         if (this.level == 0) {
            this.collectRowsCur = new int[this.collectRows.length];
            this.collectColsCur = new int[this.collectCols.length];
            for (int i = 0; i < this.collectRowsCur.length; ++i) {
               this.collectRowsCur[i] = this.collectRows[i];
               this.collectColsCur[i] = this.collectCols[i];
            }
         }
         else if (this.level == 1) {
            this.collectRowsCur = new int[this.collectRowsAlt.length];
            this.collectColsCur = new int[this.collectColsAlt.length];
            for (int i = 0; i < this.collectRowsCur.length; ++i) {
               this.collectRowsCur[i] = this.collectRowsAlt[i];
               this.collectColsCur[i] = this.collectColsAlt[i];
            }
         }
         // Fresh collect sprites each layout, centred in their cells; their visibility comes from
         // the level's removal flags.
         this.collectSprites = new Sprite[this.collectRowsCur.length];
         this.collectStates = new int[this.collectSprites.length];
         this.collectTriggered = new boolean[this.collectStates.length];
         for (int i = 0; i < this.collectSprites.length; ++i) {
            (this.collectSprites[i] = new Sprite(this.assets.getCollectImage(), 32, 32)).setFrameSequence(this.assets.collectFrames);
            this.collectSprites[i].setPosition(this.collectColsCur[i] * this.cellSize + (this.cellSize - this.collectSprites[i].getWidth()) / 2, this.collectRowsCur[i] * this.cellSize + (this.cellSize - this.collectSprites[i].getHeight()) / 2);
            if (this.level == 0) {
               this.collectSprites[i].setVisible(this.collectAlive[i]);
            }
            else if (this.level == 1) {
               this.collectSprites[i].setVisible(this.collectAliveAlt[i]);
            }
            this.collectStates[i] = 0;
            this.collectTriggered[i] = false;
            this.spriteLayers.append(this.collectSprites[i]);
         }
         // Doors are appended late, so most map sprites draw over them.
         this.spriteLayers.append(this.exitSprite);
         this.spriteLayers.append(this.gateSprite);
         if (this.level == 0) {
            this.exitSprite.setVisible(false);
            this.gateSprite.setVisible(true);
         }
         else {
            this.exitSprite.setVisible(true);
            this.gateSprite.setVisible(false);
         }
         // The collision layer is appended before the map layer, so it draws on top of it; on
         // level 1 the decorations sit between the two.
         this.backgroundLayers.append(this.collisionLayer);
         this.collisionLayer.setPosition(0, 0);
         if (this.level == 1) {
            for (int i = 0; i < this.smallSprites.length; ++i) {
               this.backgroundLayers.append(this.smallSprites[i]);
            }
            for (int i = 0; i < this.largeSprites.length; ++i) {
               this.backgroundLayers.append(this.largeSprites[i]);
            }
            for (int i = 0; i < this.signSprites.length; ++i) {
               this.backgroundLayers.append(this.signSprites[i]);
            }
         }
         this.backgroundLayers.append(this.mapLayer);
         this.mapLayer.setPosition(0, 0);
         (this.hudLayers = new LayerManager()).append(this.lifeIcon);
         this.hudLayers.append(this.woodIcon);
         this.hudLayers.append(this.keyIcon);
         this.hudLayers.append(this.stoneIcon);
         (this.menuLayers = new LayerManager()).append(this.pauseIcon);
         this.menuLayers.append(this.keyItem);
         this.menuLayers.append(this.jumpItem);
         this.menuLayers.append(this.highlightIcon);
         this.menuLayers.append(this.menuIcon);
         this.pauseIcon.setVisible(true);
         this.keyItem.setVisible(false);
         this.jumpItem.setVisible(false);
         this.highlightIcon.setVisible(false);
         this.menuIcon.setVisible(false);
         // Icons are anchored to the bottom corners with 10-pixel side and 5-pixel bottom margins;
         // the menu icon sits just right of the pause icon.
         this.keyItem.setPosition(this.screenWidth - this.keyItem.getWidth() - 10, this.screenHeight - this.keyItem.getHeight() - 5);
         this.jumpItem.setPosition(10, this.screenHeight - this.jumpItem.getHeight() - 5);
         this.pauseIcon.setPosition(10, this.screenHeight - this.pauseIcon.getHeight() - 5);
         this.highlightIcon.setPosition(this.screenWidth - this.highlightIcon.getWidth() - 10, this.screenHeight - this.highlightIcon.getHeight() - 5);
         this.menuIcon.setPosition(this.pauseIcon.getX() + this.pauseIcon.getWidth(), this.screenHeight - this.menuIcon.getHeight() - 5);
      }
      catch (Exception ex) {}
   }
    
   /**
    * Draws one frame: restarts music if needed, clears to black, paints background and sprite
    * layers through the camera, then the active dialog boxes, soft-key labels, counters, loading
    * bar, HUD, menu icons and the canvas overlay. Exceptions are swallowed, so a failed draw
    * leaves the frame partly painted.
    */
   public final void paint(final Graphics graphics) {
      try {
         // The track is started again from time 0 whenever sound is on and the player is not in
         // the STARTED state.
         if (this.game.soundEnabled && this.musicPlayer.getState() != Player.STARTED) {
            this.musicPlayer.start();
            this.musicPlayer.setMediaTime(0L);
         }
      }
      catch (Exception ex) {}
      try {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Both map managers share one view window, so the camera position applies to background
         // and sprites alike.
         this.backgroundLayers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
         this.backgroundLayers.paint(graphics, 0, 0);
         this.spriteLayers.setViewWindow(this.cameraX, this.cameraY, this.screenWidth, this.screenHeight);
         this.spriteLayers.paint(graphics, 0, 0);
         // Each active message draws a white 60-pixel band at the screen bottom; if several flags
         // are set, later bands cover earlier ones.
         if (this.showTutorial) {
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, this.tutorialTexts[this.tutorialIndex]);
         }
         if (this.showHint) {
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, this.roomTexts[this.roomIndex]);
         }
         if (this.showWarning) {
            final String warningText = "H\u00ecnh nh\u01b0 c\u00f3 ai \u0111ang theo d\u00f5i m\u00ecnh!";
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, warningText);
         }
         if (this.showAllCollected) {
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, this.endingTexts[this.dialogIndex]);
         }
         if (!this.exitReached && this.hasKey) {
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, this.keyTexts[0]);
         }
         // At the gate without the key collected, the message depends on whether the key icon is
         // showing.
         if (!this.keyCollected && this.keyTouched) {
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            if (this.keyIcon.isVisible()) {
               this.drawDialog(graphics, this.keyHintText);
            }
            else {
               this.drawDialog(graphics, this.keyNeededText);
            }
         }
         // During the tutorial the right soft key shows this skip label instead of the menu label.
         final String skipText = "x";
         final byte[] skipBytes = new byte[skipText.length()];
         if (this.showTutorial) {
            TextRenderer.encode(skipText, skipBytes);
            TextRenderer.drawBytes(graphics, skipBytes, 0, skipText.length(), (byte)0, 10, this.screenWidth - 8, this.screenHeight - 15);
         }
         else if (this.canControl && !this.hasKey && !this.showWarning && !this.hurt && !this.keyTouched && !this.showHint && !this.loading) {
            final String menuText = "Menu";
            final byte[] menuBytes = new byte[menuText.length()];
            TextRenderer.encode(menuText, menuBytes);
            TextRenderer.drawBytes(graphics, menuBytes, 0, menuText.length(), (byte)0, 10, this.screenWidth - 8 * menuText.length(), this.screenHeight - 15);
            if (this.viewAvailable) {
               if (!this.viewing) {
                  TextRenderer.drawString(graphics, "View", 0, 0, this.screenHeight - 15);
               }
               else {
                  TextRenderer.drawString(graphics, "Viewing", 0, 0, this.screenHeight - 15);
               }
            }
         }
         // Setting dialogLineDone makes the hurt message appear in full rather than typed out.
         if (this.hurt) {
            this.dialogLineDone = true;
            graphics.setColor(16777215);
            graphics.fillRect(0, this.screenHeight - 60, this.screenWidth, 60);
            this.drawDialog(graphics, "O\u00e1i! B\u1ecb qu\u1ea1 t\u1ea5n c\u00f4ng !");
         }
         if (!this.keyTouched && (this.touchingGate || this.touchingExit || this.touchingChest)) {
            final String openText = "M\u1edf";
            final byte[] openBytes = new byte[openText.length()];
            TextRenderer.encode(openText, openBytes);
            TextRenderer.drawBytes(graphics, openBytes, 0, openText.length(), (byte)0, 10, this.screenWidth / 2 - 8, this.screenHeight - 15);
         }
         // the "+1" label floats up from the player after a pickup
         if (this.woodPopup) {
            // The label rises by an eighth of the player's height per frame until it is half a
            // player height above the player's top; with a 40-pixel player that is 5 pixels a
            // frame for 4 frames.
            if (this.woodPopupY > this.player.getY() - this.player.getHeight() / 2) {
               this.woodPopupY -= this.player.getHeight() / 8;
            }
            else {
               this.woodPopup = false;
            }
         }
         if (this.woodPopup) {
            final String popupText = "+1 g\u1ed7";
            final byte[] popupBytes = new byte[popupText.length()];
            TextRenderer.encode(popupText, popupBytes);
            // The label position is in map space, so the camera offset is subtracted to get screen
            // coordinates.
            TextRenderer.drawBytes(graphics, popupBytes, 0, popupText.length(), (byte)0, 2, this.player.getX() + 7 - this.cameraX, this.woodPopupY - this.cameraY);
         }
         final String livesText = "x " + this.game.lives;
         final byte[] livesBytes = new byte[livesText.length()];
         TextRenderer.encode(livesText, livesBytes);
         TextRenderer.drawBytes(graphics, livesBytes, 0, livesText.length(), (byte)0, 10, this.lifeIcon.getX() + this.lifeIcon.getWidth(), this.lifeIcon.getY());
         // Shows items still to find: with 20 in total and 3 taken it reads x 17.
         final String woodText = "x " + (this.totalCollectibles - this.collectedCount);
         final byte[] woodBytes = new byte[woodText.length()];
         TextRenderer.encode(woodText, woodBytes);
         TextRenderer.drawBytes(graphics, woodBytes, 0, woodText.length(), (byte)0, 2, this.woodIcon.getX() + this.woodIcon.getWidth(), this.woodIcon.getY() - 5);
         final String stonesText = "x " + this.stones;
         final byte[] stonesBytes = new byte[stonesText.length()];
         TextRenderer.encode(stonesText, stonesBytes);
         TextRenderer.drawBytes(graphics, stonesBytes, 0, stonesText.length(), (byte)0, 2, this.stoneIcon.getX() + this.stoneIcon.getWidth(), this.stoneIcon.getY() - 5);
         // Colour 255 is pure blue in the 0xRRGGBB value setColor takes; the loading text is
         // centred on the 20-pixel bar by its measured width.
         if (this.loading) {
            graphics.setColor(255);
            graphics.fillRect(0, 0, this.screenWidth, 20);
            final String loadingText = "Loading...";
            final byte[] loadingBytes = new byte[loadingText.length()];
            TextRenderer.encode(loadingText, loadingBytes);
            TextRenderer.drawBytes(graphics, loadingBytes, 0, loadingText.length(), (byte)0, 10, this.screenWidth / 2 - TextRenderer.textWidth(loadingBytes, 0, loadingText.length(), (byte)0) / 2, 0);
         }
         this.hudLayers.setViewWindow(0, 0, this.screenWidth, this.screenHeight);
         this.hudLayers.paint(graphics, 0, 0);
         this.menuLayers.setViewWindow(0, 0, this.screenWidth, this.screenHeight);
         this.menuLayers.paint(graphics, 0, 0);
         // myCanvas is set to null on game over, after which its menu and overlay are no longer
         // drawn.
         if (this.game.myCanvas != null) {
            this.game.myCanvas.paintMenu(graphics, this.game.myCanvas.menuState);
            this.game.myCanvas.paintOverlay(graphics);
         }
      }
      catch (Exception ex2) {}
   }
    
   /**
    * Types the given line into the dialog band, two characters per call until the whole line is
    * shown, then draws it wrapped beside the visible soft-key icons.
    */
   private void drawDialog(final Graphics graphics, final String text) {
      final String substring;
      // the line is typed out two characters per frame until it is complete
      if (!this.dialogLineDone) {
         // progress + 2 stays within the length because it only grows while below length - 1: for
         // a 5-character line it goes 0, 2, 4, then the line is marked done and the next call
         // shows all 5.
         if (this.dialogProgress < text.length() - 1) {
            this.dialogProgress += 2;
         }
         else {
            this.dialogLineDone = true;
         }
         substring = text.substring(0, this.dialogProgress);
      }
      else {
         substring = text;
      }
      final byte[] array = new byte[substring.length()];
      TextRenderer.encode(substring, array);
      // The text starts right of the pause icon when the left icon is up, and at x 5 leaving room
      // for the highlight icon when the right one is up; with both conditions true it is drawn
      // twice.
      if (this.pauseIcon.isVisible() || this.jumpItem.isVisible()) {
         TextRenderer.drawWrapped(graphics, array, 0, substring.length(), (byte)0, (byte)0, false, 0, this.pauseIcon.getX() + this.pauseIcon.getWidth() + 5, this.screenHeight - 50, this.screenWidth - this.pauseIcon.getX() - this.pauseIcon.getWidth() - 5 - 5, this.screenHeight);
      }
      if (this.keyItem.isVisible() || this.highlightIcon.isVisible()) {
         TextRenderer.drawWrapped(graphics, array, 0, substring.length(), (byte)0, (byte)0, false, 0, 5, this.screenHeight - 50, this.screenWidth - this.highlightIcon.getWidth() - 5 - 5, this.screenHeight);
      }
   }
    
   /**
    * Advances the world by one frame. Skipped entirely while loading. Order matters: view
    * scrolling, hurt and respawn, walking input, action and climb handling, jump and fall physics,
    * pickup effects, guard checks, death, enemy movement, contacts and stones, then level 1
    * decorations.
    */
   public final void update() {
      if (this.loading) {
         return;
      }
      // View mode scrolls the camera 15 pixels per frame in one held direction, with left, right,
      // up, down checked in that order, and clamps it inside the collision layer.
      if (this.viewing) {
         if (this.scrollLeft) {
            if (this.cameraX > 0) {
               this.cameraX -= 15;
            }
            if (this.cameraX < 0) {
               this.cameraX = 0;
            }
         }
         else if (this.scrollRight) {
            if (this.cameraX < this.collisionLayer.getX() + this.collisionLayer.getWidth() - this.screenWidth) {
               this.cameraX += 15;
            }
            if (this.cameraX > this.collisionLayer.getX() + this.collisionLayer.getWidth() - this.screenWidth) {
               this.cameraX = this.collisionLayer.getX() + this.collisionLayer.getWidth() - this.screenWidth;
            }
         }
         else if (this.scrollUp) {
            if (this.cameraY > 0) {
               this.cameraY -= 15;
            }
            if (this.cameraY < 0) {
               this.cameraY = 0;
            }
         }
         else if (this.scrollDown) {
            if (this.cameraY < this.collisionLayer.getY() + this.collisionLayer.getHeight() - this.screenHeight) {
               this.cameraY += 15;
            }
            if (this.cameraY > this.collisionLayer.getY() + this.collisionLayer.getHeight() - this.screenHeight) {
               this.cameraY = this.collisionLayer.getY() + this.collisionLayer.getHeight() - this.screenHeight;
            }
         }
      }
      if (this.blinking) {
         // Toggling visibility every frame makes the player blink. Nothing in this method turns
         // blinking off, so the blinking continues after a respawn.
         this.player.setVisible(!this.player.isVisible());
      }
      // While hurt the hit effect follows the player and the player blinks; after hurtTimer
      // reaches 1500 the player returns to the bottom-left start and loses half a life.
      if (this.hurt) {
         this.hitEffect.setPosition(this.player.getX(), this.player.getY());
         this.hitEffect.nextFrame();
         this.player.setVisible(!this.player.isVisible());
         this.highlightIcon.setVisible(true);
         if (this.hurtTimer >= 1500) {
            this.hurt = false;
            this.cameraY = this.mapHeight - this.screenHeight;
            this.cameraX = 0;
            this.player.setPosition(20, this.mapHeight - this.cellSize - this.player.getHeight());
            this.blinking = true;
            this.hitEffect.setVisible(false);
            this.highlightIcon.setVisible(false);
            this.dialogLineDone = false;
            if (this.lifeIndex == 2) {
               this.lifeIndex = 1;
               this.lifeIcon.setFrame(1);
            }
            else if (this.lifeIndex == 1) {
               this.lifeIndex = 2;
               this.lifeIcon.setFrame(0);
               --this.game.lives;
               // Below zero lives the canvas runs game over and is dropped, which also stops
               // paint's menu drawing.
               if (this.game.lives < 0) {
                  this.game.myCanvas.gameOver();
                  this.game.myCanvas = null;
               }
            }
         }
      }
      // The current sequence advances here unless a column climb or the death animation, which
      // step frames themselves, is running.
      if (!this.walkingRight && !this.walkingLeft && !this.dying) {
         this.player.nextFrame();
      }
      // Walking input is read only when the player is free and no hurt, death, hard landing,
      // tutorial, key or final message is active.
      if (this.canControl && !this.hurt && !this.dying && this.state != 11 && !this.showTutorial && !this.keyTouched && !this.hasKey && !this.showWarning && !this.showAllCollected) {
         // On level 1 the warning message appears once the player passes x 320 while reachedTop is
         // false.
         if (this.player.getX() > 320 && !this.reachedTop && this.level == 1) {
            this.showWarning = true;
            this.highlightIcon.setVisible(true);
         }
         // onLadder is true when the player's feet are within a climbable column's cells;
         // isGroundAt also records that column in platformIndex.
         final boolean onLadder = this.isGroundAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight());
         if (this.rightHeld) {
            this.walkRight(this.assets.walkFrames, this.edgeMargin);
            // Walking off a ledge: if the cell under the feet' centre is not solid, a fall begins.
            if (!this.isSolidAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight())) {
               this.startFall();
            }
         }
         else if (this.leftHeld) {
            this.walkLeft(this.assets.walkFrames, this.edgeMargin);
            if (!this.isSolidAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight())) {
               this.startFall();
            }
         }
         else if (this.downHeld && !onLadder && !this.bumped) {
            if (this.state != 5) {
               this.player.setFrameSequence(this.assets.climbFrames);
               this.state = 5;
            }
         }
         else {
            // After a long idle period the idle sequence plays once, then the stand sequence
            // returns and the counter restarts.
            if (this.idleCounter >= 3000) {
               if (!this.climbAnimStarted) {
                  this.player.setFrameSequence(this.assets.idleFrames);
                  this.climbAnimStarted = true;
               }
               else if (this.player.getFrame() == this.player.getFrameSequenceLength() - 1) {
                  this.idleCounter = 0;
                  this.climbAnimStarted = false;
                  this.player.setFrameSequence(this.assets.standFrames);
               }
            }
            if (this.state != 0) {
               this.player.setFrameSequence(this.assets.standFrames);
               this.state = 0;
            }
            // A standing player with no solid cell under the feet starts to fall, for either
            // facing.
            if (this.facing == 0 && !this.isSolidAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight())) {
               this.startFall();
            }
            if (this.facing == 2 && !this.isSolidAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight())) {
               this.startFall();
            }
         }
      }
      if (this.state == 11) {
         this.climbEffect.setPosition(this.player.getX(), this.player.getY());
         this.climbEffect.nextFrame();
      }
      // The action button either climbs a nearby column or jumps; the tile under the feet' centre
      // decides which.
      if (this.actionPressed && !this.hurt) {
         final int footX = this.player.getX() + this.player.getWidth() / 2;
         final int footY = this.player.getY() + this.player.getHeight();
         // Integer division by cellSize turns the feet point into cell coordinates.
         final int row = footY / this.cellSize;
         final int col = footX / this.cellSize;
         boolean atColumn = false;
         // the player stands on a column below its top row
         if (this.level == 0) {
            for (int i = 0; i < this.columnRows.length; ++i) {
               // The feet must be from one row below the column top to one row under its bottom:
               // for a column at row 12 that is rows 13, 14 or 15, such as standing on the floor
               // at its foot.
               if (row <= this.columnRows[i] + 3 && row > this.columnRows[i] && col == this.columnCols[i]) {
                  this.platformIndex = i;
                  atColumn = true;
                  break;
               }
            }
         }
         else {
            for (int j = 0; j < this.pillarRows.length; ++j) {
               if (row <= this.pillarRows[j] + 5 && row > this.pillarRows[j] && col == this.pillarCols[j]) {
                  this.platformIndex = j;
                  atColumn = true;
                  break;
               }
            }
         }
         // A jump needs the player at rest: not airborne, not at a column, not climbing, dying,
         // landing hard or showing a key or final message.
         if (!this.jumping && !this.falling && !atColumn && !this.walkingRight && !this.landed && !this.walkingLeft && !this.dying && this.state != 11 && !this.keyTouched && !this.hasKey && !this.showWarning && !this.showAllCollected) {
            this.canControl = false;
            this.fallCounter = 8;
            this.jumping = true;
            this.player.setFrameSequence(this.assets.jumpFrames);
            this.state = 3;
            if (this.leftHeld) {
               this.walkLeft(this.assets.jumpFrames, this.edgeMargin);
               this.player.setTransform(Sprite.TRANS_MIRROR);
            }
            if (this.rightHeld) {
               this.walkRight(this.assets.jumpFrames, this.edgeMargin);
               this.player.setTransform(Sprite.TRANS_NONE);
            }
         }
         // At a column the upward climb begins and controls stay off until fallToFloor reaches the
         // top.
         if (atColumn && !this.walkingRight && !this.jumping && !this.falling) {
            this.canControl = false;
            this.walkingRight = true;
         }
         // fallToFloor runs while the action button is held; releasing it pauses the climb.
         if (this.walkingRight && !this.showAllCollected) {
            if (this.level == 0) {
               this.fallToFloor(this.columnRows[this.platformIndex], this.columnCols[this.platformIndex]);
            }
            else {
               this.fallToFloor(this.pillarRows[this.platformIndex], this.pillarCols[this.platformIndex]);
            }
         }
      }
      // Holding down on a column starts the downward climb, which continues through climbLadder
      // while down stays held.
      if (this.downHeld && !this.hurt && !this.showTutorial) {
         final boolean onLadder = this.isGroundAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight());
         if (onLadder && !this.walkingLeft && !this.jumping && !this.falling) {
            this.canControl = false;
            this.walkingLeft = true;
         }
         if (this.walkingLeft) {
            if (this.level == 0) {
               this.climbLadder(this.columnRows[this.platformIndex]);
            }
            else {
               this.climbLadder(this.pillarRows[this.platformIndex]);
            }
         }
      }
      // The rise slows by one step each frame: 16, 14, ... 2, then 0, about 72 pixels in all,
      // after which fallCounter drops below zero and the fall begins.
      if (this.jumping && !this.dying) {
         if (this.leftHeld) {
            this.walkLeft(this.assets.jumpFrames, this.edgeMargin);
         }
         if (this.rightHeld) {
            this.walkRight(this.assets.jumpFrames, this.edgeMargin);
         }
         this.player.move(0, -this.fallCounter * this.moveStep);
         this.moveCamera(this.cameraX, this.cameraY - this.fallCounter * this.moveStep);
         --this.fallCounter;
         this.state = 3;
         // Recording fallStartY here lets the landing test measure the drop from the top of the
         // jump.
         if (this.fallCounter < 0) {
            this.fallStartY = this.player.getY();
            this.jumping = false;
            this.fallCounter = 0;
            this.falling = true;
            this.player.setFrameSequence(this.assets.fallFrames);
         }
      }
      // Falling speeds up by moveStep each frame: 0, 2, 4, 6 pixels and so on, while the held
      // direction still steers.
      if (this.falling && !this.dying) {
         if (this.leftHeld) {
            this.walkLeft(this.assets.fallFrames, this.edgeMargin);
         }
         else if (this.rightHeld) {
            this.walkRight(this.assets.fallFrames, this.edgeMargin);
         }
         this.state = 4;
         this.player.move(0, this.fallCounter * this.moveStep);
         this.moveCamera(this.cameraX, this.cameraY + this.fallCounter * this.moveStep);
         ++this.fallCounter;
         // The floor probe sits at the centre of the feet when moving or facing left and two
         // thirds across when moving or facing right.
         boolean blocked = false;
         if (this.leftHeld) {
            blocked = this.isBlockedAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight());
         }
         else if (this.rightHeld) {
            blocked = this.isBlockedAt(this.player.getX() + 2 * this.player.getWidth() / 3, this.player.getY() + this.player.getHeight());
         }
         else if (this.facing == 0) {
            blocked = this.isBlockedAt(this.player.getX() + 2 * this.player.getWidth() / 3, this.player.getY() + this.player.getHeight());
         }
         else if (this.facing == 2) {
            blocked = this.isBlockedAt(this.player.getX() + this.player.getWidth() / 2, this.player.getY() + this.player.getHeight());
         }
         // The landing also needs the feet' cell to start at or below the starting feet line:
         // starting at y 100 with a 40-pixel player and 32-pixel cells, footRow must be at least
         // 5, since 5 * 32 = 160 >= 140.
         final int footRow = (this.player.getY() + this.player.getHeight()) / this.cellSize;
         if (blocked && this.fallStartY + this.player.getHeight() <= footRow * this.cellSize) {
            this.state = 0;
            this.player.setFrameSequence(this.assets.standFrames);
            // a fall of five cells or more costs health
            if (this.player.getY() - this.fallStartY >= 5 * this.cellSize) {
               // State 11 keeps the controls block and pickups off while the landing effect plays.
               this.state = 11;
               this.player.setFrameSequence(this.assets.hardLandingFrames);
               this.climbEffect.setVisible(true);
               if (this.lifeIndex == 2) {
                  this.lifeIndex = 1;
                  this.lifeIcon.setFrame(1);
               }
               else if (this.lifeIndex == 1) {
                  this.lifeIndex = 2;
                  this.lifeIcon.setFrame(0);
                  --this.game.lives;
                  if (this.game.lives < 0) {
                     this.game.myCanvas.gameOver();
                     this.game.myCanvas = null;
                  }
               }
            }
            this.falling = false;
            this.jumping = false;
            this.fallCounter = 0;
            this.canControl = true;
            // The feet are snapped up to a multiple of 32: a bottom of 645 gives 645 - 640 = 5, so
            // the player moves up 5 pixels.
            final int bottom = this.player.getY() + this.player.getHeight();
            final int overshoot = bottom - (bottom / 32 << 5);
            this.player.setPosition(this.player.getX(), this.player.getY() - overshoot);
         }
      }
      // The pickup effect plays at the touched collect sprite; when its last frame is reached the
      // extra-life sprite appears 5 pixels beside the player on its facing side.
      if (this.pickupActive) {
         this.pickupEffect.setPosition(this.collectSprites[this.pickupIndex].getX() + (this.pickupEffect.getWidth() / 2 - this.pickupEffect.getWidth() / 2), this.collectSprites[this.pickupIndex].getY() + this.collectSprites[this.pickupIndex].getHeight() - this.pickupEffect.getHeight());
         if (this.pickupEffect.getFrame() != this.pickupEffect.getFrameSequenceLength() - 1) {
            this.pickupEffect.nextFrame();
         }
         else {
            this.pickupEffect.setFrame(0);
            this.pickupEffect.setVisible(false);
            this.pickupDone.setVisible(true);
            this.pickupActive = false;
            if (this.facing == 0) {
               this.pickupDone.setPosition(this.player.getX() + this.player.getWidth() + 5, this.collectSprites[this.pickupIndex].getY() + this.collectSprites[this.pickupIndex].getHeight() - this.pickupDone.getHeight() - 5);
            }
            else if (this.facing == 2) {
               this.pickupDone.setPosition(this.player.getX() - 5 - this.pickupDone.getWidth(), this.collectSprites[this.pickupIndex].getY() + this.collectSprites[this.pickupIndex].getHeight() - this.pickupDone.getHeight() - 5);
            }
         }
      }
      // showPickup plays the same effect without spawning the extra-life sprite.
      if (this.showPickup) {
         this.pickupEffect.setPosition(this.collectSprites[this.pickupIndex].getX() + (this.pickupEffect.getWidth() / 2 - this.pickupEffect.getWidth() / 2), this.collectSprites[this.pickupIndex].getY() + this.collectSprites[this.pickupIndex].getHeight() - this.pickupEffect.getHeight());
         if (this.pickupEffect.getFrame() != this.pickupEffect.getFrameSequenceLength() - 1) {
            this.pickupEffect.nextFrame();
         }
         else {
            this.pickupEffect.setFrame(0);
            this.pickupEffect.setVisible(false);
            this.showPickup = false;
         }
      }
      // Guard checks run only while the player is free; each guard index is also used for
      // hazardSprites, which relies on the equal table lengths.
      if (this.canControl) {
         for (int l = 0; l < this.obstacles.length; ++l) {
            if (this.idleTimers[l] <= 3000) {
               this.obstacles[l].nextFrame();
            }
            else {
               this.obstacles[l].setFrame(0);
            }
            if (this.hazardSprites[l].isVisible() && this.obstacles[l].isVisible()) {
               // Touching a guard whose wood item is still there hurts the player and removes the
               // guard permanently for this level.
               if (this.player.collidesWith(this.obstacles[l], true)) {
                  this.hurt = true;
                  this.hitEffect.setVisible(true);
                  this.obstacles[l].setVisible(false);
                  if (this.level == 0) {
                     this.obstacleAlive[l] = false;
                  }
                  else if (this.level == 1) {
                     this.obstacleAliveAlt[l] = false;
                  }
               }
               // Near miss: with the player's height within the guard's span, a guard of the
               // matching kind within 5 pixels on the facing side also catches the player.
               if (this.obstacles[l].getY() + this.obstacles[l].getHeight() >= this.player.getY() + this.player.getHeight() && this.obstacles[l].getY() < this.player.getY()) {
                  if (this.facing == 2 && this.obstacleKinds[l] == 2 && this.player.getX() <= this.obstacles[l].getX() + this.obstacles[l].getWidth() + 5 && this.player.getX() >= this.obstacles[l].getX() && this.obstacles[l].isVisible()) {
                     this.hurt = true;
                     this.hitEffect.setVisible(true);
                     this.obstacles[l].setVisible(false);
                     if (this.level == 0) {
                        this.obstacleAlive[l] = false;
                     }
                     else if (this.level == 1) {
                        this.obstacleAliveAlt[l] = false;
                     }
                  }
                  if (this.facing == 0 && this.obstacleKinds[l] == 1 && this.player.getX() + this.player.getWidth() >= this.obstacles[l].getX() + 5 && this.player.getX() <= this.obstacles[l].getX() + this.obstacles[l].getWidth() && this.obstacles[l].isVisible()) {
                     this.hurt = true;
                     this.hitEffect.setVisible(true);
                     this.obstacles[l].setVisible(false);
                     if (this.level == 0) {
                        this.obstacleAlive[l] = false;
                     }
                     else if (this.level == 1) {
                        this.obstacleAliveAlt[l] = false;
                     }
                  }
               }
            }
         }
      }
      // knocked-down obstacles fall off the screen
      for (int n9 = 0; n9 < this.obstacles.length; ++n9) {
         // A guard knocked down by a stone drops 15 pixels per frame and is removed for good once
         // it passes the bottom of the view.
         if (this.obstacleKinds[n9] == 3 && this.obstacles[n9].isVisible()) {
            this.obstacles[n9].move(0, 15);
            if (this.obstacles[n9].getY() > this.cameraY + this.screenHeight) {
               this.obstacles[n9].setVisible(false);
               if (this.level == 0) {
                  this.obstacleAlive[n9] = false;
               }
               else if (this.level == 1) {
                  this.obstacleAliveAlt[n9] = false;
               }
            }
         }
      }
      // Death runs in phases: play the death sequence to its last frame, hop up 20 pixels five
      // times, drop 20 pixels per frame until below the view, then respawn and take a whole life.
      if (this.dying) {
         if (this.state != 10) {
            this.state = 10;
            this.player.setFrameSequence(this.assets.deathFrames);
            this.deathBounces = 0;
         }
         if (this.player.getFrame() != this.player.getFrameSequenceLength() - 1) {
            this.player.nextFrame();
         }
         else if (this.deathBounces <= 4) {
            this.player.move(0, -20);
            ++this.deathBounces;
         }
         else if (this.player.getY() <= this.cameraY + this.screenHeight) {
            this.player.move(0, 20);
         }
         else {
            // Level 0 respawns at the bottom-left start; level 1 respawns beside the exit door,
            // both with the camera at the bottom-left corner.
            if (this.level == 0) {
               this.cameraY = this.mapHeight - this.screenHeight;
               this.cameraX = 0;
               this.player.setPosition(20, this.mapHeight - this.cellSize - this.player.getHeight());
               this.player.setFrameSequence(this.assets.standFrames);
               this.player.setTransform(Sprite.TRANS_NONE);
            }
            else if (this.level == 1) {
               this.cameraY = this.mapHeight - this.screenHeight;
               this.cameraX = 0;
               this.player.setPosition(this.exitSprite.getX() + this.exitSprite.getWidth() + 10, this.exitSprite.getY() + this.exitSprite.getHeight() - this.player.getHeight());
               this.player.setFrameSequence(this.assets.standFrames);
               this.player.setTransform(Sprite.TRANS_NONE);
            }
            this.blinking = true;
            this.falling = false;
            this.jumping = false;
            this.deathBounces = 0;
            this.canControl = true;
            this.state = 0;
            this.player.setFrameSequence(this.assets.standFrames);
            this.dying = false;
            --this.game.lives;
            if (this.game.lives < 0) {
               this.game.myCanvas.gameOver();
               this.game.myCanvas = null;
            }
         }
         this.climbEffect.setVisible(false);
      }
      // Enemies freeze while a key message is up or the view mode is on.
      if (!this.keyTouched && !this.hasKey && !this.viewing) {
         for (int i = 0; i < this.movingSprites.length; ++i) {
            this.movingSprites[i].nextFrame();
            // Direction 1 moves right 4 pixels until x passes the right turning column, then flips
            // to direction 2; the position is saved and restored because setTransform keeps the
            // reference pixel, not the corner, in place.
            if (this.movingDir[i] == 1) {
               if (this.movingSprites[i].getX() <= this.cellSize * this.movingRightLimit[i]) {
                  this.movingSprites[i].move(4, 0);
               }
               else {
                  final int x = this.movingSprites[i].getX();
                  final int y = this.movingSprites[i].getY();
                  this.movingSprites[i].setTransform(Sprite.TRANS_NONE);
                  this.movingSprites[i].setPosition(x, y);
                  this.movingDir[i] = 2;
               }
            }
            // Not an else: an enemy that flips to direction 2 above also takes its first step left
            // in the same frame.
            if (this.movingDir[i] == 2) {
               if (this.movingSprites[i].getX() >= this.cellSize * this.movingLeftLimit[i]) {
                  this.movingSprites[i].move(-4, 0);
               }
               else {
                  final int x = this.movingSprites[i].getX();
                  final int y = this.movingSprites[i].getY();
                  this.movingSprites[i].setTransform(Sprite.TRANS_MIRROR);
                  this.movingSprites[i].setPosition(x, y);
                  this.movingDir[i] = 1;
               }
            }
         }
         // Patrolling enemies use the same back-and-forth movement between their own turning
         // columns.
         for (int i = 0; i < this.patrolSprites.length; ++i) {
            this.patrolSprites[i].nextFrame();
            if (this.patrolDir[i] == 1) {
               if (this.patrolSprites[i].getX() <= this.cellSize * this.patrolRightLimit[i]) {
                  this.patrolSprites[i].move(4, 0);
               }
               else {
                  final int x = this.patrolSprites[i].getX();
                  final int y = this.patrolSprites[i].getY();
                  this.patrolSprites[i].setTransform(Sprite.TRANS_NONE);
                  this.patrolSprites[i].setPosition(x, y);
                  this.patrolDir[i] = 2;
               }
            }
            if (this.patrolDir[i] == 2) {
               if (this.patrolSprites[i].getX() >= this.cellSize * this.patrolLeftLimit[i]) {
                  this.patrolSprites[i].move(-4, 0);
               }
               else {
                  final int x = this.patrolSprites[i].getX();
                  final int y = this.patrolSprites[i].getY();
                  this.patrolSprites[i].setTransform(Sprite.TRANS_MIRROR);
                  this.patrolSprites[i].setPosition(x, y);
                  this.patrolDir[i] = 1;
               }
            }
         }
      }
      // Contacts are resolved only while not dying, hurt or landing hard.
      if (!this.dying && !this.hurt && this.state != 11) {
         for (int n12 = 0; n12 < this.hazardSprites.length; ++n12) {
            if (this.canControl && this.player.collidesWith(this.hazardSprites[n12], true)) {
               // the guard next to the item only catches the player when it faces the item
               if (this.hazardSprites[n12].getX() < this.obstacles[n12].getX()) {
                  // With the guard on the item's right, kind 1 catches the player while the guard
                  // and item are both visible; otherwise the item is taken.
                  if (this.obstacleKinds[n12] == 1) {
                     if (this.obstacles[n12].isVisible() && this.hazardSprites[n12].isVisible()) {
                        this.hurt = true;
                        this.hitEffect.setVisible(true);
                        this.obstacles[n12].setVisible(false);
                        if (this.level == 0) {
                           this.obstacleAlive[n12] = false;
                        }
                        else if (this.level == 1) {
                           this.obstacleAliveAlt[n12] = false;
                        }
                     }
                     else {
                        this.hazardSprites[n12].setVisible(false);
                        if (this.level == 0) {
                           this.hazardAlive[n12] = false;
                        }
                        else {
                           this.hazardAliveAlt[n12] = false;
                        }
                        // Taking an item starts the floating label at the player's top and counts
                        // toward the total of both levels.
                        this.woodPopup = true;
                        this.woodPopupY = this.player.getY();
                        ++this.collectedCount;
                        // The last item of both levels opens the ending dialog that advanceDialog
                        // steps through.
                        if (this.collectedCount == this.totalCollectibles) {
                           this.showAllCollected = true;
                           this.highlightIcon.setVisible(true);
                        }
                     }
                  }
                  else {
                     this.hazardSprites[n12].setVisible(false);
                     if (this.level == 0) {
                        this.hazardAlive[n12] = false;
                     }
                     else {
                        this.hazardAliveAlt[n12] = false;
                     }
                     this.woodPopup = true;
                     this.woodPopupY = this.player.getY();
                     ++this.collectedCount;
                     if (this.collectedCount == this.totalCollectibles) {
                        this.showAllCollected = true;
                        this.highlightIcon.setVisible(true);
                     }
                  }
               }
               else if (this.hazardSprites[n12].getX() > this.obstacles[n12].getX()) {
                  // With the guard on the item's left, kind 2 is the catching kind.
                  if (this.obstacleKinds[n12] == 2) {
                     if (this.obstacles[n12].isVisible() && this.hazardSprites[n12].isVisible()) {
                        this.hurt = true;
                        this.hitEffect.setVisible(true);
                        this.obstacles[n12].setVisible(false);
                        if (this.level == 0) {
                           this.obstacleAlive[n12] = false;
                        }
                        else if (this.level == 1) {
                           this.obstacleAliveAlt[n12] = false;
                        }
                     }
                     else {
                        this.hazardSprites[n12].setVisible(false);
                        if (this.level == 0) {
                           this.hazardAlive[n12] = false;
                        }
                        else {
                           this.hazardAliveAlt[n12] = false;
                        }
                        this.woodPopup = true;
                        this.woodPopupY = this.player.getY();
                        ++this.collectedCount;
                        if (this.collectedCount == this.totalCollectibles) {
                           this.showAllCollected = true;
                           this.highlightIcon.setVisible(true);
                        }
                     }
                  }
                  else {
                     this.hazardSprites[n12].setVisible(false);
                     if (this.level == 0) {
                        this.hazardAlive[n12] = false;
                     }
                     else {
                        this.hazardAliveAlt[n12] = false;
                     }
                     this.woodPopup = true;
                     this.woodPopupY = this.player.getY();
                     ++this.collectedCount;
                     if (this.collectedCount == this.totalCollectibles) {
                        this.showAllCollected = true;
                        this.highlightIcon.setVisible(true);
                     }
                  }
               }
            }
         }
         // Only the current level's key animates and can be picked up; taking it shows the key
         // icon and stops movement while hasKey stays set.
         this.goalSprites[this.level].nextFrame();
         if (this.canControl && this.player.collidesWith(this.goalSprites[this.level], true)) {
            this.keyIcon.setVisible(true);
            this.hasKey = true;
            this.highlightIcon.setVisible(true);
            this.goalSprites[this.level].setVisible(false);
         }
         if (this.canControl) {
            // The gate counts only while standing (state 0); it offers the open action when the
            // key icon shows and the gate message while the key is not collected.
            if (this.player.collidesWith(this.gateSprite, true) && this.state == 0) {
               if (this.keyIcon.isVisible()) {
                  this.touchingGate = true;
               }
               if (!this.keyCollected) {
                  this.keyTouched = true;
                  this.highlightIcon.setVisible(true);
               }
            }
            else {
               this.touchingGate = false;
            }
         }
         if (this.canControl) {
            if (this.player.collidesWith(this.exitSprite, true)) {
               this.touchingExit = true;
            }
            else {
               this.touchingExit = false;
            }
         }
         // Touching any moving or patrolling enemy starts the death sequence on the next frames.
         for (int n13 = 0; n13 < this.movingSprites.length; ++n13) {
            if (this.player.collidesWith(this.movingSprites[n13], true)) {
               this.dying = true;
            }
         }
         for (int n14 = 0; n14 < this.patrolSprites.length; ++n14) {
            if (this.player.collidesWith(this.patrolSprites[n14], true)) {
               this.dying = true;
            }
         }
         // touchingChest and pickupIndex follow the first collect sprite the player overlaps.
         if (this.canControl) {
            this.touchingChest = false;
            for (int n15 = 0; n15 < this.collectSprites.length; ++n15) {
               if (this.player.collidesWith(this.collectSprites[n15], true)) {
                  this.touchingChest = true;
                  this.pickupIndex = n15;
                  break;
               }
            }
         }
         if (this.canControl) {
            for (int n16 = 0; n16 < this.gemSprites.length; ++n16) {
               // Gems can only be taken while in state 5, the climb pose. Each gem adds 3 stones,
               // and a false flag means the gem has been taken.
               if (this.player.collidesWith(this.gemSprites[n16], true) && this.state == 5) {
                  this.gemSprites[n16].setVisible(false);
                  if (this.level == 0) {
                     this.gemAlive[n16] = false;
                  }
                  else {
                     this.gemAliveAlt[n16] = false;
                  }
                  this.stones += 3;
               }
            }
         }
         // Away from a chest, a collect sprite shows frame 1 when the player stands on its floor
         // line within one cell horizontally, else frame 0.
         if (this.canControl && !this.touchingChest) {
            for (int n17 = 0; n17 < this.collectSprites.length; ++n17) {
               // The two tests together mean equality: the player's bottom must equal the sprite's
               // bottom, as when both stand on the same floor.
               if (this.player.getY() + this.player.getHeight() <= this.collectSprites[n17].getY() + this.collectSprites[n17].getHeight() && this.player.getY() + this.player.getHeight() >= this.collectSprites[n17].getY() + this.collectSprites[n17].getHeight()) {
                  if (Math.abs(this.player.getX() + this.player.getWidth() / 2 - (this.collectSprites[n17].getX() + this.collectSprites[n17].getWidth() / 2)) <= this.cellSize) {
                     this.collectSprites[n17].setFrame(1);
                  }
                  else {
                     this.collectSprites[n17].setFrame(0);
                  }
               }
            }
         }
         // Touching the extra-life sprite adds a whole life and hides it.
         if (this.player.collidesWith(this.pickupDone, true)) {
            ++this.game.lives;
            this.pickupDone.setVisible(false);
         }
         // After a throw, control returns when the throw sequence reaches its last frame.
         if (this.state == 9) {
            if (this.player.getFrame() != this.player.getFrameSequenceLength() - 1) {
               this.player.nextFrame();
            }
            else {
               this.canControl = true;
            }
         }
         if (!this.thrownStones.isEmpty()) {
            // a stone that hits a visible obstacle knocks it down
            for (int n18 = this.thrownStones.size() - 1; n18 >= 0; --n18) {
               for (int n19 = 0; n19 < this.obstacles.length; ++n19) {
                  // The hit test checks the stone's top-left point lies strictly inside the
                  // guard's bounding box.
                  if (this.obstacles[n19].isVisible() && this.obstacles[n19].getY() < ((Sprite)this.thrownStones.elementAt(n18)).getY() && this.obstacles[n19].getY() + this.obstacles[n19].getHeight() > ((Sprite)this.thrownStones.elementAt(n18)).getY() && this.obstacles[n19].getX() < ((Sprite)this.thrownStones.elementAt(n18)).getX() && this.obstacles[n19].getX() + this.obstacles[n19].getWidth() > ((Sprite)this.thrownStones.elementAt(n18)).getX()) {
                     this.spriteLayers.remove((Sprite)this.thrownStones.elementAt(n18));
                     this.thrownStones.removeElementAt(n18);
                     this.stoneDirections.removeElementAt(n18);
                     // Only the first hit switches the guard to the falling sequence and kind 3;
                     // the coin effect appears at its right edge for every hit.
                     if (this.obstacleKinds[n19] != 3) {
                        this.obstacles[n19].setFrameSequence(this.assets.obstacleFallFrames);
                        this.obstacleKinds[n19] = 3;
                     }
                     this.coinEffect.setVisible(true);
                     this.coinEffect.setPosition(this.obstacles[n19].getX() + this.obstacles[n19].getWidth(), this.obstacles[n19].getY());
                     break;
                  }
               }
            }
            if (!this.thrownStones.isEmpty()) {
               // Stones fly 15 pixels a frame in their stored direction and sink 3 pixels, and are
               // removed once they leave the view horizontally.
               for (int n20 = 0; n20 < this.thrownStones.size(); ++n20) {
                  if (((Integer)this.stoneDirections.elementAt(n20)).intValue() == 0) {
                     if (((Sprite)this.thrownStones.elementAt(n20)).getX() < this.cameraX + this.screenWidth) {
                        ((Sprite)this.thrownStones.elementAt(n20)).move(15, 3);
                     }
                     else {
                        this.spriteLayers.remove((Sprite)this.thrownStones.elementAt(n20));
                        this.thrownStones.removeElementAt(n20);
                        this.stoneDirections.removeElementAt(n20);
                     }
                  }
                  else if (((Integer)this.stoneDirections.elementAt(n20)).intValue() == 2) {
                     if (((Sprite)this.thrownStones.elementAt(n20)).getX() > this.cameraX) {
                        ((Sprite)this.thrownStones.elementAt(n20)).move(-15, 0);
                        ((Sprite)this.thrownStones.elementAt(n20)).move(0, 3);
                     }
                     else {
                        this.spriteLayers.remove((Sprite)this.thrownStones.elementAt(n20));
                        this.thrownStones.removeElementAt(n20);
                        this.stoneDirections.removeElementAt(n20);
                     }
                  }
               }
            }
         }
         // The coin effect plays its sequence once and hides itself at the last frame.
         if (this.coinEffect.isVisible()) {
            if (this.coinEffect.getFrame() != this.coinEffect.getFrameSequenceLength() - 1) {
               this.coinEffect.nextFrame();
            }
            else {
               this.coinEffect.setFrame(0);
               this.coinEffect.setVisible(false);
            }
         }
      }
      // On level 1 each small decoration shows frame 0, 1 or 2 as the player is left of, over, or
      // right of its large sprite.
      if (this.level == 1) {
         for (int n21 = 0; n21 < this.smallSprites.length; ++n21) {
            if (this.player.getX() + this.player.getWidth() < this.largeSprites[n21].getX()) {
               if (this.smallSprites[n21].getFrame() != 0) {
                  this.smallSprites[n21].setFrame(0);
               }
            }
            else if (this.player.getX() + this.player.getWidth() >= this.largeSprites[n21].getX() && this.player.getX() < this.largeSprites[n21].getX() + this.largeSprites[n21].getWidth()) {
               if (this.smallSprites[n21].getFrame() != 1) {
                  this.smallSprites[n21].setFrame(1);
               }
            }
            else if (this.player.getX() > this.largeSprites[n21].getX() + this.largeSprites[n21].getWidth() && this.smallSprites[n21].getFrame() != 2) {
               this.smallSprites[n21].setFrame(2);
            }
         }
      }
   }
    
   /**
    * Turns the player right, switching to the given sequence and state 2 when needed, steps it by
    * step pixels unless its right edge plus 7 would pass the collision layer, and asks moveCamera
    * to follow.
    */
   public final void walkRight(final int[] frames, final int step) {
      // setTransform keeps the reference pixel in place, so the corner is saved and restored to
      // keep the sprite from jumping when it flips.
      if (this.state != 2) {
         final int x = this.player.getX();
         final int y = this.player.getY();
         this.player.setTransform(Sprite.TRANS_NONE);
         this.player.setPosition(x, y);
         this.player.setFrameSequence(frames);
         this.state = 2;
      }
      this.facing = 0;
      // With a 1600-pixel layer at x 0 and a 30-pixel player, the player moves while x + 37 <=
      // 1600, up to x 1563.
      if (this.player.getX() + this.player.getWidth() + 7 <= this.collisionLayer.getX() + this.collisionLayer.getWidth() && this.state == 2) {
         this.player.move(step, 0);
      }
      this.moveCamera(this.cameraX + step, this.cameraY);
   }
    
   /**
    * Mirror of walkRight: state 1, facing 2, steps left while the new x would stay at or above 0.
    */
   public final void walkLeft(final int[] frames, final int step) {
      if (this.state != 1) {
         final int x = this.player.getX();
         final int y = this.player.getY();
         this.player.setTransform(Sprite.TRANS_MIRROR);
         this.player.setPosition(x, y);
         this.player.setFrameSequence(frames);
         this.state = 1;
      }
      this.facing = 2;
      if (this.player.getX() - step >= 0 && this.state == 1) {
         this.player.move(-step, 0);
      }
      this.moveCamera(this.cameraX - step, this.cameraY);
   }
    
   /**
    * Handles the upward column climb: centres the player on the column, climbs 4 pixels per frame
    * until its middle reaches the top row's upper edge, then stands it on top, returns control and
    * sets landed.
    */
   public final void fallToFloor(final int topRow, final int col) {
      if (this.state != 7) {
         this.player.setFrameSequence(this.assets.ladderFrames);
         this.state = 7;
         // Centring: for column 37, 32-pixel cells and a 40-pixel player, x = 1184 - 4 = 1180.
         this.player.setPosition(col * this.cellSize - (this.player.getWidth() - this.cellSize) / 2, this.player.getY());
      }
      // The climb frames advance only while the action button is held.
      if (this.actionPressed) {
         this.player.nextFrame();
      }
      if (this.level == 0) {
         // The climb ends when the player's vertical middle is at or above topRow * cellSize, then
         // the feet are placed on that line.
         if (this.player.getY() + this.player.getHeight() / 2 > topRow * this.cellSize) {
            this.player.move(0, -4);
         }
         else {
            this.player.setFrameSequence(this.assets.standFrames);
            this.player.setPosition(this.player.getX(), topRow * this.cellSize - this.player.getHeight());
            this.walkingRight = false;
            this.canControl = true;
            this.landed = true;
         }
      }
      else if (this.player.getY() + this.player.getHeight() / 2 > topRow * this.cellSize) {
         this.player.move(0, -4);
      }
      else {
         this.player.setFrameSequence(this.assets.standFrames);
         this.player.setPosition(this.player.getX(), topRow * this.cellSize - this.player.getHeight());
         this.walkingRight = false;
         this.canControl = true;
         this.landed = true;
      }
      this.walkingLeft = false;
      this.moveCamera(this.cameraX, this.cameraY - 4);
   }
    
   /**
    * Handles the downward column climb: moves 4 pixels per frame until the feet reach the column's
    * bottom, 3 cells below the top on level 0 and 5 on level 1, then returns control and sets
    * bumped.
    */
   public final void climbLadder(final int topRow) {
      if (this.state != 8) {
         this.player.setFrameSequence(this.assets.ladderFrames);
         this.state = 8;
      }
      if (this.downHeld) {
         this.player.nextFrame();
      }
      if (this.level == 0) {
         if (this.player.getY() + this.player.getHeight() < (topRow + 3) * this.cellSize) {
            this.player.move(0, 4);
         }
         else {
            this.player.setFrameSequence(this.assets.standFrames);
            this.player.setPosition(this.player.getX(), (topRow + 3) * this.cellSize - this.player.getHeight());
            this.walkingLeft = false;
            this.canControl = true;
            this.bumped = true;
         }
      }
      else if (this.player.getY() + this.player.getHeight() < (topRow + 5) * this.cellSize) {
         this.player.move(0, 4);
      }
      else {
         this.player.setFrameSequence(this.assets.standFrames);
         this.player.setPosition(this.player.getX(), (topRow + 5) * this.cellSize - this.player.getHeight());
         this.walkingLeft = false;
         this.canControl = true;
         this.bumped = true;
      }
      this.walkingRight = false;
      this.moveCamera(this.cameraX, this.cameraY + 4);
   }
    
   /**
    * Starts a fall from rest at speed 0 and takes control away; calls while already falling change
    * nothing, so the recorded start height stays.
    */
   public final void startFall() {
      if (!this.falling) {
         this.fallStartY = this.player.getY();
         this.falling = true;
         this.player.setFrameSequence(this.assets.fallFrames);
         this.canControl = false;
         this.fallCounter = 0;
      }
   }
    
   /**
    * Decides whether a falling player stops: true at the right map edge while walking right, at
    * the left edge while walking left, and, when control is off, on any collision tile with index
    * 2 or higher.
    */
   private boolean isBlockedAt(final int x, final int y) {
      if (x + this.player.getWidth() + 7 >= this.mapLayer.getX() + this.mapLayer.getWidth() && this.state == 2) {
         return true;
      }
      if (x - this.edgeMargin <= 0 && this.state == 1) {
         return true;
      }
      if (!this.canControl) {
         final int row = y / this.cellSize;
         final int col = x / this.cellSize;
         final int cell = this.collisionLayer.getCell(col, row);
         if (cell >= 2) {
            return true;
         }
      }
      return false;
   }
    
   /**
    * Solid means the collision layer's cell under the point holds tile index 2 or more; empty
    * cells (0), tile 1 and animated tiles (negative) are open.
    */
   public final boolean isSolidAt(final int x, final int y) {
      final int row = y / this.cellSize;
      final int col = x / this.cellSize;
      final int cell = this.collisionLayer.getCell(col, row);
      if (cell < 2) {
         return false;
      }
      return true;
   }
    
   /**
    * Finds whether the point lies within a climbable column: rows from the top row down 3 on level
    * 0 or 5 on level 1, in the column's cell column; a match is stored in platformIndex.
    */
   public final boolean isGroundAt(final int x, final int y) {
      final int row = y / this.cellSize;
      final int col = x / this.cellSize;
      if (this.level == 0) {
         for (int i = 0; i < this.columnRows.length; ++i) {
            if (row >= this.columnRows[i] && row < this.columnRows[i] + 3 && col == this.columnCols[i]) {
               this.platformIndex = i;
               return true;
            }
         }
      }
      else {
         for (int j = 0; j < this.pillarRows.length; ++j) {
            if (row >= this.pillarRows[j] && row < this.pillarRows[j] + 5 && col == this.pillarCols[j]) {
               this.platformIndex = j;
               return true;
            }
         }
      }
      return false;
   }
    
   /**
    * Moves the camera toward the target only when the player leaves a central box, then clamps the
    * target to the collision layer's bounds.
    */
   private void moveCamera(final int targetX, final int targetY) {
      final int x = this.player.getX();
      final int y = this.player.getY();
      // The box keeps 120 pixels from the sides and 160 from top and bottom: on a 360-pixel-wide
      // screen with a 30-pixel player it spans x from cameraX + 120 to cameraX + 210.
      final int zoneLeft = this.cameraX + 120;
      final int zoneRight = this.cameraX + this.screenWidth - this.player.getWidth() - 120;
      final int zoneTop = this.cameraY + 160;
      final int zoneBottom = this.cameraY + this.screenHeight - this.player.getHeight() - 160;
      // the camera stays put while the player is inside the central box
      if (x >= zoneLeft && x <= zoneRight && y >= zoneTop && y <= zoneBottom) {
         return;
      }
      // While walking or jumping, only the edge the player is heading toward lets the camera move.
      if (this.state == 1 && x >= zoneLeft) {
         return;
      }
      if (this.state == 2 && x <= zoneRight) {
         return;
      }
      if (this.state == 3 && y >= zoneTop) {
         return;
      }
      if (this.state == 4 && y <= zoneBottom) {
         return;
      }
      // Clamping: with a 1600-pixel layer at 0 and a 240-pixel screen, cameraX stays between 0 and
      // 1360.
      if (targetX < this.collisionLayer.getX()) {
         this.cameraX = this.collisionLayer.getX();
      }
      else if (targetX > this.collisionLayer.getX() + this.collisionLayer.getWidth() - this.screenWidth) {
         this.cameraX = this.collisionLayer.getX() + this.collisionLayer.getWidth() - this.screenWidth;
      }
      else {
         this.cameraX = targetX;
      }
      if (targetY < this.collisionLayer.getY()) {
         this.cameraY = this.collisionLayer.getY();
      }
      else if (targetY > this.collisionLayer.getY() + this.collisionLayer.getHeight() - this.screenHeight) {
         this.cameraY = this.collisionLayer.getY() + this.collisionLayer.getHeight() - this.screenHeight;
      }
      else {
         this.cameraY = targetY;
      }
   }
    
   /**
    * Steps the ending dialog: a press first completes the typed line, the next moves to the
    * following line; past the last line it closes the dialog, marks the level done and stops and
    * closes the music.
    */
   public final void advanceDialog() {
      if (this.dialogIndex < this.endingTexts.length) {
         if (!this.dialogLineDone) {
            this.dialogLineDone = true;
         }
         else {
            this.dialogLineDone = false;
            this.dialogProgress = 0;
            ++this.dialogIndex;
         }
      }
      // Checked in the same call, so the press that moves past the last line also finishes the
      // level.
      if (this.dialogIndex == this.endingTexts.length) {
         this.highlightIcon.setVisible(false);
         this.showAllCollected = false;
         this.levelDone = true;
         try {
            this.musicPlayer.stop();
            this.musicPlayer.close();
         }
         catch (Exception ex) {}
      }
   }
    
   /**
    * Switches to the level now in level: clears cached assets, loads that level's map and
    * collision layers, rebuilds the columns and level-sized sprite arrays with visibility from the
    * removal flags, then calls layoutLevel.
    */
   public final void loadLevel() {
      try {
         this.assets.resetCache();
         if (this.level == 0) {
            this.mapLayer = this.assets.createMapLayer();
            this.collisionLayer = this.assets.createCollisionLayer();
         }
         else if (this.level == 1) {
            this.mapLayer = this.assets.createHallMapLayer();
            this.collisionLayer = this.assets.createHallCollisionLayer();
         }
         // Both keys are hidden here, so after a switch no key can be picked up until a key is
         // shown again.
         this.gateSprite.setFrame(0);
         this.exitSprite.setFrame(0);
         this.goalSprites[0].setVisible(false);
         this.goalSprites[1].setVisible(false);
         // Level 1 climbs pillars, so its column layers are 5 rows high and there are as many as
         // pillar entries.
         if (this.level == 1) {
            this.platformLayers = new TiledLayer[this.pillarRows.length];
            for (int i = 0; i < this.platformLayers.length; ++i) {
               this.platformLayers[i] = new TiledLayer(1, 5, this.assets.getColumnImage(), 32, 32);
               final int[][] array = { { 3 }, { 2 }, { 3 }, { 2 }, { 3 } };
               for (int j = 0; j < 5; ++j) {
                  for (int k = 0; k < 1; ++k) {
                     this.platformLayers[i].setCell(k, j, array[j][k]);
                  }
               }
            }
         }
         else if (this.level == 0) {
            this.platformLayers = new TiledLayer[this.columnRows.length];
            for (int l = 0; l < this.platformLayers.length; ++l) {
               this.platformLayers[l] = new TiledLayer(1, 3, this.assets.getColumnImage(), 32, 32);
               final int[][] array2 = { { 3 }, { 2 }, { 3 } };
               for (int j = 0; j < 3; ++j) {
                  for (int k = 0; k < 1; ++k) {
                     this.platformLayers[l].setCell(k, j, array2[j][k]);
                  }
               }
            }
         }
         if (this.level == 0) {
            this.obstacles = new Sprite[this.obstacleRows.length];
            this.obstacleKinds = new int[this.obstacleRows.length];
            this.patrolSprites = new Sprite[this.patrolRows.length];
            this.patrolDir = new int[this.patrolRows.length];
            this.movingSprites = new Sprite[this.movingRows.length];
            this.movingDir = new int[this.movingRows.length];
            this.gemSprites = new Sprite[this.gemRows.length];
         }
         else {
            this.obstacles = new Sprite[this.obstacleRowsAlt.length];
            this.obstacleKinds = new int[this.obstacleRowsAlt.length];
            this.patrolSprites = new Sprite[this.patrolRowsAlt.length];
            this.patrolDir = new int[this.patrolRowsAlt.length];
            this.movingSprites = new Sprite[this.movingRowsAlt.length];
            this.movingDir = new int[this.movingRowsAlt.length];
            this.gemSprites = new Sprite[this.gemRowsAlt.length];
         }
         // hazardSprites keeps its length here, which works because both levels have 10 wood
         // items.
         for (int i = 0; i < this.hazardSprites.length; ++i) {
            this.hazardSprites[i] = new Sprite(this.assets.getHazardImage(), 19, 8);
            if (this.level == 0) {
               this.hazardSprites[i].setVisible(this.hazardAlive[i]);
            }
            else {
               this.hazardSprites[i].setVisible(this.hazardAliveAlt[i]);
            }
         }
         for (int i = 0; i < this.obstacles.length; ++i) {
            this.obstacles[i] = new Sprite(this.assets.getObstacleImage(), 27, 39);
            if (this.level == 0) {
               this.obstacles[i].setVisible(this.obstacleAlive[i]);
            }
            else {
               this.obstacles[i].setVisible(this.obstacleAliveAlt[i]);
            }
            this.obstacles[i].setFrameSequence(this.assets.obstacleFrames);
         }
         for (int i = 0; i < this.movingSprites.length; ++i) {
            this.movingSprites[i] = new Sprite(this.assets.getMovingImage(), 40, 68);
            this.movingSprites[i].setFrameSequence(this.assets.movingFrames);
            this.movingSprites[i].setVisible(true);
            this.movingDir[i] = this.random.nextInt(2) + 1;
         }
         for (int i = 0; i < this.gemSprites.length; ++i) {
            this.gemSprites[i] = new Sprite(this.assets.getGemImage(), 14, 6);
            if (this.level == 0) {
               this.gemSprites[i].setVisible(this.gemAlive[i]);
            }
            else {
               this.gemSprites[i].setVisible(this.gemAliveAlt[i]);
            }
         }
         for (int i = 0; i < this.patrolSprites.length; ++i) {
            this.patrolSprites[i] = new Sprite(this.assets.getPatrolImage(), 36, 40);
            this.patrolSprites[i].setFrameSequence(this.assets.patrolFrames);
            this.patrolSprites[i].setVisible(true);
            this.patrolDir[i] = this.random.nextInt(2) + 1;
         }
         // Guards knocked down earlier come back as kind 2; those removed stay hidden through
         // their flags.
         for (int i = 0; i < this.obstacleKinds.length; ++i) {
            this.obstacleKinds[i] = 2;
         }
         this.blinking = true;
         this.frameCounter = 0;
         // The map size is taken from the collision layer for the newly loaded level.
         this.mapHeight = this.collisionLayer.getHeight();
         this.mapWidth = this.collisionLayer.getWidth();
         this.layoutLevel();
         this.pauseIcon.setVisible(false);
         // Entering level 1 shows the hall message and its highlight icon.
         if (this.level == 1) {
            this.showHint = true;
            this.highlightIcon.setVisible(true);
         }
      }
      catch (Exception ex) {}
   }
    
   /**
    * Starts the throw pose and launches a stone from the player's front edge at mid height; update
    * moves it, tests hits and removes it.
    */
   public final void throwStone() {
      try {
         // The throw pose takes control away only once; update hands it back when the throw
         // sequence ends.
         if (this.state != 9) {
            this.state = 9;
            this.player.setFrameSequence(this.assets.throwFrames);
            this.canControl = false;
         }
         final Sprite sprite = new Sprite(this.assets.getStoneImage(), 5, 5);
         sprite.setVisible(true);
         // Facing right, the stone starts at the player's right edge; facing left, at its left
         // edge.
         if (this.facing == 0) {
            sprite.setPosition(this.player.getX() + this.player.getWidth(), this.player.getY() + this.player.getHeight() / 2);
         }
         else if (this.facing == 2) {
            sprite.setPosition(this.player.getX(), this.player.getY() + this.player.getHeight() / 2);
         }
         this.thrownStones.addElement(sprite);
         // Inserting at index 0 draws the stone above every other map sprite.
         this.spriteLayers.insert((Sprite)this.thrownStones.lastElement(), 0);
         this.stoneDirections.addElement(new Integer(this.facing));
         // Each throw costs one stone, whatever the stone count is beforehand.
         --this.stones;
      }
      catch (Exception ex) {}
   }
}
