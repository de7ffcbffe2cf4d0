package za.co.weldedor.neroarcade.cabinet;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.compat.PlayerMessages;
import za.co.weldedor.neroarcade.compat.economy.CoinOp;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.ItemGiving;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModSounds;

/**
 * Server-side handling of a player's interactions with a cabinet: inserting a
 * cartridge, ejecting it, and taking a seat. Each refusal shows the player a
 * message, plays a deny sound and changes nothing.
 */
public final class CabinetInteraction
{
    private CabinetInteraction()
    {
    }

    /** True when {@code stack} is a cartridge of either kind. */
    public static boolean isCartridgeLike(ItemStack stack)
    {
        // The empty check comes first, so an empty stack never counts as a cartridge.
        return !stack.isEmpty()
            && (stack.is(ModItems.CARTRIDGE.get()) || stack.is(ModItems.BLANK_CARTRIDGE.get()));
    }

    /** Inserts the held cartridge. */
    public static InteractionResult insert(ArcadeCabinetBlockEntity cabinet,
                                           ServerPlayer player,
                                           ItemStack stack)
    {
        // Assumes the cabinet sits in a server level, since the cast fails otherwise.
        ServerLevel level = (ServerLevel) cabinet.getLevel();

        // Blank cartridges are turned away before the occupied check, so they always get the blank
        // message.
        if (stack.is(ModItems.BLANK_CARTRIDGE.get()))
        {
            return deny(cabinet, player, "neroarcade.cabinet.msg.blank");
        }
        if (cabinet.hasCartridge())
            return deny(cabinet, player, "neroarcade.cabinet.msg.occupied");

        Refusal refused = insertRefusal(cabinet.heldSeat(), player.getUUID(), cabinet.role());
        if (refused != null) return deny(cabinet, player, refused.key);

        cabinet.insert(stack);
        // Players in creative mode keep the cartridge they insert.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        cabinet.play(level, ModSounds.CABINET_INSERT.get());

        // The cartridge is already in and the insert sound has played when this is checked.
        Optional<ValidationError> error = cabinet.cartridgeError();
        if (error.isPresent())
        {
            // The cartridge stays inserted; only report that it cannot be read.
            PlayerMessages.overlay(player, Component.translatable(
                "neroarcade.cabinet.msg.unreadable",
                Component.translatable(error.get().langKey, error.get().args.toArray())));
        }
        else
        {
            PlayerMessages.overlay(player, Component.translatable("neroarcade.cabinet.msg.inserted"));
        }
        return InteractionResult.SUCCESS;
    }

    /** Ejects the cartridge into the hand that asked. */
    public static InteractionResult eject(ArcadeCabinetBlockEntity cabinet, ServerPlayer player)
    {
        if (!cabinet.hasCartridge())
            return deny(cabinet, player, "neroarcade.cabinet.msg.no_cartridge");
        MatchHost host = cabinet.matchHost();
        // This check comes before the operator test, so not even operators can eject during a
        // running match.
        if (host != null && host.phase().running())
            return deny(cabinet, player, "neroarcade.cabinet.msg.eject_in_progress");
        // Operators may always eject; everyone else only under the seat rule of mayEject.
        boolean op = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
        if (!op && !mayEject(cabinet.heldSeat(), host, player.getUUID()))
            return deny(cabinet, player, "neroarcade.cabinet.msg.eject_refused");
        ItemStack out = cabinet.takeCartridge();
        ItemGiving.give(player, out);
        PlayerMessages.overlay(player, Component.translatable("neroarcade.cabinet.msg.ejected"));
        return InteractionResult.SUCCESS;
    }

