package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.dao.OrderDao;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells the screen's controller when the orders changed: at once for a change made by this
 * screen, and within POLL_PERIOD ms for one made by another screen or by the till.
 */
public class NotificationClientService {

    public static final String UPDATE_ORDERS_EVT = "update_orders";
    public static final long POLL_PERIOD = 2000;

    private static NotificationClientService m_instance;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final OrderDao orderDao = new OrderDao();
    private Date lastUpdated;

    public static synchronized NotificationClientService getInstance(PropertyChangeListener listener) {
        // Synchronized, so two first calls cannot build two instances and two timers.
        if (m_instance == null) {
            m_instance = new NotificationClientService();
        }
        if (listener != null) {
            // Each call with the same listener adds it again, and it is then called once per
            // addition.
            m_instance.support.addPropertyChangeListener(listener);
        }
        return m_instance;
    }

    private NotificationClientService() {
        // A daemon timer does not keep the program running; the first check comes POLL_PERIOD ms
        // after creation.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                checkLastUpdate();
            }
        }, POLL_PERIOD, POLL_PERIOD);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    public void sendNotificationMysql() {
        // Old and new values are both null, so PropertyChangeSupport always fires the event.
        support.firePropertyChange(new PropertyChangeEvent(this, UPDATE_ORDERS_EVT, null, null));
    }

    /**
     * Fires when the last update stamped by another token, or by none, has moved.
     */
    private void checkLastUpdate() {
        try {
            Date last = orderDao.getLastUpdatedOrderDate();
            // lastUpdated starts null, so the first date read fires once. Listeners run on the
            // timer thread.
            if (last != null && !last.equals(lastUpdated)) {
                lastUpdated = last;
                sendNotificationMysql();
            }
        } catch (Exception ex) {
            LogToFile.log("severe", ex.getMessage(), ex);
        }
    }
}
