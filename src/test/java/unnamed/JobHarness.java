package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Assert;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import basic.BeginMidlet;

/**
 * Runs the real MIDlet {@code basic.BeginMidlet} in MicroEmulator inside the test JVM, as the start
 * command does (MIDlet class loaded through the system class loader, so the test sees the game's
 * statics), without a window and with record stores in memory (in files for a job that needs a
 * restart). Keys go through the game's canvas
 * (codes as the default device gives them: arrows -1..-4, fire -5, soft keys -6/-7, digits '0'..'9').
 * The game keeps its state in statics, so the MIDlet starts once per JVM (Surefire forks one JVM
 * per test class); a test class that needs several steps chains them in one test.
 */
public final class JobHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** One frame of the game loop. */
	public static final int FRAME_MS = 63;

	private static Common emulator;
	/** Set when the MIDlet asked the platform to open a link. */
	public static volatile String platformRequest;

	private JobHarness() {
	}

	/** Starts the MIDlet (once per JVM) with record stores in memory, and waits until its canvas runs. */
	public static synchronized BeginMidlet start() {
		return start("memory");
	}

	/**
	 * For a job that needs a restart: starts the MIDlet (first start in this JVM) with record stores in
	 * files, as the start command keeps them, under home (instead of ~/.microemulator). A restart is a
	 * new JVM: see runInNewJvm.
	 */
	public static synchronized BeginMidlet startWithFileStores(java.io.File home) {
		System.setProperty("user.home", home.getAbsolutePath());
		return start("file");
	}

	/**
	 * Runs mainClass's main in a new JVM with this class path and the given arguments, waits for it
	 * (failing the test after timeoutMs) and returns what it printed.
	 */
	public static String runInNewJvm(Class mainClass, long timeoutMs, String... args) {
		try {
			List command = new ArrayList();
			command.add(System.getProperty("java.home") + "/bin/java");
			command.add("-cp");
			command.add(System.getProperty("java.class.path"));
			command.add(mainClass.getName());
			command.addAll(java.util.Arrays.asList(args));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try {
					process.getInputStream().transferTo(out);
				} catch (java.io.IOException e) {
				}
			});
			reader.start();
			if (!process.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				Assert.fail("the second JVM did not end: " + out);
			}
			reader.join();
			return out.toString("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static BeginMidlet start(String recordStores) {
		if (emulator == null) {
			List params = new ArrayList();
			params.add("--appclassloader");
			params.add("system");
			params.add("--rms");
			params.add(recordStores);
			params.add("basic.BeginMidlet");
			emulator = Emulator.launch(params);
		}
		waitUntil("the MIDlet shows its canvas", 10000, () -> BeginMidlet.instance != null
			&& BeginMidlet.gameCanvas != null
			&& Display.getDisplay(BeginMidlet.instance).getCurrent() == BeginMidlet.gameCanvas);
		return BeginMidlet.instance;
	}

	public static GameCanvas canvas() {
		return BeginMidlet.gameCanvas;
	}

	/** The screen on top of the game's stack (null when empty). */
	public static BaseScreen top() {
		return GameCanvas.topScreen();
	}

	/** Holds the key for two frames, releases it and lets one more frame pass. */
	public static void press(int keyCode) {
		hold(keyCode, 2);
		frames(1);
	}

	/** Holds the key down for the given number of frames and releases it. */
	public static void hold(int keyCode, int frameCount) {
		// as a player, who reads a message before he presses: its first frames drop keys
		waitUntil("the message takes keys", 2000, () -> !(top() instanceof MessageBox) || ((MessageBox) top()).delayFrames == 0);
		canvas().keyPressed(keyCode);
		frames(frameCount);
		canvas().keyReleased(keyCode);
	}

	/**
	 * Lets n frames of the game loop pass: at least n frame times, and on a busy machine until the
	 * loop has counted n frames (it does not count while the game holds its clock, GameCanvas.frozen,
	 * or while the MIDlet is paused).
	 */
	public static void frames(int n) {
		long start = System.currentTimeMillis();
		long counted = GameCanvas.frameCount;
		try {
			Thread.sleep((long) n * (FRAME_MS + 10));
			while (GameCanvas.frameCount - counted < n && !GameCanvas.frozen && !BeginMidlet.paused
				&& System.currentTimeMillis() - start < (long) n * 400) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits (polling each frame) until the condition holds, failing the test after timeoutMs. */
	public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting until " + what + " (top screen: " + describe(top()) + ")");
			}
			frames(1);
		}
	}

	/** Waits until a screen of the given class is on top. */
	public static <T extends BaseScreen> T waitForTop(Class<T> type, long timeoutMs) {
		waitUntil(type.getSimpleName() + " is on top", timeoutMs, () -> type.isInstance(top()));
		return type.cast(top());
	}

	/**
	 * Starts the MIDlet and goes the player's way to the title menu's entries: answers the music
	 * question (right soft key 是 when music, else left soft key 否) and presses a key at "press any key".
	 */
	public static MenuScreen toTitleMenu(boolean music) {
		start();
		waitUntil("the music question is asked", 5000, () -> SplashScreen.logoImage3 != null
			&& intField(SplashScreen.class, "state") == 3 && intField(SplashScreen.class, "delayFrames") < 0);
		press(music ? RIGHT_SOFT : LEFT_SOFT);
		MenuScreen menu = waitForTop(MenuScreen.class, 3000);
		waitUntil("the cover has faded in and \"press any key\" blinks", 5000, () -> intField(menu, "idleCounter") >= 5);
		press('5');
		waitUntil("the entries show", 1000, () -> intField(menu, "state") == 0);
		return menu;
	}

	/**
	 * From the title menu's entries: new game with the default name (OK on 新游戏, then 是), and waits
	 * until the map takes the d-pad.
	 */
	public static MapScene newGame(MenuScreen menu) {
		waitUntil("new game is chosen", 2000, () -> intField(menu, "selectIndex") == MenuScreen.newGameIndex);
		press(FIRE);
		waitUntil("是否使用默认名字 is asked", 1000, () -> intField(menu, "state") == 1);
		press(FIRE);
		waitUntil("the first map takes the d-pad", 10000, () -> top() instanceof MapScene && MapScene.player != null
			&& MapScene.controlMode == 1 && BeginMidlet.mapScene.visible);
		return (MapScene) top();
	}

	/**
	 * One step on the map: holds the d-pad key until the lead starts to walk, then waits until the
	 * step ends. Tells whether the lead stands on another tile.
	 */
	public static boolean step(int keyCode) {
		Sprite lead = MapScene.player;
		int x = lead.getTileX(), y = lead.getTileY();
		canvas().keyPressed(keyCode);
		long end = System.currentTimeMillis() + 1000;
		while (MapScene.controlMode != 2 && lead.getTileX() == x && lead.getTileY() == y
			&& System.currentTimeMillis() < end) {
			frames(1);
		}
		canvas().keyReleased(keyCode);
		waitUntil("the step ends", 3000, () -> MapScene.controlMode != 2);
		return lead.getTileX() != x || lead.getTileY() != y;
	}

	/**
	 * Walks into what stands in front of the lead (an NPC, a chest, a rock): holds the d-pad key until the map
	 * hands control to the script this starts, and lets go at once, so that the key does not also close the
	 * first message.
	 */
	public static void bump(int keyCode) {
		holdUntil(keyCode, () -> MapScene.controlMode == 0);
	}

	/** Holds the key until the condition holds (2 s at most) and lets go at once. */
	public static void holdUntil(int keyCode, BooleanSupplier condition) {
		canvas().keyPressed(keyCode);
		long end = System.currentTimeMillis() + 2000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		canvas().keyReleased(keyCode);
		frames(2);
	}

	/** Pauses the MIDlet as the host does when its window is minimised (pauseApp). */
	public static void pauseMidlet() {
		MIDletAccess access = MIDletBridge.getMIDletAccess(BeginMidlet.instance);
		access.pauseApp();
	}

	/** Resumes the MIDlet as the host does when its window is restored (startApp). */
	public static void resumeMidlet() {
		try {
			MIDletBridge.getMIDletAccess(BeginMidlet.instance).startApp();
		} catch (MIDletStateChangeException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field (also a private one) of a game object, or a static one when target is a Class. */
	public static Object field(Object target, String name) {
		try {
			Class type = target instanceof Class ? (Class) target : target.getClass();
			java.lang.reflect.Field field = null;
			for (; field == null && type != null; type = type.getSuperclass()) {
				try {
					field = type.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
				}
			}
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException("no field " + name, e);
		}
	}

	public static int intField(Object target, String name) {
		return ((Number) field(target, name)).intValue();
	}

	private static String describe(BaseScreen screen) {
		return screen == null ? "none" : screen.getClass().getSimpleName();
	}
}
