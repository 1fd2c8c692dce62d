/*
 * Hosts the route table in a scroll pane under a toolbar with day and night ride filters, a
 * mobility type dropdown and an Edit toggle, and keeps them in step with the adventure held by the
 * AdventureSource. Selecting a row turns edit mode off and posts a RouteTableSelectionEvent, which
 * is how other panels learn of the chosen route. Event-bus handlers refresh, repaint or reselect
 * rows as routes and adventures change. The dropdown writes the chosen mobility type to the
 * adventure and to user preferences, and the ride filters are shown only for mountain biking.
 */
package talveno.adventure.client;

import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import talveno.adventure.Adventure;
import talveno.adventure.AdventureSource;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.UserPreferencesService;
import talveno.adventure.api.EventService;
import talveno.adventure.events.AdventureChangedEvent;
import talveno.adventure.events.ElevationsDownloadEvent;
import talveno.adventure.events.MapExtendedEvent;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.events.RouteAddedEvent;
import talveno.adventure.events.RouteDeletedEvent;
import talveno.adventure.events.RouteTableSelectionEvent;

/**
 * Shows the routes in the current adventure on a table.
 */
public class RouteTablePanel extends JPanel {
    private final JScrollPane scrollPane;
    private final JToolBar routeTableHeader;
    private RouteTable routeTable;
    private JComboBox<String> mobilityTypeDropdown;
    private JToggleButton editModeButton;
    private JCheckBox dayRideCheckBox;
    private JCheckBox nightRideCheckBox;
    private static final String MOBILITY_DROPDOWN_WALKING = "Walking Adventure";
    private static final String MOBILITY_DROPDOWN_CYCLING = "Cycling Adventure";
    private static final String MOBILITY_DROPDOWN_DRIVING = "Driving Adventure";
    private final AdventureSource adventureSource;
    private final EventService eventService;
    private UserPreferencesService userPreferencesService;

