package com.calravik.retail.android.internal.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A FlatBuffers table read in place from the server's answer: buffer holds the whole answer and
 * position is where this table starts. Fields are found through the table's vtable, so a field the
 * server left out reads as its default.
 */
public class Table {
    public ByteBuffer buffer;
    public int position;

    /** Points this table at the one that starts at position in buffer. */
    public void init(int position, ByteBuffer buffer) {
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * Where the field at vtableOffset (4, 6, 8, ... for fields 0, 1, 2, ...) lies, relative to
     * position; 0 when the field is absent.
     */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }

    /** The absolute position that the offset stored at at points to. */
    protected int indirect(int at) {
        return at + buffer.getInt(at);
    }

    /** The string whose offset is stored at at. */
    protected String string(int at) {
        int start = indirect(at);
        int length = buffer.getInt(start);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(start + 4 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The number of elements of the vector field at vtableOffset; 0 when absent. */
    protected int vectorLength(int vtableOffset) {
        int o = offset(vtableOffset);
        return o == 0 ? 0 : buffer.getInt(indirect(position + o));
    }

    /** The position of element i (4 bytes each: an offset) of the vector field at vtableOffset. */
    protected int vectorElement(int vtableOffset, int i) {
        return indirect(position + offset(vtableOffset)) + 4 + i * 4;
    }

    /** Element i of a vector of tables, read into table. */
    protected <T extends Table> T table(T table, int vtableOffset, int i) {
        table.init(indirect(vectorElement(vtableOffset, i)), buffer);
        return table;
    }

    /** The root table's position in an answer; FlatBuffers are little-endian. */
    protected static int rootPosition(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt(buffer.position()) + buffer.position();
    }
}
