/*
 * Wraps a MediaExtractor around its first audio track and reads samples from it, with an optional
 * end bound. The create method finds the track; callers then call selectTrack, optionally
 * setRange, and loop over readSampleData, getSampleTime and advance. The release method frees the
 * extractor that was passed to create, so nothing may use that extractor afterwards.
 */
package com.transsion.soundrecorder.core;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The audio track of a MediaExtractor; setRange limits reading to [startUs, endUs].
 */
public class TrackFormatInfo {
    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat format;
    private long endUs = Long.MAX_VALUE;

    private TrackFormatInfo(MediaExtractor extractor, int trackIndex) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.format = extractor.getTrackFormat(trackIndex);
    }

    /** The first track whose MIME type is audio, or null when there is none. */
    public static TrackFormatInfo create(MediaExtractor extractor) {
        // Tracks are scanned in index order, so when there are two audio tracks the lower index
        // wins.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                return new TrackFormatInfo(extractor, i);
            }
        }
        return null;
    }

    public void selectTrack() {
        extractor.selectTrack(trackIndex);
    }

    public void seekTo(long timeUs) {
        // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before timeUs, so reading can start
        // slightly before the requested start.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public MediaFormat getFormat() {
        return format;
    }

    /** Returns -1 past the end of the track or of the range. */
    public int readSampleData(ByteBuffer buffer, int offset) {
        // This compares the time of the sample about to be read. With setRange(0, 3_000_000), a
        // sample at 3,000,000 µs is still returned and one at 3,020,000 µs is not.
        if (extractor.getSampleTime() > endUs) {
            return -1;
        }
        return extractor.readSampleData(buffer, offset);
    }

    public long getSampleTime() {
        return extractor.getSampleTime();
    }

    public boolean advance() {
        return extractor.advance();
    }

    public long getDurationUs() {
        return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    public void setRange(long startUs, long endUs) {
        // The end is stored before seeking, so the very first read after setRange already honours
        // it.
        this.endUs = endUs;
        seekTo(startUs);
    }

    public void release() {
        extractor.release();
    }
}
