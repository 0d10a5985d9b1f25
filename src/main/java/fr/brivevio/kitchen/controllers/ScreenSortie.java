/*
 * Turns the list of orders into fixed-width blocks for the output screen, filling map_panes,
 * duplicates_orders and nodesTime, which the factory getters hand out. For each order, buildPane
 * opens a block, adds the header, one row per group from groupLines, then the action button. Every
 * row goes through addRow, which estimates the height from fixed row sizes and starts a
 * continuation block at the cap. Subclasses change only how lines are grouped. Buttons and product
 * clicks go through OrderService and report back through the factory's property-change support.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.BipperService;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * One block per order: the header (number, type, bipper, customer, elapsed time), its lines with
 * their supplements and items, and the action of the view. A block that would pass 90% of the
 * screen height goes on in another block.
 */
class ScreenSortie extends ScreenSortieFactory {

    /**
     * These are fixed height estimates used to decide the split; the rendered size of a row plays
     * no part in where a block breaks.
     */
    private static final double HEIGHT_HEADER = 50;
    private static final double HEIGHT_ROW = 35;

    protected OrderService orderService = OrderService.getInstance();
    /**
     * Computed once at construction from the screen size: a height of 1080 gives a cap of 972.
     */
    private final double height_max = Utils.getSize().getHeight() * 0.9;
    /**
     * Each block takes its column share less a 10-pixel margin, for example 1920 wide with 4
     * columns gives 470.
     */
    private final double width_bloc;

    /**
     * Build state shared by newBloc, closeBloc, addRow and getHeader, which read the current order
     * and block from these fields instead of taking arguments; it only means something during
     * buildPane.
     */
    private OrderInfo order;
    private GridPane paneOrder;
    private double height_bloc_order;
    private int index_row;
    private int number_bloc;

    ScreenSortie(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assemble_options) {
        super(appConfig, orders, stage, type_orders, assemble_options);
        width_bloc = Utils.getSize().getWidth() / appConfig.getNumberColumn() - 10;
    }

    /**
     * The lines shown together on one row; here every line stands alone.
     */
    protected List<List<LineOrder>> groupLines(OrderInfo order) {
        List<List<LineOrder>> groups = new ArrayList<>();
        for (LineOrder line : order.getLineOrderCollection()) {
            groups.add(Collections.singletonList(line));
        }
        return groups;
    }

    @Override
    void buildPane() {
        // Each build starts from empty maps, so a rebuild replaces the previous blocks; with null
        // orders the maps stay empty.
        map_panes.clear();
        duplicates_orders.clear();
        nodesTime.clear();
        if (orders == null) {
            return;
        }
        for (OrderInfo orderInfo : orders) {
            // Set before newBloc, because closeBloc and getHeader key and label the block from
            // this field.
            order = orderInfo;
            number_bloc = 0;
            newBloc();
            addRow(getHeader(), HEIGHT_HEADER);
            for (List<LineOrder> lines : groupLines(order)) {
                addLines(lines);
            }
            Button action = getAction(order);
            if (action != null) {
                addRow(action, HEIGHT_ROW);
            }
            closeBloc();
            // Only orders that split record a count, the number of extra blocks, for example 2 for
            // blocks keyed "12", "12 1" and "12 2".
            if (number_bloc > 0) {
                duplicates_orders.put(order.getId(), number_bloc);
            }
        }
    }

    private void newBloc() {
        paneOrder = new GridPane();
        paneOrder.getStyleClass().addAll("bg_white", "pane_radius");
        paneOrder.setPrefWidth(width_bloc);
        height_bloc_order = 0;
        index_row = 0;
    }

    private void closeBloc() {
        // Called both when a block splits and when its order ends, so each block gets its height
        // and is stored exactly once.
        paneOrder.setPrefHeight(height_bloc_order);
        map_panes.put(number_bloc == 0 ? String.valueOf(order.getId()) : order.getId() + " " + number_bloc, paneOrder);
    }

