/*
 * Runs one match of a game assembled from modules, all sharing a single MatchState. newState sizes
 * that state, start seeds the random source and starts the arena, rule, hazards, pickups,
 * modifier, multiplayer layout and pawns, and step moves the phase from LOBBY through COUNTDOWN
 * and PLAYING to ENDED, one call at a time. Each simulated tick runs in a fixed order: arena,
 * built-in opponent, control, seat masking, modifier, pawn input and movement, hazards, pickups,
 * collision passes, after-tick hooks, housekeeping, and then the rule and multiplayer verdict.
 * Button presses that fall on ticks skipped by the pace divisor are kept in a sticky mask until
 * the next simulated tick.
 */
package za.co.weldedor.neroarcade.runtime;

import java.util.Arrays;
import java.util.Optional;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.HitOutcome;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;

public final class ArcadeRuntime {

    /**
     * The built-in opponent picks a new target only when opponentTicks is a multiple of this
     * value. Between those ticks it keeps steering toward the cached target.
     */
    public static final int OPPONENT_CADENCE = 4;

    private final ResolvedGame game;
    private final MatchState state;
    private final Rng rng;

    /**
     * latest holds this step's raw input per seat. previous holds the input from the last latched
     * step, for press-edge detection. now holds latest with the sticky buttons merged in. Four
     * slots match the four-seat cap enforced in step.
     */
    private final SeatInput[] latest = new SeatInput[4];
    private final SeatInput[] previous = new SeatInput[4];
    private final SeatInput[] now = new SeatInput[4];
    /**
     * Bits of buttons newly pressed on ticks the pace divisor skipped. They are ORed into the next
     * simulated input and cleared by latch.
     */
    private final int[] sticky = new int[4];
    private final Intent[] intents = new Intent[4];
    /**
     * Two separate footprint buffers, so pawnVsPawn can hold the cells of two seats at once. Each
     * is sized entityCapacity + 1, and footprint never writes past its length.
     */
    private final int[] footX;
    private final int[] footY;
    private final int[] otherX;
    private final int[] otherY;

    /**
     * Match length in ticks, taken from the rule's maxSeconds at 20 ticks per second. It is
     * recomputed in start because the rule props may differ by then.
     */
    private int maxTicks;

    /**
     * -1 means there is no built-in opponent. When start adds one, it always takes seat 1.
     */
    private int opponentSeat = -1;

    private SeatInput opponentInput = SeatInput.NONE;

    /**
     * True when the pawn module does not override opponentInput. In that case RuntimeOpponent
     * steers the seat instead of the pawn module.
     */
    private boolean opponentSteers;

    private int opponentTarget = 0;

    private int opponentTicks;

    private int steps;

    private MatchResult result;

    /**
     * The given rng is kept only when it is a view of this state; otherwise a view of the state is
     * created. A runtime built over an already ENDED state rebuilds its result at once, so
     * result() is filled.
     */
    public ArcadeRuntime(ResolvedGame game, MatchState state, Rng rng) {
        this.game = game;
        this.state = state;
        this.rng = rng != null && rng.isViewOf(state) ? rng : Rng.view(state);
        Arrays.fill(latest, SeatInput.NONE);
        Arrays.fill(previous, SeatInput.NONE);
        Arrays.fill(now, SeatInput.NONE);
        Arrays.fill(intents, Intent.NONE);
        int capacity = state.entityCapacity() + 1;
        footX = new int[capacity];
        footY = new int[capacity];
        otherX = new int[capacity];
        otherY = new int[capacity];
        maxTicks = maxTicks();
        if (state.phase == MatchPhase.ENDED) {
            result = buildResult();
        }
    }

    /**
     * Clamps the arena to 4..min(budget, 32) per side, entities to 1..256 and seats to 1..4. With
     * a budget of 64, an arenaWidth of 40 becomes 32 and a width of 2 becomes 4.
     */
    public static MatchState newState(ResolvedGame game, int seats) {
        int side = Math.min(Budgets.maxArenaSide(), 32);
        int w = Math.max(4, Math.min(side, game.arenaWidth()));
        int h = Math.max(4, Math.min(side, game.arenaHeight()));
        int entities = Math.max(1, Math.min(256, Budgets.maxEntities()));
        return new MatchState(w, h, entities, Math.max(1, Math.min(4, seats)));
    }

