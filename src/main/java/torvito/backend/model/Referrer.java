package torvito.backend.model;

public class Referrer {
    public String r_name;
}
