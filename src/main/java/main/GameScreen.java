package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * The game canvas. Its own loop runs the current level every FRAME_DELAY ms: it hands the keys to
 * the level, calls its update() unless the in-game menu is open, paints it, and moves on to the
 * next level when one is won. Levels in story order: 0 the dive (GameScene), 1 the castle
 * (GameWorld), 2 the dungeon (GameScreen2).
 */
public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Every per-frame timer here adds FRAME_DELAY, so timers count frames, not clock time. 50 ms
     * gives 20 frames a second, and a 2000 ms wait is 40 frames however long each frame really
     * takes.
     */
    static final int FRAME_DELAY = 50;
    private static final int LAST_LEVEL = 2;

    DaoGiauVang midlet;
    GameScene scene;
    GameWorld world;
    GameScreen2 dungeon;
    int levelIndex;
    // false before each show: on show the level at levelIndex starts or resumes with the loop
    boolean active;
    boolean playing;
    boolean showHud;
    boolean showLives;
    boolean showTimer;
    Sprite livesIcon, bonusIcon, timeIcon, coinIcon;

    // The in-game menu: Resume, Sound, Main menu
    boolean menuOpen;
    int menuState;
    // Set by GameScreen2 when its ending is over
    boolean levelWon;
    volatile boolean running;
    // The loop thread; one that is no longer this ends at its next frame
    volatile Thread loop;

    public GameScreen(DaoGiauVang midlet) {
        // false keeps keyPressed and keyReleased being called; the levels take their keys from
        // those.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    /** The canvas's own sprites. */
    void init() {
        GameAssets assets = midlet.assets;
        livesIcon = new Sprite(assets.getLifeImage(), 16, 16);
        bonusIcon = new Sprite(assets.getHeartSheet(), 16, 16);
        timeIcon = new Sprite(assets.getTimerSheet(), 15, 17);
        coinIcon = new Sprite(assets.coinImage(), 12, 12);
    }

    /** A fresh run: no level is kept. */
    void setup() {
        scene = null;
        world = null;
        dungeon = null;
        menuOpen = false;
        menuState = 0;
        levelWon = false;
    }

    protected void showNotify() {
        // active stays true until leave(). A show that follows an interruption therefore keeps the
        // running loop instead of starting a second one and re-entering the level.
        if (!active) {
            active = true;
            enterLevel();
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Starts the level at levelIndex, or resumes it: its init runs again with its loaded flag set.
     * The level's start hook runs before the flag is set, so the flag tells it a resume.
     */
    void enterLevel() {
        menuOpen = false;
        levelWon = false;
        // The size is passed only when a level is created; a kept level keeps the size it was made
        // with.
        int w = getWidth();
        int h = getHeight();
        if (levelIndex == 0) {
            if (scene == null) {
                scene = new GameScene(midlet, w, h);
            }
            scene.initScene();
            sceneStart();
            scene.started = true;
        } else if (levelIndex == 1) {
            if (world == null) {
                world = new GameWorld(midlet, w, h);
            }
            world.startLevel();
            worldStart();
            world.initialized = true;
        } else {
            if (dungeon == null) {
                dungeon = new GameScreen2(midlet, w, h);
            }
            dungeon.init();
            dungeonStart();
            dungeon.assetsLoaded = true;
        }
    }

    public void run() {
        Graphics g = getGraphics();
        // leave() clears loop and a new show starts another thread. An old loop sees it is no
        // longer current and ends, so at most one loop keeps stepping.
        while (running && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                step(g);
            } catch (RuntimeException e) {
                // A frame's exception is printed and the loop goes on with the next frame.
                e.printStackTrace();
            }
            flushGraphics();
            // The frame's own time comes off the delay. A 30 ms step sleeps 20 ms; a 70 ms step
            // still sleeps 1 ms.
            long left = FRAME_DELAY - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: keys and update unless the menu is open, then paint, then the win check. */
    synchronized void step(Graphics g) {
        // step is synchronized with the key handlers, so a key never changes level state halfway
        // through a frame.
        int keys = getKeyStates();
        if (levelIndex == 0 && scene != null) {
            if (!menuOpen) {
                sceneTick(keys);
                scene.update();
            }
            // Checked again after the update: if the run ended during it (running false, level
            // cleared), nothing is painted.
            if (running && scene != null) {
                scene.paint(g);
                if (scene.surfaced) {
                    // nextLevel replaces the level within this call; the next frame takes the
                    // branch of the new levelIndex.
                    nextLevel();
                }
            }
        } else if (levelIndex == 1 && world != null) {
            if (!menuOpen) {
                worldTick(keys);
                world.update();
            }
            if (running && world != null) {
                world.paint(g);
                if (world.levelDone) {
                    nextLevel();
                }
            }
        } else if (levelIndex == 2 && dungeon != null) {
            if (!menuOpen) {
                dungeonTick(keys);
                dungeon.update();
            }
            if (running && dungeon != null) {
                dungeon.paint(g);
                if (levelWon) {
                    nextLevel();
                }
            }
        }
    }

    /** The current level's music player, or null. */
    private Player levelMusic() {
        if (levelIndex == 0 && scene != null) {
            return scene.music;
        } else if (levelIndex == 1 && world != null) {
            return world.musicPlayer;
        } else if (levelIndex == 2 && dungeon != null) {
            return dungeon.music;
        }
        return null;
    }

    private void stopMusic(boolean close) {
        Player music = levelMusic();
        try {
            if (music != null) {
                music.stop();
                if (close) {
                    music.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /** A level won: the progress is saved and the next level starts; after the last the game is won. */
    void nextLevel() {
        // Winning the last level goes through gameOver and saves nothing, so the stored level
        // stays the one saved when this level began.
        if (levelIndex == LAST_LEVEL) {
            gameOver();
            return;
        }
        // The music must stop before the levels are dropped, because levelMusic() finds the player
        // only through the current level.
        stopMusic(true);
        scene = null;
        world = null;
        dungeon = null;
        levelIndex++;
        // The save counts from 1. Winning the dive (index 0) moves to index 1 and saves level 2,
        // with the lives as they are now.
        midlet.gameInfo.level = levelIndex + 1;
        midlet.gameInfo.savedLives = midlet.lives;
        midlet.gameInfo.save();
        enterLevel();
    }

    /** The run is lost: back to the main menu; the saved progress stays for Continue. */
    synchronized void gameOver() {
        leave();
        scene = null;
        world = null;
        dungeon = null;
        // The next run needs a new GameScreen.
        midlet.myCanvas = null;
    }

    /** Stops the level's music and the loop, and shows the main menu with its music. */
    private void leave() {
        // Unlike gameOver(), this keeps the levels, so showing this canvas again resumes them
        // through enterLevel. The loop thread ends at its next check, not here.
        stopMusic(true);
        running = false;
        loop = null;
        // With active false, the next showNotify enters the level and starts a new loop.
        active = false;
        menuOpen = false;
        midlet.showMenu();
    }

    void openMenu() {
        menuOpen = true;
        menuState = 0;
    }

    /** Shows the MenuCanvas with its shop open; Continue then resumes this run. */
    void openShop() {
        // Set before leave() shows the menu, so it appears with the shop already open.
        midlet.menuCanvas.shopOpen = true;
        midlet.menuCanvas.menuVisible = false;
        leave();
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = KeyMapper.getInstance().map(keyCode);
        if (menuOpen) {
            menuKey(code);
        } else {
            levelKey(code, true);
        }
    }

    /** A release reaches the level even while the menu is open, so no key stays held. */
    protected synchronized void keyReleased(int keyCode) {
        levelKey(KeyMapper.getInstance().map(keyCode), false);
    }

    private void levelKey(int code, boolean pressed) {
        if (levelIndex == 0 && scene != null) {
            sceneKey(code, pressed);
        } else if (levelIndex == 1 && world != null) {
            worldKey(code, pressed);
        } else if (levelIndex == 2 && dungeon != null) {
            dungeonKey(code, pressed);
        }
    }

    private void menuKey(int code) {
        if (code == 221 || code == 202) {
            // Three rows that wrap: +2 mod 3 moves up (0 to 2, 2 to 1), and +1 mod 3 moves down (2
            // to 0).
            menuState = (menuState + 2) % 3;
        } else if (code == 222 || code == 208) {
            menuState = (menuState + 1) % 3;
        } else if (code == -202) {
            menuOpen = false;
        } else if (code == 225 || code == 205 || code == -201) {
            if (menuState == 0) {
                menuOpen = false;
            } else if (menuState == 1) {
                midlet.soundEnabled = !midlet.soundEnabled;
                if (!midlet.soundEnabled) {
                    // Stopped but not closed, so the same player can start again when sound comes
                    // back on.
                    stopMusic(false);
                }
            } else {
                // Main menu: the levels stay, so this run can resume.
                leave();
            }
        }
    }

    /** The in-game menu over the level; nothing while it is closed. */
    void paintMenu(Graphics g, int menuState) {
        if (!menuOpen) {
            return;
        }
        String[] rows = {"Tiếp tục", midlet.soundEnabled ? "Âm thanh: bật" : "Âm thanh: tắt", "Menu chính"};
        int w = getWidth();
        // A 160x80 box centred on the screen. Rows sit 22 px apart from 10 px below its top
        // (top+10, +32, +54), and the chosen row is drawn in style 2.
        int top = getHeight() / 2 - 40;
        g.setColor(0x202040);
        g.fillRect(w / 2 - 80, top, 160, 80);
        g.setColor(0xFFFFFF);
        g.drawRect(w / 2 - 80, top, 160, 80);
        for (int i = 0; i < rows.length; i++) {
            TextRenderer.drawString(g, rows[i], i == menuState ? 2 : 1, w / 2, top + 10 + i * 22);
        }
    }

    /** The soft key labels of the open in-game menu. */
    void paintOverlay(Graphics g) {
        if (menuOpen) {
            // "Chọn" at the left edge and "Đóng" right-aligned, both 15 px above the bottom.
            TextRenderer.drawText(g, "Chọn", 10, 0, getHeight() - 15);
            TextRenderer.drawText(g, "Đóng", 10, getWidth() - TextRenderer.textWidth("Đóng"), getHeight() - 15);
        }
    }

    // ---- The dive (GameScene) ----

    // Time since the diver respawned, ms: he blinks and is not hit until it reaches SCENE_GRACE
    private int sceneGraceMs;
    /**
     * 2000 ms is 40 frames.
     */
    private static final int SCENE_GRACE = 2000;
    // The diver's x in the last frame played: a resumed hurt diver goes back there
    private int sceneDiverX;

    /**
     * A new dive types out its intro; a resumed one gets its diver back in view (initScene hid him).
     * A diver still hurt finishes his hurt where he was and respawns at his zone's start: the blink
     * would stop his hurt from ending.
     */
    void sceneStart() {
        GameScene s = scene;
        if (!s.started) {
            s.showingIntro = true;
            s.introIndex = 0;
            s.typedChars = 0;
            s.textFinished = false;
        } else if (!s.showingIntro) {
            boolean hurt = s.diverMode == 5;
            // A respawned diver is put 20 px into the view (scrollX + 20) at his current height.
            s.diver.setPosition(hurt ? sceneDiverX : s.scrollX + 20, s.diver.getY());
            s.diver.setVisible(true);
            // Only a diver who is not hurt gets the grace; the grace timer restarts from 0 either
            // way.
            s.justRespawned = !hurt;
            sceneGraceMs = 0;
        }
    }

    /** Dialogs: 5 or fire finishes or advances a line, "x" skips; prompts: left/right pick, fire answers. */
    void sceneKey(int code, boolean pressed) {
        GameScene s = scene;
        boolean fire = code == 225 || code == 205;
        // The dive ignores releases; only presses count.
        if (!pressed) {
            return;
        }
        if (s.showingIntro || s.showingWarning) {
            int lines = s.showingIntro ? s.introTexts.length : s.warningTexts.length;
            int line = s.showingIntro ? s.introIndex : s.warningIndex;
            if (fire && !s.textFinished) {
                s.textFinished = true;
                return;
            } else if (fire) {
                line++;
            } else if (code == -202) {
                // -202 jumps past the last line, so the box closes at once.
                line = lines;
            } else {
                return;
            }
            s.typedChars = 0;
            s.textFinished = false;
            if (line < lines && s.showingIntro) {
                s.introIndex = line;
            } else if (line < lines) {
                s.warningIndex = line;
            } else if (s.showingIntro) {
                s.showingIntro = false;
                // The diver is hidden during the intro; closing it brings him back.
                s.diver.setVisible(true);
            } else {
                s.showingWarning = false;
                s.surfacing = true;
            }
        } else if (code == -202) {
            openMenu();
        } else if (s.outOfOxygen && (code == 223 || code == 224)) {
            // 1 - choice flips between 0 and 1.
            s.shopChoiceA = 1 - s.shopChoiceA;
        } else if (s.outOfLives && (code == 223 || code == 224)) {
            s.shopChoiceB = 1 - s.shopChoiceB;
        } else if (fire && (s.outOfOxygen || s.outOfLives)) {
            // 0 "Chấp nhận" goes to the shop, 1 "Bỏ qua" plays on
            boolean shop = (s.outOfOxygen ? s.shopChoiceA : s.shopChoiceB) == 0;
            if (s.outOfOxygen) {
                // The prompt closes before the shop opens, so a resume does not show it again.
                s.outOfOxygen = false;
            } else {
                s.outOfLives = false;
            }
            if (shop) {
                openShop();
            }
        }
    }

    /** Once a frame while the menu is closed: the arrows into movePlayer, then the scene's timers. */
    void sceneTick(int keyStates) {
        GameScene s = scene;
        if (s.showingIntro) {
            return;
        }
        s.movePlayer(keyStates);
        // Read after movePlayer, so it holds this frame's position for a resume.
        sceneDiverX = s.diver.getX();
        // While a prompt is open only its blink runs; the shake and grace timers stand still.
        if (s.outOfOxygen || s.outOfLives) {
            // the prompt's blink; paint starts it over past 400
            s.textTimer = s.textTimer > 500 ? 0 : s.textTimer + FRAME_DELAY;
            return;
        }
        if (s.showingWarning) {
            return;
        }
        if (s.reefGroupShaking) {
            // Shake timers grow only while their flag is set; clearing the flag stops a timer
            // without resetting it.
            s.reefGroupShakeTimer += FRAME_DELAY;
        }
        for (int i = 0; i < s.reefShakeTimers.length; i++) {
            if (s.reefShaking[i]) {
                s.reefShakeTimers[i] += FRAME_DELAY;
            }
        }
        for (int i = 0; i < s.rockShakeTimers.length; i++) {
            if (s.rockShaking[i]) {
                s.rockShakeTimers[i] += FRAME_DELAY;
            }
        }
        // The add sits after the &&, so the grace timer counts only while justRespawned is set.
        if (s.justRespawned && (sceneGraceMs += FRAME_DELAY) >= SCENE_GRACE) {
            sceneGraceMs = 0;
            s.justRespawned = false;
            s.diver.setVisible(true);
        }
    }

    // ---- The castle (GameWorld) ----

    // the canvas's timers (ms) for the blink after a respawn and the pose after a hard landing;
    // the camera kept while the view mode is on
    private int worldBlinkTime, worldLandTime, worldViewX, worldViewY;

    void worldStart() {
        GameWorld w = world;
        // Held keys are cleared on every entry, since a release made while another screen showed
        // never reached the level.
        w.leftHeld = w.rightHeld = w.actionPressed = w.downHeld = false;
        w.scrollLeft = w.scrollRight = w.scrollUp = w.scrollDown = w.viewing = false;
        if (!w.initialized) {
            w.showTutorial = true;
            w.tutorialIndex = 0;
            w.dialogProgress = 0;
            w.dialogLineDone = false;
        }
    }

    void worldKey(int code, boolean pressed) {
        GameWorld w = world;
        // as the level paints "Menu" (and "View" once bought) on the soft keys
        boolean soft = !w.showTutorial && w.canControl && !w.hasKey && !w.showWarning && !w.hurt
            && !w.keyTouched && !w.showHint && !w.loading;
        if (code == -202) {
            if (pressed && w.showTutorial) {
                w.showTutorial = false;
            } else if (pressed && soft) {
                openMenu();
            }
        } else if (code == -201) {
            if (pressed && soft && w.viewAvailable) {
                w.viewing = !w.viewing;
                // Cleared so a direction held before the switch neither keeps walking nor keeps
                // scrolling.
                w.leftHeld = w.rightHeld = w.actionPressed = w.downHeld = false;
                w.scrollLeft = w.scrollRight = w.scrollUp = w.scrollDown = false;
                if (w.viewing) {
                    // The play camera is saved on entering the view mode and put back on leaving
                    // it, so scrolling in view mode does not move it.
                    worldViewX = w.cameraX;
                    worldViewY = w.cameraY;
                } else {
                    w.cameraX = worldViewX;
                    w.cameraY = worldViewY;
                }
            }
        } else if (w.viewing) {
            if (code == 223) {
                w.scrollLeft = pressed;
            } else if (code == 224) {
                w.scrollRight = pressed;
            } else if (code == 221) {
                w.scrollUp = pressed;
            } else if (code == 222) {
                w.scrollDown = pressed;
            }
        } else if (code == 223) {
            w.leftHeld = pressed;
        } else if (code == 224) {
            w.rightHeld = pressed;
        } else if (code == 221) {
            // up jumps, or climbs while held; landed (set at a ladder's top) waits for the release
            w.actionPressed = pressed;
            w.landed = w.landed && pressed;
        } else if (code == 222) {
            // down crouches (to take stones) or climbs down; bumped (set at a ladder's foot) likewise
            w.downHeld = pressed;
            w.bumped = w.bumped && pressed;
        } else if ((code == 205 || code == 225) && pressed) {
            worldFire(w);
        }
    }

    /** Key 5: the text or thing in front of the player, else a thrown stone. */
    private void worldFire(GameWorld w) {
        // The order is the priority: open text first, then the gate, exit door and chest; a stone
        // is thrown only when none of these applies.
        if (w.showTutorial) {
            // Reaching the line count closes the tutorial and resets its index to 0.
            if (worldLineRead(w) && ++w.tutorialIndex == w.tutorialTexts.length) {
                w.showTutorial = false;
                w.tutorialIndex = 0;
            }
        } else if (w.showAllCollected) {
            w.advanceDialog();
        } else if (w.showHint) {
            if (worldLineRead(w) && ++w.roomIndex == w.roomTexts.length) {
                w.showHint = false;
                w.roomIndex = 0;
                w.highlightIcon.setVisible(false);
            }
        } else if (w.showWarning) {
            if (worldLineRead(w)) {
                w.showWarning = false;
                w.reachedTop = true;
                w.highlightIcon.setVisible(false);
            }
        } else if (w.hasKey && !w.exitReached) {
            if (worldLineRead(w)) {
                w.hasKey = false;
                w.highlightIcon.setVisible(false);
            }
        } else if (w.keyTouched && !w.keyCollected) {
            if (w.keyIcon.isVisible()) {
                // the gate opens: hall 2, entered by its exit door
                w.keyTouched = w.touchingGate = false;
                worldHall(w, 1);
            } else if (worldLineRead(w)) {
                // no key: the message closes until the player has left the gate
                w.keyTouched = false;
                w.keyCollected = true;
                w.highlightIcon.setVisible(false);
            }
        } else if (w.touchingExit) {
            w.touchingExit = false;
            worldHall(w, 0);
        } else if (w.touchingChest && !w.pickupActive) {
            // the chest opens once; its heart then lies beside the player
            w.pickupActive = true;
            w.pickupEffect.setVisible(true);
            w.collectSprites[w.pickupIndex].setVisible(false);
            if (w.level == 0) {
                w.collectAlive[w.pickupIndex] = false;
            } else {
                w.collectAliveAlt[w.pickupIndex] = false;
            }
        } else if (w.stones > 0 && w.canControl && !w.hurt && !w.dying && !w.viewing) {
            w.throwStone();
        }
    }

    /** A dialog line: the first key shows it whole, the next one moves on (true). */
    private boolean worldLineRead(GameWorld w) {
        if (!w.dialogLineDone) {
            w.dialogLineDone = true;
            return false;
        }
        w.dialogProgress = 0;
        w.dialogLineDone = false;
        return true;
    }

    /** Hall 1 is entered beside its gate, hall 2 beside its exit door. */
    private void worldHall(GameWorld w, int level) {
        w.level = level;
        // Hall 1 (level 0) starts on the left and hall 2 (level 1) on the right; these flags are
        // set before loadLevel runs.
        w.startsLeft = level == 0;
        w.startsRight = level == 1;
        w.dialogProgress = 0;
        w.dialogLineDone = false;
        w.loadLevel();
    }

    void worldTick(int keyStates) {
        GameWorld w = world;
        w.hurtTimer = w.hurt ? w.hurtTimer + FRAME_DELAY : 0;
        w.idleCounter = w.state == 0 ? w.idleCounter + FRAME_DELAY : 0;
        // each crow turns round every 4 s; a knocked-down one (kind 3) stays down
        for (int i = 0; i < w.obstacles.length; i++) {
            // 4000 ms is 80 frames. The timer also runs for a knocked-down crow, but only the
            // others turn.
            if ((w.idleTimers[i] += FRAME_DELAY) >= 4000) {
                w.idleTimers[i] = 0;
                if (w.obstacleKinds[i] != 3) {
                    Sprite crow = w.obstacles[i];
                    int x = crow.getX();
                    int y = crow.getY();
                    // 3 - kind swaps kinds 1 and 2; kind 1 faces mirrored.
                    w.obstacleKinds[i] = 3 - w.obstacleKinds[i];
                    crow.setTransform(w.obstacleKinds[i] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
                    // setTransform keeps the reference pixel in place, which can shift the
                    // sprite's corner, so the old position is put back.
                    crow.setPosition(x, y);
                }
            }
        }
        // the blink after a respawn or a hall change, and the pose after a hard landing
        worldBlinkTime = w.blinking ? worldBlinkTime + FRAME_DELAY : 0;
        // The blink timer restarts whenever the player is not blinking: 1500 ms is 30 frames.
        // Likewise the landing pose lasts 1000 ms, 20 frames in state 11.
        if (worldBlinkTime >= 1500) {
            w.blinking = false;
            w.player.setVisible(true);
        }
        worldLandTime = w.state == 11 ? worldLandTime + FRAME_DELAY : 0;
        if (worldLandTime >= 1000) {
            w.state = 0;
            w.climbEffect.setVisible(false);
            w.player.setFrameSequence(w.assets.standFrames);
        }
        // the tutorial's portrait shows only with it (layoutLevel shows it on every entry): a message
        // is drawn beside each corner icon that shows
        w.pauseIcon.setVisible(w.showTutorial);
        // Once the player has stepped off the gate (pixel test), touching it can show the no-key
        // message again.
        if (w.keyCollected && !w.player.collidesWith(w.gateSprite, true)) {
            w.keyCollected = false;
        }
        // no text open: the next one starts typing from its first letter
        if (!w.showTutorial && !w.showHint && !w.showWarning && !w.showAllCollected && !w.hasKey
                && !w.keyTouched && !w.hurt) {
            w.dialogProgress = 0;
            w.dialogLineDone = false;
        }
    }

    // ---- The dungeon (GameScreen2) ----

    // The switches pressed on this stage (a stage builds a new switch set): the first press drops
    // a reward, a later one only plays the press
    private Sprite[] dungeonSwitches;
    private boolean[] dungeonSwitchUsed;

    void dungeonStart() {
        GameScreen2 d = dungeon;
        // Held keys are cleared on every entry; the intro is set up only for a new dungeon.
        dungeonRelease();
        if (!d.assetsLoaded) {
            d.showingIntro = true;
            d.dialogIndex = 0;
            dungeonNewText();
        }
    }

    void dungeonKey(int code, boolean pressed) {
        GameScreen2 d = dungeon;
        boolean left = code == 223 || code == 204;
        boolean right = code == 224 || code == 206;
        boolean down = code == 222 || code == 208;
        boolean up = code == 221 || code == 202;
        boolean fire = code == 225 || code == 205;
        // Releases are handled before any text box, so a key let go while text shows is still
        // released.
        if (!pressed) {
            if (left) {
                d.leftHeld = false;
            } else if (right) {
                d.rightHeld = false;
            } else if (down) {
                d.duckHeld = false;
            } else if (up) {
                d.jumpRequested = false;
            }
        } else if (d.showingIntro) {
            int t = dungeonTextKey(code, fire, d.dialogIndex, d.dialogLines.length);
            if (t == 1) {
                d.dialogIndex++;
            } else if (t == 2) {
                // "Skip" or past the last line: the loading bar, which opens the tips
                d.showingIntro = false;
                d.showingLoading = true;
                d.centerButton.setVisible(true);
                d.leftButton.setVisible(false);
            }
        } else if (d.showingTips) {
            int t = dungeonTextKey(code, fire, d.tipIndex, d.tipLines.length);
            if (t == 1) {
                d.tipIndex++;
            } else if (t == 2) {
                d.showingTips = false;
                d.rightButton.setVisible(false);
            }
        } else if (d.showingWarning) {
            int t = dungeonTextKey(code, fire, d.warningIndex, d.warningLines.length);
            if (t == 1) {
                d.warningIndex++;
            } else if (t == 2) {
                d.showingWarning = false;
                d.rightButton.setVisible(false);
            }
        } else if (d.showingOpenPrompt || d.showingKeyNeededPrompt) {
            if (fire) {
                d.showingOpenPrompt = false;
                d.showingKeyNeededPrompt = false;
                d.rightButton.setVisible(false);
                dungeonNewText();
            }
        } else if (d.timeWarning) {
            if (left || right) {
                d.promptChoice = 1 - d.promptChoice;
            } else if (fire) {
                d.timeWarning = false;
                if (d.promptChoice == 0) {
                    // Held keys are released before the shop takes the screen.
                    dungeonRelease();
                    openShop();
                }
            }
        } else if (!d.showingLoading && !d.gameOverSprite.isVisible()) {
            if (left) {
                d.leftHeld = true;
            } else if (right) {
                d.rightHeld = true;
            } else if (down) {
                d.duckHeld = true;
            } else if (up) {
                d.jumpRequested = true;
            } else if (code == -202 && !d.jumping && !d.falling && !d.dead && !d.stageLoading && d.playerState != 11) {
                dungeonRelease();
                openMenu();
            } else if (fire && !d.dead) {
                // "Mở": the switch stood on, else the door once the key is in hand
                if (d.onSwitch && !d.effectSprite.isVisible()) {
                    dungeonPressSwitch();
                } else if (d.doorInRange && d.doorSprite.getFrame() <= 1) {
                    d.doorOpening = true;
                }
            }
        }
    }

    void dungeonTick(int keyStates) {
        // Nothing per frame: the keys drive the dungeon, and its update() runs the rest.
    }

    /**
     * A key on the intro, the tips or the warning: fire shows the whole line, then asks for the next
     * line (1); fire past the last line or the right soft key ("Skip", "x") closes the box (2).
     */
    private int dungeonTextKey(int code, boolean fire, int index, int count) {
        if (fire && !dungeon.dialogDone) {
            dungeon.dialogDone = true;
            return 0;
        }
        if (!fire && code != -202) {
            return 0;
        }
        dungeonNewText();
        // 0 does nothing, 1 moves to the next line and 2 closes the box. With 3 lines and the line
        // already whole, fire on index 1 gives 1 and fire on index 2 gives 2.
        return fire && index < count - 1 ? 1 : 2;
    }

    /** A new line of text types out from its start. */
    private void dungeonNewText() {
        dungeon.textCharIndex = 0;
        dungeon.dialogDone = false;
    }

    /** No key is held while another screen takes the keys. */
    private void dungeonRelease() {
        dungeon.leftHeld = false;
        dungeon.rightHeld = false;
        dungeon.duckHeld = false;
        dungeon.jumpRequested = false;
    }

    /** The switch stood on: a heart (+1 life) or an hourglass (+10 s) the first time. */
    private void dungeonPressSwitch() {
        GameScreen2 d = dungeon;
        // A stage builds a new switch array, so a different array means a new stage and fresh used
        // flags.
        if (dungeonSwitches != d.switchSprites) {
            dungeonSwitches = d.switchSprites;
            dungeonSwitchUsed = new boolean[dungeonSwitches.length];
        }
        d.effectSprite.setFrame(0);
        d.effectSprite.setVisible(true);
        if (dungeonSwitchUsed[d.switchIndex]) {
            d.switchActivating = true;
        } else if (d.random.nextInt(2) == 0) {
            d.lifeSpawning = true;
        } else {
            d.timeBonusSpawning = true;
        }
        // Set after the check, so only the first press of each switch drops a reward.
        dungeonSwitchUsed[d.switchIndex] = true;
    }
}
