/*
 * Maps an order row with its flags, dates and lines, the lines being loaded with the order.
 * getNumOrder builds the displayed number, optionally led by the creation hour. clone copies the
 * order and each of its lines down to their screen lines, so status changes on one side do not
 * reach the other. number_products is held in memory only and set by callers.
 */
package fr.brivevio.kitchen.entities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * An order written by the till. The flags stay numeric columns, as the HQL compares them with 0
 * and 1.
 */
@Entity
@Table(name = "order_info")
public class OrderInfo implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String idTicket;
    private Integer numberOrder;
    private String source;
    private String status;
    private String type;
    private String comment;
    private String name_customer;
    @ColumnDefault("0")
    private int bipper;
    @ColumnDefault("0")
    private boolean recallBipper;
    @ColumnDefault("0")
    private boolean canceled;
    @ColumnDefault("0")
    private boolean deleted;
    @ColumnDefault("0")
    private boolean dressageCooking;
    private String sourceCancel;
    private String tokenScreen;
    private Date created;
    private Date delivery_date;
    private Date readyAt;
    private Date closedAt;
    private Date updatedAt;

    /**
     * EAGER with SUBSELECT: the lines of every order loaded by one query come from one extra
     * query, and each line then brings its own eager lists.
     */
    @OneToMany(mappedBy = "idOrder", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<LineOrder> lineOrderCollection = new ArrayList<>();

    /**
     * Transient, so it is never stored; it is 0 until setNumber_products is called.
     */
    @Transient
    private int number_products;

    /**
     * The displayed number: the raw number, led by the hour of creation when addHour is set
     * (14-12 for order 12 taken at 14:05).
     */
    public String getNumOrder(boolean addHour) {
        // With addHour set but created null, the plain number is returned.
        if (addHour && created != null) {
            // HH is the 24-hour clock in two digits and the default time zone: order 7 created at
            // 09:40 gives "09-7". A null numberOrder gives "09-null".
            return new SimpleDateFormat("HH").format(created) + "-" + numberOrder;
        }
        // String.valueOf on a null Integer gives the text "null", not an exception.
        return String.valueOf(numberOrder);
    }

    /**
     * Copies the lines and their screen lines too, so a change made on the original's lines does
     * not show on the copy.
     */
    @Override
    public Object clone() {
        try {
            OrderInfo order = (OrderInfo) super.clone();
            // The copy gets its own list, so adding or removing lines on one side does not touch
            // the other.
            order.lineOrderCollection = new ArrayList<>();
            for (LineOrder line : lineOrderCollection) {
                // LineOrder.clone gives each line separate screen lines; the lines' supplements
                // and items stay shared with the original.
                order.lineOrderCollection.add((LineOrder) line.clone());
            }
            return order;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public Integer getId() {
        return id;
    }

    public String getIdTicket() {
        return idTicket;
    }

    public Integer getNumberOrder() {
        return numberOrder;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getComment() {
        return comment;
    }

    public String getName_customer() {
        return name_customer;
    }

    public int getBipper() {
        return bipper;
    }

    public boolean getRecallBipper() {
        return recallBipper;
    }

    public boolean getCanceled() {
        return canceled;
    }

    public Date getCreated() {
        return created;
    }

    public Date getReadyAt() {
        return readyAt;
    }

    public void setReadyAt(Date readyAt) {
        this.readyAt = readyAt;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List<LineOrder> getLineOrderCollection() {
        return lineOrderCollection;
    }

    public void setLineOrderCollection(List<LineOrder> lineOrderCollection) {
        this.lineOrderCollection = lineOrderCollection;
    }

    public int getNumber_products() {
        return number_products;
    }

    public void setNumber_products(int number_products) {
        this.number_products = number_products;
    }
}
