package com.dh.platform.entities;

/**
 * The game's player data that DHPlatform.setGameUserInfo hands to the channel; no channel here
 * reads any of it.
 */
public class DHPlatformGameUserInfo {
}
