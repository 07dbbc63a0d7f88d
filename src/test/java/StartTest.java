/*
 * Checks the start sequence, menu movement, option storage, help and about text, and pause. Every
 * test begins at the main menu that Phone.start returns to. The sound question is answered No once
 * per JVM, so setting 0 is off at first.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, the menus, the options, help and about, and pause. */
public class StartTest {
	@Before
	public void mainMenu() {
		Phone.start();
	}

	@Test
	public void startShowsTheSplashThenAsksAboutSoundThenTheMainMenu() {
		// firstMenu is the menu that Phone.start saw on first reaching state 8, before its DOWN
		// and FIRE answer.
		assertEquals(1, Phone.firstMenu);
		assertNotNull(GameCanvas.loadedImage);
		assertTrue(GameCanvas.imageIndex >= 5);
		assertFalse(GameEngine.hasSetting(0));
		assertEquals(0, GameEngine.currentMenu);
		assertTrue(GameEngine.menuStack.isEmpty());
	}

	@Test
	public void menusMoveSelectAndGoBack() {
		assertEquals(1, GameEngine.menuSelection);
		// Selection wraps, so UP from entry 1 goes to entry 7 and DOWN comes back.
		Phone.press(Phone.UP);
		assertEquals(7, GameEngine.menuSelection);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameEngine.menuSelection);
		Phone.choose(4);
		assertEquals(2, GameEngine.currentMenu);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.currentMenu);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameEngine.currentMenu);
		// Layouts with no slot saved: every slot is disabled, so nothing is highlighted or opened.
		Phone.choose(3);
		assertEquals(3, GameEngine.currentMenu);
		assertEquals(109, GameEngine.menus[3][6]);
		assertEquals(-1, GameEngine.menuSelection);
		// With no entry enabled, DOWN and FIRE do nothing, and LEFT_SOFT stays in menu 3 and state
		// 8.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, GameEngine.currentMenu);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void optionsFlipAndAreKeptInTheRecordStore() throws Exception {
		Phone.choose(4);
		Phone.choose(1);
		assertTrue(GameEngine.hasSetting(0));
		Phone.choose(2);
		assertTrue(GameEngine.hasSetting(1));
		// DOWN then LEFT_SOFT flips setting 4 from the third entry.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameEngine.hasSetting(4));
		// Waits for the pending save before reading the store. Setting n is stored as bit 1 << n,
		// so settings 0, 1 and 4 give 1 | 2 | 16 = 19.
		Phone.waitFor(() -> !GameEngine.taskPending);
		RecordStore store = RecordStore.openRecordStore("settings", false);
		assertEquals(1 | 2 | 16, store.getRecord(1)[0]);
		store.closeRecordStore();
		for (int entry = 1; entry <= 3; entry++)
			Phone.choose(entry);
		// Flipping all three back and rereading the store shows that the off state was also saved.
		GameEngine.loadSettings();
		assertFalse(GameEngine.hasSetting(0) || GameEngine.hasSetting(1) || GameEngine.hasSetting(4));
	}

	@Test
	public void helpAndAboutScrollAndGoBack() {
		Phone.choose(5);
		assertEquals(2, GameCanvas.state);
		assertFalse(GameEngine.menuActive);
		assertTrue(GameCanvas.lines.length > 10);
		// Every wrapped help line fits the screen width in font 0.
		for (int i = 0; i < GameCanvas.lines.length; i++)
			assertTrue(GameCanvas.fonts[0].stringWidth(GameCanvas.lines[i]) <= GameCanvas.width);
		int top = GameCanvas.scrollY;
		Phone.press(Phone.DOWN);
		// Each DOWN scrolls up by one font height.
		assertEquals(top - GameCanvas.font.getHeight(), GameCanvas.scrollY);
		Phone.press(Phone.UP);
		assertEquals(top, GameCanvas.scrollY);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, GameCanvas.state);
		assertEquals(0, GameEngine.currentMenu);
		Phone.choose(6);
		assertEquals(3, GameCanvas.state);
		assertEquals(GameEngine.getText(131).substring(0, 7), GameCanvas.lines[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, GameCanvas.state);
	}

	@Test
	public void zeroPausesAndResumesAndSoDoesHidingTheCanvas() {
		Phone.press('0');
		assertTrue(GameCanvas.paused);
		Phone.press(Phone.DOWN);
		// While paused, DOWN does not move the selection.
		assertEquals(1, GameEngine.menuSelection);
		Phone.press('0');
		assertFalse(GameCanvas.paused);
		// Hiding the canvas pauses the game like '0' does.
		GameEngine.canvas.hideNotify();
		assertTrue(GameCanvas.paused);
		Phone.press('0');
		assertFalse(GameCanvas.paused);
	}
}
