package za.co.weldedor.neroarcade.client.screen;

/** Status cards the cabinet shows instead of a match. */
public enum ScreenStatus {
	NO_CARTRIDGE("neroarcade.cabinet.status.no_cartridge"),
	NO_POWER("neroarcade.cabinet.status.no_power"),
	UNREADABLE("neroarcade.cabinet.status.unreadable"),
	LINKED_WAITING("neroarcade.cabinet.status.linked"),
	LINKED_CONFLICT("neroarcade.cabinet.status.linked_conflict"),
	BUS_FULL("neroarcade.cabinet.status.bus_full");

	/** Translation key for this status. */
	public final String langKey;

	ScreenStatus(String langKey) {
		this.langKey = langKey;
	}
}
