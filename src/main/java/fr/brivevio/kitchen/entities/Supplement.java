/*
 * Maps a supplement row, tied to a line and optionally to an item, with display flags and its
 * per-screen states loaded at once. printName and printNameAlias build its label, putting the
 * quantity first when it is above one. clone gives a shallow copy whose quantity can change
 * without touching the original.
 */
package fr.brivevio.kitchen.entities;

import java.util.ArrayList;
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A supplement of a line, or of one of its items when idItem is set.
 */
@Entity
@Table(name = "supplement")
public class Supplement implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    @ManyToOne
    @JoinColumn(name = "idLine")
    private LineOrder idLine;
    @ManyToOne
    @JoinColumn(name = "idItem")
    private Item idItem;
    private String name;
    private String alias;
    /**
     * The default of 1 only applies to a schema Hibernate generates; a Supplement made with new
     * has quantity 0.
     */
    @ColumnDefault("1")
    private int quantity;
    private String status;
    @ColumnDefault("0")
    private boolean bold;
    @ColumnDefault("0")
    private boolean supplementSuivi;
    @ColumnDefault("0")
    private boolean ingredientIncluded;
    @ColumnDefault("0")
    private boolean isIngredient;
    @ColumnDefault("0")
    private boolean valid;

    /**
     * EAGER with SUBSELECT: the states of every supplement loaded by one query come from one extra
     * query.
     */
    @OneToMany(mappedBy = "idSupplement", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<ScreenSupplement> screenSupplementCollection = new ArrayList<>();

    /**
     * The name, led by the quantity when there is more than one.
     */
    public String printName() {
        // Quantity 3 with name "cheese" gives "3 cheese"; a quantity of 1, 0 or below gives just
        // "cheese".
        return quantity > 1 ? quantity + " " + name : name;
    }

    /**
     * Like printName, with the alias in place of the name when the supplement has one.
     */
    public String printNameAlias() {
        // Only null or "" fall back to the name; an alias of spaces counts as set.
        String label = (alias == null || alias.isEmpty()) ? name : alias;
        return quantity > 1 ? quantity + " " + label : label;
    }

    @Override
    public Object clone() {
        try {
            // Shallow: the copy shares its line, item and screenSupplementCollection list with the
            // original, while quantity and the other plain fields are its own.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // Not thrown here, since the class implements Cloneable; the wrap lets clone be
            // declared without a checked exception.
            throw new IllegalStateException(ex);
        }
    }

    public Integer getId() {
        return id;
    }

    public Item getIdItem() {
        return idItem;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean getBold() {
        return bold;
    }

    public boolean getIsIngredient() {
        return isIngredient;
    }

    public List<ScreenSupplement> getScreenSupplementCollection() {
        return screenSupplementCollection;
    }

    public void setScreenSupplementCollection(List<ScreenSupplement> screenSupplementCollection) {
        this.screenSupplementCollection = screenSupplementCollection;
    }
}
