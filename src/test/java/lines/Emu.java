package lines;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts lines.App in MicroEmulator, headless with record stores in memory, as the README's start
 * does, and reaches the game's classes (loaded by the emulator's MIDlet class loader) by
 * reflection.
 */
final class Emu {
	static final int SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	final RecordStoreManager store;
	final MIDlet midlet;
	final Canvas canvas;
	final DisplayAccess display;
	Image screen;

	/** Starts the game; store carries the record stores over from an earlier start, or is null. */
	Emu(RecordStoreManager store, String jadLines, String... appClassPath) throws Exception {
		this.store = store != null ? store : new MemoryRecordStoreManager();
		List<String> params = new ArrayList<String>();
		params.add("--resizableDevice");
		params.add("128");
		params.add("160");
		for (String path : appClassPath) {
			params.add("--appclasspath");
			params.add(path);
		}
		params.add("--appclasspath");
		params.add("target/classes");
		File jad = File.createTempFile("lines", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("MIDlet-1: Lines, , lines.App\nMIDlet-Name: Lines\nMIDlet-Vendor: Lines\nMIDlet-Version: 1.0.0\n" + jadLines);
		writer.close();
		params.add("--propertiesjad");
		params.add(jad.getPath());
		params.add("lines.App");
		Common common = (Common) field(Headless.class, "emulator").get(new Headless());
		common.setRecordStoreManager(this.store);
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (Canvas) get(midlet, "canvas");
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		sync();
	}

	Emu() throws Exception {
		this(null, "");
	}

	/** Stops the MIDlet's own tick loop, so that the test drives tick() with fixed deltas. */
	Emu manual() throws Exception {
		Thread loop = (Thread) get(midlet, "loop");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		loop.join(5000);
		return this;
	}

	/** Past both splashes to the sound question, then with select (sound on) to the main menu. */
	Emu menu() throws Exception {
		manual();
		tick(3000);
		tick(3000);
		key(SELECT);
		return this;
	}

	Class<?> cls(String name) throws Exception {
		return canvas.getClass().getClassLoader().loadClass("lines." + name);
	}

	static Field field(Class<?> type, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** target's class, or target itself when it is a Class (its statics). */
	static Class<?> type(Object target) {
		return target instanceof Class ? (Class<?>) target : target.getClass();
	}

	/** The instance that target's members belong to: none for a Class. */
	static Object instance(Object target) {
		return target instanceof Class ? null : target;
	}

	static Object get(Object target, String name) throws Exception {
		return field(type(target), name).get(instance(target));
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(type(target), name).set(instance(target), value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : type(target).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(instance(target), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object get(String name) throws Exception {
		return get(canvas, name);
	}

	void set(String name, Object value) throws Exception {
		set(canvas, name, value);
	}

	Object call(String name, Object... args) throws Exception {
		return call(canvas, name, args);
	}

	int state() throws Exception {
		return (Integer) get("screenState");
	}

	byte option(int index) throws Exception {
		return ((byte[]) get("options"))[index];
	}

	String string(int id) throws Exception {
		return (String) call(cls("ResourceLoader"), "lookupString", id);
	}

	Object menu(String name) throws Exception {
		return get(get("menu"), name);
	}

	/** The labels of the menu's items. */
	List<String> items() throws Exception {
		List<String> labels = new ArrayList<String>();
		for (Object item : (Vector<?>) menu("items")) {
			labels.add((String) get(item, "label"));
		}
		return labels;
	}

	byte[][] board() throws Exception {
		return (byte[][]) get("board");
	}

	int balls() throws Exception {
		int balls = 0;
		for (byte[] column : board()) {
			for (byte cell : column) {
				balls += cell >= 0 ? 1 : 0;
			}
		}
		return balls;
	}

	/** Waits until the display's event queue has handled what is in it and what that puts in. */
	void sync() throws Exception {
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.getDisplay().callSerially(done::countDown);
			for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == midlet; wait++) {
				if (done.await(50, TimeUnit.MILLISECONDS)) {
					break;
				}
			}
		}
	}

	/** One tick of delta ms and a repaint, as the MIDlet's loop does. */
	void tick(int delta) throws Exception {
		call("tick", delta);
		screen = Image.createImage(128, 160);
		call("paint", screen.getGraphics());
	}

	/** Presses and releases a key, with a tick while it is down. */
	void key(int code) throws Exception {
		display.keyPressed(code);
		sync();
		tick(0);
		display.keyReleased(code);
		sync();
	}

	void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	int pixel(int x, int y) {
		return pixel(screen, x, y);
	}

	/** Whether a pixel of the rectangle is white, as the font's letters are. */
	boolean white(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		for (int p : rgb) {
			if ((p & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
