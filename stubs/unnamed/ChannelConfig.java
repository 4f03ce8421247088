/*
 * Stand-in for the operator's SMS-channel SDK (outside code, not shipped with the game). It holds
 * only the members GameScreen.init calls. Each value comes from the application descriptor when
 * the property is there, else from a fixed placeholder; the SMS numbers it gives lead nowhere,
 * since the messaging stand-in never sends.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class ChannelConfig {
    private MIDlet midlet;

    public ChannelConfig(MIDlet midlet) {
        this.midlet = midlet;
    }

    private String property(String name, String placeholder) {
        String value = midlet.getAppProperty(name);
        return value == null ? placeholder : value;
    }

    /** Element 0 is the message prefix, element 1 the destination number. */
    public String[] getSmsCodes(int which) {
        return new String[]{property("SmsCode" + which, "CODE" + which), property("SmsNumber" + which, "10000")};
    }

    public String[] getFeeCodes(int which, int index) {
        return getSmsCodes(which);
    }

    public String[] getChannelCodes() {
        return new String[]{getChannelId()};
    }

    public String getAppId() {
        return property("AppId", "0");
    }

    public String getChannelId() {
        return property("ChannelId", "0");
    }

    public String getProvince() {
        return property("Province", "0");
    }

    public String getOperator() {
        return property("Operator", "0");
    }

    public String getImei() {
        return property("Imei", "0");
    }

    public int getFeeType() {
        return Integer.parseInt(property("FeeType", "0"));
    }

    public int getCodeNum() {
        return Integer.parseInt(property("CodeNum", "1"));
    }
}
