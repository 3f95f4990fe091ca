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
        int h = hashCode * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}
