package fr.brivevio.kitchen.utils;

public class KitchenConstants {

    /**
     * The role of one copy of the program: which screen it shows.
     */
    public enum SCREEN_TYPE {
        /**
         * The settings key screenType holds one of these names, as the tests write "FABRICATION"
         * and "DRESSAGE". Renaming a constant breaks settings files that use the old name.
         */
        FABRICATION,
        DRESSAGE,
        OUTPUT,
        GROUPED_SPECIAL_OUTPUT,
        SPECIAL_OUTPUT_GROUPED_BY_NAME
    }
}
