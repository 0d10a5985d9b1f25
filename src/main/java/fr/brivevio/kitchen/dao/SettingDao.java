/*
 * Binds the generic AbstractDao to KDSetting and calls openSession at construction when s is null
 * or closed.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.KDSetting;

public class SettingDao extends AbstractDao<KDSetting> {
	
	
	public SettingDao(){
		if (s == null  || (s != null && !s.isOpen() )){
			super.openSession();
		}
	}
	
	@Override
	protected Class<KDSetting> classType() {
		return KDSetting.class;
	}

}
