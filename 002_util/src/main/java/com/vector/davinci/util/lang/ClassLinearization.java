/*
 * Flattens a class's type hierarchy into one ordered list by walking the class, then its
 * interfaces in declaration order, then its superclass, depth first. A type reached on several
 * paths keeps only its last position.
 */
package com.vector.davinci.util.lang;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public final class ClassLinearization {

    private static final class Context {
        private final List<Class<?>> list = new ArrayList<>(20);

        // A class seen again is moved to the end, after everything that references it
        void addClass(final Class<?> startClass) {
            list.remove(startClass);
            list.add(startClass);
        }

        public List<Class<?>> getList() {
            // Returns an immutable copy, so the caller cannot change the working list.
            return ImmutableList.copyOf(list);
        }
    }

    public static List<Class<?>> getLinearClassHierarchy(final Class<?> startClass) {
        final Context ctx = new Context();
        processClasses(ctx, startClass);
        return ctx.getList();
    }

    private static void processClasses(final Context ctx, final Class<?> clazz) {
        ctx.addClass(clazz);
        for (final Class<?> ifClass : clazz.getInterfaces()) {
            processClasses(ctx, ifClass);
        }

        // Interfaces and Object report a null superclass, which ends the recursion. For example,
        // if A extends B and both implement I, the result is A, B, I, Object.
        final Class<?> superClazz = clazz.getSuperclass();
        if (superClazz != null) {
            processClasses(ctx, superClazz);
        }
    }

    private ClassLinearization() {
    }
}
