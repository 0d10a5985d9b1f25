/*
 * Runs a kitchen output screen that shows orders as one of three lists: finished (the active
 * list), closed-for-later, or closed on a chosen day (history). init picks text style classes and
 * line lengths from the screen width and the configured column count, sets button images, and
 * starts a clock timer that also refreshes elapsed-time labels while the finished list is shown.
 * loadOrders queries OrderService for the list named by type_orders. buildPane then has a
 * ScreenSortieFactory build one or more panes per order, and addPaneOrder lays those panes out
 * into columns and pages. The factory reports back through propertyChange, where a local-reload
 * event removes a single order's panes and lays out the pages again without a new query.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Registers itself as a listener on the ScreenSortieFactory it creates. The paging state (page,
 * paneOrders) and the pane maps (map_panes, duplicates_orders, nodesTime) are rebuilt on every
 * buildPane call.
 */
public class SortieController extends AbstractController implements PropertyChangeListener {
    @FXML
    GridPane orders_pane;
    @FXML
    Label label_time;
    @FXML
    Button btn_orders;
    @FXML
    Button btn_hitorique;
    @FXML
    Button btn_exit;
    @FXML
    Button btn_setting;
    @FXML
    GridPane btns_pane;
    @FXML
    Button btn_previous;
    @FXML
    Button btn_next;
    @FXML
    Button btn_later;
    private OrderService orderService;
    private List<OrderInfo> orders;
    private double height_element;
    private double height_bloc_order;
    private HashMap<Integer, Double> list_height_panes;
    private Timer m_timer;

    private Timer m_timer_orders;
    /**
     * Insertion-ordered, so iterating it gives display order. The key is the order id for an
     * order's first block and "id n" for its nth continuation block.
     */
    private LinkedHashMap<String, GridPane> map_panes;
    /**
     * Flat copy of the map_panes values, refilled by addPaneOrder so panes can be reached by index
     * while columns are filled.
     */
    private List<GridPane> panes;
    /**
     * One grid per page, each holding number_column column grids.
     */
    private List<GridPane> paneOrders;
    /**
     * Index into paneOrders, kept across reloads so a refresh stays on the same page when it still
     * exists.
     */
    private int page = 0;
    /**
     * Holds FINISHED, CLOSED or "closed_later". It chooses the OrderService query in loadOrders,
     * whether the clock timer refreshes elapsed times, and the width of btn_orders in
     * selectButton.
     */
    private String type_orders;
    private Date lastUpdated = null;
    @FXML
    Label name_screen;
    private Date time_refresh_time_order;
    private Date dateCurrent;
    @FXML
    Label label_date;
    @FXML
    GridPane pane_date;
    @FXML
    Button button_date_previous;
    @FXML
    Button button_date_next;
    @FXML
    Label info_version;
    @FXML
    Label name_app;

    private int max_length_product;
    private final String READY = "ready";

    private double height_close_ready = 50;
    private int number_column;
    private int height_image;
    private List<SupplementInfo> listSupplementsSuivi;
    private boolean add_later;
    private int max_length_supplement;
    private Image image_supplement_suivi;
    private Image image_delivery;
    private Image image_customer;
    private List<LineOrder> listLines;
    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");
    private int length_supplement;
    private int length_product;
    /**
     * Computed once when the controller is created, as 90% of the screen height, the same as each
     * column's preferred height in addPaneOrder.
     */
    private final double height_max = Utils.getSize().getHeight() * 0.9;
    private GridPane paneOrder;
    private int index_order;
    private int number_bloc_order;
    /**
     * Maps an order id to the number of its highest continuation block, so loadLocal can remove
     * every key the order occupies.
     */
    private HashMap<Integer, Integer> duplicates_orders;
    private boolean add_number_product;
    private int index_line;
    private double width_screen;
    private String size_date;
    private String size_action_order;
    private String size_text;
    private String size_num_order;
    private String size_type_order;
    private String size_num_order_online;
    private String size_bipper;
    private List<Label> text_timers;
    private boolean break_reload_time;
    private final double HEIGHT_HEADER_ORDER = 50;
    private boolean add_timer;
    private String YELLOW_SUN = "#f1c40f";
    private String RED = "red";
    private int size_text_number;
    private String size_footer;
    private List<Product> listProducts;
    private Image image_star;
    private final String CLOSED = "closed";
    private boolean first_load = true;
    private final String FINISHED = "finished";
    /**
     * Maps an order id to the label showing its elapsed time. It is filled by the factory and
     * refreshed by reloadTimes.
     */
    private LinkedHashMap<Integer, Label> nodesTime;
    private ScreenSortieFactory screendSortie;
    private String LOAD_ORDERS_LOCAL_EVT = "load_orders_local";

