// Stand-in for NeroLandCore's progression gate scope (whose gate: here only a player's).
package za.co.weldedor.nerolandcore.progression;

public enum GateScope { PLAYER }
