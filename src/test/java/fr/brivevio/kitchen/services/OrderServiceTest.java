/*
 * Exercises the order service and two DAOs against a database seeded per test with screens,
 * orders, lines, items, supplements and their per-screen status rows. The tests cover how orders
 * are read per screen and status, with only that screen's lines, items and supplements, and how
 * later lines and future delivery dates move orders to a later list. They also cover how status
 * changes, deletes and cancels reach exactly the rows they should, and how products and rows are
 * grouped for display. The last two tests check that a failed write is reported as a
 * PersistenceException and that the next write still runs.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.KitchenTest;
import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.dao.OrderDao;
import fr.brivevio.kitchen.dao.ScreenDao;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Screens;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.PersistenceException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class OrderServiceTest extends KitchenTest {

    /**
     * The service is obtained as a single shared instance, not built per test.
     */
    private final OrderService service = OrderService.getInstance();

    /**
     * Collects order numbers into a sorted set, so a comparison ignores the order the service
     * returned them in.
     */
    private static Set<Integer> numbers(List<OrderInfo> orders) {
        Set<Integer> numbers = new TreeSet<>();
        orders.forEach(order -> numbers.add(order.getNumberOrder()));
        return numbers;
    }

    /**
     * Keeps the line names in the order of the order's line collection, so comparisons also check
     * that order.
     */
    private static List<String> names(OrderInfo order) {
        List<String> names = new ArrayList<>();
        order.getLineOrderCollection().forEach(line -> names.add(line.getName()));
        return names;
    }

    @Test
    public void pendingOrdersOfAScreenComeWithItsOwnLinesItemsAndSupplements() throws Exception {
        int cuisine = screen("cuisine");
        int bar = screen("bar");
        int order = order(1, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        line(order, "Soda", bar, "start");
        int cheddar = insert("supplement", "idLine", burger, "name", "Cheddar");
        insert("screen_supplement", "idSupplement", cheddar, "idScreen", cuisine, "status", "start");
        int fries = insert("item", "idLine", burger, "name", "Frites");
        insert("screen_item", "idItem", fries, "idScreen", cuisine, "status", "start");
        int salad = insert("item", "idLine", burger, "name", "Salade");
        insert("screen_item", "idItem", salad, "idScreen", bar, "status", "start");

        List<OrderInfo> orders = service.getOrdersPending("cuisine", "pending", false, true, true);
        // Only order 1 exists, and it must come back once even though it has lines on two screens.
        assertEquals(1, orders.size());
        // The bar's Soda line is dropped because only cuisine lines belong to the cuisine query.
        assertEquals(List.of("Burger"), names(orders.get(0)));
        LineOrder line = orders.get(0).getLineOrderCollection().get(0);
        assertEquals("Frites", line.getItemCollection().get(0).getName());
        // Salade's screen_item is on the bar, so only Frites stays among the burger's items for
        // cuisine.
        assertEquals(1, line.getItemCollection().size());
        assertEquals("Cheddar", line.getSupplementCollection().get(0).printName());
        assertEquals("start", line.getScreenLineCollection().get(0).getStatus());

        // The bar query returns the same order with only its own Soda line.
        assertEquals(List.of("Soda"), names(service.getOrdersPending("bar", "pending", false, true, true).get(0)));
        OrderInfo shown = service.getOrders("cuisine", "pending", null, false, null, Utils.appConfig, null).get(0);
        assertEquals(2, shown.getNumber_products());
        assertEquals("start", shown.getLineOrderCollection().get(0).getStatus());
    }

    @Test
    public void laterOrdersWaitForTheSignalOrAreDeliveredPastThePreparationTime() throws Exception {
        int cuisine = screen("cuisine");
        line(order(1, "pending", "Sur Place"), "Burger", cuisine, "start");
        int signal = order(2, "pending", "Sur Place");
        line(signal, "Entrée", cuisine, "start");
        line(signal, "Plat", cuisine, "start", "timeServed", "later");
        // A negative minutesAgo puts the delivery date in the future: order 3 is due in two hours,
        // order 4 in five minutes.
        line(order(3, "pending", "A Emporter", "delivery_date", minutesAgo(-120)), "Wrap", cuisine, "start");
        line(order(4, "pending", "A Emporter", "delivery_date", minutesAgo(-5)), "Tacos", cuisine, "start");

        List<OrderInfo> pending = service.getOrders("cuisine", "pending", null, false, false, true);
        // Order 3, due in two hours, is left out of pending; order 4, due in five minutes, stays.
        // Order 2 is pending for its Entrée line.
        assertEquals(Set.of(1, 2, 4), numbers(pending));
        List<OrderInfo> later = service.getOrders("cuisine", "orders_later", null, false, false, true);
        // Order 2 is listed here with only its later Plat line, and order 3 with its Wrap.
        assertEquals(Set.of(2, 3), numbers(later));
        for (OrderInfo order : later) {
            assertEquals(order.getNumberOrder() == 2 ? List.of("Plat") : List.of("Wrap"), names(order));
        }
    }

    @Test
    public void theHistoryHoldsTheLinesFinishedOnTheScreenThatDay() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "pending", "Sur Place");
        line(order, "Burger", cuisine, "finished");
        line(order, "Frites", cuisine, "start");
        line(order(2, "pending", "Sur Place"), "Wrap", cuisine, "start");

        List<OrderInfo> history = service.getOrders("cuisine", "orders_finished", new Date(), false, false, true);
        // Only order 1 has a line finished on cuisine, and the history keeps only that Burger
        // line, not the started Frites.
        assertEquals(Set.of(1), numbers(history));
        assertEquals(List.of("Burger"), names(history.get(0)));
        // The same finished line does not count for the day before.
        assertTrue(service.getOrdersHistory("cuisine", minutesAgo(24 * 60), false, false).isEmpty());
    }

    @Test
    public void listingsByStatusFollowTheOrderTypeFilter() throws Exception {
        int cuisine = screen("cuisine");
        order(1, "finished", "Sur Place");
        order(2, "send_bipper", "A Emporter");
        order(3, "closed", "Sur Place", "closedAt", new Date());
        line(order(4, "closed_later", "A Emporter"), "Plat", cuisine, "start", "timeServed", "later");
        order(5, "pending", "Sur Place", "deleted", 1);

        // Both finished and send_bipper orders count as finished; a null type list applies no
        // filter.
        assertEquals(Set.of(1, 2), numbers(service.getFinishedOrders(false, null)));
        assertEquals(Set.of(2), numbers(service.getFinishedOrders(false, List.of("A Emporter"))));
        // An empty type list behaves like null and keeps every type.
        assertEquals(Set.of(3), numbers(service.getClosedOrdersByDate(new Date(), false, new ArrayList<>())));
        assertTrue(service.getClosedOrdersByDate(new Date(), false, List.of("A Emporter")).isEmpty());
        // A closing date of today does not match a query for the day before.
        assertTrue(service.getClosedOrdersByDate(minutesAgo(24 * 60), false, null).isEmpty());
        List<OrderInfo> closed_later = service.getClosedLaterOrders(false, null);
        assertEquals(Set.of(4), numbers(closed_later));
        // The closed-later order comes back with its later line.
        assertEquals(List.of("Plat"), names(closed_later.get(0)));
        assertTrue(service.getClosedLaterOrders(false, List.of("Sur Place")).isEmpty());
        // Orders 1 to 4 come back; order 5, pending and flagged deleted, does not.
        assertEquals(Set.of(1, 2, 3, 4), numbers(service.getOldOrders(false)));
        assertEquals(Set.of(3), numbers(service.getClosedOrders()));
    }

    @Test
    public void validLineFinishesTheLineOnEveryScreenWithItsSupplementsAndItems() throws Exception {
        int cuisine = screen("cuisine");
        int bar = screen("bar");
        int order = order(1, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        // A second status row for the same line on the bar, still pending, checks that validLine
        // reaches screens other than the one queried.
        insert("screen_line", "idLine", burger, "idScreen", bar, "status", "pending", "source", "line");
        int cheddar = insert("supplement", "idLine", burger, "name", "Cheddar", "status", "start");
        insert("screen_supplement", "idSupplement", cheddar, "idScreen", bar, "status", "start");
        int fries = insert("item", "idLine", burger, "name", "Frites", "status", "start");
        insert("screen_item", "idItem", fries, "idScreen", cuisine, "status", "start");

        LineOrder line = service.getOrdersPending("cuisine", "pending", false, true, true).get(0).getLineOrderCollection().get(0);
        service.validLine(line);

        assertEquals("finished", value("select status from line_order where id = " + burger));
        // group_concat of distinct statuses yields one word only when both screen rows agree.
        assertEquals("finished", value("select group_concat(distinct status) from screen_line"));
        assertEquals("finished", value("select status from supplement"));
        assertEquals("finished", value("select status from screen_supplement"));
        assertEquals("finished", value("select status from item"));
        assertEquals("finished", value("select status from screen_item"));
        // Validating a line also sets its print count to 1.
        assertEquals("1", value("select nbPrint from line_order where id = " + burger));
    }

    @Test
    public void orderStatusesFollowTheLinesWaitingForTheSignal() throws Exception {
        int cuisine = screen("cuisine");
        int plain = order(1, "pending", "Sur Place");
        line(plain, "Burger", cuisine, "start");
        int signal = order(2, "pending", "Sur Place");
        line(signal, "Entrée", cuisine, "start");
        line(signal, "Plat", cuisine, "start", "timeServed", "later");

        // Order 1 has only a plain line; order 2 also holds a line served later, which decides its
        // status.
        for (OrderInfo order : service.getPendingOrders(false)) {
            service.validOrder(order);
        }
        assertEquals("finished", value("select status from order_info where id = " + plain));
        // A pending later line makes validation store finished_later instead of finished.
        assertEquals("finished_later", value("select status from order_info where id = " + signal));

        for (OrderInfo order : service.getFinishedOrders(false, null)) {
            // Closing with true gives closed plus a closing date, or closed_later for an order
            // waiting on its later line.
            service.closeOrder(order, true);
        }
        assertEquals("closed", value("select status from order_info where id = " + plain));
        assertNotNull(value("select closedAt from order_info where id = " + plain));
        assertEquals("closed_later", value("select status from order_info where id = " + signal));

        OrderInfo recalled = service.getClosedLaterOrders(false, null).get(0);
        service.recallOrder(recalled);
        // Recall sets the order back to pending and raises the recallBipper bit.
        assertEquals("pending|1", value("select concat(status, '|', recallBipper + 0) from order_info where id = " + signal));
        service.validOrder(service.getPendingOrders(false).get(0));
        // After the recall, validating the same order gives finished rather than finished_later.
        assertEquals("finished", value("select status from order_info where id = " + signal));
    }

    @Test
    public void statusCallsChangeTheirRowsOnly() throws Exception {
        int cuisine = screen("cuisine");
        int bar = screen("bar");
        int order = order(1, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        int soda = line(order, "Soda", bar, "start");
        // Order 2 is already canceled with source "till", which cancelAllOrders must leave as it
        // is.
        order(2, "pending", "Sur Place", "canceled", 1, "sourceCancel", "till");
        OrderInfo info = service.getPendingOrders(false).get(0);

        // Only the cuisine line and its screen row change; the Soda line on the bar keeps start.
        service.changeStatusLinesByOrder(info, "pending", cuisine);
        assertEquals("pending|pending", value("select concat(L.status, '|', SL.status) from line_order L join screen_line SL on SL.idLine = L.id where L.id = " + burger));
        assertEquals("start|start", value("select concat(L.status, '|', SL.status) from line_order L join screen_line SL on SL.idLine = L.id where L.id = " + soda));
        service.changeStatusDressage(info);
        assertEquals("1", value("select dressageCooking + 0 from order_info where id = " + order));
        service.changeStatusOrder(info, "finished");
        assertEquals("finished", value("select status from order_info where id = " + order));
        service.changeStatusOrder(info, "closed");
        // Closing through changeStatusOrder also fills closedAt; the query only matches when it is
        // set.
        assertEquals("closed", value("select status from order_info where id = " + order + " and closedAt is not null"));
        service.cancelAllOrders();
        // Order 1 is canceled with source "screen" while order 2 keeps "till".
        assertEquals("1|screen,1|till", value("select group_concat(concat(canceled + 0, '|', sourceCancel) order by id) from order_info"));
    }

    @Test
    public void deletesTakeTheWholeChainOfTheirOrders() throws Exception {
        int cuisine = screen("cuisine");
        // Created two days ago, this closed order is the one deleteOldOrders must take.
        int old = order(1, "closed", "Sur Place", "created", minutesAgo(2 * 24 * 60));
        int today = order(2, "pending", "Sur Place");
        // Both orders get the same chain: a line with its screen row, an item with its screen row,
        // and a supplement on that item with its screen row.
        for (int order : new int[]{old, today}) {
            int line = line(order, "Burger", cuisine, "start");
            int item = insert("item", "idLine", line, "name", "Frites");
            insert("screen_item", "idItem", item, "idScreen", cuisine, "status", "start");
            int supplement = insert("supplement", "idLine", line, "idItem", item, "name", "Sel");
            insert("screen_supplement", "idSupplement", supplement, "idScreen", cuisine, "status", "start");
        }
        // Concatenates the seven table counts. Each is one digit here, so "1111111" means one row
        // left in every table and "0000000" means all are empty.
        String count = "select concat((select count(*) from order_info), (select count(*) from line_order), (select count(*) from screen_line),"
                + " (select count(*) from item), (select count(*) from screen_item), (select count(*) from supplement), (select count(*) from screen_supplement))";

        service.deleteOldOrders();
        // Every count drops from 2 to 1: the old order's whole chain is gone and today's remains.
        assertEquals("1111111", value(count));
        assertEquals(String.valueOf(today), value("select id from order_info"));

        service.deletOrder(service.getPendingOrders(false).get(0));
        // Deleting the remaining order removes its entire chain as well.
        assertEquals("0000000", value(count));

        line(order(3, "pending", "Sur Place"), "Wrap", cuisine, "start");
        // A new order with a line and screen row is created and then cleared by deleteAllOrders.
        service.deleteAllOrders();
        assertEquals("0000000", value(count));
    }

    @Test
    public void productsOfTheSameKindAreCountedTogether() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "pending", "Sur Place");
        line(order, "Burger", cuisine, "start", "id_product", 7, "quantity", 2);
        line(order(2, "pending", "Sur Place"), "Burger", cuisine, "start", "id_product", 7);
        // An excluded ingredient keeps this line out of the plain product 7 group.
        line(order, "Burger", cuisine, "start", "id_product", 7, "excludedIngredients", "oignons");
        line(order, "Burger", cuisine, "start", "id_product", 7, "sizeProduct", "XL");
        // The Menu line is product 9; its Frites item is product 3 with quantity 2 and its own
        // cuisine status row.
        int fries = insert("item", "idLine", line(order, "Menu", cuisine, "start", "id_product", 9), "name", "Frites", "id_product", 3, "quantity", 2);
        insert("screen_item", "idItem", fries, "idScreen", cuisine, "status", "start");

        List<Product> products = service.getProductsOrders("cuisine", "pending", null, false, false, true, 99);
        List<String> counted = new ArrayList<>();
        for (Product product : products) {
            // Each product becomes a key of id, "x", quantity, then size if any; for example
            // "7x1XL".
            counted.add(product.getId_product() + "x" + product.getQuantity() + (product.getSize_product() == null ? "" : product.getSize_product()));
        }
        // Product 7 lines from orders 1 and 2 add up across orders: 2 + 1 = "7x3". The excluded
        // and XL lines stay as separate groups. The item is counted on its own as "3x2".
        assertEquals(new TreeSet<>(List.of("7x3", "7x1", "7x1XL", "9x1", "3x2")), new TreeSet<>(counted));
        for (Product product : products) {
            if (product.getQuantity() == 3) {
                // The merged group of quantity 3 holds the two lines it came from.
                assertEquals(2, product.getLines().size());
            }
            if (product.getId_product() == 3) {
                // The item product keeps a reference to the seeded Frites item.
                assertEquals(fries, product.getItems().get(0).getId());
            }
        }
    }

    @Test
    public void linesOrdersGiveARowForEachLineAndItem() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "pending", "Sur Place");
        int menu = line(order, "Menu", cuisine, "start", "quantity", 2);
        line(order, "Cola", cuisine, "start");
        int fries = insert("item", "idLine", menu, "name", "Frites");
        insert("screen_item", "idItem", fries, "idScreen", cuisine, "status", "start");
        int item_supplement = insert("supplement", "idLine", menu, "idItem", fries, "name", "Sel");
        insert("screen_supplement", "idSupplement", item_supplement, "idScreen", cuisine, "status", "start");

        // Rows come as a list, so their order is checked too.
        List<LineView> rows = service.getLinesOrders("cuisine", "pending", null, false, null, Utils.appConfig, null);
        List<String> names = new ArrayList<>();
        rows.forEach(row -> names.add(row.getName() + ":" + row.getText_supplement()));
        // Each row is name:supplement text. The Menu line comes first, then its Frites item
        // carrying its Sel supplement, then Cola.
        assertEquals(List.of("Menu:", "Frites:Sel", "Cola:"), names);
        assertEquals(3, rows.get(0).getNumber_products());
    }

    @Test
    public void lastUpdateComesFromOtherScreensOnly() throws Exception {
        int order = order(1, "pending", "Sur Place");
        // The update is stamped by this screen, so the filtered lookup below must not see it.
        service.setOrderUpdateDate(order);
        assertNull(service.lastUpdateAt());
        assertNotNull(service.lastUpdateAtWithoutFilter());

        // A row stamped by another screen a minute ago is the only one lastUpdateAt may report.
        insert("order_info", "status", "pending", "created", new Date(), "updatedAt", minutesAgo(1), "tokenScreen", "autre");
        Date other = service.lastUpdateAt();
        assertNotNull(other);
        // The reported date must fall within five seconds of that minute-old stamp.
        assertTrue(Math.abs(other.getTime() - minutesAgo(1).getTime()) < 5000);
    }

    @Test
    public void aFailedBulkUpdateIsRolledBackAndTheNextOneRuns() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        LineOrderDao lineOrderDao = new LineOrderDao();

        // its screen line still refers to the line
        assertThrows(PersistenceException.class, () -> lineOrderDao.deleteLines(order));
        // This update succeeds only if the failed bulk delete left no open or broken transaction
        // behind.
        lineOrderDao.changeStatusLine(burger, "finished", new Date());
        assertEquals("finished", value("select status from line_order where id = " + burger));
    }

    @Test
    public void aFailedSaveUpdateOrRemoveIsReportedAndTheNextOneRuns() throws Exception {
        int cuisine = screen("cuisine");
        int order = order(1, "pending", "Sur Place");
        int burger = line(order, "Burger", cuisine, "start");
        int gone = order(2, "pending", "Sur Place");
        LineOrderDao lineOrderDao = new LineOrderDao();
        ScreenDao screenDao = new ScreenDao();

        Screens screen = screenDao.find(cuisine);
        // Removing the screen fails because lines still refer to it, and its row must remain.
        assertThrows(PersistenceException.class, () -> screenDao.remove(screen));
        assertEquals("cuisine", value("select name from screens where id = " + cuisine));

        LineOrder orphan = new LineOrder();
        orphan.setIdOrder(new OrderDao().find(gone));
        // The row goes through plain JDBC, so the entity still points at an order that no longer
        // exists.
        db.createStatement().execute("delete from order_info where id = " + gone);
        assertThrows(PersistenceException.class, () -> lineOrderDao.save(orphan));

        LineOrder deleted = lineOrderDao.find(burger);
        deleted.setStatus("finished");
        db.createStatement().execute("delete from screen_line where idLine = " + burger);
        db.createStatement().execute("delete from line_order where id = " + burger);
        // The line and its screen row are deleted behind the DAO, so updating the loaded entity
        // must fail.
        assertThrows(PersistenceException.class, () -> lineOrderDao.update(deleted));

        LineOrder added = new LineOrder();
        added.setIdOrder(new OrderDao().find(order));
        lineOrderDao.save(added);
        // The Burger line was deleted above, so the count of 1 is the newly saved line alone.
        assertEquals("1", value("select count(*) from line_order where idOrder = " + order));
    }
}
