/*
 * Keeps a list of coordinates, loaded from a CSV file or added from the map's popup menu, shows
 * them in a sortable table tab and draws each one on the map as a coloured mountain icon with a
 * label. Two parallel lists share model row indices: cellValues feeds the table model, while the
 * map painter, selection, GPX export and points of interest use locations. Every change to the
 * list also updates the adventure state's points of interest under one key. Icon colours come from
 * a per-row statistic banded around its mean, or from yes/no style category values, and they are
 * recomputed when a column is sorted. The constructor runs init, which builds the table before
 * clear uses it.
 */
package talveno.adventure;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.jdesktop.swingx.JXTable;

import talveno.adventure.api.EventService;
import talveno.adventure.api.MapService;
import talveno.adventure.api.UserInterfaceService;
import talveno.adventure.elevation.ElevationsProvider;
import talveno.adventure.persistence.AdventureState;
import talveno.osm.Coordinate;
import talveno.osm.Location;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;
import talveno.osm.mappanel.Point;

/**
 * All wiring happens in the constructor, so the tab, the map painter and the map action exist as
 * soon as an instance does.
 */
public class CoordinateListService {

	/**
	 * Only the import chooser gets this size; the two save choosers keep their default size.
	 */
	private static final Dimension FILE_CHOOSER_DIALOG_SIZE = new Dimension( 800, 500 );
	/**
	 * Every point of interest this list adds is filed under this key, so one
	 * removePointsOfInterest call drops them all.
	 */
	private static final String POI_KEY = "CoordinateLoaderPlugin";
	/**
	 * Double-clicking a row scrolls at the current zoom or at 11, whichever is higher.
	 */
	private static final int MINIMUM_SCROLL_ZOOM = 11;
	private static final String TAB_TITLE = "Coordinates";
	private static final String COORDINATE_SAVE_PREFERENCE_KEY = "CoordinateLoaderSaveFolder";

	/**
	 * Replaced in init from the stored preference or the save folder before any chooser opens,
	 * then updated after each save and import.
	 */
	private File lastFolder = new File( "" );

	/**
	 * The view wraps the list object that exists at the time of the call; clear and a CSV load
	 * assign new lists, so an earlier view keeps showing the old rows.
	 */
	public List<DisplayedCoordinate> getLocations() {
		return Collections.unmodifiableList( locations );
	}

	/**
	 * Row i here matches row i of cellValues; adding and deleting always touch both lists at the
	 * same index.
	 */
	private List<DisplayedCoordinate> locations = new ArrayList<>();
	/**
	 * Each row starts with latitude and longitude. Rows loaded from a file can be shorter than
	 * columnNames, and the model shows "" for the missing cells.
	 */
	private List<List<Object>> cellValues = new ArrayList<>();
	/**
	 * Compared by identity in the painter to decide which icon gets the black ring.
	 */
	private DisplayedCoordinate selectedCoordinate;
	private final BufferedImage mountainImage_yellow;
	private final BufferedImage mountainImage_red;
	private final BufferedImage mountainImage_orange;

	/**
	 * The images load first, then the services are stored, and only then does init run, because
	 * init needs ui, mapService and the preferences.
	 */
	public CoordinateListService( EventService eventService, MapService mapService, UserPreferencesService userPreferencesService, ElevationsProvider elevationsProvider,
			AdventureState adventureState, UserInterfaceService ui ) {
		mountainImage_orange = GuiUtils.getImage( "/images/mountain3_orange2.png" );
		mountainImage_red = GuiUtils.getImage( "/images/mountain3_red.png" );
		mountainImage_yellow = GuiUtils.getImage( "/images/mountain3_yellow.png" );
		this.eventService = eventService;
		this.mapService = mapService;
		this.userPreferencesService = userPreferencesService;
		this.elevationsProvider = elevationsProvider;
		this.adventureState = adventureState;
		this.ui = ui;
		init();
	}

	/**
	 * After clear this starts with Lat, Lng, Elevation and Name; after a load it holds the file's
	 * header or generated names.
	 */
	private List<String> columnNames = new ArrayList<>();

	private JXTable table;
	private AbstractTableModel tableModel;
	private TableRowSorter<AbstractTableModel> rowSorter;
	/**
	 * Set during a load once any value in the file looks like a boolean. Every later row of that
	 * file is then coloured as a category.
	 */
	private boolean categories;
	private static final Splitter SPLITTER = Splitter.on( ',' );
	/**
	 * Holds the column and direction of the last header click, or null after clear or a load. An
	 * ascending sort inverts the colour bands.
	 */
	private RowSorter.SortKey sortKey;
	private AdventureState adventureState;
	private UserInterfaceService ui;
	private MapService mapService;
	private EventService eventService;
	private UserPreferencesService userPreferencesService;
	private ElevationsProvider elevationsProvider;

