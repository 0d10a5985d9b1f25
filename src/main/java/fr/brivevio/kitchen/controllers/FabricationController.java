/*
 * Drives a kitchen screen that shows the configured screen's orders as clickable blocks laid out
 * in columns and pages. init sets up images, tab styles and printer state, then loadOrders fetches
 * the tab counts and the orders for the current tab (pending, later, or finished on dateCurrent)
 * and passes them to buildPanes. buildPanes turns each order into a Button block, and addPaneOrder
 * packs those blocks into pages of number_column columns. Clicking a block moves its start lines
 * to pending and prints labels, while the footer's finish button marks every line finished. Both
 * actions first change the local objects and redraw through loadLocal, then send statuses through
 * LineService on the JavaFX thread, gated by the shared flags open_popUp and click_finish_order.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.PaneSupplement;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.ScreenLine;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.services.ScreenService;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class FabricationController extends AbstractController {

    @FXML
    Button btn_exit;

    @FXML
    Button btn_setting;

    @FXML
    Label name_screen;

    @FXML
    Button btn_orders;

    @FXML
    Button btn_later;

    @FXML
    Button btn_hitorique;

    @FXML
    GridPane orders_pane;
    
    @FXML
    Button btn_previous;
    
    @FXML
    Button btn_next;
    

    @FXML
    GridPane btns_pane;

    private OrderService orderService;

    private LineService lineService;

    private List<LineView> lines;

    private LineView currentLine;

    private List<LineOrder> linesOrder;

    private List<Item> items;

    private Scene scene;

    private int number_click = 0;

    private int INDEX_SELECTED = -1;

    /**
     * Selects which list loadOrders fetches: "pending", "orders_later" or "orders_finished"; any
     * other value falls back to the pending query.
     */
    private String type_orders;

    private Date lastUpdated = null;

    private Date time_refresh_time_order;

    @FXML
    GridPane second_pane;

    private boolean preloading = true;

    /**
     * Day whose closed orders the history tab shows; increase and decrease move it one calendar
     * day at a time.
     */
    private Date dateCurrent;
    @FXML
    Label label_date;
    @FXML
    GridPane pane_date;
    @FXML
    Button button_date_previous;
    @FXML
    Button button_date_next;

    /**
     * Formats dateCurrent for label_date as two-digit day, two-digit month and four-digit year,
     * separated by dashes.
     */
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * One Button per order, in the order the service returned them; cleared and refilled by every
     * buildPanes, then paged by addPaneOrder.
     */
    private List<Button> bloc_orders;

    /**
     * Pages built by addPaneOrder; only the page at index page is attached to orders_pane at any
     * moment.
     */
    private List<GridPane> paneOrders;

    /**
     * Index into paneOrders of the page on screen; it is kept across rebuilds unless it no longer
     * exists.
     */
    private int page = 0;

    private GridPane[] ordersPanes;

    /**
     * Columns per page; each column is getWidthBloc wide, a quarter of the screen, so four fill
     * the width.
     */
    private int number_column = 4;
    private int number_row = 2;

    /**
     * Orders of the current tab; loadLocal removes a finished order from it before redrawing.
     */
    private List<OrderInfo> orders;

    /**
     * Height of a product row (doubled for long names) and of each comment line; it starts at 45,
     * but addPaneOrder sets it to 40, so blocks built after the first layout use 40.
     */
    private double height_element = 45;
    /**
     * Fixed height of every item row and every supplement row.
     */
    private double height_element_item = 35;
    /**
     * Running height of the block being built in buildPanes; it becomes the block's preferred
     * height, which addPaneOrder uses to pack columns.
     */
    private double height_bloc_order;
    /**
     * Product names longer than this many characters get a double-height row.
     */
    private int max_length_product = 30;
    private int max_length_supplement = 30;

    /**
     * True while the detail popup is open; changeStatusOrder and setFinishedOrder do nothing while
     * it is set.
     */
    private boolean open_popUp = false;

    /**
     * For each column index, the height already taken by blocks on the page being filled.
     */
    private HashMap<Integer, Double> list_height_panes;

    private Image image_sp;
    private Image image_take_away;

    /**
     * Printer reachability, checked once in init; when false, a block click only sets print
     * warnings unless isValidWithoutPrint is on.
     */
    private boolean printer_valid;

    private boolean first_load = true;
    
    /**
     * Set by setFinishedOrder so the next clickBlocOrder skips its work; clickBlocOrder clears it
     * on every call.
     */
    private boolean click_finish_order;

	@Override
    public void init() {
        // Any exception stops the rest of the setup and is only logged, so the screen may come up
        // only partly wired.
        try {            
            list_height_panes = new HashMap<>();
            items = new ArrayList<>();
            bloc_orders = new ArrayList<>();
            paneOrders = new ArrayList<>();
            linesOrder = new ArrayList<>();
            items = new ArrayList<>();

            // Uses the screen title for the header, and falls back to the screen name when the
            // title is null or empty.
            String nameScreen = appConfig.getScreenTitle();
            name_screen.setText((nameScreen != null && !nameScreen.isEmpty()) ? nameScreen : appConfig.getScreenName());

            orderService = OrderService.getInstance();
            screenService = new ScreenService();
            lineService = new LineService();
            getScreen(); // récuperer le screen et son interfaces.
            // Starts on the pending tab with today's date ready for the history tab, whose date
            // bar stays hidden until that tab is chosen.
            type_orders = "pending";
            dateCurrent = new Date();
            setDateCurrent();
            selectButton(btn_orders);
            deselectButton(btn_later);
            deselectButton(btn_hitorique);
            pane_date.setVisible(false);

            image_sp = new Image(getClass().getResourceAsStream("/images/sp.png"));
            image_take_away = new Image(getClass().getResourceAsStream("/images/take_away.png"));

            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            btn_exit.setGraphic(new ImageView(image_exit));

            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));

            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));
            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));

            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));

            // Checked only here; later clicks rely on this cached result.
            printer_valid = Utils.isPrinterConnected(appConfig.getPrinterIpAdress());
            
            // Runs last, after the tab state, date and images it depends on are in place.
            loadOrders();
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * The spawned thread only posts a task, so both count queries, the tab query and buildPanes
     * all run on the JavaFX application thread.
     */
    @Override
    public void loadOrders() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {  
                        // Drops the selected line before the new list replaces the blocks.
                        currentLine = null;
                        System.out.println("++++++++++ appConfig.getScreenName() : " + appConfig.getScreenName());
                        // Both tab counts are fetched on every reload, whichever tab is shown, so
                        // both tab labels stay current.
                        List<OrderInfo> orders_pending = orderService.getOrders(appConfig.getScreenName(), "pending", null, appConfig.isIngredientIncluded(), false, true);
                        List<OrderInfo> orders_later = orderService.getOrders(appConfig.getScreenName(), "orders_later", null, appConfig.isIngredientIncluded(), false, true);
                        setTextButton(btn_orders, "Commande en cours", orders_pending.size());
                        setTextButton(btn_later, "Au SIGNAL", orders_later.size());

                        // The history tab queries by dateCurrent; the two open tabs pass
                        // type_orders straight through, and an unknown value falls back to
                        // pending.
                        switch (type_orders) {
                            case "pending":
                                orders = orderService.getOrdersPending(appConfig.getScreenName(), type_orders, appConfig.isIngredientIncluded(), false, true);
                                break;
                            case "orders_later":
                                orders = orderService.getOrdersPending(appConfig.getScreenName(), type_orders, appConfig.isIngredientIncluded(), false, true);
                                break;
                            case "orders_finished":
                                orders = orderService.getOrdersHistory(appConfig.getScreenName(), dateCurrent, appConfig.isIngredientIncluded(), false);
                                break;
                            default:
                                orders = orderService.getOrdersPending(appConfig.getScreenName(), "pending", appConfig.isIngredientIncluded(), false, true);
                                break;
                        }

                        buildPanes();
                    }
                });

            }

        }).start();

    }

    @Override
    public void exit() {
        // Ends the whole JVM at once with status 0.
        System.exit(0);
    }
    
    
       /**
        * Each call creates a new single-thread executor, shut down once its label is sent, so label
        * printing never blocks the UI thread. An IOException from the printer is logged and is not
        * passed back to the caller.
        */
       private void printLabel(LineOrder line, int size, int bipper, String typeOrder, String num_order) throws IOException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {

                PrinterUtils pinter = new PrinterUtils();
                try {
                    pinter.printLabelKitchen(line, size, bipper, typeOrder, num_order);
                } catch (IOException ex) {
                    LogToFile.log("severe",ex.getMessage(),ex);
                }
            }
        });
        // shutdown lets the one queued print run and then releases the thread, so no worker is
        // left behind after each call.
        executor.shutdown();

    }
    

    /**
     * Each tab handler sets type_orders, empties the grid so old blocks vanish before the reload,
     * sets the date bar and tab styles, and reloads.
     */
    public void loadOrderPending() {
        type_orders = "pending";
        orders_pane.getChildren().clear();
        pane_date.setVisible(false);
        selectButton(btn_orders);
        deselectButton(btn_later);
        deselectButton(btn_hitorique);
        loadOrders();

    }

    public void loadOrderLater() {
        type_orders = "orders_later";
        orders_pane.getChildren().clear();
        pane_date.setVisible(false);
        deselectButton(btn_orders);
        selectButton(btn_later);
        deselectButton(btn_hitorique);
        loadOrders();
    }

    public void loadOrderFinished() {
        type_orders = "orders_finished";
        orders_pane.getChildren().clear();
        // Only the history tab shows the date bar, since only its query reads dateCurrent.
        pane_date.setVisible(true);
        deselectButton(btn_orders);
        deselectButton(btn_later);
        selectButton(btn_hitorique);
        loadOrders();
    }

    /**
     * Switches the button to the selected look, with larger text and a coloured bottom border;
     * each add is guarded, so repeated calls never duplicate a class.
     */
    private void selectButton(Button button) {
        if (button.getStyleClass().contains("text_size_12")) {
            button.getStyleClass().remove("text_size_12");
        }

        if (!button.getStyleClass().contains("text_size_16")) {
            button.getStyleClass().add("text_size_16");
        }

        if (button.getStyleClass().contains("border_0")) {
            button.getStyleClass().remove("border_0");
        }

        if (!button.getStyleClass().contains("bottom_border")) {
            button.getStyleClass().add("bottom_border");
        }

        if (!button.getStyleClass().contains("border_3498db")) {
            button.getStyleClass().add("border_3498db");
        }

    }

    /**
     * Undoes selectButton: smaller text and no border, again without duplicating classes.
     */
    private void deselectButton(Button button) {
        if (button.getStyleClass().contains("text_size_16")) {
            button.getStyleClass().remove("text_size_16");
        }

        if (!button.getStyleClass().contains("text_size_12")) {
            button.getStyleClass().add("text_size_12");
        }

        if (button.getStyleClass().contains("bottom_border")) {
            button.getStyleClass().remove("bottom_border");
        }

        if (button.getStyleClass().contains("border_3498db")) {
            button.getStyleClass().remove("border_3498db");
        }

        if (!button.getStyleClass().contains("border_0")) {
            button.getStyleClass().add("border_0");
        }
    }

    /**
     * Puts a new two-cell grid on the button as its graphic on every call: the text takes 80% of
     * the button's preferred width and the red count 20%, so a 200-wide button with size 3 gives
     * 160 for the text and 40 for "(3)".
     */
    private void setTextButton(Button btn_orders, String text, int size) {
        // Affiche le nombre de commandes en cours.
        GridPane paneButtonOrder = new GridPane();
        paneButtonOrder.setPrefWidth(btn_orders.getPrefWidth());
        paneButtonOrder.setPrefHeight(btn_orders.getPrefHeight());

        Label text_button_order = new Label(text);
        text_button_order.setAlignment(Pos.CENTER_RIGHT);
        text_button_order.getStyleClass().add("text_white");

        Label nb_order_pending = new Label("(" + size + ")");
        nb_order_pending.getStyleClass().add("text_red");
        nb_order_pending.setAlignment(Pos.CENTER_LEFT);

        text_button_order.setPrefWidth(paneButtonOrder.getPrefWidth() * 0.8);
        text_button_order.setPrefHeight(paneButtonOrder.getPrefHeight());

        nb_order_pending.setPrefWidth(paneButtonOrder.getPrefWidth() * 0.2);
        nb_order_pending.setPrefHeight(paneButtonOrder.getPrefHeight());

        paneButtonOrder.add(text_button_order, 0, 0);
        paneButtonOrder.add(nb_order_pending, 1, 0);
        btn_orders.setGraphic(paneButtonOrder);
    }

    /**
     * Whole seconds from the given epoch-millisecond time to now, truncated and cast to int; a
     * time in the future gives a negative result.
     */
    public int getTimeElapsed(long time) {
        Date date = new Date();
        long diff = date.getTime() - time;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        return (int) seconds;
    }

    /**
     * Moves the history day one calendar day forward, updates the label at once and queues a
     * reload.
     */
    public void increase() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, 1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        // loadOrders posts its own task to the FX thread, so the query runs after this queued task
        // has finished.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }

        });

    }

    /**
     * Mirror of increase; Calendar handles month and year borders, so the first day of a month
     * moves to the last day of the month before.
     */
    public void decrease() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, -1);
        dateCurrent = cal.getTime();
        setDateCurrent();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }

        });
    }

    private void setDateCurrent() {
        label_date.setText(formatterDayMonthYear.format(dateCurrent));
    }


    /**
     * Shows the following page if there is one; on the last page it does nothing and does not wrap
     * around.
     */
    public void next() {
        if (page < paneOrders.size() - 1) {
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    /**
     * Stops at the first page and does not wrap around.
     */
    public void previous() {
        if (page > 0) {
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);
        }
    }

    /**
     * Each block's graphic is a one-column grid that holds, from top to bottom, a header, an
     * optional comment, each line with its own supplements, then its items with their supplements,
     * and a footer. Row index i grows with each row, and height_bloc_order adds up the rows'
     * preferred heights so each block's height is known before addPaneOrder packs it.
     */
    private void buildPanes() {

        // A null orders list leaves no blocks, and addPaneOrder then clears the grid to an empty
        // screen.
        bloc_orders.clear();
        if (orders != null) {

            for (OrderInfo order : orders) {
                height_bloc_order = 0;
                GridPane paneOrder = new GridPane();
                paneOrder.setPrefWidth(getWidthBloc());
                paneOrder.getStyleClass().add("bg_transparent");

                long time_order = order.getCreated().getTime();
                Date date_now = null;
                // A closed order is timed up to its closing time as shifted by getDateClosed; any
                // other order is timed up to now.
                if (order.getStatus().equals("closed") && order.getClosedAt() != null) {
                    date_now = getDateClosed(order.getClosedAt());
                } else {
                    date_now = new Date();
                }
                int time_elapsed = Utils.getTimeElapsed(time_order, date_now);

                GridPane pane_top = new GridPane();
                pane_top.setPrefHeight(50);
                pane_top.setPrefWidth(getWidthBloc());
                String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                Label label_num = new Label("#" + num_order);
                Label label_time = new Label(time_elapsed + "min");
                GridPane pane_top_right = new GridPane();
                pane_top_right.setAlignment(Pos.CENTER_RIGHT);

                label_num.getStyleClass().add("text_size_20");
                label_time.getStyleClass().add("text_size_20");
                label_time.getStyleClass().add("text_white");

                label_num.setPrefHeight(pane_top.getPrefHeight());
                pane_top_right.setPrefHeight(pane_top.getPrefHeight());
                label_num.setPrefWidth(pane_top.getPrefWidth() * 0.5);
                pane_top_right.setPrefWidth(pane_top.getPrefWidth() * 0.5);

                label_time.setPrefWidth(pane_top_right.getPrefWidth() * 0.6);
                label_time.setPrefHeight(pane_top_right.getPrefHeight());
                label_time.setAlignment(Pos.CENTER);

                // Picks one background class from four bands of elapsed value: below 8, 8 to 11,
                // 12 to 29, and 30 or more; for example 10 gets bg_f9ca24 and 30 gets bg_eb4d4b.
                if (time_elapsed < 8) {
                    label_time.getStyleClass().add("bg_6ab04c");
                }
                if (time_elapsed >= 8 && time_elapsed < 12) {
                    label_time.getStyleClass().add("bg_f9ca24");
                }
                if (time_elapsed >= 12 && time_elapsed < 30) {
                    label_time.getStyleClass().add("bg_f0932b");
                }
                if (time_elapsed >= 30) {
                    label_time.getStyleClass().add("bg_eb4d4b");
                }

                pane_top_right.add(label_time, 0, 0);

                pane_top.add(label_num, 0, 0);
                pane_top.add(pane_top_right, 1, 0);

                paneOrder.add(pane_top, 0, 0);
                int i = 1;
                // The header adds its fixed 50 to the block height.
                height_bloc_order += pane_top.getPrefHeight();
                // Adding comment Block.
                if (order.getComment() != null && !order.getComment().trim().isEmpty()) {
                    GridPane paneComment = getPaneComment(order.getComment());
                    paneOrder.add(paneComment, 0, i++);
                    height_bloc_order += paneComment.getPrefHeight();
                }
                for (LineOrder line : order.getLineOrderCollection()) {

                    GridPane pane_line = new GridPane();
                    pane_line.setPrefWidth(getWidthBloc());
                    Label quantity = new Label(line.printQuantity());

                    // Length is measured before upper-casing; with height_element at 40, a
                    // 31-character name gives an 80-high row and a 30-character name stays at 40.
                    if (line.printName().length() > max_length_product) {
                        pane_line.setPrefHeight(height_element * 2);
                    } else {
                        pane_line.setPrefHeight(height_element);
                    }

                    quantity.setAlignment(Pos.CENTER);
                    GridPane pane_quantity = new GridPane();
                    pane_quantity.setPrefWidth(pane_line.getPrefWidth() * 0.15);
                    pane_quantity.setPrefHeight(pane_line.getPrefHeight());

                    Label name_product = new Label();
                    name_product.setWrapText(true);

                    Label label_text = new Label(line.printName().toUpperCase());
                    label_text.setWrapText(true);

                    // The line colour is set as an inline background only when the line asks for
                    // it and a non-empty colour is present.
                    if (line.getSendColor() && line.getColor() != null && !line.getColor().isEmpty()) {
                        label_text.setStyle("-fx-background-color: " + line.getColor() + " !important ;");
                    }
                    name_product.setGraphic(label_text);

                    quantity.setPrefWidth(pane_line.getPrefWidth() * 0.15);
                    name_product.setPrefWidth(pane_line.getPrefWidth() * 0.85);
                    // The quantity label keeps a single-row height even when its row is doubled.
                    quantity.setPrefHeight(height_element);
                    pane_quantity.add(quantity, 0, 0);

                    name_product.setPrefHeight(pane_line.getPrefHeight());

                    label_text.getStyleClass().add("text_size_14");
                    quantity.getStyleClass().add("text_size_14");

                    pane_line.add(pane_quantity, 0, 0);
                    pane_line.add(name_product, 1, 0);

                    paneOrder.add(pane_line, 0, i);
                    height_bloc_order += pane_line.getPrefHeight();

                    i++;

                    // Supplements with no item belong to the line itself and are shown directly
                    // under it.
                    List<Supplement> line_supplements = new ArrayList<>();
                    for (Supplement supplement : line.getSupplementCollection()) {
                        if (supplement.getIdItem() == null) {
                            line_supplements.add(supplement);
                        }
                    }

                    // Each FlowPane returned becomes its own PaneSupplement row at item height,
                    // and each row's height is added to the block.
                    List<FlowPane> list_pane_supplement = getListTextSupplements(line_supplements, max_length_supplement);
                    for (FlowPane supplement : list_pane_supplement) {
                        GridPane paneSupplement = new PaneSupplement(supplement, getWidthBloc(), height_element_item);
                        paneOrder.add(paneSupplement, 0, i);
                        height_bloc_order += paneSupplement.getPrefHeight();

                        i++;
                    }

                    // Each item adds an indented row of fixed item height: a blank 12% cell, then
                    // the name in the other 88%.
                    for (Item item : line.getItemCollection()) {
                        Label name_item = new Label();
                        name_item.setText("->" + item.getName().toUpperCase());
                        name_item.setPadding(new Insets(0, 0, 0, 10));
                        name_item.getStyleClass().add("text_size_13");
                        name_item.setPrefWidth(getWidthBloc() * 0.88);
                        name_item.setPrefHeight(height_element_item);
                        height_bloc_order += height_element_item;

                        Label label_left = new Label();
                        label_left.setPrefHeight(height_element_item);
                        label_left.setPrefWidth(getWidthBloc() * 0.12);
                        GridPane paneItem = new GridPane();
                        paneItem.setPrefWidth(getWidthBloc());
                        paneItem.setPrefHeight(height_element_item);

                        paneItem.add(label_left, 0, 0);
                        paneItem.add(name_item, 1, 0);

                        paneOrder.add(paneItem, 0, i);
                        i++;

                        List<Supplement> item_supplements = new ArrayList<>();
                        for (Supplement supplement : line.getSupplementCollection()) {
                            // Only supplements whose item id equals this item's id are shown under
                            // it; Objects.equals also matches when both ids are null.
                            if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                                item_supplements.add(supplement);
                            }
                        }
                        List<FlowPane> list_pane_item_supplement = getListTextSupplements(item_supplements, max_length_supplement);
                        for (FlowPane supplement : list_pane_item_supplement) {

                            GridPane paneSupplement = new PaneSupplement(supplement, getWidthBloc(), height_element_item);

                            paneOrder.add(paneSupplement, 0, i);
                            height_bloc_order += paneSupplement.getPrefHeight();

                            i++;
                        }
                    }

                }

                // getPaneFooter fixes the footer at 40, which is why that constant is added to the
                // block height below.
                GridPane paneFooter = getPaneFooter(order);

                GridPane pane_all_order = new GridPane();
                pane_all_order.setPrefHeight(getHeightBloc());
                pane_all_order.setPrefWidth(getWidthBloc());
                pane_all_order.getStyleClass().add("bg_transparent");
                pane_all_order.add(paneOrder, 0, 0);
                paneOrder.add(paneFooter, 0, i);
                height_bloc_order += 40; // hauteur du paneFooter

                // The final height sets the size of both the inner grid and the Button, so
                // addPaneOrder can read it from the Button alone.
                paneOrder.setPrefHeight(height_bloc_order);

                Button btn_order = new Button();
                btn_order.setPrefHeight(height_bloc_order);
                btn_order.setPrefWidth(getWidthBloc());

                btn_order.setGraphic(paneOrder);
                // Every block starts with number_click set to 1, so clickBlocOrder sends its click
                // to changeStatusOrder and not to the detail popup.
                int number_click = 1;
                btn_order.getProperties().put("number_click", number_click);
                btn_order.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        clickBlocOrder(order, btn_order);
                    }
                });

                String status = "";
                String timeServed = "";
                // Only used for orders served later that are still at start, to show a recall in
                // red.
                boolean recall_bipper = order.getRecallBipper();

                // Only the first line decides the colour of the block.
                for (LineOrder line : order.getLineOrderCollection()) {
                    status = getStatusLine(line);
                    timeServed = line.getTimeServed();
                    break;
                }

                // if type == "later"
                if (timeServed != null && timeServed.equals("later") && status.equals("start")) {
                    if (recall_bipper) {
                        btn_order.getStyleClass().add("bg_red");
                    } else {
                        btn_order.getStyleClass().add("bg_dfe6e9");
                    }
                } else {
                    switch (status) {
                        case "start":
                            btn_order.getStyleClass().add("bg_white");
                            break;
                        case "pending":
                            btn_order.getStyleClass().add("bg_orange_light");
                            break;
                        case "finished":
                            btn_order.getStyleClass().add("bg_white");
                            break;
                        default:
                            btn_order.getStyleClass().add("bg_white");
                            break;
                    }
                }

                bloc_orders.add(btn_order);

            }
        }
        // Paging runs even with no blocks, so the old pages and navigation buttons are always
        // cleared.
        addPaneOrder();

    }

    /**
     * The outer loop builds one page per pass, starting at the block where the previous page
     * stopped. The inner loop stacks blocks down the current column and moves to the next column
     * when the following block is taller than the space left. A page ends when every block is
     * placed or the last column is full.
     */
    private void addPaneOrder() {
        orders_pane.getChildren().clear();
        paneOrders.clear();
        btns_pane.getChildren().clear();
        int init_size_panes = 0;
        System.out.println("+++++++++++ bloc_orders size : " + bloc_orders.size());
        if (bloc_orders.size() > 0) {
            do {
                int h = 0;

                GridPane griPaneOrder = new GridPane();
                griPaneOrder.setVgap(5);
                griPaneOrder.setHgap(5);

                GridPane[] ordersPanes = new GridPane[number_column];

                list_height_panes = new HashMap<>();
                // Changing height_element here affects only the next buildPanes, not the blocks
                // already built for this layout.
                height_element = 40;
                for (int j = 0; j < number_column; j++) {
                    ordersPanes[j] = new GridPane();
                    // Each column is 82% of the screen height, the same base that getHeightBloc
                    // uses.
                    ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.82);
                    ordersPanes[j].setPrefWidth(getWidthBloc());
                    list_height_panes.put(j, 0.0);
                    griPaneOrder.add(ordersPanes[j], j, 0);
                    ordersPanes[j].setVgap(5);
                    ordersPanes[j].setHgap(5);
                }

                int i = init_size_panes;
                h = 0;

                // Fill the columns in turn; move to the next column when the next block no longer fits.
                do {
                    double height = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
                    int number_node = ordersPanes[h].getChildren().size();
                    // A block is always added before any fit check, so a block taller than a whole
                    // column still goes into it. Worked case with 820-high columns and blocks of
                    // 300, 400 and 200: 300 leaves 520, 400 fits and leaves 120, and 200 does not
                    // fit, so it starts column 1.
                    ordersPanes[h].add(bloc_orders.get(i), 0, number_node);
                    list_height_panes.replace(h, list_height_panes.get(h) + bloc_orders.get(i).getPrefHeight());
                    System.out.println("++++++++ i : " + i);
                    // The last block needs no check, since no block follows it.
                    if (i < bloc_orders.size()-1) {
                        double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
                        System.out.println("+++++++ height_test : " + height_test);
                        System.out.println("+++++++ bloc_orders.get(i+1).getPrefHeight() : " + bloc_orders.get(i+1).getPrefHeight());
                        if(bloc_orders.get(i+1).getPrefHeight() > height_test){
                            ++h;
                            System.out.println("+++++++++++++++ h : " + h);
                        }
                    }

                    i++;
                } while (i < bloc_orders.size() && h < number_column);
                // The next page starts at the first block not yet placed; every pass places at
                // least one block, so the outer loop always ends.
                init_size_panes = i;

                paneOrders.add(griPaneOrder);

            } while (init_size_panes < bloc_orders.size());
        }

        if (paneOrders.size() > 0) {

            // The current page is kept across refreshes, but falls back to the first page when
            // removed blocks have made it disappear.
            if (page >= paneOrders.size()) {
                page = 0;
            }
            orders_pane.add(paneOrders.get(page), 0, 0);
            // Navigation buttons appear only when there is more than one page.
            if (paneOrders.size() > 1) {
                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }

        }
    }

    private double getHeightBloc() {
        // Half a column's height: 82% of the screen height, halved.
        return (Utils.getSize().getHeight() * 0.82) * 0.5;
    }

    private double getWidthBloc() {
        // A quarter of the screen width, matching number_column at 4.
        return Utils.getSize().getWidth() * 0.25;
    }

    /**
     * Returns the status of the first screen line in the collection's iteration order, or an empty
     * string when the line has none; buildPanes and changeStatusOrder compare this value to
     * "start" and "pending".
     */
    private String getStatusLine(LineOrder line) {
        String status_line = "";
        if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
            ScreenLine screensLine[] = new ScreenLine[line.getScreenLineCollection().size()];
            screensLine = line.getScreenLineCollection().toArray(screensLine);
            status_line = screensLine[0].getStatus();
        }

        return status_line;
    }

    /**
     * Reads the count stored on the button, 1 when absent: 0 stores 1, sets open_popUp and opens
     * the detail popup, and any other value changes the order's status. While click_finish_order
     * is set, it skips all of this, then clears the flag.
     */
    private void clickBlocOrder(OrderInfo order, Button button) {
        if (!click_finish_order) {
            int number_click = 1;
            if (button.getProperties().get("number_click") != null) {
                number_click = (int) button.getProperties().get("number_click");
            }
            if (number_click == 0) {
                button.getProperties().put("number_click", 1);
                open_popUp = true;
                detailOrder(order);
            } else {
                changeStatusOrder(order);
            }
        }
       click_finish_order = false;

    }

    private void changeStatusOrder(OrderInfo order) {

        if (!open_popUp) {

            // The clone is made before loadLocal rewrites the statuses on order; the status
            // sending and label printing below both read the clone.
            OrderInfo order_updated = (OrderInfo) order.clone();

            // With no reachable printer, unless validation without printing is allowed, no status
            // changes and every line gets a print warning instead.
            if (appConfig.isValidWithoutPrint() || printer_valid) {

                // Changes and redraws locally first, so the block turns pending at once, before
                // any service call.
                loadLocal(order, "pending");

                new Thread(() -> {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            //ChangeStatus of the Order.
                            for (LineOrder line : order_updated.getLineOrderCollection()) {
                                String status = "pending";
                                String state_line = getStatusLine(line);
                                // Only lines whose screen status reads start are sent as pending;
                                // all others are left alone.
                                if (state_line.equals("start")) {
                                    lineService.changeStatusLine(line, status, Utils.screen.getId(), null, true);
                                }
                            }
                            // print a label for each line.
                            if (printer_valid) {
                                String num_order = order_updated.getNumOrder(appConfig.isAddHourToNumberOrder());
                                for (LineOrder lineOrder : order_updated.getLineOrderCollection()) {
                                    try {
                                        printLabel(lineOrder, 1, order_updated.getBipper(), order_updated.getType(), num_order);
                                    } catch (IOException ex) {
                                        LogToFile.log("severe",ex.getMessage(),ex);
                                    }
                                }
                            }
                        }
                    });

                }).start();

            } else {

                for (LineOrder lineOrder : order_updated.getLineOrderCollection()) {
                    lineService.setPrintWarning(lineOrder);
                }

            }
        }
    }

    /**
     * Opens detail.fxml in a transparent, application-modal, always-on-top window owned by stage,
     * sized 30% by 80% of the screen. Hiding the window clears open_popUp, which lets block clicks
     * and the finish button act again.
     */
    private void detailOrder(OrderInfo order) {

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/detail.fxml"));
            Parent rootNode = (Parent) loader.load();
            DetailOrderController controller = (DetailOrderController) loader.getController();
            Scene scenePop = new Scene(rootNode, (Utils.getSize().getWidth() * 0.3), (Utils.getSize().getHeight() * 0.8));
            scenePop.getStylesheets().add("/styles/Styles.css");

            Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(stage);
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.TRANSPARENT);
            modalStage.setAlwaysOnTop(true);

            // The controller gets the stage, the order and appConfig before the window is shown.
            controller.init(modalStage, order, appConfig);

            modalStage.show();
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    open_popUp = false;
                }
            });

        } catch (Exception ex) {

// A failure while loading or showing the popup is only logged.
LogToFile.log("severe",ex.getMessage(),ex);
        }
    }

    /**
     * Sets the given status on every screen line and on every line of the order, removes the order
     * from orders when finishing, then redraws all blocks. It changes only the in-memory objects;
     * the callers send the statuses to the service.
     */
    private void loadLocal(OrderInfo order, String status) {

        for (LineOrder line : order.getLineOrderCollection()) {
            if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
                for (ScreenLine screenLine : line.getScreenLineCollection()) {
                    screenLine.setStatus(status);
                }
            }
            line.setStatus(status);
        }

        if (status.equals("finished")) {
            // The order is removed before the redraw, so its block is gone from the rebuilt pages.
            orders.remove(order);
        }

        buildPanes();

    }

    /**
     * Returns the given time moved back one hour; for example a 14:30 closing time gives 13:30,
     * and buildPanes uses this as the end point for closed orders.
     */
    private Date getDateClosed(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR, -1);
        Date date_closed = cal.getTime();
        return date_closed;
    }

    /**
     * Left half is the finish button; right half shows the order type in upper case, with a
     * background class chosen by type. A null type shows empty text, an unlisted type gets no
     * background class, and only "Sur Place" and "A Emporter" get an icon.
     */
    private GridPane getPaneFooter(OrderInfo order) {

        GridPane paneOrder = new GridPane();
        paneOrder.setHgap(2);
        paneOrder.setVgap(2);
        paneOrder.setPrefHeight(40);
        paneOrder.setPrefWidth(getWidthBloc());
        paneOrder.setAlignment(Pos.CENTER_RIGHT);

        GridPane pane_right = new GridPane();
        pane_right.setPrefHeight(paneOrder.getPrefHeight());
        pane_right.setPrefWidth(paneOrder.getPrefWidth() * 0.5);

        Label label_icon = new Label();
        Label type_order = new Label(Objects.toString(order.getType(), "").toUpperCase());

        type_order.setAlignment(Pos.CENTER);
        type_order.setPrefHeight(pane_right.getPrefHeight());
        type_order.setPrefWidth(pane_right.getPrefWidth() * 0.8);
        label_icon.setPrefHeight(pane_right.getPrefHeight());
        label_icon.setPrefWidth(pane_right.getPrefWidth() * 0.2);

        type_order.getStyleClass().add("text_white");
        type_order.getStyleClass().add("text_size_16");

        // order type.
        switch (Objects.toString(order.getType(), "")) {
            case "Sur Place":
                pane_right.getStyleClass().add("bg_0abde3");
                label_icon.setGraphic(new ImageView(image_sp));
                break;
            case "A Emporter":
                pane_right.getStyleClass().add("bg_9b59b6");
                label_icon.setGraphic(new ImageView(image_take_away));
                break;
            case "Uber Eats":
                pane_right.getStyleClass().add("bg_pastel_red");
                break;
            case "Delivero":
                pane_right.getStyleClass().add("bg_ffb8b8");
                break;
            case "Just Eat":
                pane_right.getStyleClass().add("bg_violet");
                break;
            case "En Livraison":
                pane_right.getStyleClass().add("bg_6ab04c");
                break;
            case "Drive":
                pane_right.getStyleClass().add("bg_0abde3");
                break;
            case "Smood":
                pane_right.getStyleClass().add("bg_yellow_sun");
                break;
        }

        pane_right.add(type_order, 0, 0);
        pane_right.add(label_icon, 1, 0);

        Button buttonFinishOrder = new Button();

        buttonFinishOrder.setPrefHeight(paneOrder.getPrefHeight());
        buttonFinishOrder.setPrefWidth(paneOrder.getPrefWidth() * 0.5);
        buttonFinishOrder.setText("Fermer commande");
        // The order is stored on the button's properties so that one shared handler can serve
        // every footer.
        buttonFinishOrder.getProperties().put("order", order);
        paneOrder.add(buttonFinishOrder, 0, 0);
        paneOrder.add(pane_right, 1, 0);
        buttonFinishOrder.setOnAction(mEventHandlerfinishOrderAction);

        buttonFinishOrder.setTextAlignment(TextAlignment.CENTER);
        buttonFinishOrder.getStyleClass().add("bg_00b894");
        buttonFinishOrder.getStyleClass().add("text_size_13");

        return paneOrder;

    }

    /**
     * Marks the block click that follows as consumed, removes the order locally and, on the
     * pending tab, refreshes the "Commande en cours" count from the shortened list. It then sends
     * "finished" for every line, whatever each line's current status.
     */
    private void setFinishedOrder(OrderInfo order) {
        click_finish_order = true;
        if (!open_popUp) {
            OrderInfo order_updated = (OrderInfo) order.clone();

            loadLocal(order, "finished");

            // The count is read after loadLocal has removed the order, when orders holds the
            // pending ones.
            if (type_orders.equals("pending")) {
                // Reads the count after loadLocal has removed the order, while orders holds the
                // pending list.
                setTextButton(btn_orders, "Commande en cours", orders.size());
            }

            new Thread(() -> {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        //ChangeStatus of the Order.
                        for (LineOrder line : order_updated.getLineOrderCollection()) {

                            String status = "finished";
                            lineService.changeStatusLine(line, status, Utils.screen.getId(), null, true);
                        }
                    }
                });

            }).start();
        }
    }

    /**
     * Shared by every finish button; it reads the order stored under "order" and does nothing for
     * a button without one.
     */
    private EventHandler mEventHandlerfinishOrderAction = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            Button mButtonSource = (Button) event.getSource();

            if (mButtonSource != null) {
                if (mButtonSource.getProperties().get("order") != null) {
                    setFinishedOrder((OrderInfo) mButtonSource.getProperties().get("order"));
                }

            }

        }
    };

    /**
     * Estimates the wrapped line count by measuring the text unwrapped in the default font,
     * dividing by the block width and rounding up: a 700-wide text in a 480 block gives 2 lines,
     * which is 80 high when height_element is 40.
     */
    private GridPane getPaneComment(String comment) {
        double width_pane = getWidthBloc();

        GridPane paneComment = new GridPane();
        Text mTextComment = new Text("Commentaire : " + comment);
        double width_text = mTextComment.getBoundsInLocal().getWidth();
        // The "Commentaire : " prefix always has some width, so number_lines is at least 1.
        int number_lines = (int) Math.ceil(width_text / width_pane);

        Label label_comment = new Label("Commentaire :" + comment);
        label_comment.setWrapText(true);
        label_comment.setPrefHeight(height_element * number_lines);
        label_comment.setPrefWidth(width_pane);
        label_comment.getStyleClass().add("text_size_12");
        paneComment.add(label_comment, 0, 0);

        paneComment.setPrefWidth(width_pane);
        paneComment.setPrefHeight(height_element * number_lines);
        return paneComment;
    }

}
