package com.dalmetec.android.types;

/**
 * Interface for listening to progress updates for File imports and exports to and from OnBase server.
 */
public interface ProgressListener {
    /**
     * Receive File transmission progress updates.
     *
     * @param progress An integer between 0 and 100 indicating file transmission progress.
     */
    void updateProgress(int progress);
}
