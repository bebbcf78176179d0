import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's 240x320 phone without a window, record stores in memory, and a
 * fresh game on it.
 */
final class Phone {
	/**
	 * Made once for the whole test run and emptied by every boot.
	 */
	private static MemoryRecordStoreManager stores;

	/* A new game (record stores emptied, slot 0 picked on the start screen) with its first map loaded, before the opening event. */
	static MainCanvas start() {
		MainCanvas game = boot();
		// Fire picks slot 0, and eight ticks load the first map.
		game.keyPressed(-5);
		ticks(game, 8);
		return game;
	}

	/* The canvas as the MIDlet creates it, on empty record stores. */
	static MainCanvas boot() {
		if (stores == null)
			init();
		// Stores are emptied so that saves from earlier tests never show on the start screen.
		stores.deleteStores();
		return new MainCanvas(null);
	}

	/* The canvas started again on the record stores as they are. */
	static MainCanvas reboot() {
		// Stores are kept, so a save written before the restart is there to load.
		return new MainCanvas(null);
	}

	static void ticks(MainCanvas game, int n) {
		for (int i = 0; i < n; i++)
			game.tick();
	}

	/* A new game on the field, the opening event and the tutorial (event 4) already seen. */
	static MainCanvas field() {
		MainCanvas game = start();
		game.data.visited[0] = game.data.visited[4] = true;
		return game;
	}

	/* A new game moved to map mapId with the hero at x, y, every event seen. */
	static MainCanvas onMap(int mapId, int x, int y) {
		MainCanvas game = field();
		for (int i = 0; i < game.data.visited.length; i++)
			game.data.visited[i] = true;
		return moveTo(game, mapId, x, y);
	}

	/* The hero taken to map mapId at x, y, as an exit does. */
	static MainCanvas moveTo(MainCanvas game, int mapId, int x, int y) {
		// This sets what an exit sets: the next map, the spawn point, a transition timer of 8 and
		// the loading screen (11). Eight ticks run the timer out.
		Core.battle.battleActor.nextMap = (short) mapId;
		game.data.spawnX = x;
		game.data.spawnY = y;
		Core.battle.counter.transitionTimer = 8;
		game.screen = 11;
		ticks(game, 8);
		return game;
	}

	private static void init() {
		// Headless, so AWT opens no window.
		System.setProperty("java.awt.headless", "true");
		final InputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return new NoUiDisplayComponent();
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(context, "org/microemu/device/large/device.xml");
		stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return stores;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return null;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context) {
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				// MIDP's code for allowed, so every permission check passes.
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		stores.init(null);
	}
}
