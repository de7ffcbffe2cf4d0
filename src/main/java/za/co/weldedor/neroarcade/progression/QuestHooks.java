package za.co.weldedor.neroarcade.progression;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.item.ItemGiving;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.server.ServerHooks;
import za.co.weldedor.nerolandcore.event.CoreEvents;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Neroarcade's quest hooks: delivers the blank cartridges of the player gate
 * {@link #BLANK_CARTRIDGES}.
 *
 * <p>When the gate opens for a player who is online, the cartridges are handed over at once and
 * the gate is closed. A player who was offline at the time is caught by the slow poll in
 * {@link #tick} the first time they are seen online with the gate still open.
 */
public final class QuestHooks {

    /** Player gate that hands out the blank cartridges. */
    public static final Identifier BLANK_CARTRIDGES = Identifier.fromNamespaceAndPath("neroarcade",
            "hook/blank_cartridges");

    /** Blank cartridges delivered by {@link #BLANK_CARTRIDGES}. */
    public static final int BLANKS = 2;

    /** Ticks between polls of the online players. */
    private static final int JOIN_SWEEP_INTERVAL = 20;

    /** Players seen online at the last poll, so each one is checked only when first seen. Bounded
     *  to whoever's actually online, see {@link #tick}. */
    private static final Set<UUID> ONLINE = new HashSet<>();

    /** The running server, set every tick and cleared on shutdown. */
    @Nullable
    private static volatile MinecraftServer server;

    /** The server {@link #ONLINE} was collected for; a different server instance resets it. */
    @Nullable
    private static MinecraftServer sweptServer;

    private static boolean registered;

    private QuestHooks() {}

    public static synchronized void init() {
        if (registered) return;
        registered = true;
        CoreEvents.onProgression(change -> {
            if (!change.open()) return;
            if (change.scope() != GateScope.PLAYER || !BLANK_CARTRIDGES.equals(change.gate())) return;
            MinecraftServer running = server;
            if (running == null) return;

            UUID id;
            try {
                id = UUID.fromString(change.target());
            } catch (IllegalArgumentException ignored) {
                return;
            }
            ArcadeMilestones.insertCoinComplete(running, id);
            ServerPlayer player = running.getPlayerList().getPlayer(id);
            if (player != null) {
                deliver(player);
                // Close the gate so the cartridges are delivered only once.
                ProgressionGates.close(running, id, BLANK_CARTRIDGES);
            }
        });
        ServerHooks.onTick(QuestHooks::tick);
        ServerHooks.onStopping(server -> {
            QuestHooks.server = null;
            sweptServer = null;
            ONLINE.clear();
        });
    }

    /**
     * The player-scope fallback: every {@link #JOIN_SWEEP_INTERVAL} ticks, delivers to each player
     * seen online for the first time whose {@link #BLANK_CARTRIDGES} gate is still open.
     */
    static void tick(MinecraftServer running) {
        server = running;
        if (running.getTickCount() % JOIN_SWEEP_INTERVAL != 0) return;
        if (sweptServer != running) {
            // A new server instance (which is what a new world in the same JVM gets) -- seed from
            // whoever's actually here, not some other world's stale online list.
            ONLINE.clear();
            sweptServer = running;
        }
        Set<UUID> now = new HashSet<>();
        for (ServerPlayer player : running.getPlayerList().getPlayers()) {
            now.add(player.getUUID());
            if (ONLINE.add(player.getUUID()) && ProgressionGates.isOpen(player, BLANK_CARTRIDGES)) {
                // The gate is open but nothing was delivered yet, e.g. it opened while they were offline.
                ArcadeMilestones.insertCoinComplete(running, player.getUUID());
                deliver(player);
                ProgressionGates.close(player, BLANK_CARTRIDGES);
            }
        }
        // Keep only who's actually online, so players who rejoin are checked again.
        ONLINE.retainAll(now);
    }

    private static void deliver(ServerPlayer player) {
        ItemGiving.give(player, new ItemStack(ModItems.BLANK_CARTRIDGE.get(), BLANKS));
        player.sendSystemMessage(Component.translatable("neroarcade.quest.hook.blank_cartridges", BLANKS));
    }

}
