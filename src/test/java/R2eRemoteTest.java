import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The test plays the robot with a ServerSocket on 127.0.0.1 and, on the applet path, the host's part.
class R2eRemoteTest {

    @TempDir Path dir;
    ServerSocket robot;

    @BeforeEach void listen() throws Exception {
        robot = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        robot.setSoTimeout(10000);
    }

    @AfterEach void close() throws Exception { robot.close(); }

    // Started as a user starts it, from R2eRemote.properties in the working directory.
    @Test void programSendsPinOpensItsWindowAndClosingEndsIt() throws Exception {
        Process program = startProgram();
        try (Socket remote = robot.accept()) {
            assertEquals("4321", readLine(remote));
            assertEquals("FORWARD", readLine(remote));
        }
        assertTrue(program.waitFor(20, TimeUnit.SECONDS), "closing the window did not end the program");
        assertEquals(0, program.exitValue());
        assertTrue(new String(program.getInputStream().readAllBytes()).contains("window 320x200"));
    }

    @Test void unreachableRobotIsReportedWindowStillOpensAndPressCannotSend() throws Exception {
        robot.close();
        Process program = startProgram();
        assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        String console = new String(program.getInputStream().readAllBytes());
        assertTrue(console.contains("CRAP.. The init screwed up"), console);
        assertTrue(console.contains("window 320x200"), console);
        assertTrue(console.contains("! Could not send Command..."), console);
    }

    // The key of (130, 70) is "2x1"; the cell (1, 2) has no entry, so the next line is 2x1's again.
    @Test void pressSendsTheCellsCommandAndAnEmptyCellNothing() throws Exception {
        R2eRemote remote = applet("2x1", "FORWARD");
        try (Socket telnet = robot.accept()) {
            readLine(telnet);
            press(remote, 130, 70);
            assertEquals("FORWARD", readLine(telnet));
            press(remote, 70, 130);
            press(remote, 130, 70);
            assertEquals("FORWARD", readLine(telnet));
        }
    }

    // Echo, with a backspace after a key and one at the start of a line.
    @Test void robotLinesAreEchoedAndBackspaceErasesTheLastKey() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        R2eRemote remote = applet();
        try (Socket telnet = robot.accept()) {
            System.setOut(new PrintStream(console, true));
            telnet.getOutputStream().write("ab\bc\r\bok\r".getBytes());
            remote.start();
            for (int i = 0; i < 100 && !console.toString().endsWith("ok\r"); i++) Thread.sleep(100);
            remote.stop();
        } finally {
            System.setOut(out);
        }
        assertEquals("ac\rok\r", console.toString());
    }

    // Settings from the page's parameters, the map read beside the page (the document base).
    @Test void appletTakesPageParametersAndMapFromDocumentBase() throws Exception {
        ImageIO.write(new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("map.png").toFile());
        assertEquals(96, applet("pin", "9876", "mapfilename", "map.png").Map.getWidth(null));
        try (Socket telnet = robot.accept()) {
            assertEquals("9876", readLine(telnet));
        }
    }

    @Test void unparsableNumberFallsBackToItsDefault() throws Exception {
        assertEquals(64, applet("x", " 32").SqX);
    }

    // Run in a child JVM, since closing the window ends it: the program's main, then a press in cell
    // 2,1 and a close of its window, as a person would do.
    public static void main(String[] args) {
        R2eRemote.main(args);
        Frame window = Frame.getFrames()[0];
        System.out.println("window " + window.getWidth() + "x" + window.getHeight());
        press(window.getComponent(0), 130, 70);
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }

    Process startProgram() throws Exception {
        Files.writeString(dir.resolve("R2eRemote.properties"), "address=127.0.0.1\nport=" + robot.getLocalPort()
            + "\npin=4321\nwidth=320\nheight=200\n2x1=FORWARD\n");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "R2eRemoteTest")
            .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    // The host's part: these page parameters (port is the robot's) and a document base in dir.
    R2eRemote applet(String... parameters) throws Exception {
        Map<String, String> page = new HashMap<>(Map.of("port", "" + robot.getLocalPort()));
        for (int i = 0; i < parameters.length; i += 2) page.put(parameters[i], parameters[i + 1]);
        URL base = dir.resolve("page.html").toUri().toURL();
        ClassLoader loader = getClass().getClassLoader();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(loader, new Class<?>[] {AppletContext.class},
            (proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
        R2eRemote remote = new R2eRemote();
        remote.setStub((AppletStub) Proxy.newProxyInstance(loader, new Class<?>[] {AppletStub.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getParameter" -> page.get(args[0]);
                case "getDocumentBase" -> base;
                case "getAppletContext" -> context;
                default -> null;
            }));
        remote.init();
        return remote;
    }

    static void press(Component remote, int x, int y) {
        remote.dispatchEvent(new MouseEvent(remote, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    }

    // One line that the remote sends, ended by a carriage return.
    static String readLine(Socket telnet) throws Exception {
        telnet.setSoTimeout(10000);
        String line = "";
        for (int n; (n = telnet.getInputStream().read()) != '\r'; line += (char) n) assertTrue(n >= 0, "connection closed");
        return line;
    }
}
