/*
 * Drives a kitchen plating screen: it fetches orders from OrderService, turns each into a card of
 * lines, items and supplements, and lays the cards out in pages of four columns that the user
 * pages through. The mode field type_orders picks which orders loadOrders fetches ("pending",
 * "orders_later" or "finished" for a chosen day). buildPane fills the panes list and then calls
 * addPaneOrder, which groups those panes into pages. The controller keeps the card heights as it
 * builds them and uses them to decide column breaks. Clicking a line prints its kitchen label and
 * validates it. "Envoyer en Salle" drops the order from the screen at once, then validates it and
 * calls the pager.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.ScreenLine;
import fr.brivevio.kitchen.entities.ScreenSupplement;
import fr.brivevio.kitchen.entities.Screens;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.BipperService;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

public class DressageController1 extends AbstractController {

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
  
  private LineService lineService;

  /**
   * Last list fetched by loadOrders; buildPane reads it and loadLocal removes validated orders
   * from it before rebuilding.
   */
  private List<OrderInfo> orders;

  /**
   * Height in pixels of one row inside a card (line, item, supplement or button row); init and
   * addPaneOrder both set it to 40.
   */
  private double height_element;

  /**
   * Running height of the card being built; buildPane resets it per order, and addLine,
   * addPaneSupplement and the header add to it, so it must only be touched while that card is
   * built.
   */
  private double height_bloc_order;

  /**
   * Height already used in each of the four columns of the page being filled, keyed by column
   * index 0 to 3.
   */
  private HashMap<Integer, Double> list_height_panes;

  private Timer m_timer;

  private Timer m_timer_orders;

  /**
   * One finished card per displayed order, in fetch order; addPaneOrder distributes these into
   * pages.
   */
  private  List<GridPane> panes;
  
  /**
   * Pages of four columns built from panes; page indexes into this list.
   */
  private  List<GridPane> paneOrders;
  
  /**
   * Index of the page shown; it survives reloads and is reset to 0 only when it no longer exists.
   */
  private int page = 0;
  
  private Date lastUpdated = null;

  /**
   * Display mode that loadOrders switches on and that gates validation and the send button; only
   * "pending" allows them.
   */
  private String type_orders;

  @FXML
  Label name_screen;

  private Date time_refresh_time_order;

  /**
   * Day whose finished orders are listed in history mode; increase and decrease move it one day at
   * a time.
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
   * Name length above which a line row gets double height so the wrapped text fits.
   */
  private int max_length_product = 15;
  
  public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");
  
  private boolean first_load = true;

  /**
   * Runs once the view is loaded; any failure is logged and leaves the screen partly set up rather
   * than throwing.
   */
  @Override
  public void init() {

    try {
      panes = new ArrayList<>();
      paneOrders = new ArrayList<>();
      Image image_exit = new Image(getClass().getResourceAsStream("/images/exit.png"));
      btn_exit.setGraphic(new ImageView(image_exit));
      Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
      btn_setting.setGraphic(new ImageView(image_setting));

      Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
      Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));
      button_date_previous.setGraphic(new ImageView(imagePrevious));
      button_date_next.setGraphic(new ImageView(imageNext));

      btn_previous.setGraphic(new ImageView(imagePrevious));
      btn_next.setGraphic(new ImageView(imageNext));

      list_height_panes = new HashMap<>();

      height_element = 40;
      // A blank or missing configured title falls back to the default label.
      String nameScreen = appConfig.getScreenTitle();
      name_screen.setText((nameScreen != null && !nameScreen.isEmpty()) ? nameScreen : "Ecran de dressage");
      Timer m_timer = new Timer();
      SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
      // Refreshes the clock label as HH:mm, starting immediately and repeating every
      // Utils.TIME_RELOAD milliseconds; the label update is posted to the JavaFX thread because
      // timer threads may not touch nodes.
      m_timer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              Date now = new Date();
              label_time.setText(dateFormattertime.format(now));
            }
          });
        }
      }, 0, Utils.TIME_RELOAD);

      this.orderService = OrderService.getInstance();

      this.lineService = new LineService();

      // Starts in pending mode with today's date; the date bar stays hidden because only history
      // mode uses it.
      this.type_orders = "pending";
      this.dateCurrent = new Date();
      setDateCurrent();
      selectButton(btn_orders);
      deselectButton(btn_hitorique);
      deselectButton(btn_later);
      
      pane_date.setVisible(false);
      loadOrders();

    } catch (Exception ex) {
      LogToFile.log("severe", ex.getMessage(), ex);
    }
  }

  /**
   * The new thread posts its work straight back to the JavaFX thread, so the service queries and
   * buildPane run there and calls happen in posting order; an unknown mode falls back to pending
   * orders.
   */
  @Override
  public void loadOrders() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            switch (type_orders) {
              case "pending":
                orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
                break;
              case "orders_later":
                orders = orderService.getLaterOrders(appConfig.isIngredientIncluded());
                break;
              case "finished":
                orders = orderService.getOldOrdersByDate(dateCurrent, appConfig.isIngredientIncluded());
                break;
              default:
                orders = orderService.getPendingOrders(appConfig.isIngredientIncluded());
            }

            buildPane();
          }
        });
      }
    }).start();
  }

  /**
   * Rebuilds every card from orders and then repaginates; with a null or empty list the screen
   * ends up empty with no paging buttons.
   */
  private void buildPane() {
    panes.clear();
    if (orders != null) {
      for (OrderInfo order : orders) {
        height_bloc_order = 0;
        GridPane paneOrder = new GridPane();
        paneOrder.getStyleClass().add("bg_white");
        paneOrder.getStyleClass().add("pane_radius");
        // Minutes since creation drive both the "min" label and the colour of the pager block.
        long time_order = order.getCreated().getTime();
        int time_elapsed = getTimeElapsed(time_order);


        GridPane pane_top_order = new GridPane();
        pane_top_order.setPadding(new Insets(0, 5, 0, 0));
        pane_top_order.setPrefWidth(Utils.getSize().getWidth() * 0.25);
        pane_top_order.setPrefHeight(50);
        // Header colour follows the order type; unknown or null types keep the header without a
        // colour class.
        if (order.getType() != null) {
          switch (order.getType()) {
            case "Sur Place":
              pane_top_order.getStyleClass().add("bg_0abde3");
              break;
            case "A Emporter":
              pane_top_order.getStyleClass().add("bg_9b59b6");
              break;
            case "Uber Eats":
              pane_top_order.getStyleClass().add("bg_pastel_red");
              break;
            case "Delivero":
              pane_top_order.getStyleClass().add("bg_ffb8b8");
              break;
            case "Drive":
              pane_top_order.getStyleClass().add("bg_0abde3");
              break;
            default:
              break;
          }
        }

        // Header width is split 15 % pager block, 30 % order number and 55 % type/elapsed column.
        GridPane pane_bipper = addPaneBipp(order, pane_top_order.getPrefWidth() * 0.15, pane_top_order.getPrefHeight());

        GridPane pane_type_order = new GridPane();
        pane_type_order.setAlignment(Pos.CENTER_RIGHT);
        pane_type_order.setPrefWidth(pane_top_order.getPrefWidth() * 0.55);
        pane_type_order.setPrefHeight(pane_top_order.getPrefHeight());
        Label label_type_order = new Label(Objects.toString(order.getType(), "").toUpperCase());
        label_type_order.setAlignment(Pos.CENTER_RIGHT);
        label_type_order.getStyleClass().add("text_white");
        label_type_order.getStyleClass().add("text_size_16");
        label_type_order.setPrefWidth(pane_type_order.getPrefWidth() * 0.6);
        label_type_order.setPrefHeight(pane_type_order.getPrefHeight());

        Label label_time_elapsed = new Label(time_elapsed + "min");
        label_time_elapsed.setAlignment(Pos.CENTER_RIGHT);
        label_time_elapsed.getStyleClass().add("text_size_16");
        label_time_elapsed.getStyleClass().add("text_white");
        label_time_elapsed.setPrefWidth(pane_type_order.getPrefWidth() * 0.6);
        label_time_elapsed.setPrefHeight(pane_type_order.getPrefHeight());

        pane_type_order.add(label_type_order, 0, 0);
        pane_type_order.add(label_time_elapsed, 0, 1);

        String num_order = order.getNumOrder(appConfig.isAddHourToNumberOrder());
        Label label_num = new Label("#" + num_order);
        label_num.setAlignment(Pos.CENTER_RIGHT);
        label_num.getStyleClass().add("text_size_20");
        label_num.setPrefWidth(pane_top_order.getPrefWidth() * 0.3);
        label_num.setPrefHeight(pane_top_order.getPrefHeight());

        pane_top_order.add(pane_bipper, 0, 0);
        pane_top_order.add(label_num, 1, 0);
        pane_top_order.add(pane_type_order, 2, 0);
        // The 50 px header counts toward the card height used by the column layout.
        height_bloc_order += 50;
        paneOrder.add(pane_top_order, 0, 0);

        int i = 1;
        String type_line_test = "";
        // "now" lines come first, so all "later" lines form one block at the end of the card.
        List<LineOrder> lines_after_sort = this.sortLinesByTimeOrder(order);
        order.setLineOrderCollection(lines_after_sort);
        boolean add_later = false;
        for (LineOrder line : order.getLineOrderCollection()) {
          // Lines flagged by getLineSuivi are never shown; when the order has been recalled via
          // the pager, only "later" lines remain visible.
          if (line.getLineSuivi() || (order.getRecallBipper() && !"later".equals(line.getTimeServed()))) {
            continue;
          }
          // The "Au SIGNAL" separator is added once, above the first "later" line, using the
          // add_later flag.
          if (!add_later && line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("later")) {
            Label label_later = new Label(" **********Au SIGNAL******** ");
            label_later.getStyleClass().add("text_size_16");
            label_later.setPrefWidth(Utils.getSize().getWidth() * 0.25);
            label_later.setPrefHeight(this.height_element);
            this.height_bloc_order += this.height_element;
            paneOrder.add(label_later, 0, i);
            i++;
            add_later = true;
          }

          type_line_test = line.getTypeOrder();

          // Only status-bearing screen lines whose source is "line" count as screens for the line
          // itself.
          List<ScreenLine> screensLine = getScreensine(line.getScreenLineCollection());
          int supp_screen = 0;
          for (Supplement supplement : line.getSupplementCollection()) {
            for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
              supp_screen++;
            }
          }

          // The line's own screen status is used only when no supplement is routed to any screen;
          // otherwise addLine is given null and the line colour comes from the line's own status.
          if (screensLine.size() > 0 && supp_screen == 0) {
            i = this.addLine(screensLine.get(0), line, i, paneOrder, order, num_order);
          } else {
            i = this.addLine(null, line, i, paneOrder, order, num_order);
          }
        }
        // Only active orders in pending mode get the send button; history and later views are
        // read-only for orders.
        if (!order.getCanceled() && type_orders.equals("pending")) {

          GridPane pane_send = new GridPane();
          Button button_send = new Button("Envoyer en Salle");
          button_send.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
              validOrder(order);
            }
          });
          button_send.getStyleClass().add("bg_3498db");
          pane_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
          pane_send.setPrefHeight(this.height_element);
          button_send.setPrefWidth(Utils.getSize().getWidth() * 0.25);
          button_send.setPrefHeight(this.height_element);
          height_bloc_order += this.height_element;
          pane_send.add(button_send, 0, 0);
          paneOrder.add(pane_send, 0, i);
          i++;
        }

        // The card's preferred height is the sum of all its rows and is what addPaneOrder measures
        // against column space.
        paneOrder.setPrefHeight(height_bloc_order);
        paneOrder.setPrefWidth(Utils.getSize().getWidth() * 0.25);
        panes.add(paneOrder);

      }
    }
    addPaneOrder();
  }

  /**
   * Fills pages left to right: a card goes into the current column, and if the next card does not
   * fit in the space left, the following card starts the next column; after the fourth column a
   * new page begins.
   */
  private void addPaneOrder() {
    orders_pane.getChildren().clear();
    paneOrders.clear();
    btns_pane.getChildren().clear();

    int init_size_panes = 0;

    // Each pass places at least one card, since a column takes its first card whatever its height,
    // so the loop ends; a card taller than a column still gets one.
    if (panes.size() > 0) {
      do {
        int h = 0;
        GridPane griPaneOrder = new GridPane();
        griPaneOrder.setVgap(5);
        griPaneOrder.setHgap(5);
        GridPane[] ordersPanes = new GridPane[4];

        list_height_panes = new HashMap<>();
        height_element = 40;

        for (int j = 0; j < 4; j++) {
          ordersPanes[j] = new GridPane();

          ordersPanes[j].setPrefHeight(Utils.getSize().getHeight() * 0.82);
          ordersPanes[j].setPrefWidth(Utils.getSize().getWidth() * 0.25);
          list_height_panes.put(j, 0.0);
          griPaneOrder.add(ordersPanes[j], j, 0);
          ordersPanes[j].setVgap(5);
          ordersPanes[j].setHgap(5);
        }

        int i = init_size_panes;
        h = 0;
        while (i < panes.size() && h < 4) {

          // Example with column height 820: cards of 300, 300 and 300 put the first two in column
          // 0 (600 used, 220 left < 300), so the third goes to column 1.
          double height = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
          int number_node = ordersPanes[h].getChildren().size();
          ordersPanes[h].add(panes.get(i), 0, number_node);
          list_height_panes.replace(h, list_height_panes.get(h) + panes.get(i).getPrefHeight());
          if (i < (panes.size() - 1)) {
            double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
            if (panes.get(i + 1).getPrefHeight() > height_test) {
              h++;
            }
          }
          i++;
        }
        init_size_panes = i;
        paneOrders.add(griPaneOrder);

      } while (init_size_panes < panes.size());
    }


    // If the list shrank and the saved page is gone, the view returns to page 0; paging buttons
    // appear only with two pages or more.
    if (paneOrders.size() > 0) {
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
   * Keeps screen lines with a non-null status and source "line", in collection order.
   */
  private List<ScreenLine> getScreensine(Collection<ScreenLine> screenLineCollection) {
    List<ScreenLine> screens = new ArrayList<>();
    for (ScreenLine screenLine : screenLineCollection) {
      if (screenLine.getStatus() != null && screenLine.getSource().equals("line")) {
        screens.add(screenLine);
      }
    }
    return screens;
  }

  /**
   * Adds the row for one line, then its loose supplements, then each item with its own
   * supplements, and returns the next free grid row index; every row also adds to
   * height_bloc_order.
   */
  private int addLine(ScreenLine screenLine, LineOrder line, int i, GridPane paneOrder, OrderInfo order, String num_order) {
    String status_cercle = "";
    // One status entry per screen that holds supplements of this line, plus the line's own screen
    // status when a screen line is given; these become the small circles.
    List<SupplementSource> status_screen = this.getScreenStatus(line.getSupplementCollection());
    if (screenLine != null) {
      status_screen.add(new SupplementSource(screenLine.getStatus()));
    }

    int nb_cercle = status_screen.size();
    if (screenLine == null && line.getSupplementCollection() != null && line.getSupplementCollection().size() > 0) {
      String status = "finished";
      int pending = 0;
      int finished = 0;
      for (Supplement supplement : line.getSupplementCollection()) {
        for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
          if (screenSupplement.getStatus().equals("pending")) {
            pending++;
          }
          if (screenSupplement.getStatus().equals("finished")) {
            finished++;
          }
          if (!screenSupplement.getStatus().equals("finished")) {
            status = "";
          }
        }
      }
      if (pending > 0) {
        status_cercle = "pending";
      } else if (status.equals("finished") && finished > 0) {
        status_cercle = "finished";
      } else {
        status_cercle = finished > 0 ? "pending" : "start";
      }
    } else if (screenLine != null) {
      status_cercle = screenLine.getStatus();
    } else {
      status_cercle = "start";
    }

    // Text colour uses the screen line status when there is one, otherwise the line status.
    String status_screen_line = screenLine == null ? line.getStatus() : screenLine.getStatus();

    if (line.getStatus().equals("finished")) {
      status_cercle = "closed";
    }

    GridPane pane_name_line = new GridPane();
    pane_name_line.setPrefWidth(Utils.getSize().getWidth() * 0.25);
    // Example: a 20-character name exceeds 15, so the row is 80 px instead of 40.
    if (line.printName().length() > this.max_length_product) {
      pane_name_line.setPrefHeight(this.height_element * 2);
      this.height_bloc_order += this.height_element * 2;
    } else {
      pane_name_line.setPrefHeight(this.height_element);
      this.height_bloc_order += this.height_element;
    }

    Button btn_printer = new Button();
    btn_printer.getStyleClass().add("bg_white");
    Image image_printer = new Image(getClass().getResourceAsStream("/images/printer.png"));
    btn_printer.setGraphic(new ImageView(image_printer));

    Button name_product_line = new Button();
    name_product_line.setWrapText(true);
    name_product_line.setText(line.printQuantity() + " X " + line.printName().toUpperCase());
    // "later" lines of an order not yet recalled are greyed out and italic but still listed.
    if (!order.getRecallBipper() && "later".equals(line.getTimeServed())) {
      name_product_line.setDisable(true);
      name_product_line.setFont(Font.font("System", FontWeight.NORMAL, FontPosture.ITALIC, 14));
    } else {
      name_product_line.getStyleClass().add("text_size_14");
    }
    name_product_line.setAlignment(Pos.CENTER_LEFT);

    // Classes stack: a cancelled order shows red; finished and not cancelled adds green; a pending
    // screen line adds orange.
    if (order.getCanceled()) {
      name_product_line.getStyleClass().add("text_red");
    }
    if (status_screen_line.equals("finished") && !order.getCanceled()) {
      name_product_line.getStyleClass().add("text_2ecc71");
    }

    if (screenLine != null && screenLine.getStatus().equals("pending")) {
      name_product_line.getStyleClass().add("text_orange");
    }

    name_product_line.getStyleClass().add("bg_white");
    // Clicking the name prints the label and validates the line; validLine ignores clicks outside
    // pending mode.
    name_product_line.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        validLine(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
      }
    });

    btn_printer.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        try {
          printLabel(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
        } catch (IOException ex) {
          LogToFile.log("severe", ex.getMessage(), ex);
        }
      }
    });

    btn_printer.setPrefWidth(pane_name_line.getPrefWidth() * 0.15);

    name_product_line.setPadding(new Insets(0, 0, 0, 5));
    name_product_line.setPrefWidth(pane_name_line.getPrefWidth() * 0.77);
    name_product_line.setPrefHeight(pane_name_line.getPrefHeight());
    btn_printer.setPrefHeight(pane_name_line.getPrefHeight());

    Label status_label = new Label();
    status_label.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
    status_label.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);
    status_label.getStyleClass().add("cercle");

    switch (status_cercle) {
      case "start":
        status_label.getStyleClass().add("bg_white");
        break;
      case "pending":
        status_label.getStyleClass().add("bg_orange");
        break;
      case "finished":
        status_label.getStyleClass().add("bg_green");
        break;
      case "closed":
        status_label.getStyleClass().add("bg_white");
        break;
      default:
        status_label.getStyleClass().add("bg_white");
        break;
    }

    GridPane paneCercle = new GridPane();
    paneCercle.setAlignment(Pos.CENTER);
    paneCercle.setVgap(5);
    paneCercle.setHgap(5);
    paneCercle.setPrefWidth(pane_name_line.getPrefWidth() * 0.08);
    paneCercle.setPrefHeight(pane_name_line.getPrefWidth() * 0.07);

    // One circle is sized as if there were two, so it keeps half the circle area instead of
    // filling it; with a name row 400 px wide the circle area is 32 px and a single circle is 16
    // px.
    nb_cercle = nb_cercle == 1 ? 2 : nb_cercle;
    int j = 0;
    for (SupplementSource supplementSource : status_screen) {
      Label status_screen_label = new Label();
      status_screen_label.setPrefWidth(paneCercle.getPrefWidth() / nb_cercle);
      status_screen_label.setPrefHeight(paneCercle.getPrefWidth() / nb_cercle);
      status_screen_label.getStyleClass().add("cercle");
      // Statuses other than start, pending or finished give a circle with no colour class.
      switch (supplementSource.getStatus()) {
        case "start":
          status_screen_label.getStyleClass().add("bg_white");
          break;
        case "pending":
          status_screen_label.getStyleClass().add("bg_orange");
          break;
        case "finished":
          status_screen_label.getStyleClass().add("bg_green");
          break;
      }
      paneCercle.add(status_screen_label, j, 0);
      j++;
    }

    pane_name_line.add(name_product_line, 0, 0);
    pane_name_line.add(paneCercle, 1, 0);
    // The reprint button is shown only for lines whose label was printed at least once.
    if (line.getNbPrint() > 0) {
      pane_name_line.add(btn_printer, 2, 0);
    }
    paneOrder.add(pane_name_line, 0, i);
    i++;

    List<Supplement> line_supplements = new ArrayList<>();

    // Supplements with no item belong to the line itself and are listed right under it.
    for (Supplement supplement : line.getSupplementCollection()) {
      if (supplement.getIdItem() == null) {
        line_supplements.add(supplement);
      }
    }

    i = this.addPaneSupplement(line_supplements, i, paneOrder, line.getStatus(), order.getCanceled(), line, order, num_order);

    for (Item item : line.getItemCollection()) {
      List<Supplement> item_supplements = new ArrayList<>();
      for (Supplement supplement : line.getSupplementCollection()) {
        // Item supplements are matched by item id; ids are compared with Objects.equals so a null
        // id matches only another null.
        if (supplement.getIdItem() != null && Objects.equals(supplement.getIdItem().getId(), item.getId())) {
          item_supplements.add(supplement);
        }
      }

      // An item is shown green when every screen entry of its supplements is finished, which also
      // holds when it has none.
      String status_item = "finished";
      for (Supplement supplement : item_supplements) {
        for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
          if (!screenSupplement.getStatus().equals("finished")) {
            status_item = "";
            break;
          }
        }
      }

      GridPane pane_item = new GridPane();
      pane_item.setPrefWidth(Utils.getSize().getWidth() * 0.25);
      pane_item.setPrefHeight(this.height_element);
      this.height_bloc_order += this.height_element;

      Label label_left = new Label();

      Label name_product_item = new Label(item.printQuantity() + " X " + item.getName().toUpperCase());

      if (!order.getRecallBipper() && "later".equals(line.getTimeServed())) {
        name_product_item.setFont(Font.font("Verdana", FontPosture.ITALIC, 14));
        name_product_item.setDisable(true);
      } else {
        name_product_item.getStyleClass().add("text_size_14");
      }
      name_product_item.setAlignment(Pos.CENTER_LEFT);

      if (order.getCanceled()) {
        name_product_item.getStyleClass().add("text_red");
      }

      if (status_item.equals("finished") && !order.getCanceled()) {
        name_product_item.getStyleClass().add("text_2ecc71");
      }

      name_product_item.getStyleClass().add("bg_white");

      // The empty 20 % label on the left indents the item under its line.
      label_left.setPrefWidth(pane_item.getPrefWidth() * 0.2);
      label_left.setPrefHeight(this.height_element);
      name_product_item.setPrefWidth(pane_item.getPrefWidth() * 0.8);
      name_product_item.setPrefHeight(this.height_element);

      pane_item.add(label_left, 0, 0);
      pane_item.add(name_product_item, 1, 0);
      paneOrder.add(pane_item, 0, i);
      i++;

      i = this.addPaneSupplement(item_supplements, i, paneOrder, item.getStatus(), order.getCanceled(), line, order, num_order);
    }

    return i;
  }

  /**
   * Builds the "BIP" block showing the order's pager number, coloured by age: under 8 minutes, 8
   * to 11, 12 to 29, and 30 or more each get their own class; for example 10 minutes gives
   * bg_f9ca24.
   */
  private GridPane addPaneBipp(OrderInfo order, double prefWidth, double prefHeight) {
    GridPane pane_bipper = new GridPane();
    pane_bipper.setPrefWidth(prefWidth);
    pane_bipper.setPrefHeight(prefHeight);

    Label label_bipp = new Label("BIP");
    label_bipp.setAlignment(Pos.BOTTOM_CENTER);
    Label label_val_bipp = new Label(String.valueOf(order.getBipper()));
    label_val_bipp.setAlignment(Pos.TOP_CENTER);

    label_bipp.setPrefWidth(pane_bipper.getPrefWidth());
    label_bipp.setPrefHeight(pane_bipper.getPrefHeight() * 0.5);
    label_val_bipp.setPrefWidth(pane_bipper.getPrefWidth());
    label_val_bipp.setPrefHeight(pane_bipper.getPrefHeight() * 0.5);

    label_bipp.getStyleClass().add("text_size_16");
    label_val_bipp.getStyleClass().add("text_size_16");
    label_val_bipp.getStyleClass().add("text_white");
    label_bipp.getStyleClass().add("text_white");
    long time_order = order.getCreated().getTime();

    int time_elapsed = getTimeElapsed(time_order);

    if (time_elapsed < 8) {
      pane_bipper.getStyleClass().add("bg_6ab04c");
    }
    if (time_elapsed >= 8 && time_elapsed < 12) {
      pane_bipper.getStyleClass().add("bg_f9ca24");
    }
    if (time_elapsed >= 12 && time_elapsed < 30) {
      pane_bipper.getStyleClass().add("bg_f0932b");
    }
    if (time_elapsed >= 30) {
      pane_bipper.getStyleClass().add("bg_eb4d4b");
    }

    pane_bipper.add(label_bipp, 0, 0);
    pane_bipper.add(label_val_bipp, 0, 1);
    return pane_bipper;
  }

  /**
   * Status of one preparation screen together with the names of the supplements it handles.
   */
  private class SupplementSource {

    private List<String> supplements;
    private String status;

    public SupplementSource(String status, List<String> supplements) {
      this.supplements = supplements;
      this.status = status;
    }

    public SupplementSource(String status) {
      this.supplements = new ArrayList<>();
      this.status = status;
    }

    public List<String> getSupplements() {
      return supplements;
    }

    public void setSupplements(List<String> supplements) {
      this.supplements = supplements;
    }

    /**
     * Joins the supplement names with "+"; for an empty list the result is an empty string.
     */
    public String getText_supplements() {
      String[] tabSupplement = new String[this.supplements.size()];
      tabSupplement = supplements.toArray(tabSupplement);
      String supplement_text = String.join("+", tabSupplement);
      return supplement_text;
    }

    public String getStatus() {
      return status;
    }

    public void setStatus(String status) {
      this.status = status;
    }

  }

  /**
   * Switches to history for dateCurrent and shows the date bar; clearing the grid first removes
   * the old page before the new fetch runs.
   */
  public void loadOrderFinished() {
    this.type_orders = "finished";
    this.orders_pane.getChildren().clear();
    pane_date.setVisible(true);
    this.selectButton(btn_hitorique);
    this.deselectButton(btn_orders);
    this.deselectButton(btn_later);
    this.loadOrders();
  }

  /**
   * Switches back to the pending view and hides the date bar.
   */
  public void loadOrderPending() {
    this.type_orders = "pending";
    this.orders_pane.getChildren().clear();
    pane_date.setVisible(false);
    this.selectButton(btn_orders);
    this.deselectButton(btn_hitorique);
    this.deselectButton(btn_later);
    this.loadOrders();
  }

  /**
   * Gives the active tab larger text and a coloured bottom border; each class is checked before
   * being added or removed, so repeated calls leave one copy.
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
   * Reverse of selectButton: small text and no border.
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
   * Only acts in pending mode. The label is printed first; the print counter is raised only when
   * the configured printer answers; the line is then validated. An IOException from printing is
   * logged and the line is not validated.
   */
  private void validLine(LineOrder line, int bipper, int size, String typeOrder, String num_order) {
    if (this.type_orders.equals("pending")) {
      try {
        printLabel(line, bipper, size, typeOrder, num_order);
          if(Utils.isPrinterConnected(appConfig.getPrinterIpAdress())){
            lineService.setNbPrint(line.getId());
          }
        this.lineService.validLine(line);

      } catch (IOException ex) {
        LogToFile.log("severe", ex.getMessage(), ex);
      }
    }

  }

  private void printLabel(LineOrder line, int bipper, int size, String typeOrder, String num_order) throws IOException {
    PrinterUtils pinter = new PrinterUtils();
    pinter.printLabelKitchen(line, size, bipper, typeOrder, num_order);
  }

  /**
   * The order is removed from the screen before the service call, so the card disappears at once;
   * the pager number is read before validation and then used to call the pager.
   */
  private void validOrder(OrderInfo order) {
      this.loadLocal(order);
      new Thread(() -> {
          Platform.runLater(new Runnable() {
              @Override
              public void run() {
                  int bipper = order.getBipper();
                  orderService.validOrder(order);
                  sendBipper(bipper);
              }
          });
      }).start();

  }

  @Override
  public void exit() {
    System.exit(0);
  }

  /**
   * Moves one page forward without rebuilding; stays put on the last page.
   */
  public void next(){
    if(page < paneOrders.size()-1){
      page ++;
      orders_pane.getChildren().clear();
      orders_pane.add(paneOrders.get(page), 0, 0);
    }
  }
  
  /**
   * Moves one page back; stays put on the first page.
   */
  public void previous(){
    if(page > 0){
      page --;
      orders_pane.getChildren().clear();
      orders_pane.add(paneOrders.get(page), 0, 0);
    }
  }

  private List<LineOrder> sortLines(OrderInfo order) {
    List<LineOrder> lines = new ArrayList<>();
    List<LineOrder> lines_sp = new ArrayList<>();
    List<LineOrder> lines_emp = new ArrayList<>();
    for (LineOrder line : order.getLineOrderCollection()) {
      if (line.getTypeOrder() == null) {
        line.setTypeOrder(order.getType());
      }
      if (line.getTypeOrder() != null && line.getTypeOrder().equals("Sur Place")) {
        lines_sp.add(line);
      } else {
        lines_emp.add(line);
      }
    }
    lines.addAll(lines_sp);
    lines.addAll(lines_emp);
    return lines;
  }

  /**
   * Stable split: lines served "now" (any case) first, then all others, each group in original
   * order; lines without a type also inherit the order type here, changing the line objects.
   */
  private List<LineOrder> sortLinesByTimeOrder(OrderInfo order) {
    List<LineOrder> lines = new ArrayList<>();
    List<LineOrder> lines_sp = new ArrayList<>();
    List<LineOrder> lines_emp = new ArrayList<>();

    for (LineOrder line : order.getLineOrderCollection()) {
      if (line.getTypeOrder() == null) {
        line.setTypeOrder(order.getType());
      }
      if (line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("now")) {
        lines_sp.add(line);
      } else {
        lines_emp.add(line);
      }
    }
    lines.addAll(lines_sp);
    lines.addAll(lines_emp);
    return lines;
  }

  private void addTypeLine(GridPane paneOrder, String type, int i) {
    Label type_label = new Label(type);
    type_label.setAlignment(Pos.CENTER);
    type_label.setTextAlignment(TextAlignment.CENTER);
    type_label.setPrefWidth(Utils.getSize().getWidth() * 0.25);
    type_label.setPrefHeight(this.height_element);
    this.height_bloc_order += this.height_element;

    if (type != null && type.equals("Sur Place")) {
      type_label.getStyleClass().add("bg_f8a5c2");
    } else {
      type_label.getStyleClass().add("bg_00cec9");
    }
    type_label.getStyleClass().add("text_size_20");
    paneOrder.add(type_label, 0, i);
  }

  /**
   * Lists supplement names as clickable rows wrapped to about 30 characters; each row validates
   * the parent line like clicking the line itself and adds a row to the card height.
   */
  private int addPaneSupplement(List<Supplement> list_supplements, int i, GridPane paneOrder, String status, boolean canceled, LineOrder line, OrderInfo order, String num_order) {
    List<Screens> screens = new ArrayList<>();
    List<SupplementSource> new_supplements = new ArrayList<>();
    List<String> supplements_no_prepared = new ArrayList<>();
    for (Supplement supplement : list_supplements) {
      if(supplement.getScreenSupplementCollection() == null || supplement.getScreenSupplementCollection().isEmpty()){
        supplements_no_prepared.add(supplement.printNameAlias());
      }
      for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
        int found = -1;
        for (Screens screen : screens) {
          if (Objects.equals(screenSupplement.getIdScreen().getId(), screen.getId())) {
            found = 1;
          }
        }
        if (found == -1) {
          screens.add(screenSupplement.getIdScreen());
        }
      }
    }
    for (Screens screen : screens) {
      String status_supplement = "";
      List<String> text_supplement = new ArrayList<>();
      for (Supplement supplement : list_supplements) {
        for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
          if (Objects.equals(screen.getId(), screenSupplement.getIdScreen().getId())) {
            text_supplement.add(supplement.printNameAlias());
            status_supplement = screenSupplement.getStatus();
          }
        }
      }
      new_supplements.add(new SupplementSource(status_supplement, text_supplement));
    }
    if(!supplements_no_prepared.isEmpty()){
       new_supplements.add(new SupplementSource("start", supplements_no_prepared)); 
    }
     List<String> text_supplement = new ArrayList<>();
      List<String> final_supplement = new ArrayList<>();
      // Greedy wrapping of supplement names into rows of at most 30 characters. Only name lengths
      // are counted, not the "+" joiners. For example, names of 12, 12 and 10 chars give 12+12=24
      // on the first row; 24+10=34 > 30 starts a new row. A longer name has a row of its own.
      for (Supplement supplement : list_supplements) {
        if (text_supplement.isEmpty() || (this.lengthList(text_supplement) + supplement.printNameAlias().length()) <= 30) {
            text_supplement.add(supplement.printNameAlias());
        }
        else{
          final_supplement.add(this.getStringList(text_supplement));
          text_supplement.clear();
          text_supplement.add(supplement.printNameAlias());
        }
      }
      if(text_supplement.size() > 0){
          final_supplement.add(this.getStringList(text_supplement));
      }
      for (String supplement : final_supplement) {
        GridPane paneSupplement = new GridPane();
        paneSupplement.setAlignment(Pos.CENTER_LEFT);
        paneSupplement.setPrefWidth(Utils.getSize().getWidth() * 0.25);
        paneSupplement.setPrefHeight(this.height_element);
        this.height_bloc_order += this.height_element;
        Button supplement_label = new Button(supplement.toUpperCase());
        // Same greyed italic look as the line for "later" lines of a non-recalled order.
        if (!order.getRecallBipper() && "later".equals(line.getTimeServed())) {
          supplement_label.setFont(Font.font("Verdana", FontPosture.ITALIC, 13));
          supplement_label.setDisable(true);
        } else {
          supplement_label.getStyleClass().add("text_size_13");
        }
        supplement_label.getStyleClass().add("bg_white");
        supplement_label.setPadding(new Insets(0, 0, 0, 15));
        supplement_label.setPrefWidth(paneSupplement.getPrefWidth() * 0.8);
        supplement_label.setPrefHeight(paneSupplement.getPrefHeight());
        supplement_label.setOnAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent event) {
            validLine(line, order.getBipper(), order.getLineOrderCollection().size(), order.getType(), num_order);
          }
        });
        paneSupplement.add(supplement_label, 0, 0);
        if (canceled) {
          supplement_label.getStyleClass().add("text_red");
        }
        paneOrder.add(paneSupplement, 0, i);
        i++;        
      }
    return i;
  }

  /**
   * Whole minutes since the given epoch time, rounded toward zero: 125000 ms gives 2, and a time
   * up to a minute in the future gives 0.
   */
  public int getTimeElapsed(long time_order) {
    Date date = new Date();
    long diff = date.getTime() - time_order;
    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
    return (int)minutes;
  }

  /**
   * Joins names with "+", e.g. ["SAUCE", "FROMAGE"] gives "SAUCE+FROMAGE".
   */
  private String getStringList(List<String> supplements) {
    String[] tabSupplement = new String[supplements.size()];
    tabSupplement = supplements.toArray(tabSupplement);
    String supplement_text = String.join("+", tabSupplement);
    return supplement_text;
  }

  /**
   * Sums the name lengths only, without the "+" separators that getStringList adds.
   */
  private int lengthList(List<String> supplements) {
    int length = 0;
    for (String supplement : supplements) {
      length += supplement.length();
    }
    return length;
  }

  /**
   * Groups supplements by screen, screens in first-seen order; each entry gets the names routed
   * there and the status of the last matching screen entry, e.g. two supplements on screen A with
   * statuses start then finished give one entry "finished".
   */
  private List<SupplementSource> getScreenStatus(List<Supplement> list_supplements) {
    List<Screens> screens = new ArrayList<>();
    List<SupplementSource> new_supplements = new ArrayList<>();

    for (Supplement supplement : list_supplements) {
      for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
        int found = -1;
        for (Screens screen : screens) {
          if (Objects.equals(screenSupplement.getIdScreen().getId(), screen.getId())) {
            found = 1;
          }
        }
        if (found == -1) {
          screens.add(screenSupplement.getIdScreen());
        }
      }
    }
    for (Screens screen : screens) {
      String status_supplement = "";
      List<String> text_supplement = new ArrayList<>();
      for (Supplement supplement : list_supplements) {
        for (ScreenSupplement screenSupplement : supplement.getScreenSupplementCollection()) {
          if (Objects.equals(screen.getId(), screenSupplement.getIdScreen().getId())) {
            text_supplement.add(supplement.printNameAlias());
            status_supplement = screenSupplement.getStatus();
          }
        }
      }
      new_supplements.add(new SupplementSource(status_supplement, text_supplement));
    }

    return new_supplements;
  }

  /**
   * Shows orders held for later; the date bar is hidden as in pending mode.
   */
  public void loadOrderLater() {
    this.type_orders = "orders_later";
    this.orders_pane.getChildren().clear();
     pane_date.setVisible(false);
    this.selectButton(btn_later);
    this.deselectButton(btn_orders);
    this.deselectButton(btn_hitorique);
    this.loadOrders();
  }

  /**
   * Moves the history day forward by one, with Calendar handling month and year rollover
   * (31-12-2023 becomes 01-01-2024), then refreshes the label and reloads.
   */
  public void increase() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(this.dateCurrent);
    cal.add(Calendar.DATE, 1);
    this.dateCurrent = cal.getTime();
    this.setDateCurrent();
    Platform.runLater(new  Runnable(){
      @Override
      public void run(){
        loadOrders();
      }
    });    
  }

  /**
   * Same as increase but one day back.
   */
  public void decrease() {
    Calendar cal = Calendar.getInstance();
    cal.setTime(this.dateCurrent);
    cal.add(Calendar.DATE, -1);
    this.dateCurrent = cal.getTime() ;
    this.setDateCurrent();
     Platform.runLater(new  Runnable(){
      @Override
      public void run(){
        loadOrders();
      }
    });   
  }

  private void setDateCurrent() {
    this.label_date.setText(formatterDayMonthYear.format(dateCurrent));
  }
  
  /**
   * The pager is called only when a serial port is configured; an empty or null port skips it.
   */
  private void sendBipper(int bipper){
      //On lance le bipper
      System.out.println("appConfig.getBipperPort() : "+appConfig.getBipperPort());
      if (appConfig.getBipperPort() != null && ! appConfig.getBipperPort().isEmpty()) {
          BipperService bipperService = new BipperService(appConfig.getBipperPort());
          bipperService.initAndCallBipper(bipper);
      }
  }
   
  /**
   * Removing and rebuilding runs on the calling thread, which is the JavaFX thread when reached
   * from the send button.
   */
  private void loadLocal(OrderInfo order) {
      this.orders.remove(order);
      this.buildPane();
  }
  
}
