// Stand-in for NeoForge's RegisterKeyMappingsEvent: fired on the mod bus for mods to add their key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** Stand-in only: the mappings registered, in order. */
    public List<KeyMapping> mappings() {
        return mappings;
    }
}