    /**
     * The seed is set before the arena is built or any hook runs. That way every random draw
     * during setup follows from the seed.
     */
    public void start(long seed) {
        if (state.phase != MatchPhase.LOBBY) {
            throw new IllegalStateException("start() needs a LOBBY state, not " + state.phase);
        }
        rng.setState(seed);
        maxTicks = maxTicks();

        boolean wraps = game.arena().wraps(game.arenaProps());
        state.setWrap(wraps, wraps); // wraps=true ⇒ both axes wrap

        // Build the arena geometry before any module starts or any pawn spawns.
        game.arena().build(ctx(game.arenaProps(), 0));

        // A solo start of a multi-seat-only game either gains a built-in opponent or falls back to
        // solo play. The opponent gets seat 1 with one life and its alive bit, and seatCount
        // becomes 2 before any onMatchStart hook, so modules and spawning see two seats. In the
        // fallback, seatCount stays 1, and the rule is told seat 1 dropped once pawns exist.
        boolean multiSeatOnly = game.flags(ModuleType.RULE).contains(ModuleFlag.MULTI_SEAT_ONLY)
                || game.flags(ModuleType.MULTIPLAYER).contains(ModuleFlag.MULTI_SEAT_ONLY);
        boolean soloFallback = false;
        if (multiSeatOnly && state.seatCount == 1) {
            if (game.multiplayer().runtimeOpponent(game.multiplayerProps())) {
                opponentSeat = 1;
                opponentSteers = usesDefaultOpponent(game.pawn());
                state.seatCount = 2;
                state.aliveSeatMask |= 1 << 1;
                state.seatLives[1] = 1;
            } else {
                soloFallback = true;
            }
        }

        game.rule().onMatchStart(ctx(game.ruleProps(), 0));
        for (int i = 0; i < game.hazards().size(); i++) {
            game.hazards().get(i).onMatchStart(ctx(game.hazardProps().get(i), i));
        }
        for (int i = 0; i < game.pickups().size(); i++) {
            game.pickups().get(i).onMatchStart(ctx(game.pickupProps().get(i), i));
        }
        if (game.modifier().isPresent()) {
            game.modifier().get().onMatchStart(ctx(game.modifierProps().orElseThrow(), 0));
        }

        // With shared lives, seat 0's lives seed the pool and are copied to every seat. A
        // sharedLives of -1 marks that no pool is in use.
        state.layout = game.multiplayer().layout(ctx(game.multiplayerProps(), 0));
        if (game.multiplayer().sharesLives(game.multiplayerProps())) {
            state.sharedLives = state.seatLives[0];
            for (int s = 0; s < state.seatCount; s++) {
                state.seatLives[s] = state.sharedLives;
            }
        } else {
            state.sharedLives = -1;
        }

        ModuleContext pawnCtx = ctx(game.pawnProps(), 0);
        ModuleContext arenaCtx = ctx(game.arenaProps(), 0);
        // This loop runs after the opponent seat is added, so the opponent also spawns at its
        // arena spawn cell.
        for (int s = 0; s < state.seatCount; s++) {
            int[] cell = game.arena().spawnCell(arenaCtx, s);
            game.pawn().spawn(pawnCtx, s, cell[0], cell[1]);
        }

        if (soloFallback) {
            game.rule().onSeatDropped(ctx(game.ruleProps(), 0), 1);
        }

        // The countdown lasts 60 step calls, which is three seconds at the 20-per-second rate used
        // by maxTicks.
        state.phase = MatchPhase.COUNTDOWN;
        state.countdownTicks = 60;
    }

    /**
     * Fewer than four inputs is allowed. Missing slots, null entries and seats beyond seatCount
     * all become NONE. The opponent slot is then overwritten with the input computed on the last
     * simulated tick.
     */
    public void step(SeatInput[] inputs) {
        if (inputs.length > 4) {
            throw new IllegalArgumentException("at most 4 seats");
        }
        steps++;
        for (int s = 0; s < 4; s++) {
            SeatInput in = s < inputs.length ? inputs[s] : null;
            latest[s] = s < state.seatCount && in != null ? in : SeatInput.NONE;
        }
        if (opponentSeat >= 0) {
            latest[opponentSeat] = opponentInput;
        }

        switch (state.phase) {
            case PLAYING -> simulate();
            // The tick that brings the countdown to zero does not simulate; play starts on the
            // next step. Latching here means previous already holds any button held through the
            // countdown.
            case COUNTDOWN -> {
                state.countdownTicks = Math.max(0, state.countdownTicks - 1);
                if (state.countdownTicks == 0) {
                    state.phase = MatchPhase.PLAYING;
                }
                latch();
            }
            case LOBBY, ENDED -> latch();
            default -> {
            }
        }
    }

