package za.co.weldedor.neroarcade.module;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A complete, self-describing NeroArcade module.
 *
 * <p>The core registry stores this abstraction. The typed subinterfaces provide
 * compile-time hook safety while allowing one lookup to return any module.
 *
 * <p>Contract:
 * <ul>
 *   <li>{@link #id()} path must be {@code <type.key()>/<name>}.</li>
 *   <li>{@link #type()} is an exact slot and the instance must implement exactly that hook.</li>
 *   <li>{@link #properties()} and {@link #flags()} must be non-null.</li>
 * </ul>
 */
public interface ArcadeModule {
    /** Registry id; path must be {@code <type.key()>/<snake_name>}. */
    Identifier id();

    /** Sole installable-module slot for this module. */
    ModuleType type();

    /** Tunable properties; names must be unique within the module. */
    List<PropertySpec> properties();

    /** Behaviour facts used by the bench diagnostics. */
    Set<ModuleFlag> flags();

    /** Translation root: {@code module.neroarcade.<path-with-slashes-as-dots>}. */
    default String langKey() {
        return "module.neroarcade." + id().getPath().replace('/', '.');
    }

    default String descLangKey() {
        return langKey() + ".desc";
    }

    default String effectLangKey() {
        return langKey() + ".effect";
    }

    /** Ordered args for {@link #effectLangKey()}. */
    default Object[] effectArgs(PropertyValues props) {
        return new Object[0];
    }

    /** Optional genre tag; null when the module has none. */
    @Nullable
    default String genreTag() {
        return null;
    }
}
