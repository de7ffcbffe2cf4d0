/*
 * Gathers the engine's numeric limits behind static methods, each a plain pass-through to its own
 * NeroArcadeConfig entry with no caching, clamping or defaulting here. A caller that must hold one
 * limit steady across a loop should read it once into a local, since a later call may see a new
 * config value.
 */
package za.co.weldedor.neroarcade.runtime;

import za.co.weldedor.neroarcade.config.NeroArcadeConfig;

/**
 * The engine's limits, read live from {@link NeroArcadeConfig} on every call.
 */
public final class Budgets {
    /**
     * Private so the class, which has only static getters, is never instantiated.
     */
    private Budgets() {
    }

    public static int maxArenaSide() {
        return NeroArcadeConfig.MAX_ARENA_SIDE.get();
    }

    public static int maxEntities() {
        return NeroArcadeConfig.MAX_ENTITIES.get();
    }

    public static int maxInputPacketsPerSecond() {
        return NeroArcadeConfig.MAX_INPUT_PACKETS_PER_SECOND.get();
    }

    public static int snapshotMaxBytes() {
        return NeroArcadeConfig.SNAPSHOT_MAX_BYTES.get();
    }

    public static int snapshotHz() {
        return NeroArcadeConfig.SNAPSHOT_HZ.get();
    }

    public static int keyframeTicks() {
        return NeroArcadeConfig.KEYFRAME_TICKS.get();
    }

    public static int maxAwakeCabinets() {
        return NeroArcadeConfig.MAX_AWAKE_CABINETS.get();
    }

    public static int sleepAfterTicks() {
        return NeroArcadeConfig.SLEEP_AFTER_TICKS.get();
    }

    public static int maxMatchSeconds() {
        return NeroArcadeConfig.MAX_MATCH_SECONDS.get();
    }

    public static int screenRenderRange() {
        return NeroArcadeConfig.SCREEN_RENDER_RANGE.get();
    }
}
