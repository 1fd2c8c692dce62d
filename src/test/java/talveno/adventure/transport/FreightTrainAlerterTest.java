/*
 * Checks that FreightTrainAlerter fetches its feed only while it is enabled, counting listener
 * calls with a semaphore that each update releases. Disabled at first, it must send no update
 * within 2.5 s and keep an empty list. Once enabled, updates keep arriving with three trains
 * inside a latitude band, each with a speed and an eight-point compass direction. Disabled again,
 * the list empties and updates stop.
 */
package talveno.adventure.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import talveno.StandIn;

class FreightTrainAlerterTest {

	@Test
	void pollsTheFeedOnlyWhileEnabled() throws Exception {
		StandIn.ensureRunning();
		// Starts disabled; the 1 is the polling interval that the later one-second comment relies
		// on.
		FreightTrainAlerter alerter = new FreightTrainAlerter(false, 1);
		Semaphore updates = new Semaphore(0);
		alerter.addTrainListener(updates::release);
		alerter.waitForTrains();
		assertFalse(updates.tryAcquire(2500, TimeUnit.MILLISECONDS));
		assertTrue(alerter.getLatestTrainList().isEmpty());

		alerter.setEnabled(true);
		assertTrue(updates.tryAcquire(20, TimeUnit.SECONDS));
		List<FreightTrainAlerter.Train> trains = alerter.getLatestTrainList();
		assertEquals(3, trains.size());
		for (FreightTrainAlerter.Train train : trains) {
			assertTrue(train.getLocation().getLatitude() < -32.9 && train.getLocation().getLatitude() > -34.6);
			assertTrue(train.getSpeed() > 0 && train.getDirection().matches("N|NE|E|SE|S|SW|W|NW"));
		}
		// A one second interval: the next update comes by itself.
		assertTrue(updates.tryAcquire(20, TimeUnit.SECONDS));

		alerter.setEnabled(false);
		assertTrue(alerter.getLatestTrainList().isEmpty());
		// Drains any update that arrived before disabling, so only an update sent afterwards could
		// fail the final check.
		updates.drainPermits();
		assertFalse(updates.tryAcquire(2500, TimeUnit.MILLISECONDS));
	}
}
