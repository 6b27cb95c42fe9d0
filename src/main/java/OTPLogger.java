/*
 * Writes date-stamped text lines to three files under the server root's log directory: a general
 * log, an error log and a trace log, each named with the weekday taken when the logger is built.
 * initialize must run first: it stores the server, opens each file positioned at its end, and
 * allocates the buffer that batches general log lines. General lines pass through logmsg into that
 * buffer, and sync flushes it after every append; error and trace lines are written straight to
 * their files through output. GetLog flushes and reads back the tail of the general log, and
 * shutdown flushes and closes all three files.
 */
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.HTTPRuntimeException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.jigsaw.http.httpd;
import org.w3c.util.ObservableProperties;

public class OTPLogger
{
        // Bytes of the last message written by output()
        private byte [] msgbuf = null;

        // Logging file
        protected RandomAccessFile      log = null;

        // Error logging file
        protected RandomAccessFile      errlog = null;

        // Trace file
        protected RandomAccessFile      trace = null;

        // Server being logged for
        protected httpd                 server = null;

        // Configuration properties
        protected ObservableProperties  props = null;

        // Directory in which we write logs
        protected String                logdir = "logs";

        // Request logging buffer

        protected int                   bufsize = 8192;
        /**
         * Count of bytes currently held in buffer, which is also the offset the next line is
         * copied to; every flush resets it to 0.
         */
        protected int                   bufptr = 0;
        /**
         * Stays null until initialize allocates it, and while it is null logmsg writes each line
         * straight to the file.
         */
        protected byte []               buffer = null;

        // day of week, used to make file names
        protected String                dow = "Sun";

