/*
 * Each test starts the game in the emulator, walks it through one short job by key presses, taps
 * and ticks, and checks the result through fields read by reflection: screen state numbers, menu
 * items and soft keys, option bytes, the tune's player state and screen pixels. Most tests stop
 * the MIDlet's loop through menu() or manual(), so time moves only by the fixed deltas passed to
 * tick(); only the start-up test waits on the real loop. Expected labels are looked up by string
 * id, not written out as text.
 */
package lines;

import static lines.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One short test a job of ../shared/JOBS.md, each through the game started in the emulator. */
public class JobsTest {
	/**
	 * Gives 0, the value of Player.CLOSED, when no player is open, so a missing player counts as
	 * not started.
	 */
	static int playerState(Emu emu) throws Exception {
		Player player = (Player) get(emu.cls("MusicPlayer"), "player");
		return player == null ? 0 : player.getState();
	}

	/**
	 * Puts the rows back together with single spaces, so a text spread over several rows can be
	 * compared with one looked-up string.
	 */
	static String text(Emu emu) throws Exception {
		return String.join(" ", emu.items());
	}

	/** From the main menu into a game, its first balls placed. */
	static Emu game() throws Exception {
		// The first select on the main menu starts a game, state 10 in the play test; the
		// one-second tick lets its first three balls be placed.
		Emu emu = new Emu().menu();
		emu.key(SELECT);
		emu.tick(1000);
		return emu;
	}

	/** A game ended with a new high score, at the name entry. */
	static Emu nameEntry() throws Exception {
		Emu emu = game();
		// The score of 1000 is set before the game is ended from the pause menu. Soft right opens
		// that menu, and up wraps the highlight from the first item to the last, the same exit
		// item that down, down reaches in the pause test.
		emu.set("score", 1000);
		emu.keys(SOFT_RIGHT, UP, SELECT);
		// With a qualifying score, this tick leads to the name entry (state 5), not to the main
		// menu that the pause test reaches.
		emu.tick(1000);
		return emu;
	}

