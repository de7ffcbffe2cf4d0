/*
 * Registers every arcade module in a fixed sequence and then locks the registry. init checks the
 * frozen flag, registers one default for each of seven module kinds, then each content pack in
 * turn, freezes the registry and finally verifies the defaults.
 */
package za.co.weldedor.neroarcade.module.pack;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.pack.arena.ArenaPack;
import za.co.weldedor.neroarcade.module.pack.arena.Grid16Arena;
import za.co.weldedor.neroarcade.module.pack.control.ControlPack;
import za.co.weldedor.neroarcade.module.pack.control.FourWayControl;
import za.co.weldedor.neroarcade.module.pack.hazard.HazardPack;
import za.co.weldedor.neroarcade.module.pack.modifier.ModifierPack;
import za.co.weldedor.neroarcade.module.pack.multiplayer.MultiplayerPack;
import za.co.weldedor.neroarcade.module.pack.multiplayer.SoloMultiplayer;
import za.co.weldedor.neroarcade.module.pack.pace.PacePack;
import za.co.weldedor.neroarcade.module.pack.pace.SteadyPace;
import za.co.weldedor.neroarcade.module.pack.pawn.CursorPawn;
import za.co.weldedor.neroarcade.module.pack.pawn.PawnPack;
import za.co.weldedor.neroarcade.module.pack.pickup.PickupPack;
import za.co.weldedor.neroarcade.module.pack.rule.RulePack;
import za.co.weldedor.neroarcade.module.pack.rule.SurviveTimeRule;
import za.co.weldedor.neroarcade.module.pack.theme.NeonVoidTheme;
import za.co.weldedor.neroarcade.module.pack.theme.ThemePack;

/**
 * Entry point for content registration. The registry's frozen guard makes every call to
 * {@link #init()} after the first a no-op.
 */
public final class ArcadeModules {
    private ArcadeModules() {
    }

    /** Registers the content set, freezes the registry and verifies the defaults. Idempotent. */
    public static synchronized void init() {
        // The check and the freeze below run under the same class lock, so a second thread waiting
        // on init sees the frozen flag and returns instead of registering everything again.
        if (ModuleRegistry.isFrozen()) return;

        // Defaults are registered before any pack, and verify runs only after the freeze, once
        // nothing more can be added.
        registerDefaults();
        registerPacks();

        ModuleRegistry.freeze();
        ModuleDefaults.verify();
    }

    /** The default modules, one per module kind. */
    public static void registerDefaults() {
        // Seven modules, one each for arena, pawn, rule, control, pace, multiplayer and theme;
        // hazard, pickup and modifier have packs below but no entry here.
        ModuleRegistry.register(Grid16Arena.INSTANCE);
        ModuleRegistry.register(CursorPawn.INSTANCE);
        ModuleRegistry.register(SurviveTimeRule.INSTANCE);
        ModuleRegistry.register(FourWayControl.INSTANCE);
        ModuleRegistry.register(SteadyPace.INSTANCE);
        ModuleRegistry.register(SoloMultiplayer.INSTANCE);
        ModuleRegistry.register(NeonVoidTheme.INSTANCE);
    }

    /** The content packs, in registration order. */
    public static void registerPacks() {
        ArenaPack.registerAll();
        PawnPack.registerAll();
        RulePack.registerAll();
        HazardPack.registerAll();
        PickupPack.registerAll();
        ControlPack.registerAll();
        PacePack.registerAll();
        ModifierPack.registerAll();
        MultiplayerPack.registerAll();
        ThemePack.registerAll();
    }
}
