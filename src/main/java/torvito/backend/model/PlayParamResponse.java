package torvito.backend.model;

/**
 * Holds two public fields, a long t and a string v.
 */
public class PlayParamResponse {
    public long t;
    public String v;
}
