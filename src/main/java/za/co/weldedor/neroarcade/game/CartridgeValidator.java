package za.co.weldedor.neroarcade.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValue;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.ControlModule;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModifierModule;
import za.co.weldedor.neroarcade.module.hook.MultiplayerModule;
import za.co.weldedor.neroarcade.module.hook.PaceModule;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.module.hook.PickupModule;
import za.co.weldedor.neroarcade.module.hook.RuleModule;
import za.co.weldedor.neroarcade.module.hook.ThemeModule;
import za.co.weldedor.neroarcade.runtime.Budgets;

/**
 * The gate every decoded GameDef passes through before use.
 *
 * Checks run in order:
 *
 * <ol>
 *   <li><b>Byte gate.</b> The NBT payload measured via {@link NbtIo#write} must not exceed 8 KB.</li>
 *   <li><b>Header.</b> Title, id, lineage and author credit.</li>
 *   <li><b>Stacking.</b> Per-slot max stack from the type contract.</li>
 *   <li><b>Registry.</b> Every slot id resolves to a registered module of the declared type.</li>
 *   <li><b>Budgets.</b> Arena side within {@link Budgets#maxArenaSide()} and at least 4, seats
 *       between 1 and 4.</li>
 * </ol>
 *
 * The first violation short-circuits and is thrown as a {@link ValidationError} carrying exactly
 * one {@link ValidationError.Code}.
 */
public final class CartridgeValidator {
	/** A successfully decoded GameDef plus its resolved game, kept together for {@link #decode}. */
	private record Checked(GameDef def, ResolvedGame game) {
	}

	/** An author credit containing a UUID fragment is rejected. */
	private static final Pattern UUID_SHAPED =
			Pattern.compile("(?i).*([0-9a-f]{8}-[0-9a-f]{4}|[0-9a-f]{32}).*");

	private CartridgeValidator() {
	}

	// --------------------------------------------------------------- decode / pull

	/**
	 * Decode an NBT cartridge: byte gate, version sniff, upgrade, bind, semantic validate.
	 */
	public static GameDef decode(CompoundTag nbt) throws ValidationError {
		int size = nbtSize(nbt);

		// The gate is inclusive: exactly 8192 bytes passes. It runs before any schema reading or
		// binding.
		if (size > 8192) {
			throw tooLarge(size, 8192);
		}

		GameDefCodecs.RawGameDef raw = decodeRaw(new Dynamic<>(NbtOps.INSTANCE, nbt));
		return semantic(raw).def();
	}

	/**
	 * Decode a JSON document: the same version-sniff, upgrade, bind and semantic-validate pipeline
	 * as {@link #decode}, fed through Gson.
	 *
	 * @param maxBytes the UTF-8 size ceiling, checked before parsing
	 */
	public static GameDef decodeJson(String json, int maxBytes) throws ValidationError {
		// The size is measured in UTF-8 bytes before parsing, so an oversized document never
		// reaches Gson.
		int bytes = json.getBytes(StandardCharsets.UTF_8).length;

		if (bytes > maxBytes) {
			throw tooLarge(bytes, maxBytes);
		}

		JsonElement element;

		try {
			element = JsonParser.parseString(json);
		} catch (JsonParseException | IllegalStateException bad) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		// A top-level array or primitive is rejected, matching the NBT path, which only accepts a
		// compound.
		if (!element.isJsonObject()) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		GameDefCodecs.RawGameDef raw = decodeRaw(new Dynamic<>(JsonOps.INSTANCE, element));

		// The bound document re-encoded as NBT must also pass the 8 KB byte gate — a document
		// under the JSON ceiling can still serialize over it.
		DataResult<Tag> canonical = GameDefCodecs.RAW.encodeStart(NbtOps.INSTANCE, raw);

		// The JSON path binds through RAW, so it is re-encoded with RAW. Anything that does not
		// come back as a compound is treated as malformed rather than measured.
		if (canonical.result().isEmpty() || !(canonical.result().get() instanceof CompoundTag tag)) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		int size = nbtSize(tag);
		if (size > 8192) {
			throw tooLarge(size, 8192);
		}

		return semantic(raw).def();
	}

