/*
 * Distinguishes the two kinds of player a record can describe.
 */
package dev.gatekeeper.model;

public enum Platform {
    JAVA,
    BEDROCK
}
