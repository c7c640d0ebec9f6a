/*
 * Drives the castle level through GameScreen with the frame loop taken over by the test. Setup
 * saves level 2 with 3 lives, picks Continue from the menu and waits until the screen runs with a
 * world. It then owns the loop, so time moves only when a test calls step on an offscreen 240x320
 * Graphics. Input goes in as raw key codes: -1..-4 up, down, left, right, -5 fire, -6/-7 the soft
 * keys, '5' the action key. Positions are in 32 px cells, and private world fields are read by
 * reflection.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The castle (GameWorld) played through the game screen: keys in, frames stepped by the test. */
public class CastleTest {
    DaoGiauVang m;
    GameScreen g;
    GameWorld w;
    Graphics gr;

    /** Continue with level 2 saved: the castle starts; the test then steps its frames itself. */
    @Before
    public void castle() throws Exception {
        m = Emu.atMenu();
        gr = Image.createImage(240, 320).getGraphics();
        // The save has to come before choice 1 (Continue) so the castle opens at level 2 with 3
        // lives.
        m.gameInfo.level = 2;
        m.gameInfo.savedLives = 3;
        m.gameInfo.save();
        GameTest.choose(m, 1);
        g = m.myCanvas;
        ownLoop();
    }

    void ownLoop() throws Exception {
        // Waits for the screen's own thread to run with a world before taking the loop over; w is
        // re-read here because resumes and shop visits come back through this method.
        assertTrue(Emu.waitFor(() -> g.running && g.world != null));
        Emu.ownLoop(g);
        w = g.world;
    }

