/*
 * Checks the command sender end to end by running it as a separate java process and acting as the
 * listening instance on a loopback UDP socket. setUp writes that socket's port into .cmdport and
 * creates .launcher.lock in a temporary directory, and the child is pointed there through its
 * user-config and home properties. receive reads each datagram and can send back the
 * running-instance reply. Each test then checks the datagrams, the exit code, the lock file or the
 * debug log. The last test drives the receiver thread directly in this JVM.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TFCmdSender as its users do, in a child java process, while the test plays the instance on
 * a loopback socket whose port it writes into .cmdport.
 */
class TFCmdSenderTest {

    /**
     * The child keeps this user.name because only user.home is overridden, so expected messages
     * can append the same name.
     */
    static final String USER = System.getProperty("user.name");

    @TempDir
    File dir;
    DatagramSocket instance;
    File lock;

    @BeforeEach
    void setUp() throws IOException {
        instance = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Ten seconds bounds each wait; a child that never sends makes receive return null, and
        // the assertion fails instead of hanging.
        instance.setSoTimeout(10000);
        writeFile(".cmdport", instance.getLocalPort() + "\n");
        lock = new File(dir, ".launcher.lock");
        // The lock file is expected to survive failures and to be deleted only after a command is
        // forwarded.
        lock.createNewFile();
    }

    @AfterEach
    void tearDown() {
        instance.close();
    }

    void writeFile(String name, String text) throws IOException {
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            w.write(text);
        }
    }

    String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    Process start(String... args) throws IOException {
        // The java launcher from java.home runs the child on the same runtime, and target/classes
        // is resolved against the working directory.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dtfo.user-config-directory=" + dir, "-Duser.home=" + dir, "-cp", "target/classes"));
        cmd.addAll(Arrays.asList(args));
        // With inheritIO, the child's console output shows up in the test output.
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    /** The next datagram's text, or null on time-out; a query is answered when asked to. */
    String receive(DatagramSocket socket, boolean answer) throws IOException {
        // Datagram text beyond 1024 bytes would be cut off.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        if (answer && text.startsWith("QUERY_TFO_RUNNING")) {
            byte[] reply = "REPLY_TFO_RUNNING".getBytes("UTF-8");
            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
        return text;
    }

    @Test
    void forwardsCommandAndDeletesLock() throws Exception {
        Process p = start("TFCmdSender", "OPEN", "a.txt");
        // A query always comes before the command; the command's fields are joined by '|' with the
        // user and a trailing '|' added.
        assertEquals("QUERY_TFO_RUNNING|" + USER + "|", receive(instance, true));
        assertEquals("OPEN|a.txt|" + USER + "|", receive(instance, true));
        assertEquals(0, p.waitFor());
        assertFalse(lock.exists());
    }

    @Test
    void exitRequestDropsFurtherArguments() throws Exception {
        Process p = start("TFCmdSender", "TFO_EXIT", "extra");
        receive(instance, true);
        assertEquals("TFO_EXIT|" + USER + "|", receive(instance, true));
        assertEquals(0, p.waitFor());
    }

    @Test
    void wrongArgumentCountSendsNothing() throws Exception {
        Process p = start("-Dtfo.debug.filename=x.log", "TFCmdSender", "ONE");
        // The single datagram read here is answered so the child is not stuck waiting; the test
        // then checks that nothing follows it.
        receive(instance, true);
        assertEquals(0, p.waitFor());
        // The child has already exited, so anything it sent is queued; a short time-out is enough
        // to show nothing more arrived.
        instance.setSoTimeout(300);
        assertNull(receive(instance, true));
        assertTrue(lock.exists());
        assertTrue(read(new File(dir, "tfkill.x.log")).contains("INCORRECT COMMAND ERROR ::: 1"));
    }

    @Test
    void noInstanceGetsOnlyQueries() throws Exception {
        Process p = start("-Dtfo.debug.filename=x.log", "TFCmdSender", "OPEN", "a.txt");
        assertEquals(0, p.waitFor());
        instance.setSoTimeout(300);
        int queries = 0;
        // No reply is sent, so the child keeps querying; the loop counts datagrams until 300 ms
        // pass in silence.
        for (String text; (text = receive(instance, false)) != null; queries++)
            assertTrue(text.startsWith("QUERY_TFO_RUNNING"), text);
        // Exactly ten unanswered queries precede the sender's give-up.
        assertEquals(10, queries);
        assertTrue(lock.exists());
        assertTrue(read(new File(dir, "tfkill.x.log")).contains("NO TFO DETECTED"));
    }

    @Test
    void noArgumentsSendsNothing() throws Exception {
        assertEquals(0, start("TFCmdSender").waitFor());
        instance.setSoTimeout(300);
        assertNull(receive(instance, true));
    }

    @Test
    void portFromPropertiesWithoutOrWithBadCmdport() throws Exception {
        String port = "-Dtfo.commandserver.port=" + instance.getLocalPort();
        new File(dir, ".cmdport").delete();
        // With .cmdport gone, the port property is the only source for the port.
        Process p = start(port, "-Dtfo.commandserver.limit=0", "TFCmdSender", "OPEN", "a.txt");
        receive(instance, true);
        assertEquals("OPEN|a.txt|" + USER + "|", receive(instance, true));
        p.waitFor();

        writeFile(".cmdport", "not a port\n");
        // An unparsable .cmdport falls back to the same property.
        p = start(port, "TFCmdSender", "OPEN", "b.txt");
        receive(instance, true);
        assertEquals("OPEN|b.txt|" + USER + "|", receive(instance, true));
        p.waitFor();
    }

    @Test
    void debugLogHoldsDebugLinesAndIsRenamedByItsTime() throws Exception {
        Process p = start("-Dtfo.debug.filename=x.log", "TFCmdSender", "OPEN", "a.txt");
        receive(instance, true);
        receive(instance, true);
        p.waitFor();
        File log = new File(dir, "tfkill.x.log");
        String first = read(log);
        assertTrue(first.contains("sendCommand().sMsg:OPEN|a.txt|" + USER + "|"), first);

        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, 17, 9, 5, 3);
        // Setting the modified time fixes the rename suffix: hour 9, minute 5 and second 3 become
        // the zero-padded time part 090503.
        log.setLastModified(time.getTimeInMillis());
        // Starting with no command still rotates an existing log before doing anything else.
        start("-Dtfo.debug.filename=x.log", "TFCmdSender").waitFor();
        File old = new File(dir, "tfkill.x.log.20261217.090503");
        assertEquals(first, read(old));
    }

    @Test
    void receiveDatagramsSetsFlagAndClosesSocket() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The flag is static and shared across runs, so it is reset before the thread can set it.
        TFCmdSender.m_isTfoRunning = false;
        Thread t = new TFReceiveDatagrams(socket, null);
        t.start();
        byte[] data = "REPLY_TFO_RUNNING".getBytes("UTF-8");
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(data, data.length, socket.getLocalSocketAddress()));
        }
        // The join is bounded so that a thread that never returns fails the assertions rather than
        // the build.
        t.join(5000);
        assertTrue(TFCmdSender.m_isTfoRunning);
        assertTrue(socket.isClosed());

        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Without a datagram, the 100 ms time-out is what ends the thread, and the socket must
        // still be closed.
        socket.setSoTimeout(100);
        t = new TFReceiveDatagrams(socket, null);
        t.start();
        t.join(5000);
        assertFalse(TFCmdSender.m_isTfoRunning);
        assertTrue(socket.isClosed());
    }
}