    /** Seats the player at this cabinet, or tells them why not. */
    public static InteractionResult takeSeat(ArcadeCabinetBlockEntity cabinet, ServerPlayer player)
    {
        ServerLevel level = (ServerLevel) cabinet.getLevel();
        Seat held = cabinet.heldSeat();
        // Sitting again in your own seat succeeds quietly: no message, no charge, no sound.
        if (held != null && held.playerUuid.equals(player.getUUID())) return InteractionResult.SUCCESS;

        switch (cabinet.role())
        {
            // These roles are refused before any cartridge or power check.
            case NODE_NO_HOST -> {
                return deny(cabinet, player, "neroarcade.cabinet.msg.no_host");
            }
            case FULL -> {
                return deny(cabinet, player, "neroarcade.cabinet.msg.bus_full");
            }
            case CONFLICT -> {
                return deny(cabinet, player, "neroarcade.cabinet.msg.conflict");
            }
            case HOST, NODE, SOLO -> {
            }
        }

        // A node has no cartridge of its own; the host's is checked elsewhere.
        if (cabinet.role() != BusRole.NODE)
        {
            if (!cabinet.hasCartridge())
                return deny(cabinet, player, "neroarcade.cabinet.msg.no_cartridge");
            Optional<ValidationError> error = cabinet.cartridgeError();
            if (error.isPresent())
                return deny(cabinet, player, "neroarcade.cabinet.msg.unreadable",
                    Component.translatable(error.get().langKey, error.get().args.toArray()));
        }
        if (!ArcadeCabinetBlockEntity.powerAvailable())
            return deny(cabinet, player, "neroarcade.cabinet.msg.no_power");
        // A player sits at one cabinet at a time.
        Optional<SeatRegistry.SeatKey> elsewhere = SeatRegistry.SERVER.seatOf(player.getUUID());
        // Being registered at this same cabinet's seat key does not count as being seated
        // elsewhere.
        if (elsewhere.isPresent() && !elsewhere.get().equals(cabinet.seatKey(level)))
        {
            // The seat key stores the position as a packed long, and this unpacks it for the
            // message.
            BlockPos at = BlockPos.of(elsewhere.get().pos());
            return deny(cabinet, player, "neroarcade.cabinet.msg.already_seated",
                at.getX(), at.getY(), at.getZ());
        }

        // The charge is passed as a supplier, so seat decides whether it runs. Adding a new seat
        // result will not compile until it gets a branch below.
        return switch (cabinet.seat(player, () ->
            CoinOp.chargeSeat(level.getServer(), player.getUUID(), cabinet.getBlockPos())))
        {
            case SEATED -> InteractionResult.SUCCESS;
            case UNPAID -> deny(cabinet, player, "neroarcade.cabinet.msg.coin_op");
            // The queue position is passed as the message argument.
            case QUEUED -> deny(cabinet, player, "neroarcade.cabinet.status.busy", cabinet.queuePosition());
            case TAKEN -> deny(cabinet, player, "neroarcade.cabinet.msg.taken");
            case IN_PROGRESS -> deny(cabinet, player, "neroarcade.cabinet.msg.in_progress");
            case NOT_READY -> deny(cabinet, player, "neroarcade.cabinet.msg.no_cartridge");
            case NO_HOST -> deny(cabinet, player, "neroarcade.cabinet.msg.no_host");
            case CONFLICT -> deny(cabinet, player, "neroarcade.cabinet.msg.conflict");
            case NO_SEAT_HERE -> deny(cabinet, player, "neroarcade.cabinet.msg.no_seat_here");
            case HOT_SEAT_HOST -> deny(cabinet, player, "neroarcade.cabinet.msg.hot_seat_host");
        };
    }

    /** Why an insert is refused. The message shown is read off the value. */
    enum Refusal
    {
        /** Someone else holds the seat. */
        TAKEN("neroarcade.cabinet.msg.taken"),
        /** The cabinet is a bus node, or the bus is full. */
        LINKED("neroarcade.cabinet.msg.linked_insert");

        final String key;

        Refusal(String key)
        {
            this.key = key;
        }
    }

    /**
     * Why {@code player} may not insert a cartridge here, or null when they may.
     */
    @Nullable
    static Refusal insertRefusal(@Nullable Seat seat, UUID player, BusRole role)
    {
        // The seat is checked before the role, so when both apply, TAKEN is reported rather than
        // LINKED. A player who holds the seat here is never refused for it.
        if (seat != null && !seat.playerUuid.equals(player)) return Refusal.TAKEN;
        if (role == BusRole.NODE || role == BusRole.FULL) return Refusal.LINKED;
        return null;
    }

    /**
     * Whether {@code player} may pull the cartridge out: when they hold this seat or
     * any seat of the bus, or when no seat is held at all.
     *
     * @param bus The bus whose seats are checked, or null.
     */
    static boolean mayEject(@Nullable Seat here, @Nullable MatchHost bus, UUID player)
    {
        // Becomes true as soon as any seat here or on the bus is held. If it stays false, nobody
        // is seated and anyone may eject. With no seat here and no bus, the result is true. With
        // this seat held by someone else and no bus, it is false.
        boolean anyone = here != null;
        if (Seat.heldBy(here, player)) return true;
        if (bus != null)
        {
            for (Seat s : bus.seats())
            {
                if (s != null)
                {
                    anyone = true;
                    if (s.playerUuid.equals(player)) return true;
                }
            }
        }
        // Reached only when the player holds none of the seats checked.
        return !anyone;
    }

    /**
     * Returns CONSUME, so a refused interaction still counts as handled. The deny sound plays only
     * on a server level.
     */
    private static InteractionResult deny(ArcadeCabinetBlockEntity cabinet,
                                          ServerPlayer player, String key, Object... args)
    {
        PlayerMessages.overlay(player, Component.translatable(key, args));
        if (cabinet.getLevel() instanceof ServerLevel level)
            cabinet.play(level, ModSounds.CABINET_DENY.get());
        return InteractionResult.CONSUME;
    }
}
