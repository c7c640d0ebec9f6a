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

    public GameScreen(DaoGiauVang midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    /** The canvas's own sprites. */
    void init() {
        GameAssets assets = midlet.assets;
        livesIcon = new Sprite(assets.getLifeImage(), 16, 16);
        bonusIcon = new Sprite(assets.getCoinSheet(), 16, 16);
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
        if (!active) {
            active = true;
            enterLevel();
            running = true;
            new Thread(this).start();
        }
    }

    /** Starts the level at levelIndex, or resumes it: its init runs again with its loaded flag set. */
    void enterLevel() {
        menuOpen = false;
        levelWon = false;
        int w = getWidth();
        int h = getHeight();
        if (levelIndex == 0) {
            if (scene == null) {
                scene = new GameScene(midlet, w, h);
            }
            scene.initScene();
            scene.started = true;
            sceneStart();
        } else if (levelIndex == 1) {
            if (world == null) {
                world = new GameWorld(midlet, w, h);
            }
            world.startLevel();
            world.initialized = true;
            worldStart();
        } else {
            if (dungeon == null) {
                dungeon = new GameScreen2(midlet, w, h);
            }
            dungeon.init();
            dungeon.assetsLoaded = true;
            dungeonStart();
        }
    }

    public void run() {
        Graphics g = getGraphics();
        while (running) {
            long start = System.currentTimeMillis();
            try {
                step(g);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            flushGraphics();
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
        int keys = getKeyStates();
        if (levelIndex == 0 && scene != null) {
            if (!menuOpen) {
                sceneTick(keys);
                scene.update();
            }
            if (running && scene != null) {
                scene.paint(g);
                if (scene.surfaced) {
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
            if (!menuOpen && !levelWon) {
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
        stopMusic(true);
        scene = null;
        world = null;
        dungeon = null;
        if (levelIndex == LAST_LEVEL) {
            leave();
            midlet.myCanvas = null;
            return;
        }
        levelIndex++;
        midlet.gameInfo.level = levelIndex + 1;
        midlet.gameInfo.savedLives = midlet.lives;
        midlet.gameInfo.save();
        enterLevel();
    }

    /** The run is lost: back to the main menu; the saved progress stays for Continue. */
    void gameOver() {
        stopMusic(true);
        scene = null;
        world = null;
        dungeon = null;
        leave();
        midlet.myCanvas = null;
    }

    /** Stops the loop and shows the main menu with its music. */
    private void leave() {
        running = false;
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
        stopMusic(true);
        midlet.menuCanvas.shopOpen = true;
        midlet.menuCanvas.menuVisible = false;
        leave();
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = KeyMapper.getInstance().map(keyCode);
        if (menuOpen) {
            menuKey(code);
        } else if (levelIndex == 0 && scene != null) {
            sceneKey(code, true);
        } else if (levelIndex == 1 && world != null) {
            worldKey(code, true);
        } else if (levelIndex == 2 && dungeon != null) {
            dungeonKey(code, true);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int code = KeyMapper.getInstance().map(keyCode);
        if (menuOpen) {
            return;
        } else if (levelIndex == 0 && scene != null) {
            sceneKey(code, false);
        } else if (levelIndex == 1 && world != null) {
            worldKey(code, false);
        } else if (levelIndex == 2 && dungeon != null) {
            dungeonKey(code, false);
        }
    }

    private void menuKey(int code) {
        if (code == 221 || code == 202) {
            menuState = (menuState + 2) % 3;
        } else if (code == 222 || code == 208) {
            menuState = (menuState + 1) % 3;
        } else if (code == -202) {
            menuOpen = false;
        } else if (code == 225 || code == 205 || code == -203) {
            if (menuState == 0) {
                menuOpen = false;
            } else if (menuState == 1) {
                midlet.soundEnabled = !midlet.soundEnabled;
                if (!midlet.soundEnabled) {
                    stopMusic(false);
                }
            } else {
                stopMusic(true);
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
        int top = getHeight() / 2 - 40;
        g.setColor(0x202040);
        g.fillRect(w / 2 - 80, top, 160, 80);
        g.setColor(0xFFFFFF);
        g.drawRect(w / 2 - 80, top, 160, 80);
        for (int i = 0; i < rows.length; i++) {
            TextRenderer.drawString(g, rows[i], i == menuState ? 1 : 0, w / 2, top + 10 + i * 22);
        }
    }

    /** The soft key labels of the open in-game menu. */
    void paintOverlay(Graphics g) {
        if (menuOpen) {
            TextRenderer.drawText(g, "Chọn", 10, 0, getHeight() - 15);
            TextRenderer.drawText(g, "Đóng", 10, getWidth() - TextRenderer.textWidth("Đóng"), getHeight() - 15);
        }
    }

    // ---- The dive (GameScene) ----

    // The scene whose intro has begun (started is set before sceneStart, so it cannot tell a resume)
    private GameScene sceneIntroBegun;
    // Time since the diver respawned, ms: he blinks and is not hit until it reaches SCENE_GRACE
    private int sceneGraceMs;
    private static final int SCENE_GRACE = 2000;

    /** A new dive types out its intro; a resumed one gets its diver back in view (initScene hid him). */
    void sceneStart() {
        GameScene s = scene;
        if (sceneIntroBegun != s) {
            sceneIntroBegun = s;
            s.showingIntro = true;
            s.introIndex = 0;
            s.typedChars = 0;
            s.textFinished = false;
        } else if (!s.showingIntro) {
            s.diver.setPosition(s.scrollX + 20, s.diver.getY());
            s.diver.setVisible(true);
            s.justRespawned = true;
            sceneGraceMs = 0;
        }
    }

    /** Dialogs: 5 or fire finishes or advances a line, "x" skips; prompts: left/right pick, fire answers. */
    void sceneKey(int code, boolean pressed) {
        GameScene s = scene;
        boolean fire = code == 225 || code == 205;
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
                s.diver.setVisible(true);
            } else {
                s.showingWarning = false;
                s.surfacing = true;
            }
        } else if (code == -202) {
            openMenu();
        } else if (s.outOfOxygen && (code == 223 || code == 224)) {
            s.shopChoiceA = 1 - s.shopChoiceA;
        } else if (s.outOfLives && (code == 223 || code == 224)) {
            s.shopChoiceB = 1 - s.shopChoiceB;
        } else if (fire && (s.outOfOxygen || s.outOfLives)) {
            // 0 "Chấp nhận" goes to the shop, 1 "Bỏ qua" plays on
            boolean shop = (s.outOfOxygen ? s.shopChoiceA : s.shopChoiceB) == 0;
            if (s.outOfOxygen) {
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
        if (s.outOfOxygen || s.outOfLives) {
            // the prompt's blink; paint starts it over past 400
            s.textTimer = s.textTimer > 500 ? 0 : s.textTimer + FRAME_DELAY;
            return;
        }
        if (s.showingWarning) {
            return;
        }
        if (s.sharkPatrol) {
            s.sharkTimer += FRAME_DELAY;
        }
        for (int i = 0; i < s.fishTimers.length; i++) {
            if (s.fishApproaching[i]) {
                s.fishTimers[i] += FRAME_DELAY;
            }
        }
        for (int i = 0; i < s.crabTimers.length; i++) {
            if (s.crabApproaching[i]) {
                s.crabTimers[i] += FRAME_DELAY;
            }
        }
        if (s.justRespawned && (sceneGraceMs += FRAME_DELAY) >= SCENE_GRACE) {
            sceneGraceMs = 0;
            s.justRespawned = false;
            s.diver.setVisible(true);
        }
    }

    // ---- The castle (GameWorld) ----

    void worldStart() {
    }

    void worldKey(int code, boolean pressed) {
    }

    void worldTick(int keyStates) {
    }

    // ---- The dungeon (GameScreen2) ----

    void dungeonStart() {
    }

    void dungeonKey(int code, boolean pressed) {
    }

    void dungeonTick(int keyStates) {
    }
}
