/*
 * Shows the current adventure's routes in a single-selection Swing table. Its inner model rebuilds
 * the filtered route list through getShownRoutes on each query, so every row index points into the
 * list the filters give at the time of the call. Selection, name editing and the model all go
 * through that same list. The filter setters fire no event, so the table shows their change only
 * after tableChanged.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import talveno.adventure.AdventureSource;
import talveno.adventure.Route;
import talveno.adventure.WalkMeasurements;

/**
 * The routes of the current adventure, one a row: colour, name (editable), length, climb, descent
 * and time. The rows are read from the adventure on every call, since the adventure and its route
 * order change underneath; only the day and night filters are kept here.
 */
public class RouteTable extends JTable {
    private static final String[] COLUMN_NAMES = {"", "Name", "Length (km)", "Climb (m)", "Descent (m)", "Time (h:mm)"};
    /**
     * Indexed like COLUMN_NAMES; the constructor loop runs over this array, so it must have no
     * more entries than there are columns.
     */
    private static final int[] COLUMN_WIDTHS = {20, 265, 90, 90, 90, 90};
    private static final int NAME_COLUMN = 1;

    private final AdventureSource adventureSource;
    private final RouteTableModel model = new RouteTableModel();
    private boolean showDayRides = true;
    private boolean showNightRides = true;

    public RouteTable(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        for (int i = 0; i < COLUMN_WIDTHS.length; i++) {
            getColumnModel().getColumn(i).setPreferredWidth(COLUMN_WIDTHS[i]);
        }
        // Column 0 shows no text and is filled with the route's colour instead.
        getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                // The super call sets the selection background first and passes "" so the colour's
                // toString is not drawn; setBackground must come after it to override that
                // background.
                super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                setBackground((Color) value);
                return this;
            }
        });
    }

    /**
     * Re-reads the routes and filters. The selection is cleared.
     */
    public void tableChanged() {
        model.fireTableDataChanged();
    }

    /**
     * Null when no row is selected.
     */
    public Route getSelectedRoute() {
        int row = getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The row is mapped back to a model index and then checked against a freshly built list,
        // which may have shrunk since the row was selected.
        List<Route> routes = getShownRoutes();
        int modelRow = convertRowIndexToModel(row);
        return modelRow < routes.size() ? routes.get(modelRow) : null;
    }

    /**
     * A row outside the table, such as -1 after the last route is deleted, clears the selection.
     */
    public void selectRow(int row) {
        if (row < 0 || row >= getRowCount()) {
            clearSelection();
            return;
        }
        setRowSelectionInterval(row, row);
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    public void setShowDayRides(boolean showDayRides) {
        this.showDayRides = showDayRides;
    }

    public void setShowNightRides(boolean showNightRides) {
        this.showNightRides = showNightRides;
    }

    /**
     * Starts editing the name of the selected route in its cell.
     */
    public void editRouteName() {
        int row = getSelectedRow();
        // editCellAt returns false for a cell that cannot be edited; on success the editor takes
        // the focus so typing goes into the name.
        if (row >= 0 && editCellAt(row, NAME_COLUMN)) {
            getEditorComponent().requestFocusInWindow();
        }
    }

    private List<Route> getShownRoutes() {
        List<Route> result = new ArrayList<>();
        for (Route route : adventureSource.getAdventure().getRoutes()) {
            // A route is kept when the filter for its kind is on. For example, with night rides
            // hidden, the routes [day A, night B, day C] give rows [A, C], so row 1 is C. With
            // both filters off the table is empty.
            if (route.isNightRide() ? showNightRides : showDayRides) {
                result.add(route);
            }
        }
        return result;
    }

    private static String formatMinutes(double minutes) {
        // Rounds to whole minutes before splitting, so 59.6 gives 1:00 rather than 0:60. For
        // example, 125.4 rounds to 125, which gives "2:05".
        long roundedMinutes = Math.round(minutes);
        return String.format("%d:%02d", roundedMinutes / 60, roundedMinutes % 60);
    }

    private class RouteTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return getShownRoutes().size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Color.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == NAME_COLUMN;
        }

        @Override
        public Object getValueAt(int row, int column) {
            List<Route> routes = getShownRoutes();
            // A row past the end can be asked for when routes are removed before tableChanged is
            // called.
            if (row >= routes.size()) {
                return null;
            }
            Route route = routes.get(row);
            WalkMeasurements walkMeasurements = route.getWalkMeasurements();
            switch (column) {
                case 0:
                    return route.getColour();
                case NAME_COLUMN:
                    return route.getName();
                case 2:
                    // Converts metres to kilometres with one decimal in the default locale, e.g.
                    // 12345 gives "12.3".
                    return String.format("%.1f", walkMeasurements.getDistanceAlongGround() / 1000.0);
                case 3:
                    // Blank until the elevations along the walk are known.
                    return walkMeasurements.isClimbCalculated() ? Integer.toString(walkMeasurements.getTotalClimb()) : "";
                case 4:
                    return walkMeasurements.isClimbCalculated() ? Integer.toString(walkMeasurements.getTotalDescent()) : "";
                // Covers the time column, the last one, which formats the route's total time as
                // minutes.
                default:
                    return formatMinutes(route.getTotalTime());
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            List<Route> routes = getShownRoutes();
            // Renames through the same filtered list that the row index came from, so the edited
            // row and the renamed route match. The cell update then repaints it.
            if (column == NAME_COLUMN && row < routes.size()) {
                routes.get(row).setName((String) value);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