    @Override
    public void init() {
        try {
            // A width below 1000 px chooses smaller fonts and a shorter supplement line.
            width_screen = Utils.getSize().width;

            if (width_screen < 1000) {
                max_length_supplement = 22;
                size_date = "text_size_10";
                size_footer = "text_size_14";
            } else {
                max_length_supplement = 30;
                size_date = "text_size_14";
                size_footer = "text_size_16";
            }

            // width_node is the screen width divided by the column count, e.g. 1920 / 3 = 640 per
            // column.
            number_column = appConfig.getNumberColumn();

            width_node = Utils.getSize().getWidth() / number_column;

            // Two columns or fewer leave room for longer product names and bigger text. For
            // example, 3 columns on a 1280 px screen give length_product 21 and text_size_13 for
            // actions.
            if (number_column <= 2) {
                size_text = "text_size_13";
                size_text_number = 13;
                if (width_screen < 1000) {
                    length_product = 30;
                    size_action_order = "text_size_12";
                    size_num_order = "text_size_14";
                    size_type_order = "text_size_13";
                    size_num_order_online = "text_size_12";
                    size_bipper = "text_size_12";
                } else {
                    length_product = 35;
                    size_action_order = "text_size_14";
                    size_num_order = "text_size_16";
                    size_type_order = "text_size_13";
                    size_num_order_online = "text_size_14";
                    size_bipper = "text_size_13";
                }
            } else {
                size_text = "text_size_12";
                size_text_number = 12;
                if (width_screen < 1000) {
                    length_product = 18;
                    size_action_order = "text_size_9";
                    size_num_order = "text_size_12";
                    size_type_order = "text_size_10";
                    size_num_order_online = "text_size_8";
                    size_bipper = "text_size_10";
                } else {
                    length_product = 21;
                    size_action_order = "text_size_13";
                    size_num_order = "text_size_14";
                    size_type_order = "text_size_13";
                    size_num_order_online = "text_size_11";
                    size_bipper = "text_size_12";
                }
            }
            // Resets the running column height that addElementOfPaneOrder uses to decide when an
            // order block must be split.
            height_bloc_orders = 0;
            info_version.setText(" 1.19  ASSISTANCE TELEPHONIQUE : 01 23 45 67 89");
            info_version.getStyleClass().add(size_footer);
            name_app.getStyleClass().add(size_footer);
            label_date.getStyleClass().add(size_date);
            // These collections must exist before the first load, because buildPane and
            // addPaneOrder clear them.
            text_timers = new ArrayList<>();
            panes = new ArrayList<>();
            map_panes = new LinkedHashMap<>();
            duplicates_orders = new HashMap<>();
            paneOrders = new ArrayList<>();

            // An exception from any image load is caught at the end of init, which skips the rest
            // of init, including the timer and the first load.
            Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
            btn_exit.setGraphic(new ImageView(image_exit));

            Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
            btn_setting.setGraphic(new ImageView(image_setting));

            Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
            Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));
            image_supplement_suivi = new Image(getClass().getResourceAsStream("/images/take_away_suppements.png"));
            image_delivery = new Image(getClass().getResourceAsStream("/images/icon_delivery.png"));
            image_customer = new Image(getClass().getResourceAsStream("/images/icon_customer.png"));
            btn_previous.setGraphic(new ImageView(imagePrevious));
            btn_next.setGraphic(new ImageView(imageNext));
            button_date_previous.setGraphic(new ImageView(imagePrevious));
            button_date_next.setGraphic(new ImageView(imageNext));
            image_star = new Image(getClass().getResourceAsStream("/images/image_star.png"));

            list_height_panes = new HashMap<>();

            height_element = 35;

            height_image = 100;

            // Must be set before selectButton below, which reads type_orders to size btn_orders.
            type_orders = FINISHED;
            dateCurrent = new Date();
            listSupplementsSuivi = new ArrayList<>();
            listLines = new ArrayList<>();
            setDateCurrent();

            selectButton(btn_orders);
            deselectButton(btn_hitorique);
            deselectButton(btn_later);

            // Day navigation is shown only for the history list.
            pane_date.setVisible(false);
            show_hidden_lines = true;

