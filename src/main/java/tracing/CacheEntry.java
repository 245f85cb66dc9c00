/*
 * Pairs a name with a SoftReference to an IdentifierSource, which the garbage collector may clear
 * when memory runs low.
 */
package tracing;

import java.lang.ref.SoftReference;

import athena.AthenaSdk.IdentifierSource;

public class CacheEntry
{
    public String name;
    public SoftReference<IdentifierSource> ref;
}
