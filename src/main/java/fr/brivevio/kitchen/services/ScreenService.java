/*
 * Looks up a kitchen screen by its name by passing the call straight to ScreenDao.getScreenName.
 */
package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.dao.ScreenDao;
import fr.brivevio.kitchen.entities.Screens;

public class ScreenService {

    private ScreenDao screenDao = new ScreenDao();

    //Charger l'écran par son nom
    public Screens getScreen(String name) {
        return screenDao.getScreenName(name);
    }
}
