/*
 * Loads kitchen orders from the DAOs and rebuilds their lines, items, supplements and per-screen
 * rows. It turns them into either flat display rows (LineView) or merged product tallies
 * (Product). It also changes order and line status, deletes order data, and posts order events to
 * outside HTTP endpoints. One shared instance, built lazily by getInstance, owns one DAO of each
 * kind, and every method reads and writes through those DAOs. Each method that changes a stored
 * status ends with setOrderUpdateDate, which stamps the order and sends a notification. The delete
 * methods remove per-screen and per-item rows before lines and orders.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.components.PaneSupplementLine;
import fr.brivevio.kitchen.dao.ItemDao;
import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.dao.OrderDao;
import fr.brivevio.kitchen.dao.ScreenLineDao;
import fr.brivevio.kitchen.dao.ScreenSupplementDao;
import fr.brivevio.kitchen.dao.SupplementDao;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.ScreenLine;
import fr.brivevio.kitchen.entities.ScreenSupplement;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.text.Text;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderService {

    /**
     * Content type of the JSON bodies that sendCallClient and sendCloseOrder post through OkHttp.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * The DAOs are created once in the constructor and shared by every method of the single
     * instance.
     */
    private OrderDao orderDao;
    private LineOrderDao lineOrderDao;
    private SupplementDao supplementDao;
    private ItemDao itemDao;
    private ScreenLineDao screenLineDao;
    private ScreenSupplementDao screenSupplementDao;
    /**
     * Width given to every PaneSupplementLine. It is 56% of the width from Utils.getSize(), read
     * once when the instance is built; for example, a width of 1920 gives 1075.2.
     */
    private double WIDTH_SUPPLEMENT = Utils.getSize().getWidth() * 0.56;
    /**
     * Holds the one instance that getInstance returns.
     */
    private static OrderService m_instance;
    /**
     * Used only by setOrderUpdateDate to send a notification after an order's update date is
     * stamped.
     */
    private NotificationClientService mNotificationClientService;


    /**
     * The first call builds the instance and its DAOs; every later call returns that same object.
     */
    public static OrderService getInstance() {
        if (m_instance == null) {
            m_instance = new OrderService();
        }
        return m_instance;
    }

    private OrderService() {
        orderDao = new OrderDao();
        lineOrderDao = new LineOrderDao();
        supplementDao = new SupplementDao();
        itemDao = new ItemDao();
        screenLineDao = new ScreenLineDao();
        screenSupplementDao = new ScreenSupplementDao();
        // Fetches the notification service through its own getInstance with a null argument, at
        // the time this service is first built.
        mNotificationClientService = NotificationClientService.getInstance(null);
    }

    /**
     * Only lines that already carry supplements are refilled: their collection is emptied, then
     * setSupplements reloads it with quantities scaled by the line quantity. Lines without
     * supplements keep what the DAO loaded. A null list from the DAO is returned as null.
     */
    public List<OrderInfo> getOldOrders(boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getOldOrders();
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplements(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Unlike getOldOrders, each order's lines are reloaded through getLinesByOrder before the
     * supplements are rebuilt.
     */
    public List<OrderInfo> getOldOrdersByDate(Date myDate, boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getOldOrdersByDate(myDate);
        if (orders != null) {
            for (OrderInfo order : orders) {
                // The collection is emptied first, so an order whose line query returns null ends
                // up with no lines rather than the lines it was loaded with.
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Same walk as getOldOrders, but the supplements come from getSupplementsSuivi (through
     * setSupplementsSui), and typesOrder is handed to the DAO query.
     */
    public List<OrderInfo> getFinishedOrders(boolean ingredient_included, List<String> typesOrder) {
        List<OrderInfo> orders = orderDao.getFinishedOrders(typesOrder);
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplementsSui(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Same reload as getOldOrdersByDate, applied to the orders returned by getLaterOrders.
     */
    public List<OrderInfo> getLaterOrders(boolean ingredient_included) {
        List<OrderInfo> orders = orderDao.getLaterOrders();
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());
                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Reloads each pending order's lines by order id, then rebuilds the supplements of lines that
     * had any, scaled by line quantity.
     */
    public List<OrderInfo> getPendingOrders(boolean ingredient_included) {

        List<OrderInfo> orders = orderDao.getPendingOrders();

        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();

                List<LineOrder> lines = lineOrderDao.getLinesByOrder(order.getId());

                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplements(line, ingredient_included);
                        }

                    }
                }
            }
        }
        return orders;
    }

    public List<OrderInfo> getClosedOrders() {
        // Returned as the DAO gives them; no lines or supplements are reloaded here.
        List<OrderInfo> orders = orderDao.getClosedOrders();
        return orders;
    }

    /**
     * Lines come as loaded with the orders. Only their supplements are rebuilt, through
     * setSupplementsSui, for lines that already had some.
     */
    public List<OrderInfo> getClosedOrdersByDate(Date myDate, boolean ingredient_included, List<String> types_order) {
        List<OrderInfo> orders = orderDao.getClosedOrdersByDate(myDate, types_order);
        if (orders != null) {
            for (OrderInfo order : orders) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                        line.getSupplementCollection().clear();
                        setSupplementsSui(line, ingredient_included);
                    }
                }
            }
        }
        return orders;
    }

    public List<OrderInfo> getClosedLaterOrders(boolean ingredient_included, List<String> types_order) {
        List<OrderInfo> orders = orderDao.getClosedLaterOrders(types_order);
        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();
                // Lines are reloaded with the one-argument getLinesLater, which takes only the
                // order id and no screen name.
                List<LineOrder> lines = lineOrderDao.getLinesLater(order.getId());

                if (lines != null) {
                    order.setLineOrderCollection(lines);
                    for (LineOrder line : order.getLineOrderCollection()) {
                        if (line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
                            line.getSupplementCollection().clear();
                            setSupplementsSui(line, ingredient_included);
                        }
                    }
                }
            }
        }
        return orders;
    }

    /**
     * Builds the history of one screen for a date. For each order, it takes the lines finished on
     * that screen, then reloads each line's screen rows, items and supplements for that screen.
     * Unlike setSupplements, supplement quantities are not multiplied by the line quantity here.
     */
    public List<OrderInfo> getOrdersHistory(
            String screen_name,
            Date myDate,
            boolean ingredient_included,
            boolean load_supplement_items) {

        List<OrderInfo> orders = orderDao.getOrdersHistoryByDate(screen_name, myDate);
        if (orders != null) {
            //Récupération des commandes
            for (OrderInfo order : orders) {
                // Lines are set back on the order only when the DAO returns a list; otherwise the
                // order stays with an empty collection.
                order.getLineOrderCollection().clear();
                List<LineOrder> lines = lineOrderDao.getLinesFinished(order.getId(), screen_name);
                if (lines != null) {
                    for (LineOrder line : lines) {
                        // Every child collection is emptied before it is replaced. When a DAO call
                        // below returns null, the line is left with an empty collection rather
                        // than the one it was loaded with.
                        if (line.getScreenLineCollection() != null) {
                            line.getScreenLineCollection().clear();
                        }
                        if (line.getSupplementCollection() != null) {
                            line.getSupplementCollection().clear();
                        }
                        if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                            line.getItemCollection().clear();
                        }

                        List<ScreenLine> screensLine = screenLineDao.getScreensLine(line.getId(), screen_name);
                        if (screensLine != null) {
                            line.setScreenLineCollection(screensLine);
                        }

                        List<Item> items = itemDao.getItems(line.getId(), screen_name);
                        if (items != null) {
                            // With load_supplement_items false, each item's own supplements are
                            // dropped. This needs getSupplementCollection to be non-null on every
                            // item.
                            if (!load_supplement_items) {
                                for (Item item : items) {
                                    item.getSupplementCollection().clear();
                                }
                            }
                            line.setItemCollection(items);
                        }

                        List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);

                        if (supplements != null) {
                            for (Supplement supplement : supplements) {
                                // Each supplement's screen rows are narrowed to those of
                                // screen_name.
                                if (supplement.getScreenSupplementCollection() != null) {
                                    supplement.getScreenSupplementCollection().clear();
                                }

                                List<ScreenSupplement> screensSupplement = screenSupplementDao.getScreensSupplement(supplement.getId(), screen_name);
                                if (screensSupplement != null) {
                                    supplement.setScreenSupplementCollection(screensSupplement);
                                }
                            }
                            line.setSupplementCollection(supplements);
                        }
                    }
                    order.setLineOrderCollection(lines);
                }
            }
        }
        return orders;
    }

    /**
     * With type_orders "orders_later", orders come from getOrdersLaters_Pending; any other value,
     * null included, uses getOrdersByLine. If the chosen query returns null, null is returned.
     */
    public List<OrderInfo> getOrdersPending(
            String screen_name,
            String type_orders,
            boolean ingredient_included,
            boolean load_supplement_items,
            boolean test_state) {

        List<OrderInfo> orders = new ArrayList<>();
        if (type_orders != null && type_orders.equals("orders_later")) {
            //Récupération des commandes
            orders = orderDao.getOrdersLaters_Pending(screen_name);
        } else {
            //Récupération des commandes
            orders = orderDao.getOrdersByLine(screen_name);
        }

        if (orders != null) {
            for (OrderInfo order : orders) {
                order.getLineOrderCollection().clear();

                // getLines decides between later and non-later lines from type_orders and the
                // order's recall-bipper flag, then fills each line for this screen.
                List<LineOrder> lines = getLines(order.getId(), screen_name, type_orders, order.getRecallBipper(), load_supplement_items, ingredient_included,test_state);

                if (lines != null) {
                    order.setLineOrderCollection(lines);
                }

            }

        }
        return orders;
    }

    /**
     * type_orders must not be null, since a switch on a null String throws NullPointerException.
     * "pending" and "orders_later" go to getOrdersPending, and "orders_finished" goes to
     * getOrdersHistory. Any other value is treated as "pending". myDate is used only by the
     * history branch.
     */
    public List<OrderInfo> getOrders(
            String screen_name,
            String type_orders,
            Date myDate,
            boolean ingredient_included,
            boolean load_supplement_items,
            boolean test_state) {

        List<OrderInfo> orders;

        switch (type_orders) {
            case "pending":
                orders = getOrdersPending(screen_name, type_orders, ingredient_included, load_supplement_items,test_state);
                break;
            case "orders_later":
                orders = getOrdersPending(screen_name, type_orders, ingredient_included, load_supplement_items,test_state);
                break;
            case "orders_finished":
                orders = getOrdersHistory(screen_name, myDate, ingredient_included, load_supplement_items);
                break;
            default:
                orders = getOrdersPending(screen_name, "pending", ingredient_included, load_supplement_items,test_state);
                break;
        }

        return orders;
    }

    /**
     * Flattens the orders of a screen into display rows. Each order line gives one row, followed
     * by one row per item of that line. Supplement items are not loaded (false), and test_state is
     * true. Rows keep the order sequence, and inside an order the "Sur Place" lines come first.
     */
    public List<LineView> getLinesOrders(
            String screen_name,
            String type_orders,
            Date myDate,
            boolean ingredient_included,
            HashMap<String, SoftReference> refOptions,
            AppConfig appConfig,
            Image image_ingredient_selected
    ) {

        List<OrderInfo> orders = getOrders(screen_name, type_orders, myDate, ingredient_included, false, true);
        List<LineView> lines = new ArrayList<>();
        String type_line_test;

        for (OrderInfo order : orders) {

            type_line_test = "";
            boolean add_num_order = true;
            // sortLines also gives typeless lines the order's type. all_lines covers every line of
            // the order, not only this screen's, and feeds only the product count.
            List<LineOrder> lines_after_sort = sortLines(order);
            List<LineOrder> all_lines = lineOrderDao.getAllLines(order.getId());
            order.setLineOrderCollection(lines_after_sort);

            // Total quantity over every line of the order; for example, lines of quantity 2, 1 and
            // 3 give 6. The same value is put on every row of the order.
            int number_products = 0;
            if (all_lines != null) {
                for (LineOrder line : all_lines) {
                    number_products += line.getQuantity();
                }
            }

            for (LineOrder line : order.getLineOrderCollection()) {

                String status_line = "";

                // The line's status is taken from the first screen row in the collection's
                // iteration order; it stays "" when there is none.
                if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
                    ScreenLine[] screensLine = new ScreenLine[line.getScreenLineCollection().size()];
                    screensLine = line.getScreenLineCollection().toArray(screensLine);
                    status_line = screensLine[0].getStatus();
                }

                List<Supplement> supplement_line = new ArrayList<>();

                // Supplements without an item id belong to the line itself. Those tied to an item
                // are handled in the item loop below.
                for (Supplement supplement : line.getSupplementCollection()) {
                    if (supplement.getIdItem() == null) {
                        supplement_line.add(supplement);
                    }
                }

                // NUM ORDER
                String numero_order = "";
                String type_line = line.getTypeOrder();
                type_line_test = line.getTypeOrder();

                // add_num_order is true only for the first line of each order, so only that row
                // carries the order number in num_order_source.
                if (add_num_order) {
                    numero_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                }

                // One flag character is appended for the print warning, "1" or "0". A first row
                // gets the order number followed by the flag, while later line rows get just the
                // flag.
                String numero_order_print = (line.getPrintWarning()) ? "1" : "0";
                numero_order += numero_order_print;

                String text_supplement = "";

                List mTextLines = new ArrayList<>();
                int i = 0;
                // Builds one Text per supplement, with "+" after every name but the last. Three
                // supplements a, b and c give "a+", "b+" and "c". Bold supplements get a bold red
                // style.
                for (Supplement supplement : supplement_line) {
                    String string = supplement.printName();
                    if (i < supplement_line.size() - 1) {
                        string += "+";
                    }
                    Text mText = new Text(string);
                    if (supplement.getBold()) {
                        mText.setStyle("-fx-font-weight: bold; -fx-text-fill: red !important");
                    }
                    mTextLines.add(mText);
                    i++;
                }

                // Item id -1 marks this row as a whole line rather than an item. The supplement
                // text is left empty because supplements are shown through the PaneSupplementLine
                // set below.
                LineView newLine = new LineView(
                        line.getId(),
                        line.printName(),
                        line.printQuantity(),
                        order.getId(),
                        type_line,
                        status_line,
                        order.getNumberOrder(),
                        order.getSource(),
                        text_supplement,
                        order.getCreated(),
                        order.getBipper(),
                        -1,
                        order.getCanceled(),
                        line.getTimeServed(),
                        number_products);

                // The pane shows the line's own supplements, six per row, at the shared width.
                PaneSupplementLine paneSupplement = new PaneSupplementLine()
                        .supplement_line(supplement_line)
                        .refOptions(refOptions)
                        .appConfig(appConfig)
                        .image_ingredient_selected(image_ingredient_selected)
                        .width(WIDTH_SUPPLEMENT)
                        .numberItemByLine(6)
                        .build();
                newLine.setTextFlowSupplements(paneSupplement);

                newLine.setColor_line(line.getColor());
                newLine.setNum_order_source(numero_order);
                // CONCAT NUM LINE
                newLine.setType_label(line.getTypeOrder());
                // Unlike num_order_source, the label carries the order number on every line row,
                // not just the first.
                newLine.setNum_label(order.getNumOrder(appConfig.isAddHourToNumberOrder()));
                // BIPPERS
                newLine.setRecall_bipper(order.getRecallBipper());

                newLine.setLine(line);
                lines.add(newLine);

                add_num_order = false;

                // Blanked so that the item rows that follow carry no order type.
                type_line = "";

                for (Item item : line.getItemCollection()) {
                    String status_item = "";
                    List<String> supplement_items = new ArrayList<>();
                    List<Supplement> supplements_item = new ArrayList<>();
                    List mTextItems = new ArrayList<>();
                    int j = 0;
                    // Picks the line supplements whose item id equals this item's id. Names feed
                    // the text, and clones feed the item's own collection, so changing the item's
                    // supplements leaves the line's supplement objects untouched.
                    for (Supplement supplement : line.getSupplementCollection()) {
                        if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
                            supplement_items.add(supplement.printName());
                            supplements_item.add((Supplement) supplement.clone());
                        }
                    }

                    for (Supplement supplement : supplements_item) {
                        String string = supplement.printName();
                        if (j < supplements_item.size() - 1) {
                            string += "+";
                        }
                        Text mText = new Text(string);
                        if (supplement.getBold()) {
                            mText.setStyle("-fx-font-weight: bold; -fx-text-fill: red !important");

                        }
                        mTextItems.add(mText);
                        j++;
                    }

                    // The item's supplement list is replaced by the filtered clones. Anything the
                    // DAO loaded for the item is dropped.
                    item.setSupplementCollection(supplements_item);

                    // add_num_order was set false after this order's first line row, so item rows
                    // get an empty order number and no print flag.
                    if (add_num_order) {
                        numero_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
                    } else {
                        numero_order = "";
                        add_num_order = false;
                    }

                    // Names are joined with "+"; for example, ["cheese", "bacon"] gives
                    // "cheese+bacon", and no supplements gives "".
                    String[] tabSupplement_item = new String[supplement_items.size()];
                    tabSupplement_item = supplement_items.toArray(tabSupplement_item);
                    String text_supplement_item = String.join("+", tabSupplement_item);
                    // Item rows keep the parent line's id, colour, timing and status, and add the
                    // item's own id in place of -1.
                    LineView line_item = new LineView(
                            line.getId(),
                            item.getName(),
                            item.printQuantity(),
                            order.getId(),
                            type_line,
                            status_line,
                            order.getNumberOrder(),
                            order.getSource(),
                            text_supplement_item,
                            order.getCreated(),
                            order.getBipper(),
                            item.getId(),
                            order.getCanceled(),
                            line.getTimeServed(),
                            number_products
                    );

                    line_item.setColor_line(line.getColor());
                    line_item.setNum_order_source(numero_order);
                    line_item.setRecall_bipper(order.getRecallBipper());

                    line_item.setItem(item);

                    PaneSupplementLine paneSupplementItem = new PaneSupplementLine()
                            .supplement_line(supplements_item)
                            .refOptions(refOptions)
                            .appConfig(appConfig)
                            .image_ingredient_selected(image_ingredient_selected)
                            .width(WIDTH_SUPPLEMENT)
                            .numberItemByLine(6)
                            .build();
                    line_item.setTextFlowSupplements(paneSupplementItem);

                    lines.add(line_item);
                }
            }
        }
        return lines;
    }

    /**
     * Counts lines served "later"; the constant-first equals also copes with a null timeServed. If
     * any exist and the order is not a bipper recall, the status becomes "finished_later";
     * otherwise it becomes "finished". For example, two later lines on a non-recall order give
     * "finished_later".
     */
    public void validOrder(OrderInfo order) {
        int nb_laters = 0;
        for (LineOrder lineOrder : order.getLineOrderCollection()) {
            if ("later".equals(lineOrder.getTimeServed())) {
                nb_laters++;
            }
        }
        if (nb_laters > 0 && !order.getRecallBipper()) {
            orderDao.changeStatusOrder(order.getId(), "finished_later");
        } else {
            orderDao.changeStatusOrder(order.getId(), "finished");
        }
        setOrderUpdateDate(order.getId());
    }

    /**
     * Same later-line count as validOrder. A non-recall order with later lines becomes
     * "closed_later"; otherwise the order is closed for good and stamped with closedAt.
     */
    public void closeOrder(OrderInfo order, boolean valid_lines) {
        int nb_laters = 0;
        for (LineOrder lineOrder : order.getLineOrderCollection()) {
            if (lineOrder.getTimeServed() != null && lineOrder.getTimeServed().equals("later")) {
                nb_laters++;
            }
        }
        if (nb_laters > 0 && !order.getRecallBipper()) {
            orderDao.changeStatusOrder(order.getId(), "closed_later");
        } else {
            // closedAt is set on the object in memory; sendCloseOrder reads it to compute date_end
            // and preparation_time.
            order.setClosedAt(new Date());
            orderDao.closeOrder(order.getId());
        }
        setOrderUpdateDate(order.getId());
    }


    public void recallOrder(OrderInfo order) {
        orderDao.recallOrder(order.getId());
        setOrderUpdateDate(order.getId());
    }


    /**
     * status must not be null. "closed" goes through closeOrder and also sets closedAt in memory;
     * any other value is stored as given.
     */
    public void changeStatusOrder(OrderInfo order, String status) {
        if (status.equals("closed")) {
            order.setClosedAt(new Date());
            orderDao.closeOrder(order.getId());
        } else {
            orderDao.changeStatusOrder(order.getId(), status);
        }
        setOrderUpdateDate(order.getId());
    }

    /**
     * Returns a new list with the "Sur Place" lines (case-insensitive) first and all others after,
     * each group in its original order. Lines with no type first inherit the order's type, and
     * this changes the line objects. For example, lines [A "A Emporter", B "Sur Place", C null] on
     * a "Sur Place" order give [B, C, A].
     */
    private List<LineOrder> sortLines(OrderInfo order) {

        List<LineOrder> lines = new ArrayList<>();
        List<LineOrder> lines_sp = new ArrayList<>();
        List<LineOrder> lines_emp = new ArrayList<>();

        for (LineOrder line : order.getLineOrderCollection()) {
            if (line.getTypeOrder() == null) {
                line.setTypeOrder(order.getType());
            }
            if (line.getTypeOrder() != null && line.getTypeOrder().equalsIgnoreCase("Sur Place")) {
                lines_sp.add(line);
            } else {
                lines_emp.add(line);
            }
        }

        lines.addAll(lines_sp);
        lines.addAll(lines_emp);

        return lines;
    }

    public void cancelAllOrders() {
        orderDao.cancelAllOrders();
    }

    /**
     * Clears every order table, from screen lines, screen supplements, screen items, supplements
     * and items up to lines and then orders. Keep this order when adding tables. No notification
     * is sent.
     */
    public void deleteAllOrders() {
        screenLineDao.deleteAllScreenLine();
        screenSupplementDao.deleteAllScreenSupplement();
        orderDao.deleteAllScreenItem();
        supplementDao.deleteAllSupplement();
        itemDao.deleteAllItem();
        lineOrderDao.deleteAllLine();
        orderDao.deleteAllOrders();
    }

    public Date lastUpdateAt() {
        return orderDao.getLastUpdatedOrderDate();
    }

    /**
     * Each status-changing method here ends with this call, so every stored change is followed by
     * a notification. The delete methods and cancelAllOrders do not call it.
     */
    public void setOrderUpdateDate(Integer id) {
        orderDao.setOrderUpdateDate(id);
        mNotificationClientService.sendNotificationMysql();
    }

    public void deleteOldOrders() {
        // yesterday
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);

        // Same table order as deleteAllOrders, with each DAO given the same cutoff date.
        screenLineDao.deleteOldIScreenLine(cal.getTime());
        screenSupplementDao.deleteOldScreenSupplement(cal.getTime());
        orderDao.deleteOldScreenItem(cal.getTime());
        supplementDao.deleteOldSupplement(cal.getTime());
        itemDao.deleteOldItems(cal.getTime());
        lineOrderDao.deleteOldLines(cal.getTime());
        orderDao.deleteOldOrders(cal.getTime());
    }

    /**
     * Removes one order's rows in the same order as deleteAllOrders, keyed by the order id for
     * every table.
     */
    public void deletOrder(OrderInfo order) {
        screenLineDao.deleteScreenLine(order.getId());
        screenSupplementDao.deleteScreenSupplement(order.getId());
        orderDao.deleteScreenItem(order.getId());
        supplementDao.deleteSupplement(order.getId());
        itemDao.deleteItems(order.getId());
        lineOrderDao.deleteLines(order.getId());
        orderDao.deleteOrder(order.getId());
    }

    public void changeStatusDressage(OrderInfo order) {
        orderDao.changeStatusDressage(order.getId());
        setOrderUpdateDate(order.getId());
    }

    /**
     * Sends a GET to the screen-call host with the order number, a type code, the URL-encoded
     * customer name and the configured id. The response is read fully and parsed as a JSON object.
     * Any failure, whether connection, HTTP read or JSON parse, is logged and not thrown.
     */
    public void callServiceSendOrder(OrderInfo order, AppConfig appConfig) {
        try {
            String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
            // A null customer name or screen-call id becomes "", so the query string always has
            // every parameter.
            String name_customer = (order.getName_customer() == null) ? "" : order.getName_customer();
            String keySecurity = (appConfig.getScreenCallId() == null) ? "" : appConfig.getScreenCallId();

            String type = getKeyTypeOrder(order);

            // Only the customer name is URL-encoded, so a client "a b" is sent as "a+b". The order
            // number and the type code go in as they are.
            String url_base = "http://" + appConfig.getScreenCallIp() + ":" + appConfig.getScreenCallPort()
                    + "/new_order?number=" + num_order + "&type=" + type + "&client=" + URLEncoder.encode(name_customer, "UTF-8") + "&id=" + keySecurity;

            // the security key is left out of the log
            System.out.println("+++++++++++ url_base : " + url_base.substring(0, url_base.lastIndexOf("&id=")));

            URL url = new URL(url_base);
            URLConnection urlConn = url.openConnection();
            try (BufferedReader reader
                    = new BufferedReader(new InputStreamReader(
                    urlConn.getInputStream(), "UTF-8"))) {

                StringBuilder s = new StringBuilder();
                String sResponse;
                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse);
                }

                // JSONObject throws if the body is not a JSON object; the catch below logs it.
                JSONObject data = new JSONObject(s.toString());
                System.out.println("+++++++++++++ data : " + data);
            }

        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }

    /**
     * Maps the order type to a code string. "Uber Eats" gives "1", "Delivero" gives "2", "Just
     * Eat" gives "3", and the other listed types give "0". A null or unlisted type also falls back
     * to "0".
     */
    private String getKeyTypeOrder(OrderInfo order) {

        String type = "0";

        if (order.getType() != null) {
            switch (order.getType()) {
                case "Sur Place":
                    type = "0";
                    break;
                case "A Emporter":
                    type = "0";
                    break;
                case "Uber Eats":
                    type = "1";
                    break;
                case "Delivero":
                    type = "2";
                    break;
                case "En Livraison":
                    type = "0";
                    break;
                case "Just Eat":
                    type = "3";
                    break;
            }
        }
        return type;
    }

    /**
     * Web service http
     *
     * @param order
     * @param ip_address
     * @throws IOException
     */
    public void sendCallClient(OrderInfo order, String ip_address) throws IOException {
        // Does nothing when ip_address is null. Otherwise it posts the order's timing to port
        // 9095. readyAt and created must be set, since their getTime() is called. For example,
        // created at 12:00:00 and ready at 12:15:00 give a preparation_time of 900000 ms.
        // IOException from the call propagates to the caller.
        if (ip_address != null) {

            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("order_id", order.getIdTicket());
            jsonOrder.put("date_start", order.getCreated().getTime());
            jsonOrder.put("date_end", 0);
            jsonOrder.put("closing_time", 0);
            jsonOrder.put("preparation_time", order.getReadyAt().getTime() - order.getCreated().getTime());
            // Sums the quantities of the lines currently on the order object, which may be only
            // one screen's lines. For example, quantities 2 and 3 give 5.
            int number_products = 0;
            if (order.getLineOrderCollection() != null) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    number_products += line.getQuantity();
                }
            }
            jsonOrder.put("number_products", number_products);

            String url = "http://" + ip_address + ":9095/items/suiviOrderKitchen";

            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonOrder.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();

            String reponse = response.body().string();

            JSONObject jsonResponse = new JSONObject(reponse);
            // getString throws JSONException when the reply has no "error" key; that exception is
            // not caught here.
            System.out.println("jsonResponse.getString(\"error\") : " + jsonResponse.getString("error"));

        }
    }

    /**
     * closing_time is the time since the order was ready, or since its last update when readyAt is
     * null. For example, ready at 12:15 and sent at 12:20 give 300000 ms. closedAt and created
     * must be set, as closeOrder and changeStatusOrder("closed") do in memory.
     */
    public void sendCloseOrder(OrderInfo order, String ip_address) throws IOException {
        if (ip_address != null) {
            Long closing_time = (new Date().getTime() - (order.getReadyAt() != null ? order.getReadyAt().getTime() : order.getUpdatedAt().getTime()));
            JSONObject jsonOrder = new JSONObject();
            jsonOrder.put("order_id", order.getIdTicket());
            jsonOrder.put("date_end", order.getClosedAt().getTime());
            jsonOrder.put("closing_time", closing_time);
            jsonOrder.put("date_start", order.getCreated().getTime());
            // Here preparation_time runs from creation to closing, unlike in sendCallClient, where
            // it runs from creation to ready.
            jsonOrder.put("preparation_time", order.getClosedAt().getTime() - order.getCreated().getTime());
            int number_products = 0;
            if (order.getLineOrderCollection() != null) {
                for (LineOrder line : order.getLineOrderCollection()) {
                    number_products += line.getQuantity();
                }
            }
            jsonOrder.put("number_products", number_products);

            String url = "http://" + ip_address + ":9095/items/closeOrderKitchen";

            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonOrder.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();

            String reponse = response.body().string();

            JSONObject jsonResponse = new JSONObject(reponse);
            System.out.println("jsonResponse.getString(\"error\") : " + jsonResponse.getString("error"));
        }
    }

    /**
     * readyAt is set on the object in memory before the status is stored; sendCallClient and
     * sendCloseOrder read it.
     */
    public void readyOrder(OrderInfo order, String status) {
        order.setReadyAt(new Date());
        orderDao.changeStatusOrder(order.getId(), status);
        setOrderUpdateDate(order.getId());
    }

    /**
     * Loads the line's supplements and scales each quantity by the line quantity. For example, a
     * supplement of 1 on a line of 3 becomes 3. When the DAO returns null, the line's collection
     * is left as it was.
     */
    public void setSupplements(LineOrder line, boolean ingredient_included) {
        List<Supplement> supplementCollection = supplementDao.getSupplements(line.getId(), ingredient_included);
        if (supplementCollection != null) {
            for (Supplement supplement : supplementCollection) {
                supplement.setQuantity(supplement.getQuantity() * line.getQuantity());
            }
            line.setSupplementCollection(supplementCollection);
        }
    }

    /**
     * Same scaling as setSupplements, but reading through getSupplementsSuivi.
     */
    public void setSupplementsSui(LineOrder line, boolean ingredient_included) {
        List<Supplement> supplementCollection = supplementDao.getSupplementsSuivi(line.getId(), ingredient_included);
        if (supplementCollection != null) {
            for (Supplement supplement : supplementCollection) {
                supplement.setQuantity(supplement.getQuantity() * line.getQuantity());
            }
            line.setSupplementCollection(supplementCollection);
        }
    }

    /**
     * Marks the line finished, stamped now, together with its screen rows. Each supplement in the
     * in-memory collection is finished one by one, then the line's supplements and items are
     * validated by line id. The print count is set before the order is stamped. line.getIdOrder()
     * must not be null; getOrders with refOptions sets it.
     */
    public void validLine(LineOrder line) {
        System.out.println("valid line");
        Date updatedAt = new Date();
        lineOrderDao.changeStatusLine(line.getId(), "finished",updatedAt);
        lineOrderDao.changeStatusScreenLine(line.getId(), "finished");

        for (Supplement supplement : line.getSupplementCollection()) {
            supplementDao.changeStatus(supplement.getId(), "finished");
        }
        supplementDao.validSupplement(line.getId());
        itemDao.validItems(line.getId());

        lineOrderDao.setNbPrint(line.getId());
        setOrderUpdateDate(line.getIdOrder().getId());
    }

    /**
     * Builds product tallies from the lines and items not yet finished on a screen. Lines are
     * merged first, then items, into one shared list, so an item can join a product started by a
     * line. Product ids are numbered from 0 in creation order.
     */
    public List<Product> getProductsOrders(
            String screen_name,
            String type_orders,
            Date myDate,
            boolean ingredient_included,
            boolean filter_by_valid,
            boolean filter_request_by_state,
            int max_product) {

        List<LineOrder> lines = lineOrderDao.getNotFinishedLines(screen_name, filter_request_by_state);

        if (lines != null) {
            for (LineOrder line : lines) {

                // Each line's screen rows and supplements are reloaded for this screen, as in
                // getLines, before the lines are grouped.
                if (line.getScreenLineCollection() != null) {
                    line.getScreenLineCollection().clear();
                }
                if (line.getSupplementCollection() != null) {
                    line.getSupplementCollection().clear();
                }
                if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                    line.getItemCollection().clear();
                }

                List<ScreenLine> screensLine = screenLineDao.getScreensLine(line.getId(), screen_name);
                if (screensLine != null) {
                    line.setScreenLineCollection(screensLine);
                }

                List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);

                if (supplements != null) {
                    for (Supplement supplement : supplements) {
                        if (supplement.getScreenSupplementCollection() != null) {
                            supplement.getScreenSupplementCollection().clear();
                        }

                        List<ScreenSupplement> screensSupplement = screenSupplementDao.getScreensSupplement(supplement.getId(), screen_name);
                        if (screensSupplement != null) {
                            supplement.setScreenSupplementCollection(screensSupplement);
                        }
                    }
                    line.setSupplementCollection(supplements);
                }
            }
        }

        List<Item> items = itemDao.getNoFinishedItems(screen_name, filter_request_by_state);
        System.out.println("++++++++++++++++ items : " + items);

        List<Product> products = new ArrayList<>();
        Product oldProduct;
        int id_product = 0;

        if (lines != null) {
            for (LineOrder line : lines) {
                oldProduct = getProduct(line.getId_product(), line.getStatus(), products, line.getUpdatedAt(),filter_by_valid,line.getSizeProduct(),max_product);

                // A line joins an existing product only when getProduct finds a match and the line
                // has no excluded ingredients. A line with exclusions always starts its own
                // product, flagged as having different ingredients. For example, two plain lines
                // of 2 and 1 of the same product give one product of 3.
                if (oldProduct != null && line.getExcludedIngredients().isEmpty()) {
                    oldProduct.setQuantity(oldProduct.getQuantity() + line.getQuantity());
                    oldProduct.getLines().add(line);
                } else {
                    products.add(new Product(
                            id_product++,
                            line,
                            null,
                            line.getName(),
                            line.getQuantity(),
                            line.getImage_path(),
                            line.getId_product(),
                            !line.getExcludedIngredients().isEmpty(),
                            line.getExcludedIngredients(),
                            line.getStatus(),
                            line.getSizeProduct(),
                            line.getAlias(),
                            line.isTop_product()
                    ));
                }
            }
        }

        if (items != null) {
            for (Item item : items) {
                // Items match with a null size, so they can only join products whose size is null.
                oldProduct = getProduct(item.getId_product(), item.getStatus(), products, item.getUpdatedAt(),filter_by_valid,null,max_product);
                if (oldProduct != null && item.getExcludedIngredients().isEmpty()) {
                    // An item counts its own quantity times its parent line's quantity; for
                    // example, 2 of an item in a line of 3 adds 6.
                    oldProduct.setQuantity(oldProduct.getQuantity() + (item.getQuantity() * item.getIdLine().getQuantity()));
                    oldProduct.getItems().add(item);
                } else {
                    products.add(new Product(
                            id_product++,
                            null,
                            item,
                            item.getName(),
                            (item.getQuantity() * item.getIdLine().getQuantity()),
                            item.getImage_path(),
                            item.getId_product(),
                            !item.getExcludedIngredients().isEmpty(),
                            item.getExcludedIngredients(),
                            item.getStatus(),
                            null,
                            null,
                            item.isTop_product()
                    ));
                }
            }
        }
        return products;
    }

    /**
     * Returns the first product in list order with the same non-zero product id and the same size
     * (both null, or equal ignoring case). It must not be flagged for different ingredients. With
     * filter_by_valid, the state and updatedAt (both null, or equal in ms) must match too. A
     * product accepts more while its quantity is below max_product, or always when it is a top
     * product. With max_product 5, lines of 4, 3 and 2 give products of 7 and 2.
     */
    private Product getProduct(int id_product, String state, List<Product> products, Date updateAt,boolean filter_by_valid,String size_product,int max_product) {
        for (Product oldProduct : products) {
            if (oldProduct.getId_product() != 0
                    && oldProduct.getId_product() == id_product
                    && (!filter_by_valid || ((oldProduct.getState().equals(state))
                    && ((updateAt == null && oldProduct.getUpdatedAt() == null) || (updateAt != null && oldProduct.getUpdatedAt() != null && oldProduct.getUpdatedAt().getTime() == updateAt.getTime()))))
                    && ((size_product == null && oldProduct.getSize_product() == null) || (size_product != null && oldProduct.getSize_product() != null && size_product.equalsIgnoreCase(oldProduct.getSize_product())))
                    && !oldProduct.isHas_different_ingredient()
                    && (oldProduct.getQuantity() < max_product || oldProduct.isTop_product())) {
                return oldProduct;
            }
        }
        return null;
    }

    /**
     * With type_orders "orders_later", or for a bipper recall, the later lines are loaded;
     * otherwise the non-later lines are loaded, filtered by test_state. Each line then gets its
     * screen rows, items and supplements for this screen, with any null DAO result leaving an
     * empty collection.
     */
    private List<LineOrder> getLines(int id_order, String screen_name, String type_orders, boolean recall_bipper, boolean load_supplement_items, boolean ingredient_included, boolean test_state) {
        List<LineOrder> lines;
        if (type_orders != null && type_orders.equals("orders_later")) {
            lines = lineOrderDao.getLinesLater(id_order, screen_name);
        } else {
            if (recall_bipper) {
                lines = lineOrderDao.getLinesLater(id_order, screen_name);
            } else {
                lines = lineOrderDao.getLinesNolater(id_order, screen_name,test_state);
            }
        }
        if (lines != null) {
            for (LineOrder line : lines) {
                if (line.getScreenLineCollection() != null) {
                    line.getScreenLineCollection().clear();
                }
                if (line.getSupplementCollection() != null) {
                    line.getSupplementCollection().clear();
                }
                if (line.getItemCollection() != null && line.getItemCollection().size() > 0) {
                    line.getItemCollection().clear();
                }

                List<ScreenLine> screensLine = screenLineDao.getScreensLine(line.getId(), screen_name);
                if (screensLine != null) {
                    line.setScreenLineCollection(screensLine);
                }

                List<Item> items = itemDao.getItems(line.getId(), screen_name);

                if (items != null) {
                    // With load_supplement_items false, item supplements are dropped, so
                    // getLinesOrders rebuilds them from the line's supplements.
                    if (!load_supplement_items) {
                        for (Item item : items) {
                            item.getSupplementCollection().clear();
                        }
                    }
                    line.setItemCollection(items);
                }

                List<Supplement> supplements = supplementDao.getSupplements(line.getId(), ingredient_included);

                if (supplements != null) {
                    for (Supplement supplement : supplements) {
                        if (supplement.getScreenSupplementCollection() != null) {
                            supplement.getScreenSupplementCollection().clear();
                        }

                        List<ScreenSupplement> screensSupplement = screenSupplementDao.getScreensSupplement(supplement.getId(), screen_name);
                        if (screensSupplement != null) {
                            supplement.setScreenSupplementCollection(screensSupplement);
                        }
                    }
                    line.setSupplementCollection(supplements);
                }
            }
        }

        return lines;
    }

    /**
     * Get the orders of a screen, with lines sorted and their status and creation date set
     *
     * @param screen_name
     * @param type_orders
     * @param myDate
     * @param ingredient_included
     * @param refOptions
     * @return
     */
    public List<OrderInfo> getOrders(
            String screen_name,
            String type_orders,
            Date myDate,
            boolean ingredient_included,
            HashMap<String, SoftReference> refOptions,
            AppConfig appConfig,
            Image image_ingredient_selected
    ) {

        // Unlike getLinesOrders, this call passes test_state false when the non-later lines are
        // loaded. Supplement items are not loaded in either case.
        List<OrderInfo> orders = getOrders(screen_name, type_orders, myDate, ingredient_included, false, false);

        for (OrderInfo order : orders) {

            List<LineOrder> lines_after_sort = sortLines(order);
            List<LineOrder> all_lines = lineOrderDao.getAllLines(order.getId());
            order.setLineOrderCollection(lines_after_sort);

            int number_products = 0;

            if (all_lines != null) {
                for (LineOrder line : all_lines) {
                    number_products += line.getQuantity();
                }
            }
            // Counts all the order's lines from getAllLines, not just this screen's. For example,
            // lines of 1 and 4 give 5.
            order.setNumber_products(number_products);

            for (LineOrder line : order.getLineOrderCollection()) {
                // Links each line back to its order, so validLine can reach the order id through
                // getIdOrder.
                line.setIdOrder(order);
                // Date
                line.setCreated(order.getCreated());
                System.out.println("++++++++++++++ line created : " + line.getCreated());

                String status_line = "";

                if (line.getScreenLineCollection() != null && !line.getScreenLineCollection().isEmpty()) {
                    ScreenLine[] screensLine = new ScreenLine[line.getScreenLineCollection().size()];
                    screensLine = line.getScreenLineCollection().toArray(screensLine);
                    status_line = screensLine[0].getStatus();
                }

                // Stores the status of the first screen row in iteration order, or "" when the
                // line has none on this screen.
                line.setStatus(status_line);

                // Items take the order's creation date, as their parent lines do above.
                for (Item item : line.getItemCollection()) {
                    item.setCreated(order.getCreated());
                }

            }

        }
        return orders;
    }

    /**
     * Changes both the line rows and the screen-line rows of the order for the given screen
     * number, then stamps and notifies.
     */
    public void changeStatusLinesByOrder(OrderInfo order, String state, int screen) {
        lineOrderDao.changeStatusLinesByOrder(order.getId(), state, screen);
        lineOrderDao.changeStatusScreenLinesByOrder(order.getId(), state, screen);
        setOrderUpdateDate(order.getId());
    }

    public Date lastUpdateAtWithoutFilter() {
        return orderDao.getLastUpdatedOrderDateWithoutFilter();
    }
}
