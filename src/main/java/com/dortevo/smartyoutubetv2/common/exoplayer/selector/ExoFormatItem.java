package com.dortevo.smartyoutubetv2.common.exoplayer.selector;

/** A video format made from a "width,height,fps,codec" text, such as "1920,1080,60,vp9". */
public class ExoFormatItem implements FormatItem {
    private final String mVideoSpec;

    private ExoFormatItem(String videoSpec) {
        mVideoSpec = videoSpec;
    }

    /** Every format made here is a fixed choice (a preset), not one read off a stream. */
    public static ExoFormatItem fromVideoSpec(String spec, boolean isPreset) {
        return new ExoFormatItem(spec);
    }

    @Override
    public String getVideoSpec() {
        return mVideoSpec;
    }
}
