package za.co.weldedor.neroarcade.bench;

import java.util.Optional;

import za.co.weldedor.neroarcade.game.GameDef;

/**
 * The decision half of a save: either a save with the def to write, or a
 * refusal, which carries none.
 *
 * @param kind the verdict of the save
 * @param def  the def to write, present exactly when the kind is a save
 */
public record SavePlan(SavePlan.Kind kind, Optional<GameDef> def) {

    public enum Kind {
        /** Save onto a new cartridge. */
        NEW_CARTRIDGE,
        /** Save over the inserted cartridge in place. */
        IN_PLACE,
        /** Refused: the inserted cartridge is someone else's. */
        REFUSED_NOT_YOURS,
        /** Refused: a different cartridge is inserted. */
        REFUSED_OTHER_CARTRIDGE;

        /**
         * The refusal's player-facing status message.
         *
         * @return the translation key of the message the kind speaks,
         *         or blank for a save, which speaks none
         */
        public String statusKey() {
            return switch (this) {
                case REFUSED_NOT_YOURS -> "neroarcade.bench.status.not_yours";
                case REFUSED_OTHER_CARTRIDGE -> "neroarcade.bench.status.other_cartridge";
                default -> "";
            };
        }
    }

    public SavePlan {
        if (def.isPresent() != (kind == Kind.NEW_CARTRIDGE || kind == Kind.IN_PLACE)) {
            throw new IllegalArgumentException("a save carries a def, a refusal does not");
        }
    }

    static SavePlan refused(Kind kind) {
        return new SavePlan(kind, Optional.empty());
    }
    /**
     * Whether this plan is a refusal.
     *
     * @return whether this plan writes nothing
     */
    public boolean refused() {
        return def.isEmpty();
    }
}
