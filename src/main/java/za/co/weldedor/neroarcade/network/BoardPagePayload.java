/*
 * Carries one page of board rows plus myBest from server to client through a hand-written codec.
 * Both constructors normalise input, so locally built and decoded pages share the same limits: at
 * most 25 rows, names of at most 16 characters, and no null strings. The wire order is cartridge
 * id, a row-count byte, then each row's rank, name and score, then myBest.
 */
package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: one page of a cartridge's board plus {@code myBest}. Bounded so a crafted
 * page size cannot blow the frame.
 */
public record BoardPagePayload(String cartridgeId, List<Row> rows, int myBest) implements CustomPacketPayload {

    public static final Type<BoardPagePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroarcade", "board_page"));

    /** The page never exceeds this many rows. */
    public static final int MAX_ROWS = 25;
    /** Name length cap (characters) applied when a row is built. */
    public static final int MAX_NAME = 16;

    public record Row(int rank, String name, int score) {
        public Row {
            // Null becomes empty, and longer names keep only their first 16 characters, so a
            // 20-character name loses its last 4.
            name = name == null ? "" : name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name;
        }
    }

    public static final StreamCodec<ByteBuf, BoardPagePayload> STREAM_CODEC =
            StreamCodec.of(BoardPagePayload::write, BoardPagePayload::read);

    public BoardPagePayload {
        cartridgeId = cartridgeId == null ? "" : cartridgeId;
        // A 30-row list keeps rows 0 to 24, and List.copyOf makes the stored list unmodifiable.
        rows = List.copyOf(rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows);
    }

    private static void write(ByteBuf buf, BoardPagePayload p) {
        ByteBufCodecs.stringUtf8(64).encode(buf, p.cartridgeId);
        // One byte is enough because the constructor already capped the count at 25.
        buf.writeByte(p.rows.size());
        for (Row r : p.rows) {
            buf.writeByte(r.rank);
            ByteBufCodecs.stringUtf8(64).encode(buf, r.name);
            ByteBufCodecs.VAR_INT.encode(buf, r.score);
        }
        ByteBufCodecs.VAR_INT.encode(buf, p.myBest);
    }

    private static BoardPagePayload read(ByteBuf buf) {
        String cartridgeId = ByteBufCodecs.stringUtf8(64).decode(buf);
        // A count byte of 200 still reads only 25 rows.
        int n = Math.min(buf.readUnsignedByte(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int rank = buf.readUnsignedByte();
            // Up to 64 characters are accepted here, and the Row constructor then cuts the name to
            // 16.
            String name = ByteBufCodecs.stringUtf8(64).decode(buf);
            int score = ByteBufCodecs.VAR_INT.decode(buf);
            rows.add(new Row(rank, name, score));
        }
        int myBest = ByteBufCodecs.VAR_INT.decode(buf);
        return new BoardPagePayload(cartridgeId, rows, myBest);
    }

    @Override
    public Type<BoardPagePayload> type() {
        return TYPE;
    }
}
