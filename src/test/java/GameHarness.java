import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator without a window (as org.microemu.app.Headless does, with the
 * application properties of DominoMIDlet.jad and record stores in memory), presses keys the way
 * the keypad does, and reads the game's fields through the emulator's class loader.
 */
final class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The URLs the game handed to platformRequest. */
    static final List<String> requests = new ArrayList<String>();
    private static Class<?> game;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (requests) {
                    requests.add(url);
                }
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("DominoMIDlet");
        args.add("--propertiesjad");
        args.add(new java.io.File("DominoMIDlet.jad").getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** A key tap: press and release, then two frames for the game to take it. */
    static void tap(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        Thread.sleep(160);
    }

    static void taps(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            tap(c == '*' ? 42 : c == '#' ? 35 : c);
        }
    }

    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static Object call(String name, Class<?>[] types, Object[] args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Class<?> gameClass(String name) throws Exception {
        return game.getClassLoader().loadClass(name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
    }

    static void waitForScreen(final int screen, long millis) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentScreen") == screen && getInt("stage") == getInt("currentPhase");
            }
        }, millis);
    }

    /** From start-up through the splash, the loading bar and the sound prompt (answered no) to the title list. */
    static void toTitleList() throws Exception {
        start();
        waitForScreen(3, 30000);
        waitFor("the sound prompt", new Condition() {
            public boolean holds() throws Exception {
                return getInt("panelOpenStep") >= 4;
            }
        }, 5000);
        tap(RIGHT);
        tap(FIRE);
        waitForScreen(2, 10000);
        tap(FIRE);
        waitFor("the title list", new Condition() {
            public boolean holds() throws Exception {
                return getInt("stage") == 1;
            }
        }, 5000);
    }

    static boolean panelOpen() throws Exception {
        return !((Boolean) get("panelClosed")).booleanValue();
    }

    static byte[] record(String name) throws Exception {
        return (byte[]) call("readRecord", new Class<?>[] {String.class}, new Object[] {name});
    }

    /** A new game from the title list: the profile as it is, the map's notices, its first cell and story, the match. */
    static void newGameToMatch() throws Exception {
        newGameToMap();
        through(4);
    }

    /** Fire until the given screen shows: through story pages and loading screens that wait for a key. */
    static void through(int screen) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (getInt("currentScreen") != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for screen " + screen + " on screen "
                        + getInt("currentScreen") + " in phase " + getInt("stage"));
            }
            tap(FIRE);
        }
    }

    /**
     * The person's turn, played with the keys: the cursor goes to a piece that fits (as a player
     * sees it on the board) and fire plays it; with none, fire draws or passes.
     */
    static void playTurn() throws Exception {
        Object slot = member(java.lang.reflect.Array.get(get("players"), 0), "hand");
        Class<?> piece = gameClass("Piece");
        int target = -1;
        int index = 0;
        for (Object p = member(slot, "head"); p != null; p = member(p, "next")) {
            if (((Integer) call("legalMask", new Class<?>[] {piece}, new Object[] {p})).intValue() != 0) {
                target = index;
                break;
            }
            index++;
        }
        if (target >= 0) {
            Method indexOf = slot.getClass().getDeclaredMethod("indexOf", piece);
            indexOf.setAccessible(true);
            int at = ((Integer) indexOf.invoke(slot, get("cursorNode"))).intValue();
            for (; at < target; at++) {
                tap(RIGHT);
            }
            for (; at > target; at--) {
                tap(LEFT);
            }
        }
        tap(FIRE);
        if (getInt("stage") == 4) {
            tap(FIRE);
        }
    }

    static Object member(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** On a list: down until the item is under the cursor, then fire. */
    static void select(int itemId) throws Exception {
        for (int i = 0; i < 10 && getInt("pendingCommand") != itemId; i++) {
            tap(DOWN);
        }
        if (getInt("pendingCommand") != itemId) {
            throw new AssertionError("no item " + itemId + " on the list");
        }
        tap(FIRE);
    }

    /** Sequence 0 (7 3 9 1 1) turns the cheat codes on, then '*', '0' and the code's key. */
    static void cheat(char key) throws Exception {
        taps("73911*0" + key);
    }

    static void waitForStage(final int stage) throws Exception {
        waitFor("phase " + stage, new Condition() {
            public boolean holds() throws Exception {
                return getInt("stage") == stage;
            }
        }, 10000);
    }

    /** A new game with the profile as it is, through its loading to the map's browse phase. */
    static void newGameToMap() throws Exception {
        tap(FIRE);
        waitForScreen(8, 10000);
        tap(SOFT_LEFT);
        through(6);
        toBrowsingMap();
    }

    /** On the map: its notices answered with fire, until it browses the levels. */
    static void toBrowsingMap() throws Exception {
        waitFor("the map", new Condition() {
            public boolean holds() throws Exception {
                if (panelOpen()) {
                    tap(FIRE);
                    return false;
                }
                return getInt("stage") == 7;
            }
        }, 30000);
    }
}
