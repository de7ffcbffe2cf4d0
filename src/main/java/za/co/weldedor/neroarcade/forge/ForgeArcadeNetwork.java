/*
 * Builds one Forge payload channel, named MOD_ID:main, that carries every ArcadeNetwork entry, and
 * sends through it. register has to run before either send method, because the channel field stays
 * null until then. The direction of each payload comes from the builder call made before its
 * entries are added.
 */
package za.co.weldedor.neroarcade.forge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.PayloadChannel;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.network.ArcadeNetwork;
import za.co.weldedor.neroarcade.platform.NetworkPlatform;

/**
 * Forge's side of {@link ArcadeNetwork}: registers its payloads on one payload channel, and sends
 * through it. The channel's {@code addMain} handlers run on the game thread.
 */
public final class ForgeArcadeNetwork implements NetworkPlatform {
    private static PayloadChannel channel;

    /** Both directions' payloads, with their handlers. */
    public static void register() {
        PayloadChannel.Builder builder = ChannelBuilder
                .named(Identifier.fromNamespaceAndPath(NeroArcadeCommon.MOD_ID, "main")).payloadChannel();
        // serverbound switches the builder so the addMain calls that follow register server-bound
        // payloads. clientbound switches it for the next batch, so moving these calls would change
        // each payload's direction.
        builder.serverbound();
        ArcadeNetwork.toServer().forEach(entry -> registerToServer(builder, entry));
        builder.clientbound();
        ArcadeNetwork.toClient().forEach(entry -> registerToClient(builder, entry));
        // The channel is assigned only after every entry is added. Both send methods read this
        // field.
        channel = builder.build();
    }

    private static <P extends CustomPacketPayload> void registerToServer(PayloadChannel.Builder builder,
                                                                         ArcadeNetwork.ToServer<P> entry) {
        // context.getSender() is the player who sent a server-bound payload; it is handed to the
        // entry's handler with the payload.
        builder.addMain(entry.type(), entry.codec(),
                (payload, context) -> entry.handler().accept(payload, context.getSender()));
    }

    private static <P extends CustomPacketPayload> void registerToClient(PayloadChannel.Builder builder,
                                                                         ArcadeNetwork.ToClient<P> entry) {
        builder.addMain(entry.type(), entry.codec(), (payload, context) -> entry.handler().accept(payload));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // PLAYER.with(player) targets that one player's connection, while sendToServer's
        // SERVER.noArg() goes from the client to the server.
        channel.send(payload, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        channel.send(payload, PacketDistributor.SERVER.noArg());
    }
}
