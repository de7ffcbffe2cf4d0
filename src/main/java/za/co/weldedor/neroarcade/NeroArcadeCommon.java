/*
 * Holds the mod id and a shared logger, and runs the common start-up sequence. init calls each
 * subsystem's static init one after another in a fixed order, passing an argument only to Seams.
 */
package za.co.weldedor.neroarcade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroarcade.board.Boards;
import za.co.weldedor.neroarcade.compat.Seams;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.data.NeroArcadeData;
import za.co.weldedor.neroarcade.exchange.Exchange;
import za.co.weldedor.neroarcade.link.NeroArcadeLinkModule;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;
import za.co.weldedor.neroarcade.network.ArcadeNetwork;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.privacy.ArcadePrivacy;
import za.co.weldedor.neroarcade.progression.QuestHooks;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModBlocks;
import za.co.weldedor.neroarcade.registry.ModCreativeTab;
import za.co.weldedor.neroarcade.registry.ModDataComponents;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModMenus;
import za.co.weldedor.neroarcade.registry.ModSounds;
import za.co.weldedor.neroarcade.registry.ModStats;
import za.co.weldedor.neroarcade.server.ArcadeServer;
import za.co.weldedor.neroarcade.telemetry.NeroArcadeTelemetry;

public final class NeroArcadeCommon {
    public static final String MOD_ID = "neroarcade";
    /**
     * The logger is looked up by the fixed name "NeroArcade", not by this class.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroArcade");

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private NeroArcadeCommon() {
    }

    public static void init() {
        LOGGER.info("[NeroArcade] common init");
        Services.init();
        NeroArcadeConfig.init();
        NeroArcadeTelemetry.init();
        ArcadeModules.init();
        ModDataComponents.init();
        ModItems.init();
        ModBlocks.init();
        ModBlockEntities.init();
        ModMenus.init();
        ModSounds.init();
        ModStats.init();
        ModCreativeTab.init();
        NeroArcadeData.init();
        Boards.init();
        Exchange.init();
        ArcadePrivacy.init();
        // The method reference binds whatever Services.PLATFORM holds at this moment, so Seams
        // later queries that instance about whether a given mod is loaded.
        Seams.init(Services.PLATFORM::isModLoaded);
        ArcadeNetwork.init();
        ArcadeServer.init();
        QuestHooks.init();
        // The link module is set up last, after networking and server hooks.
        NeroArcadeLinkModule.init();
    }
}
