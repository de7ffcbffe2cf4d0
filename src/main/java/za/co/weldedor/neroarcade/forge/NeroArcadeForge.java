/*
 * Forge loads this class as the entry point for mod id "neroarcade"; its constructor runs the
 * shared initialisation, attaches registration to the mod bus, registers networking and event
 * handlers, then runs client setup.
 */
package za.co.weldedor.neroarcade.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

@Mod("neroarcade")
public final class NeroArcadeForge {

    public NeroArcadeForge(FMLJavaModLoadingContext context) {
        NeroArcadeCommon.LOGGER.info("[NeroArcade] Forge bootstrap");

        NeroArcadeCommon.init();
        RegistrationProvider.attach(context.getModBusGroup());
        ForgeArcadeNetwork.register();
        ForgeArcadeEvents.register();

        // Client setup is skipped on a dedicated server, where the physical side is not the
        // client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientSetup.init(context);
        }
    }
}
