/*
 * Drives the real editor with Phone's key presses and checks the game's static fields after each
 * step. Each test reaches an empty 8 by 8 editor board from the main menu in the @Before method.
 * Pieces are laid with Phone.pick and Phone.lay and read back through Phone.tile. Tile.canPlace is
 * also called directly, with GameEngine.errorCode and errorDetail read after each refusal. All
 * tests share one emulator per JVM, so each one depends on @Before to bring it back to the editor.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The editor: cursor, piece list, laying, turning, taking away, Tile's rules and the check. */
public class EditorTest {
	@Before
	public void emptyEditor() {
		Phone.start();
		Phone.choose(2);
		Phone.loaded(17);
		// The piece choice lives in static GameEngine fields, so it is reset here so that
		// Phone.pick always starts stepping from group 0, piece 0, rotation 0.
		GameEngine.pieceGroup = GameEngine.pieceIndex = GameEngine.pieceRotation = 0;
	}

	@Test
	public void theEditorOpensAnEmptyBoardAndTheCursorMoves() {
		assertEquals(8, GameEngine.boardWidth);
		assertEquals(8, GameEngine.gridHeight);
		// Every cell starts as pieceCodes {0, -1, -1}, and -1 marks an empty layer, as the
		// take-away checks below also read it.
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				assertArrayEquals(new int[] { 0, -1, -1 }, Phone.tile(row, col).pieceCodes);
		// '9' adds one to cursorX, and DOWN outside four-way mode adds one to both coordinates, so
		// (0,0) becomes (1,0) and then (2,1).
		Phone.press('9');
		Phone.press(Phone.DOWN);
		assertEquals(2, GameEngine.cursorX);
		assertEquals(1, GameEngine.cursorY);
	}

