/**
 * Starts itself from the constructor; progress reaches 100 after loading and 101 just before the
 * state switch.
 */
public final class MoveThread extends Thread {
	public GameCanvas target;

	public int nextState = -1;

	public int loadMode = 0;

	public int progress = 0;

	public MoveThread(GameCanvas canvas, int from, int to) {
		target = canvas;
		nextState = to;
		loadMode = from;
		// The overlay is set before the thread starts, as loadScreen reads it at once.
		GameCanvas.overlay = this;
		start();
	}

	public final void run() {
		synchronized (this) {
			target.loadScreen(loadMode, nextState);
			progress = 100;
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			progress = 101;
			target.setState(nextState);
			GameCanvas.overlay = null;
		}
	}
}
