/*
 * Reads /a.txt once, decodes it as UTF-8 and splits it on '|' into a shared six-entry array; the
 * first getStrings call creates the instance and loads it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StringTable {

    private static StringTable instance;
    private static String[] strings = new String[6];

    public static String[] getStrings() {
        if (instance == null) {
            instance = new StringTable();
            instance.load();
        }
        return strings;
    }

    public void load() {
        int cnt = 0;
        int store = 0;
        String res = null;
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/a.txt"));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((store = stream.read()) != -1) {
                bos.write(store);
            }
        } catch (Exception ex) {
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }

        byte data[] = bos.toByteArray();

        // Falls back to the upper-case charset name if the first one is rejected.
        try {
            res = new String(data, "utf-8");
        } catch (Exception ex) {
            try {
                res = new String(data, "UTF-8");
            } catch (Exception ex1) {
            }
        }
        // For "a|b|c" this stores "a" and "b" and leaves "c" for the last step; at most five
        // separators fit in the array.
        while (res.indexOf("|") != -1) {
            strings[cnt] = res.substring(0, res.indexOf("|"));
            res = res.substring(res.indexOf("|") + 1, res.length());
            cnt++;
        }
        // No separator remains, so indexOf gives -1 and the whole remainder is stored.
        strings[cnt] = res.substring(res.indexOf("|") + 1, res.length());
    }
}
