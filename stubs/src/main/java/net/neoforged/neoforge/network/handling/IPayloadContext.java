// Stand-in for NeoForge's IPayloadContext: the side a payload arrived on.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** The sending player on the server; the client's own player on the client. */
    Player player();
}
