/*
 * Keeps cauldron tiers, in-progress brews and floating cauldron labels, all keyed by a
 * block-location string, and carries tiers and brews through the plugin's state configuration
 * through load and write. A player picks a recipe from a paged menu, and start validates rank,
 * cauldron and ingredients before it consumes them and registers a Brew. tick then adds work until
 * the brew's target is reached, and it finishes or explodes the brew. consume applies a pill's
 * effect according to its kind. The cauldrons, brews and cauldronLabels maps are shared by every
 * method and are not synchronized.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Alchemy {
  private final RBCNPlugin plugin;
  /**
   * Tier per cauldron key; load clamps it to 1..6, and tier() reports 1 for a cauldron that has no
   * entry.
   */
  final Map<String,Integer> cauldrons = new HashMap<>();
  /**
   * One brew per cauldron key; start also rejects a second brew by the same owner.
   */
  private final Map<String,Brew> brews = new HashMap<>();
  /**
   * Entity ids of label displays; these are never persisted, and the displays spawn as
   * non-persistent.
   */
  private final Map<String,UUID> cauldronLabels = new HashMap<>();
  /**
   * work accumulates toward target in base seconds; block repeats the map key so write can rebuild
   * the path from the brew alone.
   */
  private static final class Brew { final UUID owner; final String block; final int recipe, tier; final boolean exam; final double target; double work; Brew(UUID o,String b,int r,int t,boolean e,double target,double w){owner=o;block=b;recipe=r;tier=t;exam=e;this.target=target;work=w;} }
  /**
   * Keys look like "worldUUID/x/y/z". block() returns null when the world is gone or the chunk is
   * unloaded, with chunk coordinates from x>>4 (x=-3 gives chunk -1). A malformed key throws from
   * parsing, which is why updateLabels catches RuntimeException. isCauldron accepts empty and
   * filled cauldrons alike.
   */
  public Alchemy(RBCNPlugin p){plugin=p;} public static String key(Block b){return b.getWorld().getUID()+"/"+b.getX()+"/"+b.getY()+"/"+b.getZ();} public Block block(String key){String[] p=key.split("/");World w=Bukkit.getWorld(UUID.fromString(p[0]));if(w==null)return null;int x=Integer.parseInt(p[1]),z=Integer.parseInt(p[3]);if(!w.isChunkLoaded(x>>4,z>>4))return null;return w.getBlockAt(x,Integer.parseInt(p[2]),z);} public boolean isCauldron(Block b){return b!=null&&(b.getType()==Material.CAULDRON||b.getType()==Material.WATER_CAULDRON||b.getType()==Material.LAVA_CAULDRON||b.getType()==Material.POWDER_SNOW_CAULDRON);} public int tier(Block b){return cauldrons.getOrDefault(key(b),1);}
  /**
   * A saved recipe outside 1..300 throws and aborts the rest of the load; saved brew tiers are
   * read without clamping.
   */
  public void load(){ConfigurationSection cs=plugin.state.getConfigurationSection("cauldrons");if(cs!=null)for(String k:cs.getKeys(false))cauldrons.put(k,Math.clamp(cs.getInt(k),1,6));ConfigurationSection bs=plugin.state.getConfigurationSection("brews");if(bs!=null)for(String k:bs.getKeys(false)){ConfigurationSection s=bs.getConfigurationSection(k);if(s==null)continue;int r=s.getInt("recipe");if(r<1||r>300)throw new IllegalArgumentException("Invalid saved recipe "+r);brews.put(k,new Brew(UUID.fromString(s.getString("owner")),k,r,s.getInt("tier"),s.getBoolean("exam"),s.getDouble("target"),s.getDouble("work")));}}
  /**
   * Each section is cleared before it is rewritten, so removed cauldrons and finished brews do not
   * linger; this only updates the in-memory state.
   */
  public void write(){plugin.state.set("cauldrons",null);cauldrons.forEach((k,v)->plugin.state.set("cauldrons."+k,v));plugin.state.set("brews",null);for(Brew b:brews.values()){String p="brews."+b.block+".";plugin.state.set(p+"owner",b.owner.toString());plugin.state.set(p+"recipe",b.recipe);plugin.state.set(p+"tier",b.tier);plugin.state.set(p+"exam",b.exam);plugin.state.set(p+"target",b.target);plugin.state.set(p+"work",b.work);}}
  /**
   * The page is clamped to 0..6 with 45 recipes per page and zero-based id = page*45+slot. Page 2,
   * slot 3 shows index 93, and page 6 stops at 300. Slots 45, 49 and 53 hold the navigation items.
   */
  public void open(Player p,int page){page=Math.clamp(page,0,6);Inventory inv=plugin.menu(p,"alchemy",page,"Алхимия · "+(page+1),54);for(int i=0;i<45;i++){int id=page*45+i;if(id>=300)break;var pill=plugin.pills.get(id);var it=plugin.items.pill(pill.id());var im=it.getItemMeta();var lore=new ArrayList<>(List.of("§7Время: "+Rules.time(pill.seconds()*plugin.getConfig().getDouble("alchemy.time-multiplier",1)),"§7"+Rules.herbName(pill.herbA())+" ×2","§7"+Rules.herbName(pill.herbB())+" ×1","§7Ядро "+pill.core()+" ранга ×1"));if(pill.id()>=296)lore.add("§5Уникальное яйцо Эндер-дракона ×1");else lore.add("§7"+pill.material()+" ×2");lore.add("§7Котёл: уровень ≥"+minTier(pill.rank()));lore.add("§aЛКМ: варить; Shift + ЛКМ: экзамен");lore.add("§7Стойте возле котла и смотрите на него");im.setLore(lore);it.setItemMeta(im);inv.setItem(i,it);}inv.setItem(45,plugin.items.make(Material.ARROW,"Назад","menu",0));inv.setItem(49,plugin.items.make(Material.CLOCK,"Статус варки","menu",0,"§7Прогресс сохраняется при перезапуске","§7Вне игры и в выгруженном чанке варка приостановлена"));inv.setItem(53,plugin.items.make(Material.ARROW,"Далее","menu",0));Lang.open(p,inv);}
  static int minTier(int r){return Rules.minCauldronTier(r);}
  /**
   * The id is 1-based, while pills is indexed by id-1. All checks run before items.consume, so a
   * refused start costs nothing. An exam needs the recipe rank to equal the player's rank, a rank
   * below 9 and enough alchemy xp.
   */
  public void start(Player p,int id,boolean exam){if(id<1||id>300){Lang.send(p,"§cНомер рецепта: 1–300.");return;}PlayerData d=plugin.data(p);var pill=plugin.pills.get(id-1);if(d.spirit||d.dead){Lang.send(p,"§cДух не может варить пилюли.");return;}if(pill.rank()>d.alchemy){Lang.send(p,"§cНедостаточный ранг алхимика.");return;}if(exam&&(d.alchemy==9||pill.rank()!=d.alchemy||d.alchemyXp<examXp(d.alchemy))){Lang.send(p,"§cЭкзамен: рецепт текущего ранга и "+examXp(d.alchemy)+" опыта алхимии. На 9 ранге экзаменов нет.");return;}Block cauldron=p.getTargetBlockExact(5);if(!isCauldron(cauldron)){Lang.send(p,"§eПосмотрите на котёл на расстоянии до пяти блоков.");return;}String key=key(cauldron);int tier=tier(cauldron);if(brews.containsKey(key)){Lang.send(p,"§cКотёл уже занят.");return;}if(brews.values().stream().anyMatch(b->b.owner.equals(p.getUniqueId()))){Lang.send(p,"§cОдновременно доступна одна варка.");return;}if(tier<minTier(pill.rank())){Lang.send(p,"§cНужен котёл уровня "+minTier(pill.rank())+".");return;}List<Items.Requirement> cost=new ArrayList<>(List.of(new Items.Requirement("herb",pill.herbA(),null,2),new Items.Requirement("herb",pill.herbB(),null,1),new Items.Requirement("core",pill.core(),null,1)));if(pill.id()>=296)cost.add(new Items.Requirement(null,0,Material.DRAGON_EGG,1));else cost.add(new Items.Requirement(null,0,Material.valueOf(pill.material()),2));if(!plugin.items.consume(p,cost)){Lang.send(p,"§cНе хватает ингредиентов. Состав: /alchemy recipe "+id);return;}double time=pill.seconds()*plugin.getConfig().getDouble("alchemy.time-multiplier",1.0);
        // Registers an untracked cauldron at its default tier, so it gets a label and a persisted
        // tier.
        cauldrons.putIfAbsent(key,tier);
        // The target is at least 1, so a zero-time recipe still needs one tick. State and player
        // data are saved right after the ingredients are taken.
        brews.put(key,new Brew(p.getUniqueId(),key,id,tier,exam,Math.max(1,time),0));plugin.flushState();p.saveData();Lang.send(p,"§6Варка началась: "+Rules.time(time)+(exam?" (экзамен).":"."));}
  /**
   * Exam threshold grows quadratically: rank 3 needs 900 xp.
   */
  static int examXp(int rank){return rank*rank*100;}

  /**
   * Shown time is target minus work in base seconds; holding flame makes real time shorter.
   */
  public void status(Player p){PlayerData d=plugin.data(p);Lang.send(p,"§bАлхимия: "+d.alchemy+"/9 · опыт "+(int)d.alchemyXp+"/"+examXp(d.alchemy));var any=false;for(Brew b:brews.values())if(b.owner.equals(p.getUniqueId())){any=true;var pill=plugin.pills.get(b.recipe-1);
      Lang.send(p,"§e"+pill.name()+": "+Rules.time(b.target-b.work)+" базового времени.");}if(!any)Lang.send(p,"§7Активных варок нет.");}
  /**
   * Only tracked cauldrons that are loaded, parse correctly, are still cauldrons and have a player
   * within 48 blocks (distance squared 2304) are labelled. An existing valid display is reused,
   * and otherwise one spawns centred 1.45 above the block.
   */
  public void updateLabels(){Set<String> active=new HashSet<>();for(var entry:cauldrons.entrySet()){Block b;try{b=block(entry.getKey());}catch(RuntimeException ignored){continue;}if(!isCauldron(b))continue;boolean near=false;for(Player p:b.getWorld().getPlayers())if(p.getLocation().distanceSquared(b.getLocation())<=48*48){near=true;break;}if(!near)continue;String k=entry.getKey();active.add(k);TextDisplay td=null;UUID id=cauldronLabels.get(k);if(id!=null&&Bukkit.getEntity(id) instanceof TextDisplay existing&&existing.isValid())td=existing;if(td==null){td=b.getWorld().spawn(b.getLocation().add(0.5,1.45,0.5),TextDisplay.class,x->{x.setPersistent(false);x.setBillboard(Display.Billboard.CENTER);x.setShadowed(true);x.setSeeThrough(false);});cauldronLabels.put(k,td.getUniqueId());}
      td.setText("§6Котёл §e"+Math.clamp(entry.getValue(),1,6)+"§7/6");}
    // Iterates a copy because removeLabel mutates the map; labels not refreshed in this pass are
    // removed.
    for(String key:new HashSet<>(cauldronLabels.keySet()))if(!active.contains(key))removeLabel(key);}
  private void removeLabel(String key){UUID id=cauldronLabels.remove(key);if(id!=null&&Bukkit.getEntity(id) instanceof TextDisplay td)td.remove();}
  /**
   * Removes every label entity and clears the id map.
   */
  public void closeLabels(){for(String key:new HashSet<>(cauldronLabels.keySet()))removeLabel(key);}
  /**
   * Drops the tier, label and any brew without refunding ingredients; the owner is told only when
   * online.
   */
  public void broken(Block b){String k=key(b);removeLabel(k);cauldrons.remove(k);Brew x=brews.remove(k);if(x!=null){Player p=Bukkit.getPlayer(x.owner);if(p!=null)Lang.send(p,"§cКотёл разрушен, ингредиенты потеряны.");}plugin.flushState();}
  // Brewing only advances while the owner is online and alive; recipes near the cauldron's rank cap may blow it up
  public void tick(){for(Brew b:new ArrayList<>(brews.values())){Block block=block(b.block);if(block==null)continue;if(!isCauldron(block)){brews.remove(b.block);continue;}Player p=Bukkit.getPlayer(b.owner);if(p==null||p.isDead())continue;PlayerData d=plugin.data(p);if(d.spirit||d.dead)continue;b.work+=plugin.flames.holding(p)?1.5:1.0;if(p.getWorld().equals(block.getWorld())&&p.getLocation().distanceSquared(block.getLocation())<1024)p.spawnParticle(Particle.FLAME,block.getLocation().add(0.5,1,0.5),4,0.25,0.15,0.25,0.01);if(b.work<b.target)continue;brews.remove(b.block);var pill=plugin.pills.get(b.recipe-1);int tierCap=Rules.maxPillRank(b.tier);double explosionRisk=b.tier==6||pill.rank()<tierCap-1?0:plugin.getConfig().getDouble("alchemy.explosion-chance",0.3);if(Math.random()<explosionRisk){cauldrons.remove(b.block);removeLabel(b.block);plugin.flushState();block.setType(Material.AIR);block.getWorld().createExplosion(block.getLocation().add(.5,.5,.5),2,false,plugin.getConfig().getBoolean("alchemy.explosions-break-blocks",false));Lang.send(p,"§cКотёл взорвался, варка потеряна.");continue;}if(b.exam&&d.alchemy==pill.rank()&&d.alchemy<9){d.alchemyXp=Math.max(0,d.alchemyXp-examXp(d.alchemy));d.alchemy++;Lang.send(p,"§6Экзамен пройден! Ранг алхимика: "+d.alchemy);}d.alchemyXp+=pill.rank()*10;plugin.cultivation.xp(p,pill.rank()*plugin.getConfig().getDouble("xp.alchemy",250));plugin.flushState();plugin.items.give(p,plugin.items.pill(b.recipe));p.saveData();plugin.save(p);Lang.send(p,"§aГотово: "+pill.name());}}
  /**
   * The pill id must be 1..300. Spirits and the dead are refused before the held item is used up,
   * and otherwise the item is removed before the effect applies.
   */
  public void consume(Player p,ItemStack it){int id=plugin.items.id(it);if(id<1||id>300)return;PlayerData d=plugin.data(p);if(d.spirit||d.dead)return;var pill=plugin.pills.get(id-1);Items.consumeHand(p);
    // Qi gain is 50*rank+5*variant, capped; rank 3 variant 2 adds 160.
    switch(pill.kind()){case 0->d.qi=Math.min(Rules.maxQi(d.rank,d.stars),d.qi+50*pill.rank()+pill.variant()*5);
      // Heals rank*12+variant, capped at max health; rank 2 variant 1 heals 25.
      case 1->p.setHealth(Math.min(p.getAttribute(Attribute.MAX_HEALTH).getValue(),p.getHealth()+pill.rank()*12+pill.variant()));
      // Strength lasts 20*(60+10*variant) ticks (variant 3 gives 1800 ticks, 90 s) at amplifier
      // min(4, rank/2), so rank 5 gives amplifier 2. Resistance lasts 1200 ticks at min(2,
      // rank/3).
      case 2->{p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,20*(60+pill.variant()*10),Math.min(4,pill.rank()/2)));p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,1200,Math.min(2,pill.rank()/3)));}
      // Stores the pill rank with an expiry one hour (3,600,000 ms) from now.
      case 3->{d.pillRank=pill.rank();d.pillUntil=System.currentTimeMillis()+3_600_000L;Lang.send(p,"§6Следующий прорыв в течение часа будет усилен.");}
      // Any kind outside 0..4 throws, after the item has already been taken.
      case 4->{p.removePotionEffect(PotionEffectType.POISON);p.removePotionEffect(PotionEffectType.WITHER);p.removePotionEffect(PotionEffectType.WEAKNESS);}default->throw new IllegalStateException();}
    // Saves the player after the effect so qi or the breakthrough boost survives a restart.
    plugin.save(p);Lang.send(p,"§aПилюля использована.");}
}
