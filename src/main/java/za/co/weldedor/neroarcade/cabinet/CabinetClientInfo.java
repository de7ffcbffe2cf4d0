package za.co.weldedor.neroarcade.cabinet;

import java.util.Optional;

import za.co.weldedor.neroarcade.game.GameDef;

/**
 * The client's picture of one cabinet. {@link #EMPTY} stands for a cabinet with no
 * cartridge.
 */
public record CabinetClientInfo(boolean hasCartridge,
                                String title,
                                int tint,
                                boolean readable,
                                String errorCode,
                                Optional<GameDef> def)
{
    /** The keys used when this info is written out. */
    public static final String KEY_TITLE = "title";
    public static final String KEY_TINT = "tint";
    public static final String KEY_READABLE = "readable";
    public static final String KEY_ERROR = "error";
    public static final String KEY_DEF = "def";

    public static final CabinetClientInfo EMPTY = new CabinetClientInfo(
        false, "", 0x8A93A6, false, "", Optional.empty());

    public CabinetClientInfo
    {
        title = title == null ? "" : title;
        errorCode = errorCode == null ? "" : errorCode;
        def = def == null ? Optional.empty() : def.map(CabinetClientInfo::anonymous);
    }

    /**
     * The def without its author uuid and author credit.
     */
    public static GameDef anonymous(GameDef d)
    {
        if (d.authorUuid().isEmpty() && d.authorCredit().isEmpty()) return d;
        return new GameDef(d.schemaVersion(), d.id(), d.title(),
            Optional.empty(), Optional.empty(), d.lineage(),
            d.seed(), d.slots(), d.createdAt(), d.revision());
    }
}
