/*
 * Reads the supplements of one order line and updates supplement state in two places: the status
 * and valid columns of Supplement, and the per-screen status rows of ScreenSupplement. Reads reuse
 * the inherited s, which is reopened when closed and closed after each query. Each write takes
 * sessionFactory.getCurrentSession() and runs one bulk HQL statement in a transaction. On a
 * RuntimeException it rolls back and rethrows, it always closes the session, and it does nothing
 * when sessionFactory is null. The deletes reach Supplement through LineOrder and its order,
 * matching the order-level deletes in OrderDao.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.Supplement;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class SupplementDao extends AbstractDao<Supplement>{
	
	public SupplementDao(){
		if (s == null  || (s != null && !s.isOpen() )){
			super.openSession();
		}
	}

	@Override
	protected Class<Supplement> classType() {
		return Supplement.class;
	}

	//charger les supplements non suivis
	@SuppressWarnings("unchecked")
	public List<Supplement> getSupplements(int idLine, boolean ingredient_included){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		// When ingredient_included is false, supplements with ingredientIncluded set are left out;
		// when it is true, that column is not filtered.
		String request_ingredient_included = (ingredient_included ? "" : " and S.ingredientIncluded = 0" );
		
		// Only rows with supplementSuivi = 0 are kept. Sorting isIngredient in descending order
		// puts rows with the higher isIngredient value first.
		Query query = s.createQuery( "select S from Supplement S where S.idLine = :idLine and S.supplementSuivi = 0" + request_ingredient_included + "order by S.isIngredient desc");
		
		query.setInteger("idLine", idLine );
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Supplement> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//charger les supplements
	@SuppressWarnings("unchecked")
	public List<Supplement> getSupplementsSuivi(int idLine, boolean ingredient_included){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String request_ingredient_included = (ingredient_included ? "" : " and S.ingredientIncluded = 0" );
		
		// This matches getSupplements without the supplementSuivi = 0 test, so every supplement of
		// the line is returned whatever that flag holds.
		Query query = s.createQuery( "select S from Supplement S where S.idLine = :idLine" + request_ingredient_included +" order by S.isIngredient desc");
		
		query.setInteger("idLine", idLine );
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		List<Supplement> list = query.list();
			
		s.close();
		
		return list;
	}
	
	//Changer le statut du  supplements
	public void changeStatus(int idSupplement, String status, int source){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// This is scoped to one screen: only the ScreenSupplement row for this supplement and
			// the screen id source changes, and other screens keep their status.
			String hqlUpdate = "update ScreenSupplement SS set SS.status = :newStatus where SS.idSupplement = :idSupplement and SS.idScreen = :source" ;
			
			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
				 .setString("newStatus", status)
				 .setInteger("idSupplement", idSupplement)
				 .setInteger("source", source)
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
	
	//Changer le statut du  supplements
	public void changeStatus(int idSupplement, String status){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// With no screen id, the row for this supplement on every screen gets the new status.
			String hqlUpdate = "update ScreenSupplement SS set SS.status = :newStatus where SS.idSupplement = :idSupplement" ;
			
			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
				 .setString("newStatus", status)
				 .setInteger("idSupplement", idSupplement)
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
	
	//Valider le supplements
	public void validSupplement(int idLine){
				
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// Every supplement of the line is marked 'finished' in Supplement itself; the
			// per-screen ScreenSupplement statuses are left unchanged.
			String hqlUpdate = "update Supplement S set S.status = :newStatus where S.idLine = :idLine" ;
			
			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
				 .setString("newStatus", "finished")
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
	
	//Supprimer tous les supplements
	public void deleteAllSupplement(){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "delete from Supplement";
			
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
	
	//Supprimer les supplements des anciennes commandes
	public void deleteOldSupplement(Date date){
			
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// Uses the same strictly-earlier bound as OrderDao.deleteOldOrders. The subquery joins
			// through the order, so it matches nothing once those orders are deleted.
			String hqlUpdate = "delete from Supplement S WHERE S.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.created < :date)";
			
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
	
	//Supprimer les supplements d'une commande
	public void deleteSupplement(int idOrder){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// Removes the supplements on every line of one order, and needs that order row to
			// still exist for the join to match.
			String hqlUpdate = "delete from Supplement S WHERE S.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.id = :idOrder)";
			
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

	//Mettre a jour le status du supplement
	public void changeStatusSupplement(int idSupplement, boolean valid) {
				
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// valid is a flag separate from status: validSupplement does not change it, and this
			// method does not change status.
			String hqlUpdate = "update Supplement S set S.valid = :valid where S.id = :idSupplement" ;
			
			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
				 .setBoolean("valid", valid)
				 .setInteger("idSupplement", idSupplement)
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
	
}
