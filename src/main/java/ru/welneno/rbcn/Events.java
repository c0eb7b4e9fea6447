/*
 * Routes Bukkit events to the plugin's components, all reached through the shared RBCNPlugin:
 * player join, quit and death, clicks and drags in plugin menus, chat used for binds, right clicks
 * with tagged items, cauldron placing and breaking, herb drops, mob kill rewards, chunk loads,
 * explosions, fall damage, melee hits and moves between blocks. On join, plugin.data runs before
 * the other calls; on quit, the player is saved before being forgotten. Making a bind takes two
 * events: a menu click puts the player in plugin.pendingBinds, and that player's next chat line
 * uses the entry up. A menu is recognised by its top inventory's holder being an RBCNPlugin.Menu.
 */
package ru.welneno.rbcn;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Hands the players' actions on to the components that handle them: joining and quitting, deaths,
 * menu clicks, bind input in chat, using plugin items, cauldrons and herbs, mob rewards, new
 * chunks, explosions, damage and steps.
 */
public final class Events implements Listener {
    /**
     * Shared plugin instance; every handler reaches the components and the cached player data
     * through it.
     */
    private final RBCNPlugin plugin;
    /**
     * A Commands of its own, used only by the walkspeed menu to apply a choice and reopen the
     * menu.
     */
    private final Commands commands;

    public Events(RBCNPlugin plugin) { this.plugin = plugin; this.commands = new Commands(plugin); }

    /** What onEnable does for players already online. */
    @EventHandler
    public void join(PlayerJoinEvent event) {
        // plugin.data runs first, so the calls after it find the player's data; items, souls,
        // cultivation, movement and the sidebar then follow in that order.
        Player player = event.getPlayer();
        plugin.data(player); plugin.items.refreshTechniqueInventory(player); plugin.souls.enforce(player); plugin.cultivation.apply(player); plugin.movement.update(player); plugin.sidebar.update(player);
    }

    /** Runs after CombatRelog, whose quit penalty may still change the save. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) { Player player = event.getPlayer(); plugin.save(player); plugin.forget(player); plugin.movement.restore(player); plugin.sidebar.remove(player); }

    /**
     * On a player's death, the souls component is told, and any cultivation or flame process
     * running for that player is cancelled.
     */
    @EventHandler
    public void death(PlayerDeathEvent event) { Player player = event.getEntity(); plugin.souls.death(player); plugin.cultivation.cancel(player); plugin.flames.cancel(player); }

    /** Nothing moves in a plugin menu; a click in its top part is routed by the menu's kind. */
    @EventHandler
    public void click(InventoryClickEvent event) {
        // Returns without cancelling when the view is not a plugin menu or the clicker is not a
        // player, so vanilla inventories behave as usual.
        if (!(event.getView().getTopInventory().getHolder() instanceof RBCNPlugin.Menu holder) || !(event.getWhoClicked() instanceof Player player)) return;
        // The click is cancelled before the slot check, so clicks in the player's own inventory
        // under a plugin menu, including shift-clicks, move nothing either.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or above the top inventory's size belong to the player's inventory, and
        // negative ones are outside the window; only clicks in the top part are routed.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;
        ClickType click = event.getClick();
        // Any kind with the help- prefix goes to the help component before the switch is reached.
        if (holder.kind.startsWith("help-")) { plugin.help.click(player, holder, slot, click); return; }
        switch (holder.kind) {
            case "alchemy" -> {
                // A page holds 45 recipes in slots 0–44, and recipe numbers start at 1, so on page
                // 2 slot 3 starts recipe 2*45+3+1 = 94. A slot past the end of the pill list does
                // nothing. The shift-click flag is passed to start. Slots 45 and 53 change the
                // page, and slot 49 shows the status.
                if (slot < 45 && holder.page * 45 + slot < plugin.pills.size()) plugin.alchemy.start(player, holder.page * 45 + slot + 1, click.isShiftClick());
                else if (slot == 45) plugin.alchemy.open(player, holder.page - 1);
                else if (slot == 53) plugin.alchemy.open(player, holder.page + 1);
                else if (slot == 49) plugin.alchemy.status(player);
            }
            case "techniques" -> {
                // Techniques fill slots from 0; slots past the list fall through to 45 and 53 for
                // paging and 49 for the rank menu.
                List<Rules.Technique> entries = plugin.techniques.pageEntries(holder.page);
                if (slot < entries.size()) plugin.techniques.cast(player, entries.get(slot).id());
                else if (slot == 45) plugin.techniques.open(player, holder.page - 1);
                else if (slot == 53) plugin.techniques.open(player, holder.page + 1);
                else if (slot == 49) plugin.techniques.openRanks(player);
            }
            case "technique-ranks" -> {
                // Slots 0–11 each open the techniques menu at page slot*2, so slot 3 opens page 6;
                // slot 22 does the same with the player's current rank.
                if (slot < 12) plugin.techniques.open(player, slot * 2);
                else if (slot == 22) plugin.techniques.open(player, plugin.data(player).rank * 2);
            }
            case "binds" -> {
                // Slot 11 closes the menu and stores the request time under the player's UUID, so
                // the chat handler takes this player's next line; slot 15 drops any pending
                // request.
                if (slot == 11) { player.closeInventory(); plugin.pendingBinds.put(player.getUniqueId(), System.currentTimeMillis()); Lang.send(player, "§eНапишите в чат команду для книги-бинда."); }
                else if (slot == 15) { plugin.pendingBinds.remove(player.getUniqueId()); player.closeInventory(); }
            }
            case "walkspeed" -> {
                // Only slots 10–16 and 22 act. Slot 10 sets the value 1 and slot 16 sets 7 (slot -
                // 9); slot 22 sends "auto".
                if ((slot < 10 || slot > 16) && slot != 22) return;
                // walkspeed reports bad input by throwing IllegalArgumentException, and its
                // message is shown in red. The menu is reopened in both cases.
                try { commands.walkspeed(player, new String[]{slot == 22 ? "auto" : String.valueOf(slot - 9)}); }
                catch (IllegalArgumentException ex) { Lang.send(player, "§c" + ex.getMessage()); }
                commands.openWalkspeedMenu(player);
            }
            // Other kinds only get the cancel from above.
            default -> {}
        }
    }

