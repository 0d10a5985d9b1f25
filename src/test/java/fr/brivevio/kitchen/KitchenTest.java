/*
 * Shared base for the screen tests. Once per run, it creates the kitchen_test database, points
 * Utils at it and builds the session factory. It then opens a plain JDBC connection, which tests
 * use to write rows and read them back, and starts the JavaFX toolkit. Before each test every
 * table is emptied. After each test, the order listeners are removed and the stages are hidden.
 * Helpers such as order, line and insert build rows whose ids link them together. fx, waitUntil
 * and start run work on the FX thread, and the stub helper launches the helper scripts that tests
 * listen with.
 */
package fr.brivevio.kitchen;

import fr.brivevio.kitchen.controllers.AbstractController;
import fr.brivevio.kitchen.services.NotificationClientService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.HibernateTools;
import fr.brivevio.kitchen.utils.Utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the tests against the database kitchen_test of the MariaDB at 127.0.0.1:3306, with the
 * JavaFX toolkit started; the rows each test needs are written as the till writes them.
 */
public abstract class KitchenTest {

    /**
     * Server URL without a database name, so the database can be created before anything connects
     * to it.
     */
    public static final String DB = "jdbc:mysql://127.0.0.1:3306/";
    public static final String OPTIONS = "?serverTimezone=UTC&allowPublicKeyRetrieval=true&useSSL=false";
    /**
     * Tables that point at another table by id (idLine, idScreen, idSupplement, idOrder) come
     * before the tables they point at, and cleanTables deletes in this order; keep that order when
     * adding a table.
     */
    public static final String[] TABLES = {"screen_line", "screen_supplement", "screen_item", "supplement", "item", "line_order", "order_info", "screens"};

    /**
     * Static so every test class shares one connection; setUpKitchen uses it being non-null as its
     * sign that setup already ran.
     */
    protected static Connection db;
    /**
     * Stages opened by start, hidden and forgotten after each test.
     */
    private static final List<Stage> stages = new ArrayList<>();

    @BeforeAll
    public static void setUpKitchen() throws Exception {
        // @BeforeAll runs again for each subclass. Without this guard, the second class would call
        // Platform.startup a second time, and Platform.startup throws when the toolkit is already
        // running.
        if (db != null) {
            return;
        }
        try (Connection server = DriverManager.getConnection(DB + OPTIONS, "root", "")) {
            server.createStatement().execute("create database if not exists kitchen_test");
        }
        // Must come before openSession, because HibernateTools reads its database settings from
        // Utils.appConfig the first time it builds the factory.
        Utils.appConfig = config("screenType", "FABRICATION");
        Utils.token = UUID.randomUUID().toString();
        // Builds the shared factory now, so a database that cannot be reached fails here, in
        // setup, rather than inside a screen.
        HibernateTools.openSession().close();
        db = DriverManager.getConnection(DB + "kitchen_test" + OPTIONS, "root", "");
        Platform.startup(() -> { });
        // Without this, hiding the last stage in closeScreens would shut the toolkit down, and
        // later fx calls would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    public void cleanTables() throws Exception {
        // Runs before each test, so each one sees only the rows it writes; the JavaFX toolkit and
        // the session factory stay shared between tests.
        try (Statement statement = db.createStatement()) {
            for (String table : TABLES) {
                statement.execute("delete from " + table);
            }
        }
    }

    /**
     * Unregisters every listener of the orders' changes and hides the screens the test started.
     */
    @AfterEach
    public void closeScreens() throws Exception {
        // The listener list is a private field of a singleton, so it is reached by reflection.
        // Listeners left by an earlier test's controllers would otherwise react to the next test's
        // changes.
        Field field = NotificationClientService.class.getDeclaredField("support");
        field.setAccessible(true);
        PropertyChangeSupport support = (PropertyChangeSupport) field.get(NotificationClientService.getInstance(null));
        for (PropertyChangeListener listener : support.getPropertyChangeListeners()) {
            support.removePropertyChangeListener(listener);
        }
        // Stages may only be touched on the FX thread, hence fx.
        fx(() -> {
            stages.forEach(Stage::hide);
            return null;
        });
        stages.clear();
    }

    /**
     * A settings file for kitchen_test: the screen "cuisine", the printer at 127.0.0.1, and the
     * given keys and values.
     */
    public static AppConfig config(String... keys_values) throws IOException {
        // Each call writes a new file, removed when the JVM exits.
        File file = File.createTempFile("kitchen", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("screenName=cuisine\ndbVendor=MySQL\ndbHostName=127.0.0.1\ndbPort=3306\ndbName=kitchen_test\n"
                    + "dbUsernName=root\ndbPassword=\nprinterIpAdress=127.0.0.1\nnumberColumn=4\npreparationTime=20\n");
            // Arguments are read in key/value pairs; an odd count makes the last key read past the
            // end of the array. Extra keys are written after the defaults, so a key such as
            // printerIpAdress can appear twice in the file.
            for (int i = 0; i < keys_values.length; i += 2) {
                writer.write(keys_values[i] + "=" + keys_values[i + 1] + "\n");
            }
        }
        return new AppConfig(file.getPath());
    }

