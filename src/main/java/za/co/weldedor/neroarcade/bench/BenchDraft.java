package za.co.weldedor.neroarcade.bench;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.game.CartridgeIds;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.GameDefCodecs;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValue;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.privacy.Tombstones;

/**
 * The Design Bench's edit buffer, as a codec: which module owns each rack slot, its property map,
 * the title and the loaded cartridge's metadata.
 *
 * <p>Besides the live slots, each slot keeps a <b>parked</b> owner and property map: the state it
 * held when its chip was last removed, restored if the same module is put back into the emptied
 * slot.
 */
public final class BenchDraft {
    /** Id used by {@link #preview()} while the draft has no cartridge id. */
    public static final String PLACEHOLDER_ID = "aaaaaaaaaaaaaaaa";
    public static final String PLACEHOLDER_TITLE = "Untitled";

    /** Everything about a game except what the slots hold and its title. */
    public record Meta(Optional<String> id, List<String> lineage, int revision,
            Optional<UUID> author, Optional<String> credit, Optional<Long> seed, long createdAt) {
        /**
         * Revision 0 here means "never saved". preview shows it as revision 1.
         */
        public static final Meta NONE = new Meta(Optional.empty(), List.of(), 0,
                Optional.empty(), Optional.empty(), Optional.empty(), 0L);

        /**
         * Every field is optional. A missing lineage decodes as empty, a missing revision or
         * created_at as 0, and a missing id, author, credit or seed as empty.
         */
        public static final Codec<Meta> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("id").forGetter(Meta::id),
                Codec.STRING.listOf().optionalFieldOf("lineage", List.of()).forGetter(Meta::lineage),
                Codec.INT.optionalFieldOf("revision", 0).forGetter(Meta::revision),
                GameDefCodecs.UUID_STRING.optionalFieldOf("author").forGetter(Meta::author),
                Codec.STRING.optionalFieldOf("credit").forGetter(Meta::credit),
                Codec.LONG.optionalFieldOf("seed").forGetter(Meta::seed),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Meta::createdAt)
        ).apply(i, Meta::new));

        public Meta {
            // The copy makes the record's lineage unmodifiable, and List.copyOf throws on a null
            // element.
            lineage = List.copyOf(lineage);
        }

        static Meta of(GameDef def) {
            return new Meta(Optional.of(def.id()), def.lineage(), def.revision(),
                    def.authorUuid(), def.authorCredit(), def.seed(), def.createdAt());
        }
    }

    /** A filled slot on the wire: which module, and its live property map. */
    private record SlotProps(int index, Identifier owner, Map<String, PropertyValue> values) {
        static final Codec<SlotProps> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(SlotProps::index),
                Identifier.CODEC.fieldOf("module").forGetter(SlotProps::owner),
                Codec.unboundedMap(Codec.STRING, PropertyValue.RAW_CODEC)
                        .fieldOf("props").forGetter(SlotProps::values)
        ).apply(i, SlotProps::new));
    }

    /** The wire shape; only filled slots are listed. */
    private record Stored(String title, Meta meta, List<SlotProps> props) {
    }

    /**
     * Only title, meta and filled slots go through the codec. A decoded draft starts with no
     * parked state.
     */
    public static final Codec<BenchDraft> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("title", "").forGetter(Stored::title),
            Meta.CODEC.optionalFieldOf("meta", Meta.NONE).forGetter(Stored::meta),
            SlotProps.CODEC.listOf().optionalFieldOf("props", List.of()).forGetter(Stored::props)
    ).apply(i, Stored::new)).xmap(BenchDraft::fromStored, BenchDraft::toStored);

    /** Who owns each rack slot ({@code null} means empty), kept apart from their properties. */
    private final Identifier[] owners = new Identifier[BenchSlots.CHIP_SLOTS];
    private final Map<String, PropertyValue>[] props;

    /** The last owner and properties behind each emptied slot. Not part of the codec. */
    private final Identifier[] parkedOwners = new Identifier[BenchSlots.CHIP_SLOTS];
    private final Map<String, PropertyValue>[] parked;

    private String title = "";
    private Meta meta = Meta.NONE;

    /**
     * Java cannot create a generic array, so raw Map arrays are cast.
     */
    @SuppressWarnings("unchecked")
    public BenchDraft() {
        props = new Map[BenchSlots.CHIP_SLOTS];
        parked = new Map[BenchSlots.CHIP_SLOTS];
        for (int i = 0; i < props.length; i++) {
            props[i] = new LinkedHashMap<>();
            parked[i] = new LinkedHashMap<>();
        }
    }

    /**
     * Sync the chips seated in the rack, by dense index. A slot that empties parks its state; the
     * same module put back into that empty slot gets the parked state back; any other change starts
     * the slot from defaults and drops what was parked.
     *
     * @return true when any slot changed.
     */
    public boolean syncChips(Identifier[] chips) {
        boolean changed = false;
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            // A shorter chips array counts the missing slots as empty. Entries beyond CHIP_SLOTS
            // are ignored.
            Identifier chip = i < chips.length ? chips[i] : null;
            // An unchanged slot keeps both its live and its parked state.
            if (Objects.equals(chip, owners[i])) {
                continue;
            }
            // Example: slot 3 holds module A with speed=5, and its chip is removed. Then A and
            // speed=5 are parked and the live map empties. Putting A back restores speed=5.
            // Putting B in instead starts B from defaults and forgets A's values. Each slot parks
            // one state only.
            if (chip == null) {
                // Emptied: park the slot's state.
                parkedOwners[i] = owners[i];
                parked[i].clear();
                parked[i].putAll(props[i]);
                props[i].clear();
            } else if (owners[i] == null && chip.equals(parkedOwners[i])) {
                // Re-inserted: the parked state comes back.
                props[i].clear();
                props[i].putAll(parked[i]);
                parkedOwners[i] = null;
                parked[i].clear();
            } else {
                // Any other arrival starts from defaults, and the parked state is gone.
                props[i].clear();
                parkedOwners[i] = null;
                parked[i].clear();
            }
            owners[i] = chip;
            changed = true;
        }
        return changed;
    }

    /** The chip seated in a dense rack index, or {@code null}. */
    public Identifier chipAt(int index) {
        // The index is not checked, so an index outside 0..CHIP_SLOTS-1 throws.
        return owners[index];
    }

    /**
     * Set one property from the panel. The value is clamped to its declared bounds here, so a
     * hand-built payload cannot smuggle an out-of-range value past the sliders.
     *
     * @return whether the draft changed.
     */
    public boolean setProp(int index, String name, int intValue, boolean boolValue) {
        // This check must come before owners[index] is read, because the index comes straight from
        // a payload.
        if (!BenchSlots.isChipSlot(index) || owners[index] == null) {
            return false;
        }
        // A seated module that is not registered, or a property name it does not declare, leaves
        // the draft unchanged.
        Optional<ArcadeModule> module = ModuleRegistry.get(owners[index]);
        if (module.isEmpty()) {
            return false;
        }
        for (PropertySpec spec : module.get().properties()) {
            if (spec.name().equals(name)) {
                PropertyValue value = clamp(spec, intValue, boolValue);
                PropertyValue before = props[index].get(name);
                // Defaults are stored by absence, not by value.
                if (value.equals(spec.defaultValue())) {
                    props[index].remove(name);
                } else {
                    props[index].put(name, value);
                }
                // True only when the stored entry changed. Setting the default on a key already
                // absent returns false.
                return !Objects.equals(before, props[index].get(name));
            }
        }
        return false;
    }

    public static PropertyValue clamp(PropertySpec spec, int intValue, boolean boolValue) {
        return switch (spec.kind()) {
            // Example: with min 0 and max 10, a value of 15 stores 10 and -3 stores 0.
            case INT -> new PropertyValue.IntValue(Math.max(spec.min(), Math.min(spec.max(), intValue)));
            case BOOL -> new PropertyValue.BoolValue(boolValue);
            // For an enum, the int is an index into the constants and is clamped to them. With
            // three constants, 7 picks the last and -1 picks the first.
            case ENUM -> new PropertyValue.EnumValue(
                    spec.constants().get(Math.max(0, Math.min(spec.constants().size() - 1, intValue))));
        };
    }

    public Map<String, PropertyValue> propsAt(int index) {
        // The caller gets an unmodifiable copy, so the live map can only change through setProp or
        // syncChips.
        return Map.copyOf(props[index]);
    }

    public String title() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public Meta meta() {
        return meta;
    }

    /** Is {@code player} the author recorded in this draft's metadata? */
    public boolean holdsAuthor(UUID player) {
        // A null player is never the author, and neither is anyone when the draft has no author.
        return player != null && meta.author().filter(player::equals).isPresent();
    }

    /**
     * Replace the author with the erased tombstone and drop the credit, only when the requester is
     * the recorded author. The id and lineage survive.
     *
     * @return false when the requester is not the author.
     */
    public boolean eraseAuthor(UUID player) {
        if (!holdsAuthor(player)) {
            return false;
        }
        // Revision, seed and creation time are kept, so the tombstoned draft still names the same
        // game.
        meta = new Meta(meta.id(), meta.lineage(), meta.revision(),
                Optional.of(Tombstones.ERASED_AUTHOR), Optional.empty(), meta.seed(), meta.createdAt());
        return true;
    }

    /**
     * Remove only the credit string, when the requester is the recorded author and a credit is
     * present. {@link #eraseAuthor} removes the author as well.
     */
    public boolean stripCredit(UUID player) {
        // Returning false when there is no credit lets the caller tell that nothing changed.
        if (!holdsAuthor(player) || meta.credit().isEmpty()) {
            return false;
        }
        meta = new Meta(meta.id(), meta.lineage(), meta.revision(),
                meta.author(), Optional.empty(), meta.seed(), meta.createdAt());
        return true;
    }

    /** Every filled slot, carrying its own property map, grouped by module type. */
    public Map<ModuleType, List<SlotEntry>> slots() {
        // EnumMap keeps ModuleType order, and each list follows dense index order. Types with no
        // filled slot have no key.
        EnumMap<ModuleType, List<SlotEntry>> out = new EnumMap<>(ModuleType.class);
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            if (owners[i] != null) {
                out.computeIfAbsent(BenchSlots.typeAt(i), t -> new ArrayList<>())
                        .add(new SlotEntry(owners[i], Map.copyOf(props[i])));
            }
        }
        return out;
    }

    /**
     * The game the bench is playing right now. The id/lineage/revision are the loaded cartridge's
     * until Save mints real ones; author and credit are left empty.
     */
    public GameDef preview() {
        // Author and credit are always empty in a preview. A never-saved draft plays as revision 1
        // with the placeholder id.
        return new GameDef(1, meta.id().orElse(PLACEHOLDER_ID),
                title.isBlank() ? PLACEHOLDER_TITLE : title,
                Optional.empty(), Optional.empty(), meta.lineage(), meta.seed(),
                slots(), meta.createdAt(), Math.max(1, meta.revision()));
    }

    /**
     * Plan a save, without touching the world. {@code mintId} is consumed only by a new cartridge.
     *
     * <p>A tray cartridge re-saves in place only when its id is the draft's and the saver is the
     * draft's author; any other tray cartridge is refused. An empty tray id plans a new cartridge.
     */
    public SavePlan planSave(UUID player, Optional<String> trayId, Supplier<String> mintId,
            long nowEpochSeconds, Optional<String> credit) throws ValidationError {
        // The title check comes before any id is minted, so a refused save uses nothing from the
        // random.
        if (title.isBlank()) {
            throw new ValidationError(ValidationError.Code.BAD_TITLE);
        }
        boolean authoredBySaver = meta.author().isPresent() && meta.author().get().equals(player);
        if (trayId.isPresent()) {
            // A draft with no id, never saved or loaded, cannot claim any tray cartridge.
            if (meta.id().isEmpty() || !trayId.get().equals(meta.id().get())) {
                return SavePlan.refused(SavePlan.Kind.REFUSED_OTHER_CARTRIDGE);
            }
            if (!authoredBySaver) {
                return SavePlan.refused(SavePlan.Kind.REFUSED_NOT_YOURS);
            }
            // In place: id, lineage and seed are the cartridge's, and the revision advances.
            return new SavePlan(SavePlan.Kind.IN_PLACE, Optional.of(new GameDef(1,
                    meta.id().get(), title, Optional.of(player), credit,
                    meta.lineage(), meta.seed(), slots(), nowEpochSeconds, meta.revision() + 1)));
        }
        String id = mintId.get();
        // A draft that came from a cartridge saves as a remix of that id, even when its author
        // saves it onto a blank. A fresh draft starts an empty lineage.
        List<String> lineage = meta.id().isPresent()
                ? CartridgeIds.remixLineage(meta.lineage(), meta.id().get())
                : List.of();
        // The seed carries over only when the saver is the draft's author.
        Optional<Long> seed = authoredBySaver ? meta.seed() : Optional.empty();
        // A new cartridge always starts at revision 1 with the saver as author.
        return new SavePlan(SavePlan.Kind.NEW_CARTRIDGE, Optional.of(new GameDef(1,
                id, title, Optional.of(player), credit, lineage, seed,
                slots(), nowEpochSeconds, 1)));
    }

    /** After a save lands: take the saved game's metadata and title. */
    public void adopt(GameDef saved) {
        // Slots are left alone. They already match what was saved.
        this.meta = Meta.of(saved);
        this.title = saved.title();
    }

    /** The outcome of a load: either a draft or the error that refused the cartridge. */
    public record Load(Optional<BenchDraft> draft, Optional<ValidationError> error) {
    }

    public static Load load(StoredCartridge stored) {
        try {
            GameDef def = stored.decode();
            return new Load(Optional.of(fromGameDef(def)), Optional.empty());
        } catch (ValidationError refused) {
            return new Load(Optional.empty(), Optional.of(refused));
        }
    }

    /** Build a draft from an already-decoded cartridge, up to each type's stack limit. */
    public static BenchDraft fromGameDef(GameDef def) {
        BenchDraft draft = new BenchDraft();
        for (ModuleType type : ModuleType.values()) {
            List<SlotEntry> entries = def.slot(type);
            // Entries past a type's stack limit are dropped without an error.
            for (int s = 0; s < entries.size() && s < type.maxStack; s++) {
                int index = BenchSlots.index(type, s);
                draft.owners[index] = entries.get(s).id();
                // Stored values are taken as-is, without clamping.
                draft.props[index].putAll(entries.get(s).props());
            }
        }
        draft.title = def.title();
        draft.meta = Meta.of(def);
        return draft;
    }

    public void copyFrom(BenchDraft other) {
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            owners[i] = other.owners[i];
            props[i].clear();
            props[i].putAll(other.props[i]);
            // Parked state belongs to the replaced contents, so it is dropped.
            parkedOwners[i] = null;
            parked[i].clear();
        }
        title = other.title;
        meta = other.meta;
    }

    private static BenchDraft fromStored(Stored stored) {
        BenchDraft draft = new BenchDraft();
        draft.title = stored.title();
        draft.meta = stored.meta();
        for (SlotProps slot : stored.props()) {
            // Indices outside the rack are dropped. If two entries share an index, the later one's
            // owner wins and their property maps are merged.
            if (BenchSlots.isChipSlot(slot.index())) {
                draft.owners[slot.index()] = slot.owner();
                draft.props[slot.index()].putAll(slot.values());
            }
        }
        return draft;
    }

    private Stored toStored() {
        List<SlotProps> list = new ArrayList<>();
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            // Empty slots are left out, so an empty rack encodes as an empty list.
            if (owners[i] != null) {
                list.add(new SlotProps(i, owners[i], Map.copyOf(props[i])));
            }
        }
        return new Stored(title, meta, list);
    }
}
