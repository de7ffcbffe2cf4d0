/*
 * Derives a list of advisory bench warnings from a resolved game by reading the flag set of each
 * module slot and testing flag combinations that conflict. Each check is independent, appends at
 * most one warning, and runs in a fixed order, so the result lists warnings in that order. A
 * RuntimeException thrown partway stops the remaining checks, and the warnings found before it are
 * returned instead of the exception.
 */
package za.co.weldedor.neroarcade.module;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import za.co.weldedor.neroarcade.game.ResolvedGame;

/**
 * The bench's non-blocking inconsistency diagnostics, derived from the flags of the resolved modules.
 */
public final class BenchWarnings {
    /**
     * Cell-count limit for CROWDED, inclusive: a 16 by 16 arena has 256 cells and counts as small,
     * while 17 by 16 has 272 and does not.
     */
    private static final int SMALL_ARENA_CELLS = 256;

    private BenchWarnings() {
    }

    /**
     * A null game makes the first flags call throw NullPointerException, which the catch below
     * turns into an empty list.
     */
    public static List<BenchWarning> evaluate(ResolvedGame game) {
        List<BenchWarning> out = new ArrayList<>();
        try {
            Set<ModuleFlag> rule = game.flags(ModuleType.RULE);
            Set<ModuleFlag> pawn = game.flags(ModuleType.PAWN);
            Set<ModuleFlag> control = game.flags(ModuleType.CONTROL);
            Set<ModuleFlag> pickups = game.flags(ModuleType.PICKUP);
            Set<ModuleFlag> hazards = game.flags(ModuleType.HAZARD);
            Set<ModuleFlag> multiplayer = game.flags(ModuleType.MULTIPLAYER);

            // A score may come from the pickups, the hazards or the pawn, and any one of them
            // satisfies a rule that needs a score.
            boolean scoreSource = pickups.contains(ModuleFlag.SCORES) || hazards.contains(ModuleFlag.SCORES)
                    || pawn.contains(ModuleFlag.SCORES);
            if (rule.contains(ModuleFlag.NEEDS_SCORE) && !scoreSource) {
                out.add(BenchWarning.SCORE_RULE_WITHOUT_SCORE_SOURCE);
            }
            if (pickups.contains(ModuleFlag.IS_KEY) && !rule.contains(ModuleFlag.PLACES_EXIT)) {
                out.add(BenchWarning.KEY_WITHOUT_EXIT);
            }
            if (rule.contains(ModuleFlag.PLACES_EXIT) && pawn.contains(ModuleFlag.ONE_AXIS)) {
                out.add(BenchWarning.EXIT_ON_ONE_AXIS);
            }
            if (control.contains(ModuleFlag.NEEDS_AIM) && !pawn.contains(ModuleFlag.FIRES)) {
                out.add(BenchWarning.AIM_WITHOUT_FIRING_PAWN);
            }
            if (control.contains(ModuleFlag.BUTTONS_ONLY) && !pawn.contains(ModuleFlag.AUTO_MOVE)) {
                out.add(BenchWarning.ONE_BUTTON_FREE_PAWN);
            }
            // A control flagged both ONE_AXIS and BUTTONS_ONLY is handled only by the previous
            // check, so it never also gets this warning.
            if (control.contains(ModuleFlag.ONE_AXIS) && !control.contains(ModuleFlag.BUTTONS_ONLY)
                    && !pawn.contains(ModuleFlag.ONE_AXIS)) {
                out.add(BenchWarning.TWO_WAY_ON_FREE_PAWN);
            }
            if (rule.contains(ModuleFlag.NEEDS_CLEARABLE) && !pickups.contains(ModuleFlag.CLEARABLE)) {
                out.add(BenchWarning.CLEAR_BOARD_WITHOUT_PICKUPS);
            }
            boolean multiSeat = rule.contains(ModuleFlag.MULTI_SEAT_ONLY)
                    || multiplayer.contains(ModuleFlag.MULTI_SEAT_ONLY);
            // The opponent counts only if the multiplayer module has the RUNTIME_OPPONENT flag and
            // its runtimeOpponent call on the current multiplayer properties returns true; the &&
            // skips that call when the flag is absent.
            boolean opponent = multiplayer.contains(ModuleFlag.RUNTIME_OPPONENT)
                    && game.multiplayer().runtimeOpponent(game.multiplayerProps());
            // The multi-seat requirement can come from either the rule or the multiplayer module.
            if (multiSeat && !opponent) {
                out.add(BenchWarning.VERSUS_NEEDS_SEATS);
            }
            if (rule.contains(ModuleFlag.SURVIVAL) && !hazards.contains(ModuleFlag.LETHAL)) {
                out.add(BenchWarning.NO_THREAT);
            }
            // Full hazard stack plus an auto-moving pawn on a small board.
            if (game.hazards().size() >= ModuleType.HAZARD.maxStack && pawn.contains(ModuleFlag.AUTO_MOVE)
                    && game.arenaWidth() * game.arenaHeight() <= SMALL_ARENA_CELLS) {
                out.add(BenchWarning.CROWDED);
            }
            if (game.unknownProperties()) {
                out.add(BenchWarning.UNKNOWN_PROPERTY);
            }
        } catch (RuntimeException broken) {
            // Warnings are advisory; on failure return what was collected so far.
            return List.copyOf(out);
        }
        // Both exits return an unmodifiable copy, so callers cannot change the collected list.
        return List.copyOf(out);
    }
}
