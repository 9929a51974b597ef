/*
 * Installs a MicroEmulator J2SE device and, separately, an emulator with an in-memory record
 * store, so tests can create Images, draw and use RecordStore without a window. init is guarded by
 * a static flag under the class lock, so only the first call in a JVM builds and registers the
 * device. memoryStore swaps the bridge's emulator on every call, so each call starts with an empty
 * store. Tests call init before any image work and memoryStore before saving or loading.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator's J2SE device, so that tests can make Images and draw without a display. */
public final class Device {
	/**
	 * Set only after the device is registered, so a call whose device setup throws leaves it false
	 * and a later call tries again.
	 */
	private static boolean ready;

	public static synchronized void init() {
		if (ready) {
			return;
		}
		// The display, font manager and input method are created once with this context and handed
		// out by its getters; there is no display component, because nothing is shown on screen.
		EmulatorContext ctx = new EmulatorContext() {
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Goes through the anonymous class, so a name without a leading slash resolves against
			// this package.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		// The device description is read through ctx, which is why the context must exist before
		// this call.
		device.init(ctx, "org/microemu/device/resizable/device.xml");
		// After this, image and graphics calls find this device through DeviceFactory.
		DeviceFactory.setDevice(device);
		ready = true;
	}

	/** Gives the game a fresh in-memory RecordStore, as the emulator gives it a file-backed one. */
	public static void memoryStore() {
		// A new MemoryRecordStoreManager each time, so records saved before this call are no
		// longer visible.
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			RecordStoreManager store = new MemoryRecordStoreManager();
			public RecordStoreManager getRecordStoreManager() { return store; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			// Every permission is answered with 1, the value MIDP's checkPermission uses for
			// allowed; the other callbacks return null or false or do nothing.
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}
}
