package fr.brivevio.kitchen.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Now plus Utils.PREPARATION_TIME minutes, the limit past which an order counts as deferred;
     * the same rule as OrderDao.
     */
    public static Date getDatePreparation() {
        Calendar calendar = Calendar.getInstance();
        // At 12:00 with PREPARATION_TIME 20 this gives 12:20. The static is read at each call, so
        // a new value applies from the next call.
        calendar.add(Calendar.MINUTE, Utils.PREPARATION_TIME);
        return calendar.getTime();
    }
}
