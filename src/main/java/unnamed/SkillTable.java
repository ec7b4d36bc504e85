/*
 * A growable Object list: add doubles the array when it is full (4, 8, 16 and so on), and remove
 * shifts the later items down one place and nulls the freed slot.
 */
package unnamed;

/**
 * The game's small growable list.
 */
public final class SkillTable {
    public int count;
    private Object[] items = new Object[4];

    public Object get(int i) {
        return items[i];
    }

    public void add(Object o) {
        if (count == items.length) {
            Object[] more = new Object[count * 2];
            System.arraycopy(items, 0, more, 0, count);
            items = more;
        }
        items[count++] = o;
    }

    public void remove(int i) {
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        items[--count] = null;
    }
}
