/*
 * Maps one line of an order: the product, its display fields and flags, and three child lists
 * loaded with every line, namely its per-screen states, its supplements and its items. printName
 * and printQuantity build the text the screens show. clone returns a copy whose ScreenLine objects
 * are separate, while the order, supplements and items stay shared with the original;
 * OrderInfo.clone calls it for each line.
 */
package fr.brivevio.kitchen.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One product line of an order, with the screens it is prepared on (ScreenLine), its supplements
 * and its items.
 */
@Entity
@Table(name = "line_order")
public class LineOrder implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * Holds the owning OrderInfo entity, joined through the idOrder column.
     */
    @ManyToOne
    @JoinColumn(name = "idOrder")
    private OrderInfo idOrder;
    private String name;
    private String alias;
    private String sizeProduct;
    /**
     * The ColumnDefault values only apply to a schema Hibernate generates; in Java these fields
     * start at 0 or false.
     */
    @ColumnDefault("0")
    private int quantity;
    @ColumnDefault("0")
    private int id_product;
    private String image_path;
    private String excludedIngredients;
    private String status;
    private String timeServed;
    private String typeOrder;
    private String color;
    private String validationColor;
    @ColumnDefault("0")
    private boolean sendColor;
    @ColumnDefault("0")
    private boolean top_product;
    @ColumnDefault("0")
    private boolean printWarning;
    @ColumnDefault("0")
    private int nbPrint;
    @ColumnDefault("0")
    private boolean lineSuivi;
    @ColumnDefault("0")
    private boolean valid;
    @ColumnDefault("0")
    private boolean hidden;
    private Date updatedAt;
    /**
     * Transient: not stored, null on a loaded line until setCreated fills it.
     */
    @Transient
    private Date created;

    /**
     * All three lists are EAGER with SUBSELECT fetch: loading N lines runs one extra query per
     * list for all N, not one per line.
     */
    @OneToMany(mappedBy = "idLine", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ScreenLine> screenLineCollection = new ArrayList<>();

    @OneToMany(mappedBy = "idLine", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<Supplement> supplementCollection = new ArrayList<>();

    @OneToMany(mappedBy = "idLine", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<Item> itemCollection = new ArrayList<>();

    /**
     * The name shown on the screens: the size follows the name when the product has one.
     */
    public String printName() {
        // A null or empty size gives the bare name; name "Burger" with size "XL" gives "Burger
        // XL". A size of " " is not empty, so it still adds two spaces.
        return (sizeProduct == null || sizeProduct.isEmpty()) ? name : name + " " + sizeProduct;
    }

    public String printQuantity() {
        return String.valueOf(quantity);
    }

    /**
     * Copies the screen lines, so their status can change on one copy only.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field as is, so until replaced the copy shares the order and
        // all three lists with the original.
        LineOrder line = (LineOrder) super.clone();
        // A fresh list, so adding or removing screen lines on the copy leaves the original's list
        // alone.
        line.screenLineCollection = new ArrayList<>();
        for (ScreenLine screenLine : screenLineCollection) {
            // Each ScreenLine is copied shallowly: its status is separate, its line and screen
            // still point to the same objects. supplementCollection and itemCollection are not
            // replaced and stay the same list objects in both.
            line.screenLineCollection.add((ScreenLine) screenLine.clone());
        }
        return line;
    }

    public Integer getId() {
        return id;
    }

    public OrderInfo getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(OrderInfo idOrder) {
        this.idOrder = idOrder;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getSizeProduct() {
        return sizeProduct;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getId_product() {
        return id_product;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getExcludedIngredients() {
        // A null column comes back as an empty string.
        return excludedIngredients == null ? "" : excludedIngredients;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeServed() {
        return timeServed;
    }

    public String getTypeOrder() {
        return typeOrder;
    }

    public void setTypeOrder(String typeOrder) {
        this.typeOrder = typeOrder;
    }

    public String getColor() {
        return color;
    }

    public boolean getSendColor() {
        return sendColor;
    }

    public boolean isTop_product() {
        return top_product;
    }

    public boolean getPrintWarning() {
        return printWarning;
    }

    public int getNbPrint() {
        return nbPrint;
    }

    public boolean getLineSuivi() {
        return lineSuivi;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public List<ScreenLine> getScreenLineCollection() {
        return screenLineCollection;
    }

    public void setScreenLineCollection(List<ScreenLine> screenLineCollection) {
        this.screenLineCollection = screenLineCollection;
    }

    public List<Supplement> getSupplementCollection() {
        return supplementCollection;
    }

    public void setSupplementCollection(List<Supplement> supplementCollection) {
        this.supplementCollection = supplementCollection;
    }

    public List<Item> getItemCollection() {
        return itemCollection;
    }

    public void setItemCollection(List<Item> itemCollection) {
        this.itemCollection = itemCollection;
    }
}
