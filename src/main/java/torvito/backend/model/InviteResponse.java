package torvito.backend.model;

public class InviteResponse extends Response {
    public String avatar;
    public String fullname;
    public int coin;
}
