package com.example.fredtechsystem;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** FileProvider caches each authority's folders statically, while Robolectric gives every test a new data folder. */
public final class FileProviderRoots {

    private FileProviderRoots() {}

    /** Makes FileProvider read its roots again, from this test's data folder. */
    public static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
