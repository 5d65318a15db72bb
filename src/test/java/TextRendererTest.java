/*
 * Tests a text renderer that the running game builds, reaching its private members by reflection.
 * One-time setup brings the game to its title list and asks for renderer 2, which every test then
 * shares. Measuring calls layoutText with both int arguments -1, then reads the static results it
 * leaves behind, so each read must follow its own layout call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules of the sheets, on the small font (sheet 2) of the running game. */
public class TextRendererTest {

    /**
     * Shared renderer instance, set once by loadFont before any test runs.
     */
    private static Object font;

    @BeforeClass
    public static void loadFont() throws Exception {
        GameHarness.toTitleList();
        font = GameHarness.call("createTextRenderer", new Class<?>[] {int.class}, new Object[] {Integer.valueOf(2)});
    }

    private static Object invoke(String name, Class<?>[] types, Object[] args) throws Exception {
        // getDeclaredMethod finds only methods declared on the renderer's own class; setAccessible
        // lets private ones be called.
        Method m = font.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(font, args);
    }

    private static int measure(String text) throws Exception {
        invoke("layoutText", new Class<?>[] {String.class, int.class, int.class},
                new Object[] {text, Integer.valueOf(-1), Integer.valueOf(-1)});
        return staticInt("lastTextWidth");
    }

    private static int staticInt(String name) throws Exception {
        Field f = font.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver only works for static fields; lineHeight below is read from the
        // instance instead.
        return f.getInt(null);
    }

    /** Each wrapped line fits the width and keeps its words; null stays null. */
    @Test
    public void wrapsToTheWidth() throws Exception {
        String text = "the quick brown fox jumps over the lazy dog";
        String wrapped = (String) invoke("wrapText", new Class<?>[] {String.class, int.class}, new Object[] {text, Integer.valueOf(40)});
        // Turning breaks back into spaces restores the input only if each break replaced a single
        // space, so no word is lost or split.
        assertEquals(text, wrapped.replace('\n', ' '));
        String[] lines = wrapped.split("\n");
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], measure(lines[i]) <= 40);
        }
        assertNull(invoke("wrapText", new Class<?>[] {String.class, int.class}, new Object[] {null, Integer.valueOf(40)}));
    }

    /** Measuring gives the widest line, the line count and the block height. */
    @Test
    public void measuresLinesAndBlock() throws Exception {
        int wide = measure("wide line here");
        // Only the widest line sets the width, so the short lines around it change nothing.
        assertEquals(wide, measure("a\nwide line here\nb"));
        assertEquals(3, staticInt("lineCount"));
        Field lineHeight = font.getClass().getDeclaredField("lineHeight");
        lineHeight.setAccessible(true);
        // Three lines give three line heights, e.g. a lineHeight of 10 gives 30.
        assertEquals(3 * lineHeight.getInt(font), staticInt("textHeight"));
    }

    /** '^N' colour markup is neither drawn nor measured. */
    @Test
    public void markupIsNotMeasured() throws Exception {
        assertEquals(measure("Links"), measure("^1Links"));
    }
}
