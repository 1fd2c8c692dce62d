package talveno.adventure.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import talveno.adventure.CommonLocations;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;

/**
 * Follows the freight trains that are running: while enabled, it reads the train feed every update
 * interval and tells its listeners on its own thread. A train is coming when it heads towards
 * Loftus, on the freight line south of Sydney.
 * <p>
 * The feed's real host is not known, so FEED_URL names a host under the reserved ".invalid"
 * top-level domain, which only the stand-in server (stubs/StandInServer.java) answers. The feed is
 * UTF-8 text, one train a line, fields separated by "|": operator, latitude, longitude, heading
 * (degrees clockwise from north), origin, destination, time of the report (ISO local date-time) and
 * speed (km/h). Lines starting with "#" are comments.
 */
public class FreightTrainAlerter {

	public static final String FEED_URL = "https://freight-trains.invalid/trains.txt";
	private static final Coordinate WATCHED_PLACE = new CoordinateImpl(CommonLocations.LOFTUS_LAT,
			CommonLocations.LOFTUS_LNG);
	private static final int TIMEOUT_MS = 30000;
	private static final String[] COMPASS_POINTS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	private final List<TrainListener> listeners = new CopyOnWriteArrayList<>();
	private volatile List<Train> latestTrainList = Collections.emptyList();
	// The settings below are guarded by this object, whose monitor also wakes the poller.
	private boolean enabled;
	private int updateIntervalSeconds;
	private boolean settingsChanged;

	public FreightTrainAlerter(boolean enabled, int updateIntervalSeconds) {
		this.enabled = enabled;
		this.updateIntervalSeconds = updateIntervalSeconds;
	}

	public interface TrainListener {
		/**
		 * Called on the poller's thread after each successful update of the train list.
		 */
		void trainsUpdated();
	}

	public void addTrainListener(TrainListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts following the trains on a daemon thread and returns at once.
	 */
	public void waitForTrains() {
		Thread poller = new Thread(this::poll, "Freight train poller");
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * The trains of the last update; empty before the first one and while disabled.
	 */
	public List<Train> getLatestTrainList() {
		return latestTrainList;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enabling updates the trains at once; disabling forgets them.
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			latestTrainList = Collections.emptyList();
		}
		settingsChanged = true;
		notifyAll();
	}

	public synchronized int getUpdateIntervalSeconds() {
		return updateIntervalSeconds;
	}

	/**
	 * The trains are updated at once and then at the new interval.
	 */
	public synchronized void setUpdateIntervalSeconds(int updateIntervalSeconds) {
		this.updateIntervalSeconds = updateIntervalSeconds;
		settingsChanged = true;
		notifyAll();
	}

	private void poll() {
		try {
			while (true) {
				synchronized (this) {
					while (!enabled) {
						wait();
					}
					settingsChanged = false;
				}
				List<Train> trains = null;
				try {
					trains = fetchTrains();
				} catch (IOException | RuntimeException e) {
					// The previous list stays until the feed answers again.
					System.err.println("Freight trains could not be read from " + FEED_URL + ": " + e);
				}
				if (trains != null && publish(trains)) {
					for (TrainListener listener : listeners) {
						listener.trainsUpdated();
					}
				}
				synchronized (this) {
					long due = System.currentTimeMillis() + Math.max(1, updateIntervalSeconds) * 1000L;
					long remaining;
					while (!settingsChanged && (remaining = due - System.currentTimeMillis()) > 0) {
						wait(remaining);
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Keeps the trains unless the alerter was disabled while they were read.
	 */
	private synchronized boolean publish(List<Train> trains) {
		if (enabled) {
			latestTrainList = trains;
		}
		return enabled;
	}

	private static List<Train> fetchTrains() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) URI.create(FEED_URL).toURL().openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("The train feed answered HTTP " + status);
			}
			List<Train> trains = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isBlank() && !line.startsWith("#")) {
						trains.add(parseTrain(line));
					}
				}
			}
			return Collections.unmodifiableList(trains);
		} finally {
			connection.disconnect();
		}
	}

	private static Train parseTrain(String line) throws IOException {
		String[] fields = line.split("\\|", -1);
		if (fields.length != 8) {
			throw new IOException("A train line needs 8 fields: " + line);
		}
		return new Train(fields[0], new CoordinateImpl(Double.parseDouble(fields[1]), Double.parseDouble(fields[2])),
				Double.parseDouble(fields[3]), fields[4], fields[5], LocalDateTime.parse(fields[6]),
				Integer.parseInt(fields[7]));
	}

	/**
	 * One freight train as last reported.
	 */
	public static class Train {
		private final String operator;
		private final Coordinate location;
		private final double heading;
		private final String commenceRegion;
		private final String finishRegion;
		private final LocalDateTime time;
		private final int speed;

		private Train(String operator, Coordinate location, double heading, String commenceRegion, String finishRegion,
				LocalDateTime time, int speed) {
			this.operator = operator;
			this.location = location;
			this.heading = heading;
			this.commenceRegion = commenceRegion;
			this.finishRegion = finishRegion;
			this.time = time;
			this.speed = speed;
		}

		public String getOperator() {
			return operator;
		}

		public Coordinate getLocation() {
			return location;
		}

		/**
		 * The heading as one of eight compass points, e.g. "NE".
		 */
		public String getDirection() {
			return COMPASS_POINTS[(int) Math.round(normalise(heading) / 45) % 8];
		}

		public String getCommenceRegion() {
			return commenceRegion;
		}

		public String getFinishRegion() {
			return finishRegion;
		}

		public LocalDateTime getTime() {
			return time;
		}

		/**
		 * In km/h.
		 */
		public int getSpeed() {
			return speed;
		}

		/**
		 * True when the train heads within 90 degrees of the watched place, so it is getting closer.
		 */
		public boolean isComing() {
			double east = (WATCHED_PLACE.getLongitude() - location.getLongitude())
					* Math.cos(Math.toRadians(location.getLatitude()));
			double north = WATCHED_PLACE.getLatitude() - location.getLatitude();
			double bearing = Math.toDegrees(Math.atan2(east, north));
			double difference = Math.abs(normalise(heading - bearing));
			return Math.min(difference, 360 - difference) < 90;
		}

		private static double normalise(double degrees) {
			return (degrees % 360 + 360) % 360;
		}
	}
}
