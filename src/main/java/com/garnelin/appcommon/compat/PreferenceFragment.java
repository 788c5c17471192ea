package com.garnelin.appcommon.compat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Support Fragment that shows a framework preference hierarchy in a ListView with id
 * android.R.id.list. The PreferenceManager is built on the host Activity, so preferences are
 * stored through the Activity's getSharedPreferences. Its constructor and several of its methods
 * are hidden, hence the reflection.
 */
public class PreferenceFragment extends Fragment {

    /**
     * Implemented by the host Activity to open the fragment a tapped preference names.
     */
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref);
    }

    /** Request codes the PreferenceManager hands to its preferences start here. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private ListView list;
    private boolean havePrefs;
    private boolean initDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);

            // The listener type is hidden too, so a proxy stands in for it.
            Class<?> listenerType = Class.forName(PreferenceManager.class.getName() + "$OnPreferenceTreeClickListener");
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(this, args);
                            }
                            return onPreferenceTreeClick((Preference) args[1]);
                        }
                    });
            invokeHidden("setOnPreferenceTreeClickListener", new Class<?>[]{listenerType}, listener);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    /**
     * Binds here, after onViewCreated, so subclasses can add list headers before the adapter is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /**
     * Lets preferences close what they opened, such as the dialog of a DialogPreference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        invokeHidden("dispatchActivityDestroy", new Class<?>[0]);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invokeHidden("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Inflates the XML resource and adds its preferences to the current screen.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invokeHidden("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        boolean changed = (Boolean) invokeHidden("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        if (changed && screen != null) {
            havePrefs = true;
            if (initDone && list != null) {
                bindPreferences();
            }
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.bind(list);
        }
    }

    /**
     * A preference that names a fragment is handed to the host Activity's callback.
     */
    private boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getFragment() != null && getActivity() instanceof OnPreferenceStartFragmentCallback) {
            return ((OnPreferenceStartFragmentCallback) getActivity()).onPreferenceStartFragment(this, preference);
        }
        return false;
    }

    private Object invokeHidden(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (Exception e) {
            throw new IllegalStateException("PreferenceManager." + name + " is not available", e);
        }
    }
}
