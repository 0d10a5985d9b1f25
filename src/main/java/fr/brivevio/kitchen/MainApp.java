package fr.brivevio.kitchen;

import fr.brivevio.kitchen.controllers.AbstractController;
import fr.brivevio.kitchen.services.NotificationClientService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts one kitchen screen: the settings file is the first argument, else config.properties in
 * the working directory.
 */
public class MainApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        List<String> args = getParameters().getRaw();
        // The first program argument, when given, names the settings file; otherwise
        // config.properties is read from the working directory.
        Utils.appConfig = new AppConfig(args.isEmpty() ? "config.properties" : args.get(0));
        // A new random token is drawn on every start, so it is never the same across runs.
        Utils.token = UUID.randomUUID().toString();
        showScreen(stage, Utils.appConfig);
    }

    /**
     * Loads the FXML of the screen type on the stage, hands its controller the settings and the
     * stage, registers it for the changes of the orders and starts it.
     */
    public static AbstractController showScreen(Stage stage, AppConfig appConfig) throws IOException {
        // Set before the FXML loads, so anything run while loading or in init already reads the
        // preparation time of these settings.
        Utils.PREPARATION_TIME = appConfig.getPreparationTime();
        String fxml;
        switch (appConfig.getScreenType()) {
            case FABRICATION:
                fxml = "/fxml/fabrication.fxml";
                break;
            case DRESSAGE:
                fxml = "/fxml/dressage.fxml";
                break;
            // Any screen type other than FABRICATION and DRESSAGE opens the output screen.
            default:
                fxml = "/fxml/sortie.fxml";
                break;
        }
        FXMLLoader loader = new FXMLLoader(MainApp.class.getResource(fxml));
        Parent root = loader.load();
        AbstractController controller = loader.getController();
        Scene scene = new Scene(root, Utils.getSize().getWidth(), Utils.getSize().getHeight());
        scene.getStylesheets().add("/styles/Styles.css");
        controller.setAppConfig(appConfig);
        controller.setStage(stage);
        // The controller is registered before init runs.
        NotificationClientService.getInstance(controller);
        stage.setTitle(appConfig.getScreenName());
        stage.setScene(scene);
        // init runs only after the settings, the stage and the scene are in place, since it may
        // use all three.
        controller.init();
        stage.show();
        return controller;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
