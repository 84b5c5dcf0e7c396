// Stand-in for ExoPlayer 2.6's MetadataOutput.
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
