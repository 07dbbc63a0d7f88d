/*
 * Runs as four steps in name order that share the emulator, its memory record store and the static
 * laid array, so each step starts where the last one stopped. Step 1 lays a loop and copies every
 * tile's pieceCodes. Step 2 compares the board after going from view mode back to the editor. Step
 * 3 saves the layout to slot 1 and reopens it from the main menu. Step 4 deletes it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One layout's way: laid in the editor, checked, run in view mode, edited, saved, opened, deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LayoutTest {
	/**
	 * Holds one pieceCodes copy per cell, indexed row * 8 + col, written in step 1 and compared in
	 * step 2.
	 */
	private static int[][] laid = new int[8 * 8][];

	private static WorldSprite train() {
		return GameEngine.units[0][0];
	}

	/**
	 * FIRE on the junction at (1,1) turns its element from 0 to 1. The train then passes (1,0) and
	 * reaches (0,0) while still moving.
	 */
	private static void junctionSendsTheTrainAroundTheLoop() {
		Phone.moveTo(1, 1);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.tile(1, 1).element[1]);
		Phone.waitFor(() -> train().tileY == 1 && train().tileX == 0);
		Phone.waitFor(() -> train().tileY == 0 && train().tileX == 0);
		assertEquals(1, train().moving);
	}

	@Test
	public void step1ALoopLaidInTheEditorRunsInViewModeAfterTheCheck() {
		Phone.start();
		Phone.choose(2);
		Phone.loaded(17);
		// A loop of curves and a straight, with a junction whose branch ends in a track end.
		Phone.lay(0, 0, 2, 1, 3);
		Phone.lay(0, 1, 2, 0, 1);
		Phone.lay(0, 2, 2, 1, 0);
		Phone.lay(1, 2, 2, 1, 1);
		Phone.lay(1, 0, 2, 1, 2);
		Phone.lay(1, 1, 2, 2, 2);
		Phone.lay(2, 1, 2, 3, 2);
		Phone.lay(0, 1, 4, 1, 3);
		// Copies each array, so step 2 compares against the values as they were laid.
		for (int i = 0; i < laid.length; i++)
			laid[i] = Phone.tile(i / 8, i % 8).pieceCodes.clone();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(2);
		Phone.loaded(21);
		// A layout that runs straight from the editor has no save slot, shown as selectedSave -1.
		assertEquals(-1, GameEngine.selectedSave);
		assertEquals(1, GameEngine.units.length);
		assertEquals(0, Phone.tile(1, 1).element[0]);
		assertEquals(0, GameEngine.cursorY);
		assertEquals(1, GameEngine.cursorX);
		junctionSendsTheTrainAroundTheLoop();
	}

	@Test
	public void step2EditGoesBackToTheEditorWithTheSameBoard() {
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(27, GameEngine.currentMenu);
		assertEquals(109, GameEngine.menus[27][14]);
		Phone.choose(4);
		Phone.loaded(17);
		for (int i = 0; i < laid.length; i++)
			assertArrayEquals(laid[i], Phone.tile(i / 8, i % 8).pieceCodes);
	}

	@Test
	public void step3ASavedLayoutOpensFromTheMainMenuAndItsJunctionTurns() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(3);
		Phone.choose(1);
		assertEquals(19, GameEngine.currentMenu);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(GameEngine.menuActive);
		// With createIfNecessary false, openRecordStore throws if the store is absent, so this
		// line fails unless the save created "layout1".
		RecordStore.openRecordStore("layout1", false).closeRecordStore();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded(8);
		Phone.choose(3);
		// Slot 1's label changes from 109, the value shown while no slot is saved, to 101.
		assertEquals(101, GameEngine.menus[3][6]);
		Phone.choose(1);
		Phone.loaded(21);
		assertEquals(1, GameEngine.selectedSave);
		assertEquals(101, GameEngine.menus[27][14]);
		junctionSendsTheTrainAroundTheLoop();
	}

	@Test
	public void step4ADeletedLayoutNoLongerOpens() {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(3);
		assertEquals(20, GameEngine.currentMenu);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded(8);
		Phone.choose(3);
		assertEquals(109, GameEngine.menus[3][6]);
		// After the delete, slot 1 shows 109 again and nothing is highlighted.
		assertEquals(-1, GameEngine.menuSelection);
	}
}
