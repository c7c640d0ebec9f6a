/*
 * Exercises the dungeon level (GameScreen2) by continuing from a save at level 3 with 5 lives,
 * taking over the canvas loop, and stepping game.step frame by frame. Private fields, methods and
 * the stage number of GameScreen2 are reached by reflection, so tests can read the player sprite,
 * switch stages and probe the tile checks directly. play(stage) gets past the intro, loading and
 * tips with the soft key, seeds the random source and rebuilds the chosen stage. Tests then place
 * the player by centre x and feet y, and hold raw keys until a condition holds or a frame limit
 * runs out.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/** The dungeon, continued from the menu at level 3. */
public class DungeonTest {
    /**
     * Raw key codes as passed to keyPressed. R moves the player right, FIRE confirms, and SOFT is
     * the right soft key.
     */
    static final int L = -3, R = -4, FIRE = -5, SOFT = -7;
    DaoGiauVang m;
    GameScreen game;
    GameScreen2 d;
    Graphics g;
    Sprite p;

    @Before
    public void continueToTheDungeon() throws Exception {
        m = Emu.atMenu();
        // The save says level 3 with 5 lives before row 1, continue, is chosen.
        m.gameInfo.level = 3;
        m.gameInfo.savedLives = 5;
        GameTest.choose(m, 1);
        game = m.myCanvas;
        // Waits both for the canvas to show and for its dungeon to exist, since either may come
        // first.
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == game && game.dungeon != null));
        Emu.ownLoop(game);
        d = game.dungeon;
        p = (Sprite) get("player");
        g = Image.createImage(240, 320).getGraphics();
    }

    /**
     * Reads a private field of the dungeon. Any reflection failure, such as an unknown name, fails
     * the test.
     */
    Object get(String name) {
        try {
            Field f = GameScreen2.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * game.step runs whole canvas frames, so level changes and the return to the menu happen here
     * as well.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.step(g);
        }
    }

    /**
     * The condition is checked again after the last frame, so the result is the condition's state
     * after at most max frames.
     */
    boolean until(Emu.Condition c, int max) {
        for (int i = 0; i < max && !c.holds(); i++) {
            game.step(g);
        }
        return c.holds();
    }

    void key(int raw) {
        game.keyPressed(raw);
        game.keyReleased(raw);
    }

    /** "Skip", the loading bar, "x" on the tips; then the stage is built with fixed rock timers. */
    void play(int stage) throws Exception {
        // The first SOFT skips the intro. Loading runs up to 100 frames until the tips show, and
        // the second SOFT closes them.
        key(SOFT);
        assertTrue(until(() -> d.showingTips, 100));
        key(SOFT);
        d.random = new Random(1);
        stage(stage);
    }

    void stage(int stage) throws Exception {
        // stage is private. buildStage is called after setting it so the new number takes effect.
        Field f = GameScreen2.class.getDeclaredField("stage");
        f.setAccessible(true);
        f.setInt(d, stage);
        d.buildStage();
    }

    /** The player's centre at x, its feet at y. */
    void put(int x, int feet) {
        // Half the sprite's width and its full height are taken off, turning the centre and feet
        // point into the sprite's top-left corner.
        p.setPosition(x - p.getWidth() / 2, feet - p.getHeight());
    }

    int cx() {
        return p.getX() + p.getWidth() / 2;
    }

    int feet() {
        return p.getY() + p.getHeight();
    }

    boolean still() {
        // Standing on the ground with no fall, jump or death in progress.
        return d.onGround && !d.falling && !d.jumping && !d.dead;
    }

    void hideGuards() throws Exception {
        // Guards are hidden so that a walk to the door is not cut short by a patrol.
        for (Sprite s : (Sprite[]) get("patrolSprites")) {
            s.setVisible(false);
        }
    }

    @Test
    public void introLoadingBarAndTips() {
        // The clock is read before the intro. Intro, loading and tips leave it untouched, and the
        // first play frame takes one FRAME_DELAY off.
        int time = d.timeLeft;
        assertTrue(d.showingIntro);
        key(FIRE);
        assertTrue(d.dialogDone);
        key(FIRE);
        assertEquals(1, d.dialogIndex);
        for (int i = 0; i < 40 && d.showingIntro; i++) {
            key(FIRE);
        }
        assertEquals(14, d.dialogIndex);
        assertTrue(d.showingLoading);
        // Loading still shows after 20 frames and ends within 60 more.
        frames(20);
        assertTrue(d.showingLoading);
        assertTrue(until(() -> d.showingTips, 60));
        key(FIRE);
        key(FIRE);
        assertEquals(1, d.tipIndex);
        key(SOFT);
        assertFalse(d.showingTips);
        assertEquals(time, d.timeLeft);
        frames(1);
        assertEquals(time - GameScreen.FRAME_DELAY, d.timeLeft);
    }

    /** Stage 0 reached with the key ("open"), the others without ("key needed"); each door opens the next. */
    @Test
    public void eachStageIsWalkedToItsDoorWhichOpensTheNextTillTheGameIsWon() throws Exception {
        play(0);
        // The key icon is shown, so stage 0's door gives the open prompt.
        d.keyIcon.setVisible(true);
        for (int stage = 0; stage < 4; stage++) {
            hideGuards();
            // Centre x 1490 with feet at 240 is just short of the door. The maps test checks the
            // door's floor at y 240.
            put(1490, 240);
            game.keyPressed(R);
            assertTrue("stage " + stage, until(() -> d.showingOpenPrompt || d.showingKeyNeededPrompt, 40));
            game.keyReleased(R);
            assertEquals(stage == 0, d.showingOpenPrompt);
            // The first FIRE answers the prompt. Giving the key icon before the second FIRE opens
            // the door even on stages reached without it.
            key(FIRE);
            d.keyIcon.setVisible(true);
            frames(1);
            key(FIRE);
            assertTrue(d.doorOpening);
            int next = stage + 1;
            // Within 100 frames the next stage is built and loaded. It arrives with no key, the
            // door closed, and the warning dialog only after stage 0.
            assertTrue(until(() -> get("stage").equals(next) && !d.stageLoading, 100));
            assertFalse(d.keyIcon.isVisible());
            assertEquals(0, d.doorSprite.getFrame());
            assertEquals(stage == 0, d.showingWarning);
            for (int i = 0; i < 6 && d.showingWarning; i++) {
                key(FIRE);
            }
        }
        // Stage 3's door wins the game, and the canvas is released to the menu.
        assertTrue(until(() -> m.myCanvas == null, 100));
        assertTrue(game.levelWon);
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == m.menuCanvas));
        assertFalse(game.running);
    }

    @Test
    public void theKeyIsTakenFromTheLift() throws Exception {
        play(0);
        // Walking right from 700 drops the player onto the lift. Once the lift has raised his feet
        // to 92 or above, he walks right to x 850 and stops at feet 80, where the key is taken.
        put(700, 240);
        game.keyPressed(R);
        assertTrue(until(() -> d.falling, 20));
        game.keyReleased(R);
        assertTrue(until(() -> feet() <= 92, 80));
        assertTrue(still());
        game.keyPressed(R);
        assertTrue(until(() -> cx() >= 850, 30));
        game.keyReleased(R);
        assertTrue(until(() -> still() && feet() == 80, 30));
        assertTrue(d.keyIcon.isVisible());
    }

    @Test
    public void theMovingPlatformIsRidden() throws Exception {
        play(0);
        final Sprite mover = ((Sprite[]) get("movingSprites"))[0];
        // The player stands by the mover's route until the platform reaches x 1300, then steps
        // right onto it, landing with feet at 176.
        put(1330, 160);
        assertTrue(until(() -> mover.getX() >= 1300, 20));
        game.keyPressed(R);
        assertTrue(until(() -> d.falling, 10));
        game.keyReleased(R);
        assertTrue(until(() -> !d.falling, 20));
        assertEquals(176, feet());
        int x = cx();
        // Five frames carry him 20 px, 4 px per frame, with no key held.
        frames(5);
        assertEquals(x + 20, cx());
        // Once the mover is at about 1380, he walks right off it down to the floor at feet 240.
        assertTrue(until(() -> mover.getX() >= 1376 && mover.getX() <= 1384, 60));
        game.keyPressed(R);
        assertTrue(until(() -> still() && feet() == 240, 60));
        game.keyReleased(R);
    }

    /** Each hazard: stage, where the player stands, the key held; one life each, back at the start. */
    @Test
    public void hazardsAndFallsCostALife() throws Exception {
        // Each row is stage, centre x, feet and held key, where 0 means no key. Guards, rocks and
        // traps reach a player who stands still.
        int[][] cases = {{0, 200, 240, R}, {0, 1260, 240, R}, {3, 600, 304, R}, {0, 600, 240, 0},
            {0, 112, 144, 0}, {0, 358, 144, 0}};
        String[] names = {"spikes", "mercury", "fall", "guard", "rock", "trap"};
        play(0);
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            stage(c[0]);
            int lives = m.lives;
            put(c[1], c[2]);
            if (c[3] != 0) {
                game.keyPressed(c[3]);
            }
            assertTrue(names[i], until(() -> d.dead, 150));
            // Releasing R is harmless for rows that held no key.
            game.keyReleased(R);
            assertTrue(until(() -> !d.dead, 80));
            assertEquals(names[i], lives - 1, m.lives);
            // Each death puts the player back at the start: centre x 28, feet 240, or 304 on stage
            // 3.
            assertEquals(names[i], c[0] == 3 ? 304 : 240, feet());
            assertEquals(28, cx());
        }
    }

    @Test
    public void aSwitchGivesAHeartOrAnHourglass() throws Exception {
        play(0);
        // An array, so the anonymous Random can return a value the test changes later. 0 gives the
        // heart, 1 the hourglass.
        int[] pick = {0};
        d.random = new Random() {
            public int nextInt(int n) {
                return pick[0];
            }
        };
        put(144, 144);
        frames(1);
        assertTrue(d.onSwitch);
        int lives = m.lives;
        key(FIRE);
        assertTrue(d.effectSprite.isVisible());
        // Once the effect ends, walking right picks up the heart within 10 frames, adding one
        // life.
        assertTrue(until(() -> !d.effectSprite.isVisible(), 20));
        game.keyPressed(R);
        assertTrue(until(() -> m.lives == lives + 1, 10));
        game.keyReleased(R);
        put(144, 144);
        frames(1);
        key(FIRE); // pressed again: no reward
        assertTrue(d.switchActivating);
        assertTrue(until(() -> !d.effectSprite.isVisible(), 20));

        // A second switch with pick 1 spawns a time bonus that adds more than 9000 to timeLeft,
        // while lives stay the same.
        pick[0] = 1;
        put(656, 144);
        frames(1);
        int time = d.timeLeft;
        key(FIRE);
        assertTrue(d.timeBonusSpawning);
        game.keyPressed(R);
        assertTrue(until(() -> d.timeLeft > time + 9000, 20));
        assertEquals(lives + 1, m.lives);
    }

    @Test
    public void theClockCountsDownToItsWarningAndTheShop() throws Exception {
        play(0);
        // One frame of 50 takes 5020 to 4970 and raises the warning. The clock then stays at 4970
        // for the five frames the warning shows.
        d.timeLeft = 5020;
        frames(1);
        assertTrue(d.timeWarning);
        frames(5);
        assertEquals(4970, d.timeLeft);
        // R then FIRE picks choice 1, which dismisses the warning, and the clock runs again, 4970
        // down to 4920.
        key(R);
        assertEquals(1, d.promptChoice);
        key(FIRE);
        assertFalse(d.timeWarning);
        frames(1);
        assertEquals(4920, d.timeLeft);
        d.timeWarning = true;
        // L then FIRE picks choice 0, which opens the shop. Continuing from it brings back the
        // same dungeon without its intro.
        key(L);
        key(FIRE);
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == m.menuCanvas && m.menuCanvas.shopOpen));
        m.menuCanvas.keyPressed(SOFT);
        GameTest.choose(m, 1);
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == game && game.running));
        assertSame(d, game.dungeon);
        assertFalse(d.showingIntro);
    }

    @Test
    public void timeUpCostsALifeAndRefillsTheClock() throws Exception {
        play(0);
        int lives = m.lives;
        d.timeLeft = 5020;
        frames(1);
        // Dismissing the warning lets the clock run out within 120 frames, showing the time-up
        // sprite.
        key(R);
        key(FIRE);
        assertTrue(until(() -> d.dead, 120));
        assertTrue(d.timeUpSprite.isVisible());
        // After the death, one life is gone, the sprite is hidden, and the clock is refilled past
        // 59000.
        assertTrue(until(() -> !d.dead, 80));
        assertEquals(lives - 1, m.lives);
        assertFalse(d.timeUpSprite.isVisible());
        assertTrue(d.timeLeft > 59000);
    }

    @Test
    public void livesBelowZeroDropGameOverThenTheMenu() throws Exception {
        play(0);
        // With 0 lives, the spikes near x 200 take lives to -1, show the game over sprite, hide
        // the player, and return to the menu within 60 frames.
        m.lives = 0;
        put(200, 240);
        game.keyPressed(R);
        assertTrue(until(() -> m.lives < 0, 150));
        game.keyReleased(R);
        assertTrue(d.gameOverSprite.isVisible());
        assertFalse(p.isVisible());
        assertTrue(until(() -> m.myCanvas == null, 60));
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == m.menuCanvas));
        assertFalse(game.running);
    }

    /** Tile kinds: solid to stand on, landing from a fall, ceiling, spikes, mercury. */
    @Test
    public void tileKinds() throws Exception {
        play(0);
        // Every tile index 0..40 is put in cell (10, 12) and probed through each private check.
        for (int t = 0; t <= 40; t++) {
            d.mapLayer.setCell(10, 12, t);
            // Both flags are reset each pass, since a check may set them and change the next
            // assertion.
            d.onGround = false;
            d.dead = false;
            assertEquals("solid " + t, !(t <= 3 || t >= 16 && t <= 18), call("isSolidAt"));
            assertEquals("landing " + t, t >= 9 && t <= 12 || t >= 19 && t <= 32, call("hitsWallAt"));
            assertEquals("ceiling " + t, t >= 4 && t <= 8 || t >= 13 && t <= 15, call("hitsCeilingAt"));
            call("checkSpikeAt");
            assertEquals("spikes " + t, t == 33 || t == 34, d.dead);
            d.dead = false;
            call("checkPitAt");
            assertEquals("mercury " + t, t == 10, d.dead);
        }
        // The flags are restored so the tile probing leaves the player alive and standing.
        d.dead = false;
        d.onGround = true;
    }

    Object call(String name) throws Exception {
        Method x = GameScreen2.class.getDeclaredMethod(name, int.class, int.class);
        x.setAccessible(true);
        // 32 px wide, 16 px tall tiles put the point (325, 197) 5 px inside cell (10, 12).
        return x.invoke(d, 10 * 32 + 5, 12 * 16 + 5);
    }

    /** The maps: 50x20 each; floors under the keys, the door, the switches and the guards' walks. */
    @Test
    public void mapsHaveFloorsUnderWhatStandsOnThem() throws Exception {
        play(0);
        for (int stage = 0; stage < 4; stage++) {
            stage(stage);
            // Every stage map is 50 columns by 20 rows.
            assertEquals(50, d.mapLayer.getColumns());
            assertEquals(20, d.mapLayer.getRows());
            Sprite key = (Sprite) get("keySprite");
            assertFloor(stage, key.getX(), key.getY() + key.getHeight());
            assertFloor(stage, d.doorSprite.getX(), 240);
            for (Sprite s : d.switchSprites) {
                // The point 16 px right of and 32 px below each switch's corner must be floor.
                assertFloor(stage, s.getX() + 16, s.getY() + 32);
            }
            int[] row = (int[]) get("patrolY");
            for (int i = 0; i < row.length; i++) {
                // Every column of a guard's walk, minX through maxX, needs floor in the row below
                // the guard's row.
                for (int c = ((int[]) get("patrolMinX"))[i]; c <= ((int[]) get("patrolMaxX"))[i]; c++) {
                    assertFloor(stage, c * 32, (row[i] + 1) * 16);
                }
            }
        }
    }

    void assertFloor(int stage, int x, int y) {
        // Pixels are turned into a cell by dividing by the 32 px tile width and 16 px tile height.
        // Floor tiles are kinds 19..32.
        int t = d.mapLayer.getCell(x / 32, y / 16);
        assertTrue("stage " + stage + " at " + x + "," + y, t >= 19 && t <= 32);
    }
}
