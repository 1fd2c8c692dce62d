package talveno.minecraft.terrain3d;

import java.io.File;

import com.jme3.app.SimpleApplication;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.system.AppSettings;
import com.jme3.util.BufferUtils;

import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;

/**
 * A plain stand-in for a full terrain renderer. A 3D view of a world's terrain: one lit mesh of the world's heights,
 * looked at from above the south edge; the fly camera moves with the mouse and the W, A, S, D, Q and Z keys.
 */
public class Terrain3D extends SimpleApplication {

    /**
     * The mesh takes every n-th cell so that it has at most this many vertices a side.
     */
    private static final int MAX_VERTICES_PER_SIDE = 256;

    private final World world;

    /**
     * A window of 1024 x 768 at up to 30 frames a second, without sound, started by {@link #start()}.
     */
    public Terrain3D(World world) {
        this.world = world;
        AppSettings settings = new AppSettings(true);
        settings.setTitle("3D Terrain");
        settings.setResolution(1024, 768);
        settings.setFrameRate(30);
        settings.setAudioRenderer(null);
        setSettings(settings);
        setShowSettings(false);
        // It goes on drawing while the planner's window has the focus.
        setPauseOnLostFocus(false);
    }

    /**
     * The folder the elevation tiles are cached in: the system property terrain3d.cacheFolder, else .terrain3d in
     * the user's home folder. It is not created here.
     */
    public static File getCacheFolder() {
        return new File(System.getProperty("terrain3d.cacheFolder", new File(System.getProperty("user.home"), ".terrain3d").getPath()));
    }

    public World getWorld() {
        return world;
    }

    @Override
    public void simpleInitApp() {
        Geometry terrain = new Geometry("terrain", createTerrainMesh());
        Material material = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        material.setBoolean("UseMaterialColors", true);
        material.setColor("Ambient", new ColorRGBA(0.45f, 0.55f, 0.35f, 1));
        material.setColor("Diffuse", new ColorRGBA(0.45f, 0.55f, 0.35f, 1));
        terrain.setMaterial(material);
        rootNode.attachChild(terrain);
        rootNode.addLight(new AmbientLight(ColorRGBA.White.mult(0.5f)));
        rootNode.addLight(new DirectionalLight(new Vector3f(-1, -2, -1).normalizeLocal()));
        viewPort.setBackgroundColor(new ColorRGBA(0.6f, 0.75f, 0.9f, 1));

        float size = Math.max(world.getWidth(), world.getHeight());
        Vector3f centre = new Vector3f(world.getWidth() / 2f, world.getWorldHeight(new Point(world.getWidth() / 2, world.getHeight() / 2)), world.getHeight() / 2f);
        cam.setFrustumPerspective(45, (float) cam.getWidth() / cam.getHeight(), 0.5f, size * 4);
        cam.setLocation(centre.add(0, size / 2, size));
        cam.lookAt(centre, Vector3f.UNIT_Y);
        // A headless context has no input, so no fly camera. It turns only while a button is
        // held, so the pointer stays free for the planner's window.
        if (flyCam != null) {
            flyCam.setMoveSpeed(size / 10);
            flyCam.setDragToRotate(true);
        }
    }

    private Mesh createTerrainMesh() {
        int step = Math.max(1, (Math.max(world.getWidth(), world.getHeight()) + MAX_VERTICES_PER_SIDE - 2) / (MAX_VERTICES_PER_SIDE - 1));
        int columns = (world.getWidth() - 1) / step + 1;
        int rows = (world.getHeight() - 1) / step + 1;
        float[][] heights = new float[columns][rows];
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                heights[i][j] = world.getWorldHeight(new Point(i * step, j * step));
            }
        }
        Vector3f[] positions = new Vector3f[columns * rows];
        Vector3f[] normals = new Vector3f[columns * rows];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                positions[j * columns + i] = new Vector3f(i * step, heights[i][j], j * step);
                float slopeX = heights[Math.min(i + 1, columns - 1)][j] - heights[Math.max(i - 1, 0)][j];
                float slopeZ = heights[i][Math.min(j + 1, rows - 1)] - heights[i][Math.max(j - 1, 0)];
                normals[j * columns + i] = new Vector3f(-slopeX, 2 * step, -slopeZ).normalizeLocal();
            }
        }
        int[] triangles = new int[Math.max(0, (columns - 1) * (rows - 1) * 6)];
        int t = 0;
        for (int j = 0; j < rows - 1; j++) {
            for (int i = 0; i < columns - 1; i++) {
                int corner = j * columns + i;
                triangles[t++] = corner;
                triangles[t++] = corner + columns;
                triangles[t++] = corner + 1;
                triangles[t++] = corner + 1;
                triangles[t++] = corner + columns;
                triangles[t++] = corner + columns + 1;
            }
        }
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(positions));
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals));
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(triangles));
        mesh.updateBound();
        return mesh;
    }
}
