package fr.brivevio.kitchen.entities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of the kitchen display settings table, listed by SettingDao.
 */
@Entity
@Table(name = "kd_setting")
public class KDSetting {

    /**
     * Only the id is mapped, so a KDSetting carries no other value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
}
