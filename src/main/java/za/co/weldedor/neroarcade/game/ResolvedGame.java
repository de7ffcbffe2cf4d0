package za.co.weldedor.neroarcade.game;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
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
 * A {@link GameDef} with every slot resolved to its {@link ArcadeModule}
 * instance and the properties of each module.
 *
 * <p>The stack lists are copied and must line up with their property lists and
 * stay within the per-type stack sizes; the modifier and its properties are
 * either both present or both empty.</p>
 *
 * @param def            the source definition
 * @param arena          the resolved world module
 * @param arenaProps     its properties
 * @param pawn           the resolved player
 * @param pawnProps      its properties
 * @param rule           the resolved rule set
 * @param ruleProps      its properties
 * @param hazards        the hazard modules, in slot order
 * @param hazardProps    their properties, parallel to {@code hazards}
 * @param pickups        the pickup modules, in slot order
 * @param pickupProps    their properties, parallel to {@code pickups}
 * @param control        the resolved control scheme
 * @param controlProps   its properties
 * @param pace           the resolved pace curve
 * @param paceProps      its properties
 * @param modifier       the optional modifier, empty when the slot is empty
 * @param modifierProps  its properties, present exactly when the modifier is
 * @param multiplayer    the resolved seat budget
 * @param multiplayerProps its properties
 * @param theme          the resolved palette
 * @param themeProps     its properties
 * @param unknownProperties whether unknown properties were seen on any slot entry
 */
public record ResolvedGame(
        GameDef def,
        ArenaModule arena,         PropertyValues arenaProps,
        PawnModule pawn,           PropertyValues pawnProps,
        RuleModule rule,           PropertyValues ruleProps,
        List<HazardModule> hazards,   List<PropertyValues> hazardProps,
        List<PickupModule> pickups,   List<PropertyValues> pickupProps,
        ControlModule control,     PropertyValues controlProps,
        PaceModule pace,           PropertyValues paceProps,
        Optional<ModifierModule> modifier, Optional<PropertyValues> modifierProps,
        MultiplayerModule multiplayer, PropertyValues multiplayerProps,
        ThemeModule theme,         PropertyValues themeProps,
        boolean unknownProperties
) {

    public ResolvedGame {
        hazards = List.copyOf(hazards);
        hazardProps = List.copyOf(hazardProps);
        pickups = List.copyOf(pickups);
        pickupProps = List.copyOf(pickupProps);
        if (hazards.size() != hazardProps.size()
                || pickups.size() != pickupProps.size()
                || hazards.size() > ModuleType.HAZARD.maxStack
                || pickups.size() > ModuleType.PICKUP.maxStack) {
            throw new IllegalArgumentException("stack slots and their properties must align (0..3)");
        }
        if (modifier.isPresent() != modifierProps.isPresent()) {
            throw new IllegalArgumentException("modifier and its properties must both be present or both empty");
        }
    }

    // ----- flag queries -----

    /**
     * The union of every module flag across a slot's stack.
     *
     * @param type the slot group whose stack to scan
     * @return an unmodifiable union of {@link ArcadeModule#flags()}
     */
    public Set<ModuleFlag> flags(ModuleType type) {
        EnumSet<ModuleFlag> out = EnumSet.noneOf(ModuleFlag.class);
        for (ArcadeModule module : modules(type)) out.addAll(module.flags());
        return Collections.unmodifiableSet(out);
    }

    /**
     * The flags of one {@linkplain #modules(ModuleType) stack} entry.
     *
     * @param type       the slot group
     * @param stackIndex position within that slot's stack
     * @return that module's flags, or empty when the index is outside the stack
     */
    public Set<ModuleFlag> flags(ModuleType type, int stackIndex) {
        List<? extends ArcadeModule> modules = modules(type);
        if (stackIndex < 0 || stackIndex >= modules.size()) return Set.of();
        // Copied so callers never hold the module's own set.
        Set<ModuleFlag> flags = modules.get(stackIndex).flags();
        return flags.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    /**
     * A slot group's resolved modules in stack order - empty for an empty
     * optional modifier, one entry for every single-module slot.
     */
    public List<? extends ArcadeModule> modules(ModuleType type) {
        return switch (type) {
            case ARENA -> List.of(arena);
            case PAWN -> List.of(pawn);
            case RULE -> List.of(rule);
            case HAZARD -> hazards;
            case PICKUP -> pickups;
            case CONTROL -> List.of(control);
            case PACE -> List.of(pace);
            case MODIFIER -> modifier.map(List::<ArcadeModule>of).orElse(List.of());
            case MULTIPLAYER -> List.of(multiplayer);
            case THEME -> List.of(theme);
        };
    }

    // ----- convenience accessors -----

    /** The resolved properties of a slot's module by stack position. */
    public PropertyValues props(ModuleType type, int stackIndex) {
        return switch (type) {
            case ARENA -> arenaProps;
            case PAWN -> pawnProps;
            case RULE -> ruleProps;
            case HAZARD -> hazardProps.get(stackIndex);
            case PICKUP -> pickupProps.get(stackIndex);
            case CONTROL -> controlProps;
            case PACE -> paceProps;
            case MODIFIER -> modifierProps.orElseThrow();
            case MULTIPLAYER -> multiplayerProps;
            case THEME -> themeProps;
        };
    }

    /** Resolved arena width. */
    public int arenaWidth() {
        return arena.width(arenaProps);
    }

    /** Resolved arena height. */
    public int arenaHeight() {
        return arena.height(arenaProps);
    }

    /** Player-count budget from the multiplayer module, clamped to [1, 4]. */
    public int seats() {
        return Math.max(1, Math.min(4, multiplayer.seats(multiplayerProps)));
    }

    /** Whether the cartridge filled this slot explicitly. */
    public boolean filled(ModuleType type) {
        return def.slots().containsKey(type);
    }
}
