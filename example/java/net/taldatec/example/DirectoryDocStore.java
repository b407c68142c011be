/*
 * Stores, loads, deletes and searches documents as files in one folder, each file named by its
 * document id. store overwrites any earlier file for that id, load streams the file to the caller,
 * and delete does nothing when the file is absent. search scans every file in the folder, so one
 * instance can serve as both doc store and indexer and will see each upload as soon as store
 * returns.
 */
package net.taldatec.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import net.taldatec.transaction.IDocStore;
import net.taldatec.transaction.IIndexer;

/**
 * Keeps each document as a file named by its id in one folder; the search reads the files as text.
 */
public class DirectoryDocStore implements IDocStore, IIndexer {

	private File dir;

	public DirectoryDocStore(File dir) {
		this.dir = dir;
		// The result of mkdirs is not checked, so a folder that already exists is reused as it is.
		dir.mkdirs();
	}

	@Override
	public void store(String docId, InputStream in) throws IOException {
		Files.copy(in, new File(dir, docId).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void load(String docId, OutputStream out) throws IOException {
		Files.copy(new File(dir, docId).toPath(), out);
	}

	@Override
	public void delete(String docId) throws IOException {
		Files.deleteIfExists(new File(dir, docId).toPath());
	}

	@Override
	public Vector<String> search(String text) throws IOException {
		Vector<String> ids = new Vector<String>();
		// listFiles gives null when the folder is missing or cannot be read, and search then
		// returns an empty list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				// Both sides are lowercased, so a file containing "Invoice" is found by the text
				// "iNVO".
				if (content.toLowerCase().contains(text.toLowerCase()))
					ids.add(f.getName());
			}
		}
		return ids;
	}
}
