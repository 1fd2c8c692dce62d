package talveno.adventure.plugins;

import java.awt.BorderLayout;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import talveno.adventure.ItinerarySection;
import talveno.adventure.MobilityType;
import talveno.adventure.Route;
import talveno.adventure.RouteSection;

/**
 * The itinerary of a route: one row per section with how it is travelled, when it starts, how long
 * it takes and how far it goes. The route's start time and each section's way of travel can be
 * changed here; a section left blank travels as the one before it.
 */
class RouteItineraryPanel extends JPanel {
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
	private static final String[] COLUMNS = { "Section", "Travel", "Start", "Duration", "Distance" };
	private static final int TRAVEL_COLUMN = 1;

	private final ItineraryTableModel tableModel = new ItineraryTableModel();
	private final JTable table = new JTable(tableModel);
	private final JTextField startTimeField = new JTextField(5);
	private Route route;
	private List<ItinerarySection> sections = new ArrayList<>();

	public RouteItineraryPanel() {
		super(new BorderLayout());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JComboBox<MobilityType> travelChoice = new JComboBox<>(MobilityType.values());
		travelChoice.insertItemAt(null, 0);
		table.getColumnModel().getColumn(TRAVEL_COLUMN).setCellEditor(new DefaultCellEditor(travelChoice));
		startTimeField.addActionListener(e -> setStartTime());
		JPanel header = new JPanel();
		header.add(new JLabel("Start time:"));
		header.add(startTimeField);
		add(header, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public JTable getRouteTable() {
		return table;
	}

	/**
	 * The section of the selected row; null when no row is selected.
	 */
	public RouteSection getSelectedRouteSection() {
		int row = table.getSelectedRow();
		return row < 0 ? null : sections.get(row).getRouteSection();
	}

	/**
	 * Shows the route's itinerary, or nothing for null. It may be called from any thread.
	 */
	public void setRoute(Route route) {
		SwingUtilities.invokeLater(() -> {
			this.route = route;
			showItinerary();
		});
	}

	private void showItinerary() {
		sections = route == null ? new ArrayList<>() : new ArrayList<>(route.getItinerary());
		startTimeField.setText(sections.isEmpty() ? "" : sections.getFirst().getStartTime().format(TIME_FORMAT));
		tableModel.fireTableDataChanged();
	}

	private void setStartTime() {
		if (route == null) {
			return;
		}
		try {
			route.setStartTime(LocalDate.now().atTime(LocalTime.parse(startTimeField.getText().trim())));
		} catch (DateTimeParseException e) {
			// An unreadable time is put back to the one the route has.
		}
		showItinerary();
	}

	private class ItineraryTableModel extends AbstractTableModel {
		@Override
		public int getRowCount() {
			return sections.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == TRAVEL_COLUMN;
		}

		@Override
		public Object getValueAt(int row, int column) {
			ItinerarySection section = sections.get(row);
			RouteSection routeSection = section.getRouteSection();
			int minutes = (int) Math.round(section.getTimeTakenInMinutes());
			switch (column) {
			case 0:
				return routeSection.label;
			case TRAVEL_COLUMN:
				return section.getMobilityType();
			case 2:
				return section.getStartTime().format(TIME_FORMAT);
			case 3:
				return String.format("%d:%02d", minutes / 60, minutes % 60);
			default:
				return String.format("%.2f km", routeSection.endDistance - routeSection.startDistance);
			}
		}

		/**
		 * The new way of travel is timed again from this section on.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			sections.get(row).setMobilityType((MobilityType) value);
			route.updateWalkMeasurements();
			showItinerary();
		}
	}
}
