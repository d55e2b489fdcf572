package torvito.backend.model;

public class Cashback {
    public String id;
    public String name;
}
