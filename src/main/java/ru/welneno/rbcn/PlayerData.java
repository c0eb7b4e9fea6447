/*
 * Holds one player's saved state in public mutable fields, read from and written to a YAML file
 * named after the player's UUID. load fills a fresh instance from the file. Keys read with an
 * explicit default keep the field's initial value when absent, and the rest fall back to 0, false
 * or null, which match those fields' initial values. save writes every field back under the same
 * key through atomic, so a load followed by a save keeps every value. Technique and flame ids live
 * in sorted sets and are written as lists.
 */
package ru.welneno.rbcn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One player's save, plugins/RBCN/players/<uuid>.yml. A new player starts at rank 0 with 1★,
 * stage 1, alchemist rank 1 and the Russian language, with the sidebar shown and flight enabled.
 */
public final class PlayerData {
    /**
     * Used only to name the file in save.
     */
    private final UUID id;
    /**
     * stars, stage and alchemy start at 1; the other ints start at 0.
     */
    public int rank, stars = 1, stage = 1, alchemy = 1, soulMinutes, pillRank, flightSpeedSetting, walkSpeedSetting;
    public double xp, qi, alchemyXp;
    public long pillUntil;
    public String language = "rus", windMode, imprisonedBy;
    /**
     * flightEnabled and sidebarVisible start true; the other flags start false.
     */
    public boolean power, spirit, dead, deathAtOne, legacySoulRecovery, burningTechnique, flightEnabled = true, sidebarVisible = true, soulAuraHidden;
    /** Ids, not positions: remove(int) must remove the id. */
    public final Set<Integer> knownTechniques = new TreeSet<>(), flames = new TreeSet<>();

    /**
     * Private, so instances come only from load.
     */
    private PlayerData(UUID id) { this.id = id; }

    /**
     * The defaults when the file does not exist. A file that cannot be read or parsed throws, so
     * the caller caches nothing and never overwrites it.
     */
    public static PlayerData load(UUID id, File file) throws IOException, InvalidConfigurationException {
        PlayerData data = new PlayerData(id);
        // A missing file gives the defaults, and nothing is written until save is called.
        if (!file.exists()) return data;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        // rank, stars, stage and alchemy pass their current value as the default, so an absent key
        // keeps 0, 1, 1 and 1.
        data.rank = yaml.getInt("rank", data.rank); data.stars = yaml.getInt("stars", data.stars); data.stage = yaml.getInt("stage", data.stage);
        data.xp = yaml.getDouble("xp"); data.qi = yaml.getDouble("qi"); data.alchemy = yaml.getInt("alchemy", data.alchemy); data.alchemyXp = yaml.getDouble("alchemy-xp");
        data.soulMinutes = yaml.getInt("soul-minutes"); data.pillRank = yaml.getInt("pill-rank"); data.pillUntil = yaml.getLong("pill-until");
        data.flightSpeedSetting = yaml.getInt("flight-speed-setting"); data.walkSpeedSetting = yaml.getInt("walk-speed-setting");
        data.language = yaml.getString("language", data.language); data.windMode = yaml.getString("wind-mode"); data.imprisonedBy = yaml.getString("imprisoned-by");
        data.power = yaml.getBoolean("power"); data.spirit = yaml.getBoolean("spirit"); data.dead = yaml.getBoolean("dead"); data.deathAtOne = yaml.getBoolean("death-at-one");
        data.legacySoulRecovery = yaml.getBoolean("legacy-soul-recovery"); data.burningTechnique = yaml.getBoolean("burning-technique");
        data.flightEnabled = yaml.getBoolean("flight-enabled", data.flightEnabled); data.sidebarVisible = yaml.getBoolean("sidebar-visible", data.sidebarVisible);
        data.soulAuraHidden = yaml.getBoolean("soul-aura-hidden");
        // Entries are read as strings and parsed; one that is not an integer throws
        // NumberFormatException out of load.
        for (String value : yaml.getStringList("known-techniques")) data.knownTechniques.add(Integer.parseInt(value));
        for (String value : yaml.getStringList("flames")) data.flames.add(Integer.parseInt(value));
        return data;
    }

    public void save(File directory) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("rank", rank); yaml.set("stars", stars); yaml.set("stage", stage); yaml.set("xp", xp); yaml.set("qi", qi); yaml.set("alchemy", alchemy); yaml.set("alchemy-xp", alchemyXp);
        yaml.set("soul-minutes", soulMinutes); yaml.set("pill-rank", pillRank); yaml.set("pill-until", pillUntil);
        yaml.set("flight-speed-setting", flightSpeedSetting); yaml.set("walk-speed-setting", walkSpeedSetting);
        yaml.set("language", language); yaml.set("wind-mode", windMode); yaml.set("imprisoned-by", imprisonedBy);
        yaml.set("power", power); yaml.set("spirit", spirit); yaml.set("dead", dead); yaml.set("death-at-one", deathAtOne);
        yaml.set("legacy-soul-recovery", legacySoulRecovery); yaml.set("burning-technique", burningTechnique);
        yaml.set("flight-enabled", flightEnabled); yaml.set("sidebar-visible", sidebarVisible); yaml.set("soul-aura-hidden", soulAuraHidden);
        // YAML has no set type, so the sets are copied into lists, ascending because of the
        // TreeSet order.
        yaml.set("known-techniques", new ArrayList<>(knownTechniques)); yaml.set("flames", new ArrayList<>(flames));
        // The target is <uuid>.yml inside the given directory.
        atomic(yaml, new File(directory, id + ".yml"));
    }

    /**
     * Writes to a temporary file beside the target, then moves it over the target, so a crash
     * never leaves a half-written file. Creates the folder.
     */
    public static void atomic(YamlConfiguration yaml, File file) throws IOException {
        // Made absolute first, because a bare relative name has a null parent.
        File folder = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(folder.toPath());
        // The temporary file sits in the same folder, so the move stays on one file system, as
        // ATOMIC_MOVE needs.
        File temporary = new File(folder, file.getName() + ".tmp");
        Files.writeString(temporary.toPath(), yaml.saveToString(), StandardCharsets.UTF_8);
        // Where the file system cannot move atomically, this falls back to a plain move that
        // replaces the target.
        try { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
}
