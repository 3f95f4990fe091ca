/*
 * Checks that getLinearClassHierarchy lists a type before its supertypes, and that a supertype
 * reached by several paths comes after every type that extends it.
 */
package com.vector.davinci.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Serializable;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassLinearizationTest {

    interface Base {
    }

    interface Derived extends Base {
    }

    static class Parent implements Base {
    }

    static class Child extends Parent implements Derived, Serializable {
    }

    @Test
    void sharedTypesComeAfterAllThatReferenceThem() {
        // Base is reached through both Derived and Parent, so it follows both of them; the
        // interfaces come before the superclass, and Object comes last.
        assertEquals(List.of(Child.class, Derived.class, Serializable.class, Parent.class, Base.class, Object.class),
                ClassLinearization.getLinearClassHierarchy(Child.class));
        // An interface's hierarchy has no Object.
        assertEquals(List.of(Derived.class, Base.class), ClassLinearization.getLinearClassHierarchy(Derived.class));
    }
}
