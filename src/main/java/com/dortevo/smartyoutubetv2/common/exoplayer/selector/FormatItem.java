package com.dortevo.smartyoutubetv2.common.exoplayer.selector;

/** A video format that the player can be set to. */
public interface FormatItem {
    /** Lets the player choose the format by itself. */
    FormatItem VIDEO_AUTO = () -> null;

    /** The "width,height,fps,codec" text of this format, or null for {@link #VIDEO_AUTO}. */
    String getVideoSpec();
}
