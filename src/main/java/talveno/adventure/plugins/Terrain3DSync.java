/*
 * Keeps a 3D terrain scene's sphere markers in step with the routes and waypoints that fall inside
 * a rectangular world area. Each syncRoutes call turns route geometry and waypoints into a set of
 * Point3D keys, adds a sphere for each key not yet shown, and detaches each shown sphere whose key
 * is no longer required. The displayedNodes map is the state both steps share, so a marker that
 * stays required between calls keeps its existing Spatial. Spheres hang under one parent node
 * attached to the terrain's root node, and materials are cached per colour so that markers of one
 * colour share one Material.
 */
package talveno.adventure.plugins;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Sphere;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import talveno.adventure.Route;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.Coordinate;
import talveno.osm.Street;

public class Terrain3DSync {

    /**
     * Markers currently attached under gpsParentNode, keyed by point, colour and radius; it is the
     * record that the add and remove steps diff against.
     */
    private Map<Point3D, Spatial> displayedNodes;
    private Terrain3D terrain3D;
    /**
     * Common parent of every marker, so markers can be attached and detached without touching the
     * rest of the scene graph.
     */
    private Node gpsParentNode;

    /**
     * Lazily filled cache, one Material per AWT colour.
     */
    private Map<Color, Material> materials;

    public Terrain3DSync(Terrain3D terrain3D) {
        this.terrain3D = terrain3D;

        gpsParentNode = new Node();
        // Attaching to the root node is passed to terrain3D.enqueue rather than done directly on
        // the calling thread.
        terrain3D.enqueue(() -> terrain3D.getRootNode().attachChild(gpsParentNode));

        this.displayedNodes = new HashMap<>();

        this.materials = new HashMap<>();
    }

    /**
     * Order matters only for the diff: required keys already in displayedNodes are left alone, new
     * ones are added, then leftovers are removed. topLeft must have the smaller X and Y of the two
     * corners, since the bounds checks compare inclusively against both.
     */
    public void syncRoutes(World world, Collection<Route> routes, Collection<Coordinate> waypoints, Point topLeft, Point bottomRight) {
        Set<Point3D> requiredCoordinates = compileRequiredCoordinates(routes, waypoints, topLeft, bottomRight, world);
        addMissingCoordinates(requiredCoordinates);
        removeRedundantCoordinates(requiredCoordinates);
    }

    private Set<Point3D> compileRequiredCoordinates(Collection<Route> routes, Collection<Coordinate> waypoints, Point topLeft, Point bottomRight, World world) {
        List<Point3D> allRoutePoints = new ArrayList<>();
        for(Route route : routes) {
            if (route.getWalkCompiler() != null && route.getWalkCompiler().getWalk() != null) {

                // A route is skipped entirely when it has no walk compiler or no compiled walk;
                // otherwise its streets' locations are joined end to end in edge order.
                List<Coordinate> routeCoordinates = new ArrayList<>();
                for (Street street : route.getWalkCompiler().getWalk().getEdgeList()) {
                    routeCoordinates.addAll(street.getAllLocations());
                }

                List<Point> allPointsOnTheRoute = new ArrayList<>();
                Point previousPoint = null;
                for (Coordinate nextCoordinate : routeCoordinates) {
                    Point worldCoordinate = world.translateGPSToWorldCoordinate(Translate.fromOsm(nextCoordinate));
                    if (previousPoint != null) {
                        allPointsOnTheRoute.addAll(getPointsBetween(previousPoint.getX(), previousPoint.getY(), worldCoordinate.getX(), worldCoordinate.getY()));
                        // Each segment includes both ends, so its last point is dropped because it
                        // is the first point of the next segment; for (0,0) to (2,0) the segment
                        // gives (0,0),(1,0),(2,0),(2,0) and one (2,0) remains.
                        allPointsOnTheRoute.remove(allPointsOnTheRoute.size() - 1);
                    }
                    previousPoint = worldCoordinate;
                }

                for (Point point : allPointsOnTheRoute) {
                    // Route points carry the route's colour and radius 2, which becomes a sphere
                    // radius of 0.2 in addPointToScene.
                    Point3D point3D = new Point3D(point, route.getColour(), 2);
                    allRoutePoints.add(point3D);
                }
            }
        }

        Set<Point3D> result = new HashSet<>();

        // Add every other route point that lies inside the visible area
        int i = 0;
        for(Point3D worldPoint3D : allRoutePoints) {
            // The counter runs across all routes combined, so positions 1, 3, 5 and so on are kept
            // and 2, 4, 6 are skipped, regardless of which route a point came from.
            i++;
            if (i % 2 == 0) {
                continue;
            }
            Point worldCoordinate = worldPoint3D.point;
            if (worldCoordinate.getX() >= topLeft.getX() && worldCoordinate.getX() <= bottomRight.getX()
                && worldCoordinate.getY() >= topLeft.getY() && worldCoordinate.getY() <= bottomRight.getY()) {
                result.add(worldPoint3D);
            }
        }

        // Add all waypoints
        for(Coordinate coordinate : waypoints) {
            Point worldCoordinate = world.translateGPSToWorldCoordinate(Translate.fromOsm(coordinate));
            if (worldCoordinate.getX() >= topLeft.getX() && worldCoordinate.getX() <= bottomRight.getX()
                && worldCoordinate.getY() >= topLeft.getY() && worldCoordinate.getY() <= bottomRight.getY()) {

                // Waypoints are not thinned and use black with radius 4, giving 0.4 spheres; being
                // a different colour and radius, a waypoint on a route point is a separate key.
                result.add(new Point3D(worldCoordinate, Color.BLACK, 4));
            }
        }

        // Being a set, equal points from overlapping routes of the same colour collapse to one
        // marker.
        return result;
    }

