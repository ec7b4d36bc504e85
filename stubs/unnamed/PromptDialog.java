/*
 * Stand-in for the SMS billing sender. It sends nothing: show() prints the text and the number it
 * was given and answers 3 (failed), so every purchase stays unpaid and every upload fails.
 * Answers: 1 sent, 2 cancelled by the user, 3 failed. Only test code changes the answer.
 */
package unnamed;

public final class PromptDialog {
    static byte answer = 3;
    private final String text;
    private final String number;

    public PromptDialog(String text, String number) {
        this.text = text;
        this.number = number;
    }

    public byte show() {
        System.out.println("SMS to " + number + ": " + text);
        return answer;
    }
}
