/*
 * Builds the technique menus, turns technique scrolls into known techniques, and casts a learned
 * technique by number. Menus list the plugin's technique list sorted by ORDER, with 24 pages: two
 * per rank and 45 entries per page. cast checks state, rank, Qi and cooldowns in a fixed order,
 * then runs the effect chosen by the technique's kind and only after a successful effect sets
 * cooldowns and deducts Qi. Wind arrows fly as a per-tick scheduled task, and Void Step checks the
 * ground with safeBox.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class Techniques {
    /**
     * expanded takes every technique kind that the switch in cast has no case for.
     */
    private final RBCNPlugin plugin; private final ExpandedTechniques expanded;
    /**
     * ORDER sorts by required rank, then kind, tier and id, so each rank's techniques sit together
     * and pages can be sliced by rank.
     */
    public Techniques(RBCNPlugin plugin){this.plugin=plugin;this.expanded=new ExpandedTechniques(plugin);}    public static final Comparator<Rules.Technique> ORDER=Comparator.comparingInt(Rules.Technique::requiredRank).thenComparingInt(Rules.Technique::kind).thenComparingInt(Rules.Technique::tier).thenComparingInt(Rules.Technique::id);
    /**
     * Page p shows rank p/2, and p%2 picks the first or second block of 45 entries within that
     * rank. For example, page 7 is rank 3 and skips the first 45 entries of rank 3.
     */
    public List<Rules.Technique> ordered(){return plugin.techniqueList.stream().sorted(ORDER).toList();}    public List<Rules.Technique> pageEntries(int page){int rank=Math.clamp(page,0,23)/2;return ordered().stream().filter(t->t.requiredRank()==rank).skip((page%2)*45L).limit(45).toList();}
    /**
     * Shows one item in each of slots 0–11, one per rank, with a count of the player's known
     * techniques at that rank. Ranks up to the player's own get an enchanted book. The per-rank
     * totals shown are fixed numbers, not counted from the list.
     */
    public void openRanks(Player player){Inventory inv=plugin.menu(player,"technique-ranks",0,"Техники · выбор ранга",27);PlayerData d=plugin.data(player);for(int rank=0;rank<12;rank++){final int currentRank=rank;long known=plugin.techniqueList.stream().filter(t->t.requiredRank()==currentRank&&d.knownTechniques.contains(t.id())).count();inv.setItem(rank,plugin.items.make(rank<=d.rank?Material.ENCHANTED_BOOK:Material.BOOK,Rules.RANKS[rank],"menu",rank,"§7Изучено: "+known+"/"+(rank<8?83:84),"§750 разных типов техник",rank<=d.rank?"§aДоступен по рангу":"§cРанг ещё не достигнут"));}inv.setItem(22,plugin.items.make(Material.ARROW,"Мой ранг","menu",0));Lang.open(player,inv);}
    /**
     * The requested page is clamped to 0–23. Entries fill slots 0–44, and the back, rank-select
     * and next buttons go in slots 45, 49 and 53, so nothing overlaps.
     */
    public void open(Player player,int requested){int page=Math.clamp(requested,0,23);int rank=page/2;Inventory inv=plugin.menu(player,"techniques",page,Rules.RANKS[rank]+" · Техники "+((page%2)+1)+"/2",54);PlayerData d=plugin.data(player);List<Rules.Technique>list=pageEntries(page);for(int i=0;i<list.size();i++){var t=list.get(i);ItemStack item=plugin.items.technique(t.id());ItemMeta meta=item.getItemMeta();List<String>lore=new ArrayList<>(Objects.requireNonNull(meta.getLore()));lore.add(d.knownTechniques.contains(t.id())?"§aИзучена — нажмите для применения":"§cНе изучена: найдите свиток у мобов");if(d.rank<t.requiredRank())lore.add("§cНедоступна вашему рангу");meta.setLore(lore);item.setItemMeta(meta);inv.setItem(i,item);}if(page>0)inv.setItem(45,plugin.items.make(Material.ARROW,"Назад","menu",0));inv.setItem(49,plugin.items.make(Material.NETHER_STAR,"Выбрать ранг","menu",0,"§7"+Rules.RANKS[rank]+" · "+(rank<8?83:84)+" техник"));if(page<23)inv.setItem(53,plugin.items.make(Material.ARROW,"Далее","menu",0));Lang.open(player,inv);}
    /**
     * If refreshTechnique reports a change, the scroll is only updated and not used. A new id is
     * learned by consuming the scroll and saving, while a scroll for an already known id casts
     * that technique instead.
     */
    public void scroll(Player player,ItemStack stack){int id=plugin.items.id(stack);if(id<1||id>plugin.techniqueList.size())return;if(plugin.items.refreshTechnique(stack)){Lang.send(player,"§eСвиток обновлён до нового каталога. Проверьте описание и нажмите ещё раз.");return;}PlayerData d=plugin.data(player);var t=plugin.techniqueList.get(id-1);if(d.spirit||d.dead||d.rank<t.requiredRank()){Lang.send(player,"§cНужен боевой ранг "+Rules.RANKS[t.requiredRank()]+".");return;}if(d.knownTechniques.add(id)){Items.consumeHand(player);plugin.save(player);Lang.send(player,"§aИзучено: "+t.name()+". /rbcn technique "+id);}else cast(player,id);}
    /**
     * Spirit or dead players are refused before the item is checked. Learning consumes the held
     * item and saves the flag, and a second scroll is refused without being consumed.
     */
    public void learnBurning(Player player,ItemStack stack){PlayerData d=plugin.data(player);if(d.spirit||d.dead){Lang.send(player,"§cВ текущем состоянии нельзя изучить эту технику.");return;}if(!plugin.items.is(stack,"burning-technique"))return;if(d.burningTechnique){Lang.send(player,"§eТехника Сжигания уже изучена.");return;}d.burningTechnique=true;Items.consumeHand(player);plugin.save(player);Lang.send(player,"§6Вы постигли Технику Сжигания! Теперь можно поглощать несколько Небесных пламен.");Lang.send(player,"§eВам открылся путь к созданию Лотоса ярости Будды.");}
    /**
     * Ids are 1-based indexes into techniqueList. The caster must be alive, not a spirit, of high
     * enough rank, and must already know the technique.
     */
    public void cast(Player player,int id){if(id<1||id>plugin.techniqueList.size()){Lang.send(player,"§cНомер техники: 1–1000.");return;}PlayerData d=plugin.data(player);var t=plugin.techniqueList.get(id-1);if(d.spirit||d.dead||d.rank<t.requiredRank()||!d.knownTechniques.contains(id)){Lang.send(player,"§cТехника не изучена или недоступна вашему рангу.");return;}
        // Only fire kinds 0 and 4 at rank 8 or higher get an extra cooldown and a Qi multiplier.
        // The defaults are 45, 60, 90 or 120 seconds and rank−5, with the multiplier floored at 1.
        // For example, rank 9 pays four times the technique's Qi.
        boolean fireMagic=t.kind()==0||t.kind()==4;int cooldown=fireMagic&&d.rank>=8?Math.max(0,plugin.getConfig().getInt("techniques.fireball.high-rank-cooldown-seconds."+d.rank,d.rank==8?45:d.rank==9?60:d.rank==10?90:120)):0;double multiplier=fireMagic&&d.rank>=8?Math.max(1,plugin.getConfig().getDouble("techniques.fireball.high-rank-qi-multiplier."+d.rank,d.rank-5.0)):1;double cost=t.qi()*multiplier;if(d.qi<cost){Lang.send(player,"§cНедостаточно Доу Ци: требуется "+Math.round(cost)+".");return;}
        // This shared high-rank fire cooldown is checked here but set only after the effect
        // succeeds.
        if(cooldown>0&&plugin.coolingDown(player,"fireball-high-rank")){Lang.send(player,"§eОгненные техники ещё восстанавливаются.");return;}
        // Movement kinds 2 and 5 skip the global cooldown, which fails silently. Every kind also
        // has its own per-family cooldown.
        if(t.kind()!=2&&t.kind()!=5&&plugin.coolingDown(player,"tech-global"))return;if(plugin.coolingDown(player,"tech-family-"+t.kind())){Lang.send(player,"§eТехника восстанавливается.");return;}
        // A case that returns early leaves all cooldowns unset and charges no Qi.
        switch(t.kind()){
            case 0->{
                Fireball fireball=player.launchProjectile(Fireball.class,player.getEyeLocation().getDirection());
                // Explosion power comes from rank alone (see fireballExplosionPower).
                fireball.setYield(fireballExplosionPower(d.rank,t.balanceTier()));
                // Variant 2 launches 20% faster.
                if(t.variant()==2)fireball.setVelocity(fireball.getVelocity().multiply(1.2));
                // The explosion sets no fire.
                fireball.setIsIncendiary(false);player.getWorld().spawnParticle(Particle.FLAME,player.getEyeLocation(),18,.2,.2,.2,.02);
            }
            case 1->{
                // Duration in seconds, times 20 ticks. For example, rank 3 and balance tier 2 give
                // (8+3+4)·20 = 300 ticks, with amplifier capped at 3.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,(8+t.requiredRank()+t.balanceTier()*2)*20,Math.min(3,t.balanceTier())));
                // Fixed 30-second absorption whose level grows with balance tier.
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,600,t.balanceTier()+1));
                player.getWorld().spawnParticle(Particle.ENCHANT,player.getLocation().add(0,1,0),40,1,1,1);
            }
            case 2, 5->{
                // The path starts at the feet but follows the eye direction, so looking up or down
                // moves the destination vertically.
                Vector direction=player.getEyeLocation().getDirection().normalize();Location start=player.getLocation();Location target=null;
                // Reach is capped at 18 blocks. For kind 2 at rank 4, tier 1 and a variant other
                // than 2, it is 6+3.6+0.7 = 10.3 blocks.
                double range=t.kind()==5?Math.min(18,9.0+t.requiredRank()*0.65+t.balanceTier()*0.6+(t.variant()==2?0.8:0)):Math.min(18,6.0+t.requiredRank()*.9+t.balanceTier()*.7+(t.variant()==2?.8:0));
                // Check the player's collision box rather than a single point.
                for(double dist=0.4;dist<=range;dist+=0.4){Location test=start.clone().add(direction.clone().multiply(dist));if(!test.getWorld().isChunkLoaded(test.getBlockX()>>4,test.getBlockZ()>>4)){if(target==null)Lang.send(player,"§cШаг пустоты: следующий чанк не загружен.");break;}if(safeBox(test))target=test;else{if(target==null)Lang.send(player,voidStepFailure(test));break;}}
                // Fall distance is cleared after arrival so the move cannot cause fall damage.
                if(target==null)return;if(!player.teleport(target)){Lang.send(player,"§cШаг пустоты: телепортация отменена или не выполнена.");return;}player.getWorld().spawnParticle(t.kind()==5?Particle.ELECTRIC_SPARK:Particle.PORTAL,target.clone().add(0,1,0),24,.35,.6,.35);player.setFallDistance(0);
            }
            case 3, 4->{
                Vector direction=player.getEyeLocation().getDirection();
                if(t.kind()==3){
                    if("railgun".equals(d.windMode)){
                        // The railgun's strength follows the same shot count a fan would use
                        // (rank+1, from 1 to 12), but fires it as one arrow.
                        int count=Math.clamp(d.rank+1,1,12);
                        // Below rank 11 the multiplier is the square root of the count, for
                        // example ×3 at rank 8 with 9 shots. Rank 11 uses a configured factor
                        // instead.
                        double railgunMultiplier=d.rank==11?plugin.getConfig().getDouble("techniques.wind-arrow.dou-di-railgun-multiplier",6.0):Math.sqrt(count);
                        launchWindArrow(player,d.rank,direction,windArrowDamage(d.rank,t.power())*railgunMultiplier);
                        player.getWorld().spawnParticle(Particle.CLOUD,player.getEyeLocation(),16+count*3,.15,.15,.15,.03);
                    } else launchWindArrowFan(player,d.rank,direction,windArrowDamage(d.rank,t.power()));
                } else {
                    // Volley settings are clamped to safe ranges: 2–12 shots, 1–20 ticks apart,
                    // and an explosion ratio of 0.05–0.5 of the full fireball power with a 0.5
                    // floor. Variant 2 shortens the interval by one tick.
                    int shots=Math.clamp(plugin.getConfig().getInt("techniques.fire-volley.count",5),2,12);int interval=Math.clamp(plugin.getConfig().getInt("techniques.fire-volley.interval-ticks",3)-(t.variant()==2?1:0),1,20);double ratio=Math.clamp(plugin.getConfig().getDouble("techniques.fire-volley.explosion-power-ratio",0.22),0.05,0.5);float power=(float)Math.max(0.5,fireballExplosionPower(d.rank,t.balanceTier())*ratio);UUID playerId=player.getUniqueId();
                    for(int i=0;i<shots;i++){
                        // Each shot is delayed i·interval ticks and looks the player up again by
                        // UUID, so it aims along their current view. It is skipped if they left or
                        // died.
                        plugin.getServer().getScheduler().runTaskLater(plugin,()->{Player p=Bukkit.getPlayer(playerId);if(p==null||!p.isOnline()||p.isDead())return;Fireball f=p.launchProjectile(Fireball.class,p.getEyeLocation().getDirection());f.setYield(power);f.setIsIncendiary(false);p.getWorld().spawnParticle(Particle.FLAME,p.getEyeLocation(),12,.2,.2,.2,.01);},(long)i*interval);
                    }
                }
            }
            // Ray-traces up to 18 blocks for a living target other than the caster and deals 1.35×
            // power through the anti-cheat damage path. A player target in a non-PvP world ends
            // the cast silently and costs nothing.
            case 6->{var hit=player.getWorld().rayTraceEntities(player.getEyeLocation(),player.getEyeLocation().getDirection(),18,.7,e->e instanceof LivingEntity&&e!=player);if(hit==null||!(hit.getHitEntity() instanceof LivingEntity target)){Lang.send(player,"§eНет цели для печати.");return;}if(target instanceof Player&&!player.getWorld().getPVP())return;plugin.antiCheat.techniqueDamage(player,target,t.power()*1.35);target.getWorld().spawnParticle(Particle.ENCHANT,target.getLocation().add(0,1,0),45,.7,1,.7);}
            case 7->{
                // Duration here is in ticks, not seconds, so rank 3 and tier 1 give 120+36+20 =
                // 176 ticks.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,120+t.requiredRank()*12+t.balanceTier()*20,Math.min(3,t.balanceTier())));
                player.getWorld().spawnParticle(Particle.ENCHANT,player.getLocation().add(0,1,0),65,2,.5,2);
            }
            // Same targeting as the seal above but with a 14-block reach. It applies slowness
            // whose amplifier is capped at 4.
            case 8->{var hit=player.getWorld().rayTraceEntities(player.getEyeLocation(),player.getEyeLocation().getDirection(),14,.7,e->e instanceof LivingEntity&&e!=player);if(hit==null||!(hit.getHitEntity() instanceof LivingEntity target)){Lang.send(player,"§eНет цели для печати.");return;}if(target instanceof Player&&!player.getWorld().getPVP())return;target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,80+t.requiredRank()*6+t.balanceTier()*10,Math.min(4,t.balanceTier()+1)));target.getWorld().spawnParticle(Particle.WITCH,target.getLocation().add(0,1,0),32,.5,.8,.5);}
            // Walks a flat line one block per step, 12+rank/2+tier steps long, and stops at the
            // first unloaded, out-of-border or solid point. Entities near each point are set on
            // fire without shortening a longer burn they already have.
            case 9->{Location start=player.getEyeLocation();Vector direction=start.getDirection().setY(0);if(direction.lengthSquared()<.001){Lang.send(player,"§eПосмотрите вперёд для огненной линии.");return;}direction.normalize();for(int i=1;i<=12+t.requiredRank()/2+t.balanceTier();i++){Location point=start.clone().add(direction.clone().multiply(i));if(!point.getWorld().isChunkLoaded(point.getBlockX()>>4,point.getBlockZ()>>4)||!point.getWorld().getWorldBorder().isInside(point)||!point.getBlock().isPassable())break;player.getWorld().spawnParticle(Particle.FLAME,point,12,.3,.3,.3,.02);for(var entity:player.getWorld().getNearbyEntities(point,.7,.8,.7))if(entity instanceof LivingEntity target&&entity!=player&&!(target instanceof Player&&!player.getWorld().getPVP()))target.setFireTicks(Math.max(target.getFireTicks(),30+t.balanceTier()*10));}}
            // Kinds with no case here go to the expanded set. A false result means nothing was
            // cast, so no cost is charged.
            default->{if(!expanded.cast(player,d,t))return;}
        }
        // Every kind except the movement ones shares a 1-second global lock.
        if(t.kind()!=2&&t.kind()!=5)plugin.cooldown(player,"tech-global",1000);
        // Movement techniques use a short fixed cooldown.
        plugin.cooldown(player,"tech-family-"+t.kind(),(t.kind()==2||t.kind()==5)?330:t.cooldown()*1000L);
        if(cooldown>0)plugin.cooldown(player,"fireball-high-rank",cooldown*1000L);
        // Qi is deducted only here, at the end of a successful cast, using the multiplied cost.
        d.qi-=cost;Lang.send(player,"§b"+t.name());
    }
    private double windArrowDamage(int rank,double power){
        // Default multipliers are 3, 4, 6 and 12 for ranks 8–11 and 1 below rank 8. The config can
        // override each rank.
        double multiplier=plugin.getConfig().getDouble("techniques.wind-arrow.damage-multipliers."+rank,rank==11?12.0:rank==10?6.0:rank==9?4.0:rank==8?3.0:1.0);
        // For example, rank 9 with power 10 gives (3+5.5)·4 = 34 damage.
        return Math.max(0,(3.0+power*0.55)*Math.max(0,multiplier));
    }
    private void launchWindArrowFan(Player player,int rank,Vector base,double damage){
        // Total damage is split as damage/√count per arrow. Nine arrows each carry a third, so a
        // full hit from all of them deals three times the single amount.
        int count=Math.clamp(rank+1,1,12);double spread=Math.toRadians(plugin.getConfig().getDouble("techniques.wind-arrow.fan-angle-degrees",42.0));double each=damage/Math.sqrt(count);
        // Angles are spread evenly across the fan. Three arrows at 42° fly at −21°, 0° and +21°,
        // and a single arrow flies straight.
        for(int i=0;i<count;i++){double angle=count==1?0:(-spread/2)+spread*i/(count-1);launchWindArrow(player,rank,base.clone().rotateAroundY(angle),each);}    }
    private void launchWindArrow(Player caster,int rank,Vector direction,double damage){
        // Speed is base + rank·per-rank, by default 35+10·rank blocks per second, with rank 11
        // using its own value. The result is clamped to 1–400.
        double bps=Math.clamp(rank==11?plugin.getConfig().getDouble("techniques.wind-arrow.dou-di-blocks-per-second",220.0):plugin.getConfig().getDouble("techniques.wind-arrow.base-blocks-per-second",35.0)+Math.max(0,rank)*plugin.getConfig().getDouble("techniques.wind-arrow.blocks-per-second-per-rank",10.0),1,400);
        double maxRange=Math.clamp(plugin.getConfig().getDouble("techniques.wind-arrow.max-range",256.0),8,512);
        // The arrow starts 0.8 blocks ahead of the eyes so it does not hit the caster at once.
        UUID casterId=caster.getUniqueId();World startWorld=caster.getWorld();Vector dir=direction.clone().normalize();Location start=caster.getEyeLocation().add(dir.clone().multiply(.8));
        // Each tick the arrow advances bps/20 blocks in steps of at most 0.5, ray-tracing blocks
        // and then entities for every step. It stops at height limits, the world border, unloaded
        // chunks, any block hit, the maximum range, or when the caster leaves or changes world.
        new BukkitRunnable(){Location point=start;double traveled;final Set<UUID>pierced=new HashSet<>();public void run(){if(!caster.isOnline()||!caster.getWorld().equals(startWorld)||traveled>=maxRange){cancel();return;}double remaining=Math.min(bps/20.0,maxRange-traveled);while(remaining>1.0E-6){double step=Math.min(.5,remaining);Location next=point.clone().add(dir.clone().multiply(step));if(next.getY()<startWorld.getMinHeight()||next.getY()>=startWorld.getMaxHeight()||!startWorld.getWorldBorder().isInside(next)||!startWorld.isChunkLoaded(next.getBlockX()>>4,next.getBlockZ()>>4)){cancel();return;}RayTraceResult blockHit=startWorld.rayTraceBlocks(point,dir,step,FluidCollisionMode.NEVER,true);if(blockHit!=null){startWorld.spawnParticle(Particle.CLOUD,blockHit.getHitPosition().toLocation(startWorld),7,.12,.12,.12,.01);cancel();return;}RayTraceResult hit=startWorld.rayTraceEntities(point,dir,step,.28,e->e instanceof LivingEntity&&!e.getUniqueId().equals(casterId)&&!pierced.contains(e.getUniqueId())&&(!(e instanceof Player)||startWorld.getPVP()));
                        if(hit!=null&&hit.getHitEntity() instanceof LivingEntity target){
                            // Recording the target lets the arrow pierce on while hitting each
                            // entity at most once.
                            pierced.add(target.getUniqueId());
                            plugin.antiCheat.techniqueDamage(caster,target,damage);
                            startWorld.spawnParticle(Particle.CLOUD,target.getLocation().add(0,1,0),12,.2,.2,.2,.04);
                        }
                        // Distance is counted per step, so the range check at the top of run stays
                        // exact.
                        point=next;traveled+=step;remaining-=step;}
                // The trail is drawn once per tick at the arrow's final position.
                startWorld.spawnParticle(Particle.CLOUD,point,3,.08,.08,.08,.015);
                startWorld.spawnParticle(Particle.CRIT,point,2,.05,.05,.05,.01);
            }
        }.runTaskTimer(plugin,1L,1L);
    }
    private float fireballExplosionPower(int rank,int balanceTier){
        double base=plugin.getConfig().getDouble("techniques.fireball.crater-base-power",1.5);
        double max=plugin.getConfig().getDouble("techniques.fireball.crater-max-power",32.0);
        double perRank=plugin.getConfig().getDouble("techniques.fireball.crater-power-per-rank",2.772727272727273);
        // balanceTier does not affect crater size.
        return (float)Math.max(0,Math.min(Math.max(0,max),base+Math.max(0,Math.min(11,rank))*perRank));
    }
