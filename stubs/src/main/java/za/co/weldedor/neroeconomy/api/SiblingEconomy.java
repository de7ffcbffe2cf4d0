// Stand-in for NeroEconomy's API for sibling mods: an in-game coin ledger, balances kept in memory.
package za.co.weldedor.neroeconomy.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class SiblingEconomy {
    /** Stand-in side: the mod id and version NeroEconomy reports to the loaders, which count it as installed. */
    public static final String MOD_ID = "neroeconomy";
    public static final String VERSION = "0.0.0-standin";

    private static final Map<UUID, Long> BALANCES = new HashMap<>();
    private static final Set<String> DONE = new HashSet<>();

    private SiblingEconomy() {}

    public static EconomyCaller claim(String modId, Set<String> reasons) {
        return new EconomyCaller(modId, reasons);
    }

    /** Stand-in side, for the host and tests. */
    public static synchronized void setBalance(UUID player, long coins) {
        BALANCES.put(player, coins);
    }

    /** Stand-in side, for the host and tests. */
    public static synchronized long balance(UUID player) {
        return BALANCES.getOrDefault(player, 0L);
    }

    static synchronized EconomyResult move(@Nullable String requestKey, UUID from, @Nullable UUID to, long amount) {
        if (requestKey != null && DONE.contains(requestKey)) return EconomyResult.OK;
        long have = balance(from);
        if (have < amount) return EconomyResult.fail("neroeconomy.error.insufficient_funds");
        BALANCES.put(from, have - amount);
        if (to != null) BALANCES.put(to, balance(to) + amount);
        if (requestKey != null) DONE.add(requestKey);
        return EconomyResult.OK;
    }
}
