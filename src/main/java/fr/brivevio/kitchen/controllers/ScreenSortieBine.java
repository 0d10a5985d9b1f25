/*
 * Overrides only groupLines, so every line sharing a printed name goes into one group, which
 * ScreenSortie draws as a single row with the summed quantity.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.stage.Stage;

/**
 * Puts the lines of an order that have the same name on one row, with their summed quantity.
 */
class ScreenSortieBine extends ScreenSortie {

    ScreenSortieBine(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assemble_options) {
        super(appConfig, orders, stage, type_orders, assemble_options);
    }

    @Override
    protected List<List<LineOrder>> groupLines(OrderInfo order) {
        // The LinkedHashMap keeps groups in first-appearance order: Burger x2, Fries, Burger x1
        // gives Burger with 3, then Fries.
        LinkedHashMap<String, List<LineOrder>> groups = new LinkedHashMap<>();
        for (LineOrder line : order.getLineOrderCollection()) {
            groups.computeIfAbsent(line.printName(), name -> new ArrayList<>()).add(line);
        }
        return new ArrayList<>(groups.values());
    }
}
