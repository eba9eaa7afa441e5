/*
 * Holds four fixed integer tables in two pairs of equal length: 16 detail entries and 20 summary
 * entries. It also holds DetailIndex, whose 16 constants match the detail tables in count and
 * order.
 */
package com.cynerix.bmsmate;

public class Protocol {

    /**
     * Position i lines up with the DetailIndex constant of ordinal i. Reordering either the enum
     * or this array shifts every later pairing.
     */
    public static final int[] DetailNameArray = {
            2131755211,
            2131755212,
            2131755213,
            2131755214,
            2131755215,
            2131755216,
            2131755217,
            2131755218,
            2131755209,
            2131755210,
            2131755093,
            2131755094,
            2131755124,
            2131755049,
            2131755173,
            2131755174
    };
    /**
     * The first eight entries share one value and the last eight share another. This is the same
     * split as the eight SINGLE_VOLT constants and the eight temperature constants that follow
     * them in DetailIndex.
     */
    public static final int[] DetailUnitArray = {
            2131755251,
            2131755251,
            2131755251,
            2131755251,
            2131755251,
            2131755251,
            2131755251,
            2131755251,

            2131755239,
            2131755239,
            2131755239,
            2131755239,
            2131755239,
            2131755239,
            2131755239,
            2131755239
    };

    /**
     * Has 20 entries, as does SummaryUnitArray. Keeping the two lengths equal keeps any shared
     * position valid in both.
     */
    public static final int[] SummaryNameArray = {
            2131755220,
            2131755075,
            2131755237,
            2131755176,
            2131755081,
            2131755058,
            2131755077,
            2131755103,
            2131755092,
            2131755080,
            2131755057,
            2131755208,
            2131755102,
            2131755229,
            2131755076,
            2131755063,
            2131755221,
            2131755202,
            2131755236,
            2131755108
    };
    /**
     * Entries at the same position as SummaryNameArray belong together, so an insertion must be
     * made at the same place in both arrays.
     */
    public static final int[] SummaryUnitArray = {
            2131755249,
            2131755238,
            2131755251,
            2131755251,
            2131755247,
            2131755247,
            2131755247,
            2131755247,
            2131755247,
            2131755242,
            2131755242,
            2131755242,
            2131755242,
            2131755242,
            2131755242,
            2131755242,
            2131755242,

            2131755250,
            2131755243,
            2131755248
    };

    /**
     * Ordinals run from 0 to 15 in table order. SINGLE_VOLT1 to SINGLE_VOLT8 take 0 to 7 and
     * temperatures take 8 onward, so MOS_TEMPERATURE is 12.
     */
    public enum DetailIndex {
        SINGLE_VOLT1,
        SINGLE_VOLT2,
        SINGLE_VOLT3,
        SINGLE_VOLT4,
        SINGLE_VOLT5,
        SINGLE_VOLT6,
        SINGLE_VOLT7,
        SINGLE_VOLT8,
        SINGLE_TEMPERATURE1,
        SINGLE_TEMPERATURE2,
        FILM_TEMPERATURE1,
        FILM_TEMPERATURE2,
        MOS_TEMPERATURE,
        BOARD_TEMPERATURE,
        OTHER_TEMPERATURE1,
        OTHER_TEMPERATURE2
    }

}
