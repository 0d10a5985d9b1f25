package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.Supplement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PrinterUtils {

    /**
     * Sends one plain text kitchen label for the line to the label printer of Utils.appConfig, on
     * port 9100: order number, type, bipper, quantity and name, supplements, and the line's place
     * among the size lines of its order.
     */
    public void printLabelKitchen(LineOrder line, int size, int bipper, String typeOrder, String numOrder) throws IOException {
        StringBuilder label = new StringBuilder();
        // A null type prints as nothing, leaving "#n" and two spaces.
        label.append("#").append(numOrder).append("  ").append(typeOrder == null ? "" : typeOrder).append("\n");
        label.append("BIP ").append(bipper).append("\n");
        label.append(line.printQuantity()).append(" x ").append(line.printName()).append("\n");
        for (Supplement supplement : line.getSupplementCollection()) {
            label.append("  + ").append(supplement.printName()).append("\n");
        }
        // The position is 1-based, so the third of four lines prints "3/4". With size 1, or a line
        // without an order, it prints "1/size". If the line is not found in its order's
        // collection, the count runs past every line there.
        int position = 1;
        if (size > 1 && line.getIdOrder() != null) {
            for (LineOrder lineOrder : line.getIdOrder().getLineOrderCollection()) {
                // Lines are matched by id with equals, so every line of the order needs a non-null
                // id.
                if (lineOrder.getId().equals(line.getId())) {
                    break;
                }
                position++;
            }
        }
        label.append(position).append("/").append(size).append("\n\n");

        try (Socket socket = new Socket()) {
            // The connect waits at most 2000 ms. A timeout or a refused connection is thrown to
            // the caller as an IOException.
            socket.connect(new InetSocketAddress(Utils.appConfig.getPrinterIpAdress(), Utils.PRINTER_PORT), 2000);
            OutputStream out = socket.getOutputStream();
            // The text is sent as UTF-8, so a name such as "Entrée" takes more bytes than
            // characters.
            out.write(label.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
