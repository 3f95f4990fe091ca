/*
 * Covers a value holder that can be frozen, and the test-only override of VectorDomain, which is
 * backed by a system property.
 */
package com.vector.davinci.util.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueHoldersTest
{
    @Test
    void fixValueFreezesTheCurrentValue()
    {
        // The holder starts with "a", and accept replaces the value while the holder is not fixed.
        IVolatileFinalValueHolder<String> holder = IVolatileFinalValueHolder.of("a");
        holder.accept("b");
        assertFalse(holder.isFixed());
        
        holder.fixValue();
        // A second fixValue must do no harm.
        holder.fixValue();
        
        assertTrue(holder.isFixed());
        assertThrows(IllegalStateException.class, () -> holder.setValue("b"));
        // The frozen value is the last one set, "b", and the refused set leaves it unchanged.
        assertEquals("b", holder.get());
    }
    
    @Test
    void vectorDomainOverrideIsResetToTheFormerProperty()
    {
        VectorDomain domain = VectorDomain.INSTANCE;
        String property = "com.vector.domain.override.value";
        // The property is set beforehand, so the reset must restore this former value rather than
        // just clear it.
        System.setProperty(property, "false");
        try
        {
            domain.overrideVectorDomainTestOnly(true);
            assertTrue(domain.isProcessInVectorDomain());
            
            domain.resetVectorDomainTestOnly();
            assertEquals("false", System.getProperty(property));
            assertFalse(domain.isProcessInVectorDomain());
        }
        finally
        {
            System.clearProperty(property);
        }
        
        // Without a former property the reset must remove the property again.
        domain.overrideVectorDomainTestOnly(true);
        domain.resetVectorDomainTestOnly();
        assertEquals(null, System.getProperty(property));
    }
}
