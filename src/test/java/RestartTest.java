/*
 * Runs the game twice in child JVMs that share one temporary user.home, so the second run sees the
 * file record store left by the first. Each child prints "RESULT " lines, and run joins their text
 * with '|' for the test to compare. A child exits with 0 only when play returns.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Exit, and what a restart of the emulator keeps in its file record store; run in child JVMs. */
public class RestartTest {
	/** "first": sets the four-way option, saves a layout to slot 2 and exits; "second": reports. */
	public static void main(String[] args) {
		// Exits with a status that the parent reads through waitFor, 1 for any throwable.
		try {
			play(args[0]);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void play(String phase) {
		Phone.start("file");
		if (phase.equals("first")) {
			Phone.choose(4);
			Phone.choose(3);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.choose(2);
			Phone.loaded(17);
			Phone.lay(0, 1, 2, 0, 1);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.choose(3);
			Phone.choose(2);
			Phone.press(Phone.LEFT_SOFT);
			Phone.home();
			Phone.choose(7);
			Phone.press(Phone.FIRE);
			// Records the menu shown after Exit (entry 7) and FIRE, then LEFT_SOFT confirms and
			// the child waits for GameCanvas.running to drop.
			int asked = GameEngine.currentMenu;
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(() -> !GameCanvas.running);
			System.out.println("RESULT asked " + asked + " state " + GameCanvas.state);
		} else {
			Phone.choose(3);
			System.out.println("RESULT four-way " + GameEngine.hasSetting(4) + " slots " + GameEngine.menus[3][6] + " "
					+ GameEngine.menus[3][10] + " " + GameEngine.menus[3][14]);
			Phone.choose(2);
			Phone.loaded(21);
			System.out.println("RESULT view " + GameEngine.tiles[0][1].sprites[2].type);
		}
	}

	private static String run(File home, String phase) throws Exception {
		// Uses the parent's java and class path, with user.home pointed at the shared temporary
		// directory.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest", phase)
				.redirectErrorStream(true).start();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.InputStream in = child.getInputStream();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		for (int c; (c = in.read()) != -1;)
			bytes.write(c);
		String out = bytes.toString();
		// The child's whole output is the assertion message, so a failure shows its log.
		assertEquals(out, 0, child.waitFor());
		StringBuilder results = new StringBuilder();
		for (String line : out.split("\n"))
			if (line.startsWith("RESULT "))
				results.append(line.substring(7)).append('|');
		return results.toString();
	}

	@Test
	public void exitEndsTheMidletAndOptionsAndLayoutsSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals("asked 10 state 7|", run(home, "first"));
		// The second run finds four-way mode on, slot 2 labelled 101 between two 109 slots, and
		// sprite type 2 at (0,1) in view mode.
		assertEquals("four-way true slots 109 101 109|view 2|", run(home, "second"));
	}
}
