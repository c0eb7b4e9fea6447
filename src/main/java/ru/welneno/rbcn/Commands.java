/*
 * Routes this plugin's chat commands and supplies their tab completion from one executor.
 * onCommand checks rbcn.use and sends the admin words of /rbcn to admin(), which also needs
 * rbcn.admin. It lets /rules run from any sender, requires a Player for everything else, and hands
 * each command name to a handler. Handlers read and change the per-player PlayerData from
 * plugin.data and persist it with plugin.save. Bad input is signalled by throwing exceptions,
 * which onCommand turns into chat messages. onTabComplete builds word lists or online player names
 * and filters them by the last typed prefix.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Serves as both CommandExecutor and TabCompleter; besides the plugin reference it keeps no state,
 * so all per-player settings live in PlayerData.
 */
public final class Commands implements CommandExecutor, TabCompleter {
    /**
     * Gives access to player data, config, persistence and the subsystems that commands delegate
     * to (chat privacy, effects, cultivation, sidebar, movement, techniques, alchemy, flames,
     * items).
     */
    private final RBCNPlugin plugin;

    public Commands(RBCNPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handlers report bad input by throwing, and the catch clauses below turn every exception
        // into a message, so a handler never needs its own error output.
        try {
            // Checked before anything else, so even /rules and the admin words need rbcn.use.
            if (!sender.hasPermission("rbcn.use")) {
                Lang.send(sender, "§cНет разрешения rbcn.use.");
                return true;
            }
            // Admin words are matched before the Player check so the console can run them;
            // Locale.ROOT lowercasing makes "GIVE" and "give" equal regardless of server locale.
            if ((command.getName().equals("rbcn") && args.length > 0 && List.of("give", "setrank", "setalchemy", "addxp", "spawnflame", "save").contains(args[0].toLowerCase(Locale.ROOT)))) {
                admin(sender, args);
                return true;
            }
            if (command.getName().equals("rules")) {
                rules(sender);
                return true;
            }
            // Everything past this point needs an in-game player; the pattern variable is used by
            // the switch below.
            if (!(sender instanceof Player player)) {
                Lang.send(sender, "Эта команда доступна в игре. Администрирование: /rbcn help");
                return true;
            }
            // Returning false in the default branch makes Bukkit print the command's configured
            // usage; every other path returns true.
            switch (command.getName()) {
                case "rbcn" -> rbcn(player, args);
                case "board" -> board(player, args);
                case "ignore" -> plugin.chatPrivacy.ignore(player, args);
                case "unignore" -> plugin.chatPrivacy.unignore(player, args);
                case "msg" -> plugin.chatPrivacy.message(player, args);
                case "reply" -> plugin.chatPrivacy.reply(player, args);
                case "alchemy" -> alchemy(player, args);
                case "flyspeed" -> flyspeed(player, args);
                case "walkspeed" -> walkspeed(player, args);
                case "windmode" -> windmode(player, args);
                case "breakthrough" -> plugin.cultivation.start(player);
                case "power" -> {
                    // "/power rift" opens a travel rift; the optional second word is the
                    // destination, or "auto" when omitted.
                    if (args.length > 0 && args[0].equalsIgnoreCase("rift")) {
                        plugin.effects.openTravelRift(player, args.length > 1 ? args[1] : "auto");
                        return true;
                    }
                    PlayerData data = plugin.data(player);
                    if (data.spirit) {
                        Lang.send(player, "§cДух не может управлять своей боевой аурой.");
                        return true;
                    }
                    // The flag is flipped, the arc effect reset, and the state saved before the
                    // message reads data.power again.
                    data.power = !data.power;
                    plugin.effects.resetArc(player);
                    plugin.save(player);
                    Lang.send(player, "§bАура культиватора: " + (data.power ? "§aактивирована" : "§7скрыта"));
                    // The sound plays only when turning on at rank 5 or higher; pitch grows 0.04
                    // per rank, e.g. rank 5 gives 0.8 + 0.2 = 1.0 and rank 10 gives 1.2.
                    if (data.power && data.rank >= 5) {
                        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 0.8f + data.rank * 0.04f);
                    }
                }
                case "binds" -> {
                    // "add" needs at least one more word; the rest is rejoined with spaces, so
                    // "/binds add a b" creates "a b". A bare "/binds add" just lists the binds.
                    if (args.length > 1 && args[0].equalsIgnoreCase("add")) {
                        plugin.createBind(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                    } else {
                        plugin.binds(player);
                    }
                }
                default -> {
                    return false;
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            Lang.send(sender, "§cПроверьте аргументы и номера. /rbcn help");
        } catch (IllegalArgumentException ex) {
            // Handlers and range() throw IllegalArgumentException with a ready-made user message,
            // which is shown as is.
            Lang.send(sender, "§c" + ex.getMessage());
        } catch (Exception ex) {
            Lang.send(sender, "§cRBCN: действие не выполнено. Подробности в консоли сервера.");
            plugin.getLogger().log(Level.SEVERE, "Command failed: " + command.getName(), ex);
        }
        // Reached after every handled path, including caught errors, so Bukkit never prints usage
        // for them.
        return true;
    }

    private void windmode(Player player, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("toggle")) {
            PlayerData data = plugin.data(player);
            // Anything other than "railgun", including null or an unknown value, switches to
            // "railgun"; only "railgun" switches to "fan".
            data.windMode = "railgun".equalsIgnoreCase(data.windMode) ? "fan" : "railgun";
            plugin.save(player);
            Lang.send(player, data.windMode.equals("railgun")
                    ? "§bСтрела ветра: §eRAILGUN §7— все стрелы объединены в один пробивающий луч."
                    : "§bСтрела ветра: §aFAN §7— стрелы летят веером по прямым траекториям.");
        } else {
            Lang.send(player, "§eИспользование: /windmode toggle");
        }
    }

    private void board(Player player, String[] args) {
        // Rejects more than one argument or a word other than on, off or toggle before any state
        // changes.
        if (args.length > 1 || (args.length == 1 && !List.of("on", "off", "toggle").contains(args[0].toLowerCase(Locale.ROOT)))) {
            Lang.send(player, "§eИспользование: /board [on|off|toggle]");
            return;
        }
        PlayerData data = plugin.data(player);
        String mode = args.length == 0 ? "toggle" : args[0].toLowerCase(Locale.ROOT);
        // "on" always gives true, "off" always false, and "toggle" (also the no-argument case)
        // inverts the current value.
        data.sidebarVisible = mode.equals("on") || (mode.equals("toggle") && !data.sidebarVisible);
        plugin.save(player);
        // The sidebar is rebuilt when visible and removed otherwise, so the display matches the
        // saved flag right away.
        if (data.sidebarVisible) plugin.sidebar.update(player);
        else plugin.sidebar.remove(player);
        Lang.send(player, data.sidebarVisible ? "§aБорд включён." : "§7Борд скрыт. Напиши §e/board§7, чтобы вернуть его.");
    }

    private void rules(CommandSender sender) {
        Lang.send(sender, "§6§l✦ DOUQI §8— §eПравила сервера");
        for (String line : plugin.getConfig().getStringList("server-rules.lines")) {
            String translated = ChatColor.translateAlternateColorCodes('&', line);
            // A line is compared before colour translation; lines found verbatim in the bundled
            // defaults go through Lang.send, while lines an admin added or edited are sent raw.
            // getDefaults may be null, hence the guard.
            if (plugin.getConfig().getDefaults() != null && plugin.getConfig().getDefaults().getStringList("server-rules.lines").contains(line)) {
                Lang.send(sender, translated);
            } else sender.sendMessage(translated);
        }
        Lang.send(sender, "§8§m-----------------------------");
    }

    void openWalkspeedMenu(Player player) {
        PlayerData data = plugin.data(player);
        // The rank maximum is a double and may be fractional, which is why it is printed with two
        // decimals.
        double max = CultivationMovement.tier(data.rank, data.stars, data.stage);
        Inventory menu = plugin.menu(player, "walkspeed", 0, "§b§lСкорость ходьбы", 27);
        for (int level = 1; level <= 7; level++) {
            // The 0.0001 margin absorbs floating-point error; e.g. max 3.5 leaves levels 1–3
            // available and shows 4–7 as barriers.
            boolean available = level <= max + 0.0001;
            // A setting of 0 means automatic, so no numbered level is marked then; otherwise the
            // level equal to selectedTier is marked.
            boolean selected = available && data.walkSpeedSetting != 0
                    && Math.abs(CultivationMovement.selectedTier(data.rank, data.stars, data.stage, data.walkSpeedSetting) - level) < 0.0001;
            ItemStack item = new ItemStack(available ? (selected ? Material.LIME_DYE : Material.FEATHER) : Material.BARRIER);
            var meta = item.getItemMeta();
            meta.setDisplayName((available ? "§a" : "§c") + "Скорость " + level + (selected ? " §e(выбрана)" : ""));
            meta.setLore(available
                    ? List.of("§7Нажми для выбора", "§7Максимум ранга: " + String.format(Locale.ROOT, "%.2f", max))
                    : List.of("§cНедоступна на твоём ранге", "§7Максимум: " + String.format(Locale.ROOT, "%.2f", max)));
            item.setItemMeta(meta);
            // Levels 1–7 fill slots 10–16, the middle row of the 27-slot menu; the automatic
            // option goes in slot 22 below.
            menu.setItem(9 + level, item);
        }
        ItemStack auto = new ItemStack(Material.CLOCK);
        var autoMeta = auto.getItemMeta();
        autoMeta.setDisplayName("§eАвтоматическая скорость" + (data.walkSpeedSetting == 0 ? " §a(выбрана)" : ""));
        autoMeta.setLore(List.of("§7Подстраивается под ранг и звёзды"));
        auto.setItemMeta(autoMeta); menu.setItem(22, auto); Lang.open(player, menu);
    }

    void walkspeed(Player player, String[] args) {
        PlayerData data = plugin.data(player);
        // Computed before argument handling because both the debug output and the upper limit
        // check use it.
        double max = CultivationMovement.tier(data.rank, data.stars, data.stage);
        if (args.length == 0) { openWalkspeedMenu(player); return; }
        if (args.length == 1 && args[0].equalsIgnoreCase("debug")) {
            Lang.send(player, "§eRBCN walkspeed: rank=" + data.rank + ", stars=" + data.stars + ", selected=" + data.walkSpeedSetting + ", max=" + String.format(Locale.ROOT, "%.2f", max) + ", Bukkit=" + player.getWalkSpeed() + ", gamemode=" + player.getGameMode());
            var movementInstance = player.getAttribute(Attribute.MOVEMENT_SPEED);
            Lang.send(player, "§eMOVEMENT_SPEED: " + (movementInstance == null ? "нет атрибута" : String.format(Locale.ROOT, "base=%.4f, effective=%.4f", movementInstance.getBaseValue(), movementInstance.getValue())) + ", RBCN ×" + String.format(Locale.ROOT, "%.2f", plugin.movement.selectedMultiplier(player)));
            Lang.send(player, "§7Если /walkspeed перехватывает другой плагин, попробуйте /rbcn:walkspeed 7 или /rbcn walkspeed 7.");
            return;
        }
        if (args.length != 1) throw new IllegalArgumentException("Используйте /walkspeed <1-7|auto>");
        // Stores 0, the value the menu, selectedTier and the flight code all treat as automatic.
        if (args[0].equalsIgnoreCase("auto")) data.walkSpeedSetting = 0;
        else {
            int requested = Integer.parseInt(args[0]);
            if (requested < 1 || requested > 7) throw new IllegalArgumentException("Выберите уровень скорости от 1 до 7.");
            // Levels are whole numbers but max may not be; e.g. max 4.5 accepts 4 and rejects 5.
            if (requested > max + 0.0001) throw new IllegalArgumentException("Ваш ранг допускает максимум " + String.format(Locale.ROOT, "%.2f", max) + ".");
            data.walkSpeedSetting = requested;
        }
        // Movement is updated before saving and before selectedTier is read, so the message shows
        // the value just applied.
        plugin.movement.update(player); plugin.save(player);
        double selected = CultivationMovement.selectedTier(data.rank, data.stars, data.stage, data.walkSpeedSetting);
        Lang.send(player, "§aСкорость ходьбы: " + String.format(Locale.ROOT, "%.2f", selected) + " / " + String.format(Locale.ROOT, "%.2f", max) + "." + (player.getGameMode() == GameMode.SPECTATOR ? " §7Будет применена при выходе из наблюдения." : ""));
    }

    private void flyspeed(Player player, String[] args) {
        PlayerData data = plugin.data(player);
        // Rank is stored zero-based (setrank stores input minus one), so this gate compares the
        // stored index against 8.
        if (data.rank < 8) { Lang.send(player, "§c/flyspeed доступен начиная с Да Доу Цзунь."); return; }
        if (args.length == 1 && args[0].equalsIgnoreCase("debug")) {
            Lang.send(player, "§eRBCN FlySpeed debug: rank=" + data.rank + " (" + Rules.RANKS[data.rank] + "), selected=" + data.flightSpeedSetting + ", Bukkit=" + player.getFlySpeed() + ", allowFlight=" + player.getAllowFlight() + ", flying=" + player.isFlying() + ", gamemode=" + player.getGameMode());
            Lang.send(player, "§7Используй /rbcn flyspeed auto и /rbcn flyspeed debug во время полёта.");
            return;
        }
        int max = Cultivation.maxFlightSpeed(data.rank);
        // Rank 10 with 9 stars overrides the value from maxFlightSpeed with a fixed maximum of 4.
        if (data.rank == 10 && data.stars == 9) max = 4;
        // Without arguments it only reports: setting 0 shows the maximum, otherwise min(max,
        // setting), so a stored 5 with a current maximum of 3 shows 3.
        if (args.length == 0) { Lang.send(player, "§bСкорость полёта: " + (data.flightSpeedSetting == 0 ? max : Math.min(max, data.flightSpeedSetting)) + " (максимум " + max + "). /flyspeed <1-" + max + "> или /flyspeed auto"); return; }
        if (args.length != 1) throw new IllegalArgumentException("Используйте /flyspeed <1-" + max + "> или /flyspeed auto");
        if (args[0].equalsIgnoreCase("auto")) data.flightSpeedSetting = 0;
        else { int requested = Integer.parseInt(args[0]); if (requested < 1 || requested > max) throw new IllegalArgumentException("Для вашего ранга разрешена скорость от 1 до " + max + "."); data.flightSpeedSetting = requested; }
        plugin.cultivation.updateFlightSpeed(player, data); plugin.save(player);
        // The reported speed is read back from Bukkit after updateFlightSpeed, scaled by ten and
        // rounded, e.g. 0.3 becomes 3.
        Lang.send(player, "§aСкорость полёта: " + Math.round(player.getFlySpeed() * 10f) + " из " + max + ".");
    }

    private void fly(Player player, String[] args) {
        // Three words pass validation; only "enable" turns flight on, so both other accepted words
        // turn it off.
        if (args.length != 1 || (!args[0].equalsIgnoreCase("enable") && !args[0].equalsIgnoreCase("disable") && !args[0].equalsIgnoreCase("disadle"))) { Lang.send(player, "§eИспользование: /rbcn fly enable или /rbcn fly disable"); return; }
        PlayerData data = plugin.data(player);
        // The rank gate runs after argument validation, so a malformed call shows usage even below
        // rank 5.
        if (data.rank < 5) { Lang.send(player, "§cПолёт культиватора доступен начиная с Доу Ван."); return; }
        boolean enabled = args[0].equalsIgnoreCase("enable");
        // The flag is stored first, then cultivation.apply applies it to the player, then the data
        // is saved.
        data.flightEnabled = enabled; plugin.cultivation.apply(player); plugin.save(player);
        Lang.send(player, enabled ? "§aПолёт культиватора включён." : "§eПолёт культиватора отключён.");
    }

    private void rbcn(Player player, String[] args) {
        // No subcommand behaves like "help"; subcommands are lowercased with Locale.ROOT.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        PlayerData data = plugin.data(player);
        switch (sub) {
            case "language" -> {
                // Only a valid code is normalised, stored, registered with Lang for this player's
                // UUID and saved; then the inventory is closed and the sidebar rebuilt for the
                // player.
                if (args.length == 2 && Lang.valid(args[1])) { data.language = Lang.normalize(args[1]); Lang.set(player.getUniqueId(), data.language); plugin.save(player); player.closeInventory(); plugin.sidebar.update(player); Lang.send(player, "§aЯзык RBCN изменён. Настройка действует только для вас."); }
                else Lang.send(player, "§e/rbcn language eng/rus/chinese");
            }
            case "rank" -> {
                // Shows the rank name, stars, the stage only from stored rank 8 on, and the
                // one-based position out of 12.
                Lang.send(player, "§6" + Rules.RANKS[data.rank] + " · " + data.stars + "★"
                        + (data.rank >= 8 ? " · ступень " + data.stage + "/9" : "")
                        + " (" + (data.rank + 1) + "/12)");
                Lang.send(player, "§eОпыт: " + Math.round(data.xp) + "/"
                        + (Double.isFinite(plugin.cultivation.needed(data)) ? Math.round(plugin.cultivation.needed(data)) : "максимум"));
                Lang.send(player, "§7Прорыв: " + plugin.cultivation.remaining(player));
            }
            case "stats" -> {
                Lang.send(player, "§bHP: " + Math.round(EffectiveHealth.logicalCurrent(plugin, player)) + "/"
                        + Math.round(EffectiveHealth.maximum(plugin, player))
                        + " · броня: " + Math.round(player.getAttribute(Attribute.ARMOR).getValue()));
                Lang.send(player, "§bДоу Ци: " + Math.round(data.qi) + "/"
                        + Math.round(Rules.maxQi(data.rank, data.stars))
                        + " · алхимия " + data.alchemy + "/9");
                Lang.send(player, "§dСтадия души: " + SoulLevels.name(SoulLevels.tier(data.soulMinutes)));
                Lang.send(player, "§bТехник: " + data.knownTechniques.size() + " · поглощённых огней: " + data.flames.size() + " · душа: культивация");
            }
            // These subcommands drop their own word, so the handlers see the same arguments as the
            // standalone commands, e.g. "/rbcn walkspeed 7" passes ["7"].
            case "flyspeed" -> flyspeed(player, Arrays.copyOfRange(args, 1, args.length));
            case "walkspeed" -> walkspeed(player, Arrays.copyOfRange(args, 1, args.length));
            case "fly" -> fly(player, Arrays.copyOfRange(args, 1, args.length));
            case "techniques" -> {
                if (args.length > 1 && args[1].equalsIgnoreCase("ranks")) plugin.techniques.openRanks(player);
                else plugin.techniques.open(player, args.length > 1 ? Integer.parseInt(args[1]) - 1 : data.rank * 2);
            }
            // A missing technique number throws ArrayIndexOutOfBoundsException, which onCommand
            // reports with the generic argument hint.
            case "technique" -> plugin.techniques.cast(player, Integer.parseInt(args[1]));
            case "flames" -> {
                // The page is clamped to 1–3 rather than rejected; with 8 per page and 23 flames,
                // page 1 lists 1–8, page 2 lists 9–16 and page 3 lists 17–23.
                int page = args.length > 1 ? Math.clamp(Integer.parseInt(args[1]), 1, 3) : 1;
                // Flame numbers are one-based while Rules.FLAMES is zero-based, hence i - 1.
                for (int i = (page - 1) * 8 + 1; i <= Math.min(23, page * 8); i++) Lang.send(player, "§6" + i + ". " + Rules.FLAMES[i - 1] + " §7— " + flameState(plugin.flames.state(i)));
            }
            case "soul" -> soul(player, args);
            case "perception" -> SoulLevels.perceive(plugin, player);
            case "aura" -> { data.soulAuraHidden = !data.soulAuraHidden; plugin.save(player); Lang.send(player, data.soulAuraHidden ? "§dДуховная аура скрыта от более слабых душ." : "§dДуховная аура открыта."); }
            case "help" -> plugin.help.openHome(player);
            default -> Lang.send(player, "§e/rbcn help");
        }
    }

    private String flameState(String value) {
        // Maps stored flame state strings by prefix; a value matching no known form is shown
        // unchanged.
        if (value.startsWith("boss:")) return "босс существует";
        if (value.startsWith("absorbed:")) return "поглощено";
        return value.equals("essence") ? "сущность получена после боя" : value;
    }

    private void alchemy(Player player, String[] args) {
        if (args.length == 0) { plugin.alchemy.open(player, 0); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // "brew <id> [exam]" passes the id as typed and sets the exam flag only when the third
            // word is "exam".
            case "brew" -> plugin.alchemy.start(player, Integer.parseInt(args[1]), args.length > 2 && args[2].equalsIgnoreCase("exam"));
            case "status" -> plugin.alchemy.status(player);
            case "recipe" -> {
                // Recipe numbers are one-based while the pills list is zero-based; an id outside
                // the list throws and produces the generic hint.
                var pill = plugin.pills.get(Integer.parseInt(args[1]) - 1);
                Lang.send(player, "§6№" + pill.id() + ": " + pill.name() + ", " + Rules.time(pill.seconds() * plugin.getConfig().getDouble("alchemy.time-multiplier", 1.0)));
                Lang.send(player, "§e" + Rules.herbName(pill.herbA()) + " ×2; " + Rules.herbName(pill.herbB()) + " ×1");
                // Pills with id 296 and above ask for one dragon egg instead of two of their
                // material.
                Lang.send(player, "§eЯдро " + pill.core() + " ранга ×1; " + (pill.id() >= 296 ? "Яйцо дракона ×1" : pill.material() + " ×2") + "; котёл ≥" + Alchemy.minTier(pill.rank()));
            }
            // Any other first word must be a page number; a non-numeric word throws
            // NumberFormatException and produces the hint.
            default -> plugin.alchemy.open(player, Integer.parseInt(args[0]) - 1);
        }
    }

    private Player online(String value) {
        // Needs an exact, currently online name; otherwise the thrown message tells the sender the
        // player must be online.
        Player found = Bukkit.getPlayerExact(value);
        if (found == null) throw new IllegalArgumentException("Игрок должен быть в сети: " + value);
        return found;
    }

    private void soul(Player player, String[] args) {
        Lang.send(player, "§dДуша развивается со временем. /rbcn perception — восприятие, /rbcn aura — сокрытие ауры.");
    }

    private void admin(CommandSender sender, String[] args) {
        // The admin permission is checked in addition to rbcn.use, which onCommand already
        // required.
        if (!sender.hasPermission("rbcn.admin")) { Lang.send(sender, "§cНет разрешения rbcn.admin."); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "save" -> { plugin.saveAll(); Lang.send(sender, "§aДанные сохранены."); }
            case "give" -> {
                if (args.length < 4) { Lang.send(sender, "/rbcn give <игрок> <herb|core|pill|technique|cauldron> <id> [количество]"); return; }
                Player target = online(args[1]);
                int id = Integer.parseInt(args[3]);
                // The amount is clamped instead of rejected, so "200" gives 64 and "0" gives 1.
                int amount = args.length > 4 ? Math.clamp(Integer.parseInt(args[4]), 1, 64) : 1;
                // range() throws before any item is built, so an out-of-range id never reaches
                // plugin.items; an unknown type throws too.
                ItemStack item = switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "herb" -> { range(id, 1, 50); yield plugin.items.herb(id); }
                    case "core" -> { range(id, 1, 10); yield plugin.items.core(id); }
                    case "pill" -> { range(id, 1, 300); yield plugin.items.pill(id); }
                    case "technique" -> { range(id, 1, 1000); yield plugin.items.technique(id); }
                    case "cauldron" -> { range(id, 1, 6); yield plugin.items.cauldron(id); }
                    default -> throw new IllegalArgumentException("Неизвестный тип предмета.");
                };
                item.setAmount(amount);
                plugin.items.give(target, item);
                Lang.send(sender, "§aПредмет выдан.");
            }
            case "setrank" -> {
                Player target = online(args[1]);
                int rank = Integer.parseInt(args[2]);
                int star = args.length > 3 ? Integer.parseInt(args[3]) : 1;
                range(rank, 1, 12); range(star, 1, 9);
                // The rank is typed one-based and stored zero-based, so "setrank Name 3" stores 2;
                // stage resets to 1 and xp to 0.
                PlayerData data = plugin.data(target); data.rank = rank - 1; data.stars = star; data.stage = 1; data.xp = 0;
                // Order: cancel, then apply with the new values, then persist.
                plugin.cultivation.cancel(target); plugin.cultivation.apply(target); plugin.save(target);
                Lang.send(sender, "§aБоевой ранг установлен.");
            }
            case "setalchemy" -> {
                Player target = online(args[1]);
                int rank = Integer.parseInt(args[2]);
                range(rank, 1, 9);
                plugin.data(target).alchemy = rank; plugin.save(target);
                Lang.send(sender, "§aРанг алхимика установлен.");
            }
            case "addxp" -> {
                Player target = online(args[1]);
                double amount = Double.parseDouble(args[2]);
                // Rejects NaN, infinities, zero, negatives and anything above one billion, since
                // Double.parseDouble accepts strings such as "NaN" and "Infinity".
                if (!Double.isFinite(amount) || amount <= 0 || amount > 1e9) throw new IllegalArgumentException("Опыт: положительное число до 1 млрд.");
                plugin.cultivation.xp(target, amount);
                plugin.save(target);
                Lang.send(sender, "§aОпыт добавлен.");
            }
            case "spawnflame" -> {
                if (!(sender instanceof Player player)) throw new IllegalArgumentException("Выполняйте в игре.");
                int id = Integer.parseInt(args[1]);
                range(id, 1, 23);
                // The flame spawns four blocks ahead along the sender's view direction; spawn
                // returns false when that flame already exists or was taken.
                Lang.send(sender, plugin.flames.spawn(id, player.getLocation().add(player.getLocation().getDirection().multiply(4)))
                        ? "§aБосс создан." : "§cЭта сущность уже существует или была получена.");
            }
            default -> throw new IllegalArgumentException("Неизвестная команда администратора.");
        }
    }

