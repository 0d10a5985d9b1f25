/*
 * Reads and deletes the per-screen states of order lines with HQL, on top of AbstractDao.
 * getScreensLine runs its query on s, closes s before returning, and reopens it through
 * openSession on the next call if it is closed. The delete methods pass their statement to
 * executeUpdate with one named parameter or none.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.ScreenLine;

import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;

public class ScreenLineDao extends AbstractDao<ScreenLine> {

    public ScreenLineDao() {
        if (s == null || !s.isOpen()) {
            super.openSession();
        }
    }

    @Override
    protected Class<ScreenLine> classType() {
        return ScreenLine.class;
    }

    //Charger les états d'une ligne sur un écran
    @SuppressWarnings("unchecked")
    public List<ScreenLine> getScreensLine(int idLine, String screen_name) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // The join to the screen lets the screen be matched by its name, not its id; a line with
        // no state on that screen gives an empty list.
        Query query = s.createQuery("select SL from ScreenLine SL JOIN SL.idScreen SC where SL.idLine = :idLine and SC.name = :source");
        query.setInteger("idLine", idLine);
        query.setString("source", screen_name);
        List<ScreenLine> list = query.list();
        s.close();
        return list;
    }

    public void deleteAllScreenLine() {
        executeUpdate("delete from ScreenLine", null, null);
    }

    //Supprimer les états des lignes des anciennes commandes
    public void deleteOldIScreenLine(Date date) {
        // Each state of a line whose order was created strictly before date is removed, whatever
        // its status: with midnight today, every state of yesterday's orders goes.
        executeUpdate("delete from ScreenLine SL WHERE SL.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.created < :date)", "date", date);
    }

    public void deleteScreenLine(int idOrder) {
        executeUpdate("delete from ScreenLine SL WHERE SL.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.id = :idOrder)", "idOrder", idOrder);
    }
}
