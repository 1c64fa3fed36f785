/*
 * Holds every setting for one widget as public mutable fields: channel, read key, field choices,
 * font size, timeout, icon visibility, two sets of upper and lower alert thresholds with
 * repeat-sound flags, colour, transparency, server and two rounding strings. The no-argument
 * constructor gives defaults; onUpdate creates such an empty instance and hands it to
 * loadTitlePref, which fills it and reports whether settings exist. The second constructor sets
 * each field from its argument, and the third copies another instance field by field.
 */
package ua.valmero.thingspeakmonitor;

public class WidgetProperties {
    public String channelID;
    public String APIKey;
    public String fieldID;
    public int fieldID2;
    public int channelOpts;
    public int fieldOpts;
    public int fontSize;
    public int timeout;
    public boolean iconVisibility;
    public boolean alertTop;
    public boolean alertBottom;
    public float alertTopValue;
    public float alertBottomValue;
    public boolean alertTop2;
    public boolean alertBottom2;
    public float alertTopValue2;
    public float alertBottomValue2;
    public int colorID;
    public int transp;
    public boolean repeatNSound;
    public boolean repeatNSound2;
    public String tsServer;
    public String round;
    public String round2;

    /**
     * Defaults: empty strings, alerts off with zero thresholds, icon shown, colour 0, font size
     * 32.
     */
    WidgetProperties() {
        channelID = "";
        APIKey = "";
        fieldID = "";
        fieldID2 = 0;
        channelOpts = 0;
        fieldOpts = 0;
        fontSize = ThingSpeakMonitor.DEFAULT_FONT_SIZE;
        // Twice the base timeout, so 30 * 2 = 60 by default.
        timeout = ThingSpeakMonitor.DEFAULT_TIMEOUT * 2;
        iconVisibility = true;
        alertTop = false;
        alertBottom = false;
        alertTopValue = 0;
        alertBottomValue = 0;
        alertTop2 = false;
        alertBottom2 = false;
        alertTopValue2 = 0;
        alertBottomValue2 = 0;
        colorID = 0;
        // 0x20 is 32.
        transp = 0x20;
        repeatNSound = false;
        repeatNSound2 = false;
        tsServer = "";
        round = "";
        round2 = "";
    }

    /**
     * Arguments are positional and follow the field order; many neighbours share a type, so two
     * swapped ints, booleans or floats still compile and silently land in the wrong fields.
     */
    WidgetProperties(String to_channelID,
                     String to_APIKey,
                     String to_fieldID,
                     int to_fieldID2,
                     int to_channelOpts,
                     int to_fieldOpts,
                     int to_fontSize,
                     int to_timeout,
                     boolean to_iconVisibility,
                     boolean to_alertTop,
                     boolean to_alertBottom,
                     float to_alertTopValue,
                     float to_alertBottomValue,
                     boolean to_alertTop2,
                     boolean to_alertBottom2,
                     float to_alertTopValue2,
                     float to_alertBottomValue2,
                     int to_colorID,
                     int to_transp,
                     boolean to_repeatNSound,
                     boolean to_repeatNSound2,
                     String to_tsServer,
                     String to_tsRound,
                     String to_tsRound2) {
        channelID = to_channelID;
        APIKey = to_APIKey;
        fieldID = to_fieldID;
        fieldID2 = to_fieldID2;
        channelOpts = to_channelOpts;
        fieldOpts = to_fieldOpts;
        fontSize = to_fontSize;
        timeout = to_timeout;
        iconVisibility = to_iconVisibility;
        alertTop = to_alertTop;
        alertBottom = to_alertBottom;
        alertTopValue = to_alertTopValue;
        alertBottomValue = to_alertBottomValue;
        alertTop2 = to_alertTop2;
        alertBottom2 = to_alertBottom2;
        alertTopValue2 = to_alertTopValue2;
        alertBottomValue2 = to_alertBottomValue2;
        colorID = to_colorID;
        transp = to_transp;
        repeatNSound = to_repeatNSound;
        repeatNSound2 = to_repeatNSound2;
        tsServer = to_tsServer;
        round = to_tsRound;
        round2 = to_tsRound2;
    }

    /**
     * Every field is a primitive or a String, and String is immutable, so later changes to either
     * object never show up in the other.
     */
    WidgetProperties(WidgetProperties wp) {
        channelID = wp.channelID;
        APIKey = wp.APIKey;
        fieldID = wp.fieldID;
        fieldID2 = wp.fieldID2;
        channelOpts = wp.channelOpts;
        fieldOpts = wp.fieldOpts;
        fontSize = wp.fontSize;
        timeout = wp.timeout;
        iconVisibility = wp.iconVisibility;
        alertTop = wp.alertTop;
        alertBottom = wp.alertBottom;
        alertTopValue = wp.alertTopValue;
        alertBottomValue = wp.alertBottomValue;
        alertTop2 = wp.alertTop2;
        alertBottom2 = wp.alertBottom2;
        alertTopValue2 = wp.alertTopValue2;
        alertBottomValue2 = wp.alertBottomValue2;
        colorID = wp.colorID;
        transp = wp.transp;
        repeatNSound = wp.repeatNSound;
        repeatNSound2 = wp.repeatNSound2;
        tsServer = wp.tsServer;
        round = wp.round;
        round2 = wp.round2;
    }
}
