/*
 * These tests check the rules the game's jobs depend on. They call canvas methods such as
 * removeLines, findPath, checkHighScore and wrap directly on boards, scores and tables set up
 * through reflection. empty, fill and removeLines build the positions: a cleared game, a board
 * with no line and a few free cells, or chosen cells in one colour. Each test then checks the
 * board, the score, the lives, the messages or the saved options that follow.
 */
package lines;

import static lines.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules that the jobs rest on, in the game started in the emulator. */
public class RulesTest {
	/** A game with an empty board, nothing queued and nothing scored. */
	static Emu empty() throws Exception {
		// The three balls that game() placed are cleared along with the rest of the board, so only
		// the cells a test sets are filled.
		Emu emu = JobsTest.game();
		for (byte[] column : emu.board()) {
			Arrays.fill(column, (byte) -1);
		}
		Arrays.fill((int[]) emu.get("ballColors"), -1);
		return emu;
	}

	/**
	 * cells holds x,y pairs. Each named cell gets the colour, and the method returns what
	 * removeLines returns, true in the tests when a line vanished.
	 */
	static boolean removeLines(Emu emu, int color, int... cells) throws Exception {
		for (int i = 0; i < cells.length; i += 2) {
			emu.board()[cells[i]][cells[i + 1]] = (byte) color;
		}
		return (Boolean) emu.call("removeLines");
	}

