/*
 * Reads and updates order lines and their per-screen status rows. Queries run on the shared
 * session inherited from the base DAO: each query reopens it if closed and closes it after
 * listing, so the returned entities are detached. Updates and deletes are bulk HQL statements,
 * each run in its own transaction on the session factory's current session, closed afterwards and
 * skipped entirely when no factory exists. Several queries share the deferred-line condition from
 * getRequestLaterLines, whose date parameter they bind from DateUtils.getDatePreparation.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class LineOrderDao extends AbstractDao<LineOrder> {

    /**
     * Opens the shared session only when it is missing or closed; an open session left by another
     * DAO is reused, because the field is static.
     */
    public LineOrderDao() {
        if (s == null || !s.isOpen()) {
            super.openSession();
        }
    }

    @Override
    protected Class<LineOrder> classType() {
        return LineOrder.class;
    }

    /**
     * Sets the status and update time of the single line with this id; an unknown id updates no
     * row and raises no error.
     */
    public void changeStatusLine(int idLine, String status, Date updatedAt) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.status = :newStatus,  L.updatedAt = :updatedAt where L.id = :idLine ";

            // The transaction is begun before the try, so the catch block always has a transaction
            // to roll back.
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("newStatus", status)
                        .setTimestamp("updatedAt", updatedAt)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                // Closing in finally releases the session whether the commit succeeded or the
                // exception is being rethrown.
                session.close();
            }
        }
    }


    @SuppressWarnings("all")
    public List<LineOrder> getLinesFinished(int idOrder, String screen_name) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // Joining the screen rows can yield one result per matching row, so a line linked to
        // several rows would repeat; the DISTINCT_ROOT_ENTITY transformer below collapses those
        // duplicates.
        String sql = "select L from LineOrder L" +
                " JOIN L.screenLineCollection SL " +
                " JOIN SL.idScreen SC " +
                " where  L.idOrder = :idOrder " +
                " and SL.status = 'finished'" +
                " and SC.name = :source";
        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setString("source", screen_name);
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        // Closing the shared session here detaches the returned lines, and the next query reopens
        // it.
        s.close();
        return list;

    }

    /**
     * Returns the order's lines not served later that are linked to the named screen.
     */
    public List<LineOrder> getLinesNolater(int idOrder, String screen_name, boolean finished) {
        // With finished true, the clause leaves out lines whose screen row is finished; with
        // false, an empty string is added and any screen status matches.
        String request_state = finished ? " and SL.status <> 'finished' " : "";
        if (!s.isOpen()) {
            super.openSession();
        }
        String sql = "select L from LineOrder L" +
                " JOIN L.screenLineCollection SL " +
                " JOIN SL.idScreen SC " +
                " where  L.idOrder = :idOrder " +
                "and L.timeServed <> 'later' " +
                request_state +
                " and SC.name = :source";
        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setString("source", screen_name);
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;

    }


    /**
     * Returns the order's unfinished lines on the named screen that are deferred, either marked
     * later or belonging to an order delivered after the preparation date.
     */
    public List<LineOrder> getLinesLater(int idOrder, String screen_name) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // The fragment refers to a :date parameter, so the date must be bound below before the
        // query runs.
        String request_later_lines=getRequestLaterLines();
        String sql = "select L from LineOrder L" +
                " JOIN L.screenLineCollection SL " +
                " JOIN SL.idScreen SC " +
                " where  L.idOrder = :idOrder " +
                request_later_lines +
                " and SL.status <> 'finished' "+
                "and SC.name = :source";

        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setString("source", screen_name);
        query.setParameter("date",  DateUtils.getDatePreparation());
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;

    }

    /**
     * Uses the same deferred-line condition without the screen join, so every deferred line of the
     * order is returned whatever its screen status.
     */
    public List<LineOrder> getLinesLater(int idOrder) {
        if (!s.isOpen()) {
            super.openSession();
        }
        String request_later_orders=getRequestLaterLines();
        String sql = "select L from LineOrder L" +
                " where  L.idOrder = :idOrder " +
                request_later_orders;
        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setParameter("date",  DateUtils.getDatePreparation());
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;

    }


    /**
     * Updates only the status row linking this line to this screen, leaving its rows on other
     * screens unchanged.
     */
    public void changeStatusScreenLine(int idLine, int screen, String status) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update ScreenLine SL set SL.status = :status where  SL.idLine= :idLine and SL.idScreen = :screen";

            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("status", status)
                        .setInteger("idLine", idLine)
                        .setInteger("screen", screen)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }

    }


    /**
     * Updates the line's status rows on every screen at once.
     */
    public void changeStatusScreenLine(int idLine, String status) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update ScreenLine SL set SL.status = :status where  SL.idLine= :idLine";

            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("status", status)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }

    }


    /**
     * Clears the print warning by storing 0; setPrintWarning stores 1.
     */
    public void setPrintValid(int idLine) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.printWarning = 0 where L.id = :idLine ";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }


    }

    public void setPrintWarning(int idLine) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.printWarning = 1 where L.id = :idLine ";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }

    /**
     * The increment happens inside the UPDATE statement, so no entity is loaded; for example, a
     * count of 2 becomes 3.
     */
    public void setNbPrint(int idLine) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            Transaction tx = session.beginTransaction();
            try {

                Query query = session.createQuery("update LineOrder L set L.nbPrint = L.nbPrint + 1 where L.id = :id");
                query.setParameter("id", idLine);
                query.executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }

    /**
     * Marks as finished every line of the order with this served time; the screen status rows are
     * not changed.
     */
    public void validOrderLines(int idOrder, String timeServed) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.status = :newStatus where L.idOrder = :idOrder and L.timeServed = :timeServed ";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("newStatus", "finished")
                        .setInteger("idOrder", idOrder)
                        .setString("timeServed", timeServed)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }

    }

    /**
     * Returns only the order's lines whose lineSuivi value is 0.
     */
    public List<LineOrder> getLinesByOrder(int idOrder) {
        // open session
        if (!s.isOpen()) {
            super.openSession();
        }
        String sql = "select L from LineOrder L" +
                " where  L.idOrder = :idOrder and L.lineSuivi = 0";
        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;
    }

    /**
     * Deletes every line of every order in one statement.
     */
    public void deleteAllLine() {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();

            String hqlUpdate = "delete from LineOrder";

            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }


        }
    }


    /**
     * Deletes the lines of all orders created before the date; the subquery selects orders, which
     * are compared with each line's order reference.
     */
    public void deleteOldLines(Date date) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "delete from LineOrder L WHERE L.idOrder IN (select O from OrderInfo O where O.created < :date)";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setParameter("date", date)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }

    /**
     * Deletes the lines of one order, matching the order id through the same kind of subquery as
     * deleteOldLines.
     */
    public void deleteLines(int idOrder) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "delete from LineOrder L WHERE L.idOrder IN (select O from OrderInfo O where O.id = :idOrder)";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setParameter("idOrder", idOrder)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }

    /**
     * Unlike getLinesByOrder, returns every line of the order without filtering on lineSuivi.
     */
    public List<LineOrder> getAllLines(int idOrder) {
        if (!s.isOpen()) {
            super.openSession();
        }
        String sql = "select L from LineOrder L where L.idOrder = :idOrder ";
        Query query = s.createQuery(sql);
        query.setInteger("idOrder", idOrder);
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;
    }

    /**
     * Writes the flag with setBoolean; getNotFinishedLines with its filter on keeps only lines
     * with valid = 0.
     */
    public void validLine(int idLine, boolean valid) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.valid = :valid where L.id = :idLine ";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setBoolean("valid", valid)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }

    /**
     * Returns the lines still unfinished on the named screen with hidden = 0 whose order has no
     * delivery date or one not after the preparation date. With filter_by_valid it also requires a
     * pending order, deleted = 0 and valid = 0.
     */
    public List<LineOrder> getNotFinishedLines(String screen_name, boolean filter_by_valid) {
        if (!s.isOpen()) {
            super.openSession();
        }
        // Each fragment ends with "and" so the fragments chain before the hidden test. For
        // example, filter_by_valid false gives "where (delivery date clause) and L.hidden = 0 and
        // ...".
        String request_delivery_date = " (L.idOrder.delivery_date  is null or L.idOrder.delivery_date <= :date) and ";
        String request_valid = filter_by_valid ? "L.idOrder.status = 'pending' and L.idOrder.deleted = 0 and L.valid = 0 and" : "";
        String sql = "select L from LineOrder L" +
                " JOIN L.screenLineCollection SL " +
                " JOIN SL.idScreen SC " +
                " where " + request_valid + request_delivery_date + " L.hidden = 0" +
                " and SL.status <> 'finished' and SC.name = :source";

        Query query = s.createQuery(sql);
        query.setString("source", screen_name);
        query.setParameter("date", DateUtils.getDatePreparation());
        query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<LineOrder> list = (List<LineOrder>) query.list();
        s.close();
        return list;
    }


    /**
     * Updates the status of the order's lines that have a row on this screen;
     * changeStatusScreenLinesByOrder updates the matching screen rows instead.
     */
    public void changeStatusLinesByOrder(int idOrder, String status, int screen) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.status = :status where L.idOrder = :idOrder and L.id in (select SL.idLine from ScreenLine SL where SL.idScreen = :screen)";

            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("status", status)
                        .setInteger("idOrder", idOrder)
                        .setInteger("screen", screen)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }

    }

    /**
     * Updates this screen's rows for every line of the order, leaving the lines' own status
     * unchanged.
     */
    public void changeStatusScreenLinesByOrder(int idOrder, String status, int screen) {
        // open session
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update ScreenLine SL set SL.status = :status where SL.idScreen = :screen and  SL.idLine in (select L.id from LineOrder L where L.idOrder = :idOrder) ";

            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("status", status)
                        .setInteger("screen", screen)
                        .setInteger("idOrder", idOrder)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }

    }


    /**
     * Writes the color on the single line with this id; an unknown id changes nothing.
     */
    public void setValidationColor(int idLine, String validationColor) {
        if (sessionFactory != null) {
            Session session = sessionFactory.getCurrentSession();
            String hqlUpdate = "update LineOrder L set L.validationColor = :validationColor where L.id = :idLine ";
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery(hqlUpdate)
                        .setString("validationColor", validationColor)
                        .setInteger("idLine", idLine)
                        .executeUpdate();
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            } finally {
                session.close();
            }
        }
    }


    /**
     * A line counts as deferred when it is marked later or its order has a delivery date after
     * :date, so callers must bind date. For example, with date set to today, a line whose order is
     * delivered tomorrow matches even if its served time is not later.
     */
    private String getRequestLaterLines() {
        String request_later_orders = " and (L.timeServed = 'later' or (L.idOrder.delivery_date  is not null and L.idOrder.delivery_date > :date))";
        return request_later_orders;
    }
}
