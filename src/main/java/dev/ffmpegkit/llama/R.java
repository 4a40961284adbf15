package dev.ffmpegkit.llama;

public final class R {

    private R() {}
}
