/*
 * Plain holder for a sound's sample and header bytes and its associated table.
 */
package unnamed;

public final class SoundData {
    public byte[] samples;
    public byte[] headers;
    public SkillTable format;
}
