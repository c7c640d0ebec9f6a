/*
 * Drives the first level's dive scene through the real MIDlet. Each test starts a new game from
 * the menu, stops the canvas's own loop, and then steps frames by hand with chosen held keys. The
 * helpers place the diver and the camera, plant enemies, and read the hurt state from the diver
 * sprite's width, so assertions can check pixel positions, oxygen and lives after a known number
 * of frames. The scene's random source is replaced by one that returns 0, so each run repeats the
 * same way.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/** The dive (GameScene) driven by GameScreen: New game from the menu, then keys and frames. */
public class DiveTest {
    /**
     * Key-state bit masks that play passes to sceneTick as held keys. They are not the raw key
     * codes that key() takes.
     */
    static final int RIGHT = GameCanvas.RIGHT_PRESSED, LEFT = GameCanvas.LEFT_PRESSED, DOWN = GameCanvas.DOWN_PRESSED;
    /**
     * The emulator's single MIDlet, shared by every test, so state left by one test can reach the
     * next.
     */
    DaoGiauVang m;
    GameScreen c;
    GameScene s;
    /**
     * A 240x320 off-screen image that every frame is painted into, so rgb can read pixels back
     * after paint.
     */
    Image screen;
    Graphics g;

    @Before
    public void atMenu() throws Exception {
        m = Emu.atMenu();
        // The right soft key is pressed first; per its comment, this closes the shop if an earlier
        // test left it open.
        m.menuCanvas.keyPressed(-7); // closes the shop if a test left it open
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /**
     * Used with Emu.waitFor, which polls this condition every 50 ms for up to 5 s.
     */
    Emu.Condition shown(final Object screen) {
        return new Emu.Condition() {
            public boolean holds() {
                return m.display.getCurrent() == screen;
            }
        };
    }

    /** New game; the test then runs the frames itself: the loop is stopped, no random enemy comes. */
    void dive() throws Exception {
        // Row 0 of the main menu starts a new game.
        GameTest.choose(m, 0);
        c = m.myCanvas;
        assertTrue(Emu.waitFor(shown(c)));
        // The loop thread is joined before the test steps frames, so only this thread updates the
        // scene.
        Emu.ownLoop(c);
        s = c.scene;
        // Every bounded draw now returns 0. The torpedo test swaps in its own source when it needs
        // spawns.
        s.random = new Random() {
            public int nextInt(int n) {
                return 0;
            }
        };
    }

    void swim() throws Exception {
        dive();
        // Raw -7 ends the intro at once; the assertion that follows checks that.
        key(-7);
        assertFalse(s.showingIntro);
    }

    /**
     * Press and release together, so the raw key is not held into later frames. Held movement goes
     * through play's keys mask instead.
     */
    void key(int raw) {
        c.keyPressed(raw);
        c.keyReleased(raw);
    }

    /** n frames as the loop runs them, with keyStates held. */
    void play(int n, int keys) {
        // Stops early once the canvas drops its scene, for example after game over. The old scene
        // is then not stepped further.
        for (int i = 0; i < n && c.scene != null; i++) {
            c.sceneTick(keys);
            s.update();
            s.paint(g);
        }
    }

    void at(int x, int y) {
        // The camera is set 20 px behind the diver, so at(600, y) gives scrollX 580.
        s.diver.setPosition(x, y);
        s.scrollX = x - 20;
    }

    boolean hurt() {
        // The tests treat a 48 px wide diver frame as the hurt animation; every hurt check goes
        // through this width.
        return s.diver.getWidth() == 48;
    }

    /** Frames until the hurt animation is over. */
    void back() {
        // Waits at most 20 frames, then fails if the hurt frame is still showing.
        for (int i = 0; i < 20 && hurt(); i++) {
            play(1, 0);
        }
        assertFalse(hurt());
    }

    void recover() {
        // Also waits out justRespawned, up to 100 frames, so the next hit is not absorbed by the
        // respawn state.
        for (int i = 0; i < 100 && (hurt() || s.justRespawned); i++) {
            play(1, 0);
        }
        assertTrue(s.diver.isVisible());
    }

    /** Hurt where it stands by a mine; returns the x it comes back at. */
    int respawnFrom(int x) {
        // Starting at 20 means the 10 a hit costs leaves 10. That is above the low-oxygen prompt,
        // which 9 brings in a later test.
        s.oxygen = 20;
        at(x, 150);
        // The mine is placed on the diver's own spot, so the next frame registers the hit.
        s.mines[0].setPosition(x, 150);
        s.mines[0].setVisible(true);
        play(1, 0);
        assertTrue(hurt());
        back();
        // The x after the hurt animation is where the diver came back, that is, his respawn point.
        return s.diver.getX();
    }

    int rgb(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        // Masking off alpha lets the result be compared with plain 0xRRGGBB constants.
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void introTypesItsLinesFiveOrFireAdvancesThenTheDiverShows() throws Exception {
        dive();
        assertTrue(s.showingIntro);
        int typed = s.typedChars;
        // Three frames add six characters, two per frame. Held RIGHT does nothing during the
        // intro: x stays 20 and scrollX stays 0.
        play(3, RIGHT);
        assertEquals(typed + 6, s.typedChars);
        assertEquals(20, s.diver.getX());
        assertEquals(0, s.scrollX);
        assertFalse(s.diver.isVisible());
        // '5' completes the line being typed, and FIRE (-5) then moves to the next line with
        // typedChars back at 0.
        key('5');
        assertTrue(s.textFinished);
        key(-5);
        assertEquals(1, s.introIndex);
        assertEquals(0, s.typedChars);
        // Each pass presses FIRE and '5' once more. After these the intro is over and the diver
        // appears.
        for (int i = 1; i < 13; i++) {
            key(-5);
            key('5');
        }
        assertFalse(s.showingIntro);
        assertTrue(s.diver.isVisible());
    }

    @Test
    public void xSkipsTheIntroArrowsSwimTheScreenScrollsAndMenuOpens() throws Exception {
        swim();
        assertTrue(s.diver.isVisible());
        // Ten RIGHT frames move the diver 8 px each, from 20 to 100, while the camera moves 2 px
        // each, from 0 to 20.
        play(10, RIGHT);
        assertEquals(100, s.diver.getX());
        assertEquals(20, s.scrollX);
        // Four DOWN frames reach y 163 and also carry x 8 px further, 2 per frame, with RIGHT not
        // held.
        play(4, DOWN);
        assertEquals(163, s.diver.getY());
        assertEquals(108, s.diver.getX());
        // Raw -7 during play opens the in-game menu rather than skipping anything.
        key(-7);
        assertTrue(c.menuOpen);
    }

    @Test
    public void rocksReefsAndPillarsHurtAndSendTheDiverToTheZoneStart() throws Exception {
        swim();
        // One obstacle of each kind, paired with the zone start the diver is sent back to. He
        // returns 10 px past that start, at y 80.
        Sprite[] hit = {s.rocks[3], s.reefs[7], s.pillars[3]};
        int[] zone = {739, 739, 1490};
        for (int i = 0; i < 3; i++) {
            s.oxygen = 20;
            // The diver is placed 20 px left of each obstacle: the pillar at y 230, the rock and
            // reef at y 0.
            at(hit[i].getX() - 20, hit[i] == s.pillars[3] ? 230 : 0);
            play(1, 0);
            assertTrue(hurt());
            // A hit costs 10 oxygen, 20 down to 10.
            assertEquals(10, s.oxygen);
            back();
            // For rocks[3] this is 739 + 10 = 749.
            assertEquals(zone[i] + 10, s.diver.getX());
            assertEquals(80, s.diver.getY());
            assertEquals(zone[i] + 2, s.scrollX); // then the camera's 2 px
            recover();
        }
    }

    @Test
    public void stalactitesShakeAndFallAndBlocksDrop() throws Exception {
        swim();
        Sprite[] drop = {s.reefs[4], s.reefs[0], s.rocks[5]};
        for (int i = 0; i < 3; i++) {
            // Standing 76 px left of each hanging piece at y 200 sets it off. The shake moves it 1
            // px to either side, and 16 more frames leave it below y 0.
            at(drop[i].getX() - 76, 200);
            int x = drop[i].getX();
            play(1, 0);
            play(1, LEFT);
            assertTrue(drop[i].getX() == x + 1 || drop[i].getX() == x - 1);
            play(16, LEFT);
            assertTrue(drop[i].getY() > 0);
        }
        // From (1290, 20), twenty LEFT frames let blocks[3] drop to y 100.
        at(1290, 20);
        play(20, LEFT);
        assertEquals(100, s.blocks[3].getY());
    }

    @Test
    public void fishStingersMinesAndTorpedoesMoveAndHurt() throws Exception {
        swim();
        Sprite[] enemy = {s.fishes[0], s.stingers[0], s.mines[0], s.torpedoes[0]};
        // dx is each enemy's first-frame x step. The torpedo keeps its x and instead rises 3 px,
        // from 150 to 147.
        int[] dx = {-2, -4, -3, 0};
        for (int i = 0; i < 4; i++) {
            // The camera is at 580, so an enemy placed at x 700 is inside the 240 px view.
            at(600, 150);
            enemy[i].setPosition(700, 150);
            enemy[i].setVisible(true);
            play(1, 0);
            assertEquals(700 + dx[i], enemy[i].getX());
            assertEquals(i == 3 ? 147 : 150, enemy[i].getY());
            s.oxygen = 20;
            // The enemy is put on the diver's own position, so the next frame counts a hit.
            enemy[i].setPosition(s.diver.getX(), s.diver.getY());
            play(1, 0);
            assertTrue(hurt());
            assertEquals(10, s.oxygen);
            recover();
        }
    }

    @Test
    public void torpedoesAndTheFallingMineComeAheadOfTheDiverAndPassedEnemiesGo() throws Exception {
        swim();
        // every spawn chance taken, at the first place offered
        s.random = new Random() {
            public int nextInt(int n) {
                super.nextInt(n); // a bound below 1 throws, as Random's does
                return n == 40 || n == 100 ? 1 : 0;
            }
        };
        int[] xs = {600, 3950}; // the second within two torpedo widths of the level's end
        for (int i = 0; i < xs.length; i++) {
            s.torpedoes[0].setVisible(false);
            s.fallingMine.setVisible(false);
            // One frame at each x spawns a torpedo two of its widths ahead of the diver, and the
            // falling mine one width ahead. Both are measured from the diver's x after that frame,
            // which has moved less than 10 px.
            at(xs[i], 150);
            play(1, 0);
            int x = s.diver.getX();
            assertTrue(x >= xs[i] && x < xs[i] + 10);
            assertEquals(x + 2 * s.torpedoes[0].getWidth(), s.torpedoes[0].getX());
            assertEquals(x + s.fallingMine.getWidth(), s.fallingMine.getX());
        }
        // fish, stingers and mines left behind the view are taken back for the next spawn
        Sprite[] enemy = {s.fishes[0], s.stingers[0], s.mines[0]};
        for (int i = 0; i < enemy.length; i++) {
            at(1000, 150);
            // The enemy is placed exactly one width left of scrollX, fully out of view, so one
            // frame is enough to hide it.
            enemy[i].setPosition(s.scrollX - enemy[i].getWidth(), 20);
            enemy[i].setVisible(true);
            play(1, 0);
            assertFalse(enemy[i].isVisible());
        }
    }

    @Test
    public void coinsAreCountedAndEvery30thAddsALife() throws Exception {
        swim();
        // Starting 40 px left of coins[0] at its height picks the coin up in one frame. Lives stay
        // at the new game's 2.
        at(s.coins[0].getX() - 40, s.coins[0].getY());
        play(1, 0);
        assertEquals(1, s.coinCount);
        assertFalse(s.coins[0].isVisible());
        assertEquals(2, m.lives);
        // Setting the count to 29 lets the next coin make 30, which raises lives from 2 to 3.
        s.coinCount = 29;
        at(s.coins[2].getX() - 40, s.coins[2].getY());
        play(1, 0);
        assertEquals(30, s.coinCount);
        assertEquals(3, m.lives);
    }

    @Test
    public void oxygenChestsGive15CappedAt30() throws Exception {
        swim();
        // 10 + 15 gives 25. The second chest would give 40, but it stops at 30.
        s.oxygen = 10;
        at(s.chests[1].getX(), s.chests[1].getY());
        play(1, 0);
        assertEquals(25, s.oxygen);
        assertFalse(s.chests[1].isVisible());
        at(s.chests[2].getX(), s.chests[2].getY());
        play(1, 0);
        assertEquals(30, s.oxygen);
    }

    @Test
    public void oxygenRefillIsCappedAt30AndTheBarColourFollowsTheLevel() throws Exception {
        // Set before the dive starts. A 30 bonus still starts the dive at exactly 30.
        m.bonusOxygen = 30;
        swim();
        assertEquals(30, s.oxygen);
        // The bar pixel at (31, 12) is green from 30 down to 21, yellow from 20 to 11, and red
        // from 10 down to 1.
        int[] level = {30, 21, 20, 11, 10, 1};
        int[] colour = {0x00FF00, 0x00FF00, 0xFFFF00, 0xFFFF00, 0xFF0000, 0xFF0000};
        for (int i = 0; i < level.length; i++) {
            s.oxygen = level[i];
            s.paint(g);
            assertEquals(colour[i], rgb(31, 12));
        }
    }

    @Test
    public void lowOxygenBringsItsPromptAndPausesPlay() throws Exception {
        swim();
        at(600, 150);
        // At 9 the prompt appears in one frame. The five RIGHT frames that follow leave scrollX
        // unchanged, so play is paused.
        s.oxygen = 9;
        play(1, 0);
        assertTrue(s.outOfOxygen);
        int x = s.scrollX;
        play(5, RIGHT);
        assertEquals(x, s.scrollX);
    }

    @Test
    public void noOxygenCostsALifeAndNoLivesBringsItsPrompt() throws Exception {
        swim();
        at(600, 150);
        // Running out of oxygen takes lives from 2 to 1 and refills oxygen to 20. The prompt this
        // brings is answered with -4 then -5.
        s.oxygen = 0;
        play(1, 0);
        assertEquals(1, m.lives);
        assertEquals(20, s.oxygen);
        assertFalse(s.outOfLives);
        key(-4);
        key(-5);
        recover();
        // The second time, lives go from 1 to 0, which brings the no-lives prompt.
        s.oxygen = 0;
        play(1, 0);
        assertEquals(0, m.lives);
        assertTrue(s.outOfLives);
    }

    @Test
    public void livesBelowZeroShowTheEndBannerThenGameOver() throws Exception {
        swim();
        // From 0 lives, running out of oxygen takes lives to -1 and shows the end banner.
        m.lives = 0;
        at(2600, 150);
        s.oxygen = 0;
        play(1, 0);
        assertEquals(-1, m.lives);
        assertTrue(s.endBanner.isVisible());
        key(-4); // "Bỏ qua" on the low-oxygen prompt: play goes on under the banner
        key(-5);
        // After 30 frames the banner is on screen: its x minus scrollX is within 0..239. After 30
        // more the game is over and the canvas has released its scene.
        play(30, 0);
        assertTrue(s.endBanner.getX() - s.scrollX >= 0 && s.endBanner.getX() - s.scrollX < 240);
        assertTrue(s.endBanner.getY() >= 0);
        play(30, 0);
        assertNull(m.myCanvas);
        assertNull(c.scene);
        assertTrue(Emu.waitFor(shown(m.menuCanvas)));
    }

    @Test
    public void boughtArmourAndSlowShowTheirIconsAndWork() throws Exception {
        swim();
        s.paint(g);
        // Two icon-area pixels are sampled before buying. After buying they must both differ.
        int plain = rgb(140, 10), plainB = rgb(170, 10);
        m.invincibleBought = true;
        m.slowBought = true;
        c.enterLevel(); // what Continue does after the shop
        // The purchases move onto the scene and are cleared on the MIDlet, so the next level
        // starts without them.
        assertTrue(s.invincible && s.slowed);
        assertFalse(m.invincibleBought || m.slowBought);
        recover();
        s.paint(g);
        assertTrue(rgb(140, 10) != plain && rgb(170, 10) != plainB);
        at(600, 150);
        // With armour, a fish placed on the diver does not hurt him. Slowed, it moves only 1 px
        // (600 to 599) instead of the usual 2.
        s.fishes[0].setPosition(600, 150);
        s.fishes[0].setVisible(true);
        play(1, 0);
        assertFalse(hurt());
        assertEquals(599, s.fishes[0].getX());
    }

    @Test
    public void theExitBringsItsDialogTheDiverSurfacesAndTheCastleStarts() throws Exception {
        swim();
        // At x 3975, near the level's end, one frame brings the warning dialog.
        at(3975, 100);
        play(1, 0);
        assertTrue(s.showingWarning);
        // Two '5' presses move the dialog to its second line. Then -7 closes it and surfacing
        // begins.
        key('5');
        key('5');
        assertEquals(1, s.warningIndex);
        key(-7);
        assertFalse(s.showingWarning);
        assertTrue(s.surfacing);
        // c.step runs whole canvas frames, level switching included. Up to 40 of them bring
        // levelIndex 1 and drop the scene.
        for (int i = 0; i < 40 && c.levelIndex == 0; i++) {
            c.step(g);
        }
        assertTrue(s.surfaced);
        assertEquals(1, c.levelIndex);
        assertNull(c.scene);
    }

    @Test
    public void theRespawnSearchTakesTheLastZoneStartAtOrBeforeTheDiver() throws Exception {
        swim();
        // The returned x values are zone starts 0, 1490, 2416 and 3027, each plus 10. The runs
        // from 2412 and 2414 fall on either side of the change from 1490 to 2416.
        assertEquals(10, respawnFrom(700));
        recover();
        assertEquals(1500, respawnFrom(2412));
        recover();
        assertEquals(2426, respawnFrom(2414));
        recover();
        assertEquals(3037, respawnFrom(3900));
    }

    @Test
    public void promptAnswersSkipPlaysOnAcceptOpensTheShop() throws Exception {
        swim();
        at(600, 150);
        // At 5 the prompt shows. -4 then -5 skips it, and the next frame moves the camera 2 px
        // again.
        s.oxygen = 5;
        play(1, 0);
        assertTrue(s.outOfOxygen);
        key(-4);
        key(-5);
        assertFalse(s.outOfOxygen);
        int x = s.scrollX;
        play(1, 0);
        assertEquals(x + 2, s.scrollX);
        // With one life and no oxygen, lives reach 0. FIRE on that prompt accepts, and the shop
        // opens on the menu canvas.
        s.oxygen = 0;
        m.lives = 1;
        play(1, 0);
        assertTrue(s.outOfLives);
        key(-5);
        assertFalse(s.outOfLives);
        assertTrue(Emu.waitFor(shown(m.menuCanvas)));
        assertTrue(m.menuCanvas.shopOpen);
        // After the shop is closed, row 1 continues, and the same scene object comes back.
        m.menuCanvas.keyPressed(-7);
        GameTest.choose(m, 1);
        assertTrue(Emu.waitFor(shown(c)));
        assertSame(s, c.scene);
        assertTrue(s.diver.isVisible() || s.justRespawned);
        assertTrue(s.diver.getX() >= s.scrollX);
    }

    @Test
    public void aDiverHurtWhenTheShopOpensRespawnsAtHisZoneStartOnContinueAndSwims() throws Exception {
        swim();
        at(745, 150);
        s.scrollX = 700; // the camera behind him: his zone is still the one he stands in
        // 15 minus the hit's 10 leaves 5, so the second frame brings the low-oxygen prompt while
        // the diver is still hurt.
        s.oxygen = 15;
        s.mines[0].setPosition(745, 150);
        s.mines[0].setVisible(true);
        play(2, 0); // the hit, then the prompt
        assertTrue(hurt() && s.outOfOxygen);
        key(-5); // "Chấp nhận"
        assertTrue(Emu.waitFor(shown(m.menuCanvas)));
        m.menuCanvas.keyPressed(-7); // "Đóng"
        GameTest.choose(m, 1);
        assertTrue(Emu.waitFor(shown(c)));
        // Continue starts a new loop thread on the canvas, so the test must take the frames over
        // again.
        Emu.ownLoop(c);
        for (int i = 0; i < 60 && s.diverMode != 0; i++) {
            play(1, 0);
        }
        assertEquals(0, s.diverMode);
        // 749 is zone start 739 plus 10. The zone is the one his x of 745 is in, not the one the
        // camera at 700 is in.
        assertEquals(749, s.diver.getX());
        int x = s.diver.getX();
        // One RIGHT frame moves him 8 px, so he swims normally again.
        play(1, RIGHT);
        assertEquals(x + 8, s.diver.getX());
    }
}
