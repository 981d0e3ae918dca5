/*
 * Carries one video's parallel arrays of stream names and URLs, a default index, a current index
 * and a playback position. The public constructor starts currentStream at defaultStream and the
 * position at 0. validate checks the arrays and indices before the accessors index into them.
 * writeToParcel and the private Parcel constructor must keep the same field order so the info
 * survives being passed in an Intent.
 */
package com.qcloud.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video's sources (one URL per stream name), the chosen stream and the position in
 * milliseconds; travels to the player screens as an Intent extra.
 */
public class VideoInfo implements Parcelable {

    private String videoId;

    private String[] streamNames;

    private String[] streamUrls;

    private int defaultStream;

    private int currentStream;

    private int currentPosition;

    public VideoInfo(String videoId, String[] streamNames, String[] streamUrls, int defaultStream) {
        this.videoId = videoId;
        this.streamNames = streamNames;
        this.streamUrls = streamUrls;
        this.defaultStream = defaultStream;
        this.currentStream = defaultStream;
    }

    private VideoInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes: id, names, URLs, default, then current
        // and position. The delegated constructor sets currentStream to the default, so the next
        // read overwrites it with the saved value.
        this(in.readString(), in.createStringArray(), in.createStringArray(), in.readInt());
        currentStream = in.readInt();
        currentPosition = in.readInt();
    }

    /**
     * Throws IllegalArgumentException, naming the fault, when the info cannot be played.
     */
    public static void validate(VideoInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("video info is null");
        }
        // Null and zero-length arrays are both rejected. The checks run in this order, so the
        // message names the first fault found.
        if (info.streamNames == null || info.streamNames.length == 0) {
            throw new IllegalArgumentException("stream names are empty");
        }
        if (info.streamUrls == null || info.streamUrls.length == 0) {
            throw new IllegalArgumentException("stream urls are empty");
        }
        if (info.streamNames.length != info.streamUrls.length) {
            throw new IllegalArgumentException("stream names and urls differ in length");
        }
        // Both indices must lie in 0..length-1; with two streams, 2 or -1 fail. Passing validate
        // keeps getCurrentStreamUrl and getDefaultStreamName in bounds. setCurrentStream does not
        // check, so callers must keep the index in range.
        if (info.defaultStream < 0 || info.defaultStream >= info.streamUrls.length
                || info.currentStream < 0 || info.currentStream >= info.streamUrls.length) {
            throw new IllegalArgumentException("stream index out of range");
        }
    }

    public String[] getStreamNames() {
        return streamNames;
    }

    public String[] getStreamUrls() {
        return streamUrls;
    }

    public int getCurrentStream() {
        return currentStream;
    }

    public void setCurrentStream(int currentStream) {
        this.currentStream = currentStream;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getCurrentStreamUrl() {
        return streamUrls[currentStream];
    }

    public String getDefaultStreamName() {
        return streamNames[defaultStream];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeStringArray(streamNames);
        dest.writeStringArray(streamUrls);
        dest.writeInt(defaultStream);
        dest.writeInt(currentStream);
        dest.writeInt(currentPosition);
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