	@Test
	public void thePieceListChoosesGroupAndPieceAndNoPieceLaysNothing() {
		// LEFT_SOFT opens the piece list. Two DOWNs then reach group 2 and one RIGHT reaches piece
		// 1. The two LEFTs step past piece 0 to "no piece", and FIRE on the board then lays
		// nothing.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(18, GameCanvas.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameEngine.pieceGroup);
		assertEquals(1, GameEngine.pieceIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertTrue(GameEngine.noPieceSelected);
		Phone.press(Phone.FIRE);
		assertEquals(17, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[1]);
	}

	@Test
	public void layTurnAndTakeAwayTheTopPieceFirst() {
		Phone.pick(2, 0, 0);
		// Two presses bring the rotation from 0 back to 0, so this piece wraps after rotation 1.
		Phone.press('#');
		assertEquals(1, GameEngine.pieceRotation);
		Phone.press('#');
		assertEquals(0, GameEngine.pieceRotation);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.tile(0, 0).sprites[2].type);
		// The group 3 piece goes to layer 2 over the track. '*' clears the top layer first, and
		// the tile state goes 31, then 0, then 100.
		Phone.lay(0, 0, 3, 0, 1);
		assertEquals(31, Phone.tile(0, 0).state);
		Phone.press('*');
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[2]);
		assertEquals(0, Phone.tile(0, 0).state);
		Phone.press('*');
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[1]);
		assertEquals(100, Phone.tile(0, 0).state);
		// A track end's buffer is its top: it goes first, then the track.
		Phone.lay(0, 0, 2, 3, 0);
		Phone.press('*');
		assertEquals(44, Phone.tile(0, 0).sprites[3].type);
		assertEquals(5, Phone.tile(0, 0).computeMask());
		Phone.press('*');
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[1]);
	}

	/**
	 * Asserts that canPlace refuses, then returns the errorCode that the refusal left, so each
	 * case states its expected code in one line.
	 */
	private static int refusal(int row, int col, int group, int piece, int variant) {
		assertFalse(Phone.tile(row, col).canPlace(group, piece, variant));
		return GameEngine.errorCode;
	}

	@Test
	public void refusedPlacementsReportTheirErrors() {
		Phone.tile(0, 1).placePiece(2, 0, 0);
		assertEquals(7, refusal(0, 1, 6, 0, 0));
		assertEquals(GameEngine.getText(67), GameEngine.errorDetail);
		assertEquals(7, refusal(0, 1, 4, 1, 3));
		assertEquals(9, refusal(0, 0, 2, 0, 1));
		Phone.tile(2, 1).placePiece(0, 1, 0);
		Phone.tile(2, 1).placePiece(2, 0, 1);
		assertEquals(10, refusal(2, 0, 2, 0, 1));
		assertEquals(12, refusal(4, 4, 5, 0, 0));
		Phone.tile(5, 1).placePiece(2, 1, 2);
		assertEquals(13, refusal(4, 1, 2, 4, 0));
		// A layer above that would no longer fit refuses the piece under it.
		Phone.tile(6, 6).placePiece(2, 0, 0);
		Phone.tile(6, 6).placePiece(3, 0, 1);
		assertEquals(7, refusal(6, 6, 2, 0, 1));
		assertTrue(Phone.tile(6, 6).canPlace(2, 0, 0));
		// An accepted placement resets errorCode to -1 after the refusal just before it.
		assertEquals(-1, GameEngine.errorCode);
		// A crossing also fits where a track was taken away.
		Phone.tile(0, 1).clearLayer(2);
		assertTrue(Phone.tile(0, 1).canPlace(3, 0, 0));
		// A track end's closed side may meet the side of a track across it.
		Phone.tile(3, 5).placePiece(2, 0, 1);
		assertTrue(Phone.tile(4, 5).canPlace(2, 3, 0));
	}

	@Test
	public void aStationPutsItsPlatformBesideItAndGoesWithIt() {
		// The station at (0,0) puts a platform sprite of type 53 on the track tile beside it.
		// Taking the platform away at (0,1) also clears the station's layer and leaves the track
		// sprite.
		Phone.lay(0, 1, 2, 0, 0);
		Phone.lay(0, 0, 5, 0, 0);
		assertEquals(58, Phone.tile(0, 0).sprites[3].type);
		assertEquals(53, Phone.tile(0, 1).sprites[3].type);
		Phone.moveTo(0, 1);
		Phone.press('*');
		assertEquals(-1, Phone.tile(0, 1).pieceCodes[2]);
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[2]);
		assertEquals(1, Phone.tile(0, 1).sprites[2].type);
	}

	@Test
	public void layingASecondCopyOfATrainClearsTheFirst() {
		Phone.lay(0, 0, 2, 0, 1);
		// The picked piece stays chosen, so FIRE here lays the same track again at (0,1).
		Phone.moveTo(0, 1);
		Phone.press(Phone.FIRE);
		Phone.lay(0, 0, 4, 1, 3);
		assertEquals(42, Phone.tile(0, 0).sprites[3].type);
		Phone.moveTo(0, 1);
		Phone.press(Phone.FIRE);
		assertEquals(42, Phone.tile(0, 1).sprites[3].type);
		assertEquals(-1, Phone.tile(0, 0).pieceCodes[2]);
	}

	@Test
	public void theCheckFindsAnOpenTrackEndAndGoesBackToTheEditor() {
		// A lone straight leaves open ends. Entry 2 of menu 23 runs the check, which ends in state
		// 19 with error 11 and moves the cursor onto the failing tile (2,2). FIRE then returns to
		// the editor with no menu open.
		Phone.lay(2, 2, 2, 0, 1);
		Phone.moveTo(0, 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(23, GameEngine.currentMenu);
		Phone.choose(2);
		assertEquals(19, GameCanvas.state);
		assertEquals(11, GameEngine.errorCode);
		assertEquals(2, GameEngine.cursorX);
		assertEquals(2, GameEngine.cursorY);
		assertEquals(5, GameEngine.currentMenu);
		Phone.press(Phone.FIRE);
		assertEquals(17, GameCanvas.state);
		assertFalse(GameEngine.menuActive);
	}
}
