/*
 * Runs whole screens and the notification service against seeded orders. It checks that each
 * screen type shows only the lines its role covers, and that a change stamped by another screen
 * reaches a registered listener. It also checks that saving the settings rewrites the settings
 * file and rebuilds the screen, and that an empty database vendor gives the same Hibernate dialect
 * as an unknown one.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.KitchenTest;
import fr.brivevio.kitchen.dao.DBPropertyFactory;
import fr.brivevio.kitchen.services.NotificationClientService;
import fr.brivevio.kitchen.utils.AppConfig;

import java.beans.PropertyChangeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ScreensTest extends KitchenTest {

    @Test
    public void eachScreenTypeShowsTheOrdersOfItsRole() throws Exception {
        // All three lines go to this one screen, so only the order and line statuses tell the
        // screen types apart.
        int cuisine = screen("cuisine");
        line(order(11, "pending", "Sur Place"), "Burger", cuisine, "start");
        line(order(12, "finished", "A Emporter"), "Wrap", cuisine, "finished");
        line(order(13, "closed", "A Emporter"), "Salade", cuisine, "finished");
        // Each row holds a screen type, a text it must show and a text it must not show.
        // FABRICATION shows the pending order's BURGER but not the finished WRAP. The output types
        // show the finished order's WRAP but not the closed order #13.
        String[][] screens = {{"FABRICATION", "BURGER", "WRAP"}, {"DRESSAGE", "1 X BURGER", "WRAP"},
            {"OUTPUT", "WRAP", "#13"}, {"GROUPED_SPECIAL_OUTPUT", "WRAP", "#13"}, {"SPECIAL_OUTPUT_GROUPED_BY_NAME", "WRAP", "#13"}};
        for (String[] screen : screens) {
            AbstractController controller = start(config("screenType", screen[0]));
            // Waiting for the expected text first matters: checking absence on a screen that has
            // not loaded yet would pass for the wrong reason.
            waitUntil(screen[0] + " showing " + screen[1], () -> texts(controller.stage.getScene().getRoot()).contains(screen[1]));
            assertTrue(!texts(controller.stage.getScene().getRoot()).contains(screen[2]), screen[0]);
        }
    }

    @Test
    public void aChangeMadeByAnotherScreenReachesTheListeners() throws Exception {
        // The listener may be called from a thread other than the test's, so additions go through
        // a synchronized list.
        List<PropertyChangeEvent> events = Collections.synchronizedList(new ArrayList<>());
        NotificationClientService.getInstance(events::add);
        // One poll period plus 500 ms lets a first poll run, and the clear below drops whatever it
        // reported, so only the order written next can fill the list.
        Thread.sleep(NotificationClientService.POLL_PERIOD + 500);
        events.clear();
        // A fresh updatedAt with a tokenScreen other than this screen's makes the row look like a
        // change made elsewhere.
        order(1, "pending", "Sur Place", "updatedAt", new Date(), "tokenScreen", "autre ecran");
        // Allows up to three poll periods, checking every 100 ms, before the assertion decides.
        long end = System.currentTimeMillis() + 3 * NotificationClientService.POLL_PERIOD;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(!events.isEmpty());
    }

    @Test
    public void savingTheSettingsRewritesTheFileAndReopensTheScreen() throws Exception {
        AppConfig appConfig = config("screenType", "DRESSAGE", "screenTitle", "Dressage");
        AbstractController controller = start(appConfig);
        fx(() -> {
            controller.openSetting();
            // The settings window is found by its title among all open windows; get() throws if
            // openSetting did not open it.
            Stage settings = (Stage) Window.getWindows().stream().filter(window -> "Paramètres".equals(((Stage) window).getTitle())).findFirst().get();
            ((TextField) settings.getScene().lookup("#screenTitle")).setText("Passe chaude");
            labeled(settings.getScene().getRoot(), Button.class, "Enregistrer").fire();
            return null;
        });
        // The file must hold the new value as a plain key=value line.
        assertTrue(Files.readAllLines(Path.of(appConfig.getPath())).contains("screenTitle=Passe chaude"));
        waitUntil("the screen reopened", () -> texts(controller.stage.getScene().getRoot()).contains("Passe chaude"));
    }

    @Test
    public void aSettingsFileWithoutVendorGetsTheDialectOfAnyOtherVendor() throws Exception {
        // The dialect for an empty vendor must equal the one chosen for "Autre".
        assertEquals(DBPropertyFactory.create(config("dbVendor", "Autre")).getProperty("hibernate.dialect"),
                DBPropertyFactory.create(config("dbVendor", "")).getProperty("hibernate.dialect"));
    }
}
