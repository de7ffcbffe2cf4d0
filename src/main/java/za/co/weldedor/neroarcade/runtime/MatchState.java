package za.co.weldedor.neroarcade.runtime;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.IntConsumer;

import za.co.weldedor.neroarcade.module.hook.SeatLayout;

/**
 * Per-match mutable state: arena, entities, seats, timers and phase.
 *
 * <p>A whole match can be snapshot by copy ({@link #copy}), and has canonical
 * byte encodings for keyframes and deltas.
 *
 * <p><b>Entities</b> are records packed into an {@code int[]},
 * {@link #ENTITY_STRIDE} = 10 words each {@code [id, kind, x, y, vx, vy,
 * ownerSeat, healthOrCount, flags, ttlTicks]}, plus one {@code aux} word per
 * record for mode rules. The list holds entities sorted ascending by id, so
 * iteration order is defined by the ids and lookup by id is a binary search.
 * Ids are handed out from a counter that cycles below 65535, skipping ids
 * still in use. Removal shifts the list left in O(n).
 *
 * <p><b>Seat state</b> is held in fixed per-seat arrays for up to 4 seats.
 */
public final class MatchState {

    private static final int MAX_SEATS = 4; // size of the per-seat arrays
    private static final int ID_LIMIT = 65535; // entity ids cycle below this

    /** Fixed-point unit: 8 fractional bits. */
    public static final int FP_SHIFT = 8;
    public static final int FP = 1 << FP_SHIFT;
    public static final int ENTITY_STRIDE = 10;
    /** Default gravity in fixed-point units per tick squared. */
    public static final int DEFAULT_GRAVITY = 32;

    static final int KIND_KEYFRAME = 0;
    static final int KIND_DELTA = 1;

    // Arena.
    int width, height;
    byte[] cells;
    boolean wrapX, wrapY;
    int gravity; // u per tick^2
    int fogRadius;

    // Entities: sorted ascending by id, so lookup is binary search and every
    // iteration order is defined by the data.
    int[] entities; // ENTITY_STRIDE words per record
    int[] aux; // one mode word per record
    int entityCount;
    int nextEntityId;

    // Seats.
    int seatCount;
    int[] seatScore = new int[MAX_SEATS];
    int[] seatLives = new int[MAX_SEATS];
    int[] seatStatusFlags = new int[MAX_SEATS];
    int[] seatStatusTicks = new int[MAX_SEATS];
    int[] seatPawnId = new int[MAX_SEATS]; // -1 = no live avatar
    int[] seatRespawnTicks = new int[MAX_SEATS];
    int aliveSeatMask;
    int droppedSeatMask;
    SeatLayout layout;
    int sharedLives; // -1 = not a shared-lives mode

    // Timers and phase.
    MatchPhase phase = MatchPhase.LOBBY;
    int tick, countdownTicks, timerTicks;
    int paceDivisor = 1;
    int winnersMask, result;
    long rngState;

    MatchState(int width, int height, int entityCapacity, int seats) {
        if (width < 1 || height < 1 || width > 32 || height > 32) // 32x32 ceiling
            throw new IllegalArgumentException("arena " + width + "x" + height + " out of range");
        if (seats < 1 || seats > MAX_SEATS)
            throw new IllegalArgumentException("seats out of range: " + seats);
        if (entityCapacity < 0 || entityCapacity > 256)
            throw new IllegalArgumentException("entity capacity out of range: " + entityCapacity);
        this.width = width;
        this.height = height;
        this.cells = new byte[width * height];
        this.gravity = DEFAULT_GRAVITY;
        this.entities = new int[entityCapacity * ENTITY_STRIDE];
        this.aux = new int[entityCapacity];
        this.seatCount = seats;
        Arrays.fill(seatPawnId, -1);
        for (int s = 0; s < seats; s++) seatLives[s] = 1;
        this.aliveSeatMask = (1 << seats) - 1;
        this.sharedLives = -1;
    }

    // ------------------------------------------------------------------
    // Entities
    // ------------------------------------------------------------------

