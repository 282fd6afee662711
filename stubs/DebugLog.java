// Stand-in for the billing SDK's purchase screen, not the real thing: it shows the offer
// and never answers "paid".
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class DebugLog implements CommandListener {

    /** Free-form debug text the game writes (the last key code). */
    public static String message;

    private final AppHost host;
    private GameCallback callback;
    private final String title;
    private final String description;
    private final String phone;
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    public DebugLog(AppHost host, GameCallback callback, String partnerId, String serviceCode,
            String channelCode, String orderId, int stageCount, String warningTitle,
            String descriptionText, String supportPhone) {
        this.host = host;
        this.callback = callback;
        this.title = warningTitle;
        this.description = descriptionText;
        this.phone = supportPhone;
    }

    /** Shows the purchase screen; the answer goes to cb. */
    public void start(GameCallback cb) {
        if (cb != null) {
            callback = cb;
        }
        Form form = new Form(title == null ? "" : title);
        form.append(new StringItem(null, description));
        form.append(new StringItem(null, phone));
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(host.getMidlet()).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand && callback != null) {
            callback.setSoundEnabled(false);
        }
        host.onExit();
    }
}
