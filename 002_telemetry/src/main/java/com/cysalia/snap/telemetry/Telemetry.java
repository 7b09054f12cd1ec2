/*
 * Declares one contract, write, which maps a string argument to a string result.
 */
package com.cysalia.snap.telemetry;

public interface Telemetry {
    String write(String value);
}