	@Test
	public void startUpShowsBothSplashesThenTheSoundQuestion() throws Exception {
		Emu emu = new Emu();
		// State 8 comes straight after start. The loop runs on real time, so up to 30 s are
		// allowed for it to reach the sound question, state 14.
		assertEquals(8, emu.state());
		long end = System.currentTimeMillis() + 30000;
		while (emu.state() != 14 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("the MIDlet's own loop reaches the sound question", 14, emu.state());
		emu.manual();
		assertEquals("SOUND", emu.menu("title"));
		assertEquals(emu.string(20), emu.menu("leftSoftKey"));
		assertEquals(emu.string(19), emu.menu("rightSoftKey"));
		assertEquals(emu.string(40), text(emu));
	}

	@Test
	public void soundAnswerAndSettingsToggleTheTune() throws Exception {
		Emu emu = new Emu().manual();
		// Two 3 s ticks pass the splashes. Soft right answers the question with sound off, which
		// leaves options[1] at 0 and the tune not started.
		emu.tick(3000);
		emu.tick(3000);
		emu.key(SOFT_RIGHT);
		assertEquals(0, emu.state());
		assertEquals(0, emu.option(1));
		assertNotEquals(Player.STARTED, playerState(emu));

		// On a fresh start, select turns sound on. Down then select opens the settings, where each
		// select on the first item flips options[1] and starts or stops the tune.
		emu = new Emu().menu();
		assertEquals(1, emu.option(1));
		assertEquals(Player.STARTED, playerState(emu));
		emu.keys(DOWN, SELECT);
		assertEquals(Arrays.asList(emu.string(7), emu.string(41)), emu.items());
		emu.key(SELECT);
		assertEquals(0, emu.option(1));
		assertNotEquals(Player.STARTED, playerState(emu));
		emu.key(SELECT);
		assertEquals(1, emu.option(1));
		assertEquals(Player.STARTED, playerState(emu));
	}

	@Test
	public void mainMenuHasEightItemsAndTheHighlightWraps() throws Exception {
		Emu emu = new Emu().menu();
		assertEquals(0, emu.state());
		List<String> expected = Arrays.asList(emu.string(1), emu.string(2), emu.string(3), emu.string(4), emu.string(55),
				emu.string(37), emu.string(42), emu.string(5));
		assertEquals(expected, emu.items());
		// These checks look for white font pixels in the left and right halves of the bottom 16
		// px, where drawMenu puts the soft-key labels.
		assertTrue("select's label on the left", emu.white(0, 144, 60, 16));
		assertFalse(emu.white(68, 144, 60, 16));
		emu.key(UP);
		assertEquals(7, emu.menu("selectedIndex"));
		emu.keys(DOWN, DOWN, DOWN);
		assertEquals(2, emu.menu("selectedIndex"));
		emu.key(SELECT);
		assertEquals("help opens", 2, emu.state());
	}

	@Test(timeout = 60000)
	public void playMovesTheCursorPicksAndMovesABall() throws Exception {
		Emu emu = new Emu().menu();
		emu.key(SELECT);
		assertEquals(10, emu.state());
		assertEquals(Arrays.asList(emu.string(13)), emu.items());
		emu.tick(1000);
		assertEquals(1, get(emu.canvas, "gameActive"));
		assertEquals(3, emu.balls());
		for (int color : (int[]) emu.get("ballColors")) {
			assertTrue(color >= -1 && color < 5);
		}
		assertTrue(((int[]) emu.get("ballColors"))[2] >= 0);

		// From (0,0), left and up wrap to 8 on the 9x9 board, and right and down wrap back to 0.
		emu.keys(LEFT, UP);
		assertEquals("the cursor wraps", 8, emu.get("cursorX"));
		assertEquals(8, emu.get("cursorY"));
		emu.keys(RIGHT, DOWN);
		assertEquals(0, emu.get("cursorX"));

		// The board is indexed [x][y], and -1 marks an empty cell. Here only colour 1 at (0,0)
		// remains, and colours 2, 3 and 4 are queued for (8,8), (8,7) and (8,6), with the fourth
		// slot left empty.
		byte[][] board = emu.board();
		for (byte[] column : board) {
			Arrays.fill(column, (byte) -1);
		}
		board[0][0] = 1;
		emu.set("ballColumns", new int[] { 8, 8, 8, 0 });
		emu.set("ballRows", new int[] { 8, 7, 6, 0 });
		emu.set("ballColors", new int[] { 2, 3, 4, -1 });
		// Select on the ball picks it, shown by selectedX, and after 250 ms blinkState is on.
		// Selecting (2,0) starts the move, whose animation is ticked until animCoords goes back to
		// null.
		emu.key(SELECT);
		assertEquals(0, emu.get("selectedX"));
		emu.tick(250);
		assertEquals("the picked ball blinks", true, emu.get("blinkState"));
		emu.keys(RIGHT, RIGHT, SELECT);
		for (int i = 0; i < 100 && emu.get("animCoords") != null; i++) {
			emu.tick(60);
		}
		// When the move ends, the queued balls are dropped onto their cells.
		assertEquals(1, board[2][0]);
		assertEquals(-1, board[0][0]);
		assertEquals("the queued balls land", 2, board[8][8]);
		assertEquals(4, board[8][6]);
		assertTrue("new balls are queued", ((int[]) emu.get("ballColors"))[0] >= 0);

		// (8,0) is emptied and walled in by balls at (7,0) and (8,1). From x = 2, three lefts wrap
		// through 1 and 0 to 8, so the ball picked at (2,0) is aimed at (8,0), and nothing moves.
		board[8][0] = -1;
		board[7][0] = 3;
		board[8][1] = 3;
		emu.set("cursorX", 2);
		emu.key(SELECT);
		emu.keys(LEFT, LEFT, LEFT, SELECT);
		assertEquals("a walled-off cell moves nothing", null, emu.get("animCoords"));
		assertEquals(1, board[2][0]);
		assertEquals(-1, board[8][0]);

		// Balls at (0,0) and (1,0), plus the ball moved from (2,1) up to (2,0), make three in row
		// 0. The queued 1s at (3,0) to (5,0) make it six, and 600 points means 100 a ball.
		for (byte[] column : board) {
			Arrays.fill(column, (byte) -1);
		}
		board[0][0] = board[1][0] = board[2][1] = 1;
		emu.set("ballColumns", new int[] { 3, 4, 5, 0 });
		emu.set("ballRows", new int[] { 0, 0, 0, 0 });
		emu.set("ballColors", new int[] { 1, 1, 1, -1 });
		emu.set("cursorX", 2);
		emu.set("cursorY", 1);
		emu.keys(SELECT, UP, SELECT);
		for (int i = 0; i < 100 && emu.get("animCoords") != null; i++) {
			emu.tick(60);
		}
		assertEquals("the queued balls complete a row that empties the board", 600, emu.get("score"));
		assertEquals("the next set lands on it", 3, emu.balls());
		assertTrue(((int[]) emu.get("ballColors"))[0] >= 0);
	}

	@Test
	public void pauseMenuOpensAndClosesWithTheSoftKeyAndExitEndsTheGame() throws Exception {
		Emu emu = game();
		emu.key(SOFT_RIGHT);
		assertEquals(true, get(emu.canvas, "paused"));
		assertEquals("PAUSE", emu.menu("title"));
		assertEquals(Arrays.asList(emu.string(2), emu.string(3), emu.string(5)), emu.items());
		emu.key(SOFT_RIGHT);
		assertEquals(false, get(emu.canvas, "paused"));
		assertEquals(emu.string(8), emu.menu("leftSoftKey"));
		assertTrue("the pause label on the right", emu.white(68, 144, 60, 16));
		emu.keys(SOFT_RIGHT, DOWN, DOWN, SELECT);
		assertEquals(0, get(emu.canvas, "gameActive"));
		assertEquals(11, emu.state());
		emu.tick(1000);
		assertEquals(0, emu.state());
	}

	@Test
	public void aNewHighScoreAsksForANameByMultiTap() throws Exception {
		Emu emu = nameEntry();
		assertEquals(5, emu.state());
		assertEquals("ENTER NAME", emu.menu("title"));
		assertEquals(emu.string(27), get(emu.canvas, "playerName"));
		for (int i = 0; i < 6; i++) {
			emu.key(SOFT_RIGHT);
		}
		emu.key(SELECT);
		assertEquals("an empty name is refused", 5, emu.state());
		// Two quick presses of '2' give B. After a 1 s tick, the next '2' starts a new letter, A.
		// Soft left confirms BA, which goes to the top of the table with 1000 (state 6).
		emu.keys('2', '2');
		assertEquals("B", get(emu.canvas, "playerName"));
		emu.tick(1000);
		emu.key('2');
		emu.key(SOFT_LEFT);
		assertEquals(6, emu.state());
		assertEquals("BA", ((String[]) emu.get("highScoreNames"))[0]);
		assertEquals(1000, ((int[]) emu.get("highScores"))[0]);
		assertEquals("BA", emu.items().get(0));
	}

	@Test
	public void highScoresListTenRowsThatScroll() throws Exception {
		Emu emu = new Emu().menu();
		emu.keys(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(7, emu.state());
		assertEquals("HIGH SCORES", emu.menu("title"));
		assertEquals(10, emu.items().size());
		emu.key(DOWN);
		assertEquals(1, emu.menu("firstRow"));
		for (int i = 0; i < 9; i++) {
			emu.key(DOWN);
		}
		assertEquals("scrolling stops at the end", 4, emu.menu("firstRow"));
		emu.key(UP);
		assertEquals(3, emu.menu("firstRow"));
		emu.key(SOFT_RIGHT);
		assertEquals(0, emu.state());
	}

	@Test
	public void helpTextsAreWrappedAndScroll() throws Exception {
		Emu emu = new Emu().menu();
		emu.keys(DOWN, DOWN, SELECT);
		assertEquals(2, emu.state());
		assertEquals(emu.string(21), text(emu));
		Object font = get(emu.cls("LinesCanvas"), "largeFont");
		for (String line : emu.items()) {
			assertTrue(line, (Integer) call(font, "stringWidth", line) <= 104);
		}
		emu.keys(DOWN, DOWN, UP);
		assertEquals(1, emu.menu("firstRow"));
		emu.key(SOFT_RIGHT);
		emu.keys(DOWN, SELECT);
		assertEquals(3, emu.state());
		assertEquals(emu.string(22), text(emu));
		emu.key(SOFT_RIGHT);
		assertEquals(0, emu.state());
	}

	@Test
	public void photosBrowseSixAndHideThoseNotYetEarned() throws Exception {
		Emu emu = new Emu().menu();
		((byte[]) emu.get("options"))[2] = 1;
		emu.keys(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(17, emu.state());
		assertEquals(0x2e8b57, pixel((Image) emu.get("photoImage"), 50, 50));
		emu.key(RIGHT);
		assertEquals(1, emu.get("photoIndex"));
		assertEquals("zaglushka", 0x808080, pixel((Image) emu.get("photoImage"), 50, 50));
		emu.keys(LEFT, LEFT);
		assertEquals(5, emu.get("photoIndex"));
		emu.key(SOFT_RIGHT);
		assertEquals(0, emu.state());
	}

	@Test
	public void moreGamesOpenTheJadLinkAndClose() throws Exception {
		final Vector<String> messages = new Vector<String>();
		Message.addListener((level, title, text, e) -> messages.add(text));
		Emu emu = new Emu(null, "MMLink_Url1: http://localhost/game1\n").menu();
		emu.keys(UP, UP, SELECT);
		assertEquals(16, emu.state());
		assertEquals(Arrays.asList(emu.string(43), emu.string(44), emu.string(45), emu.string(46), emu.string(47), emu.string(48)), emu.items());
		emu.keys(DOWN, SELECT);
		assertEquals("with no URL it only goes back", 0, emu.state());
		assertSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
		emu.keys(SELECT, SELECT);
		for (int i = 0; i < 100 && messages.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(messages.toString(), messages.toString().contains("http://localhost/game1"));
		assertNotSame("the game closes", emu.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void restartClearsScoresAndLevelAfterAsking() throws Exception {
		Emu emu = new Emu().menu();
		((byte[]) emu.get("options"))[2] = 3;
		((int[]) emu.get("highScores"))[0] = 800;
		emu.keys(DOWN, SELECT, DOWN, SELECT);
		assertEquals(15, emu.state());
		assertEquals("RESTART", emu.menu("title"));
		assertEquals(emu.string(39), text(emu));
		emu.key(SOFT_RIGHT);
		assertEquals(1, emu.state());
		assertEquals(3, emu.option(2));
		emu.keys(SELECT, SELECT);
		assertEquals(1, emu.state());
		assertEquals(0, emu.option(2));
		assertEquals(0, ((int[]) emu.get("highScores"))[0]);
		assertEquals(0, new Emu(emu.store, "").option(2));

		// With one life, a board left with two free cells ends the game. The key chain reaches a
		// restart from the game-over message, which brings back three lives. Then a level score of
		// 2200 plus a five-ball line completes the level, and select goes on to stage 2.
		emu = game();
		emu.set("lives", 1);
		RulesTest.fill(emu, 2);
		emu.call("removeLines");
		emu.keys(SOFT_RIGHT, SELECT, DOWN, SELECT, SELECT, SOFT_RIGHT, SOFT_RIGHT);
		assertEquals("a restart at the game-over message starts a new game", 3, emu.get("lives"));
		emu.set("levelScore", 2200);
		RulesTest.removeLines(emu, 0, 0, 8, 1, 8, 2, 8, 3, 8, 4, 8);
		emu.key(SELECT);
		assertEquals("its level-complete message goes on to the photo", 2, emu.get("stage"));
		assertEquals(1, get(emu.canvas, "gameActive"));
	}

	@Test
	public void exitAsksAndClosesTheMidlet() throws Exception {
		Emu emu = new Emu().menu();
		emu.keys(UP, SELECT);
		assertEquals(13, emu.state());
		assertEquals("EXIT", emu.menu("title"));
		assertEquals(emu.string(39), text(emu));
		emu.key(SOFT_RIGHT);
		assertEquals(0, emu.state());
		assertSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
		emu.keys(SELECT, SELECT);
		assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void soundLevelAndScoresAreReadBackOnTheNextStart() throws Exception {
		Emu emu = new Emu().menu();
		((byte[]) emu.get("options"))[2] = 2;
		((int[]) emu.get("highScores"))[0] = 700;
		((String[]) emu.get("highScoreNames"))[0] = "ZED";
		emu.keys(DOWN, SELECT, SELECT, SELECT);
		Emu next = new Emu(emu.store, "");
		assertEquals(1, next.option(1));
		assertEquals(2, next.option(2));
		assertEquals(700, ((int[]) next.get("highScores"))[0]);
		assertEquals("ZED", ((String[]) next.get("highScoreNames"))[0]);
	}

	@Test
	public void hidingTheCanvasShowsThePauseScreenAndPausesTheTune() throws Exception {
		Emu emu = new Emu().menu();
		Display display = Display.getDisplay(emu.midlet);
		display.setCurrent(new Form("call"));
		emu.sync();
		assertNotEquals(Player.STARTED, playerState(emu));
		display.setCurrent(emu.canvas);
		emu.sync();
		emu.tick(0);
		assertEquals(0x000000, emu.pixel(5, 5));
		assertNotEquals(0x000000, emu.pixel(64, 80) + emu.pixel(63, 81) + emu.pixel(40, 80));
		emu.key('9');
		assertEquals(false, get(emu.canvas, "pauseOverlay"));
		assertEquals(Player.STARTED, playerState(emu));
		assertEquals(0xd0009a, emu.pixel(5, 30));

		emu.key(SELECT);
		emu.tick(1000);
		emu.key(SOFT_RIGHT);
		display.setCurrent(new Form("call"));
		emu.sync();
		emu.tick(0);
		assertEquals("a call in the pause menu", 0x000000, emu.pixel(5, 30));
		assertNotEquals(Player.STARTED, playerState(emu));
	}

	@Test
	public void tapsOnTheBottomStripActAsSoftKeys() throws Exception {
		Emu emu = new Emu().menu();
		emu.key(DOWN);
		emu.display.pointerReleased(10, 150);
		emu.sync();
		assertEquals(1, emu.state());
		emu.display.pointerReleased(100, 150);
		emu.sync();
		assertEquals(0, emu.state());
	}
}
