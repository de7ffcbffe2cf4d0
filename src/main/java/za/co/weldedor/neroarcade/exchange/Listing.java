package za.co.weldedor.neroarcade.exchange;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import za.co.weldedor.neroarcade.game.GameDef;

/**
 * A catalogue listing. {@code listingId} is a server-local table index;
 * {@code authorUuid} records the publisher separately from the cartridge's own
 * {@link GameDef#authorUuid()} slot, which may be tombstoned after erasure;
 * {@code credit} is the publisher's shown byline.
 */
public record Listing(
    int listingId,
    GameDef gameDef,
    UUID authorUuid,
    Optional<String> credit,
    List<String> genreTags,
    int plays,
    int hearts,
    long publishedAt
) {
    public Listing {
        credit = credit == null ? Optional.empty() : credit;
        genreTags = genreTags == null ? List.of() : List.copyOf(genreTags);
    }

    /** The id of the listed cartridge. */
    public String cartridgeId() {
        return gameDef.id();
    }

    /** The family this listing currently represents. */
    public String lineageRoot() {
        return gameDef.lineageRoot();
    }

    public String title() {
        return gameDef.title();
    }

    Listing withPlays(int value) {
        return new Listing(listingId, gameDef, authorUuid, credit, genreTags,
                value, hearts, publishedAt);
    }

    Listing withHearts(int value) {
        return new Listing(listingId, gameDef, authorUuid, credit, genreTags,
                plays, value, publishedAt);
    }
}
