/*
 * Checks the canvas's level flow from the real main menu: new game, continue from a save, moving
 * between levels, game over, and the in-game menu. choose is shared with the other tests: it moves
 * the selection with -2 until MenuTest reports the wanted row, then confirms with -5. Each screen
 * change is waited for through Emu.waitFor rather than assumed.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    DaoGiauVang m;

    @Before
    public void atMenu() throws Exception {
        m = Emu.atMenu();
    }

    /** Picks a main menu row and confirms it, as a player does. */
    static void choose(DaoGiauVang m, int row) throws Exception {
        while (MenuTest.selected(m.menuCanvas) != row) {
            m.menuCanvas.keyPressed(-2);
        }
        m.menuCanvas.keyPressed(-5);
    }

    void waitShown(final Object screen) {
        assertTrue(Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return m.display.getCurrent() == screen;
            }
        }));
    }

    @Test
    public void newGameStartsTheDiveWithTwoLives() throws Exception {
        // Lives are set to 7 first, to show that a new game resets them to 2.
        m.lives = 7;
        Player music = m.menuCanvas.midiPlayer;
        m.menuCanvas.midiPlayer = null; // as when the menu's player could not be made
        try {
            choose(m, 0);
        } finally {
            m.menuCanvas.midiPlayer = music;
        }
        GameScreen game = m.myCanvas;
        assertNotNull(game);
        waitShown(game);
        assertEquals(0, game.levelIndex);
        assertEquals(2, m.lives);
        assertNotNull(game.scene);
        assertTrue(game.running);
        // Music stays off even when the menu has no player.
        assertFalse(m.menuCanvas.musicOn);
    }

    @Test
    public void aWonLevelStartsTheNextAndSavesIt() throws Exception {
        choose(m, 0);
        final GameScreen game = m.myCanvas;
        waitShown(game);
        // Surfacing ends level 0. The canvas moves to levelIndex 1 with a world, and the save
        // records level 2 with the current lives.
        game.scene.surfaced = true;
        assertTrue(Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return game.levelIndex == 1 && game.world != null;
            }
        }));
        assertNull(game.scene);
        GameInfo saved = new GameInfo();
        saved.load();
        assertEquals(2, saved.level);
        assertEquals(m.lives, saved.savedLives);
        // Finishing the world leads to levelIndex 2, the dungeon. Winning it returns to the menu
        // and turns the music back on.
        game.world.levelDone = true;
        assertTrue(Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return game.levelIndex == 2 && game.dungeon != null;
            }
        }));
        game.levelWon = true;
        waitShown(m.menuCanvas);
        assertNull(m.myCanvas);
        assertFalse(game.running);
        assertTrue(m.menuCanvas.musicOn);
    }

    @Test
    public void continueRunsTheSavedLevelWithTheSavedLives() throws Exception {
        m.gameInfo.level = 2;
        m.gameInfo.savedLives = 4;
        m.gameInfo.save();
        // A fresh GameInfo is loaded from storage, so continue reads what was saved. Stored level
        // 2 runs as levelIndex 1.
        m.gameInfo = new GameInfo();
        m.gameInfo.load();
        choose(m, 1);
        GameScreen game = m.myCanvas;
        waitShown(game);
        assertEquals(1, game.levelIndex);
        assertNotNull(game.world);
        assertEquals(4, m.lives);
    }

    @Test
    public void gameOverReturnsToTheMenuAndKeepsTheSave() throws Exception {
        m.gameInfo.level = 3;
        m.gameInfo.save();
        choose(m, 0);
        GameScreen game = m.myCanvas;
        waitShown(game);
        // Game over leaves the saved level at 3.
        game.gameOver();
        waitShown(m.menuCanvas);
        assertNull(m.myCanvas);
        assertFalse(game.running);
        GameInfo saved = new GameInfo();
        saved.load();
        assertEquals(3, saved.level);
    }

    @Test
    public void inGameMenuResumesTogglesSoundAndLeaves() throws Exception {
        choose(m, 0);
        GameScreen game = m.myCanvas;
        waitShown(game);
        game.openMenu();
        // From row 0, -1 wraps the selection to row 2 and -2 brings it back to row 0. FIRE on row
        // 0 resumes play.
        game.keyPressed(-1);
        assertEquals(2, game.menuState);
        game.keyPressed(-2);
        assertEquals(0, game.menuState);
        game.keyPressed(-5);
        assertFalse(game.menuOpen);

        game.openMenu();
        // Row 1 toggles sound and leaves the menu open. A second FIRE turns sound back on.
        game.keyPressed(-2);
        game.keyPressed(-5);
        assertFalse(m.soundEnabled);
        assertTrue(game.menuOpen);
        game.keyPressed(-5);
        assertTrue(m.soundEnabled);

        GameScene scene = game.scene;
        // Row 2 leaves for the main menu but keeps the canvas. Continue then resumes the same
        // scene.
        game.keyPressed(-2);
        game.keyPressed(-5);
        waitShown(m.menuCanvas);
        assertSame(game, m.myCanvas);
        choose(m, 1);
        waitShown(game);
        assertSame(scene, game.scene);
        assertTrue(game.running);
    }
}