    /**
     * Inserts a row from column names and values and gives its id.
     */
    public static int insert(String table, Object... columns_values) throws Exception {
        // Column names go into the SQL text as they are, while values are bound as parameters.
        // With ("name", "Cheddar", "status", "start"), this builds the columns name,status and the
        // marks ?,?.
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns_values.length; i += 2) {
            columns.append(i == 0 ? "" : ",").append(columns_values[i]);
            marks.append(i == 0 ? "?" : ",?");
        }
        String sql = "insert into " + table + " (" + columns + ") values (" + marks + ")";
        try (PreparedStatement statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Values sit at the odd indexes, and i / 2 + 1 turns them into parameter numbers:
            // index 1 becomes 1, index 3 becomes 2. Dates are sent as SQL timestamps.
            for (int i = 1; i < columns_values.length; i += 2) {
                Object value = columns_values[i];
                statement.setObject(i / 2 + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
            statement.executeUpdate();
            // Relies on the table generating an id; without one, next() finds no row and getInt
            // throws.
            ResultSet keys = statement.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    public static int screen(String name) throws Exception {
        return insert("screens", "name", name);
    }

    /**
     * The bipper defaults to the order number, so order(21, ...) is later called as CALL 21.
     */
    public static int order(int number, String status, String type, Object... columns_values) throws Exception {
        return insert("order_info", with(columns_values, "numberOrder", number, "status", status, "type", type, "created", new Date(), "bipper", number));
    }

    /**
     * A line of the order served now, shown on the screen with the status.
     */
    public static int line(int order, String name, int screen, String status, Object... columns_values) throws Exception {
        // Writes the line and its screen_line row with the same status. Extra pairs such as
        // ("timeServed", "later") replace these defaults.
        int line = insert("line_order", with(columns_values, "idOrder", order, "name", name, "quantity", 1, "status", status, "timeServed", "now"));
        insert("screen_line", "idLine", line, "idScreen", screen, "status", status, "source", "line");
        return line;
    }

    /**
     * The columns and values, each given one replacing its default.
     */
    private static Object[] with(Object[] columns_values, Object... defaults) {
        // Defaults go in first, then the caller's pairs. A repeated column keeps its place but
        // takes the caller's value: with(["timeServed", null], ..., "timeServed", "now") gives
        // timeServed null. New columns are added at the end.
        LinkedHashMap<Object, Object> values = new LinkedHashMap<>();
        for (Object[] pairs : new Object[][]{defaults, columns_values}) {
            for (int i = 0; i < pairs.length; i += 2) {
                values.put(pairs[i], pairs[i + 1]);
            }
        }
        List<Object> list = new ArrayList<>();
        values.forEach((column, value) -> {
            list.add(column);
            list.add(value);
        });
        return list.toArray();
    }

    /**
     * The first column of the first row as text, or null when there is no row. A sum comes back as
     * a string such as "2".
     */
    public static String value(String sql) throws Exception {
        try (ResultSet result = db.createStatement().executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    public static Date minutesAgo(int minutes) {
        // Long arithmetic, so a large minute count does not overflow int.
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /**
     * Runs the call on the FX thread and gives its result.
     */
    public static <T> T fx(Callable<T> call) throws Exception {
        // The result and any failure of the call are carried back through the future. Called from
        // the FX thread itself, the queued call could not run until this returned, and the wait
        // would end in a timeout after 30 seconds.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms for up to 15 seconds. Each check runs on the FX thread, so it reads
        // the nodes as the UI left them.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("waited in vain for " + what);
    }

    /**
     * Starts a screen as MainApp does, on a new stage.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractController> T start(AppConfig appConfig) throws Exception {
        // Set before the screen is built, because the app code reads its settings from this
        // global.
        Utils.appConfig = appConfig;
        return fx(() -> {
            Stage stage = new Stage();
            stages.add(stage);
            return (T) MainApp.showScreen(stage, appConfig);
        });
    }

    /**
     * Every node under root, the graphics of the labels and buttons included.
     */
    public static List<Node> nodes(Node root) {
        List<Node> nodes = new ArrayList<>();
        nodes.add(root);
        // A label's or button's graphic is not among its children, so it is walked separately.
        // Without this, a button shown inside a label would not be found.
        if (root instanceof Labeled && ((Labeled) root).getGraphic() != null) {
            nodes.addAll(nodes(((Labeled) root).getGraphic()));
        }
        if (root instanceof Parent) {
            for (Node child : ((Parent) root).getChildrenUnmodifiable()) {
                nodes.addAll(nodes(child));
            }
        }
        return nodes;
    }

    public static List<String> texts(Node root) {
        List<String> texts = new ArrayList<>();
        for (Node node : nodes(root)) {
            if (node instanceof Labeled && ((Labeled) node).getText() != null) {
                texts.add(((Labeled) node).getText());
            }
        }
        return texts;
    }

    /**
     * Matches on a part of the text, and returns the first node in the walk's depth-first order. A
     * miss fails with every text found, to show what was drawn.
     */
    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        for (Node node : nodes(root)) {
            if (type.isInstance(node) && ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text)) {
                return type.cast(node);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + text + " in " + texts(root));
    }

    /**
     * Starts a stand-in of stubs/ writing to a new file on its free port, and waits until it
     * answers there.
     */
    public static Process stub(String script, int port, File out) throws Exception {
        // A successful connection means something else holds the port. The IllegalStateException
        // is not an IOException, so it leaves the catch below and stops the test.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            throw new IllegalStateException("port " + port + " is taken: " + script + " cannot listen there");
        } catch (IOException free) {
            // nothing listens there yet
        }
        Process process = new ProcessBuilder("python3", "stubs/" + script, "--port", String.valueOf(port), "--out", out.getPath())
                .inheritIO().start();
        // Tries up to 100 times, 100 ms apart, which gives the script about ten seconds to start
        // listening.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " does not answer");
    }

    public static String read(File file) throws IOException {
        // A missing file reads as empty, so contains checks simply fail instead of throwing.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }
}
