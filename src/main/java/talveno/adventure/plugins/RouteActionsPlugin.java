/*
 * Registers route-table actions with the plugin API: view, rename, delete, reorder, copy, reverse,
 * GPX export and section listing. It also adds a split action to the elevation chart's popup menu
 * and a double-click handler on the route table. Most actions read the selected route from
 * api.ui() when they fire, not when they are registered. Route changes are delegated to the
 * Adventure. GPX export builds a GPXWalk and writes its text as UTF-8 through Guava's
 * Files.asCharSink. Single-file saves share chooseSaveFile, which stores the chosen folder in user
 * preferences for the next dialog.
 */
package talveno.adventure.plugins;

import com.google.common.io.Files;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import talveno.adventure.API;
import talveno.adventure.Adventure;
import talveno.adventure.AdventurePlugin;
import talveno.adventure.ChangeHistory;
import talveno.adventure.GPXWalk;
import talveno.adventure.GuiUtils;
import talveno.adventure.Route;
import talveno.adventure.WalkCompiler;
import talveno.adventure.WalkMeasurements;
import talveno.adventure.client.RoutePosition;
import talveno.adventure.sections.Section;
import talveno.adventure.sections.SectionGenerator;
import talveno.osm.Street;
import talveno.osm.Walk;

public class RouteActionsPlugin implements AdventurePlugin {

