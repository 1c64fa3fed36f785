package ua.valmero.thingspeakmonitor;

/**
 * Each of the 8 fieldNames slots stays null until it is assigned.
 */
public class TSNames {
    public String channelName;
    // Максимальное кол-во полей в канале -  8
    public String[] fieldNames = new String[8];
}
