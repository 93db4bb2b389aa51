package engine;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Test helper: runs engine.GameMIDlet in MicroEmulator without a window (its own MIDlet class loader,
 * file record stores under this JVM's user.home), presses keys on the game's canvas the way the phone
 * does, and reads the game's state by reflection.
 */
public final class Phone {
	/**
	 * These are the key codes handed to the canvas's keyPressed and keyReleased.
	 */
	public static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public final MIDlet midlet;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Starts the game with empty record stores. */
	public static Phone start() {
		// Deleting the store directory gives each start empty record stores. restart skips this so
		// saves survive.
		wipe(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the game again, keeping the record stores of the previous run. */
	public static Phone restart() {
		Headless.main(new String[] { "--rms", "file", "engine.GameMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// reflection's generated accessors must not pass through MicroEmulator's class rewriting
		if (midlet.getClass().getClassLoader() instanceof MIDletClassLoader) {
			((MIDletClassLoader) midlet.getClass().getClassLoader()).disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
		}
		return new Phone(midlet);
	}

	/**
	 * Children are removed before their parent because File.delete fails on a non-empty directory.
	 * A missing path gives null from listFiles and a failed delete, and both are ignored.
	 */
	private static void wipe(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				wipe(files[i]);
			}
		}
		f.delete();
	}

	/** The game's class of that name, as the MIDlet's class loader holds it. */
	public Class type(String name) {
		try {
			// Names without a dot get the prefix "unnamed.". The lookup goes through the MIDlet's
			// loader and runs static initialisers. A class loaded by the test's own loader would
			// be a different class with separate statics.
			return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of a game class, followed by a dotted path of instance fields. */
	public Object stat(String className, String path) {
		String[] parts = path.split("\\.");
		Object value = field(type(className), null, parts[0]);
		for (int i = 1; i < parts.length; i++) {
			value = get(value, parts[i]);
		}
		return value;
	}

	public Object get(Object target, String path) {
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			// Each step uses the runtime class of the current value. A null part of the path
			// throws NullPointerException, which await treats as state not there yet.
			target = field(target.getClass(), target, parts[i]);
		}
		return target;
	}

	public void set(Object target, String name, Object value) {
		try {
			// A Class target means a static field, read or written with a null instance.
			find(target instanceof Class ? (Class) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public Object call(Object target, String name, Object... args) {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// The first method found with this name and argument count wins. Overloads of
				// equal arity are not told apart. Boxed arguments are unboxed by invoke.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					try {
						methods[i].setAccessible(true);
						return methods[i].invoke(target instanceof Class ? null : target, args);
					} catch (Exception e) {
						// AssertionError is an Error, not a RuntimeException, so await does not
						// swallow it. A failing call ends the test at once.
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Object field(Class c, Object target, String name) {
		try {
			return find(c, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field find(Class c, String name) {
		// The search walks up the superclasses so inherited private fields are found. A field
		// declared lower in the hierarchy hides one of the same name above it.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// A misspelt path fails at once even inside await, because this error is not retried.
		throw new AssertionError("no field " + name + " in " + c.getName());
	}

	/** The running engine (GameMain), or null before the loop has made one. */
	public Object game() {
		Object view = stat("GameView", "instance");
		// The view exists before the engine does, so this stays null until the loop sets stage.
		return view == null ? null : get(view, "stage");
	}

	/** The component of the engine's active screen (0 title/logo/result, 1 menu, 2 shop, 3 battle, 4 map, 5 mini-game). */
	public int activeScreen() {
		return ((Integer) get(game(), "activeScreen")).intValue();
	}

	/** Screen component i of the engine (0 title/logo/result, 1 menu, 2 shop, 3 battle, 4 map, 5 mini-game). */
	public Object screen(int i) {
		return ((Object[]) get(game(), "screens"))[i];
	}

	/** What screen 0 shows now: the logo, the title's GameMenu or the ResultScreen. */
	public Object titleScene() {
		return get(screen(0), "current");
	}

	/** Screen 0 is active and shows the title menu (GameMenu). */
	public boolean onTitleMenu() {
		return activeScreen() == 0 && titleScene().getClass().getName().equals("unnamed.GameMenu");
	}

	/** Waits for the title menu. */
	public void awaitTitle() {
		await("the title menu", this::onTitleMenu);
	}

	/** The first title of a run: waits for the title menu, answers the sound question with OK and waits until it is taken. */
	public void answerSoundQuestion() {
		await("the sound question on the title", this::onTitleMenu);
		sleep(500);
		press(OK);
		await("sound chosen", () -> ((Boolean) stat("GameMenu", "started")).booleanValue());
	}

	/** The class's phone on the title menu: the first time a new one, its sound question answered; else its game reset. */
	public static Phone atTitle(Phone phone) {
		if (phone == null) {
			phone = start();
			phone.answerSoundQuestion();
		} else {
			phone.resetToTitle();
		}
		return phone;
	}

	/**
	 * Ends the running game with the script command `reset` (queued first; dialogs in its way closed with OK) and waits for
	 * the title menu of the new engine.
	 */
	public void resetToTitle() {
		final Object old = game();
		// reset is put at the front so it runs before anything already queued.
		enqueue(new String[] { "reset" }, true);
		await("the title after reset", () -> {
			// Any dialog standing in the way gets OK inside the condition. Each such press takes
			// at least 700 ms of the 60 s wait.
			if (game() != old) {
				return onTitleMenu();
			}
			if (dialogOpen()) {
				press(OK);
			}
			return false;
		});
	}

	/** From the title: 新游戏 (OK), then the prologue read on with FIRE until the map is idle ({@link #fireUntilIdle}). */
	public void newGameWithFire() {
		sleep(500);
		press(OK);
		await("the prologue on the map", () -> activeScreen() == 4);
		fireUntilIdle();
	}

	/**
	 * Runs the script command `scene` (map, x, y, facing), waits until the new map is loaded (a new player sprite and the
	 * scene's script or fade under way), then {@link #fireUntilIdle}.
	 */
	public void goToScene(String what, String map, String x, String y, String facing) {
		final Object before = get(game(), "map.player");
		command("scene", map, x, y, facing);
		// A new map brings a new player sprite, so the same reference means the old map is still
		// shown. Requiring a queued script or a transition stops fireUntilIdle from returning
		// before the scene's own script starts.
		await(what, () -> get(game(), "map.player") != before
				&& (intOf(game(), "queue.size") > 0 || intOf(game(), "transitionCount") > 0));
		fireUntilIdle();
	}

	/** Presses FIRE on open dialogs until the script queue is empty and no transition blocks the map (100 rounds at most). */
	public void fireUntilIdle() {
		// Each round lasts at least 100 ms, or about 700 ms when it presses. The cap is therefore
		// roughly 10 to 70 s.
		for (int i = 0; i < 100; i++) {
			if (dialogOpen()) {
				press(FIRE);
			} else if (intOf(game(), "queue.size") == 0 && intOf(game(), "transitionCount") == 0) {
				return;
			} else {
				sleep(100);
			}
		}
		throw new AssertionError("the map stays blocked");
	}

	/**
	 * Waits for the map on screen with no script queued or blocking and no dialog open (with heroStill, also the hero not
	 * moving), then 300 ms more.
	 */
	public void awaitMapIdle(final boolean heroStill) {
		await("the hero free on the map", () -> activeScreen() == 4
				&& intOf(game(), "queue.size") == 0
				&& intOf(game(), "transitionCount") == 0
				&& !dialogOpen()
				&& !(heroStill && ((Boolean) get(game(), "map.player.moving")).booleanValue()));
		sleep(300);
	}

	/** The engine's message box. */
	public Object dialog() {
		return get(game(), "dialog");
	}

	/** The message box is open (its `active` flag). */
	public boolean dialogOpen() {
		return ((Boolean) get(dialog(), "active")).booleanValue();
	}

	/** Waits for an open dialog whose text holds the words and whose page is fully typed, then presses the keys. */
	public void answer(final String words, int... keys) {
		await("the dialog " + words, () -> dialogOpen()
				&& !((Boolean) get(dialog(), "typing")).booleanValue()
				&& ((String) get(dialog(), "text")).indexOf(words) >= 0);
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
	}

	/** Queues a script on the engine as its own callers do: one command (a String[]) or a list of commands, at the back or the front. */
	public void enqueue(Object[] script, boolean front) {
		call(game(), "enqueue", script, Boolean.valueOf(front));
	}

	/** Queues one script command (its words as the scripts write them) at the back of the queue. */
	public void command(String... words) {
		enqueue(words, false);
	}

	/** An int (or other number) field at a dotted path from the target. */
	public int intOf(Object target, String path) {
		return num(get(target, path));
	}

	/** The int value of a number read from the game. */
	public static int num(Object number) {
		return ((Number) number).intValue();
	}

	/** Holds the key for a few frames and lets it go, as a thumb does. */
	public void press(int keyCode) {
		press(keyCode, 200, 500);
	}

	/**
	 * Holds the key `hold` ms, and longer until the game loop has counted two frames with it down (KeyInput keeps no
	 * press that no frame saw; a loaded machine draws slowly), then lets it go and waits `after` ms.
	 */
	public void press(int keyCode, long hold, long after) {
		Object view = stat("GameView", "instance");
		// Frames are counted from the view's frameCounter so the key stays down long enough for
		// the loop to see it.
		int last = intOf(view, "frameCounter"), frames = 0;
		call(view, "keyPressed", Integer.valueOf(keyCode));
		for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < hold
				|| frames < 4 && System.currentTimeMillis() - start < 5000;) {
			sleep(10);
			int now = intOf(view, "frameCounter");
			// A counter that goes backwards counts as one frame, since the true number across a
			// restart is unknown.
			frames += now >= last ? now - last : 1; // the counter restarts at each interval GC
			last = now;
		}
		call(view, "keyReleased", Integer.valueOf(keyCode));
		sleep(after);
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to 60 s for the condition, failing with the description. */
	public void await(String what, Condition condition) {
		// The condition is checked once more before the deadline test, so a condition that holds
		// at the last moment still passes.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (RuntimeException e) {
				// state not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted test fails instead of going on with a shorter wait.
			throw new AssertionError(e);
		}
	}
}
