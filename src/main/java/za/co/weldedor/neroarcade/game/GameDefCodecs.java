package za.co.weldedor.neroarcade.game;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;

/**
 * The {@link GameDef} wire codecs and its ordered JSON form.
 */
public final class GameDefCodecs {
	/**
	 * A UUID as its standard string form; anything {@link UUID#fromString} rejects is a decode
	 * error.
	 */
	public static final Codec<UUID> UUID_STRING = Codec.STRING.comapFlatMap(
			text -> {
				try {
					return DataResult.success(UUID.fromString(text));
				} catch (IllegalArgumentException bad) {
					return DataResult.error(() -> "not a UUID: " + text);
				}
			},
			UUID::toString
	);

	/** The slots map, keyed by module type. */
	public static final Codec<Map<ModuleType, List<SlotEntry>>> SLOTS =
			Codec.unboundedMap(ModuleType.CODEC, SlotEntry.CODEC.listOf());

	public static final Codec<GameDef> GAME_DEF = RecordCodecBuilder.create(inst -> inst.group(
			Codec.INT.fieldOf("schema").forGetter(GameDef::schemaVersion),
			Codec.STRING.fieldOf("id").forGetter(GameDef::id),
			Codec.STRING.fieldOf("title").forGetter(GameDef::title),
			UUID_STRING.optionalFieldOf("author").forGetter(GameDef::authorUuid),
			Codec.STRING.optionalFieldOf("author_credit").forGetter(GameDef::authorCredit),
			// The lineage list is length-capped by validation, not the codec: a 9-entry doc must
			// decode in order to fail with its exact reject code (BAD_LINEAGE).
			Codec.STRING.listOf().fieldOf("lineage").forGetter(GameDef::lineage),
			Codec.LONG.optionalFieldOf("seed").forGetter(GameDef::seed),
			SLOTS.fieldOf("slots").forGetter(GameDef::slots),
			Codec.LONG.fieldOf("created_at").forGetter(GameDef::createdAt),
			Codec.INT.fieldOf("revision").forGetter(GameDef::revision)
	).apply(inst, GameDef::new));

	/** The decode gate's view of the wire: every field as the document carried it, nothing bound. */
	record RawGameDef(
			int schema,
			String id,
			String title,
			Optional<UUID> author,
			Optional<String> credit,
			List<String> lineage,
			Optional<Long> seed,
			Map<String, List<SlotEntry>> slots,
			long createdAt,
			int revision
	) {
	}

	/**
	 * The decode gate's binder: identical wire shape to {@link #GAME_DEF} but slots keyed by raw
	 * string, so {@link CartridgeValidator} sees — and can reject — keys that are not module types.
	 */
	static final Codec<RawGameDef> RAW = RecordCodecBuilder.create(inst -> inst.group(
			Codec.INT.fieldOf("schema").forGetter(RawGameDef::schema),
			Codec.STRING.fieldOf("id").forGetter(RawGameDef::id),
			Codec.STRING.fieldOf("title").forGetter(RawGameDef::title),
			UUID_STRING.optionalFieldOf("author").forGetter(RawGameDef::author),
			Codec.STRING.optionalFieldOf("author_credit").forGetter(RawGameDef::credit),
			Codec.STRING.listOf().fieldOf("lineage").forGetter(RawGameDef::lineage),
			Codec.LONG.optionalFieldOf("seed").forGetter(RawGameDef::seed),
			Codec.unboundedMap(Codec.STRING, SlotEntry.CODEC.listOf())
					.fieldOf("slots").forGetter(RawGameDef::slots),
			Codec.LONG.fieldOf("created_at").forGetter(RawGameDef::createdAt),
			Codec.INT.fieldOf("revision").forGetter(RawGameDef::revision)
	).apply(inst, RawGameDef::new));

	private static final Gson PRETTY = new GsonBuilder()
			.setPrettyPrinting()
			.disableHtmlEscaping()
			.create();

	// Top-level key order of the written JSON document, applied by {@link #contractOrder}.
	private static final List<String> FIELD_ORDER = List.of(
			"schema", "id", "title", "author", "author_credit", "lineage",
			"seed", "slots", "created_at", "revision");

	private GameDefCodecs() {
	}

	/**
	 * The pretty-printed JSON form of a GameDef, keys in {@link #contractOrder contract order}.
	 */
	public static String toJson(GameDef def) {
		return PRETTY.toJson(contractOrder(GAME_DEF.encodeStart(JsonOps.INSTANCE, def).getOrThrow()));
	}

	/**
	 * Reorder a GameDef document — top-level fields, then each slot's entries — into the
	 * contract order. Unknown keys follow in their original order; a non-object passes through.
	 */
	public static JsonElement contractOrder(JsonElement encoded) {
		if (!(encoded instanceof JsonObject in)) {
			return encoded;
		}

		JsonObject out = new JsonObject();

		for (String key : FIELD_ORDER) {
			if (!in.has(key)) {
				continue;
			}

			if (key.equals("slots") && in.get(key) instanceof JsonObject slots) {
				JsonObject ordered = new JsonObject();

				for (ModuleType type : ModuleType.values()) {
					if (slots.has(type.key())) {
						ordered.add(type.key(), entriesInOrder(slots.get(type.key())));
					}
				}

				slots.entrySet().forEach(e -> {
					if (!ordered.has(e.getKey())) {
						ordered.add(e.getKey(), e.getValue());
					}
				});

				out.add(key, ordered);
			} else {
				out.add(key, in.get(key));
			}
		}

		in.entrySet().forEach(e -> {
			if (!out.has(e.getKey())) {
				out.add(e.getKey(), e.getValue());
			}
		});

		return out;
	}

	/** A slot's entries with field order {@code id}, then {@code props}. */
	private static JsonElement entriesInOrder(JsonElement list) {
		if (!(list instanceof JsonArray array)) {
			return list;
		}

		JsonArray out = new JsonArray();

		for (JsonElement element : array) {
			if (element instanceof JsonObject entry) {
				JsonObject ordered = new JsonObject();

				for (String key : List.of("id", "props")) {
					if (entry.has(key)) {
						ordered.add(key, entry.get(key));
					}
				}

				entry.entrySet().forEach(e -> {
					if (!ordered.has(e.getKey())) {
						ordered.add(e.getKey(), e.getValue());
					}
				});

				out.add(ordered);
			} else {
				out.add(element);
			}
		}

		return out;
	}
}
