/*
 * Stand-in for the game platform's SDK (its sign-in and score service), which cannot be had here.
 * It signs in to nothing; once a MIDlet has been handed to it, it gives the free-upload code pair
 * from the MIDlet's properties "Free-Code" and "Free-Number" ("0" where a property is missing).
 * What is sent with them goes through the PromptDialog stand-in, which always fails.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlatformApi {
    private static MIDlet midlet;

    public PlatformApi(MIDlet m) {
        midlet = m;
    }

    /** {text prefix, number} of the free score-upload SMS, or null before sign-in. */
    public static String[] requestFreeCodes() {
        if (midlet == null) {
            return null;
        }
        return new String[]{property("Free-Code"), property("Free-Number")};
    }

    private static String property(String key) {
        String value = midlet.getAppProperty(key);
        return value == null ? "0" : value;
    }
}
