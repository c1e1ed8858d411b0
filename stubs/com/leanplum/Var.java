// Stand-in for Leanplum's Var (no Leanplum service here): a variable holding its default, which its handlers receive when Leanplum starts.
package com.leanplum;

import com.leanplum.callbacks.VariableCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Var<T> {
    private static final Map<String, Var<?>> defined = new LinkedHashMap<>();

    private final String name;
    /**
     * Final, so the default is the only value, where the Leanplum SDK replaces it with the
     * server's.
     */
    private final T value;
    private final List<VariableCallback<T>> valueChangedHandlers = new ArrayList<>();

    private Var(String name, T defaultValue) {
        this.name = name;
        this.value = defaultValue;
    }

    /** Defines the variable with its default; defining a name again returns the variable already defined. */
    @SuppressWarnings("unchecked")
    public static <T> Var<T> define(String name, T defaultValue) {
        synchronized (defined) {
            Var<?> existing = defined.get(name);
            if (existing != null) {
                return (Var<T>) existing;
            }
            Var<T> var = new Var<>(name, defaultValue);
            defined.put(name, var);
            return var;
        }
    }

    public String name() {
        return name;
    }

    public T value() {
        return value;
    }

    public void addValueChangedHandler(VariableCallback<T> handler) {
        synchronized (valueChangedHandlers) {
            valueChangedHandlers.add(handler);
        }
    }

    private void triggerValueChanged() {
        List<VariableCallback<T>> handlers;
        synchronized (valueChangedHandlers) {
            handlers = new ArrayList<>(valueChangedHandlers);
        }
        for (VariableCallback<T> handler : handlers) {
            handler.handle(this);
        }
    }

    static void triggerAllValueChanged() {
        List<Var<?>> vars;
        synchronized (defined) {
            vars = new ArrayList<Var<?>>(defined.values());
        }
        for (Var<?> var : vars) {
            var.triggerValueChanged();
        }
    }
}
