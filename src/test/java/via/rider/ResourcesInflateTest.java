/*
 * Two Robolectric tests that build the app's views in a Host activity with the app's theme,
 * gathering every failure into one assertion message instead of stopping at the first. The first
 * lists the XML files under src/main/res/layout, looks up each id in R.layout by name and inflates
 * it into a fresh FrameLayout, giving layouts that hold fragment tags a Host of their own. The
 * second walks compiled classes under target/classes/via/rider/components, skips those named in
 * any layout and builds the remaining public, concrete View classes through a (Context)
 * constructor. why turns each throwable into one line; both tests read paths relative to the
 * working directory, so they run from the module's root.
 */
package via.rider;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import singapore.lta.R;
import via.rider.listeners.ItemSelectedListener;
import via.rider.model.DrawerItem;

import static org.junit.Assert.assertTrue;

/**
 * Every layout of src/main/res/layout inflates under Robolectric in an activity with the app's theme, so every view
 * class a layout names (the custom views of via.rider.components among them) is built with the attributes that
 * layout gives it. A failure lists each layout that does not inflate and why.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    /** An activity with the app's theme; like the map screen it takes the drawer's item choices (map.xml's drawer
     * fragment requires that of its host). */
    public static class Host extends AppCompatActivity implements ItemSelectedListener {
        /**
         * Empty: only being an ItemSelectedListener matters, not what it does with a choice.
         */
        @Override
        public void onItemChosen(DrawerItem item) {
        }
    }

    /** The innermost InflateException's message (layout and line), the root cause and where the app threw it. */
    static String why(Throwable t) {
        // Walks the cause chain to its end, keeping the message of the innermost InflateException
        // and the last cause as root; the self-cause check stops a loop.
        String where = null;
        Throwable root = t;
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof InflateException) {
                where = c.getMessage();
            }
            root = c;
            if (c.getCause() == c) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        // Example: an InflateException "...: Binary XML file line #12: Error inflating class X"
        // caused by a NullPointerException gives "Binary XML file line #12: Error inflating class
        // X <- NullPointerException: ..."; without ": Binary XML", lastIndexOf gives -1 and the
        // whole message is kept.
        if (where != null && root != t) {
            sb.append(where.substring(where.lastIndexOf(": Binary XML") + 1).trim()).append(" <- ");
        }
        sb.append(root.getClass().getSimpleName()).append(": ").append(root.getMessage());
        // Only the first stack frame in the app's own packages, test classes excluded, is shown.
        for (StackTraceElement e : root.getStackTrace()) {
            if ((e.getClassName().startsWith("via.rider") || e.getClassName().startsWith("com.taltero"))
                    && !e.getClassName().endsWith("Test")) {
                sb.append(" at ").append(e);
                break;
            }
        }
        return sb.toString();
    }

    private static void finish(ActivityController<Host> host) {
        try {
            // Errors while tearing down are swallowed, so one bad view cannot stop the other
            // layouts from being checked.
            host.pause().stop().destroy();
        } catch (Throwable ignored) {
            // a view that fails when its window goes away shows in its layout's own entry or not at all
        }
    }

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        List<String> failures = new ArrayList<>();
        // R.layout also holds the libraries' layouts: only the app's own ones (src/main/res/layout) are checked.
        String[] files = new File("src/main/res/layout").list();
        assertTrue("no layouts found in src/main/res/layout", files != null && files.length > 0);
        List<String> layouts = new ArrayList<>();
        for (String file : files) {
            // Only a trailing .xml is stripped; each remaining name must be an R.layout field, or
            // getField throws and fails the whole test.
            layouts.add(file.replaceFirst("\\.xml$", ""));
        }
        // Sorted so layouts run, and failures are listed, in the same order each time.
        Collections.sort(layouts);
        ActivityController<Host> host = null;
        for (String name : layouts) {
            int id = R.layout.class.getField(name).getInt(null);
            // A layout with <fragment> tags gets an activity of its own, so its fragment ids are new there.
            boolean fragments = new String(Files.readAllBytes(new File("src/main/res/layout", name + ".xml").toPath()),
                    StandardCharsets.UTF_8).contains("<fragment");
            // Plain layouts share one Host; a new one is built when none exists or the layout has
            // fragments.
            if (host == null || fragments) {
                if (host != null) {
                    finish(host);
                }
                host = Robolectric.buildActivity(Host.class).setup();
            }
            try {
                // A new FrameLayout as content view each time drops the previous layout's views,
                // so each layout inflates into an empty parent.
                FrameLayout parent = new FrameLayout(host.get());
                host.get().setContentView(parent);
                // Attaching to the parent gives the root proper LayoutParams and lets a layout
                // whose root is merge inflate, as merge needs a parent.
                View v = LayoutInflater.from(host.get()).inflate(id, parent, true);
                if (v == null || parent.getChildCount() == 0) {
                    failures.add(name + ": inflated nothing");
                }
            } catch (Throwable t) {
                failures.add(name + ": " + why(t));
            }
            // Destroying a fragment layout's Host right away keeps its fragments, and their ids,
            // out of later layouts' hosts.
            if (fragments) {
                finish(host);
                host = null;
            }
        }
        if (host != null) {
            finish(host);
        }
        assertTrue(failures.size() + " of " + layouts.size() + " layouts do not inflate:\n"
                + String.join("\n", failures), failures.isEmpty());
    }

    /**
     * The custom views of via.rider.components that the app builds in code (adapters, dialogs, compound views) rather
     * than naming them in a layout: each one that has a (Context) constructor builds with the app's theme, inflating
     * whatever layout it uses itself.
     */
    @Test
    public void everyComponentViewBuildsInCode() throws Exception {
        List<String> failures = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // Classes are read from the compiled output, so main code must be compiled there first;
        // nested and anonymous classes, whose names hold $, are left out.
        Path root = new File("target/classes").toPath();
        try (Stream<Path> files = Files.walk(root.resolve("via/rider/components"))) {
            files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$"))
                    .forEach(f -> classes.add(root.relativize(f).toString().replace(File.separatorChar, '.').replaceFirst("\\.class$", "")));
        }
        Collections.sort(classes);
        StringBuilder layouts = new StringBuilder();
        // All layouts are joined into one string, so a class can be looked up by its tag with a
        // single search.
        for (File f : new File("src/main/res/layout").listFiles()) {
            layouts.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        int built = 0;
        for (String name : classes) {
            if (layouts.indexOf("<" + name) >= 0) {
                continue; // built from its layout, with that layout's attributes: checked above
            }
            Class<?> c = Class.forName(name);
            // Only public, non-abstract View subclasses can be built through getConstructor and
            // newInstance.
            if (!View.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()) || !Modifier.isPublic(c.getModifiers())) {
                continue;
            }
            Constructor<?> ctor;
            try {
                // getConstructor finds public constructors only.
                ctor = c.getConstructor(Context.class);
            } catch (NoSuchMethodException e) {
                continue; // built only with more than a context, by its one caller
            }
            // Counted before building, so the message reads failures out of all views tried.
            built++;
            try {
                // Set as content view of the resumed Host, so the view is attached to a window, as
                // in use.
                host.get().setContentView((View) ctor.newInstance(host.get()));
            } catch (InvocationTargetException e) {
                failures.add(c.getName() + ": " + why(e.getCause()));
            } catch (Throwable t) {
                failures.add(c.getName() + ": " + why(t));
            }
        }
        finish(host);
        // Without this, a path or filter that finds no classes would pass with nothing checked.
        assertTrue("no component views found", built > 0);
        assertTrue(failures.size() + " of " + built + " component views do not build:\n" + String.join("\n", failures),
                failures.isEmpty());
    }
}
