package org.beldarel.tala.model;

/**
 * An advertisement as the server sends it; its audio is fetched by file path.
 */
public class Advertising {

    /**
     * Set from the JSON field "filePath"; the answer {"filePath":"cut.wav"} fills it.
     */
    private String filePath;

    public String getFilePath() {
        return filePath;
    }
}
