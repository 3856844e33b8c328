/*
 * Stand-in for the media engine's raw video frame. The project only names the type in its video
 * observer, and the stand-in produces no frames.
 */
package io.agora.base

class VideoFrame
