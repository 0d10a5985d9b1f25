/*
 * Reads and deletes the per-screen states of supplements with HQL, on top of AbstractDao.
 * getScreensSupplement runs its query on s, closes s before returning, and reopens it through
 * openSession on the next call if it is closed. The deletes find supplements through their line
 * and that line's order, and pass one named parameter or none to executeUpdate.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.ScreenSupplement;

import java.util.Date;
import java.util.List;

import org.hibernate.query.Query;

public class ScreenSupplementDao extends AbstractDao<ScreenSupplement> {

    public ScreenSupplementDao() {
        if (s == null || !s.isOpen()) {
            super.openSession();
        }
    }

    @Override
    protected Class<ScreenSupplement> classType() {
        return ScreenSupplement.class;
    }

    //Charger les états d'un supplément sur un écran
    @SuppressWarnings("unchecked")
    public List<ScreenSupplement> getScreensSupplement(int idSupplement, String screen_name) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // The screen is matched by its name through the join; a supplement with no state on that
        // screen gives an empty list.
        Query query = s.createQuery("select SS from ScreenSupplement SS JOIN SS.idScreen SC where SS.idSupplement = :idSupplement and SC.name = :source");
        query.setInteger("idSupplement", idSupplement);
        query.setString("source", screen_name);
        List<ScreenSupplement> list = query.list();
        s.close();
        return list;
    }

    public void deleteAllScreenSupplement() {
        executeUpdate("delete from ScreenSupplement", null, null);
    }

    //Supprimer les états des suppléments des anciennes commandes
    public void deleteOldScreenSupplement(Date date) {
        // The supplement is reached through its own idLine with inner joins, so a supplement whose
        // idLine is null is never matched, even when it has an item.
        executeUpdate("delete from ScreenSupplement SS WHERE SS.idSupplement IN (select S from Supplement S JOIN S.idLine L JOIN L.idOrder O where O.created < :date)", "date", date);
    }

    public void deleteScreenSupplement(int idOrder) {
        executeUpdate("delete from ScreenSupplement SS WHERE SS.idSupplement IN (select S from Supplement S JOIN S.idLine L JOIN L.idOrder O where O.id = :idOrder)", "idOrder", idOrder);
    }
}
