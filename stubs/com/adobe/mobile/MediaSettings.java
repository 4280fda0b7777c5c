// Stand-in for the analytics SDK (com.adobe.mobile, not served here): a plain stand-in that records what it is told and sends nothing.
package com.adobe.mobile;

/**
 * Describes a tracked video; made by {@link Media#settingsWith}.
 */
public class MediaSettings {
    public final String name;
    /** Length in seconds. */
    public final double length;
    public final String playerName;
    public final String playerID;
    /** Percentages at which progress would be reported, e.g. "25,50,75". */
    public String milestones;
    public boolean segmentByMilestones;
    /** Seconds before the end at which the video counts as complete. */
    public int completeCloseOffsetThreshold;

    MediaSettings(String name, double length, String playerName, String playerID) {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerID = playerID;
    }
}
