// Stand-in for NeroEconomy's payment result: ok, or a translation key saying why not.
package za.co.weldedor.neroeconomy.api;

import org.jetbrains.annotations.Nullable;

public record EconomyResult(boolean ok, @Nullable String translationKey) {
    static final EconomyResult OK = new EconomyResult(true, null);

    static EconomyResult fail(String translationKey) {
        return new EconomyResult(false, translationKey);
    }
}
