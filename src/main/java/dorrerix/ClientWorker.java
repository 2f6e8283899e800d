/*
 * Serves one device connection on its own thread. It reads text lines from the socket and splits
 * each into a device id and a frame. It stores the frame through Main.myDataBase and writes
 * replies, queued commands or clock values back on the same socket. run opens the streams and
 * hands the first line to whileVEGEO, which loops over incoming lines, passes each accepted one to
 * putGprmcLine and then sends an acknowledgement. putGprmcLine dispatches on the frame prefix:
 * position frames may be expanded by decompress into comma-separated $GPRMC sentences, while
 * control frames switch modes, send the time, delete acknowledged entries or relay text to other
 * workers found through the shared staticVars.w array. Fields such as actualDate, errDate,
 * smartTrack and isCompressedMode persist from one line to the next, so how a frame is read
 * depends on the frames before it.
 */
package dorrerix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.StringTokenizer;

/**
 * One instance owns one socket. Other workers read and write its MyId, out, in and client fields
 * directly through staticVars.w, for relaying commands, broadcasting and freeId, so these fields
 * are shared across threads.
 */
public class ClientWorker extends Thread implements Runnable {
    /**
     * Cipher object used only by decrypt, which putGprmcLine calls only when CryptedMode is true
     * and the frame is not the first one.
     */
    aes myAes = null;
    /**
     * When true, every frame after the first is decrypted before it is tokenized. The first frame
     * is always read as plain text because firstTrame gates the check.
     */
    private boolean CryptedMode = false;
    /**
     * Cleared at the end of the first putGprmcLine call, whether or not that call later throws.
     */
    private boolean firstTrame = true;
    /**
     * Value of insertMethode that stores $G frames with Main.myDataBase.insert, after
     * decompression when in compressed mode.
     */
    public final int GPRMC = 0;
    /**
     * Value of insertMethode that sends every $G frame unchanged to insertEclat and skips
     * decompression entirely.
     */
    public final int GPRMC_ECLAT = 1;
    /**
     * Starts as GPRMC. putGprmcLine reads it for every frame that starts with $G.
     */
    public int insertMethode = GPRMC;
    public Socket client;
    /**
     * Set to false when the stream ends or any exception closes the connection. is_Alive reports
     * it to callers outside this thread.
     */
    boolean this_isAlive = true;
    /**
     * Last-activity stamp in epoch milliseconds. The constructor sets it, and it is refreshed for
     * each line that passes the prefix filter.
     */
    long timeBegin;
    /**
     * Stays "-1" until putGprmcLine first returns without throwing. getIdFromMat, freeId and the
     * AACAST broadcast compare other workers against this value.
     */
    public String MyId = "-1";
    /**
     * Starts at 1 and becomes 2 after the first line that putGprmcLine parses without an
     * exception.
     */
    public int mode = 1;
    private String cmdTablet;
    private String entetTablette;
    /**
     * Set to 120 each time queued commands are written out after an acknowledged frame.
     */
    private int timeoutSelectOut;
    /**
     * Time in epoch milliseconds at which whileVEGEO sends the clock again. The value -1 means no
     * resync has been armed yet.
     */
    private long timeoutSyncTime = -1;

    public boolean is_Alive() {
        return this_isAlive;
    }

    BufferedReader in = null;
    PrintWriter out = null;
    /**
     * False means each line carries "id<space>frame". Once a connect frame sets it to true, lines
     * hold only the frame, and Id falls back to MyId. It is never reset for the life of the
     * connection.
     */
    boolean isCompressedMode = false;
    /**
     * Six-digit date carried from frame to frame and copied into every rebuilt sentence. The
     * placeholder "XXXXXX" is not numeric, so verifyDate fails until a frame supplies a date. The
     * correction step near the end of decompress reads it as ddMMyy.
     */
    String actualDate = "XXXXXX";
    /**
     * Set by a $GCONNECT3 frame. From then on, acknowledgements are "!" instead of the
     * prefix-specific replies.
     */
    boolean Connect3 = false;
    /**
     * When true, whileVEGEO writes "%" before handling each non-empty line. decompress updates it
     * from the mode character of a frame, but only when Connect5 is set.
     */
    boolean smartTrack = false;
    /**
     * Gates whether decompress reads a mode character ('M' or not) from the frame and sets
     * smartTrack from it.
     */
    boolean Connect5 = false;
    /**
     * Raw integer latitude, longitude and seconds of day from the latest frame decoded while
     * smartTrack was true.
     */
    long currLat = 0, currLon = 0, currVit = 0;
    int NbrSec = 0;
    /**
     * Set to true only by a $GK frame decoded while smartTrack is true. The other
     * smartTrack-capable branches set it to false.
     */
    boolean Mems = false;
    /**
     * Most recent position frame in its stored form. setIsLastTrameNew pushes it to the database
     * and to MQTT when asked to update.
     */
    String lastTrame = null;
    /**
     * Marks that lastTrame holds a frame that has not yet been pushed. setIsLastTrameNew reads and
     * writes it under this object's lock.
     */
    boolean isLastTrameNew = false;
    /**
     * False when the characters at the status position of a frame start with "VV". The rebuilt
     * sentence then carries V instead of A.
     */
    boolean validity = true;
    /**
     * Counts consecutive decompressed frames whose actualDate fails verifyDate. Any frame with a
     * numeric date resets it to 0.
     */
    Integer errDate = 0;
    /**
     * Counts how often errDate was seen above 3 when an acknowledgement was sent. Once it passes
     * 3, the worker frees its own id.
     */
    Integer cumulErrDate = 0;
    boolean isVEGEO;

    /**
     * Takes ownership of an already accepted socket and does no I/O. server.connectedClients is
     * incremented here, and getIdFromMat uses it as its scan bound.
     */
    ClientWorker(Socket client) {
        this.client = client;
        this.timeBegin = System.currentTimeMillis();
        server.connectedClients++;
    }

    /**
     * Label for log lines, so connections sharing one id can be told apart. run replaces it with
     * the remote address and the start time in milliseconds.
     */
    String UID = "?";

    @Override
    public void run() {
        String line = "";
        UID = (client.getInetAddress() + " " + System.currentTimeMillis());
        System.out.println("connect from : " + UID);
        // The writer is created with autoflush, so each println reaches the socket at once. The
        // explicit flush calls below repeat this.
        try {
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out = new PrintWriter(client.getOutputStream(), true);
        } catch (Exception e) {
            // If either stream cannot be opened, the worker marks itself dead, closes the socket
            // and stops its own thread.
            this_isAlive = false;
            try {
                this.client.close();
            } catch (Exception ee) {
            }
            // Thread.stop on the current thread throws ThreadDeath. That is an Error, not an
            // Exception, so none of the catch blocks in this class intercept it and the thread
            // ends.
            this.stop();
        }

        try {
            // The first line is read here rather than inside whileVEGEO, so the loop starts with a
            // line in hand. A null here means the peer closed at once, and whileVEGEO handles that
            // case.
            line = in.readLine();
            isVEGEO = true;
            whileVEGEO(line);
        } catch (Exception ee) {

        }
    }

    int count = 0;

