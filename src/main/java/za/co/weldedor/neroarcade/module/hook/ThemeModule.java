package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;

/** Supplies the palette, sprite set and sounds of a game. */
public interface ThemeModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.THEME;
    }

    ThemeSpec spec(PropertyValues props);
}