    /**
     * Adds a row to the block, or to a new block of the order when it would pass height_max; a
     * block keeps at least one row past its first.
     */
    private void addRow(Node row, double height) {
        // With a cap of 972, the header (50) plus 26 rows of 35 make 960, and a 27th row would
        // reach 995, so that row opens a continuation block that has no header and counts from 0
        // again. Requiring index_row above 1 keeps a block from splitting before it holds two
        // rows.
        if (height_bloc_order + height > height_max && index_row > 1) {
            closeBloc();
            number_bloc++;
            newBloc();
        }
        paneOrder.add(row, 0, index_row++);
        height_bloc_order += height;
    }

    private GridPane getHeader() {
        GridPane header = new GridPane();
        header.setHgap(10);
        header.setPrefSize(width_bloc, HEIGHT_HEADER);
        header.getStyleClass().add("bg_dfe6e9");
        // Starts at the elapsed minutes at build time and is registered under the order id, so its
        // text can be refreshed later without rebuilding the block.
        Label label_time = new Label(Utils.getTimeElapsed(order.getCreated().getTime(), new Date()) + " min");
        nodesTime.put(order.getId(), label_time);
        header.addRow(0,
                new Label("#" + order.getNumOrder(appConfig.isAddHourToNumberOrder())),
                new Label(order.getType() == null ? "" : order.getType().toUpperCase()),
                new Label("BIP " + order.getBipper()),
                new Label(order.getName_customer() == null ? "" : order.getName_customer()),
                label_time);
        for (Node node : header.getChildren()) {
            node.getStyleClass().add("text_size_14");
        }
        return header;
    }

