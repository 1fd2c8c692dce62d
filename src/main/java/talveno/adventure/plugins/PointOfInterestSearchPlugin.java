/*
 * Adds a "Points of Interest" tab of tag checkboxes with a free-text search field, plus a map
 * painter that draws matching locations with icons and labels. The checkboxes map is shared state.
 * updatePointsOfInterestPanel rebuilds it on new-adventure and map-extended events, and the
 * painter reads it on every repaint to decide which tag searches to draw. Typing in the search
 * field repaints the map, and the painter then labels each visible location whose tag keys or
 * values contain the term. Icons load lazily into a filename-keyed cache, and a missing icon falls
 * back to the default one.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.AdventureSource;
import talveno.adventure.GuiUtils;
import talveno.adventure.PointsOfInterest;
import talveno.adventure.StreetMap;
import talveno.adventure.client.JPanelFactory;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * Plugin to add a Points of Interest panel and also draw all selected Points Of Interest on the Map Panel.
 */
public class PointOfInterestSearchPlugin implements AdventurePlugin {


	/**
	 * Cache of loaded icons by filename. A null value records a failed load, so that file is not
	 * tried again.
	 */
	private Map<String, BufferedImage> icons;

	/**
	 * Used for every free-text search hit, and for any checkbox category whose own icon could not
	 * be loaded.
	 */
	private BufferedImage defaultIcon;
	/**
	 * Keyed by POISearch equality (display text, key and value), so a rebuilt checkbox for an
	 * equal search replaces the earlier entry. Entries are only ever added or replaced.
	 */
	private Map<POISearch, JCheckBox> checkboxes = new HashMap<>();
	private AdventureSource adventureSource;
	private JPanel pointsOfInterestPanel;
	private API api;
	private JTextField searchField;

	public PointOfInterestSearchPlugin() {
		icons = new HashMap<>();
		defaultIcon = getPOIImage("buddhist.png");
	}

	@Override
	public void registerPlugin(API api) {
		this.api = api;
		adventureSource = api.getAdventureSource();
		pointsOfInterestPanel = getPointsOfInterestPanel();
		JScrollPane scrollPane = new JScrollPane(pointsOfInterestPanel);
		// Wheel and arrow scrolling move 32 pixels per unit, so the long checkbox list scrolls at
		// a usable speed.
		scrollPane.getVerticalScrollBar().setUnitIncrement(32);
		api.ui().addTab("Points of Interest", scrollPane);
		api.map().addMapPanelPainter(getMapPanelPainter());
		api.events().registerEventListener(this);
	}

