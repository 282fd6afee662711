/*
 * MIDlet entry point that wires lifecycle callbacks to a GameCanvas running on its own thread and
 * creates a GameEngine with itself as AppHost. The AppHost getters answer from the StringTable
 * strings loaded in the constructor; static fields hold the single instance, canvas and thread for
 * other code to reach.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MID extends MIDlet implements AppHost {
    public static MID instance;
    public static boolean isRunning = false;

    public static GameEngine game;
    public static String[] configValues;
    public static GameCanvas gameCanvas;
    public static MID midletInstance;
    public static Thread gameThread;
    public static String partnerId = "461";

    public static String serviceCode = "018";

    public static String channelCode = null;

    public static int stageCount = 4;
    public static String orderId = null;

    public static String warningTitle = "\u7ea2\u8272\u8b66\u6212";
    public static String descriptionText = "\u8d85\u70ab\u76843D\u6548\u679c\u8ba9\u60a8\u6210\u4e3a\u4eba\u7c7b\u7a7a\u6218\u53f2\u4e0a\u6700\u8d1f\u76db\u540d\u7684\u7a7a\u4e2d\u82f1\u96c4\uff01\u65f6\u5149\u5012\u6d41\uff0c\u6765\u91cd\u6e29\u4e16\u754c\u5927\u6218\u65f6\u5e2d\u5377\u6574\u4e2a\u897f\u7ebf\u6218\u573a\u7684\u8f89\u714c\u65f6\u523b\u5427\uff01";
    public static String supportPhone = "010-55550100";

    public MID() {
        instance = this;
        // configValues is loaded before GameEngine is built; the getters below read indices 1 to 4
        // of it.
        configValues = StringTable.getStrings();

        midletInstance = this;
        game = new GameEngine(this);
    }

    /**
     * The first call creates the canvas, makes it current and starts its thread; later calls only
     * show the existing canvas again and call GameCanvas.markTime.
     */
    public void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(Display.getDisplay(midletInstance));
            Display.getDisplay(midletInstance).setCurrent(gameCanvas);
            gameThread = new Thread(gameCanvas);

            gameThread.start();
        } else {
            // Setting the canvas that is still current again makes MicroEmulator send it a late
            // hideNotify, after the showNotify below, and the game would stay hidden.
            if (Display.getDisplay(midletInstance).getCurrent() != gameCanvas) {
                Display.getDisplay(midletInstance).setCurrent(gameCanvas);
            }
            gameCanvas.showNotify();

            GameCanvas.markTime();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            // The canvas is hidden before the platform is told the app is paused.
            gameCanvas.hideNotify();
        }

        notifyPaused();
    }

    public void destroyApp(boolean paramBoolean) {
        if (gameCanvas != null) {
            GameCanvas.stopGame();
        }
    }

    /**
     * Any exception during destroy or notifyDestroyed is swallowed, so the exit call never throws.
     */
    public final void exitApp() {
        try {
            midletInstance.destroyApp(true);
            midletInstance.notifyDestroyed();
        } catch (Exception localException) {
        }
    }

    public void onExit() {
        // Makes the game canvas the current screen again.
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public MIDlet getMidlet() {
        return this;
    }

    public String getLocale() {
        // Always reports the fixed locale value "1".
        return "1";
    }

    public String getAppName() {
        return configValues[1];
    }

    public String getVersion() {
        return configValues[2];
    }

    public String getVendor() {
        return configValues[3];
    }

    public String getUrl() {
        return configValues[4];
    }

}