    /**
     * The divisor is clamped to 1..4. On off-beat ticks, only rising edges are collected and the
     * tick advances; previous is not latched. So a press and release between simulated ticks still
     * reaches the next simulated tick. With divisor 2, a press at tick 5 lands in sticky and tick
     * 6 sees it.
     */
    private void simulate() {
        int divisor = game.pace().divisor(ctx(game.paceProps(), 0));
        divisor = Math.max(1, Math.min(4, divisor));
        state.paceDivisor = divisor;
        if (state.tick % divisor != 0) {
            for (int s = 0; s < state.seatCount; s++) {
                sticky[s] |= latest[s].buttons() & ~previous[s].buttons();
            }
            state.tick++;
            return;
        }

        game.arena().tick(ctx(game.arenaProps(), 0));

        // The opponent decides after the arena ticks and before control runs, so its input is used
        // in this same tick. Without a pawn, the target resets to 0 and the input is NONE. A null
        // from the pawn module also becomes NONE.
        if (opponentSeat >= 0) {
            ModuleContext pawnCtx = ctx(game.pawnProps(), 0);
            boolean pawnUp = hasPawn(opponentSeat);
            if (opponentSteers) {
                if (opponentTicks % OPPONENT_CADENCE == 0) {
                    opponentTarget = pawnUp
                            ? RuntimeOpponent.target(pawnCtx, opponentSeat) : 0;
                }
                opponentInput = pawnUp
                        ? RuntimeOpponent.steer(pawnCtx, opponentSeat, opponentTarget) : SeatInput.NONE;
            } else {
                SeatInput decided = pawnUp
                        ? game.pawn().opponentInput(pawnCtx, opponentSeat) : SeatInput.NONE;
                opponentInput = decided != null ? decided : SeatInput.NONE;
            }
            opponentTicks++;
            latest[opponentSeat] = opponentInput;
        }

        for (int s = 0; s < state.seatCount; s++) {
            SeatInput in = latest[s];
            now[s] = sticky[s] == 0 ? in : SeatInput.of(in.buttons() | sticky[s], in.aimX(), in.aimY());
        }
        ModuleContext controlCtx = ctx(game.controlProps(), 0);
        for (int s = 0; s < state.seatCount; s++) {
            // Control sees the merged input and the last latched input. A null intent is replaced
            // with NONE so later stages never receive null.
            Intent intent = game.control().interpret(controlCtx, s, now[s], previous[s]);
            intents[s] = intent != null ? intent : Intent.NONE;
        }

        ModuleContext mpCtx = ctx(game.multiplayerProps(), 0);
        // Seats outside the multiplayer's active mask, or marked dropped, lose their intent here.
        // This happens after control interprets the input and before the modifier transforms it.
        int active = game.multiplayer().activeSeatMask(mpCtx) & ~state.droppedSeatMask;
        for (int s = 0; s < state.seatCount; s++) {
            if ((active & (1 << s)) == 0) {
                intents[s] = Intent.NONE;
            }
        }
        ModuleContext modCtx = game.modifier().isPresent()
                ? ctx(game.modifierProps().orElseThrow(), 0) : null;
        if (modCtx != null) {
            for (int s = 0; s < state.seatCount; s++) {
                Intent out = game.modifier().get().transformIntent(modCtx, s, intents[s]);
                intents[s] = out != null ? out : Intent.NONE;
            }
        }

        // Every seat's intent is applied before any pawn ticks, so no pawn moves before another
        // seat's input is in place.
        ModuleContext pawnCtx = ctx(game.pawnProps(), 0);
        for (int s = 0; s < state.seatCount; s++) {
            if (hasPawn(s)) {
                game.pawn().applyInput(pawnCtx, s, intents[s]);
            }
        }
        for (int s = 0; s < state.seatCount; s++) {
            if (hasPawn(s)) {
                game.pawn().tick(pawnCtx, s);
            }
        }

        var hazards = game.hazards();
        for (int i = 0; i < hazards.size(); i++) {
            hazards.get(i).tick(ctx(game.hazardProps().get(i), i));
        }

        var pickups = game.pickups();
        for (int i = 0; i < pickups.size(); i++) {
            pickups.get(i).tick(ctx(game.pickupProps().get(i), i));
        }

        // Collisions run after all movement, hazard and pickup ticks, so they test final positions
        // for this tick.
        collisions(pawnCtx);

        if (modCtx != null) {
            game.modifier().get().afterTick(modCtx);
        }
        game.multiplayer().afterTick(mpCtx);

        housekeeping(pawnCtx, mpCtx);

        // A null rule outcome counts as CONTINUE. If the match is still running on its last
        // allowed tick, winners are cleared and it ends in a draw. With maxSeconds 90, maxTicks is
        // 1800, and the draw triggers on tick 1799. That tick count includes skipped pace ticks.
        RuleOutcome outcome = game.rule().evaluate(ctx(game.ruleProps(), 0));
        if (outcome == null) {
            outcome = RuleOutcome.CONTINUE;
        }
        if (outcome == RuleOutcome.CONTINUE && state.tick + 1 >= maxTicks) {
            state.setWinners(0);
            outcome = RuleOutcome.DRAW;
        }
        // The multiplayer module may override the rule's verdict. A null from it keeps the rule's
        // outcome.
        RuleOutcome resolved = game.multiplayer().resolve(mpCtx, outcome);
        if (resolved == null) {
            resolved = outcome;
        }

        // Latching and incrementing the tick happen before the result is built, so the result's
        // tick equals the number of ticks run. Outcomes other than WIN and LOSE are recorded as
        // DRAW.
        latch();
        state.tick++;

        if (resolved != RuleOutcome.CONTINUE) {
            state.phase = MatchPhase.ENDED;
            state.result = switch (resolved) {
                case WIN -> MatchResult.Outcome.WIN.ordinal();
                case LOSE -> MatchResult.Outcome.LOSE.ordinal();
                default -> MatchResult.Outcome.DRAW.ordinal();
            };
            result = buildResult();
        }
    }

