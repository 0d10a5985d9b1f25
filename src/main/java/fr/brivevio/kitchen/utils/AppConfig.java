/*
 * Loads a properties file once at construction and reads typed settings from it. Every getter goes
 * through get, which trims values and turns blank ones into null; getBoolean and getInt build on
 * it. Changes made on the object from getProperties stay in memory until save writes all
 * properties back to the same path.
 */
package fr.brivevio.kitchen.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of one screen, read from a plain properties file: one key per getter, named after
 * it. An empty value counts as unset.
 */
public class AppConfig {

    private final String path;
    private final Properties properties = new Properties();

    public AppConfig(String path) throws IOException {
        this.path = path;
        // A missing or unreadable file throws from the constructor, so no config object exists
        // without a loaded file. load on a stream reads ISO-8859-1 text.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
    }

    public String getPath() {
        return path;
    }

    public Properties getProperties() {
        return properties;
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            // store rewrites the whole file with this header and a date line; comments and key
            // order of the original file are lost.
            properties.store(out, "Kitchen screen settings");
        }
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // A value of "  6 " gives "6"; a missing key or one of only spaces gives null.
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    private boolean getBoolean(String key) {
        // Unset gives false, and only "true" in any letter case gives true: "yes" or "1" read as
        // false.
        return Boolean.parseBoolean(get(key));
    }

    private int getInt(String key, int value) {
        // An unset key gives the default; a value that is not an integer, such as "six", throws
        // NumberFormatException.
        return get(key) == null ? value : Integer.parseInt(get(key));
    }

    public String getScreenName() {
        return get("screenName");
    }

    public String getScreenTitle() {
        return get("screenTitle");
    }

    public KitchenConstants.SCREEN_TYPE getScreenType() {
        // An unset key makes valueOf throw NullPointerException, and a name that matches no
        // constant exactly, case included, throws IllegalArgumentException.
        return KitchenConstants.SCREEN_TYPE.valueOf(get("screenType"));
    }

    public boolean isIngredientIncluded() {
        return getBoolean("ingredientIncluded");
    }

    public boolean isAddHourToNumberOrder() {
        return getBoolean("addHourToNumberOrder");
    }

    public boolean isValidWithoutPrint() {
        return getBoolean("validWithoutPrint");
    }

    public boolean isAssembleOtpions() {
        return getBoolean("assembleOtpions");
    }

    public int getNumberColumn() {
        return getInt("numberColumn", 4);
    }

    public int getPreparationTime() {
        return getInt("preparationTime", Utils.PREPARATION_TIME);
    }

    /**
     * The order types the output screen shows; none means every type.
     */
    public List<String> getTypesOrder() {
        List<String> types = new ArrayList<>();
        if (get("typesOrder") != null) {
            // Empty pieces are dropped: "A, ,B" gives [A, B], and a value of just "," gives an
            // empty list.
            for (String type : get("typesOrder").split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    public String getPrinterIpAdress() {
        return get("printerIpAdress");
    }

    public String getBipperPort() {
        return get("bipperPort");
    }

    public String getTillIp() {
        return get("tillIp");
    }

    public String getScreenCallIp() {
        return get("screenCallIp");
    }

    public String getScreenCallPort() {
        return get("screenCallPort");
    }

    public String getScreenCallId() {
        return get("screenCallId");
    }

    public String getDbVendor() {
        return get("dbVendor");
    }

    public String getDbHostName() {
        return get("dbHostName");
    }

    public String getDbPort() {
        return get("dbPort");
    }

    public String getDbName() {
        return get("dbName");
    }

    public String getDbUsernName() {
        return get("dbUsernName");
    }

    public String getDbPassword() {
        return get("dbPassword");
    }
}
