package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.MainApp;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Screens;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.NotificationClientService;
import fr.brivevio.kitchen.services.ScreenService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * What the three screens share: their settings and window, the screen row, the order types shown,
 * the elapsed-time labels, the supplement rows, the reload on a change of the orders and the
 * settings window.
 */
public abstract class AbstractController implements PropertyChangeListener {

    /**
     * propertyChange matches this event name; any other name reloads the orders.
     */
    public static final String CLICK_VALID_PRODUCT_EVT = "click_valid_product";

    protected AppConfig appConfig;
    protected Stage stage;
    protected ScreenService screenService;
    protected LineService lineService;
    protected double width_node;
    protected double height_bloc_orders;
    protected boolean show_hidden_lines;
    protected HashMap<String, SoftReference> refOptions;
    protected HashMap<String, SoftReference> refProducts;
    protected boolean click_valid_product;
    protected Popup mOrderPopUp;
    protected List<String> types_order;

    public abstract void init();

    public abstract void loadOrders();

    public abstract void exit();

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Loads the Screens row named in the settings into Utils.screen.
     */
    protected Screens getScreen() {
        // Also kept in Utils.screen, so it can be read outside the controller.
        Utils.screen = screenService.getScreen(appConfig.getScreenName());
        return Utils.screen;
    }

    /**
     * The order types of the settings; an empty list shows every type.
     */
    protected void loadTypesOrder() {
        types_order = appConfig.getTypesOrder();
    }

    /**
     * Rewrites the elapsed time of each order in its label, in minutes or, with in_seconds, in
     * seconds.
     */
    protected void reloadTimes(List<OrderInfo> orders, LinkedHashMap<Integer, Label> nodesTime, boolean in_seconds) {
        // If either the list or the map is missing, the labels are left as they are.
        if (orders == null || nodesTime == null) {
            return;
        }
        // One "now" for all orders keeps the labels of one refresh consistent with each other.
        Date now = new Date();
        for (OrderInfo order : orders) {
            Label label_time = nodesTime.get(order.getId());
            if (label_time != null) {
                // Integer division truncates: 59 999 ms shows "59 s".
                long elapsed = now.getTime() - order.getCreated().getTime();
                label_time.setText(in_seconds ? (elapsed / 1000) + " s" : Utils.getTimeElapsed(order.getCreated().getTime(), now) + " min");
            }
        }
    }

    /**
     * Wraps the supplement names into rows whose names add up to at most max_length characters,
     * the "+" between them aside; a longer name stands alone on its row.
     */
    protected List<FlowPane> getListTextSupplements(List<Supplement> supplements, int max_length) {
        List<FlowPane> rows = new ArrayList<>();
        FlowPane row = null;
        int length = 0;
        for (Supplement supplement : supplements) {
            String name = supplement.printNameAlias();
            // The first supplement always opens a row. With max_length 10, "CHEESE" (6) then
            // "BACON" (5) make 11, so BACON opens a new row. A name longer than max_length gets a
            // row of its own, and so does the name after it.
            boolean new_row = row == null || length + name.length() > max_length;
            if (new_row) {
                row = new FlowPane();
                rows.add(row);
                length = 0;
            }
            // The "+" is not counted, so a row's text can run one character past max_length for
            // each name after the first.
            length += name.length();
            Label label = new Label((new_row ? name : "+" + name).toUpperCase());
            label.getStyleClass().add("text_size_13");
            if (supplement.getBold()) {
                label.getStyleClass().add("text_red");
            }
            row.getChildren().add(label);
        }
        return rows;
    }

    /**
     * A product click only raises click_valid_product; any other event means the orders changed,
     * so they are reloaded on the FX thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the flag is set; a click never triggers a reload.
        if (CLICK_VALID_PRODUCT_EVT.equals(evt.getPropertyName())) {
            click_valid_product = true;
        } else {
            // Events may arrive off the FX thread, and the scene graph may only be changed on it,
            // so the reload is queued there.
            Platform.runLater(this::loadOrders);
        }
    }

    /**
     * Lists the keys of the settings file with their values. Save writes the file and opens the
     * screen again with the new values; the database keys apply at the next start.
     */
    public void openSetting() {
        Stage settingStage = new Stage();
        settingStage.initOwner(stage);
        settingStage.setTitle("Paramètres");
        GridPane pane = new GridPane();
        pane.setHgap(10);
        pane.setVgap(5);
        pane.setPadding(new Insets(10));
        Properties properties = appConfig.getProperties();
        LinkedHashMap<String, TextField> fields = new LinkedHashMap<>();
        int row = 0;
        // The TreeSet sorts the keys, so the fields always appear in alphabetical order.
        for (String key : new TreeSet<>(properties.stringPropertyNames())) {
            TextField field = new TextField(properties.getProperty(key));
            field.setId(key);
            field.setPrefWidth(300);
            pane.add(new Label(key), 0, row);
            pane.add(field, 1, row++);
            fields.put(key, field);
        }
        Button btn_save = new Button("Enregistrer");
        btn_save.setOnAction(event -> {
            // Every field is copied back into the Properties before saving, changed or not.
            fields.forEach((key, field) -> properties.setProperty(key, field.getText()));
            try {
                appConfig.save();
                settingStage.close();
                // This controller stops listening before showScreen builds and registers a new
                // controller on the same stage.
                NotificationClientService.getInstance(null).removePropertyChangeListener(this);
                MainApp.showScreen(stage, appConfig);
            } catch (IOException ex) {
                // If save fails, the settings window stays open, nothing is rebuilt and the error
                // is only logged.
                LogToFile.log("severe", ex.getMessage(), ex);
            }
        });
        pane.add(btn_save, 1, row);
        settingStage.setScene(new Scene(new ScrollPane(pane)));
        settingStage.show();
    }
}
