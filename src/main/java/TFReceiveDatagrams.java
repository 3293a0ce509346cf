/*
 * Background thread that waits for one datagram on the socket it is given, records in
 * TFCmdSender.m_isTfoRunning whether one arrived, then closes the socket.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class TFReceiveDatagrams extends Thread {
    private DatagramSocket receiveSocket;
    private DatagramPacket receivePacket;

    public TFReceiveDatagrams(DatagramSocket s, DatagramPacket p) {
        receiveSocket = s;
        receivePacket = p;
    }

    public void run() {
        byte[] buffer = new byte[1024];

        try {
            // Create an empty packet and wait for the reception
            receivePacket = new DatagramPacket(buffer, buffer.length);
            // Blocks until a datagram arrives or the socket's timeout fires; the packet given to
            // the constructor is replaced by this 1024-byte one.
            receiveSocket.receive(receivePacket);

            TFCmdSender.m_isTfoRunning = true;
        } catch(IOException e) {
            Debug.println("[MAIN] isTfoAlreadyExist:ReceiveDatagrams - Failed I/O: " + e);

            TFCmdSender.m_isTfoRunning = false;
        }
    	yield();
    	receiveSocket.close();
    }
}
