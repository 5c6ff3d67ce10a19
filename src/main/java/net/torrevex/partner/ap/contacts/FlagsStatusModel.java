package net.torrevex.partner.ap.contacts;

/**
 * Type argument of ContactSender's unused token map.
 */
public class FlagsStatusModel {
}