  @Override
  public void registerPlugin(final API api) {
    api.ui().addRouteAction(this.getZoomToRouteAction(api));
    api.ui().addRouteAction(this.getRenameRouteAction(api));
    api.ui().addRouteAction(this.getDeleteRouteAction(api));
    api.ui().addRouteAction(this.getMoveRouteUpAction(api));
    api.ui().addRouteAction(this.getMoveRouteDownAction(api));
    api.ui().addRouteAction(this.getCopyRouteAction(api));
    api.ui().addRouteAction(this.getReverseRouteAction(api));
    api.ui().addRouteAction(this.getSaveAsGpxAction(api));
    api.ui().addRouteAction(this.getSaveAllAsGpxFileAction(api));
    api.ui().addRouteAction(this.getSaveAllAsGpxFilesAction(api));
    api.ui().addRouteAction(this.getDeleteAllRoutesAction(api));
    api.ui().addRouteAction(this.getCreateSectionsAction(api));
    // Split goes on the elevation chart's popup menu rather than the route table because it needs
    // the position the mouse is over on the chart.
    api.ui().addElevationChartPopupMenuAction(this.getSplitRouteAction(api));

    api.ui().getRouteTable().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A double-click does the same as the "View Route" action: the map scrolls to whichever
        // route is selected after the click.
        if (e.getClickCount() == 2) {
          api.map().scrollToRoute(api.ui().getSelectedRoute());
        }
      }
    });

  }

  /**
   * Cuts the selected route at the moused-over edge index: edges before the index form "#1", and
   * that edge and the ones after it form "#2". For example, with 5 edges and index 2, #1 gets
   * edges 0–1 and #2 gets edges 2–4. The original route is left in place and two new routes are
   * added. An index of 0 gives #1 an empty edge list.
   */
  private Action getSplitRouteAction(final API api) {
    return new AbstractAction("Split Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Route originalRoute = api.ui().getSelectedRoute();
        final RoutePosition routePosition = api.ui().getMousedOverRoutePosition();
        final List<Street> originalEdgeList = originalRoute.getWalkCompiler().getWalk().getEdgeList();
        final List<Street> firstRouteEdges = originalEdgeList.subList(0, routePosition.getEdgeIndex());
        final List<Street> secondRouteEdges = originalEdgeList.subList(routePosition.getEdgeIndex(), originalEdgeList.size());
        RouteActionsPlugin.this.addNewRoute(api.getAdventure(), firstRouteEdges, originalRoute.getName() + " #1");
        RouteActionsPlugin.this.addNewRoute(api.getAdventure(), secondRouteEdges, originalRoute.getName() + " #2");
      }
    };
  }

  /**
   * Wraps the edge list in a Walk on the adventure's OSM graph and compiles it with the precise
   * elevation service. Each new route gets its own new ChangeHistory, so its history is not shared
   * with the route it came from.
   */
  private void addNewRoute(final Adventure adventure, final List<Street> routeEdges, final String routeName) {
    final Walk walk = new Walk(adventure.getOsmGraph(), routeEdges, null, 0.0);
    WalkCompiler walkCompiler = new WalkCompiler(adventure.getStreetMap(), adventure,
        WalkMeasurements.getElevationServicePrecise(), walk, new ChangeHistory(adventure.getOsmGraph()));
    adventure.addNewRoute(walkCompiler, routeName);

  }

  private Action getDeleteAllRoutesAction(final API api) {
    return new AbstractAction("Delete All Routes") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        Object[] options = {"OK", "Cancel"};
        // The preselected button is Cancel (options[1]). Only a result of 0, meaning OK was
        // pressed, deletes anything. Closing the dialog returns a different value and leaves the
        // routes alone.
        final int check = JOptionPane.showOptionDialog(
            api.ui().getTopLevelWindow(),
            "Delete ALL Routes. Are you sure?",
            "Delete ALL Routes",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[1]);
        if (check == 0) {
          // The loop removes routes from a separate copy, so removals cannot disturb it even if
          // getRoutes returns the adventure's live list.
          final List<Route> reverseRoutes = new ArrayList<>(api.getAdventure().getRoutes());
          // iterate in reverse order
          Collections.reverse(reverseRoutes);
          for (final Route route : reverseRoutes) {
            api.getAdventure().removeRoute(route);
          }

          // leave one new empty route to edit
          api.getAdventure().addNewRoute("New Route");
        }
      }
    };
  }

  private Action getMoveRouteUpAction(final API api) {
    return new AbstractAction("Move Up") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The target row is computed before the move so that selection can follow the route
        // afterwards. For example, a route at row 3 moves to row 2 and row 2 is selected. At row 0
        // the result is -1, so the selection is left unchanged.
        final int newIndex = api.ui().getRouteTable().getSelectedRow()-1;
        api.getAdventure().moveRouteUp(api.ui().getSelectedRoute());
        if (newIndex >= 0)
          api.ui().getRouteTable().selectRow(newIndex);
      }
    };
  }

  private Action getMoveRouteDownAction(final API api) {
    return new AbstractAction("Move Down") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The bounds check uses the route count after the move. For example, with 5 routes and row
        // 4 selected, newIndex is 5, which is not below 5, so the selection stays where it is.
        final int newIndex = api.ui().getRouteTable().getSelectedRow() + 1;
        api.getAdventure().moveRouteDown( api.ui().getSelectedRoute());
        if (newIndex < api.getAdventure().getRoutes().size())
          api.ui().getRouteTable().selectRow(newIndex);
      }
    };
  }

  private Action getCreateSectionsAction(final API api) {
    return new AbstractAction("Generate Sections") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Sections are computed from every location of the selected route's walk using the precise
        // elevation service. They are only printed to standard output and are not stored or shown
        // in the UI.
        final SectionGenerator sectionGenerator = new SectionGenerator(api.elevations().getElevationServicePrecise());
        final List<Section> sections = sectionGenerator.getSections(
            api.ui().getSelectedRoute().getWalkCompiler().getWalk().getAllLocations());
        for (final Section section : sections) {
          System.out.println(section);
        }
      }
    };
  }

  private Action getRenameRouteAction(final API api) {
    return new AbstractAction("Rename Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Renaming starts the route table's own in-place editor for the name cell; the new name is
        // not set here.
        api.ui().getRouteTable().editRouteName();
      }
    };
  }

  private Action getSaveAllAsGpxFilesAction(final API api) {
    return new AbstractAction("Save All Routes as GPX files...") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final JFileChooser chooser = GuiUtils.createFileChooser(api.getUserPreferencesService().getSaveFolder());
        chooser.setDialogTitle("Choose Folder to save Routes as GPX");
        chooser.setApproveButtonText("Save");
        // Only a folder is chosen here. The preselected file name built from the selected route
        // only gives the dialog a starting location.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setSelectedFile(new File(api.getUserPreferencesService().getSaveFolder(), api.ui().getSelectedRoute().getName() + ".gpx"));

        final int returnVal = chooser.showOpenDialog(api.ui().getTopLevelWindow());
        if (returnVal != JFileChooser.APPROVE_OPTION) {
          return;
        }

        final File saveFolder = chooser.getSelectedFile();
        api.getUserPreferencesService().setSaveFolder(saveFolder);

        for (final Route route : api.getAdventure().getRoutes()) {
          final WalkCompiler walkCompiler = route.getWalkCompiler();
          // Routes that have no compiled walk are skipped silently, and the remaining routes are
          // still saved.
          if (walkCompiler == null || walkCompiler.getWalk() == null) {
            continue;
          }
          // An empty location list is passed, so these per-route files carry no coordinate-list
          // locations, unlike the single-route save.
          final GPXWalk gpxWalk = GPXWalk.getGPXWalk(route, Collections.emptyList(), api.elevations().getElevationServicePrecise());

          try {
            // Each file is named after its route. Two routes with the same name write to the same
            // file, and the later route replaces the earlier one.
            Files.asCharSink(new File(saveFolder, route.getName() + ".gpx"), StandardCharsets.UTF_8).write(gpxWalk.toString());
          } catch (final IOException e1) {
            api.notifyError(e1);
            // The first write failure is reported and the remaining routes are not written.
            break;
          }
        }
      }
    };
  }

  private Action getSaveAllAsGpxFileAction(final API api) {
    return new AbstractAction("Save All Routes as GPX file...") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // All routes and the coordinate-list locations go into a single GPX document. It is built
        // before the dialog opens, so the work is done even if the user then cancels.
        final GPXWalk gpxWalk = GPXWalk.getGPXWalk(api.getAdventure().getRoutes(), api.coordinateList().getLocations(),
            api.elevations().getElevationServicePrecise());

        final File saveFile = chooseSaveFile(api, "Save Routes as GPX");
        // chooseSaveFile returns null when the dialog is not approved, and in that case nothing is
        // written.
        if (saveFile != null) {
          try {
            Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(gpxWalk.toString());
          } catch (final IOException e1) {
            api.notifyError(e1);
          }
        }
      }
    };
  }

  private Action getZoomToRouteAction(final API api) {
    return new AbstractAction("View Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        api.map().scrollToRoute(api.ui().getSelectedRoute());
      }
    };
  }

  private Action getReverseRouteAction(final API api) {
    return new AbstractAction("Create Reverse of Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Route selectedRoute = api.ui().getSelectedRoute();
        // The Adventure builds the reversed route and adds it as a new route.
        api.getAdventure().addReverseRoute(selectedRoute);
      }
    };
  }

  private Action getCopyRouteAction(final API api) {
    return new AbstractAction("Create Copy of Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Route selectedRoute = api.ui().getSelectedRoute();
        // The Adventure builds the copy and adds it as a new route.
        api.getAdventure().addRouteCopy(selectedRoute);
      }
    };
  }

  private Action getDeleteRouteAction(final API api) {
    return new AbstractAction("Delete Route") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Route selectedRoute = api.ui().getSelectedRoute();
        Object[] options = {"OK", "Cancel"};
        // Unlike "Delete All Routes", this dialog preselects OK (options[0]).
        final int check = JOptionPane.showOptionDialog(
            api.ui().getTopLevelWindow(),
            "Delete Route \"" + selectedRoute.getName() + "\". Are you sure?",
            "Delete Route",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[0]);
        if (check == 0) {
          final int rowIndex = api.ui().getRouteTable().getSelectedRow();
          api.getAdventure().removeRoute(selectedRoute);
          // After the delete, the same row index is selected again, clamped to the new last row.
          // For example, deleting row 4 of 5 leaves 4 routes, so min(4, 3) selects row 3. Deleting
          // the only route passes -1.
          api.ui().getRouteTable().selectRow(Math.min(rowIndex, api.getAdventure().getRoutes().size() - 1));
        }
      }
    };
  }

  private Action getSaveAsGpxAction(final API api) {
    return new AbstractAction("Save as GPX") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final Route selectedRoute = api.ui().getSelectedRoute();
        WalkCompiler walkCompiler = selectedRoute.getWalkCompiler();
        // A route without a compiled walk returns before any dialog is shown.
        if (walkCompiler == null || walkCompiler.getWalk() == null) {
          return;
        }

        final GPXWalk gpxWalk = GPXWalk.getGPXWalk(selectedRoute, api.coordinateList().getLocations(),
            api.elevations().getElevationServicePrecise());

        final File saveFile = chooseSaveFile(api, "Save Route as GPX");
        if (saveFile != null) {
          try {
            Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(gpxWalk.toString());
          } catch (final IOException e1) {
            api.notifyError(e1);
          }

        }
      }
    };
  }

  /**
   * Opens a file chooser in the remembered save folder, with the selected route's name plus ".gpx"
   * suggested as the file name. It uses showOpenDialog but labels the approve button "Save". On
   * approval it stores the file's parent folder as the new save folder and returns the file;
   * otherwise it returns null.
   */
  private static File chooseSaveFile(final API api, final String dialogTitle) {
    File saveFile = null;
    final JFileChooser chooser = GuiUtils.createFileChooser(api.getUserPreferencesService().getSaveFolder());
    chooser.setDialogTitle(dialogTitle);
    chooser.setApproveButtonText("Save");
    chooser.setSelectedFile(new File(api.getUserPreferencesService().getSaveFolder(), api.ui().getSelectedRoute().getName() + ".gpx"));

    final int returnVal = chooser.showOpenDialog(api.ui().getTopLevelWindow());
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      saveFile = chooser.getSelectedFile();
      api.getUserPreferencesService().setSaveFolder(saveFile.getParentFile());
    }
    return saveFile;
  }
}
