import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the game canvas, starts the game loop and runs the worker jobs that
 * GameScreen.startWorker hands to new threads.
 */
public final class Game_CoD5_1P extends MIDlet implements Runnable {

    /**
     * The first start creates and shows the canvas; every start (re)starts the loop, which
     * startLoop does only when no loop thread is running.
     */
    protected void startApp() {
        if (GameScreen.gameInstance == null) {
            GameScreen.gameInstance = this;
            Display.getDisplay(this).setCurrent(GameScreen.createScreen());
        }
        GameScreen.startLoop();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** The JAD or manifest property key, or def when it is absent. */
    public String getProperty(String key, String def) {
        String value = getAppProperty(key);
        return value == null ? def : value;
    }

    /**
     * Runs the job whose index startWorker left in workerJob: 5 loads the queued animation groups,
     * 6 loads the selected level. Jobs 0 and 4 have no work of their own (changeState has done it
     * before starting them); the loop only waits for their slot to clear.
     */
    public void run() {
        int index = GameScreen.workerJob;
        switch (index) {
            case 5:
                GameScreen.flushRequests();
                GameScreen.groupsLoading = false;
                break;
            case 6:
                GameScreen.loadLevel(GameScreen.levelIndex);
                GameScreen.runSetup();
                GameScreen.levelLoading = false;
                break;
            default:
                break;
        }
        GameScreen.workers[index] = null;
    }
}
