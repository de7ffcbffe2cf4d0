/*
 * Keeps the global, static set of modules, checked on entry and indexed by id and by type.
 * register validates a module and appends it to insertion-ordered maps. freeze builds sorted,
 * unmodifiable per-type lists and a combined list, after which register throws and the getters
 * return those cached lists. Before freeze, byType and all sort a fresh snapshot on every call, so
 * callers see the same id order before and after freezing. Every method that touches the shared
 * state is synchronized on the class.
 */
package za.co.weldedor.neroarcade.module;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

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

/**
 * The module registry. Modules register until {@link #freeze()}, after which the views are
 * immutable and sorted by id.
 */
public final class ModuleRegistry {
    /**
     * The part after the "type/" prefix: a lowercase letter followed by up to 31 lowercase
     * letters, digits or underscores, so 1 to 32 characters; "grid_16" passes and "16grid" fails.
     */
    public static final Pattern MODULE_NAME = Pattern.compile("[a-z][a-z0-9_]{0,31}");
    /**
     * Orders by namespace, then by path, so any id in namespace "a" sorts before every id in
     * namespace "b".
     */
    private static final Comparator<ArcadeModule> BY_ID = Comparator
            .comparing((ArcadeModule module) -> module.id().getNamespace())
            .thenComparing(module -> module.id().getPath());

    /**
     * Keeps registration order until freeze replaces it with an unmodifiable copy.
     */
    private static Map<Identifier, ArcadeModule> byId = new LinkedHashMap<>();
    private static Map<ModuleType, List<ArcadeModule>> byType = new EnumMap<>(ModuleType.class);
    private static List<ArcadeModule> all = List.of();
    private static boolean frozen;

    private ModuleRegistry() {
    }

    public static synchronized void register(ArcadeModule module) {
        if (frozen) {
            throw new IllegalStateException("module registry is frozen; cannot register " + module.id());
        }
        Identifier id = module.id();
        ModuleType type = module.type();
        // All checks run before the puts below, so a rejected module leaves the registry
        // unchanged.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("duplicate module id " + id);
        }
        String prefix = type.key() + "/";
        String path = id.getPath();
        // With the prefix "pawn/", the path "pawn/cursor" passes, while "pawn/" (empty name) and
        // "pawn/Cursor" (uppercase) fail.
        if (!path.startsWith(prefix) || !MODULE_NAME.matcher(path.substring(prefix.length())).matches()) {
            throw new IllegalStateException("module " + id + ": path must be " + prefix + "<name>");
        }
        var hooks = 0;
        // Counts every slot hook the module implements. A hook from another slot throws at once,
        // naming that interface, and implementing none leaves the count at 0 for the check below.
        for (ModuleType candidate : ModuleType.values()) {
            if (hookOf(candidate).isInstance(module)) {
                hooks++;
                if (candidate != type) {
                    throw new IllegalStateException("module " + id + " is a " + type + " but implements "
                            + hookOf(candidate).getSimpleName());
                }
            }
        }
        if (hooks != 1) {
            throw new IllegalStateException("module " + id + " must implement exactly one hook interface ("
                    + hookOf(type).getSimpleName() + ")");
        }
        List<PropertySpec> props = module.properties();
        if (props == null || module.flags() == null) {
            throw new IllegalStateException("module " + id + ": properties and flags must not be null");
        }
        // A duplicate name makes the distinct count smaller than the list size; for example, names
        // a, b, a give 2 against 3.
        if (props.stream().map(PropertySpec::name).distinct().count() != props.size()) {
            throw new IllegalStateException("module " + id + ": duplicate property name");
        }
        byId.put(id, module);
        byType.computeIfAbsent(type, t -> new ArrayList<>()).add(module);
    }

    /** Sorts and freezes the registry; later registrations throw. */
    public static synchronized void freeze() {
        if (frozen) {
            return;
        }
        // Every type gets an entry, possibly empty, so after freeze byType never falls back to its
        // default.
        Map<ModuleType, List<ArcadeModule>> sorted = new EnumMap<>(ModuleType.class);
        List<ArcadeModule> everything = new ArrayList<>();
        for (ModuleType type : ModuleType.values()) {
            List<ArcadeModule> list = new ArrayList<>(byType.getOrDefault(type, List.of()));
            list.sort(BY_ID);
            sorted.put(type, List.copyOf(list));
            everything.addAll(list);
        }
        // The combined list is sorted again because joining the per-type lists only keeps each
        // type's run in order.
        everything.sort(BY_ID);
        byType = sorted;
        // Map.copyOf drops insertion order, but after freeze all() returns the sorted list, so no
        // caller depends on the map's order.
        byId = Map.copyOf(byId);
        all = List.copyOf(everything);
        frozen = true;
    }

    public static synchronized boolean isFrozen() {
        return frozen;
    }

    public static synchronized Optional<ArcadeModule> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Looks up a module by id, present only if it implements the given hook. */
    public static <M extends ArcadeModule> Optional<M> get(Identifier id, Class<M> hook) {
        return get(id).filter(hook::isInstance).map(hook::cast);
    }

    /**
     * Before freeze, the list is copied and sorted so that no caller holds the registry's mutable
     * list.
     */
    public static synchronized List<ArcadeModule> byType(ModuleType type) {
        List<ArcadeModule> list = byType.getOrDefault(type, List.of());
        if (frozen) {
            return list;
        }
        List<ArcadeModule> copy = new ArrayList<>(list);
        copy.sort(BY_ID);
        return List.copyOf(copy);
    }

    public static synchronized List<ArcadeModule> all() {
        if (frozen) {
            return all;
        }
        List<ArcadeModule> copy = new ArrayList<>(byId.values());
        copy.sort(BY_ID);
        return List.copyOf(copy);
    }

    public static synchronized int size() {
        return byId.size();
    }

    /**
     * The switch is exhaustive, so each ModuleType must name exactly one hook interface here for
     * register and ModuleDefaults.verify to work.
     */
    public static Class<? extends ArcadeModule> hookOf(ModuleType type) {
        return switch (type) {
            case ARENA -> ArenaModule.class;
            case PAWN -> PawnModule.class;
            case RULE -> RuleModule.class;
            case HAZARD -> HazardModule.class;
            case PICKUP -> PickupModule.class;
            case CONTROL -> ControlModule.class;
            case PACE -> PaceModule.class;
            case MODIFIER -> ModifierModule.class;
            case MULTIPLAYER -> MultiplayerModule.class;
            case THEME -> ThemeModule.class;
        };
    }

    /** Test-only reset of all registry state. */
    static synchronized void resetForTests() {
        // The fields are replaced rather than cleared because after freeze they hold unmodifiable
        // collections.
        byId = new LinkedHashMap<>();
        byType = new EnumMap<>(ModuleType.class);
        all = List.of();
        frozen = false;
    }
}
