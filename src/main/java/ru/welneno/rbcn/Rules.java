/*
 * Holds the game's fixed name tables and the formulas for pills, techniques, experience, cauldrons
 * and qi. The records Pill and Technique look up display text in these arrays through their int
 * fields, so the generators must keep kind, tier and herb values inside the array bounds. pills()
 * builds a new immutable list on each call. techniques() returns a single list built once when the
 * class loads. The remaining helpers are pure functions of their arguments.
 */
package ru.welneno.rbcn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Rules {
    private Rules() {}

    public static final String[] RANKS = {"Доу Жи Ли", "Доу Чжэ", "Доу Ши", "Да Доу Ши", "Доу Лин", "Доу Ван", "Доу Хуан", "Доу Цзун", "Да Доу Цзунь", "Бань Шен", "Доу Шен", "Доу Ди"};
    public static final String[] FLAMES = {"Пламя Императора", "Пламя Пожирающей Пустоты", "Очищающее Демоническое Пламя Лотоса", "Золотое Пламя Императора Небес", "Пламя Духа Жизни", "Пламя Разрушения Восьми Пустошей", "Пламя Девяти Безмолвных Золотых Предков", "Пламя Красного Лотоса Кармы", "Пламя Трёх Тысяч Горящих Звёзд", "Пламя Девяти Безмолвных Ветров", "Костяное Ледяное Пламя", "Пламя Девяти Драконов Молнии", "Пламя Панциря Черепахи", "Пламя Падающего Сердца", "Пламя Морского Сердца", "Пламя Огненного Облака", "Пламя Вулканического Камня", "Пламя Ветра и Грома", "Пламя Сердца Зелёного Лотоса", "Пламя Призрачного Яда", "Пламя Духа Инь и Ян", "Пламя Десяти Тысяч Зверей", "Пламя Чёрной Желтизны"};
    public static final String[] CAULDRONS = {"Обычный", "Продвинутый", "Мастер", "Элитный", "Высший", "Божественный"};
    public static final String[] PILL_TYPES = {"Доу Ци", "Исцеление", "Усиление", "Прорыв", "Очищение"};
    public static final String[] TECH_TIERS = {"Жёлтый", "Чёрный", "Земной", "Небесный"};
    public static final String[] HERB_ROOTS = {"Лунная трава", "Корень дракона", "Небесный лотос", "Лист духа", "Кровавый женьшень", "Цветок грома", "Ледяной мох", "Огненная орхидея", "Нефритовый бамбук", "Звёздный шалфей"};
    public static final String[] RARITIES = {"обычный", "редкий", "эпический", "древний", "легендарный"};
    /**
     * name() indexes PILL_TYPES by kind, so kind must be 0 to 4, which pills() guarantees through
     * (id - 1) % 5.
     */
    public record Pill(int id, int rank, int kind, int variant, long seconds, int herbA, int herbB, int core, String material) {
        public String name() { return PILL_TYPES[kind] + " " + rank + " ранга · " + variant; }
    }
    /**
     * Index 0 is the empty entry for "no poison". Techniques store 1 to 5 here, and only for kinds
     * 41 to 45.
     */
    public static final String[] POISONS = {"", "Костяной яд", "Парализующий яд", "Яд ослабления", "Подавляющий яд", "Духовный яд"};
    public static final int TECHNIQUE_KINDS = 50;
    private static final String[] TECH_NAMES = {"Огненный шар", "Щит гор", "Шаг пустоты", "Стрела ветра", "Огненный залп", "Молниеносный шаг", "Императорская печать", "Массив защиты", "Печать сдерживания", "Огненная линия", "Огненный дракон", "Кольцо пламени", "Огненный вихрь", "Ледяное копьё", "Ледяная печать", "Ледяная буря", "Цепная молния", "Небесный гром", "Грозовой покров", "Воздушные клинки", "Торнадо", "Отталкивание", "Гравитационный колодец", "Пространственный разрез", "Обратный шаг", "Теневой шаг", "Духовный удар", "Подавление души", "Взор души", "Ладонь исцеления", "Очищение меридианов", "Похищение жизненной силы", "Поток жизни", "Энергетический барьер", "Железное тело", "Шаг облаков", "Перо небес", "Дыхание океана", "Огненная невосприимчивость", "Звёздное зрение", "Покров тени", "Костяной яд", "Парализующий яд", "Яд ослабления", "Подавляющий яд", "Духовный яд", "Землетрясение", "Падение звезды", "Водяная волна", "Медитация Доу Ци"};
    private static final String[] TECH_DESCRIPTIONS = {
        "Выпускает взрывающийся огненный шар.",
        "Сопротивление и дополнительные сердца.",
        "Телепортация по направлению взгляда до препятствия.",
        "Пробивающие стрелы: веер или единый луч.",
        "Серия из нескольких огненных шаров.",
        "Быстрая телепортация с искрами.",
        "Мощный удар по выбранной цели.",
        "Временное сопротивление урону.",
        "Замедляет выбранную цель.",
        "Поджигает противников вдоль линии.",
        "Обжигает противников в конусе перед вами.",
        "Огненный удар по кругу вокруг вас.",
        "Стягивает и поджигает ближайших противников.",
        "Точный ледяной удар с замедлением.",
        "Замораживает и замедляет врагов вокруг.",
        "Три волны холода в выбранной области.",
        "Молния перескакивает между ближайшими целями.",
        "Отложенный удар грома по выбранной цели.",
        "Ускорение и сопротивление на короткое время.",
        "Рассекает противников широким веером.",
        "Подбрасывает ближайших противников.",
        "Отбрасывает противников от вас.",
        "Стягивает врагов к выбранной цели.",
        "Пробивает несколько целей на одной линии.",
        "Безопасный скачок назад.",
        "Перемещение за спину выбранной цели.",
        "Урон и слабость выбранной цели.",
        "Отнимает Доу Ци у игрока или ослабляет моба.",
        "Подсвечивает ближайших видимых существ.",
        "Мгновенно восстанавливает часть здоровья.",
        "Снимает отрицательные эффекты и тушит огонь.",
        "Наносит урон и восстанавливает ваше здоровье.",
        "Постепенное восстановление здоровья.",
        "Даёт дополнительные сердца поглощения.",
        "Сильное сопротивление ценой замедления.",
        "Ускоряет бег и увеличивает высоту прыжка.",
        "Замедляет падение.",
        "Позволяет дышать под водой.",
        "Временно защищает от огня и лавы.",
        "Позволяет видеть в темноте.",
        "Временно делает вас невидимым.",
        "Накладывает длительное отравление.",
        "Замедление и усталость от добычи.",
        "Слабость и замедление.",
        "Истощение и потеря Доу Ци.",
        "Отравление, слабость и тошнота.",
        "Удар по стоящим на земле противникам вокруг.",
        "Отложенный удар в выбранной области без разрушения блоков.",
        "Отбрасывает и тушит противников в конусе.",
        "Восстанавливает часть Доу Ци; долгая перезарядка."
    };
    public static String techniqueType(int kind) { return TECH_NAMES[kind]; }
    /**
     * name() and description() index TECH_TIERS by tier and TECH_DESCRIPTIONS by kind, so tier
     * must be 0 to 3 and kind 0 to 49.
     */
    public record Technique(int id, int tier, int requiredRank, int kind, double power, int cooldown, int qi, int poisonType, int variant, int balanceTier) {
        public String name() { return TECH_TIERS[tier] + ": " + techniqueType(kind) + " №" + id; }
        public String description() { return TECH_DESCRIPTIONS[kind]; }
    }
    public static List<Pill> pills() {
        List<Pill> list = new ArrayList<>();
        String[] mat = {"SUGAR", "GOLDEN_CARROT", "BLAZE_POWDER", "GHAST_TEAR", "HONEY_BOTTLE"};
        for (int id = 1; id <= 300; id++) {
            // Integer division spreads ids 1 to 300 over ranks 1 to 9. For example, id 300 gives 1
            // + 2691 / 300 = 9. Kinds cycle through the five pill types.
            int rank = 1 + ((id - 1) * 9 / 300); int kind = (id - 1) % 5;
            long seconds = 60 + (rank - 1) * 105;
            // The ceil value is the first zero-based id of this rank, so within is the position
            // inside the rank group. For id 35, rank is 2, ceil(300 / 9) is 34, and within is 0.
            int within = id - 1 - (int) Math.ceil((rank - 1) * 300.0 / 9);
            // Both herb numbers fall in 1 to 50, matching herbName's ten roots times five
            // rarities. Every third id gets a core one above its rank, capped at 10. The material
            // follows the kind.
            list.add(new Pill(id, rank, kind, 1 + within / 5, seconds, 1 + ((rank - 1) * 5 + id % 5) % 50, 1 + (id * 7 + rank) % 50, Math.min(10, rank + (id % 3 == 0 ? 1 : 0)), mat[kind]));
        }
        return List.copyOf(list);
    }
    private static final List<Technique> TECHNIQUES = buildTechniques();
    public static List<Technique> techniques() { return TECHNIQUES; }
    /**
     * Gives the rank 0 to 11 for a technique index. Indices up to 500 move through ranks in blocks
     * of 3. Later indices use blocks of 7. Each 125-index block shifts the result by 3.
     */
    static int oldRank(int index) { int step = 125; int gap = index <= 500 ? 3 : 7; return ((index <= 500 ? ((index - 1) / step) : ((index - 501) / step)) * 3) + (((index - 1) / gap) % 3); }
    /**
     * Indices up to 500 get kinds 0 to 2. Later indices get kinds 3 to 9.
     */
    static int oldKind(int index) { return index <= 500 ? (index - 1) % 3 : 3 + (index - 501) % 7; }
    // Redistributes the 1000 technique ids over 12 ranks (83 or 84 each) and assigns kinds and balance values.
    private static List<Technique> buildTechniques() {
        List<List<Integer>> decks = new ArrayList<>(); for (int r = 0; r < 12; r++) decks.add(new ArrayList<>());
        // Deck sizes here are uneven, because oldRank does not give equal counts.
        for (int i = 1; i <= 1000; i++) decks.get(oldRank(i)).add(i);
        Deque<Integer> swap = new ArrayDeque<>();
        // Quotas are 8 × 83 + 4 × 84 = 1000, so the overflow pulled from the ends of decks exactly
        // fills the shortfalls, and the next loop empties swap.
        for (int r = 0; r < 12; r++) while (decks.get(r).size() > (r < 8 ? 83 : 84)) swap.add(decks.get(r).removeLast());
        for (int r = 0; r < 12; r++) while (decks.get(r).size() < (r < 8 ? 83 : 84)) decks.get(r).add(swap.removeFirst());
        Technique[] out = new Technique[1000]; int item = 0;
        for (int r = 0; r < 12; r++) {
            List<Integer> deck = decks.get(r); int n = deck.size(); int[] kinds = new int[n]; int[] preferred = new int[n];
            // The first 50 slots of each rank get every kind once. The 33 or 34 extra slots repeat
            // kinds offset by r * 7. For example, at rank 2, slot 50 gets kind 14.
            for (int slot = 0; slot < n; slot++) kinds[slot] = slot < TECHNIQUE_KINDS ? slot : ((slot - TECHNIQUE_KINDS + r * 7) % TECHNIQUE_KINDS);
            // For slots with kinds 0 to 9, this claims the first id still in the deck whose
            // oldKind matches. The deck shrinks as it goes, so later slots cannot reuse an id. A 0
            // means no match, which is safe because ids start at 1.
            for (int slot = 0; slot < n; slot++) { if (kinds[slot] < 10) for (int j = 0; j < deck.size(); j++) if (oldKind(deck.get(j)) == kinds[slot]) { preferred[slot] = deck.remove(j); break; } }
            for (int slot = 0; slot < n; slot++) {
                // Slots without a match take the remaining ids in order, so every id in the deck
                // is used exactly once. Tier cycles 0 to 3 over all 1000 techniques in build
                // order. For example, rank 3, tier 2, upgraded gives base 21 and power 24.78.
                int id = preferred[slot] == 0 ? deck.removeFirst() : preferred[slot]; int kind = kinds[slot]; int tier = item++ % 4; boolean upgraded = slot >= TECHNIQUE_KINDS; double base = 5 + r * 4 + tier * 2; double power = base * (upgraded ? 1.18 : 1.0);
                int cd = 5 + tier * 3 + (upgraded ? 4 : 0); int qi = 10 + r * 4 + tier * 5 + (upgraded ? 8 : 0);
                // These kind-specific rules replace or adjust the general cooldown. Kinds 2 and 5
                // also get a small fixed qi cost, and kind 49 gets qi 2.
                if (kind == 2 || kind == 5) { cd = 1; qi = 2 + tier + (upgraded ? 1 : 0); }
                else if (kind == 49) { cd = upgraded ? 75 : 60; qi = 2; }
                else if (kind >= 29 && kind <= 40) cd += 12;
                else if (kind == 15 || kind == 17 || kind == 47) cd += 6;
                // This maps kinds 41 to 45 onto POISONS entries 1 to 5.
                int poison = kind >= 41 && kind <= 45 ? kind - 40 : 0;
                // Rank 11 always shows tier 3. balanceTier keeps the cycled tier that power,
                // cooldown and qi were computed from.
                out[id - 1] = new Technique(id, r == 11 ? 3 : tier, r, kind, power, cd, qi, poison, upgraded ? 2 : 1, tier);
            }
        }
        return List.of(out);
    }
    /**
     * Herbs 1 to 10 are the common versions of the ten roots, 11 to 20 the next rarity, and so on
     * up to 50.
     */
    public static String herbName(int herb) { return HERB_ROOTS[(herb - 1) % 10] + " (" + RARITIES[(herb - 1) / 10] + ")"; }
    /**
     * Cauldron tiers 1 to 6 allow pill ranks 4 to 9. Any other tier allows 0.
     */
    public static int maxPillRank(int tier) { return switch (tier) { case 1 -> 4; case 2 -> 5; case 3 -> 6; case 4 -> 7; case 5 -> 8; case 6 -> 9; default -> 0; }; }
    /**
     * This is the inverse of maxPillRank for ranks 1 to 9. For example, rank 5 needs tier 2 and
     * rank 9 needs tier 6.
     */
    public static int minCauldronTier(int rank) { return rank <= 4 ? 1 : Math.min(6, rank - 3); }
    /**
     * Ranks 0 to 11 with levels 1 to 9 give stages 0 to 107.
     */
    public static int stage(int rank, int level) { return rank * 9 + level - 1; }
    public static double xpNeeded(int rank, int level, double chapterBase, double growth) {
        // The top stage, 107, has no next step, so it needs infinite experience.
        if (rank == 11 && level == 9) return Double.POSITIVE_INFINITY;
        // The normalising sum covers stages 0 to 106 as k = stage + 1, so the requirements of all
        // finite stages add up to exactly chapterBase * growth.
        double sum = 0; for (int k = 1; k <= 107; k++) sum += Math.pow(k, 1.8);
        return chapterBase * growth * Math.pow(stage(rank, level) + 1, 1.8) / sum;
    }
    public static long breakthroughSeconds(int rank) {
        // The rank argument is ignored, so every rank returns the same 300 seconds.
        return 300;
    }
    /**
     * 0.95 at rank 0, minus 0.07 per rank. Rank 11 gives 0.18, and from rank 12 the floor of 0.15
     * applies.
     */
    public static double breakthroughChance(int rank) { return Math.max(0.15, 0.95 - rank * 0.07); }
    /**
     * Ranks 8 and 9 get an extra 2 per star above the first. For example, rank 8 with 3 stars
     * gives 100 + 560 + 15 + 4 = 679.
     */
    public static double maxQi(int rank, int stars) { return 100 + rank * 70 + stars * 5 + ((rank == 8 || rank == 9) ? (stars - 1) * 2 : 0); }
    /**
     * Fractions round up before formatting, so 3725.2 becomes 3726, shown as 1 hour, 2 minutes and
     * 6 seconds.
     */
    public static String time(double seconds) { long s = (long) Math.ceil(seconds); return (s / 3600) + "ч " + ((s % 3600) / 60) + "м " + (s % 60) + "с"; }
}
