package net.torrevex.partner.ap.ui.view;

/**
 * One coloured band of a CustomSeekBar: its share of the track in percent and its colour resource.
 */
public class ProgressItem {
    public float progressItemPercentage;
    public int color;
}
