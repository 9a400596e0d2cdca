/*
 * Resolves color state lists and drawables for a Context. On API 23 and later, color lists come
 * straight from the framework. Below that, d looks in a per-Context cache, c inflates the XML
 * itself by passing resources, parser and theme to a_2.a, and a stores what c built, with
 * ContextCompat as the last fallback. Cache entries are keyed by resource id and stamped with the
 * Configuration they were built under, so a configuration change invalidates them on the next
 * lookup. Drawables are handed to k.a().a on every API level.
 */
package android.support.v7.a.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.k;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b_2 {
    /**
     * One scratch TypedValue per thread, so e can fill it without allocating on each call and
     * without two threads writing the same object.
     */
    private static final ThreadLocal<TypedValue> a = new ThreadLocal<>();

    /**
     * Keys are held weakly, so a Context's cache can go away once nothing else references that
     * Context; each SparseArray maps a resource id to its cached entry.
     */
    private static final WeakHashMap<Context, SparseArray<a_2>> b = new WeakHashMap<>(0);
    /**
     * Lock taken around every read and write of b and its SparseArrays, since neither WeakHashMap
     * nor SparseArray synchronizes itself.
     */
    private static final Object c = new Object();

    public static ColorStateList a(@NonNull Context context, @ColorRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        } else {
            // A hit needs a stored entry whose configuration equals the current one; anything else
            // yields null and the list is rebuilt.
            ColorStateList cachedColorStateList = d(context, resId);
            if (cachedColorStateList == null) {
                cachedColorStateList = c(context, resId);
                if (cachedColorStateList != null) {
                    // Only lists inflated by c are cached; a list from the ContextCompat fallback
                    // is returned uncached and fetched again on the next call.
                    a(context, resId, cachedColorStateList);
                } else {
                    cachedColorStateList = ContextCompat.getColorStateList(context, resId);
                }
            }
            return cachedColorStateList;
        }
    }

    @Nullable
    public static Drawable b(@NonNull Context context, @DrawableRes int resId) {
        return k.a().a(context, resId);
    }

    @Nullable
    private static ColorStateList c(Context context, int resId) {
        ColorStateList createFromXml = null;
        // Color literals are not XML files, so inflation is skipped, c returns null and the caller
        // leaves them to ContextCompat.
        if (!e(context, resId)) {
            Resources resources = context.getResources();
            XmlResourceParser xml = resources.getXml(resId);

            try {
                createFromXml = android.support.v7.a.a.a_2.a(resources, xml, context.getTheme());
            } catch (Exception ex) {
                // Every inflation failure is logged and swallowed, so c returns null and the
                // caller falls back to ContextCompat instead of failing.
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
            } finally {
                // Closing in finally releases the parser whether inflation succeeded or threw.
                xml.close();
            }
        }

        return createFromXml;
    }

    @Nullable
    private static ColorStateList d(@NonNull Context context,
                                    @ColorRes int resId) {
        synchronized (c) {
            SparseArray<a_2> entries = b.get(context);
            if (entries != null && entries.size() > 0) {
                a_2 entry = entries.get(resId);
                if (entry != null) {
                    // Configuration.equals compares all fields, so a rotation or locale change
                    // makes the entry stale; it is then removed so the caller rebuilds and stores
                    // a fresh one.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    }

                    entries.remove(resId);
                }
            }

            return null;
        }
    }

    private static void a(@NonNull Context context, @ColorRes int resId,
                          @NonNull ColorStateList csl) {
        synchronized (c) {
            SparseArray<a_2> entries = b.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                b.put(context, entries);
            }

            // append is quickest when ids arrive in rising order, and for an id at or below the
            // last key it still stores the entry, replacing any old one.
            entries.append(resId, new a_2(csl, context.getResources().getConfiguration()));
        }
    }

    // true when the resource resolves to a plain color literal rather than an XML file
    private static boolean e(@NonNull Context context, @ColorRes int resId) {
        Resources r = context.getResources();
        TypedValue value = a();
        // resolveRefs true follows references, so a color resource that aliases another still
        // reports the final value's type.
        r.getValue(resId, value, true);
        return value.type >= 28 && value.type <= 31;
    }

    @NonNull
    private static TypedValue a() {
        // The same object comes back on every call from this thread, so a caller must finish
        // reading it before calling again.
        TypedValue tv = a.get();
        if (tv == null) {
            tv = new TypedValue();
            a.set(tv);
        }

        return tv;
    }

    /**
     * Cache entry holding the inflated list in a and, in b, the Configuration it was inflated
     * under, which d compares against the current one.
     */
    private static class a_2 {
        final ColorStateList a;
        final Configuration b;

        a_2(@NonNull ColorStateList colorStateList,
            @NonNull Configuration conf) {
            this.a = colorStateList;
            this.b = conf;
        }
    }
}
