package za.co.weldedor.neroarcade.module.pack.rule;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/**
 * Registers the bundled rule modules.
 */
public final class RulePack {

	private RulePack() {
	}

	public static void registerAll() {
		ModuleRegistry.register(ClearBoardRule.INSTANCE); // clear the chips
		ModuleRegistry.register(LastStandingRule.INSTANCE); // drop every rival
		ModuleRegistry.register(ReachExitRule.INSTANCE); // reach the exit
		ModuleRegistry.register(ScoreTargetRule.INSTANCE); // farm the score
	}
}
