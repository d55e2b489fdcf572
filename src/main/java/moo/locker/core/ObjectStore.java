package moo.locker.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps objects across activity re-creation in a retained headless fragment. */
public class ObjectStore {

    public static class HeadlessFragment extends Fragment {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private HeadlessFragment fragment;

    public ObjectStore(FragmentActivity activity) {
        String tag = activity.getClass().getName() + ".ObjectStore";
        FragmentManager fm = activity.getSupportFragmentManager();
        fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
        if (fragment == null && !activity.isFinishing()) {
            fragment = new HeadlessFragment();
            try {
                fm.beginTransaction().add(fragment, tag).commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    public Object get(String key) {
        return fragment != null ? fragment.values.get(key) : null;
    }

    public void put(String key, Object value) {
        if (fragment != null) fragment.values.put(key, value);
    }
}
