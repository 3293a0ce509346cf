/*
 * Client launcher that asks a local instance over UDP, on a per-user port, whether it is running
 * and, if it is, forwards its command-line arguments to it and exits. getUserPort picks the port
 * once and caches it, reading the .cmdport file in the config directory or else deriving it from
 * the user name's hash. convertToCommand builds every message as '|'-terminated fields followed by
 * the user name. isTfoAlreadyRunning probes through checkUDP, which records a reply in the static
 * m_isTfoRunning flag that the constructor then reads. The static initializer sets up file logging
 * first when tfo.debug.filename is given.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TFCmdSender {

    /**
     * System property that, when set, turns on debug output and names the log file, prefixed with
     * "tfkill.", in the user home directory.
     */
    static final String KEY_DEBUGFILE = "tfo.debug.filename";
    static final String USERHOME = System.getProperty("user.home");
    /**
     * Directory of the .cmdport and .launcher.lock files; if the property is unset, File(null,
     * child) resolves those names against the working directory.
     */
    static final String USERCONFIGDIR = System.getProperty("tfo.user-config-directory");

    /**
     * Base port and spread for per-user ports, overridable by system properties and defaulting to
     * 39100 and 1000.
     */
    public final int DEFAULT_COMMAND_PORT = Integer.getInteger("tfo.commandserver.port", 39100);
    public final int DEFAULT_COMMAND_LIMIT = Integer.getInteger("tfo.commandserver.limit", 1000);

    // send this string to a host to see if the host responds
    public static final String QUERY_TFO_RUNNING = "QUERY_TFO_RUNNING";

    // receive this string as a host's response to the QUERY_TFO_RUNNING request
    public static final String REPLY_TFO_RUNNING = "REPLY_TFO_RUNNING";

    // send or receive this
    public static final String COMMAND_EXIT = "TFO_EXIT";

    public static final String COMMAND_EXIT_OK = "TFO_EXIT_OK";

    public static final String COMMAND_EXIT_CANCEL = "TFO_EXIT_CANCEL";

    final File portf = new File(USERCONFIGDIR, ".cmdport");
    int command_port = DEFAULT_COMMAND_PORT;
    final String SPACK_TERM_CHAR = "|";
    final String USERNAME = System.getProperty("user.name");
    /**
     * Appended after the last field of every message; for user user1 it is "user1|".
     */
    final String checkID = USERNAME + SPACK_TERM_CHAR;

    static long lasttime = 0;
    /**
     * Cached port, where 0 means not yet computed; see getUserPort.
     */
    int userPort = 0;
    StringBuffer tempCmd = new StringBuffer();

    static {
        // Runs at class load, so log redirection is in place before main or the constructor print
        // anything.
        lasttime = System.currentTimeMillis();
        redirectSystemOutputForLog();
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            new TFCmdSender(args);
        }
        // Ends the JVM whether or not a command went out; with no arguments nothing is probed or
        // sent.
        System.exit(0);                
    }

    public TFCmdSender(String[] args) {
        // Resolves the port once; later getUserPort calls return this cached value.
        command_port = getUserPort();
        
        if (isTfoAlreadyRunning() == true) {
            // An exit request sends only the bare TFO_EXIT field and drops any further arguments;
            // other commands need two to four arguments, otherwise nothing is sent.
            if(args[0].startsWith(COMMAND_EXIT)) {
                sendExit();
            } else if(args.length==2 || args.length ==3 || args.length==4) {
                Debug.println("::: TFO ALREADY RUNNING ::: SEND COMMAND ::: " + args[0] + "||" + args[1]);
                sendCommand(args);
            } else {
                Debug.println("::: TFO ALREADY RUNNING ::: INCORRECT COMMAND ERROR ::: " + args.length);
            }
            Debug.println(">>>>> LAUNCHER REACHES END <<<<<");
            // Exits here when an instance answered, so main's own exit is reached only when none
            // did.
            System.exit(0);
        } else {
            Debug.println("::: NO TFO DETECTED :::");
        }
    }

    private boolean isTfoAlreadyRunning() {
        File standby_lock = new File(USERCONFIGDIR, ".cmdlock");
        File standby_info = new File(USERCONFIGDIR, ".cmdStandby");

        try {
            InetAddress remoteMachine;
            int i;
            final int PORT = getUserPort();
            final String sMsg = convertToCommand(QUERY_TFO_RUNNING);

            try {
                // A null host name yields the loopback address, so the probe only reaches an
                // instance on this machine.
                remoteMachine = InetAddress.getByName(null);
            } catch(Exception e) {
                Debug.println(">>WARNING<< Can't bind socket with unknown reasons.");
                return m_isTfoRunning;
            }

            try {
                // Up to 10 probes with a 500 ms receive timeout each, about 5 seconds in all when
                // nothing answers; the first reply ends the loop, and an I/O error other than a
                // timeout ends all retries.
                for (i = 0; i < 10; i++) {
                    try {
                        checkUDP(remoteMachine, PORT, sMsg);
                        break;
                    } catch(SocketTimeoutException ste) {
                        Debug.println("Tfo instance check retry: " + i);
                    }
                }
            } catch(IOException e) {
                Debug.println("[MAIN] isTfoAlreadyExist:ReceiveDatagrams - Failed I/O: " + e);
            }
        } catch (Exception e) {
            if (Debug.debug)
                e.printStackTrace();
        }

        // Returns the static flag that checkUDP sets; it is not reset here, so an earlier true
        // stays true.
        return m_isTfoRunning;
    }
    
    /**
     * Sends one probe from a fresh socket and waits for any datagram back; receiving anything,
     * whatever its content, sets m_isTfoRunning, while a timeout propagates as
     * SocketTimeoutException to the caller's retry loop.
     */
    private void checkUDP(InetAddress host, int port, String sMsg) throws IOException {
        byte[] buffer = null;
        DatagramSocket echoSocket = null;
        try {
            final int TIMEOUT = 500;
            DatagramPacket sPacket, rPacket;

            buffer = new byte[1024];
            byte[] tempMsg = sMsg.getBytes("UTF-8");
            sPacket = new DatagramPacket(tempMsg, tempMsg.length, host, port);
            echoSocket = new DatagramSocket();
            echoSocket.setSoTimeout(TIMEOUT);
            echoSocket.send(sPacket);
            
            rPacket = new DatagramPacket(buffer, buffer.length);
            echoSocket.receive(rPacket);
            
            m_isTfoRunning = true;
            Debug.println("[Success] checkUDP()");
            
        } finally {
			// Closed on every path, including timeouts, so each retry starts with a new socket.
			if (echoSocket != null) {
           		echoSocket.close();
        	}
        	buffer = null;
            Debug.println("[Fail] checkUDP()");
        }
    }

    private void sendExit() {
        sendCommand(new String[]{COMMAND_EXIT});
        Debug.println("sendExit", "CMD_EXIT is sended.");
    }

    /**
     * Sends one datagram without waiting for a reply; for example args {"open","x.txt"} for user1
     * go out as "open|x.txt|user1|".
     */
    private void sendCommand(String[] cmd) {
        DatagramSocket cmdSocket = null;
        DatagramPacket packet;
        InetAddress remoteMachine;
        int PORT;

        PORT = getUserPort();
        String sMsg = convertToCommand(cmd);
        byte []sBuffer;
        try {
            sBuffer = sMsg.getBytes("UTF-8");
        } catch (Exception e) {
            if (Debug.debug)
                e.printStackTrace();
            // Falls back to the platform charset if UTF-8 encoding fails.
            sBuffer = sMsg.getBytes();
        }
        Debug.println("sendCommand().sMsg:" + sMsg);

        try {
            remoteMachine = InetAddress.getByName(null);
        } catch(Exception e) {
            Debug.println(">>WARNING<< [sendCommand] Can't bind socket with unknown reasons.");
            return;
        }

        packet = new DatagramPacket(sBuffer, sBuffer.length, remoteMachine, PORT);
        try {
            cmdSocket = new DatagramSocket();
            cmdSocket.send(packet);
        } catch(Exception e) {
            if (Debug.debug)
                System.out.println(">>WARNING<< [sendCommand] Can't create reply datagram.");
            return;
        } finally {
            if (cmdSocket != null)
                cmdSocket.close();
        }

        // Deleted only after a successful send, since the early returns above skip it.
        File lockf_lcher = new File(USERCONFIGDIR, ".launcher.lock");
        lockf_lcher.delete();
    }

    /**
     * Probe form: for user1, QUERY_TFO_RUNNING becomes "QUERY_TFO_RUNNING|user1|"; a null part
     * gives just "|" with no user name.
     */
    String convertToCommand(String part) {
        if (part == null)
            return SPACK_TERM_CHAR;

        return part + SPACK_TERM_CHAR + checkID;
    }

    /**
     * Each element, including empty ones, is followed by '|' and then the user suffix comes last;
     * a null array gives just "|".
     */
    String convertToCommand(String[] parts) {
        if (parts == null)
            return SPACK_TERM_CHAR;

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < parts.length; i++) {
            Debug.println("CE", "convertToCommand : part = " + parts[i]);
            buf.append(parts[i]);
            buf.append(SPACK_TERM_CHAR);
        }

        buf.append(checkID);

        return buf.toString();
    }


    static void redirectSystemOutputForLog() {
        try {
            String logName = System.getProperty(KEY_DEBUGFILE);
            String launcherLogName = "tfkill." + logName;

            // Without the property, debug stays off and the standard streams are left alone.
            if (logName != null) {
                Debug.setDebug(true);
                File dir = new File (USERHOME);
                dir.mkdirs ();
                File log = new File (dir, launcherLogName);
                // An existing log is kept by renaming it with its last-modified time in
                // yyyyMMdd.HHmmss form, so each run writes a fresh file.
                if (log.exists ()) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd.HHmmss");
                    log.renameTo(new File(dir, launcherLogName + "." + formatter.format(new Date(log.lastModified ()))));
                }
                PrintStream out = new PrintStream(new FileOutputStream (log));
                
                // Both standard streams and Debug now write to the same log file.
                System.setErr (out);
                System.setOut (out);
                Debug.setOut (out);
            }
            else {
                Debug.setDebug(false);
            }
        }
        catch (Throwable e) {
            // Catching Throwable keeps a logging failure from aborting class initialisation.
            if (Debug.debug)
                e.printStackTrace();
        }
    }

    // Port from the .cmdport file if present, otherwise derived from the user name
    private int getUserPort() {
        // Cached after the first call, so a change to .cmdport during the run is not seen.
        if (userPort != 0)
            return userPort;

        if (portf.exists())
            userPort = loadPort();
        else
            userPort = getUserDefaultPort();

        // A missing or unreadable .cmdport makes loadPort return -1, which falls back to the base
        // port rather than the user-derived one.
        if (userPort <= 0)
            userPort = DEFAULT_COMMAND_PORT;

        Debug.println("Webtop:::CommandServer:UserPort = " + userPort);

        return userPort;
    }

    private int getUserDefaultPort() {
        final String userName = System.getProperty("user.name");
        // Worked example: a hash magnitude of 5006 gives 5006 % 1001 = 1, so with defaults the
        // port is 39101; the remainder picks one of 1001 offsets.
        int key = Math.abs(userName.hashCode());
        return DEFAULT_COMMAND_PORT + key % (DEFAULT_COMMAND_LIMIT + 1);
    }

    private int loadPort() {
        int portInt = -1;
        try {
            BufferedReader br = new BufferedReader(new FileReader(portf));
            // Only the first line is read and it must hold a bare integer; surrounding whitespace
            // makes parseInt fail, leaving -1.
            String portString = br.readLine();
            br.close();
            portInt = Integer.parseInt(portString);
        } catch (FileNotFoundException e) {
            Debug.println("Cannot find " + portf);
        } catch (IOException e) {
            Debug.println("IO Exception thrown: " + e);
        } catch (NumberFormatException e) {
            // leave port as -1
        }
        return portInt;
    }
    
    
    /**
     * Shared with TFReceiveDatagrams; a received reply sets it true and isTfoAlreadyRunning reads
     * it after its retry loop.
     */
    public static boolean m_isTfoRunning = false;
    
}
