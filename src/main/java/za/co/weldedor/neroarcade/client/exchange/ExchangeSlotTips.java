package za.co.weldedor.neroarcade.client.exchange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.exchange.ExchangePages;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;

/**
 * Turns an exchange row's per-slot piece ids into hover-tooltip content for the
 * module slots: the installed chips listed by name, or the slot's default line.
 * Driven by the SERVER's page. Pure functions of the page row, so the tip copy is
 * tested headlessly.
 */
public final class ExchangeSlotTips {

    /** An empty slot's fallback phrase. */
    public static final String SLOT_DEFAULT_KEY = "neroarcade.exchange.slot_default";

    /** An unparseable or unregistered chip id's line. */
    public static final String UNKNOWN_CHIP_KEY = "item.neroarcade.module_chip.unknown";

    private ExchangeSlotTips() {
    }

    /** True when the slot holds a chip OR its colour differs from the plain slot colour
     * (an override-only slot is still occupied, even though {@link #chipKeys} falls
     * back to the slot default for its LINE list). */
    public static boolean filled(ExchangePagePayload.Row row, int index) {
        // The index must be valid for slotColours, or the array access throws.
        return !row.chipsIn(index).isEmpty() || row.slotColours()[index] != ExchangePages.EMPTY_SLOT;
    }

    /** The slot's kind label (the module-type lang key). */
    public static String slotKey(int index) {
        // The index is a ModuleType ordinal: reordering the enum moves labels between slots, and
        // an index past its end throws.
        return ModuleType.values()[index].langKey();
    }

    /**
     * The per-chip line keys for a slot: one entry per installed id, in order —
     * the slot default when the slot holds none.
     * An id that names no registered module yields
     * {@link #UNKNOWN_CHIP_KEY} instead of leaking a raw id into the tip.
     */
    public static List<String> chipKeys(ExchangePagePayload.Row row, int index) {
        List<String> chips = row.chipsIn(index);
        if (chips.isEmpty()) {
            // This list is immutable, so callers must not add to the default line.
            return List.of(SLOT_DEFAULT_KEY);
        }
        // Duplicates are kept: the same id installed twice yields two lines.
        List<String> keys = new ArrayList<>(chips.size());
        for (String id : chips) {
            keys.add(chipLangKey(id));
        }
        return keys;
    }

    /** One piece id's chip name key — the module's own string, falling back to the unknown line. */
    public static String chipLangKey(String id) {
        // A malformed id comes back null here instead of throwing.
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            return UNKNOWN_CHIP_KEY;
        }
        // A well-formed id that names no registered module also falls back to the unknown line.
        return ModuleRegistry.get(parsed)
            .map(ArcadeModule::langKey)
            .orElse(UNKNOWN_CHIP_KEY);
    }
}