    private static void range(int value, int min, int max) {
        // Both bounds are inclusive, e.g. range(64, 1, 64) passes and range(0, 1, 64) throws.
        if (value < min || value > max) throw new IllegalArgumentException("Допустимый диапазон: " + min + "–" + max);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> values = new ArrayList<>();
        // Only the first argument gets fixed word lists; later positions use the chain below.
        if (args.length == 1) {
            List<String> rootValues = switch (command.getName()) {
                case "rbcn" -> List.of("language", "rank", "stats", "help", "techniques", "technique", "flames", "soul", "perception", "aura", "flyspeed", "walkspeed", "fly");
                case "alchemy" -> List.of("brew", "recipe", "status");
                case "windmode" -> List.of("toggle");
                case "walkspeed" -> List.of("1", "2", "3", "4", "5", "6", "7", "auto", "debug");
                case "flyspeed" -> List.of("1", "2", "3", "4", "5", "6", "7", "auto", "debug");
                case "binds" -> List.of("add");
                case "board" -> List.of("on", "off", "toggle");
                case "ignore" -> List.of("list", "clear");
                case "power" -> List.of("rift");
                default -> List.of();
            };
            values.addAll(rootValues);
            // Admin words are suggested only to senders who hold rbcn.admin.
            if (command.getName().equals("rbcn") && sender.hasPermission("rbcn.admin")) values.addAll(List.of("give", "setrank", "setalchemy", "addxp", "spawnflame", "save"));
        } else if (command.getName().equals("rbcn") && args[0].equalsIgnoreCase("language") && args.length == 2) values.addAll(List.of("eng", "rus", "chinese"));
        else if (command.getName().equals("rbcn") && args[0].equalsIgnoreCase("fly") && args.length == 2) values.addAll(List.of("enable", "disable"));
        else if (command.getName().equals("rbcn") && args[0].equalsIgnoreCase("soul") && args.length == 2) values.addAll(List.of());
        else if (command.getName().equals("rbcn") && args[0].equalsIgnoreCase("give") && args.length == 3) values.addAll(List.of("herb", "core", "pill", "technique", "cauldron"));
        else if (command.getName().equals("power") && args[0].equalsIgnoreCase("rift") && args.length == 2) values.addAll(List.of("nether", "overworld", "end"));
        else if (args.length == 2 || (args.length == 3 && args[0].equalsIgnoreCase("soul"))) Bukkit.getOnlinePlayers().forEach(player -> values.add(player.getName()));
        // With no arguments there is no prefix to filter by, so the list is returned whole.
        if (args.length == 0) return values;
        // Matching is a case-insensitive prefix test on the last argument, e.g. "st" keeps "stats"
        // and drops "rank".
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