        /**
         * The weekday is fixed here, once, so a logger that keeps running past midnight still
         * writes to the files named for the day it was built.
         */
        OTPLogger()
        {
                String shortWeekday[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
                msgbuf = new byte[128];

                // get day of week, used in log file name creation
                Calendar c = Calendar.getInstance();
                // Calendar numbers days from Sunday = 1 to Saturday = 7, so one is subtracted to
                // index the array; Wednesday gives 4, index 3, "Wed".
                int day = c.get(Calendar.DAY_OF_WEEK);	// Sun=1, Sat=7
                dow = shortWeekday[day-1];
        }

        /**
         * Request/reply logging is not done by this logger.
         */
        public void         log( Request req, Reply rep, int size, long ms )
        {
        }

        /**
         * Builds "<timestamp>\t<message>\n" using the default SimpleDateFormat pattern for the
         * default locale; errlog and trace already add their own newline, so their entries are
         * followed by an empty line.
         */
        private String
        PrependDate(
                String strMsg)
        {
                Date rn = new Date();
                DateFormat df = new SimpleDateFormat();
                String si = new String(df.format(rn) );
                String msg = new String(si+"\t"+strMsg+"\n");
                return msg;
        }

        /**
         * Writes a date-stamped line to the given file.
         */
        protected synchronized void output( RandomAccessFile out, String msg ) throws IOException
        {
                // Writes at the file's current position, which the open methods place at the end
                // of the file.
                String dmsg = PrependDate(msg);

                int size = dmsg.length();
                msgbuf = dmsg.getBytes();
                out.write(msgbuf, 0, size);
        }

        /**
         * Appends a date-stamped line to the log buffer, flushing it when full.
         */
        protected synchronized void appendLogBuffer( String msg ) throws IOException
        {
                String dmsg = PrependDate(msg);
                int size = dmsg.length();
                // If the new line does not fit after the buffered bytes, those bytes are flushed
                // first; with bufptr 8000, a 300-byte line and an 8192-byte buffer, 8000 bytes are
                // written and the line is then copied in at offset 0.
                if (bufptr+size > buffer.length) {
                        log.write(buffer, 0, bufptr);
                        bufptr=0;
                        // A line longer than the whole buffer can never fit, so it bypasses the
                        // buffer and goes straight to the file.
                        if (size>buffer.length) {
                                byte [] tmpbuf = dmsg.getBytes();
                                log.write(tmpbuf, 0, size);
                                return;
                        }
                }
                // This String.getBytes overload copies only the low-order byte of each character
                // into the buffer.
                dmsg.getBytes(0, size, buffer, bufptr);
                bufptr += size;
        }


        /**
         * Does nothing while the log file is not open; an IOException is rethrown as the unchecked
         * HTTPRuntimeException.
         */
        protected synchronized void logmsg( String msg )
        {
                if (log != null) {
                        try {
                                // If there's no buffer, write to file
                                if (buffer == null)
                                        output(log, msg);
                                else
                                        appendLogBuffer(msg);
                        } catch ( IOException ex ) {
                                throw new HTTPRuntimeException(this, "logmsg", ex.getMessage());
                        }
                        // Flushing right after each append means every line reaches the file
                        // before logmsg returns, so the buffer only ever holds the line just
                        // added.
                        sync();
                }
        }

        protected synchronized void errlogmsg( String msg )
        {
                // Silently skipped when the error log is not open.
                if (errlog != null)
                        try {
                                output(errlog, msg);
                        } catch ( IOException ex ) {
                                throw new HTTPRuntimeException(this, "errlogmsg",
                                                        ex.getMessage());
                        }
        }


        protected synchronized void tracemsg( String msg )
        {
                if (trace != null)
                        try {
                                output(trace, msg);
                        } catch ( IOException ex ) {
                                throw new HTTPRuntimeException(this, "tracemsg",
                                                        ex.getMessage());
                        }
        }


        /**
         * add this line to the log file
         */
        public void log( String req )
        {
                logmsg(req);
        }


        public void errlog( Client cl, String req )
        {
                // The client's string form prefixes the message so the entry shows which
                // connection it came from.
                errlogmsg(cl + ": " + req + "\n");
        }


        public void errlog( String msg )
        {
                errlogmsg(msg + "\n");
        }


        public void trace( Client cl, String req )
        {
                tracemsg( cl + ": " + req + "\n");
        }


        public void trace( String msg )
        {
                tracemsg(msg + "\n");
        }


        /**
         * Returns the absolute path of a file in the log directory.
         */
        protected String getFilename(String prefix)
        {
                // server is set only by initialize, so this must not be called before it.
                File d0 = server.getRootDirectory();
                File d1 = new File(d0, this.logdir);
                return (new File(d1, prefix)).getAbsolutePath();
        }

        protected void openLogFile( boolean truncate )
        {
                // Gives a name such as "OTPLogWed.txt"; the error and trace files use the same
                // weekday suffix but no extension.
                String filename = getFilename("OTPLog" + dow + ".txt");
                // The previous handle is kept and closed only after the new file has been opened
                // and positioned; if opening fails, log still refers to the previous file.
                RandomAccessFile oldlog = log;
                try {
                        // Deleting first makes the file start empty; without truncate, new lines
                        // follow whatever an earlier run left in the file of the same name.
                        if ( truncate )
                                (new File(filename)).delete();
                        log = new RandomAccessFile(filename, "rw");
                        // seek to end of file (RAF is NOT APPENDING!)
                        log.seek(log.length());
                        if ( oldlog != null )
                                oldlog.close();
                } catch ( IOException ex ) {
                        // Failure surfaces as an unchecked exception naming the file that could
                        // not be opened.
                        throw new HTTPRuntimeException(getClass().getName(),
                                                "openLogFile",
                                                "unable to open "+filename);
                }
        }

        protected void openErrorLogFile( boolean truncate )
        {
                // Same open, seek-to-end and close-old sequence as openLogFile, applied to the
                // error log.
                String filename = getFilename("OTPErrors" + dow);
                RandomAccessFile oldlog = errlog;
                try {
                        if ( truncate )
                                (new File(filename)).delete();
                        errlog = new RandomAccessFile(filename, "rw");
                        // seek to end of file (RAF is NOT APPENDING!)
                        errlog.seek(errlog.length());
                        if ( oldlog != null )
                                oldlog.close();
                } catch ( IOException ex ) {
                        throw new HTTPRuntimeException(getClass().getName(),
                                                "openErrorLogFile",
                                                "unable to open "+filename);
                }
        }


        protected void openTraceFile( boolean truncate )
        {
                // Same open, seek-to-end and close-old sequence as openLogFile, applied to the
                // trace file.
                String filename = getFilename("OTPTraces" + dow);
                RandomAccessFile oldlog = trace;
                try {
                        if ( truncate )
                                (new File(filename)).delete();
                        trace = new RandomAccessFile(filename, "rw");
                        // seek to end of file (RAF is NOT APPENDING!)
                        trace.seek(trace.length());
                        if ( oldlog != null )
                                oldlog.close();
                } catch ( IOException ex ) {
                        throw new HTTPRuntimeException(getClass().getName(),
                                                "openTraceFile",
                                                "unable to open "+filename);
                }
        }


        /**
         * Flushes the log buffer to the log file.
         */
        public synchronized void sync()
        {
                // An I/O failure here is reported to the server's error log instead of being
                // thrown to the caller.
                try {
                        if(buffer != null && bufptr > 0) {
                                log.write(buffer, 0, bufptr);
                                bufptr=0;
                        }
                } catch ( IOException ex ) {
                        server.errlog(getClass().getName()+": IO exception in method sync \""+ex.getMessage()+"\".");
                }
        }

        public synchronized void shutdown()
        {
                // The buffer is flushed before the log is closed so no buffered line is lost; the
                // fields are then nulled so later logmsg, errlogmsg and tracemsg calls do nothing.
                try {
                        // flush our request buffer to the log file
                        if(buffer != null && bufptr > 0) {
                                log.write(buffer, 0, bufptr);
                                bufptr=0;
                        }

                        // close files
                        log.close();
                        log = null;
                        errlog.close();
                        errlog = null;
                        trace.close();
                        trace = null;

                } catch ( IOException ex ) {
                        server.errlog(getClass().getName()+": IO exception in method shutdown \""+ex.getMessage()+"\".");
                }
        }


        /**
         * The three files are opened before the buffer exists, and the buffer's size is read from
         * bufsize here, so a different bufsize set before this call takes effect.
         */
        public void initialize(httpd server, boolean truncate)
        {
                this.server = server;

                openLogFile(truncate);
                openErrorLogFile(truncate);
                openTraceFile(truncate);
                buffer = new byte[bufsize];
        }

        /**
         * Returns the last count bytes of the log file.
         */
        public synchronized String GetLog(int count)
        {
                // Flushing first makes lines still in the buffer part of what is read back.
                sync();
				String res=null;
				Object inputReply=null;
                try {
                        long last = log.length();
                        // A request longer than the file is clamped; for a 500-byte file and count
                        // 1000, all 500 bytes are read from position 0.
                        if (count>last)
                                count=(int)last;
                        long retpos = last-count;
                        byte[] buf = new byte[count];
                        log.seek(retpos);
                        log.read(buf, 0, count);
                        // The file pointer is put back at the end so later writes keep appending.
                        log.seek(last);

                        // This deprecated constructor turns each byte into one character; on an
                        // IOException the error is logged and null is returned.
                        res = new String(buf,0);
                } catch (IOException ex) {
                        errlog(getClass().getName()+": IO exception in method GetLog \""+ex.getMessage()+"\".");
                }
                return res;
        }
}
