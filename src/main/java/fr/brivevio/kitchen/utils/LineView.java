/*
 * Holds the values one displayed row is drawn from. The constructor takes fifteen values read from
 * an order line or one of its items. The setters then add what the display works out afterwards:
 * the supplement grid, the row colour, the source number, the labels, the recall flag and the line
 * and item entities. Only the name, the supplement text and the product count can be read back
 * through this class.
 */
package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;

import java.util.Date;

import javafx.scene.layout.GridPane;

/**
 * One displayed row of OrderService.getLinesOrders: a line of an order, or one of its items when
 * idItem is not -1.
 */
public class LineView {

    private Integer idLine;
    private String name;
    private String quantity;
    private Integer idOrder;
    private String type;
    private String status;
    private Integer number_order;
    private String source;
    private String text_supplement;
    private Date created;
    private int bipper;
    private int idItem;
    private boolean canceled;
    /**
     * Kept as text rather than a date: the tests write words such as now and later into the
     * timeServed column this value is read from.
     */
    private String timeServed;
    private int number_products;
    /**
     * Filled by its setter once the supplement nodes are built. This field and every field after
     * it stays null or false until its setter runs.
     */
    private GridPane textFlowSupplements;
    private String color_line;
    private String num_order_source;
    private String type_label;
    private String num_label;
    private boolean recall_bipper;
    private LineOrder line;
    private Item item;

    /**
     * Stores every argument as given, with no checks. bipper and idItem are primitives, so a
     * caller must pass a number even when there is no pager or no item.
     */
    public LineView(Integer idLine, String name, String quantity, Integer idOrder, String type, String status,
            Integer number_order, String source, String text_supplement, Date created, int bipper, int idItem,
            boolean canceled, String timeServed, int number_products) {
        this.idLine = idLine;
        this.name = name;
        this.quantity = quantity;
        this.idOrder = idOrder;
        this.type = type;
        this.status = status;
        this.number_order = number_order;
        this.source = source;
        this.text_supplement = text_supplement;
        this.created = created;
        this.bipper = bipper;
        this.idItem = idItem;
        this.canceled = canceled;
        this.timeServed = timeServed;
        this.number_products = number_products;
    }

    public String getName() {
        return name;
    }

    public String getText_supplement() {
        return text_supplement;
    }

    public int getNumber_products() {
        return number_products;
    }

    public void setTextFlowSupplements(GridPane textFlowSupplements) {
        this.textFlowSupplements = textFlowSupplements;
    }

    public void setColor_line(String color_line) {
        this.color_line = color_line;
    }

    public void setNum_order_source(String num_order_source) {
        this.num_order_source = num_order_source;
    }

    public void setType_label(String type_label) {
        this.type_label = type_label;
    }

    public void setNum_label(String num_label) {
        this.num_label = num_label;
    }

    public void setRecall_bipper(boolean recall_bipper) {
        this.recall_bipper = recall_bipper;
    }

    public void setLine(LineOrder line) {
        this.line = line;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
