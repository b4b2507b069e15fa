package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.lordadex.honeylocation.mobile.screen.InactivityMonitor;
import com.lordadex.honeylocation.mobile.screens.InputTimeout;

import honeyserver.HoneyServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of a test: the server replacement and the MIDlet started by
 * MicroEmulator (headless) with the device stand-ins, and the keys and
 * commands a user presses.
 */
public final class Phone {
    /**
     * Key codes of the left and right soft keys as the emulator delivers them.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static HoneyServer server;
    public static HoneyLocationMIDlet midlet;

    private Phone() {
    }

    /** Starts the server and the MIDlet once per JVM; returns the MIDlet. */
    public static synchronized HoneyLocationMIDlet start(String... properties) throws Exception {
        if (midlet != null)
            return midlet;
        Properties accounts = new Properties();
        accounts.setProperty("demo", "honey");
        accounts.setProperty("friend", "bee");
        server = new HoneyServer(accounts);
        // Port 0 lets the server pick a free port.
        int port = server.start(0, new File(HoneyServer.KEYSTORE));
        // A fresh home per run, so the emulator's store and files start empty.
        File home = new File("target/phone-home-" + System.nanoTime());
        home.mkdirs();
        File fixes = new File(home, "fixes.txt");
        try (FileWriter w = new FileWriter(fixes)) {
            // 40 fixes, each 0.0005 further in latitude and longitude. Example: fix 2 is 52.521
            // 13.406. The last field cycles 0 to 9.
            for (int i = 0; i < 40; i++)
                w.write((52.52 + i * 0.0005) + " " + (13.405 + i * 0.0005) + " 35 " + (i % 10) + "\n");
        }
        System.setProperty("user.home", home.getAbsolutePath());
        // All HTTP(S) traffic goes to the local server as proxy. Tests break requests by changing
        // https.proxyPort.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", HoneyServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", HoneyServer.KEYSTORE_PASSWORD);
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("location.fixes", fixes.getPath());
        System.setProperty("location.fixes.interval", "200");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png&width=320&height=240");
        System.setProperty("Cell-ID", "4711");
        for (int i = 0; i + 1 < properties.length; i += 2)
            System.setProperty(properties[i], properties[i + 1]);
        // The system class loader is used so that the tests and the MIDlet share the same
        // singletons, such as LocationStore.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                HoneyLocationMIDlet.class.getName()});
        midlet = (HoneyLocationMIDlet) MIDletBridge.getCurrentMIDlet();
        assertNotNull("MIDlet started", midlet);
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen is of the given class. */
    public static <T> T waitFor(Class<T> type) throws InterruptedException {
        return waitFor(type, 15000);
    }

    /**
     * Polls every 50 ms. On timeout the failure names what is showing.
     */
    public static <T> T waitFor(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (type.isInstance(d))
                return type.cast(d);
            Thread.sleep(50);
        }
        fail("expected " + type.getSimpleName() + " but showing " + current());
        return null;
    }

    /** Waits until the condition holds. */
    public static void waitUntil(String what, Condition condition) throws Exception {
        // Fixed limit of 20 s with a poll every 100 ms. The condition may throw, which ends the
        // wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Presses and releases a key on the current canvas, once the screens take
     * keys again: a key whose release reached the next screen stays held
     * until the screens' input timer lets it go.
     */
    public static void press(int keyCode) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // Waits at most 2 s for the input timers and then presses anyway.
        while ((!InputTimeout.getInstance().isKeyIdle() || InactivityMonitor.getInstance().isKeyActive())
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Thread.sleep(50);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, FIRE, ...). */
    public static void pressGame(int gameAction) throws InterruptedException {
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Moves a list to the given entry from the top and selects it. */
    public static void select(int index) throws InterruptedException {
        // Twelve UP presses reach the first entry of any list with up to 13 entries, as long as UP
        // stops at the top.
        for (int i = 0; i < 12; i++)
            pressGame(Canvas.UP);
        for (int i = 0; i < index; i++)
            pressGame(Canvas.DOWN);
        pressGame(Canvas.FIRE);
    }

    /** Chooses the command with the given label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public, so reflection is needed. The first command with a matching
        // label wins.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(d)) {
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, d);
                Thread.sleep(50);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    /** Reads a field of an object, private ones included. */
    public static <T> T field(Object object, String name, Class<T> type) throws Exception {
        // The object's own class is searched before its superclasses, and the first field with a
        // matching name wins.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return type.cast(f.get(object));
                }
            }
        }
        fail("no field " + name + " in " + object);
        return null;
    }

    public static String text(int key) {
        return ResourceStore.getInstance().getText(key);
    }

    /** Logs in with the demo account from the menu, as a user does. */
    public static void logIn() throws Exception {
        LocationStore.getInstance().saveConfString("demo", 6);
        LocationStore.getInstance().saveConfString("honey", 7);
        waitFor(com.lordadex.honeylocation.mobile.screen.MainCanvas.class);
        press(RIGHT_SOFT);
        waitFor(com.lordadex.honeylocation.mobile.screens.MainMenuScreen.class);
        select(0);
        waitUntil("logged in", () -> midlet.getSyncState().isLoggedIn());
        waitUntil("wait screen left", () -> !(current() instanceof com.lordadex.honeylocation.mobile.screens.FormDisplay));
        waitFor(com.lordadex.honeylocation.mobile.screen.MainCanvas.class);
    }
}
