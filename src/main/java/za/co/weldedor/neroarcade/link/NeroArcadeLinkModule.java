package za.co.weldedor.neroarcade.link;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.data.NeroArcadeData;
import za.co.weldedor.neroarcade.progression.ArcadeMatchEnds;
import za.co.weldedor.neroarcade.server.ServerHooks;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * The Arcade's entry into NeroLink: a snapshot provider (library / leaderboard / cabinets / events / wiki)
 * and an action handler (export / import portable cartridges).
 *
 * <p>A registration failure ({@link RuntimeException} or {@link LinkageError}) is caught here and degrades
 * to "module not registered, arcade unaffected".
 *
 * <p>{@link #init()} registers the two handlers and the tick, stop and match-end hooks. It is idempotent and
 * crash-isolated.
 */
public final class NeroArcadeLinkModule {

    /** The module's namespace token. */
    public static final String MODULE_ID = "neroarcade";

    /** The wire schema version served in every snapshot. */
    public static final int SCHEMA_VERSION = 1;

    /** Snapshot section names. */
    public static final String SECTION_LIBRARY = "library";
    public static final String SECTION_LEADERBOARD = "leaderboard";
    public static final String SECTION_CABINETS = "cabinets";
    public static final String SECTION_EVENTS = "events";
    public static final String SECTION_WIKI = "wiki";

    /** The section set on the snapshot line. */
    public static final List<String> SECTIONS = List.of(
            SECTION_LIBRARY, SECTION_LEADERBOARD, SECTION_CABINETS, SECTION_EVENTS, SECTION_WIKI);

    /** The action ids. */
    public static final String ACTION_EXPORT = "export_cartridge";
    public static final String ACTION_IMPORT = "import_cartridge";

    /** The action set on the manifest. */
    public static final List<String> ACTIONS = List.of(ACTION_EXPORT, ACTION_IMPORT);

    /** The event pipeline ticks once every this many server ticks. */
    static final int TICK_INTERVAL = 20;

    /** Portable-action request dedup. */
    private static final LinkRequestDedup DEDUP = new LinkRequestDedup();

    /** The shared per-player rate limit, sized by the hourly import setting. */
    private static final LinkRateLimiter LIMITER =
            LinkRateLimiter.standard(() -> NeroArcadeConfig.LINK_IMPORT_PER_HOUR.get());

    /** The live event pipeline, non-null once registered. */
    private static volatile ArcadeEvents.Pipeline pipeline;

    /** Whether the module is live for this process (single registration). */
    private static volatile boolean registered;

    /** The eraser most recently added to {@link NeroArcadeData}. */
    static volatile NeroArcadeData.StoreEraser activeEraser;

    private NeroArcadeLinkModule() {
    }

    /**
     * Register the production provider and handler and wire the lifecycle hooks, behind the
     * {@link NeroArcadeConfig#LINK_ENABLED} gate. Idempotent and crash-isolated: a gated-off or failed
     * registration logs a single line and leaves the arcade untouched.
     */
    public static void init() {
        init(new Registrar() {
            @Override
            public void register(ArcadeSnapshotProvider snapshots, ArcadeActionHandler actions,
                    LinkModuleInfo info) {
                NeroLinkRegistry.registerSnapshotProvider(snapshots, info);
                NeroLinkRegistry.registerActionHandler(actions, info);
            }
        }, NeroArcadeConfig.LINK_ENABLED.get());
    }

    /**
     * The registration, against an injectable {@link Registrar} so the fallback path is testable.
     */
    static synchronized boolean init(Registrar registrar, boolean enabled) {
        NeroArcadeData.StoreEraser linkEraser = null;
        // True once the eraser has been handed out: past that point a failure leaves it registered.
        boolean handedOut = false;
        try {
            if (!enabled) {
                NeroArcadeCommon.LOGGER.info("[NeroArcade] link module disabled by config (link.enabled=false).");
                return false;
            }
            if (registered) {
                return true;
            }

            LiveArcadeLinkContext ctx = LiveArcadeLinkContext.INSTANCE;
            ArcadeEvents.Pipeline events = new ArcadeEvents.Pipeline(ctx);
            linkEraser = eraser(events);
            NeroArcadeData.addStore(linkEraser); // the per-player wipe seam
            activeEraser = linkEraser; // last-registered wins
            LinkModuleInfo info = ArcadeLinkInfo.info();
            handedOut = true;
            pipeline = events;

            registrar.register(
                    new ArcadeSnapshotProvider(ctx, events, LIMITER),
                    new ArcadeActionHandler(ctx, DEDUP, LIMITER),
                    info);

            ServerHooks.onTick(server -> {
                ctx.attach(server);
                if (server.getTickCount() % TICK_INTERVAL == 0) {
                    events.tick();
                }
            });
            ServerHooks.onStopping(server -> {
                ctx.attach(null);
                events.reset();
                DEDUP.clear();
                LIMITER.clear();
            });
            // Every match end is snapshotted on the server and fed to the event pipeline.
            ArcadeMatchEnds.addHook((level, end) -> {
                ctx.attach(level.getServer());
                events.onMatchEnd(LiveArcadeLinkContext.matchEnd(level, end));
            });

            registered = true;
            NeroArcadeCommon.LOGGER.info(
                    "[NeroArcade] link module registered ({} sections, {} actions).",
                    SECTIONS.size(), ACTIONS.size());
            return true;
        } catch (RuntimeException | LinkageError e) {
            // A missing or incompatible NeroLink, or a failed hook: the arcade is unaffected. Only the
            // exception's class is logged, not its message.
            //
            // Only roll back the eraser if it was added but not yet handed out.
            if (linkEraser != null && !handedOut) {
                NeroArcadeData.removeStore(linkEraser);
                activeEraser = null;
            }
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] link module not registered ({}); the arcade is unaffected.",
                    e.getClass().getName());
            return false;
        }
    }

    /**
     * The per-player wipe over the link-side maps: pipeline state, request dedup and rate limits. Writes
     * nothing durable.
     */
    static NeroArcadeData.StoreEraser eraser(ArcadeEvents.Pipeline events) {
        return new NeroArcadeData.StoreEraser() {
            @Override public String name() { return "link"; }

            @Override
            public void erase(MinecraftServer server, UUID player) {
                if (player == null) return; // a null player erases nothing here
                events.forget(player);
                DEDUP.forget(player);
                LIMITER.forget(player);
            }

            @Override public void backupNow(MinecraftServer server) {
                // Nothing durable to write.
            }
        };
    }

    /**
     * Whether the link side holds any per-player state — pipeline state (once registered), a dedup entry,
     * or a rate-limit entry. Read-only.
     */
    public static boolean holdsAnyFor(UUID player) {
        ArcadeEvents.Pipeline p = pipeline;
        return (p != null && p.holdsAnyFor(player))
                || DEDUP.holdsAnyFor(player)
                || LIMITER.holdsAnyFor(player);
    }

    /** Whether the module registered against this process's NeroLink. */
    public static boolean isRegistered() {
        return registered;
    }

    /** Seam for {@link #init} so the registration can be swapped out. */
    interface Registrar {
        void register(ArcadeSnapshotProvider snapshots, ArcadeActionHandler actions,
                LinkModuleInfo info);
    }
}
