/*
 * Singleton that decides whether the process belongs to a fixed domain: a system property override
 * wins, otherwise the USERDOMAIN environment variable is compared with that domain name. Test
 * helpers set the override and later restore the earlier property value.
 */
package com.vector.davinci.util.base;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public enum VectorDomain
{
    INSTANCE;
    
    private static final String JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE = "com.vector.domain.override.value";
    
    private volatile String initialValue;
    
    public boolean isProcessInVectorDomain()
    {
        String property = System.getProperty(JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE);
        // Any non-null value decides the result, and anything other than "true" (case-insensitive)
        // yields false.
        if (property != null)
        {
            return Boolean.parseBoolean(property);
        }
        
        String domain = System.getenv("USERDOMAIN");
        return "VECTOR".equals(domain);
    }
    
    @VisibleForTesting
    public void overrideVectorDomainTestOnly(final boolean value)
    {
        // Call this before reset, and only once: a second call records the first override as the
        // value to restore.
        initialValue = System.getProperty(JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE);
        System.setProperty(JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE, Boolean.valueOf(value).toString());
    }
    
    @VisibleForTesting
    public void resetVectorDomainTestOnly()
    {
        if (initialValue == null)
        {
            System.clearProperty(JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE);
        }
        else
        {
            System.setProperty(JAVA_PROPERTY_VECTOR_DOMAIN_OVERRIDE, initialValue);
        }
    }
}
