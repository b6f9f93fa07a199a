package androidx.emoji2.text.flatbuffer;

import java.nio.ByteBuffer;

/**
 * Stand-in for androidx.emoji2's flatbuffer MetadataList (an AAR class, not on the class path):
 * the table position KnowledgeBaseApi.readFontMetadata sets.
 * The real class keeps that position in protected fields of its Table base.
 */
public final class MetadataList {
    public ByteBuffer bb;
    public int bbPos;
    public int vtableStart;
    public int vtableSize;
}
