/*
 * Streams audio chunks to a speech recognition server over a streaming gRPC call and turns each
 * reply into the app's AudioToTextInfo model. start stores the receiver and opens the call,
 * building the channel and stub only if they are missing. send pushes requests on the observer the
 * call returns, and end closes the sending side. Replies, errors and completion are passed to the
 * receiver, and an error or completion also shuts the channel down and clears it together with the
 * stub. The private converters map nested protobuf results, alternatives, words and times to Info
 * types, returning null for null input.
 */
package com.fenrivio.text2speech.longrecognize.impl

import android.util.Log

import com.google.protobuf.ByteString
import com.fenrivio.text2speech.longrecognize.AudioInfo
import com.fenrivio.text2speech.longrecognize.AudioToTextInfo
import com.fenrivio.text2speech.longrecognize.InfoAlternative
import com.fenrivio.text2speech.longrecognize.InfoDuration
import com.fenrivio.text2speech.longrecognize.InfoResult
import com.fenrivio.text2speech.longrecognize.InfoWordInfo
import com.fenrivio.text2speech.longrecognize.interfaces.IReceiveStream
import com.fenrivio.text2speech.longrecognize.interfaces.ISpeed2Text

import io.grpc.stub.StreamObserver

import request.Speech2Text
import request.SpeechServerGrpc

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder

class Speed2TextImpl : ISpeed2Text {
    /**
     * Created lazily by initParam and cleared by shutdown; while it is null, the next start builds
     * a new channel.
     */
    private var channel : ManagedChannel?= null
    private var client : SpeechServerGrpc.SpeechServerStub ?= null
    /**
     * Request side of the current call; send and end do nothing while it is null, which is the
     * case before start.
     */
    private var mInputStream : StreamObserver<Speech2Text.Request>?= null
    private var mIReceiveStream : IReceiveStream ? = null

    /**
     * initParam must run before speech2Text is called; with a null client the safe call skips the
     * call and mInputStream becomes null.
     */
    private fun createStream(stream : IReceiveStream?){
        initParam()
        val responseObserver: StreamObserver<Speech2Text.Reply> = object : StreamObserver<Speech2Text.Reply> {
            override fun onNext(value: Speech2Text.Reply?) {
                if(DEBUG){
                    Log.e(TAG,"onNext...${value?:""}")
                }
                // Each reply is converted before delivery, so a null reply reaches the receiver as
                // null.
                stream?.onReceive(toAudioTextInfo(value))
            }

            override fun onError(t: Throwable) {
                if(DEBUG){
                    Log.e(TAG,"onError...$t")
                }
                stream?.onError(t)
                // Clearing channel and client here means a later start opens a fresh connection
                // rather than reusing a closed one.
                shutdown()
            }

            override fun onCompleted() {
                if(DEBUG){
                    Log.e(TAG,"onCompleted...")
                }
                stream?.onCompleted()
                shutdown()
            }
        }
        mInputStream = client?.speech2Text(responseObserver)
    }

    private fun initParam(){
        // Host and port are read from the HOST_KEY and PORT_KEY system properties, with port 80 as
        // the default; usePlaintext means no TLS.
        channel?: run{channel = ManagedChannelBuilder.forAddress(System.getProperty(HOST_KEY, "rpc.speech-host.example"), Integer.getInteger(PORT_KEY, 80)).usePlaintext().build()}
        // shutdown clears channel and client together, so a rebuilt channel always gets a new
        // stub.
        client?: run {client = SpeechServerGrpc.newStub(channel)}
    }

    /**
     * gRPC shutdown is orderly: calls already in progress may finish, but no new calls are
     * accepted.
     */
    internal fun shutdown(){
        channel?.shutdown()
        channel = null
        client = null
    }


    override fun start(receiveStream: IReceiveStream){
        if(DEBUG){
            Log.e(TAG,"start")
        }
        mIReceiveStream = receiveStream
        createStream(receiveStream)
    }


    override fun send(appKey : String,audioInfo: AudioInfo){
        // Each call converts one chunk into one request that also carries the app key and the
        // audio settings.
        mInputStream?.onNext(toRequest(appKey,audioInfo))
    }

