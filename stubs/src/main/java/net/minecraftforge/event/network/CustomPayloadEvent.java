// Stand-in for Forge's CustomPayloadEvent: here only its Context, the side a payload arrived on.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static final class Context {
        private final @Nullable ServerPlayer sender;

        public Context(@Nullable ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent a server-bound payload; null on the client. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }
    }
}
