/*
 * Compares the plugin classes found in the compiled plugins package, plus RectangularSelection,
 * with the classes of the plugins that Plugins creates. The two name sets must match exactly.
 */
package talveno.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class PluginsTest {

    /** Every AdventurePlugin class that is built is registered. */
    @Test
    void registersEveryPluginClassPresent() throws Exception {
        Set<String> present = new TreeSet<>();
        present.add(RectangularSelection.class.getName());
        // Turning the resource URL into a File means the plugins package must be a folder of class
        // files on disk.
        File folder = new File(AdventurePlugin.class.getResource("plugins").toURI());
        for (String name : folder.list()) {
            // Each file name without .class is loaded without initialising the class; interfaces
            // and non-plugin classes are skipped below.
            Class<?> type = Class.forName("talveno.adventure.plugins." + name.replace(".class", ""), false,
                    getClass().getClassLoader());
            if (AdventurePlugin.class.isAssignableFrom(type) && !type.isInterface()) {
                present.add(type.getName());
            }
        }
        Set<String> registered = new TreeSet<>();
        for (AdventurePlugin plugin : new Plugins().createPlugins()) {
            registered.add(plugin.getClass().getName());
        }
        assertEquals(present, registered);
    }
}
