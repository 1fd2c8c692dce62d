package talveno.adventure.plugins;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import talveno.adventure.search.SearchResult;
import talveno.osm.mappanel.MapPanel;

/**
 * The "Search" tab: the phrase searched for and the results found; selecting a result shows it on
 * the map.
 */
class SearchResultsPanel extends JPanel {

  /**
   * The zoom at which a result with no extent is shown.
   */
  private static final int POINT_ZOOM = 16;

  private final JLabel headerLabel = new JLabel();
  private final DefaultListModel<SearchResult> listModel = new DefaultListModel<>();
  private final JList<SearchResult> resultList = new JList<>(listModel);

  public SearchResultsPanel(final MapPanel mapPanel) {
    super(new BorderLayout());
    add(headerLabel, BorderLayout.NORTH);
    add(new JScrollPane(resultList), BorderLayout.CENTER);
    resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    resultList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
          boolean cellHasFocus) {
        SearchResult result = (SearchResult) value;
        return super.getListCellRendererComponent(list, result.getName() + " (" + result.getDescription() + ")",
            index, isSelected, cellHasFocus);
      }
    });
    resultList.addListSelectionListener(e -> {
      SearchResult result = resultList.getSelectedValue();
      if (!e.getValueIsAdjusting() && result != null) {
        if (result.getBoundingBox() != null) {
          mapPanel.scrollToBoundingBox(result.getBoundingBox());
        } else {
          mapPanel.scrollToCentreCoordinate(result.getCoordinate(), POINT_ZOOM);
        }
      }
    });
  }

  /**
   * Shows the results of a search; a null or empty phrase clears the header. May be called from
   * any thread.
   */
  public void setDisplayedResults(final List<SearchResult> results, final String searchString) {
    final List<SearchResult> shown = List.copyOf(results);
    SwingUtilities.invokeLater(() -> {
      if (searchString == null || searchString.isEmpty()) {
        headerLabel.setText("");
      } else {
        headerLabel.setText(shown.size() + " results for \"" + searchString + "\"");
      }
      listModel.clear();
      listModel.addAll(shown);
    });
  }
}
