/*
 * Tests the dressage screen against a label printer script listening on port 9100 and a pair of
 * linked pseudo-terminals made by socat. The screen's bipper port is one end of the pair. A daemon
 * thread copies every byte from the other end into a buffer, where the tests look for the pager
 * calls. Each test writes its orders, starts the screen, fires buttons on the FX thread, and then
 * checks the database, the printed jobs and the calls.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.KitchenTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DressageControllerTest extends KitchenTest {

    /**
     * The end the screen opens as its bipper port; whatever is written there comes out at
     * /tmp/ttyKitchenTest1.
     */
    private static final String BIPPER = "/tmp/ttyKitchenTest0";
    private static File jobs;
    private static Process printer;
    private static Process socat;
    /**
     * Written by the reader thread and read by the tests, so both lock on this object.
     */
    private static final ByteArrayOutputStream calls = new ByteArrayOutputStream();

    @BeforeAll
    public static void startPrinterAndBipper() throws Exception {
        jobs = File.createTempFile("printer", ".txt");
        printer = stub("printer.py", 9100, jobs);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + BIPPER, "pty,raw,echo=0,link=/tmp/ttyKitchenTest1").start();
        // socat creates the links after it starts, so the test waits for them; the wait has no
        // limit.
        while (!new File("/tmp/ttyKitchenTest1").exists()) {
            Thread.sleep(50);
        }
        Thread reader = new Thread(() -> {
            // The read blocks until bytes arrive and ends when socat is destroyed. Being a daemon,
            // the thread does not keep the JVM alive.
            try (InputStream in = new FileInputStream("/tmp/ttyKitchenTest1")) {
                int c;
                while ((c = in.read()) >= 0) {
                    synchronized (calls) {
                        calls.write(c);
                    }
                }
            } catch (Exception ex) {
                // the pty closes with socat
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @AfterAll
    public static void stopPrinterAndBipper() {
        printer.destroy();
        socat.destroy();
    }

    private static String calls() {
        synchronized (calls) {
            return calls.toString(StandardCharsets.US_ASCII);
        }
    }

    private static DressageController1 dressage() throws Exception {
        return start(config("screenType", "DRESSAGE", "bipperPort", BIPPER));
    }

    @Test
    public void clickingALineValidatesItWithItsSupplementsOnEveryScreen() throws Exception {
        int cuisine = screen("cuisine");
        int bar = screen("bar");
        int order = order(7, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        line(order, "Soda", bar, "start");
        int cheddar = insert("supplement", "idLine", burger, "name", "Cheddar", "status", "start");
        insert("screen_supplement", "idSupplement", cheddar, "idScreen", bar, "status", "start");
        DressageController1 controller = dressage();
        waitUntil("the line", () -> texts(controller.orders_pane).contains("1 X BURGER"));

        fx(() -> {
            labeled(controller.orders_pane, Button.class, "CHEDDAR").fire();
            return null;
        });
        assertEquals("finished|finished|finished|finished", value("select concat(L.status, '|', SL.status, '|', S.status, '|', SS.status) from line_order L"
                + " join screen_line SL on SL.idLine = L.id join supplement S on S.idLine = L.id join screen_supplement SS on SS.idSupplement = S.id"));
        assertEquals("start", value("select status from line_order where name = 'Soda'"));
        assertTrue(read(jobs).contains("1 x Burger") && read(jobs).contains("+ Cheddar") && read(jobs).contains("1/2"));
        waitUntil("the line green", () -> labeled(controller.orders_pane, Button.class, "1 X BURGER").getStyleClass().contains("text_2ecc71"));

        // Fires every button whose graphic is an image. The test then expects the file to split
        // into the same count that the fabrication test waits for with two labels: the first print
        // and this one.
        fx(() -> {
            for (Node node : nodes(controller.orders_pane)) {
                if (node instanceof Button && ((Button) node).getGraphic() instanceof ImageView) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
        waitUntil("the label printed again", () -> read(jobs).split("----").length == 3);
    }

    @Test
    public void sendingTheOrderToTheRoomFinishesItAndCallsTheBipper() throws Exception {
        int cuisine = screen("cuisine");
        line(order(21, "pending", "Sur Place"), "Burger", cuisine, "start");
        int signal = order(22, "pending", "Sur Place");
        line(signal, "Entrée", cuisine, "start");
        line(signal, "Plat", cuisine, "start", "timeServed", "later");
        DressageController1 controller = dressage();
        waitUntil("two orders", () -> texts(controller.orders_pane).stream().filter("Envoyer en Salle"::equals).count() == 2);

        fx(() -> {
            labeled(controller.orders_pane, Button.class, "Envoyer en Salle").fire();
            return null;
        });
        waitUntil("the first order sent", () -> !"pending".equals(value("select status from order_info where numberOrder = 21")));
        assertEquals("finished", value("select status from order_info where numberOrder = 21"));
        waitUntil("the bipper called", () -> calls().contains("CALL 21\r"));
        waitUntil("one order left", () -> texts(controller.orders_pane).stream().filter("Envoyer en Salle"::equals).count() == 1);

        fx(() -> {
            labeled(controller.orders_pane, Button.class, "Envoyer en Salle").fire();
            return null;
        });
        waitUntil("the second order sent", () -> "finished_later".equals(value("select status from order_info where numberOrder = 22")));
    }

    @Test
    public void theSignalAndHistoryTabsListTheirOrders() throws Exception {
        int cuisine = screen("cuisine");
        line(order(31, "pending", "Sur Place"), "Burger", cuisine, "start");
        line(order(32, "finished_later", "Sur Place"), "Plat", cuisine, "start", "timeServed", "later");
        line(order(33, "closed", "A Emporter"), "Wrap", cuisine, "finished");
        DressageController1 controller = dressage();
        waitUntil("the pending order", () -> texts(controller.orders_pane).contains("#31"));

        fx(() -> {
            controller.loadOrderLater();
            return null;
        });
        waitUntil("the order waiting for the signal", () -> texts(controller.orders_pane).contains("#32") && !texts(controller.orders_pane).contains("#31"));
        fx(() -> {
            controller.loadOrderFinished();
            return null;
        });
        waitUntil("the day's history", () -> texts(controller.orders_pane).contains("#33") && texts(controller.orders_pane).contains("#32")
                && !texts(controller.orders_pane).contains("#31"));
    }

    @Test
    public void anOrderWithoutTypeOrServingTimeIsDrawn() throws Exception {
        line(order(41, "pending", null), "Burger", screen("cuisine"), "start", "timeServed", null);
        DressageController1 controller = dressage();
        waitUntil("the order", () -> texts(controller.orders_pane).contains("1 X BURGER"));
    }
}
