package com.vector.davinci.util.collections;

/**
 * Hash code helpers for the closed hash sets.
 */
final class VHashing {

    private VHashing() {
    }

    /**
     * Mixes the high bits of the hash code into the low ones, so that a power-of-two mask sees all of them; hash codes
     * that differ only in their high bits then land in different slots. Deterministic and pure.
     */
    static int shuffleHashCodeToDistributeBadHashes(int hashCode) {
        // The 32 bit finalizer of MurmurHash3: every input bit affects every output bit.
        int h = hashCode ^ (hashCode >>> 16);
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        return h ^ (h >>> 16);
    }
}
