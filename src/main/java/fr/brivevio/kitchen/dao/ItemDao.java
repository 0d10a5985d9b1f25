/*
 * Reads and changes Item rows through Hibernate, using AbstractDao's session s and sessionFactory.
 * The two read methods open s when it is closed and close it after listing, so each call runs in
 * its own session. validItems runs two updates in one transaction on the current session, and the
 * delete methods pass a query with at most one named parameter to executeUpdate.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class ItemDao extends AbstractDao<Item> {

    public ItemDao() {
        // The reads below reopen the session anyway when it is closed, since each of them closes s
        // after its query.
        if (s == null || !s.isOpen()) {
            super.openSession();
        }
    }

    @Override
    protected Class<Item> classType() {
        return Item.class;
    }

    //Charger les items d'une ligne affichés sur un écran
    @SuppressWarnings("unchecked")
    public List<Item> getItems(int idLine, String screen_name) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // Distinct shows an item once even when several ScreenItem rows of that screen point at
        // it.
        Query query = s.createQuery("select distinct SI.idItem from ScreenItem SI JOIN SI.idScreen SC where SI.idItem.idLine.id = :idLine and SC.name = :source");
        query.setParameter("idLine", idLine);
        query.setString("source", screen_name);
        List<Item> list = query.list();
        s.close();
        return list;
    }

    /**
     * The item counterpart of LineOrderDao.getNotFinishedLines: the items not finished on the
     * screen, with the same delivery-date rule and, with filter_by_valid, only those of valid
     * lines of pending orders.
     */
    @SuppressWarnings("unchecked")
    public List<Item> getNoFinishedItems(String screen_name, boolean filter_by_valid) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // The extra filter keeps only items of lines not yet valid on pending, non-deleted orders;
        // without it, items of orders in any status match.
        String request_valid = filter_by_valid ? " and O.status = 'pending' and O.deleted = 0 and L.valid = 0" : "";
        String sql = "select distinct I from ScreenItem SI JOIN SI.idItem I JOIN I.idLine L JOIN L.idOrder O JOIN SI.idScreen SC" +
                " where (O.delivery_date is null or O.delivery_date <= :date) and L.hidden = 0" + request_valid +
                " and SI.status <> 'finished' and SC.name = :source";
        Query query = s.createQuery(sql);
        query.setString("source", screen_name);
        query.setParameter("date", DateUtils.getDatePreparation());
        List<Item> list = query.list();
        s.close();
        return list;
    }

    //Valider les items d'une ligne, sur tous les écrans
    public void validItems(int idLine) {
        // Without a session factory nothing is updated and no error is raised.
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery("update Item I set I.status = :newStatus where I.idLine.id = :idLine")
                        .setParameter("newStatus", "finished")
                        .setParameter("idLine", idLine)
                        .executeUpdate();
                // Both the items and their per-screen ScreenItem rows become finished in one
                // transaction, so no screen lists them any more. A runtime failure rolls both
                // updates back and is rethrown.
                session.createQuery("update ScreenItem SI set SI.status = :newStatus where SI.idItem IN (select I from Item I where I.idLine.id = :idLine)")
                        .setParameter("newStatus", "finished")
                        .setParameter("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                // The session is closed on success and on failure alike.
                session.close();
            }
        }
    }

    public void deleteAllItem() {
        // No parameter name or value is passed, so the query deletes every Item row.
        executeUpdate("delete from Item", null, null);
    }

    //Supprimer les items des anciennes commandes
    public void deleteOldItems(Date date) {
        // Removes the items whose line belongs to an order created strictly before the given date.
        executeUpdate("delete from Item I where I.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.created < :date)", "date", date);
    }

    public void deleteItems(int idOrder) {
        executeUpdate("delete from Item I where I.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.id = :idOrder)", "idOrder", idOrder);
    }
}
