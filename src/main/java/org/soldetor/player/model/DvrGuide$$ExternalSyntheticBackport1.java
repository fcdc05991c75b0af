package org.soldetor.player.model;

/**
 * Declares no members, so it has no state or behaviour.
 */
public final class DvrGuide$$ExternalSyntheticBackport1 {
}
