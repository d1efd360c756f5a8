/*
 * Runs the drawing loop for a MainGamePanel on its own thread. Each pass locks the surface's
 * canvas, has the panel render into it, then posts the canvas back. setRunning(true) must be
 * called before start(), or run exits at once; setRunning(false) ends the loop after the current
 * frame.
 */
package qualavex.btcontrollerfull;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MainThread extends Thread {
	private static final String TAG = "MainThread";

	public void setRunning(boolean running) {
		this.running = running;
	}

	private SurfaceHolder surfaceHolder;
	private MainGamePanel gamePanel;
	/**
	 * Volatile so that a setRunning call made on another thread is seen by the loop in run.
	 */
	private volatile boolean running;

	public MainThread(SurfaceHolder surfaceHolder, MainGamePanel gamePanel) {
		super();
		Tools.stat("MainThread", "MainThread Constructor");

		this.surfaceHolder = surfaceHolder;
		this.gamePanel = gamePanel;

	}

	@Override
	public void run() {
		Tools.stat("MainThread", "Starting game loop");
		while (running) {

			Canvas canvas = null;
			try {

				canvas = this.surfaceHolder.lockCanvas();
				// Holding the holder's monitor keeps render from overlapping any other code that
				// synchronizes on the same holder.
				synchronized (surfaceHolder) {

					this.gamePanel.render(canvas);

				}
			} finally {
				// in case of an exception the surface is not left in
				// an inconsistent state
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			} // end finally
		}
	}
}
