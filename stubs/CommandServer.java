// Stand-in for the running instance of the host program, not part of the program: it only lets
// TFCmdSender be tried by hand. Run it as `java stubs/CommandServer.java DIR`.

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CommandServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        try (FileWriter w = new FileWriter(new File(dir, ".cmdport"))) {
            w.write(port + "\n");
        }
        System.out.println("listening on " + port);

        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            System.out.println(text);
            if (text.startsWith("QUERY_TFO_RUNNING")) {
                byte[] reply = "REPLY_TFO_RUNNING".getBytes("UTF-8");
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } else if (text.startsWith("TFO_EXIT")) {
                break;
            }
        }
        socket.close();
    }
}
