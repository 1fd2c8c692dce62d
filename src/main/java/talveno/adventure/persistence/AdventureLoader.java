/*
 * Rebuilds an Adventure from its saved XML form. fromXML parses the text with external entities
 * disabled, reads the tile list and stops with MissingTilesException if any tile is absent from
 * the local OSM cache, then feeds the cached tile data plus the saved custom streets and locations
 * into an OSMXMLParser unless the caller supplies one. A MapBuilder turns that parser into a
 * street graph, which, with a coarse or precise elevation service, becomes the StreetMap and
 * PointsOfInterest, while root attributes supply the adventure settings. Routes are restored last
 * by resolving saved street and location ids against the graph, adding any street or vertex the
 * graph lacks. A listener, if set, gets progress counts measured against the tile count plus three
 * extra steps, and timing and heap use are logged between stages.
 */
package talveno.adventure.persistence;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.jgrapht.Graph;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import talveno.CodeTimer;
import talveno.adventure.Adventure;
import talveno.adventure.AlgorithmType;
import talveno.adventure.ChangeHistory;
import talveno.adventure.MobilityType;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.Route;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.Walk;
import talveno.osm.elevation.ElevationService;
import talveno.osm.mapfetch.CustomStreet;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * converts the xml into an adventure
 * <p>
 * 
 */
class AdventureLoader {

	/**
	 * Zoom used when the root has no LastDowloadZoom attribute.
	 */
	private static final int DEFAULT_DOWNLOAD_ZOOM = 11;
	private FileOSMTileCache osmTileCache;
	private AdventureLoadingProgressListener adventureLoadingProgressListener;
	/**
	 * Steps counted after tile parsing: graph built, street map built, points of interest built.
	 */
	private static final int EXTRA_LOADING_STEPS = 3;
	/**
	 * Recreated on each fromXML call; reportRamUsage records a lap on it, so it must exist before
	 * any report.
	 */
	private CodeTimer codeTimer;
	/**
	 * Id-to-location index shared by getStreetNodes and getGraphLocation; getRoutes fills it from
	 * the graph vertices, and both helpers extend it as new nodes appear, so they only work after
	 * getRoutes has built it.
	 */
	private Map<String, Location> locationMap;

	/**
	 * The cache is used both to check that tiles are present and to stream their OSM data.
	 */
	public AdventureLoader(FileOSMTileCache fileOSMTileCache) {
		this.osmTileCache = fileOSMTileCache;
	}

	public void setAdventureLoadingProgressListener(
			AdventureLoadingProgressListener adventureLoadingProgressListener) {
		this.adventureLoadingProgressListener = adventureLoadingProgressListener;
	}

	/**
	 * Passing null makes the tile data be parsed from the cache.
	 */
	public Adventure fromXML(String xmlString) throws ParsingException,
			MissingTilesException {
		return fromXML(xmlString, null);
	}

