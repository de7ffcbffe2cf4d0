package za.co.weldedor.neroarcade.bus;

/**
 * What a position presents as to the bus flood. Lives beside {@link BusWorld}
 * so the graph walk has no dependency on the block classes.
 */
public enum BusNode { NONE, CABLE, HUB, CABINET, MARQUEE }
