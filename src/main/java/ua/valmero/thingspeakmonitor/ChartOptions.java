/*
 * Plain holder for chart settings whose public fields start at the DEFAULT_ constants and are
 * overwritten by ChartOptionsActivity from shared preferences. chartBy, periodItem, procType and
 * procPeriod are used there as spinner positions, not as values.
 */
package ua.valmero.thingspeakmonitor;

public class ChartOptions {
    public int chartBy = DEFAULT_CHART_BY;
    public int resultCount = DEFAULT_RESULT_COUNT;
    public int period = DEFAULT_PERIOD;
    public int periodItem = DEFAULT_PERIOD_ITEM;
    public int procType = DEFAULT_PROC_TYPE;
    public int procPeriod = DEFAULT_PROC_PERIOD;
    public String round = DEFAULT_ROUND;

    public static final int DEFAULT_CHART_BY = 1;
    public static final int DEFAULT_RESULT_COUNT = 100;
    public static final int DEFAULT_PERIOD = 365;
    public static final int DEFAULT_PERIOD_ITEM = 1;
    public static final int DEFAULT_PROC_TYPE = 3;
    public static final int DEFAULT_PROC_PERIOD = 7;
    public static final String DEFAULT_ROUND = "";

    ChartOptions () {

    }
}
