package talveno.adventure;

/**
 * How the routes of an adventure are travelled. The constant names are written into saved files.
 */
public enum MobilityType {
    WALKING, MOUNTAIN_BIKE, CAR
}