	/**
	 * With a supplied parser the tile data is not read again, yet every tile must still be cached
	 * because checkForMissingTiles runs first.
	 */
	public Adventure fromXML(String xmlString, OSMXMLParser osmxmlParser)
			throws ParsingException, MissingTilesException {
		codeTimer = new CodeTimer("FromXML");
		var root = getDocumentRootElement(xmlString);
		var tiles = getTileList(root.getFirstChildElement("TileList"));
		// Fails before any costly parsing, listing every missing tile at once.
		checkForMissingTiles(tiles);
		var customLocations = getCustomLocations(root
				.getFirstChildElement("CustomLocations"));
		var customStreets = getCustomStreets(root
				.getFirstChildElement("CustomStreets"));
		reportRamUsage("Setup");

		if (osmxmlParser == null) {
			osmxmlParser = parseOSMXML(tiles, customStreets, customLocations);
		}
		reportRamUsage("Created Map Builder");
		MapBuilder mapBuilder = new MapBuilder(osmxmlParser);
		Graph<Location, Street> graph = mapBuilder.createCompletedGraph();
		// Example with 4 tiles: parseOSMXML reports 1 to 4 of 7, this reports 5 of 7, then 6 and 7
		// follow; with a supplied parser the first event seen is 5 of 7.
		sendProgressEvent(tiles.size()+1,tiles.size()+EXTRA_LOADING_STEPS);
		reportRamUsage("Create Completed Graph");
		var nonGraphWays = mapBuilder.getNonGraphWays();
		var allLocations = osmxmlParser.getAllLocations();

		// Drops the local reference so the builder can be collected before the StreetMap is built;
		// the next report shows the effect.
		mapBuilder = null;
		reportRamUsage("GC Map Builder");

		// Absent attribute means the coarse service.
		boolean usePreciseElevations = readBooleanAttribute(root,
				AdventureSaver.USE_PRECISE_ELEVATIONS, false);
		ElevationService elevationService = usePreciseElevations ? WalkMeasurements
				.getElevationServicePrecise() : WalkMeasurements
				.getElevationServiceCoarse();
		System.out.println("ElevationService used is "+elevationService.getClass());
		var streetMap = new StreetMap(graph, elevationService, allLocations,
				tiles);
		sendProgressEvent(tiles.size()+2,tiles.size()+EXTRA_LOADING_STEPS);

		reportRamUsage("Created StreetMap");

		var pointsOfInterest = new PointsOfInterest(allLocations, streetMap,
				nonGraphWays);
		nonGraphWays = null;
		allLocations = null;
		reportRamUsage("Point of Interest loaded");


		sendProgressEvent(tiles.size()+EXTRA_LOADING_STEPS,tiles.size()+EXTRA_LOADING_STEPS);
		reportRamUsage("Add Elevations");

		// Attribute values must match an enum constant name exactly, otherwise Enum.valueOf throws
		// IllegalArgumentException.
		var mobilityType = readEnumAttribute(root, "MobilityType",
				MobilityType.class, MobilityType.WALKING);
		var algorithmType = readEnumAttribute(root, "AlgorithmType",
				AlgorithmType.class, AlgorithmType.QUICKEST);
		var includeWaterways = readBooleanAttribute(root, "IncludeWaterways",
				false);
		int lastDownloadZoom = readIntegerAttribute(root, "LastDowloadZoom",
				DEFAULT_DOWNLOAD_ZOOM);
		var result = new Adventure(streetMap, mobilityType, algorithmType,
				includeWaterways, pointsOfInterest, lastDownloadZoom);
		// Routes come last because they need the finished street map and the adventure, and they
		// may add streets and vertices to that map.
		result.setRoutes(getRoutes(root.getFirstChildElement("Routes"),
				streetMap, result));
		reportRamUsage("Create Adventure");
		// The parser is kept on the adventure, whether built here or supplied.
		result.setOsmXmlParser(osmxmlParser);

		System.out.println(codeTimer);
		return result;
	}

