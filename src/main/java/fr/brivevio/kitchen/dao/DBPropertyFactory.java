/*
 * Builds the Hibernate connection settings from the application configuration: a JDBC URL, a
 * dialect, and optional credentials. The configured vendor label is first mapped by getVendorName
 * to a short vendor name, which both fills the URL scheme and selects the dialect. Each setting
 * whose inputs are null is left unset.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.utils.AppConfig;

public class DBPropertyFactory {

    private static final String VENDOR_DERBY = "derby";
    private static final String VENDOR_MYSQL = "mysql";


    /**
     * Pairs the short name used in URLs and in the dialect switch with the label that
     * configuration values are matched against, ignoring case.
     */
    public enum DB_VENDOR {
        DERBY(VENDOR_DERBY, "Derby"),
        MYSQL(VENDOR_MYSQL, "MySQL"),
        OTHER("other", "Autre");


        private final String name;
        private final String label;

        DB_VENDOR(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }
    }

    public static DatabaseProperties create(AppConfig appConfig){
        DatabaseProperties databaseProperties = new DatabaseProperties();
        // The URL is written only when host, database name and port are all present; otherwise no
        // URL property is set.
        if (appConfig.getDbHostName()!=null&& appConfig.getDbName()!=null && appConfig.getDbPort()!=null){
            String vendorName=getVendorName(appConfig.getDbVendor());
            String url = "jdbc:"+vendorName+"://"+
                    appConfig.getDbHostName()+":"+ appConfig.getDbPort()+"/"+appConfig.getDbName();
            if (VENDOR_MYSQL.equalsIgnoreCase(vendorName)) {
                url = url+ "?serverTimezone=UTC&allowPublicKeyRetrieval=true&useSSL=false";
            }
            databaseProperties.setProperty("hibernate.connection.url", url);
        }
        // This switches on the vendor name mapped by getVendorName, so a null vendor counts as
        // any other one.
        switch (getVendorName(appConfig.getDbVendor())) {
            case VENDOR_MYSQL:
                databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL57Dialect");
                break;
            case VENDOR_DERBY:
                databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
                break;
            default:
                databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.Dialect");
                break;
        }

        // A null user name or password leaves that setting out instead of writing an empty value.
        if (appConfig.getDbUsernName()!=null)
            databaseProperties.setProperty("hibernate.connection.username", appConfig.getDbUsernName() );
        if (appConfig.getDbPassword()!=null)
            databaseProperties.setProperty("hibernate.connection.password", appConfig.getDbPassword() );
        return databaseProperties;
    }

    public static String getVendorName(String property) {
        if (DB_VENDOR.DERBY.label.equalsIgnoreCase(property)) {
            return DB_VENDOR.DERBY.name;
        }
        if (DB_VENDOR.MYSQL.label.equalsIgnoreCase(property)) {
            return DB_VENDOR.MYSQL.name;
        }
        return DB_VENDOR.OTHER.name;
    }
}
