/*
 * Runs a Lines-style game on a 9x9 board, together with its splash screens, menus, settings and
 * high-score table, all on one canvas. Key and pointer events and the periodic tick(delta) drive a
 * screen-state machine held in screenState. pushState fills the shared MenuScreen for each screen
 * and records the previous state and selection on a five-entry stack, which popState unwinds.
 * While gameActive is 1, tick moves the cursor and animates a moved ball along the path from
 * findPath, then calls removeLines, placePendingBalls and spawnBalls in turn, and paint draws the
 * board layers. Options and ten high scores persist together in one record store through
 * loadOptions and saveOptions.
 */
package lines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LinesCanvas extends Canvas {
	/**
	 * Parallel stacks: pushState writes the current screenState and menu selection at stackTop and
	 * then increments it. The top is capped at index 4, so deeper pushes overwrite the last slot.
	 */
	private int[] stateStack;
	private int[] selectionStack;
	/**
	 * Index of the next free stack slot. resetToState, togglePause, pauseGame and the main-menu
	 * handler reset it to 0, which discards any back-navigation history.
	 */
	private int stackTop;

	private MenuScreen menu;

	static Image leftArrowImage;
	static Image rightArrowImage;

	static BitmapFont smallFont;
	static BitmapFont largeFont;

	/**
	 * Screen states are compared only by value in the switches, so each constant must stay unique.
	 * ST_ENTER_NAME (5) and ST_HIGHSCORES (7) are declared further down.
	 */
	private static final int ST_MENU = 0;
	private static final int ST_SETTINGS = 1;
	private static final int ST_HELP1 = 2;
	private static final int ST_HELP2 = 3;

	private static final int ST_PAUSED = 4;
	private static final int ST_SHOW_HIGHSCORES = 6;

	private static final int ST_LOGO1 = 8;
	private static final int ST_LOGO2 = 9;

	private static final int ST_WAIT_FOR_GAME = 10;
	private static final int ST_WAIT_FOR_MENU = 11;
	private static final int ST_WAIT_FOR_NAME = 12;

	private static final int ST_EXIT_QUESTION = 13;
	private static final int ST_SOUND_QUESTION = 14;
	private static final int ST_RESTART = 15;

	private static final int ST_HIGHSCORES = 7;

	private static final int ST_MORE_GAMES = 16;
	private static final int ST_PHOTOS = 17;
	private static final int ST_OFFER = 18;
	private static final int ST_ENTER_NAME = 5;

	/**
	 * Static, so the current screen is shared with any other code that reads
	 * LinesCanvas.screenState.
	 */
	static int screenState = ST_MENU;

	/**
	 * Indexes into options. saveOptions writes only these three bytes; the rest of the 24-byte
	 * array is never stored.
	 */
	private static final int OPT_LANGUAGE = 0;
	static final int OPT_SOUND = 1;
	private static final int OPT_LEVEL = 2;

	private static final int OPTIONS_SIZE = 24;
	static byte[] options = new byte[OPTIONS_SIZE];


	/**
	 * Set to 1 when the ST_WAIT_FOR_GAME timer runs out in tick. resetToState sets it back to 0
	 * and drops the game images.
	 */
	static int gameActive = 0;
	private Image headGameImage;

	static Image headMenuImage;

	static Image photoImage;
	static int photoIndex;
	private Image cellImage;
	private Image cellShadeImage;
	private Image ballsImage = null;
	private Image smallBallsImage = null;
	private Image animBallsImage = null;
	private Image fallBallsImage = null;

	/**
	 * After removeLines marks cells, clearPending stays set while paint shows falling-ball frames.
	 * tick ends the effect once clearTimer passes 200 ms.
	 */
	private int clearTimer;
	private boolean clearPending;

	private static final int BALLS_SIZE = 4;

	/**
	 * Queue of balls for the next turn, one slot per ball: cell column, cell row and colour 0..4,
	 * with -1 as the colour of an empty slot. BALLS_SIZE 4 matches the largest entry in
	 * ballsPerTurnTable.
	 */
	private int[] ballColumns;
	private int[] ballRows;
	private int[] ballColors;
	private int ballsPerTurn;


	/**
	 * Indexed board[column][row] in the game code, with the column taken from cursorX and the row
	 * from cursorY.
	 */
	private byte[][] board; // -1 if empty, ball color (0..4) otherwise

	/**
	 * Scratch marks. findPath uses -2 for empty, -3 for a ball, -1 for the target and 0 upward for
	 * wave distances; removeLines stores 100 + colour in each cell it is about to clear.
	 */
	private byte[][] cellMarks; // temp used for removeLines, findPath

	/**
	 * pathCells lists cells as row * 9 + column, from the start (index 0) to the finish.
	 * animCoords holds four pixel offsets per step, at 11 px per cell: the step's start x and y,
	 * then the midpoint x and y. animStep walks it two entries at a time.
	 */
	private int[] pathCells;
	private int[] animCoords;
	private int animStep;
	private int animTimer;

	private static final int CURSOR_COMMAND_UP = 0;
	private static final int CURSOR_COMMAND_DOWN = 1;
	private static final int CURSOR_COMMAND_LEFT = 2;
	private static final int CURSOR_COMMAND_RIGHT = 3;
	private static final int CURSOR_COMMAND_NOSHIFT = 4;

	// state for handling keyboard
	private static int cursorRepeatTimer = 0;
	/**
	 * Set on key press and reset on key release. While it is not NOSHIFT, tick moves the cursor
	 * one cell every 200 ms.
	 */
	private static int cursorDirection = CURSOR_COMMAND_NOSHIFT;

	private Image selectionImage;

	/**
	 * Cursor cell, 0..8 on each axis. Moves wrap, so stepping left from column 0 lands on column
	 * 8.
	 */
	private int cursorX;
	private int cursorY;
	private boolean cursorVisible;

	/**
	 * Cell of the selected ball, or -1 on both axes when nothing is selected.
	 */
	private int selectedX;
	private int selectedY;
	/**
	 * blinkState flips every time blinkTimer passes 200 ms while a ball is selected. When it is
	 * set, drawBall uses the animated ball strip.
	 */
	private int blinkTimer;
	private boolean blinkState;

	/**
	 * score is the game total. levelScore counts only since the current level began, and
	 * removeLines derives progressStep from it.
	 */
	private int score;
	private int levelScore;
	private boolean matchFound;

	private Image levelsImage = null;
	/**
	 * Starts at 3. removeLines takes one away when the board has fewer empty cells than the next
	 * set of balls needs.
	 */
	private int lives;
	private Image [] lifeImages;

	/**
	 * options[OPT_LEVEL] can reach 6 (MAX_LEVELS), but getLevel clamps it to 5 so that the
	 * six-entry tables below stay in range.
	 */
	private static final int MAX_LEVELS = 6;
	/**
	 * progressStep is the number of board rows that paint draws with the shaded cell image. At 9
	 * every row is shaded and the level counts as complete.
	 */
	private static final int PROGRESS_STEP = 9;
	private int progressStep;


	/**
	 * Indexed by getLevel(): balls placed per turn, points of levelScore per progress row, and
	 * minimum line length. For example, level 3 places 4 balls and needs 400 points per shaded
	 * row.
	 */
	private static int[] ballsPerTurnTable = { 3, 3, 3, 4, 4, 4 };
	private static int[] scoreThresholds = { 300, 300, 300, 400, 400, 400 };

	private static int[] lineLength = { 5, 5, 5, 5, 5, 5 };

	/**
	 * How paint shows the queued balls: 0 draws them small in their own colour, 1 draws them small
	 * using the strip's sixth frame, and 2 does not draw them.
	 */
	private static int[] ballStyle = { 0, 1, 2, 0, 1, 2 };


	/**
	 * stage is 0 in normal play, 1 while the level-complete message waits for a confirm, and 2
	 * after that confirm. A message shows while messageElapsed < messageDuration, and in that time
	 * board input and game logic are held.
	 */
	static boolean paused;
	private boolean gameOver;
	private boolean hintShown;
	private boolean awaitingResume;
	private int stage;
	private int messageElapsed;
	private int messageDuration;
	private String[] messageLines;


	/**
	 * Milliseconds since the last letter key. tick adds to it only in ST_ENTER_NAME, and
	 * keyPressed compares it with 1000 to choose between cycling the last letter and appending a
	 * new one.
	 */
	static int nameKeyTimer;


	static String playerName;

	/**
	 * Both logo screens set splashTimer to 3000 ms. startMusicOnEnter is set after the sound
	 * question so that resetToState starts music from then on. transitionTimer gives each wait
	 * screen 1000 ms.
	 */
	private static int splashTimer = 0;
	private static boolean startMusicOnEnter = false;
	private static Image splashImage;
	private static int transitionTimer = 0;

	/**
	 * Ten parallel slots for names and scores. checkHighScore picks selectedScoreSlot for a new
	 * entry, and sortHighScores keeps it pointing at that entry while rows move.
	 */
	static int[]  highScores = new int[10];
	private static String[] highScoreNames = new String[10];
	private static int selectedScoreSlot = 0;
	private static boolean newHighScore = false;


	private static Random random = new Random();
	/**
	 * Two strings of equal length. toUpperCase replaces a character found at index i of the first
	 * with the character at index i of the second; for example 'a' becomes 'A'.
	 */
	private static final String[] caseTables = {
		"\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F\u0451" + "abcdefghijklmnopqrstuvwxyz", 
		"\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0401" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
		};

	/**
	 * Set by pauseGame. While it is set, paint draws only a black screen with string 56, and the
	 * next key with a non-zero code clears it and resumes.
	 */
	private static boolean pauseOverlay = false;

	/**
	 * Allocates the fixed-size arrays, loads the fonts and shared images, and then runs the
	 * start-up steps. Any exception in those steps is only printed.
	 */
	public LinesCanvas() {
		cellMarks = new byte[9][9];
		stateStack = new int[5];
		selectionStack = new int[5];
		ballColumns = new int[BALLS_SIZE];
		ballRows = new int[BALLS_SIZE];
		ballColors = new int[BALLS_SIZE];
		board = new byte[9][9];
		lifeImages = new Image[3];
		

		// Every layout uses fixed 128x160 coordinates, so the canvas needs the whole screen.
		setFullScreenMode(true);
		smallFont = new BitmapFont("font-small", 0, 0);
		largeFont = new BitmapFont("font-large", 0, 0);
		
		menu = new MenuScreen();
		leftArrowImage = ResourceLoader.loadImage("a-left");
		rightArrowImage = ResourceLoader.loadImage("a-right");
		splashImage = ResourceLoader.loadImage("splash_fmk");

		try {
			// Strings must load before resetHighScores, because it looks up the default name
			// (string 27).
			ResourceLoader.loadStrings(0);

			resetHighScores();
			// Runs after resetHighScores, so stored names and scores replace the defaults when a
			// record exists.
			loadOptions();
			resetToState(ST_LOGO1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills all ten slots with score 0 and the default name, and points the new-entry slot at 0.
	 */
	private static void resetHighScores() {
		for (int i = 0; i < 10; i++) {
			highScores[i] = 0;
			highScoreNames[i] = ResourceLoader.lookupString(27);
		}
		selectedScoreSlot = 0;
	}

	/**
	 * Exchange sort into descending score order, swapping names along with scores. Example: a new
	 * 800 in slot 9 above a 500 in slot 0 is swapped into slot 0 when i=0 and j=9, and
	 * selectedScoreSlot becomes 0.
	 */
	private static void sortHighScores() {
		for (int i = 0; i < 9; i++) {
			for (int j = i + 1; j < 10; j++) {
				if (highScores[i] < highScores[j]) {
					String s = highScoreNames[i];
					highScoreNames[i] = highScoreNames[j];
					highScoreNames[j] = s;

					int k = highScores[i];
					highScores[i] = highScores[j];
					highScores[j] = k;

					if (selectedScoreSlot == i) {
						selectedScoreSlot = j;
					} else if (selectedScoreSlot == j) {
						selectedScoreSlot = i;
					}
				}
			}
		}
	}

	/**
	 * Finds the lowest score, taking the first slot on ties. A new score qualifies only if it is
	 * strictly greater: with all slots at 0, a score of 0 does not qualify, while 100 takes slot
	 * 0.
	 */
	private static void checkHighScore(int newScore) {
		newHighScore = false;
		int minScore = highScores[0];
		int slot = 0;

		for (int i = 1; i < 10; i++) {
			if (minScore > highScores[i]) {
				minScore = highScores[i];
				slot = i;
			}
		}

		if (minScore < newScore) {
			selectedScoreSlot = slot;
			newHighScore = true;
		}
	}

	/**
	 * Takes the remainder of a random int and flips a negative result, giving 0..maxValue-1. For
	 * example, -7 % 5 = -2 becomes 2.
	 */
	private static int randomInt(int maxValue) {
		int value = random.nextInt() % maxValue;
		if (value < 0) {
			value = -value;
		}
		return value;
	}

	/**
	 * Reads the same layout that saveOptions writes: level, language and sound bytes, then ten
	 * pairs of UTF name and int score. A missing or empty record leaves the current values; a read
	 * error is swallowed, and slots read before it keep their new values.
	 */
	private static void loadOptions() {
		try {
			byte[] data = readRecord("options");

			if (data != null && data.length > 0) {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

				options[OPT_LEVEL] = stream.readByte();
				options[OPT_LANGUAGE] = stream.readByte();
				options[OPT_SOUND] = stream.readByte();

				for (int i = 0; i < 10; i++) {
					highScoreNames[i] = stream.readUTF();
					highScores[i] = stream.readInt();
				}

				stream.close();
			}
		} catch (Exception e) {}
	}

	/**
	 * Rewrites the whole record each time, in the byte order loadOptions expects. Any failure is
	 * ignored.
	 */
	private static void saveOptions() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);

			stream.writeByte(options[OPT_LEVEL]);
			stream.writeByte(options[OPT_LANGUAGE]);
			stream.writeByte(options[OPT_SOUND]);

			for (int i = 0; i < 10; i++) {
				stream.writeUTF(highScoreNames[i]);
				stream.writeInt(highScores[i]);
			}

			writeRecord("options", buffer.toByteArray());
		} catch (Exception e) {}
	}

	/**
	 * Opens the store, creating it if absent, and reads the record whose id is one below
	 * getNextRecordID(). Returns null when the store is empty or an exception occurs.
	 */
	private static byte[] readRecord(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			byte[] data = null;
			if (store.getNumRecords() > 0) {
				data = store.getRecord(store.getNextRecordID() - 1);
			}
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Overwrites that same record when the store has one, or adds the first record. Errors are
	 * swallowed.
	 */
	private static void writeRecord(String recordName, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Pauses music, then reads the application property "MMLink_Url" plus index + 1; index 0 reads
	 * "MMLink_Url1". A missing or blank value returns false. If platformRequest throws, the method
	 * returns false; otherwise it calls notifyDestroyed on the midlet.
	 */
	private static boolean openMoreGames(int index) {
		MusicPlayer.pause();
		String url = App.midlet.getAppProperty("MMLink_Url" + (index + 1));

		if (url != null && !"".equals(url.trim())) {
			try {
				App.midlet.platformRequest(url);
			} catch (Throwable t) {
				return false;
			}
			App.midlet.notifyDestroyed();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Steps back to the saved entry and rebuilds that screen by calling pushState, which pushes
	 * the current screen again. The second decrement discards that push, and the saved selection
	 * is then restored over the one pushState left. Example: in SETTINGS with MENU in slot 0 and
	 * stackTop 1, the result is MENU with stackTop 0.
	 */
	private void popState() {
		stackTop--;
		if (stackTop < 0) {
			stackTop = 0;
		}

		int nextState = stateStack[stackTop];
		int restoredChoice = selectionStack[stackTop];

		pushState(nextState);

		stackTop--;
		if (stackTop < 0) {
			stackTop = 0;
		}

		menu.selectedIndex = restoredChoice;
	}

	/**
	 * Records the current screen and selection, then fills the menu for the target screen.
	 * keyPressed matches items through menu.isChosen on their text, so the string ids here must
	 * match the ones it tests.
	 */
	private void pushState(int targetState) {
		stateStack[stackTop] = screenState;
		selectionStack[stackTop] = menu.selectedIndex;

		stackTop++;
		if (stackTop >= 5) {
			stackTop = 4;
		}

		screenState = targetState;

		switch (screenState) {
		case ST_MENU:
			menu.selectable = true;
			menu.title = null;
			menu.leftSoftKey = null;
			menu.rightSoftKey = ResourceLoader.lookupString(14);
			menu.clearItems();

			menu.addItem(new MenuItem(ResourceLoader.lookupString(1), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(2), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(3), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(4), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(55), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(37), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(42), 7));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(5), 7));
			break;
		case ST_SETTINGS:
			menu.selectable = true;
			menu.title = toUpperCase(ResourceLoader.lookupString(2));
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = ResourceLoader.lookupString(14);
			menu.clearItems();

			menu.addItem(new MenuItem(ResourceLoader.lookupString(7), 2));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(41)));
			break;
		case ST_HELP1:
			menu.title = toUpperCase(ResourceLoader.lookupString(3));
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = null;
			menu.selectable = false;
			menu.clearItems();
			showTextList(21);
			break;
		case ST_HELP2:
			menu.title = toUpperCase(ResourceLoader.lookupString(4));
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = null;
			menu.selectable = false;
			menu.clearItems();
			showTextList(22);
			break;
		case ST_PAUSED:
			menu.selectable = true;
			menu.title = toUpperCase(ResourceLoader.lookupString(8));
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = ResourceLoader.lookupString(14);
			menu.clearItems();

			menu.addItem(new MenuItem(ResourceLoader.lookupString(2)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(3)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(5)));
			break;
		case ST_ENTER_NAME:
			// The name starts as the same default string that resetHighScores puts in empty slots.
			playerName = ResourceLoader.lookupString(27);
			menu.selectable = false;
			menu.title = toUpperCase(ResourceLoader.lookupString(25));
			menu.clearItems();

			menu.addItem(new MenuItem(playerName, 4));
			menu.leftSoftKey = ResourceLoader.lookupString(26);
			menu.rightSoftKey = ResourceLoader.lookupString(14);
			break;
		// Both high-score screens list the names in stored slot order, which is score order once
		// sortHighScores has run.
		case ST_SHOW_HIGHSCORES:
		case ST_HIGHSCORES:
			menu.selectable = false;
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = null;
			menu.title = toUpperCase(ResourceLoader.lookupString(37));
			menu.clearItems();

			for (int i = 0; i < 10; i++) {
				menu.addItem(new MenuItem(highScoreNames[i], 5));
			}
			break;
		case ST_LOGO1:
			menu.leftSoftKey = null;
			menu.rightSoftKey = null;
			menu.title = null;
			menu.clearItems();

			menu.addItem(new MenuItem("LOGO1"));
			// tick counts this down and moves from LOGO1 to LOGO2, then from LOGO2 to the sound
			// question.
			splashTimer = 3000;
			break;
		case ST_LOGO2:
			menu.leftSoftKey = null;
			menu.rightSoftKey = null;
			menu.title = null;
			menu.clearItems();

			menu.addItem(new MenuItem("LOGO2"));
			splashTimer = 3000;
			break;
		case ST_WAIT_FOR_GAME:
		case ST_WAIT_FOR_MENU:
		case ST_WAIT_FOR_NAME:
			menu.selectable = false;
			menu.leftSoftKey = null;
			menu.rightSoftKey = null;
			menu.title = null;
			menu.clearItems();

			menu.addItem(new MenuItem(ResourceLoader.lookupString(13)));

			// tick counts this down for the three wait states, then starts the game, returns to
			// the menu, or opens name entry.
			transitionTimer = 1000;
			break;
		case ST_EXIT_QUESTION:
			menu.title = toUpperCase(ResourceLoader.lookupString(5));
			menu.leftSoftKey = ResourceLoader.lookupString(20);
			menu.rightSoftKey = ResourceLoader.lookupString(19);
			menu.clearItems();

			showTextList(39);
			break;
		case ST_SOUND_QUESTION:
			menu.title = toUpperCase(ResourceLoader.lookupString(7));
			menu.leftSoftKey = ResourceLoader.lookupString(20);
			menu.rightSoftKey = ResourceLoader.lookupString(19);
			menu.clearItems();

			showTextList(40);
			break;
		case ST_RESTART:
			menu.title = toUpperCase(ResourceLoader.lookupString(41));
			menu.leftSoftKey = ResourceLoader.lookupString(20);
			menu.rightSoftKey = ResourceLoader.lookupString(19);
			menu.clearItems();

			showTextList(39);
			break;
		case ST_MORE_GAMES:
			menu.selectable = true;
			menu.title = toUpperCase(ResourceLoader.lookupString(42));
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = ResourceLoader.lookupString(13);
			menu.clearItems();

			menu.addItem(new MenuItem(ResourceLoader.lookupString(43)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(44)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(45)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(46)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(47)));
			menu.addItem(new MenuItem(ResourceLoader.lookupString(48)));
			break;
		case ST_PHOTOS:
			menu.title = null;
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = null;
			menu.clearItems();

			// A single item with no text. The photo shown comes from photoImage, which loadPhoto
			// sets.
			menu.addItem(new MenuItem(null, 6));
			break;
		case ST_OFFER:
			menu.selectable = false;
			menu.leftSoftKey = ResourceLoader.lookupString(15);
			menu.rightSoftKey = null;
			menu.title = null;
			menu.clearItems();

			showTextList(59);
			transitionTimer = 1000;
			break;
		default:
			break;
		}
	}

	/**
	 * Maps each character through caseTables and leaves characters that are not in the first table
	 * unchanged. For example, "Ab1" becomes "AB1".
	 */
	private static String toUpperCase(String text) {
		String result = "";

		for (int i = 0; i < text.length(); i++) {
			char current = text.charAt(i);
			int index = caseTables[0].indexOf(current);

			if (index == -1) {
				result = result + current;
			} else {
				result = result + caseTables[1].charAt(index);
			}
		}

		return result;
	}

	/**
	 * Wraps the string to 104 px in the large font and adds each wrapped line as its own menu
	 * item.
	 */
	private void showTextList(int stringId) {
		String[] lines = TextWrapper.wrap(ResourceLoader.lookupString(stringId), 104, largeFont);
		
		for (int i = 0; i < lines.length; i++) {
			menu.addItem(new MenuItem(lines[i], 1));
		}
	}

	/**
	 * Photos are unlocked up to the stored level. With options[OPT_LEVEL] at 2, indexes 0 and 1
	 * load photo-1 and photo-2, and indexes 2..5 load the "zaglushka" image.
	 */
	private static void loadPhoto() {
		if (photoIndex < options[OPT_LEVEL]) {
			photoImage = ResourceLoader.loadImage("photo-" + (photoIndex + 1));
		} else {
			photoImage = ResourceLoader.loadImage("zaglushka");
		}
	}

	/**
	 * Clamps to 5 because options[OPT_LEVEL] reaches 6 after the last level is completed.
	 */
	private static int getLevel() {
		int level = options[OPT_LEVEL];
		if (level >= MAX_LEVELS) {
			level = MAX_LEVELS - 1;
		}
		return level;
	}

	/**
	 * Outside a game everything is rebuilt from this target. Game images are released when a game
	 * was active, music is stopped and restarted only after the sound question with sound on, and
	 * the stack is reset to 0 after the push, so back navigation cannot go past this screen.
	 */
	private void resetToState(int targetState) {
		if (gameActive == 1) {
			headGameImage = null;
			selectionImage = null;
			lifeImages[0] = null;
			lifeImages[1] = null;
			lifeImages[2] = null;
			cellImage = null;
			ballsImage = null;
			smallBallsImage = null;
			animBallsImage = null;
			fallBallsImage = null;
			cellShadeImage = null;
			photoImage = null;
			levelsImage = null;
			headMenuImage = null;
		}
		gameActive = 0;

		MusicPlayer.stop();

		if (startMusicOnEnter && options[OPT_SOUND] != 0) {
			MusicPlayer.play(0);
		}

		headMenuImage = ResourceLoader.loadImage("head-menu");
		pushState(targetState);
		stackTop = 0;
	}

	/**
	 * Increments the byte stored at OPT_LANGUAGE without any upper bound and saves it.
	 */
	private static void incrementOption() {
		options[OPT_LANGUAGE]++;
		saveOptions();
	}

	/**
	 * Incrementing and then masking with 1 flips between 0 and 1 (1 becomes 2, then 0). The option
	 * is saved before the player is started or released.
	 */
	private static void toggleSound() {
		options[OPT_SOUND]++;
		options[OPT_SOUND] &= 1;
		saveOptions();

		if (options[OPT_SOUND] != 0) {
			MusicPlayer.init();
			MusicPlayer.play(0);
		} else {
			MusicPlayer.pause();
			MusicPlayer.release();
		}
	}

	/**
	 * Resuming and pausing on show and hide are skipped while midletState is 1.
	 */
	protected final void showNotify() {
		super.showNotify();

		if (midletState == 1) {
			return;
		}

		resumeGame();
	}

	protected final void hideNotify() {
		super.hideNotify();

		if (midletState == 1) {
			return;
		}

		pauseGame();
	}

	/**
	 * Turning pause off leaves screenState as ST_PAUSED and only restores the in-game soft-key
	 * labels. In-game input checks the paused flag, not the screen state.
	 */
	private void togglePause() {
		paused = !paused;
		stackTop = 0;

		if (paused) {
			pushState(ST_PAUSED);
		} else {
			menu.leftSoftKey = ResourceLoader.lookupString(8);
			menu.rightSoftKey = null;
		}
	}

	/**
	 * pauseOverlay keeps repeated hide events from stacking up. In a game, the pause menu is
	 * pushed onto an empty stack.
	 */
	public final void pauseGame() {
		if (midletState == 1) {
			return;
		}

		if (pauseOverlay) {
			return;
		}

		pauseOverlay = true;
		paused = true;

		if (gameActive == 1) {
			stackTop = 0;

			if (paused) {
				pushState(ST_PAUSED);
			}
		}

		MusicPlayer.pause();
	}

	/**
	 * Music resumes only when no pause overlay is showing. With the overlay up, it waits for the
	 * key press that clears it. In a game, the pause menu that pauseGame pushed stays up.
	 */
	private static void resumeGame() {
		if (midletState == 1) {
			return;
		}

		// In a game, paused stays true, so play continues only from the pause menu.
		if (gameActive != 1) {
			paused = false;
		}

		System.out.println("RESUME");

		if (pauseOverlay) {
			return;
		}

		MusicPlayer.resume();
	}

	/**
	 * Always clears the in-memory high scores and the stored level. Only during a game does it
	 * also rebuild the board: the first spawn and place put the opening balls down, and the second
	 * spawn queues the next set. The final save stores the cleared table and level.
	 */
	private void startNewGame() {
		resetHighScores();
		options[OPT_LEVEL] = 0;

		if (gameActive == 1) {
			lives = 3;
			progressStep = 0;
			stage = 0;
			gameOver = false;
			awaitingResume = false;
			levelScore = 0;
			matchFound = false;
			clearPending = false;
			clearTimer = 0;

			for (int col = 0; col < 9; col++) {
				for (int row = 0; row < 9; row++) {
					board[row][col] = -1;
					cellMarks[row][col] = -1;
				}
			}

			for (int i = 0; i < ballColors.length; i++) {
				ballColors[i] = -1;
			}

			spawnBalls();
			placePendingBalls();
			spawnBalls();

			cursorX = 0;
			cursorY = 0;
			cursorVisible = true;
			selectedY = -1;
			selectedX = -1;
			blinkState = false;

			score = 0;
			messageElapsed = 0;
			messageDuration = 0;

			photoImage = ResourceLoader.loadImage("photo-" + (getLevel() + 1));
		}

		saveOptions();
	}

	/**
	 * Dispatch order: a showing pause overlay takes the first key with a non-zero code; then, in a
	 * game, the pause screens, the message flow or board input; outside a game, the handler for
	 * screenState.
	 */
	protected final void keyPressed(int keyCode) {
		if (midletState == 1) {
			return;
		}

		int action = getGameAction(keyCode);
		if (pauseOverlay && keyCode != 0) {
			pauseOverlay = false;
			resumeGame();
			return;
		}

		if (gameActive == 1) {
			if (paused) {
				switch (screenState) {
				case ST_PAUSED:
					if (action == UP) {
						menu.selectPrevious();
					} else if (action == DOWN) {
						menu.selectNext();
					}

					// Key codes -5 and -6 and the '5' key confirm the highlighted item on these
					// menu screens.
					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						if (menu.isChosen(ResourceLoader.lookupString(2))) {
							pushState(ST_SETTINGS);
						} else if (menu.isChosen(ResourceLoader.lookupString(3))) {
							pushState(ST_HELP1);
						} else if (menu.isChosen(ResourceLoader.lookupString(5))) {
							// Quitting from the pause menu offers the score to the high-score
							// table first.
							checkHighScore(score);
							if (newHighScore) {
								resetToState(ST_WAIT_FOR_NAME);
							} else {
								resetToState(ST_WAIT_FOR_MENU);
							}
						}
					}

					if (keyCode == -7) {
						togglePause();
						return;
					}
					break;
				case ST_SETTINGS:
					if (action == UP) {
						menu.selectPrevious();
					} else if (action == DOWN) {
						menu.selectNext();
					}

					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						if (menu.isChosen(ResourceLoader.lookupString(6))) {
							incrementOption();
						} else if (menu.isChosen(ResourceLoader.lookupString(7))) {
							toggleSound();
						} else if (menu.isChosen(ResourceLoader.lookupString(41))) {
							pushState(ST_RESTART);
						}
					}

					if (keyCode == -7) {
						popState();
						return;
					}
					break;
				case ST_HELP1:
					if (action == UP) {
						menu.scrollPrevious();
					} else if (action == DOWN) {
						menu.scrollNext();
					}

					if (keyCode == -7) {
						popState();
						return;
					}
					break;
				case ST_RESTART:
					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						startNewGame();
						popState();
					}

					if (keyCode == -7) {
						popState();
					}
					break;
				default:
					break;
				}
				return;
			}

			// While a message shows, the board ignores input, and keys advance the message flow.
			if (messageElapsed < messageDuration) {
				// Set after the final message (string 58). Key -7 ends the game; a confirm resets
				// level progress and returns to play.
				if (awaitingResume) {
					if (keyCode == -7) {
						checkHighScore(score);
						if (newHighScore) {
							resetToState(ST_WAIT_FOR_NAME);
						} else {
							resetToState(ST_WAIT_FOR_MENU);
						}
						return;
					}

					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						awaitingResume = false;
						levelScore = 0;
						progressStep = 0;
						stage = 0;
						messageElapsed = messageDuration;

						menu.leftSoftKey = ResourceLoader.lookupString(8);
						menu.rightSoftKey = null;
					}
				}

				// Confirming the level-complete message moves to stage 2. The stored level rises
				// only when the progress rows are full.
				if (stage == 1) {
					if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						stage++;

						if (progressStep >= PROGRESS_STEP) {
							options[OPT_LEVEL]++;
							saveOptions();
						}
					}
				} else if (stage == 2) {
					// With every level done, a confirm shows the final message instead of loading
					// another photo.
					if (options[OPT_LEVEL] >= MAX_LEVELS) {
						if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
							stage = 0;
							awaitingResume = true;

							showMessage(ResourceLoader.lookupString(58), 600000);

							menu.leftSoftKey = ResourceLoader.lookupString(15);
							menu.rightSoftKey = ResourceLoader.lookupString(14);
						}
					} else if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
						photoImage = ResourceLoader.loadImage("photo-" + (getLevel() + 1));
						levelScore = 0;
						progressStep = 0;
						stage = 0;
						messageElapsed = messageDuration;

						menu.leftSoftKey = ResourceLoader.lookupString(8);
						menu.rightSoftKey = null;
					}
				}

				if (gameOver && (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5)) {
					checkHighScore(score);
					if (newHighScore) {
						resetToState(ST_WAIT_FOR_NAME);
					} else {
						resetToState(ST_WAIT_FOR_MENU);
					}
				}

				if (keyCode == -7) {
					togglePause();
					return;
				}
			} else {
				// Preloading 200 ms makes the next tick move the cursor at once; after that it
				// repeats every 200 ms while the key is held.
				cursorRepeatTimer = 200;

				if (action == LEFT) {
					cursorDirection = CURSOR_COMMAND_LEFT;
				} else if (action == RIGHT) {
					cursorDirection = CURSOR_COMMAND_RIGHT;
				} else if (action == UP) {
					cursorDirection = CURSOR_COMMAND_UP;
				} else if (action == DOWN) {
					cursorDirection = CURSOR_COMMAND_DOWN;
				}

				if (keyCode == -7) {
					togglePause();
				}

				// Only -5 and '5' act on the board here; -6 is not handled in play.
				if (keyCode == -5 || keyCode == KEY_NUM5) {
					if (selectedX >= 0 && selectedY >= 0) {
						// With a ball selected, confirming an empty cell starts a path search. The
						// ball moves only if findPath builds animCoords. Confirming another ball
						// selects that ball instead.
						if (board[cursorX][cursorY] == -1) {
							findPath(selectedX, selectedY, cursorX, cursorY);
							return;
						} else {
							selectCell();
						}
					} else {
						selectCell();
					}
				}
			}
		} else {
			switch (screenState) {
			case ST_MENU:
				// The main menu resets the stack so that each submenu pushes from a clean base.
				stackTop = 0;

				if (action == UP) {
					menu.selectPrevious();
				} else if (action == DOWN) {
					menu.selectNext();
				}

				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					if (menu.isChosen(ResourceLoader.lookupString(1))) {
						resetToState(ST_WAIT_FOR_GAME);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(2))) {
						pushState(ST_SETTINGS);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(37))) {
						pushState(ST_HIGHSCORES);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(3))) {
						pushState(ST_HELP1);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(4))) {
						pushState(ST_HELP2);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(42))) {
						pushState(ST_MORE_GAMES);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(55))) {
						photoIndex = 0;
						loadPhoto();
						pushState(ST_PHOTOS);
						return;
					}

					if (menu.isChosen(ResourceLoader.lookupString(5))) {
						pushState(ST_EXIT_QUESTION);
						return;
					}
				}
				break;
			case ST_SETTINGS:
				if (action == UP) {
					menu.selectPrevious();
				} else if (action == DOWN) {
					menu.selectNext();
				}

				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					if (menu.isChosen(ResourceLoader.lookupString(6))) {
						incrementOption();
					} else if (menu.isChosen(ResourceLoader.lookupString(7))) {
						toggleSound();
					} else if (menu.isChosen(ResourceLoader.lookupString(41))) {
						pushState(ST_RESTART);
					}
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_HELP1:
				if (action == UP) {
					menu.scrollPrevious();
				} else if (action == DOWN) {
					menu.scrollNext();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_HELP2:
				if (action == UP) {
					menu.scrollPrevious();
				} else if (action == DOWN) {
					menu.scrollNext();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_ENTER_NAME:
				// Keys '1' to '9' each pick a letter set from strings 28 to 36.
				if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
					String alphabet = null;

					switch (keyCode) {
					case KEY_NUM1:
						alphabet = ResourceLoader.lookupString(28);
						break;
					case KEY_NUM2:
						alphabet = ResourceLoader.lookupString(29);
						break;
					case KEY_NUM3:
						alphabet = ResourceLoader.lookupString(30);
						break;
					case KEY_NUM4:
						alphabet = ResourceLoader.lookupString(31);
						break;
					case KEY_NUM5:
						alphabet = ResourceLoader.lookupString(32);
						break;
					case KEY_NUM6:
						alphabet = ResourceLoader.lookupString(33);
						break;
					case KEY_NUM7:
						alphabet = ResourceLoader.lookupString(34);
						break;
					case KEY_NUM8:
						alphabet = ResourceLoader.lookupString(35);
						break;
					case KEY_NUM9:
						alphabet = ResourceLoader.lookupString(36);
						break;
					default:
						break;
					}

					if (alphabet != null) {
						// a repeated key press within a second cycles the last letter, otherwise a new letter is appended
						int repeatIndex = -1;
						// Example with an alphabet "abc": a name ending in 'a', pressed again
						// within a second, becomes one ending in 'b', and after 'c' it wraps back
						// to 'a'. If the last character is not in the alphabet, or a second has
						// passed, the first letter is appended.
						boolean allowAppend = nameKeyTimer < 1000;
						if (allowAppend && playerName.length() > 0
								&& (repeatIndex = alphabet.indexOf(playerName.charAt(playerName.length() - 1))) >= 0) {
							repeatIndex = (repeatIndex + 1) % alphabet.length();
							playerName = playerName.substring(0, playerName.length() - 1) + alphabet.charAt(repeatIndex);
						}

						// Appending stops at 8 characters, but cycling the last letter still works
						// at that length.
						if (repeatIndex == -1 && playerName.length() < 8) {
							playerName = playerName + alphabet.charAt(0);
						}

						nameKeyTimer = 0;
					}
					return;
				}

				// Key -7 deletes the last character and does nothing on an empty name.
				if (keyCode == -7) {
					if (playerName.length() > 0) {
						playerName = playerName.substring(0, playerName.length() - 1);
					}
					return;
				}

				// Confirming needs a non-empty name. '5' is a letter key here, so it cannot
				// confirm.
				if ((keyCode == -5 || keyCode == -6) && playerName.length() > 0) {
					// Writes into the slot that checkHighScore chose, then sorts and saves before
					// showing the table.
					highScoreNames[selectedScoreSlot] = playerName;
					highScores[selectedScoreSlot] = score;

					sortHighScores();
					saveOptions();
					pushState(ST_SHOW_HIGHSCORES);
				}
				break;
			case ST_SHOW_HIGHSCORES:
				if (action == UP) {
					menu.scrollPrevious();
				} else if (action == DOWN) {
					menu.scrollNext();
				}

				// Leaves by pushing the menu rather than popping, because the stack was reset when
				// name entry began.
				if (keyCode == -7) {
					pushState(ST_MENU);
					return;
				}
				break;
			case ST_HIGHSCORES:
				if (action == UP) {
					menu.scrollPrevious();
				} else if (action == DOWN) {
					menu.scrollNext();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_EXIT_QUESTION:
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					App.midlet.notifyDestroyed();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			// Any key answers: confirm keys turn sound on, -7 turns it off, and other keys keep
			// the stored value. The menu then opens with music enabled.
			case ST_SOUND_QUESTION:
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					options[OPT_SOUND] = 1;
				}

				if (keyCode == -7) {
					options[OPT_SOUND] = 0;
				}

				saveOptions();
				startMusicOnEnter = true;
				resetToState(ST_MENU);
				return;
			case ST_RESTART:
				// Outside a game startNewGame only clears the scores and the stored level.
				if (keyCode == -5 || keyCode == -6) {
					startNewGame();
					popState();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_MORE_GAMES:
				if (action == UP) {
					menu.selectPrevious();
				} else if (action == DOWN) {
					menu.selectNext();
				}

				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					openMoreGames(menu.selectedIndex);
					popState();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_PHOTOS:
				// Photo indexes wrap over 0..5, one for each level.
				if (action == LEFT) {
					photoIndex--;
					if (photoIndex < 0) {
						photoIndex = 5;
					}
					loadPhoto();
				} else if (action == RIGHT) {
					photoIndex++;
					if (photoIndex >= 6) {
						photoIndex = 0;
					}
					loadPhoto();
				}

				if (keyCode == -7) {
					popState();
					return;
				}
				break;
			case ST_OFFER:
				if (action == UP) {
					menu.scrollPrevious();
				} else if (action == DOWN) {
					menu.scrollNext();
				}

				if (keyCode == -7) {
					resetToState(ST_MENU);
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Any key release stops cursor repeat, whichever key it was.
	 */
	protected final void keyReleased(int keyCode) {
		if (gameActive == 1) {
			cursorDirection = CURSOR_COMMAND_NOSHIFT;
			cursorRepeatTimer = 0;
		}
	}

	protected final void keyRepeated(int keyCode) {
	}
	
	protected final void pointerDragged(int x, int y) {
	}

	protected final void pointerPressed(int x, int y) {
	}

	/**
	 * Only taps below y = 143 act. The right half (x > 64) is sent as key -7 and the left half as
	 * key -6, each as a press followed by a release.
	 */
	protected final void pointerReleased(int x, int y) {
		if (midletState == 1) {
			return;
		}

		if (y > 143) {
			if (x > 64) {
				keyPressed(-7);
				keyReleased(-7);
			} else {
				keyPressed(-6);
				keyReleased(-6);
			}

		}
	}
	
	/**
	 * While it is 1, input, tick and the show/hide handlers return early and paint draws only
	 * drawScreen. tick turns a value of 2 into 0 and returns to the menu.
	 */
	static int midletState = 0;

	/**
	 * Handles the timed screens first, then either game logic or the start-up splash sequence.
	 * Exceptions are printed, so the next tick still runs.
	 */
	final void tick(int delta) {
		if (midletState == 1) {
			return;
		}
		if (midletState == 2)
		{
			midletState = 0;
			resetToState(ST_MENU);
		}
		
		try {
			switch (screenState) {
			case ST_ENTER_NAME:
				nameKeyTimer += delta;
				break;
			case ST_WAIT_FOR_GAME:
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					if (gameActive == 0) {
						headMenuImage = null;
					}

					// The game starts by loading its images, clearing the board and queuing balls
					// the same way startNewGame does. loadOptions reloads the stored level, which
					// picks the photo.
					gameActive = 1;

					loadOptions();
					headGameImage = ResourceLoader.loadImage("head-game");
					ballsImage = ResourceLoader.loadImage("balls-1");
					smallBallsImage = ResourceLoader.loadImage("balls_sm-1");
					animBallsImage = ResourceLoader.loadImage("balls_anim-1");
					fallBallsImage = ResourceLoader.loadImage("balls_fall-1");
					selectionImage = ResourceLoader.loadImage("cell_act");
					lifeImages[0] = ResourceLoader.loadImage("life-3");
					lifeImages[1] = ResourceLoader.loadImage("life-2");
					lifeImages[2] = ResourceLoader.loadImage("life-1");
					cellImage = ResourceLoader.loadImage("cell");
					cellShadeImage = ResourceLoader.loadImage("cell_shade");
					photoImage = ResourceLoader.loadImage("photo-" + (getLevel() + 1));
					levelsImage = ResourceLoader.loadImage("levels");
					headMenuImage = ResourceLoader.loadImage("head-menu");
					paused = false;
					gameOver = false;
					hintShown = false;
					awaitingResume = false;
					stage = 0;
					score = 0;
					levelScore = 0;
					lives = 3;
					progressStep = 0;
					matchFound = false;
					clearPending = false;
					clearTimer = 0;

					for (int col = 0; col < 9; col++) {
						for (int row = 0; row < 9; row++) {
							board[row][col] = -1;
							cellMarks[row][col] = -1;
						}
					}

					for (int i = 0; i < ballColors.length; i++) {
						ballColors[i] = -1;
					}

					spawnBalls();
					placePendingBalls();
					spawnBalls();

					cursorX = 0;
					cursorY = 0;
					cursorVisible = true;
					selectedY = -1;
					selectedX = -1;
					blinkState = false;
					messageElapsed = 0;
					messageDuration = 0;

					// The pause menu is built ahead of time and screenState becomes ST_PAUSED, but
					// paused stays false so play begins. The soft keys are then set to the in-game
					// labels.
					pushState(ST_PAUSED);
					menu.leftSoftKey = ResourceLoader.lookupString(8);
					menu.rightSoftKey = null;
				}
				break;
			case ST_WAIT_FOR_MENU:
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					resetToState(ST_MENU);
				}
				break;
			case ST_WAIT_FOR_NAME:
				transitionTimer -= delta;
				if (transitionTimer <= 0) {
					resetToState(ST_ENTER_NAME);
				}
				break;
			default:
				break;
			}

			// In a game, each tick does the following in order: cursor repeat, the line-clear
			// timer, any message that holds the rest, the selection blink, and then the move
			// animation.
			if (gameActive == 1) {
				if (paused) {
					menu.tick(delta);
					return;
				}

				if (cursorDirection != CURSOR_COMMAND_NOSHIFT) {
					cursorRepeatTimer += delta;

					if (cursorRepeatTimer >= 200) {
						if (cursorDirection == CURSOR_COMMAND_LEFT) {
							// The cursor cannot move during an animation, because the finished
							// move lands on cursorX and cursorY.
							if (animCoords == null) {
								cursorX--;
								if (cursorX < 0) {
									cursorX = 8;
								}
							}
						} else if (cursorDirection == CURSOR_COMMAND_RIGHT) {
							if (animCoords == null) {
								cursorX++;
								if (cursorX >= 9) {
									cursorX = 0;
								}
							}
						} else if (cursorDirection == CURSOR_COMMAND_UP) {
							if (animCoords == null) {
								cursorY--;
								if (cursorY < 0) {
									cursorY = 8;
								}
							}
						} else if (cursorDirection == CURSOR_COMMAND_DOWN) {
							if (animCoords == null) {
								cursorY++;
								if (cursorY >= 9) {
									cursorY = 0;
								}
							}
						}

						cursorRepeatTimer = 0;
					}
				}

				// After more than 200 ms of fall frames, the marked cells are emptied and the
				// effect ends.
				if (clearPending) {
					clearTimer += delta;

					if (clearTimer > 200) {
						clearTimer = 0;
						clearPending = false;

						for (int row = 0; row < 9; row++) {
							for (int col = 0; col < 9; col++) {
								if (cellMarks[col][row] >= 100) {
									board[col][row] = -1;
								}
							}
						}
					}
				}

				// While a message shows, blinking and moves wait until it ends or is dismissed.
				if (messageElapsed < messageDuration) {
					messageElapsed += delta;
					return;
				}

				if (selectedX >= 0 && selectedY >= 0) {
					blinkTimer += delta;

					if (200 < blinkTimer) {
						blinkTimer = 0;
						blinkState = !blinkState;
					}
				}

				if (animCoords != null) {
					animTimer += delta;

					if (animTimer > 50) {
						animTimer = 0;
						// Each frame moves on two entries, one x/y pair. A one-step move has four
						// entries, so it shows frames 0 and 2 and lands when animStep reaches 4.
						animStep += 2;

						if (animStep >= animCoords.length) {
							pathCells = null;
							animCoords = null;
							board[cursorX][cursorY] = board[selectedX][selectedY];
							board[selectedX][selectedY] = -1;

							selectedY = -1;
							selectedX = -1;
							// A move that completes a line skips the spawn. Otherwise the queued
							// balls land, any lines they complete are removed, and a new set is
							// queued. The second removeLines result is not kept, so lines formed
							// by placed balls do not hold back the next spawn. If they emptied the
							// board, removeLines has queued a set already, and that set lands first.
							matchFound = removeLines();

							if (!matchFound) {
								placePendingBalls();
							}

							if (!matchFound) {
								removeLines();
							}

							if (!matchFound) {
								if (ballColors[0] != -1) {
									placePendingBalls();
								}
								spawnBalls();
							}
						}
					}
				}
			} else {
				// Start-up sequence: LOGO1 for 3 s, then LOGO2 with the second splash image for 3
				// s, then ST_SOUND_QUESTION.
				if (screenState == ST_LOGO1) {
					splashTimer -= delta;
					if (splashTimer <= 0) {
						splashImage = ResourceLoader.loadImage("splash");
						resetToState(ST_LOGO2);
					}
				} else if (screenState == ST_LOGO2) {
					splashTimer -= delta;
					if (splashTimer <= 0) {
						splashImage = null;
						pushState(ST_SOUND_QUESTION);
					}
				}

				menu.tick(delta);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps the cursor to the board. Selects the ball under it, or clears the selection on an
	 * empty cell, and restarts the blink from the unblinked state.
	 */
	private void selectCell() {
		if (cursorX < 0) {
			cursorX = 0;
		}
		if (cursorX >= 9) {
			cursorX = 8;
		}
		if (cursorY < 0) {
			cursorY = 0;
		}
		if (cursorY >= 9) {
			cursorY = 8;
		}

		if (board[cursorX][cursorY] != -1) {
			selectedX = cursorX;
			selectedY = cursorY;
		} else {
			selectedX = -1;
			selectedY = -1;
		}

		blinkTimer = 0;
		blinkState = false;
	}

	/**
	 * Breadth-first wave search. Returns null, with animCoords left null so that nothing moves,
	 * when start equals finish or the finish cannot be reached. Otherwise returns pathCells and
	 * fills animCoords, with animStep at 0.
	 */
	private int[] findPath(int startX, int startY, int finishX, int finishY) {
		pathCells = null;
		animStep = -1;
		animTimer = 0;
		animCoords = null;

		if (startX == finishX && startY == finishY) {
			return pathCells;
		}

		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (board[col][row] == -1) {
					cellMarks[col][row] = -2;
				} else {
					cellMarks[col][row] = -3;
				}
			}
		}

		// The start holds the moving ball but is marked 0 so the wave grows from it. The finish is
		// marked -1 so a neighbour can detect it.
		cellMarks[startX][startY] = 0;
		cellMarks[finishX][finishY] = -1;

		boolean found = false;
		int distance = 0;

		// Each pass d marks the empty neighbours of cells at distance d with d + 1. It stops when
		// a cell at d touches the finish, when a pass marks nothing new, or after 90 passes, which
		// is more than any path across 81 cells needs.
		for (distance = 0; distance < 90; distance++) {
			boolean progressed = false;

			for (int row = 0; row < 9 && !found; row++) {
				for (int col = 0; col < 9; col++) {
					if (cellMarks[col][row] == distance) {
						int invalid = -3;
						int left = invalid;
						int right = invalid;
						int up = invalid;
						int down = invalid;

						if (col > 0 && cellMarks[col - 1][row] >= invalid) {
							left = cellMarks[col - 1][row];
						}

						if (col < 8 && cellMarks[col + 1][row] >= invalid) {
							right = cellMarks[col + 1][row];
						}

						if (row > 0 && cellMarks[col][row - 1] >= invalid) {
							up = cellMarks[col][row - 1];
						}

						if (row < 8 && cellMarks[col][row + 1] >= invalid) {
							down = cellMarks[col][row + 1];
						}

						// Finding the finish next to a cell at distance d means the path has d + 2
						// cells. Two adjacent cells give d = 0 and a two-cell path.
						if (left == -1 || right == -1 || up == -1 || down == -1) {
							found = true;
							break;
						}

						if (left == -2) {
							cellMarks[col - 1][row] = (byte) (distance + 1);
							progressed = true;
						}

						if (right == -2) {
							cellMarks[col + 1][row] = (byte) (distance + 1);
							progressed = true;
						}

						if (up == -2) {
							cellMarks[col][row - 1] = (byte) (distance + 1);
							progressed = true;
						}

						if (down == -2) {
							cellMarks[col][row + 1] = (byte) (distance + 1);
							progressed = true;
						}
					}
				}
			}

			if (!progressed) {
				break;
			}
		}

		if (!found) {
			return pathCells;
		}

		// Walks back from the finish. At each step i it moves to a neighbour marked i, testing
		// left, right, up and down in that order. Cells are stored as row * 9 + column; for
		// example, column 3, row 2 becomes 21.
		int currentX = finishX;
		int currentY = finishY;
		pathCells = new int[distance + 2];
		pathCells[distance + 1] = currentY * 9 + currentX;

		for (int i = distance; i > 0; i--) {
			int invalid = -3;
			int left = invalid;
			int right = invalid;
			int up = invalid;
			int down = invalid;

			// Requiring a mark above 0 skips the start, which is marked 0, and cells the wave
			// never reached, which stay negative.
			if (currentX > 0 && cellMarks[currentX - 1][currentY] > 0) {
				left = cellMarks[currentX - 1][currentY];
			}

			if (currentX < 8 && cellMarks[currentX + 1][currentY] > 0) {
				right = cellMarks[currentX + 1][currentY];
			}

			if (currentY > 0 && cellMarks[currentX][currentY - 1] > 0) {
				up = cellMarks[currentX][currentY - 1];
			}

			if (currentY < 8 && cellMarks[currentX][currentY + 1] > 0) {
				down = cellMarks[currentX][currentY + 1];
			}

			if (left == i) {
				currentX--;
			} else if (right == i) {
				currentX++;
			} else if (up == i) {
				currentY--;
			} else if (down == i) {
				currentY++;
			}

			pathCells[i] = currentY * 9 + currentX;
		}

		pathCells[0] = startY * 9 + startX;
		animStep = 0;
		animCoords = new int[(distance + 1) * 4];

		for (int i = 0; i <= distance; i++) {
			int fromCell = pathCells[i];
			int toCell = pathCells[i + 1];
			int fromRow = fromCell / 9;
			int toRow = toCell / 9;
			int fromCol = fromCell - fromRow * 9;
			int toCol = toCell - toRow * 9;
			animCoords[i * 4] = fromCol * 11;
			animCoords[i * 4 + 1] = fromRow * 11;
			// The midpoint of the two cells in pixels. From column 0 to column 1 this gives (0 +
			// 550) / 100 = 5.
			animCoords[i * 4 + 2] = (fromCol * 11 * 50 + toCol * 11 * 50) / 100;
			animCoords[i * 4 + 3] = (fromRow * 11 * 50 + toRow * 11 * 50) / 100;
		}

		return pathCells;
	}

	/**
	 * Marks every run of at least lineLength same-coloured balls in rows, columns and both
	 * diagonals, then clears them. It then handles an empty board, a board too full for the next
	 * set, and level progress. Returns true if any ball was removed.
	 */
	private boolean removeLines() {
		boolean removedAny = false;
		int level = getLevel();

		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (board[col][row] == -1) {
					cellMarks[col][row] = -2;
				} else {
					cellMarks[col][row] = -3;
				}
			}
		}

		for (int row = 0; row < 9; row++) {
			int col = 0;

			// When a run is found, it is extended as far as the colour continues and the scan
			// skips past it. Example with length 5 and one colour on columns 2..7: the check at
			// column 2 passes, length grows to 6 (marking columns 3..7), and col becomes 8 and
			// then 9.
			while (col < 9 - lineLength[level] + 1) {
				boolean run = true;

				for (int offset = 1; offset < lineLength[level]; offset++) {
					if (board[col + offset][row] == -1 || board[col][row] != board[col + offset][row]) {
						run = false;
						break;
					}
				}

				if (run) {
					int length;
					for (length = 1; col + length < 9 && board[col][row] == board[col + length][row]; length++) {
						cellMarks[col + length][row] = (byte) (100 + board[col + length][row]);
					}

					cellMarks[col][row] = (byte) (100 + board[col][row]);
					col += length;
				}

				col++;
			}
		}

		for (int col = 0; col < 9; col++) {
			int row = 0;

			while (row < 9 - lineLength[level] + 1) {
				boolean run = true;

				for (int offset = 1; offset < lineLength[level]; offset++) {
					if (board[col][row + offset] == -1 || board[col][row] != board[col][row + offset]) {
						run = false;
						break;
					}
				}

				if (run) {
					int length;
					for (length = 1; row + length < 9 && board[col][row] == board[col][row + length]; length++) {
						cellMarks[col][row + length] = (byte) (100 + board[col][row + length]);
					}

					cellMarks[col][row] = (byte) (100 + board[col][row]);
					row += length;
				}

				row++;
			}
		}

		// Diagonal starts are not skipped, so overlapping runs mark the same cells again with the
		// same value.
		int maxStart = 9 - lineLength[level];

		for (int col = 0; col <= maxStart; col++) {
			for (int row = 0; row <= maxStart; row++) {
				boolean run = true;

				for (int offset = 1; offset < lineLength[level]; offset++) {
					if (board[col + offset][row + offset] == -1 || board[col][row] != board[col + offset][row + offset]) {
						run = false;
						break;
					}
				}

				if (run) {
					int length;
					for (length = 1; col + length < 9 && row + length < 9 && board[col][row] == board[col + length][row + length]; length++) {
						cellMarks[col + length][row + length] = (byte) (100 + board[col + length][row + length]);
					}

					cellMarks[col][row] = (byte) (100 + board[col][row]);
				}
			}
		}

		// Anti-diagonals start at column lineLength - 1 or higher and run down and to the left.
		for (int col = lineLength[level] - 1; col < 9; col++) {
			for (int row = 0; row <= 9 - lineLength[level]; row++) {
				boolean run = true;

				for (int offset = 1; offset < lineLength[level]; offset++) {
					if (board[col - offset][row + offset] == -1 || board[col][row] != board[col - offset][row + offset]) {
						run = false;
						break;
					}
				}

				if (run) {
					int length;
					for (length = 1; col - length >= 0 && row + length < 9 && board[col][row] == board[col - length][row + length]; length++) {
						cellMarks[col - length][row + length] = (byte) (100 + board[col - length][row + length]);
					}

					cellMarks[col][row] = (byte) (100 + board[col][row]);
				}
			}
		}

		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				// Each marked cell is worth 100 points once, so a line of five gives 500. Two
				// crossing lines of five share their shared cell and give 900.
				if (cellMarks[col][row] >= 100) {
					score += 100;
					levelScore += 100;
					clearTimer = 0;

					if (fallBallsImage != null) {
						// The fall effect runs only when its image is loaded, which happens when a
						// game starts.
						clearPending = true;
					}

					board[col][row] = -1;

					// If the cleared cell is where queued ball 0 sits, that queued ball is
					// dropped.
					if (0 < ballsPerTurnTable[level] && ballColumns[0] == col && ballRows[0] == row) {
						ballColors[0] = -1;
					}

					removedAny = true;
				}
			}
		}

		int emptyCells = 0;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (board[col][row] == -1) {
					emptyCells++;
				}
			}
		}

		// An emptied board gets the queued set placed at once and a new set queued.
		if (emptyCells == 81) {
			placePendingBalls();
			spawnBalls();
		}

		// When fewer cells are free than balls per turn, a life is lost. At 0 lives the game-over
		// message shows. Otherwise the board is cleared and a fresh set is placed, which leaves
		// the queue empty.
		if (emptyCells < ballsPerTurn) {
			lives--;

			if (lives <= 0) {
				gameOver = true;
				showMessage(ResourceLoader.lookupString(24), 600000);
				menu.leftSoftKey = null;
				menu.rightSoftKey = ResourceLoader.lookupString(14);
				lives = 0;
			} else {
				for (int col = 0; col < 9; col++) {
					for (int row = 0; row < 9; row++) {
						board[col][row] = -1;
						cellMarks[col][row] = -1;
					}
				}

				for (int i = 0; i < ballColors.length; i++) {
					ballColors[i] = -1;
				}

				spawnBalls();
				placePendingBalls();
			}
		}

		// Example at level 0: a levelScore of 1200 gives 1200 / 300 = 4 shaded rows. At 2700 the
		// full 9 rows are reached, and if stage is 0 with levels left, the level-complete message
		// opens.
		progressStep = (byte) (levelScore / scoreThresholds[level]);
		if (progressStep >= PROGRESS_STEP) {
			progressStep = PROGRESS_STEP;

			if (stage == 0 && options[OPT_LEVEL] < MAX_LEVELS) {
				stage++;
				showMessage(ResourceLoader.lookupString(38), 600000);
				menu.leftSoftKey = null;
				menu.rightSoftKey = ResourceLoader.lookupString(14);
			}
		}

		return removedAny;
	}

	/**
	 * Does nothing if fewer cells are free than balls per turn. Each slot takes a random empty
	 * cell that no other slot has chosen, and a colour from 0 to 4. A slot is filled only while
	 * its colour is -1, so callers clear ballColors first, as placePendingBalls does.
	 */
	private void spawnBalls() {
		int level = getLevel();
		if (level >= ballsPerTurnTable.length) {
			level = ballsPerTurnTable.length - 1;
		}

		ballsPerTurn = ballsPerTurnTable[level];

		int emptyCells = 0;
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				if (board[col][row] == -1) {
					emptyCells++;
				}
			}
		}

		if (emptyCells < ballsPerTurn) {
			return;
		}

		for (int i = 0; i < ballsPerTurn; i++) {
			ballColumns[i] = -1;
			ballRows[i] = -1;
		}

		for (int i = 0; i < ballsPerTurn; i++) {
			while (true) {
				int col = randomInt(9);
				int row = randomInt(9);
				boolean occupied = false;

				for (int j = 0; j < ballsPerTurn; j++) {
					if (ballColumns[j] == col && ballRows[j] == row) {
						occupied = true;
						break;
					}
				}

				if (!occupied && board[col][row] == -1 && ballColors[i] == -1) {
					ballColumns[i] = col;
					ballRows[i] = row;
					ballColors[i] = randomInt(5);
					break;
				}
			}
		}
	}

	/**
	 * Puts each queued ball on its cell unless the cell is already taken; a slot with colour -1
	 * writes -1, which leaves the cell empty. All colours are then reset so the queue is empty for
	 * the next spawnBalls.
	 */
	private void placePendingBalls() {
		for (int i = 0; i < ballsPerTurn; i++) {
			int col = ballColumns[i];
			int row = ballRows[i];
			if (board[col][row] == -1) {
				board[col][row] = (byte) ballColors[i];
			}
		}

		for (int i = 0; i < ballColors.length; i++) {
			ballColors[i] = -1;
		}
	}

	/**
	 * Wraps the text to 106 px and restarts the timer. The 600000 ms messages used by the game
	 * stay up until a key dismisses them or ten minutes pass.
	 */
	private void showMessage(String text, int duration) {
		messageLines = TextWrapper.wrap(text, 106, largeFont);
		messageDuration = duration;
		messageElapsed = 0;
	}

	/**
	 * A showing pause overlay takes precedence over every other view. In play the layers are drawn
	 * in this order: background, header, photo, cells, balls and cursor, queued balls, falling
	 * balls, grid edge, the moving ball, lives, level, soft keys, score and message.
	 */
	public final void paint(Graphics g) {
		if (pauseOverlay) {
			g.setClip(0, 0, 128, 160);
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 160);
			largeFont.draw(g, ResourceLoader.lookupString(56), 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		try {
			if (midletState == 1) {
				drawScreen(g);
				return;
			}

			if (gameActive != 1) {
				drawScreen(g);
				return;
			}
			
			if (paused) {
				g.setColor(0xd0009a);
				g.fillRect(0, 0, 128, 160);
				int headHeight = headMenuImage.getHeight();
				drawPanel(g, 4, headHeight + 1, 120, 160 - headHeight - 20, 2);
				menu.drawMenuFrame(g, 11, headHeight + 24, 106, 160 - headHeight - 50, Graphics.HCENTER | Graphics.VCENTER, 117, headHeight + 24);
				return;
			}

			g.setColor(0xd0009a);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(headGameImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.drawImage(photoImage, 14, 40, Graphics.TOP | Graphics.LEFT);

			// In stage 2 the cells are not drawn, so the whole photo shows.
			if (stage != 2) {
				for (int row = 0; row < 9; row++) {
					for (int col = 0; col < 9; col++) {
						// Rows with an index below progressStep use the shaded cell. With
						// progressStep 4, rows 0..3 are shaded.
						if (progressStep > row) {
							g.drawImage(cellShadeImage, 19 + col * 11, 45 + row * 11, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							g.drawImage(cellImage, 19 + col * 11, 45 + row * 11, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}

			if (stage != 1 && stage != 2) {
				for (int row = 0; row < 9; row++) {
					for (int col = 0; col < 9; col++) {
						int ballColor = board[col][row];

						// The selected ball is hidden while it animates and is drawn at animCoords
						// further down instead.
						if (selectedX == col && selectedY == row) {
							if (ballColor > -1 && animCoords == null) {
								drawBall(g, ballColor, 19 + col * 11, 45 + row * 11, false, true);
							}
						} else if (ballColor > -1) {
							drawBall(g, ballColor, 19 + col * 11, 45 + row * 11, false, false);
						}

						if (cursorVisible && cursorX == col && cursorY == row) {
							g.drawImage(selectionImage, 19 + cursorX * 11, 45 + cursorY * 11, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}

			if (ballStyle[getLevel()] != 2 && stage != 1 && stage != 2) {
				for (int i = 0; i < ballsPerTurn; i++) {
					if (ballStyle[getLevel()] == 0) {
						drawBall(g, ballColors[i], 19 + ballColumns[i] * 11, 45 + ballRows[i] * 11, true, false);
					} else {
						drawBall(g, 5, 19 + ballColumns[i] * 11, 45 + ballRows[i] * 11, true, false);
					}
				}
			}

			if (clearPending) {
				// The phase cycles 0..3, changing every 50 ms. The fall strip holds 20 frames,
				// four per colour, so colour 2 in phase 1 uses frame 9.
				int phase = clearTimer / 50 % 4;

				for (int row = 0; row < 9; row++) {
					for (int col = 0; col < 9; col++) {
						if (cellMarks[col][row] >= 100) {
							int color = cellMarks[col][row] - 100;
							drawFrame(g, fallBallsImage, 20, (color << 2) + phase, 19 + col * 11, 45 + row * 11);
						}
					}
				}
			}

			g.setColor(0xa6a6a6);
			g.fillRect(113, 40, 1, 100);
			g.fillRect(14, 139, 100, 1);

			if (animCoords != null) {
				drawBall(g, board[selectedX][selectedY], 19 + animCoords[animStep], 45 + animCoords[animStep + 1], false, true);
			}

			// lives 3 maps to lifeImages[0] (life-3) and lives 1 to life-1. At 0 lives the index 3
			// is clamped to 2.
			int lifeIndex = 3 - lives;
			if (lifeIndex < 0) {
				lifeIndex = 0;
			}
			if (lifeIndex >= 3) {
				lifeIndex = 2;
			}

			g.drawImage(lifeImages[lifeIndex], 127, 2, Graphics.RIGHT | Graphics.TOP);
			// Shows frame getLevel() of the eight-frame levels strip.
			drawFrame(g, levelsImage, 8, getLevel(), 13, 15);
			menu.drawMenu(g);
			largeFont.draw(g, score + "", 64, 154, Graphics.HCENTER | Graphics.VCENTER);

			if (stage != 2 && messageElapsed < messageDuration) {
				drawMessage(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws every non-game screen: a white splash on the logo screens, the menu below the header
	 * on ST_MENU, and otherwise a bordered panel, which ST_PHOTOS leaves out, around the menu
	 * content.
	 */
	private void drawScreen(Graphics g) {
		int headHeight;
		if (screenState == ST_LOGO1) {
			g.setColor(0xffffff);
			g.setClip(0, 0, 128, 160);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(splashImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		if (screenState == ST_LOGO2) {
			g.setColor(0xffffff);
			g.setClip(0, 0, 128, 160);
			g.fillRect(0, 0, 128, 160);
			g.drawImage(splashImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		g.setColor(0xd0009a);
		g.fillRect(0, 0, 128, 160);

		if (screenState == ST_MENU) {
			headHeight = headMenuImage.getHeight();
			menu.drawMenuFrame(g, 11, headHeight + 6, 106, 120, Graphics.HCENTER | Graphics.VCENTER, 117, headHeight + 8);
			return;
		}

		headHeight = headMenuImage.getHeight();

		if (screenState != ST_PHOTOS) {
			drawPanel(g, 4, headHeight + 1, 120, 160 - headHeight - 20, 2);
		}

		menu.drawMenuFrame(g, 11, headHeight + 24, 106, 160 - headHeight - 50, Graphics.HCENTER | Graphics.VCENTER, 117, headHeight + 24);
	}

	/**
	 * Clips to one frame and shifts the strip left by colour times the frame width so that only
	 * that frame shows. The caller's clip is then restored. The large strip holds 5 frames and the
	 * small one 6. Example: a 50 px strip gives 10 px frames, and colour 3 is drawn at x minus 5
	 * minus 30.
	 */
	private void drawBall(Graphics g, int color, int targetX, int targetY, boolean small, boolean selected) {
		if (color == -1) {
			return;
		}

		int sourceHeight = small ? smallBallsImage.getHeight() : ballsImage.getHeight();
		int sourceWidth = small ? smallBallsImage.getWidth() / 6 : ballsImage.getWidth() / 5;
		if (selected && blinkState) {
			sourceHeight = animBallsImage.getHeight();
			sourceWidth = animBallsImage.getWidth() / 5;
		}

		int originY = sourceHeight / 2;
		int originX = sourceWidth / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(targetX - originX, targetY - originY, sourceWidth, sourceHeight);

		if (small) {
			g.drawImage(smallBallsImage, targetX - originX - color * sourceWidth, targetY - originY, Graphics.TOP | Graphics.LEFT);
		} else if (selected) {
			if (blinkState) {
				g.drawImage(animBallsImage, targetX - originX - color * sourceWidth, targetY - originY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(ballsImage, targetX - originX - color * sourceWidth, targetY - originY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawImage(ballsImage, targetX - originX - color * sourceWidth, targetY - originY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// draws one frame of a horizontal strip of equally wide frames, centred on the target point
	private static void drawFrame(Graphics g, Image image, int frameCount, int frame, int targetX, int targetY) {
		// Example: a 160 px strip with 20 frames gives 8 px frames, so frame 9 is drawn 72 px left
		// of the clip's left edge.
		int height = image.getHeight();
		int frameWidth = image.getWidth() / frameCount;
		int originY = height / 2;
		int originX = frameWidth / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(targetX - originX, targetY - originY, frameWidth, height);
		g.drawImage(image, targetX - originX - frame * frameWidth, targetY - originY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Allows 13 px per line, centres the block between the header and the bottom 17 px, and
	 * surrounds it with an 8 px panel margin.
	 */
	private void drawMessage(Graphics g) {
		int totalHeight = 13 * messageLines.length;
		int top = (160 - headGameImage.getHeight() - 17 - totalHeight) / 2 + headGameImage.getHeight();
		int contentHeight = largeFont.getLineHeight() * messageLines.length;

		drawPanel(g, 11, top - 8, 106, totalHeight + 16, 0);
		g.setColor(0);

		for (int i = 0; i < messageLines.length; i++) {
			largeFont.draw(g, messageLines[i], 64, 13 * i + top + (totalHeight - contentHeight) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * These load when the class is initialised, so ResourceLoader must be ready before the first
	 * use of LinesCanvas.
	 */
	private static Image popupImage = ResourceLoader.loadImage("popup-1");
	private static Image borderImage = ResourceLoader.loadImage("border-1");
	private static Image cursorImage = ResourceLoader.loadImage("cursor-1");

	/**
	 * Builds a framed box from one strip of square pieces: frames 0..3 are the corners and 4..7
	 * the left, top, right and bottom edges. Variant 0 uses the popup strip with a 7 px step, 1
	 * the cursor strip with 4 px, and 2 the border strip with 6 px. Every piece is drawn under a
	 * clip intersected with the caller's clip, which is restored at the end.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height, int variant) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int fillColor = 0xd0009a;
		Image panelImage = popupImage;
		int cornerStep = 7;
		if (variant == 1) {
			panelImage = cursorImage;
			cornerStep = 4;
			fillColor = 0x0092c0;
		} else if (variant == 2) {
			panelImage = borderImage;
			cornerStep = 6;
			fillColor = 0x0092c0;
		}

		int topBand = height / 2;
		int bottomBand = height - topBand;

		g.setColor(fillColor);
		g.fillRect(x + cornerStep, y + cornerStep, width - (cornerStep << 1), height - (cornerStep << 1));

		// The top edge and top corners are clipped to the upper half and the bottom ones to the
		// lower half, so on a short panel the pieces do not overlap.
		g.setClip(0, y, x + width - cornerStep, topBand);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);

		for (int px = x + cornerStep; px < x + width - cornerStep; px += cornerStep) {
			drawAnchoredImage(g, panelImage, 5, px, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, y + topBand, x + width - cornerStep, bottomBand);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);

		for (int px = x + cornerStep; px < x + width - cornerStep; px += cornerStep) {
			drawAnchoredImage(g, panelImage, 7, px, y + height, Graphics.BOTTOM | Graphics.LEFT);
		}

		g.setClip(0, 0, 128, y + height - cornerStep);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);

		for (int py = y + cornerStep; py < y + height - cornerStep; py += cornerStep) {
			drawAnchoredImage(g, panelImage, 4, x, py, Graphics.TOP | Graphics.LEFT);
			drawAnchoredImage(g, panelImage, 6, x + width, py, Graphics.TOP | Graphics.RIGHT);
		}

		g.setClip(x, y, width, topBand);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		drawAnchoredImage(g, panelImage, 0, x, y, Graphics.TOP | Graphics.LEFT);
		drawAnchoredImage(g, panelImage, 1, x + width, y, Graphics.TOP | Graphics.RIGHT);

		g.setClip(x, y + topBand, width, bottomBand);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		drawAnchoredImage(g, panelImage, 2, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		drawAnchoredImage(g, panelImage, 3, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Pieces are square, so the frame width equals the strip height. The anchor shifts the target
	 * by a half or a whole piece, and clipRect narrows the caller's clip to that piece before the
	 * strip is offset to the frame.
	 */
	private static void drawAnchoredImage(Graphics g, Image image, int frame, int targetX, int targetY, int anchor) {
		int height = image.getHeight();
		int width = height;
		int originY = height / 2;
		int originX = width / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int drawX = targetX;
		int drawY = targetY;

		if ((anchor & Graphics.HCENTER) != 0) {
			drawX -= originX;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			drawX -= width;
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			drawY -= originY;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			drawY -= height;
		}

		g.clipRect(drawX, drawY, width, height);
		g.drawImage(image, drawX - frame * width, drawY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
