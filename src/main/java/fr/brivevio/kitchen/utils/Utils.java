package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.entities.Screens;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * The settings this copy of the program was started with.
     */
    public static AppConfig appConfig;

    /**
     * Identifies this run of the program; the orders it changes are stamped with it.
     */
    public static String token;

    /**
     * Minutes before its delivery date when an order goes into preparation.
     */
    public static int PREPARATION_TIME = 20;

    /**
     * The period of the clocks, in milliseconds.
     */
    public static int TIME_RELOAD = 1000;

    /**
     * The Screens row of this copy, loaded by AbstractController.getScreen.
     */
    public static Screens screen;

    public static final int PRINTER_PORT = 9100;

    public static Dimension getSize() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }

    /**
     * True when the label printer at that address accepts a connection within half a second.
     */
    public static boolean isPrinterConnected(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Any IOException counts as not connected, including a timeout after 500 ms or an
            // unknown host.
            socket.connect(new InetSocketAddress(ip, PRINTER_PORT), 500);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Minutes from start to until.
     */
    public static int getTimeElapsed(long start, Date until) {
        // The result truncates toward zero: 119 seconds gives 1. An until before start gives a
        // negative count.
        return (int) TimeUnit.MILLISECONDS.toMinutes(until.getTime() - start);
    }
}
