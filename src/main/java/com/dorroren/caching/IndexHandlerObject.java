/*
 * Holds an immutable description of how one file extension or MIME type value is handled: the
 * handler ID, its class, the size limits, whether the entry is enabled and which index type it
 * belongs to. IndexHandlerCache builds these objects from handler-index rows, passing the trimmed,
 * lowercased value as the discriminator and the row's type string parsed to an int.
 */
package com.dorroren.caching;

import com.dorroren.cfg.model.enumerator.HandlerType;

/**
 * Describes the extracted data from the IndexCache for a given item.
 */
public final class IndexHandlerObject
{
    private final String discriminator; // either ext or mime
    private final String handler;
    private final long fileSize;
    private final long streamSize;
    private final HandlerType type;
    private final String handlerClass;
    private final boolean enabled;
    
    public HandlerType getType()
    {
        return this.type;
    }

    public IndexHandlerObject(final String handler, final long fileSize, final long streamSize,
            final HandlerType type, final String handlerClass, final String discriminator, final boolean enabled)
    {
        this.handler = handler;
        this.fileSize = fileSize;
        this.streamSize = streamSize;
        this.type = type;
        this.handlerClass = handlerClass;
        this.discriminator = discriminator;
        this.enabled = enabled;
    }

    /**
     * Maps the int type to the enum: 0 becomes FILE_EXTENSION, and any other value, such as 1 or
     * 5, becomes MIME_TYPE.
     */
    public IndexHandlerObject(final String handler, final long fileSize, final long streamSize, final int type, final String handlerClass, final String discriminator, final boolean enabled)
    {
        this(handler, fileSize, streamSize, type==0 ? HandlerType.FILE_EXTENSION : HandlerType.MIME_TYPE, handlerClass, discriminator, enabled);
    }

    public String getHandler()
    {
        return this.handler;
    }

    public long getFileSize()
    {
        return this.fileSize;
    }

    public long getStreamSize()
    {
        return this.streamSize;
    }

    public String getHandlerClass()
    {
        return this.handlerClass;
    }

    public String getDiscriminator()
    {
        return this.discriminator;
    }
    
    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public String toString()
    {
        // Prints the type's ordinal rather than its name, so FILE_EXTENSION appears as its enum
        // position.
        return "type=" + getType().ordinal() + ",class=" + getHandlerClass() + ",disc=" + getDiscriminator() + ",handler=" + getHandler() + ",fsize=" + getFileSize() + ",ssize=" + getStreamSize() + ",enabled" + isEnabled();
    }
}
