/*
 * Adds a local search (Ctrl+F) and a global search (Ctrl+Shift+F) to the View menu. Results are
 * shown both as map markers through SearchResultsPainter and as a list in the "Search" tab. The
 * local search runs on the calling thread against a SearchService built on the adventure source.
 * The global search runs OnlineSearchService on a new thread so the dialog returns at once.
 * Loading a new adventure clears both displays.
 */
package talveno.adventure.plugins;

import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import nu.xom.ParsingException;

import talveno.adventure.API;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.events.NewAdventureEvent;
import talveno.adventure.search.OnlineSearchService;
import talveno.adventure.search.SearchResult;
import talveno.adventure.search.SearchService;

public class SearchPlugin implements AdventurePlugin {

  private static final String SEARCH_TAB_TITLE = "Search";
  private SearchResultsPainter searchResultsPainter;
  private SearchService searchService;
  private Component frame;
  private SearchResultsPanel searchResultsPanel;

  @Override
  public void registerPlugin(final API api) {
    searchResultsPainter = new SearchResultsPainter();
    api.map().addMapPanelPainter(searchResultsPainter);
    api.ui().addMenuItem(API.MenuType.VIEW, getSearchAction(api));
    api.ui().addMenuItem(API.MenuType.VIEW, getOnlineSearchMenuItem(api));
    api.events().registerEventListener(this);
    frame = api.ui().getTopLevelWindow();
    searchService = new SearchService(api.getAdventureSource());
    searchResultsPanel = new SearchResultsPanel(api.getMapPanel());
    api.ui().addTab(SEARCH_TAB_TITLE, searchResultsPanel);
  }

  private JMenuItem getSearchAction(final API api) {
    final JMenuItem result = new JMenuItem("Search");
    result.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final String searchString =
            JOptionPane.showInputDialog(frame, "Enter Search phrase", "Search", JOptionPane.QUESTION_MESSAGE);
        List<SearchResult> searchResults = new ArrayList<>();
        // Cancelling the dialog gives null, which leaves an empty result list. The results of the
        // previous search are then cleared and the tab is still selected.
        if (searchString != null) {
          searchResults = searchService.search(searchString);
        }
        searchResultsPainter.setSearchResults(searchResults);
        searchResultsPanel.setDisplayedResults(searchResults, searchString);
        api.ui().selectTab(SEARCH_TAB_TITLE);
        frame.repaint();
      }
    });
    result.setAccelerator(KeyStroke.getKeyStroke("ctrl F"));
    return result;
  }

  private JMenuItem getOnlineSearchMenuItem(final API api) {
    final JMenuItem result = new JMenuItem("Search Globally");
    result.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            final String searchString =
                JOptionPane.showInputDialog(api.ui().getTopLevelWindow(), "Enter Search phrase", "Global Search",
                    JOptionPane.QUESTION_MESSAGE);
            if (searchString != null) {
              // The online search runs on its own thread so that the wait for it does not block
              // the event thread. The markers, panel and tab are updated from that thread once
              // results arrive.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  try {
                    final List<SearchResult> searchResults = new OnlineSearchService().search(searchString);
                    searchResultsPainter.setSearchResults(searchResults);
                    searchResultsPanel.setDisplayedResults(searchResults, searchString);
                    api.ui().selectTab(SEARCH_TAB_TITLE);
                    frame.repaint();
                  } catch (IOException | ParsingException | RuntimeException e1) {
                    api.notifyError(e1);
                  }
                }
              }).start();
            }
          }
        });
    result.setAccelerator(KeyStroke.getKeyStroke("ctrl shift F"));
    return result;
  }

  @Subscribe
  public void handleNewAdventure(final NewAdventureEvent event) {
    searchResultsPainter.clear();
    // An empty list and an empty phrase reset the panel to its initial state for the new
    // adventure.
    searchResultsPanel.setDisplayedResults(Collections.<SearchResult>emptyList(), "");
    frame.repaint();
  }
}
