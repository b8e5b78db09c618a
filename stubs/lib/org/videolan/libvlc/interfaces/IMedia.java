// Stand-in (stub) for libVLC's org.videolan.libvlc.interfaces.IMedia (libvlc-all): the tracks a
// stream declares, the media statistics, and the media events (parsing). No native code behind it.
// Written in Java like the library, so that Kotlin callers see the same platform types.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    /** Piste déclarée par le flux (table PMT d'un MPEG-TS) : rien n'est décodé. */
    abstract class Track {
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String codec;
        public final String language;
        public final String description;

        protected Track(int type, int id, String codec, String language, String description) {
            this.type = type;
            this.id = id;
            this.codec = codec;
            this.language = language;
            this.description = description;
        }
    }

    class AudioTrack extends Track {
        public final int channels;
        public final int rate;

        public AudioTrack(int id, String codec, String language, String description, int channels, int rate) {
            super(Type.Audio, id, codec, language, description);
            this.channels = channels;
            this.rate = rate;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(int id, String codec, String language, String description,
                          int width, int height, int frameRateNum, int frameRateDen) {
            super(Type.Video, id, codec, language, description);
            this.width = width;
            this.height = height;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }

    class SubtitleTrack extends Track {
        public final String encoding;

        public SubtitleTrack(int id, String codec, String language, String description, String encoding) {
            super(Type.Text, id, codec, language, description);
            this.encoding = encoding;
        }
    }

    /** Compteurs cumulés de la lecture (octets lus, unités de flux comptées, débits en octets/µs). */
    class Stats {
        public final long readBytes;
        public final float inputBitrate;
        public final long demuxReadBytes;
        public final float demuxBitrate;
        public final int demuxCorrupted;
        public final int demuxDiscontinuity;
        public final int decodedVideo;
        public final int decodedAudio;
        public final int displayedPictures;
        public final int lostPictures;
        public final int playedAbuffers;
        public final int lostAbuffers;

        public Stats(long readBytes, float inputBitrate, long demuxReadBytes, float demuxBitrate,
                     int demuxCorrupted, int demuxDiscontinuity, int decodedVideo, int decodedAudio,
                     int displayedPictures, int lostPictures, int playedAbuffers, int lostAbuffers) {
            this.readBytes = readBytes;
            this.inputBitrate = inputBitrate;
            this.demuxReadBytes = demuxReadBytes;
            this.demuxBitrate = demuxBitrate;
            this.demuxCorrupted = demuxCorrupted;
            this.demuxDiscontinuity = demuxDiscontinuity;
            this.decodedVideo = decodedVideo;
            this.decodedAudio = decodedAudio;
            this.displayedPictures = displayedPictures;
            this.lostPictures = lostPictures;
            this.playedAbuffers = playedAbuffers;
            this.lostAbuffers = lostAbuffers;
        }
    }

    class Event extends AbstractVLCEvent {
        public static final int MetaChanged = 0;
        public static final int SubItemAdded = 1;
        public static final int DurationChanged = 2;
        public static final int ParsedChanged = 3;

        private final int parsedStatus;

        public Event(int type, int parsedStatus) {
            super(type);
            this.parsedStatus = parsedStatus;
        }

        public int getParsedStatus() {
            return parsedStatus;
        }
    }

    interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    class Parse {
        public static final int ParseLocal = 0;
        public static final int ParseNetwork = 1;
    }

    class ParsedStatus {
        public static final int Skipped = 1;
        public static final int Failed = 2;
        public static final int Timeout = 3;
        public static final int Done = 4;
    }
}
