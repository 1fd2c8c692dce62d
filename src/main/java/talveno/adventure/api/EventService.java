/*
 * Wraps a single Guava EventBus through which listeners register and events are posted. When a
 * subscriber throws, the bus's exception handler wraps the throwable in an ErrorEvent and posts it
 * back onto the same bus, so error listeners receive failures like any other event.
 */
package talveno.adventure.api;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import talveno.adventure.events.ErrorEvent;

public class EventService {
    /**
     * The handler only calls postEvent once a subscriber fails, so by then this field has been
     * assigned even though it is built during field initialisation.
     */
    private EventBus eventBus = new EventBus(getEventBusExceptionHandler());

    public void registerEventListener(Object object) {
        eventBus.register(object);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void postEvent(Object event) {
        eventBus.post(event);
    }

    private SubscriberExceptionHandler getEventBusExceptionHandler() {
        return new SubscriberExceptionHandler() {
            public void handleException(Throwable exception, SubscriberExceptionContext context) {
                postEvent(new ErrorEvent(exception));
            }
        };
    }
}
