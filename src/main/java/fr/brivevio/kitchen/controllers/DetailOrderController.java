/*
 * Fills the detail window of one order after its FXML fields are injected. Init stores the stage
 * and writes one label per line into lines_pane, showing the quantity and then the upper-cased
 * name; close shuts that stored stage, so init must run first.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * The detail window of an order: its number and its lines, with a close button.
 */
public class DetailOrderController {

    @FXML
    Label label_num_order;

    @FXML
    GridPane lines_pane;

    private Stage stage;

    public void init(Stage modalStage, OrderInfo order, AppConfig appConfig) {
        stage = modalStage;
        label_num_order.setText("#" + order.getNumOrder(appConfig.isAddHourToNumberOrder()));
        int i = 0;
        for (LineOrder line : order.getLineOrderCollection()) {
            Label label_line = new Label(line.printQuantity() + " X " + line.printName().toUpperCase());
            label_line.getStyleClass().add("text_size_14");
            // Rows start at 0, one per line, in collection order.
            lines_pane.add(label_line, 0, i++);
        }
    }

    public void close() {
        stage.close();
    }
}