            // The timer runs on its own thread, so each tick is posted with Platform.runLater
            // because JavaFX nodes may only be changed on the FX thread. The first tick runs at
            // once and later ticks repeat every Utils.TIME_RELOAD * 60 ms.
            m_timer = new Timer();
            SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
            // periodically refresh the clock and the timers of finished orders
            m_timer.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Date now = new Date();
                                    System.out.println("+++++++++ now : " + now);
                                    label_time.setText(dateFormattertime.format(now));

                                    // Elapsed-time labels are refreshed only while the finished
                                    // list is displayed.
                                    if (type_orders != null && type_orders.equals(FINISHED)) {
                                        reloadTimes(orders, nodesTime, false);
                                    }
                                }
                            });
                        }
                    }, 0, Utils.TIME_RELOAD * 60);

            m_timer_orders = new Timer();

            // OrderService is shared through getInstance, while each controller gets its own
            // LineService.
            orderService = OrderService.getInstance();
            lineService = new LineService();
            refOptions = new HashMap<>();
            refProducts = new HashMap<>();
            listProducts = new ArrayList<>();

            // Any click in the orders area closes the product detail popup, unless a product click
            // set click_valid_product just before. The flag is cleared on every click, so it
            // spares the popup only once.
            orders_pane.setOnMouseClicked(t -> {
                if (!click_valid_product) {
                    closePopUpDetailProduct();
                }
                click_valid_product = false;
            });

            // The order types are loaded before the first query, because every OrderService call
            // passes types_order.
            loadTypesOrder();
            loadOrders();

        } catch (Exception ex) {
            // Failures are only logged, and init is not retried.
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * load orders from orderService due to the type_orders !
     */
    @Override
    public void loadOrders() {
        System.out.println("+++++++++++++ load orders++++++++++++++");
        // The worker thread only posts work back to the FX thread, so the query and the pane
        // building both run on the FX thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A switch on a String throws NullPointerException on null, so type_orders
                        // must be set before this runs.
                        switch (type_orders) {
                            case (FINISHED):
                                orders = orderService.getFinishedOrders(appConfig.isIngredientIncluded(), types_order);
                                // Only the finished list is reordered by status.
                                sortOrders();
                                break;
                            case ("closed_later"):

                                orders = orderService.getClosedLaterOrders(appConfig.isIngredientIncluded(), types_order);
                                break;
                            case (CLOSED):
                                orders = orderService.getClosedOrdersByDate(dateCurrent, appConfig.isIngredientIncluded(), types_order);
                                break;
                            // Any other value of type_orders falls back to the finished query.
                            default:
                                orders = orderService.getFinishedOrders(appConfig.isIngredientIncluded(), types_order);
                                break;
                        }

                        buildPane();

                    }
                });
            }
        }).start();
    }

    /**
     * build the pane of orders according to the Screen type
     */
    private void buildPane() {
        // Clears the previous build. nodesTime is null until the factory has supplied it once.
        panes.clear();
        map_panes.clear();
        duplicates_orders.clear();

        if (nodesTime != null) {
            nodesTime.clear();
        }

        KitchenConstants.SCREEN_TYPE screenMode = appConfig.getScreenType();

        // The factory is created on the first build only, so screenMode matters only then. Later
        // builds just pass it the new orders and list type.
        if (screendSortie == null) {

            screendSortie = createScreenSortie(screenMode,
                    appConfig,
                    orders,
                    stage,
                    type_orders);

            // Registering only at creation keeps the controller from receiving each event more
            // than once.
            screendSortie.addPropertyChangeListener(this);
        } else {
            setInfoScreenSortie(orders, type_orders);

        }

        if (screendSortie != null) {
            screendSortie.buildPane();
            // After the build, the controller's pane map, duplicates map, popup and time labels
            // are whatever the factory returns.
            map_panes = screendSortie.getMap_panes();
            duplicates_orders = screendSortie.getDuplicates_orders();
            mOrderPopUp = screendSortie.getmOrderPopUp();
            nodesTime = screendSortie.getNodesTime();
        }

        addPaneOrder();
    }

    @Override
    public void exit() {
        System.exit(0);
    }

    /**
     * this function add all pane of orders and separate them by pages if
     * orders are too much !
     */
    @SuppressWarnings("empty-statement")
    private void addPaneOrder() {
        // Clears the display and the page list. The previous/next buttons are added back below
        // only when there is more than one page.
        orders_pane.getChildren().clear();
        paneOrders.clear();
        btns_pane.getChildren().clear();
        int init_size_panes = 0;

        panes.clear();
        panes.addAll(map_panes.values());

        // Each pass of the do-while builds one page, starting from init_size_panes, the first pane
        // not yet placed.
        if (panes.size() > 0) {
            do {

                int h = 0;

                GridPane griPaneOrder = new GridPane();
                griPaneOrder.setVgap(5);
                griPaneOrder.setHgap(5);

                GridPane[] ordersPanes = new GridPane[number_column];

                // Used height per column, reset for each page.
                list_height_panes = new HashMap<>();

                for (int j = 0; j < number_column; j++) {

                    ordersPanes[j] = new GridPane();

                    ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.9);

                    ordersPanes[j].setPrefWidth(width_node);

                    list_height_panes.put(j, 0d);

                    griPaneOrder.add(ordersPanes[j], j, 0);

                    ordersPanes[j].setVgap(5);

                    ordersPanes[j].setHgap(5);
                }

                int i = init_size_panes;
                h = 0;
                // Fills column h from the top and moves to the next column when the next pane is
                // taller than the space left. The page ends when h reaches number_column. A pane
                // is always placed in the current column, even when it overflows, so each page
                // takes at least one pane and the loop ends. Example: with 900 px columns and
                // panes of 400, 400 and 300, the first two use 800 px, 100 < 300 moves h to 1, and
                // the third pane starts column 1.
                for (; i < panes.size() && h < number_column; i++) {

                    double height = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);

                    int number_node = ordersPanes[h].getChildren().size();

                    ordersPanes[h].add(panes.get(i), 0, number_node);

                    // Records on the pane which column it was placed in.
                    panes.get(i).getProperties().put("column", h);

                    list_height_panes.replace(h, (list_height_panes.get(h) + panes.get(i).getPrefHeight()));

                    if (i < (panes.size() - 1)) {
                        double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);

                        if (panes.get(i + 1).getPrefHeight() > height_test) {
                            h++;
                        }
                    }
                }

                // The next page resumes at the first pane this page could not take.
                init_size_panes = i;
                paneOrders.add(griPaneOrder);
            } while (init_size_panes < panes.size());
        }

        if (paneOrders.size() > 0) {

            // If a reload produced fewer pages than the saved index, the view returns to the first
            // page.
            if (page >= paneOrders.size()) {
                page = 0;
            }
            orders_pane.add(paneOrders.get(page), 0, 0);

            if (paneOrders.size() > 1) {
                btns_pane.add(btn_previous, 0, 0);
                btns_pane.add(btn_next, 1, 0);
            }
        }

    }

    /**
     * go to next pane
     */
    public void next() {

        // Switching pages only swaps the displayed grid. Nothing is rebuilt.
        if (page < paneOrders.size() - 1) {
            page++;

            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);

        }
    }

    /**
     * go to previous pane
     */
    public void previous() {

        if (page > 0) {
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add(paneOrders.get(page), 0, 0);

        }
    }

    /**
     * sort orders first the finished;
     */
    private void sortOrders() {
        // Stable three-way split: finished orders first, then send_bipper, then all others, each
        // group keeping its order from the query. The list is refilled in place, so it must accept
        // clear and addAll.
        List<OrderInfo> orders_finished = new ArrayList<>();
        List<OrderInfo> orders_send_bipper = new ArrayList<>();
        List<OrderInfo> orders_not_finished = new ArrayList<>();

        for (OrderInfo order : orders) {
            if (order.getStatus().equals("finished")) {
                orders_finished.add(order);
            } else if (order.getStatus().equals("send_bipper")) {
                orders_send_bipper.add(order);
            } else {
                orders_not_finished.add(order);
            }
        }
        orders.clear();
        orders.addAll(orders_finished);
        orders.addAll(orders_send_bipper);
        orders.addAll(orders_not_finished);
    }

    /**
     * load orders finished orders after click on the finished button
     */
    public void loadOrdersFinished() {
        // type_orders is set first, because both loadOrders and selectButton read it. The buttons
        // are restyled at once, before the posted reload runs.
        type_orders = FINISHED;

        orders_pane.getChildren().clear();
        pane_date.setVisible(false);
        loadOrders();

        selectButton(btn_orders);
        deselectButton(btn_hitorique);
        deselectButton(btn_later);

    }

    /**
     * load the closed orders of the current date and select the history button
     */
    public void loadClosedOrder() {
        // Shows the day navigation, because the closed query uses dateCurrent.
        type_orders = CLOSED;

        orders_pane.getChildren().clear();
        pane_date.setVisible(true);

        loadOrders();

        selectButton(btn_hitorique);
        deselectButton(btn_orders);
        deselectButton(btn_later);
    }

    /**
     * btn_orders is wider (32% of the screen) while the finished list is active, and 24%
     * otherwise. The style class checks below keep each class from being added twice when a button
     * is already selected.
     */
    private void selectButton(Button button) {
        if ((type_orders != null) && (type_orders.equalsIgnoreCase(FINISHED))) {
            btn_orders.setPrefWidth(width_screen * 0.32);
        } else {
            btn_orders.setPrefWidth(width_screen * 0.24);
        }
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
     * Reverses selectButton: small text and no border, with each class added or removed only when
     * needed.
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
     *
     * @param time_order
     * @param date_now
     * @return time in minutes of an order
     */
    public int getTimeElapsed(long time_order, Date date_now) {
        // TimeUnit truncates, so 150000 ms gives 2 minutes. An order time in the future gives a
        // negative value.
        long diff = date_now.getTime() - time_order;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

        return (int) minutes;

    }

    /**
     *
     * load the list of orders not sent yet finished but for later.
     *
     */
    public void loadLaterOrder() {
        type_orders = "closed_later";
        pane_date.setVisible(false);

        orders_pane.getChildren().clear();

        loadOrders();
        selectButton(btn_later);
        deselectButton(btn_orders);
        deselectButton(btn_hitorique);

    }

    /**
     *
     * @param supplements
     * @return concatination of the list of string
     */
    private String getStringList(List<String> supplements) {
        // Joins with "+", so ["cheese", "bacon"] becomes "cheese+bacon", and an empty list gives
        // an empty string.
        String[] tabSupplement = new String[supplements.size()];
        tabSupplement = supplements.toArray(tabSupplement);

        String supplement_text = String.join("+", tabSupplement);
        return supplement_text;
    }

    /**
     *
     * @param supplements
     * @return the whole length taking into account the string the list
     */
    private int lengthList(List<String> supplements) {
        // Sums the string lengths without counting separators. ["ab", "cde"] gives 5, while the
        // joined text is 6 characters long.
        int length = 0;
        for (String supplement : supplements) {
            length += supplement.length();
        }

        return length;
    }

    /**
     *
     * increase the date by one day
     */
    public void increase() {
        // Calendar handles month and year rollover, so adding a day to 31-12 gives 01-01 of the
        // next year. The label updates at once and the reload is queued on the FX thread.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, 1);
        dateCurrent = cal.getTime();

        setDateCurrent();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }
        });

    }

    /**
     * decrease the date by one day
     */
    public void decrease() {
        // Same as increase but one day back. Only the CLOSED query in loadOrders reads
        // dateCurrent.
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

    /**
     * set the dateCurrent to label_date
     */
    private void setDateCurrent() {
        // Shown as day-month-year separated by dashes.
        label_date.setText(formatterDayMonthYear.format(dateCurrent));
    }

    /**
     * remove the order and its panes locally, then rebuild the pages
     *
     * @param order
     */
    private void loadLocal(OrderInfo order) {
        // Removes one order without querying OrderService: from the order list, from the time
        // labels, and from every pane key it occupies, then lays out the pages again. For example,
        // id 42 with a duplicates value of 2 removes "42", "42 1" and "42 2". An order with no
        // entry in duplicates_orders has only the plain id key.
        try {
            orders.remove(order);

            nodesTime.remove(order.getId());

            if ((duplicates_orders.get(order.getId()) != null)) {
                int number_duplicate = duplicates_orders.get(order.getId());

                for (int number_order = 0; number_order <= number_duplicate; number_order++) {
                    String key_order = (number_order == 0) ? String.valueOf(order.getId()) : (order.getId() + " " + number_order);

                    map_panes.remove(key_order);
                }
            } else {
                map_panes.remove(String.valueOf(order.getId()));
            }
            duplicates_orders.remove(order.getId());

            addPaneOrder();

        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * add an element on pane order, increasing the height of the orders
     *
     * @param element
     * @param order_id
     * @param height_elementOrder
     */
    private void addElementOfPaneOrder(Node element, int order_id, double height_elementOrder) {
        // Shorthand that also counts the element toward the running column height.
        addElementOfPaneOrder(true, element, order_id, height_elementOrder);
    }

    /**
     * add elements on pane order
     *
     * @param increase_height_orders
     * @param element
     * @param order_id
     * @param height_elementOrder
     */
    private void addElementOfPaneOrder(boolean increase_height_orders,
            Node element,
            int order_id,
            double height_elementOrder) {

        // The header takes twice HEIGHT_HEADER_ORDER (100) when a timer row is shown, and 50
        // otherwise.
        double height_header = (add_timer) ? (2 * HEIGHT_HEADER_ORDER) : HEIGHT_HEADER_ORDER;

        // The element would push the column to height_max, so the order may be split.
        if (height_bloc_orders + height_elementOrder >= height_max) {

            // A block that holds no more than its header is not left on its own. The element stays
            // in it, and the running column height restarts from this block's height.
            if (height_bloc_order <= height_header) {
                height_bloc_orders = height_bloc_order + height_elementOrder;

                height_bloc_order += height_elementOrder;

                paneOrder.add(element, 0, index_order++);
            } else {

                // Closes the current block under key "id" or "id n" and starts a new white block
                // with the element. Example: with height_max 900, running height 880 and a 35 px
                // element, 915 ≥ 900, so a 200 px block is stored and the new block starts at 35.
                paneOrder.setPrefHeight(height_bloc_order);
                paneOrder.setPrefWidth(width_node);

                String key_order = (number_bloc_order == 0) ? String.valueOf(order_id) : (order_id + " " + number_bloc_order);

                map_panes.put(key_order, paneOrder);

                height_bloc_orders = height_elementOrder;
                height_bloc_order = height_elementOrder;

                paneOrder = new GridPane();
                paneOrder.getStyleClass().add("bg_white");

                paneOrder.add(element, 0, this.index_order++);

                number_bloc_order++;

            }
        } else {
            // When increase_height_orders is false, the element grows the block without counting
            // toward the column total.
            height_bloc_order += height_elementOrder;
            if (increase_height_orders) {
                height_bloc_orders += height_elementOrder;

            }
            paneOrder.add(element, 0, this.index_order++);

        }
    }

    /**
     *
     * @param time_order
     * @param date_now
     * @return time in seconds
     */
    public int getTimeElapsedToSecond(long time_order, Date date_now) {
        // Returns seconds, not minutes: 150000 ms gives 150.
        long diff = date_now.getTime() - time_order;
        long minutes = TimeUnit.MILLISECONDS.toSeconds(diff);

        return (int) minutes;

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name_property = evt.getPropertyName();
        System.out.println("++++++++ name_property :" + name_property);
        // Only the local-reload event is handled here. Its new value must be an OrderInfo. Every
        // other event goes to the superclass.
        if ((name_property != null) && (name_property.equals(LOAD_ORDERS_LOCAL_EVT))) {
            OrderInfo order = (OrderInfo) evt.getNewValue();

            loadLocal(order);
        } else {
            super.propertyChange(evt);
        }

    }

    private ScreenSortieFactory createScreenSortie(KitchenConstants.SCREEN_TYPE screenMode,
            AppConfig appConfig,
            List<OrderInfo> orders,
            Stage stage,
            String type_orders) {

        // OUTPUT and any unlisted screen type use ScreenSortie with the configured option-assembly
        // flag. The two special layouts always pass true.
        switch (screenMode) {

            case OUTPUT:
                return new ScreenSortie(appConfig,
                        orders,
                        stage,
                        type_orders,
                        appConfig.isAssembleOtpions());
            case GROUPED_SPECIAL_OUTPUT:
                return new ScreenSortieSpecial(appConfig,
                        orders,
                        stage,
                        type_orders,
                        true);

            case SPECIAL_OUTPUT_GROUPED_BY_NAME:
                return new ScreenSortieBine(appConfig,
                        orders,
                        stage,
                        type_orders,
                        true);
            default:
                return new ScreenSortie(appConfig,
                        orders,
                        stage,
                        type_orders,
                        appConfig.isAssembleOtpions());

        }
    }

    protected void closePopUpDetailProduct() {
        // Does nothing when no popup has been supplied by the factory.
        if (mOrderPopUp != null) {
            mOrderPopUp.hide();
        }

    }

    private void setInfoScreenSortie(List<OrderInfo> orders, String type_orders) {
        // Must run before screendSortie.buildPane, so the reused factory builds from the newly
        // loaded list and type.
        screendSortie.setOrders(orders);
        screendSortie.setType_orders(type_orders);
    }
}