    /**
     * All four slots are latched, including unused ones, and each sticky mask is cleared.
     */
    private void latch() {
        for (int s = 0; s < 4; s++) {
            previous[s] = latest[s];
            sticky[s] = 0;
        }
    }

    /**
     * A seat has a pawn only if the seat is alive, its pawn id is non-negative and that entity
     * still exists.
     */
    private boolean hasPawn(int seat) {
        int id = state.pawnId(seat);
        return state.seatAlive(seat) && id >= 0 && state.exists(id);
    }

    /**
     * For each seat, entities are visited in ascending id using lowerBound(id + 1), so removals
     * made by hooks do not cause skips or repeats. The walk stops as soon as the pawn is gone. The
     * seat's own pawn, its own segments and entities with bit 8 set in word 8 are skipped. Word 2
     * and word 3 are shifted right by 8 to give cell coordinates.
     */
    private void collisions(ModuleContext pawnCtx) {
        for (int seat = 0; seat < state.seatCount; seat++) {
            if (!hasPawn(seat)) {
                continue;
            }
            int feet = footprint(seat, footX, footY);
            int id = -1;
            while (hasPawn(seat)) {
                int index = state.lowerBound(id + 1);
                if (index >= state.entityCount) {
                    break;
                }
                int b = index * MatchState.ENTITY_STRIDE;
                id = state.entities[b + 0];
                int kind = state.entities[b + 1];
                int owner = state.entities[b + 6];
                if (id == state.pawnId(seat)
                        || (kind == EntityKind.SEGMENT.ordinal() && owner == seat)
                        || (state.entities[b + 8] & 8) != 0) {
                    continue;
                }
                int cx = state.entities[b + 2] >> 8;
                int cy = state.entities[b + 3] >> 8;
                if (!overlaps(cx, cy, footX, footY, feet)) {
                    continue;
                }
                // The low two bits of aux select a hazard or pickup module by list index. A tag
                // past the end of the list means default handling.
                int tag = state.aux[index] & 3;

                // The pickup module's hook runs first, then the pawn's hook if the pawn survived.
                // The pickup is removed only if it still exists and bit 1 of word 8 is clear.
                if (kind == EntityKind.PICKUP.ordinal()) {
                    if (tag < game.pickups().size()) {
                        game.pickups().get(tag).onCollect(ctx(game.pickupProps().get(tag), tag), seat, id);
                    }
                    if (hasPawn(seat)) {
                        game.pawn().onCollect(pawnCtx, seat, id);
                    }
                    // Consume the pickup unless it is flagged persistent.
                    int still = state.find(id);
                    if (still >= 0 && (state.entities[still * MatchState.ENTITY_STRIDE + 8] & 1) == 0) {
                        state.remove(id);
                    }

                } else if (kind == EntityKind.HAZARD.ordinal()) {
                    // Without a module for the tag, the hazard counts as lethal. A deflect then
                    // falls back to Deflect.reflect.
                    boolean lethal = true;
                    HazardModule hazard = null;
                    ModuleContext hazardCtx = null;
                    if (tag < game.hazards().size()) {
                        hazard = game.hazards().get(tag);
                        PropertyValues props = game.hazardProps().get(tag);
                        hazardCtx = ctx(props, tag);
                        hazard.onHitPawn(hazardCtx, seat, id);
                        lethal = hazard.lethal(props);
                    }
                    if (lethal && hasPawn(seat) && state.exists(id)) {
                        switch (outcome(game.pawn().onHit(pawnCtx, seat, id))) {
                            case DAMAGE -> state.damageSeat(seat, 1);
                            case DEFLECT -> {
                                if (hazard != null) {
                                    hazard.onDeflected(hazardCtx, seat, id, state.pawnId(seat));
                                } else {
                                    Deflect.reflect(state, id);
                                }
                            }
                            default -> {
                            }
                        }
                    }

                } else if (kind == EntityKind.PROJECTILE.ordinal() && owner != seat) {
                    switch (outcome(game.pawn().onHit(pawnCtx, seat, id))) {
                        case DAMAGE -> {
                            state.damageSeat(seat, 1);
                            removeUnlessPersistent(id);
                        }
                        case DEFLECT -> {
                            if (state.exists(id)) {
                                Deflect.reflect(state, id);
                                state.set(id, 6, seat); // a reflected round now works in your favour
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }
        pawnVsPawn(pawnCtx);
        goalPass();
        projectilePass();
    }

    /**
     * A hook that returns null counts as damage.
     */
    private static HitOutcome outcome(HitOutcome fromHook) {
        return fromHook == null ? HitOutcome.DAMAGE : fromHook;
    }

    /**
     * Removes the entity only if it still exists and bit 1 of word 8, the persistent flag, is
     * clear.
     */
    private void removeUnlessPersistent(int id) {
        int index = state.find(id);
        if (index >= 0 && (state.entities[index * MatchState.ENTITY_STRIDE + 8] & 1) == 0) {
            state.remove(id);
        }
    }

    /**
     * Each unordered seat pair is checked once. Each pawn's own cell is tested against the other
     * seat's whole footprint, so a head-on meeting hits both pawns. A head running into the other
     * seat's tail segment hits only the head's seat.
     */
    private void pawnVsPawn(ModuleContext pawnCtx) {
        if (!game.pawn().flags().contains(ModuleFlag.LETHAL_TO_PAWNS)) {
            return;
        }
        for (int a = 0; a < state.seatCount; a++) {
            for (int b = a + 1; b < state.seatCount; b++) {
                if (!hasPawn(a) || !hasPawn(b)) {
                    continue;
                }
                int na = footprint(a, footX, footY);
                int nb = footprint(b, otherX, otherY);
                int pawnA = state.pawnId(a);
                int pawnB = state.pawnId(b);
                boolean aHit = overlaps(state.get(pawnA, 2) >> 8, state.get(pawnA, 3) >> 8, otherX, otherY, nb);
                boolean bHit = overlaps(state.get(pawnB, 2) >> 8, state.get(pawnB, 3) >> 8, footX, footY, na);
                // Evaluate both hits before damaging either pawn.
                HitOutcome outA = aHit ? outcome(game.pawn().onHit(pawnCtx, a, pawnB)) : HitOutcome.IGNORE;
                HitOutcome outB = bHit ? outcome(game.pawn().onHit(pawnCtx, b, pawnA)) : HitOutcome.IGNORE;
                if (outA == HitOutcome.DAMAGE) {
                    state.damageSeat(a, 1);
                }
                if (outB == HitOutcome.DAMAGE) {
                    state.damageSeat(b, 1);
                }
            }
        }
    }

    /**
     * Hazards and projectiles standing on a goal cell score against that goal's seat. Goal values
     * outside 0..seatCount-1 are ignored.
     */
    private void goalPass() {
        int id = -1;
        for (;;) {
            int index = state.lowerBound(id + 1);
            if (index >= state.entityCount) {
                break;
            }
            int b = index * MatchState.ENTITY_STRIDE;
            id = state.entities[b + 0];
            int kind = state.entities[b + 1];
            if (kind != EntityKind.HAZARD.ordinal() && kind != EntityKind.PROJECTILE.ordinal()) {
                continue;
            }
            if ((state.entities[b + 8] & 8) != 0) {
                continue;
            }
            int goal = Cell.goalSeat(state.cell(state.entities[b + 2] >> 8, state.entities[b + 3] >> 8));
            if (goal < 0 || goal >= state.seatCount) {
                continue;
            }
            // A projectile on its owner's own goal is left alone. Otherwise it deals one damage
            // and is removed.
            if (kind != EntityKind.HAZARD.ordinal()) {
                if (state.entities[b + 6] != goal) { // a projectile never scores on its owner's goal
                    state.damageSeat(goal, 1);
                    state.remove(id);
                }
                continue;
            }
            // A hazard always deals one damage. Its module then decides what happens to it through
            // onGoal; with no module, the hazard is removed.
            int tag = state.aux[index] & 3;
            state.damageSeat(goal, 1);
            if (tag < game.hazards().size()) {
                game.hazards().get(tag).onGoal(ctx(game.hazardProps().get(tag), tag), id, goal);
            } else {
                state.remove(id);
            }
        }
    }

    /**
     * Each projectile is checked against every hazard on its cell. A hazard module handles the
     * shot, or the hazard takes one damage if there is no module. The inner walk ends once the
     * projectile is removed, so only a persistent projectile can strike several hazards in the
     * same cell.
     */
    private void projectilePass() {
        int pid = -1;
        for (;;) {
            int index = state.lowerBound(pid + 1);
            if (index >= state.entityCount) {
                break;
            }
            int b = index * MatchState.ENTITY_STRIDE;
            pid = state.entities[b + 0];
            if (state.entities[b + 1] != EntityKind.PROJECTILE.ordinal()
                    || (state.entities[b + 8] & 8) != 0) {
                continue;
            }
            int cx = state.entities[b + 2] >> 8;
            int cy = state.entities[b + 3] >> 8;
            int owner = state.entities[b + 6];
            int hid = -1;
            while (state.exists(pid)) {
                int h = state.lowerBound(hid + 1);
                if (h >= state.entityCount) {
                    break;
                }
                int hb = h * MatchState.ENTITY_STRIDE;
                hid = state.entities[hb + 0];
                if (state.entities[hb + 1] != EntityKind.HAZARD.ordinal()
                        || (state.entities[hb + 8] & 8) != 0) {
                    continue;
                }
                if (state.entities[hb + 2] >> 8 != cx || state.entities[hb + 3] >> 8 != cy) {
                    continue;
                }
                int tag = state.aux[h] & 3;
                if (tag < game.hazards().size()) {
                    game.hazards().get(tag).onShot(ctx(game.hazardProps().get(tag), tag), owner, hid, pid);
                } else {
                    state.damageEntity(hid, 1);
                }
                removeUnlessPersistent(pid);
            }
        }
    }

    /**
     * Collects the cells of the seat's pawn and its segments by scanning the entity array in
     * storage order. It stops when the buffer is full and returns how many cells were written.
     */
    private int footprint(int seat, int[] xs, int[] ys) {
        int n = 0;
        int pawn = state.pawnId(seat);
        for (int i = 0; i < state.entityCount && n < xs.length; i++) {
            int b = i * MatchState.ENTITY_STRIDE;
            int id = state.entities[b + 0];
            boolean mine = id == pawn
                    || (state.entities[b + 1] == EntityKind.SEGMENT.ordinal() && state.entities[b + 6] == seat);
            if (mine) {
                xs[n] = state.entities[b + 2] >> 8;
                ys[n] = state.entities[b + 3] >> 8;
                n++;
            }
        }
        return n;
    }

    private static boolean overlaps(int cx, int cy, int[] xs, int[] ys, int n) {
        for (int i = 0; i < n; i++) {
            if (xs[i] == cx && ys[i] == cy) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entity with ttl 1 drops to 0 and is removed, and the same index is examined again after
     * the removal. A ttl of zero or less is left untouched.
     */
    private void housekeeping(ModuleContext pawnCtx, ModuleContext mpCtx) {
        int i = 0;
        while (i < state.entityCount) {
            int b = i * MatchState.ENTITY_STRIDE;
            int ttl = state.entities[b + 9];
            if (ttl > 0) {
                state.entities[b + 9] = ttl - 1;
                if (ttl - 1 == 0) {
                    state.remove(state.entities[b + 0]);
                    continue;
                }
            }
            i++;
        }

        for (int s = 0; s < state.seatCount; s++) {
            // The status flags are single bits, so doubling flag visits each one from SPEED to
            // STUN.
            for (int flag = SeatState.SPEED; flag <= SeatState.STUN; flag <<= 1) {
                int left = state.statusTicks(s, flag);
                if (left > 0) {
                    state.setStatus(s, flag, left - 1);
                }
            }
        }

        if (state.timerTicks > 0) {
            state.timerTicks--;
        }

        // The active mask is fetched lazily, at most once per call. A seat whose respawn count
        // reaches zero comes back only if it is alive and active, and then gets a shield lasting
        // at least 20 ticks.
        int active = -1;
        for (int s = 0; s < state.seatCount; s++) {
            if (state.seatRespawnTicks[s] > 0 && --state.seatRespawnTicks[s] == 0 && state.seatAlive(s)) {
                if (active == -1) {
                    active = game.multiplayer().activeSeatMask(mpCtx);
                }
                if ((active & (1 << s)) != 0) {
                    game.pawn().onRespawn(pawnCtx, s);
                    state.setStatus(s, SeatState.SHIELD, Math.max(state.statusTicks(s, SeatState.SHIELD), 20));
                }
            }
        }
    }

    /**
     * Out-of-range or already-dropped seats are ignored, so the rule hears about each drop only
     * once. After a drop, simulate gives that seat NONE intents.
     */
    public void dropSeat(int seat) {
        if (seat < 0 || seat >= state.seatCount || (state.droppedSeatMask & (1 << seat)) != 0) {
            return;
        }
        state.droppedSeatMask |= 1 << seat;
        game.rule().onSeatDropped(ctx(game.ruleProps(), 0), seat);
    }

    public MatchState state() {
        return state;
    }

    public ResolvedGame game() {
        return game;
    }

    public Optional<MatchResult> result() {
        return Optional.ofNullable(result);
    }

    public int steps() {
        return steps;
    }

    public int opponentSeat() {
        return opponentSeat;
    }

    /**
     * getMethod finds the public opponentInput method. If that method is still declared by
     * PawnModule itself, the pawn does not override it. Any lookup failure counts as an override.
     */
    static boolean usesDefaultOpponent(PawnModule pawn) {
        try {
            return pawn.getClass().getMethod("opponentInput", ModuleContext.class, int.class)
                    .getDeclaringClass() == PawnModule.class;
        } catch (NoSuchMethodException | SecurityException e) {
            return false;
        }
    }

    /**
     * The rule's time limit is raised to at least one second, then converted to 20 ticks per
     * second in long arithmetic and capped at Integer.MAX_VALUE. A maxSeconds of 0 gives 20 ticks.
     */
    private int maxTicks() {
        long seconds = Math.max(1, game.rule().maxSeconds(game.ruleProps()));
        return (int) Math.min(Integer.MAX_VALUE, seconds * 20L);
    }

    /**
     * A new context is built on every call, so each hook sees the current tick. stackIndex tells a
     * hazard or pickup which list entry it is.
     */
    private ModuleContext ctx(PropertyValues props, int stackIndex) {
        return new ModuleContext(state, props, rng, game, state.tick, stackIndex);
    }

    /**
     * The stored outcome ordinal is clamped to the last Outcome. Scores are copied only for the
     * seats in use.
     */
    private MatchResult buildResult() {
        MatchResult.Outcome[] outcomes = MatchResult.Outcome.values();
        int[] scores = Arrays.copyOf(state.seatScore, state.seatCount);
        return new MatchResult(outcomes[Math.min(state.result, outcomes.length - 1)],
                state.winnersMask, scores, state.tick, state.stateHash());
    }
}
