/*
 * Holds, in static fields, everything the canvas reads: texts, the tables and menus parsed from
 * number resources, the settings byte kept in a record store, one sound player, and a board of
 * tiles with trains and elements. startApp builds the canvas and its thread and sets state 5. Menu
 * entries go through performAction, which either switches the canvas state or hands a load mode
 * and a target state to a MoveThread set as the canvas overlay. The load builds the board with
 * loadStage, loadSavedStage or loadCustomStage. Each tick, updateGame or updateViewMode steps the
 * trains. testLayout checks the editor's board, keeps it as the unsaved layout and opens it in
 * view mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: start, texts, tables, menus, settings, sound, the board and its trains, the editor
 * and the saved layouts. Everything the canvas reads is static.
 */
public final class GameEngine extends MIDlet {
	/**
	 * Set on the first startApp only, so a later startApp after a pause just shows the existing
	 * canvas again.
	 */
	public static GameEngine midlet;

	public static GameCanvas canvas;

	public static Random random = new Random();

	// Texts, by id, of the current language
	private static Hashtable texts;

	// Tables (loadGraphics)
	public static int[] spriteTable;

	/**
	 * Its length is the first number after the sprite records in tables.txt.
	 */
	public static int[] flagTable;

	/**
	 * Indexed by tile state; each row holds pairs per position: the even slot is the element
	 * variant getVariant returns, the odd slot the side exitSide uses.
	 */
	public static short[][] variantTable;

	/**
	 * By group, piece and rotation, a packed cell code; pieces is the same array.
	 */
	public static int[][][] cellData;

	public static int[][][] pieces;

	/**
	 * Text ids of the piece names, by group and piece, for drawPieceInfo.
	 */
	private static int[][] pieceNames;

	// Layout metrics; the text box margin (703) is the one the canvas reads.
	public static final int[] metrics = new int[704];

	static {
		// setMessage takes this margin off both sides of the message width.
		metrics[703] = 8;
	}

	// Image packs
	public static int menuPack = 0;

	public static int gamePack = 1;

	/**
	 * Null when the pack image failed to load; drawFrame and drawMenu then draw no images.
	 */
	private static Image packImage;

	// Menus
	public static short[][] menus;

	/**
	 * Integer ids of the menus under the current one; openMenu pushes only while a menu is active,
	 * so the first menu opened leaves it empty.
	 */
	public static Vector menuStack = new Vector();

	public static boolean menuActive = false;

	public static int currentMenu = 0;

	/**
	 * An entry index from 1, entry 0 being the menu's header; -1 when the menu has no entry of
	 * type 101 or 102.
	 */
	public static int menuSelection = -1;

	/**
	 * Entry offset (from entry 1) of the first row drawMenu shows.
	 */
	private static int menuTop = 0;

	/**
	 * Both soft actions come from the header's second and fourth numbers; drawMenu shows confirm
	 * labels when the left one is 0 or more.
	 */
	public static int leftSoftAction = -1;

	public static int rightSoftAction = -1;

	public static boolean needsRedraw = true;

	// Settings: bit 0 sound, 1 pause (not stop) music on pause, 4 four-way cursor
	private static int settings = 0;

	/**
	 * Set whenever settings change; runPendingTask then writes the settings byte.
	 */
	public static boolean taskPending = false;

	/**
	 * At most one player at a time: playSound closes the previous one first.
	 */
	private static Player player;

	public static int pendingKeyCode = -5;

	/**
	 * Set by every load start and by prepareLoad.
	 */
	public static boolean inputBlocked = false;

	// The board
	public static Tile[][] tiles;

	/**
	 * The grid and board sizes are always set together in this class.
	 */
	public static int gridWidth;

	public static int gridHeight;

	public static int boardWidth;

	public static int boardHeight;

	/**
	 * The cursor is a column (cursorX) and row (cursorY); tiles are indexed [row][col].
	 */
	public static int cursorX;

	public static int cursorY;

	/**
	 * Pixel scroll of the view, taken off every sprite's screen position.
	 */
	public static int viewX;

	public static int viewY;

	public boolean diagonalToggle = false;

	public static Sprite[] sprites;

	/**
	 * Cleared by settle on each train move, so the next drawBackground re-sorts the sprites.
	 */
	public static boolean sorted = false;

	/**
	 * True while the back buffer matches the board and view; centerView and a re-sort clear it.
	 */
	public static boolean previewValid = false;

	public static boolean showGrid = false;

	public static Image backBuffer;

	public static Graphics backBufferGraphics;

	// A stage
	public static int stageCount;

	/**
	 * One single-sprite array per train, in the row order makeUnits found them; the index is the
	 * unit number that goals and departures name.
	 */
	public static WorldSprite[][] units;

	public static int unitIndex = 0;

	/**
	 * Each link is row, column, an active flag, then the row and column it guards; see canInteract
	 * and activateLink.
	 */
	public static short[][] links;

	/**
	 * Goal records: row, column, unit.
	 */
	public static int[][] triggers;

	/**
	 * Departure records: the tick and the unit that leaves on it.
	 */
	public static int[][] events;

	/**
	 * scores[0][0] counts the trains that reached their goal.
	 */
	public static int[][] scores = new int[4][1];

	/**
	 * Reused by every getLink call.
	 */
	private static byte[] linkResult = new byte[1];

	// Cleared by the canvas before a load; nothing else uses them.
	public static short[][] paths;

	public static byte[][] layers;

	public static Image mapImage;

	public static Vector effects = new Vector();

	// The editor
	public static int pieceGroup = 0;

	public static int pieceIndex = 0;

	public static int pieceRotation = 0;

	public static boolean noPieceSelected = false;

	public static boolean solutionChecked = false;

	/**
	 * -1 for no error; otherwise the code showError was given, which also turns the cursor to the
	 * error colour.
	 */
	public static int errorCode = -1;

	public static String errorDetail = null;

	/**
	 * Index of the first piece shown in the piece strip.
	 */
	private static int listStart = 0;

	// Layouts: -1 is the unsaved one, kept from the editor's last test
	public static int selectedSave = -1;

