/*
 * Provides the base for entity DAOs: one static Hibernate session, shared by every subclass and
 * opened when the class loads, plus the session factory for bulk statements. Subclasses supply the
 * entity class through classType, which list and find use for their query or lookup. Each read or
 * write first reopens the shared session if it was closed, so callers may close it between calls.
 * Writes wrap one save, update or remove in a transaction on that session, while executeUpdate
 * uses the factory's current session and closes it afterwards.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.utils.HibernateTools;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public abstract class AbstractDao<T> {

    /**
     * Static, so every subclass reads and replaces this same session; closing it through one DAO
     * closes it for all.
     */
    protected static Session s = HibernateTools.openSession();
    /**
     * Bulk statements check this for null and do nothing at all when it is.
     */
    protected static SessionFactory sessionFactory = HibernateTools.sessionFactory;


    /**
     * Names the mapped entity; list puts its fully qualified name into the HQL text and find
     * passes it to Session.find.
     */
    protected abstract Class<T> classType();


    /**
     * Replaces the shared session with a fresh one when it is missing or closed, and leaves an
     * open one untouched.
     */
    protected void openSession(){
        if (s ==null || (s != null && !s.isOpen()) ){
            s = HibernateTools.openSession();
        }
    }

    public void close(){
        if (s != null){
            s.close();
        }
    }


    @SuppressWarnings("unchecked")
    public List<T> list() {
        if (!s.isOpen()) {
            openSession();
        }
        // Clearing the persistence context makes the query build fresh entities rather than return
        // instances cached by earlier calls on the shared session.
        s.clear();
        // For example, an entity class p.LineOrder gives the HQL text "from p.LineOrder".
        Query query = s.createQuery("from " + classType().getName());
        return query.list();
    }


    public T find(Object id) {
        if (s == null || !s.isOpen()) {
            openSession();
        }
        // Returns null when no row has that id.
        return s.find(classType(), id);
    }

    /**
     * A failure inside the transaction rolls it back and is thrown to the caller. A null argument
     * does nothing.
     */
    public void save(Object o) {
        if (s == null || !s.isOpen()) {
            openSession();
        }
        if (o != null) {
            try {
                Transaction tx = s.beginTransaction();
                s.save(o);
                tx.commit();
            } catch (Exception e) {
                // getTransaction returns the transaction begun above on the same session, so the
                // partial write is undone before the exception propagates.
                s.getTransaction().rollback();
                throw e;
            }
        }
    }

    /**
     * Follows the same pattern as save: a null argument is ignored, and a failure rolls back and
     * is rethrown.
     */
    public void update(Object o) {
        if (s == null || !s.isOpen()) {
            openSession();
        }
        if (o != null) {
            try {
                Transaction tx = s.beginTransaction();
                s.update(o);
                tx.commit();
            } catch (Exception e) {
                s.getTransaction().rollback();
                throw e;
            }
        }
    }



    public void remove(Object o) {
        if (s == null || !s.isOpen()) {
            openSession();
        }
        if (o != null) {
            try {
                Transaction tx = s.beginTransaction();
                s.remove(o);
                tx.commit();
            } catch (Exception e) {
                s.getTransaction().rollback();
                throw e;
            }
        }
    }

    /**
     * Runs one bulk HQL update or delete in its own transaction, binding the named value when
     * there is one.
     */
    protected void executeUpdate(String hqlUpdate, String name, Object value) {
        if (sessionFactory != null) {
            // Works on the factory's current session, not the shared field s, and closes it in the
            // finally block.
            Session session = sessionFactory.getCurrentSession();
            Transaction tx = session.beginTransaction();
            try {
                Query query = session.createQuery(hqlUpdate);
                // With a null name the statement runs with no bound parameter, as a delete of
                // every row would.
                if (name != null) {
                    query.setParameter(name, value);
                }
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
}
