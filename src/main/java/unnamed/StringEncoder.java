package unnamed;

/**
 * The check code of the score-upload text: the text's 32-bit polynomial hash (base 31) in eight
 * upper-case hex digits.
 */
public final class StringEncoder {
    public String encode(String text) {
        int h = 0;
        for (int i = 0; i < text.length(); i++) {
            h = 31 * h + text.charAt(i);
        }
        String hex = Integer.toHexString(h).toUpperCase();
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex;
    }
}
