package torvito.backend.model;

public class LoginResponse extends Response {
    public int id;
    public boolean banned;
    public boolean prompt_email;
    public Reason reason;

    public static class Reason {
        public String em;
    }
}
