/*
 * Shows a map image split into SqX by SqY pixel cells, and on a mouse press sends the command
 * configured for the clicked cell over a TCP socket as one carriage-return-terminated line. It
 * runs as an applet or, through main, in a frame. init reads settings from applet parameters or
 * from a properties file, loads the image, opens the socket and sends the PIN first. start
 * launches a thread that keeps reading the socket and prints each received line. The volatile
 * timer field, shared by start, stop, run and onTimer, decides when that thread's loop ends.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

// This is the Applet Class for R2eRemote
public class R2eRemote extends Applet implements Runnable, MouseListener {

    /**
     * Volatile so the polling thread sees the null that stop() or a failed read writes.
     */
    volatile Thread timer;
    Socket  Telnet;            // Holds the Active Telnet Connection

    /**
     * Received characters collect here until a carriage return arrives.
     */
    String CurrentLine = "";

    String IPAddress = null;
    String PIN       = null;
    int    Port      = 23;
    int    SqX       = 64;
    int    SqY       = 64;

    Image  Map       = null;

    public void init() {
        addMouseListener(this);
                // Lets see if we can Find the file and connect
                try {
                // Each setting falls back to its default when missing; integer settings also fall
                // back when they don't parse.
                IPAddress = getProperty("address", "127.0.0.1");
                 Port      = getIntegerProperty("port", 23);
                 PIN       = getProperty("pin", "1234");
                 SqX       = getIntegerProperty("x", 64);
                 SqY       = getIntegerProperty("y", 64);
                 Map       = getImageProperty("mapfilename","Map.jpg");
        // Establish Connection to the remote Host
                 Telnet  = new Socket(IPAddress,Port);
                 sendCommand(PIN);
                 } catch (Exception crap) {
                      // catch error if the Host named doesn't respond
                      System.out.println("CRAP.. The init screwed up");
                      System.err.println(crap);
                 }
    } // End Init

    public void sendCommand(String command) {
// Send one line of Text to the host terminated by a Carriage Return

    try {
          OutputStream os = Telnet.getOutputStream();
        int   index=0;

          // OutputStream.write(int) sends only the low byte of each char, so characters above 255
          // lose their high bits.
          for(index=0; index < command.length(); index++) {
        os.write(command.charAt(index));
        }
        // Only a carriage return ends the line; no line feed is sent.
        os.write('\r');

    } catch(Exception e) {
    System.out.println("! Could not send Command...");
    }
    } // end sendCommand

    public void onTimer() {

    if(Telnet==null) return;

    try {
        InputStream i = Telnet.getInputStream();
        int n=-1;

        // read() blocks while the connection stays open, so one onTimer call keeps running until
        // end of stream (-1) or an IOException.
        while( (n=i.read()) >= 0) {
           CurrentLine+=(char)n;

           switch( n ) {
                  case 8: // Backspace last key
                     // The backspace was already appended, so two characters go: "ab" plus
                     // backspace leaves "a", and Math.max stops at an empty line.
                     CurrentLine= CurrentLine.substring(0,Math.max(0,CurrentLine.length()-2));
                     break;

              case 13: // echo the whole line
                // print, not println: the line keeps its trailing carriage return.
                System.out.print(CurrentLine);
            CurrentLine="";
               break;
           } // end switch

        } // end while
    } catch( IOException e ) {
        // A failed read leaves a dead connection: report it and end the polling.
        System.err.println(e);
        timer=null;
    }
    } // end onTimer

    public void paint(Graphics g) {
    if (Map==null) return;
    Dimension d = getSize();

    // The image is stretched to the component size, so SqX and SqY apply to the drawn image, not
    // to the file's own pixels.
    g.drawImage(Map, 0, 0, d.width, d.height, this);
    }

    public void start() {
    timer = new Thread(this);
        timer.start();
    }

    public void stop() {
    timer=null;
    }

    public void destroy() {
    // Closing the connection ends a read that stop() left blocked.
    if(Telnet!=null) try { Telnet.close(); } catch(IOException e) {}
    }

    public void run() {
    Thread me = Thread.currentThread();
        // The loop ends once stop() or a failed read nulls timer, or start() replaces it.
        while(timer==me) {
    onTimer();
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public void mousePressed( MouseEvent m ) {

    // Integer division gives the cell index: a press at (130, 70) with 64-pixel cells is cell 2,1,
    // looked up as key "2x1".
    int X = m.getX()/SqX;
    int Y = m.getY()/SqY;

    m.consume();

// Look up the code that goes with the X/Y

    String code = null;
    // This lookup has no default and no logging; an unmapped cell gives null and nothing is sent.
    code=getProperty( X+"x"+Y );
    if( code != null) sendCommand(code);

    }

    public void mouseReleased( MouseEvent m ) {}
    public void mouseEntered( MouseEvent m ) {}
    public void mouseExited( MouseEvent m ) {}
    public void mouseClicked( MouseEvent m ) {}

    /**
     * main clears this before init, so every lookup then reads the static properties instead of
     * applet parameters.
     */
    private boolean applet=true;
        private static Properties properties = new Properties();
    public Dimension getMinimumSize() {
        if (applet)
            return super.getMinimumSize();
        else
            return getPreferredSize();
    }
    /**
     * Outside an applet the frame is sized from width and height, 512 each by default.
     */
    public Dimension getPreferredSize() {
        if (applet)
            return super.getPreferredSize();
        else
            return new Dimension(
            getIntegerProperty("width",512),
            getIntegerProperty("height",512) );
    }
    private String getProperty(String key) {
        if (applet)
            return getParameter(key);
        else
            return properties.getProperty(key);
    }
    private String getProperty(String key, String defaultVal) {
        String val = getProperty(key);
        if (val==null) val = defaultVal;
                // keep the PIN out of the log
                System.err.println(key+"="+("pin".equals(key) ? "****" : val));
        // Only values read through this overload are trimmed; cell codes from the one-argument
        // lookup are sent as stored.
        return val.trim();
    }
    private int getIntegerProperty(String key, int defaultVal) {
        return parseIntegerString(getProperty(key), defaultVal);
    }
    private Image getImageProperty(String key, String defaultVal) {
        String val = getProperty(key);
        if (val==null) val = defaultVal;
        return loadImage(val);
    }
    /**
     * A value like "abc" logs the NumberFormatException and returns the fallback.
     */
    private int parseIntegerString(String value, int fallback) {
        int result = fallback;
        if (value!=null) try {
            result = Integer.parseInt(value);
        } catch (Exception e) { System.err.println(e); }
        return result;
    }
    private Image loadImage(String name) {
        // Waiting on the tracker makes init block until the image has finished loading.
        MediaTracker tracker = new MediaTracker(this);
        Image image = null;
        if (applet) {
            try {
                // Resolved relative to the page's document base.
                image = getImage(new URL(getDocumentBase(),name));
            } catch (MalformedURLException e) { System.err.println(e); }
        } else {
            image = getToolkit().getImage(name);
        }
        if (image!=null) {
            tracker.addImage(image, 0);
            try {
                tracker.waitForAll();
            } catch (InterruptedException e) { System.err.println(e); }
        }
        return image;
    }
    public static void main(String[] args) {
        final R2eRemote remote = new R2eRemote();
        // Must be set before init, which reads its settings through getProperty.
        remote.applet = false;
        try (FileInputStream in = new FileInputStream("R2eRemote.properties")) {
            properties = new Properties();
            properties.load(in);
                System.err.println(properties.getProperty("7x7"));
        } catch (IOException e) { System.err.println(e); }
        remote.init();
        final Frame f = new Frame("R2eRemote");
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        f.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        f.add(remote);
        f.pack();
        f.setVisible(true);
        // The polling thread starts only after the frame is shown and init has tried to connect.
        remote.start();

    }

} // End Class
