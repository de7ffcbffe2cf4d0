package za.co.weldedor.neroarcade.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/**
 * NeoForge entry point. Runs the common init, attaches the registration helper
 * to the mod event bus, and wires networking, events and client setup.
 */
@Mod("neroarcade")
public final class NeroArcadeNeoForge {

    public NeroArcadeNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        NeroArcadeCommon.LOGGER.info("[NeroArcade] NeoForge bootstrap");
        NeroArcadeCommon.init();
        RegistrationProvider.attach(modEventBus);
        NeoForgeArcadeNetwork.register(modEventBus);

        NeoForgeArcadeEvents.register();

        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClientSetup.init(modEventBus, modContainer);
        }
    }
}