	/**
	 * The layout testLayout saved last, read back as slot -1.
	 */
	private static byte[] unsavedLayout;

	// Numbers of a stage's records, by kind: size, piece, element, goal, departure, link
	private static final int[] RECORD_LENGTH = { 2, 5, 6, 3, 2, 4 };

	// A train's step along each side: 0 row+1, 1 col-1, 2 row-1, 3 col+1
	private static final int[] STEP_X = { 0, -2, 0, 2 };

	private static final int[] STEP_Y = { 1, 0, -1, 0 };

	private static final int EDITOR_SIZE = 8;

	/**
	 * Sprite type of the element loadSavedStage adds on each junction.
	 */
	private static final int JUNCTION_SPRITE = 84;

	public void startApp() {
		// A restart after pauseApp: the statics are still set, so only the canvas is shown again.
		if (midlet != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		midlet = this;
		// The palette the drawing code reads by index, e.g. 4 and 5 for the cursor without and
		// with an error.
		GameCanvas.colors = new int[] { 0xFFFFFF, 0x1C2A38, 0x4A6076, 0x000000, 0xFFE040,
				0xFF4040, 0x14202C, 0x8CA8C4, 0x305480, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x000000,
				0x000000, 0x14202C, 0x000000, 0xFFFFFF, 0x14202C, 0xFFE040, 0xFFFFFF, 0xE0E0E0,
				0x000000, 0xFFE040, 0x000000, 0x707070, 0x000000, 0x000000 };
		GameCanvas.fonts = new Font[] {
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		// The canvas is created and shown before its thread starts; setState(5) comes last, once
		// the thread runs.
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		GameCanvas.thread = new Thread(canvas);
		GameCanvas.thread.start();
		canvas.setState(5);
	}

	public void pauseApp() {
		GameCanvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		// Clearing running stops the canvas loop; the player is closed before the MIDlet reports
		// it is destroyed.
		GameCanvas.running = false;
		stopSound();
		notifyDestroyed();
	}

	public void onLoadFinished() {
		// Puts the view on the cursor, which the load left on the first train or on tile (0,0).
		centerView();
		needsRedraw = true;
	}

	public static void prepareLoad() {
		inputBlocked = true;
		stopSound();
	}

	// ---------------------------------------------------------------- resources

	private static String readResource(String name) {
		// Reads byte by byte and decodes as UTF-8; any failure, a missing resource included, gives
		// null.
		try {
			InputStream in = midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** Every whitespace-separated number of a resource; '#' starts a comment to the line's end. */
	private static int[] readNumbers(String name) {
		String text = readResource(name);
		// Each number needs at least one digit and one separator, so this bounds the count; a
		// 3-character "1 2" gives room for 2.
		int[] out = new int[text.length() / 2 + 1];
		int count = 0;
		int value = 0;
		int sign = 0;
		boolean comment = false;
		// The loop runs one past the end with a virtual newline, so a number at the very end is
		// still stored.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '#')
				comment = true;
			// A sign or digit starts a number and any other character ends it, e.g. "12 -3 # 7\n4"
			// gives 12, -3 and 4: the '#' hides the 7 up to the newline. A '-' standing alone
			// yields 0.
			if (!comment && c == '-') {
				sign = -1;
			} else if (!comment && c >= '0' && c <= '9') {
				value = value * 10 + c - '0';
				if (sign == 0)
					sign = 1;
			} else if (sign != 0) {
				out[count++] = sign * value;
				value = 0;
				sign = 0;
			}
			if (c == '\n')
				comment = false;
		}
		int[] numbers = new int[count];
		System.arraycopy(out, 0, numbers, 0, count);
		return numbers;
	}

	/** Loads the text table of the language's first two letters, else the English one. */
	public static void setLocale(String lang) {
		// Only the first two letters of lang are used, e.g. "de-DE" looks for /text_de.txt, and
		// English is the fallback.
		String table = null;
		if (lang != null && lang.length() >= 2)
			table = readResource("/text_" + lang.substring(0, 2) + ".txt");
		if (table == null)
			table = readResource("/text_EN.txt");
		texts = new Hashtable();
		int start = 0;
		// Each line is an id, a space, then the text; a trailing '\r' is dropped, and lines with
		// no space after at least one character are skipped.
		while (start < table.length()) {
			int end = table.indexOf('\n', start);
			if (end < 0)
				end = table.length();
			String line = table.substring(start, end);
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			int space = line.indexOf(' ');
			if (space > 0)
				texts.put(new Integer(Integer.parseInt(line.substring(0, space))),
						line.substring(space + 1));
			start = end + 1;
		}
	}

	public static String getText(int id) {
		// Null for an id the table lacks.
		return (String) texts.get(new Integer(id));
	}

	/** The text from character start, broken into lines no wider than width, at spaces and '|'. */
	public static String[] wrapText(String text, Font font, int width, int start) {
		// Breaks at spaces and at '|', which also forces a new line. If "ab cd" fits the width and
		// "ab cd ef" does not, "ab cd ef" gives "ab cd" and "ef".
		Vector lines = new Vector();
		String line = "";
		int wordStart = start;
		for (int i = start; i <= text.length(); i++) {
			// A virtual '|' after the end flushes the last line.
			char c = i < text.length() ? text.charAt(i) : '|';
			if (c != ' ' && c != '|')
				continue;
			String word = text.substring(wordStart, i);
			String longer = line.length() == 0 ? word : line + " " + word;
			// A word is only moved down when the line already has one, so a word wider than width
			// still gets a line of its own.
			if (line.length() > 0 && font.stringWidth(longer) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = longer;
			}
			if (c == '|') {
				lines.addElement(line);
				line = "";
			}
			wordStart = i + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** Reads the sprite, flag, variant and piece tables. */
	public static void loadGraphics() {
		int[] d = readNumbers("/tables.txt");
		int at = 0;
		// The first number is the sprite type count; then each record is a type and its 10
		// numbers, until a -1.
		spriteTable = new int[d[at++] * 10];
		while (d[at] != -1) {
			System.arraycopy(d, at + 1, spriteTable, d[at] * 10, 10);
			at += 11;
		}
		// The pre-increment steps past the -1 that ended the sprite records.
		flagTable = new int[d[++at]];
		System.arraycopy(d, ++at, flagTable, 0, flagTable.length);
		at += flagTable.length;
		// Variant records are a state, a pair count and that many pairs, ending with -1.
		variantTable = new short[d[at++]][];
		while (d[at] != -1) {
			short[] row = variantTable[d[at]] = new short[d[at + 1] * 2];
			at += 2;
			for (int i = 0; i < row.length; i++)
				row[i] = (short) d[at++];
		}
		// Again steps past the -1; then the group count, and per group a piece count, and per
		// piece a name id, a rotation count and 7 numbers per rotation.
		cellData = pieces = new int[d[++at]][][];
		pieceNames = new int[cellData.length][];
		at++;
		for (int g = 0; g < cellData.length; g++) {
			cellData[g] = new int[d[at++]][];
			pieceNames[g] = new int[cellData[g].length];
			for (int p = 0; p < cellData[g].length; p++) {
				pieceNames[g][p] = d[at++];
				int[] cells = cellData[g][p] = new int[d[at++]];
				for (int v = 0; v < cells.length; v++, at += 7) {
					// type, variant, kind, layer; then the top's type, variant, layer
					int top = d[at + 4] == 0 ? 0 : d[at + 4] << 8 | d[at + 6] << 6 | d[at + 5];
					cells[v] = top << 16 | d[at] << 8 | d[at + 3] << 6 | d[at + 2] << 3 | d[at + 1];
				}
			}
		}
		// The count stops at the first missing stage, so stages after a gap are never counted.
		for (stageCount = 0; midlet.getClass().getResourceAsStream("/stage" + stageCount + ".txt") != null; stageCount++)
			;
	}

	public static void loadPack(int pack) {
		try {
			// Cleared first so a failed load leaves no image rather than the previous pack.
			packImage = null;
			packImage = Image.createImage("/pack" + pack + ".png");
		} catch (Exception e) {
		}
	}

	public static void loadMenus() {
		int[] d = readNumbers("/menus.txt");
		// Records are a menu id below 28, an entry count that includes the header, then 4 numbers
		// per entry: text id, action, type and argument.
		menus = new short[28][];
		for (int at = 0; at < d.length;) {
			short[] menu = new short[d[at + 1] * 4];
			menus[d[at]] = menu;
			at += 2;
			for (int i = 0; i < menu.length; i++)
				menu[i] = (short) d[at++];
		}
	}

	// ---------------------------------------------------------------- settings and sound

	public static void loadSettings() {
		try {
			// One byte in record 1 of the "settings" store; when the store does not exist, every
			// setting is off, sound included.
			RecordStore store = RecordStore.openRecordStore("settings", false);
			settings = store.getRecord(1)[0];
			store.closeRecordStore();
		} catch (Exception e) {
			settings = 0;
		}
	}

	public static boolean hasSetting(int n) {
		return (settings >> n & 1) != 0;
	}

	public static void runPendingTask() {
		// Only the low byte of settings is stored.
		writeRecord("settings", new byte[] { (byte) settings });
		taskPending = false;
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1; later writes replace it. Failures are ignored.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Plays sound n, when sound is on: 1 and 2 are music and loop, the others play once. */
	public static void playSound(int n) {
		if (!hasSetting(0))
			return;
		stopSound();
		try {
			// Sound n is the resource /n.wav; any failure leaves no player.
			player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + n + ".wav"),
					"audio/x-wav");
			player.realize();
			// Loop count -1 repeats without end.
			if (n <= 2)
				player.setLoopCount(-1);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	public static void stopSound() {
		try {
			if (player != null)
				player.close();
		} catch (Throwable e) {
		}
		player = null;
	}

	public static void pauseSound() {
		try {
			if (player != null)
				player.stop();
		} catch (Throwable e) {
		}
	}

	public static void resumeSound() {
		try {
			if (player != null)
				player.start();
		} catch (Throwable e) {
		}
	}

	/** A key pressed while paused in a game state: '*' leaves for the main menu. */
	public static void handleRawKey(int keyCode) {
		if (keyCode == '*' && GameCanvas.paused) {
			// The game is resumed before the load to the main menu (mode 7, state 8) starts.
			GameCanvas.resumeGame();
			startLoad(7, 8);
		}
	}

	// ---------------------------------------------------------------- menus

	public static void openMenu(int id) {
		if (menuActive)
			menuStack.addElement(new Integer(currentMenu));
		showMenu(id);
	}

	private static void showMenu(int id) {
		short[] menu = menus[id];
		currentMenu = id;
		menuSelection = -1;
		// Walking down from the last entry leaves the lowest selectable one; with types 109, 101,
		// 101 at entries 1 to 3 the selection is 2.
		for (int e = menu.length / 4 - 1; e > 0; e--)
			if (selectable(menu, e))
				menuSelection = e;
		leftSoftAction = menu[1];
		rightSoftAction = menu[3];
		menuTop = 0;
		needsRedraw = true;
	}

	private static boolean selectable(short[] menu, int entry) {
		// Type 101 is an action entry and 102 a setting entry; others, such as 109, cannot be
		// selected.
		return menu[entry * 4 + 2] == 101 || menu[entry * 4 + 2] == 102;
	}

	public static void menuNext() {
		moveSelection(1);
	}

	public static void menuPrevious() {
		moveSelection(-1);
	}

	private static void moveSelection(int step) {
		short[] menu = menus[currentMenu];
		int count = menu.length / 4;
		// With no selectable entry there is nothing to move to; otherwise the loop below ends, as
		// a selectable entry exists.
		if (menuSelection < 0)
			return;
		do {
			menuSelection += step;
			// Wraps within entries 1 to count-1, skipping the header: in a menu of 3 entries,
			// stepping forward from 3 lands on 1.
			if (menuSelection >= count)
				menuSelection = 1;
			if (menuSelection < 1)
				menuSelection = count - 1;
		} while (!selectable(menu, menuSelection));
	}

	public static void menuSelect() {
		if (menuSelection >= 0)
			performAction(menus[currentMenu][menuSelection * 4 + 1],
					menus[currentMenu][menuSelection * 4 + 3]);
	}

	public static void menuBack() {
		if (!menuStack.isEmpty()) {
			int id = ((Integer) menuStack.lastElement()).intValue();
			menuStack.removeElementAt(menuStack.size() - 1);
			showMenu(id);
		} else if (GameCanvas.state == 9 || GameCanvas.state == 17 || GameCanvas.state == 21) {
			closeMenu();
		}
	}

	private static void closeMenu() {
		menuStack.removeAllElements();
		menuActive = false;
		needsRedraw = true;
		// Closing a menu restarts looping sound 2.
		playSound(2);
	}

	/** The rows of entries a menu shows at once. */
	private static int menuRows() {
		// The line height is the font height plus 2, less 4 rows; at height 320 with a 14-pixel
		// font, 320/16 - 4 = 16 rows.
		return GameCanvas.height / (GameCanvas.fonts[0].getHeight() + 2) - 4;
	}

	/** Keeps the highlighted entry of a long menu on screen. */
	public static void updateMenu() {
		if (!menuActive || menuSelection < 1)
			return;
		if (menuSelection - 1 < menuTop)
			menuTop = menuSelection - 1;
		// With 5 rows, menuTop 0 and selection 7, the top moves to 7 - 5 = 2, so entries 3 to 7
		// are on screen.
		if (menuSelection - 1 >= menuTop + menuRows())
			menuTop = menuSelection - menuRows();
	}

	public static void drawMenu(Graphics g) {
		int width = GameCanvas.width;
		int height = GameCanvas.height;
		int[] colors = GameCanvas.colors;
		Font font = GameCanvas.fonts[0];
		int lh = font.getHeight() + 2;
		// Only the main menu (state 8) clears the screen and shows the pack image; other menus are
		// drawn over the scene.
		if (GameCanvas.state == 8) {
			g.setColor(colors[13]);
			g.fillRect(0, 0, width, height);
			if (packImage != null)
				g.drawImage(packImage, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
		}
		short[] menu = menus[currentMenu];
		int shown = Math.min(menu.length / 4 - 1, menuRows());
		int x = 6;
		int w = width - 12;
		int h = (shown + 1) * lh + 6;
		int y = (height - h) / 2;
		g.setColor(colors[6]);
		g.fillRect(x, y, w, h);
		g.setColor(colors[7]);
		g.drawRect(x, y, w, h);
		GameCanvas.setBoxRect(3, x, y + 3, w, lh, 4 | 8);
		GameCanvas.drawBoxText(getText(menu[0]), 3, font, g);
		for (int row = 0; row < shown; row++) {
			int e = menuTop + row + 1;
			int ey = y + 3 + (row + 1) * lh;
			// Type 109 entries use box 4 and the selected entry box 2; the clip is reset before
			// the highlight so an earlier box clip does not cut it.
			int box = menu[e * 4 + 2] == 109 ? 4 : 1;
			String text = getText(menu[e * 4]);
			if (menu[e * 4 + 2] == 102)
				text += ": " + getText(hasSetting(menu[e * 4 + 3]) ? 18 : 19);
			if (e == menuSelection) {
				g.setClip(0, 0, width, height);
				g.setColor(colors[8]);
				g.fillRect(x + 2, ey, w - 3, lh);
				box = 2;
			}
			GameCanvas.setBoxRect(box, x, ey, w, lh, 4 | 8);
			GameCanvas.drawBoxText(text, box, font, g);
		}
		g.setClip(0, 0, width, height);
		g.setFont(font);
		g.setColor(colors[10]);
		boolean confirm = leftSoftAction >= 0;
		g.drawString(getText(confirm ? 9 : 41), 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		// The right label shows only when there is a confirm action, a menu to go back to, or a
		// state where back closes the menu.
		if (confirm || !menuStack.isEmpty() || GameCanvas.state == 9 || GameCanvas.state == 17
				|| GameCanvas.state == 21)
			g.drawString(getText(confirm ? 10 : 42), width - 2, height - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Starts a load on the loading thread, with the menus and the keys put away. */
	private static void startLoad(int mode, int state) {
		menuStack.removeAllElements();
		menuActive = false;
		inputBlocked = true;
		// Modes as performAction uses them: 2 a stage, 3 an empty editor, 4 a layout into the
		// editor, 5 a layout in view mode, 7 the main menu.
		GameCanvas.overlay = new MoveThread(canvas, mode, state);
	}

	public static void performAction(int action, int argument) {
		switch (action) {
		case 1: // play
			GameCanvas.stage = 0;
			// Play starts at stage 0 with state 9.
			startLoad(2, 9);
			break;
		case 2: // editor
			// The editor always starts on an EDITOR_SIZE square board with the cursor at the top
			// left.
			gridWidth = boardWidth = EDITOR_SIZE;
			gridHeight = boardHeight = EDITOR_SIZE;
			cursorX = cursorY = 0;
			startLoad(3, 17);
			break;
		case 3: // open a menu
			openMenu(argument);
			break;
		case 4: // help
		case 5: // about
			GameCanvas.lines = wrapText(getText(action == 4 ? 130 : 131), GameCanvas.fonts[0],
					GameCanvas.width - 4, 0);
			menuActive = false;
			canvas.setState(action == 4 ? 2 : 3);
			break;
		case 6: // exit
			canvas.setState(7);
			break;
		case 7: // flip a setting
			// The argument is the bit to flip; flipping sound (bit 0) restarts music 1, which
			// plays only when sound is now on.
			settings ^= 1 << argument;
			taskPending = true;
			if (argument == 0) {
				stopSound();
				playSound(1);
			}
			break;
		case 8: // sound on at the first start, or not
			// The argument must be 0 or 1, as it is ORed into bit 0; showMenu replaces the
			// first-start menu without stacking it.
			settings = settings & ~1 | argument;
			taskPending = true;
			playSound(1);
			showMenu(0);
			break;
		case 9: // resume
			closeMenu();
			break;
		case 10: // restart
			// View mode (state 21) reloads the layout; any other state reloads a stage, keeping
			// the same state.
			startLoad(GameCanvas.state == 21 ? 5 : 2, GameCanvas.state);
			break;
		case 11: // quit to the main menu
			startLoad(7, 8);
			break;
		case 12: // test the layout
			testLayout();
			break;
		case 13: // choose a save slot
			// The slot chosen here is the one case 14 then writes.
			GameCanvas.saveSlot = argument;
			openMenu(19);
			break;
		case 14: // save
			writeRecord("layout" + GameCanvas.saveSlot, saveLayout());
			selectedSave = GameCanvas.saveSlot;
			closeMenu();
			break;
		case 15: // clear the editor's board
			startLoad(3, 17);
			break;
		case 16: // the open-a-layout menu, its empty slots disabled
			for (int slot = 1; slot <= 3; slot++)
				menus[3][slot * 4 + 2] = (short) (layoutData(slot) == null ? 109 : 101);
			openMenu(3);
			break;
		case 17: // open a slot
			selectedSave = argument;
			startLoad(5, 21);
			break;
		case 18: // edit the layout on view
			GameCanvas.stage = selectedSave;
			startLoad(4, 17);
			break;
		case 19: // delete the layout on view
			try {
				// A missing store is ignored; the main menu loads anyway.
				RecordStore.deleteRecordStore("layout" + selectedSave);
			} catch (Exception e) {
			}
			startLoad(7, 8);
			break;
		case 20: // back to the editor
			closeMenu();
			canvas.setState(17);
			break;
		}
	}

	// ---------------------------------------------------------------- board and scene

	private static void newBoard(int rows, int cols, Vector list) {
		// Rows and columns become both the grid and board size; every tile's sprites go into the
		// scene list.
		gridWidth = boardWidth = cols;
		gridHeight = boardHeight = rows;
		tiles = new Tile[rows][cols];
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++) {
				Tile tile = tiles[row][col] = Tile.create(col, row);
				for (int k = 0; k < tile.sprites.length; k++)
					list.addElement(tile.sprites[k]);
			}
	}

	private static void placeCode(Tile tile, int code) {
		// -1 marks an empty slot; otherwise the code's bits 16-23, 8-15 and 0-7 are placePiece's
		// three arguments.
		if (code != -1)
			tile.placePiece(code >> 16 & 0xFF, code >> 8 & 0xFF, code & 0xFF);
	}

	/** Turns every train piece into a unit, in row order, and puts the cursor on the first. */
	private static void makeUnits(Vector list) {
		Vector found = new Vector();
		for (int row = 0; row < boardHeight; row++)
			for (int col = 0; col < boardWidth; col++) {
				Tile tile = tiles[row][col];
				// A piece of type 42 in sprite slot 3 marks a train.
				if (tile.sprites[3].type != 42)
					continue;
				WorldSprite train = new WorldSprite();
				train.rotation = (byte) tile.sprites[3].variant;
				train.variant = train.rotation;
				// Trains start at the tile's centre: column 2 and row 1 give 2*24+12 = 60 and
				// 1*12+6 = 18.
				train.pixelXPos = (short) (col * 24 + 12);
				train.pixelYPos = (short) (row * 12 + 6);
				// The piece is cleared from the tile and the train becomes a moving sprite; settle
				// then gives it the tile.
				tile.clearLayer(4);
				settle(train);
				found.addElement(train);
				list.addElement(train);
			}
		units = new WorldSprite[found.size()][];
		for (int i = 0; i < units.length; i++)
			units[i] = new WorldSprite[] { (WorldSprite) found.elementAt(i) };
		cursorX = cursorY = 0;
		if (units.length > 0) {
			cursorX = units[0][0].tileX;
			cursorY = units[0][0].tileY;
		}
		// A new set of units starts with no train home and no error.
		scores[0][0] = 0;
		errorCode = -1;
	}

	private static void addElement(int row, int col, int kind, int position, int variant,
			int type, Vector list) {
		Tile tile = tiles[row][col];
		// Slot 5 is -1 until stepTrain records there the unit an element holds back.
		tile.element = new short[] { (short) kind, (short) position, (short) variant,
				(short) type, 0, -1 };
		list.addElement(new Sprite(kind, col, row, tile.height, tile));
	}

	/** The records of one kind in a stage's numbers. */
	private static int[][] records(int[] d, int kind) {
		Vector found = new Vector();
		// Steps over each record by its own kind's length: with d = {0,4,6, 1,0,0,2,3,1} the size
		// record is at 0 and the piece record at 3, and records(d, 0) gives {{4,6}}.
		for (int at = 0; at < d.length; at += RECORD_LENGTH[d[at]] + 1)
			if (d[at] == kind) {
				int[] record = new int[RECORD_LENGTH[kind]];
				System.arraycopy(d, at + 1, record, 0, record.length);
				found.addElement(record);
			}
		int[][] out = new int[found.size()][];
		found.copyInto(out);
		return out;
	}

	public static void loadStage(Vector list, int stage) {
		int[] d = readNumbers("/stage" + stage + ".txt");
		// A stage must have a size record; only its first is used.
		int[] size = records(d, 0)[0];
		newBoard(size[0], size[1], list);
		int[][] placed = records(d, 1);
		for (int i = 0; i < placed.length; i++)
			tiles[placed[i][0]][placed[i][1]].placePiece(placed[i][2], placed[i][3], placed[i][4]);
		// Trains are made after the pieces are placed, as they come from train pieces, and before
		// the elements.
		makeUnits(list);
		int[][] elements = records(d, 2);
		for (int i = 0; i < elements.length; i++) {
			int[] e = elements[i];
			addElement(e[0], e[1], e[2], e[3], e[4], e[5], list);
		}
		triggers = records(d, 3);
		events = records(d, 4);
		int[][] linked = records(d, 5);
		links = new short[linked.length][];
		for (int i = 0; i < linked.length; i++)
			links[i] = new short[] { (short) linked[i][0], (short) linked[i][1], 0,
					(short) linked[i][2], (short) linked[i][3] };
	}

	/** The board's size and every tile's codes, as a layout record holds them. */
	private static byte[] saveLayout() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Height, width, then three ints per tile in row order; an 8 by 8 board takes 2 +
			// 64*12 = 770 bytes.
			out.writeByte(boardHeight);
			out.writeByte(boardWidth);
			for (int row = 0; row < boardHeight; row++)
				for (int col = 0; col < boardWidth; col++)
					for (int slot = 0; slot < 3; slot++)
						out.writeInt(tiles[row][col].pieceCodes[slot]);
		} catch (Exception e) {
		}
		return bytes.toByteArray();
	}

	/** A slot's layout, the unsaved one for -1; null when the slot is empty. */
	private static byte[] layoutData(int slot) {
		if (slot == -1)
			return unsavedLayout;
		try {
			RecordStore store = RecordStore.openRecordStore("layout" + slot, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	private static void buildLayout(byte[] data, Vector list) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// Java evaluates arguments left to right, so the first byte is the row count, matching
			// saveLayout's order.
			newBoard(in.readByte(), in.readByte(), list);
			for (int row = 0; row < boardHeight; row++)
				for (int col = 0; col < boardWidth; col++)
					for (int slot = 0; slot < 3; slot++)
						placeCode(tiles[row][col], in.readInt());
		} catch (Exception e) {
		}
	}

	/** Builds selectedSave's layout for view mode: trains, and an element on each junction. */
	public static void loadSavedStage(Vector list) {
		buildLayout(layoutData(selectedSave), list);
		makeUnits(list);
		for (int row = 0; row < boardHeight; row++)
			for (int col = 0; col < boardWidth; col++) {
				int state = tiles[row][col].state;
				// A tile whose state has a variantTable row is a junction, set to its position-0
				// variant.
				if (state < variantTable.length && variantTable[state] != null)
					addElement(row, col, 0, 0, getVariant(state, 0), JUNCTION_SPRITE, list);
			}
		// No links, so canInteract allows every tile.
		links = new short[0][];
	}

	/** Builds a slot's layout back into the editor. */
	public static void loadCustomStage(int slot, Vector list) {
		buildLayout(layoutData(slot), list);
		// No trains are made for the editor; the cursor starts at the top left.
		cursorX = cursorY = 0;
		refreshPreview();
	}

	public void centerView() {
		// Half of a tile's 48 by 24 diamond is added so the cursor tile's centre comes to the
		// screen's centre.
		viewX = Sprite.pixelX(cursorX, cursorY, 0) + 24 - GameCanvas.width / 2;
		viewY = Sprite.pixelY(cursorX, cursorY, 0) + 12 - GameCanvas.height / 2;
		previewValid = false;
	}

	private static void drawFrame(Graphics g, int type, int variant, int x, int y) {
		int row = type * 10;
		// Sprite rows hold source x, y, frame width and height, a draw offset x and y, and a frame
		// count; a count of 0 draws nothing, which also avoids a modulo by zero.
		if (type < 0 || packImage == null || spriteTable[row + 6] == 0)
			return;
		// Frames sit side by side; with source x 0, width 48 and 4 frames, variant 5 takes frame 1
		// at x 48.
		g.drawRegion(packImage, spriteTable[row] + variant % spriteTable[row + 6] * spriteTable[row + 2],
				spriteTable[row + 1], spriteTable[row + 2], spriteTable[row + 3], 0,
				x + spriteTable[row + 4], y + spriteTable[row + 5], Graphics.TOP | Graphics.LEFT);
	}

	/** Outlines a tile's diamond at a height, in the view. */
	private static void drawDiamond(Graphics g, int col, int row, int layer) {
		int x = Sprite.pixelX(col, row, layer) - viewX;
		int y = Sprite.pixelY(col, row, layer) - viewY;
		g.drawLine(x + 24, y, x + 48, y + 12);
		g.drawLine(x + 48, y + 12, x + 24, y + 24);
		g.drawLine(x + 24, y + 24, x, y + 12);
		g.drawLine(x, y + 12, x + 24, y);
	}

	public void drawBackground(Graphics g, int viewX, int viewY) {
		// The scene is re-sorted only after a move, and the back buffer is redrawn only when
		// invalid; otherwise each frame is one image copy.
		if (!sorted) {
			Sprite.sortSprites(sprites);
			sorted = true;
			previewValid = false;
		}
		if (!previewValid) {
			Graphics b = backBufferGraphics;
			b.setColor(GameCanvas.colors[1]);
			b.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			for (int i = 0; i < sprites.length; i++)
				drawFrame(b, sprites[i].type, sprites[i].variant, sprites[i].offsetX - viewX,
						sprites[i].offsetY - viewY);
			if (showGrid) {
				b.setColor(GameCanvas.colors[2]);
				for (int row = 0; row < boardHeight; row++)
					for (int col = 0; col < boardWidth; col++)
						drawDiamond(b, col, row, tiles[row][col].height);
			}
			previewValid = true;
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void drawCursor(Graphics g) {
		// Colour 5 marks the cursor while an editor error is set.
		g.setColor(GameCanvas.colors[errorCode == -1 ? 4 : 5]);
		drawDiamond(g, cursorX, cursorY, tiles[cursorY][cursorX].height);
	}

	/** The play HUD: trains home and the stage clock. */
	public void drawMap(Graphics g) {
		g.setFont(GameCanvas.fonts[0]);
		g.setColor(GameCanvas.colors[10]);
		g.drawString(getText(110) + scores[0][0] + "/" + units.length, 2, 2,
				Graphics.TOP | Graphics.LEFT);
		// The clock shows progress*75/1000: 400 ticks show 30.
		g.drawString(getText(111) + GameCanvas.progress * 75 / 1000, GameCanvas.width - 2, 2,
				Graphics.TOP | Graphics.RIGHT);
	}

	/** Draws lines in text box 'box', in a panel of that width in the middle of the screen. */
	public void drawTextBox(Graphics g, String[] lines, int box, int width) {
		Font font = GameCanvas.fonts[0];
		int h = lines.length * font.getHeight() + 8;
		int x = (GameCanvas.width - width) / 2;
		int y = (GameCanvas.height - h) / 2;
		g.setColor(GameCanvas.colors[14]);
		g.fillRect(x, y, width, h);
		g.setColor(GameCanvas.colors[7]);
		g.drawRect(x, y, width, h);
		GameCanvas.setBoxRect(box, x, y + 5, width, h - 8, 4);
		GameCanvas.drawBoxLines(lines, box, font, g);
	}

	/** Sets the message box's lines, wrapped to its width. */
	private static void setMessage(String text) {
		GameCanvas.messages = wrapText(text, GameCanvas.fonts[0],
				GameCanvas.width - metrics[703] * 2 - 8, 0);
	}

	// ---------------------------------------------------------------- play

	public static boolean canInteract(int row, int col) {
		for (int i = 0; i < links.length; i++)
			if (links[i][3] == row && links[i][4] == col && links[i][2] != 1)
				return false;
		return true;
	}

	public static boolean canToggle(int row, int col) {
		// A tile cannot be toggled while a train holds it.
		return tiles[row][col].ownerSprite == null;
	}

	/** Re-lays a switch tile's track piece with the element's variant. */
	public static void updateConnections(int row, int col) {
		Tile tile = tiles[row][col];
		tile.placePiece(2, tile.pieceCodes[1] >> 8 & 0xFF, tile.element[2]);
	}

	public static byte[] getLink(int row, int col) {
		linkResult[0] = -1;
		for (int i = 0; i < links.length; i++)
			if (links[i][0] == row && links[i][1] == col)
				linkResult[0] = (byte) i;
		return linkResult;
	}

	public static void activateLink(int link) {
		links[link][2] = 1;
	}

	public static int getVariant(int state, int position) {
		return variantTable[state][position * 2];
	}

	/** Puts a train on the tile under it and on screen; false when another train holds it. */
	private static boolean settle(WorldSprite train) {
		// Column and row of the pixel position; e.g. pixelXPos 36 and pixelYPos 6 are column 1,
		// row 0.
		int col = train.pixelXPos / 24;
		int row = train.pixelYPos / 12;
		Tile tile = tiles[row][col];
		boolean free = true;
		// Ownership changes only when the train has moved onto another tile: it gives up the old
		// one and takes the new one if free. Its boardIndex moves even when the new tile is taken.
		if (tile.ownerSprite != train) {
			Tile old = tiles[train.boardIndex / boardWidth][train.boardIndex % boardWidth];
			if (old.ownerSprite == train)
				old.ownerSprite = null;
			free = tile.ownerSprite == null;
			if (free)
				tile.ownerSprite = train;
			train.boardIndex = (short) (row * boardWidth + col);
		}
		train.updateSortKey();
		// Isometric screen position: at 36, 6 on layer 0 the offsets are 36 - 12 = 24 and 18 + 6 =
		// 24; each layer lifts it 12 pixels.
		train.offsetX = (short) (train.pixelXPos - 2 * train.pixelYPos);
		train.offsetY = (short) (train.pixelXPos / 2 + train.pixelYPos - 12 * train.layer);
		sorted = false;
		return free;
	}

	/** The side a train leaves a tile by, -1 when it has no way on. */
	private static int exitSide(WorldSprite train, Tile tile) {
		// The train enters by the side opposite the one it faces.
		int entry = train.rotation + 2 & 3;
		short[] element = tile.element;
		if (element != null && element[0] == 0) {
			// A junction (element kind 0) sends the train by its position's side; if that is where
			// it came in, it stops.
			int exit = variantTable[tile.state][element[1] * 2 + 1];
			return exit == entry ? -1 : exit;
		}
		if (tile.state == 31)
			return train.rotation;
		// Otherwise the open sides less the entry must be exactly one: a mask 0b0101 with rotation
		// 0 enters by side 2, leaving 0b0001, so side 0.
		int open = tile.computeMask() & ~(1 << entry);
		for (int side = 0; side < 4; side++)
			if (open == 1 << side)
				return side;
		return -1;
	}

	private static boolean isGoal(int unit, int row, int col) {
		for (int i = 0; i < triggers.length; i++)
			if (triggers[i][0] == row && triggers[i][1] == col && triggers[i][2] == unit)
				return true;
		return false;
	}

	/** Moves unit i one step; returns the train it ran into, or null. */
	private static WorldSprite stepTrain(int i) {
		WorldSprite train = units[i][0];
		// Routes are chosen only at a tile's centre; between centres the train keeps its heading.
		if (train.pixelXPos % 24 == 12 && train.pixelYPos % 12 == 6) {
			int row = train.pixelYPos / 12;
			int col = train.pixelXPos / 24;
			Tile tile = tiles[row][col];
			if (isGoal(i, row, col)) {
				// A train at its goal stops and counts once, as it never steps again.
				train.moving = 0;
				scores[0][0]++;
				return null;
			}
			int side = exitSide(train, tile);
			Tile next = side < 0 ? null : tile.neighbor(side);
			// The next tile must also be open on the side facing back, or the train stops.
			if (next == null || (next.computeMask() & 1 << (side + 2 & 3)) == 0) {
				train.moving = 0;
				return null;
			}
			short[] element = next.element;
			// An element of kind 2 or more at position 10 holds the train without stopping it, and
			// notes its unit; the train tries again next tick.
			if (element != null && element[0] >= 2 && element[1] == 10) {
				element[5] = (short) i;
				return null;
			}
			train.rotation = (byte) side;
			train.variant = side;
		}
		train.pixelXPos += STEP_X[train.rotation];
		train.pixelYPos += STEP_Y[train.rotation];
		if (settle(train))
			return null;
		// The step put the train on a tile another train holds; that train is returned as the
		// crash.
		return tiles[train.pixelYPos / 12][train.pixelXPos / 24].ownerSprite;
	}

	public static void updateGame() {
		GameCanvas.progress++;
		// Each departure starts its unit on the tick it names.
		for (int i = 0; i < events.length; i++)
			if (events[i][0] == GameCanvas.progress)
				units[events[i][1]][0].moving = 1;
		for (int i = 0; i < units.length; i++)
			if (units[i][0].moving != 0 && stepTrain(i) != null) {
				setMessage(getText(116));
				canvas.setState(16);
				return;
			}
		if (scores[0][0] == units.length) {
			// The stage ends when every train is home; the last stage goes to state 22, the others
			// to 15.
			boolean last = GameCanvas.stage + 1 >= stageCount;
			setMessage(getText(112) + "|" + getText(113) + scores[0][0] + "|" + getText(114)
					+ GameCanvas.progress * 75 / 1000 + "|" + getText(last ? 117 : 115));
			canvas.setState(last ? 22 : 15);
		}
	}

	/** The trains of a layout leave at once and run with no goals; a crash stops both. */
	public static void updateViewMode() {
		// All trains leave on the first tick; there are no goals or departures here.
		if (++GameCanvas.progress == 1)
			for (int i = 0; i < units.length; i++)
				units[i][0].moving = 1;
		for (int i = 0; i < units.length; i++) {
			WorldSprite other;
			if (units[i][0].moving != 0 && (other = stepTrain(i)) != null) {
				units[i][0].moving = 0;
				other.moving = 0;
			}
		}
	}

	// ---------------------------------------------------------------- editor

	public static void showError(int code) {
		errorCode = code;
		// The message text id is 60 plus the code.
		errorDetail = getText(60 + code);
	}

	/** Checks the selected piece at the cursor. */
	public static void refreshPreview() {
		if (noPieceSelected) {
			// With no piece selected there is nothing to check, so the error is cleared; otherwise
			// Tile.canPlace checks the piece.
			errorCode = -1;
			errorDetail = null;
		} else {
			tiles[cursorY][cursorX].canPlace(pieceGroup, pieceIndex, pieceRotation);
		}
	}

	private static int listColumns() {
		// Each piece cell is 34 pixels wide: a 240-pixel screen shows (240 - 8)/34 = 6.
		return (GameCanvas.width - 8) / 34;
	}

	/** Keeps the piece list's window on the selected piece. */
	public static void updatePieceList() {
		// Scrolls the window just enough to keep the piece on screen, then pulls it back so it
		// never runs past the group's end; with 6 columns and 10 pieces, piece 8 gives a start of
		// 4.
		if (pieceIndex < listStart)
			listStart = pieceIndex;
		if (pieceIndex >= listStart + listColumns())
			listStart = pieceIndex - listColumns() + 1;
		if (listStart + listColumns() > pieces[pieceGroup].length)
			listStart = Math.max(0, pieces[pieceGroup].length - listColumns());
	}

	/** The cursor, the selected piece on it, the group and piece names and the error. */
	public static void drawPieceInfo(Graphics g) {
		midlet.drawCursor(g);
		Font font = GameCanvas.fonts[0];
		if (!noPieceSelected) {
			int cell = cellData[pieceGroup][pieceIndex][pieceRotation];
			int x = Sprite.pixelX(cursorX, cursorY, 0) - viewX;
			int y = Sprite.pixelY(cursorX, cursorY, tiles[cursorY][cursorX].height) - viewY;
			drawFrame(g, cell >> 8 & 0xFF, cell & 7, x, y);
			// A cell with a top draws it over the base, from bits 24-31 and 16-18.
			if (cell >> 16 != 0)
				drawFrame(g, cell >> 24 & 0xFF, cell >> 16 & 7, x, y);
		}
		g.setFont(font);
		g.setColor(GameCanvas.colors[10]);
		g.drawString(getText(80 + pieceGroup) + ": "
				+ getText(noPieceSelected ? 52 : pieceNames[pieceGroup][pieceIndex]), 2, 2,
				Graphics.TOP | Graphics.LEFT);
		if (errorDetail != null) {
			String[] lines = wrapText(errorDetail, font, GameCanvas.width - 4, 0);
			g.setColor(GameCanvas.colors[5]);
			for (int i = 0; i < lines.length; i++)
				g.drawString(lines[i], 2, GameCanvas.height - 2
						- (lines.length - i + (menuActive ? 1 : 0)) * font.getHeight(),
						Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The group's pieces in a strip, the selected one marked. */
	public static void drawPieceList(Graphics g) {
		int y = GameCanvas.height - 80;
		g.setColor(GameCanvas.colors[17]);
		g.fillRect(0, y, GameCanvas.width, 40);
		g.setFont(GameCanvas.fonts[0]);
		for (int i = 0; i < listColumns() && listStart + i < pieces[pieceGroup].length; i++) {
			int p = listStart + i;
			int x = 4 + i * 34;
			int cell = cellData[pieceGroup][p][0];
			// Each piece is clipped to its 32-pixel cell; the clip is reset before the frame and
			// number.
			g.setClip(x, y + 4, 32, 32);
			drawFrame(g, cell >> 8 & 0xFF, cell & 7, x - 8, y + 12);
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.setColor(GameCanvas.colors[p == pieceIndex && !noPieceSelected ? 18 : 7]);
			g.drawRect(x, y + 4, 32, 32);
			g.drawString(String.valueOf(p + 1), x + 3, y + 6, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Checks every tile with track; the first error is shown in state 19, else view mode. */
	private static void testLayout() {
		menuStack.removeAllElements();
		menuActive = false;
		// State 20 holds while the tiles are checked.
		canvas.setState(20);
		for (int row = 0; row < boardHeight; row++)
			for (int col = 0; col < boardWidth; col++) {
				Tile tile = tiles[row][col];
				int error;
				// Only tiles with track are checked, comparing the edge masks of sprite slots 2
				// and 4.
				if (tile.computeMask() != 0
						&& (error = tile.findConflict(tile.edgeMask(tile.sprites[2].type),
								tile.edgeMask(tile.sprites[4].type))) != -1) {
					showError(error);
					cursorX = col;
					cursorY = row;
					midlet.centerView();
					canvas.setState(19);
					// openMenu does not set menuActive, so it is set afterwards; as no menu was
					// active, the stack stays empty.
					openMenu(5);
					menuActive = true;
					return;
				}
			}
		solutionChecked = true;
		selectedSave = -1;
		// A board with no errors becomes the unsaved layout, slot -1, and opens in view mode.
		unsavedLayout = saveLayout();
		startLoad(5, 21);
	}
}
