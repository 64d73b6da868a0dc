package lines;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one LinesCanvas and drives its tick() and repaint() from a thread
 * about every 50 ms while the MIDlet is active; pauseApp and destroyApp end the thread.
 */
public final class App extends MIDlet implements Runnable {
	static App midlet;

	private LinesCanvas canvas;
	private volatile Thread loop;

	protected void startApp() {
		if (midlet == null) {
			midlet = this;
			canvas = new LinesCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loop == self) {
			long now = System.currentTimeMillis();
			canvas.tick((int) (now - last));
			canvas.repaint();
			last = now;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