    /**
     * Spawn into the live list in sorted array order. Returns the
     * new id, or -1 if the budget is exhausted. The aux tag is masked to 2 bits.
     */
    public int spawn(EntityKind kind, int xUnits, int yUnits, int ownerSeat, int tag) {
        if (entityCount >= aux.length) return -1;
        int id = nextEntityId;
        while (find(id) >= 0) { // skip ids still in use
            id = (id + 1) % ID_LIMIT;
        }
        nextEntityId = (id + 1) % ID_LIMIT;
        int index = lowerBound(id);
        insertAt(index);
        int b = index * ENTITY_STRIDE;
        entities[b] = id;
        entities[b + 1] = kind.ordinal();
        entities[b + 2] = xUnits;
        entities[b + 3] = yUnits;
        entities[b + 4] = 0;
        entities[b + 5] = 0;
        entities[b + 6] = ownerSeat;
        entities[b + 7] = 1;
        entities[b + 8] = 0;
        entities[b + 9] = -1;
        aux[index] = tag & 3;
        return id;
    }

    /** Remove one entity, shifting the sorted list left. Unknown ids are a no-op. */
    public void remove(int id) {
        int index = find(id);
        if (index < 0) return;
        int tail = entityCount - index - 1;
        System.arraycopy(entities, (index + 1) * ENTITY_STRIDE, entities, index * ENTITY_STRIDE, tail * ENTITY_STRIDE);
        System.arraycopy(aux, index + 1, aux, index, tail);
        entityCount--;
        Arrays.fill(entities, entityCount * ENTITY_STRIDE, (entityCount + 1) * ENTITY_STRIDE, 0);
        aux[entityCount] = 0;
    }

