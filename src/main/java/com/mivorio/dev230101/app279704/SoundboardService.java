package com.mivorio.dev230101.app279704;

/**
 * The player the soundboard screen binds to, with the action
 * "com.mivorio.dev230101.app279704.soundboard.action.START". It is its own service, apart from
 * the AudioService that download-and-play requests start, so the screen's playback and those
 * requests do not share a player. Starting it with the START action does nothing.
 */
public class SoundboardService extends AudioService {
}