	/** Fills the board with colours that make no line, but for the first free cells. */
	static void fill(Emu emu, int free) throws Exception {
		// (x + 2y) % 5 changes by 1 along a row, by 2 down a column, and by 3 or 1 along the
		// diagonals, so no two neighbouring cells in any direction share a colour. The first free
		// cells, counted row by row, stay empty.
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				emu.board()[x][y] = (byte) (y * 9 + x < free ? -1 : (x + 2 * y) % 5);
			}
		}
	}

	static String[] wrap(Emu emu, String text, int width) throws Exception {
		return (String[]) call(emu.cls("TextWrapper"), "wrap", text, width, get(emu.cls("LinesCanvas"), "largeFont"));
	}

	@Test
	public void linesOfFiveOrMoreVanishAndEachBallScoresOnce() throws Exception {
		// The sets are a horizontal six, a vertical five, two diagonal fives, and a cross of two
		// fives sharing (4,4), nine balls in all. At 100 a ball, the cross scoring 900 shows the
		// shared cell is counted once, and the stray ball at (8,8) must survive.
		int[][] lines = { { 0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 5, 4 }, { 6, 0, 6, 1, 6, 2, 6, 3, 6, 4 }, { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 },
				{ 8, 0, 7, 1, 6, 2, 5, 3, 4, 4 }, { 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 4, 2, 4, 3, 4, 5, 4, 6 } };
		for (int[] line : lines) {
			Emu emu = empty();
			emu.board()[8][8] = 4;
			assertTrue(removeLines(emu, 1, line));
			for (int i = 0; i < line.length; i += 2) {
				assertEquals(-1, emu.board()[line[i]][line[i + 1]]);
			}
			int balls = line.length == 18 ? 9 : line.length / 2;
			assertEquals(100 * balls, emu.get("score"));
			assertEquals(4, emu.board()[8][8]);
		}
		Emu emu = empty();
		assertFalse("four in a row stay", removeLines(emu, 2, 0, 0, 1, 0, 2, 0, 3, 0));
		assertEquals(2, emu.board()[3][0]);
		assertEquals(0, emu.get("score"));
	}

	@Test
	public void pathsRunThroughEmptyCellsAndNotIntoWalledOffOnes() throws Exception {
		// findPath takes the start and end x, y and returns cells numbered y*9+x, start first.
		// Each later step moves one orthogonal cell onto an empty one. Balls at (0,3), (1,4) and
		// (0,5) wall in (0,4), so the path is null and no animation starts.
		Emu emu = empty();
		emu.board()[0][0] = 1;
		emu.board()[1][1] = 2;
		int[] path = (int[]) emu.call("findPath", 0, 0, 0, 3);
		assertEquals(0, path[0]);
		assertEquals(27, path[path.length - 1]);
		for (int i = 1; i < path.length; i++) {
			int dx = path[i] % 9 - path[i - 1] % 9, dy = path[i] / 9 - path[i - 1] / 9;
			assertTrue(Arrays.toString(path), Math.abs(dx) + Math.abs(dy) <= 1);
			assertEquals(-1, emu.board()[path[i] % 9][path[i] / 9]);
		}
		emu.board()[0][3] = 2;
		emu.board()[1][4] = 2;
		emu.board()[0][5] = 2;
		assertNull(emu.call("findPath", 0, 0, 0, 4));
		assertNull(emu.get("animCoords"));
	}

	@Test
	public void tooFewEmptyCellsCostALifeAndTheLastEndsTheGame() throws Exception {
		// With only two free cells, removeLines takes a life and restarts the board with three
		// balls. With the last life it sets gameOver and a one-line message instead, and select
		// then leads to state 11.
		Emu emu = empty();
		fill(emu, 2);
		emu.call("removeLines");
		assertEquals(2, emu.get("lives"));
		assertEquals("the board restarts with one set of balls", 3, emu.balls());
		emu.set("lives", 1);
		fill(emu, 2);
		emu.call("removeLines");
		assertEquals(true, emu.get("gameOver"));
		assertEquals(Arrays.asList(emu.string(24)), Arrays.asList((String[]) emu.get("messageLines")));
		emu.key(SELECT);
		assertEquals(11, emu.state());
	}

	@Test
	public void aFullShadeCompletesTheLevelAndTheLastLevelEndsTheGame() throws Exception {
		// 2200 plus a five-ball line fills the shade to step 9 and shows the level message wrapped
		// to 106 px. Select moves to stage 2 and saves level 1; the next select shows the new
		// photo. From level 5 with a level score of 3100, the same line leads to level 6 and the
		// final message.
		Emu emu = empty();
		emu.set("levelScore", 2200);
		removeLines(emu, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
		assertEquals(9, emu.get("progressStep"));
		assertEquals(Arrays.asList(wrap(emu, emu.string(38), 106)), Arrays.asList((String[]) emu.get("messageLines")));
		emu.key(SELECT);
		assertEquals(2, emu.get("stage"));
		assertEquals(1, emu.option(2));
		emu.key(SELECT);
		assertEquals(0, emu.get("stage"));
		assertEquals(0x4682b4, pixel((Image) emu.get("photoImage"), 50, 50));
		assertEquals(1, new Emu(emu.store, "").option(2));

		emu = empty();
		((byte[]) emu.get("options"))[2] = 5;
		emu.set("levelScore", 3100);
		removeLines(emu, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
		emu.keys(SELECT, SELECT);
		assertEquals(6, emu.option(2));
		assertEquals(Arrays.asList(wrap(emu, emu.string(58), 106)), Arrays.asList((String[]) emu.get("messageLines")));
		emu.key(SOFT_RIGHT);
		assertEquals("the game ends, its 500 points into the table", 12, emu.state());
	}

	@Test
	public void onlyAScoreAboveTheLowestQualifiesAndSortingFollowsTheNewEntry() throws Exception {
		// A score must be strictly above the last entry to qualify. 0 ties on the fresh table, and
		// 5 ties the lowest; 6 beats it and takes slot 9. After sorting, 45 and its name move to
		// index 1, and the selected slot follows them.
		Emu emu = new Emu().manual();
		Class<?> canvas = emu.cls("LinesCanvas");
		call(canvas, "checkHighScore", 0);
		assertEquals("a tie with 0 on a fresh table", false, get(canvas, "newHighScore"));
		int[] scores = (int[]) get(canvas, "highScores");
		System.arraycopy(new int[] { 50, 40, 30, 20, 10, 9, 8, 7, 6, 5 }, 0, scores, 0, 10);
		call(canvas, "checkHighScore", 5);
		assertEquals(false, get(canvas, "newHighScore"));
		call(canvas, "checkHighScore", 6);
		assertEquals(true, get(canvas, "newHighScore"));
		assertEquals(9, get(canvas, "selectedScoreSlot"));
		scores[9] = 45;
		((String[]) get(canvas, "highScoreNames"))[9] = "NEW";
		call(canvas, "sortHighScores");
		assertEquals(45, scores[1]);
		assertEquals("NEW", ((String[]) get(canvas, "highScoreNames"))[1]);
		assertEquals(1, get(canvas, "selectedScoreSlot"));
	}

	@Test
	public void multiTapCyclesWithinASecondAndCapsTheNameAtEight() throws Exception {
		// Five presses of '2' wrap back to A, and '3' at once adds D. Each 1 s tick closes the
		// letter, so the '4's add G until the name is eight long; the seventh leaves it unchanged,
		// and a quick eighth still cycles the last G to H.
		Emu emu = JobsTest.nameEntry();
		emu.keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		emu.keys('2', '2', '2', '2', '2');
		assertEquals("the set wraps round", "A", get(emu.canvas, "playerName"));
		emu.key('3');
		assertEquals("another key's letter is added", "AD", get(emu.canvas, "playerName"));
		for (int i = 0; i < 7; i++) {
			emu.tick(1000);
			emu.key('4');
		}
		assertEquals("ADGGGGGG", get(emu.canvas, "playerName"));
		emu.key('4');
		assertEquals("the last letter still cycles", "ADGGGGGH", get(emu.canvas, "playerName"));
	}

	@Test
	public void stringsSkipTheBomSplitAtTheFirstEqualsAndDropBadLines() throws Exception {
		// The extra path goes on the class path ahead of target/classes, so its strings resource
		// is the one read.
		Emu emu = new Emu(null, "", "src/test/strings").manual();
		assertEquals("first=with equals", emu.string(1));
		assertEquals("crlf", emu.string(2));
		assertEquals("a last line without a newline is kept", "last without newline", emu.string(3));
	}

	@Test
	public void aShortRecordKeepsWhatItHolds() throws Exception {
		// A one-byte options record still loads: its byte shows up as options[2], and the names
		// keep their looked-up default.
		MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		RecordStore record = store.openRecordStore("options", true);
		record.addRecord(new byte[] { 4 }, 0, 1);
		record.closeRecordStore();
		Emu emu = new Emu(store, "").manual();
		assertEquals(4, emu.option(2));
		assertEquals(emu.string(27), ((String[]) emu.get("highScoreNames"))[0]);
	}

	@Test
	public void wrappingCutsAtSpacesAndLeavesALongWordAlone() throws Exception {
		Emu emu = new Emu().manual();
		assertEquals(Arrays.asList("a bb ccc"), Arrays.asList(wrap(emu, "a bb ccc", 200)));
		// At 30 px, "x" cannot share a line with the long word, which then stands alone, while "y
		// z" fits on one line.
		assertEquals(Arrays.asList("x", "Supercalifragilistic", "y z"), Arrays.asList(wrap(emu, "x Supercalifragilistic y z", 30)));
	}
}
