package za.co.weldedor.neroarcade.exchange;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.network.FilteredText;

import za.co.weldedor.neroarcade.bench.TitleRules;
import za.co.weldedor.neroarcade.privacy.Tombstones;

/**
 * The exchange's policy decisions as pure functions.
 *
 * <p>Each gate returns empty when allowed, else the translation key of the deny
 * message.
 */
public final class ExchangeRules {

    public static final String DISABLED = "neroarcade.exchange.deny.disabled";
    public static final String NOT_YOURS = "neroarcade.exchange.deny.not_yours";
    public static final String NO_AUTHOR = "neroarcade.exchange.deny.no_author";
    public static final String UNPUBLISH_NOT_YOURS = "neroarcade.exchange.deny.unpublish_not_yours";
    public static final String OWN_HEART = "neroarcade.exchange.deny.own_heart";
    public static final String REPLACE_NOT_YOURS = "neroarcade.exchange.deny.replace_not_yours";
    public static final String TITLE_INVALID = "neroarcade.exchange.deny.title_invalid";
    public static final String TITLE_BLOCKED = "neroarcade.exchange.deny.title_blocked";

    private ExchangeRules() {}

    /**
     * Gate on publishing a game: the exchange is enabled, and unless the player is a
     * moderator, the cartridge carries a live (non-tombstone) author who is the player.
     *
     * @param enabled the exchange switch
     * @param proposedAuthor the cartridge's author
     * @param player the player acting
     * @param moderator whether the player bypasses the author check
     * @return empty when allowed, else the deny key
     */
    public static Optional<String> publish(final boolean enabled,
            final Optional<UUID> proposedAuthor, final UUID player, final boolean moderator) {
        if (!enabled) {
            return Optional.of(DISABLED);
        }
        if (moderator) {
            return Optional.empty();
        }
        if (proposedAuthor.isEmpty() || Tombstones.isTombstone(proposedAuthor.get())) {
            return Optional.of(NO_AUTHOR);
        }
        return proposedAuthor.get().equals(player) ? Optional.empty() : Optional.of(NOT_YOURS);
    }

    /**
     * Gate on removing a listing: the listing's author, or a moderator.
     *
     * @param enabled the exchange switch
     * @param listingAuthor the listing's stored author uuid
     * @param player the player acting
     * @param moderator whether the player bypasses the author check
     * @return empty when allowed, else the deny key
     */
    public static Optional<String> unpublish(final boolean enabled, final UUID listingAuthor,
            final UUID player, final boolean moderator) {
        if (!enabled) {
            return Optional.of(DISABLED);
        }
        if (moderator || listingAuthor.equals(player)) {
            return Optional.empty();
        }
        return Optional.of(UNPUBLISH_NOT_YOURS);
    }

    /**
     * Gate on hearting a listing: not your own, and the exchange is on.
     *
     * @param enabled the exchange switch
     * @param listingAuthor the listing's author
     * @param player the player hearting
     * @return empty when allowed, else the deny key
     */
    public static Optional<String> heart(final boolean enabled, final UUID listingAuthor,
            final UUID player) {
        if (!enabled) {
            return Optional.of(DISABLED);
        }
        return listingAuthor.equals(player) ? Optional.of(OWN_HEART) : Optional.empty();
    }

    /**
     * Accepts a title only if cleaning it leaves it unchanged.
     *
     * @param raw what the player typed
     * @return rejection key, or empty when the cleaned title is exactly the input
     */
    public static Optional<String> title(final String raw) {
        Optional<String> cleaned = TitleRules.clean(raw);
        return cleaned.isPresent() && cleaned.get().equals(raw)
                ? Optional.empty() : Optional.of(TITLE_INVALID);
    }

    /**
     * Rejects a title the text filter changed or left blank.
     *
     * @param filtered the filter's result
     * @return rejection key, or empty when the title may be published
     */
    public static Optional<String> filter(final FilteredText filtered) {
        return filtered.isFiltered() || filtered.filteredOrEmpty().isBlank()
                ? Optional.of(TITLE_BLOCKED) : Optional.empty();
    }

    /**
     * The author uuid to store on a listing: the cartridge's author, or the erasure
     * tombstone when it has none.
     *
     * @param gameAuthor the author field on the cartridge, if any
     * @return the listing's author uuid
     */
    public static UUID listingAuthor(final Optional<UUID> gameAuthor) {
        return gameAuthor.orElse(Tombstones.ERASED_AUTHOR);
    }
}
