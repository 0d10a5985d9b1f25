package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.Stage;

/**
 * Puts the lines of an order that are the same product (same product id and size, no excluded
 * ingredient) on one row, with their summed quantity. A product id of 0 names no product, as in
 * OrderService.getProductsOrders.
 */
class ScreenSortieSpecial extends ScreenSortie {

    ScreenSortieSpecial(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assemble_options) {
        super(appConfig, orders, stage, type_orders, assemble_options);
    }

    @Override
    protected List<List<LineOrder>> groupLines(OrderInfo order) {
        List<List<LineOrder>> groups = new ArrayList<>();
        for (LineOrder line : order.getLineOrderCollection()) {
            List<LineOrder> group = null;
            // Lines with product id 0 or with excluded ingredients always get a row of their own.
            if (line.getId_product() != 0 && line.getExcludedIngredients().isEmpty()) {
                // For example, lines burger M, fries, burger M give [burger, burger] and [fries].
                for (List<LineOrder> lines : groups) {
                    LineOrder first = lines.get(0);
                    if (first.getExcludedIngredients().isEmpty() && first.getId_product() == line.getId_product()
                            && Objects.equals(first.getSizeProduct(), line.getSizeProduct())) {
                        group = lines;
                    }
                }
            }
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
            }
            group.add(line);
        }
        return groups;
    }
}
