/*
 * Gathers every translation key the code builds for the registered modules and checks each one
 * against the loaded Language. These are module name, description and effect keys, genre tags,
 * rule HUD keys, property and constant keys, and control legends. Keys from ModuleType,
 * BenchWarning and ValidationError.Code are added too. Effect lines are also rendered under the
 * defaults and under one-property variations. None may render text still containing "neroarcade.",
 * which would mean an argument's key failed to resolve.
 */
package za.co.weldedor.neroarcade.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.exchange.GenreTags;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.module.hook.ControlModule;
import za.co.weldedor.neroarcade.module.hook.RuleModule;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;

/** The keys the code builds for the registered modules, resolved through the shipped en_us.json. */
class LangKeysTest {

    @Test
    void everyKeyBuiltForTheRegisteredModulesIsInTheLangFile() throws ValidationError {
        ArcadeModules.init();
        List<String> keys = new ArrayList<>();
        List<Component> effects = new ArrayList<>();
        for (ArcadeModule m : ModuleRegistry.all()) {
            keys.addAll(List.of(m.langKey(), m.descLangKey(), m.effectLangKey()));
            if (m.genreTag() != null) {
                keys.add(GenreTags.langKey(m.genreTag()));
            }
            if (m instanceof RuleModule rule) {
                keys.add(rule.hudLangKey());
            }
            // The effect line and the legend under the defaults and under every other enum or toggle value.
            PropertyValues defaults = PropertyValues.defaults(m);
            // The variants are the defaults, plus one for each enum constant, plus one with each
            // boolean flipped. A module with a three-constant enum and one boolean gives 1 + 3 + 1
            // = 5 variants. Combinations of changes are not covered.
            List<PropertyValues> variants = new ArrayList<>(List.of(defaults));
            for (PropertySpec p : m.properties()) {
                keys.add(p.langKey(m));
                for (String c : p.constants()) {
                    keys.add(p.constantLangKey(m, c));
                    // The default constant is among them too, which repeats the defaults but does
                    // no harm.
                    variants.add(defaults.with(p.name(), new PropertyValue.EnumValue(c)));
                }
                if (p.kind() == PropertyKind.BOOL) {
                    variants.add(defaults.with(p.name(), new PropertyValue.BoolValue(!defaults.getBool(p.name()))));
                }
            }
            for (PropertyValues v : variants) {
                effects.add(Component.translatable(m.effectLangKey(), m.effectArgs(v)));
                if (m instanceof ControlModule control) {
                    keys.addAll(control.legend(v));
                }
            }
        }
        for (ModuleType type : ModuleType.values()) {
            keys.addAll(List.of(type.langKey(), type.descLangKey()));
        }
        for (BenchWarning warning : BenchWarning.values()) {
            keys.add(warning.langKey());
        }
        for (ValidationError.Code code : ValidationError.Code.values()) {
            keys.add(code.langKey());
        }

        // Missing keys are listed once each, and the expected empty list makes the failure print
        // them all.
        assertEquals(List.of(), keys.stream().filter(k -> !Language.getInstance().has(k)).distinct().toList());
        for (Component effect : effects) {
            // Minecraft renders a missing key as the key itself, so a leftover "neroarcade." marks
            // an untranslated argument.
            assertFalse(effect.getString().contains("neroarcade."), effect.getString());
        }
    }
}
