/*
 * Stacks a tile map at the bottom of a layered Swing pane and floats map-source tickboxes, zoom
 * buttons and caller-supplied panels above it on the palette layer. Each floating part is placed
 * against the right edge by its own resize listener. Nine custom tile sources are registered with
 * the map, and whenever a tickbox changes, the tickbox state becomes opacities and a paint order
 * for those sources. Navigation changes show or hide the region-specific tickboxes, and Guava
 * event-bus handlers redraw the highlighted areas from the current adventure's tile list.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import talveno.adventure.AdventureSource;
import talveno.adventure.CommonLocations;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationListener;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.slippymaps.SlippyTileNumber;

public class AdventureMapPanel extends JLayeredPane {
    
    /**
     * Tile URL templates use named {z}, {x} and {y} placeholders; some put y before x and others x
     * before y, so substitution has to go by name rather than by position.
     */
    static final String NSW_SATELLITE_URL_GREEN = "https://portal.spatial.nsw.gov.au/tileservices/Hosted/Spot2020Q1/MapServer/tile/{z}/{y}/{x}";
    static final String NSW_SATELLITE_URL = "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    static final String NSW_TOPO_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Topo_Map/MapServer/tile/{z}/{y}/{x}";
    static final String NSW_BASE_URL = "http://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Base_Map/MapServer/tile/{z}/{y}/{x}";
    static final String TAS_TOPO_URL = "https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/tile/{z}/{y}/{x}";
    static final String VIC_TOPO_URL = "https://maps.em.vic.gov.au/tms_cache/mapscape_vic_merc_color_ed8/{z}/{x}/{y}.png";
    static final String SA_TOPO_URL = "https://basemap.geohub.sa.gov.au/server/rest/services/BaseMaps/Topographic_wmas/MapServer/tile/{z}/{y}/{x}";
    static final String SA_SATELLITE_URL = "https://imagemap.geohub.sa.gov.au/mapproxy/wmts/PublicMosaic/webmercator_22/{z}/{x}/{y}.png";
    static final String USA_TOPO_URL = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
    static final String USA_SATELLITE_URL = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}";

    private final MapPanel mapPanel;
    private final AdventureSource adventureSource;
    /**
     * Not final because addMapCheckboxes assigns it during construction; it must be set before
     * updateSourceOpacities or updateCheckboxVisibility runs, since both dereference it.
     */
    private MapTickboxesPanel mapTickboxesPanel;

    /**
     * Shared by the tickbox panel and the zoom button pane, so both line up in one 120-pixel
     * column 10 pixels from the right edge.
     */
    private static final int MAP_CHOICE_CHECKBOX_WIDTH = 120;
    /**
     * Each name is the key for both the map source registered in addMapCheckboxes and the checkbox
     * looked up through getCheckbox, so the two uses must stay identical.
     */
    private static final String NSW_BASE_SOURCENAME = "NSW Base";
    private static final String NSW_TOPO_SOURCENAME = "NSW Topo";
    private static final String GLOBAL_SATELLITE_SOURCENAME = "NSW Satellite";
    private static final String TASMANIA_TOPO_SOURCENAME = "Tasmania Topo";
    private static final String VIC_TOPO_SOURCENAME = "Vic Topo";
    private static final String SA_TOPO_SOURCENAME = "SA Topo";
    private static final String SA_SATELLITE_SOURCENAME = "SA Satellite";
    private static final String USA_TOPO_SOURCENAME = "USA Topo";
    private static final String USA_SATELLITE_SOURCENAME = "USA Satellite";

    public AdventureMapPanel(MapPanel mapPanel, AdventureSource adventureSource, UserPreferencesService userPreferencesService) {
        this.mapPanel = mapPanel;
        this.adventureSource = adventureSource;

        // Add the MapPanel as the bottom layer, that then fills the whole component
        add(mapPanel, JLayeredPane.DEFAULT_LAYER);
        // JLayeredPane has no layout manager by default, so without this listener the map would
        // keep zero size and never show.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                mapPanel.setBounds(0, 0, getWidth(), getHeight());
            }
        });

        // The checkboxes must exist before the navigation listener and the two update calls below,
        // because those read mapTickboxesPanel.
        addMapCheckboxes(mapPanel, userPreferencesService);
        addZoomButtons(mapPanel);

        mapPanel.addNavigationListener(new NavigationListener() {
            @Override
            public void locationChanged(NavigationLocation navigationLocation) {
                updateCheckboxVisibility();
            }
        });

        // Applies the initial tickbox state to the map, then hides the boxes for regions the first
        // view does not touch.
        updateSourceOpacities();
        updateCheckboxVisibility();
    }

    private void updateCheckboxVisibility() {
        // A region counts as in view only when at least one of the four corners of the visible box
        // lies inside it; no other point of the view is tested.
        GeoRectangle bounds = mapPanel.getBoundingBox();
        boolean inNSW = CommonLocations.isInNsw(bounds.getTopLeft())
                || CommonLocations.isInNsw(bounds.getTopRight())
                || CommonLocations.isInNsw(bounds.getBottomLeft())
                || CommonLocations.isInNsw(bounds.getBottomRight());
        boolean inTasmania = CommonLocations.isInTasmania(bounds.getTopLeft())
                || CommonLocations.isInTasmania(bounds.getTopRight())
                || CommonLocations.isInTasmania(bounds.getBottomLeft())
                || CommonLocations.isInTasmania(bounds.getBottomRight());
        boolean inQueensland = CommonLocations.isInQueensland(bounds.getTopLeft())
                || CommonLocations.isInQueensland(bounds.getTopRight())
                || CommonLocations.isInQueensland(bounds.getBottomLeft())
                || CommonLocations.isInQueensland(bounds.getBottomRight());

        boolean inVictoria = CommonLocations.isInVictoria(bounds.getTopLeft())
                || CommonLocations.isInVictoria(bounds.getTopRight())
                || CommonLocations.isInVictoria(bounds.getBottomLeft())
                || CommonLocations.isInVictoria(bounds.getBottomRight());

        boolean inSouthAustralia = CommonLocations.isInSouthAustralia(bounds.getTopLeft())
                || CommonLocations.isInSouthAustralia(bounds.getTopRight())
                || CommonLocations.isInSouthAustralia(bounds.getBottomLeft())
                || CommonLocations.isInSouthAustralia(bounds.getBottomRight());

        boolean inUsa = CommonLocations.isInUsa(bounds.getTopLeft())
                || CommonLocations.isInUsa(bounds.getTopRight())
                || CommonLocations.isInUsa(bounds.getBottomLeft())
                || CommonLocations.isInUsa(bounds.getBottomRight());

        JCheckBox nswCheckbox = this.mapTickboxesPanel.getCheckbox(NSW_TOPO_SOURCENAME);
        JCheckBox nswBaseCheckbox = this.mapTickboxesPanel.getCheckbox(NSW_BASE_SOURCENAME);

        JCheckBox globalSatelliteCheckbox = this.mapTickboxesPanel.getCheckbox(GLOBAL_SATELLITE_SOURCENAME);

        JCheckBox tasCheckbox = this.mapTickboxesPanel.getCheckbox(TASMANIA_TOPO_SOURCENAME);

        JCheckBox vicTopoCheckbox = this.mapTickboxesPanel.getCheckbox(VIC_TOPO_SOURCENAME);

        JCheckBox saTopoCheckbox = this.mapTickboxesPanel.getCheckbox(SA_TOPO_SOURCENAME);
        JCheckBox saSatelliteCheckbox = this.mapTickboxesPanel.getCheckbox(SA_SATELLITE_SOURCENAME);
        
        JCheckBox usaTopoCheckbox = this.mapTickboxesPanel.getCheckbox(USA_TOPO_SOURCENAME);
        JCheckBox usaSatelliteCheckbox = this.mapTickboxesPanel.getCheckbox(USA_SATELLITE_SOURCENAME);
        

        // Each region acts only when the wanted visibility differs from the current one, so
        // panning within one region leaves the user's selection alone.
        if (inNSW && !nswCheckbox.isVisible()) {
            nswCheckbox.setVisible(true);
            nswBaseCheckbox.setVisible(true);
            repaint();
        }
        // Selection is cleared before hiding so that a hidden source cannot remain active in
        // updateSourceOpacities.
        if (!inNSW && nswCheckbox.isVisible()) {
            nswCheckbox.setSelected(false);
            nswBaseCheckbox.setSelected(false);
            nswCheckbox.setVisible(false);
            nswBaseCheckbox.setVisible(false);
            repaint();
        }

        if (inTasmania && !tasCheckbox.isVisible()) {
            tasCheckbox.setVisible(true);
            repaint();
        }
        if (!inTasmania && tasCheckbox.isVisible()) {
            tasCheckbox.setSelected(false);
            tasCheckbox.setVisible(false);
            repaint();
        }

        // Unlike NSW and Tasmania, the Victoria, SA and USA boxes are also cleared when they
        // appear, so those sources always start unticked on entering the region.
        if (inVictoria && !vicTopoCheckbox.isVisible()) {
            vicTopoCheckbox.setSelected(false);
            vicTopoCheckbox.setVisible(true);
            repaint();
        }
        if (!inVictoria && vicTopoCheckbox.isVisible()) {
            vicTopoCheckbox.setSelected(false);
            vicTopoCheckbox.setVisible(false);
            repaint();
        }

        if (inSouthAustralia && !saTopoCheckbox.isVisible()) {
            saTopoCheckbox.setSelected(false);
            saTopoCheckbox.setVisible(true);
            saSatelliteCheckbox.setSelected(false);
            saSatelliteCheckbox.setVisible(true);
            repaint();
        }
        if (!inSouthAustralia && saTopoCheckbox.isVisible()) {
            saTopoCheckbox.setSelected(false);
            saTopoCheckbox.setVisible(false);
            saSatelliteCheckbox.setSelected(false);
            saSatelliteCheckbox.setVisible(false);
            repaint();
        }

        // The USA boxes replace the global satellite box: panning from Sydney to Texas hides and
        // unticks the global satellite box and shows the two USA boxes, and panning back swaps
        // them again.
        if (inUsa && !usaTopoCheckbox.isVisible()) {
            usaTopoCheckbox.setSelected(false);
            usaTopoCheckbox.setVisible(true);
            usaSatelliteCheckbox.setSelected(false);
            usaSatelliteCheckbox.setVisible(true);
            globalSatelliteCheckbox.setSelected(false);
            globalSatelliteCheckbox.setVisible(false);
            repaint();
        }
        if (!inUsa && usaTopoCheckbox.isVisible()) {
            usaTopoCheckbox.setSelected(false);
            usaTopoCheckbox.setVisible(false);
            usaSatelliteCheckbox.setSelected(false);
            usaSatelliteCheckbox.setVisible(false);
            globalSatelliteCheckbox.setVisible(true);
            globalSatelliteCheckbox.setSelected(false);
            repaint();
        }
    }

    /**
     * Registers every source up front, whatever the current view; visibility of the matching
     * tickboxes is handled separately in updateCheckboxVisibility.
     */
    private void addMapCheckboxes(MapPanel mapPanel, UserPreferencesService userPreferencesService) {
        mapPanel.addCustomMapSource(NSW_TOPO_SOURCENAME, NSW_TOPO_URL, 16);
        mapPanel.addCustomMapSource(NSW_BASE_SOURCENAME, NSW_BASE_URL, 16);
        mapPanel.addCustomMapSource(GLOBAL_SATELLITE_SOURCENAME, NSW_SATELLITE_URL, 17);
        mapPanel.addCustomMapSource(TASMANIA_TOPO_SOURCENAME, TAS_TOPO_URL, 17);
        mapPanel.addCustomMapSource(VIC_TOPO_SOURCENAME, VIC_TOPO_URL, 16);
        mapPanel.addCustomMapSource(SA_TOPO_SOURCENAME, SA_TOPO_URL, 16);
        mapPanel.addCustomMapSource(SA_SATELLITE_SOURCENAME, SA_SATELLITE_URL, 16);
        mapPanel.addCustomMapSource(USA_TOPO_SOURCENAME, USA_TOPO_URL, 16);
        mapPanel.addCustomMapSource(USA_SATELLITE_SOURCENAME, USA_SATELLITE_URL, 16);
        
        this.mapTickboxesPanel = new MapTickboxesPanel(userPreferencesService, NSW_TOPO_SOURCENAME, NSW_BASE_SOURCENAME, GLOBAL_SATELLITE_SOURCENAME,
                TASMANIA_TOPO_SOURCENAME, VIC_TOPO_SOURCENAME, SA_TOPO_SOURCENAME, SA_SATELLITE_SOURCENAME, USA_TOPO_SOURCENAME, USA_SATELLITE_SOURCENAME);
        // Every tickbox change recomputes all opacities and the paint order from scratch rather
        // than adjusting only the box that changed.
        this.mapTickboxesPanel.setItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateSourceOpacities();
            }
        });
        add(mapTickboxesPanel, JLayeredPane.PALETTE_LAYER);
        // Sizes the panel height rather than counting boxes: 8 × 30 + 20 gives a 260-pixel-tall
        // panel 10 pixels below the top.
        final int numberOfCheckboxes = 8;
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                final int heightOfCheckbox = 30;
                // For an 800-pixel-wide pane, x is 800 − 120 − 10 = 670.
                mapTickboxesPanel.setBounds(getWidth() - MAP_CHOICE_CHECKBOX_WIDTH - 10, 10, MAP_CHOICE_CHECKBOX_WIDTH,
                        numberOfCheckboxes * heightOfCheckbox + 20);
            }
        });
    }

    private void addZoomButtons(MapPanel mapPanel) {
        // A default GridLayout is one row, so the two buttons split the 120-pixel width into 60
        // pixels each.
        final JPanel zoomButtonPane = new JPanel(new GridLayout());
        zoomButtonPane.setOpaque(false);
        JButton zoomOutButton = new JButton(new AbstractAction("-") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mapPanel.zoomOut();
            }
        });
        // Not focusable, so clicking it does not take keyboard focus away from other components.
        zoomOutButton.setFocusable(false);
        zoomButtonPane.add(zoomOutButton);
        JButton zoomInButton = new JButton(new AbstractAction("+") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mapPanel.zoomIn();
            }
        });
        zoomButtonPane.add(zoomInButton);
        add(zoomButtonPane, JLayeredPane.PALETTE_LAYER);
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Pins the pane to a 30-pixel strip at the bottom of the visible area, in the same
                // right-hand column as the tickboxes.
                zoomButtonPane.setBounds(getWidth() - MAP_CHOICE_CHECKBOX_WIDTH - 10,
                        (int) getVisibleRect().getHeight() - 30, MAP_CHOICE_CHECKBOX_WIDTH, 30);
            }
        });
    }

    /**
     * yPosition is an absolute offset from the top, and only the x position follows the pane's
     * width; each call adds another resize listener for its own panel.
     */
    public void addPanelToRightHandSide(JPanel panel, int yPosition, int height, int width) {
        add(panel, JLayeredPane.PALETTE_LAYER);
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                panel.setBounds(getWidth() - width - 10, yPosition, width, height);
            }
        });
        // Sets bounds at once so the panel appears at the right place before the next resize event
        // arrives.
        panel.setBounds(getWidth() - width - 10, yPosition, width, height);
    }

    /**
     * Builds a new list on every call, one rectangle per tile in the current adventure, and hands
     * the whole list to the map.
     */
    private void updateMapPanelHighlightedArea() {
        List<GeoRectangle> areas = new ArrayList<>();
        // Reads the adventure afresh from adventureSource, so a newly loaded adventure is picked
        // up without this panel holding a reference to it.
        for (SlippyTileNumber tile: this.adventureSource.getAdventure().getTileList()) {
            areas.add(tile.getBounds().asGeoRectangle());
        }
        this.mapPanel.setHighlightedAreas(areas);
    }

    /**
     * Picks at most one satellite and one terrain source by fixed precedence, the first ticked box
     * in each chain winning. For example, with both NSW Topo and Vic Topo ticked, Vic Topo is
     * used. The plain terrain box maps to the "Cyclemap" source, and the OSM box controls
     * "Mapnik".
     */
    private void updateSourceOpacities() {
        String satelliteSource = null;
        if (this.mapTickboxesPanel.getCheckbox(GLOBAL_SATELLITE_SOURCENAME).isSelected()) {
            satelliteSource = GLOBAL_SATELLITE_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(SA_SATELLITE_SOURCENAME).isSelected()) {
            satelliteSource = SA_SATELLITE_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(USA_SATELLITE_SOURCENAME).isSelected()) {
            satelliteSource = USA_SATELLITE_SOURCENAME;
        }
        String terrainSource = null;
        if (this.mapTickboxesPanel.getCheckbox(TASMANIA_TOPO_SOURCENAME).isSelected()) {
            terrainSource = TASMANIA_TOPO_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(VIC_TOPO_SOURCENAME).isSelected()) {
            terrainSource = VIC_TOPO_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(SA_TOPO_SOURCENAME).isSelected()) {
            terrainSource = SA_TOPO_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(USA_TOPO_SOURCENAME).isSelected()) {
            terrainSource = USA_TOPO_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(NSW_TOPO_SOURCENAME).isSelected()) {
            terrainSource = NSW_TOPO_SOURCENAME;
        } else if (this.mapTickboxesPanel.getCheckbox(NSW_BASE_SOURCENAME).isSelected()) {
            terrainSource = NSW_BASE_SOURCENAME;
        } else if (this.mapTickboxesPanel.getTerrainCheckbox().isSelected()) {
            terrainSource = "Cyclemap";
        }
        boolean mapnikViewEnabled = this.mapTickboxesPanel.getOsmCheckbox().isSelected();
        //Now to set opacity and paint order
        List<String> paintOrder = new ArrayList<>();
        // With a satellite source it is drawn fully opaque and first, with terrain at 0.5 or,
        // failing that, Mapnik at 0.6. Without one, Mapnik at 1 with terrain at 0.25, or terrain
        // alone at 1, or Mapnik at 1 when nothing is ticked, so the list is never empty.
        if (satelliteSource != null) {
            //If there's a satellite source we'll show it prominently
            this.mapPanel.setMapOpacity(satelliteSource, 1f);
            paintOrder.add(satelliteSource);
            //And then give the terrain/openstreetmap source slight opacity
            if (terrainSource != null) {
                this.mapPanel.setMapOpacity(terrainSource, 0.5f);
                paintOrder.add(terrainSource);
            } else if (mapnikViewEnabled) {
                this.mapPanel.setMapOpacity("Mapnik", 0.6f);
                paintOrder.add("Mapnik");
            }
        } else {
            //There's no satellite source, so our priority is whatever type of map is relevant for this area
            if (mapnikViewEnabled) {
                this.mapPanel.setMapOpacity("Mapnik", 1f);
                paintOrder.add("Mapnik");
                if (terrainSource != null) {
                    this.mapPanel.setMapOpacity(terrainSource, 0.25f);
                    paintOrder.add(terrainSource);
                }
            } else {
                if (terrainSource != null) {
                    this.mapPanel.setMapOpacity(terrainSource, 1f);
                    paintOrder.add(terrainSource);
                } else {
                    this.mapPanel.setMapOpacity("Mapnik", 1f);
                    paintOrder.add("Mapnik");
                }
            }
        }
        // Only the sources chosen above go into the order, at most two per call, in the order they
        // were added.
        this.mapPanel.setMapPaintOrder(paintOrder);
        this.mapPanel.repaint();
    }

    /**
     * Guava invokes these handlers only after this object has been registered on an EventBus; a
     * map extension and a new adventure both lead to the same full redraw of the highlighted
     * areas.
     */
    @Subscribe
    public void handleMapExtendedEvent(MapExtendedEvent event) {
        updateMapPanelHighlightedArea();
    }

    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        updateMapPanelHighlightedArea();
    }
}
