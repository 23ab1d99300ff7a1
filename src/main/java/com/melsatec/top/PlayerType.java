package com.melsatec.top;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
