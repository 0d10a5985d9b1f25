/*
 * Maps one row of screen_supplement, linking a supplement to a screen with its status there.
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
 * The state of one supplement on the screen that prepares it.
 */
@Entity
@Table(name = "screen_supplement")
public class ScreenSupplement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    @ManyToOne
    @JoinColumn(name = "idSupplement")
    private Supplement idSupplement;
    @ManyToOne
    @JoinColumn(name = "idScreen")
    private Screens idScreen;
    private String status;

    public String getStatus() {
        return status;
    }

    /**
     * Returns the Screens entity joined through the idScreen column, not a number.
     */
    public Screens getIdScreen() {
        return idScreen;
    }
}
