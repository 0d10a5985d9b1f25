package fr.brivevio.kitchen.utils;

import fr.brivevio.kitchen.dao.DBPropertyFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HibernateTools {

    public static SessionFactory sessionFactory;

    /**
     * Builds the session factory from hibernate.cfg.xml and the database settings of
     * Utils.appConfig on first use, then opens a session on it.
     */
    public static synchronized Session openSession() {
        // The method is synchronized so two first callers cannot build two factories.
        // Utils.appConfig must be set before the first call; later changes to it do not reach a
        // factory already built.
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure()
                    .addProperties(DBPropertyFactory.create(Utils.appConfig))
                    .buildSessionFactory();
        }
        return sessionFactory.openSession();
    }
}