/**
 * Applies the effect set for the technique's poison type, then shows particles, plays a sound and
 * names the poison to the caster.
 */
private void applyPoison(Player player, LivingEntity target, Rules.Technique technique) {
        int tier = technique.balanceTier();
        // Base duration in ticks. For example, tier 2 gives (6+8)·20 = 280 ticks.
        int duration = (6 + tier * 4) * 20;
        int amplifier = Math.min(3, tier);

        switch (technique.poisonType()) {
            case 1 -> target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, duration, amplifier));
            case 2 -> {
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, (4 + tier * 2) * 20, Math.min(4, tier + 1)));
                target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, duration, Math.min(3, tier)));
            }
            case 3 -> {
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, Math.min(3, tier)));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration / 2, Math.min(2, tier)));
            }
            case 4 -> {
                target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, duration, amplifier));
                // Player victims also lose Qi.
                if (target instanceof Player victim) {
                    PlayerData victimData = plugin.data(victim);
                    // The Qi loss is floored at zero and saved right away.
                    victimData.qi = Math.max(0, victimData.qi - (20 + tier * 15));
                    plugin.save(victim);
                    Lang.send(victim, "§5Яд подавления отнял часть вашей Доу Ци!");
                }
            }
            case 5 -> {
                target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, duration, amplifier));
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, duration, Math.min(2, tier)));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, Math.max(40, duration / 2), 0));
            }
            default -> {
                // An unknown poison type returns before any particles, sound or message.
                return;
            }
        }

        target.getWorld().spawnParticle(Particle.WITCH, target.getLocation().add(0, 1, 0), 24, 0.45, 0.6, 0.45, 0.04);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_WITCH_THROW, 0.7f, 0.8f + tier * 0.1f);
        Lang.send(player, "§5Наложен эффект: " + Rules.POISONS[technique.poisonType()] + "§5.");
    }
    /**
     * Repeats the safeBox checks in the same order to name the first reason a spot failed. It
     * falls back to a generic message if every check passes.
     */
    private static String voidStepFailure(Location location){
        World world=location.getWorld();
        if(world==null||location.getY()<world.getMinHeight()||location.getY()+1.8>=world.getMaxHeight())return "§cШаг пустоты: за пределами высоты мира.";
        if(!world.getWorldBorder().isInside(location))return "§cШаг пустоты: граница мира.";
        // The footprint is the player's width, ±0.3 blocks around the point, so up to 2×2 block
        // columns are checked.
        int minX=(int)Math.floor(location.getX()-.3),maxX=(int)Math.floor(location.getX()+.3);int minZ=(int)Math.floor(location.getZ()-.3),maxZ=(int)Math.floor(location.getZ()+.3);
        // Fire and lava are reported before solid blocks, because such blocks can be passable and
        // would otherwise give a misleading reason.
        for(int x=minX;x<=maxX;x++)for(int z=minZ;z<=maxZ;z++)for(int y=location.getBlockY();y<=Math.floor(location.getY()+1.8);y++){if(!world.isChunkLoaded(x>>4,z>>4))return "§cШаг пустоты: следующий чанк не загружен.";Material type=world.getBlockAt(x,y,z).getType();if(type==Material.LAVA||type==Material.FIRE||type==Material.SOUL_FIRE)return "§cШаг пустоты: впереди огонь или лава.";if(!world.getBlockAt(x,y,z).isPassable())return "§eШаг пустоты: путь перекрыт блоком.";}
        return "§eШаг пустоты: нет безопасной точки.";
    }
    /**
     * True only if the 0.6-wide, 1.8-tall box at the point is inside world height and border, lies
     * in loaded chunks, and holds only passable blocks with no lava or fire.
     */
    static boolean safeBox(Location location){World world=location.getWorld();if(world==null||location.getY()<world.getMinHeight()||location.getY()+1.8>=world.getMaxHeight()||!world.getWorldBorder().isInside(location))return false;int x1=(int)Math.floor(location.getX()-.3),x2=(int)Math.floor(location.getX()+.3),z1=(int)Math.floor(location.getZ()-.3),z2=(int)Math.floor(location.getZ()+.3);for(int x=x1;x<=x2;x++)for(int z=z1;z<=z2;z++)for(int y=location.getBlockY();y<=Math.floor(location.getY()+1.8);y++){if(!world.isChunkLoaded(x>>4,z>>4))return false;Block b=world.getBlockAt(x,y,z);Material type=b.getType();if(!b.isPassable()||type==Material.LAVA||type==Material.FIRE||type==Material.SOUL_FIRE)return false;}return true;}
}
