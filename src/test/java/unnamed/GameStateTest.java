/*
 * Checks that saved games and slot headers come back from the in-memory record store. The first
 * test changes a new game, saves it to slot 2, resets the game and loads it again. The second test
 * writes the slot 3 header and reads the headers back through a fresh copy of GameState, whose
 * static initialiser loads them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameStateTest {
    @Test
    public void aSavedGameComesBackWhole() throws Exception {
        Emulator.boot();
        GameConstants.load();
        GameState.newGame();
        ItemList h = GameState.heroes[1];
        h.level = 3;
        h.exp = 42;
        h.stats = new int[]{7, 8, 99, 10};
        h.equipment[2] = 5;
        h.skills.add(new Integer(9));
        GameState.itemCounts[4] = 11;
        GameState.equipCounts[7] = 2;
        GameState.money = 1234;
        GameState.teamMembers[2] = false;
        GameState.leader = new Player();
        GameState.leader.x = 6;
        GameState.leader.y = 9;
        GameState.leader.direction = 2;
        GameState.saveGame(2);
        // A second newGame wipes the changes, so only loadGame can bring them back.
        GameState.newGame();
        assertFalse(GameState.loadGame(1));
        assertTrue(GameState.loadGame(2));
        h = GameState.heroes[1];
        assertEquals(3, h.level);
        assertEquals(42, h.exp);
        assertArrayEquals(new int[]{7, 8, 99, 10}, h.stats);
        // Only slot 2 was set; the -1, 2 and -1 are the new game's other slots.
        assertArrayEquals(new int[]{-1, 2, 5, -1}, h.equipment);
        assertEquals(9, ((Integer) h.skills.get(h.skills.count - 1)).intValue());
        assertEquals(11, GameState.itemCounts[4]);
        assertEquals(2, GameState.equipCounts[7]);
        assertEquals(1234, GameState.money);
        assertFalse(GameState.teamMembers[2]);
        // The leader's x, y and direction come back as the field's start position.
        assertArrayEquals(new int[]{6, 9, 2}, new int[]{GameState.fieldX, GameState.fieldY, GameState.fieldDirection});
    }

    /** The headers are read by GameState's static initialiser: load the class again to read them. */
    @Test
    public void headersSurviveARestart() throws Exception {
        Emulator.boot();
        GameState.SaveHeader h = GameState.saveRecords[3];
        h.used = true;
        h.year = 2026;
        h.minute = 7;
        h.thumbnail = Image.createImage(12, 9);
        GameState.saveRecordHeaders();
        URL classes = GameState.class.getProtectionDomain().getCodeSource().getLocation();
        // A child-first loader defines the classes of the unnamed package again from the location
        // that holds GameState, so GameState's static initialiser runs anew. findLoadedClass
        // prevents a second definition of the same class, and every other class, Image among them,
        // comes from the parent loader.
        ClassLoader fresh = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class c = findLoadedClass(name);
                return c != null ? c : name.startsWith("unnamed.") ? findClass(name) : super.loadClass(name, resolve);
            }
        };
        Object[] read = (Object[]) fresh.loadClass("unnamed.GameState").getField("saveRecords").get(null);
        // The fresh SaveHeader is a different class from GameState.SaveHeader, so its fields are
        // read by reflection instead of through a cast.
        Class header = read[3].getClass();
        assertFalse(header.getField("used").getBoolean(read[2]));
        assertTrue(header.getField("used").getBoolean(read[3]));
        assertEquals(2026, header.getField("year").getInt(read[3]));
        assertEquals(7, header.getField("minute").getInt(read[3]));
        assertEquals(9, ((Image) header.getField("thumbnail").get(read[3])).getHeight());
    }
}
