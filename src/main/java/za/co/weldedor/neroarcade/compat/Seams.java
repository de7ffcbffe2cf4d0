package za.co.weldedor.neroarcade.compat;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.compat.colonies.MoraleSeam;
import za.co.weldedor.neroarcade.compat.economy.CoinOpSeam;
import za.co.weldedor.neroarcade.compat.palette.PaletteSeam;
import za.co.weldedor.neroarcade.compat.soundtrack.SoundtrackSeam;
import za.co.weldedor.neroarcade.compat.tournament.TournamentSeam;
import za.co.weldedor.neroarcade.telemetry.NeroArcadeTelemetry;

/**
 * Optional bridges to other Nero mods, wired by <b>discovery, not dependency</b>.
 * Each seam is an interface plus a no-op default, and {@link #init} loads a bridge
 * through {@link ServiceLoader} only when its partner mod is present. With the
 * other mod absent, its seam stays the no-op.
 *
 * <p>The palette seam needs no partner mod: {@link #init} registers its finishes
 * and switches to the core palette.
 */
public final class Seams {

    private static volatile CoinOpSeam coinOp = CoinOpSeam.NO_OP;
    private static volatile TournamentSeam tournament = TournamentSeam.NO_OP;
    private static volatile SoundtrackSeam soundtrack = SoundtrackSeam.NO_OP;
    private static volatile MoraleSeam morale = MoraleSeam.NO_OP;
    private static volatile PaletteSeam palette = PaletteSeam.NO_OP;

    /** Seams whose bridge already failed — warned and captured once. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private static boolean initialised;

    private Seams() {
    }

    /**
     * Resolve every available seam once from the present-mod set; later calls do
     * nothing until {@link #reset}.
     */
    public static synchronized void init(ModPresence presence) {
        if (initialised) {
            return;
        }
        initialised = true;
        resolve(presence);
        // The palette is always on; if registering its finishes fails, it stays the no-op.
        try {
            PaletteSeam.registerFinishes();
            palette = PaletteSeam.CORE;
        } catch (RuntimeException | LinkageError e) {
            failed("palette", e);
        }
    }

    /**
     * Resolve each partner seam: when its mod is present, look up a bridge with
     * {@link ServiceLoader}; otherwise, or without a bridge, keep the no-op.
     */
    public static synchronized void resolve(ModPresence presence) {
        ModPresence p = presence == null ? ModPresence.NONE : presence;
        coinOp = load(p, "neroeconomy", CoinOpSeam.class, CoinOpSeam.NO_OP,
                "coin-op play and paid downloads");
        soundtrack = load(p, "neronotes", SoundtrackSeam.class, SoundtrackSeam.NO_OP,
                "theme soundtracks");
        morale = load(p, "nerocolonies", MoraleSeam.class, MoraleSeam.NO_OP,
                "colony morale");
        // No tournament bridge is loaded; the seam stays the no-op.
        tournament = TournamentSeam.NO_OP;
    }

    private static <S> S load(ModPresence presence, String modId, Class<S> type,
            S noOp, String feature) {
        try {
            if (!presence.isLoaded(modId)) {
                return noOp;
            }
            S found = ServiceLoader.load(type, type.getClassLoader())
                    .findFirst().orElse(null);
            if (found == null) {
                NeroArcadeCommon.LOGGER.info(
                        "[NeroArcade] {} present but this jar carries no bridge for it; {} off",
                        modId, feature);
                return noOp;
            }
            NeroArcadeCommon.LOGGER.info("[NeroArcade] {} found; {} available", modId, feature);
            return found;
        } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
            failed(modId, e);
            return noOp;
        }
    }

    /**
     * Record a seam failure: a warning naming the mod plus a telemetry capture,
     * once per mod per session.
     */
    public static void failed(String modId, Throwable e) {
        if (FAILED.add(modId)) {
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] The {} integration failed ({}); it is off for this session.",
                    modId, e.getClass().getName());
            NeroArcadeTelemetry.captureHandledException(e, "compat:" + modId, "bridge");
        }
    }

    public static CoinOpSeam coinOp() {
        return coinOp;
    }

    public static TournamentSeam tournament() {
        return tournament;
    }

    public static SoundtrackSeam soundtrack() {
        return soundtrack;
    }

    public static MoraleSeam morale() {
        return morale;
    }

    public static PaletteSeam palette() {
        return palette;
    }

    /** True only once a real coin-op bridge has resolved. */
    public static boolean coinOpBridged() {
        return coinOp != CoinOpSeam.NO_OP;
    }

    /** Restore defaults so {@link #init} can run again. */
    public static synchronized void reset() {
        coinOp = CoinOpSeam.NO_OP;
        tournament = TournamentSeam.NO_OP;
        soundtrack = SoundtrackSeam.NO_OP;
        morale = MoraleSeam.NO_OP;
        palette = PaletteSeam.NO_OP;
        FAILED.clear();
        initialised = false;
    }
}
