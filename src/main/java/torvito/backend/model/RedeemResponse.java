package torvito.backend.model;

public class RedeemResponse {
    public int credits;
    public boolean redeem;
}
