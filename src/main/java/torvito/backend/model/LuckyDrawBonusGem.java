package torvito.backend.model;

public class LuckyDrawBonusGem {
    public int gem_per_1k_coin;
    public int min;
}
