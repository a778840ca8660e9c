/*
 * Holds one prefix rule: numbers starting with prefix get this rate.
 */
package kd.bos.government.observe.internal;

class WildcardRule {
    final String prefix;
    final double rate;

    WildcardRule(String prefix, double rate) {
        this.prefix = prefix;
        this.rate = rate;
    }
}