	/**
	 * Shared version-sniff + upgrade + bind for both wire formats: the schema is sniffed and
	 * migrated inside the document's own ops ({@link ArcadeSchema}), then the current-schema
	 * document binds to the raw shape ({@link GameDefCodecs#RAW}).
	 */
	private static <T> GameDefCodecs.RawGameDef decodeRaw(Dynamic<T> dynamic) throws ValidationError {
		Optional<Integer> version = ArcadeSchema.readSchema(dynamic).result();

		if (version.isEmpty()) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		// A schema newer than CURRENT gets its own code instead of MALFORMED, since no upgrade
		// path exists for it.
		if (version.get() > ArcadeSchema.CURRENT) {
			throw new ValidationError(ValidationError.Code.NEWER_SCHEMA);
		}

		// Any failure during upgrade or binding collapses to MALFORMED. The DataResult error
		// message is not carried into the ValidationError.
		Optional<GameDefCodecs.RawGameDef> raw = ArcadeSchema.upgrade(version.get(), dynamic)
				.flatMap(GameDefCodecs.RAW::parse)
				.result();

		if (raw.isEmpty()) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		return raw.get();
	}

	// --------------------------------------------------------------- validate (authored)

	/**
	 * Validate an already-decoded GameDef — every check except the byte measure, which only an
	 * encoded document has.
	 */
	public static ResolvedGame validate(GameDef def) throws ValidationError {
		// Skips the byte gate and the slot-key check; a GameDef's slots are already keyed by
		// ModuleType.
		checkHeader(def.title(), def.id(), def.lineage(), def.authorCredit());
		return resolve(def);
	}

	// --------------------------------------------------------------- encode / measure

	/**
	 * Encode with the byte gate applied: over 8 KB is {@link ValidationError.Code#TOO_LARGE}.
	 */
	public static CompoundTag encode(GameDef def) throws ValidationError {
		// Encodes with GameDef.CODEC, not RAW, unlike the JSON re-encode in decodeJson.
		DataResult<Tag> encoded = GameDef.CODEC.encodeStart(NbtOps.INSTANCE, def);

		if (encoded.result().isEmpty() || !(encoded.result().get() instanceof CompoundTag tag)) {
			throw new ValidationError(ValidationError.Code.MALFORMED);
		}

		int size = nbtSize(tag);
		if (size > 8192) {
			throw tooLarge(size, 8192);
		}

		return tag;
	}

	/**
	 * The byte gate's measure: bytes written by {@link NbtIo#write} — the uncompressed payload.
	 */
	public static int nbtSize(CompoundTag nbt) {
		// A one-element array, because the anonymous stream can only capture effectively final
		// locals but still has to bump the count.
		int[] count = {0};
		OutputStream counter = new OutputStream() {
			@Override
			public void write(int b) {
				count[0]++;
			}

			// Overridden so bulk writes add their length in one step instead of going through
			// write(int) once per byte.
			@Override
			public void write(byte[] b, int off, int len) {
				count[0] += len;
			}
		};

		// Nothing is kept, only counted. The result is the exact uncompressed length NbtIo.write
		// produces.
		try (DataOutputStream out = new DataOutputStream(counter)) {
			NbtIo.write(nbt, out);
		} catch (IOException impossible) {
			throw new UncheckedIOException(impossible); // in-memory stream; unreachable
		}

		return count[0];
	}

	// --------------------------------------------------------------- semantic checks

