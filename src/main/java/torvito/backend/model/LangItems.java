/*
 * Holds one step's video string and a language-keyed text map; setLang overwrites a key that is
 * already present.
 */
package torvito.backend.model;

import java.util.HashMap;
import java.util.Map;

public class LangItems {
    public String video;
    public Map<String, String> lang = new HashMap<>();

    public void setVideo(String video) {
        this.video = video;
    }

    public void setLang(String key, String value) {
        lang.put(key, value);
    }
}
