package fr.brivevio.sentry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class LogToFile {

    public static final String LOG_FILE = "kitchen.log";

    /**
     * Appends the level, the message and the stack trace to kitchen.log in the working directory.
     */
    public static synchronized void log(String level, String message, Throwable ex) {
        // The file is opened in append mode and the method is synchronized, so lines from threads
        // of this process do not interleave. The path is relative to the working directory.
        try (PrintWriter writer = new PrintWriter(new FileWriter(LOG_FILE, true))) {
            writer.println(new Date() + " " + level + " : " + message);
            if (ex != null) {
                ex.printStackTrace(writer);
            }
        } catch (IOException io) {
            // A failed write goes to standard error only; logging never throws to its caller.
            io.printStackTrace();
        }
    }
}
