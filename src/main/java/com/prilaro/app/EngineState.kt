/*
 * The states a ConversationEngine reports while it loads, listens, recognises and speaks.
 */
package com.prilaro.app

enum class EngineState { IDLE, LOADING, LISTENING, PROCESSING, SPEAKING }