    /**
     * One call is one frame, and the movement checks rely on it: walking is 5 px a frame, so 40
     * frames take x from 20 to 220.
     */
    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            g.step(gr);
        }
    }

    /**
     * Press and release with no frame in between, so only press-driven actions such as dialogs,
     * throws and menus respond; walking needs hold.
     */
    void key(int raw) {
        g.keyPressed(raw);
        g.keyReleased(raw);
    }

    void hold(int raw, int frames) {
        g.keyPressed(raw);
        step(frames);
        g.keyReleased(raw);
    }

    /** Steps until the condition holds (at most 200 frames). */
    void until(Emu.Condition c) {
        // Capped at 200 frames, so a condition that never comes true fails the assert instead of
        // looping forever.
        for (int i = 0; i < 200 && !c.holds(); i++) {
            step(1);
        }
        assertTrue(c.holds());
    }

    void holdUntil(int raw, Emu.Condition c) {
        g.keyPressed(raw);
        until(c);
        g.keyReleased(raw);
    }

    /** Puts the player on top of floor row `floor` in column `col`, in view. */
    void stand(int col, int floor) {
        // x = col*32+4 puts the player 4 px into the cell, and y sets the feet on top of row
        // floor. The camera is centred near the player and clamped to the map: for col 42, floor 2
        // in a 1440 px hall, 42*32-108 = 1236 clamps to 1200, and 64-160 clamps to 0.
        w.player.setPosition(col * 32 + 4, floor * 32 - w.player.getHeight());
        w.cameraX = Math.max(0, Math.min(w.mapWidth - 240, col * 32 - 108));
        w.cameraY = Math.max(0, Math.min(w.mapHeight - 320, floor * 32 - 160));
    }

    int feet() {
        return w.player.getY() + w.player.getHeight();
    }

    Object hidden(String name) throws Exception {
        // Looks the private field up by name, so renaming it breaks these tests at run time, not
        // at compile time.
        Field f = GameWorld.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(w);
    }

    @Test
    public void tutorialHas14LinesAndKey5ReadsThem() {
        assertTrue(w.showTutorial);
        // Each of the 14 lines takes two presses of 5: the first completes the line, the second
        // moves on.
        for (int i = 0; i < 14; i++) {
            assertEquals(i, w.tutorialIndex);
            key('5');
            assertTrue(w.dialogLineDone);
            key('5');
        }
        assertFalse(w.showTutorial);
        // From the start x of 20, 4 frames at 5 px reach 40.
        hold(-4, 4);
        assertEquals(40, w.player.getX());
    }

    @Test
    public void walkJumpAndClimbWithTheViewFollowing() {
        key(-7);
        assertFalse(w.showTutorial);
        hold(-4, 40);
        assertEquals(220, w.player.getX());
        // The camera has scrolled and keeps the player within 120 px of its left edge.
        assertTrue(w.cameraX > 0 && w.player.getX() - w.cameraX < 120);
        // A one-frame press of up jumps; 25 frames later the feet are back on row 17, at 544 px.
        hold(-1, 1);
        step(25);
        assertEquals(17 * 32, feet());
        stand(1, 15);
        step(1);
        int camY = w.cameraY;
        // Holding up for 30 frames climbs from row 15 to row 12; landed stays set only while up is
        // held.
        g.keyPressed(-1);
        step(30);
        assertEquals(12 * 32, feet());
        assertTrue(w.cameraY < camY);
        assertTrue(w.landed);
        g.keyReleased(-1);
        assertFalse(w.landed);
        // Holding down brings the player back to row 15 without setting bumped.
        hold(-2, 30);
        assertEquals(15 * 32, feet());
        assertFalse(w.bumped);
    }

    @Test
    public void woodIsTakenWithPlusOneAndTheCount() throws Exception {
        key(-7);
        // With crow 1 at kind 2, the walk right from (3,11) takes wood 1 with no hurt, shows the
        // popup and counts 1 of 20.
        w.obstacleKinds[1] = 2;
        stand(3, 11);
        hold(-4, 10);
        assertFalse(w.hazardSprites[1].isVisible());
        assertFalse(w.hurt);
        assertEquals(Boolean.TRUE, hidden("woodPopup"));
        assertEquals(1, hidden("collectedCount"));
        assertEquals(20, w.totalCollectibles);
    }

    @Test
    public void aCrowFacingTheWoodAttacks() {
        key(-7);
        // With crow 0 at kind 2, walking left from (4,9) hurts the player, leaves wood 0 in place
        // and crow 0 is no longer alive.
        w.obstacleKinds[0] = 2;
        stand(4, 9);
        hold(-3, 10);
        assertTrue(w.hurt);
        assertTrue(w.hazardSprites[0].isVisible());
        assertFalse(w.obstacleAlive[0]);
        // After 30 frames the hurt ends: lifeIndex drops from 2 to 1 and the player restarts at x
        // 20 on row 19, while m.lives stays 3.
        step(30);
        assertFalse(w.hurt);
        assertEquals(1, w.lifeIndex);
        assertEquals(20, w.player.getX());
        assertEquals(19 * 32, feet());
        assertEquals(3, m.lives);
    }

    @Test
    public void stonesFromAPileAndAThrowKnockACrowDown() {
        key(-7);
        stand(3, 15);
        // Two frames of down on the pile at (3,15) give 3 stones and hide gem sprite 1.
        hold(-2, 2);
        assertEquals(3, w.stones);
        assertFalse(w.gemSprites[1].isVisible());
        stand(8, 5);
        // One frame of right turns the player right before 5 throws one stone; 8 frames later crow
        // 2 is kind 3, and 20 frames after that it is gone.
        hold(-4, 1);
        key('5');
        assertEquals(2, w.stones);
        step(8);
        assertEquals(3, w.obstacleKinds[2]);
        step(20);
        assertFalse(w.obstacleAlive[2]);
    }

    @Test
    public void aGhostCostsALife() {
        key(-7);
        // The walk right from the start meets a ghost; once dying ends, m.lives is 2 and x is back
        // at 20.
        holdUntil(-4, () -> w.dying);
        until(() -> !w.dying);
        assertEquals(2, m.lives);
        assertEquals(20, w.player.getX());
    }

    @Test
    public void aLongFallHurtsFromFiveRows() {
        key(-7);
        // From row 13 the drop to row 17 is 4 rows and costs nothing. From row 12 it is 5 rows,
        // which sets state 11 and lowers lifeIndex to 1 until state is back to 0.
        stand(14, 13);
        step(30);
        assertEquals(17 * 32, feet());
        assertEquals(0, w.state);
        assertEquals(2, w.lifeIndex);
        stand(14, 12);
        step(20);
        assertEquals(17 * 32, feet());
        assertEquals(11, w.state);
        assertEquals(1, w.lifeIndex);
        step(20);
        assertEquals(0, w.state);
        assertFalse(w.climbEffect.isVisible());
    }

    @Test
    public void keyGateHallTwoAndItsExitDoorBack() {
        key(-7);
        // At the gate without the key it is touched while keyIcon stays hidden; two presses of 5
        // close the message.
        stand(42, 2);
        hold(-4, 4);
        step(1);
        assertTrue(w.keyTouched);
        assertFalse(w.keyIcon.isVisible());
        key('5');
        key('5');
        assertFalse(w.keyTouched);
        hold(-3, 5);
        assertFalse(w.keyTouched);
        assertFalse(w.keyCollected);
        // The ghost is moved to x 14*32 = 448 before the player stands on the key's cell (18,3).
        Sprite ghost = w.patrolSprites[0];
        ghost.setPosition(14 * 32, ghost.getY());
        stand(18, 3);
        step(1);
        assertTrue(w.hasKey);
        assertTrue(w.keyIcon.isVisible());
        key('5');
        key('5');
        assertFalse(w.hasKey);
        // Back at the gate, one press of 5 enters hall two: level 1, a 41-row map and a hint that
        // four presses close.
        stand(42, 2);
        hold(-4, 4);
        step(1);
        assertTrue(w.keyTouched);
        key('5');
        assertEquals(1, w.level);
        assertTrue(w.showHint);
        assertEquals(41 * 32, w.mapHeight);
        for (int i = 0; i < 4; i++) {
            key('5');
        }
        assertFalse(w.showHint);
        // Walking left to the exit and pressing 5 returns to hall one, 20 rows high, with the feet
        // on row 2 and the player's right edge 10 px left of the gate.
        holdUntil(-3, () -> w.touchingExit);
        key('5');
        assertEquals(0, w.level);
        assertEquals(20 * 32, w.mapHeight);
        assertEquals(2 * 32, feet());
        assertEquals(w.gateSprite.getX() - 10 - w.player.getWidth(), w.player.getX());
    }

    /** The open message as painted is the line drawn once, beside the highlight icon only. */
    void assertDrawnOnce(String line) {
        // shot holds the world as painted; once is white with only the message, drawn by
        // drawTextBox at x 5, y 270 in the width left of the highlight icon.
        Image shot = Image.createImage(240, 320), once = Image.createImage(240, 320);
        w.paint(shot.getGraphics());
        Graphics o = once.getGraphics();
        o.setColor(0xFFFFFF);
        o.fillRect(0, 0, 240, 320);
        TextRenderer.drawTextBox(o, line, 0, 5, 270, 240 - w.highlightIcon.getWidth() - 10, 50);
        int cols = w.highlightIcon.getX();
        // Compares a 60-row strip from y 260, covering only the columns left of the icon, pixel
        // for pixel.
        int[] a = new int[cols * 60], b = new int[cols * 60];
        shot.getRGB(a, 0, cols, 0, 260, cols, 60);
        once.getRGB(b, 0, cols, 0, 260, cols, 60);
        assertArrayEquals(b, a);
    }

    @Test
    public void hallOneMessagesAreDrawnOnceAfterTheTutorialAndAfterAResume() throws Exception {
        key(-7);
        stand(42, 2);
        hold(-4, 4);
        step(1);
        assertTrue(w.keyTouched);
        key('5');
        // Checked first right after the tutorial was closed with the right soft key.
        assertDrawnOnce(w.keyNeededText);
        key('5');
        hold(-3, 4);
        // The right soft key opens the in-game menu, and -5 confirms the entry that up selects,
        // which stops the loop. Continue then builds the world again, and the same message is
        // checked a second time.
        key(-7);
        g.keyPressed(-1); // Menu → "Menu chính", then Continue
        key(-5);
        assertFalse(g.running);
        GameTest.choose(m, 1);
        ownLoop();
        stand(42, 2);
        hold(-4, 4);
        step(1);
        key('5');
        assertDrawnOnce(w.keyNeededText);
    }

    @Test
    public void aChestGivesAHeartWorthALife() {
        key(-7);
        stand(31, 19);
        // Walking right from (31,19) stops at the chest. 5 opens it, and once pickupDone shows,
        // walking on takes the heart: lives go from 3 to 4 and collectible 0 is spent.
        holdUntil(-4, () -> w.touchingChest);
        key('5');
        assertTrue(w.pickupActive);
        until(() -> w.pickupDone.isVisible());
        hold(-4, 4);
        assertEquals(4, m.lives);
        assertFalse(w.collectAlive[0]);
        step(1);
        assertFalse(w.touchingChest);
    }

    @Test
    public void viewModeOnceBought() throws Exception {
        key(-7);
        // Before the purchase, the left soft key does not enter view mode.
        key(-6);
        assertFalse(w.viewing);
        g.openShop();
        MenuCanvas menu = m.menuCanvas;
        // The paid flag lets the emulated SMS purchase go through; it is cleared in finally so
        // later tests see the default.
        Connection.setPaid(true);
        try {
            assertTrue(ShopTest.buy(menu, 2, 1, () -> m.viewUnlocked));
        } finally {
            Connection.setPaid(false);
        }
        menu.keyPressed(-7);
        GameTest.choose(m, 1);
        ownLoop();
        assertTrue(w.viewAvailable);
        step(40);
        int x = w.player.getX();
        int camX = w.cameraX;
        key(-6);
        assertTrue(w.viewing);
        // In view mode, 10 frames of right move the camera 150 px (15 px a frame) and leave the
        // player where it was; leaving view mode puts the camera back.
        hold(-4, 10);
        assertEquals(camX + 150, w.cameraX);
        assertEquals(x, w.player.getX());
        key(-6);
        assertFalse(w.viewing);
        assertEquals(camX, w.cameraX);
        // Another trip through the shop and Continue keeps viewAvailable set.
        g.openShop();
        menu.keyPressed(-7);
        GameTest.choose(m, 1);
        ownLoop();
        assertTrue(w.viewAvailable);
    }

    @Test
    public void allTwentyBundlesBringTheEndingAndTheDungeon() {
        key(-7);
        for (int hall = 0; hall < 2; hall++) {
            if (hall == 1) {
                // Hall two is loaded directly, entered from its right side.
                w.level = 1;
                w.startsRight = true;
                w.loadLevel();
            }
            for (int i = 0; i < 10; i++) {
                // Each obstacle is hidden first, then the player's feet are lined up with the
                // bottom of the wood; two frames then collect it.
                w.obstacles[i].setVisible(false);
                Sprite wood = w.hazardSprites[i];
                w.player.setPosition(wood.getX(), wood.getY() + wood.getHeight() - w.player.getHeight());
                step(2);
                assertFalse(w.hazardSprites[i].isVisible());
            }
        }
        assertTrue(w.showAllCollected);
        // The closing messages take at most 6 presses of 5. The next frame then moves the screen
        // to level 2, the dungeon, and drops the castle world.
        for (int i = 0; i < 6 && !w.levelDone; i++) {
            key('5');
        }
        assertTrue(w.levelDone);
        step(1);
        assertEquals(2, g.levelIndex);
        assertNull(g.world);
        assertNotNull(g.dungeon);
    }

    @Test
    public void livesBelowZeroEndInGameOver() {
        key(-7);
        // With m.lives at 0 and lifeIndex at 1, a crow hit takes m.lives to -1, which ends the
        // game: myCanvas is cleared, the loop stops and the display returns to the menu.
        m.lives = 0;
        w.lifeIndex = 1;
        w.obstacleKinds[0] = 2;
        stand(4, 9);
        hold(-3, 10);
        assertTrue(w.hurt);
        step(40);
        assertEquals(-1, m.lives);
        assertNull(m.myCanvas);
        assertFalse(g.running);
        assertTrue(Emu.waitFor(() -> m.display.getCurrent() == m.menuCanvas));
    }

    // ---- the rules of the castle ----

    /** Solid cells under each thing placed, under both ends of each ladder, and the bottom row. */
    void assertSolidUnderEverything() {
        // The last row holds the current hall's goal sprite and its door: the gate in hall one,
        // the exit in hall two.
        Sprite[][] placed = {w.hazardSprites, w.obstacles, w.gemSprites, w.collectSprites, w.movingSprites,
            w.patrolSprites, {w.goalSprites[w.level], w.level == 0 ? w.gateSprite : w.exitSprite}};
        for (int i = 0; i < placed.length; i++) {
            for (int j = 0; j < placed[i].length; j++) {
                Sprite s = placed[i][j];
                // the key floats 5 px above its floor
                assertTrue(i + "," + j, w.isSolidAt(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() + 5));
            }
        }
        for (int i = 0; i < w.platformLayers.length; i++) {
            // Each ladder is probed 16 px in from its left edge, at its top and at its bottom.
            int x = w.platformLayers[i].getX() + 16;
            int y = w.platformLayers[i].getY();
            assertTrue(w.isSolidAt(x, y));
            assertTrue(w.isSolidAt(x, y + w.platformLayers[i].getHeight()));
        }
        // The bottom pixel row must be solid in every 32 px column.
        for (int x = 0; x < w.mapWidth; x += 32) {
            assertTrue(w.isSolidAt(x, w.mapHeight - 1));
        }
        // The collision layer must match the drawn map in size.
        assertEquals(w.mapLayer.getWidth(), w.collisionLayer.getWidth());
        assertEquals(w.mapLayer.getHeight(), w.collisionLayer.getHeight());
    }

    @Test
    public void bothHallsHaveSolidCellsUnderEverything() {
        // Hall one is 45 cells wide and hall two 47; both are checked right after loading, before
        // any frame runs.
        assertEquals(45 * 32, w.mapWidth);
        assertSolidUnderEverything();
        w.level = 1;
        w.startsRight = true;
        w.loadLevel();
        assertEquals(47 * 32, w.mapWidth);
        assertSolidUnderEverything();
    }

    @Test
    public void crowsTurnEveryFourSecondsAndGuardTheSideTheyFace() {
        key(-7);
        // Crow 3 switches between kind 2 and kind 1 every 80 frames and never moves.
        assertEquals(2, w.obstacleKinds[3]);
        int x = w.obstacles[3].getX();
        step(80);
        assertEquals(1, w.obstacleKinds[3]);
        assertEquals(x, w.obstacles[3].getX());
        step(80);
        assertEquals(2, w.obstacleKinds[3]);
        assertEquals(x, w.obstacles[3].getX());
        // hall 2: the crow left of its wood guards it while it faces right
        w.level = 1;
        w.startsRight = true;
        w.loadLevel();
        // In hall two, reachedTop is set and crow 1 at kind 1 lets the walk left from (11,35) take
        // wood 1 unharmed. Turning crow 0 to kind 2 then makes the next walk left end in a hit,
        // with wood 0 still there.
        w.reachedTop = true;
        w.obstacleKinds[1] = 1;
        stand(11, 35);
        hold(-3, 10);
        assertFalse(w.hazardSprites[1].isVisible());
        assertFalse(w.hurt);
        w.obstacleKinds[0] = 2;
        hold(-3, 60);
        assertTrue(w.hurt);
        assertTrue(w.hazardSprites[0].isVisible());
    }

    @Test
    public void stonesCountThreeAPileAndOneAThrow() {
        key(-7);
        // With no stones, 5 throws nothing.
        key('5');
        assertEquals(0, w.stones);
        assertTrue(w.thrownStones.isEmpty());
        stand(16, 17);
        hold(-2, 2);
        assertEquals(3, w.stones);
        // A second pickup at the same pile leaves the count at 3.
        hold(-2, 2);
        assertEquals(3, w.stones);
        // Five throws, 4 frames apart, use up the 3 stones, and the count stops at 0.
        for (int i = 0; i < 5; i++) {
            key('5');
            step(4);
        }
        assertEquals(0, w.stones);
    }
}
