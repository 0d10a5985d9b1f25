package fr.brivevio.kitchen.utils;

import fr.brivevio.sentry.LogToFile;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;

/**
 * Calls a customer's pager through the pager transmitter on a serial port.
 */
public class BipperService {

    private final String port;

    public BipperService(String port) {
        this.port = port;
    }

    /**
     * Opens the port at 9600 baud, 8N1, and sends the call for the pager: "CALL n" and a carriage
     * return. Closing the port drops what is not sent yet, so the call is given 100 ms first.
     */
    public void initAndCallBipper(int bipper) {
        // The parameters are set before opening, so the port opens at 9600 baud, 8N1.
        SerialPort serialPort = SerialPort.getCommPort(port);
        serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // A port that cannot be opened is only logged. No exception reaches the caller, and no
        // call is sent.
        if (!serialPort.openPort()) {
            LogToFile.log("severe", "bipper port " + port + " cannot be opened", null);
            return;
        }
        // For bipper 21 this sends the ASCII bytes of "CALL 21\r", the text DressageControllerTest
        // waits for on the other end of the pty.
        byte[] call = ("CALL " + bipper + "\r").getBytes(StandardCharsets.US_ASCII);
        serialPort.writeBytes(call, call.length);
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored for the caller, and the port is still closed below.
            Thread.currentThread().interrupt();
        }
        serialPort.closePort();
    }
}
