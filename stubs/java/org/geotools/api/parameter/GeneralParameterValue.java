// Stand-in for GeoTools' org.geotools.api.parameter.GeneralParameterValue: UsgsTileConverter only passes an empty
// array of it to GeoTiffReader.read.
package org.geotools.api.parameter;

public interface GeneralParameterValue {
}
