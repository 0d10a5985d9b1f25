/*
 * Tests the fabrication screen with the label printer script on port 9100. Before each test, order
 * 5 is written with Burger and Frites on the cuisine screen and Soda on the bar screen. The order
 * block is the button that carries the number_click property. Tests fire it, or a button inside
 * it, and check the screen_line statuses, the printed jobs and what the block shows.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.KitchenTest;

import java.io.File;
import java.util.Date;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FabricationControllerTest extends KitchenTest {

    private static File jobs;
    private static Process printer;
    /**
     * Instance fields, filled again for each test by writeOrder.
     */
    private int cuisine;
    private int burger;
    private int fries;
    private int soda;

    @BeforeAll
    public static void startPrinter() throws Exception {
        jobs = File.createTempFile("printer", ".txt");
        printer = stub("printer.py", 9100, jobs);
    }

    @AfterAll
    public static void stopPrinter() {
        printer.destroy();
    }

    @BeforeEach
    public void writeOrder() throws Exception {
        cuisine = screen("cuisine");
        int bar = screen("bar");
        int order = order(5, "pending", "Sur Place");
        burger = line(order, "Burger", cuisine, "start");
        fries = line(order, "Frites", cuisine, "start");
        soda = line(order, "Soda", bar, "start");
    }

    private static Button findBlock(FabricationController controller) {
        for (Node node : nodes(controller.orders_pane)) {
            // The only test of which button is the block: it carries the number_click property.
            // Returns null when no block is drawn.
            if (node.getProperties().containsKey("number_click")) {
                return (Button) node;
            }
        }
        return null;
    }

    private static Button block(FabricationController controller) throws Exception {
        // Waits until the block's text is drawn before looking for the button.
        waitUntil("the order block", () -> texts(controller.orders_pane).contains("BURGER"));
        return fx(() -> findBlock(controller));
    }

    private static String screenStatus(int line) throws Exception {
        return value("select status from screen_line where idLine = " + line);
    }

    @Test
    public void clickingABlockStartsItsLinesAndPrintsALabelForEach() throws Exception {
        FabricationController controller = start(config("screenType", "FABRICATION"));
        Button block = block(controller);
        fx(() -> {
            block.fire();
            return null;
        });
        waitUntil("the lines pending", () -> "pending".equals(screenStatus(burger)) && "pending".equals(screenStatus(fries)));
        assertEquals("start", screenStatus(soda));
        waitUntil("two labels", () -> read(jobs).split("----").length == 3);
        assertTrue(read(jobs).contains("1 x Burger") && read(jobs).contains("1 x Frites") && read(jobs).contains("#5"));
        waitUntil("the block orange", () -> findBlock(controller).getStyleClass().contains("bg_orange_light"));
    }

    @Test
    public void withoutPrinterAClickOnlyMarksThePrintWarnings() throws Exception {
        FabricationController controller = start(config("screenType", "FABRICATION", "printerIpAdress", "127.0.0.2"));
        Button block = block(controller);
        fx(() -> {
            block.fire();
            return null;
        });
        waitUntil("the print warnings", () -> "2".equals(value("select sum(printWarning) from line_order")));
        assertEquals("start", screenStatus(burger));
    }

    @Test
    public void closingTheOrderFinishesItsLinesOnThisScreen() throws Exception {
        FabricationController controller = start(config("screenType", "FABRICATION"));
        Button block = block(controller);
        fx(() -> {
            labeled(block, Button.class, "Fermer commande").fire();
            return null;
        });
        waitUntil("the lines finished", () -> "finished".equals(screenStatus(burger)) && "finished".equals(screenStatus(fries)));
        assertEquals("start", screenStatus(soda));
        waitUntil("the order gone", () -> !texts(controller.orders_pane).contains("BURGER"));
    }

    @Test
    public void theHistoryListsTheLinesFinishedThatDay() throws Exception {
        line(order(6, "pending", null, "created", new Date()), "Wrap", cuisine, "finished");
        FabricationController controller = start(config("screenType", "FABRICATION"));
        fx(() -> {
            controller.loadOrderFinished();
            return null;
        });
        waitUntil("the finished line", () -> texts(controller.orders_pane).contains("WRAP"));
        assertTrue(!texts(controller.orders_pane).contains("BURGER"));
        fx(() -> {
            controller.decrease();
            return null;
        });
        waitUntil("the day before", () -> !texts(controller.orders_pane).contains("WRAP"));
    }
}