	private static Checked semantic(GameDefCodecs.RawGameDef raw) throws ValidationError {
		checkHeader(raw.title(), raw.id(), raw.lineage(), raw.credit());

		// Slot keys arrive as raw strings so one that is not a module type is reported, not dropped.
		EnumMap<ModuleType, List<SlotEntry>> slots = new EnumMap<>(ModuleType.class);

		for (Map.Entry<String, List<SlotEntry>> entry : raw.slots().entrySet()) {
			Optional<ModuleType> type = ModuleType.byKey(entry.getKey());
			if (type.isEmpty()) {
				// The first unrecognised key in raw.slots() iteration order is the one reported.
				throw new ValidationError(ValidationError.Code.UNKNOWN_SLOT, entry.getKey());
			}

			slots.put(type.get(), entry.getValue());
		}

		GameDef def = new GameDef(raw.schema(), raw.id(), raw.title(), raw.author(), raw.credit(),
				raw.lineage(), raw.seed(), slots, raw.createdAt(), raw.revision());
		// resolve runs before canonical. canonical looks up every id with orElseThrow, which is
		// only sound once the registry check inside resolve has passed.
		ResolvedGame game = resolve(def);

		// Canonical form: coerced props, defaulted props dropped, unknown keys kept.
		return new Checked(canonical(def), game);
	}

	/** Title/id/lineage/credit rules — shared by the decode gate and authored validation. */
	private static void checkHeader(String title, String id, List<String> lineage,
									Optional<String> credit) throws ValidationError {
		// Length is counted in code points after stripping surrounding whitespace.
		String trimmed = title == null ? "" : title.strip();
		// Counting code points makes a supplementary character such as an emoji count as 1, not 2.
		int codepoints = trimmed.codePointCount(0, trimmed.length());

		// Only the stripped title is counted, but control characters are checked on the untrimmed
		// title, so a leading or trailing tab is still rejected. A null title stops at the length
		// test before hasControl is reached.
		if (codepoints < 1 || codepoints > 32 || hasControl(title)) {
			throw new ValidationError(ValidationError.Code.BAD_TITLE);
		}

		if (!CartridgeIds.isValid(id)) {
			throw new ValidationError(ValidationError.Code.BAD_ID);
		}

		if (lineage.size() > CartridgeIds.MAX_LINEAGE) {
			throw new ValidationError(ValidationError.Code.BAD_LINEAGE);
		}

		for (String ancestor : lineage) {
			if (!CartridgeIds.isValid(ancestor) || ancestor.equals(id)) {
				throw new ValidationError(ValidationError.Code.BAD_LINEAGE);
			}
		}

		if (credit.isPresent()) {
			String name = credit.get();
			// Credit length is counted untrimmed. An all-whitespace credit is rejected by isBlank,
			// and a UUID fragment anywhere in the name is caught because the pattern is wrapped in
			// .* on both sides.
			int creditCodepoints = name.codePointCount(0, name.length());

			if (creditCodepoints < 1 || creditCodepoints > 16
					|| hasControl(name) || name.isBlank() || UUID_SHAPED.matcher(name).matches()) {
				throw new ValidationError(ValidationError.Code.BAD_CREDIT);
			}
		}
	}

	/**
	 * Rejects control, format, line/paragraph separator, private-use, surrogate and unassigned
	 * code points.
	 */
	private static boolean hasControl(String text) {
		// Iterating by code point means a valid surrogate pair is classified as its combined
		// character. Only lone surrogates report SURROGATE.
		return text.codePoints().anyMatch(cp -> {
			int type = Character.getType(cp);
			return type == Character.CONTROL || type == Character.FORMAT
					|| type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
					|| type == Character.UNASSIGNED || type == Character.PRIVATE_USE
					|| type == Character.SURROGATE;
		});
	}

	// --------------------------------------------------------------- resolve

