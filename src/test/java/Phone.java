import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless, once per test JVM, and presses its keys. */
final class Phone {
	/**
	 * Negative codes for the direction, fire and soft keys. Digits, '*' and '#' are passed as
	 * their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The menu that was up when the main menu's state was first reached. */
	static int firstMenu = -1;

	/**
	 * Headless runs the MIDlet only once per JVM. Later start() calls only go back to the main
	 * menu.
	 */
	private static boolean started;

	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet with a memory record store and answers the sound question with No. */
	static void start() {
		start("memory");
	}

	static synchronized void start(String recordStore) {
		if (!started) {
			started = true;
			// Daemon, so the emulator thread does not keep the JVM from ending.
			Thread phone = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", recordStore, "GameEngine" }));
			phone.setDaemon(true);
			phone.start();
			waitFor(() -> GameCanvas.state == 8 && GameEngine.menuActive && GameCanvas.overlay == null);
			firstMenu = GameEngine.currentMenu;
			// DOWN then FIRE answers the sound question with No.
			press(DOWN);
			press(FIRE);
		}
		home();
	}

	/** Back to the main menu, from wherever a test left the game. */
	static void home() {
		// Each step undoes one place a test may leave the game: paused, help or about (states 2
		// and 3), and states from 9 up, where '0' then '*' leaves for the main menu.
		if (GameCanvas.paused)
			press('0');
		if (GameCanvas.state == 2 || GameCanvas.state == 3)
			press(RIGHT_SOFT);
		if (GameCanvas.state >= 9) {
			press('0');
			press('*');
		}
		waitFor(() -> GameCanvas.state == 8 && GameCanvas.overlay == null && GameEngine.menuActive);
		while (GameEngine.currentMenu != 0)
			press(RIGHT_SOFT);
	}

	/** Presses and releases a key, then lets the game run three frames so that it acts on it. */
	static void press(int key) {
		GameEngine.canvas.keyPressed(key);
		// The key is held for 100 ms so that a frame sees it down.
		sleep(100);
		GameEngine.canvas.keyReleased(key);
		// Waits for three new frames. It stops early once the game stops running, so a press that
		// exits does not hang.
		for (int frame = 0; frame < 3 && GameCanvas.running; frame++) {
			long last = GameCanvas.lastFrameTime;
			waitFor(() -> GameCanvas.lastFrameTime != last || !GameCanvas.running, 5000);
		}
	}

	/** Highlights entry n (1 = the first) of the current menu with up/down, then presses fire. */
	static void choose(int entry) {
		while (GameEngine.menuSelection != entry)
			press(GameEngine.menuSelection < entry ? DOWN : UP);
		press(FIRE);
	}

	/** Moves the board cursor with the keys of the current cursor setting. */
	static void moveTo(int row, int col) {
		// Without the four-way setting, '9' and '1' move along columns and '7' and '3' along rows.
		boolean fourWay = GameEngine.hasSetting(4);
		while (GameEngine.cursorX != col)
			press(GameEngine.cursorX < col ? (fourWay ? RIGHT : '9') : (fourWay ? LEFT : '1'));
		while (GameEngine.cursorY != row)
			press(GameEngine.cursorY < row ? (fourWay ? DOWN : '7') : (fourWay ? UP : '3'));
	}

	/** Picks a piece in the editor's piece list and turns it. */
	static void pick(int group, int piece, int rotation) {
		press(LEFT_SOFT);
		while (GameEngine.pieceGroup != group)
			press(GameEngine.pieceGroup < group ? DOWN : UP);
		while (GameEngine.pieceIndex != piece)
			press(GameEngine.pieceIndex < piece ? RIGHT : LEFT);
		press(FIRE);
		while (GameEngine.pieceRotation != rotation)
			press('#');
	}

	/** Lays a piece in the editor. */
	static void lay(int row, int col, int group, int piece, int rotation) {
		pick(group, piece, rotation);
		moveTo(row, col);
		press(FIRE);
	}

	static void waitFor(Condition condition) {
		waitFor(condition, 30000);
	}

	static void waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in state " + GameCanvas.state + ", menu " + GameEngine.currentMenu);
			sleep(25);
		}
	}

	/** Waits for a load to end in the given state. */
	static void loaded(int state) {
		waitFor(() -> GameCanvas.state == state && GameCanvas.overlay == null);
	}

	static Tile tile(int row, int col) {
		return GameEngine.tiles[row][col];
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
