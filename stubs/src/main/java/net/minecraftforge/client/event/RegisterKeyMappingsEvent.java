// Stand-in for Forge's RegisterKeyMappingsEvent: fired for mods to add their key mappings to the controls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** Stand-in only: the mappings registered, in order. */
    public List<KeyMapping> mappings() {
        return mappings;
    }
}
