import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it hands itself to GameCanvas, builds the canvas once and shows it.
 */
public final class DominoMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        GameCanvas.midlet = this;
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        canvas.show();
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
