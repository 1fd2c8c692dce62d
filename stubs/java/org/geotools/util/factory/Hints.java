// Stand-in for GeoTools' org.geotools.util.factory.Hints (not served by the package registry here): only the
// members UsgsTileConverter calls. The stand-in reader keeps the hints but reads with the JDK's TIFF reader alone.
package org.geotools.util.factory;

import java.util.HashMap;
import java.util.Map;

public class Hints {

    public static final Object USE_IMAGEN_IMAGEREAD = "USE_IMAGEN_IMAGEREAD";

    private final Map<Object, Object> values = new HashMap<>();

    public Object put(Object key, Object value) {
        return values.put(key, value);
    }
}
