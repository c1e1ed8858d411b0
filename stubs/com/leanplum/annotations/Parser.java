// Stand-in for Leanplum's annotation Parser: the app declares no @Variable fields (its variables come from Var.define), so there is nothing to register.
package com.leanplum.annotations;

public class Parser {
    public static void parseVariables(Object... instances) {
    }

    public static void parseVariablesForClasses(Class<?>... classes) {
    }
}
