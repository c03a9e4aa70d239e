/*
 * Builds a config with default fields and overwrites them from the key=value lines under the
 * requested section header. It reads the resource as UTF-8 text and walks it line by line; set
 * turns each key into a field.
 */
package unnamed;

/**
 * One [section] of an ini file of key=value lines, in UTF-8. Keys that are missing, and a file that
 * is missing, leave the defaults, so loading never fails.
 */
public final class DeviceConfig {
    public int width = 240;
    public int height = 320;
    public int keyA = -1;
    public int keyB = -2;
    public int keyC = -3;
    public int keyD = -4;
    public int keyE = -5;
    public int keyF = -6;
    public int keyG = -7;
    public String title = "";
    public String text = "";

    public static DeviceConfig load(String path, int section) {
        DeviceConfig config = new DeviceConfig();
        String content;
        try {
            content = new String(GameConfig.readResourceBytes(path), "UTF-8");
        } catch (Exception e) {
            return config;
        }
        boolean inSection = false;
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            // The last line may lack a trailing newline; it then runs to the end of the text.
            if (end < 0) end = content.length();
            // trim also drops the carriage return of CRLF lines.
            String line = content.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.startsWith("[")) {
                // Every header line resets the flag: for section 2 only "[2]" turns it on, and a
                // later "[3]" turns it off. Repeated "[2]" blocks are all read, and for a
                // duplicate key the last value wins.
                inSection = line.equals("[" + section + "]");
            } else if (inSection && eq > 0) {
                config.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return config;
    }

    private void set(String key, String value) {
        if (key.equals("title")) {
            title = value;
            return;
        }
        if (key.equals("text")) {
            text = value;
            return;
        }
        int number;
        try {
            // Values other than title and text must be integers: "width=abc" is ignored and width
            // stays 240. Unknown keys are dropped.
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return;
        }
        if (key.equals("width")) width = number;
        else if (key.equals("height")) height = number;
        else if (key.equals("keyA")) keyA = number;
        else if (key.equals("keyB")) keyB = number;
        else if (key.equals("keyC")) keyC = number;
        else if (key.equals("keyD")) keyD = number;
        else if (key.equals("keyE")) keyE = number;
        else if (key.equals("keyF")) keyF = number;
        else if (key.equals("keyG")) keyG = number;
    }
}
