// A stand-in for the robot's console, not the robot: the robot is a device and is not rebuilt here.
// It gives R2eRemote something to connect to. Start it without a build: java stubs/Robot.java [port]
// (2323 when none is given). It listens on 127.0.0.1, serves one connection after another, prints
// each line that the remote sends (ended by a carriage return; the first is the PIN) and sends it
// back followed by CR LF.
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Robot {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        System.out.println("Robot stand-in listening on 127.0.0.1:" + port);
        while (true) {
            try (Socket remote = server.accept()) {
                InputStream in = remote.getInputStream();
                OutputStream out = remote.getOutputStream();
                String line = "";
                int n;
                while ((n = in.read()) >= 0) {
                    if (n != '\r') { line += (char) n; continue; }
                    System.out.println(line);
                    out.write((line + "\r\n").getBytes("ISO-8859-1"));
                    line = "";
                }
            } catch (Exception e) { System.err.println(e); }
        }
    }
}
