// Stand-in for the game itself (a client with an integrated server) and its player: loads NeroArcade under one loader, runs a server and a client in this process, and reads one action per line from standard input.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Started as {@code mvn -q compile exec:java -Dexec.args="fabric"} (or {@code forge}, {@code neoforge}). The world is
 * {@code run/world}, the config {@code run/config}. The first player, {@code Dev}, is an operator in creative mode;
 * players who join later play in survival. The in-process client plays as the current player.
 */
public final class Host {
    private static final String MOD = "neroarcade";

    private final PrintStream out;
    private final Loader loader;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Minecraft mc;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final CommandDispatcher<Object> clientCommands = new CommandDispatcher<>();
    private final Object clientSource;
    private final Map<String, UUID> known = new LinkedHashMap<>();
    private final Map<String, ItemStack> creative = new LinkedHashMap<>();
    private ServerPlayer player;
    private GuiGraphicsExtractor hud;
    private int mouseX, mouseY, openContainer = -1;

    public static void main(String[] args) throws Exception {
        Host host = new Host(args.length == 0 ? "fabric" : args[0], Path.of("run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!host.run(line)) break;
        }
        host.stop();
    }

    public Host(String loaderName, Path runDir, PrintStream out) throws Exception {
        this.out = out;
        this.loader = Loader.named(loaderName);
        ConfigManager.setConfigDir(runDir.resolve("config"));
        mc = new Minecraft(runDir);
        loader.start(runDir);
        server = new MinecraftServer(runDir.resolve("world"));
        level = server.overworld();
        Wire.server = server;
        loader.registerCommands(commands);
        PlayerDataExport.registerCommands(commands);
        clientSource = loader.registerClientCommands(clientCommands);
        AbstractContainerScreen.serverMenu = new AbstractContainerScreen.ServerMenu() {
            @Override
            public void clicked(int containerId, int slot, int button, ClickType type) {
                if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slot, button, type, player);
            }

            @Override
            public void closed(int containerId) {
                if (player.containerMenu.containerId == containerId) player.closeContainer();
                openContainer = -1;
            }
        };
        mc.level = new ClientLevel(Level.OVERWORLD);
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath(MOD, MOD));
        if (tab != null) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            for (ItemStack stack : tab.getDisplayItems()) creative.putIfAbsent(nameOf(stack), stack);
        }
        join("Dev");
        out.println("NeroArcade on " + loaderName + ": type an action per line (see README), 'stop' to end.");
        report();
    }

    /** One action; false once the host should stop. */
    public boolean run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        out.println(">> " + line);
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "stop" -> { return false; }
                case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
                case "slot" -> player.getInventory().setSelectedSlot(Integer.parseInt(a[1]));
                case "inv" -> inventory();
                case "place" -> place(a[1], pos(a, 2), a.length > 5 ? Direction.valueOf(a[5].toUpperCase(java.util.Locale.ROOT)) : null);
                case "use", "sneak-use" -> use(pos(a, 1), a[0].equals("sneak-use"));
                case "break" -> out.println(level.breakBlock(player, pos(a, 1)) ? "broken" : "nothing to break");
                case "tp" -> player.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "player" -> join(a[1]);
                case "logout" -> logout(a[1]);
                case "tick" -> { for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick(); }
                case "app" -> app(a, line);
                case "coins" -> coins(a[1], a.length > 2 ? Long.parseLong(a[2]) : null);
                case "gate" -> out.println(ProgressionGates.open(server, playerId(a[1]), Identifier.parse(a[2]))
                        ? "gate " + a[2] + " opened for " + a[1] : "gate " + a[2] + " was already open for " + a[1]);
                case "client" -> clientCommands.execute(line.substring(line.indexOf('/') + 1), clientSource);
                case "key" -> key(a[1], a[2].equals("down"));
                case "esc" -> escape();
                case "screen" -> showScreen();
                case "hud" -> printText("hud", hud == null ? List.of() : hud.drawnText());
                case "click" -> click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                case "press" -> press(line.substring(line.indexOf(' ') + 1));
                case "type" -> type(line.substring(line.indexOf(' ') + 1));
                case "close" -> { if (screen() != null) screen().onClose(); }
                case "texture" -> texture(a[1], a[2]);
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action " + a[0]);
                    CommandSourceStack source = player.createCommandSourceStack();
                    commands.execute(line.substring(1), source);
                    source.drainFeedback().forEach(f -> out.println((f.failure() ? "[failed] " : "[reply] ") + f.text().getString()));
                }
            }
        } catch (Exception | LinkageError e) {
            out.println("[error] " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        report();
        return true;
    }

    /** The server, for tests. */
    public MinecraftServer server() {
        return server;
    }

    /** The current player, for tests. */
    public ServerPlayer player() {
        return player;
    }

    public void stop() throws IOException {
        loader.stopping(server);
        server.saveEverything();
        report();
        out.println("stopped");
    }

    // ---- players, items, blocks ----

    private void join(String name) {
        UUID id = known.computeIfAbsent(name, n -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)));
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online == null) {
            online = new ServerPlayer(level, new GameProfile(id, name));
            online.setPos(0.5, 64, 0.5);
            if (known.keySet().iterator().next().equals(name)) {
                online.setPermissionLevel(4);
                online.getAbilities().instabuild = true;
            }
            server.getPlayerList().addPlayer(online);
            out.println(name + " joined");
        }
        player = online;
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        mc.player = new LocalPlayer(mc, mc.level, new GameProfile(id, name));
        Wire.clientPlayer = id;
        openContainer = -1;
    }

    private void logout(String name) {
        ServerPlayer gone = server.getPlayerList().getPlayer(known.getOrDefault(name, new UUID(0, 0)));
        if (gone == null) throw new IllegalArgumentException(name + " is not online");
        if (gone == player) {
            if (mc.gui.screen() != null) mc.gui.setScreen(null);
            loader.clientLeft();
        }
        loader.playerLeft(gone);
        gone.disconnect();
        server.getPlayerList().remove(gone);
        out.println(name + " left");
        if (gone == player) {
            player = server.getPlayerList().getPlayers().isEmpty() ? null : server.getPlayerList().getPlayers().get(0);
            if (player != null) join(player.getGameProfile().name());
        }
    }

    private UUID playerId(String name) {
        UUID id = known.get(name);
        if (id == null) throw new IllegalArgumentException("no player " + name);
        return id;
    }

    private static String nameOf(ItemStack stack) {
        Identifier module = za.co.weldedor.neroarcade.item.ModuleChips.idOf(stack).orElse(null);
        return module != null ? module.toString() : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private Identifier id(String name) {
        return Identifier.parse(name.contains(":") ? name : MOD + ":" + name);
    }

    /** A registry item, or a creative-tab entry by its item or chip id (e.g. {@code pawn/serpent}). */
    private void give(String name, int count) {
        ItemStack stack = creative.get(id(name).toString());
        if (stack == null) {
            var item = BuiltInRegistries.ITEM.getValue(id(name));
            if (item == null) throw new IllegalArgumentException("no item " + name);
            stack = new ItemStack(item);
        }
        stack = stack.copyWithCount(count);
        String shown = count + " x " + stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        out.println("gave " + shown);
    }

    private void inventory() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() || i == inv.getSelectedSlot()) {
                out.println((i == inv.getSelectedSlot() ? "* " : "  ") + i + ": "
                        + (s.isEmpty() ? "empty" : s.getCount() + " x " + s.getHoverName().getString() + " (" + nameOf(s) + ")"));
            }
        }
    }

    private static BlockPos pos(String[] a, int at) {
        return new BlockPos(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /** Places as the player does with the block's item in hand, clicking the free cell itself; the block faces {@code facing}. */
    private void place(String block, BlockPos pos, Direction facing) {
        var item = BuiltInRegistries.ITEM.getValue(id(block));
        if (item == null) throw new IllegalArgumentException("no block item " + block);
        Inventory inv = player.getInventory();
        ItemStack held = inv.getSelectedItem();
        inv.setSelectedItem(new ItemStack(item));
        // A block faces the player who places it: look the other way.
        if (facing != null) player.setYRot(facing.getOpposite().get2DDataValue() * 90F);
        try {
            level.useBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
        } finally {
            inv.setSelectedItem(held);
        }
        out.println(level.getBlockState(pos).isAir() ? "nothing placed" : "placed " + level.getBlockState(pos));
    }

    private void use(BlockPos pos, boolean sneak) {
        player.setShiftKeyDown(sneak);
        try {
            out.println("-> " + level.useBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP));
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    // ---- the tick: server, then the client ----

    private void tick() {
        // Server and client run in turn on this one thread, while the game runs its integrated
        // server on a thread of its own; here a packet the client sends during a tick reaches the
        // server at the start of the next tick, but a server packet arrives later in the same
        // tick.
        Wire.TO_SERVER.deliver();
        server.tickServer();
        server.getPlayerList().getPlayers().forEach(ServerPlayer::tick);
        loader.serverTick(server);
        syncClient();
        Wire.TO_CLIENT.deliver();
        mc.level.tick();
        mc.tick();
        loader.clientTick();
        var camera = mc.player.getEyePosition();
        for (BlockEntity be : List.copyOf(mc.level.blockEntities())) BlockEntityRenderers.render(be, camera, 1.0F);
        hud = mc.gui.extractHud();
    }

    /** What the server sends the client each tick: changed blocks with their block entities' data, the player, the open menu. */
    private void syncClient() {
        // Block states go straight into the client level with no packet; only block entity data is
        // passed through bytes, by overTheWire.
        for (BlockPos pos : List.copyOf(level.blockUpdates())) {
            mc.level.setBlock(pos, level.getBlockState(pos), 0);
            BlockEntity be = level.getBlockEntity(pos);
            BlockEntity copy = mc.level.getBlockEntity(pos);
            if (be != null && copy != null) {
                ClientboundBlockEntityDataPacket packet = (ClientboundBlockEntityDataPacket) be.getUpdatePacket();
                CompoundTag tag = packet != null ? packet.getTag() : be.getUpdateTag(level.registryAccess());
                copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, mc.level.registryAccess(), overTheWire(tag)));
            }
        }
        level.blockUpdates().clear();
        LocalPlayer local = mc.player;
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setYRot(player.getYRot());
        // Every inventory slot is copied on every tick, whereas the game sends a player only the
        // slots that changed.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) {
            if (openContainer != -1 && mc.gui.screen() instanceof AbstractContainerScreen<?>) mc.gui.setScreen(null);
            openContainer = -1;
            return;
        }
        if (menu.containerId != openContainer) {
            AbstractContainerMenu copy = menu.getType().create(menu.containerId, local.getInventory());
            Screen screen = MenuScreens.create(menu.getType(), copy, local.getInventory(), player.menuTitle);
            local.containerMenu = copy;
            mc.gui.setScreen(screen);
            openContainer = menu.containerId;
            out.println("[screen] " + player.menuTitle.getString());
        }
        AbstractContainerMenu copy = local.containerMenu;
        // Menu slots, the carried stack and all data values are likewise copied whole on each tick
        // instead of only the changes being sent.
        for (int i = 0; i < menu.slots.size() && i < copy.slots.size(); i++) copy.slots.get(i).set(menu.slots.get(i).getItem().copy());
        copy.setCarried(menu.getCarried().copy());
        int[] data = menu.getDataValues();
        for (int i = 0; i < data.length; i++) copy.setData(i, data[i]);
    }

    /** A tag as the network carries it: written to bytes and read back. */
    private static CompoundTag overTheWire(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return NbtIo.read(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // ---- the client's keyboard, mouse and screen ----

    private Screen screen() {
        return mc.gui.screen();
    }

    private void key(String name, boolean down) {
        KeyMapping mapping = KeyMapping.ALL.get(name.startsWith("key.") ? name : "key." + MOD + "." + name);
        if (mapping == null) throw new IllegalArgumentException("no key mapping " + name + "; mappings: " + KeyMapping.ALL.keySet());
        mapping.setDown(down);
        if (screen() != null) {
            KeyEvent event = new KeyEvent(mapping.keyCode(), 0, 0);
            if (down) screen().keyPressed(event);
            else screen().keyReleased(event);
        }
    }

    private void escape() {
        if (screen() != null) screen().keyPressed(new KeyEvent(256, 0, 0));
        else mc.gui.setScreen(new PauseScreen());
    }

    private void showScreen() {
        Screen screen = screen();
        if (screen == null) {
            out.println("[screen] none open");
            return;
        }
        out.println("[screen] " + screen.getTitle().getString());
        for (AbstractWidget w : screen.renderables) {
            if (!w.visible) continue;
            out.println("  widget '" + w.getMessage().getString() + "' at " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x"
                    + w.getHeight() + (w.active ? "" : " (inactive)"));
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            for (Slot slot : container.getMenu().slots) {
                ItemStack item = slot.getItem();
                if (slot.container instanceof Inventory && item.isEmpty()) continue;
                int[] at = container.slotPosition(slot);
                out.println("  slot " + slot.index + " at " + at[0] + "," + at[1] + ": "
                        + (item.isEmpty() ? "empty" : item.getCount() + " x " + item.getHoverName().getString()));
            }
        }
        printText("drawn", mc.gui.extractScreen(mouseX, mouseY).drawnText());
    }

    private void click(int x, int y, int button) {
        if (screen() == null) throw new IllegalStateException("no screen is open");
        mouseX = x;
        mouseY = y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        // Press and release reach the screen at the same point in one call, with no frames or
        // mouse movement between them.
        screen().mouseClicked(event, false);
        screen().mouseReleased(event);
    }

    private void press(String text) {
        if (screen() == null) throw new IllegalStateException("no screen is open");
        AbstractWidget found = null;
        for (AbstractWidget w : screen().renderables) {
            if (!w.visible) continue;
            String label = w.getMessage().getString();
            if (label.equals(text) || found == null && label.contains(text)) found = w;
        }
        if (found == null) throw new IllegalArgumentException("no widget '" + text + "'");
        click(found.getX() + found.getWidth() / 2, found.getY() + found.getHeight() / 2, 0);
    }

    private void type(String text) {
        if (screen() == null) throw new IllegalStateException("no screen is open");
        for (char c : text.toCharArray()) screen().charTyped(c);
    }

    private void texture(String name, String file) throws IOException {
        if (!(mc.getTextureManager().getTexture(Identifier.parse(name)) instanceof DynamicTexture texture)) {
            throw new IllegalArgumentException("no texture " + name + "; textures: " + mc.getTextureManager().ids());
        }
        texture.getPixels().writeToFile(Path.of(file));
        out.println("saved " + name + " to " + file);
    }

    private void printText(String what, List<String> text) {
        out.println("[" + what + "]" + (text.isEmpty() ? " (nothing drawn)" : ""));
        text.forEach(t -> out.println("  " + t.replace("\n", "\n  ")));
    }

    /** What NeroEconomy's admin command does: sets a player's balance, or with no amount shows it. */
    private void coins(String name, Long set) {
        UUID id = playerId(name);
        if (set != null) SiblingEconomy.setBalance(id, set);
        out.println(name + " has " + SiblingEconomy.balance(id) + " coins");
    }

    // ---- the companion app ----

    private void app(String[] a, String line) {
        UUID id = playerId(a[1]);
        if (a[2].equals("alerts")) {
            List<LinkAlert> alerts = LinkAlerts.get(server).alerts(id);
            if (alerts.isEmpty()) out.println("[alerts] none");
            alerts.forEach(al -> out.println("[alert " + al.severity() + "] " + al.moduleId() + " " + al.alertId() + ": " + al.text()));
        } else if (a[2].equals("snapshot")) {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 4; i < a.length; i++) params.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
            out.println(new GsonBuilder().setPrettyPrinting().create().toJson(NeroLinkRegistry.snapshot(id, MOD, a[3], params)));
        } else {
            String json = line.substring(line.indexOf(a[3], line.indexOf(" action ")) + a[3].length()).strip();
            LinkActionResult r = NeroLinkRegistry.action(server, id, MOD, a[3],
                    json.isEmpty() ? new com.google.gson.JsonObject() : JsonParser.parseString(json).getAsJsonObject());
            out.println(r.ok() ? "[ok] " + r.data() : "[refused] " + r.error() + ": " + r.message());
        }
    }

    // ---- what the player sees and hears ----

    private void report() {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (ServerPlayer.Message m : p.drainMessages()) {
                out.println((m.actionBar() ? "[action bar " : "[chat ") + p.getGameProfile().name() + "] " + m.text().getString());
            }
        }
        for (Level.PlayedSound s : level.playedSounds()) {
            out.println("[sound] " + s.sound().location() + " at " + s.pos().toShortString());
        }
        level.playedSounds().clear();
        for (Entity e : level.entities()) {
            if (e instanceof ItemEntity item && reported.add(item)) {
                out.println("[dropped] " + item.getItem().getCount() + " x " + item.getItem().getHoverName().getString()
                        + " at " + item.blockPosition().toShortString());
            }
        }
        if (mc.player != null) {
            for (LocalPlayer.Message m : mc.player.drainMessages()) out.println("[client chat] " + m.text().getString());
        }
        for (var s : mc.getSoundManager().drainPlayed()) out.println("[client sound] " + s.sound().location());
        for (var e : NeroLinkRegistry.eventBus().drain()) out.println("[link event] " + e);
    }

    private final java.util.Set<ItemEntity> reported = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
}
