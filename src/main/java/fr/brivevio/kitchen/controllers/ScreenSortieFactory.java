package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.AppConfig;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * Builds the order blocks of the output screen. The blocks are keyed "id" for an order's first
 * block and "id n" for its n-th extra one; the listeners hear "load_orders_local" with the order
 * to remove, and "click_valid_product" when a product is clicked.
 */
abstract class ScreenSortieFactory {

    static final String LOAD_ORDERS_LOCAL_EVT = "load_orders_local";

    protected AppConfig appConfig;
    protected List<OrderInfo> orders;
    protected Stage stage;
    protected String type_orders;
    protected boolean assemble_options;
    protected LinkedHashMap<String, GridPane> map_panes = new LinkedHashMap<>();
    /**
     * Maps an order id to its number of extra blocks, only for orders that needed more than one
     * block.
     */
    protected HashMap<Integer, Integer> duplicates_orders = new HashMap<>();
    protected LinkedHashMap<Integer, Label> nodesTime = new LinkedHashMap<>();
    /**
     * One popup is shared by all blocks, so only one product detail shows at a time.
     */
    protected Popup mOrderPopUp = new Popup();
    /**
     * Events sent through it have this factory as their source.
     */
    protected PropertyChangeSupport support = new PropertyChangeSupport(this);

    ScreenSortieFactory(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assemble_options) {
        this.appConfig = appConfig;
        this.orders = orders;
        this.stage = stage;
        this.type_orders = type_orders;
        this.assemble_options = assemble_options;
    }

    abstract void buildPane();

    void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * This is the live map; each buildPane clears and refills it, so holders of the map see the
     * change.
     */
    LinkedHashMap<String, GridPane> getMap_panes() {
        return map_panes;
    }

    HashMap<Integer, Integer> getDuplicates_orders() {
        return duplicates_orders;
    }

    Popup getmOrderPopUp() {
        return mOrderPopUp;
    }

    LinkedHashMap<Integer, Label> getNodesTime() {
        return nodesTime;
    }

    /**
     * The new orders are only shown after the next buildPane.
     */
    void setOrders(List<OrderInfo> orders) {
        this.orders = orders;
    }

    void setType_orders(String type_orders) {
        this.type_orders = type_orders;
    }
}
