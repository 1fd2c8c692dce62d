/*
 * Each translator fixes one zone, hemisphere and ellipsoid: the constructor precomputes the
 * central meridian, eccentricity, scaled radius and two four-term series, and the factory picks
 * those three settings from an EPSG code. convertGpsToAsc runs the forward series and floors to
 * whole metres, while convertAscToGps runs the inverse series and then Newton's method for
 * latitude.
 */
package talveno.minecraft.core;

/**
 * Converts between latitude/longitude and the projected metres ("ASC" coordinates: easting,
 * northing, as in an ESRI ASCII grid) of one Universal Transverse Mercator zone. The projection
 * is the Krueger series of the transverse Mercator, accurate to well under a millimetre within a
 * zone. Supported EPSG codes: MGA (GDA94 28348-28358, GDA2020 7846-7859), WGS 84 UTM
 * (326zz north, 327zz south), NAD83 UTM (269zz) and NAD83(2011) UTM (6330-6348, zones 1-19 north).
 */
public class CoordinateTranslator {

    private static final double GRS80_INVERSE_FLATTENING = 298.257222101;
    private static final double WGS84_INVERSE_FLATTENING = 298.257223563;
    private static final double SEMI_MAJOR_AXIS = 6378137.0;
    private static final double SCALE_FACTOR = 0.9996;
    private static final double FALSE_EASTING = 500000.0;
    private static final double SOUTHERN_FALSE_NORTHING = 10000000.0;

    private final double centralMeridian;
    private final double falseNorthing;
    private final double e;
    private final double scaledA;
    private final double[] alpha;
    private final double[] beta;

    public CoordinateTranslator(int zone, boolean south, double inverseFlattening) {
        if (zone < 1 || zone > 60) {
            throw new IllegalArgumentException("No UTM zone " + zone);
        }
        // Zone centres are 6 degrees apart starting at -177: zone 56 gives 56 * 6 - 183 = 153
        // degrees east.
        centralMeridian = Math.toRadians(zone * 6 - 183);
        // Southern zones add 10,000,000 m so northings south of the equator stay positive.
        falseNorthing = south ? SOUTHERN_FALSE_NORTHING : 0;
        double f = 1 / inverseFlattening;
        // First eccentricity from flattening, e squared being f(2 - f).
        e = Math.sqrt(f * (2 - f));
        // The third flattening n drives the radius and both series below.
        double n = f / (2 - f);
        double n2 = n * n;
        double n3 = n2 * n;
        double n4 = n3 * n;
        // Rectifying radius a/(1+n)(1 + n²/4 + n⁴/64) times the scale factor, so multiplying by xi
        // gives metres north of the equator.
        scaledA = SCALE_FACTOR * SEMI_MAJOR_AXIS / (1 + n) * (1 + n2 / 4 + n4 / 64);
        // Forward series coefficients to n⁴, used in toProjected.
        alpha = new double[]{
                n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180,
                13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440,
                61 * n3 / 240 - 103 * n4 / 140,
                49561 * n4 / 161280};
        // Inverse series coefficients to n⁴, used in toGeographic.
        beta = new double[]{
                n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360,
                n2 / 48 + n3 / 15 - 437 * n4 / 1440,
                17 * n3 / 480 - 37 * n4 / 840,
                4397 * n4 / 161280};
    }

