/*
 * A single-value enum whose only player type is STREAM.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * How the podcast player plays a track.
 */
enum PlayerType {
	STREAM
}
