/*
 * Adds one downloaded tile to an adventure and returns the adventure rebuilt around it. If there
 * is no street map yet, a new Adventure with an empty graph and just this tile is made; otherwise
 * the tile is appended to the existing tile list. The tile's OSM data is then fed into the
 * adventure's parser. The result comes from saving the adventure to XML and loading it back with
 * that same parser, which reports progress to the listener set beforehand.
 */
package talveno.adventure.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import nu.xom.ParsingException;

import org.jgrapht.graph.DirectedWeightedPseudograph;

import talveno.adventure.Adventure;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.adventure.WalkMeasurements;
import talveno.osm.Street;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.slippymaps.SlippyTileNumber;

class TileAdder {
    private FileOSMTileCache fileOSMTileCache;
    private AdventureLoader.AdventureLoadingProgressListener progressListener;

    public TileAdder(FileOSMTileCache fileOSMTileCache) {
        this.fileOSMTileCache = fileOSMTileCache;
    }

    public void setAdventureLoadingProgressListener(AdventureLoader.AdventureLoadingProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public Adventure addMapSectionToAdventure(Adventure adventure, SlippyTileNumber newTile) {
        if (adventure.getStreetMap() == null) {
            // The new Adventure takes its mobility type, algorithm, waterway flag and download
            // zoom from the old one, with a fresh, empty point-of-interest set.
            StreetMap streetMap = new StreetMap(new DirectedWeightedPseudograph<>(Street.class), WalkMeasurements.getElevationServiceCoarse(), new ArrayList<>(), Collections.singletonList(newTile));
            adventure = new Adventure(streetMap, adventure.getMobilityType(), adventure.getAlgorithm(), adventure.isIncludeWaterways(), new PointsOfInterest(), adventure.getCurrentDownloadZoom());
        } else {
            adventure.getStreetMap().addTileToTileList(newTile);
        }

        OSMXMLParser xmlParser = adventure.getOsmXmlParser();
        // With no parser, the tile's data is not fed in here. A read failure is printed, and the
        // rebuild still goes ahead.
        if (xmlParser != null) {
            try (InputStream stream = fileOSMTileCache.getOSMDataAsStream(newTile)) {
                xmlParser.addToGraph(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            String persist = new AdventureSaver().persistAdventure(adventure);
            AdventureLoader adventureLoader = new AdventureLoader(fileOSMTileCache);
            adventureLoader.setAdventureLoadingProgressListener(progressListener);
            // Parse or missing-tile failures are wrapped unchecked. In AdventureState's tile
            // worker such a cause is not an IOException, so it is reported as the generic
            // ErrorEvent.
            try {
                return adventureLoader.fromXML(persist, xmlParser);
            } catch (ParsingException | AdventureLoader.MissingTilesException e) {
                throw new RuntimeException(e);
            }
    }
}
