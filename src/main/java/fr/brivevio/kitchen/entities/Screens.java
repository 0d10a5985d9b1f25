package fr.brivevio.kitchen.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A kitchen screen, found by the name a copy of the program is configured with.
 */
@Entity
@Table(name = "screens")
public class Screens {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * The name the DAOs match a screen by in their HQL.
     */
    private String name;

    public Integer getId() {
        return id;
    }
}
