/*
 * Maps one row of screen_item, linking an item to a screen together with its status on that
 * screen.
 */
package fr.brivevio.kitchen.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The state of one item on a screen that shows it.
 */
@Entity
@Table(name = "screen_item")
public class ScreenItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * Holds the Item entity itself, joined through the idItem column.
     */
    @ManyToOne
    @JoinColumn(name = "idItem")
    private Item idItem;
    @ManyToOne
    @JoinColumn(name = "idScreen")
    private Screens idScreen;
    private String status;
}
