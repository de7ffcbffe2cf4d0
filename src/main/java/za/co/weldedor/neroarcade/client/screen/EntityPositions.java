package za.co.weldedor.neroarcade.client.screen;

import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Where the screen draws an entity: fixed-point cell coordinates (cell {@code << 8}),
 * as fields 2 and 3 of the state hold them. A mirrored match interpolates and predicts
 * them; a local simulation draws its own state as is.
 */
public interface EntityPositions {

	/** The state's own positions, unchanged. */
	EntityPositions AUTHORITATIVE = new EntityPositions() {
		@Override
		public int x(MatchState state, int id) {
			return state.get(id, 2);
		}

		@Override
		public int y(MatchState state, int id) {
			return state.get(id, 3);
		}
	};

	int x(MatchState state, int id);

	int y(MatchState state, int id);
}
