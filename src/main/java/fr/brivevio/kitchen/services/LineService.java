package fr.brivevio.kitchen.services;

import fr.brivevio.kitchen.dao.LineOrderDao;
import fr.brivevio.kitchen.dao.SupplementDao;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.Supplement;

import java.util.Date;

public class LineService {

    private LineOrderDao lineOrderDao = new LineOrderDao();
    private SupplementDao supplementDao = new SupplementDao();

    /**
     * Sets the line and its supplements to status on one screen. With an updatedAt the line's own
     * status changes too; with notify the order is stamped, so the other screens reload.
     */
    public void changeStatusLine(LineOrder line, String status, int screen, Date updatedAt, boolean notify) {
        // The screen states change first; the line's own status changes only when updatedAt is
        // given.
        lineOrderDao.changeStatusScreenLine(line.getId(), screen, status);
        for (Supplement supplement : line.getSupplementCollection()) {
            supplementDao.changeStatus(supplement.getId(), status, screen);
        }
        if (updatedAt != null) {
            lineOrderDao.changeStatusLine(line.getId(), status, updatedAt);
        }
        if (notify) {
            // With notify set, the line must have its idOrder, or this throws a
            // NullPointerException.
            OrderService.getInstance().setOrderUpdateDate(line.getIdOrder().getId());
        }
    }

    public void setPrintWarning(LineOrder line) {
        lineOrderDao.setPrintWarning(line.getId());
    }

    public void setNbPrint(int idLine) {
        lineOrderDao.setNbPrint(idLine);
    }

    public void validLine(LineOrder line) {
        OrderService.getInstance().validLine(line);
    }
}