	private static ResolvedGame resolve(GameDef def) throws ValidationError {
		// 1. Stacking — delegated to the type contract.
		for (ModuleType type : ModuleType.values()) {
			List<SlotEntry> entries = def.slot(type);

			// Stack sizes are checked before any registry lookup, so an oversized slot fails as
			// STACK_OVERFLOW even if its ids are unknown.
			if (entries.size() > type.maxStack) {
				throw new ValidationError(ValidationError.Code.STACK_OVERFLOW,
						type.key(), Integer.toString(type.maxStack));
			}
		}

		// 2. Registry: every id is registered.
		for (ModuleType type : ModuleType.values()) {
			for (SlotEntry entry : def.slot(type)) {
				if (ModuleRegistry.get(entry.id()).isEmpty()) {
					throw new ValidationError(ValidationError.Code.UNKNOWN_MODULE, entry.id().toString());
				}
			}
		}

		// 3. Slot membership: the module actually declares its slot's type.
		for (ModuleType type : ModuleType.values()) {
			for (SlotEntry entry : def.slot(type)) {
				// Must resolve under the slot's hook and report the slot's type.
				if (ModuleRegistry.get(entry.id(), ModuleRegistry.hookOf(type)).isEmpty()
						|| ModuleRegistry.get(entry.id()).orElseThrow().type() != type) {
					throw new ValidationError(ValidationError.Code.WRONG_SLOT, entry.id().toString(), type.key());
				}
			}
		}

		// 4. Property values per entry; unknown keys are flagged.
		Map<ModuleType, List<PropertyValues>> props = new EnumMap<>(ModuleType.class);
		boolean unknownProps = false;

		for (ModuleType type : ModuleType.values()) {
			List<PropertyValues> resolved = new ArrayList<>();

			for (SlotEntry entry : def.slot(type)) {
				ArcadeModule module = ModuleRegistry.get(entry.id()).orElseThrow();
				resolved.add(PropertyValues.of(module, entry.props()));
				// The flag is sticky: one unknown key in any entry of any slot sets it for the
				// whole game.
				unknownProps |= PropertyValues.hasUnknown(module, entry.props());
			}

			props.put(type, resolved);
		}

		// 5. Defaults fill empty singleton slots.
		ResolvedGame game = new ResolvedGame(def,
				single(def, ModuleType.ARENA, ArenaModule.class), singleProps(def, props, ModuleType.ARENA),
				single(def, ModuleType.PAWN, PawnModule.class), singleProps(def, props, ModuleType.PAWN),
				single(def, ModuleType.RULE, RuleModule.class), singleProps(def, props, ModuleType.RULE),
				stack(def, ModuleType.HAZARD, HazardModule.class), props.get(ModuleType.HAZARD),
				stack(def, ModuleType.PICKUP, PickupModule.class), props.get(ModuleType.PICKUP),
				single(def, ModuleType.CONTROL, ControlModule.class),
				singleProps(def, props, ModuleType.CONTROL),
				single(def, ModuleType.PACE, PaceModule.class),
				singleProps(def, props, ModuleType.PACE),
				stack(def, ModuleType.MODIFIER, ModifierModule.class).stream().findFirst(),
				props.get(ModuleType.MODIFIER).stream().findFirst(),
				single(def, ModuleType.MULTIPLAYER, MultiplayerModule.class),
				singleProps(def, props, ModuleType.MULTIPLAYER),
				single(def, ModuleType.THEME, ThemeModule.class),
				singleProps(def, props, ModuleType.THEME),
				unknownProps);

		// 6. Runtime budgets: arena dimensions against the configured side cap, then seats.
		int side = Budgets.maxArenaSide();

		int width = game.arenaWidth();
		int height = game.arenaHeight();
		// Both bounds are inclusive: a side equal to the cap or equal to 4 passes.
		if (width > side || height > side || width < 4 || height < 4) {
			throw new ValidationError(ValidationError.Code.OVER_BUDGET, "arena " + width + "x" + height + ", limit " + side);
		}

		// Seat count comes from the multiplayer module, defaulted if the slot was empty, evaluated
		// on its resolved props. The allowed range is 1 to 4 inclusive.
		int seats = game.multiplayer().seats(game.multiplayerProps());

		if (seats < 1 || seats > 4) {
			throw new ValidationError(ValidationError.Code.OVER_BUDGET, "seats " + seats + ", limit 4");
		}

		return game;
	}

