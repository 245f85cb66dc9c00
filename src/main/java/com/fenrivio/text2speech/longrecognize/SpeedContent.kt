package com.fenrivio.text2speech.longrecognize

/**
 * Debug and release host and port pairs, kept together by name.
 */
class SpeedContent {

    companion object {
        const val HOST_DEBUG = "10.32.35.22"
        const val PORT_DEBUG = 8573
        const val HOST_RELEASE = "speech-grpc.service.example"
        const val PORT_RELEASE = 80
    }

}
