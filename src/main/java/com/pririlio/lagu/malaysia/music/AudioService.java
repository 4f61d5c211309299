package com.pririlio.lagu.malaysia.music;

// Placeholder holding only PlaybackState until the real AudioService lands (branch audio).
public class AudioService { public enum PlaybackState { Preparing, Playing, Paused, Stopped } }
