/*
 * Plain mutable holder with getters and setters and no checks. A new instance has a null memory
 * bank and zero offset, count and password until its setters are called. Nothing here checks the
 * bank, the offset or the count against each other or against a tag.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Bank, position and access password of one tag read or write. Offset and count are in words.
 */
public class TagAccessParameter {
    private EnMemoryBank memoryBank;
    private int wordOffset;
    private int wordCount;
    private long password;

    public TagAccessParameter() {
    }

    public EnMemoryBank getMemoryBank() {
        return memoryBank;
    }

    public void setMemoryBank(EnMemoryBank memoryBank) {
        this.memoryBank = memoryBank;
    }

    public int getWordOffset() {
        return wordOffset;
    }

    public void setWordOffset(int wordOffset) {
        this.wordOffset = wordOffset;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }
}
