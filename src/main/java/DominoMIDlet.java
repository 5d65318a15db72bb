import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it hands itself to GameCanvas, builds the canvas once and shows it. A resume leaves
 * the canvas current (showing it again would hide it after its showNotify) and tells it that it
 * shows again, which the host does not.
 */
public final class DominoMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        GameCanvas.midlet = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.show();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
