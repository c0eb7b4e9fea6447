/*
 * Draws rank-based power visuals around players and runs paired space rifts that carry players
 * between dimensions. rings, powerArcs and step each draw one frame or burst for the players they
 * select; powerArcs keeps a per-player start time so its arc grows in and then holds.
 * openTravelRift and explosionRift find an exit point with findDimensionExit and store a RiftPair.
 * tickRifts animates every stored pair and teleports players standing inside either end. It drops
 * expired pairs and prunes the teleport lock and fall-protection maps that isRiftTeleporting and
 * protectsRiftFall read. Each visual depends on repeated calls, since one call draws a single
 * frame.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class Effects {
    private final RBCNPlugin plugin;
    /**
     * Live rift pairs, appended by openTravelRift and explosionRift and removed only by tickRifts
     * once a pair expires or one of its worlds is gone.
     */
    private final List<RiftPair> rifts = new ArrayList<>();
    /**
     * Player UUID to the epoch-millisecond time until which that player cannot be teleported by
     * any rift. teleport sets it 1.8 s ahead, and tickRifts prunes entries that have passed.
     */
    private final Map<UUID, Long> teleportLock = new HashMap<>();
    /**
     * Player UUID to the epoch-millisecond time until which protectsRiftFall reports true. It is
     * set for 20 s after a teleport lands high in the Nether or End.
     */
    private final Map<UUID, Long> riftFallProtection = new HashMap<>();
    public Effects(RBCNPlugin plugin){this.plugin = plugin;}
    /**
     * One rift with two ends. first uses normal as its facing and second uses the reversed normal.
     * expires is an absolute epoch-millisecond deadline. size scales the hit box and drawing
     * (half-width 5*size, half-height 1.65*size). angle rotates the shape within its plane.
     */
    private static final class RiftPair {
        final Location first;
        final Location second;
        final Vector normal;
        final long expires;
        final long created;
        final float size;
        final double angle;

        RiftPair(Location first, Location second, Vector normal, long expires, float size, double angle) {
            this.first = first;
            this.second = second;
            this.normal = normal;
            this.expires = expires;
            this.created = System.currentTimeMillis();
            this.size = size;
            this.angle = angle;
        }
    }

    /**
     * Draws horizontal particle rings around the feet of eligible players, one frame per call. The
     * "effects.rings" flag switches it off.
     */
    public void rings() {
        if (!plugin.getConfig().getBoolean("effects.rings", true)) return;
        for (Player p: Bukkit.getOnlinePlayers()) {
            PlayerData d = plugin.data(p);
            // Only powered, living, non-spirit players of rank 5 to 7 pass this filter. Rank 8 and
            // up is handled by powerArcs instead.
            if (!d.power || d.rank < 5 || d.rank >= 8 || d.spirit || p.isDead()) continue;
            Location l = p.getLocation();
            World w = p.getWorld();
            int r = d.rank;
            // Wall-clock phase, so the rings turn at a fixed speed however often this is called.
            // For the ranks that reach here it advances one radian every 260 ms.
            double phase = System.currentTimeMillis() / (r >= 8 ? 170.0 : 260.0);
            Color color = auraColor(r);
            // For the ranks that pass the filter, ranks 5 and 6 get one ring and rank 7 gets two.
            int rings = r < 7 ? 1 : r < 8 ? 2 : r < 10 ? 3 : 4;
            // The radius grows 0.13 per rank above 4. Rank 5 gives 0.68 blocks and rank 7 gives
            // 0.94.
            double radius = 0.55 + Math.min(1.35, (r - 4) * 0.13);

            for (int ring = 0; ring < rings; ring++) {
                // Each extra ring sits 0.38 blocks higher and is 18% wider than the one below it.
                double y = 0.35 + ring * (r >= 8 ? 0.55 : 0.38);
                double currentRadius = radius * (1.0 + ring * 0.18);
                int points = 12 + r * 2;

                for (int i = 0; i < points; i++) {
                    // Points are spread evenly around the circle. Even rings turn with the phase
                    // and odd rings against it, and each ring is offset a further 0.7 rad so their
                    // points do not line up.
                    double angle = 2.0 * Math.PI * i / points + phase * (ring % 2 == 0 ? 1 : -1) + ring * 0.7;
                    double x = Math.cos(angle) * currentRadius;
                    double z = Math.sin(angle) * currentRadius;
                    double offsetY = r >= 9 ? Math.sin(angle * 2.0 + phase) * 0.16 : 0.0;
                    Location particle = l.clone().add(x, y + offsetY, z);

                    // Ranks 5 and 6 draw crit sparks and rank 7 draws electric sparks.
                    if (r <= 6) {
                        w.spawnParticle(Particle.CRIT, particle, 1, 0.015, 0.02, 0.015, 0.01);
                    } else if (r == 7) {
                        w.spawnParticle(Particle.ELECTRIC_SPARK, particle, 1, 0.02, 0.03, 0.02, 0.005);
                    } else {
                        w.spawnParticle(Particle.DUST, particle, 1, 0.0, 0.0, 0.0, 0.0,
                                new Particle.DustOptions(color, r >= 10 ? 1.8F : 1.25F));
                        if (r >= 9 && i % 3 == 0) {
                            w.spawnParticle(Particle.PORTAL, particle, 2, 0.04, 0.08, 0.04, 0.02);
                        }
                        if (r >= 10 && i % 5 == 0) {
                            w.spawnParticle(Particle.END_ROD, particle, 1, 0.02, 0.04, 0.02, 0.005);
                        }
                    }
                }
            }

            if (r >= 8) {
                Location aura = l.clone().add(0.0, 2.0 + Math.sin(phase) * 0.12, 0.0);
                w.spawnParticle(Particle.ENCHANT, aura, r >= 10 ? 18 : 8, 0.45, 0.25, 0.45, 0.25);
            }

            if (r >= 10 && Math.floorMod((int) (System.currentTimeMillis() / 500L), 4) == 0) {
                w.spawnParticle(Particle.FLASH, l.clone().add(0.0, 1.0, 0.0), 1, Color.WHITE);
            }
        }
    }

    /**
     * Player UUID to the time the arc was first drawn for them, used to ease the arc's growth in.
     * Entries are cleared when the effect is switched off and trimmed to the currently eligible
     * players after each pass.
     */
    private final Map<UUID, Long> arcStarted = new HashMap<>();

    /**
     * Forgets the arc start time, so the next powerArcs pass grows the player's arc in again from
     * its smallest size.
     */
    public void resetArc(Player player) {
        arcStarted.remove(player.getUniqueId());
    }

    /**
     * Draws a vertical ring-and-beam arc behind each eligible rank 8+ player, one frame per call.
     * It shares the "effects.rings" switch with rings; turning that off also drops all start
     * times.
     */
    public void powerArcs() {
        if (!plugin.getConfig().getBoolean("effects.rings", true)) {
            arcStarted.clear();
            return;
        }

        long now = System.currentTimeMillis();
        Set<UUID> active = new HashSet<>();
        // Distance behind the player, read from config with a default of 0.4 and clamped to
        // 0.4–3.0 blocks. It is handed unchanged to PowerArc.point for every particle.
        double backOffset = Math.clamp(plugin.getConfig().getDouble("effects.power-arc.back-offset", 0.4), 0.4, 3.0);

        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.data(player);
            if (!data.power || data.rank < 8 || data.spirit || player.isDead() || player.getGameMode() == GameMode.SPECTATOR) continue;

            UUID uuid = player.getUniqueId();
            active.add(uuid);
            // On the first pass for a player, computeIfAbsent stores now, so elapsed starts at 0.
            double elapsed = now - arcStarted.computeIfAbsent(uuid, ignored -> now);
            // The growth fraction is clamped to 0.12–1.0 and then passed through smoothstep (3p² −
            // 2p³). At elapsed 0 that gives p = 0.12 and eased ≈ 0.040. At 425 ms it gives p = 0.5
            // and eased = 0.5. From 850 ms on it stays at 1.
            double progress = Math.min(1.0, Math.max(0.12, elapsed / 850.0));
            double eased = progress * progress * (3.0 - 2.0 * progress);

            Location base = player.getLocation();
            double radius = PowerArc.radius(data.rank, data.stars);
            double phase = now / 850.0;
            // Ranks 8, 9 and 10 have fixed colours, and any higher rank falls to the default pair.
            Color outer = switch (data.rank) {
                case 8 -> Color.fromRGB(178, 103, 255);
                case 9 -> Color.fromRGB(232, 107, 255);
                case 10 -> Color.fromRGB(90, 215, 255);
                default -> Color.fromRGB(255, 190, 48);
            };
            Color inner = switch (data.rank) {
                case 8 -> Color.fromRGB(255, 220, 150);
                case 9 -> Color.fromRGB(255, 212, 100);
                case 10 -> Color.fromRGB(220, 244, 255);
                default -> Color.fromRGB(255, 72, 22);
            };
            Particle.DustOptions outerDust = new Particle.DustOptions(outer, 1.25F);
            Particle.DustOptions innerDust = new Particle.DustOptions(inner, 1.05F);

            for (int layer = 0; layer < PowerArc.layers(data.rank); layer++) {
                // Each inner layer is 16% smaller than the one outside it: layer 1 is 84% and
                // layer 2 is 68% of the radius. Every layer is also scaled by the ease-in.
                double layerRadius = radius * (1.0 - layer * 0.16) * eased;
                // Point count grows by four per rank above 8, for example 56 at rank 10.
                int points = 48 + (data.rank - 8) * 4;
                for (int i = 0; i < points; i++) {
                    double angle = Math.PI * 2.0 * i / points;
                    // Only the outer layer wobbles, with eight lobes of ±3.5% that drift with the
                    // phase.
                    double ripple = layer == 0 ? 1.0 + 0.035 * Math.cos(8.0 * angle + phase) : 1.0;
                    // Local coordinates are x sideways, y up and centred 1.1 blocks above the
                    // feet, and z stepping 0.06 deeper per layer. Even layers use the outer colour
                    // and odd layers the inner one.
                    arcDust(base, backOffset, Math.cos(angle) * layerRadius * ripple, 1.1 + Math.sin(angle) * layerRadius * ripple,
                            layer * 0.06, layer % 2 == 0 ? outerDust : innerDust);
                }
            }

            // Beam count starts at 4 and adds 2 per rank above 8, plus 2 more at 9+ stars. Rank 9
            // with 9 stars gives 8 beams.
            int beams = 4 + 2 * (data.rank - 8) + (data.stars >= 9 ? 2 : 0);
            for (int beam = 0; beam < beams; beam++) {
                double angle = Math.PI * 2.0 * beam / beams + 0.065 * Math.sin(phase + beam);
                // Beam tips sit 12% outside the full ring radius and sway up to 0.065 rad.
                double length = radius * eased * 1.12;
                double x = Math.cos(angle) * length;
                double y = 1.1 + Math.sin(angle) * length;
                double spread = 0.10 + 0.025 * (data.rank - 8);
                // Four dust points around each tip form a plus-shaped cluster whose arm length
                // grows 0.025 per rank. Rank 10 and up adds a centre point in the outer colour.
                arcDust(base, backOffset, x - spread, y, 0.09, innerDust);
                arcDust(base, backOffset, x + spread, y, 0.09, innerDust);
                arcDust(base, backOffset, x, y + spread, 0.09, innerDust);
                arcDust(base, backOffset, x, y - spread, 0.09, innerDust);
                if (data.rank >= 10) arcDust(base, backOffset, x, y, 0.09, outerDust);
            }

            if (data.rank >= 10) {
                // From rank 10, curved strands are drawn on both sides: two of them, or three at
                // exactly rank 11.
                for (int side : new int[]{-1, 1}) {
                    int strands = data.rank == 11 ? 3 : 2;
                    for (int strand = 0; strand < strands; strand++) {
                        for (int step = 0; step <= 8; step++) {
                            double t = step / 8.0;
                            // Along nine steps, t runs 0 to 1. For strand 0, x moves from 0.56 to
                            // 1.42 of the eased radius while y rises on a quarter sine. Each
                            // further strand is pushed 0.12 outward, 0.13 higher and 0.025 deeper.
                            double x = side * radius * eased * (0.56 + 0.86 * t + strand * 0.12);
                            double y = 1.1 + radius * eased * (0.30 + 0.68 * Math.sin(t * Math.PI / 2.0) + strand * 0.13);
                            arcDust(base, backOffset, x, y, 0.15 + strand * 0.025, strand % 2 == 0 ? innerDust : outerDust);
                        }
                    }
                }
            }
        }
        // Drops start times for players who were not drawn this pass, so they grow in again when
        // they next qualify.
        arcStarted.keySet().retainAll(active);
    }


    /**
     * Places one dust particle at an arc-local (x, y, z). PowerArc.point receives the player's yaw
     * and the back offset, and the result is added to the player's position.
     */
    private void arcDust(Location base, double backOffset, double x, double y, double z, Particle.DustOptions options) {
        PowerArc.Point point = PowerArc.point(base.getYaw(), backOffset, x, y, z);
        base.getWorld().spawnParticle(Particle.DUST, base.getX() + point.x(), base.getY() + point.y(), base.getZ() + point.z(),
                1, 0.0, 0.0, 0.0, 0.0, options);
    }

    /**
     * Picks the ring dust colour by rank, with ranks outside 5–10 falling to the default.
     */
    private Color auraColor(int r) {
        return switch (r) {
            case 5 -> Color.fromRGB(80, 210, 120);
            case 6 -> Color.fromRGB(255, 170, 55);
            case 7 -> Color.fromRGB(70, 190, 255);
            case 8 -> Color.fromRGB(160, 90, 255);
            case 9 -> Color.fromRGB(230, 70, 220);
            case 10 -> Color.fromRGB(255, 75, 75);
            default -> Color.fromRGB(255, 235, 120);
        };
    }

    /**
     * Spawns a footstep burst under a powered, grounded, non-spirit player below rank 8. The burst
     * is gated by the 350 ms "power-step" key in plugin.cooldown.
     */
    public void step(Player player) {
        PlayerData d = plugin.data(player);
        if (!d.power || d.rank >= 8 || d.spirit || !player.isOnGround() || !plugin.cooldown(player, "power-step", 350L)) return;

        // Lifted 0.05 blocks so the particles spawn just above the block surface.
        Location l = player.getLocation().add(0.0, 0.05, 0.0);
        World w = player.getWorld();
        int r = d.rank;

        // Tiers for the ranks that reach here: 0–2 crit and cloud, 3–4 sweep and stone debris, 5–6
        // flame scaled by rank, 7 electric sparks.
        if (r <= 2) {
            w.spawnParticle(Particle.CRIT, l, 3 + r * 2, 0.25, 0.03, 0.25, 0.02);
            w.spawnParticle(Particle.CLOUD, l, 3, 0.2, 0.02, 0.2, 0.01);
        } else if (r <= 4) {
            w.spawnParticle(Particle.SWEEP_ATTACK, l, 2, 0.3, 0.05, 0.3, 0.01);
            w.spawnParticle(Particle.BLOCK, l, 8, 0.35, 0.02, 0.35, 0.08, Material.STONE.createBlockData());
        } else if (r <= 6) {
            w.spawnParticle(Particle.FLAME, l, 5 + r, 0.35, 0.04, 0.35, 0.015);
            w.spawnParticle(Particle.CRIT, l, 8, 0.3, 0.05, 0.3, 0.02);
        } else if (r == 7) {
            w.spawnParticle(Particle.ELECTRIC_SPARK, l, 16, 0.45, 0.08, 0.45, 0.04);
            w.spawnParticle(Particle.CLOUD, l, 8, 0.35, 0.04, 0.35, 0.03);
        } else if (r <= 9) {
            w.spawnParticle(Particle.PORTAL, l, 22, 0.45, 0.18, 0.45, 0.12);
            w.spawnParticle(Particle.END_ROD, l, 7, 0.35, 0.1, 0.35, 0.02);
        } else if (r == 10) {
            w.spawnParticle(Particle.DRAGON_BREATH, l, 28, 0.5, 0.2, 0.5, 0.06, 1.0F);
            w.spawnParticle(Particle.FLASH, l.clone().add(0.0, 0.15, 0.0), 1, Color.WHITE);
            w.playSound(l, Sound.ENTITY_ENDERMAN_TELEPORT, 0.7F, 0.65F);
        } else {
            w.spawnParticle(Particle.PORTAL, l, 45, 0.65, 0.3, 0.65, 0.25);
            w.spawnParticle(Particle.DRAGON_BREATH, l, 30, 0.55, 0.25, 0.55, 0.08, 1.0F);
            w.spawnParticle(Particle.END_ROD, l, 14, 0.45, 0.2, 0.45, 0.04);
            w.playSound(l, Sound.ENTITY_ENDER_DRAGON_FLAP, 0.55F, 0.8F);
        }

        // From rank 5, a visual-only lightning bolt (strikeLightningEffect does no damage) plays
        // on its own cooldown of 3600 − 180·rank ms, floored at 1200. Rank 5 waits 2700 ms and
        // rank 7 waits 2340 ms.
        if (r >= 5 && plugin.cooldown(player, "power-lightning", Math.max(1200, 3600 - r * 180))) {
            w.strikeLightningEffect(l);
        }
    }

    /**
     * Uses "auto", which picks the Nether, or the Overworld when the player is already in the
     * Nether.
     */
    public boolean openTravelRift(Player player) {
        return openTravelRift(player, "auto");
    }

    /**
     * Opens a player-made rift after checking rank 8+, living non-spirit state, the
     * "effects.space-rifts" flag and the "space-rift" cooldown, in that order. Each failure
     * messages the player and returns false.
     */
    public boolean openTravelRift(Player player, String targetDimension) {
        PlayerData rankData = plugin.data(player);
        if (rankData.rank < 8) {
            Lang.send(player, "§cПространственный разлом доступен с ранга Да Доу Цзунь.");
            return false;
        }
        if (rankData.spirit || player.isDead()) {
            Lang.send(player, "§cВ текущем состоянии нельзя разорвать пространство.");
            return false;
        }
        if (!plugin.getConfig().getBoolean("effects.space-rifts", true)) {
            Lang.send(player, "§cПространственные разломы отключены администратором.");
            return false;
        }
        if (plugin.coolingDown(player, "space-rift")) {
            Lang.send(player, "§cПространство ещё не восстановилось. Подождите минуту между разломами.");
            return false;
        }

        World origin = player.getWorld();
        // The target name is lower-cased with the root locale before matching. An unknown name
        // sends the usage text and yields null, which the next line turns into false.
        World.Environment targetEnvironment = switch (targetDimension.toLowerCase(Locale.ROOT)) {
            case "auto" -> origin.getEnvironment() == World.Environment.NETHER
                    ? World.Environment.NORMAL : World.Environment.NETHER;
            case "nether", "нм" -> World.Environment.NETHER;
            case "overworld", "world", "верхний" -> World.Environment.NORMAL;
            case "end", "the_end", "энд" -> World.Environment.THE_END;
            default -> {
                Lang.send(player, "§cИспользуйте /power rift [nether|overworld|end]");
                yield null;
            }
        };
        if (targetEnvironment == null) return false;
        if (targetEnvironment == origin.getEnvironment()) {
            Lang.send(player, "§cВы уже находитесь в выбранном измерении.");
            return false;
        }
        // Takes the first loaded world of the target environment in Bukkit.getWorlds order.
        World targetWorld = Bukkit.getWorlds().stream()
                .filter(world -> world.getEnvironment() == targetEnvironment)
                .findFirst()
                .orElse(null);
        if (targetWorld == null) {
            Lang.send(player, "§cВыбранное измерение не загружено на сервере.");
            return false;
        }

        // The near end floats 4.5 blocks ahead of the eyes along the view direction, so it faces
        // the player. The far end comes from findDimensionExit, based on the player's feet.
        Vector dir = player.getEyeLocation().getDirection().normalize();
        Location first = player.getEyeLocation().clone().add(dir.clone().multiply(4.5));
        Location second = findDimensionExit(player.getLocation(), targetWorld);
        if (second == null) {
            Lang.send(player, "§cНе удалось найти безопасную точку в другом измерении.");
            return false;
        }

        // A random tilt of ±12° rotates both ends within their planes.
        double angle = Math.toRadians(ThreadLocalRandom.current().nextDouble(-12.0, 12.0));
        // Sizes for ranks 8 to 10 are fixed, and ranks above 10 get 2.5, the widest shape.
        float rankSize = switch (rankData.rank) {
            case 8 -> 1.2F;
            case 9 -> 1.35F;
            case 10 -> 1.6F;
            default -> 2.5F;
        };
        RiftPair pair = new RiftPair(first, second, dir, System.currentTimeMillis() + 20000L, rankSize, angle);
        // The opening burst plays at both ends, the far end facing the reversed normal, before the
        // cooldown call.
        animate(pair.first, pair.normal, pair.size, pair.angle, true);
        animate(pair.second, pair.normal.clone().multiply(-1), pair.size, pair.angle, true);
        // The 60-second "space-rift" cooldown is started here. The pair is stored and announced
        // only when this call returns true.
        if (!plugin.cooldown(player, "space-rift", 60000L)) return false;
        rifts.add(pair);
        Lang.send(player, "§5Пространство разорвано! §dДве арки открыты на 20 секунд: одна перед вами, другая в другом измерении. Войдите в светящийся разлом.");
        player.getWorld().playSound(first, Sound.BLOCK_PORTAL_AMBIENT, 1.4F, 0.55F);
        player.getWorld().playSound(first, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.65F);
        second.getWorld().playSound(second, Sound.BLOCK_PORTAL_AMBIENT, 1.4F, 0.75F);
        second.getWorld().playSound(second, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.85F);
        return true;
    }

    /**
     * Finds a standing spot in target. Nether targets go to findNetherRoof and End targets to
     * findEndSkyRift; other targets get a surface search near the scaled position. It returns null
     * when nothing fits.
     */
    private Location findDimensionExit(Location from, World target) {
        World startWorld = from.getWorld();
        if (startWorld == null) return null;
        if (target.getEnvironment() == World.Environment.NETHER) {
            return findNetherRoof(target, from, startWorld);
        }
        if (target.getEnvironment() == World.Environment.THE_END) {
            return findEndSkyRift(target, from);
        }

        // Coordinates are multiplied by 8 when coming from the Nether. For example, a Nether x of
        // 10.3 searches from overworld x 82.
        double ratio = startWorld.getEnvironment() == World.Environment.NETHER ? 8.0 : 1.0;
        double startX = target.getEnvironment() == World.Environment.THE_END
                ? target.getSpawnLocation().getX() : from.getX() * ratio;
        double startZ = target.getEnvironment() == World.Environment.THE_END
                ? target.getSpawnLocation().getZ() : from.getZ() * ratio;
        // Searches square rings of growing Chebyshev radius, 0 to 24, so nearer columns are tried
        // first. That covers up to 49×49 columns. Unloaded chunks are loaded on the spot.
        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int x = (int) Math.floor(startX) + dx;
                    int z = (int) Math.floor(startZ) + dz;
                    if (!target.isChunkLoaded(x >> 4, z >> 4)) target.getChunkAt(x >> 4, z >> 4);
                    int top = target.getHighestBlockYAt(x, z);
                    // Scans down from two above the highest block to twelve below it, kept inside
                    // the world height limits. It needs a solid, non-liquid floor and three
                    // passable blocks above it.
                    for (int y = Math.min(top + 2, target.getMaxHeight() - 4); y >= Math.max(target.getMinHeight() + 2, top - 12); y--) {
                        Block groundBlock = target.getBlockAt(x, y - 1, z);
                        if (groundBlock.getType().isSolid() && !groundBlock.isLiquid()
                                && target.getBlockAt(x, y, z).isPassable()
                                && target.getBlockAt(x, y + 1, z).isPassable()
                                && target.getBlockAt(x, y + 2, z).isPassable()) {
                            // The result is centred in the block, 0.1 above the floor, with the
                            // original yaw and level pitch.
                            return new Location(target, x + 0.5, y + 0.1, z + 0.5, from.getYaw(), 0.0F);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks an End exit high in the air over end stone. It makes up to 120 random tries in a ring
     * 18–43 blocks from the world origin, whatever the player's position, and returns null if all
     * fail.
     */
    private Location findEndSkyRift(World target, Location from) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 120; attempt++) {
            double angle = random.nextDouble(Math.PI * 2.0);
            double distance = random.nextDouble(18.0, 43.0);
            int x = (int) Math.floor(Math.cos(angle) * distance);
            int z = (int) Math.floor(Math.sin(angle) * distance);
            if (!target.isChunkLoaded(x >> 4, z >> 4)) target.getChunkAt(x >> 4, z >> 4);
            int surfaceY = target.getHighestBlockYAt(x, z);
            // Skips columns with no real surface or with under 55 blocks of headroom, since the
            // exit goes 50 blocks up.
            if (surfaceY <= target.getMinHeight() + 3 || surfaceY + 55 >= target.getMaxHeight()) continue;
            // The highest block or the one below it must be end stone, which keeps the exit over
            // the island.
            if (target.getBlockAt(x, surfaceY - 1, z).getType() != Material.END_STONE
                    && target.getBlockAt(x, surfaceY, z).getType() != Material.END_STONE) continue;

            // For example, a surface at y 60 puts the exit at y 110. It then requires a 5×11×5
            // passable box, y 105 to 115, around it.
            int y = surfaceY + 50;
            boolean clear = true;
            for (int dy = -5; dy <= 5 && clear; dy++) {
                for (int dx = -2; dx <= 2 && clear; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (!target.getBlockAt(x + dx, y + dy, z + dz).isPassable()) {
                            clear = false;
                            break;
                        }
                    }
                }
            }
            if (clear) return new Location(target, x + 0.5, y + 0.5, z + 0.5, from.getYaw(), 0.0F);
        }
        return null;
    }

    /**
     * Picks a spot on the Nether roof at y 208 above the scaled position, searching the same
     * square rings up to radius 24. It returns null if none qualifies.
     */
    private Location findNetherRoof(World nether, Location from, World startWorld) {
        // Non-Nether coordinates are divided by 8, so overworld x 800 searches from Nether x 100.
        // Nether coordinates are used as they are.
        double netherX = startWorld.getEnvironment() == World.Environment.NETHER ? from.getX() : from.getX() * 0.125;
        double netherZ = startWorld.getEnvironment() == World.Environment.NETHER ? from.getZ() : from.getZ() * 0.125;
        int centerX = (int) Math.floor(netherX);
        int centerZ = (int) Math.floor(netherZ);
        for (int radius = 0; radius <= 24; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    int roofY = 208;
                    // The fixed roof height needs the world to span y 127 to 211. Otherwise the
                    // search gives up at once.
                    if (nether.getMinHeight() > 127 || nether.getMaxHeight() <= roofY + 3) return null;
                    if (!nether.isChunkLoaded(x >> 4, z >> 4)) nether.getChunkAt(x >> 4, z >> 4);
                    // A solid block at y 127 plus four passable blocks from y 208 upward mark a
                    // column with open space above the roof.
                    if (nether.getBlockAt(x, 127, z).getType().isSolid()
                            && nether.getBlockAt(x, roofY, z).isPassable()
                            && nether.getBlockAt(x, roofY + 1, z).isPassable()
                            && nether.getBlockAt(x, roofY + 2, z).isPassable()
                            && nether.getBlockAt(x, roofY + 3, z).isPassable()) {
                        return new Location(nether, x + 0.5, roofY + 0.05, z + 0.5, from.getYaw(), 0.0F);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens a rift to the Nether at an explosion, for a creator who is online, rank 8+, with power
     * above 10 and rifts enabled. Unlike openTravelRift, it shows no opening burst, uses no
     * cooldown and sends no message.
     */
    public void explosionRift(Location source, Player creator, float power) {
        if (creator == null || !creator.isOnline() || plugin.data(creator).rank < 8
                || power <= 10.0F || !plugin.getConfig().getBoolean("effects.space-rifts", true)) return;
        World nether = Bukkit.getWorlds().stream()
                .filter(world -> world.getEnvironment() == World.Environment.NETHER)
                .findFirst().orElse(null);
        if (nether == null) return;
        Location exit = findDimensionExit(source, nether);
        if (exit == null) return;

        // The facing is fixed along +X, with a random in-plane rotation of 0 to 2π.
        Vector direction = new Vector(1, 0, 0);
        // Duration and size grow with the power above 10, capped at 20 s and 3.5. Power 14 gives
        // 14000 ms and size 1.72.
        long duration = Math.min(20000L, 10000L + (long) ((power - 10.0F) * 1000.0F));
        float size = Math.min(3.5F, 1.0F + (power - 10.0F) * 0.18F);
        Location first = source.clone().add(0.0, 0.8, 0.0);
        double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
        rifts.add(new RiftPair(first, exit, direction, System.currentTimeMillis() + duration, size, angle));
        source.getWorld().playSound(first, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.5F);
        source.getWorld().spawnParticle(Particle.FLASH, first, 1, Color.WHITE);
    }

    /**
     * Runs one rift frame. It removes pairs that expired or lost a world, animates both ends of
     * the rest, and moves each eligible player through whichever end they stand in.
     */
    public void tickRifts() {
        long now = System.currentTimeMillis();
        Iterator<RiftPair> iterator = rifts.iterator();
        while (iterator.hasNext()) {
            RiftPair pair = iterator.next();
            if (now >= pair.expires || pair.first.getWorld() == null || pair.second.getWorld() == null) {
                iterator.remove();
                continue;
            }
            animate(pair.first, pair.normal, pair.size, pair.angle);
            animate(pair.second, pair.normal.clone().multiply(-1), pair.size, pair.angle);
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The lock is checked per pair. After a teleport on an earlier pair this pass, the
                // new lock makes later pairs skip that player.
                if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR
                        || now < teleportLock.getOrDefault(player.getUniqueId(), 0L)) continue;
                // The first end leads to the second along the normal. The second end leads back to
                // the first with the reversed normal, so the player exits facing away from the
                // rift.
                if (near(player.getLocation(), pair.first, pair.normal, pair.angle, pair.size)) {
                    teleport(player, pair.second, pair.normal, now);
                } else if (near(player.getLocation(), pair.second, pair.normal.clone().multiply(-1), pair.angle, pair.size)) {
                    teleport(player, pair.first, pair.normal.clone().multiply(-1), now);
                }
            }
        }
        // Pruning runs after all pairs are handled, so a lock set this pass is kept.
        teleportLock.entrySet().removeIf(entry -> entry.getValue() < now);
        riftFallProtection.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    public boolean isRiftTeleporting(Player player) {
        return teleportLock.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis();
    }

    public boolean protectsRiftFall(Player player) {
        Long until = riftFallProtection.get(player.getUniqueId());
        return until != null && until >= System.currentTimeMillis();
    }

    /**
     * Builds two unit axes lying in the rift's plane, width and height, rotated by angle. With
     * angle 0 and normal (0,0,1), width is +X and height is +Y.
     */
    private Vector[] riftAxes(Vector normal, double angle) {
        Vector look = normal.clone().normalize();
        // When the normal is within about 16° of vertical, the reference vector switches to X so
        // the cross product cannot collapse to zero.
        Vector reference = Math.abs(look.dot(new Vector(0, 1, 0))) > 0.96
                ? new Vector(1, 0, 0) : new Vector(0, 1, 0);
        Vector side = reference.clone().crossProduct(look).normalize();
        Vector up = look.clone().crossProduct(side).normalize();
        Vector width = side.clone().multiply(Math.cos(angle)).add(up.clone().multiply(Math.sin(angle)));
        Vector height = up.clone().multiply(Math.cos(angle)).subtract(side.clone().multiply(Math.sin(angle)));
        return new Vector[]{width.normalize(), height.normalize()};
    }

    /**
     * Hit test in the rift's own frame: a box 1.35 blocks deep on each side, 5·size wide and
     * 1.65·size high, measured from the player's feet. Size 1.2 gives half-extents of 6 and 1.98
     * blocks. A different world always returns false.
     */
    private boolean near(Location player, Location rift, Vector normal, double angle, float size) {
        if (!player.getWorld().equals(rift.getWorld())) return false;
        Vector[] axes = riftAxes(normal, angle);
        Vector width = axes[0];
        Vector height = axes[1];
        Vector relative = player.toVector().subtract(rift.toVector());
        double depth = Math.abs(relative.dot(normal.clone().normalize()));
        double widthDistance = Math.abs(relative.dot(width));
        double heightDistance = Math.abs(relative.dot(height));
        return depth <= 1.35
                && widthDistance <= 5.0 * size
                && heightDistance <= 1.65 * size;
    }

    private void teleport(Player player, Location destination, Vector normal, long now) {
        // The player steps out 2 blocks along the normal (never downwards), past the rift's
        // 1.35-block slab, so standing still does not carry them back once the lock ends. Nether
        // exits on the roof (190 or above) lift the player a further 2.2 blocks.
        Location target = destination.clone().add(normal.clone().setY(Math.max(0.0, normal.getY())).multiply(2.0)).add(0.0, destination.getWorld().getEnvironment() == World.Environment.NETHER && destination.getY() >= 190 ? 2.2 : 0.0, 0.0);
        // Keeps the player's yaw and levels the pitch.
        target.setYaw(player.getLocation().getYaw());
        target.setPitch(0.0F);
        // A 1.8 s lock blocks an immediate bounce back through the other end.
        teleportLock.put(player.getUniqueId(), now + 1800L);
        // Flight, gliding and velocity are recorded before the teleport and restored on the next
        // server tick, after plugin.cultivation.apply has run.
        boolean allowedFlight = player.getAllowFlight();
        boolean flying = player.isFlying();
        boolean gliding = player.isGliding();
        Vector velocity = player.getVelocity().clone();

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8F, 0.7F);
        player.teleport(target);
        player.setFallDistance(0.0F);

        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            plugin.cultivation.apply(player);
            // Flight state is restored only if flight was allowed before the teleport and is still
            // allowed after apply.
            if (allowedFlight && player.getAllowFlight()) {
                if (flying) player.setFlying(true);
                if (gliding) player.setGliding(true);
                player.setVelocity(velocity);
            }
        });
        // Landing on the Nether roof (y ≥ 190) or high in the End (y ≥ 100) grants 20 s of
        // protection read by protectsRiftFall.
        if ((target.getWorld().getEnvironment() == World.Environment.NETHER && target.getY() >= 190)
                || (target.getWorld().getEnvironment() == World.Environment.THE_END && target.getY() >= 100)) {
            riftFallProtection.put(player.getUniqueId(), now + 20000L);
        }
        player.getWorld().spawnParticle(Particle.PORTAL, target, 35, 0.5, 0.7, 0.5, 0.18);
        player.getWorld().playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8F, 1.2F);
        Lang.send(player, "§5Пространство сложилось вокруг вас. §dВы прошли сквозь разлом.");
    }

    private void animate(Location center, Vector normal, float size) {
        animate(center, normal, size, 0.0, false);
    }

    /**
     * Draws the steady frame that tickRifts uses each pass.
     */
    private void animate(Location center, Vector normal, float size, double angle) {
        animate(center, normal, size, angle, false);
    }

    /**
     * Draws one frame of a rift as a lens-shaped oval. opening adds denser fill, brighter edges,
     * extra sparks, a flash and a gust.
     */
    private void animate(Location center, Vector normal, float size, double angle, boolean opening) {
        World w = center.getWorld();
        if (w == null) return;

        Vector[] axes = riftAxes(normal, angle);
        Vector width = axes[0];
        Vector height = axes[1];
        double halfWidth = 5.0 * size;
        double halfHeight = 1.65 * size;
        long now = System.currentTimeMillis();
        Color violet = Color.fromRGB(125, 35, 255);
        Color blue = Color.fromRGB(75, 165, 255);
        Color pale = Color.fromRGB(220, 235, 255);

        // Rows step across the width from −1 to 1 and columns step across the height.
        int fillRows = opening ? 48 : 36;
        int fillColumns = opening ? 14 : 10;
        for (int row = 0; row <= fillRows; row++) {
            double x = -1.0 + 2.0 * row / fillRows;
            double currentWidth = x * halfWidth;
            // The shape curve is (1 − x²)^0.55. Columns beyond it are skipped, and kept ones are
            // scaled by it again, so the fill reaches at most edgeLimit² of the half-height. At x
            // = 0.6 that is about 0.78 and 0.61.
            double edgeLimit = Math.pow(Math.max(0.0, 1.0 - x * x), 0.55);
            for (int column = 0; column <= fillColumns; column++) {
                double y = -1.0 + 2.0 * column / fillColumns;
                if (Math.abs(y) > edgeLimit) continue;
                // A travelling sine nudges each fill point ±0.05 along the normal and sets its
                // colour. Above 0.45 it is light blue, below −0.35 dark violet, and otherwise mid
                // violet.
                double wave = Math.sin(row * 1.27 + column * 2.13 + now / 340.0);
                Location particle = center.clone()
                        .add(width.clone().multiply(currentWidth))
                        .add(height.clone().multiply(y * halfHeight * edgeLimit))
                        .add(normal.clone().multiply(0.05 * wave));
                Color fillColor = wave > 0.45 ? Color.fromRGB(100, 190, 255)
                        : wave < -0.35 ? Color.fromRGB(65, 12, 125) : Color.fromRGB(90, 35, 205);
                w.spawnParticle(Particle.DUST, particle, 1, 0.0, 0.0, 0.0, 0.0,
                        new Particle.DustOptions(fillColor, 1.6F));
            }
        }

        // Forty-three points along the width axis draw the glowing centre seam, wobbling up to
        // 0.3·size across the height.
        int border = 42;
        for (int i = 0; i <= border; i++) {
            double ratio = -1.0 + 2.0 * i / border;
            double currentWidth = ratio * halfWidth;
            double wave = Math.sin(i * 2.31 + now / 95.0) * 0.2 + Math.sin(i * 4.73 - now / 145.0) * 0.1;
            Location point = center.clone().add(width.clone().multiply(currentWidth))
                    .add(height.clone().multiply(wave * size));
            w.spawnParticle(Particle.DUST, point, 2, 0.025, 0.025, 0.025, 0.0,
                    new Particle.DustOptions(i % 4 == 0 ? pale : blue, opening ? 2.0F : 1.45F));
            w.spawnParticle(Particle.ELECTRIC_SPARK, point, opening ? 3 : 1, 0.045, 0.045, 0.045, 0.015);
            if (i % 2 == 0) w.spawnParticle(Particle.END_ROD, point, 1, 0.035, 0.035, 0.035, 0.005);
            if (i % 3 == 0) w.spawnParticle(Particle.PORTAL, point, opening ? 5 : 2, 0.1, 0.1, 0.1, 0.1);
        }

        // Thirty-one stations trace the outline on both sides at the shape curve plus jitter of up
        // to 0.18·size. Since edgeLimit ≤ 1, the outline sits outside the fill.
        for (int i = 0; i <= 30; i++) {
            double ratio = -1.0 + 2.0 * i / 30.0;
            double currentWidth = ratio * halfWidth;
            double edgeLimit = Math.pow(Math.max(0.0, 1.0 - ratio * ratio), 0.55);
            double jitter = Math.sin(i * 1.91 + now / 210.0) * 0.18 * size;
            for (int side : new int[]{-1, 1}) {
                Location edge = center.clone().add(width.clone().multiply(currentWidth))
                        .add(height.clone().multiply(side * (halfHeight * edgeLimit + jitter)));
                w.spawnParticle(Particle.PORTAL, edge, opening ? 4 : 2, 0.07, 0.07, 0.07, 0.06);
                if (i % 2 == 0) {
                    w.spawnParticle(Particle.DUST, edge, 1, 0.0, 0.0, 0.0, 0.0,
                            new Particle.DustOptions(side < 0 ? violet : blue, opening ? 1.7F : 1.2F));
                }
            }
        }

        // Seven random sparks start on the seam within 88% of the half-width. Each ends toward one
        // side at 35–95% of the half-height.
        for (int i = 0; i < 7; i++) {
            double ratio = ThreadLocalRandom.current().nextDouble(-0.88, 0.88);
            double start = ratio * halfWidth;
            double side = ThreadLocalRandom.current().nextBoolean() ? 1.0 : -1.0;
            double arc = ThreadLocalRandom.current().nextDouble(0.35, 0.95) * halfHeight;
            Location origin = center.clone().add(width.clone().multiply(start));
            Vector endOffset = width.clone().multiply(ThreadLocalRandom.current().nextDouble(-0.45, 0.45))
                    .add(height.clone().multiply(side * arc));
            Location end = origin.clone().add(endOffset);
            w.spawnParticle(Particle.ELECTRIC_SPARK, origin, opening ? 5 : 2, 0.05, 0.05, 0.05, 0.02);
            w.spawnParticle(Particle.DRAGON_BREATH, end, opening ? 5 : 2, 0.12, 0.12, 0.12, 0.02, 1.0F);
            w.spawnParticle(Particle.PORTAL, end, opening ? 8 : 3, 0.14, 0.14, 0.14, 0.1);
        }

        // Central clouds are scaled by size and kept thin along the depth.
        w.spawnParticle(Particle.PORTAL, center, opening ? 150 : 55, 0.85 * size, 0.42 * size, 0.2 * size, 0.25);
        w.spawnParticle(Particle.DRAGON_BREATH, center, opening ? 65 : 24, 0.75 * size, 0.35 * size, 0.16 * size, 0.06, 1.0F);
        w.spawnParticle(Particle.WITCH, center, opening ? 40 : 14, 0.65 * size, 0.3 * size, 0.14 * size, 0.02);
        if (opening) {
            w.spawnParticle(Particle.FLASH, center, 1, Color.WHITE);
            w.spawnParticle(Particle.GUST, center, 18, 0.8, 0.35, 0.15, 0.06);
        }
    }

    /**
     * Spawns a one-off tall column burst at l: spread 1.1 vertically and 0.15 sideways, with a
     * flash. It does nothing when l has no world.
     */
    public void rift(Location l) {
        World w = l.getWorld();
        if (w == null) return;
        w.spawnParticle(Particle.END_ROD, l, 22, 0.15, 1.1, 0.15, 0.01);
        w.spawnParticle(Particle.SMOKE, l, 18, 0.15, 1.1, 0.15, 0.01);
        w.spawnParticle(Particle.FLASH, l, 1, Color.WHITE);
    }
}
