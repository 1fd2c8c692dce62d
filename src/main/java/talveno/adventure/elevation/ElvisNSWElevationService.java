package talveno.adventure.elevation;

import java.util.Arrays;
import java.util.List;

import talveno.adventure.CommonLocations;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;
import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Used to access ELVIS elevation data
 * 
 */
public class ElvisNSWElevationService implements ElevationService {

	/**
	 * Repositories in constructor order. The first one that gives a height, or whose tile is not
	 * downloaded yet, decides the answer.
	 */
	private List<ElevationRepoInternal> elevationRepositories;

	/**
	 * Each repository gets its own background fetcher, so a queued download goes to the repository
	 * that reported the missing tile.
	 */
	public ElvisNSWElevationService(ElevationRepository... elevationRepositories) {
		this.elevationRepositories = Arrays.stream(elevationRepositories)
				.map(repo -> new ElevationRepoInternal(repo, new BackgroundElvisElevationFetcher(repo))).toList();
		this.elevationRepositories.forEach(repo -> repo.elevationRepository.setTileCacheSize(-1));

	}

	/**
	 * @return elevation of location in metres or -3000 if no elevation service
	 *         available or -2000 if the location is in NSW but elevation information
	 *         is not yet available
	 */
	@Override
	public int getElevation(Coordinate location) {
		if (!CommonLocations.isInNsw(location)) {
			// not in NSW thus no chance of elevation assistance
			return -3000;
		}

		// A NOT_AVAILABLE result falls through to the next repository. A missing tile ends the
		// search with -2000 and does not try later repositories.
		for (var elevationRepositoryInternal : elevationRepositories) {
			var elevationRepository = elevationRepositoryInternal.elevationRepository;

			try {
				// The int cast truncates toward zero, e.g. 123.9 m becomes 123.
				var result = (int) elevationRepository.getTerrainHeight(location.getLatitude(),
						location.getLongitude(), true);

				if (result == ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE) {
					// try another one
					continue;
				} else {
					// got the result
					return result;
				}
			} catch (ElevationRepository.TileNotAvailableYetException e) {
				// The download is queued in that repository's own ASC grid position, not in
				// latitude and longitude.
				Point ascPoint = elevationRepository.getCoordinateTranslator()
						.convertGpsToAsc(new CoordinateImpl(location.getLatitude(), location.getLongitude()));
				// queue a download for next time
				elevationRepositoryInternal.backgroundElvisElevationFetcher.queueDownload(ascPoint);
				// indicate not available yet
				return -2000;
			}
		}

		// no services available to handle this elevation
		return -3000;
	}

	/**
	 * @return elevation of location in metres or -3000 if no elevation service
	 *         available or -2000 if the location is in NSW but elevation information
	 *         is not yet available
	 */
	@Override
	public int getElevation(Location location) {
		return getElevation((Coordinate) location);
	}

	@Override
	public void queueAreaDownload(GeoRectangle bounds) {
		// bulk area downloads are not supported
	}

	@Override
	public String getName() {
		return "ELVIS NSW Elevation Service";
	}

	@Override
	public void addElevationDownloadListener(ElevationsListener elevationsListener) {
		// The listener is added to every fetcher, so it hears about downloads from any repository.
		for (var elevationRepoInternal : elevationRepositories) {
			elevationRepoInternal.backgroundElvisElevationFetcher.addElevationDownloadListener(elevationsListener);
		}
	}

	/**
	 * Return the elevation repository that will be used for the given location
	 * 
	 * @return repository or null if not available
	 */
	public ElevationRepository getElevationRepository(Coordinate location) {
		if (!CommonLocations.isInNsw(location)) {
			// not in NSW thus no chance of elevation assistance
			return null;
		}

		// Same search order and stopping rule as getElevation, so this returns the repository
		// getElevation would use. It queues no download.
		for (var elevationRepositoryInternal : elevationRepositories) {
			var elevationRepository = elevationRepositoryInternal.elevationRepository;

			try {
				var result = (int) elevationRepository.getTerrainHeight(location.getLatitude(),
						location.getLongitude(), true);

				if (result == ElevationRepository.ELEVATION_RESULT_NOT_AVAILABLE) {
					// try another one
					continue;
				} else {
					// got the result
					return elevationRepository;
				}
			} catch (ElevationRepository.TileNotAvailableYetException e) {
				// this repository covers the location but the tile is not downloaded yet
				return elevationRepository;
			}
		}

		// no services available to handle this elevation
		return null;

	}

	private static record ElevationRepoInternal(ElevationRepository elevationRepository,
			BackgroundElvisElevationFetcher backgroundElvisElevationFetcher) {
	}

}
