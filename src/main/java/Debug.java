/*
 * Gated console logging: both println variants print only while the shared debug flag is on, to a
 * replaceable stream, the two-argument form prefixing "[category] ".
 */
import java.io.PrintStream;

class Debug {
    public static boolean debug = false;
    static PrintStream out = System.out;

    static void setDebug (boolean _enable) {
        debug = _enable;
    }

    static void setOut(PrintStream out) {
        Debug.out = out;
    }

    static void println (String msg) {
        if (!debug)
            return;
        out.println (msg);
    }

    static void println (String category, String msg) {
        if (!debug)
            return;
        out.println ("[" + category + "] " + msg);
    }
}
