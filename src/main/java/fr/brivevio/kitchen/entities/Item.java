/*
 * Maps one row of the item table to a Hibernate entity tied to its parent line through the idLine
 * column. Loading items also loads their supplements: EAGER with a SUBSELECT fetch gets the
 * supplements of every item from the same query in one extra query. created is kept in memory only
 * and holds whatever setCreated stored; every other field maps to a column.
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
 * A product inside a line (the parts of a menu), shown on the screens its ScreenItem rows name.
 */
@Entity
@Table(name = "item")
public class Item {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    @ManyToOne
    @JoinColumn(name = "idLine")
    private LineOrder idLine;
    private String name;
    /**
     * ColumnDefault only sets the column default in a schema Hibernate generates; an Item made
     * with new still has quantity 0 until it is loaded.
     */
    @ColumnDefault("1")
    private int quantity;
    private String status;
    @ColumnDefault("0")
    private int id_product;
    private String image_path;
    private String excludedIngredients;
    @ColumnDefault("0")
    private boolean top_product;
    private Date updatedAt;
    /**
     * Transient, so it is never read from or written to the table and stays null on a loaded item
     * until setCreated is called.
     */
    @Transient
    private Date created;

    @OneToMany(mappedBy = "idItem", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<Supplement> supplementCollection = new ArrayList<>();

    public String printQuantity() {
        return String.valueOf(quantity);
    }

    public Integer getId() {
        return id;
    }

    public LineOrder getIdLine() {
        return idLine;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getStatus() {
        return status;
    }

    public int getId_product() {
        return id_product;
    }

    public String getImage_path() {
        return image_path;
    }

    /**
     * A null column comes back as an empty string, so callers can concatenate or call isEmpty
     * without a null check.
     */
    public String getExcludedIngredients() {
        return excludedIngredients == null ? "" : excludedIngredients;
    }

    public boolean isTop_product() {
        return top_product;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public List<Supplement> getSupplementCollection() {
        return supplementCollection;
    }

    public void setSupplementCollection(List<Supplement> supplementCollection) {
        this.supplementCollection = supplementCollection;
    }
}
