package za.co.weldedor.neroarcade.game;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;

/**
 * The schema-versioned wire shape of a cartridge.
 *
 * <pre>
 * {
 *   "schema": int,                 // serializer generation
 *   "id": string,
 *   "title": string,               // 1..32 code points, control characters rejected
 *   "author": string,              // optional UUID string
 *   "author_credit": string,       // optional free-text credit, 1..16 code points
 *   "lineage": [string, ...],      // remix chain; [] = original, at most 8 entries
 *   "seed": long,                  // optional
 *   "slots": { "arena": [{"id": ..., "props": ...}] },
 *   "created_at": long,
 *   "revision": int
 * }
 * </pre>
 *
 * Absent slots mean the type's default module; absent properties mean module defaults.
 */
public record GameDef(
		int schemaVersion,
		String id,
		String title,
		Optional<UUID> authorUuid,
		Optional<String> authorCredit,
		List<String> lineage,
		Optional<Long> seed,
		Map<ModuleType, List<SlotEntry>> slots,
		long createdAt,
		int revision
) {
	/** The encode boundary — {@code GameDefCodecs.GAME_DEF}. */
	public static final Codec<GameDef> CODEC = GameDefCodecs.GAME_DEF;

	public GameDef {
		// Normalize null Optionals to empty and defensively copy collections.
		authorUuid = authorUuid == null ? Optional.empty() : authorUuid;
		authorCredit = authorCredit == null ? Optional.empty() : authorCredit;
		seed = seed == null ? Optional.empty() : seed;
		lineage = lineage == null ? List.of() : List.copyOf(lineage);
		EnumMap<ModuleType, List<SlotEntry>> sorted = new EnumMap<>(ModuleType.class);

		if (slots != null) {
			for (Map.Entry<ModuleType, List<SlotEntry>> slot : slots.entrySet()) {
				if (slot.getValue() == null || slot.getValue().isEmpty()) {
					continue; // absent slot means default — no empty lists kept
				}

				sorted.put(slot.getKey(), List.copyOf(slot.getValue()));
			}
		}

		slots = Collections.unmodifiableMap(sorted);
	}

	/** Root of the remix lineage: the first ancestor, or this cartridge when original. */
	public String lineageRoot() {
		return lineage.isEmpty() ? id : lineage.get(0);
	}

	/** The ordered entries for a slot (empty = the type's default fills it at resolve). */
	public List<SlotEntry> slot(ModuleType type) {
		return slots.getOrDefault(type, List.of());
	}

	/** Copy with one slot's entries replaced (empty list clears the slot to its default). */
	public GameDef withSlot(ModuleType type, List<SlotEntry> entries) {
		EnumMap<ModuleType, List<SlotEntry>> copy = new EnumMap<>(ModuleType.class);
		copy.putAll(slots);
		copy.put(type, new ArrayList<>(entries));
		return new GameDef(schemaVersion, id, title, authorUuid, authorCredit, lineage, seed,
				copy, createdAt, revision);
	}
}
