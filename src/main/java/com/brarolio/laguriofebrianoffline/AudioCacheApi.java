package com.brarolio.laguriofebrianoffline;

/** Marks the audio cache service as the provider of the audio cache. */
public interface AudioCacheApi {
}
