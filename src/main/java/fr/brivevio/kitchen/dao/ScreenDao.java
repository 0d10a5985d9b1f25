/*
 * Looks up one Screens row by exact name through the inherited s, reopening it when closed and
 * closing it after the read. uniqueResult gives null when no screen has that name.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.Screens;

import org.hibernate.Criteria;
import org.hibernate.query.Query;

public class ScreenDao extends AbstractDao<Screens>  {

	@Override
	protected Class<Screens> classType() {
		return Screens.class;
	}

	//recuperer les informations sur l'ecran avec son nom
	@SuppressWarnings("unchecked")
	public Screens getScreenName(String name){
		
		if (!s.isOpen() ){
			this.openSession();
		}
		
		String sql = "SELECT s FROM Screens s WHERE s.name = :name";
		Query query = s.createQuery(sql);
		query.setString("name", name);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		Screens screen = (Screens)query.uniqueResult();
		
		s.close();
			
		return screen;
	}
	
	
}
