/*
 * Reads length-prefixed entries from packs /res/data.res or /res/dataN.res through one shared
 * static stream. Each pack starts with a length int, then the first id, a table of offset ints,
 * and then the entries. In mode 0, setMode allocates a 50-slot cache, and each pack body is loaded
 * into it once and read from memory. In mode 1, the resource is reopened on every read. The
 * private constructor positions the stream, and readRawData then reads from it, so calls must not
 * overlap.
 */
package com.jalvirel.mad;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

final public class ResourcePack
{

private static int type = 1;
private static DataInputStream stream;

private static byte[][] resData = null;
private static boolean inMemory = false;


// Positions the shared stream at the start of the entry with the given id
private ResourcePack(int id, int resType)
{
    // A pack that cannot be opened leaves no stream, so readRawData fails instead of reading on
    // in the previous one.
    stream = null;
    try
    {
        if (type == 0 )
        {
            if (resData[resType] == null )
            {
                DataInputStream packStream;
                if(resType == 0)
                {
                    packStream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
                }
                else
                {
                    packStream = new DataInputStream(getClass().getResourceAsStream("/res/data" + resType + ".res"));
                }

                int resLen = packStream.readInt();
                resData[resType] = new byte[resLen];
                packStream.readFully(resData[resType]);
                packStream.close();
            }
        }
        if (type == 0)
        {
            stream = new DataInputStream(new ByteArrayInputStream(resData[resType]));
        }
        else if (type == 1)
        {
            if(resType == 0)
            {
                stream = new DataInputStream(getClass().getResourceAsStream("/res/data.res"));
            }
            else
            {
                stream = new DataInputStream(getClass().getResourceAsStream("/res/data" + resType + ".res"));
            }

            stream.readInt();
        }

        int pos;
        // An id below the pack's first id leaves stream null, so readRawData ends in its catch and
        // returns null.
        if ((pos = id - stream.readInt()) < 0)
        {
            System.out.println("UMAD -->> ERROR: ID " + id + " not in pack " + resType);
            stream.close();
            stream = null;
            return;
        }
        
        
        stream.skipBytes(pos * 4);
        // Table values count from the file start, including the leading int. Example: id 7 with
        // first id 5 gives pos 2; the read leaves the stream at 16, and a value of 100 gives
        // length 80, ending at body offset 96.
        int length = stream.readInt() - (pos + 2) * 4 - 4;
        
        // A short skip is only logged, and the read carries on from wherever the stream stopped.
        if (length != stream.skipBytes(length))
        {
            System.out.println("UMAD -->> ERROR: ID " + id + " not in pack " + resType);
        }

    }
    catch(Exception e)
    {
        System.out.println("UMAD -->> " + e.toString());
    }
}







public static void setMode(int mode)
{
    type = mode;
    stream = null;

    if (mode == 0 && !inMemory)
    {
        // Slots are indexed by pack number, so only packs 0 to 49 can be cached.
        resData = new byte[50][];
        for (int i = 0; i < 50; i++)
            resData[i] = null;
        inMemory = true;
    }
}






/**
 * The argument is a pack slot, not an entry id; clearing it makes the next mode-0 read reload that
 * pack.
 */
public static void clearEntry(int id)
{
    if (type == 0)
    {
        if (resData[id] != null)
            resData[id] = null;
    }

    stream = null;
}



public static byte[] getRawData(int id)
{
    return readRawData(id, 0);
}




public static byte[] readRawData(int id, int resType)
{
    try
    {
        // The instance is discarded; the constructor is called only to set the static stream.
        new ResourcePack(id, resType);
        byte[] rawData;
        int rawLen = stream.readInt();
        rawData = new byte[rawLen];
        stream.readFully(rawData);
        stream.close();

        return rawData;
    }
    catch (Exception e)
    {
        System.out.println("UMAD -->> MADResource.getRawData error: " + e.toString());
        return null;
    }
}


}
