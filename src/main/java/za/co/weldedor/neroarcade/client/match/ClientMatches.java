package za.co.weldedor.neroarcade.client.match;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.network.HudLegendPayload;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.runtime.SeatInput;
import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;

/**
 * The client's registry of cabinets, and the only thing that feeds {@link ClientMatch}.
 *
 * <p>Nothing in this class looks at which simulation is running; engines are
 * supplied through {@link #setGames}.
 */
public final class ClientMatches {
	/** Cabinets not heard from for this many ticks are forgotten, unless seated. */
	public static final int FORGET_TICKS = 20 * 60;

	private static final Map<BlockPos, ClientMatch> MATCHES = new HashMap<>();

	private static ClientMatch.Events events = ClientMatch.Events.NONE;

	private static Function<BlockPos, ResolvedGame> games = host -> null;

	private static long now;

	private ClientMatches() {
	}

	/** The moment-to-moment sink; null installs the silent one. */
	public static void setEvents(ClientMatch.Events sink) {
		events = sink == null ? ClientMatch.Events.NONE : sink;
	}

	/**
	 * Where engines come from; null resolves nothing.
	 */
	public static void setGames(Function<BlockPos, ResolvedGame> source) {
		games = source == null ? (host -> null) : source;
	}

	public static long now() {
		return now;
	}

	@Nullable
	public static ClientMatch get(BlockPos host) {
		return MATCHES.get(host);
	}

	public static Map<BlockPos, ClientMatch> all() {
		return Collections.unmodifiableMap(MATCHES);
	}

	private static ClientMatch entry(BlockPos host) {
		return MATCHES.computeIfAbsent(host.immutable(), ClientMatch::new);
	}

	public static void onSnapshot(SnapshotPayload payload) {
		final ClientMatch match = entry(payload.cabinet());
		if (match.game() == null) {
			match.setGame(games.apply(match.host()));
		}
		match.onSnapshot(payload.matchId(), payload.body(), now, events);
	}

	public static void onPhase(MatchPhasePayload payload) {
		final ClientMatch match = entry(payload.host());

		// Resolve the engine as soon as the phase names the host, before applying the phase.
		match.setGame(games.apply(match.host()));
		match.onPhase(payload, now, events);
	}

	public static void onLegend(HudLegendPayload payload) {
		entry(payload.host()).onLegend(payload, now);
	}

	/** The cabinet the local player is keyed into, if any. */
	@Nullable
	public static ClientMatch seated() {
		for (ClientMatch match : MATCHES.values()) {
			if (match.seated() && match.busPhase() != BusPhase.IDLE) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Re-resolve a cabinet's engine, for when it becomes known after the match entry exists.
	 */
	public static void refreshGame(BlockPos host) {
		final ClientMatch match = MATCHES.get(host);
		if (match != null) {
			match.setGame(games.apply(host));
		}
	}

	/**
	 * Per-tick advance: predict the seated cabinet, then periodically forget the quiet ones.
	 *
	 * @param myInput the local player's current input, applied to their own seat
	 */
	public static void tick(SeatInput myInput) {
		now += 1;
		final ClientMatch mine = seated();
		if (mine != null) {
			mine.tick(myInput);
		}

		if (now % 100 == 0) {
			final Iterator<ClientMatch> it = MATCHES.values().iterator();
			while (it.hasNext()) {
				final ClientMatch match = it.next();
				// Never forget a cabinet the player is seated at, however quiet it has got.
				if (match.seated()) {
					continue;
				}
				if (now - match.lastSeen() > FORGET_TICKS) {
					it.remove();
				}
			}
		}
	}

	public static void clear() {
		MATCHES.clear();
	}
}
