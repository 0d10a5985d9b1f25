/*
 * Tests the output screen's controller against seeded orders and a till stub process. It covers
 * which orders the open, closed and closed-later views list, and how the three output layouts
 * merge lines. It also checks what the Prêt, Fermer and Rappeler buttons write to the database and
 * send out, how a long order spreads over blocks, and the line detail popup. The stub runs once
 * for the whole class on port 9095 and writes every call it receives to a temporary file, which
 * the assertions read.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.KitchenTest;

import java.io.File;
import java.util.Date;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SortieControllerTest extends KitchenTest {

    /**
     * Temporary JSON-lines file that the stub fills with the calls it receives; shared by every
     * test in the class.
     */
    private static File till_calls;
    private static Process till;

    @BeforeAll
    public static void startTill() throws Exception {
        till_calls = File.createTempFile("till", ".jsonl");
        // Port 9095 is the port that the button test gives as screenCallPort, so those calls reach
        // this stub.
        till = stub("till.py", 9095, till_calls);
    }

    @AfterAll
    public static void stopTill() {
        // Ends the stub process so it does not outlive the test run.
        till.destroy();
    }

    /**
     * Joins every text of the orders pane with "|", so assertions can match sequences such as
     * "#1|" or "min|...|Prêt". The trailing "|" keeps "#1" from also matching "#13".
     */
    private static String shown(SortieController controller) {
        return String.join("|", texts(controller.orders_pane));
    }

    private static void click(Node node) {
        // Synthetic primary-button single click at (0,0), with no modifier keys down.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    @Test
    public void theThreeViewsListTheirOrdersOfTheTypesShown() throws Exception {
        int cuisine = screen("cuisine");
        order(3, "pending", "Sur Place");
        order(2, "send_bipper", "Sur Place");
        order(1, "finished", "Sur Place");
        order(4, "closed", "Sur Place", "closedAt", new Date());
        line(order(5, "closed_later", "Sur Place"), "Plat", cuisine, "start", "timeServed", "later");
        order(6, "finished", "Uber Eats");
        // typesOrder keeps only Sur Place and A Emporter, so the finished Uber Eats order 6 must
        // stay hidden.
        SortieController controller = start(config("screenType", "OUTPUT", "typesOrder", "Sur Place,A Emporter"));
        waitUntil("the open orders", () -> shown(controller).contains("#3"));
        String open = shown(controller);
        // The finished #1, send_bipper #2 and pending #3 must appear in that order.
        assertTrue(open.indexOf("#1|") < open.indexOf("#2|") && open.indexOf("#2|") < open.indexOf("#3|"), open);
        // Closed #4, closed_later #5 and the filtered-out #6 do not belong in the open view.
        assertTrue(!open.contains("#4|") && !open.contains("#5|") && !open.contains("#6|"), open);

        fx(() -> {
            controller.loadClosedOrder();
            return null;
        });
        // The closed view replaces the open list: #4 appears and #1 is gone.
        waitUntil("the closed orders", () -> shown(controller).contains("#4|") && !shown(controller).contains("#1|"));
        fx(() -> {
            controller.loadLaterOrder();
            return null;
        });
        waitUntil("the closed later orders", () -> shown(controller).contains("#5|") && !shown(controller).contains("#4|"));
        // The closed-later view shows the later line's name in upper case.
        assertTrue(shown(controller).contains("PLAT"));
    }

    @Test
    public void eachLayoutPutsItsLinesTogether() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "finished", "Sur Place");
        line(order, "Burger", cuisine, "finished", "id_product", 7);
        line(order, "Burger", cuisine, "finished", "id_product", 7, "quantity", 2);
        line(order, "Burger", cuisine, "finished", "id_product", 7, "excludedIngredients", "oignons");
        line(order, "Frites", cuisine, "finished", "id_product", 8);
        line(order, "Frites", cuisine, "finished", "id_product", 9);
        line(order, "Salade", cuisine, "finished");
        line(order, "Salade", cuisine, "finished");
        // Expected text between the elapsed "min" and "Prêt". OUTPUT gives one row per line.
        // GROUPED_SPECIAL_OUTPUT merges the product 7 lines without exclusions, 1 + 2 = 3 BURGER,
        // and keeps the oignons line apart; FRITES (products 8 and 9) and the product-less SALADE
        // stay separate. SPECIAL_OUTPUT_GROUPED_BY_NAME merges by name: 1 + 2 + 1 = 4 BURGER, 2
        // FRITES, 2 SALADE.
        String[][] layouts = {{"OUTPUT", "1|BURGER|2|BURGER|1|BURGER|1|FRITES|1|FRITES|1|SALADE|1|SALADE"},
            {"GROUPED_SPECIAL_OUTPUT", "3|BURGER|1|BURGER|1|FRITES|1|FRITES|1|SALADE|1|SALADE"}, {"SPECIAL_OUTPUT_GROUPED_BY_NAME", "4|BURGER|2|FRITES|2|SALADE"}};
        for (String[] layout : layouts) {
            SortieController controller = start(config("screenType", layout[0]));
            waitUntil(layout[0], () -> shown(controller).contains("BURGER"));
            assertTrue(shown(controller).contains("min|" + layout[1] + "|Prêt"), layout[0] + ": " + shown(controller));
        }
    }

    @Test
    public void blockActionsStoreTheStatusAndTellTheTill() throws Exception {
        int cuisine = screen("cuisine");
        // The ticket id "T-1" is what the till call must carry as order_id.
        int ready = order(1, "finished", "Sur Place", "idTicket", "T-1");
        line(ready, "Burger", cuisine, "finished");
        int later = order(2, "closed_later", "Sur Place");
        line(later, "Plat", cuisine, "start", "timeServed", "later");
        // Both addresses point at this machine, and the call-screen port matches the stub's.
        SortieController controller = start(config("screenType", "OUTPUT", "tillIp", "127.0.0.1", "screenCallIp", "127.0.0.1", "screenCallPort", "9095"));
        waitUntil("the ready button", () -> shown(controller).contains("Prêt"));

        fx(() -> {
            labeled(controller.orders_pane, Button.class, "Prêt").fire();
            return null;
        });
        // Prêt moves the finished order to send_bipper and sends a suiviOrderKitchen call with its
        // ticket and a /new_order call to the stub.
        assertEquals("send_bipper", value("select status from order_info where id = " + ready));
        assertTrue(read(till_calls).contains("/items/suiviOrderKitchen") && read(till_calls).contains("\"order_id\": \"T-1\""));
        assertTrue(read(till_calls).contains("/new_order"));
        // Once the order is in send_bipper, its block offers Fermer in place of Prêt.
        waitUntil("the close button", () -> shown(controller).contains("Fermer"));

        fx(() -> {
            labeled(controller.orders_pane, Button.class, "Fermer").fire();
            return null;
        });
        // Fermer stores closed, sends closeOrderKitchen and takes the order off the open view.
        assertEquals("closed", value("select status from order_info where id = " + ready));
        assertTrue(read(till_calls).contains("/items/closeOrderKitchen"));
        assertTrue(!shown(controller).contains("BURGER"));

        fx(() -> {
            controller.loadLaterOrder();
            return null;
        });
        // Rappeler is only offered in the closed-later view, hence the reload first.
        waitUntil("the recall button", () -> shown(controller).contains("Rappeler"));
        fx(() -> {
            labeled(controller.orders_pane, Button.class, "Rappeler").fire();
            return null;
        });
        // "+ 0" turns the recallBipper bit into a number, so a recalled order reads "pending|1".
        assertEquals("pending|1", value("select concat(status, '|', recallBipper + 0) from order_info where id = " + later));
        assertTrue(!shown(controller).contains("PLAT"));
    }

    @Test
    public void aLongOrderGoesOnInAnotherBlock() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "finished", "Sur Place");
        // Forty lines are more than one block holds; the test expects them to fill exactly two.
        for (int i = 0; i < 40; i++) {
            line(order, "Plat " + i, cuisine, "finished");
        }
        SortieController controller = start(config("screenType", "OUTPUT"));
        waitUntil("the order", () -> shown(controller).contains("PLAT 39"));
        // Each block carries the style class pane_radius, so counting that class counts blocks.
        long blocks = fx(() -> nodes(controller.orders_pane).stream().filter(node -> node.getStyleClass().contains("pane_radius")).count());
        assertEquals(2, blocks);
    }

    @Test
    public void clickingALineShowsItsDetailUntilAClickElsewhere() throws Exception {
        int cuisine = screen("cuisine");
        int burger = line(order(1, "finished", "Sur Place"), "Burger", cuisine, "finished");
        // The supplement is attached to the burger line and must appear in the popup as "  +
        // Cheddar".
        insert("supplement", "idLine", burger, "name", "Cheddar");
        SortieController controller = start(config("screenType", "OUTPUT"));
        waitUntil("the line", () -> shown(controller).contains("BURGER"));

        fx(() -> {
            // The click goes to the label's parent, the row holding the line, not to the label
            // itself.
            click(labeled(controller.orders_pane, Label.class, "BURGER").getParent());
            return null;
        });
        assertTrue(fx(() -> controller.mOrderPopUp.isShowing() && texts(controller.mOrderPopUp.getContent().get(0)).contains("  + Cheddar")));
        fx(() -> {
            // A click on the pane itself, away from any line, must hide the popup.
            click(controller.orders_pane);
            return null;
        });
        assertTrue(fx(() -> !controller.mOrderPopUp.isShowing()));
    }
}