	/**
	 * Builds a namespace-aware XOM document from the string and returns its root; parser setup and
	 * IO failures are rethrown unchecked, while malformed XML surfaces as ParsingException.
	 */
	private Element getDocumentRootElement(String xmlString)
			throws ParsingException {
		// parser with external entity resolution disabled
		XMLReader xmlReader;
		try {
			var factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also stops loading of external DTDs; a parser that does not recognise one of these
			// feature names throws a SAXException, which is rethrown as RuntimeException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xmlReader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException | SAXException e) {
			throw new RuntimeException(e);
		}
		var builder = new Builder(xmlReader);

		Document document;
		try {
			// The string is the document content itself; a null base URI means no base for
			// relative references.
			document = builder.build(xmlString, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return document.getRootElement();
	}

	/**
	 * Absent attribute gives the default; any value other than "true", ignoring case, gives false.
	 */
	private static boolean readBooleanAttribute(Element element,
			String attributeName, boolean defaultValue) {
		boolean result = defaultValue;
		String attributeValue = element.getAttributeValue(attributeName);
		if (attributeValue != null) {
			result = Boolean.parseBoolean(attributeValue);
		}
		return result;
	}

	/**
	 * Absent attribute gives the default; a non-numeric value throws NumberFormatException.
	 */
	private static int readIntegerAttribute(Element element,
			String attributeName, int defaultValue) {
		int result = defaultValue;
		String attributeValue = element.getAttributeValue(attributeName);
		if (attributeValue != null) {
			result = Integer.parseInt(attributeValue);
		}
		return result;
	}

	private static <T extends Enum<T>> T readEnumAttribute(Element element,
			String attributeName, Class<T> enumType, T defaultValue) {
		T result = defaultValue;
		String attributeValue = element.getAttributeValue(attributeName);
		if (attributeValue != null) {
			result = Enum.valueOf(enumType, attributeValue);
		}
		return result;
	}

	/**
	 * Records a timing lap, requests a garbage collection so the figure is closer to live data,
	 * then prints used heap in whole MiB; for example 157286400 bytes prints 150.
	 */
	private void reportRamUsage(final String description) {
		codeTimer.addTime(description);

		System.gc();
		final long bytesUsed = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		System.out.println("RAM USED=" + (bytesUsed / (1024 * 1024)) + " MEG "
				+ description);
	}

	/**
	 * An absent CustomStreets section gives an empty list; an absent attribute on a street leaves
	 * that field null.
	 */
	private List<CustomStreet> getCustomStreets(Element customStreetsElement) {
		var result = new ArrayList<CustomStreet>();
		if (customStreetsElement == null) {
			// no custom streets in the file
			return result;
		}

		var childElements = customStreetsElement.getChildElements();
		for (int i = 0; i < childElements.size(); i++) {
			var streetElement = childElements.get(i);
			var customStreet = new CustomStreet();
			customStreet.setId(streetElement.getAttributeValue("id"));
			customStreet.setStartId(streetElement.getAttributeValue("startId"));
			customStreet.setEndId(streetElement.getAttributeValue("endId"));
			customStreet.setName(streetElement.getAttributeValue("name"));
			customStreet.setHighway(streetElement.getAttributeValue("highway"));
			customStreet.setLocations(getStreetLocations(streetElement
					.getFirstChildElement("StreetNodes")));
			result.add(customStreet);
		}
		return result;
	}

	/**
	 * Each child gives a location with its lat, lng and id; the StreetNodes element must exist.
	 */
	private List<Location> getStreetLocations(Element streetNodes) {
		var result = new ArrayList<Location>();
		var childElements = streetNodes.getChildElements();
		for (int i = 0; i < childElements.size(); i++) {
			var locationElement = childElements.get(i);
			var lat = Double.parseDouble(locationElement
					.getAttributeValue("lat"));
			var lng = Double.parseDouble(locationElement
					.getAttributeValue("lng"));
			var location = new Location(lat, lng);
			location.setID(locationElement.getAttributeValue("id"));
			result.add(location);
		}
		return result;
	}

	/**
	 * Checks to see if all required osm tiles are in local cache
	 * 
	 * @param tiles
	 * @throws MissingTilesException
	 */
	private void checkForMissingTiles(Collection<SlippyTileNumber> tiles)
			throws MissingTilesException {
		// Gathers every missing tile before throwing so the caller can fetch them all in one pass.
		var result = new ArrayList<SlippyTileNumber>();

		for (var tile : tiles) {
			if (!osmTileCache.hasTile(tile)) {
				result.add(tile);
			}

		}

		if (!result.isEmpty()) {
			throw new MissingTilesException(result);
		}
	}

	/**
	 * Only non-negative results are stored, so negative codes such as -2000 or -3000 from a
	 * service leave the location's elevation untouched.
	 */
	private void addElevations(ElevationService elevationService,
			Collection<Street> streets) {
		for (var street : streets) {
			for (Location location : street.getAllLocations()) {
				var elevation = elevationService.getElevation(location);
				if (elevation >= 0) {
					location.setElevation(elevation);
				}
			}
		}
	}

	/**
	 * Custom streets and locations are registered before any tile data is added to the parser.
	 */
	private OSMXMLParser parseOSMXML(Collection<SlippyTileNumber> tiles,
			Collection<CustomStreet> customStreets,
			Collection<Location> customLocations) {
		var osmxmlParser = new OSMXMLParser();

		for (var street : customStreets) {
			osmxmlParser.addCustomStreet(street);
		}

		osmxmlParser.addCustomLocations(customLocations);

		int i = 0;
		for (var tile : tiles) {
			// A tile whose stream fails with IOException is logged and skipped, but still counted
			// in the progress below.
			try (InputStream stream = osmTileCache.getOSMDataAsStream(tile)) {
				osmxmlParser.addToGraph(stream);
				reportRamUsage("Added Tile " + tile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			i++;
			sendProgressEvent(i, tiles.size() + EXTRA_LOADING_STEPS);
		}
		return osmxmlParser;
	}

	/**
	 * Despite the parameter names, this reports every loading step, not only tiles; with no
	 * listener set it does nothing.
	 */
	private void sendProgressEvent(int tilesDownloaded,int numberOfTiles) {
		if (adventureLoadingProgressListener != null) {
			adventureLoadingProgressListener.tileLoaded(tilesDownloaded, numberOfTiles);
		}
	}

	/**
	 * Reads saved points with their tags; lng goes to x and lat to y, and Location takes latitude
	 * first, matching getStreetLocations.
	 */
	private Set<Location> getCustomLocations(Element customLocationsElement) {
		var result = new HashSet<Location>();

		var childElements = customLocationsElement.getChildElements();
		for (int i = 0; i < childElements.size(); i++) {
			var element = childElements.get(i);
			var x = Double.parseDouble(element.getAttributeValue("lng"));
			var y = Double.parseDouble(element.getAttributeValue("lat"));

			var location = new Location(y, x);
			location.setID(element.getAttributeValue("id"));
			result.add(location);

			var tagsElement = element.getFirstChildElement("tags");
			if (tagsElement != null) {
				for (var tagElement : tagsElement.getChildElements("tag")) {
					location.addTag(tagElement.getAttributeValue("key"),
							tagElement.getAttributeValue("val"));
				}
			}

		}

		return result;

	}

	/**
	 * Every child must carry integer x, y and zoom attributes, or parseInt throws.
	 */
	private List<SlippyTileNumber> getTileList(Element tileListElement) {
		var result = new ArrayList<SlippyTileNumber>();

		for (int i = 0; i < tileListElement.getChildElements().size(); i++) {
			var boundsElement = tileListElement.getChildElements().get(i);
			var slippyTileNumber = new SlippyTileNumber(Integer.parseInt(boundsElement.getAttributeValue("x")),
					Integer.parseInt(boundsElement.getAttributeValue("y")), Integer.parseInt(boundsElement.getAttributeValue("zoom")));

			result.add(slippyTileNumber);
		}

		return result;

	}

	/**
	 * Builds both lookup maps once so every route, walk and history version resolves ids against
	 * the same graph state.
	 */
	private List<Route> getRoutes(Element routes, StreetMap streetMap,
			Adventure adventure) {
		var result = new ArrayList<Route>();

		locationMap = buildLocationMap(streetMap.getGraph());
		Map<String, Street> idToStreetMap = buildIdToStreetMap(streetMap
				.getGraph());

		for (int i = 0; i < routes.getChildElements().size(); i++) {
			var routeElement = routes.getChildElements().get(i);
			var name = routeElement.getAttributeValue("name");
			// The integer is taken as packed RGB with full opacity, e.g. 16711680 (0xFF0000) gives
			// red.
			var colour = new Color(Integer.parseInt(routeElement
					.getAttributeValue("colour")));
			var walkNode = routeElement.getFirstChildElement("Walk");

			var walk = getWalk(streetMap, walkNode, streetMap.getGraph(),
					idToStreetMap);
			ChangeHistory changeHistory;
			var oldstyleHistoryElement = routeElement
					.getFirstChildElement("History");
			// The History form stores a whole walk per version; the VersionHistory form stores a
			// list of streets per version.
			if (oldstyleHistoryElement != null) {
				changeHistory = getChangeHistoryOldStyle(streetMap,
						oldstyleHistoryElement, streetMap.getGraph(),
						idToStreetMap);
			} else {
				changeHistory = getChangeHistory(streetMap, routeElement
						.getFirstChildElement("VersionHistory"), idToStreetMap);
			}
			
			// Every route's compiler uses the precise elevation service, whatever the file's
			// elevation setting.
			var walkCompiler = new WalkCompiler(streetMap, adventure,
					WalkMeasurements.getElevationServicePrecise(), walk,
					changeHistory);
			var route = new Route(name, walkCompiler, colour);
			result.add(route);
		}

		return result;
	}

	private ChangeHistory getChangeHistory(StreetMap streetMap,
			Element historyNode, Map<String, Street> idToStreetMap) {
		// A missing VersionHistory gives an empty history on the graph.
		if (historyNode == null) {
			return new ChangeHistory(streetMap.getGraph());
		}

		var versionElements = historyNode.getChildElements();

		var versions = new ArrayList<ChangeHistory.Version>();

		for (int i = 0; i < versionElements.size(); i++) {

			var versionNode = versionElements.get(i);

			var description = versionNode.getAttributeValue("description");

			var streets = new ArrayList<Street>();

			var streetsElement = versionNode.getFirstChildElement("Streets");
			var streetElements = streetsElement.getChildElements();

			for (int j = 0; j < streetElements.size(); j++) {
				var street = getStreet(streetMap, idToStreetMap, streetElements.get(j));
				streets.add(street);
			}

			var version = new ChangeHistory.Version(
					description, streets);
			versions.add(version);
		}

		return new ChangeHistory(streetMap.getGraph(), versions);

	}

	/**
	 * If two edges share an id, the later one in the edge set replaces the earlier.
	 */
	private Map<String, Street> buildIdToStreetMap(
			Graph<Location, Street> graph) {
		var result = new HashMap<String, Street>();

		for (var street : graph.edgeSet()) {
			result.put(street.getId(), street);
		}

		return result;
	}

	/**
	 * Each version's Walk is rebuilt and appended in document order, so version order is kept.
	 */
	private ChangeHistory getChangeHistoryOldStyle(StreetMap streetMap,
			Element historyNode, Graph<Location, Street> graph,
			Map<String, Street> idToStreetMap) {
		var changeHistory = new ChangeHistory(graph);

		if (historyNode == null) {
			return changeHistory;
		}

		var versionElements = historyNode.getChildElements();

		// add each version
		for (int i = 0; i < versionElements.size(); i++) {
			var versionNode = versionElements.get(i);

			var walk = getWalk(streetMap, versionNode
					.getFirstChildElement("Walk"), graph, idToStreetMap);
			changeHistory.addVersion(walk, versionNode
					.getAttributeValue("description"));
		}
		return changeHistory;
	}

	/**
	 * Keyed by OpenStreetMap id; vertices sharing an id keep only the last one seen.
	 */
	private Map<String, Location> buildLocationMap(
			Graph<Location, Street> graph) {

		var result = new HashMap<String, Location>();

		for (var location : graph.vertexSet()) {
			result.put(location.getOpenStreetMapID(), location);
		}

		return result;
	}

	private Walk getWalk(StreetMap streetMap, Element walkNode,
			Graph<Location, Street> graph, Map<String, Street> idToStreetMap) {

		// A route without a Walk element yields a null walk.
		if (walkNode == null) {
			return null;
		}

		// The weight attribute is required here; its value goes into the Walk unchanged.
		var weight = Double.parseDouble(walkNode.getAttribute("weight")
				.getValue());

		var edgeList = new ArrayList<Street>();

		var childElements = walkNode.getChildElements();

		for (int i = 0; i < childElements.size(); i++) {

			var streetNode = childElements.get(i);

			var street = getStreet(streetMap, idToStreetMap, streetNode);

			edgeList.add(street);

		}

		
		return new Walk(graph, edgeList, null, weight);
	}

	/**
	 * Resolves both end locations first, which may add vertices to the graph, then finds the
	 * street by id, adding it if absent.
	 */
	private Street getStreet(StreetMap streetMap, Map<String, Street> idToStreetMap,
			Element streetNode) {
		var start = getGraphLocation(streetMap, streetNode
				.getAttributeValue("startId"), streetNode);
		var end = getGraphLocation(streetMap, streetNode
				.getAttributeValue("endId"), streetNode);

	
		var streetID = streetNode.getAttributeValue("id");
		Street street = null;
		// When the street is missing, getStreet throws IllegalStateException; the street is added
		// with its saved interior nodes, using any graph street with the same id as a template,
		// and the loop retries the lookup.
		while (street == null) {
			try {
				street = streetMap.getStreet(start, end, streetID);
				
			} catch (IllegalStateException e) {
				// street missing from the graph - add it and retry
				var streetTemplate = idToStreetMap.get(streetID);
				streetMap.addStreet(start, end, getStreetNodes(streetNode), streetID,
						streetTemplate);
				
			}
		}
		return street;
	}

	/**
	 * Returns only nodes not yet in locationMap and registers them, so nodes already known,
	 * including end points just resolved, are left out. Example: nodes A, B, C with A known gives
	 * [B, C].
	 */
	private List<Location> getStreetNodes(Element streetNode) {
		var streetNodesElement = streetNode
				.getFirstChildElement("StreetNodes");

		var result = new ArrayList<Location>();

		var childElements = streetNodesElement.getChildElements();
		for (int i = 0; i < childElements.size(); i++) {
			var locationNode = childElements.get(i);

			var id = locationNode.getAttributeValue("id");
			if (!locationMap.containsKey(id)) {

				var location = new Location(Double.parseDouble(locationNode
						.getAttributeValue("lat")), Double
						.parseDouble(locationNode.getAttributeValue("lng")));
				location.setID(id);
				locationMap.put(id, location);
				result.add(location);
			}
		}

		return result;
	}

	private Location getGraphLocation(StreetMap streetMap, String locationID,
			Element streetNode) {
		// An unknown id is searched for among the street's StreetNodes; if absent there too, the
		// method returns null.
		var result = locationMap.get(locationID);
		if (result == null) {
			// location not known yet - look for it in the street nodes
			var streetNodesElement = streetNode
					.getFirstChildElement("StreetNodes");

			var childElements = streetNodesElement.getChildElements();
			for (int i = 0; i < childElements.size(); i++) {
				var locationNode = childElements.get(i);

				if (locationNode.getAttributeValue("id").equals(locationID)) {
					result = new Location(Double.parseDouble(locationNode
							.getAttributeValue("lat")), Double
							.parseDouble(locationNode.getAttributeValue("lng")));
					result.setID(locationID);
					// A new vertex is added to the graph and the map together so later streets
					// sharing it find the same object.
					streetMap.addVertex(result);
					locationMap.put(locationID, result);

					return result;
				}
			}
		} else {
			// location exists -- need to make sure it is there
			if (!streetMap.getGraph().containsVertex(result)) {
				streetMap.addVertex(result);
			}
		}

		return result;
	}

	/**
	 * Exception to indicate tiles required are not available in local cache
	 * 
	 */
	@SuppressWarnings("serial")
	public static class MissingTilesException extends Exception {

		private List<SlippyTileNumber> missingTiles;

		public MissingTilesException(List<SlippyTileNumber> missingTiles) {
			super(
					"Adventure could not be loaded as some OSM tiles are not in "
							+ "local cache. Download them first. call getMissingTiles for list of missing tiles");
			// Copied so later changes to the caller's list do not alter the exception.
			this.missingTiles = new ArrayList<SlippyTileNumber>(missingTiles);
		}

		public List<SlippyTileNumber> getMissingTiles() {
			// Callers get a read-only view and cannot alter the stored list.
			return Collections.unmodifiableList(missingTiles);
		}

	}

	/**
	 * Receives counts from sendProgressEvent; the total is the tile count plus three.
	 */
	public interface AdventureLoadingProgressListener {

		/**
		 * fires each time a loading step completes
		 * 
		 * @param tilesLoaded
		 * @param totalTiles
		 */
		void tileLoaded(int tilesLoaded, int totalTiles);

	}

}
