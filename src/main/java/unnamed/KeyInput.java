package unnamed;

/**
 * Key state polled by the screens. Bits: 1<<n for number key n, 1<<10 up, 1<<11 down, 1<<12 left,
 * 1<<13 right, 1<<14 fire, 1<<15 left soft key, 1<<16 right soft key; callers test sums of them. A
 * key pressed and released between two frames is seen by the next frame only.
 */
public final class KeyInput {
    /** Keys down in this frame. */
    public static int keyState;
    private static int pressedNow;
    private static int pressed;
    private static int down;
    private static int released;

    public static int bit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        if (keyCode <= -1 && keyCode >= -7) {
            return 1 << (9 - keyCode);
        }
        return 0;
    }

    public static synchronized void press(int keyCode) {
        int b = bit(keyCode);
        down |= b;
        pressed |= b;
        released &= ~b;
    }

    public static synchronized void release(int keyCode) {
        released |= bit(keyCode);
    }

    /** Called by the display before each update. */
    public static synchronized void beginFrame() {
        down &= ~released;
        keyState = down | pressed;
        pressedNow = pressed;
        pressed = 0;
        released = 0;
    }

    /** True in the frame a key of the mask was pressed, or repeated by the platform. */
    public static boolean isPressed(int mask) {
        return (pressedNow & mask) != 0;
    }

    /** As isPressed: one action per press or repeat, not one per frame the key stays down. */
    public static boolean held(int mask) {
        return isPressed(mask);
    }

    /** Drops this frame's keys, so a press acts once. */
    public static synchronized void clear() {
        keyState = 0;
        pressedNow = 0;
        pressed = 0;
        down = 0;
    }
}