    /**
     * A drag is a separate event from a click and can spread items over several slots, so drags
     * over a plugin menu are cancelled as well.
     */
    @EventHandler
    public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof RBCNPlugin.Menu) event.setCancelled(true); }

    /** The next chat line of a player asked for a bind becomes the bind, made on the main thread. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void chat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Taking the entry out both checks for a pending request and ends it, so only one chat
        // line is used; chat from other players goes through untouched.
        if (plugin.pendingBinds.remove(player.getUniqueId()) == null) return;
        // Cancelled at LOWEST priority, so the command text is not sent as chat, and later
        // listeners that ignore cancelled events never see it.
        event.setCancelled(true);
        String message = event.getMessage();
        // This event can fire off the main thread, so creating the bind is scheduled onto the main
        // thread with runTask.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.createBind(player, message));
    }

    /** Right clicks with the main hand, by the held item's kind; an empty hand while sneaking starts a breakthrough. */
    @EventHandler
    public void use(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once for each hand; off-hand calls, left clicks and physical
        // actions are dropped, so each right click is handled once.
        if (event.getHand() != EquipmentSlot.HAND || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // With an empty main hand, sneaking starts cultivation and standing does nothing; in both
        // cases the event stays uncancelled.
        if (item == null || item.getType() == Material.AIR) { if (player.isSneaking()) plugin.cultivation.start(player); return; }
        // Items without the plugin's kind tag are ignored.
        String kind = plugin.items.tag(item, "kind");
        if (kind == null) return;
        switch (kind) {
            case "pill" -> plugin.alchemy.consume(player, item);
            case "technique" -> plugin.techniques.scroll(player, item);
            case "burning-technique" -> plugin.techniques.learnBurning(player, item);
            case "flame" -> plugin.flames.absorb(player);
            // The command stored in the item's command tag runs as the player, so the player's own
            // permissions apply.
            case "bind" -> { String command = plugin.items.tag(item, "command"); if (command != null) player.performCommand(command); }
            // Unknown kinds return before the cancel, leaving the vanilla interaction alone.
            default -> { return; }
        }
        // Cancelled only for handled kinds, so the held item gets no vanilla use or block
        // placement as well.
        event.setCancelled(true);
    }

    /**
     * Placements cancelled by other listeners are skipped, so no cauldron is recorded for a block
     * that never appeared.
     */
    @EventHandler(ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        // Stores the item's id under the block key as the cauldron tier; in the tests, a cauldron
        // given as 2 is stored as 2. The state is then flushed at once.
        if (!plugin.items.is(event.getItemInHand(), "cauldron")) return;
        plugin.alchemy.cauldrons.put(Alchemy.key(event.getBlockPlaced()), plugin.items.id(event.getItemInHand()));
        plugin.flushState();
    }

    /** A cauldron loses its tier and brew; grass and ferns may drop a herb, each rarity half as often as the one below. */
    @EventHandler(ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent event) {
        Material type = event.getBlock().getType();
        // The cauldron check comes first, so a tracked cauldron goes to alchemy.broken and never
        // rolls for a herb.
        if (plugin.alchemy.isCauldron(event.getBlock())) plugin.alchemy.broken(event.getBlock());
        else if ((type == Material.SHORT_GRASS || type == Material.TALL_GRASS || type == Material.FERN || type == Material.LARGE_FERN) && Math.random() < plugin.getConfig().getDouble("loot.herb-chance", 0.05)) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Rarity climbs while coin flips succeed, up to 4: 0 comes half the time, 1 a quarter,
            // 2 an eighth, 3 a sixteenth, and 4 the last sixteenth, since the cap takes all longer
            // runs.
            int rarity = 0;
            while (rarity < 4 && random.nextBoolean()) rarity++;
            // Herb id is rarity*10 plus 1–10, so rarity 0 gives ids 1–10 and rarity 4 gives 41–50;
            // the herb drops at the block centre.
            event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation().add(0.5, 0.5, 0.5), plugin.items.herb(rarity * 10 + random.nextInt(10) + 1));
        }
    }

    /** Flame bosses drop their essence; other hostile mobs killed by a player give XP and may drop a core, a scroll or the burning-technique book. */
    @EventHandler
    public void mobDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Player deaths are left to the death handler.
        if (entity instanceof Player) return;
        // Flame bosses are checked before the tier lookup and handled wholly by flames.death, with
        // no XP or loot from here.
        if (plugin.flames.bossId(entity) > 0) { plugin.flames.death(event); return; }
        Player killer = entity.getKiller();
        MobRewards.Tier tier = MobRewards.tier(entity.getType());
        // Needs both a killing player and a tier; kills by non-players and mobs that are not
        // hostile give nothing.
        if (killer == null || tier == null) return;
        FileConfiguration config = plugin.getConfig();
        // Wither and ender dragon use their own config values (defaults 5000 and 3000); any other
        // tiered mob gets xp.mob times the tier multiplier, so a D mob with defaults gives 40*2 =
        // 80.
        plugin.cultivation.xp(killer, switch (entity.getType()) {
            case WITHER -> config.getDouble("xp.bosses.wither", 5000);
            case ENDER_DRAGON -> config.getDouble("xp.bosses.ender-dragon", 3000);
            default -> MobRewards.xp(config, tier);
        });
        // Default core chances run from 0.05 for E to 1.0 for S, so with default config a wither
        // always drops a rank 10 core.
        if (Math.random() < MobRewards.coreChance(config, tier)) event.getDrops().add(plugin.items.core(MobRewards.coreRank(entity.getType())));
        if (Math.random() < config.getDouble("loot.technique-chance", 0.02)) {
            int rank = plugin.data(killer).rank;
            // The scroll is chosen uniformly from the techniques whose required rank is at most
            // the killer's; its roll is separate from the core roll.
            List<Rules.Technique> allowed = plugin.techniqueList.stream().filter(t -> t.requiredRank() <= rank).toList();
            event.getDrops().add(plugin.items.technique(allowed.get(ThreadLocalRandom.current().nextInt(allowed.size())).id()));
        }
        // Only withers and blazes roll for the burning-technique book.
        if ((entity.getType() == EntityType.WITHER || entity.getType() == EntityType.BLAZE) && Math.random() < config.getDouble("loot.burning-technique-chance", 0.00001))
            event.getDrops().add(plugin.items.burningTechniqueBook());
    }

    /**
     * Passes each loaded chunk to the flames component, together with whether the chunk was just
     * generated.
     */
    @EventHandler
    public void chunk(ChunkLoadEvent event) { plugin.flames.chunk(event.getChunk(), event.isNewChunk()); }

    @EventHandler(ignoreCancelled = true)
    public void prime(ExplosionPrimeEvent event) {
        // Only fireballs shot by a player open a rift, at the fireball's position and with the
        // explosion's radius.
        if (event.getEntity() instanceof Fireball fireball && fireball.getShooter() instanceof Player shooter) plugin.effects.explosionRift(fireball.getLocation(), shooter, event.getRadius());
    }

    /** The flame boss's fireballs break no blocks. */
    @EventHandler(ignoreCancelled = true)
    public void explode(EntityExplodeEvent event) {
        // Only the block list is emptied; the explosion still goes off and can still hurt
        // entities.
        if (event.getEntity().getPersistentDataContainer().has(plugin.items.key("boss-projectile"), PersistentDataType.BYTE)) event.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void fall(EntityDamageEvent event) {
        // Cancels fall damage only for players the effects component reports as protected; other
        // causes and other entities are left unchanged.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && event.getEntity() instanceof Player player && plugin.effects.protectsRiftFall(player)) event.setCancelled(true);
    }

    /** A flame blade (kind weapon, id N) adds the +(24 - N) its lore promises. */
    @EventHandler(ignoreCancelled = true)
    public void hit(EntityDamageByEntityEvent event) {
        // Only direct hits by a player count; an arrow's damager is the arrow itself.
        if (!(event.getDamager() instanceof Player player)) return;
        ItemStack hand = player.getInventory().getItemInMainHand();
        int flame = plugin.items.id(hand);
        // Weapon ids 1–23 add damage, so id 1 adds 23 and id 23 adds 1; other ids and non-weapons
        // leave the damage as it is.
        if (plugin.items.is(hand, "weapon") && flame >= 1 && flame <= 23) event.setDamage(event.getDamage() + 24 - flame);
    }

    @EventHandler(ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        // PlayerTeleportEvent extends PlayerMoveEvent and reaches this handler too, so teleports
        // are skipped, along with moves that have no destination.
        if (event instanceof PlayerTeleportEvent || event.getTo() == null) return;
        // Turning the head and moving within one block are ignored; step runs only when a block
        // coordinate changes.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX() || event.getFrom().getBlockY() != event.getTo().getBlockY() || event.getFrom().getBlockZ() != event.getTo().getBlockZ())
            plugin.effects.step(event.getPlayer());
    }
}
