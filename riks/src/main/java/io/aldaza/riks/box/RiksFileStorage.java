/*
 * Persists objects by Java serialization, one file per tag, named uid plus "." plus the tag under
 * basePath, so several uids can share a directory.
 */
package io.aldaza.riks.box;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;

public class RiksFileStorage implements RiksStorage {
	final private String uid;
	final private String basePath;
	public RiksFileStorage(final String uid, final String basePath) {
		this.uid = uid;
		this.basePath = basePath;
	}
	
	@Override
	public boolean save(Object object, String tag) throws IOException {
		return write(object, uid + "." + tag);
	}

	@Override
	public Object load(String tag) throws IOException, ClassNotFoundException {
		return read(uid+"."+tag);
	}
	
	/**
	 * Creates any missing directories, then replaces any existing file of that name. It returns
	 * true or throws, and never returns false.
	 */
	private boolean write(Object object, String name) throws IOException {
		// Creates the parent of the target file, i.e. the base directory itself.
		mkdirs(Paths.get(this.basePath, name).toString());
		try ( ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(Paths.get(this.basePath, name).toFile())) ) {
			stream.writeObject(object);
			return true;
		}
	}
	
	/**
	 * A tag that was never saved raises FileNotFoundException, which is an IOException. The object
	 * comes back as Object, and the caller casts it.
	 */
	private Object read(String name) throws IOException, ClassNotFoundException {
		try ( ObjectInputStream stream = new ObjectInputStream(new FileInputStream(Paths.get(this.basePath, name).toFile())) ) {
			return stream.readObject();
		}
	}
	
	private static void mkdirs(String path){
		File file = new File(path);
		File parentFile = file.getParentFile();
		if(parentFile != null){
			parentFile.mkdirs();
		}
	}

}
