/*
 * Parallel vertex coordinate arrays plus colour, texture, normal, face, edge and bone tables and
 * the texture objects for one mesh.
 */
package unnamed;

public final class MeshBuffers {
    public short[] vertexX;
    public short[] vertexY;
    public short[] vertexZ;
    public short[] vertexW;
    public int[] colors;
    public int[] texU;
    public int[] texV;
    public int[] normals;
    public short[] faces;
    public short[] edges;
    public short[] boneIds;
    public Object[] textures;
}
