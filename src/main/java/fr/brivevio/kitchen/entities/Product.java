/*
 * Groups under one product the order lines and items that share it, with a quantity and a state
 * for display. The constructor seeds each list with at most one element, taken from its line and
 * item arguments. getLines and getItems return the lists themselves, so elements added through
 * them change the product.
 */
package fr.brivevio.kitchen.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lines and items of one product gathered by OrderService.getProductsOrders, with their summed
 * quantity.
 */
public class Product {

    private int id;
    private List<LineOrder> lines = new ArrayList<>();
    private List<Item> items = new ArrayList<>();
    private String name;
    /**
     * Not computed from lines or items: it holds what the constructor or setQuantity was given.
     */
    private int quantity;
    private String image_path;
    private int id_product;
    private boolean has_different_ingredient;
    private String excluded_ingredients;
    private String state;
    private String size_product;
    private String alias;
    private boolean top_product;
    private Date updatedAt;

    public Product(int id, LineOrder line, Item item, String name, int quantity, String image_path, int id_product,
            boolean has_different_ingredient, String excluded_ingredients, String state, String size_product,
            String alias, boolean top_product) {
        this.id = id;
        // A null line or item is skipped, so a list can stay empty.
        if (line != null) {
            lines.add(line);
            updatedAt = line.getUpdatedAt();
        }
        if (item != null) {
            items.add(item);
            // When both a line and an item are given, the item's date wins, as it is assigned
            // last; with neither, updatedAt stays null.
            updatedAt = item.getUpdatedAt();
        }
        this.name = name;
        this.quantity = quantity;
        this.image_path = image_path;
        this.id_product = id_product;
        this.has_different_ingredient = has_different_ingredient;
        this.excluded_ingredients = excluded_ingredients;
        this.state = state;
        this.size_product = size_product;
        this.alias = alias;
        this.top_product = top_product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public List<LineOrder> getLines() {
        return lines;
    }

    public List<Item> getItems() {
        return items;
    }

    public int getId_product() {
        return id_product;
    }

    public String getState() {
        return state;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getSize_product() {
        return size_product;
    }

    public boolean isHas_different_ingredient() {
        return has_different_ingredient;
    }

    public boolean isTop_product() {
        return top_product;
    }
}