    private void addMissingCoordinates(Set<Point3D> requiredCoordinates) {
        // Copy first so that removeAll does not alter the caller's required set.
        Set<Point3D> coordinatesToAdd = new HashSet<>(requiredCoordinates);
        coordinatesToAdd.removeAll(displayedNodes.keySet());

        for (Point3D coordinate : coordinatesToAdd) {
            addCoordinateToScene(coordinate, terrain3D.getWorld());
        }
    }

    private void addCoordinateToScene(Point3D coordinate, World world) {
        Spatial node = addPointToScene(coordinate, world);
        displayedNodes.put(coordinate, node);
    }

    private Spatial addPointToScene(Point3D worldCoordinate, World world) {
        float elevation = world.getWorldHeight(worldCoordinate.point);
        // World Y becomes the scene's Z axis, and the sphere sits 2 units above the terrain height
        // sampled at that point.
        Vector3f location = new Vector3f(worldCoordinate.point.getX(), elevation + 2, worldCoordinate.point.getY());
        // Integer radius is scaled down by ten, so 2 becomes 0.2 and 4 becomes 0.4.
        Spatial spatial = createNewGPSEntry(location, worldCoordinate.colour, worldCoordinate.radius / 10.0f);
        gpsParentNode.attachChild(spatial);
        return spatial;
    }

    private Spatial createNewGPSEntry(Vector3f location, Color color, float radius) {
        // Cloned so the geometry does not share the Vector3f passed in.
        Vector3f markerLocation = location.clone();
        // 20 by 20 sample sphere, with an empty geometry name.
        Sphere sphere = new Sphere(20,20,radius);
        Geometry sphereNode = new Geometry("",sphere);
        sphereNode.setLocalTranslation(markerLocation);
        Material material = getMaterial(color);
        sphereNode.setMaterial(material);
        return sphereNode;
    }

    private Material getMaterial(Color color) {
        Material result = materials.get(color);
        if (result == null) {
            result = createColourMaterial(terrain3D.getAssetManager(), color);
            materials.put(color, result);
        }
        return result;
    }

    private void removeRedundantCoordinates(Set<Point3D> requiredCoordinates) {
        // Copy of the key set, because removing straight from keySet would also delete map entries
        // before their nodes are detached.
        Set<Point3D> coordinatesToRemove = new HashSet<>(displayedNodes.keySet());
        coordinatesToRemove.removeAll(requiredCoordinates);

        for (Point3D coordinate : coordinatesToRemove) {
            Spatial oldNode = displayedNodes.remove(coordinate);
            if (oldNode == null) {
                // Keys come from displayedNodes itself, so a missing entry means the map was
                // changed while this loop ran.
                throw new IllegalStateException("Node that should be present not found");
            }
            gpsParentNode.detachChild(oldNode);
        }
    }

    public void dispose() {
    }

    /**
     * Builds an opaque lit material: UseMaterialColors makes Lighting.j3md use the Ambient and
     * Diffuse colours set below, and alpha is forced to 255 whatever the AWT colour's alpha is.
     */
    private Material createColourMaterial(AssetManager assetManager, Color color) {
        if (assetManager == null) {
            throw new NullPointerException();
        }
        Material mat;
        mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");

        mat.setBoolean("UseMaterialColors", true);

        ColorRGBA colour3D = ColorRGBA.fromRGBA255(color.getRed(), color.getGreen(), color.getBlue(), 255);

        mat.setColor("Ambient", colour3D);

        mat.setColor("Diffuse", colour3D);

        return mat;
    }

    /**
     * Integer points from (x1,y1) to (x2,y2), both ends included and in that order.
     */
    private static List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
        List<Point> result = new ArrayList<>();
        // Points are generated left to right; when the input runs right to left the ends are
        // swapped and the list is reversed at the end to restore the requested order.
        boolean reverse = false;
        if (x2 < x1) {
            int xtemp = x2;
            int ytemp = y2;
            x2 = x1;
            y2 = y1;
            x1 = xtemp;
            y1 = ytemp;
            reverse = true;
        }

        // Vertical lines have no slope, so they are walked one Y unit at a time in either
        // direction; a single point input yields just that point. No swap can have happened here,
        // so no reversal is needed.
        if (x2 == x1) {
            int step = y2 < y1 ? -1 : 1;
            for (int y = y1; y != y2 + step; y += step) {
                result.add(new Point(x1, y));
            }
            return result;
        }

        result.add(new Point(x1, y1));
        double m = (y2 - y1) / (double) (x2 - x1);
        double c = y1 - m * x1;
        // Sample count is the truncated straight-line length; for (0,0) to (2,0) it is 2, giving
        // an X step of 1.0, samples at X 1 and 2, then the end point, so the end can appear twice.
        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        double increment = (x2 - x1) / (double) numOfPoints;
        for (double i = x1 + increment; i <= x2; i += increment) {
            int x = (int) (i);
            // X and Y are truncated from the line y = m*x + c, so points can repeat or skip cells
            // on steep lines.
            int y = (int) (m * i + c);
            result.add(new Point(x, y));
        }
        result.add(new Point(x2, y2));
        if (reverse) {
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Marker key: equality and hashing use the point, the colour and the radius together, so the
     * same spot in two colours gives two distinct markers.
     */
    private static class Point3D {
        Point point;
        Color colour;
        int radius;

        public Point3D(Point point, Color colour, int radius) {
            this.point = point;
            this.colour = colour;
            this.radius = radius;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Point3D point3D = (Point3D) o;
            return radius == point3D.radius && point.equals(point3D.point) && colour.equals(point3D.colour);
        }

        @Override
        public int hashCode() {
            return Objects.hash(point, colour, radius);
        }
    }
}
