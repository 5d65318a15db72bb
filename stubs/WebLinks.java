import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's shared links component, which can't be had: a list of links read from
 * the MIDlet's application properties Link-N-Title and Link-N-URL (N from 1), shown as a list.
 * Up and down move, select hands the chosen URL over in pendingUrl, back closes.
 */
final class WebLinks {

    static boolean available;
    static String pendingUrl;
    private static Vector titles = new Vector();
    private static Vector urls = new Vector();
    private static int selected;

    /** Reads the configured links. */
    static void reset() {
        titles.removeAllElements();
        urls.removeAllElements();
        for (int n = 1;; n++) {
            String title = GameCanvas.midlet.getAppProperty("Link-" + n + "-Title");
            String url = GameCanvas.midlet.getAppProperty("Link-" + n + "-URL");
            if (title == null || url == null) {
                break;
            }
            titles.addElement(title);
            urls.addElement(url);
        }
        available = titles.size() > 0;
    }

    /** The list opens on its first link; the loading text the game passes is not needed here. */
    static void open(String loadingText) {
        selected = 0;
        pendingUrl = null;
    }

    /** Actions: 1 up, 2 down, 5 select, 6 back. Returns true when the list is closed. */
    static boolean handleKey(int action) {
        int n = titles.size();
        if (action == 1 && n > 0) {
            selected = (selected + n - 1) % n;
        } else if (action == 2 && n > 0) {
            selected = (selected + 1) % n;
        } else if (action == 5 && n > 0) {
            pendingUrl = (String) urls.elementAt(selected);
        } else if (action == 6) {
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int rowHeight = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        int y = 4;
        for (int i = 0; i < titles.size(); i++) {
            if (i == selected) {
                g.setColor(0x007DD4);
                g.fillRect(0, y - 1, 128, rowHeight);
            }
            g.setColor(0xFFFFFF);
            g.drawString((String) titles.elementAt(i), 64, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }
}
