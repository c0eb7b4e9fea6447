// Stand-in for a Minecraft server's console (no server can be had here): see README, "The server stand-in".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExhaustionEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;

/**
 * The server's console: starts the server on a folder (default run/), enables the plugin, then
 * carries out one line at a time (the verbs of shared/STANDIN.md) until "stop" or the end of input.
 */
public final class Console {
    private final Server server;
    private final JavaPlugin plugin;

    public Console(Server server, JavaPlugin plugin) { this.server = server; this.plugin = plugin; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"), System.out);
        Console console = new Console(server, server.loadPlugin());
        server.enablePlugin(console.plugin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!console.run(line)) break;
        console.stop();
    }

    /** Carries out one line; false at "stop". A line that cannot be read prints "? line". */
    public boolean run(String raw) {
        String line = raw.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return true;
        if (line.strip().equals("stop")) return false;
        server.takeDrops(); server.takeExp();
        try { if (!execute(line)) server.print("? " + line.strip()); }
        catch (RuntimeException e) { server.print("? " + line.strip()); }
        return true;
    }

    /** Disables the plugin and keeps the names of the players seen. */
    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        server.saveUserCache();
    }

    private boolean execute(String line) throws RuntimeException {
        if (line.startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line.strip().substring(1)); return true; }
        String[] w = line.strip().split("\\s+");
        if (w.length >= 2 && server.getPlayerExact(w[0]) != null && w[1].startsWith("/")) { command(player(w[0]), line.strip().substring(w[0].length()).strip()); return true; }
        if (w.length >= 3 && server.getPlayerExact(w[0]) != null && w[1].equals("say")) { chat(player(w[0]), line.strip().substring(line.strip().indexOf("say") + 3).strip()); return true; }
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(player(w[1]));
            case "tab" -> {
                String rest = line.substring(line.indexOf('/') + 1);
                server.print("tab: " + String.join(", ", server.tabComplete(player(w[1]), rest)));
            }
            case "tick" -> { int ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < ticks; i++) server.tick(); }
            case "wait" -> { try { Thread.sleep(Long.parseLong(w[1])); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
            case "menu" -> menu(player(w[1]));
            case "click" -> { return click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT); }
            case "close" -> player(w[1]).closeInventory();
            case "items" -> {
                Inventory inventory = player(w[1]).getInventory();
                for (int slot = 0; slot < inventory.getSize(); slot++) { ItemStack item = inventory.getItem(slot); if (item != null) server.print(slot + " " + item.getType() + " x" + item.getAmount() + describe(item)); }
            }
            case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "sneak" -> player(w[1]).setSneaking(on(w[2]));
            case "fly" -> { Player player = player(w[1]); if (player.getAllowFlight()) player.setFlying(on(w[2])); }
            case "use" -> use(player(w[1]), w.length >= 5 ? block(player(w[1]).getWorld(), w, 2) : null);
            case "look" -> look(player(w[1]), new Location(player(w[1]).getWorld(), d(w[2]), d(w[3]), d(w[4])));
            case "move" -> move(player(w[1]), new Location(player(w[1]).getWorld(), d(w[2]), d(w[3]), d(w[4]), player(w[1]).getLocation().getYaw(), player(w[1]).getLocation().getPitch()));
            case "tp" -> player(w[1]).teleport(new Location(world(w[2]), d(w[3]), d(w[4]), d(w[5]), player(w[1]).getLocation().getYaw(), player(w[1]).getLocation().getPitch()), PlayerTeleportEvent.TeleportCause.COMMAND);
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "setblock" -> block(world(w[1]), w, 2).setType(Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
            case "place" -> { return place(player(w[1]), block(player(w[1]).getWorld(), w, 2)); }
            case "break" -> breakBlock(player(w[1]), block(player(w[1]).getWorld(), w, 2));
            case "dig" -> server.getPluginManager().callEvent(new BlockDamageEvent(player(w[1]), block(player(w[1]).getWorld(), w, 2)));
            case "interact" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player(w[1]), target(w[2])));
            case "spawn" -> server.print("spawned " + world(w[2]).spawnEntity(new Location(world(w[2]), d(w[3]), d(w[4]), d(w[5])), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT))).getEntityId());
            // The damage is applied as given, with no attack cooldown or critical hit, unlike a
            // vanilla server, which scales melee damage by how charged the swing is and raises it
            // on a critical hit.
            case "attack" -> attack(player(w[1]), (LivingEntity) target(w[2]), w.length > 3 ? d(w[3]) : player(w[1]).getAttribute(Attribute.ATTACK_DAMAGE).getValue());
            case "damage" -> ((LivingEntity) target(w[1])).damage(d(w[2]), null, w.length > 3 ? EntityDamageEvent.DamageCause.valueOf(w[3].toUpperCase(Locale.ROOT)) : EntityDamageEvent.DamageCause.FALL);
            case "kill" -> {
                LivingEntity target = (LivingEntity) target(w[1]);
                if (w.length > 2) target.setKiller(player(w[2]));
                target.setHealth(0);
                printDrops();
                server.print("exp: " + server.takeExp());
            }
            case "explode" -> explode((Fireball) target(w[1]));
            case "chunk" -> server.getPluginManager().callEvent(new ChunkLoadEvent(world(w[1]).getChunkAt(Integer.parseInt(w[2]), Integer.parseInt(w[3])), w.length > 4 && w[4].equals("new")));
            case "entities" -> { for (World world : worlds(w)) for (Entity entity : world.getEntities()) if (!(entity instanceof Player)) server.print(entity(entity)); }
            case "status" -> status(player(w[1]));
            case "effects" -> { for (World world : worlds(w)) for (Map.Entry<String, Integer> effect : world.takeEffects().entrySet()) server.print(world.getName() + " " + effect.getKey() + " " + effect.getValue()); }
            case "recipes" -> server.getRecipes().forEach(recipe -> server.print(recipe((ShapedRecipe) recipe)));
            default -> { return false; }
        }
        return true;
    }

    // What the verbs do
    private void command(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.dispatchCommand(player, event.getMessage().substring(1));
    }
    /** The chat event is asynchronous, as on a server: what handlers hand to the main thread runs on the next tick. */
    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        for (Player recipient : event.getRecipients()) recipient.sendMessage(String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
    }
    private boolean click(Player player, int slot, ClickType type) {
        Inventory top = player.getOpenMenu();
        if (top == null || slot < 0 || slot >= top.getSize() + 36) return false;
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot, type);
        server.getPluginManager().callEvent(event);
        // Not cancelled: the stack moves into the player's inventory, as a shift-click takes it.
        if (!event.isCancelled() && slot < top.getSize() && top.getItem(slot) != null && player.getOpenMenu() == top) { player.getInventory().addItem(top.getItem(slot)); top.setItem(slot, null); }
        return true;
    }
    private void use(Player player, Block block) {
        ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, held, block, EquipmentSlot.HAND));
    }
    private void look(Player player, Location point) {
        Location at = player.getLocation();
        at.setDirection(point.toVector().subtract(player.getEyeLocation().toVector()));
        player.setLocation(at);
    }
    private void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setLocation(event.getTo());
    }
    private boolean place(Player player, Block block) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!held.getType().isBlock() || held.getType() == Material.AIR) return false;
        // The placed-against block is always the one below here, whereas a server passes the block
        // whose face was clicked.
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getWorld().getBlockAt(block.getX(), block.getY() - 1, block.getZ()), held, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return true;
        block.setType(held.getType());
        if (player.getGameMode() != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
        return true;
    }
    private void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            Material type = block.getType();
            // Stone always gives cobblestone, grass block gives dirt and any other solid block
            // drops itself, whatever tool is held; on a vanilla server stone mined without a
            // pickaxe drops nothing and many blocks drop other items.
            Material drop = switch (type) { case STONE -> Material.COBBLESTONE; case GRASS_BLOCK -> Material.DIRT; default -> type.isSolid() ? type : null; };
            if (drop != null && event.isDropItems() && player.getGameMode() == GameMode.SURVIVAL) block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(drop));
            block.setType(Material.AIR);
            exhaust(player, EntityExhaustionEvent.ExhaustionReason.BLOCK_MINED, 0.005f);
        }
        printDrops();
    }
    private void attack(Player player, LivingEntity target, double damage) {
        server.getPluginManager().callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
        target.damage(damage, player);
        exhaust(player, EntityExhaustionEvent.ExhaustionReason.ATTACK, 0.1f);
        printDrops();
    }
    private void exhaust(Player player, EntityExhaustionEvent.ExhaustionReason reason, float amount) {
        EntityExhaustionEvent event = new EntityExhaustionEvent(player, reason, amount);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setExhaustion(player.getExhaustion() + event.getExhaustion());
    }
    /** The projectile primes, then explodes where it is with its yield as the radius. */
    private void explode(Fireball fireball) {
        ExplosionPrimeEvent prime = new ExplosionPrimeEvent(fireball, fireball.getYield(), fireball.isIncendiary());
        server.getPluginManager().callEvent(prime);
        if (!prime.isCancelled()) {
            Location at = fireball.getLocation();
            EntityExplodeEvent event = new EntityExplodeEvent(fireball, at, new ArrayList<>(at.getWorld().blocksAround(at, prime.getRadius())), 1 / prime.getRadius());
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) at.getWorld().explode(at, prime.getRadius(), event.blockList(), fireball);
        }
        fireball.remove();
        printDrops();
    }

    // Reports
    private void menu(Player player) {
        Inventory menu = player.getOpenMenu();
        if (menu == null) { server.print("menu: none"); return; }
        server.print("menu: " + Server.plain(menu.getTitle()));
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu.getItem(slot);
            if (item != null && !item.getType().name().endsWith("STAINED_GLASS_PANE")) server.print(slot + " " + item.getType() + describe(item));
        }
    }
    private void status(Player player) {
        Location at = player.getLocation();
        server.print(String.format(Locale.ROOT, "status %s: %s %.2f %.2f %.2f yaw %.1f pitch %.1f", player.getName(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
        AttributeInstance speed = player.getAttribute(Attribute.MOVEMENT_SPEED);
        StringJoiner modifiers = new StringJoiner(", ", " [", "]").setEmptyValue("");
        speed.getModifiers().forEach(m -> modifiers.add(m.getKey() + " " + m.getOperation() + " " + String.format(Locale.ROOT, "%.4f", m.getAmount())));
        server.print(String.format(Locale.ROOT, "health %.1f/%.1f scale %s armor %.1f attack %.1f movement %.4f%s walk %.2f fly %.2f", player.getHealth(), player.getAttribute(Attribute.MAX_HEALTH).getValue(),
                player.isHealthScaled() ? String.format(Locale.ROOT, "%.1f", player.getHealthScale()) : "off", player.getAttribute(Attribute.ARMOR).getValue(), player.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), speed.getValue(), modifiers, player.getWalkSpeed(), player.getFlySpeed()));
        server.print(String.format(Locale.ROOT, "gamemode %s allow-flight %s flying %s sneaking %s exhaustion %.3f", player.getGameMode(), player.getAllowFlight(), player.isFlying(), player.isSneaking(), player.getExhaustion()));
        StringJoiner effects = new StringJoiner(", ", "effects: ", "");
        player.getActivePotionEffects().forEach(e -> effects.add(e.getType() + " " + e.getAmplifier() + " " + e.getDuration() + "t"));
        server.print(effects.toString());
        StringJoiner bars = new StringJoiner(", ", "bossbars: ", "");
        for (BossBar bar : server.getBossBars()) if (bar.getPlayers().contains(player)) bars.add(Server.plain(bar.getTitle()) + " " + Math.round(bar.getProgress() * 100) + "%");
        server.print(bars.toString());
        Objective sidebar = player.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        StringJoiner lines = new StringJoiner(" | ", "sidebar: ", "");
        if (sidebar != null) {
            lines.add(Server.plain(sidebar.getDisplayName()));
            sidebar.getScores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> lines.add(Server.plain(e.getKey())));
        }
        server.print(lines.toString());
        server.print("actionbar: " + player.getActionBar());
    }
    private String entity(Entity entity) {
        String name = entity.getCustomName() != null ? entity.getCustomName() : entity instanceof TextDisplay text && text.getText() != null ? text.getText() : "";
        String health = entity instanceof LivingEntity living ? String.format(Locale.ROOT, " %.1f/%.1f", living.getHealth(), living.getAttribute(Attribute.MAX_HEALTH).getValue()) : "";
        Location at = entity.getLocation();
        return String.format(Locale.ROOT, "%d %s \"%s\" %s %.2f %.2f %.2f%s", entity.getEntityId(), entity.getType(), Server.plain(name), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), health);
    }
    private String recipe(ShapedRecipe recipe) {
        StringJoiner line = new StringJoiner(" ");
        line.add(recipe.getKey().toString()).add(String.join("/", recipe.getShape()));
        recipe.getChoiceMap().forEach((key, choice) -> line.add(key + "=" + switch (choice) {
            case RecipeChoice.MaterialChoice material -> material.material().toString();
            case RecipeChoice.ExactChoice exact -> exact.item().getType() + "\"" + Server.plain(exact.item().getItemMeta().getDisplayName()) + "\"";
            default -> choice.toString();
        }));
        return line.add("->").add(Server.plain(recipe.getResult().getItemMeta().getDisplayName())).toString();
    }
    private void printDrops() { for (ItemStack drop : server.takeDrops()) server.print("drop: " + drop.getType() + " x" + drop.getAmount() + describe(drop)); }
    /** " name | lore | lore" of an item, without colour codes. */
    private static String describe(ItemStack item) {
        if (!item.hasItemMeta()) return "";
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(meta.hasDisplayName() ? " " + Server.plain(meta.getDisplayName()) : "");
        if (meta.getLore() != null) for (String lore : meta.getLore()) text.append(" | ").append(Server.plain(lore));
        return text.toString();
    }

    // Arguments
    private Player player(String name) { Player player = server.getPlayerExact(name); if (player == null) throw new IllegalArgumentException("No player " + name); return player; }
    private World world(String name) { World world = server.getWorld(name); if (world == null) throw new IllegalArgumentException("No world " + name); return world; }
    private List<World> worlds(String[] w) { return w.length > 1 ? List.of(world(w[1])) : server.getWorlds(); }
    private Entity target(String value) {
        Entity entity = server.getPlayerExact(value) != null ? server.getPlayerExact(value) : server.getEntity(Integer.parseInt(value));
        if (entity == null) throw new IllegalArgumentException("No entity " + value);
        return entity;
    }
    private static Block block(World world, String[] w, int from) { return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2])); }
    private static double d(String value) { return Double.parseDouble(value); }
    private static boolean on(String value) { if (!value.equals("on") && !value.equals("off")) throw new IllegalArgumentException(value); return value.equals("on"); }
}
