/*
 * Two-valued choice of audio output: SPEAKER or HEADSET.
 */
package com.prilaro.app

enum class OutputMode { SPEAKER, HEADSET }