    /**
     * @param epsgCode for example "28356" (MGA zone 56); surrounding white space is ignored
     * @throws IllegalArgumentException for a code that is not a supported UTM projection
     */
    public static CoordinateTranslator getCoordinateTranslatorFromEPSGCode(String epsgCode) {
        int code;
        try {
            // Surrounding spaces are trimmed; anything non-numeric becomes an
            // IllegalArgumentException carrying the parse error.
            code = Integer.parseInt(epsgCode.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an EPSG code: " + epsgCode, e);
        }
        if (code >= 28348 && code <= 28358) {
            // 28356 gives zone 56 south.
            return new CoordinateTranslator(code - 28300, true, GRS80_INVERSE_FLATTENING);
        }
        if (code >= 7846 && code <= 7859) {
            return new CoordinateTranslator(code - 7800, true, GRS80_INVERSE_FLATTENING);
        }
        if (code >= 32601 && code <= 32660 || code >= 32701 && code <= 32760) {
            // The last two digits are the zone and the 327 block is south: 32756 gives zone 56
            // south, 32633 zone 33 north.
            return new CoordinateTranslator(code % 100, code > 32700, WGS84_INVERSE_FLATTENING);
        }
        if (code >= 26901 && code <= 26923) {
            return new CoordinateTranslator(code - 26900, false, GRS80_INVERSE_FLATTENING);
        }
        if (code >= 6330 && code <= 6348) {
            // Offset 6329 maps 6330 to zone 1 and 6348 to zone 19.
            return new CoordinateTranslator(code - 6329, false, GRS80_INVERSE_FLATTENING);
        }
        throw new IllegalArgumentException("Unsupported EPSG code: " + epsgCode);
    }

    /**
     * Whole metres, rounded down, of the point's easting and northing.
     */
    public Point convertGpsToAsc(Coordinate coordinate) {
        double[] metres = toProjected(coordinate.getLatitude(), coordinate.getLongitude());
        // Flooring, unlike a cast, also rounds negative values down: 334123.97 gives 334123.
        return new Point((int) Math.floor(metres[0]), (int) Math.floor(metres[1]));
    }

    public Coordinate convertAscToGps(int easting, int northing) {
        return toGeographic(easting, northing);
    }

    double[] toProjected(double latitude, double longitude) {
        double phi = Math.toRadians(latitude);
        double omega = Math.toRadians(longitude) - centralMeridian;
        double sinPhi = Math.sin(phi);
        // Tangent of the conformal latitude for the ellipsoid.
        double t = Math.sinh(atanh(sinPhi) - e * atanh(e * sinPhi));
        double xiPrime = Math.atan2(t, Math.cos(omega));
        // xi' and eta' are the spherical transverse Mercator coordinates before the ellipsoid
        // correction.
        double etaPrime = asinh(Math.sin(omega) / Math.hypot(t, Math.cos(omega)));
        double xi = xiPrime;
        double eta = etaPrime;
        // Adds the four harmonic terms; the sums use the primed values, not the running ones.
        for (int j = 1; j <= alpha.length; j++) {
            xi += alpha[j - 1] * Math.sin(2 * j * xiPrime) * Math.cosh(2 * j * etaPrime);
            eta += alpha[j - 1] * Math.cos(2 * j * xiPrime) * Math.sinh(2 * j * etaPrime);
        }
        // On the central meridian at the equator this gives (500000, falseNorthing).
        return new double[]{FALSE_EASTING + scaledA * eta, falseNorthing + scaledA * xi};
    }

    Coordinate toGeographic(double easting, double northing) {
        // Removes the false offsets and scale, undoing the last step of toProjected.
        double xi = (northing - falseNorthing) / scaledA;
        double eta = (easting - FALSE_EASTING) / scaledA;
        double xiPrime = xi;
        double etaPrime = eta;
        // Subtracts the inverse harmonics, again evaluated at the unprimed values.
        for (int j = 1; j <= beta.length; j++) {
            xiPrime -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaPrime -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }
        double tPrime = Math.sin(xiPrime) / Math.hypot(Math.sinh(etaPrime), Math.cos(xiPrime));
        double omega = Math.atan2(Math.sinh(etaPrime), Math.cos(xiPrime));
        // Newton's method for tan(latitude) from the conformal latitude's tangent.
        double t = tPrime;
        // A fixed five steps from t', with no convergence test.
        for (int i = 0; i < 5; i++) {
            double root = Math.sqrt(1 + t * t);
            double sigma = Math.sinh(e * atanh(e * t / root));
            double sigmaRoot = Math.sqrt(1 + sigma * sigma);
            double value = t * sigmaRoot - sigma * root - tPrime;
            // Derivative of value with respect to t, for the Newton step.
            double slope = (sigmaRoot * root - sigma * t) * (1 - e * e) * root / (1 + (1 - e * e) * t * t);
            t -= value / slope;
        }
        // Longitude is the offset omega plus the zone's central meridian.
        return new CoordinateImpl(Math.toDegrees(Math.atan(t)), Math.toDegrees(centralMeridian + omega));
    }

    private static double atanh(double x) {
        // Defined for |x| < 1; at x = 1, as at a pole, the log gives infinity.
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }
}
