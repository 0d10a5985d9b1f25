/*
 * Maps one row of screen_line, linking a line to a screen with a status and a source text.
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
 * The state of one line on one screen: "start", "pending" or "finished".
 */
@Entity
@Table(name = "screen_line")
public class ScreenLine implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    @ManyToOne
    @JoinColumn(name = "idLine")
    private LineOrder idLine;
    @ManyToOne
    @JoinColumn(name = "idScreen")
    private Screens idScreen;
    private String status;
    private String source;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: the copy has its own status field but shares the same LineOrder and
        // Screens objects; LineOrder.clone calls this for each of its screen lines.
        return super.clone();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }
}