    public RouteTablePanel(AdventureSource adventureSource, EventService eventService, UserPreferencesService userPreferencesService) {
        super(new BorderLayout());
        setOpaque(false);

        this.adventureSource = adventureSource;
        this.eventService = eventService;
        this.userPreferencesService = userPreferencesService;

        // The table comes first so the scroll pane can wrap it; its selection listener reads
        // editModeButton, which is only made with the header below, so the selection must not
        // change before then.
        createRouteTable(adventureSource, eventService);
        scrollPane = new JScrollPane(routeTable);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Stretches the table over the whole viewport even when it has few rows.
        routeTable.setFillsViewportHeight(true);

        routeTableHeader = getRouteTableHeader();

        add(routeTableHeader, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        // Needs the checkboxes that the header has just created.
        refreshCyclingFilters();
    }

    public void addActionToHeader(Action action) {
        JButton button = new JButton(action);
        button.setFocusable(false);
        // Index 0 puts each new button before the existing ones, so the last added action appears
        // leftmost.
        routeTableHeader.add(button, 0);
    }

    public void setEditMode(boolean editMode) {
        editModeButton.setSelected(editMode);
    }

    /**
     * Shows or hides the cycling filter category.
     */
    private void refreshCyclingFilters() {
        // Only MOUNTAIN_BIKE counts as cycling; any other type hides both checkboxes.
        boolean cycling = adventureSource.getAdventure().getMobilityType() == MobilityType.MOUNTAIN_BIKE;
        dayRideCheckBox.setVisible(cycling);
        nightRideCheckBox.setVisible(cycling);
    }

    public void updateTable() {
        routeTable.tableChanged();
        updateMobilityTypeDropdown(adventureSource.getAdventure());
        int tableWidth = routeTable.getWidth();
        // The width is 0 before the table is laid out, so a fixed 645 pixels is used for the first
        // sizing.
        if (tableWidth == 0) {
            tableWidth = 645;
        }
        // The scroll pane is sized 25 pixels wider than the table and exactly as tall as it is
        // now.
        scrollPane.setPreferredSize(new Dimension(tableWidth + 25, routeTable.getHeight()));
    }

    @Subscribe
    public void handleAdventureChangedEvent(AdventureChangedEvent event) {
        updateMobilityTypeDropdown(adventureSource.getAdventure());
        // A repaint suffices here because the rows are unchanged, only their shown values.
        routeTable.repaint();
    }

    @Subscribe
    public void handleElevationsDownloaded(ElevationsDownloadEvent event) {
        routeTable.repaint();
    }

    @Subscribe
    public void handleNewAdventureEvent(NewAdventureEvent event) {
        // Deferred to the event queue; selecting row 0 fires the selection listener, which posts
        // the first route to the other panels.
        SwingUtilities.invokeLater(() -> {
            updateTable();
            if (!adventureSource.getAdventure().getRoutes().isEmpty()) {
                routeTable.selectRow(0);
            }
        });
    }

    @Subscribe
    public void handleRouteAdded(RouteAddedEvent event) {
        SwingUtilities.invokeLater(() -> {
            updateTable();
            // Runs after updateTable so the table already holds the new route as its last row, at
            // index size-1.
            this.getRouteTable().selectRow(adventureSource.getAdventure().getRoutes().size()-1);
            // Must follow the selection, because the selection listener switches edit mode off.
            setEditMode(true);
        });
    }

    /**
     * The adventure is rebuilt when the map grows, so the selected row holds a new route object.
     * It is announced again without a selection change, which keeps edit mode on.
     */
    @Subscribe
    public void handleMapExtendedEvent(MapExtendedEvent event) {
        // getSelectedRoute may be null here; the summary panel ignores a null route.
        eventService.postEvent(new RouteTableSelectionEvent(routeTable.getSelectedRoute()));
    }

    @Subscribe
    public void handleRouteDeleted(RouteDeletedEvent event) {
        // Only refreshes the table; no row is selected again here.
        updateTable();
    }

    private void updateMobilityTypeDropdown(Adventure adventure) {
        String mobilityTypeString;
        switch (adventure.getMobilityType()) {
            case WALKING:
                mobilityTypeString = MOBILITY_DROPDOWN_WALKING;
                break;
            case MOUNTAIN_BIKE:
                mobilityTypeString = MOBILITY_DROPDOWN_CYCLING;
                break;
            case CAR:
                mobilityTypeString = MOBILITY_DROPDOWN_DRIVING;
                break;
            default:
                // Any mobility type other than these three throws.
                throw new RuntimeException("Mobility type not recognised: " + adventure.getMobilityType());
        }
        // setSelectedItem fires the dropdown's action listener, which writes the type back to the
        // adventure and to user preferences, so it is only called when the shown item differs.
        if (!mobilityTypeString.equals(mobilityTypeDropdown.getSelectedItem())) {
            mobilityTypeDropdown.setSelectedItem(mobilityTypeString);
        }
    }

    private void createRouteTable(AdventureSource adventureSource, EventService eventService) {
        routeTable = new RouteTable(adventureSource);
        routeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {

                // Exit edit mode when the selection changes
                editModeButton.setSelected(false);

                Route route = routeTable.getSelectedRoute();
                // Posted on every selection change, including a change to no selection, when route
                // is null.
                eventService.postEvent(new RouteTableSelectionEvent(route));
            }
        });
        // Registers this panel with the source.
        adventureSource.setRouteTablePanel(this);
        routeTable.setComponentPopupMenu(new JPopupMenu());
    }

    private JToolBar getRouteTableHeader() {
        JToolBar result = new JToolBar();
        result.setFloatable(false);
        result.add(getDayFilterCheckbox());
        result.add(getNightFilterCheckbox());
        result.add(getMobilityTypeDropdown());
        result.add(getEditModeButton());
        result.setOpaque(false);
        return result;
    }
    
    private JToggleButton getEditModeButton() {
        editModeButton = new JToggleButton("Edit");
        return editModeButton;
    }

    private Component getDayFilterCheckbox() {
        // Starts checked, so day rides are shown until the user unchecks it.
        dayRideCheckBox = new JCheckBox("Show Day Rides", true);
        dayRideCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                routeTable.setShowDayRides(dayRideCheckBox.isSelected());
                // The filter flag is set before tableChanged so the refreshed table uses it.
                routeTable.tableChanged();
            }
        });
        return dayRideCheckBox;
    }

    private Component getNightFilterCheckbox() {
        nightRideCheckBox = new JCheckBox("Show Night Rides", true);
        nightRideCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                routeTable.setShowNightRides(nightRideCheckBox.isSelected());
                routeTable.tableChanged();
            }
        });
        return nightRideCheckBox;
    }

    private JComboBox<String> getMobilityTypeDropdown() {
        // Built only on the first call; later calls return the same dropdown.
        if (mobilityTypeDropdown == null) {
            final JComboBox<String> result = new JComboBox<>();
            result.addItem(MOBILITY_DROPDOWN_WALKING);
            result.addItem(MOBILITY_DROPDOWN_CYCLING);
            result.addItem(MOBILITY_DROPDOWN_DRIVING);
            result.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Ignores events with nothing selected, which the switch could not map.
                    if(result.getSelectedItem() == null) return;

                    MobilityType mobilityType;
                    switch ((String) result.getSelectedItem()) {
                    case MOBILITY_DROPDOWN_WALKING: 
                        mobilityType = MobilityType.WALKING;
                        break;
                    case MOBILITY_DROPDOWN_CYCLING:
                        mobilityType = MobilityType.MOUNTAIN_BIKE;
                        break;
                    case MOBILITY_DROPDOWN_DRIVING:
                        mobilityType = MobilityType.CAR;
                        break;
                    default:
                        // Only the three strings added above can be selected, so this branch is
                        // reached only for any other item.
                        throw new IllegalStateException("Mobility Type not recognised: " + result.getSelectedItem());
                    }
                    adventureSource.getAdventure().setMobilityType(mobilityType);
                    // Also saved as the most recent choice in user preferences.
                    userPreferencesService.setMostRecentMobilityType(mobilityType);
                    // Shows or hides the ride filters to match the new type.
                    refreshCyclingFilters();
                }

            });
            mobilityTypeDropdown = result;
        }
        return mobilityTypeDropdown;
    }

    public RouteTable getRouteTable() {
        return routeTable;
    }

    public boolean isInEditMode() {
        return editModeButton.isSelected();
    }
}
