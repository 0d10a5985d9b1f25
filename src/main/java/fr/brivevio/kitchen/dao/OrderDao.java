/*
 * Reads and updates kitchen orders through HQL on OrderInfo, and clears old orders and their
 * ScreenItem rows in bulk. Each write method takes sessionFactory.getCurrentSession() and runs one
 * bulk statement in its own transaction. On a RuntimeException it rolls back and rethrows, it
 * always closes the session, and it does nothing when sessionFactory is null. The list methods
 * reuse the inherited s instead: they reopen it with openSession when it is not open and close it
 * after the query. Pending and deferred queries share one cut-off from getDatePreparation, now
 * plus Utils.PREPARATION_TIME minutes, which is bound as :date into the fragments the private
 * helpers build. setOrderUpdateDate and getLastUpdatedOrderDate work as a pair through updatedAt
 * and tokenScreen, so the latter finds the newest change stamped with a token other than
 * Utils.token.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class OrderDao extends AbstractDao<OrderInfo>{
	
	//Constructeur
	public OrderDao(){
		// openSession runs when s is null or closed; the list methods below only call s.isOpen(),
		// which needs s to be non-null, so they depend on this check having run first.
		if (s == null  || (s != null && !s.isOpen() )){
			super.openSession();
		}
	}

	@Override
	protected Class<OrderInfo> classType() {
		return OrderInfo.class;
	}
	
	//Changer le statut de la commande
	public void changeStatusOrder(int idOrder, String status){
		
		// Every write method has this guard: with no sessionFactory the call returns without
		// touching the database and without signalling anything.
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// The status is stored exactly as given; nothing checks it against the values the
			// queries below filter on, such as 'pending', 'closed' or 'finished_later'.
			String hqlUpdate = "update OrderInfo O set O.status = :newStatus where O.id = :idOrder ";
			
			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
				 .setString("newStatus", status )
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
		
	//Fermer la commande
	public void closeOrder(int idOrder){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// Status is fixed to 'closed', the value getClosedOrders and getClosedOrdersByDate
			// select, and closedAt takes the JVM clock at the moment of the call.
			String hqlUpdate = "update OrderInfo O set O.status = :newStatus, O.closedAt = :closedAt where O.id = :idOrder ";
			
			Transaction tx = session.beginTransaction();
			try {
			
				Query q = session.createQuery(hqlUpdate); 
				q.setParameter("newStatus", "closed");
				q.setParameter("idOrder", idOrder);
				q.setParameter("closedAt", new Date());

				q.executeUpdate();
	
				tx.commit();
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			} finally {
				session.close();
			}
		}
		
	}
		
	//Rappeler la commande
	public void recallOrder(int idOrder){
			
			if (sessionFactory != null){
				
				Session session = sessionFactory.getCurrentSession();
				// Setting recallBipper to 1 removes the order from getOrdersLaters_Pending, which
				// keeps only recallBipper = 0 rows. Status 'pending' brings it back into
				// getPendingOrders and getOrdersByLine once its delivery date is within the
				// cut-off.
				String hqlUpdate = "update OrderInfo O set O.status = :newStatus, O.recallBipper = 1 where O.id = :idOrder ";
				
				Transaction tx = session.beginTransaction();
				try {
					session.createQuery(hqlUpdate)
					 .setString("newStatus", "pending" )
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
	
	//Charger les commandes différées (les prochaines à faire)
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getOrdersLaters_Pending(String screen_name){
		
		// Every list method closes s after reading, so the next call has to reopen it here.
		if (!s.isOpen() ){
			this.openSession();
		}
		
		// This fragment tests L.timeServed, so the query must have O.lineOrderCollection in scope
		// as L. It also contains :date, which is bound below.
		String request_later_orders = getRequestLaterOrdersByLines();

		// An order is listed for this screen when a line is served 'later' or the order's delivery
		// is beyond the cut-off, and that line's entry for this screen is not 'finished'.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC where O.recallBipper = 0 and O.deleted = 0 " +request_later_orders+" and SL.status <> 'finished' and SC.name = :source";
		
		Query query = s.createQuery(sql);
		query.setString("source", screen_name);
		query.setTimestamp("date", getDatePreparation());
		// The joins give one row per matching screen line, and DISTINCT_ROOT_ENTITY collapses them
		// to one OrderInfo each; an order with three unfinished lines on the screen comes back
		// once.
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		s.close();
		
		return list;
	}
	
	//Charger les commandes en préparation d'un écran
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getOrdersByLine(String screen_name){
		
		if (!s.isOpen() ){
			this.openSession();
		}

		String request_delivery_date = this.getRequestDeliveryDate();
		
		// An order is in preparation only when its delivery_date is null or no later than the
		// cut-off. With PREPARATION_TIME 15 at 12:00, an order due at 12:10 is listed and one due
		// at 12:30 is not, because it falls under the later queries.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC where O.status = 'pending' and O.deleted = 0 and SL.status <> 'finished' and SC.name = :source" + request_delivery_date;
		Query query = s.createQuery(sql);
		query.setString("source", screen_name);
		query.setTimestamp("date", getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		
		s.close();
		
		return list;
	}
		
	//Charger l'historique des commandes terminées d'un écran par date
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getOrdersHistoryByDate(String screen_name, Date myDate){
				
		if (!s.isOpen() ){
			this.openSession();
		}
		
		// Calendar.getInstance uses the default time zone, so the day that is matched is the day
		// myDate falls on in that zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(myDate);
					
		// Comparing year, month and day of O.created selects the whole calendar day of myDate
		// whatever its time part. Only lines whose entry on this screen is 'finished' qualify.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L JOIN L.screenLineCollection SL  JOIN SL.idScreen SC where O.deleted = 0 and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day and SL.status = 'finished' and SC.name = :source order by O.created desc";
		Query query = s.createQuery(sql);
		
		query.setInteger("year", cal.get(Calendar.YEAR) );
		// Calendar.MONTH counts from zero while HQL month() gives 1 to 12, hence the +1: a date in
		// March yields 2 and is bound as 3.
		query.setInteger("month", cal.get(Calendar.MONTH) + 1 );
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH) );
		query.setString("source", screen_name);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
			
		s.close();
		
		return list;
	}
	
	//charger la liste des commandes différées
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getLaterOrders(){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String request_later_orders = getRequestLaterOrders();
		
		// With :status bound to 'finished_later', an order is deferred when it has that status or
		// its delivery is beyond the cut-off. It also needs at least one line with lineSuivi = 0.
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L  where O.deleted = 0 " + request_later_orders+" and L.lineSuivi = 0" ;
		Query query = s.createQuery( sql);
		query.setString("status", "finished_later" );
		query.setTimestamp("date", getDatePreparation());
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		
		s.close();
		
		return list;
	}
	
	//Charger la liste des commandes en préparation
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getPendingOrders(){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String request_delivery_date = getRequestDeliveryDate();
		
		// The single :status placeholder is bound to 'pending' below; the delivery fragment adds
		// :date, so both parameters must be set before list().
		String sql = "select O from OrderInfo O JOIN O.lineOrderCollection L where O.deleted = 0 and O.status = :status and L.lineSuivi = 0 " + request_delivery_date;
		Query query = s.createQuery( sql);
		query.setString("status", "pending" );
		query.setTimestamp("date", getDatePreparation()); 
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Charger la liste des commandes terminées
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getFinishedOrders(List<String> typesOrder){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		// A null or empty list adds no filter, so orders of every type are returned.
		String request_type_order = this.getRequestTypeOrder(typesOrder);
		String request_delivery_date = this.getRequestDeliveryDate();
		
		// There is no join here, so rows cannot repeat and no DISTINCT transformer is needed.
		// Every status except 'closed' and 'closed_later' passes, 'pending' included.
		String sql = "select O from OrderInfo O where O.deleted = 0 and O.status not in ('closed', 'closed_later') " + request_type_order + request_delivery_date ;
		Query query =  s.createQuery(sql);
		query.setParameter("date", getDatePreparation());  
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Charger la liste des anciennes commandes
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getOldOrders(){
		
		if (!s.isOpen() ){
			this.openSession();
		}
					
		// There is no date or type filter: every non-deleted order in any of these five statuses
		// is loaded in one list.
		String sql = "select O from OrderInfo O where O.deleted = 0 and  O.status in ('finished_later', 'closed_later', 'finished', 'closed', 'send_bipper')";
		Query query = s.createQuery( sql);
		List<OrderInfo> list = query.list();
		
		s.close();
		
		return list;
	}
	
	//Charger la liste des anciennes commandes par date
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getOldOrdersByDate(Date myDate){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(myDate);
					
		// Same statuses as getOldOrders, but limited to the calendar day of myDate and to orders
		// with at least one lineSuivi = 0 line. The month gets the same +1 as in
		// getOrdersHistoryByDate.
		String sql =  "select O from OrderInfo O JOIN O.lineOrderCollection L where O.deleted = 0 and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day and O.status in ('finished_later', 'closed_later', 'finished', 'closed', 'send_bipper') and L.lineSuivi = 0 order by O.created desc";
		Query query =  s.createQuery(sql);
		query.setInteger("year", cal.get(Calendar.YEAR) );
		query.setInteger("month", cal.get(Calendar.MONTH) + 1 );
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH) );
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Charger la liste des commandes différées fermées 
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getClosedLaterOrders(List<String> types_order){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String request_type_order = getRequestTypeOrder(types_order);

		String request_later_orders = getRequestLaterOrders();
		
		// request_later_orders already starts with " and", and the type fragment also brings its
		// own " and", so they can be joined in either order.
		String sql = "select O from OrderInfo O where O.deleted = 0 " + request_later_orders + request_type_order  ;
		Query query =  s.createQuery(sql);
		
		// With 'closed_later' bound here, the later-orders fragment matches that status or any
		// delivery beyond the cut-off.
		query.setString("status", "closed_later" );
		query.setTimestamp("date", getDatePreparation());  
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Charger la liste des commandes fermées 
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getClosedOrders(){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		// Unlike getClosedOrdersByDate, this applies neither a type filter nor a date.
		String sql = "select O from OrderInfo O where O.deleted = 0 and O.status = :status";
		Query query = s.createQuery( sql);
		query.setString("status", "closed");
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Charger la liste des commandes fermées par date
	@SuppressWarnings("unchecked")
	public List<OrderInfo> getClosedOrdersByDate(Date myDate, List<String> types_order){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String request_type_order = getRequestTypeOrder(types_order);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(myDate);
		
		// The type fragment ends in ") ", so the "order by" appended after it stays separated.
		String sql =  "select O from OrderInfo O where O.deleted = 0 and O.status = :status and year(O.created) = :year and month(O.created) = :month and DAY(O.created) = :day " + request_type_order +" order by O.created desc";
		Query query =  s.createQuery(sql);
		
		query.setString("status", "closed");
		query.setInteger("year", cal.get(Calendar.YEAR) );
		query.setInteger("month", cal.get(Calendar.MONTH) + 1 );
		query.setInteger("day", cal.get(Calendar.DAY_OF_MONTH) );
		List<OrderInfo> list = query.list();
		
		s.close();
			
		return list;
	}
	
	//Supprimer toutes les commandes
	public void deleteAllOrders(){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// This removes every order row. Bulk HQL deletes do not apply cascades, so ScreenItem
			// and Supplement rows are cleared separately by deleteAllScreenItem and
			// SupplementDao.deleteAllSupplement.
			String hqlUpdate = "delete from OrderInfo";
			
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
	
	//Annuler toutes les commandes
	public void cancelAllOrders(){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// Only rows still at canceled = 0 are touched, so orders canceled earlier keep the
			// sourceCancel they already had.
			String hqlUpdate = "update OrderInfo O set O.canceled = 1, O.sourceCancel = 'screen' where O.canceled = 0 ";
			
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
	
	public void setOrderUpdateDate(Integer idOrder) {
		
		if (sessionFactory != null){
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			try {
			
				Date now = new Date();

			
				// updatedAt gets the current time and tokenScreen gets Utils.token, so
				// getLastUpdatedOrderDate, which excludes that token, does not see this change.
				Query q = session.createQuery("UPDATE OrderInfo o SET o.updatedAt = :updatedAt, o.tokenScreen = :tokenScreen WHERE o.id = :id");
				 q.setParameter("id", idOrder);
				 Date date_update = new Date();
				 System.out.println("++++++++ date update : "+date_update);
				 q.setParameter("updatedAt", new Date());
				 q.setParameter("tokenScreen", Utils.token);
			 
		      // a is the number of rows updated, 0 when idOrder matches nothing; it is only
		      // printed.
		      int a = q.executeUpdate();
			
				System.out.println( "Dao setOrderUpdateDate " + idOrder + "|"+now+"|n:"+a);
			
				tx.commit();
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			} finally {
				session.close();
			}
		}
	}
	
	public Date getLastUpdatedOrderDate() {
		
		if (sessionFactory != null){
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			Object o;
			try {
			
				// In SQL, tokenScreen <> :tokenScreen is not true for a null column, so the "is
				// null" branch is needed to count rows that were never stamped.
				Query q = session.createQuery("SELECT MAX(o.updatedAt) as lastUpdatedAt FROM OrderInfo o where o.tokenScreen is null or o.tokenScreen <> :tokenScreen");
				q.setParameter("tokenScreen", Utils.token);
	 
				// MAX over no matching rows returns a single null rather than throwing, and that
				// null falls through to the null return below.
				o = q.getSingleResult();
	      
				tx.commit();
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			} finally {
				session.close();
			}

			if ( o != null )
				return (Date)o;
		}
		
		return null;
	}
	
	//Supprimer les anciennes  commandes
	public void deleteOldOrders(Date date){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// The comparison is strictly earlier: an order created exactly at date is kept.
			String hqlUpdate = "delete from OrderInfo O where O.created < :date ";
			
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
		
	//Supprimer une commande
	public void deleteOrder(int idOrder){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "delete from OrderInfo O where O.id = :idOrder ";
			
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
	
	public void changeStatusDressage(int idOrder){

		if (sessionFactory != null){

			Session session = sessionFactory.getCurrentSession();
			// Only dressageCooking is set to 1; status and the other fields stay as they are.
			String hqlUpdate = "update OrderInfo O set O.dressageCooking = 1 where O.id = :idOrder ";

			Transaction tx = session.beginTransaction();
			try {
				session.createQuery(hqlUpdate)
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
	
	//Supprimer tous les items des écrans
	public void deleteAllScreenItem(){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			String hqlUpdate = "delete from ScreenItem";
			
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
	
	//Supprimer les items des écrans des anciennes commandes
	public void deleteOldScreenItem(Date date){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// The subquery walks from Item to its line and then to its order. Once the old orders
			// are deleted the join finds nothing, so this must run before deleteOldOrders with the
			// same date.
			String hqlUpdate = "delete from ScreenItem SC WHERE SC.idItem IN (select I from Item I JOIN I.idLine L JOIN L.idOrder O where O.created < :date)";
			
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
	
	//Supprimer les items d'un écran d'une commande
	public void deleteScreenItem(int idOrder){
		
		if (sessionFactory != null){
			
			Session session = sessionFactory.getCurrentSession();
			// This relies on the same join through the order as deleteOldScreenItem, so it has to
			// run while the order row with idOrder still exists.
			String hqlUpdate = "delete from ScreenItem SC WHERE SC.idItem IN (select I from Item I JOIN I.idLine L JOIN L.idOrder O where O.id = :idOrder)";
			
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
	
	private String getRequestTypeOrder(List<String> types_order){
		
		// A null or empty list yields an empty string, so callers can append the result without
		// checking.
		String request_type_order = (types_order != null && !types_order.isEmpty() ? " and O.type in (" : "");
				
		if ( types_order != null && !types_order.isEmpty() ){
			String tab_type_order[] = new String[types_order.size()];
			int i = 0;
			// For example, ["delivery", "take'away"] becomes " and O.type in
			// ('delivery','take''away') ". String.valueOf turns a null element into the text
			// 'null'.
			for(String type_order : types_order){
				// les apostrophes sont doublées pour rester dans le littéral
				tab_type_order[i] = "'"+String.valueOf(type_order).replace("'", "''")+"'";
				i++;
			}
			
			String text_type_order = String.join(",", tab_type_order);
			request_type_order += text_type_order + ") ";
		}
		
		return request_type_order;
	}
	
	private String getRequestDeliveryDate(){
		
		// The caller must bind :date. The leading and trailing spaces let this fragment sit
		// between other clauses.
		String request_delivery_date = " and (O.delivery_date  is null or O.delivery_date <= :date) ";
		
		return request_delivery_date;
	}
	
	private Date getDatePreparation(){
		
		Calendar calendar = Calendar.getInstance();
		// The cut-off is now plus Utils.PREPARATION_TIME minutes; with 20 and a call at 11:50, it
		// is 12:10. Calendar.add carries the value over into the hour and the day.
		calendar.add(Calendar.MINUTE, Utils.PREPARATION_TIME);
		
		Date date = calendar.getTime();
		
		System.out.println("++++++++++++ Utils.PREPARATION_TIME : "+Utils.PREPARATION_TIME);
		System.out.println("++++++++++ date preparation : "+date);
		 
		return date;
	}
	
	private String getRequestLaterOrders(){
		// The caller must also bind :status. The parentheses keep the "or" from swallowing the
		// surrounding "and" conditions.
		String request_later_orders = " and ( O.status = :status or (O.delivery_date  is not null and O.delivery_date > :date)) ";
		
		return request_later_orders;
	}
	
	private String getRequestLaterOrdersByLines(){
		// This has the same shape as getRequestLaterOrders but tests the line's timeServed instead
		// of a status, so only :date needs binding, and L must be joined.
		String request_later_orders = " and ( L.timeServed = 'later' or (O.delivery_date  is not null and O.delivery_date > :date)) ";
		
		return request_later_orders;
	}

	public Date getLastUpdatedOrderDateWithoutFilter() {

		if (sessionFactory != null){
			Session session = sessionFactory.getCurrentSession();
			Transaction tx = session.beginTransaction();
			Object o;
			try {

				// There is no token filter, so rows stamped with Utils.token by setOrderUpdateDate
				// are counted too.
				Query q = session.createQuery("SELECT MAX(o.updatedAt) as lastUpdatedAt FROM OrderInfo o");

				o = q.getSingleResult();

				tx.commit();
			} catch (RuntimeException e) {
				tx.rollback();
				throw e;
			} finally {
				session.close();
			}

			if ( o != null )
				return (Date)o;
		}

		return null;
	}
}