    /** Dense array index of {@code id}, or -1. Binary search. */
    public int find(int id) {
        int lo = 0, hi = entityCount - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int mid_id = entities[mid * ENTITY_STRIDE];
            if (mid_id < id) lo = mid + 1;
            else if (mid_id > id) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    /** True while {@code id} names a live entity. */
    public boolean exists(int id) {
        return find(id) >= 0;
    }

    public int get(int id, int field) {
        checkField(field);
        return entities[indexOf(id) * ENTITY_STRIDE + field];
    }

    public void set(int id, int field, int value) {
        checkField(field);
        if (field == 0) throw new IllegalArgumentException("an entity's id cannot change");
        entities[indexOf(id) * ENTITY_STRIDE + field] = value;
    }

    /** The entity's aux word, reserved for mode rules. */
    public int aux(int id) {
        return aux[indexOf(id)];
    }

    public void setAux(int id, int value) {
        aux[indexOf(id)] = value;
    }

    public int tag(int id) {
        return aux(id) & 3;
    }

    /**
     * Visit matching entity ids in ascending id order and return how many were
     * visited. The visitor may spawn or remove entities; iteration resumes after
     * the id just visited.
     */
    public int forEach(EntityKind kind, IntConsumer visitor) {
        int visited = 0;
        for (int i = 0; i < entityCount; ) {
            int b = i * ENTITY_STRIDE;
            int id = entities[b];
            if (kind != null && entities[b + 1] != kind.ordinal()) {
                i++;
                continue;
            }
            visitor.accept(id);
            visited++;
            int now = find(id);
            i = now >= 0 ? now + 1 : lowerBound(id);
        }
        return visited;
    }

    public int count(EntityKind kind) {
        if (kind == null) return entityCount;
        int n = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i * ENTITY_STRIDE + 1] == kind.ordinal()) n++;
        }
        return n;
    }

    public int entityCount() {
        return entityCount;
    }

    /** Maximum number of live entities. */
    public int entityCapacity() {
        return aux.length;
    }

    /** Id of the {@code i}th live entity in array order (reader enumeration). */
    public int entityIdAt(int i) {
        if (i < 0 || i >= entityCount) throw new IndexOutOfBoundsException(i);
        return entities[i * ENTITY_STRIDE];
    }

    /** True when the entity's position floors to tile ({@code tileX}, {@code tileY}). */
    public boolean occupies(int id, int tileX, int tileY) {
        int b = indexOf(id) * ENTITY_STRIDE;
        return (entities[b + 2] >> FP_SHIFT) == tileX && (entities[b + 3] >> FP_SHIFT) == tileY;
    }

    /**
     * True when an entity with the solid flag (flag bit 2) sits on the tile.
     * Wrapping axes fold the tile coordinates first.
     */
    public boolean solidAt(int tileX, int tileY) {
        if (wrapX) tileX = Math.floorMod(tileX, width);
        if (wrapY) tileY = Math.floorMod(tileY, height);
        for (int i = 0; i < entityCount; i++) {
            int b = i * ENTITY_STRIDE;
            if (((entities[b + 8] & 2) != 0)
                    && (entities[b + 2] >> FP_SHIFT) == tileX
                    && (entities[b + 3] >> FP_SHIFT) == tileY) return true;
        }
        return false;
    }

    /**
     * Take health from one entity. It is removed when its health reaches zero.
     * Returns true when it died.
     */
    public boolean damageEntity(int id, int amount) {
        int i = find(id);
        if (i < 0 || amount <= 0) return false;
        int b = i * ENTITY_STRIDE;
        int hp = entities[b + 7] - amount;
        if (hp <= 0) {
            remove(id);
            return true;
        }
        entities[b + 7] = hp;
        return false;
    }

    // ------------------------------------------------------------------
    // Arena
    // ------------------------------------------------------------------

    /** Tile value; wrapping axes fold, and tiles off the board read as 1. */
    public byte cell(int tileX, int tileY) {
        if (wrapX) tileX = Math.floorMod(tileX, width);
        if (wrapY) tileY = Math.floorMod(tileY, height);
        if (tileX < 0 || tileY < 0 || tileX >= width || tileY >= height) return 1;
        return cells[tileY * width + tileX];
    }

    /** Edit one tile; tiles off the board are ignored. */
    public void setCell(int tileX, int tileY, byte tile) {
        if (wrapX) tileX = Math.floorMod(tileX, width);
        if (wrapY) tileY = Math.floorMod(tileY, height);
        if (tileX < 0 || tileY < 0 || tileX >= width || tileY >= height) return;
        cells[tileY * width + tileX] = tile;
    }

    /** Wrap a fixed-point x onto the board when the x axis wraps. */
    public int wrapX(int xUnits) {
        return wrapX ? Math.floorMod(xUnits, width << FP_SHIFT) : xUnits;
    }

    public int wrapY(int yUnits) {
        return wrapY ? Math.floorMod(yUnits, height << FP_SHIFT) : yUnits;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean wrapsX() {
        return wrapX;
    }

    public boolean wrapsY() {
        return wrapY;
    }

    public int gravity() {
        return gravity;
    }

    public int fogRadius() {
        return fogRadius;
    }

    /** Raw tile at a flat index. */
    public byte cellAt(int index) {
        return cells[index];
    }

    // ------------------------------------------------------------------
    // Seats
    // ------------------------------------------------------------------

    public void addScore(int seat, int delta) {
        if (validSeat(seat)) seatScore[seat] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) seatScore[seat] + delta));
    }

    /**
     * Remove a live seat's body and take lives. In shared-lives modes the shared
     * counter is decremented and mirrored into each seat; when it runs out every
     * seat dies. Seats that are respawning or have status flag 2 set are skipped.
     */
    public void damageSeat(int seat, int amount) {
        if (!validSeat(seat) || amount <= 0 || (aliveSeatMask & (1 << seat)) == 0)
            return;
        if (seatRespawnTicks[seat] > 0 || (seatStatusFlags[seat] & SeatState.SHIELD) != 0)
            return;
        removeSeatBody(seat);
        if (sharedLives >= 0) {
            sharedLives = Math.max(0, sharedLives - amount);
            for (int s = 0; s < seatCount; s++) seatLives[s] = sharedLives;
            if (sharedLives == 0) {
                for (int s = 0; s < seatCount; s++) {
                    removeSeatBody(s);
                    seatRespawnTicks[s] = 0;
                }
                aliveSeatMask = 0;
                return;
            }
        } else {
            seatLives[seat] = Math.max(0, seatLives[seat] - amount);
            if (seatLives[seat] == 0) {
                aliveSeatMask &= ~(1 << seat);
                return;
            }
        }
        seatRespawnTicks[seat] = 20;
    }

    /** Remove the seat's pawn plus the segments and projectiles it owns. */
    public void removeSeatBody(int seat) {
        if (!validSeat(seat)) return;
        if (seatPawnId[seat] >= 0) {
            remove(seatPawnId[seat]);
            seatPawnId[seat] = -1;
        }
        for (int i = 0; i < entityCount; ) {
            int b = i * ENTITY_STRIDE;
            int kind = entities[b + 1];
            if ((kind == EntityKind.SEGMENT.ordinal() || kind == EntityKind.PROJECTILE.ordinal())
                    && entities[b + 6] == seat) remove(entities[b]);
            else i++;
        }
    }

    /** Set or clear one status flag; ticks are clamped to 0..1023 and zero clears the flag. */
    public void setStatus(int seat, int flag, int ticks) {
        if (!validSeat(seat)) return;
        int clamped = Math.max(0, Math.min(SeatState.MAX_TICKS, ticks));
        seatStatusTicks[seat] = SeatState.withTicks(seatStatusTicks[seat], flag, clamped);
        if (clamped > 0) seatStatusFlags[seat] |= flag;
        else seatStatusFlags[seat] &= ~flag;
    }

    public void setLives(int seat, int lives) {
        if (validSeat(seat)) seatLives[seat] = Math.max(0, Math.min(255, lives));
    }

    public void setPawnId(int seat, int id) {
        if (validSeat(seat)) seatPawnId[seat] = id;
    }

    public int score(int seat) {
        return validSeat(seat) ? seatScore[seat] : 0;
    }

    public int lives(int seat) {
        return validSeat(seat) ? seatLives[seat] : 0;
    }

    public int statusFlags(int seat) {
        return validSeat(seat) ? seatStatusFlags[seat] : 0;
    }

    public int statusTicks(int seat, int flag) {
        return validSeat(seat) ? SeatState.ticks(seatStatusTicks[seat], flag) : 0;
    }

    public int pawnId(int seat) {
        return validSeat(seat) ? seatPawnId[seat] : -1;
    }

    public int respawnTicks(int seat) {
        return validSeat(seat) ? seatRespawnTicks[seat] : 0;
    }

    public boolean seatAlive(int seat) {
        return validSeat(seat) && (aliveSeatMask & (1 << seat)) != 0;
    }

    public int aliveSeatMask() {
        return aliveSeatMask;
    }

    public int droppedSeatMask() {
        return droppedSeatMask;
    }

    public int seatCount() {
        return seatCount;
    }

    public int sharedLives() {
        return sharedLives;
    }

    public SeatLayout layout() {
        return layout;
    }

    // ------------------------------------------------------------------
    // Timers and match-end bookkeeping
    // ------------------------------------------------------------------

    public void setTimerTicks(int ticks) {
        timerTicks = Math.max(0, ticks);
    }

    /** Bitmap of winning seats, masked to 4 bits. */
    public void setWinners(int seatMask) {
        winnersMask = seatMask & 15;
    }

    /** Set gravity to a percentage (0..100) of the default. */
    public void setGravityPercent(int percentage) {
        gravity = DEFAULT_GRAVITY * Math.max(0, Math.min(100, percentage)) / 100;
    }

    public void setWrap(boolean wrapX, boolean wrapY) {
        this.wrapX = wrapX;
        this.wrapY = wrapY;
    }

    public void setFogRadius(int radius) {
        this.fogRadius = Math.max(0, Math.min(255, radius));
    }

    // ------------------------------------------------------------------
    // Timers and phase
    // ------------------------------------------------------------------

    public int tick() {
        return tick;
    }

    public MatchPhase phase() {
        return phase;
    }

    public int countdownTicks() {
        return countdownTicks;
    }

    public int timerTicks() {
        return timerTicks;
    }

    public int paceDivisor() {
        return paceDivisor;
    }

    public int winnersMask() {
        return winnersMask;
    }

    public int result() {
        return result;
    }

    public long rngState() {
        return rngState;
    }

    // ------------------------------------------------------------------
    // Copy and canonical bytes
    // ------------------------------------------------------------------

    /** A whole-match snapshot by copy. */
    public MatchState copy() {
        MatchState c = new MatchState(width, height, aux.length, seatCount);
        System.arraycopy(cells, 0, c.cells, 0, cells.length);
        c.wrapX = wrapX;
        c.wrapY = wrapY;
        c.gravity = gravity;
        c.fogRadius = fogRadius;

        System.arraycopy(entities, 0, c.entities, 0, entities.length);
        System.arraycopy(aux, 0, c.aux, 0, aux.length);
        c.entityCount = entityCount;
        c.nextEntityId = nextEntityId;

        c.seatScore = seatScore.clone();
        c.seatLives = seatLives.clone();
        c.seatStatusFlags = seatStatusFlags.clone();
        c.seatStatusTicks = seatStatusTicks.clone();
        c.seatPawnId = seatPawnId.clone();
        c.seatRespawnTicks = seatRespawnTicks.clone();
        c.aliveSeatMask = aliveSeatMask;
        c.droppedSeatMask = droppedSeatMask;
        c.layout = layout;
        c.sharedLives = sharedLives;

        c.phase = phase;
        c.tick = tick;
        c.countdownTicks = countdownTicks;
        c.timerTicks = timerTicks;
        c.paceDivisor = paceDivisor;
        c.winnersMask = winnersMask;
        c.result = result;
        c.rngState = rngState;
        return c;
    }

    /** Hash of this state. */
    public long stateHash() {
        return StateHash.of(this);
    }

    /**
     * Canonical keyframe bytes: fixed-width header scalars, per-seat state, the
     * cells, every entity record in ascending id order and the id counter. Cells
     * use byte run-length encoding only when it is strictly smaller than the
     * packed grid.
     */
    public void writeKeyframe(IntConsumer out) {
        writeKeyframe(out, false, false);
    }

    /**
     * Keyframe with optional masking: {@code view} writes the seat status ticks
     * and the RNG state as zero, {@code ignoreTick} writes the tick as zero.
     */
    void writeKeyframe(IntConsumer out, boolean view, boolean ignoreTick) {
        u8(out, KIND_KEYFRAME);
        u32(out, ignoreTick ? 0 : tick);
        u8(out, phase.ordinal());
        u8(out, seatCount);
        u8(out, paceDivisor);
        u8(out, (wrapX ? 1 : 0) | (wrapY ? 2 : 0));
        u16(out, width);
        u16(out, height);
        u16(out, gravity);
        u8(out, fogRadius);
        u32(out, timerTicks);
        u32(out, countdownTicks);
        u8(out, winnersMask);
        u8(out, result);
        u8(out, aliveSeatMask);
        u8(out, droppedSeatMask);
        u32(out, sharedLives);
        for (int s = 0; s < MAX_SEATS; s++) {
            u32(out, seatScore[s]);
            u8(out, seatLives[s]);
            u8(out, seatStatusFlags[s]);
            u32(out, view ? 0 : seatStatusTicks[s]);
            u16(out, seatPawnId[s] < 0 ? 65535 : seatPawnId[s]);
            u8(out, seatRespawnTicks[s]);
        }
        u64(out, view ? 0L : rngState);

        int runs = rleRuns();
        if (2 * runs < cells.length) {
            u8(out, 1);
            for (int i = 0; i < cells.length; ) {
                byte v = cells[i];
                int run = 1;
                while (i + run < cells.length && cells[i + run] == v && run < 255) run++;
                u8(out, v);
                u8(out, run);
                i += run;
            }
        } else {
            u8(out, 0);
            for (byte v : cells) u8(out, v);
        }

        u16(out, entityCount);
        for (int i = 0; i < entityCount; i++) writeRecord(out, i);
        u16(out, nextEntityId);
    }

    private int rleRuns() {
        int runs = 0;
        for (int i = 0; i < cells.length; runs++) {
            byte v = cells[i];
            int run = 1;
            while (i + run < cells.length && cells[i + run] == v && run < 255) run++;
            i += run;
        }
        return runs;
    }

    private void writeRecord(IntConsumer out, int index) {
        int b = index * ENTITY_STRIDE;
        u16(out, entities[b]);
        u8(out, entities[b + 1]);
        u16(out, entities[b + 2]);
        u16(out, entities[b + 3]);
        u16(out, entities[b + 4]);
        u16(out, entities[b + 5]);
        u8(out, entities[b + 6]);
        u8(out, entities[b + 7]);
        u8(out, entities[b + 8]);
        u16(out, entities[b + 9]);
        u32(out, aux[index]);
    }

    /**
     * Rebuild a match from keyframe bytes. The entity budget
     * {@code entityCapacity} is not a wire field and is supplied by the caller.
     * Fails with {@link IllegalArgumentException} on a malformed or truncated frame.
     */
    public static MatchState readKeyframe(ByteBuffer in, int entityCapacity) {
        try {
            if ((in.get() & 0xFF) != KIND_KEYFRAME) throw new IllegalArgumentException("not a keyframe");
            int tick = in.getInt();
            int phase = in.get() & 0xFF;
            int seats = in.get() & 0xFF;
            int pace = in.get() & 0xFF;
            int flags = in.get() & 0xFF;
            int width = in.getShort() & 0xFFFF;
            int height = in.getShort() & 0xFFFF;
            MatchState s = new MatchState(width, height, entityCapacity, seats);
            s.tick = tick;
            s.phase = MatchPhase.values()[Math.min(phase, MatchPhase.values().length - 1)];
            s.paceDivisor = pace;
            s.wrapX = (flags & 1) != 0;
            s.wrapY = (flags & 2) != 0;
            s.gravity = in.getShort() & 0xFFFF;
            s.fogRadius = in.get() & 0xFF;
            s.timerTicks = in.getInt();
            s.countdownTicks = in.getInt();
            s.winnersMask = in.get() & 0xFF;
            s.result = in.get() & 0xFF;
            s.aliveSeatMask = in.get() & 0xFF;
            s.droppedSeatMask = in.get() & 0xFF;
            s.sharedLives = in.getInt();
            for (int k = 0; k < MAX_SEATS; k++) {
                s.seatScore[k] = in.getInt();
                s.seatLives[k] = in.get() & 0xFF;
                s.seatStatusFlags[k] = in.get() & 0xFF;
                s.seatStatusTicks[k] = in.getInt();
                int pawn = in.getShort() & 0xFFFF;
                s.seatPawnId[k] = pawn == 65535 ? -1 : pawn;
                s.seatRespawnTicks[k] = in.get() & 0xFF;
            }
            s.rngState = in.getLong();

            int encoding = in.get() & 0xFF;
            if (encoding == 1) {
                for (int i = 0; i < s.cells.length; ) {
                    byte v = in.get();
                    int run = in.get() & 0xFF;
                    if (run == 0 || i + run > s.cells.length) throw new IllegalArgumentException("bad cell run");
                    Arrays.fill(s.cells, i, i + run, v);
                    i += run;
                }
            } else {
                in.get(s.cells);
            }

            int count = in.getShort() & 0xFFFF;
            if (count > entityCapacity) throw new IllegalArgumentException("too many entities: " + count);
            for (int i = 0; i < count; i++) s.readRecordInto(in);
            s.nextEntityId = in.getShort() & 0xFFFF;
            return s;
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("truncated keyframe", e);
        }
    }

    private void readRecordInto(ByteBuffer in) {
        int id = in.getShort() & 0xFFFF;
        int kind = in.get() & 0xFF;
        int x = in.getShort();
        int y = in.getShort();
        int vx = in.getShort();
        int vy = in.getShort();
        int owner = in.get();
        int health = in.get() & 0xFF;
        int eflags = in.get() & 0xFF;
        int ttl = in.getShort();
        int auxValue = in.getInt();
        int i = find(id);
        if (i < 0) {
            if (entityCount >= aux.length) throw new IllegalArgumentException("entity budget exceeded");
            i = lowerBound(id);
            insertAt(i);
        }
        int b = i * ENTITY_STRIDE;
        entities[b] = id;
        entities[b + 1] = kind;
        entities[b + 2] = x;
        entities[b + 3] = y;
        entities[b + 4] = vx;
        entities[b + 5] = vy;
        entities[b + 6] = owner;
        entities[b + 7] = health;
        entities[b + 8] = eflags;
        entities[b + 9] = ttl;
        aux[i] = auxValue;
    }

    /**
     * True when a delta from {@code base} can express this state: every field a
     * delta does not carry must already match; otherwise a keyframe is needed.
     */
    public boolean deltaCompatibleWith(MatchState base) {
        if (base.width != width
                || base.height != height
                || base.seatCount != seatCount
                || base.wrapX != wrapX
                || base.wrapY != wrapY
                || base.gravity != gravity
                || base.fogRadius != fogRadius
                || base.countdownTicks != countdownTicks
                || base.winnersMask != winnersMask
                || base.result != result
                || base.droppedSeatMask != droppedSeatMask
                || base.sharedLives != sharedLives) return false;
        // Pawn ids are not carried by a delta either.
        for (int s = 0; s < MAX_SEATS; s++) {
            if (base.seatPawnId[s] != seatPawnId[s]) return false;
        }
        return true;
    }

    /**
     * One delta from {@code base} to this state: header scalars, the seats that
     * changed, runs of changed cells, removed entity ids, changed or new
     * entity records and the id counter. {@link #deltaCompatibleWith} must hold.
     */
    public void writeDelta(MatchState base, IntConsumer out) {
        u8(out, KIND_DELTA);
        u32(out, base.tick);
        u32(out, tick);
        u8(out, paceDivisor);
        u8(out, phase.ordinal());
        u32(out, timerTicks);
        u8(out, aliveSeatMask);

        int changedSeats = 0;
        for (int s = 0; s < MAX_SEATS; s++) {
            if (seatScore[s] != base.seatScore[s]
                    || seatLives[s] != base.seatLives[s]
                    || seatStatusFlags[s] != base.seatStatusFlags[s]
                    || seatRespawnTicks[s] != base.seatRespawnTicks[s])
                changedSeats |= 1 << s;
        }
        u8(out, changedSeats);
        for (int s = 0; s < MAX_SEATS; s++) {
            if ((changedSeats & (1 << s)) != 0) {
                u32(out, seatScore[s]);
                u8(out, seatLives[s]);
                u8(out, seatStatusFlags[s]);
                u8(out, seatRespawnTicks[s]);
            }
        }

        for (int pass = 0; pass < 2; pass++) { // count, then emit
            int runs = 0;
            for (int i = 0; i < cells.length; ) {
                if (cells[i] == base.cells[i]) {
                    i++;
                    continue;
                }
                byte v = cells[i];
                int run = 1;
                while (i + run < cells.length && cells[i + run] != base.cells[i + run] && cells[i + run] == v && run < 255) run++;
                if (pass == 1) {
                    u16(out, i);
                    u8(out, run);
                    u8(out, v);
                }
                runs++;
                i += run;
            }
            if (pass == 0) u16(out, runs);
        }

        for (int pass = 0; pass < 2; pass++) { // ascending: base is sorted too
            int removed = 0;
            for (int i = 0; i < base.entityCount; i++) {
                int id = base.entities[i * ENTITY_STRIDE];
                if (find(id) < 0) {
                    if (pass == 1) u16(out, id);
                    removed++;
                }
            }
            if (pass == 0) u16(out, removed);
        }

        for (int pass = 0; pass < 2; pass++) {
            int changed = 0;
            for (int i = 0; i < entityCount; i++) {
                if (recordDiffers(i, base)) {
                    if (pass == 1) writeRecord(out, i);
                    changed++;
                }
            }
            if (pass == 0) u16(out, changed);
        }
        u16(out, nextEntityId);
    }

    private boolean recordDiffers(int index, MatchState base) {
        int b = index * ENTITY_STRIDE;
        int other = base.find(entities[b]);
        if (other < 0) return true;
        int ob = other * ENTITY_STRIDE;
        for (int f = 0; f < ENTITY_STRIDE; f++) {
            if (entities[b + f] != base.entities[ob + f]) return true;
        }
        return aux[index] != base.aux[other];
    }

    /**
     * Apply one delta, returning the advanced state as a new copy. The delta
     * must build on this exact tick.
     */
    public MatchState applyDelta(ByteBuffer in) {
        try {
            if ((in.get() & 0xFF) != KIND_DELTA) throw new IllegalArgumentException("not a delta");
            int baseTick = in.getInt();
            if (baseTick != tick) throw new IllegalStateException("delta builds on tick " + baseTick + ", have " + tick);
            MatchState s = copy();
            s.tick = in.getInt();
            s.paceDivisor = in.get() & 0xFF;
            int phase = in.get() & 0xFF;
            s.phase = MatchPhase.values()[Math.min(phase, MatchPhase.values().length - 1)];
            s.timerTicks = in.getInt();
            s.aliveSeatMask = in.get() & 0xFF;

            int changedSeats = in.get() & 0xFF;
            for (int k = 0; k < MAX_SEATS; k++) {
                if ((changedSeats & (1 << k)) != 0) {
                    s.seatScore[k] = in.getInt();
                    s.seatLives[k] = in.get() & 0xFF;
                    s.seatStatusFlags[k] = in.get() & 0xFF;
                    s.seatRespawnTicks[k] = in.get() & 0xFF;
                }
            }

            int cellRuns = in.getShort() & 0xFFFF;
            for (int k = 0; k < cellRuns; k++) {
                int start = in.getShort() & 0xFFFF;
                int run = in.get() & 0xFF;
                byte v = in.get();
                if (start + run > s.cells.length) throw new IllegalArgumentException("cell run out of range");
                Arrays.fill(s.cells, start, start + run, v);
            }

            int removed = in.getShort() & 0xFFFF;
            for (int k = 0; k < removed; k++) s.remove(in.getShort() & 0xFFFF);

            int changed = in.getShort() & 0xFFFF;
            for (int k = 0; k < changed; k++) s.readRecordInto(in);
            s.nextEntityId = in.getShort() & 0xFFFF;
            return s;
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("truncated delta", e);
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private boolean validSeat(int seat) {
        return seat >= 0 && seat < seatCount;
    }

    private int indexOf(int id) {
        int i = find(id);
        if (i < 0) throw new IllegalArgumentException("no live entity " + id);
        return i;
    }

    private static void checkField(int field) {
        if (field < 0 || field >= ENTITY_STRIDE) throw new IllegalArgumentException("bad entity field " + field);
    }

    /** First index whose id is >= id: the sorted insert point. */
    int lowerBound(int id) {
        int lo = 0, hi = entityCount;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (entities[mid * ENTITY_STRIDE] < id) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    private void insertAt(int index) {
        int tail = entityCount - index;
        System.arraycopy(entities, index * ENTITY_STRIDE, entities, (index + 1) * ENTITY_STRIDE, tail * ENTITY_STRIDE);
        System.arraycopy(aux, index, aux, index + 1, tail);
        entityCount++;
    }

    static void u8(IntConsumer out, int v) {
        out.accept(v & 0xFF);
    }

    static void u16(IntConsumer out, int v) {
        out.accept((v >>> 8) & 0xFF);
        out.accept(v & 0xFF);
    }

    static void u32(IntConsumer out, int v) {
        out.accept((v >>> 24) & 0xFF);
        out.accept((v >>> 16) & 0xFF);
        out.accept((v >>> 8) & 0xFF);
        out.accept(v & 0xFF);
    }

    static void u64(IntConsumer out, long v) {
        u32(out, (int) (v >>> 32));
        u32(out, (int) v);
    }
}
