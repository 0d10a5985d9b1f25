/*
 * Lays out the supplements of one line as labels in a grid, several to a row, once the fluent
 * setters have filled its fields. Build must be called last, because it is the only step that
 * reads those fields. A bold supplement gets an inline red bold style, and an ingredient gets the
 * image only when one was set.
 */
package fr.brivevio.kitchen.components;

import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

/**
 * The supplements of a line laid out numberItemByLine to a row; a bold supplement is shown in bold
 * red, an ingredient with the "ingredient selected" image.
 */
public class PaneSupplementLine extends GridPane {

    /**
     * Defaults to an empty list, so build with no supplements leaves an empty grid.
     */
    private List<Supplement> supplement_line = new ArrayList<>();
    private HashMap<String, SoftReference> refOptions;
    private AppConfig appConfig;
    private Image image_ingredient_selected;
    private double width;
    /**
     * Must be at least 1, since build divides by it for both the label width and the grid
     * position.
     */
    private int numberItemByLine = 1;

    public PaneSupplementLine supplement_line(List<Supplement> supplement_line) {
        this.supplement_line = supplement_line;
        return this;
    }

    public PaneSupplementLine refOptions(HashMap<String, SoftReference> refOptions) {
        this.refOptions = refOptions;
        return this;
    }

    public PaneSupplementLine appConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        return this;
    }

    public PaneSupplementLine image_ingredient_selected(Image image_ingredient_selected) {
        this.image_ingredient_selected = image_ingredient_selected;
        return this;
    }

    public PaneSupplementLine width(double width) {
        this.width = width;
        return this;
    }

    public PaneSupplementLine numberItemByLine(int numberItemByLine) {
        this.numberItemByLine = numberItemByLine;
        return this;
    }

    public PaneSupplementLine build() {
        // Clearing first lets build run again on the same pane without stacking the labels twice.
        getChildren().clear();
        setPrefWidth(width);
        int i = 0;
        for (Supplement supplement : supplement_line) {
            Label label = new Label(supplement.printName());
            label.setPrefWidth(width / numberItemByLine);
            if (supplement.getBold()) {
                label.setStyle("-fx-font-weight: bold; -fx-text-fill: red;");
            }
            if (supplement.getIsIngredient() && image_ingredient_selected != null) {
                label.setGraphic(new ImageView(image_ingredient_selected));
            }
            // Fills each row left to right: with 3 to a row, supplements 0 to 4 land in columns 0,
            // 1 and 2 of row 0, then columns 0 and 1 of row 1.
            add(label, i % numberItemByLine, i / numberItemByLine);
            i++;
        }
        return this;
    }
}
