// Stand-in for Forge's ChannelBuilder: starts a named network channel.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** A channel of {@code CustomPacketPayload}s, each sent with its own type and stream codec. */
    public PayloadChannel.Builder payloadChannel() {
        return new PayloadChannel.Builder(name);
    }
}
