package fr.brivevio.kitchen.components;

import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;

/**
 * One row of supplements in an order block.
 */
public class PaneSupplement extends GridPane {

    public PaneSupplement(FlowPane content, double width, double height) {
        setPrefWidth(width);
        setPrefHeight(height);
        // The content gets the row's full width so it spans the whole row.
        content.setPrefWidth(width);
        add(content, 0, 0);
    }
}