    override fun end() {
        // Only signals that no more audio will follow; replies can still arrive until the server
        // completes or fails.
        mInputStream?.onCompleted()
    }

    private fun toRequest(appKey : String,info: AudioInfo) : Speech2Text.Request{
        // ByteString.copyFrom copies audioContent, so the caller may reuse its buffer once send
        // returns.
        val builder =  Speech2Text.Request.newBuilder().setAppkey(appKey).setEncoding(info.encoding)
                .setSampleRateHertz(info.sampleRateHertz).setLanguageCode(info.languageCode)
                .setEnableWordTimeOffsets(info.enableWordTimeOffsets).setAudioContent(ByteString.copyFrom(info.audioContent))
        return builder.build() as Speech2Text.Request
    }

    private fun toAudioTextInfo(reply : Speech2Text.Reply ?) : AudioToTextInfo?{
        reply ?: run {
            return null
        }
        // For example, a reply with two results of one alternative each becomes two InfoResult
        // objects, each holding a one-element alternatives list.
        return AudioToTextInfo(reply.getErrMsg(), toDuration(reply.getTotalBilledTime()), toResultList(reply.getResultsList()))
    }

    private fun toAlternativesList(list: List<Speech2Text.Alternative>?) : MutableList<InfoAlternative>? {
        list ?: run {
            return null
        }
        // Keeps the source order; an empty input gives an empty list, not null.
        val tempList = ArrayList<InfoAlternative>()
        list.forEach { tempList.add(toInfoAlternative(it)) }
        return tempList
    }

    private fun toResultList(list: List<Speech2Text.Sresult>?) : MutableList<InfoResult>? {
        list ?: run {
            return null
        }
        val tempList = ArrayList<InfoResult>()
        list.forEach { tempList.add(toInfoResult(it)) }
        return tempList
    }

    private fun toInfoAlternative(alternative: Speech2Text.Alternative) : InfoAlternative{
        return InfoAlternative(alternative.getTranscript(),alternative.getConfidence(),toWordInfoList(alternative.getWordsList()))
    }

    private fun toWordInfoList(list: List<Speech2Text.WordInfo>?) : MutableList<InfoWordInfo>? {
        list ?: run {
            return null
        }
        val tempList = ArrayList<InfoWordInfo>()
        list.forEach { tempList.add(toInfoWordInfo(it)) }
        return tempList
    }

    /**
     * These three overloads exist because StartTime, EndTime and Duration are separate message
     * types; seconds and nanos are copied as they are, so 3 and 500000000 stay two fields.
     */
    private fun toDuration(time: Speech2Text.StartTime?): InfoDuration? {
        time ?: run {
            return null
        }
        return InfoDuration(time.getSeconds(),time.getNanos())
    }

    private fun toDuration(time: Speech2Text.EndTime?): InfoDuration? {
        time ?: run {
            return null
        }
        return InfoDuration(time.getSeconds(),time.getNanos())
    }

    private fun toDuration(time: Speech2Text.Duration?) : InfoDuration?{
        time ?: run {
            return null
        }
        return InfoDuration(time.getSeconds(),time.getNanos())
    }

    private fun toInfoResult(sresult: Speech2Text.Sresult) : InfoResult{
        return InfoResult(toAlternativesList(sresult.getAlternativesList()),sresult.getLanguageCode())
    }

    private fun toInfoWordInfo(info: Speech2Text.WordInfo) : InfoWordInfo{
        return InfoWordInfo(toDuration(info.getStartTime()), toDuration(info.getEndTime()), info.getWord(), info.getConfidence())
    }

    companion object {
        private const val TAG = "Speed2TextImpl"
        /**
         * The log calls in the callbacks only run when DEBUG is true.
         */
        private const val DEBUG = false
        /** Settings (system properties) that point the client at another speech server, e.g. a local one. */
        const val HOST_KEY = "fenrivio.speech.host"
        const val PORT_KEY = "fenrivio.speech.port"
    }
}