    /**
     * Runs for the whole life of the connection. The inner loop handles one line per pass and
     * reads the next one at the end. Any Exception closes the socket and stops the thread, so the
     * outer while(true) only repeats if stop returns normally.
     */
    public void whileVEGEO(String line) {
        while (true) {
            try {

                // readLine returns null at end of stream, which means the device closed the
                // connection. The streams are dropped and the thread is stopped.
                if (line == null) {
                    this_isAlive = false;
                    in = null;
                    out = null;
                    try {
                        this.client.close();
                    } catch (Exception ee) {
                    }
                    this.stop();
                }

                while (line != null) {
                    // An empty or null AcceptOnlyPrefix accepts every line. Otherwise a line is
                    // accepted if the prefix appears anywhere in it, not only at the start.
                    if (staticVars.AcceptOnlyPrefix == null || staticVars.AcceptOnlyPrefix.length() <= 0
                            || line.contains(staticVars.AcceptOnlyPrefix)) {
                        this.timeBegin = System.currentTimeMillis();

                        if (staticVars.Debug) {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date date = new Date();
                            System.out.println("====>" + "\t" + MyId + "\t" + UID + "\t" + dateFormat.format(date) + "\t" + line);
                        }
                        // Adds the character count of the line without its terminator, so the
                        // total counts characters read rather than raw bytes.
                        server.nbrbytes = (server.nbrbytes + line.length());

                        // Exceptions from parsing are swallowed, so a malformed frame leaves MyId
                        // and mode unchanged and the acknowledgement below still runs.
                        try {
                            MyId = putGprmcLine(line);
                            mode = 2;
                        } catch (Exception e) {

                        }

                        // Empty lines are parsed but never answered.
                        if (line.length() > 0) {
                            if (smartTrack) {
                                out.println("%");
                            }
                            {

                                // These prefixes are tested on the raw received line, not on the
                                // frame that putGprmcLine extracted. In id-prefixed mode, a line
                                // starting with the device id does not match here.
                                if (line.startsWith("#") || line.startsWith("+")
                                        || line.startsWith("AAAA")
                                        || line.startsWith("T0AA")
                                        || line.startsWith("TXAA")) {
                                    //////////envois des commande //////
                                    Main.myDataBase.select(MyId, out);
                                    // Both database calls are given this socket's writer, so
                                    // whatever they emit for MyId reaches the device before the
                                    // acknowledgement.
                                    Main.myDataBase.selectAndDelete(MyId, out);
                                    this.timeoutSelectOut = 120;
                                    // Picks the reply: "!" after $GCONNECT3, then "AA06" for AAAA,
                                    // "T0AC" for T0AA, "TXAC" for TXAA, and "#" for any other
                                    // accepted prefix.
                                    if (Connect3) {
                                        out.println("!");
                                        if (staticVars.Debug) {
                                            System.out.println(MyId + "\t" + UID + "\t" + "!");
                                        }
                                    } else if (line.startsWith("AAAA")) {
                                        out.println("AA06");
                                    } else if (line.startsWith("T0AA")) {
                                        out.println("T0AC");
                                    } else if (line.startsWith("TXAA")) {
                                        out.println("TXAC");
                                    } else {
                                        out.println("#");
                                        if (staticVars.Debug) {
                                            System.out.println(MyId + "\t" + UID + "\t" + "#");
                                        }
                                    }
                                    out.flush();
                                    // Checked only when an acknowledgement is sent. For example,
                                    // errDate is 4 after four bad-date frames in a row. Each time
                                    // that happens, cumulErrDate goes up by one, and the fourth
                                    // time freeId(MyId) closes every worker with this id, this one
                                    // included if it sits in staticVars.w.
                                    if (errDate > 3) {
                                        this.cumulErrDate++;
                                        errDate = 0;
                                        if (cumulErrDate > 3) {
                                            freeId(MyId);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // line without the accepted prefix: skip it
                        line = in.readLine();
                        // A rejected line skips the 10 ms pause and the clock resync check, and
                        // goes straight back to the loop test.
                        continue;
                    }
                    // Pauses 10 ms between lines. sleep is the inherited static Thread.sleep.
                    sleep(10);

                    line = in.readLine();
                    // Echoes every raw line to standard output, including the final null.
                    System.out.println(line);

                    // Runs only after the next line has arrived, so a resync is sent with the
                    // first line received after the hour has passed, not exactly on time. The
                    // value -1 keeps this disabled until an AA07/T007/TX07 frame arms it.
                    if (timeoutSyncTime < System.currentTimeMillis() && timeoutSyncTime != -1) {
                        out.println(getDateTimeAjaja());
                        // 3,600,000 ms is one hour, so later resyncs follow the same hourly
                        // schedule.
                        timeoutSyncTime = System.currentTimeMillis() + 3600000L;

                    }
                }
            } catch (Exception e) {
                // Any Exception in the loop, such as an I/O error or a null writer, ends the
                // connection the same way as end of stream.
                this_isAlive = false;
                in = null;
                out = null;
                try {
                    this.client.close();
                } catch (Exception ee) {
                }
                this.stop();
            }
        }
    }

    /**
     * Decrypts the frame if needed, then strips the id and dispatches on the frame prefix. Several
     * prefix checks run one after another, so one frame can trigger more than one action. Returns
     * the id for this line: the first token in id-prefixed mode, otherwise the current MyId. Mode
     * changes made here apply from the next line on.
     */
    private String putGprmcLine(String line) {
        // When decryption fails, decrypt returns an empty string. In id-prefixed mode the
        // tokenizer then has no token, and the exception surfaces in whileVEGEO.
        if (!firstTrame && CryptedMode != false) {
            line = decrypt(line);

        }

        firstTrame = false;

        StringTokenizer st = new StringTokenizer(line, " ", false);
        String Id = MyId;

        if (isCompressedMode == false) {
            // nextToken("") switches to an empty delimiter set and returns the rest of the line
            // from the separating space, which substring(1) drops. For example, "123 $GPRMC,..."
            // gives Id "123" and line "$GPRMC,...". A line with no space throws, and the caller
            // swallows it.
            Id = st.nextToken();
            Id = Id.replace("\t", "");
            line = st.nextToken("").substring(1);
            st = null;
        }

        // For the AA family, AA0x frames are registered with add and stored. AA1 frames are stored
        // and kept as the latest position, AA2 frames are only stored, and AA3 frames are only
        // kept as the latest position without storing.
        if (line.startsWith("AA")) {
            if (line.startsWith("AA0")) {

                if (line.startsWith("AA01")) {//et update puces
                    insertPuces(line);
                }

                if (line.startsWith("AA00")) {
                    // The API key line goes to the device before the connect data is written to
                    // the database.
                    out.println("APIKEY=" + staticVars.API_KEY);
                    insertPucesConnect(Id, line);
                }
                Main.myDataBase.add(Id);
                Main.myDataBase.insert(Id, line);
            }

            if (line.startsWith("AA1")) {
                lastTrame = line;
                Main.myDataBase.insert(Id, line);
                setIsLastTrameNew(true, false);
            }

            if (line.startsWith("AA2")) {
                Main.myDataBase.insert(Id, line);
            }

            if (line.startsWith("AA3")) {
                lastTrame = line;
                setIsLastTrameNew(true, false);
            }
        } else if (line.startsWith("T0") || line.startsWith("TX")) {
            if (line.startsWith("TX")) {
                line = line.replace("TX", "T0");
            }

            if (line.startsWith("T00")) {

                if (line.startsWith("T001")) {
                    insertPuces(line);
                }

                if (line.startsWith("T000")) {//Apikey
                    // The T0 family uses API_KEY2, while AA00 frames receive API_KEY.
                    out.println("APIKEY=" + staticVars.API_KEY2);
                    insertPucesConnect(Id, line);
                }
                Main.myDataBase.insert(Id, line);
            }

            // T01, T02 and T03 frames are renamed to the AA prefix before they are stored, so they
            // are saved like AA1, AA2 and AA3. replace rewrites every "T0" in the line.
            if (line.startsWith("T01")) {
                if (line.startsWith("T0")) {
                    line = line.replace("T0", "AA");
                }
                lastTrame = line;
                Main.myDataBase.insert(Id, line);
                setIsLastTrameNew(true, false);
            }

            if (line.startsWith("T02")) {
                if (line.startsWith("T0")) {
                    line = line.replace("T0", "AA");
                }
                Main.myDataBase.insert(Id, line);
            }

            if (line.startsWith("T03")) {
                if (line.startsWith("T0")) {
                    line = line.replace("T0", "AA");
                }
                lastTrame = line;
                setIsLastTrameNew(true, false);
            }
        } else if (line.startsWith("$G")) {

            if (insertMethode == GPRMC_ECLAT) {
                Main.myDataBase.insertEclat(Id, line);
            } else {
                if (isCompressedMode == false) {

                    lastTrame = line;
                    Main.myDataBase.insert(Id, lastTrame);
                    setIsLastTrameNew(true, false);
                } else {
                    if (line.startsWith("$GS") || line.startsWith("$GL")) {
                        // $GS and $GL expand to five sentences joined by "\n\r". Using both
                        // characters as delimiters yields each sentence as its own token, so each
                        // is stored and marked new in turn.
                        StringTokenizer st2 = new StringTokenizer(decompress(line), "\n\r", false);
                        int count = st2.countTokens();
                        int i = 0;
                        while (i < count) {
                            lastTrame = st2.nextToken();
                            Main.myDataBase.insert(Id, lastTrame);
                            setIsLastTrameNew(true, false);
                            i++;
                        }
                        st2 = null;
                    } else {
                        lastTrame = decompress(line);
                        Main.myDataBase.insert(Id, lastTrame);
                        setIsLastTrameNew(true, false);
                    }
                }
            }
        }
        // Handled after the family blocks, so a $GON frame is also processed by the $G branch
        // above. For example, "$GON123,ICC:456" passes "123" as the text between the prefix and
        // the first comma, and "456" as the text after "ICC:".
        if (line.startsWith("$GON"))
        {

            Main.myDataBase.insertGon(Id, line.substring(4, line.indexOf(",")), line.substring(line.indexOf("ICC:") + 4));
            Main.myDataBase.insert(Id, line);
        }
        // Replies with the current clock and arms the hourly resync that whileVEGEO checks after
        // each line.
        if (line.startsWith("AA07") || line.startsWith("T007") || line.startsWith("TX07")) {
            out.println(getDateTimeAjaja());
            timeoutSyncTime = System.currentTimeMillis() + 3600000L;
            out.flush();
        }
        // $GTSYNC gets the full time-and-date string, while $GTIME below gets only hours and
        // minutes.
        if (line.startsWith("$GTSYNC")) {
            out.println(getDateTime());
            out.flush();
        }
        if (line.startsWith("$GTIME")) {
            out.println(getActualTime());
            out.flush();
        }
        // A connect frame closes every other worker already registered with this id. At this point
        // MyId still holds the previous value, such as "-1" on the first line, so this worker is
        // usually not matched. "$GCONNECT2" and "$GCONNECT3" also match "$GCONNECT".
        if (line.startsWith("$GCONNECT") || line.startsWith("AA00") || line.startsWith("T000") || line.startsWith("TX00")) {
            try {
                freeId(Id);
            } catch (Exception e) {

            }
        }
        // Compressed mode applies from the next line, so the id-prefixed connect line itself is
        // still split normally.
        if (line.startsWith("$GCONNECT2") || line.startsWith("AA00") || line.startsWith("T000") || line.startsWith("TX00")) {
            isCompressedMode = true;
        }
        if (line.startsWith("$GCONNECT3")) {
            isCompressedMode = true;
            Connect3 = true;
        }
        // Everything after the four-character prefix is passed to delete. For example, "$ACK17"
        // deletes "17" for this id.
        if (line.startsWith("$ACK") || line.startsWith("AA08") || line.startsWith("T008") || line.startsWith("TX08")) {
            try {
                Main.myDataBase.delete(Id, line.substring(4));
            } catch (Exception e) {
            }
        }
        // Relays a command to another connected worker. For example, "$SEND%42%RESET" sends
        // "RESET" to the worker whose MyId is "42". If no worker matches, getIdFromMat returns -1,
        // the array index throws, and the exception is swallowed so nothing is sent.
        if (line.startsWith("$SEND%") || line.startsWith("AA04%") || line.startsWith("T004%") || line.startsWith("TX04%")) {
            StringTokenizer st2 = new StringTokenizer(line, "%", false);
            st2.nextToken();
            String Mat = st2.nextToken();
            String cmd = st2.nextToken();
            try {
                // When AppendIdResponse is on and the target id is "1", the text is prefixed with
                // the sender id and " => ".
                if (staticVars.AppendIdResponse && Mat.equals("1")) {
                    staticVars.w[getIdFromMat(Mat)].out.println(MyId + " => " + cmd);
                } else {
                    staticVars.w[getIdFromMat(Mat)].out.println(cmd);
                }
                staticVars.w[getIdFromMat(Mat)].out.flush();
            } catch (Exception e) {
            }
            st2 = null;
        }
        // Writes the text after "AACAST%" to every worker that has a writer. The sender is skipped
        // by comparing MyId with !=, which compares references.
        if (line.startsWith("AACAST%")) {
            StringTokenizer st2 = new StringTokenizer(line, "%", false);
            st2.nextToken();
            String cmd = st2.nextToken();
            try {
                for (int i = 0; i < staticVars.w.length; i++) {
                    if (staticVars.w[i] != null && staticVars.w[i].out != null) {
                        if (staticVars.w[i].MyId != MyId) {
                            staticVars.w[i].out.println(cmd);

                        }
                    }
                }
            } catch (Exception e) {
            }
            st2 = null;
        }
        ////////insetion des alertes
        try {
            // Frames longer than 37 characters with 'A', 'F' or 'X' at index 37 are also stored as
            // alerts in decompressed form. Any failure here is ignored.
            if (line.length() > 37 && (line.charAt(37) == 'A' || line.charAt(37) == 'F' || line.charAt(37) == 'X')) {
                Main.myDataBase.insertAlert(Id, decompress(line));
            }
        } catch (Exception e) {
        }

        return Id;
    }

    /**
     * Scans only the first server.connectedClients slots of staticVars.w and returns the first
     * slot whose MyId equals Mat, or -1 if none does.
     */
    int getIdFromMat(String Mat) {
        for (int i = 0; i < server.connectedClients; i++) {
            if (staticVars.w[i] != null) {
                if (staticVars.w[i].MyId.equals(Mat)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Expands one compact frame into a $GPRMC-style sentence, chosen by the characters after "$G",
     * and returns the input unchanged if no branch matches. Each branch reads fields at fixed
     * character positions, may capture a trailing six-character date when the length matches, and
     * updates errDate through verifyDate. An exception prints a stack trace and returns whatever
     * strDec held at that point.
     */
    String decompress(String str) {
        String strDec = str;
        try {
            if (str.startsWith("$GP")) {
                // Layout: characters 3–9 are the time, 9–13 and 13–17 the latitude parts, 17–21
                // and 21–25 the longitude parts, and 25–28 and 28–29 the speed. Only a
                // 35-character frame carries the date at 29. For example, time "123456" and
                // latitude "45123456" become "123456.00,A,4512.3456,N".
                if (str.length() == 35) {
                    actualDate = str.substring(29);
                }
                strDec = "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 13) + "."
                        + str.substring(13, 17) + ",N,0" + str.substring(17, 21) + "." + str.substring(21, 25) + ",E,"
                        + str.substring(25, 28) + "." + str.substring(28, 29) + ",000.0," + actualDate + ",00.0,W,A*00";

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }
            // Same as $GP, plus a five-character field at 29–34 placed before the date. Only a
            // 40-character frame carries the date, at 34.
            if (str.startsWith("$GE")) {
                if (str.length() == 40) {
                    actualDate = str.substring(34);
                }
                strDec = "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 13) + "."
                        + str.substring(13, 17) + ",N,0" + str.substring(17, 21) + "." + str.substring(21, 25) + ",E,"
                        + str.substring(25, 28) + "." + str.substring(28, 29) + "," + str.substring(29, 34) + ","
                        + actualDate + ",00.0,W,A*00";

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }
            // A 41- or 43-character frame carries the date at 35 or 37. Only a 37-character frame
            // reads the hemisphere letters at 35 and 36. Any other length uses fixed N and E.
            if (str.startsWith("$GR")) {
                if (str.length() == 41) {
                    actualDate = str.substring(35);
                }
                if (str.length() == 43) {
                    actualDate = str.substring(37);
                }

                if (str.length() == 37) {
                    try {
                        strDec = "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 13) + "." + str.substring(13, 17)
                                + "," + str.substring(35, 36) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25)
                                + "," + str.substring(36, 37) + "," + str.substring(25, 28) + "." + str.substring(28, 29)
                                + ",0" + str.substring(29, 31) + "\u00B0C,"
                                + actualDate + ",00.0,W,"
                                + str.substring(31, 34) + "C" + str.substring(34, 35);
                    } catch (Exception e) {
                    }
                } else {
                    strDec = "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 13) + "." + str.substring(13, 17)
                            + ",N,0" + str.substring(17, 21) + "." + str.substring(21, 25) + ",E,"
                            + str.substring(25, 28) + "." + str.substring(28, 29) + ",0" + str.substring(29, 31) + "\u00B0C,"
                            + actualDate + ",00.0,W," + str.substring(31, 34) + "C" + str.substring(34, 35);
                }

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // A 44-character frame loses its six-character date at 38. A 42-character frame takes
            // its date from 36 and keeps 38 characters. Only a 38-character result is rebuilt,
            // with hemispheres at 36 and 37 and the mode character at 35.
            if (str.startsWith("$GT")) {
                if (str.length() == 44) {
                    actualDate = str.substring(38);
                    str = str.substring(0, 38);
                }

                // Evaluated before the 42-character case below, so for that length the check reads
                // the start of the date.
                validity = !str.substring(36).startsWith("VV");
                if (str.length() == 42) {
                    actualDate = str.substring(36);
                    str = str.substring(0, 38);
                }
                if (str.length() == 38) {
                    strDec = "$GPRMC," + str.substring(3, 9)
                            + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13) + "." + str.substring(13, 17)
                            + "," + str.substring(36, 37) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25)
                            + "," + str.substring(37, 38) + "," + str.substring(25, 28) + "." + str.substring(28, 29)
                            + "," + str.substring(29, 32) + "\u00B0C,"
                            + actualDate + ",00.0,W,"
                            + str.substring(32, 35) + "C" + str.substring(35, 36);
                }
                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }
                // Keeps the raw coordinates and the seconds of day from this frame, for use while
                // smartTrack is on.
                if (this.smartTrack == true) {
                    this.currLat = Long.parseLong(str.substring(9, 17));
                    this.currLon = Long.parseLong(str.substring(17, 25));
                    this.NbrSec = getSecondes(str.substring(3, 9));
                    this.Mems = false;

                }

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // Like $GT, but with a four-character field at 32–36, the mode character at 36 and the
            // hemispheres at 37 and 38. A 55-character frame carries the date at 49.
            if (str.startsWith("$GZ")) {
                if (str.length() == 55) {
                    actualDate = str.substring(49);
                    str = str.substring(0, 49);
                }

                validity = !str.substring(37).startsWith("VV");
                if (str.length() == 49) {
                    strDec = "$GPRMC," + str.substring(3, 9)
                            + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13) + "." + str.substring(13, 17)
                            + "," + str.substring(37, 38) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25)
                            + "," + str.substring(38, 39) + "," + str.substring(25, 28) + "." + str.substring(28, 29)
                            + "," + str.substring(29, 32) + "\u00B0C,"
                            + actualDate + ",00.0,W,"
                            + str.substring(32, 36) + "C" + str.substring(36, 37);
                }
                if (this.Connect5) {
                    if (str.charAt(36) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }
                if (this.smartTrack == true) {
                    this.currLat = Long.parseLong(str.substring(9, 17));
                    this.currLon = Long.parseLong(str.substring(17, 25));
                    this.NbrSec = getSecondes(str.substring(3, 9));
                    this.Mems = false;

                }

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // Like $GT, but the ten characters at 38–48 are appended to the sentence. An
            // 86-character frame carries the date at 80. There is no length guard, so a short
            // frame throws into the catch below.
            if (str.startsWith("$GG")) {
                if (str.length() == 86) {
                    actualDate = str.substring(80);
                    str = str.substring(0, 80);
                }
                validity = !str.substring(36).startsWith("VV");

                strDec = "$GPRMC," + str.substring(3, 9)
                        + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13) + "." + str.substring(13, 17)
                        + "," + str.substring(36, 37) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25)
                        + "," + str.substring(37, 38) + "," + str.substring(25, 28) + "." + str.substring(28, 29)
                        + "," + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + str.substring(38, 48);
                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // A 48-character frame carries the date at 42. After trimming, everything from 38 on
            // is appended as an extra field.
            if (str.startsWith("$GJ")) {
                if (str.length() == 48) {
                    actualDate = str.substring(42);
                    str = str.substring(0, 42);
                }
                validity = !str.substring(36).startsWith("VV");
                if (str.length() == 42) {
                    strDec = "$GPRMC," + str.substring(3, 9)
                            + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13) + "." + str.substring(13, 17)
                            + "," + str.substring(36, 37) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25)
                            + "," + str.substring(37, 38) + "," + str.substring(25, 28) + "." + str.substring(28, 29)
                            + "," + str.substring(29, 32) + "\u00B0C,"
                            + actualDate + ",00.0,W,"
                            + str.substring(32, 35) + "C" + str.substring(35, 36)
                            + "," + str.substring(38);
                }

                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }

                if (this.smartTrack == true) {
                    this.currLat = Long.parseLong(str.substring(9, 17));
                    this.currLon = Long.parseLong(str.substring(17, 25));
                    this.NbrSec = getSecondes(str.substring(3, 9));
                    this.Mems = false;

                }

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // Takes the date straight from 38–44 and leaves actualDate and errDate untouched.
            if (str.startsWith("$GN")) {
                strDec = "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 13) + "." + str.substring(13, 17) + ","
                        + str.substring(36, 37) + ",0" + str.substring(17, 21) + "." + str.substring(21, 25) + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C," + str.substring(38, 44)
                        + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);
            }

            // A full $GPRMC sentence also matches the $GP branch above. This check replaces that
            // branch's result with the input unchanged.
            if (str.startsWith("$GPRMC") && str.length() > 20) {
                strDec = str;
            }

            // Same layout as $GG, but a 54-character frame carries the date at 48.
            if (str.startsWith("$GM")) {
                if (str.length() == 54) {
                    actualDate = str.substring(48);
                    str = str.substring(0, 48);
                }
                validity = !str.substring(36).startsWith("VV");
                strDec = "$GPRMC," + str.substring(3, 9)
                        + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13)
                        + "." + str.substring(13, 17) + "," + str.substring(36, 37)
                        + ",0" + str.substring(17, 21) + "." + str.substring(21, 25) + ","
                        + str.substring(37, 38) + "," + str.substring(25, 28) + "."
                        + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + str.substring(38, 48);
                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }
                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // A 73-character frame carries the date at 67, and a 44-character frame at 38. A
            // longer frame reads validity and hemispheres at 65–67, the mode at 64 and a hex field
            // at 32–36 printed in decimal ("00FF" becomes 255). A 38-character frame gets zero
            // placeholders instead.
            if (str.startsWith("$GU")) {
                if (str.length() == 73) {
                    actualDate = str.substring(67);
                    str = str.substring(0, 67);
                }
                if (str.length() == 44) {
                    actualDate = str.substring(38);
                    str = str.substring(0, 38);
                }

                if (str.length() > 38) {
                    validity = !str.substring(65).startsWith("VV");
                    strDec = "$GPRMC," + str.substring(3, 9)
                            + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13)
                            + "." + str.substring(13, 17) + "," + str.substring(65, 66)
                            + ",0" + str.substring(17, 21) + "." + str.substring(21, 25) + ","
                            + str.substring(66, 67) + "," + str.substring(25, 28) + "."
                            + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                            + actualDate + ",00.0,W,"
                            + Integer.parseInt(str.substring(32, 36), 16) + "C" + str.substring(64, 65)
                            + "," + str.substring(38, 48);
                } else {
                    validity = true;
                    strDec = "$GPRMC," + str.substring(3, 9)
                            + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13)
                            + "." + str.substring(13, 17) + "," + str.substring(36, 37)
                            + ",0" + str.substring(17, 21) + "." + str.substring(21, 25) + ","
                            + str.substring(37, 38) + "," + str.substring(25, 28) + "."
                            + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                            + actualDate + ",00.0,W,"
                            + "0000C" + str.substring(35, 36)
                            + "," + "0000000000";
                }
                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }
                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }

            // Same as $GG, plus everything from character 48 on as a final field. A 58-character
            // frame carries the date at 52. This is the only branch that sets Mems to true.
            if (str.startsWith("$GK")) {
                if (str.length() == 58) {
                    actualDate = str.substring(52);
                    str = str.substring(0, 52);
                }
                validity = !str.substring(36).startsWith("VV");
                strDec = "$GPRMC," + str.substring(3, 9)
                        + ((validity == true) ? ".00,A," : ".00,V,") + str.substring(9, 13)
                        + "." + str.substring(13, 17) + "," + str.substring(36, 37)
                        + ",0" + str.substring(17, 21) + "." + str.substring(21, 25) + ","
                        + str.substring(37, 38) + "," + str.substring(25, 28) + "."
                        + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + str.substring(38, 48)
                        + "," + str.substring(48);
                if (this.Connect5) {
                    if (str.charAt(35) == 'M') {
                        this.smartTrack = true;
                    } else {
                        this.smartTrack = false;
                    }
                }
                if (this.smartTrack == true) {
                    this.currLat = Long.parseLong(str.substring(9, 17));
                    this.currLon = Long.parseLong(str.substring(17, 25));
                    this.NbrSec = getSecondes(str.substring(3, 9));
                    this.Mems = true;
                }
                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }
            // Carries a base fix plus four earlier fixes as signed 20-bit hex deltas. Latitude
            // deltas sit at 38, 48, 58 and 68, and longitude deltas at 43, 53, 63 and 73. An
            // 84-character frame carries the date at 78.
            if (str.startsWith("$GS")) {
                if (str.length() == 84) {
                    actualDate = str.substring(78);
                    str = str.substring(0, 78);
                }

                Formatter myFormat = new Formatter();

                int NombreSeconde = getSecondes(str.substring(3, 9));
                long lat = Long.parseLong(str.substring(9, 17));
                long lat4 = Long.parseLong(str.substring(38, 43), 16);
                // Values above 0x80000 wrap to negative. For example, "FFFFE" is 1048574, minus
                // 0x100000 gives -2, so lat4 = lat + 2.
                if (lat4 > 0x80000) {
                    lat4 = lat4 - 0x100000;
                }
                // Each earlier point is the next later point minus its delta, so errors accumulate
                // from lat4 back to lat1.
                lat4 = lat - lat4;
                // Splits the integer into degrees-minutes and fraction. For example, 45123458
                // becomes "4512.3458".
                String StrLat4 = myFormat.format("%04d.%04d", lat4 / 10000, lat4 % 10000).toString();
                myFormat = new Formatter();
                long lat3 = Long.parseLong(str.substring(48, 53), 16);
                if (lat3 > 0x80000) {
                    lat3 = lat3 - 0x100000;
                }
                lat3 = lat4 - lat3;
                String StrLat3 = myFormat.format("%04d.%04d", lat3 / 10000, lat3 % 10000).toString();
                myFormat = new Formatter();
                long lat2 = Long.parseLong(str.substring(58, 63), 16);
                if (lat2 > 0x80000) {
                    lat2 = lat2 - 0x100000;
                }
                lat2 = lat3 - lat2;

                String StrLat2 = myFormat.format("%04d.%04d", lat2 / 10000, lat2 % 10000).toString();
                myFormat = new Formatter();
                long lat1 = Long.parseLong(str.substring(68, 73), 16);
                if (lat1 > 0x80000) {
                    lat1 = lat1 - 0x100000;
                }
                lat1 = lat2 - lat1;
                String StrLat1 = myFormat.format("%04d.%04d", lat1 / 10000, lat1 % 10000).toString();

                myFormat = new Formatter();
                long lon = Long.parseLong(str.substring(17, 25));
                long lon4 = Long.parseLong(str.substring(43, 48), 16);
                if (lon4 > 0x80000) {
                    lon4 = lon4 - 0x100000;
                }
                lon4 = lon - lon4;
                String StrLon4 = myFormat.format("%04d.%04d", lon4 / 10000, lon4 % 10000).toString();
                myFormat = new Formatter();
                long lon3 = Long.parseLong(str.substring(53, 58), 16);
                if (lon3 > 0x80000) {
                    lon3 = lon3 - 0x100000;
                }
                lon3 = lon4 - lon3;
                String StrLon3 = myFormat.format("%04d.%04d", lon3 / 10000, lon3 % 10000).toString();
                myFormat = new Formatter();
                long lon2 = Long.parseLong(str.substring(63, 68), 16);
                if (lon2 > 0x80000) {
                    lon2 = lon2 - 0x100000;
                }
                lon2 = lon3 - lon2;

                String StrLon2 = myFormat.format("%04d.%04d", lon2 / 10000, lon2 % 10000).toString();
                myFormat = new Formatter();
                long lon1 = Long.parseLong(str.substring(73, 78), 16);
                if (lon1 > 0x80000) {
                    lon1 = lon1 - 0x100000;
                }
                lon1 = lon2 - lon1;
                String StrLon1 = myFormat.format("%04d.%04d", lon1 / 10000, lon1 % 10000).toString();

                // Sentences go from oldest to newest, at 48, 36, 24 and 12 seconds before the base
                // time. getHeure clamps negative times to 0, so a base time before 00:00:48 yields
                // "000000" rather than the previous day.
                strDec = "$GPRMC," + getHeure(NombreSeconde - 48) + ".00,A," + StrLat1 + ","
                        + str.substring(36, 37) + ",0" + StrLon1 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);

                // The "\n\r" separator is what putGprmcLine splits on to store each sentence
                // separately.
                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 36) + ".00,A," + StrLat2 + ","
                        + str.substring(36, 37) + ",0" + StrLon2 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);

                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 24) + ".00,A," + StrLat3 + ","
                        + str.substring(36, 37) + ",0" + StrLon3 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);

                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 12) + ".00,A," + StrLat4 + ","
                        + str.substring(36, 37) + ",0" + StrLon4 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);

                strDec += "\n\r";
                // The final sentence is the base fix itself, built from the frame characters
                // rather than from a decoded delta.
                strDec += "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 12) + str.substring(12, 13) + "." + str.substring(13, 17) + ","
                        + str.substring(36, 37) + ",0" + str.substring(17, 20) + str.substring(20, 21) + "." + str.substring(21, 25) + ","
                        + str.substring(37, 38) + "," + str.substring(25, 28) + "." + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36);

                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }
            // Same delta scheme as $GS, shifted by ten characters. Characters 38–48 are an extra
            // field, appended only to the final sentence. The four earlier sentences get ten zeros
            // in its place. A 94-character frame carries the date at 88.
            if (str.startsWith("$GL")) {
                if (str.length() == 94) {
                    actualDate = str.substring(88);
                    str = str.substring(0, 88);
                }

                Formatter myFormat = new Formatter();

                int NombreSeconde = getSecondes(str.substring(3, 9));
                long lat = Long.parseLong(str.substring(9, 17));
                long lat4 = Long.parseLong(str.substring(48, 53), 16);
                if (lat4 > 0x80000) {
                    lat4 = lat4 - 0x100000;
                }
                lat4 = lat - lat4;
                String StrLat4 = myFormat.format("%04d.%04d", lat4 / 10000, lat4 % 10000).toString();
                myFormat = new Formatter();
                long lat3 = Long.parseLong(str.substring(58, 63), 16);
                if (lat3 > 0x80000) {
                    lat3 = lat3 - 0x100000;
                }
                lat3 = lat4 - lat3;
                String StrLat3 = myFormat.format("%04d.%04d", lat3 / 10000, lat3 % 10000).toString();
                myFormat = new Formatter();
                long lat2 = Long.parseLong(str.substring(68, 73), 16);
                if (lat2 > 0x80000) {
                    lat2 = lat2 - 0x100000;
                }
                lat2 = lat3 - lat2;

                String StrLat2 = myFormat.format("%04d.%04d", lat2 / 10000, lat2 % 10000).toString();
                myFormat = new Formatter();
                long lat1 = Long.parseLong(str.substring(78, 83), 16);
                if (lat1 > 0x80000) {
                    lat1 = lat1 - 0x100000;
                }
                lat1 = lat2 - lat1;
                String StrLat1 = myFormat.format("%04d.%04d", lat1 / 10000, lat1 % 10000).toString();

                myFormat = new Formatter();
                long lon = Long.parseLong(str.substring(17, 25));
                long lon4 = Long.parseLong(str.substring(53, 58), 16);
                if (lon4 > 0x80000) {
                    lon4 = lon4 - 0x100000;
                }
                lon4 = lon - lon4;
                String StrLon4 = myFormat.format("%04d.%04d", lon4 / 10000, lon4 % 10000).toString();
                myFormat = new Formatter();
                long lon3 = Long.parseLong(str.substring(63, 68), 16);
                if (lon3 > 0x80000) {
                    lon3 = lon3 - 0x100000;
                }
                lon3 = lon4 - lon3;
                String StrLon3 = myFormat.format("%04d.%04d", lon3 / 10000, lon3 % 10000).toString();
                myFormat = new Formatter();
                long lon2 = Long.parseLong(str.substring(73, 78), 16);
                if (lon2 > 0x80000) {
                    lon2 = lon2 - 0x100000;
                }
                lon2 = lon3 - lon2;

                String StrLon2 = myFormat.format("%04d.%04d", lon2 / 10000, lon2 % 10000).toString();
                myFormat = new Formatter();
                long lon1 = Long.parseLong(str.substring(83, 88), 16);
                if (lon1 > 0x80000) {
                    lon1 = lon1 - 0x100000;
                }
                lon1 = lon2 - lon1;
                String StrLon1 = myFormat.format("%04d.%04d", lon1 / 10000, lon1 % 10000).toString();

                strDec = "$GPRMC," + getHeure(NombreSeconde - 48) + ".00,A," + StrLat1 + ","
                        + str.substring(36, 37) + ",0" + StrLon1 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + "0000000000";

                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 36) + ".00,A," + StrLat2 + ","
                        + str.substring(36, 37) + ",0" + StrLon2 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + "0000000000";

                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 24) + ".00,A," + StrLat3 + ","
                        + str.substring(36, 37) + ",0" + StrLon3 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + "0000000000";

                strDec += "\n\r";
                strDec += "$GPRMC," + getHeure(NombreSeconde - 12) + ".00,A," + StrLat4 + ","
                        + str.substring(36, 37) + ",0" + StrLon4 + "," + str.substring(37, 38)
                        + "," + str.substring(25, 28) + "." + str.substring(28, 29) + ","
                        + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + "0000000000";

                strDec += "\n\r";
                strDec += "$GPRMC," + str.substring(3, 9) + ".00,A," + str.substring(9, 12) + str.substring(12, 13) + "." + str.substring(13, 17) + ","
                        + str.substring(36, 37) + ",0" + str.substring(17, 20) + str.substring(20, 21) + "." + str.substring(21, 25) + ","
                        + str.substring(37, 38) + "," + str.substring(25, 28) + "." + str.substring(28, 29) + "," + str.substring(29, 32) + "\u00B0C,"
                        + actualDate + ",00.0,W,"
                        + str.substring(32, 35) + "C" + str.substring(35, 36)
                        + "," + str.substring(38, 48);
                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // Runs after every branch, including frames that matched none. When actualDate is numeric
        // and its last two digits are 99 or higher or below 10, the date is shifted forward.
        // calendar.set receives the two digits as the year itself, for example year 5, with the
        // month converted to a zero-based value.
        if (verifyDate() && ((Integer.parseInt(actualDate.substring(4, 6)) >= 99) || (Integer.parseInt(actualDate.substring(4, 6)) < 10))) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Integer.parseInt(actualDate.substring(4, 6)), Integer.parseInt(actualDate.substring(2, 4)) - 1, Integer.parseInt(actualDate.substring(0, 2)));
            // shift the date forward by 1024 weeks
            calendar.add(Calendar.DAY_OF_YEAR, 7168);
            // Re-formats the shifted date as ddMMyy, with the year reduced modulo 100.
            String dateStr = String.format("%02d%02d%02d",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    (calendar.get(Calendar.MONTH) + 1),
                    (calendar.get(Calendar.YEAR) % 100));
            // replace swaps every occurrence of the old six digits anywhere in the result,
            // covering all five sentences of a $GS or $GL expansion.
            strDec = strDec.replace(actualDate, dateStr);
        }
        return strDec;
    }

    /**
     * Converts "hhmmss" to seconds of day. For example, "123456" gives 12*3600 + 34*60 + 56 =
     * 45296. Short or non-numeric input returns 0.
     */
    int getSecondes(String str) {
        int hh, mm, ss;
        try {
            hh = Integer.parseInt(str.substring(0, 2));
            mm = Integer.parseInt(str.substring(2, 4));
            ss = Integer.parseInt(str.substring(4, 6));
            System.out.println("hh=" + hh + " mm=" + mm + " ss=" + ss);
            return hh * 3600 + mm * 60 + ss;

        } catch (Exception e) {
            return (0);
        }
    }

    /**
     * Inverse of getSecondes, zero-padding each part. For example, 45296 gives "123456". Negative
     * input becomes "000000". Hours are not wrapped at 24, so 90000 gives "250000".
     */
    String getHeure(int s) {
        String hh, mmS, ssS;
        int mm, ss;
        try {
            if (s < 0) {
                s = 0;
            }

            hh = (s / 3600) <= 9 ? "0" + (s / 3600) : "" + (s / 3600);
            mm = (s % 3600) / 60;
            mmS = (mm) <= 9 ? "0" + mm : "" + mm;
            ss = (s % 60);
            ssS = (ss) <= 9 ? "0" + ss : "" + ss;
            return hh + mmS + ssS;

        } catch (Exception e) {
            return ("XXXXXX");
        }
    }

    /**
     * Scans every slot of staticVars.w, not just the first connectedClients slots. Each worker
     * whose MyId equals ID has its streams dropped, its socket closed and its thread stopped, and
     * its slot is set to null. If this worker itself matches, stop is called on the running
     * thread.
     */
    void freeId(String ID) {
        System.out.println(ID + " is connected" + "\t" + UID);
        for (int i = 0; i < staticVars.w.length; i++) {
            if (staticVars.w[i] != null) {
                if (ID.equals(staticVars.w[i].MyId)) {

                    try {
                        staticVars.w[i].in = null;
                        staticVars.w[i].out = null;
                        try {
                            // A failed close is only logged. The worker is still stopped and
                            // removed below.
                            staticVars.w[i].client.close();
                            staticVars.w[i].client = null;

                        } catch (Exception ee) {
                            System.out.println(ID + " client No close");
                        }
                        staticVars.w[i].stop();
                        staticVars.w[i] = null;
                        System.out.println("free " + ID);
                    } catch (Exception ee) {
                        System.out.println("Exception in free " + ID);
                    }

                }
            }
        }
    }

    /**
     * Only the first 64 hex characters are used, giving 32 bytes that myAes decrypts in place
     * before they are decoded with the platform default charset. Anything shorter, non-hex or
     * failing to decrypt yields an empty string.
     */
    private String decrypt(String line) {
        String ret = "";

        try {
            byte[] toDecrypt = getBytes(line.substring(0, 64));
            myAes.decrypte(toDecrypt);
            ret = new String(toDecrypt);

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Turns each pair of hex digits into one byte of a fixed 32-byte array. For example, "0aff"
     * gives 0x0A and 0xFF (which is -1 as a signed byte). More than 64 characters overruns the
     * array, and an odd length throws in substring.
     */
    private byte[] getBytes(String line) {
        byte[] ret = new byte[32];

        int j = 0;
        for (int i = 0; i < line.length(); i += 2) {
            String hex = line.substring(i, i + 2);
            ret[j] = (byte) Integer.parseInt(hex, 16);
            j++;
            System.out.println(hex);
        }
        return ret;
    }

    /**
     * Local time as hours and minutes only. At 14:05 the result is "00:$TIME1405|".
     */
    String getActualTime() {
        DateFormat dateFormat = new SimpleDateFormat("HHmm");
        Date d = new Date();
        String ret = "00:$TIME" + dateFormat.format(d) + "|";
        dateFormat = null;
        d = null;
        return ret;
    }

    /**
     * Synchronized because the flag and lastTrame are read together. Only when a frame is pending
     * and updateTrame is true is lastTrame pushed. Every call in this file passes false, so here
     * it only sets the flag.
     */
    public synchronized void setIsLastTrameNew(boolean val, boolean updateTrame) {
        if (isLastTrameNew && updateTrame) {
            // An AA frame with 'B' at index 3 is stored under MyId plus characters 4–6. It is not
            // published, and the method returns before the flag is reset.
            if (lastTrame.startsWith("AA") && lastTrame.charAt(3) == 'B') {
                Main.myDataBase.update(MyId + lastTrame.substring(4, 6), lastTrame);
                return;
            } else {
                Main.myDataBase.update(MyId, lastTrame);
                try {
                    // The payload is a JSON object with the id and the frame. The last two
                    // arguments passed are 0 and false. Publish failures are logged and do not
                    // stop the update.
                    if (Main.mqttClientEnabled)
                        Main.client.publish(staticVars.Mqtt_Topic, ("{\"id\": \"" + MyId + "\",\"frame\":\"" + lastTrame + "\"}").getBytes(), 0, false);
                } catch (Exception ee) {
                    ee.printStackTrace();
                    System.out.println("Error in publish !!!");
                }
            }
        }
        isLastTrameNew = val;
    }

    /**
     * True only when actualDate parses as an int. decompress and BuildTrame use the result to
     * count or reset errDate.
     */
    private boolean verifyDate() {

        try {
            Integer.parseInt(actualDate);
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Full local time and date in HHmmssddMMyy order, wrapped as "00:$AR" followed by the value
     * and "|". It is sent for $GTSYNC frames.
     */
    String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("HHmmssddMMyy");
        Date d = new Date();
        String ret = "00:$AR" + dateFormat.format(d) + "|";
        dateFormat = null;
        return ret;

    }

    /**
     * Same timestamp as getDateTime but framed as "00:AJ+AR=" + value + "#9999|". It is sent for
     * AA07/T007/TX07 frames and on each hourly resync.
     */
    String getDateTimeAjaja() {
        DateFormat dateFormat = new SimpleDateFormat("HHmmssddMMyy");
        Date d = new Date();
        String ret = "00:AJ+AR=" + dateFormat.format(d) + "#9999|";
        dateFormat = null;
        d = null;
        return ret;

    }

    // escapes a value placed between single quotes in an SQL statement
    private static String sqlEscape(String value) {
        // Backslashes are doubled first, then single quotes. For example, a'b\c becomes a''b\\c. A
        // null value throws.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Splits on comma-plus-space and strips a fixed-length label from each part. For example,
     * "AA01abc, xyzwDEF, pqrstGHI" yields "abc", "DEF" and "GHI". These are written in the order
     * MyId, second part, third part, first part. Fewer than three parts throws, and the exception
     * is ignored.
     */
    public void insertPuces(String line) {
        try {
            String[] puces = line.split(", ");
            String res = "REPLACE INTO  puces values "
                    + "('" + sqlEscape(MyId) + "','" + sqlEscape(puces[1].substring(4)) + "','" + sqlEscape(puces[2].substring(5)) + "','" + sqlEscape(puces[0].substring(4)) + "');";
            Main.myDataBase.insert(res);
        } catch (Exception e) {
        }
    }

    /**
     * Splits on bare commas and takes the third part minus its first four characters. For example,
     * "AA00x,y,ICC:123" sets num_puce to "123" for the given id. Errors are ignored.
     */
    public void insertPucesConnect(String id, String line) {
        try {
            String[] puces = line.split(",");
            String res = "update puces set num_puce ='" + sqlEscape(puces[2].substring(4)) + "' where id_boitier = '" + sqlEscape(id) + "'";
            Main.myDataBase.insert(res);
        } catch (Exception e) {
        }
    }

    /**
     * Alternative parser for AA frames. When MyId is still the initial "-1" literal, the first
     * token is the id and the second token, up to the next space, is the frame. Each AA subtype
     * triggers its own action, and saveIt decides whether the frame is stored at the end.
     */
    private String putGprmcLineAJAJA(String line) {
        StringTokenizer st = new StringTokenizer(line, " ", false);
        String Id = MyId;
        boolean saveIt = false;

        if (Id == "-1") {
            Id = st.nextToken();
            line = st.nextToken();
        }

        if (line.startsWith("AA")) {
            if (line.startsWith("AA1")) {
                // The mode character at index 4 selects the BuildTrame layout. Only '0' rewrites
                // the frame.
                line = BuildTrame(line, line.charAt(4));
                Main.myDataBase.update(MyId, line);
                try {
                    if (Main.mqttClientEnabled)
                        Main.client.publish(staticVars.Mqtt_Topic, ("{\"id\": \"" + MyId + "\",\"frame\":\"" + lastTrame + "\"}").getBytes(), 0, false);
                } catch (Exception ee) {
                    ee.printStackTrace();
                    System.out.println("Error in publish !!!");
                }
                saveIt = true;
            }
            if (line.startsWith("AA2")) {
                BuildTrame(line, line.charAt(4));
                Main.myDataBase.update(MyId, line);
                try {
                    if (Main.mqttClientEnabled)
                        Main.client.publish(staticVars.Mqtt_Topic, ("{\"id\": \"" + MyId + "\",\"frame\":\"" + lastTrame + "\"}").getBytes(), 0, false);
                } catch (Exception ee) {
                    ee.printStackTrace();
                    System.out.println("Error in publish !!!");
                }
            }
            if (line.startsWith("AA3")) {
                BuildTrame(line, line.charAt(4));
                saveIt = true;
            }
            if (line.startsWith("AA01")) {//et update puces
                saveIt = true;
                Main.myDataBase.insertGon(Id, line.substring(4, line.indexOf(",")), line.substring(line.indexOf("ICC:") + 4));
                insertPuces(line);
            }
            // This parser answers AA07 with getDateTime, whereas putGprmcLine uses
            // getDateTimeAjaja and arms the resync.
            if (line.startsWith("AA07")) {
                out.println(getDateTime());
                out.flush();
            }
            if (line.startsWith("AA00")) {
                saveIt = true;
                try {
                    freeId(Id);
                } catch (Exception e) {

                }
            }
            if (line.startsWith("AA08")) {
                try {
                    Main.myDataBase.delete(Id, line.substring(4));
                } catch (Exception e) {
                }
            }
            // Same relay as "$SEND%" in putGprmcLine, without the sender-id prefix option.
            if (line.startsWith("AA04")) {
                saveIt = true;
                StringTokenizer st2 = new StringTokenizer(line, "%", false);
                st2.nextToken();
                String Mat = st2.nextToken();
                String cmd = st2.nextToken();
                try {
                    staticVars.w[getIdFromMat(Mat)].out.println(cmd);
                    staticVars.w[getIdFromMat(Mat)].out.flush();
                } catch (Exception e) {
                }
                st2 = null;
            }

            if (saveIt) {
                Main.myDataBase.insert(Id, line);
            }
        }
        return Id;
    }

    /**
     * Rebuilds a hex-encoded frame as a $GPRMC sentence when the mode is '0'. Any other mode
     * returns the line unchanged. Characters 46–48 hold flag bits: 0x40 gives A or V, 0x01 gives N
     * or S, 0x02 gives E or O, and 0x04 gives M or A.
     */
    String BuildTrame(String line, char mode) {
        switch (mode) {
            case '0': {
                // Only a frame of exactly protocol.LENGTH refreshes the date from character 48.
                // Otherwise the previous actualDate is used and must parse as hex, or the method
                // throws.
                if (line.length() == protocol.LENGTH) {
                    actualDate = line.substring(48);
                }
                // For example, the time field "00B0F0" is 45296 seconds, giving "123456". A
                // latitude of 45123456 gives "4512.3456". A date value 0x2328 (9000) gives day
                // 9000%31+1 = 11, month (9000%372)/31+1 = 3 and year 9000/372 = 24, so "110324".
                line = "$GPRMC,"
                        + String.format("%02d", Integer.parseInt(line.substring(4, 10), 16) / 3600)
                        + String.format("%02d", (Integer.parseInt(line.substring(4, 10), 16) % 3600) / 60)
                        + String.format("%02d", Integer.parseInt(line.substring(4, 10), 16) % 60)
                        + ".00,"
                        + (((Integer.parseInt(line.substring(46, 48), 16) & 0x40) == 0) ? "V" : "A") + ","
                        + (Integer.parseInt(line.substring(10, 18), 16) / 10000) + "." + (Integer.parseInt(line.substring(10, 18), 16) % 10000) + ","
                        + (((Integer.parseInt(line.substring(46, 48), 16) & 0x1) == 0) ? "S" : "N") + ","
                        + (Integer.parseInt(line.substring(18, 26), 16) / 10000) + "." + (Integer.parseInt(line.substring(18, 26), 16) % 10000) + ","
                        + (((Integer.parseInt(line.substring(46, 48), 16) & 0x2) == 0) ? "O" : "E") + ","
                        + (Integer.parseInt(line.substring(26, 30), 16) / 10) + "." + (Integer.parseInt(line.substring(26, 30), 16) % 10) + ","
                        + Integer.parseInt(line.substring(32, 34), 16) + "\u00B0C,"
                        + String.format("%02d", (Integer.parseInt(actualDate, 16) % 31) + 1)
                        + String.format("%02d", (Integer.parseInt(actualDate, 16) % 372) / 31 + 1)
                        + String.format("%02d", Integer.parseInt(actualDate, 16) / 372)
                        + ",00.0,W,"
                        + Integer.parseInt(line.substring(34, 36), 16) + "C"
                        + (((Integer.parseInt(line.substring(46, 48), 16) & 0x4) == 0) ? "A" : "M")
                        + "," + line.substring(36, 46);

                // verifyDate parses actualDate as decimal, so a hex date containing letters counts
                // as a date error here.
                if (verifyDate() == false) {
                    errDate++;
                } else {
                    errDate = 0;
                }

                if (staticVars.Debug) {
                    System.out.println(line);
                }
            }

        }
        return line;
    }

    /**
     * Builds a worker with no socket, which still increments server.connectedClients, and feeds
     * one $GU frame through decompress, discarding the result.
     */
    public static void main(String[] args) {
        ClientWorker clientWorker = new ClientWorker(null);
        clientWorker.decompress("$GU055600E8000001BC5453010000000000IDD130619");
    }

}
