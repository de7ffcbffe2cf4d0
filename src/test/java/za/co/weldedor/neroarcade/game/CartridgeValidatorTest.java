/*
 * Checks CartridgeValidator from both sides, after ArcadeModules.init so that module ids resolve.
 * A table of broken cartridge documents, each made from ArcadeRuntimeTest.cartridge by one edit,
 * must each throw a ValidationError carrying its own code. A full cartridge, with every kind of
 * field and property, must come back equal after a JSON round trip and after an encode and decode
 * round trip.
 */
package za.co.weldedor.neroarcade.game;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest.cartridge;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import za.co.weldedor.neroarcade.game.ValidationError.Code;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;

class CartridgeValidatorTest {

    @BeforeAll
    static void modules() {
        ArcadeModules.init();
    }

    @Test
    void eachBrokenCartridgeIsRefusedWithItsOwnCode() {
        String ok = cartridge("");
        // Map.of throws on a duplicate key, so the nine broken documents must all differ. Examples
        // of the edits: an empty title, an upper-case id, schema 2, the title removed, an unknown
        // slot, an unknown module, a rule in the pawn slot, four score orbs in one pickup slot,
        // and a cursor speed of 9.
        Map<String, Code> cases = Map.of(
                ok.replace("\"Test Cart\"", "\"\""), Code.BAD_TITLE,
                ok.replace("abcdefghijklmnop", "ABCDEFGHIJKLMNOP"), Code.BAD_ID,
                ok.replace("\"schema\": 1", "\"schema\": 2"), Code.NEWER_SCHEMA,
                ok.replace("\"title\": \"Test Cart\",", ""), Code.MALFORMED,
                cartridge("\"weapon\": []"), Code.UNKNOWN_SLOT,
                cartridge("\"pawn\": [{\"id\": \"neroarcade:pawn/nope\"}]"), Code.UNKNOWN_MODULE,
                cartridge("\"pawn\": [{\"id\": \"neroarcade:rule/score_target\"}]"), Code.WRONG_SLOT,
                cartridge("\"pickup\": [{\"id\": \"neroarcade:pickup/score_orb\"},"
                        + " {\"id\": \"neroarcade:pickup/score_orb\"}, {\"id\": \"neroarcade:pickup/score_orb\"},"
                        + " {\"id\": \"neroarcade:pickup/score_orb\"}]"), Code.STACK_OVERFLOW,
                cartridge("\"pawn\": [{\"id\": \"neroarcade:pawn/cursor\", \"props\": {\"speed\": 9}}]"), Code.BAD_PROPERTY);
        // assertAll runs every case and reports all failures together. Each case is named by the
        // code it expects.
        assertAll(cases.entrySet().stream().map(c -> (Executable) () -> assertEquals(c.getValue(),
                assertThrows(ValidationError.class, () -> CartridgeValidator.decodeJson(c.getKey(), 16384),
                        c.getValue().name()).code)));
    }

    @Test
    void aCartridgeSurvivesJsonAndNbtRoundTrips() throws ValidationError {
        // The document covers author_credit, an author UUID, a lineage entry, a negative seed,
        // string, integer and boolean properties, and two entries in one slot.
        GameDef def = CartridgeValidator.decodeJson("""
                {"schema": 1, "id": "abcdefghijklmnop", "title": "Round Trip", "author_credit": "Nero",
                 "author": "123e4567-e89b-12d3-a456-426614174000", "lineage": ["bbbbbbbbbbbbbbbb"], "seed": -5,
                 "slots": {"arena": [{"id": "neroarcade:arena/grid_16", "props": {"obstacles": "pillars"}}],
                           "hazard": [{"id": "neroarcade:hazard/bouncing_ball", "props": {"count": 2}},
                                      {"id": "neroarcade:hazard/chaser"}],
                           "rule": [{"id": "neroarcade:rule/reach_exit", "props": {"needs_key": true}}]},
                 "created_at": 1700000000123, "revision": 3}""", 16384);
        assertEquals(2, def.slot(ModuleType.HAZARD).size());
        // The definition is written out with GameDefCodecs.toJson and read back through the
        // validator, so it must survive the same checks again.
        assertEquals(def, CartridgeValidator.decodeJson(GameDefCodecs.toJson(def), 16384));
        assertEquals(def, CartridgeValidator.decode(CartridgeValidator.encode(def)));
    }
}
