/*
 * Plays the game's stages through key presses, starting each test at the main menu via
 * Phone.start. Tests wait on the game's own fields, such as GameCanvas.progress, train tiles and
 * GameCanvas.state, instead of fixed delays. stage(n) loads a stage and leaves its start menu, 17,
 * open. A train is followed through sprite 0 of its unit.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Playing the two stages: cursor, elements, trains, results, crash, pause and the play menus. */
public class PlayTest {
	@Before
	public void mainMenu() {
		Phone.start();
	}

	/** Plays stage n from the main menu; the stage start menu is left open. */
	private static void stage(int n) {
		// Entry 1 of the main menu plays, and loading ends in state 9.
		Phone.choose(1);
		Phone.loaded(9);
		// Stage index 1 is reached by starting stage 0, opening the play menu, writing
		// GameCanvas.stage directly and choosing entry 3, which reloads the stage as the restart
		// test shows.
		if (n == 1) {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.RIGHT_SOFT);
			GameCanvas.stage = 1;
			Phone.choose(3);
			Phone.loaded(9);
		}
	}

	private static WorldSprite train(int unit) {
		return GameEngine.units[unit][0];
	}

	@Test
	public void playLoadsStageOneWithItsStartMenu() {
		stage(0);
		assertEquals(17, GameEngine.currentMenu);
		assertTrue(GameEngine.menuStack.isEmpty());
		assertEquals(2, GameEngine.cursorY);
		assertEquals(0, GameEngine.cursorX);
		Phone.choose(2);
		assertEquals(16, GameEngine.currentMenu);
		assertEquals(143, GameEngine.menus[16][4]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(17, GameEngine.currentMenu);
		// The clock is read before the menu closes, so it must move more than 5 after play starts.
		int clock = GameCanvas.progress;
		Phone.choose(1);
		assertFalse(GameEngine.menuActive);
		Phone.waitFor(() -> GameCanvas.progress > clock + 5);
	}

	@Test
	public void cursorMovesWithBothKeySetsAndFourWay() {
		stage(0);
		Phone.press(Phone.FIRE);
		// The cursor starts at (0,2). '9' takes it to (1,2) and '7' to (1,3), and UP lowers both
		// coordinates to (0,2). In four-way mode, RIGHT and DOWN each move along one axis: (1,2),
		// then (1,3).
		Phone.press('9');
		Phone.press('7');
		assertEquals(1, GameEngine.cursorX);
		assertEquals(3, GameEngine.cursorY);
		Phone.press(Phone.UP);
		assertEquals(0, GameEngine.cursorX);
		assertEquals(2, GameEngine.cursorY);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(4);
		Phone.choose(3);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(GameEngine.menuActive);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameEngine.cursorX);
		assertEquals(3, GameEngine.cursorY);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(4);
		// Setting the option back off keeps four-way mode from carrying into later tests in this
		// JVM.
		Phone.choose(3);
		assertFalse(GameEngine.hasSetting(4));
	}

	@Test
	public void elementsTurnAndALinkUnlocksTheGate() {
		stage(0);
		Phone.press(Phone.FIRE);
		Phone.moveTo(1, 5);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.tile(1, 5).element[1]);
		Phone.moveTo(2, 3);
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.tile(2, 3).element[1]);
		// Turning (2,3) also sets links[0][2], after which the element at (1,5) shows 11 and its
		// anchor sprite takes variant 1.
		assertEquals(1, GameEngine.links[0][2]);
		Phone.moveTo(1, 5);
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.tile(1, 5).element[1]);
		assertEquals(1, Phone.tile(1, 5).anchorSprite.variant);
		Phone.moveTo(2, 4);
		assertEquals(3, Phone.tile(2, 4).sprites[2].type);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.tile(2, 4).sprites[2].type);
		Phone.moveTo(2, 2);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.tile(2, 2).element[1]);
		assertEquals(1, Phone.tile(2, 2).anchorSprite.variant);
	}

	@Test
	public void aTrainWaitsAtAClosedSignalThenReachesItsGoalAndTheNextStageLoads() {
		stage(0);
		Phone.press(Phone.FIRE);
		Phone.moveTo(2, 2);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.moveTo(2, 4);
		Phone.press(Phone.FIRE);
		// While (2,3) is closed the train waits with pixelXPos 2 * 24 + 12 = 60.
		Phone.waitFor(() -> Phone.tile(2, 3).element[5] == 0);
		assertEquals(2 * 24 + 12, train(0).pixelXPos);
		Phone.moveTo(2, 3);
		Phone.press(Phone.FIRE);
		Phone.moveTo(1, 5);
		Phone.press(Phone.FIRE);
		// State 15 follows the goal with a score of 1. LEFT_SOFT then loads stage index 1, which
		// has two units.
		Phone.waitFor(() -> GameCanvas.state == 15);
		assertEquals(1, GameEngine.scores[0][0]);
		assertEquals(6, train(0).tileX);
		assertEquals(GameEngine.getText(112), GameCanvas.messages[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded(9);
		assertEquals(1, GameCanvas.stage);
		assertEquals(2, GameEngine.units.length);
		assertEquals(144, GameEngine.menus[16][4]);
	}

	@Test
	public void aTrainSentToTheWrongBranchStopsAtItsTrackEnd() {
		stage(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> train(0).moving != 0);
		// With no element turned, the train stops at (3,2) and the stage neither ends nor scores.
		Phone.waitFor(() -> train(0).moving == 0);
		assertEquals(3, train(0).tileY);
		assertEquals(2, train(0).tileX);
		assertEquals(9, GameCanvas.state);
		assertEquals(0, GameEngine.scores[0][0]);
	}

	@Test
	public void aCrashFailsTheStageWhichIsRetriedOrLeft() {
		stage(1);
		Phone.press(Phone.FIRE);
		// State 16 follows the crash. LEFT_SOFT retries the same stage, and on the second crash
		// RIGHT_SOFT leaves for the main menu.
		Phone.waitFor(() -> GameCanvas.state == 16);
		assertTrue(GameCanvas.messages[0].startsWith("Crash!"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded(9);
		assertEquals(1, GameCanvas.stage);
		assertEquals(17, GameEngine.currentMenu);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.state == 16);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(GameEngine.menuActive);
		assertEquals(0, GameEngine.currentMenu);
	}

	@Test
	public void holdingATrainAtASignalClearsTheLastStage() {
		stage(1);
		Phone.press(Phone.FIRE);
		Phone.moveTo(1, 3);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.tile(1, 3).element[1]);
		// The cursor is still on the signal at (1,3), so the later FIRE turns it back once train 1
		// has passed column 3.
		Phone.waitFor(() -> Phone.tile(1, 3).element[5] == 0 && train(1).tileX > 3);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.state == 22);
		assertEquals(2, GameEngine.scores[0][0]);
		assertEquals(3, train(0).tileY);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameEngine.menuActive);
		assertEquals(0, GameEngine.currentMenu);
	}

	@Test
	public void pauseStopsTheClockAndStarWhilePausedLeavesForTheMainMenu() {
		stage(0);
		Phone.press(Phone.FIRE);
		Phone.press('0');
		// Paused, the clock stays the same over 300 ms. After '0' resumes it, '0' pauses again,
		// and '*' while paused leaves for the main menu unpaused.
		int clock = GameCanvas.progress;
		Phone.sleep(300);
		assertEquals(clock, GameCanvas.progress);
		Phone.press('0');
		Phone.waitFor(() -> GameCanvas.progress > clock);
		Phone.press('0');
		Phone.press('*');
		Phone.loaded(8);
		assertEquals(0, GameEngine.currentMenu);
		assertFalse(GameCanvas.paused);
	}

	@Test
	public void thePlayMenuRestartsAndQuitsAfterAsking() {
		stage(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.progress > 10);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, GameEngine.currentMenu);
		// Entry 3 of play menu 15 reloads the stage, so progress falls back below 10. Entry 5
		// opens menu 18, where FIRE leaves the menu open and LEFT_SOFT quits to the main menu.
		Phone.choose(3);
		Phone.loaded(9);
		assertTrue(GameCanvas.progress < 10);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(5);
		assertEquals(18, GameEngine.currentMenu);
		Phone.press(Phone.FIRE);
		assertEquals(18, GameEngine.currentMenu);
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded(8);
		assertEquals(0, GameEngine.currentMenu);
	}

	@Test
	public void nextWaitingTrainGridAndControlsCard() {
		stage(1);
		Phone.press(Phone.FIRE);
		// LEFT_SOFT moves the cursor to the next waiting train: first (2,0), then (0,3).
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, GameEngine.cursorY);
		assertEquals(0, GameEngine.cursorX);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, GameEngine.cursorY);
		assertEquals(3, GameEngine.cursorX);
		Phone.press('#');
		assertTrue(GameEngine.showGrid);
		Phone.press('#');
		assertFalse(GameEngine.showGrid);
		// '#' toggles the grid, and '*' toggles the controls card, menu 21.
		Phone.press('*');
		assertEquals(21, GameEngine.currentMenu);
		assertTrue(GameEngine.menuActive);
		Phone.press('*');
		assertFalse(GameEngine.menuActive);
	}
}
