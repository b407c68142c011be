/*
 * Holds one Java-serialized object as a byte array, optionally Deflate-compressed, plus a flag
 * that records which. getObject reads the bytes back through a stream chain that mirrors the one
 * setObject wrote, so setObject must have run first.
 */
package net.taldatec.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Ein serialisiertes Objekt, auf Wunsch komprimiert
 */
public class CompressedObjectBuffer implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] data;
	private boolean compressed;

	public void setObject(Serializable o, boolean compress) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = compress ? new DeflaterOutputStream(bout) : bout;
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(o);
		// Closing the object stream also finishes the deflater, so its last compressed block is in
		// the byte buffer before toByteArray copies it.
		oout.close();
		data = bout.toByteArray();
		compressed = compress;
	}

	public Serializable getObject() throws IOException, ClassNotFoundException {
		InputStream in = new ByteArrayInputStream(data);
		// The flag stored by setObject picks the matching inflater.
		if (compressed)
			in = new InflaterInputStream(in);
		ObjectInputStream oin = new ObjectInputStream(in);
		try {
			return (Serializable) oin.readObject();
		} finally {
			oin.close();
		}
	}
}
