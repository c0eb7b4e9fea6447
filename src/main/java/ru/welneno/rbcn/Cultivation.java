/*
 * Tracks each player's cultivation progress and turns it into game effects. needed() gives the XP
 * cost of the current star or stage, and xp() spends gains against it to climb stars and stages up
 * to the breakthrough cap. apply() rebuilds health, armor, damage and flight from that state.
 * start() opens a timed breakthrough attempt stored in the attempts map, and tick() advances it,
 * cancels it or settles it and regenerates qi. The attempts map lives only in memory, so an
 * attempt whose player is no longer found is dropped on the next tick.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Cultivation {
    private final RBCNPlugin plugin;
    /**
     * Open breakthrough attempts keyed by player UUID; a key present means an attempt is running,
     * and start() refuses a second one.
     */
    private final Map<UUID, Attempt> attempts = new HashMap<>();

    private static final class Attempt {
        /**
         * elapsed counts tick() calls and is compared with duration, which start() computes in
         * seconds; chance is the success probability from 0 to 0.99.
         */
        final Location origin; final long duration; final double chance; double elapsed;
        Attempt(Location origin, long duration, double chance) { this.origin = origin; this.duration = duration; this.chance = chance; }
    }

    public Cultivation(RBCNPlugin plugin) { this.plugin = plugin; }

    public double needed(PlayerData data) {
        // firstRank is the total XP a whole rank costs. Each completed rank multiplies it by its
        // configured factor, clamped to 1.5–4; with defaults, rank 1 costs 5000 × 1.5 = 7500.
        double firstRank = plugin.getConfig().getDouble("progression.first-rank-total-xp", 5000.0);
        double[] defaults = {1.5,1.5,1.5,1.5,1.5,1.7,1.7,1.7,2.0,2.5,3.0};
        for (int r=1;r<=data.rank;r++) firstRank *= Math.max(1.5, Math.min(4.0, plugin.getConfig().getDouble("progression.rank-multipliers." + r, defaults[r-1])));
        if (data.rank==11 && data.stars==9) return Double.POSITIVE_INFINITY;
        // Ranks 10 and 11: per-star tables, each star split into stages
        if (data.rank==10 || data.rank==11) {
            String path = data.rank==10 ? "progression.dou-shen-star-xp" : "progression.dou-di-star-xp";
            double[] starDefaults = data.rank==10
                    ? new double[]{200000.0, 450000.0, 750000.0, 1.1E06, 1.5E06, 1.95E06, 2.45E06, 3.05E06, 3.65E06}
                    : new double[]{1E06, 1.5E06, 2.1E06, 2.8E06, 3.6E06, 4.5E06, 5.5E06, 6.6E06};
            // The index is clamped so stars outside 1–9 still read a default, and rank 11 has only
            // 8 table entries.
            int starIndex = Math.max(0, Math.min(starDefaults.length-1, data.stars-1));
            double starXp = Math.max(1.0, plugin.getConfig().getDouble(path + "." + data.stars, starDefaults[starIndex]));
            if (data.rank==10 && data.stars==9 && data.stage==9) return Math.max(1.0, plugin.getConfig().getDouble("progression.dou-shen-to-dou-di-xp", 1E06));
            // Rank 10 at 9 stars spreads the star over 8 stages because stage 9 there is the fixed
            // cost returned just above.
            int stages = data.rank==10 && data.stars==9 ? 8 : 9;
            int stageIndex = Math.max(0, Math.min(stages-1, data.stage-1));
            double stageFactor = 1.15; double sumStage=0; for(int i=0;i<stages;i++) sumStage+=Math.pow(stageFactor,i);
            // Stages grow by 1.15 each and their weights sum to 1, so all stages of a star cost
            // starXp together. For rank 8, star 1: sumStage ≈ 16.79, so stage 1 needs 20000/16.79
            // ≈ 1191 and stage 9 about 3645.
            return starXp * Math.pow(stageFactor, stageIndex) / sumStage;
        }
        // Ranks 8 and 9: per-star tables, each star split into 9 stages
        if (data.rank==8 || data.rank==9) {
            double[] starDefaults = data.rank==8
                    ? new double[]{20000.0, 30000.0, 45000.0, 60000.0, 80000.0, 105000.0, 135000.0, 170000.0, 200000.0}
                    : new double[]{45000.0, 65000.0, 90000.0, 120000.0, 155000.0, 195000.0, 240000.0, 290000.0, 350000.0};
            String path = data.rank==8 ? "progression.da-dou-zun-star-xp" : "progression.ban-shen-star-xp";
            // The default table is indexed by stars-1 without clamping, so stars must be 1–9 here.
            double starXp = Math.max(1.0, plugin.getConfig().getDouble(path + "." + data.stars, starDefaults[data.stars-1]));
            double sumStage=0; for(int i=0;i<9;i++) sumStage+=Math.pow(1.15,i);
            return starXp * Math.pow(1.15, data.stage-1) / sumStage;
        }
        double starFactor = Math.max(1.0, Math.min(4.0, plugin.getConfig().getDouble("progression.star-xp-multiplier", 1.3)));
        // Star weights 1.3^0…1.3^8 are divided by their sum, so the nine stars of a rank cost
        // firstRank together. At rank 0: star 1 needs 5000/32.01 ≈ 156 and star 9 about 1274.
        double sumStars=0; for(int s=0;s<9;s++) sumStars += Math.pow(starFactor,s);
        double starWeight = Math.pow(starFactor, Math.max(0, Math.min(8,data.stars-1)));
        if (data.rank>=8 && (data.stars!=9 || data.stage!=9)) {
            double stageFactor = 1.15; double sumStage=0; for(int i=0;i<9;i++) sumStage+=Math.pow(stageFactor,i);
            return firstRank * starWeight / sumStars * Math.pow(stageFactor, data.stage-1) / sumStage;
        }
        if (data.rank==10 && data.stars==9) return 1E06;
        return firstRank * starWeight / sumStars;
    }

    public void xp(Player p, double value) {
        PlayerData data = plugin.data(p);
        // Spirits, the dead and non-positive gains are ignored; rank 11 at 9 stars is the final
        // state with infinite cost.
        if (data.spirit || data.dead || value<=0) return;
        if (data.rank==11 && data.stars==9) return;
        data.xp += value;
        // Levels up as long as XP covers the cost. From rank 8 a star's stages fill first, then
        // the star advances with stage reset to 1. The loop stops at 9 stars (or 9 stars and stage
        // 9 from rank 8), where only a breakthrough can go further.
        while (data.xp >= needed(data) && (data.stars<9 || (data.rank>=8 && data.stage<9))) {
            data.xp -= needed(data);
            if (data.rank>=8 && data.stage<9) { data.stage++; Lang.send(p, "§bНовая ступень: " + data.stars + "★, " + data.stage + "/9"); }
            else { data.stars++; data.stage=1; Lang.send(p, "§bНовая звезда: " + data.stars + "★"); }
        }
        // Surplus XP at the cap is kept but limited to twice the current cost.
        data.xp = Math.min(data.xp, needed(data)*2); apply(p);
    }

    /**
     * Each id keeps at most one modifier: any modifier with the same key is removed before adding,
     * so repeated calls replace the bonus instead of stacking it. An amount of 0 leaves none. The
     * list is copied because modifiers are removed while iterating.
     */
    private void attr(Player p, Attribute a, String id, double amount) {
        AttributeInstance ins = p.getAttribute(a); if (ins==null) return;
        NamespacedKey key = plugin.items.key(id);
        for (AttributeModifier m : new ArrayList<>(ins.getModifiers())) if (m.getKey().equals(key)) ins.removeModifier(m);
        if (amount!=0) ins.addModifier(new AttributeModifier(key, amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.ANY));
    }

    public static int maxFlightSpeed(int rank) {
        if (rank>=11) return 7;
        if (rank>=10) return 3;
        if (rank>=8) return 2;
        return 1;
    }

    public void updateFlightSpeed(Player p, PlayerData data) {
        int max = maxFlightSpeed(data.rank);
        if (data.rank==10 && data.stars==9) max = 4;
        // A setting of 0 means "use the maximum"; any other setting is capped at the maximum.
        int desired = data.flightSpeedSetting == 0 ? max : Math.min(data.flightSpeedSetting, max);
        float cultivationMultiplier = data.rank >= 8 ? desired : 1;
        // Below rank 8 the speed stays at Bukkit's default of 0.1. From rank 8 it is desired ×
        // 0.1, e.g. rank 11 with setting 0 flies at 0.7. The setter runs only when the value
        // actually differs.
        float speed = cultivationMultiplier * 0.1f;
        if (Math.abs(p.getFlySpeed()-speed)>0.0001f) p.setFlySpeed(speed);
    }

    public void apply(Player p) {
        PlayerData data = plugin.data(p);
        // Soul bonuses are read by slot 0, 1 and 2 for health, armor and damage; without a souls
        // component all are 0.
        double hp = plugin.souls==null?0:plugin.souls.bonus(p,0), arm = plugin.souls==null?0:plugin.souls.bonus(p,1), dmg = plugin.souls==null?0:plugin.souls.bonus(p,2);
        double combatMultiplier = HealthScaling.multiplier(data.rank, data.stars, data.stage);
        double desiredMax = HealthScaling.maxHealth(data.rank, data.stars, data.stage, data.flames.size(), hp);
        // The modifier is the difference from a base of 20, with the total capped at 2048.
        attr(p, Attribute.MAX_HEALTH, "cultivation_health", Math.min(2048.0, desiredMax)-20);
        // With a combat multiplier of 1, rank 3 with one flame and no soul armor gets (20 + 24) +
        // 2 = 46 armor; the result is capped at 150.
        attr(p, Attribute.ARMOR, "cultivation_armor", Math.min(150, (20+data.rank*8)*combatMultiplier + data.flames.size()*2 + arm));
        attr(p, Attribute.ATTACK_DAMAGE, "cultivation_attack", ((data.rank*2 + data.flames.size()*2)*combatMultiplier + dmg) * Math.max(0, plugin.getConfig().getDouble("combat.cultivation-weapon-bonus-multiplier", 1.5)));
        // Health is lowered to the new maximum so a reduced cap never leaves the player above it.
        if (p.getHealth()>p.getAttribute(Attribute.MAX_HEALTH).getValue()) p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
        // Scaling to 20 keeps the heart bar at ten hearts however large maximum health grows.
        if (!p.isHealthScaled() || Math.abs(p.getHealthScale()-20.0)>0.001) { p.setHealthScaled(true); p.setHealthScale(20.0); }
        // Flight is managed only in survival and adventure. It needs rank 5, non-spirit state and
        // the player's toggle; flying is stopped before permission is removed.
        if (p.getGameMode()==GameMode.SURVIVAL || p.getGameMode()==GameMode.ADVENTURE) { boolean fly = data.rank>=5 && !data.spirit && data.flightEnabled; if (!fly && p.isFlying()) p.setFlying(false); p.setAllowFlight(fly); updateFlightSpeed(p, data); }
        // Fire resistance lasts 300 ticks and is refreshed on every apply while the player holds
        // any flame.
        if (!data.flames.isEmpty()) p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 300, 0, true, false));
    }

    public void cleanup(Player p) { p.setHealthScaled(false); attr(p, Attribute.MAX_HEALTH,"cultivation_health",0); attr(p, Attribute.ARMOR,"cultivation_armor",0); attr(p, Attribute.ATTACK_DAMAGE,"cultivation_attack",0); }

    public void start(Player p) {
        PlayerData data = plugin.data(p);
        if (attempts.containsKey(p.getUniqueId())) { Lang.send(p, "§eПрорыв: осталось " + remaining(p)); return; }
        // A breakthrough needs 9 stars, stage 9 from rank 8, and XP at least equal to the current
        // cost.
        if (data.spirit || data.dead || data.rank>=11 || data.stars!=9 || (data.rank>=8 && data.stage!=9) || data.xp<needed(data)) { Lang.send(p, "§cДля прорыва нужны 9★ и полный опыт ранга; духам прорыв недоступен."); return; }
        if (data.rank==10 && !hasEmperorTribute(p)) { sendMissingEmperorTribute(p); return; }
        if (!p.isSneaking()) { Lang.send(p, "§eЗажмите Shift и ПКМ пустой рукой. Не двигайтесь и не отпускайте Shift."); return; }
        boolean pill = data.pillUntil>System.currentTimeMillis();
        // A pill still active adds 0.08 + 0.03 per pill rank, up to 0.35; pill rank 3 gives +0.17.
        double pillBonus = pill ? Math.min(0.35, 0.08 + 0.03*data.pillRank) : 0;
        long seconds = Math.max(1, Math.round(Rules.breakthroughSeconds(data.rank) * plugin.getConfig().getDouble("breakthrough.time-multiplier", 1.0)));
        // The origin is cloned so that moving the player later does not move the reference point
        // for the stillness check.
        attempts.put(p.getUniqueId(), new Attempt(p.getLocation().clone(), seconds, Math.min(0.99, Rules.breakthroughChance(data.rank)+pillBonus)));
        // The pill is used up when the attempt starts, whatever its outcome.
        if (pill) { data.pillUntil=0; data.pillRank=0; plugin.save(p); }
        Lang.send(p, "§6Прорыв начат: " + Rules.time(seconds) + ". Шанс: " + Math.round(attempts.get(p.getUniqueId()).chance*100) + "%.");
    }

    private static final Material[] EMPEROR_ITEMS = {Material.DRAGON_EGG, Material.WITHER_SKELETON_SKULL, Material.ELYTRA, Material.NETHERITE_BLOCK};
    private static final int[] EMPEROR_COUNTS = {1, 5, 1, 1};
    private static final String[] EMPEROR_NAMES = {"Яйцо дракона", "Череп визер-скелета", "Элитры", "Незеритовый блок"};

    private int countTribute(Player p, Material mat) {
        int total = 0;
        // Only main storage slots are counted, so armor and offhand items do not count toward the
        // tribute.
        for (ItemStack item : p.getInventory().getStorageContents()) {
            if (item != null && item.getType() == mat) total += item.getAmount();
        }
        return total;
    }

    private boolean hasEmperorTribute(Player p) {
        for (int i = 0; i < EMPEROR_ITEMS.length; i++) {
            if (countTribute(p, EMPEROR_ITEMS[i]) < EMPEROR_COUNTS[i]) return false;
        }
        return true;
    }

    private void sendMissingEmperorTribute(Player p) {
        Lang.send(p, "§cДля прорыва в Доу Ди не хватает:");
        for (int i = 0; i < EMPEROR_ITEMS.length; i++) {
            int have = countTribute(p, EMPEROR_ITEMS[i]);
            int need = EMPEROR_COUNTS[i];
            if (have < need) Lang.send(p, "§e• " + EMPEROR_NAMES[i] + " §c×" + (need - have) + " §7(есть " + have + "/" + need + ")");
        }
        Lang.send(p, "§7Предметы должны быть в обычном инвентаре, не в эндер-сундуке или экипировке.");
    }

    /**
     * Takes the required counts stack by stack and stops each item once its count is met. Callers
     * check hasEmperorTribute() first, so the full amounts are present.
     */
    private void consumeEmperorTribute(Player p) {
        for (int i = 0; i < EMPEROR_ITEMS.length; i++) {
            int remaining = EMPEROR_COUNTS[i];
            for (ItemStack item : p.getInventory().getStorageContents()) {
                if (item == null || item.getType() != EMPEROR_ITEMS[i]) continue;
                int take = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - take);
                remaining -= take;
                if (remaining == 0) break;
            }
        }
    }
    public String remaining(Player p) { Attempt a = attempts.get(p.getUniqueId()); return a==null ? "не выполняется" : Rules.time(a.duration-a.elapsed); }
    public void cancel(Player p) { if (attempts.remove(p.getUniqueId()) != null) Lang.send(p, "§cПрорыв прерван."); }

    public void tick() {
        // Iterates over a copy of the keys because cancel() and remove() change the map during the
        // loop.
        for (UUID id : new ArrayList<>(attempts.keySet())) {
            Player p = Bukkit.getPlayer(id); Attempt a = attempts.get(id);
            if (p==null) { attempts.remove(id); continue; }
            PlayerData data = plugin.data(p);
            // The world is compared first because Bukkit's distanceSquared throws for locations in
            // different worlds. 0.0025 is 0.05 blocks squared, so almost any movement, releasing
            // Shift, death or becoming a spirit cancels the attempt.
            if (p.isDead() || data.spirit || !p.isSneaking() || !p.getWorld().equals(a.origin.getWorld()) || p.getLocation().distanceSquared(a.origin)>0.0025) { cancel(p); continue; }
            a.elapsed++; p.spawnParticle(Particle.ENCHANT, p.getLocation().add(0,1,0), 8, .5,.5,.5);
            if (a.elapsed>=a.duration) {
                attempts.remove(id);
                // The tribute is checked again at the end because items may have left the
                // inventory during the wait. This outcome keeps the player's XP.
                if (data.rank==10 && !hasEmperorTribute(p)) { Lang.send(p, "§cИспытание Доу Ди прервано: предметов недостаточно."); sendMissingEmperorTribute(p); continue; }
                if (Math.random()<a.chance) {
                    if (data.rank==10) consumeEmperorTribute(p);
                    // The cost is taken before rank++ so it uses the old rank's value; apply()
                    // then rebuilds attributes for the new rank.
                    data.xp = Math.max(0, data.xp-needed(data)); data.rank++; data.stars=1; data.stage=1; Lang.send(p,"§6Прорыв успешен: " + Rules.RANKS[data.rank] + "!"); apply(p);
                }
                else { data.xp=0; Lang.send(p,"§cПрорыв не удался. Опыт обнулён, но 9★ текущего ранга сохранены."); }
                plugin.save(p);
            }
        }
        // Each call gives every living non-spirit player 2 + rank + flame count qi, up to the cap;
        // rank 4 with two flames gains 8.
        for (Player p : Bukkit.getOnlinePlayers()) { PlayerData data=plugin.data(p); if (!data.spirit && !data.dead) data.qi = Math.min(Rules.maxQi(data.rank,data.stars), data.qi + 2 + data.rank + data.flames.size()); }
    }
}