	private JPanel getPointsOfInterestPanel() {
		JPanel result = new JPanel(new MigLayout());
		result.setBackground(Color.WHITE);

		result.add(new JLabel("Search: "));
		searchField = new JTextField(20);

		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// redraw the map when pressing a key
				api.ui().repaint();
			}
		});
		// The "Search:" label, the search field and the instruction label are components 0 to 2.
		// The placeholder added next must stay at index 3, because updatePointsOfInterestPanel
		// removes by that index; inserting anything above it breaks that.
		result.add(searchField, "wrap");
		result.add(new JLabel("Choose which points of interest to display"), "wrap");

		// Placeholder at index 3, replaced by the checkbox panels on update
		result.add(new JPanel(), "wrap");
		return result;
	}

	private MapPanelPainter getMapPanelPainter() {
		return new MapPanelPainter() {
			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				// Before any points-of-interest data exists, the painter draws nothing at all,
				// including free-text search hits.
				PointsOfInterest pointsOfInterest = adventureSource.getAdventure().getPointsOfInterest();
				if (pointsOfInterest == null) {
					return;
				}
				// The bold 16-point font and text antialiasing apply to both passes. Default
				// categories are painted after the search hits, so they land on top.
				g2.setFont(g2.getFont().deriveFont(Font.BOLD).deriveFont(16.0f));
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				paintFreehandPOIs(g2, mapPanel);
				paintDefaultPOIs(g2, mapPanel, pointsOfInterest);
			}
		};
	}

	private void paintDefaultPOIs(Graphics2D g2, MapPanel mapPanel, PointsOfInterest pointsOfInterest) {
		for (Map.Entry<POISearch, JCheckBox> checkBoxEntry : checkboxes.entrySet()) {
			if (checkBoxEntry.getValue().isSelected()) {
				POISearch poiSearch = checkBoxEntry.getKey();
				// Only ticked searches are drawn. Each one fetches every location carrying its
				// exact key/value pair.
				Collection<Location> pois = pointsOfInterest.getAllMatchingLocations(poiSearch.osmKey, poiSearch.osmValue);
				for (Location location : pois) {
					// Locations outside the visible bounding box are skipped before any icon or
					// label work is done.
					if (!mapPanel.getBoundingBox().contains(location)) {
						continue;
					}
					// The lookup runs per location, but the cache makes repeat calls cheap.
					BufferedImage poiImage = getPOIImage(poiSearch.iconFilename);
					if (poiImage == null) {
						poiImage = defaultIcon;
					}
					String name = location.getTagString("name");
					drawPOI(g2, mapPanel, location, name, poiImage);

				}
			}
		}
	}

	private void paintFreehandPOIs(Graphics2D g2, MapPanel mapPanel) {
		String searchTerm = searchField.getText().trim();
		// Terms shorter than three characters after trimming draw nothing. For example, "pu" shows
		// no hits, while "pub" does.
		if (searchTerm.length() < 3) {
			return;
		}
		StreetMap streetmap = adventureSource.getAdventure().getStreetMap();
		// Unlike the checkbox pass, this one scans every location in the visible area of the
		// street map, not just indexed points of interest.
		List<Location> pois = streetmap.getAllLocationsInArea(mapPanel.getBoundingBox());
		for (Location location : pois) {
			if (location.getTags() == null) {
				continue;
			}
			String description = "";
			// Each tag is a key/value pair, and matching is a case-sensitive substring test. For
			// example, the term "cafe" against amenity=cafe and name=Blue Cafe matches only the
			// first tag, giving "amenity:cafe ". That is later prefixed to "Blue Cafe amenity:cafe
			// ".
			for (String[] tag : location.getTags()) {
				if (tag[0].contains(searchTerm) || tag[1].contains(searchTerm)) {
					description += tag[0] + ":" + tag[1] + " ";
				}
			}
			if (description.length() > 0) {
				// Prefix with the name.
				String name = location.getTagString("name");
				if (name.length() > 0) {
					description = name + " " + description;
				}
				drawPOI(g2, mapPanel, location, description, defaultIcon);
			}
		}
	}

	private void drawPOI(Graphics2D g2, MapPanel mapPanel, Coordinate location, String description, BufferedImage poiImage) {
		// The icon is drawn at the location, and any label starts 10 pixels to its right with its
		// baseline at the point's y.
		mapPanel.drawImage(g2, poiImage, location);
		if (description.length() > 0) {
			Point pixel = mapPanel.getPixelPoint(location);
			g2.drawString(description, pixel.getX() + 10, pixel.getY());
		}
	}

	/**
	 * Selected searches are captured first so that ticks survive the rebuild. Matching relies on
	 * POISearch equality, so a search with the same display text, key and value comes back ticked.
	 */
	private void updatePointsOfInterestPanel(API api) {
		List<POISearch> selectedPois = new ArrayList<>();

		for (Map.Entry<POISearch, JCheckBox> checkboxEntry : checkboxes.entrySet()) {
			if (checkboxEntry.getValue().isSelected()) {
				selectedPois.add(checkboxEntry.getKey());
			}
		}

		// Removes either the original placeholder or the grid built by the previous call, since
		// the new grid is re-added at the same position.
		pointsOfInterestPanel.remove(3);
		// Two columns: the fixed default searches on the left and the list derived from the
		// adventure's tags on the right.
		JPanel newPanel = JPanelFactory.createJPanel(new GridLayout(0, 2));
		pointsOfInterestPanel.add(newPanel, "span 2, wrap");

		JPanel defaultPanel = JPanelFactory.createJPanel(new MigLayout());

		List<POISearch> defaultPoiList = new ArrayList<>();
		// The default display texts differ from the derived ones; for example, "Cafe" versus
		// "amenity - cafe". Such pairs are therefore distinct keys with separate checkboxes, even
		// for the same tag.
		defaultPoiList.add(new POISearch("ATM", "amenity", "atm", "atm" + ".png"));
		defaultPoiList.add(new POISearch("Bakery", "shop", "bakery", "bakery" + ".png"));
		defaultPoiList.add(new POISearch("Cafe", "amenity", "cafe", "cafe" + ".png"));
		defaultPoiList.add(new POISearch("Convenience Store", "shop", "convenience", "convenience" + ".png"));
		defaultPoiList.add(new POISearch("Playground", "leisure", "playground", "playground" + ".png"));
		defaultPoiList.add(new POISearch("Pub", "amenity", "pub", "pub" + ".png"));
		defaultPoiList.add(new POISearch("Restaurant", "amenity", "restaurant", "restaurant" + ".png"));
		defaultPoiList.add(new POISearch("Supermarket", "shop", "supermarket", "supermarket" + ".png"));
		defaultPoiList.add(new POISearch("Tap", "amenity", "drinking_water", "drinking_water" + ".png"));
		defaultPoiList.add(new POISearch("Toilets", "amenity", "toilets", "toilets" + ".png"));
		for (POISearch poiSearch : defaultPoiList) {
			JCheckBox checkbox = new JCheckBox(poiSearch.displayText);
			if (selectedPois.contains(poiSearch)) {
				checkbox.setSelected(true);
			}
			checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					api.ui().repaint();
				}
			});

			// put replaces any checkbox stored for an equal search, so the painter reads the new
			// checkbox.
			checkboxes.put(poiSearch, checkbox);
			defaultPanel.add(checkbox, "wrap");
		}
		newPanel.add(defaultPanel);

		JPanel fullPanel = JPanelFactory.createJPanel(new MigLayout());

		List<POISearch> poiList = new ArrayList<>();
		// Only amenity, leisure and shop tags become checkboxes. For value "ice_cream" under shop,
		// the text is "shop - ice cream" and the icon "ice_cream.png"; underscores are replaced
		// only in the text.
		for (PointsOfInterest.OsmTag osmTag : api.getAdventure().getPointsOfInterest().getLocationIndex().keySet()) {
			if (osmTag.getKey().equals("amenity") || osmTag.getKey().equals("leisure") || osmTag.getKey().equals("shop")) {
				poiList.add(new POISearch(osmTag.getKey() + " - " + osmTag.getValue().replace('_', ' '), osmTag.getKey(), osmTag.getValue(), osmTag.getValue() + ".png"));
			}
		}
		// Sorting by display text groups entries by their key prefix, e.g. all "amenity - …"
		// before "leisure - …".
		poiList.sort(Comparator.comparing(o -> o.displayText));
		for (POISearch poiSearch : poiList) {
			JCheckBox checkbox = new JCheckBox(poiSearch.displayText);
			if (selectedPois.contains(poiSearch)) {
				checkbox.setSelected(true);
			}
			checkbox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					api.ui().repaint();
				}
			});

			checkboxes.put(poiSearch, checkbox);
			fullPanel.add(checkbox, "wrap");
		}

		newPanel.add(fullPanel);
		// Components were removed and added, so the layout has to be recomputed before the repaint
		// shows the new checkboxes.
		pointsOfInterestPanel.revalidate();
		pointsOfInterestPanel.repaint();
	}


	/**
	 * Looks each filename up once. An IllegalStateException while loading is stored as null, and
	 * containsKey then stops later calls from retrying.
	 */
	private BufferedImage getPOIImage(String filename) {
		if (!icons.containsKey(filename)) {
			try {
				BufferedImage image = GuiUtils.getImage("/osmicons/" + filename);
				icons.put(filename, image);
			} catch (IllegalStateException e) {
				icons.put(filename, null);
			}
		}
		return icons.get(filename);
	}


	/**
	 * A checkbox search: the text shown, the tag key/value to match, and the icon file to draw.
	 */
	private static class POISearch {
		String displayText;
		String osmKey;
		String osmValue;
		String iconFilename;

		private POISearch(String displayText, String osmKey, String osmValue, String iconFilename) {
			this.displayText = displayText;
			this.osmKey = osmKey;
			this.osmValue = osmValue;
			this.iconFilename = iconFilename;
		}

		/**
		 * iconFilename is left out of equality, so two searches differing only by icon count as
		 * the same key.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof POISearch)) {
				return false;
			}

			POISearch poiSearch = (POISearch) o;

			if (!displayText.equals(poiSearch.displayText)) {
				return false;
			}
			if (!osmKey.equals(poiSearch.osmKey)) {
				return false;
			}
			if (!osmValue.equals(poiSearch.osmValue)) {
				return false;
			}

			return true;
		}

		/**
		 * Built from the same three fields as equals, keeping the two consistent for HashMap keys
		 * and list contains.
		 */
		@Override
		public int hashCode() {
			int result = displayText.hashCode();
			result = 31 * result + osmKey.hashCode();
			result = 31 * result + osmValue.hashCode();
			return result;
		}
	}

	/**
	 * A new adventure brings a different tag index, so the checkbox list is rebuilt from it.
	 */
	@Subscribe
	public void handleNewAdventure(NewAdventureEvent event) {
		updatePointsOfInterestPanel(api);
	}

	/**
	 * Extending the map can add new tags, so the derived checkbox list is rebuilt while existing
	 * ticks are kept.
	 */
	@Subscribe
	public void handleMapExtendedEvent(MapExtendedEvent event) {
		updatePointsOfInterestPanel(api);
	}
}