    /**
     * One row for the lines, with their summed quantity, then their supplements (on one row when
     * assemble_options is set, one row each otherwise) and their items. A click on the row opens
     * the detail of the product.
     */
    private void addLines(List<LineOrder> lines) {
        // Quantities add across the group, so lines of 2 and 1 show 3, while the name comes from
        // the first line only.
        int quantity = 0;
        List<Supplement> line_supplements = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        for (LineOrder line : lines) {
            quantity += line.getQuantity();
            for (Supplement supplement : line.getSupplementCollection()) {
                // Supplements with no item belong to the line itself; those tied to an item are
                // shown under that item further down.
                if (supplement.getIdItem() == null) {
                    line_supplements.add(supplement);
                }
            }
            items.addAll(line.getItemCollection());
        }
        GridPane pane_line = new GridPane();
        pane_line.setPrefSize(width_bloc, HEIGHT_ROW);
        Label label_quantity = new Label(String.valueOf(quantity));
        // The quantity gets 15% of the block width and the name 85%, for example 70.5 and 399.5 on
        // a 470 block.
        label_quantity.setPrefWidth(width_bloc * 0.15);
        Label label_name = new Label(lines.get(0).printName().toUpperCase());
        label_name.setPrefWidth(width_bloc * 0.85);
        label_quantity.getStyleClass().add("text_size_14");
        label_name.getStyleClass().add("text_size_14");
        pane_line.addRow(0, label_quantity, label_name);
        // The handler keeps the whole group, so the popup lists every merged line and not just the
        // first.
        pane_line.setOnMouseClicked(event -> showDetail(lines, event));
        addRow(pane_line, HEIGHT_ROW);
        addSupplements(line_supplements);

        for (Item item : items) {
            Label label_item = new Label("-> " + item.printQuantity() + " X " + item.getName().toUpperCase());
            label_item.setPrefSize(width_bloc, HEIGHT_ROW);
            label_item.getStyleClass().add("text_size_13");
            addRow(label_item, HEIGHT_ROW);
            // Item supplements are gathered from every line of the group and matched by item id;
            // Objects.equals keeps a null id from throwing.
            List<Supplement> item_supplements = new ArrayList<>();
            for (LineOrder line : lines) {
                for (Supplement supplement : line.getSupplementCollection()) {
                    if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                        item_supplements.add(supplement);
                    }
                }
            }
            addSupplements(item_supplements);
        }
    }

    private void addSupplements(List<Supplement> supplements) {
        // Returning on an empty list adds no blank row and ensures numberItemByLine below is never
        // 0.
        if (supplements.isEmpty()) {
            return;
        }
        List<List<Supplement>> rows = new ArrayList<>();
        // With assemble_options, all supplements share one row split evenly across the width;
        // otherwise each gets its own full-width row. Each row counts 35 toward the block height,
        // so a block can split between supplements.
        if (assemble_options) {
            rows.add(supplements);
        } else {
            for (Supplement supplement : supplements) {
                rows.add(Collections.singletonList(supplement));
            }
        }
        for (List<Supplement> row : rows) {
            addRow(new PaneSupplementLine()
                    .supplement_line(row)
                    .appConfig(appConfig)
                    .width(width_bloc)
                    .numberItemByLine(row.size())
                    .build(), HEIGHT_ROW);
        }
    }

    /**
     * The action of the block: "Prêt" for a finished order and "Fermer" for one whose customer was
     * called, on the open orders; "Rappeler" on the closed-later orders.
     */
    private Button getAction(OrderInfo order) {
        Button button = null;
        // Any combination of shown list and order status not matched below returns null, and the
        // block then gets no action row.
        if ("finished".equals(type_orders) && ("finished".equals(order.getStatus()) || "finished_later".equals(order.getStatus()))) {
            button = new Button("Prêt");
            button.setOnAction(event -> readyOrder(order));
        } else if ("finished".equals(type_orders) && "send_bipper".equals(order.getStatus())) {
            button = new Button("Fermer");
            button.setOnAction(event -> closeOrder(order));
        } else if ("closed_later".equals(type_orders)) {
            button = new Button("Rappeler");
            button.setOnAction(event -> {
                orderService.recallOrder(order);
                support.firePropertyChange(LOAD_ORDERS_LOCAL_EVT, null, order);
            });
        }
        if (button != null) {
            button.setPrefSize(width_bloc, HEIGHT_ROW);
            button.getStyleClass().addAll("bg_3498db", "text_white", "text_size_14");
        }
        return button;
    }

    private void readyOrder(OrderInfo order) {
        // The status is written first, so a failed notification afterwards still leaves the order
        // at send_bipper. The bipper and the screen call run only when their settings are present.
        orderService.readyOrder(order, "send_bipper");
        if (appConfig.getBipperPort() != null) {
            new BipperService(appConfig.getBipperPort()).initAndCallBipper(order.getBipper());
        }
        if (appConfig.getScreenCallIp() != null) {
            orderService.callServiceSendOrder(order, appConfig);
        }
        try {
            orderService.sendCallClient(order, appConfig.getTillIp());
        } catch (IOException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    private void closeOrder(OrderInfo order) {
        orderService.closeOrder(order, true);
        try {
            orderService.sendCloseOrder(order, appConfig.getTillIp());
        } catch (IOException ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
        // Fired even when the till call failed, since OrderService has already closed the order.
        support.firePropertyChange(LOAD_ORDERS_LOCAL_EVT, null, order);
    }

    /**
     * Shows the lines with their supplements and items in the popup, where the product was
     * clicked.
     */
    private void showDetail(List<LineOrder> lines, MouseEvent event) {
        GridPane pane_detail = new GridPane();
        pane_detail.getStyleClass().addAll("bg_white", "pane_radius", "border_3498db");
        int row = 0;
        for (LineOrder line : lines) {
            pane_detail.add(new Label(line.printQuantity() + " X " + line.printName().toUpperCase()), 0, row++);
            for (Supplement supplement : line.getSupplementCollection()) {
                // Unlike the block, the detail lists every supplement of a line, including those
                // tied to an item.
                pane_detail.add(new Label("  + " + supplement.printName()), 0, row++);
            }
            for (Item item : line.getItemCollection()) {
                pane_detail.add(new Label("  -> " + item.printQuantity() + " X " + item.getName()), 0, row++);
            }
        }
        for (Node node : pane_detail.getChildren()) {
            node.getStyleClass().add("text_size_14");
        }
        // Hiding first lets the one shared popup reappear at the new click position with its new
        // content.
        mOrderPopUp.hide();
        mOrderPopUp.getContent().setAll(pane_detail);
        mOrderPopUp.show(stage, event.getScreenX(), event.getScreenY());
        // PropertyChangeSupport skips events whose old and new values are equal, so passing false
        // then true makes this fire on every click.
        support.firePropertyChange(AbstractController.CLICK_VALID_PRODUCT_EVT, false, true);
    }
}