	/**
	 * lastFolder is set first, then the tab is built. getCoordinatesTab must run before clear,
	 * since clear replaces the sorter on table and fires events on tableModel.
	 */
	private void init() {
		final String saveString = userPreferencesService.getPreferences().get( COORDINATE_SAVE_PREFERENCE_KEY, null );
		if ( saveString != null ) {
			lastFolder = new File( saveString );
		} else {
			lastFolder = userPreferencesService.getSaveFolder();
		}

		ui.addTab( TAB_TITLE, getCoordinatesTab() );
		mapService.addMapPanelPainter( createMapPanelPainter() );
		mapService.addMapAction( getAddCoordinateAction() );

		// Passing an empty list leaves only the four fixed columns.
		clear( new ArrayList<String>() );
	}

	private MapPanelPainter createMapPanelPainter() {
		return new MapPanelPainter() {
			@Override
			public void paintOnMap( Graphics2D g2, MapPanel mapPanel ) {
				g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
				g2.setFont( g2.getFont().deriveFont( Font.BOLD ) );
				final int stringXOffsetInPixels = 10;
				// Half the height of "M" minus 2 lowers the text baseline so the label sits about
				// level with the icon's centre; a 14-pixel height gives 5.
				int stringYOffsetInPixels = (int) g2.getFontMetrics().getStringBounds( "M", g2 ).getHeight() / 2 - 2;

				for ( DisplayedCoordinate displayedCoordinate : locations ) {
					Point point = mapPanel.getPixelPoint( displayedCoordinate.coordinate );

					// The switch covers all three colours, so every icon gets an image.
					final BufferedImage image = switch ( displayedCoordinate.coordinateColour ) {
						case LOW -> mountainImage_yellow;
						case MEDIUM -> mountainImage_orange;
						case HIGH -> mountainImage_red;
					};

					mapPanel.drawImage( g2, image, displayedCoordinate.coordinate );
					if ( displayedCoordinate == selectedCoordinate ) {
						g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
						Point thePoint = mapPanel.getPixelPoint( selectedCoordinate.coordinate );

						g2.setColor( Color.BLACK );
						g2.setStroke( new BasicStroke( 3f ) );
						// The ring is centred on the coordinate's pixel point and has the same
						// width and height as the icon.
						g2.drawOval( thePoint.getX() - image.getWidth() / 2, thePoint.getY() - image.getHeight() / 2, image.getWidth(), image.getHeight() );
						// Text antialiasing stays on, but shape antialiasing is set back to
						// default after each ring.
						g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT );
					}
					g2.setColor( Color.BLACK );
					// The label starts 10 pixels to the right of the icon's right edge.
					g2.drawString( displayedCoordinate.label, point.getX() + image.getWidth() / 2 + stringXOffsetInPixels, point.getY() + stringYOffsetInPixels );
				}
			}
		};
	}

	/**
	 * The given names are appended after the four fixed columns. Rows, the sort key and this
	 * list's points of interest are all dropped.
	 */
	public void clear( Collection<String> columnNames ) {
		this.cellValues = new ArrayList<>();
		locations = new ArrayList<>();
		sortKey = null;
		adventureState.removePointsOfInterest( POI_KEY );

		this.columnNames = new ArrayList<>();
		this.columnNames.add( "Lat" );
		this.columnNames.add( "Lng" );
		this.columnNames.add( "Elevation" );
		this.columnNames.add( "Name" );
		this.columnNames.addAll( columnNames );
		// A new sorter discards the old sort keys and comparators along with the rows.
		updateRowSorter();

		tableModel.fireTableStructureChanged();
		tableModel.fireTableDataChanged();
		ui.repaint();
	}

	/**
	 * otherValues fill the cells from column 2 on. The map action passes only an elevation, so
	 * with the default columns the row becomes [lat, lng, elevation, ""].
	 */
	public void addRow( DisplayedCoordinate displayedCoordinate, Object... otherValues ) {
		List<Object> newRow = new ArrayList<>();
		newRow.add( displayedCoordinate.coordinate.getLatitude() );
		newRow.add( displayedCoordinate.coordinate.getLongitude() );
		Collections.addAll( newRow, otherValues );
		while ( newRow.size() < columnNames.size() ) {
			newRow.add( "" );
		}
		this.cellValues.add( newRow );
		locations.add( displayedCoordinate );
		final Location location = displayedCoordinate.asLocation();
		// Tagging starts at column 3, so Name and any extra columns become tags while Lat, Lng and
		// Elevation do not.
		for ( int i = 3; i < newRow.size(); i++ ) {
			location.addTag( columnNames.get( i ), newRow.get( i ).toString() );
		}
		adventureState.addPointsOfInterest( POI_KEY, Collections.singletonList( location ) );
		// Adding one row changes the mean, so every icon is recoloured.
		calculateStatistics();

		// The table events are posted to the Swing event thread instead of being fired from within
		// addRow.
		SwingUtilities.invokeLater( () -> {
			tableModel.fireTableStructureChanged();
			tableModel.fireTableDataChanged();
		} );
	}

	private Action getAddCoordinateAction() {
		return new AbstractAction( "Add Coordinate to list" ) {
			@Override
			public void actionPerformed( ActionEvent e ) {
				final Coordinate popupMenuTriggerCoordinate = mapService.getMapPanel().getPopupMenuTriggerCoordinate();
				// The precise elevation is both the label text, as in "1234 m", and the statistic
				// used for colouring.
				int elevation = elevationsProvider.getElevationServicePrecise().getElevation( popupMenuTriggerCoordinate );
				addRow( new DisplayedCoordinate( popupMenuTriggerCoordinate, elevation + " m", elevation, CoordinateColour.MEDIUM ), elevation );
			}
		};
	}

	private JPanel getCoordinatesTab() {
		JPanel result = new JPanel( new BorderLayout() );

		tableModel = createTableModel();

		table = new JXTable( tableModel );

		// Storing the selection and repainting draws the ring around the selected icon on the map.
		table.getSelectionModel().addListSelectionListener( e -> {
			selectedCoordinate = getSelectedLocation();
			ui.repaint();
		} );
		table.setFillsViewportHeight( true );

		final JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add( getDeleteRowAction() );
		popupMenu.addPopupMenuListener( new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
				// Deferred until the popup is on screen, so its top-left corner can be turned into
				// table coordinates. The row under that corner is then selected, and Delete acts
				// on the row that was right-clicked.
				SwingUtilities.invokeLater( () -> {
					int rowAtPoint = table.rowAtPoint( SwingUtilities.convertPoint( popupMenu, new java.awt.Point( 0, 0 ), table ) );
					// rowAtPoint gives -1 below the last row, and the selection is then left as it
					// is.
					if ( rowAtPoint > -1 ) {
						table.setRowSelectionInterval( rowAtPoint, rowAtPoint );
					}
				} );
			}

			@Override
			public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {

			}

			@Override
			public void popupMenuCanceled( PopupMenuEvent e ) {

			}
		} );
		table.setComponentPopupMenu( popupMenu );

		// Needs table to exist, which is why it runs after the JXTable is constructed.
		updateRowSorter();
		table.addMouseListener( getDoubleClickLocationListener() );
		// After every model event the custom comparator is set again on each column, including
		// columns added by a structure change.
		tableModel.addTableModelListener( new TableModelListener() {
			@Override
			public void tableChanged( TableModelEvent e ) {
				for ( int i = 0; i < tableModel.getColumnCount(); i++ ) {
					rowSorter.setComparator( i, getTableColumnComparator() );
				}
			}
		} );

		final JScrollPane scrollPane = new JScrollPane( table );
		result.add( scrollPane, BorderLayout.CENTER );
		result.add( getToolbar(), BorderLayout.NORTH );

		return result;
	}

	/**
	 * The view row is converted to a model index, so removing from both lists at that index keeps
	 * them aligned under any sort.
	 */
	private Action getDeleteRowAction() {
		return new AbstractAction( "Delete row" ) {
			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( table.getSelectedRow() < 0 ) {
					return;
				}
				final int modelIndex = table.convertRowIndexToModel( table.getSelectedRow() );
				final DisplayedCoordinate removed = locations.remove( modelIndex );
				cellValues.remove( modelIndex );
				// The point of interest is removed by coordinate, not by row.
				adventureState.removePointOfInterest( POI_KEY, removed.coordinate );
				tableModel.fireTableStructureChanged();
				tableModel.fireTableDataChanged();
				ui.repaint();
			}
		};
	}

	/**
	 * Replaces the sorter each time; the sortKey field is left unchanged here.
	 */
	private void updateRowSorter() {
		rowSorter = createTableRowSorter();
		table.setRowSorter( rowSorter );
	}

	private TableRowSorter<AbstractTableModel> createTableRowSorter() {
		return new TableRowSorter<AbstractTableModel>( tableModel ) {
			@Override
			public void toggleSortOrder( int column ) {
				boolean sameColumn = table.getSortedColumn() != null && table.getSortedColumn().getModelIndex() == column;
				List<? extends SortKey> sortKeys = getSortKeys();
				// The first click on a column whose class is a Number sorts it descending; any
				// other column starts ascending. Another click on the same column flips the
				// direction.
				SortOrder newSortOrder = Number.class.isAssignableFrom( tableModel.getColumnClass( column ) ) ? SortOrder.DESCENDING : SortOrder.ASCENDING;
				if ( sameColumn && !sortKeys.isEmpty() ) {
					SortOrder currentSortOrder = sortKeys.getFirst().getSortOrder();
					newSortOrder = currentSortOrder == SortOrder.DESCENDING ? SortOrder.ASCENDING : SortOrder.DESCENDING;
				}
				List<SortKey> newSortKeys = new ArrayList<>();
				// The key is also stored on the outer class, where updateStatistics and
				// calculateStatistics read it.
				sortKey = new SortKey( column, newSortOrder );
				newSortKeys.add( sortKey );
				setSortKeys( newSortKeys );
				// Colours are recomputed from the newly sorted column and direction, using the
				// sortKey just stored, and the map is drawn again in them.
				CoordinateListService.this.updateStatistics();
				ui.repaint();
			}
		};
	}

	/**
	 * Requires sortKey to be set, which holds because toggleSortOrder is its only caller. Each
	 * row's statistic or category colour is taken from the sorted column.
	 */
	private void updateStatistics() {
		final int columnIndex = sortKey.getColumn();
		// If the lists have come apart, only a message is printed and the colours stay as they
		// were.
		if ( locations.size() != cellValues.size() ) {
			System.out.println( "Locations.size is different to cellvalues.size" );
			return;
		}
		boolean isCategory = false;
		for ( int row = 0; row < locations.size(); row++ ) {
			final Object cellValue = cellValues.get( row ).get( columnIndex );
			String columnString = cellValue.toString();
			final DisplayedCoordinate location = locations.get( row );
			// The flag only turns on, so rows before the first boolean-like cell keep numeric
			// statistics. For cells "12", "yes", "5" the first row gets statistic 12, the second
			// HIGH and the third MEDIUM. An empty cell counts as negative and also turns it on.
			isCategory = isCategory || isPositiveBooleanString( columnString ) || isNegativeBooleanString( columnString );
			if ( isCategory ) {
				CoordinateColour colour = CoordinateColour.MEDIUM;
				if ( isPositiveBooleanString( columnString ) ) {
					colour = CoordinateColour.HIGH;
				} else if ( isNegativeBooleanString( columnString ) || columnString.isEmpty() ) {
					colour = CoordinateColour.LOW;
				}
				location.setCoordinateColour( colour );
				location.setStatistic( -1 );
			} else {
				// Text that does not parse becomes 0.
				double value = parsePotentialNumberString( cellValue.toString() );
				location.setStatistic( value );
			}
		}
		// The statistics gathered here are turned into colour bands, with the newly stored sort
		// direction applied.
		calculateStatistics();
	}

	/**
	 * Numbers sort after text, and empty text sorts after non-empty text.
	 */
	private Comparator<?> getTableColumnComparator() {
		return ( o1, o2 ) -> {
			if ( o1 instanceof Number ) {
				if ( o2 instanceof Number ) {
					// Both values go through BigDecimal, so an Integer and a Double compare by
					// value: 3 against 2.5 gives 1.
					BigDecimal b1 = BigDecimal.valueOf( ( (Number) o1 ).doubleValue() );
					BigDecimal b2 = BigDecimal.valueOf( ( (Number) o2 ).doubleValue() );
					return b1.compareTo( b2 );
				} else {
					return 1;
				}
			}
			if ( o2 instanceof Number ) {
				return -1;
			}
			String s1 = o1.toString();
			String s2 = o2.toString();
			if ( s1.isEmpty() ) {
				if ( s2.isEmpty() ) {
					return 0;
				} else {
					return 1;
				}
			}
			if ( s2.isEmpty() ) {
				return -1;
			}

			return o1.toString().compareTo( o2.toString() );
		};
	}

	/**
	 * Holds the Open CSV, Save CSV, Save GPX and Clear buttons, in that order.
	 */
	private JToolBar getToolbar() {
		JToolBar result = new JToolBar();
		result.setFloatable( false );
		result.setOpaque( false );

		final JButton openButton = new JButton( getLoadCoordinatesAction() );
		result.add( openButton );

		final JButton saveButton = new JButton( new AbstractAction( "Save CSV" ) {
			@Override
			public void actionPerformed( ActionEvent e ) {
				final JFileChooser chooser = GuiUtils.createFileChooser( lastFolder );

				final int dialogResult = chooser.showDialog( ui.getTopLevelWindow(), "Save CSV" );
				if ( dialogResult == JFileChooser.CANCEL_OPTION ) {
					return;
				}

				try {
					saveFile( chooser.getSelectedFile(), tableModel );
				} catch ( IOException e1 ) {
					ui.notifyError( e1 );
				}
			}
		} );
		result.add( saveButton );

		final JButton gpxButton = new JButton( new AbstractAction( "Save GPX" ) {
			@Override
			public void actionPerformed( ActionEvent e ) {
				final JFileChooser chooser = GuiUtils.createFileChooser( lastFolder );

				final int dialogResult = chooser.showDialog( ui.getTopLevelWindow(), "Save" );
				if ( dialogResult == JFileChooser.CANCEL_OPTION ) {
					return;
				}

				try {
					saveGPX( chooser.getSelectedFile() );
				} catch ( IOException e1 ) {
					ui.notifyError( e1 );
				}
			}
		} );
		result.add( gpxButton );

		final JButton clearButton = new JButton( new AbstractAction( "Clear" ) {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// Restores the four default columns with no rows.
				clear( new ArrayList<String>() );
			}
		} );
		result.add( clearButton );

		return result;
	}

	/**
	 * Rows are written in model order, not in the sorted view order. Each cell is written through
	 * its string form, so a Double 46.5 comes out as 46.5, and short rows come out as empty cells.
	 */
	private void saveFile( File selectedFile, TableModel tableModel ) throws IOException {
		final StringBuilder stringBuilder = new StringBuilder();
		for ( int column = 0; column < tableModel.getColumnCount(); column++ ) {
			stringBuilder.append( tableModel.getColumnName( column ) );
			if ( column < tableModel.getColumnCount() - 1 ) {
				stringBuilder.append( "," );
			}
		}
		stringBuilder.append( '\n' );
		for ( int row = 0; row < tableModel.getRowCount(); row++ ) {
			for ( int column = 0; column < tableModel.getColumnCount(); column++ ) {
				stringBuilder.append( tableModel.getValueAt( row, column ) );
				if ( column < tableModel.getColumnCount() - 1 ) {
					stringBuilder.append( ',' );
				}
			}
			stringBuilder.append( '\n' );
		}
		Files.asCharSink( selectedFile, StandardCharsets.UTF_8 ).write( stringBuilder );
		lastFolder = selectedFile.getParentFile();
		// The stored path becomes lastFolder the next time the service starts, through init.
		storeSaveFolder( selectedFile );
	}

	private void saveGPX( File outputFile ) throws IOException {
		String gpx = convertToGPXFormat();
		Files.asCharSink( outputFile, StandardCharsets.UTF_8 ).write( gpx );
		lastFolder = outputFile.getParentFile();
		storeSaveFolder( outputFile );
	}

	private void storeSaveFolder( File saveFolder ) {
		userPreferencesService.getPreferences().put( COORDINATE_SAVE_PREFERENCE_KEY, saveFolder.getAbsolutePath() );
	}

	/**
	 * Only a double-click scrolls the map and posts the event; a click of any count repaints.
	 */
	private MouseListener getDoubleClickLocationListener() {
		return new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( e.getClickCount() == 2 ) {
					DisplayedCoordinate displayedCoordinate = getSelectedLocation();
					if ( displayedCoordinate == null ) {
						return;
					}
					Coordinate location = displayedCoordinate.coordinate;
					int zoom = Math.max( mapService.getMapPanel().getNavigationLocation().getZoom(), MINIMUM_SCROLL_ZOOM );
					// Centres the map on the row, zooming in to 11 if the map is further out.
					mapService.getMapPanel().scrollToCentreCoordinate( location, zoom );
					eventService.postEvent( new CoordinateRowClickedEvent( location ) );
				}
				ui.repaint();
			}
		};
	}

	/**
	 * Returns null when nothing is selected; otherwise it converts the view row to the model index
	 * used by locations.
	 */
	private DisplayedCoordinate getSelectedLocation() {
		if ( table.getSelectedRow() < 0 ) {
			return null;
		}
		int modelIndex = table.convertRowIndexToModel( table.getSelectedRow() );
		return locations.get( modelIndex );
	}

	/**
	 * The methods read the outer fields on every call, so replacing the lists only needs the fire
	 * calls that follow.
	 */
	private AbstractTableModel createTableModel() {
		return new AbstractTableModel() {

			@Override
			public int getRowCount() {
				return cellValues.size();
			}

			@Override
			public int getColumnCount() {
				return columnNames.size();
			}

			@Override
			public String getColumnName( int column ) {
				// Any column or row outside the data gives "" rather than an exception.
				if ( column >= columnNames.size() ) {
					return "";
				}
				return columnNames.get( column );
			}

			@Override
			public Object getValueAt( int rowIndex, int columnIndex ) {
				if ( columnIndex >= columnNames.size() ) {
					return "";
				}
				if ( rowIndex >= cellValues.size() ) {
					return "";
				}
				List<Object> rowValues = cellValues.get( rowIndex );
				if ( columnIndex >= rowValues.size() ) {
					return "";
				}
				return cellValues.get( rowIndex ).get( columnIndex );
			}

			@Override
			public Class<?> getColumnClass( int columnIndex ) {
				// The class comes from row 0. An empty table, or a first row too short for the
				// column, gives String, and that choice sets the first sort direction.
				return getValueAt( 0, columnIndex ).getClass();
			}

			@Override
			public boolean isCellEditable( int rowIndex, int columnIndex ) {
				// Columns 0 to 2 are read-only, so Lat, Lng and Elevation cannot be edited by
				// default.
				return columnIndex >= 3;
			}

			@Override
			public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
				// A short row shows "" in its missing cells, so it is padded before one is set.
				List<Object> rowValues = cellValues.get( rowIndex );
				while ( rowValues.size() <= columnIndex ) {
					rowValues.add( "" );
				}
				rowValues.set( columnIndex, aValue );

				// An edit to column 2 or 3 therefore shows up in the map label straight away.
				updateDisplayedCoordinate( rowIndex );
			}
		};
	}

	/**
	 * rowIndex is a model index. With elevation 1200 and name "Peak" the label is "1200 Peak";
	 * with an empty name the trim leaves "1200".
	 */
	private void updateDisplayedCoordinate( int rowIndex ) {
		List<Object> rowValues = cellValues.get( rowIndex );
		DisplayedCoordinate displayedCoordinate = locations.get( rowIndex );
		displayedCoordinate.setLabel( ( rowValues.get( 2 ).toString() + " " + rowValues.get( 3 ) ).trim() );
		ui.repaint();
	}

	private Action getLoadCoordinatesAction() {
		return new AbstractAction( "Open CSV" ) {
			@Override
			public void actionPerformed( ActionEvent event ) {
				File fileToLoad = chooseFileToLoad( ui.getTopLevelWindow() );
				if ( fileToLoad == null ) {
					return;
				}
				try {
					loadCsvFile( fileToLoad );
					// Colours are banded before the new sorter is installed; the sortKey that
					// loadCsvFile cleared means no inversion.
					calculateStatistics();

					updateRowSorter();
					tableModel.fireTableStructureChanged();
					tableModel.fireTableDataChanged();
					ui.selectTab( TAB_TITLE );
					ui.repaint();
				} catch ( Exception e ) {
					e.printStackTrace();
					// Any failure, from reading to parsing, is both printed and shown to the user.
					ui.notifyError( new RuntimeException( "List could not be imported: " + e ) );
				}
			}
		};
	}

	/**
	 * The first line decides whether a header exists. An empty file fails at getFirst, and the
	 * action reports that as an import error.
	 */
	private void loadCsvFile( File fileToLoad ) throws IOException {
		// The category flag is reset per file because calculateColour carries it from one line to
		// the next; the new list starts unsorted.
		categories = false;
		sortKey = null;
		List<String> lines = Files.readLines( fileToLoad, StandardCharsets.UTF_8 );

		final List<String> firstLine = SPLITTER.splitToList( lines.getFirst() );

		HeaderDetails header = getHeaderDetails( firstLine );

		List<DisplayedCoordinate> newLocations = new ArrayList<>();
		List<List<Object>> newCellValues = new ArrayList<>();
		for ( String line : lines ) {
			final List<String> lineStrings = SPLITTER.splitToList( line );

			// The loop also visits the header line, which is dropped here because its first field
			// is not a number.
			final Location location = createLocation( lineStrings );
			if ( location == null ) {
				continue;
			}

			String locationLabel = addLocationLabel( header, lineStrings, location );

			newCellValues.add( calculateLineValues( lineStrings, location ) );

			DisplayedCoordinate displayedCoordinate = new DisplayedCoordinate( location, locationLabel, -1, CoordinateColour.MEDIUM );
			if ( header.hasHeader ) {
				// The value column decides the row's colour or statistic; without a header the
				// statistic stays -1.
				displayedCoordinate = calculateColour( displayedCoordinate, lineStrings.get( header.valueIndex ) );
			}

			newLocations.add( displayedCoordinate );
		}
		// The table lists are replaced only after the whole file has parsed, so a failure part way
		// through keeps the previous list in the table and on the map.
		adventureState.removePointsOfInterest( POI_KEY );
		addPointsOfInterest( newLocations );
		locations = newLocations;
		cellValues = newCellValues;
		// With a header the file's own first line becomes the column names.
		columnNames = calculateColumnNames( firstLine, header );
	}

	/**
	 * Without a header the names are "Column 1" up to the field count of the first line, so three
	 * fields give Column 1, Column 2 and Column 3.
	 */
	private List<String> calculateColumnNames( List<String> firstLine, HeaderDetails header ) {
		List<String> result = firstLine;
		if ( !header.hasHeader ) {
			result = new ArrayList<>();
			for ( int i = 1; i <= firstLine.size(); i++ ) {
				result.add( "Column " + i );
			}
		}
		return result;
	}

	/**
	 * Without a header the label is empty. Otherwise the SRTM elevation is used unless an
	 * Elevation column exists beyond column 0 and the row's cell in it is not empty.
	 */
	private String addLocationLabel( HeaderDetails header, List<String> lineStrings, Location location ) {
		String label = "";
		if ( header.hasHeader ) {
			int elevation = elevationsProvider.getElevationServiceSRTM().getElevation( location );
			if ( header.elevationIndex > 0 && !lineStrings.get( header.elevationIndex ).isEmpty() ) {
				// A value such as "1234.7" is cut down to 1234 before it is stored on the
				// location.
				elevation = (int) Double.parseDouble( lineStrings.get( header.elevationIndex ) );
				location.setElevation( elevation );
			}
			String name = lineStrings.get( header.nameIndex );
			// Gives labels such as "1234 Summit". The name index falls back to column 2 when there
			// is no Name header.
			label = elevation + " " + name;
			location.addTag( "name", label );
		}
		return label;
	}

	/**
	 * Adds all of the file's points of interest in one call.
	 */
	private void addPointsOfInterest( Collection<DisplayedCoordinate> newLocations ) {
		Collection<Location> poiList = new ArrayList<>();
		for ( DisplayedCoordinate displayedCoordinate : newLocations ) {
			poiList.add( displayedCoordinate.asLocation() );
		}
		adventureState.addPointsOfInterest( POI_KEY, poiList );
	}

	/**
	 * Matches are exact and case-sensitive. "Lat,Lng,Name,Elevation" gives nameIndex 2,
	 * elevationIndex 3 and valueIndex 3.
	 */
	private HeaderDetails getHeaderDetails( List<String> firstLine ) {
		HeaderDetails result = new HeaderDetails();
		result.hasHeader = checkForHeader( firstLine );
		if ( result.hasHeader ) {
			result.valueIndex = 2;
			result.nameIndex = firstLine.indexOf( "Name" );
			if ( result.nameIndex < 0 ) {
				result.nameIndex = 2;
			}
			result.elevationIndex = firstLine.indexOf( "Elevation" );
			// The value column stays column 2 when there is no "Elevation" header.
			if ( result.elevationIndex >= 0 ) {
				result.valueIndex = result.elevationIndex;
			}
		}
		return result;
	}

	/**
	 * Builds a new collection on each call, in model order.
	 */
	public Collection<Coordinate> getCoordinates() {
		Collection<Coordinate> result = new ArrayList<>();
		for ( DisplayedCoordinate location : locations ) {
			result.add( location.coordinate );
		}
		return result;
	}

	/**
	 * -1 marks a column that was not found; the indices are set only when hasHeader is true.
	 */
	private static class HeaderDetails {

		int valueIndex = -1;
		int nameIndex = -1;
		int elevationIndex = -1;
		boolean hasHeader;
	}

	/**
	 * Returns null when the first two fields are not numbers, which is how the loader skips lines.
	 */
	private Location createLocation( List<String> lineStrings ) {
		try {
			final double lat = Double.parseDouble( lineStrings.get( 0 ) );
			final double lon = Double.parseDouble( lineStrings.get( 1 ) );
			return new Location( lat, lon );
		} catch ( NumberFormatException e ) {
			return null;
		}
	}

	/**
	 * "Lat" counts as a header; "46.5" does not.
	 */
	private boolean checkForHeader( List<String> firstLine ) {
		String firstValue = firstLine.getFirst();
		try {
			Double.parseDouble( firstValue );
			return false;
		} catch ( NumberFormatException e ) {
			return true;
		}
	}

	/**
	 * Each field is tried as an int, then as a double, then kept as text: "12" becomes Integer 12,
	 * "12.5" becomes Double 12.5, and "abc" or "" stays a String.
	 */
	private List<Object> calculateLineValues( List<String> lineStrings, Location location ) {
		final List<Object> lineValues = new ArrayList<>();
		lineValues.add( location.getLatitude() );
		lineValues.add( location.getLongitude() );

		for ( int i = 2; i < lineStrings.size(); i++ ) {
			String stringValue = lineStrings.get( i );
			try {
				final Integer intValue = Integer.parseInt( stringValue );
				lineValues.add( intValue );
			} catch ( NumberFormatException e1 ) {
				try {
					final Double doubleValue = Double.parseDouble( stringValue );
					lineValues.add( doubleValue );
				} catch ( NumberFormatException e2 ) {
					lineValues.add( stringValue );
				}
			}
		}
		return lineValues;
	}

	/**
	 * Follows the same category rules as updateStatistics, but the flag lives in the categories
	 * field so it lasts across the rows of one file. Returns a new object rather than changing the
	 * one passed in.
	 */
	private DisplayedCoordinate calculateColour( DisplayedCoordinate displayedCoordinate, String columnString ) {
		DisplayedCoordinate result;
		categories = categories || isPositiveBooleanString( columnString ) || isNegativeBooleanString( columnString );
		if ( categories ) {
			CoordinateColour colour = CoordinateColour.MEDIUM;
			if ( isPositiveBooleanString( columnString ) ) {
				colour = CoordinateColour.HIGH;
			} else if ( isNegativeBooleanString( columnString ) || columnString.isEmpty() ) {
				colour = CoordinateColour.LOW;
			}
			result = new DisplayedCoordinate( displayedCoordinate.coordinate, displayedCoordinate.label, -1, colour );
		} else {
			double statistic = parsePotentialNumberString( columnString );
			result = new DisplayedCoordinate( displayedCoordinate.coordinate, displayedCoordinate.label, statistic, CoordinateColour.MEDIUM );
		}
		return result;
	}

	private File chooseFileToLoad( JFrame parentWindow ) {
		final JFileChooser chooser = GuiUtils.createFileChooser( lastFolder );
		chooser.setPreferredSize( FILE_CHOOSER_DIALOG_SIZE );
		chooser.setFileHidingEnabled( true );
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept( File f ) {
				// Directories are accepted so the user can still navigate; files must end in .csv,
				// in any case.
				return f.isDirectory() || f.getName().toLowerCase().endsWith( ".csv" );
			}

			@Override
			public String getDescription() {
				return "csv Files";
			}
		};
		chooser.setFileFilter( fileFilter );

		final int dialogResult = chooser.showDialog( parentWindow, "Import" );
		if ( dialogResult == JFileChooser.CANCEL_OPTION ) {
			return null;
		}

		File result = chooser.getSelectedFile();
		lastFolder = result.getParentFile();
		// Unlike the save actions, this stores the folder itself rather than the chosen file.
		storeSaveFolder( lastFolder );
		return result;
	}

	/**
	 * Anything that does not parse as a double, including "", gives 0.
	 */
	private double parsePotentialNumberString( String string ) {
		double result = 0;
		try {
			result = Double.parseDouble( string );
		} catch ( NumberFormatException e ) {
		}
		return result;
	}

	/**
	 * Case-insensitive, so "YES" and "True" both count.
	 */
	private boolean isPositiveBooleanString( String string ) {
		String lowerCase = string.toLowerCase();
		return lowerCase.equals( "y" ) || lowerCase.equals( "yes" ) || lowerCase.equals( "true" ) || lowerCase.equals( "t" );
	}

	private boolean isNegativeBooleanString( String string ) {
		String lowerCase = string.toLowerCase();
		// An empty string counts as negative.
		return lowerCase.isEmpty() || lowerCase.equals( "n" ) || lowerCase.equals( "no" ) || lowerCase.equals( "false" ) || lowerCase.equals( "f" );
	}

	/**
	 * Statistics 100, 200 and 300 give a mean of 200, a standard deviation of about 81.65 and an
	 * offset of about 54.43. 100 is at or below 145.57 and is LOW, 200 is MEDIUM and 300, above
	 * 254.43, is HIGH.
	 */
	private void calculateStatistics() {
		double total = 0;
		for ( DisplayedCoordinate location : locations ) {
			if ( location.statistic < 0 ) {
				continue;
			}
			total += location.statistic;
		}
		// A zero total, for example from an empty list or rows that all have -1, leaves the
		// existing colours unchanged and avoids dividing by zero.
		if ( total == 0 ) {
			return;
		}
		final double mean = total / locations.size();
		double variation = 0;
		for ( DisplayedCoordinate location : locations ) {
			final double stat = location.statistic - mean;
			variation += stat * stat;
		}
		final double standardDeviation = Math.sqrt( variation / locations.size() );
		final double offset = standardDeviation * 2d / 3d;
		for ( DisplayedCoordinate location : locations ) {
			final double v = location.statistic;
			CoordinateColour colour = CoordinateColour.LOW;
			if ( v > mean - offset ) {
				colour = CoordinateColour.MEDIUM;
			}
			if ( v > mean + offset ) {
				colour = CoordinateColour.HIGH;
			}
			// An ascending sort swaps LOW and HIGH; MEDIUM stays the same.
			if ( sortKey != null && sortKey.getSortOrder() == SortOrder.ASCENDING ) {
				colour = oppositeColour( colour );
			}

			location.coordinateColour = colour;
		}
	}

	private CoordinateColour oppositeColour( CoordinateColour colour ) {
		return switch ( colour ) {
			case LOW -> CoordinateColour.HIGH;
			case MEDIUM -> CoordinateColour.MEDIUM;
			case HIGH -> CoordinateColour.LOW;
		};
	}

	/**
	 * LOW draws the yellow icon, MEDIUM the orange one and HIGH the red one.
	 */
	public enum CoordinateColour {
		LOW,
		MEDIUM,
		HIGH
	}

	/**
	 * A coordinate that gets a small icon drawn on top of it in the map.
	 */
	public static class DisplayedCoordinate {
		Coordinate coordinate;
		CoordinateColour coordinateColour;
		private String label;
		/**
		 * -1 marks a row with no numeric statistic, as with category rows or a CSV without a
		 * header.
		 */
		double statistic;

		public DisplayedCoordinate( Coordinate coordinate, String label, double statistic, CoordinateColour coordinateColour ) {
			this.coordinate = coordinate;
			this.label = label;
			this.statistic = statistic;
			this.coordinateColour = coordinateColour;
		}

		/**
		 * Builds a new Location on each call, tagged with the current label, so later label edits
		 * do not reach points of interest that were already added.
		 */
		public Location asLocation() {
			final Location result = new Location( coordinate.getLatitude(), coordinate.getLongitude() );
			result.addTag( "name", label );
			return result;
		}

		public void setLabel( String label ) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public void setCoordinateColour( CoordinateColour coordinateColour ) {
			this.coordinateColour = coordinateColour;
		}

		public void setStatistic( double statistic ) {
			this.statistic = statistic;
		}
	}

	/**
	 * Posted when a table row is double-clicked, carrying that row's coordinate.
	 */
	public static class CoordinateRowClickedEvent {
		public Coordinate coordinate;

		public CoordinateRowClickedEvent( Coordinate coordinate ) {
			this.coordinate = coordinate;
		}
	}

	/**
	 * Writes one wpt element per row, in model order, with lat and lon attributes and a name child
	 * holding the label, and serialises it with XOM's toXML.
	 */
	private String convertToGPXFormat() {
		Element root = new Element( "gpx" );

		for ( DisplayedCoordinate displayedCoordinate : locations ) {
			final Element waypointNode = new Element( "wpt" );

			waypointNode.addAttribute( new Attribute( "lat", Double.toString( displayedCoordinate.coordinate.getLatitude() ) ) );
			waypointNode.addAttribute( new Attribute( "lon", Double.toString( displayedCoordinate.coordinate.getLongitude() ) ) );

			Element labelNode = new Element( "name" );
			labelNode.appendChild( displayedCoordinate.label );
			waypointNode.appendChild( labelNode );

			root.appendChild( waypointNode );
		}

		Document document = new Document( root );

		return document.toXML();
	}

}
