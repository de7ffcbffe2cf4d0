// Stand-in for NeroEconomy's per-mod handle: charges and transfers in-game coins for the reasons the mod claimed.
package za.co.weldedor.neroeconomy.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public final class EconomyCaller {
    private final String modId;
    private final Set<String> reasons;

    EconomyCaller(String modId, Set<String> reasons) {
        this.modId = modId;
        this.reasons = Set.copyOf(reasons);
    }

    /** The payer pays {@code amount} to no one; a repeated {@code requestKey} is answered without paying again. */
    public EconomyResult charge(MinecraftServer server, UUID payer, long amount, String reason, @Nullable String requestKey) {
        return transfer(server, payer, null, amount, reason, requestKey);
    }

    public EconomyResult transfer(MinecraftServer server, UUID from, @Nullable UUID to, long amount, String reason,
                                  @Nullable String requestKey) {
        if (!reasons.contains(reason)) return EconomyResult.fail("neroeconomy.error.unclaimed_reason");
        if (amount <= 0) return EconomyResult.fail("neroeconomy.error.invalid_amount");
        return SiblingEconomy.move(requestKey == null ? null : modId + "/" + requestKey, from, to, amount);
    }
}