	/** The populated singleton, else the default the type names. */
	private static <M extends ArcadeModule> M single(GameDef def, ModuleType type, Class<M> hook) {
		List<SlotEntry> entries = def.slot(type);
		// An empty singleton slot takes the type's default. A missing or unregistered default is
		// an IllegalStateException, not a ValidationError.
		Identifier id = entries.isEmpty()
				? ModuleDefaults.defaultFor(type).orElseThrow(() -> new IllegalStateException("no default for " + type))
				: entries.get(0).id();

		return ModuleRegistry.get(id, hook)
				.orElseThrow(() -> new IllegalStateException(
						"default " + type.key() + " module " + id + " is not registered"));
	}

	private static PropertyValues singleProps(GameDef def, Map<ModuleType, List<PropertyValues>> props, ModuleType type) {
		List<PropertyValues> resolved = props.get(type);

		if (!resolved.isEmpty()) {
			return resolved.get(0);
		}

		// Mirrors single: an empty slot gets the default module's default property values.
		Identifier id = ModuleDefaults.defaultFor(type).orElseThrow();
		return PropertyValues.defaults(ModuleRegistry.get(id).orElseThrow());
	}

	private static <M extends ArcadeModule> List<M> stack(GameDef def, ModuleType type, Class<M> hook) {
		List<M> out = new ArrayList<>();

		for (SlotEntry entry : def.slot(type)) {
			// Safe to orElseThrow because step 3 already checked every entry against this slot's
			// hook.
			out.add(ModuleRegistry.get(entry.id(), hook).orElseThrow());
		}

		return out;
	}

	// --------------------------------------------------------------- canonical subset

	/**
	 * The clean cartridge form: entry order preserved, known property values coerced and dropped
	 * when equal to their default, unknown property keys kept verbatim.
	 */
	private static GameDef canonical(GameDef def) throws ValidationError {
		EnumMap<ModuleType, List<SlotEntry>> slots = new EnumMap<>(ModuleType.class);

		for (Map.Entry<ModuleType, List<SlotEntry>> slot : def.slots().entrySet()) {
			List<SlotEntry> entries = new ArrayList<>();

			for (SlotEntry entry : slot.getValue()) {
				ArcadeModule module = ModuleRegistry.get(entry.id()).orElseThrow();
				Map<String, PropertyValue> props = new LinkedHashMap<>();

				for (Map.Entry<String, PropertyValue> value : entry.props().entrySet()) {
					var spec = module.properties().stream()
							.filter(s -> s.name().equals(value.getKey())).findFirst();

					if (spec.isEmpty()) {
						// LinkedHashMap keeps unknown keys in the position they arrived, alongside
						// the coerced ones.
						props.put(value.getKey(), value.getValue()); // unknown key: kept verbatim
						continue;
					}

					PropertyValue coerced = spec.get().coerce(value.getValue());
					// A value equal to its default after coercion is dropped, so an explicit
					// default and an omitted key produce the same canonical form.
					if (!coerced.equals(spec.get().defaultValue())) {
						props.put(value.getKey(), coerced);
					}
				}

				entries.add(new SlotEntry(entry.id(), props));
			}

			slots.put(slot.getKey(), entries);
		}

		return new GameDef(def.schemaVersion(), def.id(), def.title(), def.authorUuid(),
				def.authorCredit(), def.lineage(), def.seed(), slots, def.createdAt(), def.revision());
	}

	// --------------------------------------------------------------- error helpers

	private static ValidationError tooLarge(int bytes, int limit) {
		return new ValidationError(ValidationError.Code.TOO_LARGE, kb(bytes), kb(limit));
	}

	/** One-decimal kilobytes, rounded upward. */
	static String kb(int bytes) {
		// Rounds up to the next tenth of a KB, so a value just over the limit never prints as the
		// limit itself. 8193 bytes gives (81930 + 1023) / 1024 = 81 tenths, shown as "8.1"; 8192
		// gives 80 tenths, shown as "8.0". The long arithmetic keeps bytes * 10 from overflowing
		// int.
		long tenths = (bytes * 10L + 1023L) / 1024L;
		return (tenths / 10L) + "." + (tenths % 10L);
	}
}
