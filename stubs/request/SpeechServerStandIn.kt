// Stand-in for the long speech-to-text server (service request.SpeechServer) on this machine, loopback only.
// It answers from the audio it receives: the AMR / AMR-WB stream is cut into its 20 ms frames, speech frames are
// told from silence (SID / no-data) frames by their frame type, and every SEGMENT_MS of audio that holds speech
// becomes one result whose text and word times give where that speech lies in the recording.
package request

import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.okhttp.OkHttpServerBuilder
import io.grpc.stub.StreamObserver
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

class SpeechServerStandIn(port: Int = 0) : AutoCloseable {
    private val server: Server = OkHttpServerBuilder
        .forPort(InetSocketAddress(InetAddress.getLoopbackAddress(), port), InsecureServerCredentials.create())
        .addService(Service()).build().start()

    val port: Int get() = server.port

    override fun close() {
        server.shutdownNow().awaitTermination()
    }

    private class Service : SpeechServerGrpc.SpeechServerImplBase() {
        override fun speech2Text(replies: StreamObserver<Speech2Text.Reply>): StreamObserver<Speech2Text.Request> =
            object : StreamObserver<Speech2Text.Request> {
                val audio = ByteArrayOutputStream()
                var first: Speech2Text.Request? = null
                var failed = false

                override fun onNext(request: Speech2Text.Request) {
                    if (first == null) {
                        first = request
                        if (request.encoding != "AMR" && request.encoding != "AMR_WB") {
                            failed = true
                            replies.onNext(Speech2Text.Reply.newBuilder().setErrMsg("unsupported encoding ${request.encoding}").build())
                            replies.onCompleted()
                        }
                    }
                    audio.write(request.audioContent.toByteArray())
                }

                override fun onError(t: Throwable) {}

                override fun onCompleted() {
                    if (failed) return
                    val request = first ?: return replies.onCompleted()
                    val speech = speechFrames(audio.toByteArray(), request.encoding == "AMR_WB")
                    val segments = ArrayList<Speech2Text.Sresult>()
                    for (segment in 0..(speech.size - 1) / FRAMES_PER_SEGMENT) {
                        val from = segment * FRAMES_PER_SEGMENT
                        val frames = (from until minOf(from + FRAMES_PER_SEGMENT, speech.size)).filter { speech[it] }
                        if (frames.isEmpty()) continue
                        val startMs = frames.first() * FRAME_MS
                        val endMs = (frames.last() + 1) * FRAME_MS
                        val text = "${request.languageCode}: speech ${clock(startMs)} to ${clock(endMs)}, ${frames.size} frames"
                        val word = Speech2Text.WordInfo.newBuilder().setWord(text).setConfidence(1f)
                            .setStartTime(Speech2Text.StartTime.newBuilder().setSeconds(startMs / 1000).setNanos(startMs % 1000 * 1_000_000))
                            .setEndTime(Speech2Text.EndTime.newBuilder().setSeconds(endMs / 1000).setNanos(endMs % 1000 * 1_000_000))
                        segments.add(Speech2Text.Sresult.newBuilder().setLanguageCode(request.languageCode).addAlternatives(
                            Speech2Text.Alternative.newBuilder().setTranscript(text).setConfidence(1f).addWords(word)).build())
                    }
                    val totalMs = speech.size * FRAME_MS
                    replies.onNext(Speech2Text.Reply.newBuilder().addAllResults(segments)
                        .setTotalBilledTime(Speech2Text.Duration.newBuilder().setSeconds(totalMs / 1000).setNanos(totalMs % 1000 * 1_000_000))
                        .build())
                    replies.onCompleted()
                }
            }
    }

    companion object {
        private const val FRAME_MS = 20L
        private const val SEGMENT_MS = 5000L
        private const val FRAMES_PER_SEGMENT = (SEGMENT_MS / FRAME_MS).toInt()
        // bytes after the one-byte frame header, by frame type (RFC 4867 storage format)
        private val NB_SIZES = intArrayOf(12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0)
        private val WB_SIZES = intArrayOf(17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0)

        /** One flag per 20 ms frame: true for a speech frame, false for comfort noise or no data. */
        fun speechFrames(data: ByteArray, wide: Boolean): BooleanArray {
            val magic = if (wide) "#!AMR-WB\n" else "#!AMR\n"
            var i = if (data.size >= magic.length && String(data, 0, magic.length) == magic) magic.length else 0
            val flags = ArrayList<Boolean>()
            while (i < data.size) {
                val type = (data[i].toInt() shr 3) and 0x0f
                flags.add(type < if (wide) 9 else 8)
                i += 1 + (if (wide) WB_SIZES else NB_SIZES)[type]
            }
            return flags.toBooleanArray()
        }

        private fun clock(ms: Long) = "%d:%02d.%d".format(ms / 60000, ms / 1000 % 60, ms / 100 % 10)

        /** Runs the stand-in until the process ends: `SpeechServerStandIn [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SpeechServerStandIn(args.firstOrNull()?.toInt() ?: 0)
            println("speech stand-in on 127.0.0.1:${server.port}")
            Thread.currentThread().join()
        }
    }
}
