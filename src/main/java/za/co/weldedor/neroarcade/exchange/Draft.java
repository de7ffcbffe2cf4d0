package za.co.weldedor.neroarcade.exchange;

import java.util.UUID;

import za.co.weldedor.neroarcade.game.GameDef;

/** One personal draft: a player's saved cartridge definition, kept in the store until it is
 *  fetched back into a blank. */
public record Draft(UUID owner, GameDef gameDef, long createdAt) {
    public String cartridgeId() {
        return gameDef.id();
    }
}
