package dev.gatekeeper.access;

import dev.gatekeeper.text.TextFormatter;

import java.util.List;

/**
 * The pre-login gate decision handed back to the platform. {@code screen} is
 * present only when {@code allowed} is false. {@code status} is the resolved
 * status id (null when there is no record or on an error denial).
 */
public record LoginDecision(boolean allowed, String status, List<TextFormatter.Span> screen) { }
