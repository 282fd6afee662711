/*
 * Declares what a host supplies: the MIDlet, exit handling and application info.
 */
import javax.microedition.midlet.MIDlet;

public interface AppHost {

    MIDlet getMidlet();

    void onExit();

    String getAppName();

    String getVendor();

    String getVersion();

    String getUrl();

    String getLocale();
}
