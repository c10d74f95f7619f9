package stubhost;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The media decoders a TV device has, which Robolectric's empty codec list lacks: a plain stand-in AAC
 * decoder that turns each access unit into the 1024 frames of silence it stands for (16-bit PCM in the
 * configured channel count), so that the app's player selects and plays the audio tracks of the stand-in
 * server's streams. The start and the tests call install() before they open the player.
 */
public final class HostMedia {
    private static final String AAC_DECODER = "host.aac.decoder";

    private HostMedia() {
    }

    public static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaCodecInfo.CodecProfileLevel lowComplexity = new MediaCodecInfo.CodecProfileLevel();
        lowComplexity.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC_DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{lowComplexity}).build())
                .build());
        ShadowMediaCodec.addDecoder(AAC_DECODER, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, new SilentAac()));
    }

    private static final class SilentAac implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 1;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        }

        @Override
        public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            in.position(in.limit());
            out.put(new byte[1024 * channels * 2]);
        }
    }
}
